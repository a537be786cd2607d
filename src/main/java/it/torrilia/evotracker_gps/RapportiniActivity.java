/*
 * Activity for filling in one report form (rapportino) or privacy notice, saving it to the local
 * SQLite database and optionally sending it to the server. onCreate reads the intent extras into
 * fields and picks a start path. In edit mode, modificaRapportino gathers saved reports and
 * selezionaRapportino loads the chosen one. Privacy notices first fetch client data through
 * getDatiCliente, and other forms go straight to caricaStrutturaRapportino, which builds the field
 * list. The save button runs confermaRapportino, then salvaRapportino, which writes a header row
 * and one detail row per field and then either calls trasmettiRapportino or finishes with the new
 * row id. Worker threads and the main thread share the id and mode fields, and the main-looper
 * handler runs all dialog and list updates.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.RapportinoItem;
import it.torrilia.type.WebServiceResponse;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Form state lives in instance fields that background threads write and main-thread callbacks
 * read, so the order of the load and save steps matters more than the thread each step runs on.
 */
@SuppressWarnings("ALL")
public class RapportiniActivity extends Activity {
	
	//FLAG
	private int id_rapportino = 0;
	/**
	 * Used as the window title and stored with the saved header row; selezionaRapportino replaces
	 * it with the chosen report's model description.
	 */
	private String desc_rapportino = "";
	private int id_cliente_rap = 0;
	private int id_chiamata = 0;
	/**
	 * Defaults to -1 when the caller gives no local call row, and is passed unchanged into
	 * inserisciRapportinoTx.
	 */
	private int id_chiamata_sqlite = -1;
	private int id_manutenzione_detail = 0;
	private Articolo_Chiamata articolo = null;
	/**
	 * Read as a string extra and passed only to inserisciRapportinoTx.
	 */
	private String id_ev_rapp = "";
	/**
	 * When true, the form structure is not refreshed from the server, and after saving, neither
	 * transmission nor the forced data sync runs.
	 */
	private boolean manutenzioni_offline = false;
	/**
	 * Set only at the end of caricaStrutturaRapportino; it switches the confirmation dialog to a
	 * read-only preview.
	 */
	private boolean soloAnteprima = false;
	/**
	 * Comes from the "edit" extra and sends onCreate down the modificaRapportino path, which takes
	 * priority over the privacy path.
	 */
	private boolean edit_rapportino = false;
	/**
	 * True when the report being edited was read from the local database (its row has
	 * timestamp_ins). salvaRapportino also sets it after a first insert, so later saves overwrite
	 * that local row.
	 */
	private boolean edit_locale = false;
	/**
	 * The _id of the saved report being edited, or 0 for a new one. While it is above zero, stored
	 * values replace the defaults and privacy prefill.
	 */
	private int id_rapportino_modifica = 0;
	/**
	 * Path returned by Utils.scattaFoto. The RESULT_FOTO branch of onActivityResult reads it back
	 * to process the photo.
	 */
	private String last_photo_path = "";
	/**
	 * List position of the photo field that was tapped. The processed image is written into the
	 * item at this position.
	 */
	private int last_photo_rapp_index = -1;
	private boolean privacy = false;
	private boolean compilabile = false;
	/**
	 * Together with id_rapportino > 0, makes id_rapportino a local row id: edit mode reads that
	 * single row and skips the server archive.
	 */
	private boolean fromLocalDb = false;
	
	//LAYOUT
	private ListView list_rapportino;
	
	//altre classi
	private Context context;
	/**
	 * Null until caricaStrutturaRapportino builds it; onActivityResult writes signature and photo
	 * data through it.
	 */
	private CustomAdapters.CustomAdapterRapportiniItem adapter;
	/**
	 * Client record from getDatiCliente. It stays null when the fetch fails or is skipped, and
	 * then the privacy prefill is skipped.
	 */
	private JSONObject cliente;
	private DatabaseHelper databaseHelper;
	/**
	 * Kept so setResultAndFinish can hand every original extra back to the caller.
	 */
	private Bundle bundle;
	/**
	 * Set to the saved header row id before a successful finish, and returned as the "id" extra.
	 */
	private long id;
	
	/**
	 * Bound to the main looper so worker threads can show and cancel dialogs and touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Request code for the signature screen; the result carries the image bytes and the extras
     * bundle sent with the request.
     */
    private static final int RESULT_FIRMA = 1;
    /**
     * Request code for the camera capture started by Utils.scattaFoto.
     */
    private static final int RESULT_FOTO = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			
			context = this;
			// Marks a form as open. Both onDestroy and setResultAndFinish set it back to false.
			Utils.putBooleanPreference(context, "rapportini_edit", true);

			// Applied before setContentView so the layout is inflated with the app theme.
			setTheme(Global.THEME);
			setContentView(R.layout.activity_rapportini);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			
			bundle = getIntent().getExtras();
			// Without extras no form can be identified, so the activity closes at once.
			if (bundle == null) {
				Utils.toastShort(context, handler, "Errore apertura rapportino");
				finish();
				return;
			}
			// This id arrives as a string; a non-numeric or missing value leaves it at 0, so "12"
			// gives 12 and "abc" gives 0.
			if (bundle.containsKey("id_rapportino")) if (Utils.isNumeric(bundle.getString("id_rapportino"))) id_rapportino = Integer.parseInt(bundle.getString("id_rapportino"));
			if (bundle.containsKey("desc_rapportino")) desc_rapportino = bundle.getString("desc_rapportino");
			
			databaseHelper = DatabaseHelper.getInstance(context);
			
