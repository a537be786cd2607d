/*
 * Holds one logged reading: a Double value, its date-time as text and the Motore_Acceso flag, all
 * boxed and so possibly null.
 */
package it.torrilia.type;

import java.io.Serializable;

public class ADLog implements Serializable {
    private static final long serialVersionUID = 1L;

    public Double Valore;
    public String DataOra;
    public Boolean Motore_Acceso;

    public ADLog(Double valore, String dataora, Boolean motore) {
        this.Valore = valore;
        this.DataOra = dataora;
        this.Motore_Acceso = motore;
    }
}
