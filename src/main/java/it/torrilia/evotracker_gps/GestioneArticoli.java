/*
 * Lets an operator pick a location record from a web service, then list, search and act on the
 * articles placed there. onResume looks at the shared fields g_id_ubicazione and g_filtro_attivo
 * to choose between the location search dialog, the article search dialog and a repeat of the last
 * article search. Dialogs are opened by posting messages to mHandler, so code on worker threads
 * can trigger them. Network calls run on plain threads that show a ProgressDialog and hand their
 * results back through runOnUiThread or the handler. The web service methods build GET query
 * strings, parse the XML reply with DOM and return either lists or an OK flag.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.evotracker_gps.gestione_attivita.selector.selectorUbicazioni;
import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.GenericArray;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The chosen location, its description and the last search filter are kept in fields, so each
 * return to the foreground can restore the same screen.
 */
public class GestioneArticoli extends Activity {

	public Context context;
	DatabaseHelper databaseHelper;
	private EvoWebService ws;
	private EvoUtils evo = new EvoUtils();
	/**
	 * Starts from the intent extra and is replaced by each GPS broadcast. While it is null the
	 * zone checkbox is disabled and position updates are refused.
	 */
	private Location lastKnownLocationFix = null;
	/**
	 * Only the Ricerca button of the article dialog sets this, and nothing resets it. After that,
	 * onResume reruns the text search instead of reopening the dialog.
	 */
	private boolean g_filtro_attivo = false;
	/**
	 * Zero means no location has been chosen yet, and onResume then opens the location search.
	 */
	private int g_id_ubicazione = 0;
	private String g_desc_ubicazione = "";
	/**
	 * Holds the last text or scanned barcode. The archive and change-location flows reuse it to
	 * refresh the list with the same filter.
	 */
	private String g_filtro_ricerca = "";
	/**
	 * When true, the article action menu is built without the archive and change-location entries.
	 */
	private boolean offline = false;
	/**
	 * Item ids that onOptionsItemSelected matches against the menu built in onCreateOptionsMenu.
	 */
	final int MENU_RICERCA_UBICAZIONE = 0;
	final int MENU_RICERCA_ARTICOLO = 1;
	final int MENU_ART = 2;
	/**
	 * Message codes for mHandler. They stay clear of 1 and 2, which the toast helpers use.
	 */
	final int HANDLER_RICERCA_UBICAZIONE = 99;
	final int HANDLER_RICERCA_ARTICOLO = 98;
	final int HANDLER_TERMINA_ACTIVITY = 97;

	/**
	 * Request code for the QR scanner started from the location dialog. onActivityResult acts only
	 * on this code.
	 */
	final int REQUEST_QR = 1;

	/**
	 * Kept so onResume does not open a second copy while it is showing. onActivityResult writes a
	 * scanned code into its filter field, and the search thread dismisses it.
	 */
	AlertDialog dialog_ricercaUbicazione;

	/**
	 * Set by selezioneUbicazione. selezioneUbicazioneCallback later reads the chosen location from
	 * it.
	 */
	selectorUbicazioni ubicazioniOperatoreSelector;

	/**
	 * These two ids are captured when the action menu opens, because the selector callback
	 * receives no arguments and reads them here.
	 */
	int id_articolo_ub;
	int id_ubicazione_art_old;

