/*
 * Splits one item's JSON into pages of properties for a ViewPager2 and supplies a fragment for
 * each page. The constructor builds all pages at once: page 0 holds five fixed fields, and later
 * pages hold up to MAX_PROPERTIES label/value pairs taken in alphabetical key order. Each page
 * added also gets a dot in the activity's ll_dot_container through setDot. createFragment passes a
 * page's JSON as the "articolo" string argument, using FragmentProprieta1 for position 0 and
 * FragmentProprietaGeneric for the rest.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.manutenzioni_smart.proprieta.FragmentProprieta1;
import it.torrilia.evotracker_gps.manutenzioni_smart.proprieta.FragmentProprietaGeneric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManutenzioniSmartProprietaCollectionAdapter extends FragmentStateAdapter {

    /**
     * Display labels for keys that have no lbl_ companion in the data; any other key is shown as
     * it stands.
     */
    private static final Hashtable<String, Object> dizionario = new Hashtable<String, Object>() {
        {
            put("km_lettura_dataora", "Data lettura Km");
            put("telefono", "Telefono");
            put("email", "E-mail");
            put("cellulare", "Cellulare");
            put("zona", "Zona");
            put("ore_lettura_dataora", "Data lettura ore");
            put("responsabile_macchina", "Responsabile macchina");
            put("responsabile", "Responsabile");
        }
    };
    /**
     * Most label/value pairs on any page after the first.
     */
    private static final int MAX_PROPERTIES = 5;
    private final int elCount;
    private final ActivityManutenzioniSmart activity;
    private JSONArray fragmentsContainer;

    public ManutenzioniSmartProprietaCollectionAdapter(ActivityManutenzioniSmart supportFragmentManager, JSONObject articolo) {
        super(supportFragmentManager);

        this.activity = supportFragmentManager;
        // Runs in the constructor and touches the activity's views, so the activity's layout must
        // already be set. fragmentsContainer is also filled here, before createFragment can read
        // it.
        this.elCount = calcolaFragments(articolo);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        Bundle b = new Bundle();

        if (position == 0) {
            try {
                b.putString("articolo", String.valueOf(fragmentsContainer.getJSONObject(0)));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            fragment = new FragmentProprieta1();
        } else {
            try {
                b.putString("articolo", String.valueOf(fragmentsContainer.getJSONObject(position)));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            fragment = new FragmentProprietaGeneric();
        }

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public int getItemCount() {
        return elCount;
    }

    /**
     * Builds every page and returns their number. A JSONException returns 0 pages, while any dots
     * already added by aggiungiContainer stay.
     */
    private int calcolaFragments(JSONObject articolo) {

        fragmentsContainer = new JSONArray();

        JSONObject fragmentObj = new JSONObject();

        // Keys already consumed as part of a key/label pair. Whichever of x and lbl_x comes first
        // in sorted order handles both, and the other is skipped when reached.
        final ArrayList<String> done = new ArrayList<>();

        JSONObject articolo_sorted = sortObject(articolo);

        try {
            // costruisco il primo fragment
            fragmentObj.put("articolo", articolo_sorted.optString("articolo"));
            fragmentObj.put("ragione_sociale", articolo_sorted.optString("ragione_sociale"));
            fragmentObj.put("tipo", articolo_sorted.optString("tipo"));
            fragmentObj.put("km", articolo_sorted.optString("km"));
            fragmentObj.put("ore", articolo_sorted.optString("ore"));

            // Page 0's fields come off the sorted copy so they don't appear again on later pages.
            // The removes that follow drop fields never shown.
            articolo_sorted.remove("articolo");
            articolo_sorted.remove("ragione_sociale");
            articolo_sorted.remove("tipo");
            articolo_sorted.remove("km");
            articolo_sorted.remove("ore");

            // rimuovo parametri che non voglio vengano visualizzati
            articolo_sorted.remove("id");
            articolo_sorted.remove("ragione_sociale");
            articolo_sorted.remove("tipo");
            articolo_sorted.remove("ordinamento");
            articolo_sorted.remove("id_cliente");
            articolo_sorted.remove("id_articolo");
            articolo_sorted.remove("operatore");

            // Page 0 is added even when all five of its fields are empty.
            aggiungiContainer(fragmentObj);

            int idx = 0;

            // Iteration follows the alphabetical order set by sortObject.
            Iterator it = articolo_sorted.keys();
            while (it.hasNext()) {
                // A new page starts only at the first key or after a full page was added, so
                // skipped keys never open a page of their own.
                if (idx == 0) {
                    fragmentObj = new JSONObject();
                }

                String prop = (String) it.next();
                if (done.contains(prop)) {
                    continue;
                }

                // Example: "colore"="rosso" and "lbl_colore"="Colore" give the pair Colore →
                // rosso, and "lbl_colore" is later skipped as done. A value that trims to "" or
                // "0" drops the pair. A key with no label uses its dizionario text if listed, so
                // "telefono" becomes "Telefono", and otherwise the raw key.
                boolean skip = false;
                String key = null, value = null;
                if (prop.startsWith("lbl_")) {
                    prop = prop.split("lbl_")[1];
                    if (!articolo_sorted.has(prop) || articolo_sorted.optString(prop).trim().equals("") || articolo_sorted.optString(prop).trim().equals("0"))
                        skip = true;
                    else {
                        done.add(prop);
                        done.add("lbl_" + prop);

                        key = articolo_sorted.optString("lbl_" + prop);
                        value = articolo_sorted.optString(prop).trim();
                    }
                } else {
                    if (articolo_sorted.has("lbl_" + prop)) {
                        value = articolo_sorted.optString(prop);
                        if (value.trim().equals("") || value.trim().equals("0"))
                            skip = true;
                        // prendo la chiave di label
                        key = articolo_sorted.optString("lbl_" + prop);

                        done.add("lbl_" + prop);
                        done.add(prop);
                    } else {
                        value = articolo_sorted.optString(prop);
                        if (value.trim().equals("") || value.trim().equals("0"))
                            skip = true;

                        key = prop;
                        if (dizionario.containsKey(key))
                            key = dizionario.get(key).toString();
                    }
                }

                // idx counts the pairs put on the current page; skipped keys don't count.
                if (!skip) {
                    fragmentObj.put(key, value);
                    idx++;
                }

                // Example: 12 shown pairs give later pages of 5, 5 and 2, so 4 pages in all with
                // page 0.
                if (idx == MAX_PROPERTIES) {
                    aggiungiContainer(fragmentObj);
                    idx = 0;
                }
            }
            // When the last page filled up, fragmentObj is still that already-added page, so the
            // upper bound keeps it from being added twice. A page with fewer pairs is the leftover
            // and is added here.
            if (fragmentObj.length() > 0 && fragmentObj.length() < MAX_PROPERTIES)
                aggiungiContainer(fragmentObj);
        } catch (JSONException ignored) {
            return 0;
        }

        return fragmentsContainer.length();
    }

    /**
     * Appends the page and asks the activity to draw a dot for its index; the third page, for
     * example, gives index 2.
     */
    private void aggiungiContainer(JSONObject container) {
        fragmentsContainer.put(container);

        int idx = fragmentsContainer.length() - 1;
        LinearLayout ll_dot_container = activity.findViewById(R.id.ll_dot_container);
        activity.setDot(idx, ll_dot_container);
    }

    /**
     * Returns a copy whose keys are inserted in alphabetical order; Android's org.json keeps
     * insertion order, so iterating the copy walks the keys sorted. A value that fails to copy is
     * printed and left out.
     */
    private JSONObject sortObject(JSONObject o) {
        // chiavi ordinate alfabeticamente
        ArrayList<String> keys = new ArrayList<>();
        Iterator<String> it = o.keys();
        while (it.hasNext())
            keys.add(it.next());
        Collections.sort(keys);
        JSONObject ordinato = new JSONObject();
        for (String k : keys)
            try {
                ordinato.put(k, o.get(k));
            } catch (Exception e) {
                e.printStackTrace();
            }
        return ordinato;
    }

}
