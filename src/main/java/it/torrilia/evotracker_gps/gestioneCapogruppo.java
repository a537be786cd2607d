package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import it.torrilia.type.Capogruppo;

import java.util.ArrayList;

/**
 * The team leader ("capogruppo") the deliveries are recorded for. The choice is kept in the
 * preferences "capogruppo_id" and "capogruppo_descrizione"; ID 0 means none. The feature is on
 * when the preference "gestione_capogruppo" is set.
 */
public class gestioneCapogruppo {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public gestioneCapogruppo(Context context) {
        this.context = context;
    }

    public boolean getEnabled() {
        return Utils.getBooleanPreference(context, "gestione_capogruppo");
    }

    public Capogruppo getCapogruppo() {
        return new Capogruppo(Utils.getIntPreference(context, "capogruppo_id", 0),
                Utils.getStringPreference(context, "capogruppo_descrizione", ""));
    }

    /**
     * Loads the team leaders from the server (CAPIGRUPPO_GET) and lets the user pick one, or
     * "Nessun capogruppo". The choice is saved and broadcast as
     * "it.torrilia.evotracker_gps.SET_CAPOGRUPPO" with the Capogruppo in "capogruppo".
     */
    public void selezioneCapogruppo() {
        new Thread("selezioneCapogruppo") {
            public void run() {
                try {
                    final ArrayList<Capogruppo> capigruppo = new EvoWebService(context).CAPIGRUPPO_GET("");
                    if (capigruppo.size() == 0) {
                        Utils.toastShort(context, handler, "Nessun capogruppo trovato");
                        return;
                    }
                    capigruppo.add(0, new Capogruppo(0, "Nessun capogruppo"));
                    final String[] voci = new String[capigruppo.size()];
                    for (int i = 0; i < capigruppo.size(); i++)
                        voci[i] = capigruppo.get(i).Descrizione;

                    handler.post(() -> new AlertDialog.Builder(context)
                            .setTitle("Selezione capogruppo")
                            .setItems(voci, (dialog, which) -> {
                                Capogruppo scelto = capigruppo.get(which);
                                if (scelto.ID == 0)
                                    scelto = new Capogruppo(0, "");
                                setCapogruppo(scelto);
                                dialog.dismiss();
                            })
                            .setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss())
                            .show());
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        }.start();
    }

    private void setCapogruppo(Capogruppo capogruppo) {
        Utils.putIntPreference(context, "capogruppo_id", capogruppo.ID);
        Utils.putStringPreference(context, "capogruppo_descrizione", capogruppo.Descrizione);
        Bundle bundle = new Bundle();
        bundle.putSerializable("capogruppo", capogruppo);
        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.SET_CAPOGRUPPO", bundle);
    }
}
