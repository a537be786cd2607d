/*
 * Serializable record of eleven strings, each initialised to an empty string, plus a ddt list of
 * GeoLoggerDDT entries created empty, so a new instance has no null field and callers can add
 * entries right away.
 */
package it.torrilia.type;

import java.io.Serializable;
import java.util.ArrayList;

public class GeoLoggerConsegne implements Serializable {
    private static final long serialVersionUID = 1L;
    public String  documento_trasporto = "";
    public String  numero = "";
    public String  data = "";
    public String  cdc_carico = "";
    public String  indirizzo_carico = "";
    public String  codice_carico = "";
    public String  dataora_carico = "";
    public String  cdc_scarico = "";
    public String  indirizzo_scarico = "";
    public String  codice_scarico = "";
    public String  dataora_scarico = "";
    public ArrayList<GeoLoggerDDT> ddt = new ArrayList<>();
}
