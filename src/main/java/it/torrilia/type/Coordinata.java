/*
 * Serializable record of five Strings and two ints, all assigned by one constructor whose
 * parameters follow the field order; Latitudine and Longitudine are kept as Strings, so callers
 * must parse them for numeric use.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Coordinata implements Serializable {
	private static final long serialVersionUID = 1L;
	public String Dataora;
	public String Latitudine;
	public String Longitudine;
	public String DataOraSosta;
	public int Velocita;
	public int Evento;
	public String Dato;


	public Coordinata(String dataora, String latitudine, String longitudine, String dataOraSosta, int velocita, int evento, String dato) {
		Dataora = dataora;
		Latitudine = latitudine;
		Longitudine = longitudine;
		DataOraSosta = dataOraSosta;
		Velocita = velocita;
		Evento = evento;
		Dato = dato;
	}

}
