/*
 * Records a fuel delivery from a tank vehicle to a recipient vehicle and sends it to a web
 * service. The tank is restored from preferences or picked, and the recipient comes from the
 * "item" request extra or is picked by QR code, NFC tag or manual search. Every pick goes through
 * selezioneMulti, which sets g_tipo_selezione and g_filtro. ricercaVeicolo then queries
 * VEICOLI_GET_FILTRO on a background thread, and selezionaDispositivo stores the match into the
 * tank or recipient fields according to that mode. The confirm button becomes active once both ids
 * are above zero. inviaRifornimento checks the readings, may ask to force the entry, posts
 * RIFORNIMENTO_NEW and closes with RESULT_OK on success.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torrilia.type.WebServiceResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The NFC broadcast receiver is registered in onCreate and unregistered in onDestroy. Views and
 * dialogs are touched only inside runnables posted to handler, which lets the background threads
 * below update the screen.
 */
public class GestioneRifornimentiConsegna extends Activity {
	LocationActionBar	locationActionBar;
	NfcReader			nfcReader;
	Context				context;
	/**
	 * Kept in a field so the broadcast receiver can close the NFC prompt opened by letturaNFC once
	 * a tag is read.
	 */
	AlertDialog			nfc_dialog;
	
	TextView			txt_cisterna;
	TextView			txt_destinatario;
	TextView			txt_km_ore;
	EditText			txt_litri_iniziali;
	EditText			txt_litri_finali;
	EditText			txt_litri_erogati;
	EditText			txt_ore_totali;
	EditText			txt_km_totali;
	EditText			txt_note;
	Button				btn_conferma;
	LinearLayout		ll_cisterna;
	LinearLayout		ll_destinatario;
	
	/**
	 * Stays null when the activity is opened without an "item" extra.
	 */
	JSONObject			item_richiesta			= null;
    /**
     * A nonzero value fixes the recipient: clicks on ll_destinatario are then ignored. It is sent
     * as p_id_carburante_richieste, and as 0 when there is no request.
     */
    int					destinatario_id_richiesta=0;
	/**
	 * A value above zero means a recipient is chosen. Together with cisterna_id_macchina_cliente
	 * it decides whether the confirm button is enabled.
	 */
	int					destinatario_id_macchina_cliente = 0;
	/**
	 * Only the request extra sets this, so a recipient found by search is sent with operator 0.
	 */
	int					destinatario_id_operatore 		= 0;
    String  			destinatario_descrizione = "";

	/**
	 * These are the two selection modes. g_tipo_selezione is read again when a search result
	 * arrives, not when the search starts, so the result goes to whichever mode is current at that
	 * moment.
	 */
	final int 		SELEZIONE_CISTERNA		= 0;
	final int 		SELEZIONE_DESTINATARIO	= 1;
	int				g_tipo_selezione    	= 0;
	/**
	 * This is the search text sent as p_filtro. It is filled by the QR result, the NFC broadcast
	 * or the manual dialog, and each selezioneMulti call clears it.
	 */
	String			g_filtro 				= "";
	/**
	 * This request code is passed to the QR reader and matched in onActivityResult.
	 */
	final int		REQUEST_QR				= 1;

