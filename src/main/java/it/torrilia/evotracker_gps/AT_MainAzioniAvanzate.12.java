package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import it.torrilia.type.Pianificazione;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;

public class AT_MainAzioniAvanzate extends Activity {

	public Context context;
	public DatabaseHelper databaseHelper;
	private Location lastKnownLocationFix;

	public Handler mHandler;

	public int tipo_scanner = 0;

	private Pianificazione pianificazione_selezionata;

	public class inviaDocumentiThread extends Thread {
		public inviaDocumentiThread(int _id_chiamata, boolean _invia_fax, boolean _invia_mail) {
			id_chiamata = _id_chiamata;
			invia_fax = _invia_fax;
			invia_mail = _invia_mail;
		}

		int id_chiamata;
		boolean invia_fax;
		boolean invia_mail;

		ProgressDialog progress;
		String msg;

		public void run() {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						// The dialog is created inside a posted runnable, and the finally block
						// posts its cancel later, so the UI queue always runs show before cancel.
						progress = ProgressDialog.show(AT_MainAzioniAvanzate.this.context, "", "Richiesta di invio documenti in corso...");
					}
				});

				String resp = CHIAMATE_SEND_REPORT(id_chiamata, invia_fax, invia_mail);

				// Only the literal reply "OK" becomes the fixed success text. Any other reply is
				// shown to the user as it is.
				if (resp.equals("OK")) {
					msg="Richiesta di invio documenti eseguita";
				} else {
					msg=resp;
				}
			} catch (Exception e) {
				msg=e.toString();
			} finally {
				runOnUiThread(new Runnable() {
					public void run() {
						// An empty message shows no toast, but the progress dialog is cancelled
						// either way.
						if(!msg.equals("")) Toast.makeText(AT_MainAzioniAvanzate.this.context, msg, Toast.LENGTH_LONG).show();
						progress.cancel();
					}
				});
			}
		}
	}

	public class downloadFotoUbicazioneThread extends Thread {

		public downloadFotoUbicazioneThread(int _id_cliente) {
			this.id_cliente = _id_cliente;
		}

		int id_cliente;
		ProgressDialog progress;

		public void run() {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(AT_MainAzioniAvanzate.this.context, "", "Caricamento della foto in corso...");
					}
				});

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

				String http_method = Utils.getHttpMethod(AT_MainAzioniAvanzate.this.context);
				String url = http_method+"://foto."+settings.getString("Server_Site", "")+"/"+settings.getString("id_cliente", "")+"/"+String.valueOf(this.id_cliente) + ".jpg"; 

				Drawable d = ImageOperations(AT_MainAzioniAvanzate.this.context, url, "image.jpg");

				// A null drawable means no photo was obtained, and the user gets a short toast
				// instead of the dialog.
				if (d != null) {
					// The builder is filled on this worker thread, but create and show run only on
					// the UI thread.
					final AlertDialog.Builder alert = new AlertDialog.Builder(AT_MainAzioniAvanzate.this.context);
					alert.setTitle("Foto ubicazione");

					ImageView image = new ImageView(AT_MainAzioniAvanzate.this.context);
					image.setImageDrawable(d);

					alert.setView(image);
					alert.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss(); 
						}
					});

					runOnUiThread(new Runnable() {
						public void run() {
							alert.create().show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
						   Toast.makeText(AT_MainAzioniAvanzate.this.context, "Foto ubicazione non presente", Toast.LENGTH_SHORT).show();						   
						}
					});
				}
			} catch (Exception e) {
			} finally {
				// Errors are swallowed above, so this cancel is the only cleanup that always
				// happens.
				runOnUiThread(new Runnable() {
					public void run() {
						progress.cancel();
					}
				});
			}
		}
	}

	public void start_setup_activity() {	
		Intent myIntent = new Intent(this.getApplicationContext(), OP_MainActivity.class);
		startActivityForResult(myIntent, 0);
	}

	public void start_log_activity() {
		Intent myIntent = new Intent(this.getApplicationContext(), AT_Log.class);
		startActivityForResult(myIntent, 0);
	}

	public void start_info_activity() {
		Intent myIntent = new Intent(this.getApplicationContext(), AT_Info.class);
		startActivityForResult(myIntent, 0);
	}

	public void start_foto_activity(boolean foto_ubicazione, Chiamata chiamata, Cliente cliente, boolean offline) {
		Intent myIntent = new Intent(this.getApplicationContext(), AT_Camera.class);

		if (offline) {
			// "set_result" is added only in offline mode. Online launches carry no such extra.
			myIntent.putExtra("set_result", true);
		}

		Bundle extra = new Bundle();
		extra.putBoolean("foto_ubicazione", foto_ubicazione);
		extra.putSerializable("chiamata", chiamata);
		extra.putSerializable("cliente", cliente);
		extra.putBoolean("offline", offline);
		myIntent.putExtra("bundle", extra);

		// Request code 10 identifies photo results.
		startActivityForResult(myIntent, 10);
	}

	public void start_barcode_activity(Chiamata chiamata, int pos, String ragione_sociale, String indirizzo, int id_tipo_svolgimento, int id_zona_industria) {
		Intent intent = new Intent(AT_MainAzioniAvanzate.this.context, ZxingBarcodeReader.class);

		// Any tipo_scanner other than 1, 2 or 3, including the default 0, adds no SCAN_MODE extra.
		if (tipo_scanner == 1) {
			intent.putExtra("SCAN_MODE", "ONE_D_MODE");
		} else if (tipo_scanner == 2) {
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		} else if (tipo_scanner == 3) {
			intent.putExtra("SCAN_MODE", "DATA_MATRIX_MODE");
		}

		intent.putExtra("chiamata", (Serializable)chiamata);
		intent.putExtra("tipo_richiesta", pos);
		intent.putExtra("ragione_sociale", ragione_sociale);
		// The address travels under the "note" key.
		intent.putExtra("note", indirizzo);
		intent.putExtra("tipo_cliente", id_tipo_svolgimento);
		intent.putExtra("zona_cliente", id_zona_industria);

		intent.putExtra("REQUEST", "AVANZATO");

		intent.putExtra("MULTIPLA", false);

		// Request code 3 identifies barcode results.
		startActivityForResult(intent, 3);
	}

	private void start_consegna_carburante_activity(Chiamata chiamata){
		try {
			Intent myIntent = new Intent(this.getApplicationContext(), AT_ConsegnaCarburante.class);

			myIntent.putExtra("ID_Ubicazione", chiamata.ID_Cliente);
			myIntent.putExtra("Desc_Ubicazione", chiamata.RagioneSociale);

			// Coordinates are sent only when a fix exists. They go as strings rounded to 5
			// decimals.
			if (lastKnownLocationFix != null) {
				myIntent.putExtra("latitudine", String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude())));
				myIntent.putExtra("longitudine", String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude())));
			}

			startActivityForResult(myIntent, 0);
		} catch (Exception e) {
		}
	}

	public void start_nav_activity(Location location, String address) {
		// For example, 45.1 and 9.2 give "google.navigation:q=45.1,9.2".
		String uri = "google.navigation:q=" + String.valueOf(location.getLatitude() + "," + String.valueOf(location.getLongitude()));
		startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	public void start_rapportino(String id_rapportino, String desc, int id_cliente, int id_chiamata, boolean offline, Cliente c, byte[] foto) {
		Intent intent = new Intent(AT_MainAzioniAvanzate.this.context, RapportiniActivity.class);
		intent.putExtra("id_rapportino", id_rapportino);
		intent.putExtra("desc_rapportino", desc);
		intent.putExtra("id_cliente_rap", id_cliente);
		intent.putExtra("id_chiamata", id_chiamata);
		intent.putExtra("offline", offline);
		intent.putExtra("cliente_offline", (Serializable)c);
		intent.putExtra("foto", foto);

		startActivityForResult(intent, 0);
	}

	public class RiceviListaPianificazioniThread extends Thread {
		ProgressDialog Dialog_ricevi_pianificazione;
		Dialog Dialog_list_pianificazioni;

		public void run() {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						Dialog_ricevi_pianificazione = ProgressDialog.show(AT_MainAzioniAvanzate.this.context, "", "Caricamento pianificazioni...");
					}
				});

				final ArrayList<Pianificazione> pianificazioni = PIANIFICAZIONI_GET();

				// An empty result gets a placeholder with ID 0. The click handler ignores it
				// because it accepts only IDs above 0.
				if (pianificazioni.size() == 0) {
					pianificazioni.add(new Pianificazione(0, "", "Nessuna pianificazione disponibile"));
				}

				runOnUiThread(new Runnable() {
					public void run() {
						LayoutInflater inflater = (LayoutInflater) AT_MainAzioniAvanzate.this.getSystemService(LAYOUT_INFLATER_SERVICE);
						final View layout = inflater.inflate(R.layout.list_pianificazioni, (ViewGroup)AT_MainAzioniAvanzate.this.findViewById(R.id.list_pianificazioni_root));

						ListView pianifIcazioni_list = (ListView)layout.findViewById(R.id.listview_pianificazioni);
						pianifIcazioni_list.setAdapter(new CustomAdapterPianificazioni(AT_MainAzioniAvanzate.this.context, R.layout.list_pianificazioni_item, pianificazioni));
						pianifIcazioni_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
								pianificazione_selezionata = (Pianificazione)parent.getItemAtPosition(pos);

								if (pianificazione_selezionata.ID_Pianificazione > 0) {
									Dialog_list_pianificazioni.cancel();

									// settiamo lo stato del pulante a "on"
									btn_pianificazioni_state = 3;
									// Refresh the pager before reloading the locations for the
									// chosen plan.
									UpdateViewPager();

									AggiornaUbicazioniMain();
									Toast_Short("Pianificazione "+String.valueOf(pianificazione_selezionata.ID_Pianificazione)+" selezionata");
								}
							}
						});

						AlertDialog.Builder b = new AlertDialog.Builder(AT_MainAzioniAvanzate.this.context);
						b.setTitle("Pianificazioni");
						b.setPositiveButton("Chiudi", new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int whichButton)
                               {
                                   dialog.dismiss();
                               }
                        });
						b.setNegativeButton("Deseleziona pianificazione", new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int whichButton)
                               {
                            	   // Clearing the selection and going back to state 1 lets the
                            	   // locations reload with no plan applied.
                            	   pianificazione_selezionata = null;
                            	   
                            	   btn_pianificazioni_state = 1;
                            	   
                            	   UpdateViewPager();
                            	   
                            	   AggiornaUbicazioniMain();

                            	   dialog.dismiss();
                               }
                        });
						b.setView(layout);

						if (pianificazioni.size() > 0) { 
							Dialog_list_pianificazioni = b.create(); 
							Dialog_list_pianificazioni.show();
						}
					}
				});
			} catch (Exception e) {
				// Errors are only logged. The finally block still closes the loading dialog.
				AT_MainAzioniAvanzate.this.logTxt("Map_activity.RiceviListaPianificazioni: "+ e.toString());
			} finally {
				runOnUiThread(new Runnable() {
					public void run() {
						Dialog_ricevi_pianificazione.cancel();
					}
				});
			}
		}
	}
	
// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
// STRINGHE, CONTROLLI E ALTRO
// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public boolean isInteger(String input)  {
		try {
			Integer.parseInt(input);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void UpdateViewPager() {
		try  {
			// Message 96 asks the handler owner to refresh the pager. A failure here, such as a
			// missing handler, is only logged.
			mHandler.obtainMessage(96, 0, 0).sendToTarget();
		} catch (Exception e) {
			logTxt("UpdateViewPager: "+e.toString());
		}
	}

	public void setup() {
		showDialog(1);	
	}

	public void chiudi() {
		showDialog(2);
	}

	public double round5Decimals(double d) {
	    // Multiply, round, then divide. For example 45.1234567 becomes 4512345.67, rounds to
	    // 4512346, and gives 45.12346.
	    return Math.round(d * 100000D) / 100000D;
	}

	private int btn_pianificazioni_state;

	private void ImageButtonSetState(ImageButton btn, int state) {
		try {			
			switch (state) {
				// States 1, 3 and 4 change only the background. State 2 only disables the button,
				// and no other state enables it again.
				case 1:
					btn.setBackgroundResource(R.drawable.btn_generic);
					break;
				case 2:
					btn.setEnabled(false);
					break;
				case 3:
					btn.setBackgroundResource(R.drawable.btn_on);
					break;
				case 4:
					btn.setBackgroundResource(R.drawable.btn_off);
					break;
			}

			btn.invalidate();
		} catch (Exception e) {
			Utils.gestioneEccezioni(AT_MainAzioniAvanzate.this.context, e);
		}
	}

	public boolean checkIfNumber(String value)  {
		boolean success = true;
	
		try  {
			Integer.parseInt(value);
		} catch (NumberFormatException n) {
			success = false;
		}
	
		return success;
	}

	private boolean checkNetwork() {
		UT_Networking network = new UT_Networking();
		return network.CheckInternet(this.context);
	}

	public boolean save_generic_WS(String WS) {
		return this.databaseHelper.inserisciGenericWs(WS);	
	}

	public String readBuffer(DataInputStream dataIn) {
		String output = "";

		try  {
			BufferedReader input = new BufferedReader(new InputStreamReader(dataIn));
			// The first character is read unconditionally, before ready() is ever checked.
			char[] buffer = {(char)input.read()};

			int index = 1;
			// Reading stops as soon as ready() is false, so only data already available is
			// collected, not necessarily the whole stream.
			while (input.ready()) {
				index++;

				// The array grows by one slot per character, so every character copies the whole
				// buffer again.
				buffer = resizeArray(buffer, index);
				buffer[index-1] = (char)input.read();
			}

			output = String.valueOf(buffer);
		} catch (Exception e) {
			// On failure the result is still "", even if some characters were read.
			Utils.gestioneEccezioni(AT_MainAzioniAvanzate.this.context, e);
		}

		return output;
	}

	// copia nel nuovo array i primi newSize-1 caratteri
	public char[] resizeArray (char[] oldArray, int newSize) {
	   char[] newArray = new char[newSize];
	   int preserveLength = newSize - 1;

	   // With newSize 0 nothing is copied and an empty array comes back. Otherwise oldArray must
	   // hold at least newSize-1 chars, and the last slot is left for the caller to fill.
	   if (preserveLength >= 0)
		   System.arraycopy (oldArray,0,newArray,0,preserveLength);
	   return newArray; 
	}
}
