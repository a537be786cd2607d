/*
 * Carries one record as a flat, serializable set of public fields: numeric ids with matching
 * description strings, a date-time and coordinates kept as text, flags, measurements and amounts.
 * Three constructors build it. The no-arg one gives every field an empty or zero value. The two
 * long ones copy their arguments straight into the fields, with no checks or conversion. Callers
 * then read and write the fields directly, so nothing keeps an id and its description in step.
 */
package it.torrilia.type;

import java.io.Serializable;

public class Presenza implements Serializable {

    /**
     * Keeping this value fixed lets instances serialized earlier still be read back after
     * compatible field changes; changing it makes Java reject them with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    public int _ID;

    public int TIPO;

    public String DATAORA;
    public int ID_UBICAZIONE;
    public int ID_OPERATORE;
    public int ID_LAVORAZIONE;

    public String DESC_UBICAZIONE;
    public String DESC_OPERATORE;
    public String DESC_LAVORAZIONE;

    public String COORDINATE;

    public boolean INVIATA;
    public int PRECISIONE;
    public int TEMPO_INVALID;

    public int ID_LAVORAZIONE_DETAIL;
    public String DESC_LAVORAZIONE_DETAIL;
    public float LAVORAZIONE_DETAIL_DIMENSIONE;
    /**
     * This field has a declaration initializer and no constructor parameter, so after either long
     * constructor it is always "" until a caller assigns it.
     */
    public String DIMENSIONE_UNITA_MISURA = "";

    public String ID_DISPOSITIVO;

    public String NOTE;
    public int TIPO_PRESENZA;

    public boolean ESPORTA;

    public String SPONDA_DX, SPONDA_SX, SPONDA_INTERVENTO;
    public float DISTANZA_INDENNITA;
    public String NOME_FILE_INDENNITA;
    public float IMPORTO_INDENNITA;

    public int ODL;

    /**
     * These two default to false and 0 through their initializers, and only the 29-argument
     * constructor takes values for them.
     */
    public boolean GREEN_PASS_CHECKED = false;

    public int ID_DB = 0;

    /**
     * Sets every field, strings included, to "", 0 or false, so a fresh instance holds no null
     * strings. Three of these assignments repeat what the declaration initializers already give.
     */
    public Presenza() {
        this._ID = 0;
        this.TIPO = 0;
        this.DATAORA = "";
        this.ID_UBICAZIONE = 0;
        this.ID_OPERATORE = 0;
        this.ID_LAVORAZIONE = 0;
        this.DESC_UBICAZIONE = "";
        this.DESC_OPERATORE = "";
        this.DESC_LAVORAZIONE = "";
        this.COORDINATE = "";
        this.INVIATA = false;
        this.PRECISIONE = 0;
        this.TEMPO_INVALID = 0;
        this.ID_LAVORAZIONE_DETAIL = 0;
        this.DESC_LAVORAZIONE_DETAIL = "";
        this.LAVORAZIONE_DETAIL_DIMENSIONE = 0;
        this.DIMENSIONE_UNITA_MISURA = "";
        this.ID_DISPOSITIVO = "";
        this.NOTE = "";
        this.TIPO_PRESENZA = 0;
        this.ESPORTA = false;

        this.SPONDA_DX = "";
        this.SPONDA_SX = "";
        this.SPONDA_INTERVENTO = "";
        this.DISTANZA_INDENNITA = 0;
        this.NOME_FILE_INDENNITA = "";
        this.IMPORTO_INDENNITA = 0;

        this.ODL = 0;

        this.GREEN_PASS_CHECKED = false;

        this.ID_DB = 0;

    }

