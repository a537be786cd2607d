/*
 * Holds one action: its ID and description, a Barcode flag, a numeric tipo, a controllo_rete flag
 * and an Attivo flag. The constructor copies all six arguments unchanged.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Azione implements Serializable {
    private static final long serialVersionUID = 1L;

    public int ID_Azione;
    public String Desc_Azione;
    public boolean Barcode;
    public int tipo;

    public boolean controllo_rete;

    public boolean Attivo;

    public Azione(int ID_Azione, String Desc_Azione, boolean Barcode, int tipo, boolean controllo_rete, boolean Attivo) {
        this.ID_Azione = ID_Azione;
        this.Desc_Azione = Desc_Azione;
        this.Barcode = Barcode;
        this.tipo = tipo;
        this.controllo_rete = controllo_rete;
        this.Attivo = Attivo;
    }
}
