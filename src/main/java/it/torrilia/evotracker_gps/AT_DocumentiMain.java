/*
 * Lists the documents attached to one record, loaded from the local offline database or from the
 * DOCUMENTI_GET web service, and lets the user open, send or re-upload them. onCreate reads the
 * record type and id from the launching intent, clears loose files from the doc folder and starts
 * BindingDati. BindingDati's worker thread fills array_documenti and calls BindListDocumenti,
 * which binds the list through CustomAdapterDocumentiJSON on the main thread. A tap goes to
 * GestioneDocumento; a long tap, online only, goes through AzioniDocumento and alertInviaDocumento
 * to inviaDocumento, which calls DOCUMENTI_SEND off the main thread. An EDIT_DOCUMENT broadcast
 * stores the edited file's details in hash_edit_file, and checkFile reads them after an activity
 * result with request code 997.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torrilia.type.WebServiceResponse;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AT_DocumentiMain extends Activity {
	private Context context;
	/**
	 * Chooses local storage over the web service everywhere: loading, opening, preview URLs,
	 * long-press actions and saving edits.
	 */
	boolean offline = false;
	/**
	 * Starts empty, so checkFile does nothing until an EDIT_DOCUMENT broadcast has supplied
	 * extras. Each broadcast replaces the whole bundle, so only the last edited file is checked.
	 */
	Bundle hash_edit_file = new Bundle();
	int l_tabella_tipo;
	int l_tabella_id;
	/**
	 * Read from the same "tabella_id" extra as l_tabella_id. It is the key for offline document
	 * lookups and for queuing offline uploads.
	 */
	int p_id_chiamata;
	/**
	 * Written by the loader thread and read on the main thread when an adapter is built. After
	 * loading it is reassigned, not modified in place.
	 */
	ArrayList<JSONObject> array_documenti = new ArrayList<>();

	/**
	 * Gets only broadcasts matching the filter registered in onCreate, and ignores a null action.
	 * checkFile expects the keys "localpath" and "lastModified" in the stored extras.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action == null) return;
			if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.EDIT_DOCUMENT")) {
				hash_edit_file = intent.getExtras();
			}
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread. Runnables posted here can therefore touch views, and the same handler is
	 * passed to the Utils helpers.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setTheme(Global.THEME);
			setContentView(R.layout.documenti_main);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			context = this;

			IntentFilter filter = new IntentFilter("it.torrilia.evotracker_gps.EDIT_DOCUMENT");
			// Registered as not exported, so only broadcasts from inside this app reach the
			// receiver. onDestroy undoes the registration.
			ContextCompat.registerReceiver(this, this.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

			// Used only if querying external storage throws; otherwise the same torrilia/doc
			// folder under external storage is used.
			String l_path_base = "/mnt/sdcard/torrilia/doc/";
			try {
				l_path_base = Environment.getExternalStorageDirectory() + "/torrilia/doc/";
			} catch (Exception ex) {
			}
			File fl = new File(l_path_base);
			// Deletes the plain files in the doc folder on each start and leaves subfolders alone.
			// listFiles returns null on an I/O error, which is why the null check is needed.
			if (fl.exists()) {
				File[] files = fl.listFiles();
				if (files != null)
				for (File f : files) {
					if (f.isFile())
						f.delete();
				}
			}

			// Both ids default to 0 when the launching intent lacks the extra.
			l_tabella_tipo = getIntent().getIntExtra("tabella_tipo", 0);
			l_tabella_id = getIntent().getIntExtra("tabella_id", 0);
			offline = getIntent().getBooleanExtra("offline", false);
			p_id_chiamata = getIntent().getIntExtra("tabella_id", 0);
			BindingDati(l_tabella_tipo, l_tabella_id);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Loads the list on a background thread so network and database work stays off the main
	 * thread. The show and the cancel of the progress dialog are both queued on the main thread
	 * from this worker, in that order, so the cancel in finally runs after the show. On a web
	 * service error the reply text is shown as a toast, array_documenti keeps its previous rows,
	 * and BindListDocumenti still runs.
	 */
	private void BindingDati(final int p_tabella_tipo, final int p_tabella_id) {
		try {
			Thread th = new Thread("BindingDati") {
				ProgressDialog progress;

				@Override
				public void run() {
					try {
						runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));

						if (offline) {
							array_documenti = DatabaseHelper.getInstance(context).getDocumentiOffline(p_id_chiamata, p_tabella_tipo, p_tabella_id);
						} else {
							HashMap<String, String> hash_call = new HashMap<>();
							String function = "DOCUMENTI_GET";

							hash_call.put("p_Tabella", String.valueOf(p_tabella_tipo));
							hash_call.put("p_ID_Tabella", String.valueOf(p_tabella_id));

							EvoWebService evows = new EvoWebService(context);
							WebServiceResponse res = evows.CALL_WS_JSON(function, hash_call);
							// Rows are replaced only when the reply has a DOCUMENTI array. A
							// successful reply without it leaves the current list unchanged.
							if (!res.error && res.json != null) {
								if (res.json.has("DOCUMENTI")) {
									JSONArray dataArray = res.json.getJSONArray("DOCUMENTI");

									// A new list is filled and then swapped in, so "Aggiorna" replaces
									// the rows instead of appending to them.
									ArrayList<JSONObject> nuova_lista = new ArrayList<>();
									for (int i = 0; i < dataArray.length(); i++)
										nuova_lista.add(dataArray.getJSONObject(i));
									array_documenti = nuova_lista;
								}
							} else
								Utils.toastShort(context, handler, res.response);
						}

						// Called on the worker thread; BindListDocumenti posts its view work to
						// the main-thread handler.
						BindListDocumenti();

					} catch (Exception ex) {
						Utils.gestioneEccezioni(context, ex);
					} finally {
						runOnUiThread(() -> progress.cancel());
					}
				}
			};
			th.start();
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Builds a new adapter on every call, so a refresh shows the latest array_documenti. Both
	 * listeners get the row's JSONObject through getItemAtPosition.
	 */
	private void BindListDocumenti() {
		handler.post(() -> {
			ListView lv = (ListView) findViewById(R.id.listview);
			lv.setAdapter(new CustomAdapterDocumentiJSON(context, R.layout.documenti_new_listitem, array_documenti));
			lv.setOnItemClickListener((parent, view, position, id) -> {
				JSONObject item_key = (JSONObject) parent.getItemAtPosition(position);
				GestioneDocumento(item_key);
			});
			// The long-press action menu exists only online. Returning false does not mark the
			// long press as consumed.
			if (!offline)
				lv.setOnItemLongClickListener((parent, view, position, id) -> {
					JSONObject item_key = (JSONObject) parent.getItemAtPosition(position);
					AzioniDocumento(item_key);
					return false;
				});
		});
	}

	/**
	 * Renders one document row. It keeps a clone of the list it was given, so a later reassignment
	 * of array_documenti does not change an adapter that is already set.
	 */
	public class CustomAdapterDocumentiJSON extends ArrayAdapter<JSONObject> {
		int textViewResourceId;
		ArrayList<JSONObject> l_array;

		public CustomAdapterDocumentiJSON(Context p_context, int p_textViewResourceId, ArrayList<JSONObject> p_array) {
			super(p_context, p_textViewResourceId, p_array);

			// ArrayList.clone is shallow: the list is new, but the JSONObject rows are shared.
			l_array = (ArrayList<JSONObject>) p_array.clone();
			textViewResourceId = p_textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
				view = getLayoutInflater().inflate(textViewResourceId, parent, false);

			JSONObject jso_item = l_array.get(position);

			TextView txt_descrizione = (TextView) view.findViewById(R.id.txt_descrizione);
			txt_descrizione.setText(jso_item.optString("Descrizione"));

			TextView txt_note = (TextView) view.findViewById(R.id.txt_note);
			txt_note.setText(jso_item.optString("Note"));

			TextView txt_tipo = (TextView) view.findViewById(R.id.txt_tipo);
			// isNull is true both for a missing key and for a JSON null. Visibility is set on both
			// branches because row views are recycled.
			if (jso_item.isNull("Descrizione1")) {
				txt_tipo.setVisibility(View.GONE);
			} else {
				txt_tipo.setText(jso_item.optString("Descrizione1"));
				txt_tipo.setVisibility(View.VISIBLE);
			}

			TextView txt_provenienza = (TextView) view.findViewById(R.id.txt_provenienza);
			// Maps the source table type to a label. optInt gives 0 for a missing or non-numeric
			// value, which matches no case.
			switch (jso_item.optInt("Tabella_Tipo")) {
				case 1:
					txt_provenienza.setText("Chiamata");
					break;
				case 2:
					txt_provenienza.setText("Manutenzione");
					break;
				case 3:
					txt_provenienza.setText("Articolo ubicato");
					break;
				case 4:
					txt_provenienza.setText("Articolo");
					break;
				case 5:
					txt_provenienza.setText("Tipo Manutenzione");
					break;
				case 6:
					txt_provenienza.setText("Ubicazione");
					break;
			}

			TextView txt_data = (TextView) view.findViewById(R.id.txt_data);
			txt_data.setText(Utils.parseJsonDate(jso_item.optString("Upload_DataOra"), "dd/MM/yyyy HH:mm"));

			// The extension keeps its dot and starts at the last dot of Link. For example,
			// "a/report.v2.PDF" gives ".PDF"; the matching below is case sensitive, so that value
			// gets the unknown icon.
			String ext = "";
			String mLink = jso_item.optString("Link");
			if (mLink.lastIndexOf(".") > -1)
				ext = mLink.substring(mLink.lastIndexOf("."));
			ImageView img_type = (ImageView) view.findViewById(R.id.img_type);
			switch (ext) {
				case ".doc":
				case ".docx":
					img_type.setImageResource(R.drawable.ext_doc);
					break;
				case ".xls":
				case ".xlsx":
					img_type.setImageResource(R.drawable.ext_xls);
					break;
				case ".pdf":
					img_type.setImageResource(R.drawable.ext_pdf);
					break;
				case ".zip":
				case ".rar":
					img_type.setImageResource(R.drawable.ext_zip);
					break;
				case ".jpg":
					img_type.setImageResource(R.drawable.ext_jpg);
					break;
				case ".png":
					img_type.setImageResource(R.drawable.ext_png);
					break;
				default:
					img_type.setImageResource(R.drawable.ext_unknown);
					break;
			}

			final ImageView img_anteprima = (ImageView) view.findViewById(R.id.img_anteprima);
			// Previews only .jpg, .png and .gif. A .gif gets a preview but the unknown type icon,
			// because the icon switch has no .gif case.
			if (ext.equals(".jpg") || ext.equals(".png") || ext.equals(".gif")) {
				String l_url = "";
				// Offline rows use their local file path; online rows build the URL from
				// Link_Tipo. With any other Link_Tipo, l_url stays empty.
				if (offline) {
					l_url = jso_item.optString("local_path");
				} else {
					int l_tipo_provenienza = jso_item.optInt("Link_Tipo");
					switch (l_tipo_provenienza) {    //1=link , 2=documenti
						case 1:
							l_url = mLink;
							break;
						case 2:
							l_url = Utils.getHttpMethod(context) + "://"
									+ PreferenceManager.getDefaultSharedPreferences(context).getString("server_doc", "") + "/"
									+ PreferenceManager.getDefaultSharedPreferences(context).getString("id_cliente", "") + "/"
									+ mLink;
							break;
					}
				}
				// DiskCacheStrategy.ALL keeps both the original and the resized image in Glide's
				// disk cache, so a row shown again can be filled from disk.
				Glide.with(context).load(l_url).diskCacheStrategy(DiskCacheStrategy.ALL).into(img_anteprima);
				img_anteprima.setVisibility(View.VISIBLE);
			} else {
				img_anteprima.setVisibility(View.GONE);
			}

			return view;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(this.receiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the only id onOptionsItemSelected handles itself.
		menu.add(0, 1, 1, "Aggiorna");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case 1://Aggiorna
				// Reloads with the same type and id that onCreate read from the intent.
				BindingDati(l_tabella_tipo, l_tabella_id);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		// Requests a 32-bit RGBA window surface.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are ignored. For 997, checkFile runs one second later on the main
		// thread, so it sees any EDIT_DOCUMENT broadcast delivered in that time.
		switch (requestCode) {
			case 997://risultato della modifica del documento
				try {
					handler.postDelayed(() -> checkFile(), 1000);
				} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
				}
				break;
		}
	}

	/**
	 * Uploads an edited Word or Excel file only when its modification time is later than the
	 * lastModified value in the broadcast extras, and only if the file is not empty. Offline, the
	 * file is queued in the database under p_id_chiamata; online, Utils.UploadDoc sends it. An
	 * empty file brings up a retry prompt that calls checkFile again.
	 */
	private void checkFile() {
		if (hash_edit_file.containsKey("localpath")) {
			String fileToUpload = hash_edit_file.getString("localpath");
			// The title is the text after the last slash with %20 turned back into spaces; for
			// example, "/x/My%20Doc.docx" gives "My Doc.docx".
			String fileTitle = fileToUpload.substring(fileToUpload.lastIndexOf("/") + 1).replace("%20", " ");
			// eseguo l'upload solo per file Word/Excel
			if (fileTitle.endsWith("xlsx") || fileTitle.endsWith("docx") || fileTitle.endsWith("xls") || fileTitle.endsWith("doc")) {
				// getLong returns 0 when "lastModified" is absent, so any existing file counts as
				// changed. File.lastModified returns 0 for a missing file, which never passes the
				// comparison.
				long hash_lastmodified = hash_edit_file.getLong("lastModified");
				long file_lastmodified = new File(fileToUpload).lastModified();

				if (hash_lastmodified < file_lastmodified) {//se la data e' cambiata aggiorno il file
					if (new File(fileToUpload).length() > 0) {//se il file è vuoto non lo inserisco
						if (offline) {
							try {
								DatabaseHelper.getInstance(context).inserisciFileUpload(fileTitle, fileToUpload, p_id_chiamata);
								Utils.toastShort(context, handler, "Modifica salvata OFFLINE");
							} catch (Exception ex) {
								Utils.gestioneEccezioni(context, ex);
							}
						} else                                //upload online
							Utils.UploadDoc(context, handler, fileTitle, fileToUpload);
					} else {
						Utils.genericRetry(context, handler, "ATTENZIONE", "Errore nella lettura del file. Riprovare?", () -> checkFile());
					}
				}
			}
		}
	}

	/**
	 * Builds a one-entry action menu. items holds the labels and idArray the matching action
	 * codes, parsed back to int on selection, so the two arrays must keep the same length and
	 * order.
	 */
	private void AzioniDocumento(final JSONObject jso_item) {
		final CharSequence[] items;
		final String[] idArray;
		items = new CharSequence[1];
		idArray = new String[1];
		items[0] = "Invia documento";
		idArray[0] = "1";

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setTitle("Azioni");
			builder.setItems(items, (dialog, item) -> {
				dialog.dismiss();
				int selectedItem = Integer.valueOf(idArray[item]);
				switch (selectedItem) {
					case 1:
						alertInviaDocumento(jso_item);
						break;
				}

			});
			// The positive button only closes the dialog.
			builder.setPositiveButton("Annulla", (dialog, which) -> dialog.dismiss());

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Shows the fax and mail choice dialog. The checkbox states are read only when Ok is pressed,
	 * then passed to inviaDocumento.
	 */
	protected void alertInviaDocumento(final JSONObject jo_item) {
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (inflater == null) return;
			View layout = inflater.inflate(R.layout.dialog_invio_documento, null);
			final CheckBox check_fax = (CheckBox) layout.findViewById(R.id.check_fax);
			final CheckBox check_mail = (CheckBox) layout.findViewById(R.id.check_mail);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton("Ok", (dialog, which) -> {
				inviaDocumento(jo_item, check_fax.isChecked(), check_mail.isChecked());
				dialog.dismiss();
			});
			builder.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
			builder.setTitle("Invio documento");
			builder.setView(layout);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Runs DOCUMENTI_SEND on a new thread with the row's ID (0 if absent). Only the exact reply
	 * "OK" counts as sent; any other text, including an exception string, shows the failure toast.
	 */
	protected void inviaDocumento(final JSONObject jo_item, final boolean p_fax, final boolean p_mail) {
		try {
			Thread mThread = new Thread() {
				@Override
				public void run() {
					runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento in corso..."));

					ret = DOCUMENTI_SEND(jo_item.optInt("ID"), p_mail, p_fax);
					if (ret.equals("OK"))
						runOnUiThread(() -> Toast.makeText(context, "Documento inviato", Toast.LENGTH_SHORT).show());
					else
						runOnUiThread(() -> Toast.makeText(context, "Documento NON inviato", Toast.LENGTH_SHORT).show());

					runOnUiThread(() -> progress.cancel());
				}

				// Fields of the anonymous thread. progress is assigned by the lambda that runs on
				// the main thread, before the cancel that is queued after it.
				String ret = "";
				private ProgressDialog progress;
			};
			mThread.start();
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Offline rows open their local_path file through Utils.viewLocalFile. Online, the URL is
	 * built from Link_Tipo as in the adapter. Known document and image extensions are downloaded
	 * and shown by Utils.downloadViewFile; anything else goes to the system ACTION_VIEW handler.
	 */
	private void GestioneDocumento(final JSONObject jso_item) {
		try {
			if (offline) {
				Utils.viewLocalFile(context, jso_item.optString("local_path"));
			} else {
				String l_url = "";
				int l_tipo_provenienza = jso_item.optInt("Link_Tipo");
				switch (l_tipo_provenienza) {    //1=link , 2=documenti
					case 1:
						l_url = jso_item.optString("Link");
						break;
					case 2:
						l_url = Utils.getHttpMethod(context) + "://"
								+ PreferenceManager.getDefaultSharedPreferences(context).getString("server_doc", "") + "/"
								+ PreferenceManager.getDefaultSharedPreferences(context).getString("id_cliente", "") + "/"
								+ jso_item.optString("Link");
						break;
				}
				// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the
				// whole URL is taken and the ACTION_VIEW branch is used; an empty URL from an
				// unknown Link_Tipo also goes there.
				String l_ext = l_url.substring(l_url.lastIndexOf(".") + 1);

				if (l_ext.equals("pdf") || l_ext.equals("doc") || l_ext.equals("docx") || l_ext.equals("txt") || l_ext.equals("jpg") || l_ext.equals("png") || l_ext.equals("gif") || l_ext.equals("xls") || l_ext.equals("xlsx")) {
					Utils.downloadViewFile(context, handler, l_url);
				} else {
					Intent l_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(l_url));
					startActivity(l_intent);
				}
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Sends the request as an HTTP GET and returns the text of the first child of the reply's root
	 * element. For a reply like <string>OK</string> it returns "OK". Any exception is returned as
	 * its toString text.
	 */
	public String DOCUMENTI_SEND(int p_id_documento, boolean p_mail, boolean p_fax) {
		String ret = "ERRORE";

		try {
			String p_Cliente = "";
			String p_Username = "";
			String p_Password = "";

			SharedPreferences prefs;
			prefs = PreferenceManager.getDefaultSharedPreferences(context);

			p_Cliente = prefs.getString("id_cliente", "");

			String wsdl = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
			String function = "DOCUMENTI_SEND";

			String url = wsdl + function + "?" +
					"p_Cliente=" + p_Cliente + "&" +
					"p_Username=" + p_Username + "&" +
					"p_Password=" + p_Password + "&" +
					"p_ID_Documento=" + p_id_documento + "&" +
					"p_Mail=" + p_mail + "&" +
					"p_Fax=" + p_fax;

			// chiamata HTTP GET, risposta XML
			HttpURLConnection conn = null;
			InputStream is = null;
			try {

				// Only spaces and newlines are escaped: a space becomes %20 and a newline becomes
				// %0d.
				url = url.replace(" ", "%20");
				url = url.replace(String.valueOf('\n'), "%0d");
				conn = (HttpURLConnection) new URL(url).openConnection();
				// The connect and read timeouts both come from Utils.getTimeoutWs.
				conn.setConnectTimeout(Utils.getTimeoutWs(context));
				conn.setReadTimeout(Utils.getTimeoutWs(context));
				conn.setRequestMethod("GET");

				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.connect();

				is = conn.getInputStream();

				//create the factory
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// niente DOCTYPE/entità esterne nella risposta, se il parser lo supporta
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}

				//use the factory to create the document Builder
				DocumentBuilder builder = factory.newDocumentBuilder();

				//create blank DOM Document
				Document doc = builder.parse(is);    //parse xml

				// When the root element is the document's first child, its first child is the text
				// node whose value is returned.
				Node firstNode = doc.getFirstChild();
				Node firstNode2 = firstNode.getFirstChild();

				ret = firstNode2.getNodeValue();
			} catch (Exception ex) {
				ret = ex.toString();
			} finally {
				// The stream and the connection are released on every path, whether the call
				// succeeded or failed.
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignored) {
					}
				}
				if (conn != null)
					conn.disconnect();
			}
		} catch (Exception e) {
			ret = e.toString();
		}
		return ret;
	}

}
