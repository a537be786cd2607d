/*
 * Serializable value holder with five public mutable fields; the no-argument constructor sets id
 * to 0 and every string to "", while the other constructor copies its arguments as given.
 */
package it.torrilia.type;

import java.io.Serializable;

public class GeoLoggerGiroUbicazioni implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String ragione_sociale;
	public String indirizzo;
	public String coordinate;
	public String esportazione_codice;
	
	public GeoLoggerGiroUbicazioni() {
		this.id = 0;
		this.ragione_sociale = "";
		this.indirizzo = "";
		this.coordinate = "";
		this.esportazione_codice = "";
	}
	
	public GeoLoggerGiroUbicazioni(int id, String ragione_sociale, String indirizzo, String coordinate, String esportazione_codice) {
		this.id = id;
		this.ragione_sociale = ragione_sociale;
		this.indirizzo = indirizzo;
		this.coordinate = coordinate;
		this.esportazione_codice = esportazione_codice;
	}
}
