/*
 * Serializable flat record of eleven public fields, set by one constructor that copies its
 * arguments.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Ispezione implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public int ID_Campagna;
	public String Provincia;
	public String Zona;
	public String Istat;
	public String Comune;
	public String Descrizione_Zona;
	public String Cartina_Zona;
	public String DataOra_Inizio;
	public String DataOra_Fine;
	public String Via_Partenza;
	
	/**
	 * Parameter order differs from field order: Zona comes before Provincia here, so callers
	 * passing positional values must follow this signature, not the declaration list.
	 */
	public Ispezione(int ID, int ID_Campagna, String Zona, String Provincia, String Istat, String Comune, String Descrizione_Zona, String Cartina_Zona, String DataOra_Inizio, String DataOra_Fine, String Via_Partenza) {
		this.ID = ID;
		this.ID_Campagna = ID_Campagna;
		this.Provincia = Provincia;
		this.Zona = Zona;
		this.Istat = Istat;
		this.Comune = Comune;
		this.Descrizione_Zona = Descrizione_Zona;
		this.Cartina_Zona = Cartina_Zona;
		this.DataOra_Inizio = DataOra_Inizio;
		this.DataOra_Fine = DataOra_Fine;
		this.Via_Partenza = Via_Partenza;
	}
}
