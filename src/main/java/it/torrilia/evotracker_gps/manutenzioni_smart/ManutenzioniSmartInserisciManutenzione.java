/*
 * Builds and drives a full-screen popup form that records a maintenance intervention for an item,
 * either as a brand-new one or as the closing of an already scheduled one. Boolean preferences
 * decide which optional sections (vehicle km/hours, spare parts, photos, notes, reports) are shown
 * and whether the intervention type is picked from a fixed list or typed with suggestions. Network
 * calls run on worker threads and post every UI change back through the supplied Handler. The
 * inflated view itself is the shared state: txt_id_operatore, the type controls and the rows
 * inside ll_lista_ricambi are filled by the set-up methods and later read back by checkParametri,
 * salva and salvaRicambi. Saving runs in this order: validation, confirmation, the main web
 * service call, then spare parts, local report rows and photos, and finally a reload and close.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import static it.torrilia.evotracker_gps.Utils.gestioneEccezioni;
import static it.torrilia.evotracker_gps.Utils.getBooleanPreference;
import static it.torrilia.evotracker_gps.Utils.getDescOperatore;
import static it.torrilia.evotracker_gps.Utils.getIdCliente;
import static it.torrilia.evotracker_gps.Utils.getIdOperatore;
import static it.torrilia.evotracker_gps.manutenzioni_smart.ManutenzioniSmartCaricaArticolo.caricaArticoloSmart;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.Global;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.ManutenzioniSmartInterventoSpinnerItem;
import it.torrilia.type.Operatore;
import it.torrilia.type.WebServiceResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper: every method is static and all per-form state lives in the inflated view and
 * in lambdas that capture it, so several forms never share fields.
 */
public class ManutenzioniSmartInserisciManutenzione {
    /**
     * Form mode codes passed as type; they choose the title in gestisciTitolo and, in salva, which
     * web service is called and where the detail id comes from.
     */
    public static final int MAN_NEW = 0;
    /**
     * Scheduled-intervention mode: it gets its own title, but checkParametri refuses to save in
     * this mode.
     */
    public static final int MAN_PROG = 1;
    /**
     * Closing mode: salva sends the intervento's id_man_detail and calls the terminate-deadline
     * service instead of creating a new record.
     */
    public static final int MAN_CLOSE = 2;
    /**
     * Opens the form over parent and returns its content view, or null when no LayoutInflater is
     * available; articolo is read by most sections, intervento is null for a new intervention, and
     * luogo_intervento pre-fills the place field.
     */
    public static View InserisciManutenzione(final Context context, final Handler handler, final int type,
                                             final View parent, final JSONObject articolo, final JSONObject intervento, String luogo_intervento) {
        return __createPopupWindow(context, parent, type, handler, articolo, intervento, luogo_intervento);
    }
    /**
     * Creates the popup, wires close and save, fills every section, then shows it; the save button
     * is wired after showAtLocation, but both run in the same call, so nothing can be tapped in
     * between.
     */
    private static View __createPopupWindow(final Context context, final View parent, final int type,
                                            final Handler handler, final JSONObject articolo, final JSONObject intervento, String luogo_intervento) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater no form can be built, and the caller receives null instead of a
        // view.
        if (inflater == null) return null;
        // Inflated with a null root, so the popup's MATCH_PARENT width and height are what size
        // the form.
        final View contentView = inflater.inflate(R.layout.manutenzioni_inserisci, null);

        final ManutenzioniSmartPopupWindow popup = new ManutenzioniSmartPopupWindow(context,
                handler, contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setAnimationStyle(R.style.MoveUpDownAnimation);

        ImageView iv_close = contentView.findViewById(R.id.iv_close);
        // Closing asks for confirmation because everything typed into the form is discarded;
        // "Annulla" only dismisses the dialog and leaves the popup open.
        iv_close.setOnClickListener( v -> {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);
            adb.setTitle("Attenzione");
            adb.setMessage("Chiudendo la finestra perderai eventuali dati immessi. Continuare?");
            adb.setCancelable(true);
            adb.setPositiveButton("Chiudi", (dialog, which) -> {
                popup.close();
                dialog.dismiss();
            });
            adb.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
            adb.create().show();
        });

        // Typing in either duration field restores the normal border that checkParametri
        // turned red.
        ((EditText) contentView.findViewById(R.id.et_ore)).addTextChangedListener(bordoNormale(context, contentView.findViewById(R.id.ll_durata)));

        ((EditText) contentView.findViewById(R.id.et_minuti)).addTextChangedListener(bordoNormale(context, contentView.findViewById(R.id.ll_durata)));

        ((EditText) contentView.findViewById(R.id.et_km_veicolo)).addTextChangedListener(bordoNormale(context, contentView.findViewById(R.id.ll_km_ore)));

        ((EditText) contentView.findViewById(R.id.et_ore_veicolo)).addTextChangedListener(bordoNormale(context, contentView.findViewById(R.id.ll_km_ore)));

        // The title depends only on the mode; the luogo text is set before the sections load, so
        // the user sees it at once.
        gestisciTitolo(contentView, type);
        gestisciLuogoIntervento(contentView, luogo_intervento);
        // Sets up date, time, operator and type, plus the optional sections; some of these start
        // background loads that fill the view later.
        gestisciSezioni(context, contentView, handler, articolo, intervento, luogo_intervento);

