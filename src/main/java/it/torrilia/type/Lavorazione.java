/*
 * Serializable record with two constructors: the four-argument one sets ID_Macchina_Tipo to 0, the
 * five-argument one takes it as the last parameter.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Lavorazione implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID_Macchina_Tipo;
	public int ID;
	public String Descrizione;
	public boolean Check_Default;
	public int Tipo;

	public Lavorazione(int id, String descrizione, boolean check_default, int tipo) {
		ID_Macchina_Tipo = 0;
		this.ID = id;
		this.Descrizione = descrizione;
		this.Check_Default = check_default;
		this.Tipo = tipo;
	}
	
	/**
	 * Same as the four-argument form, except ID_Macchina_Tipo comes last in the parameters though
	 * it is the first field declared.
	 */
	public Lavorazione(int id, String descrizione, boolean check_default, int tipo, int id_macchina_tipo) {
		this.ID = id;
		this.Descrizione = descrizione;
		this.Check_Default = check_default;
		this.Tipo = tipo;
		this.ID_Macchina_Tipo = id_macchina_tipo;
	}	
}
