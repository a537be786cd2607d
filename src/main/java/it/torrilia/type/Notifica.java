/*
 * Serializable record of an ID, Testo, DataOra_Invio as a String, an int Tipo and a Letto flag,
 * all copied from one constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Notifica implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Testo;
	public String DataOra_Invio;
	public int Tipo;
	public boolean Letto;
	
	public Notifica(int ID, String Testo, String DataOra_Invio, int Tipo, boolean Letto) {
		this.ID = ID;
		this.Testo = Testo;
		this.DataOra_Invio = DataOra_Invio;
		this.Tipo = Tipo;
		this.Letto = Letto;
	}
}
