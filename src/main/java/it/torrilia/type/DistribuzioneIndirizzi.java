/*
 * Serializable triple of an int ID, a Descrizione and an Indirizzo string, all copied unchanged by
 * the constructor.
 */
package it.torrilia.type;

import java.io.Serializable;

public class DistribuzioneIndirizzi implements Serializable {
    private static final long serialVersionUID = 1L;
    public int ID;
    public String Descrizione;
    public String Indirizzo;

    public DistribuzioneIndirizzi(int id, String descrizione, String indirizzo) {
        ID = id;
        Descrizione = descrizione;
        Indirizzo = indirizzo;
    }
}
