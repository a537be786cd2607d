/*
 * Builds the attendance settings screen from preferences_presenze and keeps each stored int
 * setting in step with the string copy the preference entries work with, rewriting summaries
 * whenever a value changes. The location-retention mode has no value of its own: it is derived
 * from the stored minute count, and choosing a mode writes a new minute count. Other entries open
 * pickers for a default work type, an NFC tag to write, or the BLE vehicle pairing screen. Each
 * picker loads its list on a new thread, then posts to the main-thread mHandler to open a progress
 * dialog, build a searchable list dialog and cancel the progress, in that order. A chosen NFC item
 * becomes an ID and a name joined by a separator, which writeNFC hands to NFC_Write.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.torrilia.type.Cliente;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.Operatore;

import java.util.ArrayList;

public class PresenzeImpostazioni extends PreferenceFragmentCompat {

    /**
     * Bound to the main looper so background threads can create and dismiss dialogs on the UI
     * thread. Posts run in the order they are made, and the pickers rely on this: the progress
     * dialog is always created before the post that cancels it runs.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    public DatabaseHelper databaseHelper;
    /**
     * Captured once in onCreatePreferences and then used by every listener, thread and adapter in
     * this fragment.
     */
    private Context mContext;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.preferences_presenze, s);

        mContext = getContext();

        // Without a context nothing below is wired: no database helper, no summaries and no
        // listeners, so the screen shows the bare XML entries.
        if(mContext == null) return;

        databaseHelper = DatabaseHelper.getInstance(mContext);

        // Values 0, 1 and 2 map to labels; any other stored value leaves the summary as an empty
        // string.
        int pres_lav_mod=Utils.getIntPreference(mContext,"pres_lav_mod");
        String s_mod="";
        switch (pres_lav_mod){
            case 0:
                s_mod="Non richiesta";
                break;
            case 1:
                s_mod="Default";
                break;
            case 2:
                s_mod="Elenco";
                break;
        }

        // The int under pres_lav_mod is copied as a string under pref_pres_lav_mod so both keys
        // hold the same value. The listener below goes the other way: it parses the string choice
        // and writes the int back.
        Utils.putStringPreference(mContext,"pref_pres_lav_mod",String.valueOf(pres_lav_mod));

        Preference pref_pres_lav_mod = findPreference("pref_pres_lav_mod");

        if(pref_pres_lav_mod != null) {
            pref_pres_lav_mod.setSummary(s_mod);

            pref_pres_lav_mod.setOnPreferenceChangeListener((preference, newValue) -> {
                // newValue arrives as a string, so it is parsed before being stored as an int; a
                // non-numeric value would throw here, since this listener has no try block.
                int l_newValue_ = Integer.parseInt(newValue.toString());
                Utils.putIntPreference(mContext,"pres_lav_mod", l_newValue_);
                switch (l_newValue_){
                    case 0:
                        preference.setSummary("Non richiesta");
                        break;
                    case 1:
                        preference.setSummary("Default");
                        break;
                    case 2:
                        preference.setSummary("Elenco");
                        break;
                }
                return true;
            });
        }

        // The mode is read from the minute count. -1 means Permanente, 0 means Non mantenere, and
        // any other count shows Minuti and selects list value 1; for example, a stored 30 gives
        // Minuti with value "1".
        int pres_ubi_mod=Utils.getIntPreference(mContext,"pres_ub_Minuti");

        String s_mod_2;

        switch (pres_ubi_mod){
            case -1:
                s_mod_2="Permanente";
                break;
            case 0:
                s_mod_2="Non mantenere";
                break;
            default:
                s_mod_2="Minuti";
                pres_ubi_mod=1;
        }

        // The derived mode is stored as a string under pref_pres_ubi_mod, so the mode entry
        // reflects the current minute count.
        Utils.putStringPreference(mContext, "pref_pres_ubi_mod", String.valueOf(pres_ubi_mod));

        Preference pref_pres_ubi_mod = findPreference("pref_pres_ubi_mod");

        if(pref_pres_ubi_mod != null) {
            pref_pres_ubi_mod.setSummary(s_mod_2);

            // Choosing a mode writes pres_ub_Minuti directly. -1 and 0 are kept as they are, and
            // any other choice resets the count to 1. So switching to Minuti always starts from 1
            // minute, and the minutes entry then reads "1 minuti" and becomes editable.
            pref_pres_ubi_mod.setOnPreferenceChangeListener((preference, newValue) -> {
                int l_newValue_ = Integer.parseInt(newValue.toString());
                String summary_mod = "";
                switch (l_newValue_) {
                    case -1:
                        summary_mod = "Permanente";
                        break;
                    case 0:
                        summary_mod = "Non mantenere";
                        break;
                    default:
                        summary_mod = "Minuti";
                        l_newValue_ = 1;
                }

                preference.setSummary(summary_mod);
                Utils.putIntPreference(mContext, "pres_ub_Minuti", l_newValue_);
                // The string copy under the minutes entry's own key is updated too, so its edit
                // box shows the new count.
                Utils.putStringPreference(mContext, "pref_pres_ub_Minuti", String.valueOf(l_newValue_));

                String summary_minuti;
                boolean is_enabled;

                // Permanente and Non mantenere have no count to edit, so the minutes entry shows
                // "-" and is disabled.
                if(l_newValue_ == -1 || l_newValue_ == 0) {
                    summary_minuti = "-";
                    is_enabled = false;
                }else{
                    summary_minuti = l_newValue_+" minuti";
                    is_enabled = true;
                }

                Preference ppmb = findPreference("pref_pres_ub_Minuti");
                if( ppmb != null) {
                    ppmb.setSummary(summary_minuti);
                    ppmb.setEnabled(is_enabled);
                }

                return true;
            });
        }

        // Sets the initial state of the minutes entry with the same rule as the mode listener. For
        // example, 45 gives "45 minuti" and enabled, while -1 gives "-" and disabled.
        int pres_ub_Minuti=Utils.getIntPreference(mContext, "pres_ub_Minuti");

        String summary;
        boolean enabled;

        if(pres_ub_Minuti==-1 || pres_ub_Minuti==0){
            summary="-";
            enabled=false;
        }else{
            summary=pres_ub_Minuti+" minuti";
            enabled=true;
        }

        // Stored as a string under the entry's key so the edit box opens on the current int count.
        Utils.putStringPreference(mContext, "pref_pres_ub_Minuti", String.valueOf(pres_ub_Minuti));

        EditTextPreference edit_pres_ub_Minuti = findPreference("pref_pres_ub_Minuti");

        if( edit_pres_ub_Minuti != null) {
            edit_pres_ub_Minuti.setSummary(summary);

            edit_pres_ub_Minuti.setOnBindEditTextListener(editText -> {
                // Only the numeric keypad is offered; an empty entry is still possible and is
                // rejected by the listener below.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            });

            edit_pres_ub_Minuti.setEnabled(enabled);

            // Returns true only for an accepted value, so rejected input is not kept by the
            // preference. Empty input, values under 1 or values over 1440 (for example 0 or 2000)
            // raise a warning dialog. A value that fails to parse goes to gestioneEccezioni; in
            // both cases hasChanged stays false.
            edit_pres_ub_Minuti.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean hasChanged=false;
                String l_newValue_ = newValue.toString();
                try{
                    if(l_newValue_.equals("") || Integer.parseInt(l_newValue_) < 1 || Integer.parseInt(l_newValue_) > 1440){
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
                        builder.setTitle("Attenzione");
                        builder.setMessage("Inserire un valore maggiore o uguale a 1 o minore o uguale a 1440");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
                        builder.create().show();
                    }else{
                        // Accepted input updates both the summary and the int. For example, "90"
                        // stores 90 and shows "90 minuti"; 1440 is the largest value allowed.
                        preference.setSummary(l_newValue_+" minuti");
                        Utils.putIntPreference(mContext,"pres_ub_Minuti",Integer.parseInt(l_newValue_));
                        hasChanged=true;
                    }
                }catch(Exception e){
                    Utils.gestioneEccezioni(mContext,e);
                }
                return hasChanged;
            });
        }

        Preference pres_lav_default = findPreference("pres_lav_default");

        if(pres_lav_default != null) {
            // The summary is the work-type name that selezionaLavorazioneDefault saves under
            // pref_pres_lav_default_name.
            pres_lav_default.setSummary(Utils.getStringPreference(mContext, "pref_pres_lav_default_name"));
            pres_lav_default.setOnPreferenceClickListener(preference -> {
                selezionaLavorazioneDefault();
                return true;
            });
        }

        Preference pref_nfc = findPreference("pres_nfc");

        if(pref_nfc != null) {
            pref_nfc.setOnPreferenceClickListener(preference -> {

                // The chooser is posted to the main handler. The order of the entries in oggetti
                // matches cases 0 to 3 in selectNFC, so reordering one means reordering the other.
                mHandler.post(() -> {
                    final CharSequence[] oggetti = {"Ubicazioni","Operatori","Veicoli","Altro..."};
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
                    builder.setTitle("Scrivi TAG NFC");
                    builder.setItems(oggetti, (dialog, item) -> {
                        selectNFC(item);
                        dialog.dismiss();
                    });
                    builder.create().show();
                });

                return true;
            });
        }

        Preference pres_ble = findPreference("pres_ble");

        if(pres_ble != null){
            pres_ble.setOnPreferenceClickListener(preference -> {
                // Opens the BLE vehicle pairing screen; nothing is read back here.
                Intent iBle = new Intent(mContext, BleAssociaVeicoli.class);
                mContext.startActivity(iBle);
                return true;
            });
        }
    }

    /**
     * Maps the chooser index to a picker. Cases 0 to 2 start a background load and return at once.
     * Case 3 asks for free text, which is written as typed with no ID or separator. Any other
     * index does nothing.
     */
    private void selectNFC(int item) {

        try{
            switch(item){
                case 0:
                    selectUbicazioni();
                    break;
                case 1:
                    selectOperatori();
                    break;
                case 2:
                    selectDispositivi();
                    break;
                case 3:
                    mHandler.post(() -> {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
                        builder.setTitle("Altro...");
                        builder.setMessage("Inserisci valore:");
                        final EditText input = new EditText(mContext);
                        input.setImeOptions(6); // done
                        builder.setView(input);
                        builder.setPositiveButton("Ok", (dialog, whichButton) -> {
                            // The text goes to writeNFC exactly as typed, an empty string
                            // included.
                            writeNFC(input.getText().toString());
                            dialog.dismiss();
                        });
                        builder.setNegativeButton("Annulla", (dialog, whichButton) -> dialog.dismiss());
                        builder.create().show();
                    });
                    break;
            }
        }catch(Exception e){
            Utils.gestioneEccezioni(mContext,e);
        }

    }

    /**
     * Vehicles come from EvoWebService, not from the local database, and an empty string is passed
     * as the argument. The thread subclass keeps the dialogs and list as fields so the posted
     * lambdas can reach them.
     */
    private void selectDispositivi(){
        try{

            new Thread("selectDispositivi"){
                ProgressDialog progress;
                Dialog dialog;
                MaterialAlertDialogBuilder builder;
                ArrayList<Dispositivo> array = new ArrayList<>();

                @Override
                public void run(){
                    try{

                        //mostro progressbar di attesa per download dati
                        mHandler.post(() -> progress = ProgressDialog.show(mContext, "", "Caricamento..."));

                        EvoWebService evoWebService = new EvoWebService(mContext);
                        // array is reassigned here, which is why the field is not final. The post
                        // below is made after this assignment, so the main thread sees the loaded
                        // list.
                        array = evoWebService.DISPOSITIVI_GET_VEHICLE("");

                        mHandler.post(() -> {
                            // The adapter both shows and filters the list; the search box below
                            // sends each change of text to its filter.
                            final CustomAdapterDispositivi adapter = new CustomAdapterDispositivi(mContext, R.layout.list_dispositivi_item_2, array);
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            @SuppressLint("InflateParams") View scene_view = inflater.inflate(R.layout.list_dispositivi, null);
                            ListView lv=scene_view.findViewById(R.id.listview_dispositivi);
                            lv.setAdapter(adapter);
                            // The row is looked up through the adapter's own getItemAtPosition,
                            // which reads the filtered list, so after a search the clicked
                            // position still maps to the right vehicle. For example, ID 12 with
                            // description "Furgone 3" is written as "12%%Furgone 3".
                            lv.setOnItemClickListener((adapter1, v, position, id) -> {
                                //recupero oggetto selezionato
                                Dispositivo dispositivo=adapter.getItemAtPosition(position);
                                //chiudo dialog
                                dialog.dismiss();
                                writeNFC(dispositivo.ID_Dispositivo+"%%"+dispositivo.Desc_dispositivo);
                            });
                            //filtro la lista in base al testo cercato
                            final SearchView sv_search=scene_view.findViewById(R.id.sv_search);
                            sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return true;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    adapter.getFilter().filter(newText);
                                    return true;
                                }

                            });
                            builder = new MaterialAlertDialogBuilder(mContext);
                            builder.setTitle("Dispositivi");
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setPositiveButton("Chiudi", (dialog, id) -> dialog.dismiss());
                            builder.setView(scene_view);
                            // When the service returns no vehicles, no list dialog is shown and
                            // the user only sees the progress dialog close.
                            if(array.size() > 0){
                                dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }catch (Exception e){
                        Utils.gestioneEccezioni(mContext,e);
                    }finally{
                        // This cancel is posted after the list post, so it runs once the list
                        // dialog is up. It is also posted when loading fails, so the progress
                        // dialog does not stay open.
                        mHandler.post(() -> progress.cancel());
                    }
                }
            }.start();

        }catch(Exception e){
            Utils.gestioneEccezioni(mContext,e);
        }
    }

    /**
     * Operators come from the local database. Columns 1 to 3 fill each Operatore, column 0 is not
     * read, and the fourth argument is left empty.
     */
    private void selectOperatori(){
        try{

            new Thread("selectOperatori"){

                ProgressDialog progress;
                Dialog dialog;
                MaterialAlertDialogBuilder builder;
                final ArrayList<Operatore> array = new ArrayList<>();

                @Override
                public void run(){
                    try{

                        //mostro progressbar di attesa per caricamento dati
                        mHandler.post(() -> progress = ProgressDialog.show(mContext, "", "Caricamento..."));

                        // try-with-resources closes the cursor even if building an Operatore
                        // throws.
                        try(Cursor cursor = databaseHelper.getOperatori()){
                            Operatore operatore;
                            while(cursor.moveToNext()){
                                operatore = new Operatore(cursor.getInt(1),cursor.getString(2),cursor.getInt(3),"");
                                array.add(operatore);
                            }
                        }

                        mHandler.post(() -> {
                            final CustomAdapterOperatori adapter = new CustomAdapterOperatori(mContext, R.layout.list_operatori_item_2, array);
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            @SuppressLint("InflateParams") View scene_view = inflater.inflate(R.layout.list_operatori, null, false);
                            ListView lv=scene_view.findViewById(R.id.listview_operatori);
                            lv.setAdapter(adapter);
                            lv.setOnItemClickListener((adapter1, v, position, id) -> {
                                //recupero oggetto selezionato
                                Operatore operatore=adapter.getItemAtPosition(position);
                                //chiudo dialog
                                dialog.dismiss();
                                // "##" separates ID and name for operators; for example, ID 7 with
                                // name "Turno A" becomes "7##Turno A".
                                writeNFC(operatore.ID_Operatore+"##"+operatore.Nome_Operatore);
                            });
                            //filtro la lista in base al testo cercato
                            final SearchView sv_search=scene_view.findViewById(R.id.sv_search);
                            sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return true;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    adapter.getFilter().filter(newText);
                                    return true;
                                }

                            });
                            builder=new MaterialAlertDialogBuilder(mContext);
                            builder.setTitle("Operatori");
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setPositiveButton("Chiudi", (dialog, id) -> dialog.dismiss());
                            builder.setView(scene_view);
                            // As with vehicles, an empty operator list shows no dialog.
                            if(array.size() > 0){
                                dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }catch (Exception e){
                        Utils.gestioneEccezioni(mContext,e);
                    }finally{
                        mHandler.post(() -> progress.cancel());
                    }
                }
            }.start();

        }catch(Exception e){
            Utils.gestioneEccezioni(mContext,e);
        }
    }

    /**
     * Locations come from the local database and are shown with the customer adapter. Columns 1 to
     * 4 fill each Cliente; the remaining text fields are empty and the numeric ones are 0.
     */
    private void selectUbicazioni(){

        try{
            new Thread("selectUbicazioni"){

                ProgressDialog progress;
                Dialog dialog_clienti;
                MaterialAlertDialogBuilder builder;
                final ArrayList<Cliente> array_clienti = new ArrayList<>();

                @Override
                public void run(){
                    try{

                        //mostro progressbar di attesa per caricamento dati
                        mHandler.post(() -> progress = ProgressDialog.show(mContext, "", "Caricamento..."));

                        //recupero multi clienti
                        try(Cursor cursor = databaseHelper.getUbicazioni()){
                            Cliente cliente;
                            while(cursor.moveToNext()){
                                cliente = new Cliente(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), "", "", "", 0, 0, "");
                                array_clienti.add(cliente);
                            }
                        }

                        mHandler.post(() -> {
                            final CustomAdapterClienti adapter = new CustomAdapterClienti(mContext, R.layout.list_clienti_item, array_clienti);
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            @SuppressLint("InflateParams") View scene_view = inflater.inflate(R.layout.list_clienti, null);
                            ListView lv=scene_view.findViewById(R.id.listview_filtro_azioni);
                            lv.setAdapter(adapter);
                            lv.setOnItemClickListener((adapter1, v, position, id) -> {
                                //recupero oggetto selezionato
                                Cliente cliente=adapter.getItemAtPosition(position);
                                //chiudo dialog
                                dialog_clienti.dismiss();
                                // ";;" separates ID and company name for locations; for example,
                                // ID 15 with "Magazzino Nord" becomes "15;;Magazzino Nord".
                                writeNFC(cliente.ID+";;"+cliente.Ragione_Sociale);
                            });
                            //filtro la lista in base al testo cercato
                            final SearchView sv_search=scene_view.findViewById(R.id.sv_search);
                            sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    return true;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    adapter.getFilter().filter(newText);
                                    return true;
                                }

                            });
                            builder=new MaterialAlertDialogBuilder(mContext);
                            builder.setTitle("Ubicazioni");
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setPositiveButton("Chiudi", (dialog, id) -> dialog.dismiss());
                            builder.setView(scene_view);
                            if(array_clienti.size() > 0){
                                dialog_clienti = builder.create();
                                dialog_clienti.show();
                            }
                        });
                    }catch (Exception e){
                        Utils.gestioneEccezioni(mContext,e);
                    }finally{
                        mHandler.post(() -> progress.cancel());
                    }
                }
            }.start();
        }catch(Exception e){
            Utils.gestioneEccezioni(mContext,e);
        }
    }

    /**
     * Every picker ends here. The text goes in the "value" extra, and "close" is true unless
     * pres_nfc_continua is set. The activity is started for a result with request code 0.
     */
    protected void writeNFC(String scrivi){

        try{

            Intent iNFC = new Intent(mContext, NFC_Write.class);
            // indico cosa devo scrivere
            iNFC.putExtra("value", scrivi);
            iNFC.putExtra("close", !Utils.getBooleanPreference(mContext,"pres_nfc_continua"));
            startActivityForResult(iNFC, 0);

        }catch(Exception e){
            Utils.gestioneEccezioni(mContext,e);
        }

    }

    /**
     * Keeps two copies of the customers. l_array_clienti is the full list handed to the filter,
     * and l_array_clienti_cloned is the visible list that getCount, getView and getItemAtPosition
     * read. The list held by ArrayAdapter itself is not used for display or counting here.
     */
    public class CustomAdapterClienti extends ArrayAdapter<Cliente> implements Filterable, CustomAdapterClientiInterface{

        ArrayList<Cliente> l_array_clienti;
        ArrayList<Cliente> l_array_clienti_cloned;
        CustomAdapterClientiFilter filter;

        public CustomAdapterClienti(@NonNull Context context, int resource, @NonNull ArrayList<Cliente> objects) {
            super(context, resource, objects);
            // Both copies start with the same content but are separate lists, so replacing the
            // visible list leaves the full list untouched as the filter source.
            l_array_clienti = new ArrayList<>(objects);
            l_array_clienti_cloned= new ArrayList<>(objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent){

            if(convertView == null){
                // Rows are inflated from list_ubicazioni_main_item whatever resource was passed to
                // the constructor.
                convertView = getLayoutInflater().inflate(R.layout.list_ubicazioni_main_item,parent,false);
            }

            Cliente cliente=l_array_clienti_cloned.get(position);

            TextView nome_cliente=convertView.findViewById(R.id.txt_descrizione);
            nome_cliente.setText(cliente.Ragione_Sociale);

            TextView indirizzo=convertView.findViewById(R.id.txt_cliente_indirizzo);

            String sindirizzo=cliente.Indirizzo;

            // A literal "null" string or an empty address is shown as "Nessun indirizzo".
            if(sindirizzo.equals("null") || sindirizzo.equals("")){
                sindirizzo="Nessun indirizzo";
            }

            indirizzo.setText(sindirizzo);

            ImageView img_commissione = convertView.findViewById(R.id.img_commissione);
            // INVISIBLE keeps the icon's space in the row, while the note below is GONE and takes
            // no space.
            img_commissione.setVisibility(View.INVISIBLE);

            TextView note = convertView.findViewById(R.id.txt_note);
            note.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public int getCount() {
            return l_array_clienti_cloned.size();
        }

        public Cliente getItemAtPosition (int position) {
            return l_array_clienti_cloned.get(position);
        }

        @NonNull
        @Override
        public Filter getFilter(){
            // The filter is built on first use and then reused, so every query works from the full
            // list, not from the previous result.
            if(filter==null){
                filter = new CustomAdapterClientiFilter(l_array_clienti, this);
            }
            return filter;
        }

        @Override
        public void setItems(ArrayList<Cliente> array) {
            l_array_clienti_cloned = array;
            notifyDataSetChanged();
        }
    }

    /**
     * Follows the same two-list scheme as the customer adapter, but inflates the row layout passed
     * to the constructor, which is kept in textViewResourceId.
     */
    public class CustomAdapterDispositivi extends ArrayAdapter<Dispositivo> implements Filterable,CustomAdapterDispositiviInterface {

        ArrayList<Dispositivo> l_array_dispositivi;
        ArrayList<Dispositivo> l_array_dispositivi_cloned;
        CustomAdapterDispositiviFilter filter;
        int textViewResourceId;

        public CustomAdapterDispositivi(@NonNull Context context, int resource, @NonNull ArrayList<Dispositivo> objects) {
            super(context, resource, objects);
            l_array_dispositivi = new ArrayList<>(objects);
            l_array_dispositivi_cloned = new ArrayList<>(objects);
            textViewResourceId = resource;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent){

            if(convertView == null){
                convertView = getLayoutInflater().inflate(textViewResourceId,parent,false);
            }

            Dispositivo dispositivo = l_array_dispositivi_cloned.get(position);

            TextView descrizione = convertView.findViewById(R.id.txt_nome_dispositivo);
            descrizione.setText(dispositivo.Desc_dispositivo);

            return convertView;
        }

        @Override
        public int getCount() {
            // The count follows the filtered list, so the ListView never asks for a row outside
            // it.
            return l_array_dispositivi_cloned.size();
        }

        public Dispositivo getItemAtPosition (int position) {
            return l_array_dispositivi_cloned.get(position);
        }

        @NonNull
        @Override
        public Filter getFilter(){
            if(filter==null){
                filter = new CustomAdapterDispositiviFilter(l_array_dispositivi, this);
            }
            return filter;
        }

        @Override
        public void setItems(ArrayList<Dispositivo> array) {
            l_array_dispositivi_cloned = array;
            notifyDataSetChanged();
        }

    }

    /**
     * Has no filtering. getCount comes from ArrayAdapter's own list while getView reads a copy
     * made in the constructor; both hold the same entries in the same order.
     */
    public class CustomAdapterLavorazioni extends ArrayAdapter<Lavorazione> {

        ArrayList<Lavorazione> l_array_lavorazioni;
        int textViewResourceId;

        public CustomAdapterLavorazioni(@NonNull Context context, int resource, @NonNull ArrayList<Lavorazione> objects) {
            super(context, resource, objects);
            l_array_lavorazioni = new ArrayList<>(objects);
            textViewResourceId = resource;
        }

        @NonNull
        @Override
        public View getView(int position,@Nullable View convertView,@NonNull ViewGroup parent){

            if(convertView == null){
                convertView = getLayoutInflater().inflate(textViewResourceId,parent,false);
            }

            Lavorazione lavorazione = l_array_lavorazioni.get(position);

            TextView descrizione = convertView.findViewById(R.id.txt_descrizione);

            descrizione.setText(lavorazione.Descrizione);

            return convertView;
        }

    }

    /**
     * Loads work types from the local database, lets the user pick one and saves it as the
     * default. Unlike the NFC pickers, the dialog is shown even when the list is empty.
     */
    private void selezionaLavorazioneDefault(){
        try{

            new Thread("selezionaLavorazioneDefault") {

                ProgressDialog progress;
                Dialog dialog;
                final ArrayList<Lavorazione> l_array = new ArrayList<>();
                MaterialAlertDialogBuilder builder;

                @Override
                public void run(){
                    try{

                        //mostro progressbar di attesa per caricamento dati
                        mHandler.post(() -> progress = ProgressDialog.show(mContext, "", "Caricamento..."));

                        try(Cursor cursor = databaseHelper.getLavorazioni()){
                            Lavorazione lavorazione;
                            while(cursor.moveToNext()){
                                // Column 3 becomes a boolean, true for any value above 0; column 4
                                // is passed as an int.
                                lavorazione=new Lavorazione(cursor.getInt(1),cursor.getString(2),cursor.getInt(3) > 0,cursor.getInt(4));
                                l_array.add(lavorazione);
                            }
                        }

                        mHandler.post(() -> {
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Reuses the operators list layout and its ListView id, so this dialog
                            // has a search box that is not wired to anything.
                            @SuppressLint("InflateParams") View scene_view = inflater.inflate(R.layout.list_operatori, null,false);
                            final ListView lv=scene_view.findViewById(R.id.listview_operatori);
                            lv.setAdapter(new CustomAdapterLavorazioni(mContext,R.layout.list_lavorazioni_item, l_array));
                            lv.setOnItemClickListener((adapter, v, position, id) -> {
                                // AdapterView.getItemAtPosition goes to ArrayAdapter.getItem,
                                // which reads the list given at construction; with no filter,
                                // positions always match the rows shown.
                                Lavorazione lavorazione=(Lavorazione)adapter.getItemAtPosition(position);
                                //salvo in shared prefernces
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                                editor.putInt("pref_pres_lav_default_id",lavorazione.ID);
                                editor.putString("pref_pres_lav_default_name",String.valueOf(lavorazione.Descrizione));
                                editor.apply();
                                //imposto sommario
                                Preference pres_lav_default = findPreference("pres_lav_default");
                                if(pres_lav_default != null) {
                                    pres_lav_default.setSummary(lavorazione.Descrizione);
                                }
                                //chiudo
                                dialog.dismiss();
                            });
                            builder=new MaterialAlertDialogBuilder(mContext);
                            builder.setTitle("Lavorazione default");
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setPositiveButton("Chiudi", (dialog, id) -> dialog.dismiss());
                            builder.setView(scene_view);
                            dialog = builder.create();
                            dialog.show();
                        });
                    }catch (Exception e){
                        Utils.gestioneEccezioni(mContext,e);
                    }finally{
                        // Posted last, so the progress dialog closes after the list dialog
                        // appears, or after a loading error.
                        mHandler.post(() -> progress.cancel());
                    }
                }
            }.start();

        }catch(Exception e){
            Utils.gestioneEccezioni(mContext,e);
        }
    }
}
