/*
 * Serializable record of ids, a descrizione, three float Dimensione values with a unit string and
 * an int, all copied from one constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class LavorazioneDetail implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public int ID_Lavorazione;
	public String Descrizione;
	/**
	 * Dimensione_default is not checked against min and max; default 5 with min 10 and max 20 is
	 * stored unchanged.
	 */
	public float Dimensione_default;
	public float Dimensione_min;
	public float Dimensione_max;
	public String Dimensione_unita_misura;
	public int attivita_Velocita_Max;
	
	public LavorazioneDetail(int ID, int ID_Lavorazione, String Descrizione, float Dimensione_default, float Dimensione_min, float Dimensione_max, String Dimensione_unita_misura, int attivita_Velocita_Max) {
		this.ID = ID;
		this.ID_Lavorazione = ID_Lavorazione;
		this.Descrizione = Descrizione;
		this.Dimensione_default = Dimensione_default;
		this.Dimensione_min = Dimensione_min;
		this.Dimensione_max = Dimensione_max;
		this.Dimensione_unita_misura = Dimensione_unita_misura;
		this.attivita_Velocita_Max = attivita_Velocita_Max;
	}
}
