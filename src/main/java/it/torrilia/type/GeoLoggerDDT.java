/*
 * Serializable node one level below GeoLoggerConsegne: five empty-initialised strings and a
 * movimenti list, created empty, that holds GeoLoggerMovimenti entries.
 */
package it.torrilia.type;

import java.io.Serializable;
import java.util.ArrayList;

public class GeoLoggerDDT implements Serializable {
    private static final long serialVersionUID = 1L;
    public String  documento_trasporto = "";
    public String  numero_consegna = "";
    public String  ddt = "";
    public String  codice_carico = "";
    public String  codice_scarico = "";
    public ArrayList<GeoLoggerMovimenti> movimenti = new ArrayList<>();
}