	/**
	 * The handler is created together with the activity, so posted runnables run on the UI thread.
	 * handleMessage is empty because the code here only calls post on it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * For each tag broadcast, the "result" extra becomes the filter. The reader is stopped and the
	 * prompt closed before the search runs, and the search uses the current g_tipo_selezione.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("it.torrilia.NFC_READED")) {
				g_filtro = intent.getStringExtra("result");

				if (nfcReader != null) nfcReader.stopNfc();
				if (nfc_dialog != null && nfc_dialog.isShowing()) nfc_dialog.dismiss();

                ricercaVeicolo();
            }
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
            context = this;
            setTheme(Global.THEME);
			setContentView(R.layout.activity_gestione_rifornimenti_consegna);
			
            // The location tracker started here supplies the optional coordinates in
            // inviaRifornimento and is stopped in onDestroy.
            locationActionBar = new LocationActionBar(context, "Rifornimento");
            nfcReader = new NfcReader(context);

			// After this registration, NFC results arrive as broadcasts with this action and not
			// as a return value of startNfc.
			registerReceiver(receiver, new IntentFilter("it.torrilia.NFC_READED"));

			txt_litri_iniziali 	    = (EditText)findViewById(R.id.txt_litri_iniziali);
            txt_litri_finali		= (EditText)findViewById(R.id.txt_litri_finali);
            txt_litri_erogati		= (EditText)findViewById(R.id.txt_litri_erogati);

            txt_ore_totali			= (EditText)findViewById(R.id.txt_ore_totali);
            txt_km_totali			= (EditText)findViewById(R.id.txt_km_totali);
            txt_note		        = (EditText)findViewById(R.id.txt_note);

			txt_cisterna			= (TextView)findViewById(R.id.txt_cisterna);
			txt_destinatario		= (TextView)findViewById(R.id.txt_destinatario);
            txt_km_ore              = (TextView)findViewById(R.id.txt_km_ore);

			ll_cisterna	    		= (LinearLayout)findViewById(R.id.ll_cisterna);
            ll_cisterna.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    selezioneMulti(SELEZIONE_CISTERNA);
				}
			});

			ll_destinatario	    	= (LinearLayout)findViewById(R.id.ll_destinatario);
            ll_destinatario.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    // A recipient taken from a request cannot be replaced here.
                    if (destinatario_id_richiesta == 0) selezioneMulti(SELEZIONE_DESTINATARIO);
				}
			});

            btn_conferma 			= (Button)findViewById(R.id.btn_conferma);
            btn_conferma.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing false makes the km and hours plausibility checks run before anything
                    // is sent.
                    inviaRifornimento(false);
                }
            });

            txt_litri_iniziali.requestFocus();
            // Both calls only attach text watchers, so they must run once, after the views are
            // bound and before the user types.
            calcoloLitriErogati();
            verificaKmOre();

            // The extra is a JSON string. The opt getters give 0 or "" for missing keys. For
            // example, without "richiesta_id_macchina_cliente" the label asks for a recipient
            // while the click stays disabled. item_destinatario remains null in this path, so no
            // km or hours checks apply.
            if (getIntent().hasExtra("item")) {
                item_richiesta                  = new JSONObject(getIntent().getStringExtra("item"));
                destinatario_id_richiesta       = item_richiesta.optInt("id");
                destinatario_id_macchina_cliente= item_richiesta.optInt("richiesta_id_macchina_cliente");
                destinatario_descrizione        = item_richiesta.optString("veicolo");
                destinatario_id_operatore       = item_richiesta.optInt("id_operatore");
            }

            // The recipient label is set first because loadCisterna may open the tank selection
            // dialog right away.
            updateDestinatario();
            loadCisterna();
		} catch (Exception e) {
			// Any failure here, such as a malformed "item" JSON, leaves the screen with only the
			// steps done before it.
			Utils.gestioneEccezioni(context, e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        locationActionBar.stop();
        // unregisterReceiver throws when the receiver was never registered, for example when
        // onCreate failed early, so the call is wrapped.
        try { if (receiver != null) unregisterReceiver(receiver); } catch (Exception e) { Utils.gestioneEccezioni(context, e);  }
    }

	@Override
	public void onBackPressed() {
		try {
            // Back does not close directly. Only "Esci" finishes the activity, and "Annulla" or a
            // tap outside keeps the form and its entries.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Attenzione");
            builder.setMessage("Vuoi uscire dal modulo?");
            builder.setCancelable(true);
            builder.setPositiveButton("Esci", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int id_btn) {
                    finish();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id_btn) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {

        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This handles the scan started by letturaQrCode. A cancelled scan does nothing, and a
        // null intent or missing "SCAN_RESULT" throws inside the try and is ignored. The trimmed
        // text is searched in the mode chosen before the scan.
        if (requestCode == REQUEST_QR) {
            if (resultCode == RESULT_OK) {
                try {
                    g_filtro = data.getStringExtra("SCAN_RESULT").trim();
                    ricercaVeicolo();
                } catch (Exception e) { }
            }
        }

    }

    /**
     * The update is posted, so any thread may call it. With an id above zero the description shows
     * in grey, otherwise a red prompt shows, and the confirm button state is then recomputed.
     */
    private void updateDestinatario() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destinatario_id_macchina_cliente > 0) {
                    txt_destinatario.setText(destinatario_descrizione);
                    txt_destinatario.setTextColor(getResources().getColor(R.color.grigio_scuro));
                } else {
                    txt_destinatario.setText("Selezionare destinatario...");
                    txt_destinatario.setTextColor(getResources().getColor(R.color.rosso_scuro));
                }
                enableConferma();
            }
        });
    }

    /**
     * This mirrors updateDestinatario for the tank: grey description when the id is above zero,
     * red prompt otherwise, then the confirm state is recomputed.
     */
    private void updateCisterna() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cisterna_id_macchina_cliente > 0) {
                    txt_cisterna.setText(cisterna_descrizione);
                    txt_cisterna.setTextColor(getResources().getColor(R.color.grigio_scuro));
                } else {
                    txt_cisterna.setText("Selezionare cisterna...");
                    txt_cisterna.setTextColor(getResources().getColor(R.color.rosso_scuro));
                }
                enableConferma();
            }
        });
    }

    // The last selected tank is kept in the preferences
    private void loadCisterna() {
        cisterna_id_macchina_cliente = Utils.getIntPreference(context, "cisterna_id_macchina_cliente");
        cisterna_descrizione = Utils.getStringPreference(context, "cisterna_descrizione");

        if (cisterna_id_macchina_cliente > 0) {
            updateCisterna();
        } else {
            // With no stored tank above zero, the user is asked to pick one as soon as the screen
            // opens.
            selezioneMulti(SELEZIONE_CISTERNA);
        }
    }

	/**
	 * The mode and empty filter are set before posting, so the manual search dialog opens blank.
	 * The item order must match the switch below: index 0 is QR, 1 is NFC and 2 is manual search.
	 */
	private void selezioneMulti(int tipo_selezione) {
		g_tipo_selezione = tipo_selezione;
		g_filtro = "";

		handler.post(new Runnable() {
			@Override
			public void run() {
				String[] 		items_dialog =  { "QR CODE","NFC","RICERCA MANUALE" };
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
				switch (g_tipo_selezione) {
					case SELEZIONE_CISTERNA:
						builder.setTitle("SELEZIONA CISTERNA");
						break;

					case SELEZIONE_DESTINATARIO:
						builder.setTitle("SELEZIONA DESTINATARIO");
						break;
				}
				builder.setItems(items_dialog, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id_btn) {
						dialog.dismiss();

						switch (id_btn) {
							case 0:
								letturaQrCode();
								break;

							case 1:
								letturaNFC();
								break;

							case 2:
								richiestaRicercaVeicolo();
								break;
						}
					}
				});
				builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				android.app.AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private void letturaNFC() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The reader starts before the prompt appears. The prompt cannot be cancelled, so
				// it closes either through Annulla, which stops the reader, or through the
				// receiver when a tag arrives.
				if (nfcReader != null) nfcReader.startNfc();

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("NFC");
				builder.setMessage("Avvicina ora il TAG al lettore NFC del telefono");
				builder.setCancelable(false);
				builder.setNegativeButton("Annulla",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								if (nfcReader != null) nfcReader.stopNfc();
								dialog.dismiss();
							}
						});

				nfc_dialog = builder.create();
				nfc_dialog.show();
			}
		});
	}

	private void letturaQrCode() {
        // The scan result comes back in onActivityResult under REQUEST_QR.
        Utils.startQrCodeReaderSingle(context, REQUEST_QR);
	}

	/**
	 * The shared vehicle search layout is reused with its zone controls hidden. The filter field
	 * is prefilled with g_filtro, which is empty after selezioneMulti, and "Ricerca" stores the
	 * typed text before searching.
	 */
	private void richiestaRicercaVeicolo() {
		handler.post(new Runnable() {
			@Override
			public void run() {
                try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					switch (g_tipo_selezione) {
						case SELEZIONE_CISTERNA:
							builder.setTitle("Ricerca CISTERNA");
							break;

						case SELEZIONE_DESTINATARIO:
							builder.setTitle("Ricerca DESTINATARIO");
							break;
					}

					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.gestione_veicoli_ricerca, null);

                    CheckBox 	check_zona 				= (CheckBox)view.findViewById(R.id.check_zona);
                    TextView    txt_filtro_zona			= (TextView)view.findViewById(R.id.txt_filtro_zona);
                    final EditText		txt_filtro			= (EditText)view.findViewById(R.id.txt_filtro);

                    check_zona.setVisibility(View.GONE);
                    txt_filtro_zona.setVisibility(View.GONE);

                    txt_filtro.setHint("Filtro ricerca...");
					txt_filtro.setText(g_filtro);

					builder.setView(view);
					builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int id_btn) {
							dialog.dismiss();
						}
					});

					builder.setPositiveButton("Ricerca", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int id_btn) {
							dialog.dismiss();
							g_filtro = txt_filtro.getText().toString();
							ricercaVeicolo();
						}
					});

					builder.setCancelable(false);
					android.app.AlertDialog alert = builder.create();
					alert.show();
					// The soft input mode is set after show, so the keyboard opens together with
					// the dialog.
					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } catch (Exception e) {

                }
			}
		});
	}

	/**
	 * The network call runs off the UI thread, and the progress dialog is shown and closed through
	 * posted runnables. Zero matches shows an alert, one match is selected directly, and several
	 * open a list. A response with neither "error" nor "dispositivi" only closes the progress
	 * dialog.
	 */
	private void ricercaVeicolo() {
		new Thread("") {
			ProgressDialog progress;

			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Caricamento...");
					}
				});

				try {
					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("p_filtro", g_filtro);
					// Sent as the text "true" in tank mode and "false" in recipient mode.
					parameters.put("p_cisterna", String.valueOf(g_tipo_selezione == SELEZIONE_CISTERNA));

					EvoWebService webservice = new EvoWebService(context);
					WebServiceResponse response = webservice.CALL_WS_JSON("VEICOLI_GET_FILTRO", parameters);

					// response.error marks a failed call whose text is in response.response. A
					// successful call can still carry an "error" key in its JSON.
					if (response.error) {
						Utils.genericAlert(context, handler, "Errore", response.response);
					} else {
						if (response.json.has("error")) {
							Utils.genericAlert(context, handler, "Errore", response.json.getString("error"));
						} else {
							if (response.json.has("dispositivi")) {
								final JSONArray dispositivi = response.json.getJSONArray("dispositivi");

								if (dispositivi.length() == 0) {
									Utils.genericAlert(context, handler,
											"Nessun risultato",
											"Non è stato trovato nessun veicolo corrispondente alla ricerca");
								} else if (dispositivi.length() == 1) {
									selezionaDispositivo(dispositivi.getJSONObject(0));
								} else {
									selezionaMultiDispositivo(dispositivi);
								}
							}
						}
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
					Utils.genericAlert(context, handler, "Errore", e.toString());
				}

				// This runnable is posted after the one that shows the dialog, on the same
				// handler, so the show runs first and progress is set by the time cancel runs.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress.cancel();
					}
				});
			}
		}.start();
	}

	/**
	 * The labels keep the array order, so the clicked index id_btn selects the same JSON object. A
	 * missing "desc_dispositivo" throws, and the exception is swallowed, so no list appears.
	 */
	private void selezionaMultiDispositivo(final JSONArray dispositivi) {
		handler.post(new Runnable() {
			@Override
			public void run() {
                try {
					ArrayList<String> array_dispositivi = new ArrayList<String>();

					for (int i = 0; i < dispositivi.length(); i++) {
						JSONObject item = dispositivi.getJSONObject(i);
						array_dispositivi.add(item.getString("desc_dispositivo"));
					}

					final String[] items_testual = new String[array_dispositivi.size()];
					array_dispositivi.toArray(items_testual);

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(true);
					builder.setTitle("Ricerca veicolo");
					builder.setItems(items_testual, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int id_btn) {
							dialog.dismiss();
							try {
								selezionaDispositivo(dispositivi.getJSONObject(id_btn));
							} catch (Exception e) {
								Utils.gestioneEccezioni(context, e);
							}
						}
					});
					builder.setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					android.app.AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * This runs on the UI thread and branches on the mode current when it runs. A chosen tank is
	 * saved to preferences so loadCisterna restores it next time. A chosen recipient becomes
	 * item_destinatario, which the km and hours checks compare against.
	 */
	private void selezionaDispositivo(final JSONObject item) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					switch (g_tipo_selezione) {
						case SELEZIONE_CISTERNA:
                            item_cisterna = item;
                            // getInt throws for a missing key, and the catch below then reports
                            // it. In that case item_cisterna may already be replaced while the id
                            // and description are not.
                            cisterna_id_macchina_cliente = item.getInt("id_macchina_cliente");
                            cisterna_descrizione = item.getString("desc_dispositivo");

                            Utils.putIntPreference(context, "cisterna_id_macchina_cliente", cisterna_id_macchina_cliente);
                            Utils.putStringPreference(context, "cisterna_descrizione", cisterna_descrizione);

                            Utils.toastShort(context, handler, "Cisterna selezionata: " + cisterna_descrizione);
                            updateCisterna();
							break;

						case SELEZIONE_DESTINATARIO:
                            item_destinatario = item;
                            destinatario_id_macchina_cliente = item.getInt("id_macchina_cliente");
                            destinatario_descrizione = item.getString("desc_dispositivo");

                            // This shows the recipient's previous readings. For example, km 15000
                            // with ore 0 shows "15000 km", and both at 0 shows "Nessuna lettura".
                            if (item.optInt("km") > 0 && item.optInt("ore") > 0) {
                                txt_km_ore.setText(String.valueOf(item.optInt("km")) + " km / " + String.valueOf(item.optInt("ore")) + " ore");
                            } else if (item.optInt("km") > 0) {
                                txt_km_ore.setText(String.valueOf(item.optInt("km")) + " km");
                            } else if (item.optInt("ore") > 0) {
                                txt_km_ore.setText(String.valueOf(item.optInt("ore")) + " ore");
                            } else {
                                txt_km_ore.setText("Nessuna lettura");
                            }

                            Utils.toastShort(context, handler, "Destinatario selezionato: " + destinatario_descrizione);
                            updateDestinatario();
							break;
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			}
		});

	}

	private void enableConferma() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A confirm needs both a tank and a recipient with ids above zero. Either id at 0
				// disables the button.
				if (cisterna_id_macchina_cliente > 0 && destinatario_id_macchina_cliente > 0) {
					btn_conferma.setEnabled(true);
				} else {
					btn_conferma.setEnabled(false);
				}
			}
		});
	}

    /**
     * This is null until a recipient is picked by search. While it is null, both the colouring and
     * the pre-send checks are skipped.
     */
    JSONObject          item_destinatario;

    /**
     * Colours the km and hours fields live. A field turns red when the entry is below the
     * recipient's previous reading or more than 2000 above it. For example, with a previous 15000
     * km, 14900 and 17500 are red and 16000 is green. Text that is not a whole number and
     * recipients without a previous reading stay green.
     */
    private void verificaKmOre() {
        txt_km_totali.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                boolean valido = true;

                if (item_destinatario != null && item_destinatario.optInt("km") > 0) {
                    int     primo_km    = item_destinatario.optInt("km");
                    String  secondo_km  = s.toString();

                    // The colour is recomputed only when this field's text changes. Picking
                    // another recipient after typing leaves the old colour until the field is
                    // edited.
                    if (Utils.isInteger(secondo_km)) {
                        int     secondo_km_int  = Integer.parseInt(secondo_km);

                        if (secondo_km_int >= primo_km) {
                            if (secondo_km_int - primo_km > 2000) {
                                valido = false;
                            }
                        } else {
                            valido = false;
                        }
                    }
                }

                if (valido) {
                    txt_km_totali.setTextColor(getResources().getColor(R.color.verde_scuro));
                } else {
                    txt_km_totali.setTextColor(getResources().getColor(R.color.rosso_scuro));
                }
            }
        });

        txt_ore_totali.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                boolean valido = true;

                // The hours field uses the same rule and the same 2000 limit against the "ore"
                // reading. The local names are reused from the km watcher.
                if (item_destinatario != null && item_destinatario.optInt("ore") > 0) {
                    int     primo_km    = item_destinatario.optInt("ore");
                    String  secondo_km  = s.toString();

                    if (Utils.isInteger(secondo_km)) {
                        int     secondo_km_int  = Integer.parseInt(secondo_km);

                        if (secondo_km_int >= primo_km) {
                            if (secondo_km_int - primo_km > 2000) {
                                valido = false;
                            }
                        } else {
                            valido = false;
                        }
                    }
                }

                if (valido) {
                    txt_ore_totali.setTextColor(getResources().getColor(R.color.verde_scuro));
                } else {
                    txt_ore_totali.setTextColor(getResources().getColor(R.color.rosso_scuro));
                }
            }
        });
    }

	/**
	 * One watcher serves both litre fields. Whenever either changes and both are non-empty, it
	 * writes final minus initial, and text that is not a number counts as 0. For example, 1200.5
	 * and 1350 give "149.50". Clearing one field leaves the last computed total in place.
	 */
	private void calcoloLitriErogati() {
		try {
			TextWatcher tw = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String testo1 = txt_litri_iniziali.getText().toString();
					String testo2 = txt_litri_finali.getText().toString();

					if (!testo1.equals("") && !testo2.equals("")) {
						double valore1 = 0;
						double valore2 = 0;

						if (Utils.isDouble(testo1)) {
							valore1 = Double.parseDouble(testo1);
						}
						if (Utils.isDouble(testo2)) {
							valore2 = Double.parseDouble(testo2);
						}

						double tot = valore2 - valore1;
						// String.format uses the default locale, which may write "149,50". The
						// replace turns that into "149.50", so the text is accepted again as a
						// double and the value sent to the server has a dot.
						txt_litri_erogati.setText(String.format("%.2f", tot).replace(",", "."));
					}
				}
			};

			txt_litri_iniziali.addTextChangedListener(tw);
			txt_litri_finali.addTextChangedListener(tw);

			// Writing the total above fires this watcher too. A non-number, zero or negative total
			// such as final 900 against initial 1000 shows red, and a positive total shows green.
			txt_litri_erogati.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String testo = s.toString();

					// Because of short-circuiting, parseDouble only runs on text that
					// Utils.isDouble accepted.
					if (!Utils.isDouble(testo) || Double.parseDouble(testo) <= 0) {
						txt_litri_erogati.setTextColor(getResources().getColor(R.color.rosso_scuro));
					} else {
						txt_litri_erogati.setTextColor(getResources().getColor(R.color.verde_scuro));
					}
				}
			});
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	private void inviaRifornimento(final boolean forza_inserimento) {
		// Only the dispensed litres are required. The initial and final litres, readings and note
		// are sent as typed, empty text included.
		final String sorgente_litri_erogati = txt_litri_erogati.getText().toString();

		if (!Utils.isDouble(sorgente_litri_erogati)) {
			Utils.genericAlert(context, handler, "ATTENZIONE", "Il campo litri totali erogati deve essere compilato");
			return;
		}

		final String sorgente_litri_iniziali	= txt_litri_iniziali.getText().toString();
		final String sorgente_litri_finali		= txt_litri_finali.getText().toString();
        final String destinatario_ore_totali    = txt_ore_totali.getText().toString();
        final String destinatario_km_totali     = txt_km_totali.getText().toString();

		final String rifornimento_note		    = txt_note.getText().toString();

        // A forced call skips these checks entirely.
        if (!forza_inserimento) {
            int customDialog = 0;
            int dialog_km = 0;
            int dialog_ore = 0;

            // A check runs only when the typed value is a whole number and the recipient has a
            // previous reading above zero. dialog_km and dialog_ore are 0 when the reading is fine,
            // 1 when it is lower than the previous one and 2 when it is more than 2000 above it.
            if (Utils.isInteger(destinatario_km_totali) && item_destinatario != null && item_destinatario.optInt("km") > 0) {
                int primo_km = item_destinatario.optInt("km");
                int secondo_km = Integer.parseInt(destinatario_km_totali);

                if (secondo_km < primo_km) {
                    dialog_km = 1;
                } else {
                    if (secondo_km - primo_km > 2000) {
                        dialog_km = 2;
                    }
                }
            }

            if (Utils.isInteger(destinatario_ore_totali) && item_destinatario != null && item_destinatario.optInt("ore") > 0) {
                int primo_ore = item_destinatario.optInt("ore");
                int secondo_ore = Integer.parseInt(destinatario_ore_totali);

                if (secondo_ore < primo_ore) {
                    dialog_ore = 1;
                } else {
                    if (secondo_ore - primo_ore > 2000) {
                        dialog_ore = 2;
                    }
                }
            }

            // Any nonzero sum means at least one reading is suspicious. For example, km 14900
            // against 15000 gives dialog_km 1 and hours 3500 against 1000 gives dialog_ore 2, so
            // both lines appear in the message.
            customDialog = dialog_km + dialog_ore;

            if (customDialog > 0) {
                String testo = "";

                switch (dialog_km) {
                    case 1:
                        testo = "La lettura dei km è inferiore al valore precedente (" + destinatario_km_totali + " < " + String.valueOf(item_destinatario.optInt("km")) + ").\n";
                        break;

                    case 2:
                        testo = "La differenza tra la lettura dei km e il valore precedente è maggiore di 2000 km (" + destinatario_km_totali + " | " + String.valueOf(item_destinatario.optInt("km")) + ").\n";
                        break;
                }

                switch (dialog_ore) {
                    case 1:
                        testo += "La lettura delle ore è inferiore al valore precedente (" + destinatario_ore_totali + " < " + String.valueOf(item_destinatario.optInt("ore")) + ").\n";
                        break;

                    case 2:
                        testo += "La differenza tra la lettura delle ore e il valore precedente è maggiore di 2000 km (" + destinatario_ore_totali + " | " + String.valueOf(item_destinatario.optInt("ore")) + ").\n";
                        break;
                }

                // Choosing "Forza inserimento" calls this method again with true, which skips the
                // checks and sends p_forza_inserimento as true. The return below keeps this call
                // from sending anything.
                Utils.genericQuest(context, handler, "Attenzione!", testo, "Forza inserimento", "Annulla", new Runnable() {
                    @Override
                    public void run() {
                        inviaRifornimento(true);
                    }
                }, new Runnable() {
                    @Override
                    public void run() { }
                });

                return;
            }
        }

        // The field texts were captured as finals before this thread starts, so later edits do not
        // change what is sent.
        new Thread("inviaRifornimento") {
			ProgressDialog progress;
			WebServiceResponse response;

			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(context, "", "Richiesta in corso...");
					}
				});

				try {
					HashMap<String, String> parameters = new HashMap<String, String>();
                    // Ids still at 0 are sent as "0". The button is enabled only when both machine
                    // ids are above zero.
                    parameters.put("p_sorgente_id_macchina_cliente",String.valueOf(cisterna_id_macchina_cliente));
                    parameters.put("p_sorgente_id_operatore",       String.valueOf(Utils.getIdOperatore(context)));
					parameters.put("p_sorgente_litri_iniziali", 	sorgente_litri_iniziali);
					parameters.put("p_sorgente_litri_finali", 	    sorgente_litri_finali);
                    parameters.put("p_sorgente_litri_erogati", 	    sorgente_litri_erogati);
					parameters.put("p_destinatario_id_macchina_cliente", 	String.valueOf(destinatario_id_macchina_cliente));
                    parameters.put("p_destinatario_id_operatore", 	        String.valueOf(destinatario_id_operatore));
                    parameters.put("p_destinatario_ore_totali", 	        destinatario_ore_totali);
					parameters.put("p_destinatario_km_totali", 	            destinatario_km_totali);
                    // This is a device-local timestamp in day/month/year order, taken at send
                    // time.
                    parameters.put("p_rifornimento_dataora",                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(System.currentTimeMillis()));
                    parameters.put("p_rifornimento_note", 	                rifornimento_note);
                    parameters.put("p_id_carburante_richieste", 	        String.valueOf(destinatario_id_richiesta));
					parameters.put("p_forza_inserimento", 	                String.valueOf(forza_inserimento));

                    // Coordinates are added only when a location is available, so the request may
                    // carry no position keys at all.
                    Location location = locationActionBar.getLocation();

                    if (location != null) {
                        parameters.put("p_rifornimento_latitudine",         String.valueOf(Utils.round5Decimals(location.getLatitude())));
                        parameters.put("p_rifornimento_longitudine",        String.valueOf(Utils.round5Decimals(location.getLongitude())));
                    }

                    EvoWebService webservice = new EvoWebService(context);
					response = webservice.CALL_WS_JSON("RIFORNIMENTO_NEW", parameters);

					if (response.error) {
						Utils.genericAlert(context, handler, "Errore", response.response);
					} else {
                        // A non-empty "error" in the reply is shown with the option to force the
                        // entry, which resends with p_forza_inserimento true. An empty or missing
                        // "error" counts as success.
                        if (!response.json.optString("error").equalsIgnoreCase("")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setTitle("ERRORE");
                                        builder.setMessage(response.json.optString("error"));
                                        builder.setCancelable(false);
                                        builder.setPositiveButton("Forza inserimento", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, final int id_btn) {
                                                dialog.dismiss();

                                                inviaRifornimento(true);
                                            }
                                        });
                                        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, final int id_btn) {
                                                dialog.dismiss();
                                            }
                                        });

                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        } else {
                            Utils.toastShort(context, handler, "Richiesta effettuata con successo");
                            // RESULT_OK tells the caller that the delivery was stored before the
                            // activity closes.
                            setResult(RESULT_OK);
                            finish();
                        }
					}
				} catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }

				// This closes the progress dialog after every outcome, including the exception
				// path.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress.cancel();
					}
				});
			}
		}.start();
	}

    /**
     * The tank fields start empty. loadCisterna fills the id and description from preferences,
     * while item_cisterna is set only when a tank is picked by search.
     */
    JSONObject          item_cisterna;
    int					cisterna_id_macchina_cliente		    = 0;
    String              cisterna_descrizione                    = "";
}
