/*
 * Serializable result holder whose only constructor sets each int to 0 and each string to "", so
 * fields are filled one by one after creation.
 */
package it.torrilia.type;

import java.io.Serializable;

public class PercorsiRouting implements Serializable {
	private static final long serialVersionUID = 1L;
	public int stato;
	public String messaggio_err;
	public int durata_sec;
	public String durata_text;
	public int distanza_mt;
	public String distanza_text;
	public String coordinate;

	public PercorsiRouting() {
		this.stato = 0;
		this.messaggio_err = "";
		this.durata_sec = 0;
		this.durata_text = "";
		this.distanza_mt = 0;
		this.distanza_text = "";
		this.coordinate = "";
	}
}
