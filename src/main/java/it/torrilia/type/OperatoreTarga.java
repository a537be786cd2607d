/*
 * Serializable holder of two int ids and a targa string, set to 0 and "" by its only constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class OperatoreTarga implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public int id_operatore;
	public String targa;
	
	public OperatoreTarga() {
		this.id = 0;
		this.id_operatore = 0;
		this.targa = "";
	}
}
