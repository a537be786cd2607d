package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import it.torrilia.type.Pianificazione;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen that lists nearby locations or the calls of a selected plan, and runs server requests on
 * worker threads that report back through runOnUiThread.
 */
public class AT_MainAzioniAvanzate extends Activity {

	private int time_invalid;
	private Location lastKnownLocationFix;

	ArrayList<Cliente> l_array_clienti = new ArrayList<Cliente>();
	ArrayList<Chiamata> l_array_chiamate = new ArrayList<Chiamata>();
	ArrayList<Chiamata> l_array_chiamate_in_esecuzione = new ArrayList<Chiamata>();

	private Pianificazione pianificazione_selezionata;
	public Timer timer_agg_ubi;

	public Context context;


	/**
	 * The view fields are looked up when the thread object is built, so it must be created after
	 * the layout is set on the activity.
	 */
	private class AggiornaListaUbicazioni extends Thread{

		final LinearLayout LL_list_ubicazioni = (LinearLayout)findViewById(R.id.LL_list_ubicazioni);
		final LinearLayout LL_aggiornamento = (LinearLayout)findViewById(R.id.LL_aggiornamento);
		final LinearLayout LL_error = (LinearLayout)findViewById(R.id.LL_error);
		final LinearLayout ll_chiamate_esecuzione = (LinearLayout)findViewById(R.id.ll_chiamate_esecuzione);

		TextView txt_titolo_list_ubicazioni = (TextView)findViewById(R.id.txt_titolo_list_ubicazioni);

		boolean error=false;
		String msg="";

		public AggiornaListaUbicazioni(){
		}

		@Override
		public void run() {

			try{
				// Shows the updating panel and hides list, error and running calls until the
				// finally block picks the final panel.
				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						LL_list_ubicazioni.setVisibility(View.GONE);
						LL_aggiornamento.setVisibility(View.VISIBLE);
						LL_error.setVisibility(View.GONE);

						ll_chiamate_esecuzione.setVisibility(View.GONE);

					}
				});

				l_array_chiamate_in_esecuzione.clear();
				l_array_chiamate_in_esecuzione = CHIAMATE_GET_ESECUZIONE();

