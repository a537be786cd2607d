/*
 * Serializable pair of an identifier string and a description string, plus an esportazione_codice
 * string; getSpinnerText and toString both return Desc_dispositivo while getValue returns
 * ID_Dispositivo, so displayed text and returned value come from different fields.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Dispositivo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String ID_Dispositivo;
	public String Desc_dispositivo;



	public String esportazione_codice = "";
	
	public Dispositivo() {
		ID_Dispositivo = "";
		Desc_dispositivo = "";
	}
	
	/**
	 * This constructor and the no-argument one leave esportazione_codice at its empty-string
	 * initializer; only the three-argument form overrides it.
	 */
	public Dispositivo(String id_dispositivo, String desc_dispositivo) {
		ID_Dispositivo = id_dispositivo;
		Desc_dispositivo = desc_dispositivo;
	}

	public Dispositivo(String id_dispositivo, String desc_dispositivo, String esportazione_codice) {
		ID_Dispositivo = id_dispositivo;
		Desc_dispositivo = desc_dispositivo;
		this.esportazione_codice = esportazione_codice;
	}

	public String getSpinnerText() 	{
		return Desc_dispositivo;		
	}
	
	public String getValue() {
		return ID_Dispositivo; 
	}
	
	public String toString() {
	   return this.Desc_dispositivo;
	} 
}
