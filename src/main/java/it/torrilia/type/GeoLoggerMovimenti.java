/*
 * Serializable record of nine public fields with only a no-argument constructor, which sets every
 * string to "" and every int to 0, so callers fill the fields directly after creating it.
 */
package it.torrilia.type;

import java.io.Serializable;

public class GeoLoggerMovimenti implements Serializable {
	private static final long serialVersionUID = 1L;
	public String documento_trasporto;
	public String ddt;
	public String codice;
	public int verso;
	public int tipo;
	public int quantita;
	public int id_vincolo;
	public String codice_carico;
	public String codice_scarico;
	
	public GeoLoggerMovimenti() {
		this.documento_trasporto = "";
		this.ddt = "";
		this.codice = "";
		this.verso = 0;
		this.tipo = 0;
		this.quantita = 0;
		this.id_vincolo = 0;
		this.codice_carico = "";
		this.codice_scarico = "";
	}
}
