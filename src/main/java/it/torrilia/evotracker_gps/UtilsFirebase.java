package it.torrilia.evotracker_gps;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

/**
 * Stato del dispositivo pubblicato su Firebase (sentinella avanzata): un nodo per dispositivo,
 * dispositivi/&lt;id_cliente&gt;/&lt;id_dispositivo&gt;, aggiornato campo per campo.
 */
public final class UtilsFirebase {

    private UtilsFirebase() {
    }

    /**
     * Inizializza l'app Firebase di default, se non lo è già.
     */
    public static void initFirebase(Context context) {
        try {
            if (FirebaseApp.getApps(context).isEmpty())
                FirebaseApp.initializeApp(context);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Aggiorna i soli campi passati nel nodo del dispositivo. Non fa nulla se la sentinella
     * avanzata non è abilitata, se Firebase non è inizializzato o se il dispositivo non è
     * configurato.
     */
    public static void updateStatus(Context context, HashMap<String, Object> campi) {
        try {
            if (!Utils.getBooleanPreference(context, "sentinel_avanzato_abilita"))
                return;
            if (FirebaseApp.getApps(context).isEmpty())
                return;
            String id_cliente = Utils.getIdCliente(context);
            String id_dispositivo = Utils.getIdDispositivo(context);
            if (id_cliente.equals("") || id_dispositivo.equals(""))
                return;
            FirebaseDatabase.getInstance().getReference("dispositivi/" + id_cliente + "/" + id_dispositivo).updateChildren(campi);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }
}
