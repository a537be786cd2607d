/*
 * Holds one serializable record of 24 public instance fields, filled by a single constructor with
 * no validation or defaults. The constructor's parameters follow the field declaration order one
 * to one. The record carries two coordinate pairs as doubles, LAT/LON and LAT_ESEC/LON_ESEC, and
 * keeps DATA_INS, DATA_ESEC and DATA_INVIO as strings.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Recapito implements Serializable {

    private static final long serialVersionUID = 1L;

    public int ID;
    public String DATA_INS;
    public int GIRO;
    public int COD_CLIENTE;
    public String DESC_CLIENTE;
    public double LAT;
    public double LON;
    public int SEQUENZA;
    public String INDIRIZZO;
    public String BARCODE;
    public String DATA_ESEC;
    public int STATO;
    public double LAT_ESEC;
    public double LON_ESEC;
    public boolean GPS_STATO;
    public int GPS_DISTANZA;
    public int GPS_PRECISIONE;
    public int GPS_TEMPO;
    public int ID_LAVORAZIONE;
    public boolean DA_INVIARE;
    public boolean INVIATO;
    public String DATA_INVIO;
    public int TIPO_AVVISO;
    public String NOTE;

    /**
     * A few parameter names differ from their fields: codice_barcode fills BARCODE, dt_ins fills
     * DATA_INS and dt_invio fills DATA_INVIO. Several int and double parameters sit side by side,
     * such as lat and lon, so a swapped pair compiles and is stored as given.
     */
    public Recapito(int id, String dt_ins, int giro, int cod_cliente, String desc_cliente, double lat, double lon, int sequenza, String indirizzo, String codice_barcode, String data_esec, int stato, double lat_esec, double lon_esec, boolean gps_stato, int gps_distanza, int gps_precisione, int gps_tempo, int id_lavorazione, boolean da_inviare, boolean inviato, String dt_invio, int tipo_avviso, String note) {
        ID = id;
        DATA_INS = dt_ins;
        GIRO = giro;
        COD_CLIENTE = cod_cliente;
        DESC_CLIENTE = desc_cliente;
        LAT = lat;
        LON = lon;
        SEQUENZA = sequenza;
        INDIRIZZO = indirizzo;
        BARCODE = codice_barcode;
        DATA_ESEC = data_esec;
        STATO = stato;
        LAT_ESEC = lat_esec;
        LON_ESEC = lon_esec;
        GPS_STATO = gps_stato;
        GPS_DISTANZA = gps_distanza;
        GPS_PRECISIONE = gps_precisione;
        GPS_TEMPO = gps_tempo;
        ID_LAVORAZIONE = id_lavorazione;
        DA_INVIARE = da_inviare;
        INVIATO = inviato;
        DATA_INVIO = dt_invio;
        TIPO_AVVISO = tipo_avviso;
        NOTE = note;

    }

}