        // Shown at the top-left of parent's window with no gravity; together with the MATCH_PARENT
        // size this covers the screen.
        popup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);

        FloatingActionButton fab = contentView.findViewById(R.id.fab);
        // On each tap validation runs first and returns early, leaving red borders or a toast;
        // only a valid form reaches the confirmation dialog, and only "Salva" starts the
        // background save.
        fab.setOnClickListener( v -> {
            if(!checkParametri(handler, context, articolo, contentView, type)) return;

            AlertDialog.Builder smartDialog = new AlertDialog.Builder(context);
            smartDialog.setTitle("Salvataggio");
            smartDialog.setMessage("Sei sicuro di voler salvare i dati inseriti e chiudere l'intervento?");
            smartDialog.setCancelable(true);
            smartDialog.setPositiveButton("Salva", (dialog, which) -> {
                dialog.dismiss();
                salva(articolo, type, handler, context, intervento, contentView, popup);
            });
            smartDialog.setNegativeButton("Annulla", (dialog, id) -> dialog.dismiss());
            smartDialog.create().show();
        });

        return contentView;
    }

    private static void gestisciLuogoIntervento(View contentView, String luogo_intervento) {
        ((EditText) contentView.findViewById(R.id.et_luogo)).setText(luogo_intervento);
    }

    /**
     * Returns a watcher that, on any text change, resets target to the normal rounder_border
     * drawable, undoing the red border that checkParametri set on that container.
     */
    private static TextWatcher bordoNormale(final Context context, final View target) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.setBackground(ResourcesCompat.getDrawable(context.getResources(),R.drawable.rounder_border,context.getTheme()));
            }
            @Override public void afterTextChanged(Editable editable) { }
        };
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, so a single tap marks at
     * most one problem, with a red border and/or a toast; it returns true only when every check
     * passes.
     */
    private static boolean checkParametri(Handler handler, Context context, JSONObject articolo, View contentView, int type) {
        // Only MAN_NEW and MAN_CLOSE can be saved; MAN_PROG gets an "in development" toast and is
        // never sent.
        if(type != MAN_CLOSE && type != MAN_NEW) {
            Utils.toastShort(context, handler, "Tipologia di salvataggio ancora in sviluppo");
            return false;
        }
        // The same preference decided in gestisciTipologiaIntervento whether the spinner or the
        // autocomplete field was filled, so the check reads whichever control is active.
        if(getBooleanPreference(context, "manutenzioni_smart_blocco_nuova_tipologia")) {
            AppCompatSpinner sp = contentView.findViewById(R.id.sp_tipo);
            ManutenzioniSmartInterventoSpinnerItem interventoSpinnerItem = (ManutenzioniSmartInterventoSpinnerItem) sp.getSelectedItem();
            // Id -1 is the "Scegli intervento..." placeholder added at the top of the list, so
            // keeping it selected counts as no choice.
            if(interventoSpinnerItem.id == -1) {
                contentView.findViewById(R.id.ll_tipo).setBackground(ResourcesCompat.getDrawable(context.getResources(),R.drawable.rounded_border_red,context.getTheme()));
                return false;
            }
        } else {
            AutoCompleteTextView actv = contentView.findViewById(R.id.actv_tipo);
            // In free-text mode any non-blank text is accepted here; salva resolves it to an id
            // through the adapter later.
            if(actv.getText().toString().trim().equals("")) {
                contentView.findViewById(R.id.ll_tipo).setBackground(ResourcesCompat.getDrawable(context.getResources(),R.drawable.rounded_border_red,context.getTheme()));
                return false;
            }
        }

        // The duration fails only when both fields are blank; for example ore "2" with minuti
        // blank passes, and salva sends minuti as "0".
        if(((EditText) contentView.findViewById(R.id.et_ore)).getText().toString().trim().equals("") &&
                ((EditText) contentView.findViewById(R.id.et_minuti)).getText().toString().trim().equals("")) {
            Utils.toastShort(context, handler, "Occorre inserire le ore e/o i minuti di intervento");
            contentView.findViewById(R.id.ll_durata).setBackground(ResourcesCompat.getDrawable(context.getResources(),R.drawable.rounded_border_red,context.getTheme()));
            return false;
        }

        // Vehicle hours are required only when the km/hours row is visible and the item's tipo is
        // 1; for other tipo values a blank field is allowed.
        if(articolo != null && contentView.findViewById(R.id.ll_km_ore).getVisibility() == View.VISIBLE && ((EditText) contentView.findViewById(R.id.et_ore_veicolo)).getText().toString().trim().equals("")) {
            if(articolo.optInt("tipo") == 1) {
                Utils.toastShort(context, handler, "Occorre inserire le ore del veicolo");
                contentView.findViewById(R.id.ll_km_ore).setBackground(ResourcesCompat.getDrawable(context.getResources(),R.drawable.rounded_border_red,context.getTheme()));
                return false;
            }
        }

        // Same rule for kilometres, which are required only when the item's tipo is 2; both checks
        // share the ll_km_ore border.
        if(articolo != null && contentView.findViewById(R.id.ll_km_ore).getVisibility() == View.VISIBLE && ((EditText) contentView.findViewById(R.id.et_km_veicolo)).getText().toString().trim().equals("")) {
            if(articolo.optInt("tipo") == 2) {
                Utils.toastShort(context, handler, "Occorre inserire i km del veicolo");
                contentView.findViewById(R.id.ll_km_ore).setBackground(ResourcesCompat.getDrawable(context.getResources(),R.drawable.rounded_border_red,context.getTheme()));
                return false;
            }
        }

        // The operator id text is filled by gestisciOperatore and replaced by scegliOperatore; an
        // empty value blocks saving with a toast only, because no border belongs to it.
        if(((TextView) contentView.findViewById(R.id.txt_id_operatore)).getText().toString().equals("")) {
            Utils.toastShort(context, handler, "Occorre selezionare l'operatore che ha eseguito l'intervento");
            return false;
        }

        return true;
    }

    /**
     * Saves on a worker thread: it reads the form, calls the new or close service according to
     * type and, on an "ok" result, chains parts upload, local report linking, photo upload, reload
     * and close; failures end in a toast.
     */
    private static void salva(final JSONObject articolo, final int type, final Handler handler, final Context context,
    final JSONObject intervento, final View sv, final ManutenzioniSmartPopupWindow popup) {
        Thread thread = new Thread("salva") {
            // Assigned inside a runnable posted to the handler, so the progress dialog is created
            // on the handler's thread and dismissed the same way at the end.
            ProgressDialog pd;
            public void run() {
                handler.post(()->{
                    pd = ProgressDialog.show(context, "", "Salvataggio...");
                });
                try {
                    String ore = ((EditText) sv.findViewById(R.id.et_ore))
                            .getText().toString();
                    String minuti = ((EditText) sv.findViewById(R.id.et_minuti))
                            .getText().toString();
                    String km = ((EditText) sv.findViewById(R.id.et_km_veicolo))
                            .getText().toString();
                    String oreV = ((EditText) sv.findViewById(R.id.et_ore_veicolo))
                            .getText().toString();

                    // The date label uses dd/MM/yyyy and the time label HH:mm (see updateLabel and
                    // gestisciOra), so the server receives "dd/MM/yyyy HH:mm".
                    String data = ((TextView) sv.findViewById(R.id.txt_dataora))
                            .getText().toString() + " " + ((TextView) sv.findViewById(R.id.txt_ora))
                            .getText().toString();

                    AutoCompleteTextView actv = sv.findViewById(R.id.actv_tipo);
                    AppCompatSpinner sp = sv.findViewById(R.id.sp_tipo);

                    String tip_int;
                    // The type description is read again the same way checkParametri validated it;
                    // the early returns only repeat those checks.
                    if(getBooleanPreference(context, "manutenzioni_smart_blocco_nuova_tipologia")) {
                        ManutenzioniSmartInterventoSpinnerItem interventoSpinnerItem = (ManutenzioniSmartInterventoSpinnerItem) sp.getSelectedItem();
                        if(interventoSpinnerItem.id == -1) {
                            return;
                        }
                        tip_int = interventoSpinnerItem.descrizione;
                    } else {
                        tip_int = actv.getText().toString().trim();
                        if(tip_int.equals("")) {
                            return;
                        }
                    }

                    HashMap<String, String> params = new HashMap<>();
                    params.put("cliente", getIdCliente(context));
                    // When closing, id is the existing detail record's id_man_detail; a new
                    // intervention sends "0".
                    params.put("id", type == MAN_CLOSE ?
                            intervento.optString("id_man_detail") : "0");
                    params.put("par", "");
                    params.put("data", data);
                    // Blank numeric fields go out as "0", so a duration of only "30" minutes is
                    // sent as ore "0" and minuti "30".
                    params.put("ore", ore.equals("") ? "0" : ore);
                    params.put("minuti", minuti.equals("") ? "0" : minuti);
                    params.put("operatore", ((TextView) sv.findViewById(R.id.txt_id_operatore)).getText().toString());
                    params.put("luogo", ((EditText) sv.findViewById(R.id.et_luogo)).getText().toString());
                    params.put("km_mezzo", km.equals("") ? "0" : km);
                    params.put("ore_mezzo", oreV.equals("") ? "0" : oreV);
                    params.put("note", ((EditText) sv.findViewById(R.id.et_note)).getText().toString());
                    params.put("descrizione",tip_int);

                    WebServiceResponse r = null;
                    if(type == MAN_CLOSE) {
                        // id_testata carries the intervento's id_man only when it has no
                        // id_chiamata (missing or 0); when a call id exists, "0" is sent.
                        params.put("id_testata", intervento.optInt("id_chiamata") == 0 ?
                                intervento.optString("id_man") : "0");
                        r = new EvoWebService(context).CALL_WS_JSON("MANUTENZIONI_SMART_TERMINA_SCADENZA", params);
                    } else if(type == MAN_NEW) {
                        int tip_int_id;
                        if(!getBooleanPreference(context, "manutenzioni_smart_blocco_nuova_tipologia")) {
                            // The numeric type id comes from the adapter by matching the shown
                            // description, through the spinner's selected item or the autocomplete
                            // text, depending on the same preference.
                            tip_int_id = ((SpinnerItemAdapter) actv.getAdapter()).getIdByDesc(actv.getText().toString());
                        } else {
                            tip_int_id = ((SpinnerItemAdapter) sp.getAdapter()).getIdByDesc(sp.getSelectedItem().toString());
                        }
                        // A new intervention is tied to the item through the articolo's "id" field
                        // and to the type through the id found above.
                        params.put("id_articolo_ub", articolo.optString("id"));
                        params.put("id_tipologia", String.valueOf(tip_int_id));
                        r = new EvoWebService(context).CALL_WS_JSON("MANUTENZIONI_SMART_NUOVA_MANUTENZIONE", params);
                    }
                    // r stays null only when neither branch ran; a transport error or a non-JSON
                    // body also lands here, and the server's raw response is appended when
                    // present.
                    if(r == null || r.error || r.json == null) {
                        Utils.toastShort(context, handler, "Errore di risposta dal server" +
                                (r == null || r.response == null ? "" : ": " + r.response));
                    } else {
                        // An "error" key in the reply wins over everything else, and its text is
                        // shown as is.
                        if(r.json.has("error")) {
                            Utils.toastShort(context, handler, r.json.getString("error"));
                        } else if(r.json.has("result") && r.json.optString("result").equalsIgnoreCase("ok")) {
                            String id_cliente = articolo.optString("id_cliente");
                            // id_chiamata defaults to 0 when the reply does not carry one.
                            int id_chiamata = r.json.optInt("id_chiamata", 0);
                            // The detail id that the follow-up steps attach to is the server's new
                            // id_scadenza for MAN_NEW and the intervento's own id_man_detail when
                            // closing.
                            int id_manutenzione_detail = type == MAN_NEW ?
                                    r.json.optInt("id_scadenza", 0) :
                                    intervento.optInt("id_man_detail");

                            // Parts, local report rows and photos are all keyed by the call and
                            // detail ids just obtained; salvaRicambi reports its own errors but
                            // does not stop the success path below.
                            salvaRicambi(handler, context, sv, id_manutenzione_detail, id_chiamata);
                            ((ActivityManutenzioniSmart) context).databaseHelper.updateAllunTxRapportiniNoChiamata(id_chiamata, id_manutenzione_detail);
                            ((ActivityManutenzioniSmart) context).sendAllFoto(String.valueOf(id_chiamata), String.valueOf(id_manutenzione_detail), id_cliente);

                            Utils.toastShort(context, handler, "Dati salvati con successo");
                            // Reloading the item, switching to the done-maintenance tab and
                            // closing the popup touch the UI, so they run through the handler.
                            handler.post(()-> {
                                caricaArticoloSmart(context, articolo, handler);
                                ((ActivityManutenzioniSmart) context).setPagerTab(Global.MANUTENZIONI.MANUTENZIONI_FATTE);
                                popup.close();
                            });
                        } else {
                            Utils.toastShort(context, handler, "Errore di salvataggio");
                        }
                    }
                } catch (Exception e) {
                    // Any exception during reading or the calls is handed to gestioneEccezioni and
                    // reported with a generic toast.
                    gestioneEccezioni(context, e);
                    Utils.toastShort(context, handler, "Eccezione di salvataggio");
                }
                // Runs after success and after handled failures, so the progress dialog is
                // dismissed in both cases.
                handler.post(()->{
                    if(pd != null) pd.dismiss();
                });
            }
        };
        thread.start();
    }

    /**
     * Sends every spare-part row currently in ll_lista_ricambi to the parts service for the given
     * detail and call; it runs on the caller's thread, which in salva is the worker thread.
     */
    private static void salvaRicambi(Handler handler, Context context, View sv, int id_manutenzione_detail, int id_chiamata) {
        try {
            LinearLayout ll = sv.findViewById(R.id.ll_lista_ricambi);
            int child_count = ll.getChildCount();

            // No rows means nothing to send, so no request is made.
            if(child_count == 0) return;

            HashMap<String, String> params = new HashMap<>();
            params.put("par", "");
            params.put("cliente", getIdCliente(context));
            params.put("id_manutenzione_detail", String.valueOf(id_manutenzione_detail));
            params.put("id_chiamata", String.valueOf(id_chiamata));
            // Only the date label is sent here, without the time that salva adds to its own data
            // field.
            params.put("dataora",  ((TextView) sv.findViewById(R.id.txt_dataora)).getText().toString());

            JSONArray jsonArray = new JSONArray();
            // Each row is a ricambio_singolo layout whose txt_id, txt_number and txt_price hold
            // the part id, quantity and unit cost, as filled by getRicambiScadenza or the parts
            // list.
            for(int i = 0; i < child_count; i++) {
                LinearLayout ll_ricambio = (LinearLayout) ll.getChildAt(i);
                TextView txt_id = ll_ricambio.findViewById(R.id.txt_id);
                TextView txt_number = ll_ricambio.findViewById(R.id.txt_number);
                TextView txt_price = ll_ricambio.findViewById(R.id.txt_price);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id_ricambio", txt_id.getText().toString());
                jsonObject.put("qta", txt_number.getText().toString());
                jsonObject.put("costo", txt_price.getText().toString());
                // Sale price, description and VAT are always sent empty; only id, quantity and
                // cost come from the row.
                jsonObject.put("prezzo_vendita","");
                jsonObject.put("descrizione","");
                jsonObject.put("iva_vendita","");
                jsonArray.put(jsonObject);
            }

            // The parts travel as one JSON array serialised into a single string parameter.
            params.put("ricambi", jsonArray.toString());

            WebServiceResponse r = new EvoWebService(context).CALL_WS_JSON("MANUTENZIONI_SMART_SET_RICAMBI", params);
            // Failures are only shown as toasts, and exceptions are passed to gestioneEccezioni,
            // so the caller cannot tell whether the parts were stored.
            if(r == null || r.error || r.json == null) {
                Utils.toastShort(context, handler, r == null || r.response == null ? "Errore di risposta dal server" : r.response);
            } else if(r.json.has("error")) {
                Utils.toastShort(context, handler, r.json.optString("error"));
            }

        } catch (Exception e) {
            gestioneEccezioni(context, e);
        }
    }

    /**
     * Sets the heading for the three known modes; any other value leaves the layout's default
     * title.
     */
    private static void gestisciTitolo(View sv, int type) {
        TextView txt_title = sv.findViewById(R.id.txt_title);
        switch (type) {
            case MAN_NEW: txt_title.setText("INSERISCI NUOVO INTERVENTO"); break;
            case MAN_PROG: txt_title.setText("INSERISCI INTERVENTO PROGRAMMATO"); break;
            case MAN_CLOSE: txt_title.setText("CHIUDI INTERVENTO"); break;
        }
    }

    /**
     * The km/hours row is hidden for an item whose funzione is not 1 and which is not flagged as a
     * vehicle; otherwise both fields are pre-filled from the item's stored km and ore.
     */
    private static void gestisciKmOre(View sv, JSONObject articolo, JSONObject intervento) {
        if(articolo != null && articolo.optInt("funzione") != 1 && !articolo.optBoolean("veicolo")) {
            sv.findViewById(R.id.ll_km_ore).setVisibility(View.GONE);
        } else {
            EditText et_km = sv.findViewById(R.id.et_km_veicolo);
            EditText et_ore = sv.findViewById(R.id.et_ore_veicolo);

            // Empty or "0" values are not copied, so the field stays blank and, for the required
            // kind, checkParametri asks for it.
            if(!articolo.optString("km").equals("") && !articolo.optString("km").equals("0")) {
                et_km.setText(articolo.optString("km"));
            }

            if(!articolo.optString("ore").equals("") && !articolo.optString("ore").equals("0")) {
                et_ore.setText(articolo.optString("ore"));
            }
        }
    }

    /**
     * Date, time, operator and type are always set up; each optional section is either initialised
     * or hidden according to its own boolean preference.
     */
    private static void gestisciSezioni(final Context context, final View sv, final Handler handler,
                                        final JSONObject articolo, final JSONObject intervento, String luogo_intervento) {
        gestisciCalendario(context, sv);
        gestisciOra(context, sv);
        gestisciOperatore(context, sv, handler);

        gestisciTipologiaIntervento(context, sv, handler, articolo, intervento);

        if(getBooleanPreference(context, "manutenzioni_smart_chiusura_kmore")) {
            gestisciKmOre(sv, articolo, intervento);
        } else {
            sv.findViewById(R.id.ll_km_ore).setVisibility(View.GONE);
        }

        if(getBooleanPreference(context, "manutenzioni_smart_chiusura_ricambi")) {
            gestisciRicambi(context, sv, handler, articolo, intervento);
        } else {
            sv.findViewById(R.id.ll_ricambi).setVisibility(View.GONE);
        }

        if(getBooleanPreference(context, "manutenzioni_smart_chiusura_allegati")) {
            gestisciFoto(context, sv, handler);
        } else {
            sv.findViewById(R.id.ll_foto).setVisibility(View.GONE);
        }

        // The notes section needs no set-up, only visibility, and salva reads et_note whether it
        // is shown or not.
        if(!getBooleanPreference(context, "manutenzioni_smart_chiusura_note")) {
            sv.findViewById(R.id.ll_note).setVisibility(View.GONE);
        }

        if(getBooleanPreference(context, "manutenzioni_smart_chiusura_rapportini")) {
            gestisciRapportini(context, sv, handler, articolo, intervento);
        } else {
            sv.findViewById(R.id.ll_rapportini).setVisibility(View.GONE);
        }
    }

    /**
     * Wires the reports section so that each tap opens ManutenzioniSmartListaRapportini with the
     * current type id and ll_lista_rapportini as the list it works on.
     */
    private static void gestisciRapportini(final Context context, final View sv, final Handler handler,
                                           final JSONObject articolo, final JSONObject intervento) {
        LinearLayout ll_rap = sv.findViewById(R.id.ll_rap);
        LinearLayout ll = sv.findViewById(R.id.ll_lista_rapportini);

        ll_rap.setOnClickListener(v -> {

            // The type id is resolved at tap time, so it reflects whatever type is chosen at that
            // moment.
            int tipologia_id;
            // A new intervention takes the id from the active type control by description; a
            // closing one uses the intervento's own "tipo".
            if(intervento == null) {
                AutoCompleteTextView actv = sv.findViewById(R.id.actv_tipo);
                AppCompatSpinner sp = sv.findViewById(R.id.sp_tipo);

                if(!getBooleanPreference(context, "manutenzioni_smart_blocco_nuova_tipologia")) {
                    tipologia_id = ((SpinnerItemAdapter) actv.getAdapter()).getIdByDesc(actv.getText().toString());
                } else {
                    tipologia_id = ((SpinnerItemAdapter) sp.getAdapter()).getIdByDesc(sp.getSelectedItem().toString());
                }
            } else {
                tipologia_id = intervento.optInt("tipo");
            }

            new ManutenzioniSmartListaRapportini(context, handler, sv, articolo, intervento, ll, tipologia_id);

        });
    }

    /**
     * Each tap on the photo overlay, on API 23 and above, either requests the CAMERA permission
     * or, once granted, asks the activity to show its bottom sheet.
     */
    private static void gestisciFoto(final Context context, final View sv, final Handler handler) {
        LinearLayout ll_foto_overlay = sv.findViewById(R.id.ll_foto_overlay);
        ll_foto_overlay.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // permission not granted, request it.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 100 is what the activity receives in its permission-result
                    // callback for this request.
                    ActivityCompat.requestPermissions(((ActivityManutenzioniSmart) context), new String[]{Manifest.permission.CAMERA}, 100);
                } else {
                    ((ActivityManutenzioniSmart) context).showBottomSheet();
                }
            }
        });
    }

    /**
     * A closing form loads the parts already linked to the deadline; a new form has none, so the
     * loading animation is swapped for the add icon at once.
     */
    private static void gestisciRicambi(final Context context, final View sv, final Handler handler,
                                        final JSONObject articolo, final JSONObject intervento) {
        LinearLayout ll_ricambi = sv.findViewById(R.id.ll_ricambi);

        if(intervento != null) {
            getRicambiScadenza(context, handler, articolo, intervento, ll_ricambi);
        } else {
            LottieAnimationView lottie = ll_ricambi.findViewById(R.id.lottie_loading_ric);
            lottie.setVisibility(View.GONE);
            ImageView iv_add_ric = ll_ricambi.findViewById(R.id.iv_add_ric);
            iv_add_ric.setVisibility(View.VISIBLE);
        }

        // Tapping anywhere in the section opens the parts picker, which receives the ll_ricambi
        // container.
        ll_ricambi.setOnClickListener(v -> {
            new ManutenzioniSmartListaRicambi(context, handler, v, articolo, ll_ricambi);
        });
    }

    /**
     * Loads the parts already linked to intervento's detail id on a worker thread and rebuilds
     * ll_lista_ricambi with one ricambio_singolo row per valid entry.
     */
    private static void getRicambiScadenza(final Context context, final Handler handler,
                                           final JSONObject articolo, final JSONObject intervento, final LinearLayout ll_ricambi) {
        Thread thread = new Thread("caricaRicambiScadenza") {
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("par", "");
                    params.put("cliente", getIdCliente(context));
                    params.put("id_scadenza", String.valueOf(intervento.optInt("id_man_detail")));

                    WebServiceResponse r = new EvoWebService(context).CALL_WS_JSON("MANUTENZIONI_SMART_GET_RICAMBI_SCADENZA", params);

                    // The loading animation is replaced by the add icon right after the call
                    // returns, whatever the outcome.
                    handler.post(()->{
                        LottieAnimationView lottie = ll_ricambi.findViewById(R.id.lottie_loading_ric);
                        lottie.setVisibility(View.GONE);
                        ImageView iv_add_ric = ll_ricambi.findViewById(R.id.iv_add_ric);
                        iv_add_ric.setVisibility(View.VISIBLE);
                    });

                    if(r.error || r.json == null) {
                        Utils.toastShort(context, handler, r.response);
                    } else if(r.json.has("error")) {
                        Utils.toastShort(context, handler, r.json.getString("error"));
                    } else if(r.json.has("result")) {
                        final JSONArray jsonArray = r.json.getJSONArray("result");
                        // An empty result leaves the "no parts" text and any existing rows
                        // untouched.
                        if(jsonArray.length() == 0) return;
                        handler.post(()-> {
                            try {
                                TextView txt_no_ricambi = ll_ricambi.findViewById(R.id.txt_no_ricambi);
                                txt_no_ricambi.setVisibility(View.GONE);
                                LinearLayout ll = ll_ricambi.findViewById(R.id.ll_lista_ricambi);
                                // Existing rows are cleared before adding, so the list mirrors the
                                // server result instead of appending to it.
                                ll.removeAllViews();
                                for(int i = 0, l = jsonArray.length(); i < l; i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // Entries missing an id or a quantity (both default to -1) or
                                    // with an empty description are skipped; for example, quantita
                                    // absent gives -1 and the entry is dropped.
                                    if(jsonObject.optInt("id", -1) == -1 || jsonObject.optInt("quantita", -1) == -1 ||
                                            jsonObject.optString("descrizione").equals("")) continue;
                                    LinearLayout ll_ricambio = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ricambio_singolo, null);
                                    TextView txt_id = ll_ricambio.findViewById(R.id.txt_id);
                                    TextView txt_number = ll_ricambio.findViewById(R.id.txt_number);
                                    TextView txt_desc = ll_ricambio.findViewById(R.id.txt_desc);
                                    TextView txt_price = ll_ricambio.findViewById(R.id.txt_price);
                                    TextView txt_um = ll_ricambio.findViewById(R.id.txt_um);

                                    txt_id.setText(jsonObject.optString("id"));
                                    txt_number.setText(jsonObject.optString("quantita"));
                                    txt_desc.setText(jsonObject.optString("descrizione"));
                                    txt_um.setText(jsonObject.optString("um"));
                                    // The -1 default marks a missing unit cost, in which case
                                    // txt_price keeps its layout text and salvaRicambi sends that
                                    // as the cost.
                                    if(jsonObject.optDouble("costo_unitario", -1d) != -1d)
                                        txt_price.setText(String.valueOf(jsonObject.optDouble("costo_unitario")));

                                    ll.addView(ll_ricambio);
                                }
                            } catch (Exception e) {
                                gestioneEccezioni(context, e);
                            }
                        });
                    } else {
                        Utils.toastShort(context, handler, "Nessuna manutenzione trovata per l'articolo");
                    }

                } catch (Exception e) {
                    gestioneEccezioni(context, e);
                }
            }
        };
        thread.start();
    }

    /**
     * Shows today's date at once and, on tap, opens a date picker whose confirmed selection
     * updates the shared calendar and the label in dd/MM/yyyy form.
     */
    private static void gestisciCalendario(final Context context, final View sv) {
        final Calendar myCalendar = Calendar.getInstance();

        final TextView txt = sv.findViewById(R.id.txt_dataora);
        LinearLayout ll = sv.findViewById(R.id.ll_data);

        updateLabel(txt, myCalendar, false);
        ll.setOnClickListener(v -> {
            // The picker always opens on today, in UTC milliseconds, rather than on the date
            // chosen before.
            MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                    .setTitleText("Data intervento")
                    .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                    .build();
            picker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
                myCalendar.setTimeInMillis(selection);
                updateLabel(txt, myCalendar, false);
            });
            picker.show(((ActivityManutenzioniSmart) context).getSupportFragmentManager(), "datepicker");
        });
    }

    /**
     * Shows the current time as HH:mm and lets a 24-hour picker replace it.
     */
    private static void gestisciOra(final Context context, final View sv) {
        final Calendar calendario = Calendar.getInstance();

        final TextView txtOra = sv.findViewById(R.id.txt_ora);
        LinearLayout llOra = sv.findViewById(R.id.ll_ora);

        updateLabel(txtOra, calendario, true);
        llOra.setOnClickListener(v -> {
            // calendario is never updated by a selection, so the picker always opens at the time
            // the form was built.
            MaterialTimePicker picker = new MaterialTimePicker.Builder()
                    .setTimeFormat(TimeFormat.CLOCK_24H)
                    .setHour(calendario.get(Calendar.HOUR_OF_DAY))
                    .setMinute(calendario.get(Calendar.MINUTE))
                    .setTitleText("Ora intervento")
                    .build();
            picker.addOnPositiveButtonClickListener(v1 -> {
                // Hour and minute are zero-padded; hour 9 and minute 5 give "09:05", the format
                // salva appends to the date.
                String result = String.format(Locale.getDefault(), "%02d:%02d", picker.getHour(), picker.getMinute());
                txtOra.setText(result);
            });
            picker.show(((ActivityManutenzioniSmart) context).getSupportFragmentManager(), "timepicker");
        });

    }

    /**
     * Pre-fills the operator from Utils' stored name and id, showing "SELEZIONA OPERATORE" when
     * the name is empty, and lets the row open the picker.
     */
    private static void gestisciOperatore(final Context c, final View sv, final Handler hd) {
        TextView txtOperatore = sv.findViewById(R.id.txt_operatore);
        TextView txtIdOperatore = sv.findViewById(R.id.txt_id_operatore);
        LinearLayout ll = sv.findViewById(R.id.ll_operatore);

        String descOperatore = getDescOperatore(c);
        txtOperatore.setText(descOperatore.equals("") ? "SELEZIONA OPERATORE" : descOperatore);
        // The id is written as plain decimal text, the value that checkParametri checks and salva
        // sends as operatore.
        txtIdOperatore.setText(String.format(Locale.getDefault(), "%d", getIdOperatore(c)));

        ll.setOnClickListener(v -> scegliOperatore(c, sv, hd));
    }

    /**
     * Loads operators on a worker thread and shows a searchable list dialog; picking one writes
     * its name and id into the form and closes the dialog.
     */
    private static void scegliOperatore(final Context context, final View sv, final Handler hd) {
        Thread t = new Thread("scegliOperatore") {
            // d is assigned when the dialog is built and only read in the item-click handler,
            // which can fire only after d.show().
            Dialog d;
            ProgressDialog pd;
            ArrayList<Operatore> operatori = new ArrayList<>();
            public void run() {
                try {
                    hd.post(() -> pd = ProgressDialog.show(context, "", "Caricamento operatori..."));
                    EvoWebService webservice = new EvoWebService(context);
                    operatori = webservice.OPERATORI_GET("");
                    // An empty list shows a toast and no dialog.
                    if(operatori.size() > 0) {
                        hd.post(() -> {
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View dialogview = inflater.inflate(R.layout.dialog_searchable_list, null);
                            ListView lv = dialogview.findViewById(R.id.lv_list);
                            ManutenzioniSmartScegliOperatoreAdapter adapter = new ManutenzioniSmartScegliOperatoreAdapter(context, operatori);
                            lv.setAdapter(adapter);
                            lv.setOnItemClickListener((parent, v, position, id) -> {
                                TextView txtOperatore = sv.findViewById(R.id.txt_operatore);
                                TextView txtIdOperatore = sv.findViewById(R.id.txt_id_operatore);
                                Operatore operatore = adapter.getItem(position);
                                // A null item only resets the name label and leaves the previous
                                // id in place.
                                if(operatore == null) {
                                    txtOperatore.setText("SELEZIONA OPERATORE");
                                } else {
                                    txtOperatore.setText(operatore.Nome_Operatore);
                                    txtIdOperatore.setText(String.valueOf(operatore.ID_Operatore));
                                }
                                d.dismiss();
                            });
                            EditText et_search = (EditText) dialogview.findViewById(R.id.et_search);
                            et_search.addTextChangedListener(new TextWatcher() {
                                @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
                                @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
                                @Override public void afterTextChanged(Editable editable) {
                                    // Each edit re-filters the adapter by the full search text.
                                    adapter.getFilter().filter(editable.toString());
                                }
                            });
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Operatore");
                            builder.setTitle("Scegli operatore");
                            builder.setIcon(ResourcesCompat.getDrawable(context.getResources(),R.drawable.ic_person,context.getTheme()));
                            builder.setNegativeButton("Annulla", (dialog, id) -> dialog.dismiss());
                            builder.setView(dialogview);
                            d = builder.create();
                            d.show();
                        });
                    } else {
                        hd.post(() -> Utils.toastShort(context,hd,"Nessun operatore trovato"));
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                } finally {
                    // The finally block cancels the progress dialog on success, on an empty list
                    // and after exceptions alike.
                    hd.post(() -> pd.cancel());
                }
            }
        };
        t.start();
    }

    /**
     * Formats the calendar as dd/MM/yyyy, or as HH:mm when time is true, using the default locale.
     */
    private static void updateLabel(TextView tv, Calendar c, boolean time) {
        String myFormat = !time ? "dd/MM/yyyy" : "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        tv.setText(sdf.format(c.getTime()));
    }

    /**
     * Fetches the item's intervention types in the background and fills the spinner (fixed-list
     * mode) or the autocomplete field (free-text mode); for a closing form it preselects the
     * intervento's type and locks both controls.
     */
    private static void gestisciTipologiaIntervento(final Context context, final View sv, final Handler handler,
                                                    final JSONObject articolo, final JSONObject intervento) {
        // A closing form hides the type row, but the controls are still filled below because salva
        // and gestisciRapportini read them.
        if(intervento != null) {
            sv.findViewById(R.id.ll_tipo).setVisibility(View.GONE);
        }

        Thread t = new Thread("caricaTipologieIntervento") {
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("cliente", getIdCliente(context));
                    params.put("articolo", String.valueOf(articolo.optInt("id_articolo")));
                    params.put("par","");

                    EvoWebService webservice = new EvoWebService(context);

                    WebServiceResponse r = webservice.CALL_WS_JSON("MANUTENZIONI_SMART_GET_TIPOLOGIE_ARTICOLO", params);

                    if(r.error || r.json == null) {
                        Utils.toastShort(context, handler, r.response);
                    } else if(r.json.has("error")) {
                        Utils.toastShort(context, handler, r.json.getString("error"));
                    } else if(r.json.has("result")) {
                        final JSONArray jsonArray = r.json.getJSONArray("result");
                        if(jsonArray.length() == 0) {
                            Utils.toastShort(context, handler, "Nessuna manutenzione trovata per l'articolo");
                        } else {
                            final AppCompatSpinner sp = sv.findViewById(R.id.sp_tipo);
                            ArrayList<ManutenzioniSmartInterventoSpinnerItem> list = new ArrayList<>();
                            // In fixed-list mode a placeholder with id -1 sits first, so
                            // checkParametri can tell that no real type was chosen.
                            if(getBooleanPreference(context, "manutenzioni_smart_blocco_nuova_tipologia")) {
                                list.add(new ManutenzioniSmartInterventoSpinnerItem(-1, "Scegli intervento..."));
                            }
                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject j = jsonArray.getJSONObject(i);
                                // Only types for this item's machine id and with tipo 3 are
                                // offered; others in the reply are ignored.
                                if(j.optInt("id_macchina") != articolo.optInt("id_articolo")) continue;
                                if(j.optInt("tipo") == 3) {
                                    list.add(new ManutenzioniSmartInterventoSpinnerItem(j.optInt("id"),
                                            j.optString("descrizione")));
                                }
                            }

                            // Choosing a spinner item, tapping the autocomplete field or typing
                            // into it resets the type row's red border.
                            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    handler.post(() -> {
                                        sv.findViewById(R.id.ll_tipo)
                                                .setBackground(ResourcesCompat.getDrawable(context.getResources(),
                                                        R.drawable.rounder_border,context.getTheme()));
                                    });
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> parent) { }
                            });

                            AutoCompleteTextView actv = sv.findViewById(R.id.actv_tipo);
                            actv.setOnClickListener(v -> {
                                handler.post(() -> {
                                    sv.findViewById(R.id.ll_tipo)
                                            .setBackground(ResourcesCompat.getDrawable(context.getResources(),
                                                    R.drawable.rounder_border,context.getTheme()));
                                });
                                // The full suggestion list opens on tap without waiting for
                                // typing.
                                actv.showDropDown();
                            });
                            actv.addTextChangedListener(new TextWatcher() {
                                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    handler.post(() -> {
                                        sv.findViewById(R.id.ll_tipo)
                                                .setBackground(ResourcesCompat.getDrawable(context.getResources(),
                                                        R.drawable.rounder_border,context.getTheme()));
                                    });
                                }
                                @Override public void afterTextChanged(Editable editable) { }
                            });

                            handler.post(()->{
                                // Free-text mode swaps the spinner for the autocomplete field;
                                // fixed-list mode keeps the spinner from the layout.
                                if(!getBooleanPreference(context, "manutenzioni_smart_blocco_nuova_tipologia")) {
                                    sp.setVisibility(View.GONE);
                                    actv.setVisibility(View.VISIBLE);
                                }

                                if(intervento != null) {
                                    // The intervento's own type name is put first with id 0, so it
                                    // can be selected even when the filtered list lacks it.
                                    list.add(0, new ManutenzioniSmartInterventoSpinnerItem(0, intervento.optString("manutenzione")));
                                }
                                SpinnerItemAdapter adapter = new SpinnerItemAdapter(context, list);
                                if(getBooleanPreference(context, "manutenzioni_smart_blocco_nuova_tipologia")) {
                                    sp.setAdapter(adapter);
                                } else {
                                    // With threshold 1, suggestions appear after one typed
                                    // character.
                                    actv.setThreshold(1);
                                    actv.setAdapter(adapter);
                                }

                                // Finds the intervento's type by case-insensitive name and selects
                                // it in the active control; i is set to -1 when found so the
                                // fallback below is skipped.
                                if(intervento != null) {
                                    int i = 0;
                                    for(ManutenzioniSmartInterventoSpinnerItem item : list) {
                                        if(item.descrizione.equalsIgnoreCase(intervento.optString("manutenzione"))) {
                                            if(getBooleanPreference(context, "manutenzioni_smart_blocco_nuova_tipologia")) {
                                                sp.setSelection(i);
                                            } else {
                                                actv.setListSelection(i);
                                                actv.setText(intervento.optString("manutenzione"));
                                                // Runs the adapter filter again with no constraint
                                                // after setText, so the dropdown is not left
                                                // narrowed to the typed name.
                                                adapter.getFilter().filter(null);
                                            }
                                            // -1 marks that the item was found
                                            i = -1;
                                            break;
                                        }
                                        i++;
                                    }
                                    // If no entry matched, the name is still written into the text
                                    // field so the form shows the type.
                                    if(i != -1) {
                                        actv.setText(intervento.optString("manutenzione"));
                                    }
                                    // Both controls are disabled so a closing form cannot change
                                    // the intervention type.
                                    sp.setEnabled(false);
                                    actv.setEnabled(false);
                                }
                            });

                        }
                    } else {
                        Utils.toastShort(context, handler, "Nessuna manutenzione trovata per l'articolo");
                    }
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        };
        t.start();
    }

}
