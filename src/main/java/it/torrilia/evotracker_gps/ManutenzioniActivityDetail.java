/*
 * Shows the maintenance items of one call, received as the "chiamata" intent extra, in a ListView
 * and offers dialogs of actions for the whole call, for one item or for the checked items. Lists
 * are loaded on worker threads through Manutenzioni.getArticoliChiamata, from the web service or,
 * when the "offline_mode" extra is set, from the local database, and most actions reload through
 * getArticoliChiamata when they finish. A receiver registered in onCreate brings GPS fixes,
 * scanner and NFC reads and reload requests, and the main-looper handler shows or hides the bar of
 * selection actions. A photo works in two steps: its path is saved in lastPhotoPath before the
 * camera starts, and onActivityResult compresses and queues the image.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.ArrayUtils;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.WebServiceResponse;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class ManutenzioniActivityDetail extends AppCompatActivity {

	/**
	 * Set to this activity at the start of onCreate; worker threads cast it back to Activity to
	 * reach runOnUiThread.
	 */
	private Context context;
	/**
	 * Client for the time and status web calls; in offline mode the string returned by
	 * MANUTENZIONI_SET_ORARIO is stored in the offline queue instead of being acted on here.
	 */
	private EvoWebService ws;

	/**
	 * Bar of actions for checked items; the CHECK_CONVALIDA handler message makes it visible only
	 * while at least one item is checked.
	 */
	private LinearLayout ll_azioni_selezionati;
	/**
	 * Disabled in onCreate and enabled by getArticoliChiamata once a list has loaded, so no action
	 * menu opens before g_adapter exists.
	 */
	private Button btn_azioni;
	private Button btn_ricerca;

    /**
     * Started in onResume and stopped in onPause; NFC reads reach this screen as the NFC_READED
     * broadcast handled by the receiver.
     */
    NfcReader nfcReader;

	/**
	 * CHECK_CONVALIDA is a handler message code (msg.what); RESULT_FINE_LAVORO_FIRMA, the
	 * RESULT_REPORT_* and REQUEST_FOTO_* values are request codes matched in onActivityResult.
	 */
	private static final int RESULT_FINE_LAVORO_FIRMA = 2;
	private static final int CHECK_CONVALIDA = 5;
	/**
	 * Item id of the only options-menu entry, checked in onOptionsItemSelected.
	 */
	private static final int MENU_TX = 0;
	private static final int RESULT_REPORT_FIRMA = 8;
	private static final int RESULT_REPORT_VIEW = 7;
	private static final int REQUEST_FOTO_CHIAMATA = 5;
	private static final int REQUEST_FOTO_UBICAZIONE = 4;
	private static final int REQUEST_FOTO_ARTICOLO = 6;
	private static final int REQUEST_FOTO_ARTICOLO_UBICATO = 9;

	/**
	 * Latest fix from the GPS broadcast; stays null until the first one arrives, and readers then
	 * fall back to zero coordinates or a synthetic Location.
	 */
	private Location lastKnownLocationFix;
	/**
	 * Comes with each GPS broadcast and is passed unchanged to Utils.saveTrack by tracker.
	 */
	private int time_invalid = 0;

	/**
	 * Event type given to tracker for every photo that is tracked.
	 */
	public final int evento_foto = 10;

	private LocationActionBar locationActionBar;
	/**
	 * Read once in onCreate; chooses between local database and web service in nearly every action
	 * and also changes which menu entries are offered.
	 */
	private boolean OFFLINE_MODE = false;

	/**
	 * ID of the item whose details or actions were last opened; starts at 0. It restores the list
	 * position and, with the barcode preference on, decides which row a tap may open directly.
	 */
	int last_id_selected = 0;

	/**
	 * Latest list returned by Manutenzioni.getArticoliChiamata; the adapter always gets a new
	 * ArrayList over the same elements, so adding to or removing from one list does not change the
	 * other.
	 */
	private ArrayList<Articolo_Chiamata> g_array = new ArrayList<Articolo_Chiamata>();
    private CustomAdapters.CustomAdapterArticoli g_adapter;
    private Chiamata g_chiamata;

	/**
	 * Created in onCreate and stopped in onDestroy.
	 */
	private ScannerBarcode scannerService;
	public DatabaseHelper databaseHelper;
	/**
	 * Path returned by Utils.scattaFoto for the photo being taken; onActivityResult reads and
	 * clears it, and an empty value means no photo is pending.
	 */
	private String lastPhotoPath = "";
	/**
	 * Item that an article photo or located-article photo belongs to; set just before the camera
	 * starts and read once the photo comes back.
	 */
	private Articolo_Chiamata lastPhotoArticolo = null;
	/**
	 * Item whose action menu was last opened; the report view and signature results use it to know
	 * which item to confirm.
	 */
	private Articolo_Chiamata lastArticoloSelezionato = null;

	/**
	 * Setup order matters: databaseHelper and ws must exist before the title lookup and the loads,
	 * the chiamata extra must be read before any button can use it, and the receiver is registered
	 * before the first load so reload broadcasts sent during it are not lost.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			context = this;

			databaseHelper = DatabaseHelper.getInstance(this);

			ws = new EvoWebService(context);

			// Must come before the findViewById calls below, which return views of this layout.
			setContentView(R.layout.manutenzioni_new_2);

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			// The action bar title comes from the custom "sezione_manutenzioni" section, with the
			// default title string when none is set.
			locationActionBar = new LocationActionBar(context, databaseHelper.getCustomSezione("sezione_manutenzioni", getString(R.string.man_default_title)), true);

			nfcReader = new NfcReader(context);
			Utils.toastShort(context, handler, "NFC attivo");

			// Later code uses g_chiamata without null checks, so this activity needs the extra to
			// be present.
			g_chiamata = (Chiamata) getIntent().getSerializableExtra("chiamata");

			// Without the extra, OFFLINE_MODE keeps its default false.
			if (getIntent().hasExtra("offline_mode")) {

				OFFLINE_MODE = getIntent().getBooleanExtra("offline_mode", false);
			}

			// Appends the offline label to the title so the mode is visible.
			if (OFFLINE_MODE) {

				setTitle(getTitle() + " " + getString(R.string.common_offline));
			}

            scannerService = new ScannerBarcode(context);

            // Opens the call-level action menu for the current call.
            btn_azioni = (Button) findViewById(R.id.btn_azioni);
            btn_azioni.setOnClickListener(view -> gestisciAzione(g_chiamata));
            btn_azioni.setEnabled(false);

            // Opens the barcode scanner in search mode; the result comes back through the
            // SCANNER_READ broadcast.
            btn_ricerca = (Button) findViewById(R.id.btn_ricerca);
            btn_ricerca.setOnClickListener(view -> ricercaBarcode());
            btn_ricerca.setEnabled(false);

            Button btn_convalida = (Button) findViewById(R.id.btn_convalida);
            btn_convalida.setOnClickListener(view -> convalidaManutenzioniMinuti());

            Button btn_ricambi = (Button) findViewById(R.id.btn_ricambi);
            btn_ricambi.setOnClickListener(view -> ricambiManutenzioniSelezionate());

            Button btn_azioni_articoli = (Button) findViewById(R.id.btn_azioni_articoli);
            btn_azioni_articoli.setOnClickListener(view -> azioniArticoliSelezionati());

            // Hidden until the handler sees at least one checked item.
            ll_azioni_selezionati = (LinearLayout) findViewById(R.id.ll_azioni_selezionati);
            ll_azioni_selezionati.setVisibility(View.GONE);

			// Each action added here has a matching branch in the receiver; an action not listed
			// here never reaches it.
			IntentFilter filter = new IntentFilter();
			filter.addAction("it.torrilia.GPS");
			filter.addAction("it.torrilia.SCANNER_READ");
			filter.addAction("it.torrilia.AGGIORNA_MANUTENZIONI");
			filter.addAction("it.torrilia.evotracker_gps.CENSIMENTO_ARTICOLI_UB");
			filter.addAction("it.torrilia.evotracker_gps.MANUTENZIONI_LAVORAZIONE");
			filter.addAction("it.torrilia.evotracker_gps.MANUTENZIONI_RAPPORTINO");
			filter.addAction("it.torrilia.evotracker_gps.new_barcode");
			filter.addAction("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH");
			filter.addAction("it.torrilia.NFC_READED");

			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
			ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

			// In offline mode a call not yet stored offline (offline false) is downloaded first,
			// and the download callback loads the list; otherwise the list loads at once, with no
			// checks to keep.
			if (OFFLINE_MODE && !g_chiamata.offline) {

				downloadOfflineData();
			}
			else {

				getArticoliChiamata(false);
			}
		} catch (Exception e) {

			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * Runs before super.onResume: restarts NFC, sends message 5 (CHECK_CONVALIDA) to refresh the
	 * selection bar, and scrolls back to the last opened item; trovaArticoloID returns early while
	 * g_adapter is still null.
	 */
	@Override
	public void onResume() {

        if (nfcReader != null)
            nfcReader.startNfc();

        handler.obtainMessage(5, 0, 0).sendToTarget();
        trovaArticoloID(last_id_selected);

        super.onResume();
	}

    /**
     * Stops NFC reading while the screen is not in the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (nfcReader != null)
            nfcReader.stopNfc();
    }

	/**
	 * Broadcasts AGGIORNA_CHIAMATE, then stops the scanner and the location bar and unregisters
	 * the receiver; all steps share one try, so an exception skips the steps after it.
	 */
	@Override
	public void onDestroy() {

		try {

		    Utils.sendBroadcast(context, "it.torrilia.AGGIORNA_CHIAMATE", null);
		    scannerService.stop();
			locationActionBar.stop();
			unregisterReceiver(receiver);
		} catch (Exception e) {

			Utils.gestioneEccezioni(context, e);
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// A single entry with id MENU_TX; nothing else is added to the menu.
		menu.add(0, MENU_TX, 0, getString(R.string.man_tx_data));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Sends the stored data through Utils.trasmettiDati and consumes the event.
		if (item.getItemId() == MENU_TX) {

			Utils.trasmettiDati(context, handler);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * super.onBackPressed is not called, so back only closes the screen through the OK button of
	 * this confirmation; Cancel or a tap outside keeps it open.
	 */
	@Override
	public void onBackPressed() {

		try {

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(getString(R.string.common_warning));
			alert.setMessage(getString(R.string.common_return_prec));
			alert.setCancelable(true);
			alert.setPositiveButton(getString(R.string.common_ok), (di, i) -> {

				finish();
				di.dismiss();
			});

			alert.setNegativeButton(getString(R.string.common_cancel), (di, i) -> di.dismiss());
			alert.create().show();
		} catch (Exception e) {

			Utils.gestioneEccezioni(context, e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {

		// Results are told apart only by request code; each branch has its own try so an error in
		// one is handled there.
		super.onActivityResult(requestCode, resultCode, intent);

		// The end-of-work signature result closes this screen only when the result is RESULT_OK.
		if (requestCode == RESULT_FINE_LAVORO_FIRMA) {

			try {

				if (resultCode == Activity.RESULT_OK) {

					finish();
				}
			} catch (Exception e) {

				Utils.gestioneEccezioni(context, e);
			}
		}

		else if (requestCode == REQUEST_FOTO_CHIAMATA ||
				requestCode == REQUEST_FOTO_UBICAZIONE ||
				requestCode == REQUEST_FOTO_ARTICOLO ||
                requestCode == REQUEST_FOTO_ARTICOLO_UBICATO) {

			// The four photo request codes share one path; the code picks the filename, the dialog
			// and what the photo is linked to.
			try {

				// The path is read and cleared before anything else, so a second result cannot
				// reuse it; an empty path or a result other than RESULT_OK skips all processing.
				final String photoPath = lastPhotoPath;
				lastPhotoPath = "";

				if (resultCode == RESULT_OK && !photoPath.equals("")) {

					// Decoding and compressing run on a worker thread; the progress dialog is
					// created and cancelled on the UI thread.
					new Thread("elaborazione_foto") {

						ProgressDialog progress;

						@Override
						public void run() {

							((Activity) context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", getString(R.string.man_foto_elab)));

							try {

								// When rotateAndScalePhoto returns null nothing is sent, tracked
								// or linked, and only the progress dialog is closed.
								Bitmap bitmap = Utils.rotateAndScalePhoto(context, photoPath);

								if (bitmap != null) {

									// With no GPS fix yet, a Location built here stands in, with
									// zero accuracy, speed and altitude and the current time, so
									// tracker always gets a value.
									Location loc;

									if (lastKnownLocationFix != null) {

										loc = lastKnownLocationFix;
									}
									else {

										loc = new Location("EVO");
										loc.setAccuracy(0);
										loc.setSpeed(0);
										loc.setTime(System.currentTimeMillis());
										loc.setAltitude(0);
									}

									// Name used for chiamata and article photos: the last path
									// segment with hyphens removed, e.g. "a-b-c.jpg" becomes
									// "abc.jpg".
									Uri uri = Uri.parse(photoPath);
									String nome_foto = uri.getLastPathSegment().replace("-","");

									// Encoded as JPEG at quality 100; the bitmap is recycled right
									// after, so later branches use only byteArray.
									ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
									byte[] byteArray = bitmapStream.toByteArray();
									bitmap.recycle();


									// Location photo: named ID_Cliente + ".jpg", left-padded with
									// spaces to 27 characters by %27s, e.g. ID_Cliente 42 gives
									// "42.jpg" after 21 spaces; no track event and no call link
									// are made.
									if (requestCode == REQUEST_FOTO_UBICAZIONE)
										sendFoto(byteArray, String.format("%27s", g_chiamata.ID_Cliente + ".jpg"));

									else if (requestCode == REQUEST_FOTO_ARTICOLO_UBICATO) {

										// The dialog must be built on the main thread, so it is
										// posted to the handler from this worker thread.
										handler.post(new Runnable() {

											EditText txt_descrizione;
											EditText txt_note;
											CheckBox check_predefinita;

											@Override
											public void run() {

												AlertDialog.Builder alertFotoDesc = new AlertDialog.Builder(context);
												LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
												View layout = inflater.inflate(R.layout.dialog_foto_articolo, null);

												txt_descrizione = (EditText) layout.findViewById(R.id.txt_descrizione);
												txt_note = (EditText) layout.findViewById(R.id.txt_note);
												check_predefinita = (CheckBox) layout.findViewById(R.id.check_predefinita);

												AlertDialog.Builder alert = new AlertDialog.Builder(context);
												alert.setTitle(getString(R.string.man_art_photo));
												alert.setNegativeButton(getString(R.string.common_cancel), (di, i) -> di.dismiss());
												alert.setPositiveButton(getString(R.string.common_confirm), (di, i) -> {

                                                    String descrizione = txt_descrizione.getText().toString();
                                                    String note = txt_note.getText().toString();
                                                    final boolean predefinita = check_predefinita.isChecked();

                                                    // Filename joins ID_Articolo_Ub, an underscore and a
                                                    // yyMMddHHmmss timestamp taken at confirmation, e.g.
                                                    // ID_Articolo_Ub 17 gives "17_" followed by 12
                                                    // digits and ".jpg".
                                                    String photo_filename = lastPhotoArticolo.ID_Articolo_Ub
                                                            + "_"
                                                            + new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis())
                                                            + ".jpg";

                                                    // Saves the photo with the typed description, the
                                                    // note and the predefinita flag under the name built
                                                    // above.
                                                    Utils.setFotoArticolo(context, lastPhotoArticolo.ID_Articolo_Ub, 3, byteArray, descrizione,
                                                            note, predefinita, photo_filename, null);

                                                    // Only for the client id compared here is the photo
                                                    // also tracked, queued through sendFoto and linked
                                                    // to the call and item.
                                                    if (Utils.getIdCliente(context).equals("585")) {

                                                        tracker(evento_foto, photo_filename, loc);
                                                        sendFoto(byteArray, photo_filename);
                                                        Utils.chiamateSetFoto(context, g_chiamata, lastPhotoArticolo, photo_filename, descrizione, false);
                                                    }

                                                    bitmap.recycle();
                                                    Utils.freeMemory(context);

                                                    // Pushes the queued data out after the photo is
                                                    // stored.
                                                    Utils.forzaTrasmissioneDati(context);

                                                    di.dismiss();
                                                });

												alert.setView(layout);
												alert.create().show();
											}
										});

                                        // Runs as soon as the dialog is posted, before the user
                                        // confirms.
                                        Utils.freeMemory(context);
								    }
									else {

										// With the descrizione_Foto_Chiamata preference on, a
										// description is asked first; otherwise the photo is
										// tracked, queued and linked at once with an empty
										// description.
										if (Utils.getBooleanPreference(context, "descrizione_Foto_Chiamata")) {

											handler.post(() -> {

                                                AlertDialog.Builder alertFotoDesc = new AlertDialog.Builder(context);
                                                alertFotoDesc.setTitle(getString(R.string.man_photo_desc));

                                                final EditText descrizione = new EditText(context);
                                                descrizione.setHint(getString(R.string.common_description));
                                                descrizione.setLines(4);
                                                descrizione.setGravity(Gravity.TOP);
                                                alertFotoDesc.setView(descrizione);
                                                alertFotoDesc.setNegativeButton(getString(R.string.common_cancel), (di, i) -> di.dismiss());
                                                alertFotoDesc.setPositiveButton(getString(R.string.common_ok), (di, i) -> {

                                                    String desc = descrizione.getText().toString();
                                                    tracker(evento_foto, nome_foto, loc);
                                                    sendFoto(byteArray, nome_foto);

                                                    // A call photo is linked with no item; an article
                                                    // photo uses lastPhotoArticolo, set by fotoArticolo.
                                                    if (requestCode == REQUEST_FOTO_CHIAMATA)
                                                        Utils.chiamateSetFoto(context, g_chiamata, null, nome_foto, desc, false);
                                                    else
                                                        Utils.chiamateSetFoto(context, g_chiamata, lastPhotoArticolo, nome_foto, desc, false);

                                                    bitmap.recycle();
                                                    Utils.freeMemory(context);

                                                    Utils.forzaTrasmissioneDati(context);
                                                    di.dismiss();
                                                });

                                                // Not cancelable, so the user must press OK or
                                                // Cancel; Cancel drops the photo without tracking or
                                                // queuing it.
                                                alertFotoDesc.setCancelable(false);
                                                alertFotoDesc.create().show();
                                            });
										}
										else {

											// Same steps as the description branch: tracker event,
											// queued bytes, link to call or item, then a forced
											// transmission.
											tracker(evento_foto, nome_foto, loc);
											sendFoto(byteArray, nome_foto);

											if (requestCode == REQUEST_FOTO_CHIAMATA)
												Utils.chiamateSetFoto(context, g_chiamata, null, nome_foto, "", false);
											else
												Utils.chiamateSetFoto(context, g_chiamata, lastPhotoArticolo, nome_foto, "", false);

											Utils.freeMemory(context);
											Utils.forzaTrasmissioneDati(context);
										}
									}
								}
							} catch (Exception e) {

								Utils.gestioneEccezioni(context, e);
							}

							((Activity) context).runOnUiThread(() -> progress.cancel());
						}
					}.start();
				}
			} catch (Exception e) {

				Utils.gestioneEccezioni(context, e);
			}
		}

		else if (requestCode == RESULT_REPORT_FIRMA) {

			// byteArray and the operator id come from the signature screen; Utils.inviaFirma sends
			// them with type 2 and then runs confermaReport for the same item that produced the
			// report.
			try {

				if (resultCode == RESULT_OK) {

					final byte[] byteArray = intent.getByteArrayExtra("byteArray");
					final int idOperatore = intent.getIntExtra("id", 0);

					Utils.inviaFirma(context, idOperatore, 2, byteArray, () -> confermaReport(lastArticoloSelezionato));
				}
			} catch (Exception e) {

				Utils.gestioneEccezioni(context, e);
			}
		}

		else if (requestCode == RESULT_REPORT_VIEW) {

			// Runs whatever result the PDF viewer returns and opens the signature screen for
			// lastArticoloSelezionato; this links reportArticolo to confermaReport through
			// RESULT_REPORT_FIRMA.
			try {

				Intent firma = new Intent(context, FirmaDigitale.class);
				firma.putExtra("id", lastArticoloSelezionato.ID);
				startActivityForResult(firma, RESULT_REPORT_FIRMA);
			} catch (Exception e) {

				Utils.gestioneEccezioni(context, e);
			}
		}

		else if (requestCode == 12) {

            try {

                // For request code 12 the bundle's "articolo" is closed with a report when that
                // item requires one or the manutenzioni_chiudi_con_rapportino preference is on;
                // missing extras or keys do nothing.
                if (resultCode == RESULT_OK) {

                    if (intent.hasExtra("bundle")) {

                        Bundle bundle = intent.getBundleExtra("bundle");

                        if (bundle != null) {

                            if (bundle.containsKey("articolo")) {

                                final Articolo_Chiamata p_articolo = (Articolo_Chiamata) bundle.getSerializable("articolo");

                                if (p_articolo.obbligo_rapportino || Utils.getBooleanPreference(context, "manutenzioni_chiudi_con_rapportino"))
                                    chiudiManutenzioneArticoloRapportino(p_articolo);
                            }
                        }
                    }
                }
            } catch (Exception e) {

                Utils.gestioneEccezioni(context, e);
            }
        }
	}

	/**
	 * Builds the selection menu from the "azioni_articoli_selezionati" custom menu, skipping
	 * entries marked "nascondi"; labels and codes sit in parallel arrays indexed by the clicked
	 * row. Codes 0 to 6 map to the cases below, and any other code closes the dialog with no
	 * action.
	 */
	private void azioniArticoliSelezionati() {

        try {

            ArrayList<JSONObject> customMenu = databaseHelper.getCustomMenu("manutenzioni", "azioni_articoli_selezionati");

            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> actions = new ArrayList<>();

            // Keeps the configured order; a hidden entry drops its label and code together, so the
            // two arrays keep the same index.
            for (JSONObject json : customMenu) {

                if (!json.optBoolean("nascondi")) {

                    labels.add(json.optString("label"));
                    actions.add(json.optInt("azione"));
                }
            }

            String[] labels_array = new String[labels.size()];
            Integer[] actions_array = new Integer[actions.size()];
            labels.toArray(labels_array);
            actions.toArray(actions_array);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setCancelable(true);
            alert.setTitle(getString(R.string.man_sel_art_actions));
            alert.setItems(labels_array, (di, i) -> {

                di.dismiss();

                switch (actions_array[i]) {

                    case 0:
                        ricambiManutenzioniSelezionate();
                        break;
                    case 1:
                        convalidaManutenzioniMinuti();
                        break;
                    case 2:
                        lavorazioniManutenzioniSelezionate();
                        break;
                    case 3:
                        modificaDateManutenzioniSelezionate();
                        break;
                    case 4:
                        modificaNoteSelezionate();
                        break;
                    case 5:
                        modificaPressione(Global.TipoPressione.Statica);
                        break;
                    case 6:
                        modificaPressione(Global.TipoPressione.Dinamica);
                        break;
                }
            });

            // Clears every check only after a second confirmation, through g_adapter.cleanCheck.
            alert.setNeutralButton(getString(R.string.man_check_remove), (di, i) -> {

                di.dismiss();

                Utils.genericQuest(context, handler, getString(R.string.common_warning), getString(R.string.man_remove_all_check), () -> g_adapter.cleanCheck(),
                        null);
            });

            alert.setPositiveButton(getString(R.string.common_cancel), (di, i) -> di.dismiss());

            alert.create().show();

        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Runs 1000 ms later on the main handler, so it can be called from any thread. It reuses the
     * list row layout with its status icons and checkbox hidden, and adds a label/value row only
     * for fields that have a value.
     */
    private void infoArticolo(final Articolo_Chiamata articolo) {

	    try {

		    handler.postDelayed(() -> {

                // Marks this item as last selected, so a tap on its row is allowed when the
                // barcode preference is on.
                last_id_selected = articolo.ID;
                g_adapter.setLastIdSelected(last_id_selected);

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setCancelable(true);
                alert.setTitle(getString(R.string.common_info));

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.list_manutenzioni_articoli_new_item, null);

                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView image = (ImageView) layout.findViewById(R.id.image_lavorazione);
                image.setVisibility(View.GONE);
                image = (ImageView) layout.findViewById(R.id.image_rapportino);
                image.setVisibility(View.GONE);
                image = (ImageView) layout.findViewById(R.id.image_report);
                image.setVisibility(View.GONE);

                LinearLayout ll = (LinearLayout) layout.findViewById(R.id.ll_item);
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView txt = (TextView) layout.findViewById(R.id.txt_1);
                txt.setText(articolo.DescArticolo);
                LinearLayout ll_master_1 = (LinearLayout) layout.findViewById(R.id.ll_master_1);
                ll_master_1.removeAllViews();

                // Ordinamento and Anno_Fabbricazione appear only when greater than 0; the text
                // fields below appear only when not empty.
                if (articolo.Ordinamento > 0) {

                    ll_master_1.addView(getParameterView(getString(R.string.man_menu_order), String.valueOf(articolo.Ordinamento)));
                }

                if (!articolo.Matricola.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_matricola), articolo.Matricola));
                }

                if (!articolo.Descrizione.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_description), articolo.Descrizione));
                }

                if (!articolo.Note.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_note), articolo.Note));
                }

                if (!articolo.Codice_Targa.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.man_code_targa), articolo.Codice_Targa));
                }

                if (!articolo.Posizione.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_position), articolo.Posizione));
                }

                if (!articolo.Area_Ubicazione.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_area), articolo.Area_Ubicazione));
                }

                if (!articolo.Linea.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_line), articolo.Linea));
                }

                if (!articolo.Reparto.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_dept), articolo.Reparto));
                }


                if (!articolo.Data_consegna.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_delivery_date), articolo.Data_consegna));
                }

                if (!articolo.Inizio_garanzia.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_start_warranty), articolo.Inizio_garanzia));
                }

                if (!articolo.Fine_garanzia.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_end_warranty), articolo.Fine_garanzia));
                }

                if (!articolo.Data_Collaudo.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_testing_date), articolo.Data_Collaudo));
                }

                if (!articolo.Data_Revisione.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_revision_date), articolo.Data_Revisione));
                }

                if (!articolo.Data_Intervento.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_int_date), articolo.Data_Intervento));
                }

                if (!articolo.Data_Ricarica.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_recharge_date), articolo.Data_Ricarica));
                }

                if (!articolo.Alimentazione.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_source), articolo.Alimentazione));
                }

                if (articolo.Anno_Fabbricazione > 0) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_fab_date), String.valueOf(articolo.Anno_Fabbricazione)));
                }

                if (!articolo.Consumo_medio_libretto.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_avg_cons), articolo.Consumo_medio_libretto));
                }

                // Km_iniziali and Ore_Iniziali are strings compared with "0", so an empty value
                // would still be shown.
                if (!articolo.Km_iniziali.equals("0")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_init_km), articolo.Km_iniziali));
                }

                if (!articolo.Ore_Iniziali.equals("0")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_init_hours), articolo.Ore_Iniziali));
                }

                if (!articolo.Potenza.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_power), articolo.Potenza));
                }

                if (!articolo.Note_Manutenzione.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_note_maint), articolo.Note_Manutenzione));
                }

                if (!articolo.Caratteristiche_Tecniche.equals("")) {

                    ll_master_1.addView(getParameterView(getString(R.string.common_tec_car), articolo.Caratteristiche_Tecniche));
                }

                final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox);
                checkBox.setVisibility(View.GONE);

                final TextView txt_stato = (TextView) layout.findViewById(R.id.txt_stato);

                // Stato 0 and 1 mean to be executed, 2 executing and 3 terminated; any other value
                // leaves the badge as the layout sets it.
                switch (articolo.Stato) {

                    case 0:
                    case 1:
                        txt_stato.setText(getString(R.string.common_to_be_exec));
                        txt_stato.setBackgroundColor(context.getResources().getColor(R.color.blu_scuro));
                        break;

                    case 2:
                        txt_stato.setText(getString(R.string.common_executing));
                        txt_stato.setBackgroundColor(context.getResources().getColor(R.color.giallo));
                        break;

                    case 3:
                        txt_stato.setText(getString(R.string.common_terminated));
                        txt_stato.setBackgroundColor(context.getResources().getColor(R.color.verde_scuro));
                        break;
                }

                alert.setView(layout);

			    // Leads from the details to the action menu of the same item.
			    alert.setPositiveButton(getString(R.string.common_actions), (di, i) -> {

                    gestisciAzioneArticolo(articolo);
                    di.dismiss();
                });

                alert.setNegativeButton(getString(R.string.common_cancel), (di, i) -> di.dismiss());
                alert.create().show();

            }, 1000);
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

	/**
	 * Builds one details row: a bold label with a 16 pixel right margin and a right-aligned value
	 * whose weight 1 fills the remaining width.
	 */
	private LinearLayout getParameterView(String label, String value) {

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView txt_label = new TextView(context);
		txt_label.setTextColor(context.getResources().getColor(R.color.blu_scuro));
		txt_label.setTypeface(null, Typeface.BOLD);
		txt_label.setText(label);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0,0,16,0);
		txt_label.setLayoutParams(params);
		ll.addView(txt_label);

		TextView txt_valore = new TextView(context);
		txt_valore.setTextColor(Color.BLACK);
		txt_valore.setText(value);
		txt_valore.setGravity(Gravity.END);
		txt_valore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ll.addView(txt_valore);

		return ll;
	}

	/**
	 * Posted to the handler so it can be called from any thread. An entry of the
	 * "azioni_chiamata_detail" custom menu is shown only when not hidden and when its code is in
	 * the allowed list for the current mode.
	 */
	private void gestisciAzione(final Chiamata chiamata) {

        handler.post(() -> {

            try {

                ArrayList<JSONObject> customMenu = databaseHelper.getCustomMenu("manutenzioni", "azioni_chiamata_detail");

                int actions[];

				// Offline drops codes 17, 12, 7 and 16 and adds 20, the offline form of
				// censimentoArticoliUb; e.g. a configured entry with code 7 shows online and is
				// left out offline.
				if (!OFFLINE_MODE)

                	actions = new int[]{18, 13, 23, 15, 19, 1, 17, 12, 14, 7, 5, 8, 22, 16, 21};

				else

                	actions = new int[]{18, 13, 23, 15, 19, 1, 14, 5, 8, 22, 20, 21};

                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> actions_menu = new ArrayList<>();

                for (JSONObject json : customMenu) {

                    if (!json.optBoolean("nascondi") && ArrayUtils.contains(actions, json.optInt("azione"))) {

                        labels.add(json.optString("label"));
                        actions_menu.add(json.optInt("azione"));
                    }
                }

                String[] labels_array = new String[labels.size()];
                Integer[] actions_array = new Integer[actions_menu.size()];
                labels.toArray(labels_array);
                actions_menu.toArray(actions_array);

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setCancelable(true);
                alert.setTitle(getString(R.string.man_call_actions));
                alert.setItems(labels_array, (di, i) -> {

                    di.dismiss();

                    int action = actions_array[i];

                    // Only codes that passed the filter can be clicked; the others in this switch
                    // are never offered by the lists above.
                    switch (action) {

                        case 0:
                            Manutenzioni.dettagliChiamata(context, chiamata);
                            break;
                        case 1:
                            visualizzaMappa(new ArrayList<>(g_array));
                            break;
                        case 3:
                            new Manutenzioni.FineLavoro(context, chiamata, this.lastKnownLocationFix, () -> {
                                Utils.toastLong(context, handler, getString(R.string.man_call_ended));
                                new Manutenzioni.totaliChiamata(context, handler, chiamata.ID_Chiamata);
                            });
                            break;
                        case 5:
                            fotoUbicazione();
                            break;
                        case 7:
                            fotoChiamata();
                            break;
                        case 8:
                            Manutenzioni.rapportinoChiamata(context, handler, OFFLINE_MODE, chiamata, null, false, false, false);
                            break;
                        case 12:
                            Manutenzioni.interventoGenerico(context, handler, chiamata);
                            break;
                        case 13:
                            letturaBarcode();
                            break;
                        case 14:
                            // Call-level spare parts, with 0 in place of an item id; the list
                            // reloads keeping the checks afterwards.
                            new Manutenzioni.Ricambi(context, handler, g_chiamata.ID_Chiamata, 0, OFFLINE_MODE, g_chiamata.ID_Cliente, 0,
                                    () -> getArticoliChiamata(true), false);
                            break;
                        case 15:
                            ricercaBarcode();
                            break;
                        case 16:
                            Manutenzioni.censimentoArticoliUb(context, chiamata.ID_Cliente, chiamata.RagioneSociale, this.lastKnownLocationFix, chiamata, false);
                            break;
                        case 17:
                            new Manutenzioni.aggiungiManutenzione(context, handler, g_chiamata);
                            break;
                        case 18:
                            getArticoliChiamata(true);
                            break;
                        case 19:
                            ricercaMatricola();
                            break;
                        case 20:
                            Manutenzioni.censimentoArticoliUb(context, chiamata.ID_Cliente, chiamata.RagioneSociale, this.lastKnownLocationFix, chiamata, true);
                            break;
                        case 21:
                            Manutenzioni.riepilogoLavorazioniChiamata(context, handler, OFFLINE_MODE, g_chiamata);
                            break;
                        case 22:
                            Manutenzioni.rapportinoChiamata(context, handler, OFFLINE_MODE, chiamata, null, true, false, false);
                            break;
                        case 23:
                            selezionaTutto();
                            break;
                    }
                });

                alert.setPositiveButton(getString(R.string.common_cancel), (di, i) -> di.dismiss());

                alert.create().show();

            } catch (Exception e) {

                Utils.gestioneEccezioni(context, e);
            }
        });
    }

	/**
	 * The action menu of one item, posted to the handler. The constants below are the "azione"
	 * codes of the "azioni_articolo" custom menu, and the allowed codes depend on the item's Stato
	 * and on the mode.
	 */
	private void gestisciAzioneArticolo(final Articolo_Chiamata p_articolo) {

        try {

            handler.post(new Runnable() {

                final int INIZIO_MANUTENZIONE = 0;
                final int MAPPA = 1;
                final int FINE_MANUTENZIONE = 2;
                final int DOCUMENTI = 3;
                final int RICAMBI = 4;
                final int POSIZIONE = 5;
                final int MANUTENZIONE = 6;
                final int MODIFICA = 7;
                final int LAVORAZIONI = 8;
                final int RAPPORTINO = 9;
                final int NOTE = 10;
                final int FOTO = 11;
                final int REPORT = 12;
                final int MODIFICA_DATE = 13;
                final int MODIFICA_RAPPORTINO = 14;
                final int FOTO_ARTICOLO_UBICATO = 15;
                final int STORICO_CONSUMI = 16;
                final int RIPRISTINA_MANUTENZIONE = 17;
                final int STAMPA_ETICHETTA = 18;

                @Override
                public void run() {

                    try {

                        ArrayList<JSONObject> customMenu = databaseHelper.getCustomMenu("manutenzioni", "azioni_articolo");

                        // An empty default: an item whose Stato is not 0 to 3 gets a menu with no
                        // entries.
                        int actions[] = new int[0];

                        // Stores the item as last selected and as the report target before the
                        // menu opens, so later results refer to this item.
                        last_id_selected = p_articolo.ID;
                        g_adapter.setLastIdSelected(last_id_selected);

                        lastArticoloSelezionato = p_articolo;

                        // Stato 0 or 1 offers start, 2 offers finish, and 3 offers start again,
                        // restore and, online only, the report. Offline also drops consumption
                        // history, located-article photo, position and new maintenance.
                        if (!OFFLINE_MODE) {

                            switch (p_articolo.Stato) {

                                case 0:
                                case 1:
                                    actions = new int[]{INIZIO_MANUTENZIONE, RICAMBI, STORICO_CONSUMI, MAPPA, LAVORAZIONI, NOTE, DOCUMENTI, FOTO, FOTO_ARTICOLO_UBICATO, RAPPORTINO, MODIFICA_RAPPORTINO, POSIZIONE,
                                            MANUTENZIONE, MODIFICA, MODIFICA_DATE, STAMPA_ETICHETTA};
                                    break;

                                case 2:
                                    actions = new int[]{FINE_MANUTENZIONE, RICAMBI, STORICO_CONSUMI, MAPPA, LAVORAZIONI, NOTE, DOCUMENTI, FOTO, FOTO_ARTICOLO_UBICATO, RAPPORTINO, MODIFICA_RAPPORTINO, POSIZIONE,
                                            MANUTENZIONE, MODIFICA, MODIFICA_DATE, STAMPA_ETICHETTA};
                                    break;

                                case 3:
                                    actions = new int[]{INIZIO_MANUTENZIONE, RIPRISTINA_MANUTENZIONE, RICAMBI, STORICO_CONSUMI, MAPPA, LAVORAZIONI, NOTE, DOCUMENTI, FOTO, FOTO_ARTICOLO_UBICATO, RAPPORTINO,
                                            MODIFICA_RAPPORTINO, REPORT, POSIZIONE, MANUTENZIONE, MODIFICA, MODIFICA_DATE, STAMPA_ETICHETTA};
                                    break;
                            }
                        }
                        else {

                            switch (p_articolo.Stato) {

                                case 0:
                                case 1:
                                    actions = new int[]{INIZIO_MANUTENZIONE, RICAMBI, MAPPA, LAVORAZIONI, NOTE, FOTO, DOCUMENTI, RAPPORTINO, MODIFICA_RAPPORTINO, MODIFICA,
                                            MODIFICA_DATE, STAMPA_ETICHETTA};
                                    break;

                                case 2:
                                    actions = new int[]{FINE_MANUTENZIONE, RICAMBI, MAPPA, LAVORAZIONI, NOTE, FOTO, DOCUMENTI, RAPPORTINO, MODIFICA_RAPPORTINO, MODIFICA, MODIFICA_DATE, STAMPA_ETICHETTA};
                                    break;

                                case 3:
                                    actions = new int[]{INIZIO_MANUTENZIONE, RIPRISTINA_MANUTENZIONE, RICAMBI, MAPPA, LAVORAZIONI, NOTE, FOTO, DOCUMENTI, RAPPORTINO, MODIFICA_RAPPORTINO, MODIFICA,
                                            MODIFICA_DATE, STAMPA_ETICHETTA};
                                    break;
                            }
                        }

                        ArrayList<String> labels = new ArrayList<>();
                        ArrayList<Integer> actions_menu = new ArrayList<>();

                        for (JSONObject json : customMenu) {

                            if (!json.optBoolean("nascondi") && ArrayUtils.contains(actions, json.optInt("azione"))) {

                                labels.add(json.optString("label"));
                                actions_menu.add(json.optInt("azione"));
                            }
                        }

                        String[] labels_array = new String[labels.size()];
                        Integer[] actions_array = new Integer[actions_menu.size()];
                        labels.toArray(labels_array);
                        actions_menu.toArray(actions_array);

                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setCancelable(true);
                        alert.setTitle(p_articolo.DescArticolo + "\n" + p_articolo.Matricola);
                        alert.setItems(labels_array, (di, i) -> {

                            di.dismiss();

                            switch (actions_array[i]) {

                                // Saves the last known fix for Manutenzioni before the status
                                // changes.
                                case INIZIO_MANUTENZIONE:

                                    Utils.setLastLocation(context, lastKnownLocationFix);

                                    // An item that requires a report cannot be started from here;
                                    // only a warning is shown.
                                    if (p_articolo.obbligo_rapportino)

                                        Utils.genericAlert(context, handler, getString(R.string.common_warning), getString(R.string.man_set_report));

                                    else

                                        Manutenzioni.setStatoManutenzione(context, handler, OFFLINE_MODE, p_articolo, 0, "",
                                                () -> reloadArticles = true);

                                    break;

                                case MAPPA:

                                    ArrayList<Articolo_Chiamata> array = new ArrayList<>();
                                    array.add(p_articolo);
                                    visualizzaMappa(array);

                                    break;

                                case FINE_MANUTENZIONE:

                                    Utils.setLastLocation(context, lastKnownLocationFix);
                                    // Like starting, finishing reloads the list only after the
                                    // transmit-finished broadcast.
                                    Manutenzioni.fineManutenzione(context, handler, OFFLINE_MODE, p_articolo, () -> reloadArticles = true);

                                    break;

                                case DOCUMENTI:

                                    // Shows the documents of the item with type 2 and its call id.
                                    Manutenzioni.documenti(context, 2, p_articolo.ID, OFFLINE_MODE, p_articolo.ID_Chiamata);
                                    break;

                                case RICAMBI:

                                    // Item-level spare parts; the list reloads keeping checks when
                                    // done.
                                    new Manutenzioni.Ricambi(context, handler, g_chiamata.ID_Chiamata, g_chiamata.ID_Cliente, OFFLINE_MODE, p_articolo,
                                            () -> getArticoliChiamata(true));
                                    break;

                                case POSIZIONE:

                                    Manutenzioni.aggiornaPosizioneArticolo(context, handler, g_chiamata, p_articolo.ID_Articolo_Ub, lastKnownLocationFix, null);
                                    break;

                                case MANUTENZIONE:

                                    new Manutenzioni.nuovaManutenzione(context, handler, p_articolo.ID_Articolo_Ub);
                                    break;

                                // Offline editing needs the call as well; online the item alone is
                                // sent.
                                case MODIFICA:

                                    if (OFFLINE_MODE)
                                        Manutenzioni.modificaArticoloChiamataOffline(context, handler, p_articolo, g_chiamata);
                                    else
                                        Manutenzioni.modificaArticoloChiamata(context, handler, p_articolo);

                                    break;

                                case LAVORAZIONI:

                                    new Manutenzioni.Lavorazioni(context, handler, g_chiamata.ID_Chiamata, p_articolo.ID, p_articolo.ID_Macchina, p_articolo.Tipo_Macchina, OFFLINE_MODE, () -> getArticoliChiamata(true));
                                    break;

                                case RAPPORTINO:

                                    Manutenzioni.rapportinoChiamata(context, handler, OFFLINE_MODE, g_chiamata, p_articolo, false, false, false);
                                    break;

                                case NOTE:

                                    new Manutenzioni.DescrizioneManutenzione(context, handler, g_chiamata.ID_Chiamata, p_articolo.ID, p_articolo.ID_Macchina, p_articolo.Tipo_Macchina, OFFLINE_MODE);
                                    break;

                                case FOTO:

                                    fotoArticolo(p_articolo);
                                    break;

                                case REPORT:

                                    reportArticolo(p_articolo);
                                    break;

                                case MODIFICA_DATE:

                                    // Date editing takes a list, so the single item is wrapped; no
                                    // reload callback is given.
                                    ArrayList<Articolo_Chiamata> articoli = new ArrayList<>();
                                    articoli.add(p_articolo);
                                    new Manutenzioni.ModificaDate(context, handler, g_chiamata.ID_Chiamata, articoli, OFFLINE_MODE, null);
                                    break;

                                case MODIFICA_RAPPORTINO:

                                    Manutenzioni.rapportinoChiamata(context, handler, OFFLINE_MODE, g_chiamata, p_articolo, true, false, false);
                                    break;

                                case FOTO_ARTICOLO_UBICATO:

                                    fotoArticoloUbicato(p_articolo);
                                    break;

                                case STORICO_CONSUMI:

                                    new Manutenzioni.StoricoConsumi(context, handler, g_chiamata, p_articolo);
                                    break;

                                case RIPRISTINA_MANUTENZIONE:

                                    new Manutenzioni.RipristinaManutenzione(context, handler, g_chiamata, p_articolo, OFFLINE_MODE, () -> getArticoliChiamata(true));
                                    break;

                                case STAMPA_ETICHETTA:

                                    // The printed code depends on tipo_stampa_articoli: 0 uses
                                    // Barcode and 1 uses esportazione_codice; any other value, or
                                    // an empty code, falls back to Matricola, e.g. type 1 with
                                    // empty esportazione_codice prints the Matricola.
                                    int tipo_stampa_articoli = Utils.getIntPreference(context, "tipo_stampa_articoli");

                                    String s_barcode = "";
                                    switch (tipo_stampa_articoli) {

                                        case 0:
                                            s_barcode = p_articolo.Barcode;
                                            break;

                                        case 1:
                                            s_barcode = p_articolo.esportazione_codice;
                                            break;
                                    }

                                    if (s_barcode.equals(""))
                                        s_barcode = p_articolo.Matricola;

                                    Utils.launchPrinter(context, s_barcode);
                                    break;
                            }
                        });

                        alert.setPositiveButton(getString(R.string.common_cancel), (di, i) -> di.dismiss());

                        alert.create().show();

                    } catch (Exception e) {

                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        }
        catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

	/**
	 * Requests the item report from MANUTENZIONI_GET_REPORT on a worker thread, with rapportini,
	 * presenze and foto included. A reply with no "http" counts as an error and offers a retry
	 * that calls this method again; otherwise the URL opens in a PDF viewer whose return lands in
	 * RESULT_REPORT_VIEW.
	 */
	private void reportArticolo(final Articolo_Chiamata p_articolo) {

	    new Thread("reportArticolo") {

	        ProgressDialog progress;

            @Override
            public void run() {

                handler.post(() -> progress = ProgressDialog.show(context, "", getString(R.string.common_ongoing_load)));

                try {

                    HashMap<String, String> params = new HashMap<>();
                    params.put("p_id_chiamata", String.valueOf(p_articolo.ID_Chiamata));
                    params.put("p_id_manutenzione_detail", String.valueOf(p_articolo.ID));
                    params.put("p_rapportini", "true");
                    params.put("p_presenze", "true");
                    params.put("p_foto", "true");

					EvoWebService web = new EvoWebService(context);
                    WebServiceResponse resp = web.CALL_WS("MANUTENZIONI_GET_REPORT", params, false);

                    if (resp.error || !resp.response.contains("http")) {

						Utils.genericRetry(context, handler, getString(R.string.common_error), resp.response, () -> reportArticolo(p_articolo));
					}
					else {

                    	Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
						pdfIntent.setDataAndType(Uri.parse(resp.response), "application/pdf");
						// FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once it
						// is left.
						pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivityForResult(pdfIntent, RESULT_REPORT_VIEW);
					}
                }
				catch (Exception e) {

                	Utils.gestioneEccezioni(context, e);
				}

				handler.post(()->progress.cancel());
            }
        }.start();
    }

    /**
     * Saves the signed report for one item through CHIAMATE_SEND_REPORT_4, with save on, mail, fax
     * and the other report sections off, and operator and type 0. An error offers a retry; success
     * shows a notice and reloads the list keeping checks.
     */
    private void confermaReport(final Articolo_Chiamata p_articolo) {

	    new Thread("") {

	        ProgressDialog progress;

            @Override
            public void run() {

                ((Activity)context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", getString(R.string.common_ongoing_report)));

                try {

                    HashMap<String, String> params = new HashMap<>();
                    params.put("p_id_chiamata", String.valueOf(p_articolo.ID_Chiamata));
                    params.put("p_id_manutenzione_detail", String.valueOf(p_articolo.ID));
                    params.put("p_Report_Rapportini", "0");
                    params.put("p_Report_Presenze", "true");
                    params.put("p_Salva", "true");
                    params.put("p_Mail", "false");
                    params.put("p_Fax", "false");
                    params.put("p_Report_Totali", "false");
                    params.put("p_Report_Manutenzioni", "false");
                    params.put("p_Report_Ricambi", "false");
                    params.put("p_Report_Foto", "false");
                    params.put("p_ID_Operatore", "0");
                    params.put("p_Tipo", "0");

					EvoWebService web = new EvoWebService(context);
                    WebServiceResponse resp = web.CALL_WS("CHIAMATE_SEND_REPORT_4", params, false);

                    if (resp.error) {

						Utils.genericRetry(context, handler, getString(R.string.common_error), resp.response, () -> confermaReport(p_articolo));
					}
					else {

                    	Utils.genericAlert(context, handler, getString(R.string.common_info), getString(R.string.man_report_saved));
                    	getArticoliChiamata(true);
					}
                }
				catch (Exception e) {

                	Utils.gestioneEccezioni(context, e);
				}

				((Activity)context).runOnUiThread(() -> progress.cancel());
            }
        }.start();
    }

	/**
	 * Opens the map for the given items together with the call and the offline flag; called with
	 * all items or with one.
	 */
	private void visualizzaMappa(ArrayList<Articolo_Chiamata> p_array) {

		Intent intent = new Intent(context, ManutenzioniActivityDetailMap.class);
		intent.putExtra("array", p_array);
		intent.putExtra("chiamata", g_chiamata);
		intent.putExtra("offline", OFFLINE_MODE);
		startActivity(intent);
	}

	/**
	 * Scanner in multiple mode with REQUEST "MANUTENZIONI"; the receiver sends each SCANNER_READ
	 * with that request to checkManutenzioniBarcode, which checks matching items.
	 */
	private void letturaBarcode() {

	    startBarcodeActivity(1, 0, 0);
    }

	/**
	 * Scanner with REQUEST "RICERCA_ARTICOLO"; the receiver sends that result to trovaArticolo.
	 */
	private void ricercaBarcode() {

	    startBarcodeActivity();
    }

    /**
     * Asks for a serial number; OK searches by substring, so an empty entry matches the first
     * item, because every string contains "".
     */
    private void ricercaMatricola() {

	    handler.post(() -> {

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(getString(R.string.man_search_matricola));
            final EditText matricola = new EditText(context);
            matricola.setMinLines(1);
            matricola.setGravity(Gravity.TOP);
            matricola.setHint(getString(R.string.man_insert_matricola));

            alert.setView(matricola);

            alert.setPositiveButton(getString(R.string.common_ok), (di, i) -> trovaArticoloMatricola(matricola.getText().toString()));

            alert.setNegativeButton(getString(R.string.common_cancel), (di, i) -> di.dismiss());

            alert.create().show();
        });
    }

    /**
     * Scrolls to the first item whose Matricola contains the text; when none matches nothing is
     * shown.
     */
    protected void trovaArticoloMatricola(final String matricola) {

	    try {

            for (int i = 0; i < g_adapter.l_array.size(); i++) {

                if (g_adapter.l_array.get(i).Matricola.contains(matricola)) {

                    scrollListToIndex(i);
                    return;
                }
            }
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

	/**
	 * Called from onResume and after loads; returns at once before the adapter exists and does
	 * nothing when the id is not in the list.
	 */
	private void trovaArticoloID(int id) {

	    try {

            if (g_adapter == null)
                return;

            int num_articoli = g_adapter.l_array.size();

            for (int i = 0; i < num_articoli; i++) {

                if (g_adapter.l_array.get(i).ID == id) {

                    scrollListToIndex(i);
                    return;
                }
            }
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    private void fotoChiamata() {

	    try {

            // Utils.scattaFoto returns the path of the future image, kept in lastPhotoPath until
            // onActivityResult reads it.
            lastPhotoPath = Utils.scattaFoto(context, REQUEST_FOTO_CHIAMATA);
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    private void fotoUbicazione() {

	    try {

            lastPhotoPath = Utils.scattaFoto(context, REQUEST_FOTO_UBICAZIONE);
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    private void fotoArticolo(final Articolo_Chiamata p_articolo) {

	    try {

            // The item is stored before the camera starts, since the result only carries the
            // request code.
            lastPhotoArticolo = p_articolo;
            lastPhotoPath = Utils.scattaFoto(context, REQUEST_FOTO_ARTICOLO);
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    private void fotoArticoloUbicato(final Articolo_Chiamata p_articolo) {

	    try {

            lastPhotoArticolo = p_articolo;
            lastPhotoPath = Utils.scattaFoto(context, REQUEST_FOTO_ARTICOLO_UBICATO);
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Set by the start and finish callbacks of one item, read and reset when
     * TRASMETTI_BUFFER_FINISH arrives.
     */
    private boolean reloadArticles = false;

	/**
	 * Loads the items on a worker thread and applies them on the UI thread. With mantieni_check
	 * the IDs checked before the reload are checked again in the new list. Offline, the count of
	 * items still to finish is computed and the call saved locally first.
	 */
	private void getArticoliChiamata(final boolean mantieni_check) {

	    new Thread("getArticoliChiamata") {

	        ProgressDialog progress;

            @Override
            public void run() {

                try {

                    runOnUiThread(() -> progress = ProgressDialog.show(context, "", getString(R.string.man_ongoing_art_loading)));
					if (OFFLINE_MODE) {

						// Keeps the offline call record's pending count in line with the local
						// items before they are read.
						g_chiamata.manut_da_eseguire = DatabaseHelper.getInstance(context).getNumeroManutenzioniDaTerminareChiamata(g_chiamata.ID_Chiamata);
						DatabaseHelper.getInstance(context).updateChiamataOffline(g_chiamata);
					}

                    g_array = Manutenzioni.getArticoliChiamata(context, handler, OFFLINE_MODE, g_chiamata.ID_Chiamata, "");

                    runOnUiThread(() -> {

                        // An empty list shows a notice and disables the action and search buttons.
                        if (g_array.size() == 0) {
                            Utils.genericAlert(context, handler, "", getString(R.string.man_no_art_to_be_maintained));
                            runOnUiThread(() -> {
                                btn_azioni.setEnabled(false);
                                btn_ricerca.setEnabled(false);
                            });
                        }

                        // SELEZIONATI DA CHECKARE
                        ArrayList<Integer> ids = getIdManutenzioniCheckedArray();

                        // Checked IDs were read before setArray replaced the list, because the new
                        // items start unchecked; e.g. items 4 and 9 checked and a reload of 4, 7
                        // and 9 checks 4 and 9 again.
                        if (g_adapter != null) {

                            g_adapter.setArray(new ArrayList<>(g_array));

                            if (mantieni_check) {

                                int num_manutenzioni = g_adapter.l_array.size();

                                for (int i = 0; i < num_manutenzioni; i++) {

                                    if (ids.contains(g_adapter.l_array.get(i).ID))
                                        g_adapter.l_array.get(i).setChecked(true);
                                }
                            }
                        } else {

                            // First load only: creates the adapter and the click listener; later
                            // loads just replace the adapter data.
                            ListView lv = (ListView) findViewById(R.id.listView2);
                            g_adapter = new CustomAdapters.CustomAdapterArticoli(context, R.layout.list_manutenzioni_articoli_new_item,
                                    new ArrayList<>(g_array), handler, false);

                            lv.setAdapter(g_adapter);

                            lv.setOnItemClickListener((adapter, v, index, id) -> {

                                Articolo_Chiamata articolo = g_adapter.getItemAtPosition(index);

                                // With manutenzioni_azioni_barcode on, tapping any row but the
                                // last selected one offers a barcode scan instead of the actions;
                                // a scan found by trovaArticolo sets last_id_selected through
                                // infoArticolo, which then unlocks that row.
                                if (Utils.getPreference(context).getBoolean("manutenzioni_azioni_barcode", false) && last_id_selected != articolo.ID) {

                                    Utils.genericQuest(context, handler, getString(R.string.man_barcode_reading), getString(R.string.man_disabled_actions), getString(R.string.common_barcode),
                                            getString(R.string.common_cancel), () -> ricercaBarcode(),
                                            null);
                                }
                                else {

                                    gestisciAzioneArticolo(articolo);
                                }
                            });
                        }

                        // Scrolls back to the last selected item unless it is now terminated
                        // (Stato 3).
                        int num_manutenzioni = g_array.size();

                        for (int i = 0; i < num_manutenzioni; i++) {

                            Articolo_Chiamata manutenzione = g_array.get(i);

							if (manutenzione.ID == last_id_selected) {

								if (manutenzione.Stato != 3) trovaArticoloID(last_id_selected);
								break;
							}
                        }

						btn_azioni.setEnabled(true);
						btn_ricerca.setEnabled(true);

						// Message 5 (CHECK_CONVALIDA) refreshes the selection bar for the restored
						// checks.
						handler.obtainMessage(5, 0, 0).sendToTarget();
					});
                } catch (Exception e) {

                    Utils.gestioneEccezioni(context, e);
                }

                runOnUiThread(() -> progress.cancel());
            }
        }.start();
    }

	/**
	 * Without a network only a notice is shown; otherwise Manutenzioni.downloadOfflineManutenzioni
	 * stores the call's data and its callback loads the list keeping checks.
	 */
	private void downloadOfflineData() {

	    new Thread("downloadOfflineData") {

            ProgressDialog progress;

            @Override
            public void run() {

                ((Activity)context).runOnUiThread(() -> progress = ProgressDialog.show(context, "", getString(R.string.common_ongoing_download)));

                try {

                    if (!Utils.checkNetwork(context)) {

                        Utils.genericAlert(context, handler, "", getString(R.string.common_no_internet));
                    }
                    else {

                        new Manutenzioni.downloadOfflineManutenzioni(context, g_chiamata, () -> getArticoliChiamata(true));
                    }
                }
                catch (Exception e) {

                    Utils.gestioneEccezioni(context, e);
                }

                ((Activity)context).runOnUiThread(() -> progress.cancel());
            }
        }.start();
    }

	/**
	 * Offline, checked items are closed locally. Online, the elapsed time for the call is fetched
	 * at the current timestamp, and the same timestamp goes on to convalidaManutenzioni and
	 * setTempiThread.
	 */
	private void convalidaManutenzioniMinuti() {

		if (OFFLINE_MODE) {

			convalidaManutenzioniOffline();
		}
		else {

            new Thread() {

			    String l_dataora;
			    ProgressDialog progress;

		        @Override
		        public void run() {

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());

                    try {

					    runOnUiThread(() -> progress = ProgressDialog.show(context, "", getString(R.string.man_calc_mins)));

                        l_dataora = sdf.format(System.currentTimeMillis());

                        if (!Utils.checkNetwork(context)) {

                            Utils.genericAlert(context, handler, "", getString(R.string.common_no_internet));
                        }
                        else {

                            // MANUTENZIONI_GET_TEMPI returns a duration text that
                            // convalidaManutenzioni parses.
                            final String mins = ws.MANUTENZIONI_GET_TEMPI(g_chiamata.ID_Chiamata, l_dataora);

                            runOnUiThread(() -> convalidaManutenzioni(mins, l_dataora));
                        }

                    } catch (Exception e) {

                        Utils.gestioneEccezioni(context, e);
                    }

                    finally {

					    runOnUiThread(() -> progress.cancel());
                    }
                }
            }.start();
        }
    }

    /**
     * For each checked ID, stores the string from MANUTENZIONI_SET_ORARIO (type 1, closing flag
     * true, current coordinates or 0,0 with no fix) in the offline queue and sets the local Stato
     * to 3. The list then reloads with no checks kept, even when nothing was checked.
     */
    private void convalidaManutenzioniOffline() {

        try {

            ArrayList<Integer> ids = getIdManutenzioniCheckedArray();

            double lat_corrente = 0;
            double lon_corrente = 0;

            if (lastKnownLocationFix != null) {

                lat_corrente = lastKnownLocationFix.getLatitude();
                lon_corrente = lastKnownLocationFix.getLongitude();
            }

            int size = ids.size();

            if (size > 0) {

                DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);

                for (int id_manutenzione_detail : ids) {

                    String request = ws.MANUTENZIONI_SET_ORARIO(id_manutenzione_detail,
                            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()),
                            1, "", true, lat_corrente, lon_corrente);

                    dbhelper.inserisciWebServiceManutenzioniOffline(request, g_chiamata.ID_Chiamata, id_manutenzione_detail);
                    dbhelper.aggiornaCampoArticoliManutenzioniOffline(g_chiamata.ID_Chiamata, id_manutenzione_detail, "Stato", "3");
                }
            }

            getArticoliChiamata(false);

        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Shows the fetched duration as editable hours, minutes and seconds and, on OK, sends it for
     * the checked items, asking first for a description when the descrizione_Fine_Chiamata
     * preference is on.
     */
    private void convalidaManutenzioni(String minutiString, String dataOra) {

	    handler.post(() -> {

            try {

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(getString(R.string.man_convalid));
                alert.setMessage(getString(R.string.man_spec_time));

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_convalida_manutenzione, null);

                // Duration returned as e.g. "1g 2h 3m 4s" (days, hours, minutes, seconds)
                String durata = minutiString.replace(" ", "");

                // Units are read in the order g, h, m, s, each part cut off after use; e.g. "1g 2h
                // 3m 4s" gives 1, 2, 3, 4 and then 26 hours, since days are folded into hours. A
                // missing unit stays 0, so "45m" gives 0h 45m 0s.
                int giorni = 0;
                int ore = 0;
                int minuti = 0;
                int secondi = 0;

                if (durata.contains("g")) {

                    // Text before a unit that is not a number throws NumberFormatException, caught
                    // below, and no dialog opens.
                    giorni = Integer.parseInt(durata.substring(0, durata.indexOf("g")));
                    durata = durata.substring(durata.indexOf("g") + 1);
                }

                if (durata.contains("h")) {

                    ore = Integer.parseInt(durata.substring(0, durata.indexOf("h")));
                    durata = durata.substring(durata.indexOf("h") + 1);
                }

                if (giorni > 0) ore += (giorni * 24);

                if (durata.contains("m")) {

                    minuti = Integer.parseInt(durata.substring(0, durata.indexOf("m")));
                    durata = durata.substring(durata.indexOf("m") + 1);
                }

                if (durata.contains("s")) {

                    secondi = Integer.parseInt(durata.substring(0, durata.indexOf("s")));
                }

                final TextView txt_ore = (TextView) layout.findViewById(R.id.txt_durata_h);
                txt_ore.setText(String.valueOf(ore));

                final TextView txt_minuti = (TextView) layout.findViewById(R.id.txt_durata_m);
                txt_minuti.setText(String.valueOf(minuti));

                final TextView txt_secondi = (TextView) layout.findViewById(R.id.txt_durata_s);
                txt_secondi.setText(String.valueOf(secondi));

                alert.setPositiveButton(getString(R.string.common_ok), (di, idx) -> {

                    // Rebuilt from the edited fields in "Hh Mm Ss" form, e.g. "26h 3m 4s".
                    String tempo = txt_ore.getText().toString() + "h " + txt_minuti.getText().toString() + "m " + txt_secondi.getText().toString() + "s";

                    boolean descrizione = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Fine_Chiamata", false);

                    if (descrizione) {

                        AlertDialog.Builder alert_2 = new AlertDialog.Builder(context);
                        alert_2.setTitle(getString(R.string.common_description));
                        final EditText desc = new EditText(context);
                        desc.setHint(getString(R.string.man_write_description));
                        desc.setLines(4);
                        desc.setGravity(Gravity.TOP);
                        alert_2.setView(desc);

                        alert_2.setNegativeButton(getString(R.string.common_cancel), (di_2, i) -> di_2.dismiss());

                        alert_2.setPositiveButton(getString(R.string.common_ok), (di_2, i) -> {

                            String testo_descrizione = desc.getText().toString();
                            // The checked IDs are read when the description is confirmed, so
                            // checks changed while the dialog is open are included.
                            final String idManutenzioniChecked = getIdManutenzioniChecked();
                            setTempiThread(idManutenzioniChecked, tempo, dataOra, testo_descrizione);
                            di_2.dismiss();
                        });

                        alert_2.setCancelable(false);
                        alert_2.create().show();
                    }
                    else {

                        setTempiThread(getIdManutenzioniChecked(), tempo, dataOra, "");
                    }

                    di.dismiss();
                });

                alert.setView(layout);
                alert.setNegativeButton(getString(R.string.common_cancel), (di, i) -> di.dismiss());
                alert.create().show();

            } catch (Exception e) {

                Utils.gestioneEccezioni(context, e);
            }
        });
    }

    /**
     * Sends the time and description for a ";"-separated list of IDs through
     * MANUTENZIONI_SET_TEMPI. With no network it offers a retry that calls this method again. Only
     * the reply "OK" counts as success: a toast and a reload that drops checks; any other reply is
     * shown as text.
     */
    private void setTempiThread(final String p_Lista_ID, final String p_Minuti, final String p_DataOra, final String p_descrizione) {

	    new Thread() {

	        ProgressDialog progress;

            @Override
            public void run() {

                try {

			        runOnUiThread(() -> progress = ProgressDialog.show(context, "", getString(R.string.man_ongoing_conv)));

                    if (!Utils.checkNetwork(context))

                        Utils.genericRetry(context, handler, "", getString(R.string.common_no_internet), () -> setTempiThread(p_Lista_ID, p_Minuti, p_DataOra, p_descrizione));

                    else {

                        final String ret = ws.MANUTENZIONI_SET_TEMPI(p_Lista_ID, p_Minuti, p_DataOra, p_descrizione, false);

                        if (ret.equals("OK")) {

                            Utils.toastShort(context, handler, getString(R.string.man_convalidated_data));

                            getArticoliChiamata(false);
                        }
                        else {

                            Utils.genericAlert(context, handler, "", ret);
                        }
                    }
                } catch (Exception e) {

                    Utils.gestioneEccezioni(context, e);
                }

                finally {

			        runOnUiThread(() -> progress.cancel());
                }
            }
        }.start();
    }

    private void chiudiManutenzioneArticoloRapportino(final Articolo_Chiamata p_articolo) {

	    try {

            // Coordinates are rounded to five decimals and stay 0 when no fix has arrived.
            double lat_inizio = 0;
            double lon_inizio = 0;

            if (lastKnownLocationFix != null) {

                lat_inizio = Utils.round5Decimals(lastKnownLocationFix.getLatitude());
                lon_inizio = Utils.round5Decimals(lastKnownLocationFix.getLongitude());
            }

            if (OFFLINE_MODE) {

                // Offline: the closing request is queued with the closing-with-report text and the
                // local Stato set to 3, then the list reloads without checks.
                String WS = ws.MANUTENZIONI_SET_ORARIO(p_articolo.ID,
                        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()),
                        1,
                        getString(R.string.man_closing_with_report),
                        true,
                        lat_inizio,
                        lon_inizio);

                DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
                dbhelper.inserisciWebServiceManutenzioniOffline(WS, g_chiamata.ID_Chiamata, p_articolo.ID);
                dbhelper.aggiornaCampoArticoliManutenzioniOffline(g_chiamata.ID_Chiamata, p_articolo.ID, "Stato", "3");
                getArticoliChiamata(false);
            }
            else {

                // Online: the single ID is sent with duration "0s" and the closing text; the ID
                // has no trailing ";", unlike the lists from getIdManutenzioniChecked.
                setTempiThread(String.valueOf(p_articolo.ID), "0s", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()),
                        getString(R.string.man_closing_with_report));
            }
        }

        catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    private void ricambiManutenzioniSelezionate() {

	    try {

            // After the spare parts are entered, checks are kept unless the
            // manutenzioni_ricambi_chiusura preference is on.
            new Manutenzioni.Ricambi(context, handler, g_chiamata.ID_Chiamata, g_chiamata.ID_Cliente, getIdManutenzioniCheckedArray(),
                    OFFLINE_MODE, 0, () -> getArticoliChiamata(!Utils.getBooleanPreference(context, "manutenzioni_ricambi_chiusura")), true);
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    private void lavorazioniManutenzioniSelezionate() {

	    try {

            // Works on the checked items themselves; the reload afterwards drops checks.
            new Manutenzioni.Lavorazioni(context, handler, g_chiamata.ID_Chiamata, getManutenzioniCheckedArray(), OFFLINE_MODE, () -> getArticoliChiamata(false));
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    private void modificaDateManutenzioniSelezionate() {

	    // Passes the checked items with no callback, so the list is not reloaded here.
	    new Manutenzioni.ModificaDate(context, handler, g_chiamata.ID_Chiamata, getManutenzioniCheckedArray(), OFFLINE_MODE, null);
    }

    private void modificaNoteSelezionate() {

	    // Note editing for all checked items; the reload keeps checks.
	    new Manutenzioni.ModificaNote(context, handler, g_chiamata.ID_Chiamata, getManutenzioniCheckedArray(), OFFLINE_MODE, () -> getArticoliChiamata(true));
    }

    private void modificaPressione(final Global.TipoPressione tipoPressione) {

	    // Static or dynamic pressure for the checked items, chosen by the menu code (5 or 6); the
	    // reload keeps checks.
	    new Manutenzioni.ModificaPressione(context, handler, g_chiamata.ID_Chiamata, getManutenzioniCheckedArray(), OFFLINE_MODE, tipoPressione,
                () -> getArticoliChiamata(true));
    }

    /**
     * Checks every item whose Barcode equals the code exactly, so several can match; it never
     * unchecks. A toast reports a match or the code that was not found.
     */
    private void checkManutenzioniBarcode(String barcode) {

        try {

            boolean trovati = false;

            for (int i = 0; i < g_adapter.l_array.size(); i++) {

                if (g_adapter.l_array.get(i).Barcode.equals(barcode)) {

                    g_adapter.l_array.get(i).setChecked(true);
                    trovati = true;
                }
            }

            if (trovati)

                Utils.toastShort(context, handler, "Articolo selezionato");

			else

				Utils.toastShort(context, handler, "Attenzione! " + barcode + " non presente in lista");

            g_adapter.notifyDataSetChanged();
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

	/**
	 * Type 1 starts multiple scanning for items and type 2 single scanning for spare parts with
	 * the ids; any other type starts the scanner with no REQUEST extra.
	 */
	public void startBarcodeActivity(int tipo, int id_chiamata, int id_manutenzione) {

        Intent intent = new Intent(context, ZxingBarcodeReader.class);

		switch (tipo) {

            case 1:

                intent.putExtra("REQUEST", "MANUTENZIONI");
                intent.putExtra("MULTIPLA", true);
                break;

			case 2:

                intent.putExtra("REQUEST", "RICAMBI");
                intent.putExtra("MULTIPLA", false);
                intent.putExtra("id_chiamata", id_chiamata);
                intent.putExtra("id_manutenzione", id_manutenzione);
                break;
        }

		startActivity(intent);
	}

    /**
     * Search-mode scanner; its result reaches trovaArticolo through the SCANNER_READ broadcast.
     */
    public void startBarcodeActivity() {

        Intent intent = new Intent(context, ZxingBarcodeReader.class);
        intent.putExtra("REQUEST", "RICERCA_ARTICOLO");
        startActivity(intent);
    }

    /**
     * Looks for the first item whose Barcode or Matricola equals the code exactly, scrolls to it
     * and opens its details after infoArticolo's 1000 ms delay; with no match a toast shows the
     * code. Scanner, broadcast and NFC reads all end here.
     */
    protected void trovaArticolo(String barcode) {

        try {

            Articolo_Chiamata trovato = null;

            for (int i = 0; i < g_adapter.l_array.size(); i++) {

                Articolo_Chiamata articolo = g_adapter.l_array.get(i);

                if (articolo.Barcode.equals(barcode) || articolo.Matricola.equals(barcode)) {

                    trovato = g_adapter.l_array.get(i);
                    scrollListToIndex(i);
                    break;
                }
            }

            if (trovato != null)

                infoArticolo(trovato);

			else

			    Utils.toastShort(context, handler, String.format(getString(R.string.man_not_present_onlist), barcode));

        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Runs 100 ms later on the main handler, so callers on any thread and just after adapter
     * updates can use it. It smooth-scrolls the row to 200 pixels from the top over 500 ms, then
     * setSelection puts it there directly.
     */
    private void scrollListToIndex(int index) {

	    handler.postDelayed(() -> {

            ListView list = (ListView) findViewById(R.id.listView2);
            list.smoothScrollToPositionFromTop(index,200,500);
            list.setSelection(index);

        },100);
    }

	/**
	 * Wraps the filename in "*%*" and "*#*" markers, e.g. "abc.jpg" becomes "*%*abc.jpg*#*", and
	 * stores it with the bytes through databaseHelper.inserisciFoto.
	 */
	public void sendFoto(byte[] fotoByteArray, String filename) {

		try {

			String request = "*%*" + filename + "*#*";
			databaseHelper.inserisciFoto(request, fotoByteArray);

		} catch (Exception e) {

			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * A non-empty message gets a trailing "&", e.g. "abc.jpg" becomes "abc.jpg&"; an empty one is
	 * saved as is, with the current time_invalid.
	 */
	public void tracker(int tipo, String msg, Location loc) {
		
		if (!msg.equals("")) msg += "&";

		Utils.saveTrack(context, tipo, loc, time_invalid, msg);
	}

	/**
	 * Joins the checked IDs with a ";" after each, e.g. items 4 and 9 give "4;9;"; none checked
	 * gives an empty string.
	 */
	private String getIdManutenzioniChecked() {

		StringBuilder ids = new StringBuilder();

		try {

            for (int i = 0; i < g_adapter.l_array.size(); i++) {

                Articolo_Chiamata articolo = g_adapter.l_array.get(i);

				if (articolo.isChecked()) {

					ids.append(articolo.ID).append(";");
				}
			}
		} catch (Exception e) {

			Utils.gestioneEccezioni(context, e);
		}

		return ids.toString();
	}

    /**
     * Returns an empty list while the adapter does not exist yet, so getArticoliChiamata can call
     * it on the first load.
     */
    private ArrayList<Integer> getIdManutenzioniCheckedArray() {

        ArrayList<Integer> ids = new ArrayList<>();

        if (g_adapter == null)
            return ids;

        try {

            int num_manutenzioni = g_adapter.l_array.size();

            for (int i = 0; i < num_manutenzioni; i++) {

                Articolo_Chiamata articolo = g_adapter.l_array.get(i);

                if (articolo.isChecked())

                    ids.add(articolo.ID);
            }
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }

        return ids;
    }

    /**
     * Returns the checked item objects themselves, in list order.
     */
    private ArrayList<Articolo_Chiamata> getManutenzioniCheckedArray() {

        ArrayList<Articolo_Chiamata> array = new ArrayList<>();

        try {

            int num_manutenzioni = g_adapter.l_array.size();

            for (int i = 0; i < num_manutenzioni; i++) {

                Articolo_Chiamata articolo = g_adapter.l_array.get(i);

                if (articolo.isChecked()) {

                    array.add(articolo);
                }
            }
        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }

        return array;
    }

    /**
     * Returns -1 when the count fails, e.g. before the adapter exists; the handler then hides the
     * bar, since -1 is not greater than 0.
     */
    private int getNumManutenzioniChecked() {

        int num;

        try {

            int num_manutenzioni = g_adapter.l_array.size();
            num = 0;

            for (int i = 0; i < num_manutenzioni; i++) {

                Articolo_Chiamata articolo = g_adapter.l_array.get(i);

                if (articolo.isChecked())
                    num++;
            }
        } catch (Exception e) {

            num = -1;
        }

        return num;
    }

    /**
     * Checks every item with Stato 0 or 1 that does not require a report; with the
     * manutenzioni_azioni_barcode preference on it checks none. Existing checks are kept, and the
     * count includes items that were already checked.
     */
    private void selezionaTutto() {

        try {

            boolean manutenzioni_barcode = Utils.getBooleanPreference(context, "manutenzioni_azioni_barcode");
            int count = 0;
            int num_manutenzioni = g_adapter.l_array.size();

            for (int i = 0; i < num_manutenzioni; i++) {

                Articolo_Chiamata articolo = g_adapter.l_array.get(i);

                if ((articolo.Stato == 0 || articolo.Stato == 1) && !articolo.obbligo_rapportino && !manutenzioni_barcode) {

                    articolo.setChecked(true);
                    count++;
                }
            }

            Utils.toastShort(context, handler, count + " manutenzioni selezionate");

            handler.post(()-> g_adapter.notifyDataSetChanged());

        } catch (Exception e) {

            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Runs on the main looper, so posted tasks can touch views; only message CHECK_CONVALIDA is
     * handled here, and other messages are ignored.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(final Message msg) {

			try {

                if (msg.what == CHECK_CONVALIDA) {

                    if (getNumManutenzioniChecked() > 0)

                        ll_azioni_selezionati.setVisibility(View.VISIBLE);

                    else

                        ll_azioni_selezionati.setVisibility(View.GONE);
                }
			} catch (final Exception e) {

				Utils.gestioneEccezioni(context, e);
			}
		}
	};

	/**
	 * Compares each action ignoring case, and ignores an intent with no action.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action == null) return;

			else if (action.equalsIgnoreCase("it.torrilia.GPS")) {

				// The fix can be null if the extra is missing; readers already allow for a null
				// fix.
				lastKnownLocationFix = intent.getParcelableExtra("locationFix");
				time_invalid = intent.getIntExtra("time_invalid", 0);
			}

			else if (action.equalsIgnoreCase("it.torrilia.SCANNER_READ")) {

				// The REQUEST extra sends the read either to selection (MANUTENZIONI) or to search
				// (RICERCA_ARTICOLO); other values are ignored.
				if (intent.hasExtra("REQUEST") && intent.getStringExtra("REQUEST") != null) {

				    if (Objects.requireNonNull(intent.getStringExtra("REQUEST")).equals("MANUTENZIONI")) {

                        String barcode = intent.getStringExtra("SCAN_RESULT");
                        checkManutenzioniBarcode(barcode);
                    }
					else if (Objects.requireNonNull(intent.getStringExtra("REQUEST")).equals("RICERCA_ARTICOLO")) {

                        String barcode = intent.getStringExtra("SCAN_RESULT");
                        trovaArticolo(barcode);
                    }
				}
			}

            else if (action.equalsIgnoreCase("it.torrilia.AGGIORNA_MANUTENZIONI")) {

				// Without the extra the reload drops checks.
				boolean mantieni_check = false;

				if (intent.hasExtra("mantieni_check")) {

					mantieni_check = intent.getBooleanExtra("mantieni_check", false);
				}

				getArticoliChiamata(mantieni_check);
            }

			else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.CENSIMENTO_ARTICOLI_UB")) {

				// After a census the list reloads keeping checks.
				getArticoliChiamata(true);
			}

			else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.MANUTENZIONI_LAVORAZIONE")) {

				// Opens the work entries of the item sent in the extra; a missing item is ignored.
				Articolo_Chiamata p_articolo = (Articolo_Chiamata) intent.getSerializableExtra("articolo");

				if (p_articolo == null) return;

                new Manutenzioni.Lavorazioni(context, handler, g_chiamata.ID_Chiamata, p_articolo.ID, p_articolo.ID_Macchina, p_articolo.Tipo_Macchina, OFFLINE_MODE,
                        () -> getArticoliChiamata(true));
			}

			else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.MANUTENZIONI_RAPPORTINO")) {

				// Opens the call report dialog for the item sent in the extra.
				Articolo_Chiamata p_articolo = (Articolo_Chiamata) intent.getSerializableExtra("articolo");
				Manutenzioni.rapportinoChiamata(context, handler, OFFLINE_MODE, g_chiamata, p_articolo, false, false, false);
			}

			else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode")) {

				if (intent.hasExtra("barcode")) {

					String barcode = intent.getStringExtra("barcode");
					trovaArticolo(barcode);
				}
			}

			else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.TRASMETTI_BUFFER_FINISH")) {

			    // Reloads only when a start or finish action asked for it, then clears the request
			    // whether or not a reload ran.
			    if (reloadArticles) {

			        getArticoliChiamata(false);
                }

			    reloadArticles = false;
            }

			else if (action.equalsIgnoreCase("it.torrilia.NFC_READED")) {

                // NFC reads go through the same search as scanned barcodes.
                String barcode = intent.getStringExtra("result");
                trovaArticolo(barcode);
            }
		}
	};
}
