/*
 * Serializable holder whose seven l_-prefixed public fields are set only through its one
 * constructor, which copies each argument in order; with no no-argument constructor, every
 * instance needs all seven values.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Indicazione implements Serializable {
	private static final long serialVersionUID = 1L;
	public int l_id;
	public String l_name;
	public String l_description;
	public int l_icon;
	public String l_coordinate;
	public int l_tipo;
	public boolean l_attiva;

	public Indicazione(int id, String name, String description, int icon, String coordinate, int tipo, boolean attiva) {
		this.l_id = id;
		this.l_name = name;
		this.l_description = description;
		this.l_icon = icon;
		this.l_coordinate = coordinate;
		this.l_tipo = tipo;
		this.l_attiva = attiva;
	}
}
