/*
 * Serializable holder of three int ids, all zeroed by the only constructor and set directly
 * afterwards.
 */
package it.torrilia.type;

import java.io.Serializable;

public class LavorazioneUbicazione implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public int id_cliente;
	public int id_lavorazione;
	
	public LavorazioneUbicazione() {
		this.id = 0;
		this.id_cliente = 0;
		this.id_lavorazione = 0;
	}
}
