/*
 * Holds a serializable record of one int and eight strings, built either empty or from all nine
 * values given in field order.
 */
package it.torrilia.type;

import java.io.Serializable;

public class UbicazioneLettura implements Serializable {

    private static final long serialVersionUID = 1L;

    public int ID;
    public String RAGIONE_SOCIALE;
    public String INDIRIZZO;
    public String COORDINATE;
    public String PERSONA_RIFERIMENTO;
    public String NOTE;
    public String ESPORTAZIONE_CODICE;
    public String ULTIMA_DATAORA_RAPPORTINO;
    public String ULTIMA_DATAORA_FOTO_UB;

    /**
     * Sets ID to 0 and seven strings to "", but leaves ULTIMA_DATAORA_RAPPORTINO and
     * ULTIMA_DATAORA_FOTO_UB unset. Those two are therefore the only strings that read null after
     * this constructor.
     */
    public UbicazioneLettura() {
        this.ID = 0;
        this.RAGIONE_SOCIALE = "";
        this.INDIRIZZO = "";
        this.COORDINATE = "";
        this.PERSONA_RIFERIMENTO = "";
        this.NOTE = "";
        this.ESPORTAZIONE_CODICE = "";
    }

    /**
     * Stores every argument as given, so any null passed in stays null.
     */
    public UbicazioneLettura(int ID, String RAGIONE_SOCIALE, String INDIRIZZO, String COORDINATE, String PERSONA_RIFERIMENTO, String NOTE, String ESPORTAZIONE_CODICE, String ULTIMA_DATAORA_RAPPORTINO, String ULTIMA_DATAORA_FOTO_UB) {
        this.ID = ID;
        this.RAGIONE_SOCIALE = RAGIONE_SOCIALE;
        this.INDIRIZZO = INDIRIZZO;
        this.COORDINATE = COORDINATE;
        this.PERSONA_RIFERIMENTO = PERSONA_RIFERIMENTO;
        this.NOTE = NOTE;
        this.ESPORTAZIONE_CODICE = ESPORTAZIONE_CODICE;
        this.ULTIMA_DATAORA_RAPPORTINO = ULTIMA_DATAORA_RAPPORTINO;
        this.ULTIMA_DATAORA_FOTO_UB = ULTIMA_DATAORA_FOTO_UB;
    }

}
