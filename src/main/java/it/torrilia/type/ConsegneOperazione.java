/*
 * Immutable serializable entry that bundles a text, a Global.LISTA_CONSEGNE value and an int icon;
 * all three are final, set once in the constructor and read only through getters.
 */
package it.torrilia.type;

import it.torrilia.evotracker_gps.Global;

import java.io.Serializable;

public class ConsegneOperazione implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final Global.LISTA_CONSEGNE numLista;
    private final int icon;
    public ConsegneOperazione(String text, Global.LISTA_CONSEGNE numLista, int icon) {
        this.text = text;
        this.numLista = numLista;
        this.icon = icon;
    }

    public String getText() {
        return text;
    }
    /**
     * Returns the numLista field.
     */
    public Global.LISTA_CONSEGNE getLista() {
        return numLista;
    }
    public int getIcon() {
        return icon;
    }
}