			list_rapportino = findViewById(R.id.list_rapportino);
			Button btn_salva = findViewById(R.id.btn_salva);

			btn_salva.setOnClickListener(view -> {
				confermaRapportino();
			});
			
			// Copies every extra into a JSONObject only so that the whole launch request can be
			// written to the log.
			JSONObject j = new JSONObject();
			for (String s : bundle.keySet()) {
				j.put(s, bundle.get(s));
			}
			Utils.writeLog(context, "RapportiniActivity " + j);
			
			if (bundle.containsKey("articolo")) articolo = (Articolo_Chiamata) bundle.getSerializable("articolo");
			if (bundle.containsKey("manutenzioni_offline")) manutenzioni_offline = bundle.getBoolean("manutenzioni_offline");
			if (bundle.containsKey("id_ev_rapp")) id_ev_rapp = bundle.getString("id_ev_rapp");
			if (bundle.containsKey("id_cliente_rap")) id_cliente_rap = bundle.getInt("id_cliente_rap");
			if (bundle.containsKey("id_chiamata")) id_chiamata = bundle.getInt("id_chiamata");
			if (bundle.containsKey("id_chiamata_sqlite")) id_chiamata_sqlite = bundle.getInt("id_chiamata_sqlite");
			if (bundle.containsKey("id_manutenzione_detail")) id_manutenzione_detail = bundle.getInt("id_manutenzione_detail");
			if (bundle.containsKey("edit")) edit_rapportino = bundle.getBoolean("edit");
			if (bundle.containsKey("privacy")) privacy = bundle.getBoolean("privacy");
			if (bundle.containsKey("compilabile")) compilabile = bundle.getBoolean("compilabile");
			if (bundle.containsKey("from_local_db")) fromLocalDb = bundle.getBoolean("from_local_db");
			
			// The same button saves both kinds of form; only its label changes with the privacy
			// flag.
			btn_salva.setText(privacy ? "SALVA INFORMATIVA" : "SALVA RAPPORTINO");
			
