/*
 * Backs a preference screen for attendance options: int settings in the default SharedPreferences
 * are copied into string entries under the preference keys, and each preference summary is
 * refreshed when its value changes. One int under pres_ub_Minuti holds both the stay-at-location
 * mode and its minute count, so the two preferences that show it update each other. Choosing a
 * default work item and writing an NFC tag each load a list on a worker thread, from the local
 * database or the web service. The list is then shown as a searchable dialog built on the main
 * thread, and the tapped item is either saved or encoded as text and passed to the NFC_Write
 * activity.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import it.torrilia.type.Cliente;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.Operatore;

import java.util.ArrayList;

/**
 * context is simply this activity. handler is bound to the main looper, so worker threads use it
 * to build dialogs on the UI thread.
 */
public class OP_Presenze extends PreferenceActivity{
	Context context;
	public DatabaseHelper databaseHelper;
	public Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		context=this;
		 addPreferencesFromResource(R.xml.preferences_presenze);
	   	 databaseHelper = DatabaseHelper.getInstance(context);
	   	 
	   	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	     // The mode is stored as 0, 1 or 2, and each maps to a summary. Any other stored value
	     // leaves the summary empty.
	     int val = prefs.getInt("pres_lav_mod",  0);
	     String summary="";
	     switch(val){
	    	 case 0: summary = "Non richiesta"; break;
	    	 case 1: summary = "Default"; break;
	    	 case 2: summary = "Elenco"; break;
	     }
	     // The int setting is copied into a string under the preference's own key, because that
	     // preference works with text values. The change listener below parses them back to int.
	     SharedPreferences.Editor Editor=PreferenceManager.getDefaultSharedPreferences(context).edit();
	     Editor.putString("pref_pres_lav_mod", String.valueOf(val));
	     Editor.apply();
	 	
	     Preference pref_pres_lav_mod=(Preference)findPreference("pref_pres_lav_mod");
	     pref_pres_lav_mod.setSummary(summary);
	     pref_pres_lav_mod.setOnPreferenceChangeListener((preference, newValue) -> {
	       		SharedPreferences.Editor Editor1=PreferenceManager.getDefaultSharedPreferences(context).edit();
	       		// newValue arrives as text, so it is parsed. The int copy under pres_lav_mod is
	       		// what the code above reads the next time the screen opens.
	       		Editor1.putInt("pres_lav_mod",  Integer.parseInt(newValue.toString()));
	       		Editor1.apply();
	     	   	switch(Integer.parseInt(newValue.toString())){
	        	 case 0: preference.setSummary("Non richiesta"); break;
	        	 case 1: preference.setSummary("Default"); break;
	        	 case 2: preference.setSummary("Elenco"); break;
	     	   	}
	     	   	return true;
	     });

		// pres_ub_Minuti holds 0 for "don't keep", -1 for permanent, or a positive minute count.
		// Any positive count collapses to mode 1 here; for example, a stored 45 makes this
		// preference show "1" with the summary "Minuti".
		int pres_ubi_mod = prefs.getInt("pres_ub_Minuti",  0);
		String summary_mod="";
		switch(pres_ubi_mod){
			case 0: summary_mod = "Non mantenere";pres_ubi_mod = 0; break;
			case -1: summary_mod = "Permanente"; break;
			default: summary_mod = "Minuti"; pres_ubi_mod=1; break;
		}
		Editor.putString("pref_pres_ubi_mod", String.valueOf(pres_ubi_mod));
		Editor.apply();
		Preference pref_pres_ubi_mod = findPreference("pref_pres_ubi_mod");
		pref_pres_ubi_mod.setSummary(summary_mod);

