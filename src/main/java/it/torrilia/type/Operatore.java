/*
 * Serializable record with two constructors: the four-argument one sets nome, cognome and
 * data_nascita to "", the seven-argument one takes them last. toString returns Nome_Operatore and
 * getValue returns ID_Operatore, so display code can show the name while reading back the id.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Operatore implements Serializable {
	private static final long serialVersionUID = 1L;

	public String nome;
	public String cognome;
	/**
	 * data_nascita is a String, stored as passed with no date parsing.
	 */
	public String data_nascita;

	public int ID_Operatore;
	public String Nome_Operatore;
	public int ID_Mansione;
	public String Password;

	public Operatore(int ID_Operatore, String Nome_Operatore, int ID_Mansione, String Password) {
		this.nome = "";
		this.cognome = "";
		this.data_nascita = "";
		this.ID_Operatore = ID_Operatore;
		this.Nome_Operatore = Nome_Operatore;
		this.ID_Mansione = ID_Mansione;
		this.Password = Password;
	}
	
	public Operatore(int ID_Operatore, String Nome_Operatore, int ID_Mansione, String Password, String nome, String cognome , String data_nascita) {
		this.ID_Operatore = ID_Operatore;
		this.Nome_Operatore = Nome_Operatore;
		this.ID_Mansione = ID_Mansione;
		this.Password = Password;
		this.nome = nome;
		this.cognome = cognome;
		this.data_nascita = data_nascita;
	}

	public int getValue() {
		return ID_Operatore;
	}

	@Override
	public String toString() {
		return Nome_Operatore;
	}
}
