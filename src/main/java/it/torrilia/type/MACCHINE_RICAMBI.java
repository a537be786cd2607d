/*
 * Serializable pair linking an ID_Macchina to an ID_Ricambio, both set only through the
 * constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class MACCHINE_RICAMBI implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ID_Macchina;
	public int ID_Ricambio;
	
	public MACCHINE_RICAMBI(int ID_Macchina, int ID_Ricambio) {
		this.ID_Macchina = ID_Macchina;
		this.ID_Ricambio = ID_Ricambio;
	}
}
