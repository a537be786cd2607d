/*
 * Serializable flat record of fourteen public fields, filled by a single constructor whose
 * parameters match the fields one to one and in order.
 */
package it.torrilia.type;

import java.io.Serializable;

public class InspectorCC_Ispezioni implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Via_Partenza;
	public String Comune;
	public String Provincia;
	public String Descrizione_Zona;
	public String Cartina_Zona;
	/**
	 * The three date-time fields are Strings, so no format is parsed or checked here; callers must
	 * agree on the text layout.
	 */
	public String DataOra_Inizio;
	public String DataOra_Inizio_CC;
	public String DataOra_Fine_CC;
	/**
	 * Stato and the four count fields are plain ints with no range limits; a negative or zero
	 * value is stored as given.
	 */
	public int Stato;
	public int Volantini_consegnati;
	public int Ispezioni_Conformi;
	public int Ispezioni_Non_Conformi;
	public int Ispezioni_Non_conformi_Motivate;
	
	public InspectorCC_Ispezioni(int ID, String Via_Partenza, String Comune, String Provincia, String Descrizione_Zona, 
			String Cartina_Zona, String DataOra_Inizio, String DataOra_Inizio_CC, String DataOra_Fine_CC, 
			int Stato, int Volantini_consegnati, int Ispezioni_Conformi, int Ispezioni_Non_Conformi,
			int Ispezioni_Non_conformi_Motivate) {
		this.ID = ID;
		this.Via_Partenza = Via_Partenza;
		this.Comune = Comune;
		this.Provincia = Provincia;
		this.Descrizione_Zona = Descrizione_Zona;
		this.Cartina_Zona = Cartina_Zona;
		this.DataOra_Inizio = DataOra_Inizio;
		this.DataOra_Inizio_CC = DataOra_Inizio_CC;
		this.DataOra_Fine_CC = DataOra_Fine_CC;
		this.Stato = Stato;
		this.Volantini_consegnati = Volantini_consegnati;
		this.Ispezioni_Conformi = Ispezioni_Conformi;
		this.Ispezioni_Non_Conformi = Ispezioni_Non_Conformi;
		this.Ispezioni_Non_conformi_Motivate = Ispezioni_Non_conformi_Motivate;
		
	}
}
