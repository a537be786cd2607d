/*
 * Serializable record of five Strings and an int Tipo, each assigned once by the constructor;
 * Valore stays a String beside its Um, so no numeric conversion happens here.
 */
package it.torrilia.type;

import java.io.Serializable;

public class DispositivoInstallatoParametri implements Serializable {
    private static final long serialVersionUID = 1L;
    public String ID;
    public String Descrizione;
    public String Valore;
    public String Dataora;
    public String Um;
    public int    Tipo;

    public DispositivoInstallatoParametri(String id, String descrizione, String valore, String dataora, String um, int tipo) {
        ID = id;
        Descrizione = descrizione;
        Valore = valore;
        Dataora = dataora;
        Um = um;
        Tipo = tipo;
    }
}
