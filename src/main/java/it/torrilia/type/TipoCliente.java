/*
 * Pairs a String ID with a Descrizione, both stored as given by the constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class TipoCliente implements Serializable {

    private static final long serialVersionUID = 1L;

    public String ID;
    public String Descrizione;

    public TipoCliente(String id, String desc) {
        ID = id;
        Descrizione = desc;
    }


}
