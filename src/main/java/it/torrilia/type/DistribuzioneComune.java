/*
 * Serializable record that ties ID and ID_Detail to a Comune, an int Stato, two Dataora strings
 * and a Campagna; the constructor copies all seven values without parsing, comparing or
 * range-checking them.
 */
package it.torrilia.type;

import java.io.Serializable;

public class DistribuzioneComune implements Serializable {
    private static final long serialVersionUID = 1L;
    public int ID;
    public int ID_Detail;
    public String Comune;
    public int Stato;
    public String Dataora_Inizio;
    public String Dataora_Fine;
    public String Campagna;

    public DistribuzioneComune(int id, int id_detail, String comune, int stato, String dataora_inizio, String dataora_fine, String campagna) {
        ID = id;
        ID_Detail = id_detail;
        Comune = comune;
        Stato = stato;
        Dataora_Inizio = dataora_inizio;
        Dataora_Fine = dataora_fine;
        Campagna = campagna;

    }
}