				if (l_array_chiamate_in_esecuzione.size()>0){

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							ll_chiamate_esecuzione.setVisibility(View.VISIBLE);

							ListView lv_chiamate_esecuzione = (ListView)findViewById(R.id.list_chiamate_esecuzione);

							lv_chiamate_esecuzione.setAdapter(new CustomAdapterChiamate(context, R.layout.list_chiamate_esecuzione_main_item, l_array_chiamate_in_esecuzione));

							lv_chiamate_esecuzione.setOnItemClickListener((parent,arg1, position, id) -> {

								Chiamata c = (Chiamata) parent.getItemAtPosition(position);

								AzioneChiamataEsecuzione(c);

							});

						}
					});

				} else {

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							ll_chiamate_esecuzione.setVisibility(View.GONE);

						}
					});

				}

				// Without a selected plan the list shows customers within 200 of the last fix;
				// with one it shows that plan's calls.
				if (pianificazione_selezionata==null) {

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							txt_titolo_list_ubicazioni.setText("Ubicazioni in zona");

						}
					});

					//AGGIORNA LA LISTA DEI CLIENTI DELLA ZONA.

					if (lastKnownLocationFix!=null) {

						// The associated-locations preference is stored as a string and parsed to
						// int, so its value must be numeric.
						l_array_clienti = CLIENTI_GET_ZONA("", String.valueOf(lastKnownLocationFix.getLatitude()) ,String.valueOf(lastKnownLocationFix.getLongitude()), 200, false, PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0), Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("Visualizza_Ubicazioni_Associate", "0")));

						// An empty result sets error, so the finally block shows msg in place of
						// the list.
						if (l_array_clienti.size()==0){
							msg = "Nessun cliente in questa zona";
							error=true;
						}

					} else {

						msg = "Segnale GPS assente";
						error=true;

						sleep(500);

					}

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							ListView listview_ubicazioni = (ListView)findViewById(R.id.listview_ubicazioni);

							listview_ubicazioni.setAdapter(new CustomAdapterClienti(context, R.layout.list_ubicazioni_main_item, l_array_clienti));

							//Rende il listview cliccabile.
							listview_ubicazioni.setOnItemClickListener((parent,arg1, position, id) -> {

								Cliente c = (Cliente) parent.getItemAtPosition(position);

								if (c.Tipo==2) //Commissione
									AzioneCommissione(c);
								else
									AzioneCliente(c);

							});

						}
					});

				} else {

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							txt_titolo_list_ubicazioni.setText("Chiamate pianificazione " + String.valueOf(pianificazione_selezionata.ID_Pianificazione));

						}
					});

					//AGGIORNA LA LISTA DELLE CHIAMATE
					l_array_chiamate = CHIAMATE_GET_P(pianificazione_selezionata.ID_Pianificazione, true);

					// With no calls left, a placeholder with ID 0 is shown; the click handler
					// ignores it because it only acts on ID_Chiamata above 0.
					if (l_array_chiamate.size()==0)
						l_array_chiamate.add(new Chiamata(0, 0, "Chiamate terminate", 0, "", "", "", 0, 0, "", "", "", "", "", "", "", "", "", "", false, false, false, false, "", "", 0, false, ""));

					sleep(500);

					final ListView listview_ubicazioni = (ListView)findViewById(R.id.listview_ubicazioni);

					AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
						public void run() {

							listview_ubicazioni.setAdapter(new CustomAdapterChiamate(context, R.layout.list_chiamate_main_item, l_array_chiamate));

						}
					});

					listview_ubicazioni.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			        		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

								Chiamata c = (Chiamata) parent.getItemAtPosition(position);

			        			if (c.ID_Chiamata>0){
			        				// States 0 and 1 open the call and state 3 opens the
			        				// terminated call; any other state does nothing on click.
			        				switch (c.Stato) {

			        					case 0:
			        					case 1:
			        						AzioneChiamata(c);
			        						break;

			        					case 3:
			        						AzioneChiamataTerminata(c);
			        						break;

			        				}

			        			}

			        		}});

				}//else pianificazione_selezionata


			}catch(Exception e){

				// error is not set here, so the finally block shows the list panel and msg is not
				// displayed.
				logTxt("AggiornaListaUbicazioni:" + e.toString());
				msg = e.toString();

			}finally{

				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						if (!error){

							LL_list_ubicazioni.setVisibility(View.VISIBLE);
							LL_aggiornamento.setVisibility(View.GONE);
							LL_error.setVisibility(View.GONE);

						}else{

							LL_list_ubicazioni.setVisibility(View.GONE);
							LL_aggiornamento.setVisibility(View.GONE);
							LL_error.setVisibility(View.VISIBLE);

							((TextView)LL_error.findViewById(R.id.txt_error)).setText(msg);

						}

					}
				});

			}

		}

	}

	public class AutoAggiornamentoUbicazioniThread extends Thread {
		int secondi=0;

		public AutoAggiornamentoUbicazioniThread(int minuti) {

			// Holds milliseconds, used as both first delay and period: 5 minutes gives 300000.
			// With 0 minutes the Timer rejects the zero period and the exception goes to
			// gestioneEccezioni.
			secondi = minuti * 60 * 1000;

		}

		@Override
		public void run(){

			try{

				// Cancels any earlier timer so only one periodic refresh runs at a time.
				if (timer_agg_ubi!=null)
					timer_agg_ubi.cancel();

				timer_agg_ubi = new Timer();
				timer_agg_ubi.scheduleAtFixedRate(new TimerTask(){
					@Override
					public void run() {

						AggiornaUbicazioniMain();

					}}, secondi, secondi);

			}catch(Exception e){
				Utils.gestioneEccezioni(context, e);
			}

		}

	}

	public class ClientiSetPosizioneThread extends Thread {
		int id_cliente=0;
		String lat="";
		String lon="";
		String msg="";
		ProgressDialog progress;

		public ClientiSetPosizioneThread(int p_id_cliente, String p_lat, String p_lon){
			id_cliente=p_id_cliente;
			lat=p_lat;
			lon=p_lon;
		}

		@Override
		public void run(){

			try{

				// Both this runnable and the one in finally are posted to the UI queue in order,
				// so progress is assigned before cancel runs.
				runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(context, "", "Aggiornamento posizione in corso...");
					}
				});

				String esito = CLIENTI_SET_POSIZIONE(lat, lon, id_cliente);

				// Only an exact "OK" counts as success; any other reply is shown to the user as it
				// is.
				if (esito.equals("OK")){
					msg = "Posizione del cliente aggiornata correttamente";
				}else
					msg = esito;


			}catch(Exception e){

				msg = e.toString();

			}finally{

				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						if (!msg.equals(""))
							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

						progress.cancel();

					}
				});

			}

		}
	}

	public class ConsegnaThread extends Thread {
		int id_cliente;
		String DataOra;
		String descrizione;
		Location loc_cliente;
		String ret="";
		String dispositivo;
		String operatore;
		String barcode;
		ProgressDialog progress;
		int p_ID_Chiamata;

		public ConsegnaThread(int p_id_cliente, String p_DataOra, String p_descrizione, String p_dispositivo, String p_operatore, Location p_loc, String p_barcode, int p_ID_Chiamata){

			id_cliente=p_id_cliente;
			DataOra=p_DataOra;
			descrizione=p_descrizione;
			loc_cliente=p_loc;
			dispositivo=p_dispositivo;
			operatore=p_operatore;
			barcode=p_barcode;
			this.p_ID_Chiamata=p_ID_Chiamata;
		}

		@Override
		public void run(){

			try{

				runOnUiThread(new Runnable() {
					public void run() {
						progress = ProgressDialog.show(context, "", "Esecuzione consegna in corso...");
					}
				});

				String lat="";
				String lon="";
				int distanza=0;
				int altitud=0;
				int time_inv=0;
				boolean senza_posizione=false;

				// Without a fix the delivery is sent flagged as without position, with lat and lon
				// "0" and distance, accuracy and invalid time all 0.
				if (lastKnownLocationFix!=null){

					// Distance in metres from the customer's location to the fix, truncated to
					// int; altitud holds the fix accuracy, not an altitude.
					distanza=(int)loc_cliente.distanceTo(lastKnownLocationFix);
					altitud=(int)lastKnownLocationFix.getAccuracy();
					time_inv=time_invalid;

					lat=String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
					lon=String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));

					senza_posizione=false;

				}else{

					senza_posizione=true;
					lat="0";
					lon="0";
				}

				ret = CHIAMATE_INSERT_CONSEGNA(id_cliente, DataOra, descrizione, dispositivo, operatore, senza_posizione, distanza, altitud, time_inv, lat, lon, barcode, p_ID_Chiamata);

				// Here any reply containing "OK" counts as success.
				if (ret.contains("OK"))
					ret="Consegna effettuata!";

			}catch(Exception e){

				Utils.gestioneEccezioni(context, e);
				ret=e.toString();

			}finally{

				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						if (!ret.equals(""))
							Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();

						progress.cancel();

						// Reloads the list so the delivery just made is reflected.
						AggiornaUbicazioniMain();

					}
				});

			}
		}
	}

	public class ChiamateSetFotoThread extends Thread {
		int ID_chiamata=0;
		String nome_file;
		String descrizione;
		String lavorazione;
		int ID_cliente=0;
		String ret="";

		public ChiamateSetFotoThread(int p_ID_chiamata, String p_nome_file, String p_descrizione, String p_lavorazione, int p_ID_cliente){
			ID_chiamata=p_ID_chiamata;
			nome_file=p_nome_file;
			descrizione=p_descrizione;
			lavorazione=p_lavorazione;
			ID_cliente=p_ID_cliente;
		}

		@Override
		public void run(){

			try{

				// The upload starts 10 seconds after the thread is started.
				sleep(10000);

				SharedPreferences defaultPrefMain = PreferenceManager.getDefaultSharedPreferences(context);
				int ID_Operatore = defaultPrefMain.getInt("ID_Operatore", 0);

				ret = CHIAMATE_SET_FOTO(ID_chiamata, nome_file, descrizione, lavorazione, ID_cliente, ID_Operatore);
				// "OK" is mapped to empty so a successful upload shows no toast.
				if (ret.equals("OK"))
					ret = "";

			}catch(Exception e){
				ret=e.toString();
			}finally{

				AT_MainAzioniAvanzate.this.runOnUiThread(new Runnable() {
					public void run() {

						if (!ret.equals(""))
							Toast.makeText(context, ret, Toast.LENGTH_LONG).show();

					}
				});

			}

		}

	}

}
