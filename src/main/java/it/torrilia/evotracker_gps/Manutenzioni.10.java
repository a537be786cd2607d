package it.torrilia.evotracker_gps;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.chip.Chip;
import it.torrilia.type.Ricambio_Articolo;
import it.torrilia.type.Soglie;
import it.torrilia.type.WebServiceResponse;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Manutenzioni {

    static ArrayList<Ricambio_Articolo> arrayRicambiGlobal;
    static int chipNumbers;

    public static class Ricambi {

        public androidx.appcompat.widget.SearchView searchView;

        static int qtRicambi;
        static int qtConsumi;
        static int qtCatture;
        static int qtCisterneCarburante;
        static int qtFornitoriCarburante;
        static int qtTipologieGeneriche;
        static int qtTipologieGenericheContatori;
        static int qtVeicoli;

        public Chip cp_ricambi;
        public Chip cp_consumi;
        public Chip cp_catture;
        public Chip cp_cist_carb;
        public Chip cp_fornit_carb;
        public Chip cp_tip_generica;
        public Chip cp_tip_gen_cont;
        public Chip cp_veicolo;


        static ArrayList<String> arrayTipoRicambi = new ArrayList<>();
        static ArrayList<String> arrayTipoConsumi = new ArrayList<>();
        static ArrayList<String> arrayTipoCatture = new ArrayList<>();
        static ArrayList<String> arrayTipoCisterneCarb = new ArrayList<>();
        static ArrayList<String> arrayTipoFornitoriCarb = new ArrayList<>();
        static ArrayList<String> arrayTipoTipologieGen = new ArrayList<>();
        static ArrayList<String> arrayTipoTipologieGenCont = new ArrayList<>();
        static ArrayList<String> arrayTipoVeicoli = new ArrayList<>();
        static ArrayList<Ricambio_Articolo> ricambiArticoliSelezionati;
        static ArrayList<Soglie> arraySoglie = new ArrayList<>();
        ArrayList<Ricambio_Articolo> array_temp = new ArrayList<>();

        static boolean manutenzioni_selezionate = false;

        private ManutenzioniRicambiAdapter mManutenzioniRicambiAdapter;
        boolean riepilogo = false;

        Context context;

        private void setChips(View root, LayoutInflater inflater) {

            cp_consumi = root.findViewById(R.id.cp_consumi);
            cp_ricambi = root.findViewById(R.id.cp_ricambi);
            cp_catture = root.findViewById(R.id.cp_catture);
            cp_cist_carb = root.findViewById(R.id.cp_cist_carb);
            cp_fornit_carb = root.findViewById(R.id.cp_fornit_carb);
            cp_tip_generica = root.findViewById(R.id.cp_tip_generica);
            cp_tip_gen_cont = root.findViewById(R.id.cp_tip_gen_cont);
            cp_veicolo = root.findViewById(R.id.cp_veicolo);

            // Chips are shown and wired only when more than one category is available; with one or
            // none, their visibility and listeners are left as the layout sets them.
            if (chipNumbers > 1) {
                cp_consumi.setVisibility(qtConsumi > 0 ? View.VISIBLE : View.GONE);
                cp_ricambi.setVisibility(qtRicambi > 0 ? View.VISIBLE : View.GONE);
                cp_catture.setVisibility(qtCatture > 0 ? View.VISIBLE : View.GONE);
                cp_cist_carb.setVisibility(qtCisterneCarburante > 0 ? View.VISIBLE : View.GONE);
                cp_fornit_carb.setVisibility(qtFornitoriCarburante > 0 ? View.VISIBLE : View.GONE);
                cp_tip_generica.setVisibility(qtTipologieGeneriche > 0 ? View.VISIBLE : View.GONE);
                cp_tip_gen_cont.setVisibility(qtTipologieGenericheContatori > 0 ? View.VISIBLE : View.GONE);
                cp_veicolo.setVisibility(qtVeicoli > 0 ? View.VISIBLE : View.GONE);

                // Each chip is tied to a fixed type code: 1 ricambi, 2 consumi, 3 catture, 4
                // cisterne carburante, 5 fornitori carburante, 6 tipologie generiche, 7 tipologie
                // generiche contatori, 8 veicoli. addItemsArray in getRicambiChiamataMan is called
                // with the same codes, so the two sides must change together.
                cp_ricambi.setOnCheckedChangeListener((v, isChecked) -> {
                    // This runs on both check and uncheck, before the isChecked test. Only the
                    // ricambi chip passes true.
                    getChipsFiltriTipologie(inflater, root, arrayTipoRicambi, true);
                    if (isChecked) {
                        // The list is always filtered from array_temp, not from what is on screen,
                        // so switching chips never stacks filters.
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(1, array_temp), true, riepilogo);
                        // Clears the search text without submitting it, so an old query is not
                        // applied to the new category.
                        searchView.setQuery("", false);
                    }
                });

                // This picks the starting category. cp_ricambi's listener is already attached, so
                // checking it here runs the type 1 refresh and clears the search. cp_consumi's
                // listener is attached only below, so checking it here runs no refresh.
                if (qtRicambi > 0) {
                    cp_ricambi.setChecked(true);
                } else if (qtConsumi > 0) {
                    cp_consumi.setChecked(true);
                }

                cp_consumi.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoConsumi, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(2, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_consumi.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoConsumi, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(2, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_catture.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoCatture, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(3, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_cist_carb.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoCisterneCarb, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(4, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_fornit_carb.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoFornitoriCarb, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(5, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_tip_generica.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoTipologieGen, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(6, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_tip_gen_cont.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoTipologieGenCont, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(7, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
                cp_veicolo.setOnCheckedChangeListener((v, isChecked) -> {
                    getChipsFiltriTipologie(inflater, root, arrayTipoVeicoli, false);
                    if (isChecked) {
                        mManutenzioniRicambiAdapter.refreshListaRicambi(filtraRicambi(8, array_temp), true, riepilogo);
                        searchView.setQuery("", false);
                    }
                });
            }
            // Reset after every setup, so the next screen starts from 0 and shows no chip
            // filtering unless chipNumbers is set above 1 again before setChips runs.
            Manutenzioni.chipNumbers = 0;

        }

        /**
         * Reads items from the local database for an offline call. On any exception the list is
         * cleared, so callers get either a complete result or an empty one, never a partial one.
         */
        private ArrayList<Ricambio_Articolo> getRicambiOffline(String par, int id) {
            ArrayList<Ricambio_Articolo> arrayRicambi = new ArrayList<>();
            try {
                Cursor cursor = DatabaseHelper.getInstance(context).getRicambiManutenzioniOfflineChiamata(par, id);
                try {
                    while (cursor.moveToNext()) {
                        arrayRicambi.add(new Ricambio_Articolo(cursor.getInt(cursor.getColumnIndex("ID")),
                                cursor.getString(cursor.getColumnIndex("DESCRIZIONE")),
                                cursor.getString(cursor.getColumnIndex("UNITA_MISURA")),
                                cursor.getDouble(cursor.getColumnIndex("PREZZO_COSTO")),
                                cursor.getDouble(cursor.getColumnIndex("PREZZO_VENDITA"))));
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading a row throws.
                    cursor.close();
                }
                //se non trova niente con l'id passato, riprovo con 0
                if (arrayRicambi.size() == 0) {
                    // Fallback query with id 0, used only when the given id returned no rows. If
                    // both return nothing, the list is empty.
                    cursor = DatabaseHelper.getInstance(context).getRicambiManutenzioniOfflineChiamata(par, 0);
                    try {
                        while (cursor.moveToNext()) {
                            arrayRicambi.add(new Ricambio_Articolo(cursor.getInt(cursor.getColumnIndex("ID")),
                                    cursor.getString(cursor.getColumnIndex("DESCRIZIONE")),
                                    cursor.getString(cursor.getColumnIndex("UNITA_MISURA")),
                                    cursor.getDouble(cursor.getColumnIndex("PREZZO_COSTO")),
                                    cursor.getDouble(cursor.getColumnIndex("PREZZO_VENDITA"))));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
                // Rows added before the failure are dropped here.
                arrayRicambi.clear();
            }
            return arrayRicambi;
        }


        /**
         * Loads every category for a maintenance item or a call from the web service and refills
         * the static lists and counters. It returns null after showing a toast when the request
         * fails, when the reply has an "error" key, when ricambi cannot be loaded, or on any other
         * exception.
         */
        public static ArrayList<Ricambio_Articolo> getRicambiChiamataMan(Context context, Handler H, int idmanut, int id_chiamata, boolean associa, String filtro, boolean iscrizione_manutenzioni) {
            // Both lists are replaced on every call, so earlier results are dropped even when this
            // call fails.
            arrayRicambiGlobal = new ArrayList<Ricambio_Articolo>();
            ricambiArticoliSelezionati = new ArrayList<Ricambio_Articolo>();
            // Counters are zeroed first. On a failed call they stay at 0, and setChips then hides
            // every chip.
            qtRicambi = 0;
            qtConsumi = 0;
            qtCatture = 0;
            qtCisterneCarburante = 0;
            qtFornitoriCarburante = 0;
            qtTipologieGeneriche = 0;
            qtTipologieGenericheContatori = 0;
            qtVeicoli = 0;
            try {
                HashMap<String, String> params = new HashMap<>();
                WebServiceResponse response;
                params.put("par", "");
                params.put("cliente", Utils.getIdCliente(context));
                // Exactly one of the two keys is sent: id_chiamata when idmanut is 0, otherwise
                // id_scadenza.
                if (idmanut == 0)
                    params.put("id_chiamata", String.valueOf(id_chiamata));
                else
                    params.put("id_scadenza", String.valueOf(idmanut));
                params.put("filtro", filtro);
                params.put("solo_associati", String.valueOf(associa));
                params.put("soglie_consumi", String.valueOf(true));
                params.put("tutti_ricambi", String.valueOf(iscrizione_manutenzioni));
                response = new EvoWebService(context).CALL_WS_JSON("EVOTRACKERNEXT_MAN_SMART_GET_RICAMBI", params);
                // This checks transport or parse failure first; a valid reply can still carry an
                // "error" key, which is checked next.
                if (response.error || response.json == null) {
                    Utils.toastShort(context, H, response.response);
                    return null;
                }
                if (response.json.has("error")) {
                    Utils.toastShort(context, H, response.json.getString("error"));
                    return null;
                }

                JSONArray jArray;

                // Thresholds arrive grouped by type and are flattened into one list. For example,
                // two types with 3 thresholds each give 6 Soglie entries, and each entry repeats
                // its type id and description.
                if (response.json.has("soglie")) {
                    jArray = response.json.getJSONArray("soglie");
                    if (jArray.length() != 0) {
                        try {
                            // The old thresholds are cleared only when the new array is non-empty.
                            // A missing or empty "soglie" array keeps those from the previous
                            // call.
                            if (arraySoglie.size() > 0) {
                                arraySoglie.clear();
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jObject = jArray.getJSONObject(i);
                                int tipo = jObject.optInt("id_tipo");
                                String descrizioneTipo = jObject.optString("desc_tipo");
                                // Each group's thresholds come as a string that holds a JSON
                                // array, so they are parsed separately. If it does not parse, the
                                // inner catch stops the loop and keeps the entries added so far.
                                JSONArray jSoglie = new JSONArray(jObject.optString("soglie"));
                                for (int j = 0; j < jSoglie.length(); j++) {
                                    JSONObject jSoglieObject = jSoglie.getJSONObject(j);
                                    arraySoglie.add(new Soglie(tipo, descrizioneTipo, jSoglieObject.optString("colore"), jSoglieObject.optInt("soglia")));
                                }
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }

                //-----tipi di consumi----
                if (response.json.has("tipi_consumi")) {
                    jArray = response.json.getJSONArray("tipi_consumi");
                    if (jArray.length() != 0) {
                        try {
                            // Each type list below follows the same rule. It is replaced only when
                            // the reply holds a non-empty array; otherwise it keeps the previous
                            // call's values. A failure in one list is logged and does not stop the
                            // others.
                            if (arrayTipoConsumi.size() > 0) {
                                arrayTipoConsumi.clear();
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoConsumi.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //--------tipi di ricambi----
                if (response.json.has("tipi_ricambi")) {
                    jArray = response.json.getJSONArray("tipi_ricambi");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoRicambi.size() > 0) {
                                arrayTipoRicambi.clear();
                            }
                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoRicambi.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipi di catture------
                if (response.json.has("tipi_catture")) {
                    jArray = response.json.getJSONArray("tipi_catture");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoCatture.size() > 0) {
                                arrayTipoCatture.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoCatture.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipi cisterne carburante------
                if (response.json.has("tipi_cisterne_carburante")) {
                    jArray = response.json.getJSONArray("tipi_cisterne_carburante");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoCisterneCarb.size() > 0) {
                                arrayTipoCisterneCarb.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoCisterneCarb.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }

                //-----tipi fornitori carburante------
                if (response.json.has("tipi_fornitori_carburante")) {
                    jArray = response.json.getJSONArray("tipi_fornitori_carburante");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoFornitoriCarb.size() > 0) {
                                arrayTipoFornitoriCarb.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoFornitoriCarb.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipologie generiche------
                if (response.json.has("tipologie_generiche")) {
                    jArray = response.json.getJSONArray("tipologie_generiche");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoTipologieGen.size() > 0) {
                                arrayTipoTipologieGen.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoTipologieGen.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipologie generiche con contatori------
                if (response.json.has("tipologie_generiche_contatori")) {
                    jArray = response.json.getJSONArray("tipologie_generiche_contatori");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoTipologieGenCont.size() > 0) {
                                arrayTipoTipologieGenCont.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoTipologieGenCont.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                //-----tipi veicoli------
                if (response.json.has("tipi_veicoli")) {
                    jArray = response.json.getJSONArray("tipi_veicoli");
                    if (jArray.length() != 0) {
                        try {
                            if (arrayTipoVeicoli.size() > 0) {
                                arrayTipoVeicoli.clear();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                arrayTipoVeicoli.add(jArray.getString(i));
                            }
                        } catch (Exception ex) {
                            Utils.gestioneEccezioni(context, ex);
                        }
                    }
                }
                // ricambi articoli
                if (response.json.has("ricambi")) {
                    jArray = response.json.getJSONArray("ricambi");
                    // Each count is set before its items are added and is read later by setChips
                    // to decide which chips are visible. A count of 0 hides that chip.
                    qtRicambi = jArray.length();
                    try {
                        // Only a ricambi failure is handled locally and ends the call with null. A
                        // failure in the categories below reaches the outer catch, which also
                        // returns null after a toast.
                        addItemsArray(jArray, qtRicambi, 1, context, H);
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                        Utils.toastShort(context, H, "Errore nel caricamento dei ricambi");
                        return null;
                    }
                }
                // consumi
                if (response.json.has("consumi")) {
                    jArray = response.json.getJSONArray("consumi");
                    qtConsumi = jArray.length();
                    addItemsArray(jArray, qtConsumi, 2, context, H);
                }
                // catture
                if (response.json.has("catture")) {
                    jArray = response.json.getJSONArray("catture");
                    qtCatture = jArray.length();
                    addItemsArray(jArray, qtCatture, 3, context, H);
                }
                // cisterne carburante
                if (response.json.has("tipi_cisterne_carburante")) {
                    jArray = response.json.getJSONArray("tipi_cisterne_carburante");
                    qtCisterneCarburante = jArray.length();
                    addItemsArray(jArray, qtCisterneCarburante, 4, context, H);
                }
                // fornitori carburante
                if (response.json.has("fornitori_carburante")) {
                    jArray = response.json.getJSONArray("fornitori_carburante");
                    qtFornitoriCarburante = jArray.length();
                    addItemsArray(jArray, qtFornitoriCarburante, 5, context, H);
                }
                // tipologie generiche
                if (response.json.has("tipologia_generica")) {
                    jArray = response.json.getJSONArray("tipologia_generica");
                    qtTipologieGeneriche = jArray.length();
                    addItemsArray(jArray, qtTipologieGeneriche, 6, context, H);
                }
                // tipologie generiche con contatori
                if (response.json.has("tipologia_generica_contatore")) {
                    jArray = response.json.getJSONArray("tipologia_generica_contatore");
                    qtTipologieGenericheContatori = jArray.length();
                    addItemsArray(jArray, qtTipologieGenericheContatori, 7, context, H);
                }
                //veicoli
                if (response.json.has("veicoli")) {
                    jArray = response.json.getJSONArray("veicoli");
                    qtVeicoli = jArray.length();
                    addItemsArray(jArray, qtVeicoli, 8, context, H);
                }

                // Reset only on a successful load, after all categories have been read.
                manutenzioni_selezionate = false;
                return arrayRicambiGlobal;
            } catch (Exception ex) {
                // Falls through to the generic toast and null return below.
                Utils.gestioneEccezioni(context, ex);
            }
            Utils.toastShort(context, H, "Errore nel caricamento dei ricambi");
            return null;
        }
    }

}
