package it.torrilia.evotracker_gps;

import android.location.Location;

/**
 * Stato condiviso dall'intera applicazione.
 */
public final class Global {

    /**
     * Tema delle activity: StartActivity lo imposta all'avvio (Holo o Material), le altre lo
     * applicano con setTheme(Global.THEME) in onCreate.
     */
    public static int THEME = android.R.style.Theme_Material_Light;

    /**
     * Ultima posizione valida ricevuta dal servizio in background, null finché non c'è un fix.
     */
    public static Location last_location = null;

    /**
     * Schede di ActivityManutenzioniSmart.
     */
    public enum MANUTENZIONI {
        MANUTENZIONI_SCADENZA,
        MANUTENZIONI_PROGRAMMATE,
        MANUTENZIONI_FATTE
    }

    /**
     * Pressione modificata da Manutenzioni.ModificaPressione.
     */
    public enum TipoPressione {
        Statica,
        Dinamica
    }

    /**
     * Liste/pagine della schermata Consegne.
     */
    public enum LISTA_CONSEGNE {
        INSEGNE,
        PULSANTE_1,
        PULSANTE_2
    }

    private Global() {
    }
}
