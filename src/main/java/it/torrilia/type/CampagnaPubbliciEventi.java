/*
 * Serializable holder of an integer ID plus five text fields, two of them named for start and end
 * date-times but kept as plain strings; every field starts at 0 or "".
 */
package it.torrilia.type;

import java.io.Serializable;

public class CampagnaPubbliciEventi implements Serializable {

	private static final long serialVersionUID = 1L;
	public int          ID                  = 0;
	public String       Modello             = "";
	public String       Descrizione         = "";
	public String       Note                = "";
	public String       DataOra_Inizio      = ""; 
	public String       DataOra_Fine        = ""; 
}
