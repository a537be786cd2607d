/*
 * Serializable id and descrizione pair; the no-argument constructor yields id 0 and an empty
 * descrizione rather than null.
 */
package it.torrilia.type;

import java.io.Serializable;

public class GeoLoggerGiro implements Serializable {

	private static final long serialVersionUID = 1L;
	public int id;
	public String descrizione;
	
	public GeoLoggerGiro() {
		id = 0;
		descrizione = "";
	}
	
	public GeoLoggerGiro(int id, String descrizione) {
		this.id = id;
		this.descrizione = descrizione;
	}
}
