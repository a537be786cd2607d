/*
 * Serializable record of seven values set by one constructor; its parameters tabellatipo and
 * doctipo fill Tabella_Tipo and Doc_Tipo, and URL is stored as a plain String.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Documento implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Descrizione;
	public String Note;
	public String URL;
	public int Tipo;
	public int Tabella_Tipo;
	public String Doc_Tipo;

	public Documento(int id, String descrizione, String note, String url, int tipo, int tabellatipo, String doctipo) {
		ID = id;
		Descrizione = descrizione;
		Note = note;
		URL = url;
		Tipo = tipo;
		Tabella_Tipo = tabellatipo;
		Doc_Tipo = doctipo;
	}
}
