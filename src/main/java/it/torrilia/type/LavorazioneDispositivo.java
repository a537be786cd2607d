/*
 * Serializable link of an int ID, an int ID_Lavorazione_Detail and a String ID_Dispositivo with
 * its own attivita_Velocita_Max, each copied from the sole constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class LavorazioneDispositivo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public int ID_Lavorazione_Detail;
	public String ID_Dispositivo;
	public int attivita_Velocita_Max;
	
	public LavorazioneDispositivo(int ID, int ID_Lavorazione_Detail, String ID_Dispositivo, int attivita_Velocita_Max) {
		this.ID = ID;
		this.ID_Lavorazione_Detail = ID_Lavorazione_Detail;
		this.ID_Dispositivo = ID_Dispositivo;
		this.attivita_Velocita_Max = attivita_Velocita_Max;
	}
}
