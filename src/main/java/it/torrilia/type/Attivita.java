/*
 * Holds one activity tied to a call: start and end timestamps with GPS position and accuracy at
 * each, operator, location, device and work type as id/description pairs, a note, status and
 * transmission fields. Without a constructor, every field starts from its initializer, so nothing
 * is null at creation.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Attivita implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id_db = 0;
    public int id_chiamata = 0;
    public int flag_editato = 0;
    public String dataora_inizio = "";
    public String dataora_fine = "";
    public int id_operatore = 0;
    public String desc_operatore = "";
    public int id_ubicazione = 0;
    public String desc_ubicazione = "";
    public String id_dispositivo = "";
    public String desc_dispositivo = "";
    public int id_lavorazione = 0;
    public String desc_lavorazione = "";
    public String note = "";
    public double latitudine_inizio = 0d;
    public double longitudine_inizio = 0d;
    public float precisione_inizio = 0f;
    public double latitudine_fine = 0d;
    public double longitudine_fine = 0d;
    public float precisione_fine = 0f;
    public int stato = 0;
    public boolean tx = false;
    public String tx_resp = "";
    public String temp_id = "";

    /**
     * Starts as a zero-length array rather than null, so loops over operatori run zero times on a
     * fresh object.
     */
    public Operatore[] operatori = new Operatore[0];

}
