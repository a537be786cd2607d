/*
 * Holds one Parametro/Valore string pair, both set by the constructor and public afterwards.
 */
package it.torrilia.type;

import java.io.Serializable;

public class UploadParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    public String Parametro;
    public String Valore;

    public UploadParameter(String Parametro, String Valore) {
        this.Parametro = Parametro;
        this.Valore = Valore;
    }


}
