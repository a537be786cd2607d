/*
 * Serializable id and descrizione pair; the no-argument constructor yields 0 and "", and the other
 * stores its arguments unchanged.
 */
package it.torrilia.type;

import java.io.Serializable;

public class GeoLoggerSanificazioniTipo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String descrizione;
	
	public GeoLoggerSanificazioniTipo() {
		this.id = 0;
		this.descrizione = "";
	}
	
	public GeoLoggerSanificazioniTipo(int id, String descrizione) {
		this.id = id;
		this.descrizione = descrizione;
	}
}
