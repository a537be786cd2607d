/*
 * Serializable leaf record: codice and dataora start empty, while verso and tipo start at 0.
 */
package it.torrilia.type;

import java.io.Serializable;

public class GeoLoggerDDTMovimenti implements Serializable {
    private static final long serialVersionUID = 1L;
    public String  codice = "";
    public String  dataora = "";
    public int verso = 0;
    public int tipo = 0;


}
