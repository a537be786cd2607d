/*
 * Serializable flat record of nineteen public fields, set by one constructor that copies every
 * argument.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Paratoia implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID_Paratoia;
	public String Stazione;
	public String Consorzio;
	public String Descrizione;
	public int CodiceScada;
	/**
	 * Valore and Valore_old are both kept so callers can compare them; nothing here computes the
	 * change between the two.
	 */
	public double Valore;
	public double Valore_old;
	public String ID_Man;
	public int Tipo;
	public int Secondi;
	public String Unita;
	public String Dataora;
	public int ID_Cliente;
	public double Latitudine;
	public double Longitudine;
	/**
	 * decimali is only stored; Valore keeps its full double precision regardless of it.
	 */
	public int decimali;
	public String coloron;
	public boolean stato_paratoia;
	public String labelon;

	/**
	 * Parameters end with stato_paratoia, coloron, labelon, while the fields declare coloron
	 * before stato_paratoia; positional callers must follow this signature.
	 */
	public Paratoia(int ID_Paratoia, String Stazione, String Consorzio, String Descrizione, int CodiceScada, 
                    double Valore, double Valore_old, String ID_Man, int Tipo, int Secondi, String Unita, 
                    String Dataora, int ID_Cliente, double Latitudine, double Longitudine, int decimali,
                    boolean stato_paratoia, String coloron, String labelon) {
		this.ID_Paratoia = ID_Paratoia;
		this.Stazione = Stazione;
		this.Consorzio = Consorzio;
		this.Descrizione = Descrizione;
		this.CodiceScada = CodiceScada;
		this.Valore = Valore;
		this.Valore_old = Valore_old;
		this.ID_Man = ID_Man;
		this.Tipo = Tipo;
		this.Secondi = Secondi;
		this.Unita = Unita;
		this.Dataora = Dataora;
		this.ID_Cliente = ID_Cliente;
		this.Latitudine = Latitudine;
		this.Longitudine = Longitudine;
		this.decimali = decimali;
		this.coloron = coloron;
		this.stato_paratoia = stato_paratoia;
		this.labelon = labelon;
	}
}
