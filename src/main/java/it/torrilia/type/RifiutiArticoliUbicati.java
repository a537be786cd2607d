/*
 * Holds one serializable record of public fields, each with a declaration initializer, and no
 * explicit constructor, so a new instance has no null strings.
 */
package it.torrilia.type;

import java.io.Serializable;

public class RifiutiArticoliUbicati implements Serializable  {

    private static final long serialVersionUID = 1L;

    public int id = 0;
    public String matricola = "";
    public String barcode = "";
    public String note = "";
    public double latitudine = 0;
    public double longitudine = 0;
    public int id_macchina = 0;
    public String codice_macchina = "";
    public String desc_macchina = "";
    public String link = "";
    public double distanza = 0;
    public int id_manutenzione = 0;
    public int stato_manutenzione = 0;
    public String note_manutenzione = "";
    public String descrizione = "";
    /**
     * The only field that starts below zero, at -1, so a fresh instance does not report a quantity
     * of 0.
     */
    public int quantita = -1;
    public int id_cliente = 0;
    public String desc_cliente = "";
    public String indirizzo = "";
}