    /**
     * Takes 27 values in field declaration order, skipping DIMENSIONE_UNITA_MISURA and stopping at
     * ODL. Strings are stored as passed, so a null argument leaves a null field.
     * DIMENSIONE_UNITA_MISURA, GREEN_PASS_CHECKED and ID_DB keep "", false and 0.
     */
    public Presenza(int _ID, int TIPO, String DATAORA, int ID_UBICAZIONE, int ID_OPERATORE, int ID_LAVORAZIONE, String DESC_UBICAZIONE, String DESC_OPERATORE, String DESC_LAVORAZIONE, String COORDINATE, boolean INVIATA, int PRECISIONE, int TEMPO_INVALID, int ID_LAVORAZIONE_DETAIL, String DESC_LAVORAZIONE_DETAIL, float LAVORAZIONE_DETAIL_DIMENSIONE, String ID_DISPOSITIVO, String NOTE, int TIPO_PRESENZA, boolean ESPORTA, String SPONDA_DX, String SPONDA_SX, String SPONDA_INTERVENTO, float DISTANZA_INDENNITA, String NOME_FILE_INDENNITA, float IMPORTO_INDENNITA, int ODL) {
        this._ID = _ID;
        this.TIPO = TIPO;
        this.DATAORA = DATAORA;
        this.ID_UBICAZIONE = ID_UBICAZIONE;
        this.ID_OPERATORE = ID_OPERATORE;
        this.ID_LAVORAZIONE = ID_LAVORAZIONE;
        this.DESC_UBICAZIONE = DESC_UBICAZIONE;
        this.DESC_OPERATORE = DESC_OPERATORE;
        this.DESC_LAVORAZIONE = DESC_LAVORAZIONE;
        this.COORDINATE = COORDINATE;
        this.INVIATA = INVIATA;
        this.PRECISIONE = PRECISIONE;
        this.TEMPO_INVALID = TEMPO_INVALID;
        this.ID_LAVORAZIONE_DETAIL = ID_LAVORAZIONE_DETAIL;
        this.DESC_LAVORAZIONE_DETAIL = DESC_LAVORAZIONE_DETAIL;
        this.LAVORAZIONE_DETAIL_DIMENSIONE = LAVORAZIONE_DETAIL_DIMENSIONE;
        this.ID_DISPOSITIVO = ID_DISPOSITIVO;
        this.NOTE = NOTE;
        this.TIPO_PRESENZA = TIPO_PRESENZA;
        this.ESPORTA = ESPORTA;

        this.SPONDA_DX = SPONDA_DX;
        this.SPONDA_SX = SPONDA_SX;
        this.SPONDA_INTERVENTO = SPONDA_INTERVENTO;
        this.DISTANZA_INDENNITA = DISTANZA_INDENNITA;
        this.NOME_FILE_INDENNITA = NOME_FILE_INDENNITA;
        this.IMPORTO_INDENNITA = IMPORTO_INDENNITA;

        this.ODL = ODL;
    }

    /**
     * Matches the 27-argument form, with GREEN_PASS_CHECKED and ID_DB appended as the last two
     * arguments; DIMENSIONE_UNITA_MISURA still keeps "". Neighbouring parameters of the same type,
     * such as PRECISIONE and TEMPO_INVALID, are matched by position only, so swapping them still
     * compiles.
     */
    public Presenza(int _ID, int TIPO, String DATAORA, int ID_UBICAZIONE, int ID_OPERATORE, int ID_LAVORAZIONE, String DESC_UBICAZIONE, String DESC_OPERATORE, String DESC_LAVORAZIONE, String COORDINATE, boolean INVIATA, int PRECISIONE, int TEMPO_INVALID, int ID_LAVORAZIONE_DETAIL, String DESC_LAVORAZIONE_DETAIL, float LAVORAZIONE_DETAIL_DIMENSIONE, String ID_DISPOSITIVO, String NOTE, int TIPO_PRESENZA, boolean ESPORTA, String SPONDA_DX, String SPONDA_SX, String SPONDA_INTERVENTO, float DISTANZA_INDENNITA, String NOME_FILE_INDENNITA, float IMPORTO_INDENNITA, int ODL, boolean GREEN_PASS_CHECKED, int ID_DB) {
        this._ID = _ID;
        this.TIPO = TIPO;
        this.DATAORA = DATAORA;
        this.ID_UBICAZIONE = ID_UBICAZIONE;
        this.ID_OPERATORE = ID_OPERATORE;
        this.ID_LAVORAZIONE = ID_LAVORAZIONE;
        this.DESC_UBICAZIONE = DESC_UBICAZIONE;
        this.DESC_OPERATORE = DESC_OPERATORE;
        this.DESC_LAVORAZIONE = DESC_LAVORAZIONE;
        this.COORDINATE = COORDINATE;
        this.INVIATA = INVIATA;
        this.PRECISIONE = PRECISIONE;
        this.TEMPO_INVALID = TEMPO_INVALID;
        this.ID_LAVORAZIONE_DETAIL = ID_LAVORAZIONE_DETAIL;
        this.DESC_LAVORAZIONE_DETAIL = DESC_LAVORAZIONE_DETAIL;
        this.LAVORAZIONE_DETAIL_DIMENSIONE = LAVORAZIONE_DETAIL_DIMENSIONE;
        this.ID_DISPOSITIVO = ID_DISPOSITIVO;
        this.NOTE = NOTE;
        this.TIPO_PRESENZA = TIPO_PRESENZA;
        this.ESPORTA = ESPORTA;

        this.SPONDA_DX = SPONDA_DX;
        this.SPONDA_SX = SPONDA_SX;
        this.SPONDA_INTERVENTO = SPONDA_INTERVENTO;
        this.DISTANZA_INDENNITA = DISTANZA_INDENNITA;
        this.NOME_FILE_INDENNITA = NOME_FILE_INDENNITA;
        this.IMPORTO_INDENNITA = IMPORTO_INDENNITA;

        this.ODL = ODL;

        this.GREEN_PASS_CHECKED = GREEN_PASS_CHECKED;

        this.ID_DB = ID_DB;
    }

}
