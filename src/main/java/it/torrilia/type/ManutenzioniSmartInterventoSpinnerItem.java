/*
 * Serializable item whose toString returns descrizione, so anything that renders it through
 * toString shows the description; the two-argument constructor leaves idManTipo at its default 0.
 */
package it.torrilia.type;

import java.io.Serializable;

public class ManutenzioniSmartInterventoSpinnerItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public int idManTipo;
	public String descrizione;
	
	public ManutenzioniSmartInterventoSpinnerItem(int id, String descrizione) {
		this.id = id;
		this.descrizione = descrizione;
	}
	
	public ManutenzioniSmartInterventoSpinnerItem(int id, int idManTipo, String descrizione) {
		this.id = id;
		this.idManTipo = idManTipo;
		this.descrizione = descrizione;
	}
	
	@Override
	public String toString() {
		return this.descrizione;
	}
}