		pref_pres_ubi_mod.setOnPreferenceChangeListener((preference, newValue) ->{
			String l_summary;
			boolean enabled = false;
			int mode;
			// Worked case: choosing "1" takes the default branch, so the mode is 1 and 1 is
			// written as the minute count, which the minutes preference then shows as "1 minuti"
			// and enabled. Choosing "-1" or "0" stores that value and disables the minutes
			// preference with "-".
			switch(Integer.parseInt(newValue.toString())){
				case 0: l_summary = "Non mantenere";mode=0; break;
				case -1: l_summary = "Permanente";mode=-1; break;
				default: l_summary = "Minuti"; mode=1; break;
			}
			preference.setSummary(l_summary);
			SharedPreferences.Editor Editor5=PreferenceManager.getDefaultSharedPreferences(context).edit();
			// The mode is written both as the int the other code reads and as a string under the
			// minutes preference key. This keeps both forms in step with the value just chosen.
			Editor5.putInt("pres_ub_Minuti",  mode);
			Editor5.putString("pref_pres_ub_Minuti",String.valueOf(mode));
			Editor5.apply();
			l_summary="-";
			switch(mode){
				case 0:
					l_summary = "-";
					enabled=false;
					break;
				case -1:
					l_summary = "-";
					enabled=false;
					break;
				default:
					l_summary = mode + " minuti"; enabled=true; break;
			}
			Preference pref_pres_ub_Minuti = findPreference("pref_pres_ub_Minuti");
			pref_pres_ub_Minuti.setSummary(l_summary);
			pref_pres_ub_Minuti.setEnabled(enabled);
			return true;

		});

		// The same key is read again, this time as a minute count. Only a positive value enables
		// the minutes preference; 0 and -1 leave it showing "-".
		int pres_ub_Minuti = prefs.getInt("pres_ub_Minuti",  0);
		String summary_minuti="-";
		boolean enabled=false;
		if(pres_ub_Minuti != -1 && pres_ub_Minuti != 0){
			summary_minuti = pres_ub_Minuti + " minuti";
			enabled=true;
		}
		Editor.putString("pref_pres_ub_Minuti", String.valueOf(pres_ub_Minuti));
		Editor.apply();
		Preference pref_pres_ub_Minuti = findPreference("pref_pres_ub_Minuti");
		pref_pres_ub_Minuti.setSummary(summary_minuti);
		pref_pres_ub_Minuti.setEnabled(enabled);

		pref_pres_ub_Minuti.setOnPreferenceChangeListener((preference, newValue) -> {
			boolean ret=true;
			// Accepted range is 1 to 1440 inclusive. An empty or non-numeric entry is rejected
			// like an out-of-range one. Returning false rejects the change, so the stored
			// minutes stay as they were.
			if(!((String) newValue).matches("[0-9]{1,4}") || Integer.parseInt((String) newValue)<1 || Integer.parseInt((String) newValue)>1440){
				// A value such as "2000" passes the digit pattern but exceeds 1440, so it ends up
				// here. The pattern check comes first so parseInt is only reached for one to four
				// digits.
				AlertDialog.Builder arrivoDialog = new AlertDialog.Builder(context);
				arrivoDialog.setTitle("Attenzione");
				arrivoDialog.setMessage("Inserire un valore maggiore o uguale a 1 o minore o uguale a 1440");
				arrivoDialog.setCancelable(false);
				arrivoDialog.setPositiveButton("Ok", (dialog, id) -> dialog.dismiss());
				AlertDialog alert = arrivoDialog.create();
				alert.show();
				ret=false;
			}else{
				// Returning true lets the preference keep the typed text, while the int copy
				// written here is what pres_ub_Minuti readers use.
				preference.setSummary(newValue + " minuti");
				SharedPreferences.Editor Editor4 = PreferenceManager.getDefaultSharedPreferences(context).edit();
				Editor4.putInt("pres_ub_Minuti", Integer.parseInt(newValue.toString()));
				Editor4.apply();
			}
			return ret;
		});

