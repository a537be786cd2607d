/*
 * Serializable record of three empty-initialised strings and an initially empty movimenti list of
 * GeoLoggerDDTMovimenti entries.
 */
package it.torrilia.type;

import java.io.Serializable;
import java.util.ArrayList;

public class GeoLoggerDDTMini implements Serializable {
    private static final long serialVersionUID = 1L;
    public String  codice_ddt = "";
    public String  dataora_inizio = "";
    public String  dataora_fine = "";
    public ArrayList<GeoLoggerDDTMovimenti> movimenti = new ArrayList<>();

}
