/*
 * Shows a read-only dialog with the details of one maintenance call taken from its JSON object.
 * All view work is posted to the handler, and each field is copied into the
 * articoli_interventi_detail layout. Optional rows appear only when their value is non-empty or
 * positive. Any exception, including a missing "stato", goes to gestioneEccezioni, and since show
 * is the last step no dialog appears.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Dettaglio informazioni di un intervento
 */

public class ManutenzioniSmartMostraDettagliIntervento {

    /**
     * The handler must run on the main looper, because the dialog is created inside the posted
     * runnable; the caller itself can be on any thread.
     */
    public static void visualizzaDettagli(Context context, Handler handler, JSONObject intervento) {

        handler.post(() -> {

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setCancelable(true);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.articoli_interventi_detail, null);

                builder.setTitle("DETTAGLI");

                // Below, "stato" is used as an index into both ActivityManutenzioniSmart arrays,
                // so it must lie within their length. data_programmata is cut to the text before
                // its first space, and desc_intervento to the text before its first " - ", so
                // "Cambio olio - extra" shows "Cambio olio".
                builder.setView(v);

                ((TextView) v.findViewById(R.id.txt_manutenzione)).setText(intervento.optString("manutenzione", "CHIAMATA"));

                ((TextView) v.findViewById(R.id.txt_id_chiamata)).setText(intervento.optString("id_chiamata"));

                ((TextView) v.findViewById(R.id.txt_stato_chiamata)).setTextColor(context.getResources().getColor(ActivityManutenzioniSmart.stati_colors[intervento.getInt("stato")]));
                ((TextView) v.findViewById(R.id.txt_stato_chiamata)).setText(ActivityManutenzioniSmart.stati_str[intervento.getInt("stato")]);

                ((TextView) v.findViewById(R.id.txt_data_prevista)).setText(intervento.optString("data_programmata").split(" ")[0]);

                // A value of length five or more loses its last three characters, so "10:30:00"
                // becomes "10:30". A shorter or missing value hides the row instead.
                String dataesecuzione = intervento.optString("inizio");

                if (dataesecuzione.length() > 4) {
                    // tolgo gli ultimi tre caratteri
                    String de = dataesecuzione.substring(0, dataesecuzione.length() - 3);
                    ((TextView) v.findViewById(R.id.txt_data_esecuzione)).setText(de);
                } else
                    v.findViewById(R.id.txt_data_esecuzione).setVisibility(View.GONE);

                ((TextView) v.findViewById(R.id.txt_data_termine)).setText(intervento.optString("durata_reale"));

                ((TextView) v.findViewById(R.id.txt_descrizione_intervento)).setText(intervento.optString("desc_intervento").split(" - ")[0]);

                // optString gives "" for a missing key, so the manutentore row is shown only when
                // the field has text; the operatore row below follows the same rule.
                if (!intervento.optString("manutentore_effettivo").equals("")) {
                    v.findViewById(R.id.ll_manutentore).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.txt_manutentore)).setText(intervento.optString("manutentore_effettivo"));
                }

                if (!intervento.optString("operatore").equals("")) {
                    v.findViewById(R.id.ll_responsabile).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.txt_responsabile)).setText(intervento.optString("operatore"));
                }

                // optInt gives 0 for a missing or non-numeric tipo, so such calls still show km
                // and hours when the readings are positive. For example, km_lettura 1200 is
                // printed as "1200 km" with default-locale digits.
                int tipoManutenzione = intervento.optInt("tipo");

                // per i tipi 1 e 2 non si mostrano km e ore
                if (tipoManutenzione != 1 && tipoManutenzione != 2) {
                    int km_lettura = intervento.optInt("km_lettura");
                    if (km_lettura > 0) {
                        v.findViewById(R.id.ll_km).setVisibility(View.VISIBLE);
                        ((TextView) v.findViewById(R.id.txt_km)).setText(String.format(Locale.getDefault(), "%d km", km_lettura));
                    }

                    int ore_lettura = intervento.optInt("ore_lettura");
                    if (ore_lettura > 0) {
                        v.findViewById(R.id.ll_ore).setVisibility(View.VISIBLE);
                        ((TextView) v.findViewById(R.id.txt_ore)).setText(String.format(Locale.getDefault(), "%d ore", ore_lettura));
                    }
                }

                builder.setNegativeButton("Chiudi", (dialog, which) -> dialog.dismiss());

                builder.create();
                builder.show();

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }

        });
    }
}