	     Preference pref_pres_lav_default=(Preference) findPreference("pres_lav_default");
	     // The summary shows the name saved by selezionaLavorazioneDefault and stays empty until a
	     // work item has been chosen.
	     pref_pres_lav_default.setSummary(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_pres_lav_default_name", ""));
	     pref_pres_lav_default.setOnPreferenceClickListener(preference -> {
			 selezionaLavorazioneDefault();
	    	 return true;
	     });

		findPreference("pres_nfc").setOnPreferenceClickListener(preference -> {
			handler.post(()->{
				// The order of these items fixes the option index that selectNFC switches on: 0
				// locations, 1 operators, 2 vehicles, 3 free text.
				final CharSequence[] items = {"Ubicazioni", "Operatori", "Veicoli", "Altro..."};
				AlertDialog.Builder writeNFCDialog = new AlertDialog.Builder(context);
				writeNFCDialog.setTitle("Scrivi TAG NFC");
				writeNFCDialog.setItems(items, (dialog, option) -> {
					selectNFC(option);
					dialog.dismiss();
				});
				AlertDialog nfcDialog = writeNFCDialog.create();
				nfcDialog.show();
			});
			return true;
		});

		findPreference("pres_ble").setOnPreferenceClickListener(preference -> {
			Intent i = new Intent(context, BleAssociaVeicoli.class);
			context.startActivity(i);
			return true;
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed(){
		// Utils.setConfig is called before finish, so it runs each time the screen is left with
		// the back button.
		Utils.setConfig(context);
		finish();
	}

	/**
	 * Routes the chosen tag type to its picker. Each path ends in writeNFC, with a different
	 * separator between id and name: "%%" for devices, "##" for operators and ";;" for locations.
	 * Free text from option 3 is passed as typed.
	 */
	private void selectNFC(int option){
		try {
			switch (option) {
				case 3:
					handler.post(() -> {
						AlertDialog.Builder arrivoDialog = new AlertDialog.Builder(context);
						arrivoDialog.setTitle("Altro...");
						arrivoDialog.setMessage("Inserisci valore:");
						final EditText input = new EditText(context);
						// The keyboard shows a Done action. The value is only written when Ok is
						// pressed.
						input.setImeOptions(EditorInfo.IME_ACTION_DONE);
						arrivoDialog.setView(input);
						arrivoDialog.setPositiveButton("Ok", (dialog, id) -> {
							writeNFC(input.getText().toString());
							dialog.dismiss();
						});
						arrivoDialog.setNegativeButton("Annulla", (dialog, id) -> dialog.dismiss());
						arrivoDialog.create().show();
					});
					break;
				case 2:
					selectDispositivi();
					break;
				case 1:
					selectOperatori();
					break;
				case 0:
					selectUbicazioni();
					break;

			}
		}catch(Exception ex){Utils.gestioneEccezioni(context, ex);}
	}

	/**
	 * Runs on a worker thread because DISPOSITIVI_GET_VEHICLE is a web-service call. The progress
	 * dialog, the list dialog and the progress cancel are each queued to the same main looper in
	 * that order, so they run one after another.
	 */
	private void selectDispositivi(){
		try{
			Thread th = new Thread("selectDispositivi"){
				ProgressDialog progressBar;
				ArrayList<Dispositivo> array = new ArrayList<>();
				Dialog dialog;
				AlertDialog.Builder builder;
				@Override
				public void run(){
					try{
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								progressBar = ProgressDialog.show(context, "", "Caricamento...");}
						});
						
						EvoWebService ws = new EvoWebService(context);
						// The call replaces the empty list created with the field. An empty result
						// means the list dialog is never shown, and only the progress dialog
						// appears and closes.
						array = ws.DISPOSITIVI_GET_VEHICLE("");
						handler.post(() -> {
								final CustomAdapterDispositivi adapter = new CustomAdapterDispositivi(context, R.layout.list_dispositivi_item_2, array);
								LayoutInflater inflater = (LayoutInflater) OP_Presenze.this.getSystemService(LAYOUT_INFLATER_SERVICE);
								View file_layout = inflater.inflate(R.layout.list_dispositivi, (ViewGroup)findViewById(R.id.list_dispositivi_root));
								ListView list = (ListView) file_layout.findViewById(R.id.listview_dispositivi);
								list.setAdapter(adapter);
								// The click listener uses the adapter's own getItemAtPosition, so
								// the position refers to the filtered list on display. Example: id
								// 12 with description "Furgone" is written as "12%%Furgone".
								list.setOnItemClickListener((parent, view, position, id) -> {
									Dispositivo dispositivo = adapter.getItemAtPosition(position);
									dialog.dismiss();
									writeNFC(dispositivo.ID_Dispositivo + "%%" + dispositivo.Desc_dispositivo);
								});


								SearchView sv_filter = (SearchView) file_layout.findViewById(R.id.sv_search);
								sv_filter.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
									@Override
									public boolean onQueryTextSubmit(String query){
										return true;
									}

									@Override
									public boolean onQueryTextChange(String newText){
										// Each keystroke refilters the list. Submitting the query
										// does nothing more, since the filtering has already
										// happened.
										adapter.getFilter().filter(newText);
										return true;
									}

								});

								builder = new AlertDialog.Builder(context);
								builder.setTitle("Dispositivi");
								builder.setIcon(android.R.drawable.ic_dialog_info);
								// The lambda's dialog parameter hides the thread's dialog field.
								// The button closes whichever dialog it belongs to.
								builder.setPositiveButton("Chiudi", (dialog, which) -> dialog.dismiss());
								builder.setView(file_layout);
								// The dialog field is assigned only here, before any list item can
								// be tapped. This means the click handler above always finds it
								// set.
								if (array.size() > 0) {
									dialog = builder.create();
									dialog.show();
								}
						});
					}catch(Exception ex){ Utils.gestioneEccezioni(context, ex); }
					finally{
						// The cancel is posted from finally, so the progress dialog is closed even
						// when loading fails and Utils.gestioneEccezioni has handled the error.
						runOnUiThread(() -> progressBar.cancel());
					}
				}
			};
			th.start();
		}catch(Exception ex){
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	/**
	 * Loads operators from the local database rather than the web service. Otherwise it follows
	 * the same flow as selectDispositivi: progress, list dialog shown only when non-empty, then
	 * cancel.
	 */
	private void selectOperatori(){
		try{
			Thread th = new Thread("selectOperatori"){
				ProgressDialog progressBar;
				final ArrayList<Operatore> array = new ArrayList<>();
				AlertDialog.Builder builder;
				Dialog dialog;
				@Override
				public void run(){
					try{
						runOnUiThread(() -> progressBar = ProgressDialog.show(context, "", "Caricamento..."));
						
						Cursor c = databaseHelper.getOperatori();
						try {
							while(c.moveToNext()){
								// Cursor columns 1 to 3 feed the operator (column 0 is not read).
								// The fourth argument is passed as an empty string.
								Operatore i = new Operatore(c.getInt(1), c.getString(2), c.getInt(3),"");
								array.add(i);
							}
						}finally{ c.close(); }

						runOnUiThread(() -> {
							final CustomAdapterOperatori adapter = new CustomAdapterOperatori(context, R.layout.list_operatori_item_2, array);
							LayoutInflater inflater = (LayoutInflater) OP_Presenze.this.getSystemService(LAYOUT_INFLATER_SERVICE);
							View file_layout = inflater.inflate(R.layout.list_operatori, null, false);
							ListView list = (ListView) file_layout.findViewById(R.id.listview_operatori);
							list.setAdapter(adapter);
							list.setOnItemClickListener((parent, view, position, id) -> {
								Operatore operatore = adapter.getItemAtPosition(position);
								dialog.dismiss();
								// The operator is written as id, "##", then name.
								writeNFC(operatore.ID_Operatore + "##" + operatore.Nome_Operatore);
							});
							
							SearchView sv_filter = (SearchView) file_layout.findViewById(R.id.sv_search);
							sv_filter.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
								@Override
								public boolean onQueryTextSubmit(String query){
									return true;
								}

								@Override
								public boolean onQueryTextChange(String newText){
									adapter.getFilter().filter(newText);
									return true;
								}
								
							});

							builder = new AlertDialog.Builder(context);
							builder.setTitle("Operatori");
							builder.setIcon(android.R.drawable.ic_dialog_info);
							builder.setPositiveButton("Chiudi", (dialog, which) -> dialog.dismiss());
							builder.setView(file_layout);
							if (array.size() > 0) {
								dialog = builder.create();
								dialog.show();
							}
						});
						
					}catch(Exception ex){ Utils.gestioneEccezioni(context, ex); }
					finally{
						runOnUiThread(() -> progressBar.cancel());
					}
				}
			};
			th.start();
		}catch(Exception ex){
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	/**
	 * Loads locations from the local database into Cliente objects. Only the id and three text
	 * fields are filled; the rest are blank or zero.
	 */
	private void selectUbicazioni(){
		try{
			Thread th = new Thread("selectUbicazioni"){
				ProgressDialog progressBar;
				final ArrayList<Cliente> array_clienti = new ArrayList<>();
				AlertDialog.Builder builder;
				Dialog dialog_clienti;
				@Override
				public void run(){
					try{
						runOnUiThread(() -> progressBar = ProgressDialog.show(context, "", "Caricamento..."));
						
						Cursor ubicazioni = databaseHelper.getUbicazioni();
						try {
							while (ubicazioni.moveToNext()) {
								// Columns 1 to 4 come from the cursor. The remaining arguments are
								// fixed placeholders, so any later use of those fields sees empty
								// values.
								Cliente c = new Cliente(ubicazioni.getInt(1), ubicazioni.getString(2), ubicazioni.getString(3), ubicazioni.getString(4), "", "", "", 0, 0, "");
								array_clienti.add(c);
							}
						}finally{ ubicazioni.close(); }

						runOnUiThread(() -> {
							final CustomAdapterClienti adapter_clienti = new CustomAdapterClienti(context, R.layout.list_clienti_item, array_clienti);
							LayoutInflater inflater = (LayoutInflater) OP_Presenze.this.getSystemService(LAYOUT_INFLATER_SERVICE);
							View file_layout = inflater.inflate(R.layout.list_clienti, (ViewGroup) findViewById(R.id.list_filtro_azioni_root));
							ListView list = (ListView) file_layout.findViewById(R.id.listview_filtro_azioni);
							list.setAdapter(adapter_clienti);
							list.setOnItemClickListener((parent, view, position, id) -> {
								Cliente cliente = adapter_clienti.getItemAtPosition(position);
								dialog_clienti.dismiss();
								// The location is written as id, ";;", then company name.
								writeNFC(cliente.ID + ";;" + cliente.Ragione_Sociale);
							});
							
							SearchView sv_filter = (SearchView) file_layout.findViewById(R.id.sv_search);
							sv_filter.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
								@Override
								public boolean onQueryTextSubmit(String query){
									return true;
								}

								@Override
								public boolean onQueryTextChange(String newText){
									adapter_clienti.getFilter().filter(newText);
									return true;
								}
								
							});

							builder = new AlertDialog.Builder(context);
							builder.setTitle("Ubicazioni");
							builder.setIcon(android.R.drawable.ic_dialog_info);
							builder.setPositiveButton("Chiudi", (dialog, which) -> dialog.dismiss());
							builder.setView(file_layout);
							if (array_clienti.size() > 0) {
								dialog_clienti = builder.create();
								dialog_clienti.show();
							}
						});
					}catch(Exception ex){ Utils.gestioneEccezioni(context, ex); }
					finally{
						runOnUiThread(() -> progressBar.cancel());
					}
				}
			};
			th.start();
		}catch(Exception ex){
			Utils.gestioneEccezioni(context, ex);
		}
	}
	
	/**
	 * Starts the NFC_Write activity with the text to write. The close flag is the inverse of the
	 * pres_nfc_continua preference, so when that preference is on, close is false. Request code 0
	 * is passed to startActivityForResult.
	 */
	protected void writeNFC(String value) {
		try{
			boolean close=false;
			Intent i = new Intent(context, NFC_Write.class);
			i.putExtra("value", value);
			close = !Utils.getBooleanPreference(context, "pres_nfc_continua");
			i.putExtra("close", close);
			startActivityForResult(i, 0);
		}catch(Exception ex) { Utils.gestioneEccezioni(context, ex); }
	}
	
    /**
     * Same worker-thread flow as the pickers above, but the selection is saved as a setting rather
     * than written to a tag. Unlike the pickers, this dialog is shown even when the list is empty.
     */
    private void selezionaLavorazioneDefault(){
    	try{
    		Thread th = new Thread("selezionaLavorazioneDefault"){
    			ProgressDialog progressBar;
    			final ArrayList<Lavorazione> l_array = new ArrayList<>();
    			Dialog dialog;
    			AlertDialog.Builder builder;
    	    	@Override
    	    	public void run(){
    	    		try{
    	    			runOnUiThread(new Runnable(){
    						@Override
    						public void run() {
    							progressBar = ProgressDialog.show(context, "", "Caricamento...");}
    					});
    	    			Cursor c = databaseHelper.getLavorazioni();
    	    			try{
	    	    			while(c.moveToNext()){
	    	    				// Column 3 is read as an int and becomes true only when it is
	    	    				// greater than zero.
	    	    				Lavorazione Lavorazione = new Lavorazione(c.getInt(1),c.getString(2),c.getInt(3)>0?true:false,c.getInt(4));
	    	    				l_array.add(Lavorazione);
	    	    			}
    	    			}finally{ c.close(); }
                 
    	    			runOnUiThread(() -> {
							LayoutInflater inflater = (LayoutInflater) OP_Presenze.this.getSystemService(LAYOUT_INFLATER_SERVICE);
							// The operators list layout is reused, so the ListView id is
							// listview_operatori even though it holds work items.
							View file_layout = inflater.inflate(R.layout.list_operatori, null, false);
							ListView list = (ListView) file_layout.findViewById(R.id.listview_operatori);
							list.setAdapter(new CustomAdapterLavorazioni(context, R.layout.list_lavorazioni_item, l_array));
							
							list.setOnItemClickListener((parent, view, position, id) -> {
								// The item comes from the adapter's base list. The inner adapter
								// renders a copy of that list in the same order, so the positions
								// match.
								Lavorazione lavoro =(Lavorazione) parent.getItemAtPosition(position);
								SharedPreferences.Editor Editor=PreferenceManager.getDefaultSharedPreferences(context).edit();
						        // Both the id and the name are saved: the name feeds the summary
						        // shown at startup, and the id is stored alongside it under
						        // pref_pres_lav_default_id.
						        Editor.putInt("pref_pres_lav_default_id", lavoro.ID);
						        Editor.putString("pref_pres_lav_default_name", String.valueOf(lavoro.Descrizione));
						        Editor.apply();
						        findPreference("pres_lav_default").setSummary(lavoro.Descrizione);
								dialog.dismiss();
							});
								
							builder = new AlertDialog.Builder(context);
							builder.setTitle("Lavorazione default");
							builder.setIcon(android.R.drawable.ic_dialog_info);
							builder.setPositiveButton("Chiudi", (dialog, which) -> dialog.dismiss());
							builder.setView(file_layout);
								
							dialog = builder.create();
							dialog.show();
    	    			});
    	    			
    	    		}catch(Exception ex){ Utils.gestioneEccezioni(context, ex); }
    	    		finally{
    	    			runOnUiThread(() -> progressBar.cancel());
    	    		}
    	    	}
    		};
    		th.start();
    	}catch(Exception ex){
    		Utils.gestioneEccezioni(context, ex);
    	}
    }
    
	/**
	 * Keeps two lists: l_array_dispositivi is the full set handed to the filter, and
	 * l_array_dispositivi_cloned is what is displayed. getCount, getView and getItemAtPosition all
	 * read the displayed list, so the rows and click positions follow the current filter.
	 */
	public class CustomAdapterDispositivi extends ArrayAdapter<Dispositivo> implements Filterable, CustomAdapterDispositiviInterface {

		ArrayList<Dispositivo> l_array_dispositivi, l_array_dispositivi_cloned;
		int textViewResourceId;
		CustomAdapterDispositiviFilter  filter;

		public CustomAdapterDispositivi(Context context, int textViewResourceId, ArrayList<Dispositivo> objects) {
			super(context, textViewResourceId, objects);
			// Both lists start as separate copies of the input, so replacing the displayed list
			// later leaves the full list intact for the next search.
			this.l_array_dispositivi = new ArrayList<>(objects);
			this.l_array_dispositivi_cloned = new ArrayList<>(objects);
			this.textViewResourceId=textViewResourceId;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view==null) 
				view=getLayoutInflater().inflate(textViewResourceId, parent,false);
			
			Dispositivo dispositivi = l_array_dispositivi_cloned.get(position);
			TextView tx_lavoro=(TextView) view.findViewById(R.id.txt_nome_dispositivo);
			tx_lavoro.setText(dispositivi.Desc_dispositivo);

			return view;
		}
		
		public Dispositivo getItemAtPosition(int position){
			return l_array_dispositivi_cloned.get(position);
		}

		@Override
		public int getCount() {
			return l_array_dispositivi_cloned.size();
		}
		
		@Override
		public Filter getFilter() {
			if( filter == null){
				// The filter is created once, on first use, and bound to the full list and this
				// adapter. The adapter is passed through the interface, so the filter can call
				// setItems with the matches.
				CustomAdapterDispositiviFilter  filter = new CustomAdapterDispositiviFilter(this.l_array_dispositivi, CustomAdapterDispositivi.this );
				this.filter = filter;
	   			 }
	   	    return this.filter;
		}

		@Override
		public void setItems(ArrayList<Dispositivo> obj) {
			// The list passed in replaces the displayed list, and notifyDataSetChanged makes the
			// ListView re-read getCount and redraw its rows.
			this.l_array_dispositivi_cloned = obj;
			notifyDataSetChanged();			
		}

	}
	
	/**
	 * Same two-list filtering scheme as the device adapter, for locations. The row layout is fixed
	 * to list_ubicazioni_main_item, whatever resource id is passed to the constructor.
	 */
	public class CustomAdapterClienti extends ArrayAdapter<Cliente> implements Filterable, CustomAdapterClientiInterface{

		ArrayList<Cliente> l_array_clienti, l_array_clienti_cloned;
		CustomAdapterClientiFilter  filter;

		public CustomAdapterClienti(Context context, int textViewResourceId, ArrayList<Cliente> objects) {
			super(context, textViewResourceId, objects);
			this.l_array_clienti = new ArrayList<>(objects);
			this.l_array_clienti_cloned = new ArrayList<>(objects);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view==null) 
				view=getLayoutInflater().inflate(R.layout.list_ubicazioni_main_item, parent,false);
			
			Cliente cliente = l_array_clienti_cloned.get(position);
			TextView tx_lavoro=(TextView) view.findViewById(R.id.txt_descrizione);
			tx_lavoro.setText(cliente.Ragione_Sociale);
			TextView tx_indirizzo =(TextView) view.findViewById(R.id.txt_cliente_indirizzo);
			// Addresses stored as the text "null" or as an empty string both show "Nessun
			// indirizzo".
			tx_indirizzo.setText((!cliente.Indirizzo.equals("null") && !cliente.Indirizzo.equals(""))?cliente.Indirizzo:"Nessun indirizzo"); 	  
			ImageView img_commissione = (ImageView) view.findViewById(R.id.img_commissione);
			// INVISIBLE keeps the space the icon takes in the row layout, while the note below
			// uses GONE and removes its space.
			img_commissione.setVisibility(View.INVISIBLE);
			TextView txt_note = (TextView) view.findViewById(R.id.txt_note);
			txt_note.setVisibility(View.GONE);
			return view;
		}
		
		public Cliente getItemAtPosition(int position){
			return l_array_clienti_cloned.get(position);
		}

		@Override
		public int getCount() {
			return l_array_clienti_cloned.size();
		}
		
		@Override
		public Filter getFilter() {
			if( filter == null){
				CustomAdapterClientiFilter  filter = new CustomAdapterClientiFilter(this.l_array_clienti, CustomAdapterClienti.this );
				this.filter = filter;
	   			 }
	   	    return this.filter;
		}

		@Override
		public void setItems(ArrayList<Cliente> obj) {
			this.l_array_clienti_cloned = obj;
			notifyDataSetChanged();			
		}

	}

	/**
	 * Renders work items from its own copy of the input list, with no filtering. Rows follow the
	 * order of the list passed in, which matches the base list the click handler reads.
	 */
	public class CustomAdapterLavorazioni extends ArrayAdapter<Lavorazione>{

		ArrayList<Lavorazione> l_array_lavorazioni;
		int textViewResourceId;
		
		public CustomAdapterLavorazioni(Context context, int textViewResourceId, ArrayList<Lavorazione> objects) {
			super(context, textViewResourceId, objects);
			this.l_array_lavorazioni = new ArrayList<>(objects);
			this.textViewResourceId=textViewResourceId;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view==null) 
				view=getLayoutInflater().inflate(textViewResourceId, parent,false);
			
			Lavorazione lavoro = l_array_lavorazioni.get(position);
			TextView nomeLavorazione=(TextView) view.findViewById(R.id.txt_descrizione);
			nomeLavorazione.setText(lavoro.Descrizione);
			
			return view;
		}
		
	}

}
