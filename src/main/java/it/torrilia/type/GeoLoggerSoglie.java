/*
 * Serializable record of an id, a descrizione and min and max doubles; the empty constructor sets
 * both bounds to 0, and the other stores min and max as passed, without ordering them.
 */
package it.torrilia.type;

import java.io.Serializable;

public class GeoLoggerSoglie implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String descrizione;
	public double min;
	public double max;
	
	public GeoLoggerSoglie() {
		this.id = 0;
		this.descrizione = "";
		this.min = 0;
		this.max = 0;
	}
	
	public GeoLoggerSoglie(int id, String descrizione, double min, double max) {
		this.id = id;
		this.descrizione = descrizione;
		this.min = min;
		this.max = max;
	}
}
