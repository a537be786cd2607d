/*
 * Shows the stops of the current route held by the host GeoLogger activity and keeps that list in
 * step with GPS fixes and app broadcasts. In onResume the fragment copies the route from the
 * activity and builds the list, then registers one receiver for three actions. GPS fixes are
 * stored, and on the first of every 60 fixes checkUbicazioniDistance measures each stop's distance
 * and auto-selects stops the device has just come near. Tapping a stop offers a "no goods" record
 * or navigation. Distance, selection and adapter state are shared fields, changed inside runnables
 * posted to the fragment's handler, and the adapter reads them when it draws each row.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.torrilia.type.GeoLoggerGiro;
import it.torrilia.type.GeoLoggerGiroUbicazioni;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class GeoLogger_Giro extends Fragment {

	Context context = null;
    DatabaseHelper databaseHelper;

	GeoLoggerGiro g_giro = null;
	ArrayList<GeoLoggerGiroUbicazioni> g_array_giro = new ArrayList<GeoLoggerGiroUbicazioni>();
	CustomAdapterGiro g_adapter;
	private GeoLogger master_activity;
	/**
	 * Set by the receiver just before checkUbicazioniDistance can be called, so each check
	 * measures against the newest fix.
	 */
	private Location lastKnownLocationFix;
	private int time_invalid = 0;
	/**
	 * Counts GPS broadcasts in cycles of 60: a check runs when the counter is 0, so it runs on
	 * fixes 1, 61, 121 and so on.
	 */
	private int location_counter = 0;

	/**
	 * Ids of stops already counted as inside the radius, so a stop is auto-selected once when it
	 * is entered and not again on every later check.
	 */
	private ArrayList<Integer> ubicazioni_distance = new ArrayList<Integer>();
	/**
	 * Stop id mapped to its distance in km from the last check; the adapter shows this value and
	 * hides the distance field for ids not in the map.
	 */
	private Hashtable<Integer, Float> ubicazioni_distance_km = new Hashtable<Integer, Float>();

	/**
	 * Radius in meters; the distance check compares it with meters, and the adapter compares it
	 * with km times 1000.
	 */
	private int ubicazioni_km_raggio = 1000; // 1000 metri, 1 km
	private GeoLoggerGiroUbicazioni g_ubicazione_selezionata = null;

	/**
	 * One receiver handles all three registered actions; any exception inside it is swallowed with
	 * no handling.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

            String action = intent.getAction();
            // The GPS action is matched ignoring case, while the two route actions must match
            // exactly.
            if (action.equalsIgnoreCase("it.torrilia.GPS")) {

                lastKnownLocationFix = intent.getParcelableExtra("locationFix");
                time_invalid = intent.getIntExtra("time_invalid", 0);

                // Reading the counter before incrementing means the very first fix after the
                // fragment is created runs a check at once.
                if (location_counter == 0) {
                    checkUbicazioniDistance();
                }

                location_counter++;
                if (location_counter >= 60) {
                    location_counter = 0;
                }

            }
			else if (action.equals("it.torrilia.evotracker_gps.GeoLogger.new_giro")) {
                refreshGiro();
            } else if (action.equals("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO")) {
                refreshList();
            }

            } catch (Exception e) {
            }
        }
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.geologger_tab_giro, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is kept both as a plain Context and cast to GeoLogger, so the fragment
		// can only be attached to a GeoLogger.
		context = getActivity();
		master_activity = (GeoLogger) getActivity();
        databaseHelper = DatabaseHelper.getInstance(context);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		//Registra il ricevitore GPS
		refreshGiro();
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("it.torrilia.evotracker_gps.GeoLogger.new_giro"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO"), ContextCompat.RECEIVER_NOT_EXPORTED);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Disconnetti il ricevitore GPS
		getActivity().unregisterReceiver(receiver);
	}

	private void refreshGiro() {
        // prende il giro corrente dall'activity
        try {
            g_giro = master_activity.getCurrentGiro();
            // The activity's list is cloned, so later adds or removes there do not change this
            // fragment's list; the ArrayList clone is shallow, so the stop objects themselves stay
            // shared.
            g_array_giro = (ArrayList<GeoLoggerGiroUbicazioni>) master_activity.getCurrentArrayGiro().clone();
            bindList();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Rebuilds the list only when there is a route with at least one stop; otherwise the list
     * currently shown is left unchanged.
     */
    private void bindList() {
        try {
            if (g_giro != null && g_array_giro.size() > 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // Views are looked up through the activity rather than through the
                                // fragment's own view, so they resolve only while the tab layout
                                // is part of the activity's view tree.
                                TextView txt_giro = (TextView) ((Activity) context).findViewById(R.id.txt_giro);
                                if (txt_giro != null)
                                    txt_giro.setText(g_giro.descrizione);

                                final ListView lv = (ListView) ((Activity) context).findViewById(R.id.listview_giro);
                                if (lv != null) {

                                    ArrayList<GeoLoggerGiroUbicazioni> array_temp = (ArrayList<GeoLoggerGiroUbicazioni>) g_array_giro.clone();

                                    // A new adapter replaces the old one each time, and g_adapter
                                    // is updated so later distance checks iterate the stops now on
                                    // screen.
                                    g_adapter = new CustomAdapterGiro(context, R.layout.list_chiamate_giro_new_item, array_temp);
                                    lv.setAdapter(g_adapter);

                                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                            // The adapter holds clones of the list, but the items
                                            // are the same objects as in g_array_giro.
                                            GeoLoggerGiroUbicazioni item = (GeoLoggerGiroUbicazioni) parent.getItemAtPosition(position);
                                            azioneUbicazione(item);
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                Utils.gestioneEccezioni(context, ex);
                            }
                        }
                    });
            }
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Redraws the current rows without replacing the adapter; because getView queries the database
     * for each row, this picks up new records. If no adapter is set yet, the resulting exception
     * is passed to gestioneEccezioni.
     */
    private void refreshList() {
        try {
            handler.post(new Runnable() {

                public void run() {
                    try {
                        final ListView lv = (ListView) ((Activity) context).findViewById(R.id.listview_giro);
                        CustomAdapterGiro adapter = (CustomAdapterGiro) lv.getAdapter();
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }

                }
            });
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    /**
     * Opens a two-choice dialog on the handler; the choice index picks the action in the order the
     * options are listed.
     */
    private void azioneUbicazione(final GeoLoggerGiroUbicazioni item) {
		handler.post(new Runnable() {
            public void run() {
                try {

            		String[] options = new String[] {
            				"Passaggio senza merce",
            				"Naviga verso..."
            		};

            		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            		builder.setTitle("Azioni");
            		builder.setItems(options, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				dialog.dismiss();

            				switch (which) {
            					case 0:
            						posta(item);
            					break;
            					case 1:
									// Coordinates are stored as "lat,lon": for example "45.1,9.2"
									// splits into "45.1" and "9.2".
									Utils.navigaVersoLatLon(context, item.coordinate.split(",")[0], item.coordinate.split(",")[1]);
            					break;
            				}
            			}
            		});

                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            		builder.setCancelable(true);
            		AlertDialog alert = builder.create();
            		alert.show();
                }
                catch (Exception ex) { Utils.gestioneEccezioni(context, ex); }
            }
        });
    }

    private void posta(final GeoLoggerGiroUbicazioni ubicazioni) {
        try {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);

            // One timestamp string is computed and used for both the document and the movement
            // record, so the two rows carry the same time.
            String dataora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
            // The document id is "NM" followed by the current time down to the millisecond, 15
            // digits in all.
            String id_ddt = "NM" + new SimpleDateFormat("yyMMddHHmmssSSS").format(System.currentTimeMillis());

            int id_giro = Utils.getIntPreference(context, "geologger_id_giro");
            dbh.inserisciGeoLoggerDDT(
                    id_ddt,
                    ubicazioni.esportazione_codice,
                    ubicazioni.esportazione_codice,
                    id_giro,
                    2,
                    Utils.getIdDispositivo(context),
                    Utils.getIntPreference(context, "geologger_id_operatore"),
                    Utils.getStringPreference(context, "geologger_id_veicolo"),
                    dataora,
                    dataora,
                    "",
                    "");

            dbh.inserisciGeoLoggerMovimenti(
                    "",
                    id_ddt,
                    ubicazioni.esportazione_codice,
                    2,
                    1,
                    dataora,
                    dataora);

            Utils.toastShort(context, handler, "Azione salvata");

            // Redraws the rows so the stop's movements, read again from the database in getView,
            // include the record just written.
            refreshList();

        } catch (Exception ex) { Utils.gestioneEccezioni(context, ex); }
    }

	/**
	 * Sets the selected stop, redraws so its name turns orange, and broadcasts the stop under the
	 * key "chiamata". Everything runs as one posted runnable, so the selection changes only when
	 * the handler runs it.
	 */
	private void selezionaUbicazione(final GeoLoggerGiroUbicazioni item) {
			handler.post(new Runnable() {
				public void run() {
        			try {

        			g_ubicazione_selezionata = item;
        			if (g_adapter != null) {
        				g_adapter.notifyDataSetChanged();
        			}

                	Bundle bundle = new Bundle();
                	bundle.putSerializable("chiamata", item);
					Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.new_chiamata", bundle);

        			} catch (Exception ex) {
        				Utils.gestioneEccezioni(context, ex);
        			}
				}
			});
    }

    /**
     * The scan runs inside a posted runnable. Each selezionaUbicazione call it makes posts another
     * runnable, and those run after the scan finishes, in order. If two stops are entered in one
     * pass, both are selected in turn and the last one stays selected.
     */
    protected void checkUbicazioniDistance() {
        handler.post(new Runnable() {
            public void run() {
                try {
                    ListView lv = (ListView) ((Activity)context).findViewById(R.id.listview_giro);
                    // Leaves without changes when the tab layout is not in the view tree.
                    if (lv == null) return;

                    // Provo a fare un controllo su tutte le ubicazioni della lista
                    // se sono abbastanza vicino, seleziono la chiamata in automatico

            		if (g_adapter == null) {
                	    return;
                	}

            		Location crLocation;

                    for (GeoLoggerGiroUbicazioni ubicazione : g_adapter.getItems()) {

                    	// Stops whose coordinates have no comma are skipped and get no distance
                    	// entry, so their rows show no distance.
                    	if (!ubicazione.coordinate.contains(",")) {
                    		continue;
                    	}

                        double u_lat = Double.parseDouble(ubicazione.coordinate.split(",")[0]);
                        double u_lon = Double.parseDouble(ubicazione.coordinate.split(",")[1]);
                        crLocation = new Location("EVO");
                        crLocation.setLatitude(u_lat);
                        crLocation.setLongitude(u_lon);
                        float distanceInMeters = crLocation.distanceTo(lastKnownLocationFix);

                        // imposto la distanza
                        ubicazioni_distance_km.put(ubicazione.id, distanceInMeters / (float) 1000);

                        // Exactly 1000 m falls into neither branch, because the else branch tests
                        // for strictly more than the radius, so membership in the set is left
                        // unchanged.
                        if (distanceInMeters < ubicazioni_km_raggio) {

                        	// Se sono entro 1 km dall'ubicazione...
                        	// Se l'ubicazione non e' presente in lista: la aggiungo
                            if (!ubicazioni_distance.contains(ubicazione.id)) {

                            	// Se l'ubicazione non e' selezionata...
                            	if (g_ubicazione_selezionata == null || ubicazione.id != g_ubicazione_selezionata.id) {

                            		// La seleziono
                            		selezionaUbicazione(ubicazione);
                            		ubicazioni_distance.add(Integer.valueOf(ubicazione.id));
                            	}
                            }

                        } else {

                        	//Se sono fuori da 1 km dall'ubicazione.. rimuovo l'ubicazione SE e' presente
                            if (distanceInMeters > ubicazioni_km_raggio) {

                            	// Rimuovo l'ubicazione solo se presente nella lista e se non e' quella selezionata
                                if (ubicazioni_distance.contains(ubicazione.id)) {

                                	// Se l'ubicazione non e' selezionata...
                                	if (g_ubicazione_selezionata == null || ubicazione.id != g_ubicazione_selezionata.id) {

                                		// La rimuovo dalla lista delle ubicazioni vicine
                                		ubicazioni_distance.remove(Integer.valueOf(ubicazione.id));
                                	}
                                }
                            }

                        }

                    }

                    // Redraws every row so the new distances and colours appear even when nothing
                    // was selected.
                    g_adapter.notifyDataSetChanged();
                }
                catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
                }
            }
        });
    }

    /**
     * Handler with no messages to handle, used only to post runnables. It is tied to the looper of
     * the thread that constructs the fragment.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Draws one row per stop: its number, name, address, code, distance and the day's documents
     * with their movements, queried from the database each time a row is drawn.
     */
    private class CustomAdapterGiro extends ArrayAdapter<GeoLoggerGiroUbicazioni> {

		Context context;
        int textViewResourceId;
		ArrayList<GeoLoggerGiroUbicazioni> l_array = new ArrayList<GeoLoggerGiroUbicazioni>();

        public CustomAdapterGiro(Context context, int textViewResourceId, ArrayList<GeoLoggerGiroUbicazioni> array) {
			super(context, textViewResourceId, array);

	        // l_array is the adapter's own copy and the list that getView and getItems read; the
	        // ArrayAdapter superclass keeps the list that was passed in.
	        l_array = (ArrayList<GeoLoggerGiroUbicazioni>) array.clone();
            this.textViewResourceId = textViewResourceId;
            this.context = context;
	    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            try {

                // Rows are recycled, so every field below is set again on each call, including
                // visibility and colours left over from an earlier stop.
                if (convertView == null) {

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(textViewResourceId, parent, false);
                }

                final GeoLoggerGiroUbicazioni item = l_array.get(position);

                TextView txt_index = (TextView) view.findViewById(R.id.txt_index);
                // Position is zero-based and padded to two digits: 0 shows "01", 11 shows "12".
                txt_index.setText(String.format("%02d", position + 1));

                TextView txt_1 = (TextView) view.findViewById(R.id.txt_1);
                txt_1.setText(item.ragione_sociale);

                TextView txt_2 = (TextView) view.findViewById(R.id.txt_2);
                txt_2.setText(item.indirizzo);

                TextView txt_3 = (TextView) view.findViewById(R.id.txt_3);
                txt_3.setText(item.esportazione_codice);

                TextView txt_4 = (TextView) view.findViewById(R.id.txt_4);

                if (ubicazioni_distance_km.containsKey(item.id)) {

                    txt_4.setVisibility(View.VISIBLE);
                    // Commas are replaced so locales that format decimals with a comma still show
                    // a dot, such as "0,85" becoming "0.85 km".
                    txt_4.setText(String.format("%.2f", ubicazioni_distance_km.get(item.id)).replace(",", ".") + " km");

                    // se la distanza e' inferiore al raggio
                    if (ubicazioni_distance_km.get(item.id) * 1000 < ubicazioni_km_raggio) {

                    	txt_4.setTextColor(context.getResources().getColor(R.color.arancione));
                    	txt_4.setTypeface(null, Typeface.BOLD);

                    } else {
                        txt_4.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
                        txt_4.setTypeface(null, Typeface.NORMAL);
                    }
                } else
                    txt_4.setVisibility(View.GONE);

                LinearLayout ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
                if (g_ubicazione_selezionata != null && item.id == g_ubicazione_selezionata.id) {
                    txt_1.setTextColor(context.getResources().getColor(R.color.arancione));
                } else {
                    txt_1.setTextColor(Color.BLACK);
                }

                //layout movimenti
                LinearLayout ll_movimenti = (LinearLayout) view.findViewById(R.id.ll_movimenti);
                // Cleared first because a recycled row still holds the movement views of the stop
                // it showed before.
                ll_movimenti.removeAllViews();

                Cursor cursor_ddt = databaseHelper.getGeoLoggerDDTGiornalieriByUbicazione(item.esportazione_codice);
                try {

                    // Each document adds a bold-italic title with its id, followed by one row for
                    // each of that stop's movements in that document.
                    while (cursor_ddt.moveToNext()) {

                        //titolo del ddt
                        String iddocumento = cursor_ddt.getString(0);
                        TextView tv = new TextView(context);
                        tv.setText(iddocumento);
                        tv.setTypeface(null, Typeface.BOLD_ITALIC);
                        tv.setTextSize(16);
                        tv.setTextColor(context.getResources().getColor(R.color.DarkGrey));
                        ll_movimenti.addView(tv);

                        //inserisco i movimenti associati ddt + ubicazione
						Cursor cursor_mov = databaseHelper.getGeoLoggerMovimentiByDDTeUbicazione(iddocumento, item.esportazione_codice);
						try {
							while (cursor_mov.moveToNext()) {

								// Inflated with no parent, then added to ll_movimenti by hand.
								View view_mov = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.movimenti_item, null);

								ll_movimenti.addView(view_mov);

								String codice = cursor_mov.getString(cursor_mov.getColumnIndex("CODICE"));

								TextView txt_codice = (TextView) view_mov.findViewById(R.id.txt_codice);
								// An empty code is shown as "NO BARCODE".
								if (codice.equals("")) codice = "NO BARCODE";
								txt_codice.setText(codice);

								TextView txt_movimento = (TextView) view_mov.findViewById(R.id.txt_movimento);

								int verso = cursor_mov.getInt(cursor_mov.getColumnIndex("VERSO"));
								int tipo = cursor_mov.getInt(cursor_mov.getColumnIndex("TIPO"));
								String dataora = cursor_mov.getString(cursor_mov.getColumnIndex("DATAORA"));

								// An empty DATAORA marks a pending movement: VERSO 0 shows as to
								// pick up and VERSO 1 as to deliver, both in orange. Other VERSO
								// values keep the layout's default text.
								if (dataora.equals("")) {
									switch (verso) {
										case 0:
											txt_movimento.setText("DA RITIRARE");
											txt_movimento.setTextColor(context.getResources().getColor(R.color.arancione));
											txt_codice.setTextColor(context.getResources().getColor(R.color.arancione));
											break;
										case 1:
											txt_movimento.setText("DA CONSEGNARE");
											txt_movimento.setTextColor(context.getResources().getColor(R.color.arancione));
											txt_codice.setTextColor(context.getResources().getColor(R.color.arancione));
											break;
									}
								}
								else {
									// Keeps the part after the space: a "yyyy-MM-dd HH:mm:ss"
									// value shows only "HH:mm:ss".
									String ora = dataora.split(" ")[1];
									switch (verso) {
										case 0:
											txt_movimento.setText("RITIRATO - " + ora);
											txt_movimento.setTextColor(context.getResources().getColor(R.color.verde_1));
											txt_codice.setTextColor(context.getResources().getColor(R.color.verde_1));
											break;
										case 1:
											// Done deliveries split on TIPO: 0 and 1 show as
											// delivered in dark blue, 2 shows as no goods in dark
											// purple.
											switch (tipo) {
												case 0:
												case 1:
													txt_movimento.setText("CONSEGN. - " + ora);
													txt_movimento.setTextColor(context.getResources().getColor(R.color.blu_scuro));
													txt_codice.setTextColor(context.getResources().getColor(R.color.blu_scuro));
													break;
												case 2:
													txt_movimento.setText("NO MERCE - " + ora);
													txt_movimento.setTextColor(context.getResources().getColor(R.color.viola_scuro));
													txt_codice.setTextColor(context.getResources().getColor(R.color.viola_scuro));
													break;
											}
											break;
									}
								}
							}
						}
						finally {
							// Both cursors are closed in finally blocks, so they are released even
							// when drawing a row throws.
							cursor_mov.close();
                        }
                    }
                }
                finally  {
                    cursor_ddt.close();
                }

            }
            catch (Exception ex) {
            	Utils.gestioneEccezioni(context, ex);
            }

            return view;
        }

		/**
		 * Returns the adapter's own copy of the stops, which the distance check iterates.
		 */
		public ArrayList<GeoLoggerGiroUbicazioni> getItems() {
			return this.l_array;
		}
	}

}
