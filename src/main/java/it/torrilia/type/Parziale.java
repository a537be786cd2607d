/*
 * Serializable record of six strings and two boxed Double values, Distanza and Media; being Double
 * rather than double, those two can hold null, and the constructor copies everything as given.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Parziale implements Serializable {
	private static final long serialVersionUID = 1L;
	public String OraE;
	public String OraU;
	public String Stato;
	public String Durata;
	public Double Distanza;
	public Double Media;
	public String Indirizzo;
	public String IndirizzoFine;
	
	public Parziale(String OraE, String OraU, String Stato, String Durata, Double Distanza, Double Media, String Indirizzo, String IndirizzoFine) {
		this.OraE = OraE;
		this.OraU = OraU;
		this.Stato = Stato;
		this.Durata = Durata;
		this.Distanza = Distanza;
		this.Media = Media;
		this.Indirizzo = Indirizzo;
		this.IndirizzoFine = IndirizzoFine;
	}
}
