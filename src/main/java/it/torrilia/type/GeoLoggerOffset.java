/*
 * Serializable holder of a codice string, a float offset and an int id_soglia; the empty
 * constructor defaults them to "", 0 and 0.
 */
package it.torrilia.type;

import java.io.Serializable;

public class GeoLoggerOffset implements Serializable {
	private static final long serialVersionUID = 1L;
	public String codice;
	public float offset;
	public int id_soglia;
	
	public GeoLoggerOffset() {
		this.codice = "";
		this.offset = 0;
		this.id_soglia = 0;
	}
	
	public GeoLoggerOffset(String codice, float offset, int id_soglia) {
		this.codice = codice;
		this.offset = offset;
		this.id_soglia = id_soglia;
	}
}
