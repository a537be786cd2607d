/*
 * Fetches the full record of one article from the web service on a worker thread and, on success,
 * switches the maintenance activity from its home state to that article's view. Every UI step goes
 * through the handler. It shows and cancels a progress dialog and runs one block that fills the
 * property pager, the page dots and the serial number. That block then hands off to the activity
 * to hide its overlay and load the interventions. The context must be an
 * ActivityManutenzioniSmart, because that block casts it.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.nambimobile.widgets.efab.ExpandableFabLayout;

import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.WebServiceResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManutenzioniSmartCaricaArticolo {

    /**
     * articolo needs an "id" (optInt yields 0 when it is missing) and a "foto_predefinita" for the
     * background. handler must run on a looper thread, since the dialog and all views are touched
     * only through it.
     */
    public static void caricaArticoloSmart(Context context, JSONObject articolo, Handler handler) {
        new Thread("caricaArticoloSmart") {
            ProgressDialog progress;

            @Override
            public void run() {
                // The dialog is created on the handler's thread. Each later cancel is posted to
                // the same handler, so it runs after this show in queue order.
                handler.post(()-> {
                    progress = ProgressDialog.show(context, "", "Caricamento...");
                });
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("cliente", Utils.getIdCliente(context));
                    params.put("id", String.valueOf(articolo.optInt("id")));
                    params.put("par","");

                    EvoWebService ws = new EvoWebService(context);

                    WebServiceResponse response = ws.CALL_WS_JSON("MANUTENZIONI_SMART_GET_ARTICOLI", params);

                    // On a transport failure or a non-JSON body, the service's raw text is toasted
                    // and the dialog closed. The return skips the final cancel at the end.
                    if(response.error || response.json == null) {
                        Utils.toastShort(context, handler, response.response);
                        handler.post(()-> progress.cancel());
                        return;
                    }
                    if(response.json.has("error")) {
                        final String errMsg = response.json.getString("error");
                        Utils.toastShort(context, handler, errMsg);
                        handler.post(()-> progress.cancel());
                        return;
                    }
                    // A body with neither "error" nor "articoli" gets no message and falls through
                    // to the final cancel. An empty array only shows "Nessun risultato".
                    if(response.json.has("articoli")) {
                        JSONArray articoli = response.json.getJSONArray("articoli");
                        if(articoli.length() == 0) Utils.toastShort(context, handler, "Nessun risultato");
                        else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ActivityManutenzioniSmart activity = (ActivityManutenzioniSmart) context;
                                        // The background image comes from the article passed in,
                                        // not from the fetched record.
                                        activity.setBackgroundImage(articolo.optString("foto_predefinita"));
                                        // Only the first fetched record is used: for a reply [A,
                                        // B], A alone fills the pages and the serial number.
                                        JSONObject articolo_selezionato = articoli.getJSONObject(0);
                                        activity.setArticoloSelezionato(articolo_selezionato);

                                        // Chiudo dialog filtro
                                        activity.closeDialogFiltro();

                                        // Rimuovo overlay home
                                        ((ImageView)activity.findViewById(R.id.iv_overlay)).setVisibility(View.GONE);

                                        // Abilito layout main
                                        ( (ExpandableFabLayout) activity.findViewById(R.id.ll_main)).setVisibility(View.VISIBLE);

                                        // Pulisco vecchi dots
                                        LinearLayout ll_dot_container = activity.findViewById(R.id.ll_dot_container);
                                        // Dots left from any earlier article are removed before
                                        // the new pager adapter is attached.
                                        activity.deleteDots(ll_dot_container);

                                        // Aggiungo fragment proprieta
                                        ManutenzioniSmartProprietaCollectionAdapter collectionAdapter = new ManutenzioniSmartProprietaCollectionAdapter(
                                            activity,
                                            articolo_selezionato
                                        );
                                        ViewPager2 viewPager = activity.findViewById(R.id.vp_pager);
                                        viewPager.setAdapter(collectionAdapter);
                                        // Keeps up to two pages on each side of the current one
                                        // alive, so nearby property pages are not rebuilt on every
                                        // swipe.
                                        viewPager.setOffscreenPageLimit(2);
                                        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                                            @Override
                                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                                            }

                                            @Override
                                            public void onPageSelected(int position) {
                                                super.onPageSelected(position);
                                                // Dots are looked up by the tag "dot_" plus their
                                                // index. With 3 children and position 1, dot_1 gets
                                                // the circle drawable while dot_0 and dot_2 get the
                                                // grey one. An index with no tagged view is skipped.
                                                LinearLayout dots = activity.findViewById(R.id.ll_dot_container);
                                                int container_size = dots.getChildCount();
                                                for(int i = 0; i < container_size; i++) {
                                                    View dot = dots.findViewWithTag("dot_" + i);
                                                    if(dot != null) {
                                                        if(position == i) dot.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.circle, context.getTheme()));
                                                        else dot.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.circle_grey, context.getTheme()));
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onPageScrollStateChanged(int state) {
                                                super.onPageScrollStateChanged(state);
                                            }
                                        });
                                        // The serial number comes from the fetched record. Only
                                        // after the selected article has been set does the block
                                        // hide the article overlay and then load the
                                        // interventions, last of all.
                                        TextView matricola = activity.findViewById(R.id.txt_matricola);
                                        matricola.setText(articolo_selezionato.optString("matricola"));

                                        // Rimuovo overlay articolo
                                        activity.hideOverlay();

                                        // Carico interventi
                                        activity.caricaListaInterventi();
                                    }
                                    catch (Exception err) {
                                        // An error inside this UI block is reported here. The
                                        // dialog is still closed by the final post, which is
                                        // queued after this block.
                                        Utils.gestioneEccezioni(context,err);
                                    }
                                }
                            });
                        }
                    }
                }
                catch (Exception err) {
                    // Any exception on the worker thread, such as a JSON read failure, is
                    // reported, and control then falls through to the final cancel.
                    Utils.gestioneEccezioni(context,err);
                }
                // Reached on success, on an empty or missing "articoli" and after a caught
                // exception. On success it is queued behind the UI block, so the dialog stays up
                // until that block ends.
                handler.post(()-> {
                    progress.cancel();
                });
            }
        }.start();
    }
}