	/**
	 * The handler is created while the activity is built on the main thread, so handleMessage runs
	 * on the UI thread. Worker threads use it for toasts and dialogs.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
					break;
				case HANDLER_RICERCA_UBICAZIONE:
					// msg.obj is the boxed Boolean that ricercaUbicazione passes. It is unboxed
					// into the dialog's close flag.
					ricercaUbicazioneDialog((Boolean) msg.obj);
					break;
				case HANDLER_RICERCA_ARTICOLO:
					ricercaArticoloDialog((Integer) msg.obj);
					break;
				case HANDLER_TERMINA_ACTIVITY:
					finish();
					break;

				default:
					break;
				}

			} catch (Exception e) {
				// The error text goes back through this same handler as a new code-1 message.
				Toast_Short(e.toString());
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			context = this;

			ws = new EvoWebService(context);
			databaseHelper = DatabaseHelper.getInstance(context);
			// The theme is applied before setContentView so the inflated layout uses it.
			setTheme(Global.THEME);
			setContentView(R.layout.list_generic_new);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// One receiver is registered for two actions, and the single unregisterReceiver in
			// onDestroy removes both registrations.
			context.registerReceiver(receiver, new IntentFilter("it.torrilia.SCANNER_READ"));

			context.registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));

			// All extras are optional. Missing keys leave the defaults 0, empty text and false.
			if (getIntent().hasExtra("id_ubicazione"))
				g_id_ubicazione = getIntent().getIntExtra("id_ubicazione", 0);
			if (getIntent().hasExtra("desc_ubicazione"))
				g_desc_ubicazione = getIntent().getStringExtra("desc_ubicazione");
			if (getIntent().hasExtra("chiamata_offline"))
				offline = getIntent().getBooleanExtra("chiamata_offline", false);

			// Location (GPS)
			if (getIntent().hasExtra("location"))
				lastKnownLocationFix = getIntent().getParcelableExtra("location");
		} catch (Exception e) {
			Toast_Short(e.toString());
		}
	}

	/**
	 * Example: on a first start without an id_ubicazione extra, the id is 0 and the location
	 * dialog opens. After location 42 has been picked and "abc" searched, coming back reruns
	 * ricercaArticoloThread("abc", 42). With no text search yet, the article dialog reopens
	 * instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (g_id_ubicazione == 0) {
			// After the QR scanner returns, the location dialog is still showing, so no duplicate
			// is stacked on it.
			if (dialog_ricercaUbicazione == null || !dialog_ricercaUbicazione.isShowing())
				ricercaUbicazione(false);
		} else if (g_filtro_attivo)
			ricercaArticoloThread(g_filtro_ricerca, g_id_ubicazione);
		else
			ricercaArticoli(g_id_ubicazione);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_RICERCA_UBICAZIONE, 0, "Ricerca Ubicazione").setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_RICERCA_ARTICOLO, 1, "Ricerca Articolo").setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_ART, 2, "Censimento Articolo").setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_RICERCA_UBICAZIONE:
			ricercaUbicazione(false);
			return true;
		case MENU_RICERCA_ARTICOLO:
			// This opens the article dialog even while g_id_ubicazione is still 0.
			ricercaArticoli(g_id_ubicazione);
			return true;
		case MENU_ART:
			// The last fix is passed as is and may be null.
			Manutenzioni.censimentoArticoliUb(context, g_id_ubicazione, g_desc_ubicazione, lastKnownLocationFix, null, false);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * super is not called, so back never closes the activity directly. Only the Ok button does, by
	 * posting the finish message.
	 */
	@Override
	public void onBackPressed() {
		try {
			Builder builder = new Builder(context);
			builder.setTitle("Attenzione");
			builder.setMessage("Uscire dal modulo?");
			builder.setPositiveButton("Ok", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("Annulla", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * A scanner broadcast stores the barcode as the filter and searches the current location at
	 * once. It does not set g_filtro_attivo. A GPS broadcast only replaces the stored fix.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		@SuppressLint("DefaultLocale")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equalsIgnoreCase("it.torrilia.SCANNER_READ")) {
				String barcode = intent.getStringExtra("SCAN_RESULT");
				g_filtro_ricerca = barcode;
				ricercaArticoloThread(barcode, g_id_ubicazione);

			} else if (action.equalsIgnoreCase("it.torrilia.GPS")) {
				lastKnownLocationFix = intent.getParcelableExtra("locationFix");
			}
		}
	};

	/**
	 * The scan must look like "prefix;;code". Example: "A;;123" splits into ["A","123"], and "123"
	 * is written into the location dialog's filter field. Text without ";;" changes nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_QR && resultCode == RESULT_OK) {
			try {
				String tmp = intent.getStringExtra("SCAN_RESULT").trim();
				if (tmp.contains(";;")) {
					String prefisso = tmp.split(";;")[0];
					String codice = tmp.split(";;")[1];
					if (dialog_ricercaUbicazione != null) {
						EditText txt_filtro = (EditText) dialog_ricercaUbicazione.findViewById(R.id.txt_filtro);
						if (txt_filtro != null) {
							txt_filtro.setText(codice);
						}
					}
				}
			} catch (Exception e) {
				Toast_Short(e.toString());
			}

		}

	}

	protected void scattaFoto() {
		try {
			Intent intent = new Intent(getApplicationContext(), AT_Camera.class);
			startActivityForResult(intent, 10);
		} catch (Exception e) {
		}
	}

	/**
	 * The request goes through the handler so the dialog is always built on the UI thread, even
	 * when a worker thread asks for it after an empty search.
	 */
	private void ricercaUbicazione(boolean chiudi) {
		mHandler.obtainMessage(HANDLER_RICERCA_UBICAZIONE, 0, 0, chiudi).sendToTarget();
	}

	/**
	 * With p_chiudi false the negative button reads "Chiudi" and finishes the activity, since no
	 * location was chosen. With true it reads "Annulla" and only closes the dialog.
	 */
	private void ricercaUbicazioneDialog(final boolean p_chiudi) {
		try {
			Builder builder = new Builder(context);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.censimento_articoli_ubicazioni, null);

			final CheckBox check_zona = (CheckBox) layout.findViewById(R.id.check_zona);
			// Without a fix the checkbox stays disabled, and therefore unchecked, so the search is
			// never limited by position.
			check_zona.setEnabled((lastKnownLocationFix != null));

			final TextView txt_filtro = (TextView) layout.findViewById(R.id.txt_filtro);

			Button btn_qr = (Button) layout.findViewById(R.id.btn_qr);

			// The scanner result arrives in onActivityResult, which fills txt_filtro of this
			// dialog while it stays open.
			btn_qr.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent;
					intent = new Intent(context, ZxingBarcodeReader.class);
					intent.putExtra("REQUEST", "LETTURISTI");
					intent.putExtra("MULTIPLA", false);
					startActivityForResult(intent, REQUEST_QR);
				}
			});

			builder.setTitle("Ricerca ubicazione");
			// Not cancelable, so the operator must press one of the two buttons.
			builder.setCancelable(false);
			builder.setView(layout);
			builder.setPositiveButton("Ricerca", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The search thread dismisses the dialog again on the UI thread before showing
					// its progress dialog.
					ricercaUbicazioneThread(txt_filtro.getText().toString(), check_zona.isChecked(), p_chiudi);
				}
			});
			builder.setNegativeButton((p_chiudi ? "Annulla" : "Chiudi"), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (!p_chiudi)
						mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
				}
			});
			dialog_ricercaUbicazione = builder.create();
			dialog_ricercaUbicazione.show();
		} catch (Exception e) {
			Log.d("", "");
		}
	}

	/**
	 * Runs the location query off the UI thread, then branches on the number of results. None
	 * reopens the location dialog, one is selected directly, and several are offered in a list
	 * dialog.
	 */
	@SuppressLint("HandlerLeak")
	protected void ricercaUbicazioneThread(String p_filtro, boolean p_zona, boolean p_chiudi) {
		try {

			Thread t = new Thread() {

				Dialog dialog;
				private ProgressDialog progress;
				ArrayList<GenericArray> array_ubicazioni = new ArrayList<GenericArray>();

				public void run() {
					try {
						// Both this block and the cancel in finally are posted to the same main
						// looper in order, so progress is assigned before cancel runs.
						runOnUiThread(() -> {
							dialog_ricercaUbicazione.dismiss();
							progress = ProgressDialog.show(context, "", "Caricamento in corso...");
						});

						// CLIENTI_GET wraps every failure in a RuntimeException, which the catch
						// below shows as a toast.
						array_ubicazioni = CLIENTI_GET(p_filtro, p_zona);

						if (array_ubicazioni.size() == 0) {
							Utils.toastShort(context, mHandler, "Nessun risultato");
							// the dialog must be built on the UI thread
							ricercaUbicazione(p_chiudi);
						} else if (array_ubicazioni.size() == 1) {
							// A filter that matches a single record selects it without asking and
							// moves straight to the article search.
							g_id_ubicazione = array_ubicazioni.get(0).ID;
							g_desc_ubicazione = array_ubicazioni.get(0).Descrizione;
							// The title is a view property, so it is set from the handler rather
							// than from this worker thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									setTitle(g_desc_ubicazione);
								}
							});
							ricercaArticoli(g_id_ubicazione);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
									// Inflates the same layout as the activity content, but as a
									// separate copy used only inside this dialog.
									View layout = inflater.inflate(R.layout.list_generic_new, null);
									ListView listView = (ListView) layout.findViewById(R.id.listview);
									listView.setAdapter(new GenericCustomAdapter(context, R.layout.list_generic_new_item, array_ubicazioni));
									listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											GenericArray array = (GenericArray) parent.getItemAtPosition(position);
											g_id_ubicazione = array.ID;
											g_desc_ubicazione = array.Descrizione;
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													setTitle(g_desc_ubicazione);
												}
											});
											ricercaArticoli(g_id_ubicazione);
											// dialog is this thread's field, assigned just before
											// show, so it is set by the time a row can be clicked.
											dialog.dismiss();
										}
									});
									Builder builder = new Builder(context);
									builder.setTitle("Ubicazioni");
									// Annulla and back-cancel both reopen the location search when
									// p_chiudi is false, so a location still has to be chosen or
									// the activity closed.
									builder.setNegativeButton("Annulla", new OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if (!p_chiudi)
												ricercaUbicazione(p_chiudi);
										}
									});
									builder.setOnCancelListener(new OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
											dialog.dismiss();
											if (!p_chiudi)
												ricercaUbicazione(p_chiudi);
										}
									});
									builder.setCancelable(true);
									builder.setView(layout);
									dialog = builder.create();
									dialog.show();
								}
							});
						}

					} catch (Exception e) {
						Toast_Short(e.toString());
					} finally {
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							}
						});
					}
				}
			};
			t.start();
		} catch (Exception e) {
			Toast_Short(e.toString());
		}
	}

	/**
	 * The id is boxed as an Integer in msg.obj. The handler unboxes it and opens the article
	 * search dialog.
	 */
	private void ricercaArticoli(int id_ubicazione) {
		mHandler.obtainMessage(HANDLER_RICERCA_ARTICOLO, 0, 0, id_ubicazione).sendToTarget();
	}

	private void ricercaArticoloDialog(final int id_ubicazione) {
		try {
			Builder builder = new Builder(context);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.censimento_articoli_filtro_articoli, null);

			final TextView txt_filtro = (TextView) layout.findViewById(R.id.txt_filtro);

			builder.setTitle("Ricerca articolo");
			builder.setCancelable(false);
			builder.setView(layout);
			// Saving the filter and raising the flag makes later onResume calls repeat this
			// search.
			builder.setPositiveButton("Ricerca", (dialog, which) -> {
				dialog.dismiss();
				g_filtro_ricerca = txt_filtro.getText().toString();
				g_filtro_attivo = true;
				ricercaArticoloThread(g_filtro_ricerca, id_ubicazione);
			});
			builder.setNeutralButton("Barcode", (dialog, which) -> {
				dialog.dismiss();
				startBarcodeActivity();
			});
			builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
			builder.create().show();
		} catch (Exception e) {
			Log.d("", "");
		}
	}

	/**
	 * Starts an activity through an implicit action with request code 0. onActivityResult acts
	 * only on REQUEST_QR, so a result for code 0 is not used there.
	 */
	public void startBarcodeActivity() {
		Intent intent = new Intent("it.torrilia.SCAN");
		intent.putExtra("REQUEST", "RICERCA_ARTICOLO");
		startActivityForResult(intent, 0);
	}

	/**
	 * Fetches the articles of one location that match the filter, then replaces the adapter of the
	 * activity's main list. The progress handling follows the same ordering as the location
	 * search.
	 */
	protected void ricercaArticoloThread(String p_filtro, int p_id_ubicazione) {
		try {

			Thread t = new Thread() {

				private ProgressDialog progress;
				ArrayList<Articolo_Ubicato> array = new ArrayList<Articolo_Ubicato>();

				public void run() {
					try {
						runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento in corso..."));

						array = (new EvoWebService(context)).ARTICOLI_UB_GET(0, p_id_ubicazione, 0, p_filtro);

						runOnUiThread(() -> {
							// This is the listview from the content view set in onCreate, not the
							// one in the location list dialog.
							ListView listView = (ListView) findViewById(R.id.listview);
							listView.setAdapter(new ArticoliCustomAdapter(context, R.layout.list_articoli_ub_new_item, array));
							listView.setOnItemClickListener((parent, view, position, id) -> {
								Articolo_Ubicato array = (Articolo_Ubicato) parent.getItemAtPosition(position);
								AzioneArticolo(array);
							});
						});
					} catch (Exception e) {
						Toast_Short(e.toString());
					} finally {
						runOnUiThread(() -> progress.cancel());
					}
				}
			};
			t.start();
		} catch (Exception e) {
			Toast_Short(e.toString());
		}
	}

	/**
	 * The index of the chosen item selects the switch case. The offline list has only five
	 * entries, so cases 5 and 6 are reachable only online.
	 */
	private void AzioneArticolo(final Articolo_Ubicato p_articolo) {
		try {
			String[] items = (offline ? new String[] { 
							"Modifica", 
							"Lista interventi", 
							"Aggiorna posizione", 
							"Programma manut.",
							"Documenti" }
							: new String[] { 
							"Modifica", 
							"Lista interventi", 
							"Aggiorna posizione", 
							"Programma manut.",
							"Documenti", 
							"Archivia articolo",
							"Cambia ubicazione"
							});
			
			Builder builder = new Builder(context);
			builder.setCancelable(true);
			builder.setTitle("Azioni");
			// Both ids are stored in fields because the location selector's callback reads them
			// later.
			id_articolo_ub = p_articolo.ID;
			id_ubicazione_art_old = p_articolo.ID_Cliente;
			
			builder.setItems(items, (dialog, which) -> {
				dialog.dismiss();
				switch (which) {
				case 0:
					Manutenzioni.modificaArticoloUb(context, p_articolo);
					break;
				case 1:
					Manutenzioni.interventiArticoloUb(context, p_articolo);
					break;
				case 2:
					aggiornaPosizioneArticolo(p_articolo.ID);
					break;
				case 3:
					new Manutenzioni.nuovaManutenzione(context, mHandler, p_articolo.ID);
					break;
				case 4:
					Manutenzioni.documenti(context, 3, p_articolo.ID, false, 0);
					break;
				case 5:
					archiviaArticolo(p_articolo.ID, g_id_ubicazione);
					break;
				case 6:
					selezioneUbicazione();
					break;
				default:
					break;
				}
			});
			builder.setPositiveButton("Annulla", (dialog, which) -> dialog.dismiss());
			builder.create().show();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	/**
	 * The confirmation dialog is posted to the handler. On Conferma, a worker thread calls the web
	 * service, and only an OK reply leads to the toast and a list refresh with the last filter.
	 */
	private void archiviaArticolo(final int id_articolo, final int id_ubicazione) {
		mHandler.post(() -> {
			Builder builder = new Builder(context);
			builder.setTitle("Attenzione!");
			builder.setMessage(
					"Stai archiviando l'articolo. Verranno disabilitate tutte le manutenzioni in essere ed eliminate quelle ancora da fare. L'operazione non sarà reversibile. Procedere?");
			builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
			builder.setPositiveButton("Conferma", (dialog, which) -> {

				try {
					Thread t = new Thread() {
						public void run() {
							if (ARTICOLI_UB_SET_ARCHIVIATO(id_articolo)) {
								Utils.toastShort(context, mHandler, "Articolo archiviato");
								ricercaArticoloThread(g_filtro_ricerca, id_ubicazione);
								dialog.dismiss();
							}
						}
					};
					t.start();
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		});

	}

	/**
	 * Same confirm, call and refresh pattern as archiving. After an OK reply the list is refreshed
	 * with the article's previous location id and the last filter.
	 */
	private void cambiaUbicazioneArticolo(final int id_articolo, final int id_ubicazione, final int id_ubicazione_new) {
		mHandler.post(() -> {
			Builder builder = new Builder(context);
			builder.setTitle("Attenzione!");
			builder.setMessage(
					"Stai cambiando l'ubicazione dell'articolo. Verrà modificata anche quella di tutte le manutenzioni associate in sospeso. L'operazione non sarà reversibile. Procedere?");
			builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
			builder.setPositiveButton("Conferma", (dialog, which) -> {

				try {
					Thread t = new Thread() {
						public void run() {
							if (ARTICOLI_UB_SET_UBICAZIONE(id_articolo, id_ubicazione, id_ubicazione_new)) {
								Utils.toastShort(context, mHandler, "Ubicazione articolo aggiornata");
								ricercaArticoloThread(g_filtro_ricerca, id_ubicazione);
								dialog.dismiss();
							}
						}
					};
					t.start();
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
				dialog.dismiss();
			});
			builder.setCancelable(false);
			builder.create().show();
		});

	}

	/**
	 * Asks for confirmation only when a fix exists. lastKnownLocationFix is read when Aggiorna is
	 * pressed, so a broadcast arriving while the dialog is open supplies the newer fix.
	 */
	protected void aggiornaPosizioneArticolo(final int id_articolo) {
		try {
			if (lastKnownLocationFix != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Builder builder = new Builder(context);
						builder.setTitle("Aggiorna posizione");
						builder.setMessage("Aggiornare la posizione dell'articolo ubicato con la posizione attuale?");
						builder.setNegativeButton("Annulla", new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton("Aggiorna", new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Manutenzioni.aggiornaPosizioneArticoloUb(context, mHandler, id_articolo,
										lastKnownLocationFix, null);
								dialog.dismiss();
							}
						});
						builder.setCancelable(false);
						builder.create().show();
					}
				});
			} else {
				Utils.genericAlert(context, mHandler, "", "Segnale GPS non valido");
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Builds a GET query for location records and parses the CLIENTI rows. Latitude and longitude
	 * are sent only when p_zona is set and a fix exists, otherwise those parameters are empty. The
	 * p_Password variable stays empty, because the password parameter is already appended inside
	 * p_Username.
	 */
	protected ArrayList<GenericArray> CLIENTI_GET(String p_filtro, boolean p_zona) {

		ArrayList<GenericArray> array = new ArrayList<GenericArray>();
		try {

			String url = "";
			String method_name = "CLIENTI_GET_ZONA_4?";
			String p_Latitudine = "";
			String p_Longitudine = "";
			String p_Cliente = "";
			String p_Username = "";
			String p_Password = "";
			String p_raggio = "500";
			String p_id_operatore = "0";
			String Modalita = "0";

			if (lastKnownLocationFix != null) {
				if (p_zona) {
					p_Latitudine = String.valueOf(lastKnownLocationFix.getLatitude()).replace(",", ".");
					p_Longitudine = String.valueOf(lastKnownLocationFix.getLongitude()).replace(",", ".");
				}
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";

			p_Cliente = "p_Cliente=" + preferences.getString("id_cliente", "") + "&";

			p_Username = "p_Username=&";
			p_Username += "p_Password=&";
			
			p_Latitudine = "p_Latitudine=" + p_Latitudine + "&";
			p_Longitudine = "p_Longitudine=" + p_Longitudine + "&";
			p_raggio = "p_raggio=" + p_raggio + "&";
			// Example: "via roma" is encoded to "via+roma", and the replace turns it into
			// "via%20roma".
			p_filtro = "p_filtro=" + URLEncoder.encode(String.valueOf(p_filtro), "UTF-8").replace("+", "%20") + "&";
			String p_carburante = "p_carburante=" + String.valueOf(false).toLowerCase() + "&";
			p_id_operatore = "p_id_operatore=" + p_id_operatore + "&";
			Modalita = "p_Modalita_Visualizzazione=" + Modalita + "";

			url += method_name + p_Cliente + p_Username + p_Password + p_Latitudine + p_Longitudine + p_raggio + p_filtro + p_carburante + p_id_operatore + Modalita;

			// Spaces and line feeds still in the assembled string, such as any in the id_cliente
			// preference, are substituted before the URL is built.
			url = url.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d");

			HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);

			urlConnection.setDoInput(true);

			// Connect
			urlConnection.connect();

			// Read the response
			Document doc;
			// try-with-resources closes the stream, and finally disconnects even when parsing
			// throws.
			try (InputStream in = urlConnection.getInputStream()) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				urlConnection.disconnect();
			}

			// A reply without NewDataSet yields an empty list, which the search thread treats as
			// no results.
			if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
				NodeList nodeRoot = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

				for (int i = 0; i < nodeRoot.getLength(); i++) {
					if (nodeRoot.item(i).getNodeName().equals("CLIENTI")) {
						NodeList fields = nodeRoot.item(i).getChildNodes();

						String descrizione = "";
						int id = 0;

						for (int j = 0; j < fields.getLength(); j++) {
							if (fields.item(j).getNodeName().equals("ID")) {
								// An ID or Ragione_Sociale element with no text makes
								// getFirstChild return null, and the exception ends up rethrown
								// below.
								id = Integer.parseInt(fields.item(j).getFirstChild().getNodeValue());
							} else if (fields.item(j).getNodeName().equals("Ragione_Sociale")) {
								descrizione = fields.item(j).getFirstChild().getNodeValue();
							}
						}
						// Rows without a positive ID are dropped.
						if (id > 0)
							array.add(new GenericArray(id, descrizione));
					}
				}
			}

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

		return array;
	}

	/**
	 * Same request pattern, but it reads ARTICOLI rows using lowercase "id" and "Descrizione". Any
	 * exception is swallowed and yields the list built so far, or an empty one.
	 */
	protected ArrayList<GenericArray> ARTICOLI_GET(String p_filtro) {
		ArrayList<GenericArray> array = new ArrayList<GenericArray>();
		try {

			String url = "";
			String method_name = "ARTICOLI_GET?";
			String p_Cliente = "";
			String p_Username = "";

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";

			p_Cliente = "p_Cliente=" + preferences.getString("id_cliente", "") + "&";

			p_Username = "p_Username=&";
			p_Username += "p_Password=";

			url += method_name + p_Cliente + p_Username;

			url = url.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d");

			HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);

			urlConnection.setDoInput(true);

			// Connect
			urlConnection.connect();

			// Read the response
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urlConnection.getInputStream());

			if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
				NodeList nodeRoot = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();

				for (int i = 0; i < nodeRoot.getLength(); i++) {
					if (nodeRoot.item(i).getNodeName().equals("ARTICOLI")) {
						NodeList fields = nodeRoot.item(i).getChildNodes();

						String descrizione = "";
						int id = 0;

						for (int j = 0; j < fields.getLength(); j++) {
							if (fields.item(j).getNodeName().equals("id")) {
								id = Integer.parseInt(fields.item(j).getFirstChild().getNodeValue());
							} else if (fields.item(j).getNodeName().equals("Descrizione")) {
								descrizione = fields.item(j).getFirstChild().getNodeValue();
							}
						}
						if (id > 0)
							array.add(new GenericArray(id, descrizione));
					}
				}
			}

		} catch (Exception ex) {
		}

		return array;
	}

	/**
	 * Called from a worker thread. It returns true only when the first <string> element's text is
	 * exactly "OK". Any other reply, a missing element or an exception gives false, with
	 * exceptions passed to Utils.gestioneEccezioni.
	 */
	protected boolean ARTICOLI_UB_SET_ARCHIVIATO(int p_id_articolo_ub) {
		try {

			String url = "";
			String method_name = "ARTICOLI_UB_SET_ARCHIVIATO?";
			String param_id_articolo_ub = "";
			String p_archiviato = "";
			String p_Cliente = "";
			String p_Username = "";

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";

			p_Cliente = "p_Cliente=" + preferences.getString("id_cliente", "") + "&";

			p_Username = "p_Username=&";
			p_Username += "p_Password=&";
			param_id_articolo_ub = "p_ID_Articolo_UB=" + p_id_articolo_ub + "&";
			p_archiviato = "p_Archiviato=" + true + "";

			url += method_name + p_Cliente + p_Username + param_id_articolo_ub + p_archiviato;

			url = url.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d");

			HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);

			urlConnection.setDoInput(true);

			// Connect
			urlConnection.connect();

			// Read the response
			Document doc;
			try (InputStream in = urlConnection.getInputStream()) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				urlConnection.disconnect();
			}

			if (doc.getElementsByTagName("string").item(0) != null) {
				String returnValue = doc.getElementsByTagName("string").item(0).getChildNodes().item(0).getNodeValue();
				return (returnValue.equals("OK") ? true : false);
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
		return false;
	}

	/**
	 * Sends the article id with its old and new location ids. The result follows the same OK rule
	 * as the archive call.
	 */
	protected boolean ARTICOLI_UB_SET_UBICAZIONE(int p_id_articolo_ub, int p_id_ubicazione_old, int p_id_ubicazione_new) {
		try {

			String url = "";
			String method_name = "ARTICOLI_UB_SET_UBICAZIONE?";
			String param_id_articolo_ub = "";
			String param_id_ubicazione_old = "";
			String param_id_ubicazione_new  = "";
			String p_Cliente = "";
			String p_Username = "";

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			url = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";

			p_Cliente = "p_Cliente=" + preferences.getString("id_cliente", "") + "&";

			p_Username = "p_Username=&";
			p_Username += "p_Password=&";
			param_id_articolo_ub = "p_ID_Articolo_UB=" + p_id_articolo_ub + "&";
			param_id_ubicazione_old = "p_ID_Ubicazione_Old=" + p_id_ubicazione_old + "&";
			param_id_ubicazione_new = "p_ID_Ubicazione_New=" + p_id_ubicazione_new ;

			url += method_name + p_Cliente + p_Username + param_id_articolo_ub + param_id_ubicazione_old + param_id_ubicazione_new;

			url = url.replace(" ", "%20").replace(String.valueOf((char) 10), "%0d");

			HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);

			urlConnection.setDoInput(true);

			// Connect
			urlConnection.connect();

			// Read the response
			Document doc;
			try (InputStream in = urlConnection.getInputStream()) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				urlConnection.disconnect();
			}

			if (doc.getElementsByTagName("string").item(0) != null) {
				String returnValue = doc.getElementsByTagName("string").item(0).getChildNodes().item(0).getNodeValue();
				return (returnValue.equals("OK") ? true : false);
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);		
		}
		return false;
	}
	
	/**
	 * Both toast helpers go through mHandler, so any thread can call them.
	 */
	public void Toast_Short(String text) {
		mHandler.obtainMessage(1, 0, 0, text).sendToTarget();
	}

	public void Toast_Long(String text) {
		mHandler.obtainMessage(2, 0, 0, text).sendToTarget();
	}

	/**
	 * Draws a row from its own clone of the list, while item clicks read ArrayAdapter's list
	 * through getItemAtPosition. Both hold the same entries when the adapter is created.
	 */
	public class GenericCustomAdapter extends ArrayAdapter<GenericArray> {

		ArrayList<GenericArray> l_array = new ArrayList<GenericArray>();
		int textViewResourceId;

		public GenericCustomAdapter(Context context, int textViewResourceId, ArrayList<GenericArray> arrayList) {
			super(context, textViewResourceId, arrayList);
			l_array = (ArrayList<GenericArray>) arrayList.clone();
			this.textViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// A recycled row view is reused, and only a null one is inflated.
			if (view == null) {
				view = getLayoutInflater().inflate(textViewResourceId, parent, false);
			}

			GenericArray lArray = l_array.get(position);

			TextView tmp;

			tmp = (TextView) view.findViewById(R.id.txt_1);
			tmp.setText(lArray.Descrizione);

			return view;
		}
	}

	/**
	 * Optional fields are hidden when empty. Note, Area_Ubicazione, Linea and Reparto must be
	 * non-null because equals is called on them.
	 */
	public class ArticoliCustomAdapter extends ArrayAdapter<Articolo_Ubicato> {

		ArrayList<Articolo_Ubicato> l_array = new ArrayList<Articolo_Ubicato>();
		int textViewResourceId;

		public ArticoliCustomAdapter(Context context, int textViewResourceId, ArrayList<Articolo_Ubicato> arrayList) {
			super(context, textViewResourceId, arrayList);
			l_array = (ArrayList<Articolo_Ubicato>) arrayList.clone();
			this.textViewResourceId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				view = getLayoutInflater().inflate(textViewResourceId, parent, false);
			}

			Articolo_Ubicato lArray = l_array.get(position);

			TextView tmp;
			tmp = (TextView) view.findViewById(R.id.txt_matricola);
			tmp.setText(lArray.Matricola);

			tmp = (TextView) view.findViewById(R.id.txt_note);
			tmp.setText(lArray.Note);
			// Visibility is set both ways on every bind, so a recycled row does not keep a field
			// hidden from an earlier article.
			tmp.setVisibility((lArray.Note.equals("")) ? View.GONE : View.VISIBLE);

			tmp = (TextView) view.findViewById(R.id.txt_codice_targa);
			tmp.setText(lArray.codice_targa);

			tmp = (TextView) view.findViewById(R.id.txt_descrizione);
			tmp.setText(((lArray.Articolo)));

			tmp = (TextView) view.findViewById(R.id.txt_area_ub);
			tmp.setText((lArray.Area_Ubicazione));
			tmp.setVisibility((lArray.Area_Ubicazione.equals("")) ? View.GONE : View.VISIBLE);

			tmp = (TextView) view.findViewById(R.id.txt_linea);
			tmp.setText((lArray.Linea));
			tmp.setVisibility((lArray.Linea.equals("")) ? View.GONE : View.VISIBLE);

			tmp = (TextView) view.findViewById(R.id.txt_reparto);
			tmp.setText((lArray.Reparto));
			tmp.setVisibility((lArray.Reparto.equals("")) ? View.GONE : View.VISIBLE);

			return view;
		}
	}
	
	/*
	 * ******************************************************************************************************************* 
	 *      SELETTORE UBICAZIONI - START 
	 * *******************************************************************************************************************
	 */
	
	private final Runnable selezioneUbicazioneCallback = new Runnable() {
		// optInt returns -1 when the choice has no "id", and that -1 is then passed on as the new
		// location.
		public void run() {
			int newIdUbicazione = ubicazioniOperatoreSelector.getUbicazioneScelta().optInt("id", -1);
			int idUbicazioneAttuale = id_ubicazione_art_old;
			cambiaUbicazioneArticolo(id_articolo_ub,idUbicazioneAttuale,newIdUbicazione);
		}
	 };

	/**
	 * Hands the selector the handler, context and callback. The callback later reads the choice
	 * back through ubicazioniOperatoreSelector.
	 */
	private void selezioneUbicazione() {
		ubicazioniOperatoreSelector = new selectorUbicazioni(mHandler,context,selezioneUbicazioneCallback);
	}
	
	/*
	 * ******************************************************************************************************************* 
	 *      SELETTORE UBICAZIONI - END
	 * *******************************************************************************************************************
	 */

}
