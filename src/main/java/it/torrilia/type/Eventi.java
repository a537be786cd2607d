/*
 * Serializable record with three constructors of growing arity; each sets ID, Descrizione and
 * Colore_shape, and Tipo is never left null unless a null is passed in.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Eventi implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String Descrizione;
	public String Colore_shape;
	public int ID_evento_associato;
	public int ID_Rapportino;
	public String Tipo;
	public int Operazione; 
	
	/**
	 * Operazione keeps the int default 0, and ID_evento_associato and ID_Rapportino are set to 0
	 * explicitly, so all three numeric links read 0.
	 */
	public Eventi(int id, String descrizione, String colore_shape) {
		ID = id;
		Descrizione = descrizione;
		Colore_shape = colore_shape;
		ID_evento_associato = 0;
		ID_Rapportino = 0;
		Tipo = "";
	}	
	
	/**
	 * This behaves like the seven-argument form with tipo fixed to an empty string.
	 */
	public Eventi(int id, String descrizione, String colore_shape, int id_evento_associato, int operazione, int id_rapportino) {
		ID = id;
		Descrizione = descrizione;
		Colore_shape = colore_shape;
		ID_evento_associato = id_evento_associato;
		Operazione = operazione; 
		ID_Rapportino = id_rapportino;
		Tipo = "";
	}	
	public Eventi(int id, String descrizione, String colore_shape, int id_evento_associato, int operazione, int id_rapportino, String tipo) {
		ID = id;
		Descrizione = descrizione;
		Colore_shape = colore_shape;
		ID_evento_associato = id_evento_associato;
		Operazione = operazione; 
		ID_Rapportino = id_rapportino;
		Tipo = tipo;
	}	
}
