/*
 * Holds Stato, Messaggio and Distanza_Totale, which the constructor sets to -99, "" and -1 instead
 * of the Java defaults.
 */
package it.torrilia.type;

import java.io.Serializable;

public class StatoIndennitaMensa implements Serializable {

    private static final long serialVersionUID = 1L;

    public int Stato;
    public String Messaggio;
    public float Distanza_Totale;

    public StatoIndennitaMensa() {
        this.Stato = -99;
        this.Messaggio = "";
        this.Distanza_Totale = -1;
    }

}