			// Edit mode wins over privacy. A privacy notice opened for editing still goes through
			// modificaRapportino, and the read-only preview is decided later.
			if (edit_rapportino) {
				modificaRapportino();
			} else {
				if (privacy) {
					getDatiCliente();
				} else {
					caricaStrutturaRapportino();
				}
			}
			
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Asks before leaving. Confirming finishes with RESULT_CANCELED, and the empty second
		// callback keeps the user on the form.
		Utils.genericQuest(context, handler, "USCITA", "Uscendo senza salvare perderai tutti i dati eventualmente immessi.\nContinuare?", () -> setResultAndFinish(RESULT_CANCELED), () -> {
		});
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the open-form flag even when the activity ends without setResultAndFinish.
        Utils.putBooleanPreference(context, "rapportini_edit", false);
    }
	
	private void setResultAndFinish(int type) {
		setResultAndFinish(type, false);
	}
	
	/**
	 * The extras go back both spread flat and nested as "bundle", together with the saved row id.
	 * The no_rapportini flag is added only when edit mode found nothing to edit.
	 */
	private void setResultAndFinish(int type, boolean noRapportini) {
		try {
            Utils.putBooleanPreference(context, "rapportini_edit", false);

			Intent i = new Intent();
			i.putExtras(bundle);
			if (noRapportini) i.putExtra("no_rapportini", true);
			i.putExtra("bundle", bundle);
			i.putExtra("id", id);
			setResult(type, i);
			// Resets a static flag on Manutenzioni before finishing.
			Manutenzioni.activityRapportiniOpen = false;
			finish();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored.
		switch(requestCode) {
			case RESULT_FIRMA:
				try {
					if (resultCode == Activity.RESULT_OK) {
                        // Posted to the main thread because it changes the adapter. The index_rapp
                        // sent at launch selects the signature field, which receives the image
                        // bytes and the name uuid + ".jpg".
                        handler.post(() -> {
							Bundle extras = data.getBundleExtra("extras");
							if (extras == null) return;
							RapportinoItem ri = adapter.getItem(extras.getInt("index_rapp"));
							ri.byte_img = data.getByteArrayExtra("byteArray");
							ri.Valore = extras.getString("uuid") + ".jpg";
							adapter.SetItem(extras.getInt("index_rapp"), ri);
						});
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
				break;
			case RESULT_FOTO:
				try {
					if (resultCode == Activity.RESULT_OK) {
						// Rotating, scaling and compressing the photo runs off the main thread,
						// and a progress dialog is shown meanwhile.
						new Thread("") {
							ProgressDialog progress;
							RapportinoItem ri;
							@Override
							public void run() {
                                handler.post(() -> progress = ProgressDialog.show(context, "", "Elaborazione foto..."));
								Bitmap bitmap = Utils.rotateAndScalePhoto(context, last_photo_path);
								String uuid = "";
								// When no bitmap is produced, ri stays null, so the final post
								// only closes the dialog and the field keeps its old value.
								if (bitmap == null) {
                                    Utils.toastShort(context, handler, "Bitmap non processato");
                                }
								else {
									// The stored name is the last path segment with hyphens
									// removed; for example, a path ending in "ab-cd.jpg" gives
									// "abcd.jpg".
									uuid = Uri.parse(last_photo_path).getLastPathSegment().replace("-", "");
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									// Compressed at JPEG quality 100. The bytes are kept on the
									// item and uploaded by salvaRapportino under the name in
									// Valore.
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
									ri = adapter.getItem(last_photo_rapp_index);
									ri.byte_img = stream.toByteArray();
									ri.Valore = uuid;
								}
								handler.post(() -> {
									progress.cancel();
									if (ri != null) adapter.SetItem(last_photo_rapp_index, ri);
								});
							}
						}.start();
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
				break;
		}
	}
	
	private void modificaRapportino() {
		// Builds one candidate list from local rows and server archive rows, then lets the user
		// pick which saved report to edit.
		new Thread("modificaRapportino") {
		    ProgressDialog progress;
		    AlertDialog dialog;
			final ArrayList<JSONObject> l_array = new ArrayList<>();
			@Override
			public void run() {
                handler.post(() -> progress = ProgressDialog.show(context, "", "Caricamento in corso..."));
				try {
					//aggiungi i rapportini in locale
					try {
						Cursor c = null;
						// Opened from a local report, only that row is read. Otherwise, all local
						// reports for this client, call and maintenance detail are read.
						if (fromLocalDb && id_rapportino > 0) {
							c = databaseHelper.getRapportinoById(id_rapportino);
						}
						else {
							c = databaseHelper.getRapportiniTxSingle(id_cliente_rap, id_chiamata, id_manutenzione_detail);
						}
						try {
							while (c.moveToNext()) {
								JSONObject j = new JSONObject();
								// Each column is copied as a string. The "locale" key is added,
								// but selezionaRapportino tells local from server rows by
								// timestamp_ins.
								for (int i = 0; i < c.getColumnCount(); i++) {
									j.put(c.getColumnName(i), c.getString(i));
								}
								j.put("locale", true);
								l_array.add(j);
							}
						} finally {
							if (c != null) {
								c.close();
							}
						}
					} catch(Exception e1) {
						Utils.gestioneEccezioni(context, e1);
					}
					
					//aggiungi i rapportini sul server web (non se aperto da un rapportino del db locale)
					if (!(fromLocalDb && id_rapportino > 0)) {
						if (Utils.checkNetwork(context)) {
							HashMap<String, String> params = new HashMap<>();
							params.put("p_id_dispositivo", Utils.getIdDispositivo(context));
							params.put("p_id_operatore", String.valueOf(Utils.getIdOperatore(context)));
							params.put("p_id_cliente_rap", String.valueOf(id_cliente_rap));
							// Privacy notices send the report id (only when above zero) instead of
							// the call id, so the archive is looked up per notice.
							if (!privacy) {
								params.put("p_id_chiamata", String.valueOf(id_chiamata));
							}
							else {
								if (id_rapportino > 0) {
									params.put("p_id_rapportino", String.valueOf(id_rapportino));
								}
							}
							params.put("p_id_manutenzione_detail", String.valueOf(id_manutenzione_detail));
							WebServiceResponse wsr = new EvoWebService(context).CALL_WS_JSON("RAPPORTINI_GET_ARCHIVIO", params);
							// A service error or a missing "rapportini" array leaves only the
							// local rows in the list.
							if (!wsr.error) {
								if (wsr.json.has("rapportini")) {
									JSONArray rapportini = wsr.json.getJSONArray("rapportini");
									for (int i = 0; i < rapportini.length(); ++i) {
										l_array.add(rapportini.getJSONObject(i));
									}
								}
							}
						}
						else {
	                        Utils.toastShort(context, handler, "OFFLINE - Solo rapportini locali");
						}
					}
					
					// No candidates finishes with no_rapportini, and exactly one candidate is
					// opened without asking. Two or more open a picker.
					if (l_array.size() == 0) {
                        Utils.toastShort(context, handler, "Non sono presenti rapportini salvati");
						setResultAndFinish(RESULT_CANCELED, true);
					}
					else {
						if (l_array.size() == 1) {
							selezionaRapportino(l_array.get(0));
						}
						else {
                            // The picker is built on the main thread. It cannot be cancelled, so
                            // the user must pick a report or press Annulla, which closes the
                            // activity.
                            handler.post(() -> {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setCancelable(false);
								builder.setTitle("Rapportini salvati");
								LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View convertView = inflater.inflate(R.layout.list_generic_new, null);
								builder.setView(convertView);
								ListView list_stock = convertView.findViewById(R.id.listview);
								
								CustomAdapter adapter = new CustomAdapter(context, R.layout.list_rapportini_modifica, l_array);
								list_stock.setAdapter(adapter);
								// The dialog field is assigned before show, so it is already set
								// when a row is clicked.
								list_stock.setOnItemClickListener((parent, view1, position, id) -> {
									selezionaRapportino((JSONObject)parent.getItemAtPosition(position));
									dialog.dismiss();
								});
								
								builder.setPositiveButton("Annulla", (dialog1, which) -> {
									dialog1.dismiss();
									setResultAndFinish(RESULT_CANCELED);
								});
								
								/*********** ESEGUO IL DIALOG **********/
								dialog = builder.create();
								dialog.show();
							});
						}
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}

                // Runs on every path. When a report is selected, its structure loads on a separate
                // thread with its own progress dialog.
                handler.post(() -> {
					try {
						if (progress != null && progress.isShowing()) {
							progress.cancel();
						}
					} catch (Exception e1) {
						Utils.gestioneEccezioni(context, e1);
					}
				});
			}
			
			// Rows show the model description, where the report is stored, the date, and optional
			// serial, article and type lines.
			class CustomAdapter extends ArrayAdapter<JSONObject> {

				final int textViewResourceId;
				final ArrayList<JSONObject> l_array;

				public CustomAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> l_array) {
					super(context, textViewResourceId, l_array);
					// The adapter reads rows from its own copy of the list; the picker's click
					// handler uses parent.getItemAtPosition.
					this.l_array = new ArrayList<>(l_array);
					this.textViewResourceId = textViewResourceId;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
					}
					try {
						JSONObject rapportino = l_array.get(position);
						TextView txt1 = convertView.findViewById(R.id.txt_1);
						txt1.setText(rapportino.optString("desc_rapportini_modello"));
						TextView txt2 = convertView.findViewById(R.id.txt_2);
						TextView txt3 = convertView.findViewById(R.id.txt_3);
						// Local rows carry timestamp_ins in epoch milliseconds and show "LOCALE"
						// in blue. Server rows give "data" as "dd/MM/yyyy HH:mm:ss", which is
						// redisplayed without seconds and marked "SERVER" in green.
						if (rapportino.has("timestamp_ins")) {
							txt2.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(rapportino.optLong("timestamp_ins")));
							txt3.setText("LOCALE");
							txt3.setTextColor(getResources().getColor(R.color.blu_1));
						}
						else {
							SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
							txt2.setText(sdf.format(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).parse(rapportino.optString("data"))));
							txt3.setText("SERVER");
							txt3.setTextColor(getResources().getColor(R.color.verde_1));
						}
						TextView txt_matricola = convertView.findViewById(R.id.txt_matricola);
						// Empty optional fields are hidden with GONE, so recycled rows do not show
						// an earlier row's text.
						if (rapportino.optString("matricola").equals("")) {
							txt_matricola.setVisibility(View.GONE);
						}
						else {
							txt_matricola.setVisibility(View.VISIBLE);
							txt_matricola.setText(rapportino.optString("matricola"));
						}
						TextView txt_articolo = convertView.findViewById(R.id.txt_articolo);
						if (rapportino.optString("descrizione").equals("")) {
							txt_articolo.setVisibility(View.GONE);
						}
						else {
							txt_articolo.setVisibility(View.VISIBLE);
							txt_articolo.setText(rapportino.optString("descrizione"));
						}
						LinearLayout ll_tipologia = convertView.findViewById(R.id.ll_tipologia);
                        String tipo_modello = rapportino.optString("tipo_modello");
                        String tipo_cliente = rapportino.optString("tipo_cliente");
						// The type line is hidden when both values are empty; otherwise
						// tipo_modello is shown in preference to tipo_cliente.
						if (tipo_modello.equals("") && tipo_cliente.equals("")) {
							ll_tipologia.setVisibility(View.GONE);
						}
						else {
							ll_tipologia.setVisibility(View.VISIBLE);
                            TextView txt_tipologia = convertView.findViewById(R.id.txt_tipologia);
							txt_tipologia.setText(tipo_modello.equals("") ? tipo_cliente : tipo_modello);
						}
						
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
					return convertView;
				}
			}
		}.start();
	}
	
	private void selezionaRapportino(JSONObject rapportino) {
		// Saved rows carry the model id in id_rapportini_modello and their own row id in _id.
		// These become the structure to load and the stored values to merge in.
		try {
			//salva flag risultato dalla sql locale
			edit_locale = rapportino.has("timestamp_ins");
			id_rapportino = rapportino.getInt("id_rapportini_modello");
			desc_rapportino = rapportino.getString("desc_rapportini_modello");
			id_rapportino_modifica = rapportino.getInt("_id");
			caricaStrutturaRapportino();
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
    private void caricaStrutturaRapportino() {
		// Shows the form: it refreshes the model's field list, loads any stored values, fills each
		// field's starting value, then attaches the adapter and item-click handler.
		new Thread("caricaStrutturaRapportino") {
			
			ProgressDialog progress;
			final ArrayList<RapportinoItem> l_array = new ArrayList<>();
			final HashMap<Integer, String> hash_valori = new HashMap<>();
			
			@Override
			public void run() {
				
				handler.post(() -> {
                    progress = ProgressDialog.show(context, "", "Caricamento in corso...");
                    setTitle(desc_rapportino);
                });
				
				try {
					Utils.writeLog(context, "caricaStrutturaRapportino " + id_rapportino);
					
					//aggiorna dati
					Cursor c;
					// With a model id, a connection and online mode, the local field definitions
					// for the model are replaced by the server's copy. All rows are deleted, then
					// each returned row is inserted, and id_rapportino takes the id from the first
					// row.
					if (id_rapportino > 0 && Utils.checkNetwork(context) && !manutenzioni_offline) {
						HashMap<String, String> params = new HashMap<>();
						params.put("p_ID_Rapportini_Modello", String.valueOf(id_rapportino));
						params.put("p_ID_Manutenzione_Detail", String.valueOf(id_manutenzione_detail));
						WebServiceResponse wsr = new EvoWebService(context).CALL_WS_JSON("RAPPORTINI_MODELLO_DETAIL_GET_2", params);
						if (!wsr.error) {
							if (wsr.json.has("RAPPORTINI_MODELLO_DETAIL")) {
								JSONArray array = wsr.json.getJSONArray("RAPPORTINI_MODELLO_DETAIL");
								if (array.length() > 0) {
									Utils.writeLog(context, "Rapportino aggiornato online (" + array.length() + "elementi)");
									id_rapportino = array.getJSONObject(0).getInt("ID_Rapportini_Modello");
									databaseHelper.deleteRapportiniDetailOfflineID(id_rapportino);
									for (int i = 0; i < array.length(); ++i) {
										databaseHelper.inserisciRapportiniDetailOfflineJSON(array.getJSONObject(i));
									}
								}
							}
						}
					}
					
					//carica eventuale rapportino da modificare
					if (id_rapportino_modifica > 0) {
						if (edit_locale) {
							c = databaseHelper.getRapportiniTxDetail(id_rapportino_modifica);
							try {
								while (c.moveToNext()) {
									for (int i = 0; i < c.getColumnCount(); ++i) {
										hash_valori.put(c.getInt(c.getColumnIndexOrThrow("id_detail")), c.getString(c.getColumnIndexOrThrow("valore")));
									}
								}
							} finally {
								if (c != null) {
									c.close();
								}
							}
						}
                        else if (Utils.checkNetwork(context)) {
							HashMap<String, String> params = new HashMap<>();
							params.put("p_id_rapportino", String.valueOf(id_rapportino_modifica));
							WebServiceResponse wsr = new EvoWebService(context).CALL_WS_JSON("RAPPORTINI_GET_ARCHIVIO_DETAIL", params);
							if (!wsr.error) {
								if (wsr.json.has("valori")) {
                                    JSONArray array = wsr.json.getJSONArray("valori");
									for (int i = 0; i < array.length(); ++i) {
										JSONObject j = array.getJSONObject(i);
										hash_valori.put(j.getInt("id_detail"), URLDecoder.decode(j.getString("valore"), "UTF-8"));
									}
								}
							}
						}
                        else {
                            Utils.genericAlert(context, handler, "OFFLINE", "Impossibile caricare valori rapportino.\nConnessione internet assente.");
                        }
					}
					
					// A model id reads its fields by column name. With no model id,
					// getRapportinoOffline is read by position: columns 1 to 8 map to the
					// constructor arguments, and the flag is looked up by name.
					if (id_rapportino > 0) {
						Utils.writeLog(context, "getRapportiniDetailOffline");
                        try (Cursor c1 = databaseHelper.getRapportiniDetailOffline(String.valueOf(id_rapportino))) {
                            while (c1.moveToNext()) {
                                RapportinoItem ri = new RapportinoItem(
                                        c1.getString(c1.getColumnIndexOrThrow("ID")),
                                        c1.getString(c1.getColumnIndexOrThrow("ID_RAPPORTINI_MODELLO")),
                                        c1.getString(c1.getColumnIndexOrThrow("ETICHETTA")),
                                        c1.getString(c1.getColumnIndexOrThrow("TIPO")),
                                        c1.getString(c1.getColumnIndexOrThrow("ELENCO")),
                                        c1.getString(c1.getColumnIndexOrThrow("VALORE_DEFAULT")),
                                        c1.getString(c1.getColumnIndexOrThrow("COLORE")),
                                        c1.getInt(c1.getColumnIndexOrThrow("ORDINAMENTO")),
                                        c1.getInt(c1.getColumnIndexOrThrow("ID_FLAG_ENABLE")));
                                l_array.add(ri);
                            }
                        }
					}
                    else {
						Utils.writeLog(context, "getRapportinoOffline");
                        c = databaseHelper.getRapportinoOffline();
                        try {
							while (c.moveToNext()) {
								RapportinoItem ri = new RapportinoItem(
                                        c.getString(1), //ID
                                        c.getString(2), //ID_RAPPORTINI_MODELLO
                                        c.getString(3), //ETICHETTA
                                        c.getString(4), //TIPO
                                        c.getString(5), //ELENCO
                                        c.getString(6), //VALORE_DEFAULT
                                        c.getString(7), //COLORE
                                        c.getInt(8), //ORDINAMENTO
										c.getInt(c.getColumnIndexOrThrow("ID_FLAG_ENABLE")));
								l_array.add(ri);
							}
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
					}
					Utils.writeLog(context, "Rapportino (" + l_array.size() + "elementi)");
					for (int i = 0; i < l_array.size(); ++i) {
						
						RapportinoItem ri = l_array.get(i);
						// A colour stored as the text "null" or left empty becomes "", which the
						// preview treats as uncoloured.
						ri.Colore = l_array.get(i).Colore.equals("null") || l_array.get(i).Colore.equals("") ? "" : l_array.get(i).Colore;
						
					    //imposta valore in caso di modifica di un rapportino
						if (id_rapportino_modifica > 0) {
							if (hash_valori.containsKey(Integer.parseInt(l_array.get(i).ID))) {
								l_array.get(i).Valore = hash_valori.get(Integer.parseInt(l_array.get(i).ID));
							}
							continue;
						}
						
						//privacy
						if (privacy && cliente != null) {
							String label = l_array.get(i).Etichetta.toLowerCase();
							if (label.contains("nome")) {
								l_array.get(i).Valore = cliente.optString("Persona_Riferimento");
								continue;
							}
							if (label.contains("via")) {
								l_array.get(i).Valore = cliente.optString("indirizzo_via_strada");
								continue;
							}
							if (label.contains("citt")) {
								l_array.get(i).Valore = cliente.optString("indirizzo_paese");
								continue;
							}
							if (label.contains("cap")) {
								l_array.get(i).Valore = cliente.optString("indirizzo_cap");
								continue;
							}
							if (label.contains("prov")) {
								l_array.get(i).Valore = cliente.optString("indirizzo_provincia");
								continue;
							}
							if (label.contains("mail")) {
								l_array.get(i).Valore = cliente.optString("email");
								continue;
							}
							// A "tel" label prefers telefono and a "cel" label prefers cellulare;
							// each falls back to the other number when its own is empty.
							if (label.contains("tel")) {
								//telefono o cellulare
								l_array.get(i).Valore = cliente.optString("telefono").equals("") ? cliente.optString("cellulare") : cliente.optString("telefono");
								continue;
							}
							if (label.contains("cel")) {
								//telefono o cellulare
                                l_array.get(i).Valore = cliente.optString("cellulare").equals("") ? cliente.optString("telefono") : cliente.optString("cellulare");
								continue;
							}
							if (label.contains("data")) {
								//get data attuale
								l_array.get(i).Valore = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
								continue;
							}
							if (label.contains("luogo")) {
								//get luogo (indirizzo città)
								l_array.get(i).Valore = cliente.optString("indirizzo_paese");
								continue;
							}
						}
						
						// Type 3 fields start from their Elenco text and all others from their
						// default. A stored "null" becomes "".
						if (Integer.parseInt(l_array.get(i).Tipo) == 3) {
							l_array.get(i).Valore = l_array.get(i).Elenco.equals("null") ? "" : l_array.get(i).Elenco;
						}
						else {
							l_array.get(i).Valore = l_array.get(i).Valore_Default.equals("null") ? "" : l_array.get(i).Valore_Default;
						}
					}
					
					list_rapportino.setItemsCanFocus(true);
					// The adapter is built here but attached on the main thread in the post below.
					adapter = new CustomAdapters.CustomAdapterRapportiniItem(context, R.layout.rapportini_item, l_array, list_rapportino);
					list_rapportino.setOnItemClickListener((parent, view, position, id) -> {
						RapportinoItem ri = (RapportinoItem) parent.getItemAtPosition(position);
						// Only signature (9), photo (10), date (5) and time (7) fields react to a
						// tap; other types are edited inside their row views.
						switch (Integer.parseInt(ri.Tipo)) { //cambio data, cambio ora
                            case 9: //firma digitale
								Intent intent = new Intent(getApplicationContext(), FirmaDigitale.class);
								intent.putExtra("text_top_right", "FIRMA DIGITALE");
								Bundle extras = new Bundle();
								// The signature name is the field id followed by a 14-digit
								// yyyyMMddHHmmss timestamp, and onActivityResult appends ".jpg".
								extras.putString("uuid", ri.ID + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis()));
								extras.putString("id_rapp", ri.ID);
								extras.putInt("index_rapp", position);
								intent.putExtra("extras", extras);
								startActivityForResult(intent, RESULT_FIRMA);
                                break;
                            case 10: //foto
                                // Remembers the file path and field position so the RESULT_FOTO
                                // branch can attach the processed photo to the right item.
                                last_photo_path = Utils.scattaFoto(context, RESULT_FOTO);
                                last_photo_rapp_index = position;
                                break;
							case 5: //data
								AlertDialog.Builder b = new AlertDialog.Builder(context);
								b.setTitle(ri.Etichetta);
								final DatePicker input = new DatePicker(context);
								input.setCalendarViewShown(false);
								int year, month, day;
								// Values are read as day/month/year. DatePicker months are
								// zero-based, so one is subtracted. An empty value or one with
								// fewer than three parts starts at today.
								if (ri.Valore.equals("") || ri.Valore.split("/").length < 3) {
									Date d = new Date(System.currentTimeMillis());
									year = d.getYear() + 1900;
									month = d.getMonth();
									day = d.getDate();
								}
								else {
									String[] arr_data = ri.Valore.split("/");
									year = Integer.parseInt(arr_data[2]);
									month = Integer.parseInt(arr_data[1]) - 1;
									day = Integer.parseInt(arr_data[0]);
								}
								try {
									input.init(year, month, day, null);
								} catch (Exception e) {
									Utils.gestioneEccezioni(context, e);
								}
								b.setView(input);
								b.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
								b.setPositiveButton("Ok", (dialog, whichButton) -> {
									// Stored as zero-padded day and month with the year as is;
									// getMonth() + 1 turns the zero-based month back into a
									// calendar month.
									ri.Valore_Default = String.format(Locale.getDefault(), "%02d", input.getDayOfMonth()) + "/" + String.format(Locale.getDefault(), "%02d", input.getMonth() + 1) + "/" + input.getYear();
									ri.Valore = ri.Valore_Default;
									adapter.SetItem(position, ri);
									adapter.notifyDataSetChanged();
									dialog.dismiss();
								});
								b.setCancelable(true);
								AlertDialog ad = b.create();
								ad.show();
								break;
							case 7: //ora
								b = new AlertDialog.Builder(context);
								b.setTitle(ri.Etichetta);
                                final TimePicker timeInput = new TimePicker(context);
                                timeInput.setIs24HourView(true);
								int hour, minute;
								// An empty value starts at the current time; otherwise the text
								// before and after ":" gives the hour and minute.
								if (ri.Valore.equals("")) {
									Date d = new Date(System.currentTimeMillis());
									hour = d.getHours();
									minute = d.getMinutes();
								}
								else {
									String[] arr_time = ri.Valore.split(":");
									hour = Integer.parseInt(arr_time[0]);
									minute = Integer.parseInt(arr_time[1]);
								}
								try {
									timeInput.setCurrentHour(hour);
									timeInput.setCurrentMinute(minute);
								} catch (Exception e) {
									Utils.gestioneEccezioni(context, e);
								}
								b.setView(timeInput);
								b.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
								b.setPositiveButton("Ok", (dialog, whichButton) -> {
									// Stored in 24-hour zero-padded form; hour 9 and minute 5
									// become "09:05".
									ri.Valore_Default = String.format(Locale.getDefault(), "%02d", timeInput.getCurrentHour()) + ":" + String.format(Locale.getDefault(), "%02d", timeInput.getCurrentMinute());
									ri.Valore = ri.Valore_Default;
									adapter.SetItem(position, ri);
									adapter.notifyDataSetChanged();
									dialog.dismiss();
								});
								b.setCancelable(true);
								AlertDialog ad1 = b.create();
								ad1.show();
								break;
						}
					});
					handler.post(() -> {
						//aggiorna la lista rapportini
						list_rapportino.setAdapter(adapter);
					});
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
				
				// This runs even after an exception in the load. For a privacy notice opened in
				// edit mode and not compilabile, soloAnteprima turns confermaRapportino into a
				// read-only preview. Its "Chiudi" button finishes with result -2 without saving.
				// The preview is shown even when the "rapportino_riepilogo" preference is off.
				handler.post(() -> {
					progress.cancel();
					//se serve solo l'anteprima
					if (privacy && edit_rapportino && !compilabile) {
						soloAnteprima = true;
						confermaRapportino();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Uses the first entry of CLIENTI. An error or a missing key leaves `cliente` null, which
	 * skips the prefill. The structure load always follows, after the progress dialog closes. A
	 * client id of 0 skips the fetch and loads the structure directly.
	 */
	private void getDatiCliente() {
		if (id_cliente_rap == 0) {
			Log.w("EVOTracker", "Nessun ID cliente collegato alla chiamata");
			caricaStrutturaRapportino();
			return;
		}
		new Thread("getDatiCliente") {

			ProgressDialog progress;

			@Override
			public void run() {
                handler.post(() -> progress = ProgressDialog.show(context, "", "Recupero dati in corso..."));
				HashMap<String, String> params = new HashMap<>();
				params.put("p_ID_Cliente", String.valueOf(id_cliente_rap));
				try {
					WebServiceResponse wsr = new EvoWebService(context).CALL_WS_JSON("CLIENTI_GET_LITE_ID", params);
					if (!wsr.error) {
						if (wsr.json.has("CLIENTI")) {
							JSONArray clienti = wsr.json.getJSONArray("CLIENTI");
							cliente = clienti.getJSONObject(0);
						}
					}
				} catch (Exception e) {
					cliente = null;
					Utils.gestioneEccezioni(context, e);
				}

                handler.post(() -> {
					try {
                        if (progress != null && progress.isShowing()) progress.cancel();
					} catch (Exception e) {
						Utils.gestioneEccezioni(context, e);
					}
				});
				
				// Runs after cliente is assigned, so the loading thread it starts sees the fetched
				// client.
				caricaStrutturaRapportino();
			}
		}.start();
	}
	
	/**
	 * The preview appears when the "rapportino_riepilogo" preference is on, or for a read-only
	 * preview. It reads the items from the ListView.
	 */
	private void confermaRapportino() {
		// Clears focus before the field values are read, either here for the preview or later in
		// salvaRapportino.
		clearViewFocus();
        if (soloAnteprima || Utils.getBooleanPreference(context, "rapportino_riepilogo")) {
            handler.post(new Runnable() {
                AlertDialog dialog;

                class CustomAdapter extends ArrayAdapter<RapportinoItem> {

                    final int textViewResourceId;
                    final ArrayList<RapportinoItem> l_array;

                    public CustomAdapter(Context context, int textViewResourceId, ArrayList<RapportinoItem> l_array) {
                        super(context, textViewResourceId, l_array);
                        this.l_array = new ArrayList<>(l_array);
                        this.textViewResourceId = textViewResourceId;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
                        }
                        try {
                            RapportinoItem ri = l_array.get(position);

                            LinearLayout ll = convertView.findViewById(R.id.ll_item);
                            TextView txt1 = convertView.findViewById(R.id.txt_1);
                            txt1.setText(ri.Etichetta);
                            TextView txt2 = convertView.findViewById(R.id.txt_2);
                            // Checkbox fields store "1" for checked, shown as SI; any other value
                            // shows as NO.
                            if (Integer.parseInt(ri.Tipo) == 2) { //CHECKBOX
                                txt2.setText(ri.Valore.equals("1") ? "SI" : "NO");
                            } else {
                                txt2.setText(ri.Valore);
                            }

                            // Uncoloured items use default greys. Type 6 fills the row with the
                            // colour and uses light text. Other types colour only the label.
                            // Color.parseColor needs a "#RRGGBB" or "#AARRGGBB" string.
                            if (ri.Colore.equals("")) {
                                txt1.setTextColor(Color.parseColor("#333333"));
                                txt2.setTextColor(Color.parseColor("#666666"));
                                ll.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            } else {
                                if (Integer.parseInt(ri.Tipo) == 6) { //TESTO COLORATO
                                    txt1.setTextColor(Color.parseColor("#FFFFFF"));
                                    txt2.setTextColor(Color.parseColor("#EEEEEE"));
                                    ll.setBackgroundColor(Color.parseColor(ri.Colore));
                                } else {
                                    txt1.setTextColor(Color.parseColor(ri.Colore));
                                    txt2.setTextColor(Color.parseColor("#666666"));
                                    ll.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                }
                            }

                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                        return convertView;
                    }
                }

                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(true);
                        builder.setTitle(privacy ? "Anteprima informativa" : "Anteprima rapportino");
                        ArrayList<RapportinoItem> l_array = new ArrayList<>();
                        // The preview is built from the list's current items, which are the same
                        // objects salvaRapportino will save.
                        for (int i = 0; i < list_rapportino.getCount(); ++i) {
                            l_array.add((RapportinoItem) list_rapportino.getItemAtPosition(i));
                        }
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View convertView = inflater.inflate(R.layout.list_generic_new, null);
                        builder.setView(convertView);
                        ListView list_stock = convertView.findViewById(R.id.listview);

                        CustomAdapter adapter = new CustomAdapter(context, R.layout.list_rapportini_anteprima, l_array);
                        list_stock.setAdapter(adapter);

                        // In preview-only mode the single button closes with result -2 and nothing
                        // is saved. Otherwise Conferma saves and Annulla returns to the form.
                        builder.setPositiveButton(soloAnteprima ? "Chiudi" : "Conferma", (dialog1, which) -> {
                            dialog1.dismiss();
                            if (soloAnteprima) {
								setResultAndFinish(-2);
                            } else {
                                salvaRapportino();
                            }
                        });

                        if (!soloAnteprima) {
                            builder.setNegativeButton("Annulla", (dialog12, which) -> dialog12.dismiss());
                        }

                        dialog = builder.create();
                        dialog.show();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        }
        else {
            salvaRapportino();
        }
	}
	
	private void salvaRapportino() {
		clearViewFocus();
		new Thread("salvaRapportino") {
		    ProgressDialog progress;
			@Override
			public void run() {
                handler.post(() -> progress = ProgressDialog.show(context, "", "Salvataggio in corso..."));
				try {
					long id_tx;
					// Editing a local report reuses its id. Anything else inserts a new header row
					// and then records that row as the local report being edited, so a later save
					// overwrites it instead of inserting again.
					if (id_rapportino_modifica > 0 && edit_locale) {
						id_tx = id_rapportino_modifica;
						//CANCELLA IL VECCHIO RAPPORTINO LOCALE
						databaseHelper.deleteRapportinoTx(id_rapportino_modifica);
					}
					else {
						// id_rapportino_modifica is passed here too, so a report opened from the
						// server archive is saved locally together with its archive id.
						id_tx = databaseHelper.inserisciRapportinoTx(id_rapportino, desc_rapportino, id_cliente_rap, id_chiamata, id_manutenzione_detail, id_ev_rapp, id_rapportino_modifica, id_chiamata_sqlite);
						id_rapportino_modifica = (int) id_tx;
						edit_locale = true;
					}
					
					Utils.writeLog(context, "salvaRapportino (" + list_rapportino.getCount() + "elementi)");
					
					// Writes one detail row per field with its current value. Fields holding image
					// bytes also upload them under the file name kept in Valore.
					for (int i = 0; i < list_rapportino.getCount(); ++i) {
						RapportinoItem ri = (RapportinoItem) list_rapportino.getItemAtPosition(i);
						databaseHelper.inserisciRapportinoTxDetail(id_tx, ri.ID, ri.Valore);
						if (ri.byte_img != null) {
							Utils.sendFoto(context, ri.byte_img, ri.Valore);
						}
					}
					
					Utils.toastShort(context, handler, "Rapportino salvato!");

					// Online, with an article that requires a report, the report is sent at once.
					// Otherwise a general data sync is forced (unless offline), and the activity
					// returns RESULT_OK with the row id.
					if (!manutenzioni_offline && articolo != null && articolo.obbligo_rapportino) {
						trasmettiRapportino(id_tx);
					}
					else {
						if (!manutenzioni_offline) {
							Utils.forzaTrasmissioneDati(context);
						}
						id = id_tx;
                        handler.post(() -> setResultAndFinish(RESULT_OK));
					}
					
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
					final String error_mess = e.getMessage();
					// Any failure offers a retry that reruns the save, reusing a tx row already
					// inserted.
					Utils.genericRetry(context, handler, "ERRORE", error_mess, () -> salvaRapportino());
				}

                // Closes the progress dialog whether the save succeeded or failed.
                handler.post(() -> {
					try {
                        if (progress != null && progress.isShowing()) progress.cancel();
					} catch (Exception e1) {
						Utils.gestioneEccezioni(context, e1);
					}
				});
			}
		}.start();
	}
	
	/**
	 * Posted with runOnUiThread, so a call from the main thread clears focus at once and a call
	 * from a worker thread queues it.
	 */
	protected void clearViewFocus() {
		try {
			runOnUiThread(() -> {
				try {
					View currentFocus = getCurrentFocus();
					if (currentFocus != null) {
						currentFocus.clearFocus();
					}
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
			});
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}
	
	/**
	 * Reads one header row into a JSONObject of string values; any error is logged and the object
	 * is returned with whatever was copied so far.
	 */
	private JSONObject getRapportino(long id_rapportino_tx) {
		JSONObject j_rapportino = new JSONObject();
        try (Cursor c = databaseHelper.getRapportinoById(id_rapportino_tx)) {
            c.moveToNext();
            for (int i = 0; i < c.getColumnCount(); ++i) {
                j_rapportino.put(c.getColumnName(i), c.getString(i));
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
		return j_rapportino;
	}
	
	/**
	 * Sends a saved report by row id. An "OK" reply finishes with RESULT_OK; any other reply
	 * offers a retry that resends the same row, and exceptions are only logged.
	 */
	private void trasmettiRapportino(long _id) {
		new Thread("trasmettiRapportino") {

			ProgressDialog progress;

            @Override
			public void run() {
                handler.post(() -> progress = ProgressDialog.show(context, "", "Invio in corso..."));

                try {
					final JSONObject j_rapportino = getRapportino(_id);
					
					WebServiceResponse wsr = Utils.trasmettiRapportino(context, j_rapportino);
					if (wsr.response.equals("OK")) {
						setResultAndFinish(RESULT_OK);
					}
					else {
						final String errore_ws = wsr.response;
						Utils.genericRetry(context, handler, "ERRORE", errore_ws, () -> trasmettiRapportino(_id));
					}
					
				} catch (Exception e) {
					Utils.gestioneEccezioni(context, e);
				}
				
				handler.post(() -> {
					try {
                        if (progress != null && progress.isShowing()) progress.cancel();
					} catch (Exception e1) {
						Utils.gestioneEccezioni(context, e1);
					}
				});
			}
		}.start();
	}
}
