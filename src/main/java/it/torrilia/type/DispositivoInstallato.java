/*
 * Serializable snapshot of one installed device: an identity, boolean flags, a position held as
 * Lat/Lon strings, two parallel groups of fields suffixed _1 and _2, status strings and five
 * Output_N_Temporizzatore ints. Every field is public and is assigned exactly once by the single
 * constructor, which takes one parameter per field in declaration order. Nothing is validated or
 * derived, so values arrive exactly as the caller passes them.
 */
package it.torrilia.type;

import java.io.Serializable;

public class DispositivoInstallato implements Serializable {
    private static final long serialVersionUID = 1L;
    public String ID;
    public String Descrizione;
    public boolean Tracker_Forza_Sosta;
    public boolean Power_Saving;
    /**
     * This int is a separate field from the String ID above, and neither value is derived from the
     * other.
     */
    public int ID_Dispositivo;
    public boolean Acceso;
    public boolean Bluetooth_attivo;
    /**
     * Lat and Lon are Strings, not doubles, so the caller must parse them before any coordinate
     * math; a non-numeric value is stored without complaint.
     */
    public String Lat;
    public String Lon;
    /**
     * Group _1 holds a display flag, a double value, descriptive texts, a DataOra string, a
     * symbol, and for both a Min and a Max case an enable flag, a double and a text. Group _2
     * below repeats this layout field for field, so keep both groups and the constructor in step
     * when changing either.
     */
    public boolean Sinottico_Visualizza_1;
    public double Valore_1;
    public String Descrizione_Sonda_1;
    public String DataOra_1;
    public String Simbolo_1;
    public String Descrizione_Sonda_1_Def;
    public boolean Allarme_Abilita_Min_1;
    public boolean Allarme_Abilita_Max_1;
    public double Allarme_Valore_Min_1;
    public double Allarme_Valore_Max_1;
    public String Allarme_Testo_Min_1;
    public String Allarme_Testo_Max_1;
    public boolean Sinottico_Visualizza_2;
    public double Valore_2;
    public String Descrizione_Sonda_2;
    public String DataOra_2;
    public String Simbolo_2;
    public String Descrizione_Sonda_2_Def;
    public boolean Allarme_Abilita_Min_2;
    public boolean Allarme_Abilita_Max_2;
    public double Allarme_Valore_Min_2;
    public double Allarme_Valore_Max_2;
    public String Allarme_Testo_Min_2;
    public String Allarme_Testo_Max_2;
    public String Stato;
    public String Minuti_Sosta;
    public String Trasmissione;
    public int ID_Tipo_Utilizzo;
    public int Output_1_Temporizzatore;
    public int Output_2_Temporizzatore;
    public int Output_3_Temporizzatore;
    public int Output_4_Temporizzatore;
    public int Output_5_Temporizzatore;
    public boolean Stazione;

    /**
     * Assignment of all 43 parameters is purely positional, and many neighbours share a type (runs
     * of booleans, doubles and Strings), so swapping two arguments at a call site still compiles
     * and stores values in the wrong fields. For example, passing allarme_Valore_Max_1 before
     * allarme_Valore_Min_1 makes Allarme_Valore_Min_1 hold the Max value.
     */
    public DispositivoInstallato(String id, String descrizione, boolean tracker_Forza_Sosta, boolean power_Saving, int id_Dispositivo, boolean acceso, boolean bluetoothattivo, String lat, String lon, boolean sinottico_Visualizza_1, double valore_1, String descrizione_Sonda_1, String dataOra_1, String simbolo_1, String descrizione_Sonda_1_Def, boolean allarme_Abilita_Min_1, boolean allarme_Abilita_Max_1, double allarme_Valore_Min_1, double allarme_Valore_Max_1, String allarme_Testo_Min_1, String allarme_Testo_Max_1, boolean sinottico_Visualizza_2, double valore_2, String descrizione_Sonda_2, String dataOra_2, String simbolo_2, String descrizione_Sonda_2_Def, boolean allarme_Abilita_Min_2, boolean allarme_Abilita_Max_2, double allarme_Valore_Min_2, double allarme_Valore_Max_2, String allarme_Testo_Min_2, String allarme_Testo_Max_2, String stato, String minuti_Sosta, String trasmissione, int id_tipo_utilizzo, int output_1_Temporizzatore, int output_2_Temporizzatore, int output_3_Temporizzatore, int output_4_Temporizzatore, int output_5_Temporizzatore, boolean stazione) {
        ID = id;
        Descrizione = descrizione;
        Tracker_Forza_Sosta = tracker_Forza_Sosta;
        Power_Saving = power_Saving;
        ID_Dispositivo = id_Dispositivo;
        Acceso = acceso;
        Bluetooth_attivo = bluetoothattivo;
        Lat = lat;
        Lon = lon;
        Sinottico_Visualizza_1 = sinottico_Visualizza_1;
        Valore_1 = valore_1;
        Descrizione_Sonda_1 = descrizione_Sonda_1;
        DataOra_1 = dataOra_1;
        Simbolo_1 = simbolo_1;
        Descrizione_Sonda_1_Def = descrizione_Sonda_1_Def;
        Allarme_Abilita_Min_1 = allarme_Abilita_Min_1;
        Allarme_Abilita_Max_1 = allarme_Abilita_Max_1;
        Allarme_Valore_Min_1 = allarme_Valore_Min_1;
        Allarme_Valore_Max_1 = allarme_Valore_Max_1;
        Allarme_Testo_Min_1 = allarme_Testo_Min_1;
        Allarme_Testo_Max_1 = allarme_Testo_Max_1;
        Sinottico_Visualizza_2 = sinottico_Visualizza_2;
        Valore_2 = valore_2;
        Descrizione_Sonda_2 = descrizione_Sonda_2;
        DataOra_2 = dataOra_2;
        Simbolo_2 = simbolo_2;
        Descrizione_Sonda_2_Def = descrizione_Sonda_2_Def;
        Allarme_Abilita_Min_2 = allarme_Abilita_Min_2;
        Allarme_Abilita_Max_2 = allarme_Abilita_Max_2;
        Allarme_Valore_Min_2 = allarme_Valore_Min_2;
        Allarme_Valore_Max_2 = allarme_Valore_Max_2;
        Allarme_Testo_Min_2 = allarme_Testo_Min_2;
        Allarme_Testo_Max_2 = allarme_Testo_Max_2;
        Stato = stato;
        Minuti_Sosta = minuti_Sosta;
        Trasmissione = trasmissione;
        ID_Tipo_Utilizzo = id_tipo_utilizzo;
        Output_1_Temporizzatore = output_1_Temporizzatore;
        Output_2_Temporizzatore = output_2_Temporizzatore;
        Output_3_Temporizzatore = output_3_Temporizzatore;
        Output_4_Temporizzatore = output_4_Temporizzatore;
        Output_5_Temporizzatore = output_5_Temporizzatore;
        Stazione = stazione;
    }
}
