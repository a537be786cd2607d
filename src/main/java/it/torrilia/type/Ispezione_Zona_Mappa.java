/*
 * Serializable record of three strings and two doubles; Polygon is kept as an unparsed String, and
 * the Via_Partenza latitude and longitude are copied from the one constructor without range
 * checks.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Ispezione_Zona_Mappa implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Descrizione;
	public String Via_Partenza;
	public String Polygon;
	public double Via_Partenza_Latitudine;
	public double Via_Partenza_Longitudine;
	
	public Ispezione_Zona_Mappa(String Descrizione, String Via_Partenza, String Polygon, double Via_Partenza_Latitudine, double Via_Partenza_Longitudine) {
		this.Descrizione = Descrizione;
		this.Via_Partenza = Via_Partenza;
		this.Polygon = Polygon;
		this.Via_Partenza_Latitudine = Via_Partenza_Latitudine;
		this.Via_Partenza_Longitudine = Via_Partenza_Longitudine;
	}
}
