/*
 * Runs the inspection screen of a field-reporting app. It shows the live GPS state, lets the
 * operator pick an inspection or a shop, and records conforming, non-conforming and interview
 * reports stamped with the last GPS location. Broadcasts from elsewhere in the app drive selection
 * and location updates: the receiver stores each location and passes it to testLocation, which
 * posts status messages to mHandler for the views. Each report goes through tracker into
 * Utils.saveTrack. A report may first pass through the address-and-notes dialog, and may go
 * through a camera round trip whose context waits in bundle_foto and lastPhotoPath until the
 * result arrives. Starting and ending an inspection call a web service on a worker thread, and
 * three more methods fetch suppliers, campaigns and inspections as XML over HTTP GET.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.torrilia.type.Campagna;
import it.torrilia.type.Fornitore;
import it.torrilia.type.Ispezione;
import it.torrilia.type.Ispezione_Via;
import it.torrilia.type.NonConformita;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AT_Inspector_3 extends Fragment{

	/**
	 * Report types passed to dialogNoteIndirizzo and switched on when its Conferma button fires;
	 * each one picks which send method runs after the address has been captured.
	 */
	private static final int INTERVISTA = 4;
	private static final int CONFORME = 1;
	private static final int CONFORME_FOTO = 2;
	private static final int NON_CONFORME = 3;
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Message codes for mHandler: TX_UPDATE_STATUS shows or cancels the upload notification
	 * according to v_trasmissione_in_corso, and the GPS_* codes below are posted by testLocation.
	 */
	public static final int TX_UPDATE_STATUS = 16;
	public static final int GENERIC_MESSAGE_TOAST_SHORT = 90;
	
	/**
	 * GPS_PREC carries arg1 0 for a location from the gps provider, 1 for any other provider and 2
	 * when there is no location at all.
	 */
	public static final int GPS_VALID = 40;
	public static final int GPS_INVALID = 41;
	public static final int GPS_NO_SIGNAL = 42;
	public static final int GPS_PREC = 43;
	public static final int GPS_LOST = 44;

	/**
	 * Static, so the address fields and the composed description outlive one dialog and prefill
	 * the next; ultima_descrizione_completa is attached to the next tracker call and cleared there
	 * after a save.
	 */
	static String ultima_descrizione_completa = "";
	static String ultimo_civico = "";
	static String ultimo_comune = "";
	static String ultimo_indirizzo = "";

	private Button btn_1, btn_1b,btn_2,btn_5;
	private ImageButton btn_3,btn_4;
	private Button btn_6;

	private TextView  txt_coordinate,  txt_msg, txt_prec;
	private LinearLayout ll_coordinate;
	private Context context;

	private MediaPlayer mMediaPlayer	= null;	
	/**
	 * Seconds without a valid signal, copied from every GPS broadcast and written into every saved
	 * track point.
	 */
	private int time_invalid 				= 0;
	/**
	 * Set by testLocation when a location arrives and cleared on a null location or on
	 * GPS_NO_SIGNAL; invio_presente and invio_non_conforme refuse to send while it is false.
	 */
	private boolean coordinata_valida	   	= false;
	private boolean blocco_gps	=false;
	public int v_cont_invalid_gps	=1;
	NotificationManager myNotificationManager;
	/**
	 * Last location and its timestamp from the GPS broadcast; every report is stamped with this
	 * location, and tracker saves nothing while it is null.
	 */
	private Location  lastKnownLocationFix=null;
	private Date  lastKnownLocationData=null;
	
	/**
	 * Path of the photo being taken, as returned by Utils.scattaFoto; whoever consumes it reads it
	 * once and resets it to empty, so a later result cannot reuse an old photo.
	 */
	private String lastPhotoPath ="";
	
	public String id_dispositivo = "";
	public int server_port = 0;
	public int server_port_foto = 0;
	public int timeout=60000; 
	AlertDialog dialog_intervista; 
	
	/**
	 * evento_foto doubles as the request code of the camera activity and is matched in
	 * onActivityResult; the other two are event codes handed to Utils.saveTrack.
	 */
	public final int evento_foto = 10;
	public final int evento_presente = 19;
	public final int evento_non_conforme = 20;
	
	/**
	 * Read by mHandler on TX_UPDATE_STATUS to decide between posting and cancelling the upload
	 * notification.
	 */
	public boolean v_trasmissione_in_corso = false;
	
	/**
	 * A shop selection and an inspection selection exclude each other: SelezioneNegozio clears the
	 * inspection and SelezioneIspezione clears the shop, so a report carries at most one of the
	 * two ids.
	 */
	private int id_negozio_selezionato =0;
	private String desc_negozio_selezionato = "";
	
	private int id_ispezione_selezionata =0;
	/**
	 * Non-conformity chosen for the pending report; the list dialog preselects the first entry,
	 * and each save path resets it to 0 so the next report starts unselected.
	 */
	private int id_non_conformita_selezionata =0;
	private Ispezione_Via ispezione_selezionata;
	private TextView txt_ispezione_selezionata,txt_consegne;
	 				
	/**
	 * Holds mode, interview flag and description between startFotoActivity and the camera result;
	 * it is cleared as soon as it is consumed so each capture is processed once.
	 */
	Bundle bundle_foto = null;
	
	public DatabaseHelper databaseHelper;
	
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Without a parent container there is nothing to attach to, so no view is built and the
	    // listeners below are never set.
	    if (container == null) {
	        return null;
	    }
		
		View v = inflater.inflate(R.layout.inspector_3,container, false);
		
		// Device id and ports are stored as strings; a non-numeric port value makes parseInt throw
		// and aborts view creation.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context) ;
		id_dispositivo =prefs.getString("id_dispositivo", "");
		server_port=Integer.parseInt( PreferenceManager.getDefaultSharedPreferences(context).getString("server_port", "0"));	
		server_port_foto=Integer.parseInt( PreferenceManager.getDefaultSharedPreferences(context).getString("server_port_foto", "0"));	
		
		txt_prec				= (TextView) v.findViewById(R.id.txt_prec);
		txt_msg             	= (TextView) v.findViewById(R.id.txt_msg);
		txt_coordinate       	= (TextView) v.findViewById(R.id.txt_coordinate);			
		ll_coordinate			= (LinearLayout) v.findViewById(R.id.ll_coordinate);			

		
		
		btn_1 = (Button) v.findViewById(R.id.btn_1);
        // Each report button first runs testPrecisione, which only warns and never blocks, then
        // either opens the address dialog tagged with its report type or sends straight away.
        btn_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	testPrecisione();
            	if(Utils.getBooleanPreference(context, "inspector_note_indirizzo")){
            		new dialogNoteIndirizzo(context, mHandler, CONFORME, lastKnownLocationFix); 
            	}else{
            		invio_presente(false,"",false);
            	}
            }
        });
		
		btn_1b = (Button) v.findViewById(R.id.btn_1b);
        btn_1b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) { 
            	testPrecisione();
            	if(Utils.getBooleanPreference(context, "inspector_note_indirizzo")){
            		new dialogNoteIndirizzo(context, mHandler, CONFORME_FOTO, lastKnownLocationFix); 
            	}else{
            		invio_presente(false,"",true);
            	}
            }
        });
		
		// The presence-with-photo button exists only when photo capture for presence reports is
		// enabled in preferences.
		if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inspector_foto_presente", false)){
        	btn_1b.setVisibility(View.GONE);
        }
        
		
		
		btn_2 = (Button) v.findViewById(R.id.btn_2);
        btn_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	testPrecisione();
            	if(Utils.getBooleanPreference(context, "inspector_note_indirizzo")){
            		new dialogNoteIndirizzo(context, mHandler, NON_CONFORME, lastKnownLocationFix); 
            	}else{
            		invio_non_conforme(false,"");
            	}
            }
        });
  

        btn_6 = (Button) v.findViewById(R.id.btn_6);
        // The interview button follows the inspector_Intervista preference; unlike the other
        // report buttons it does not run the precision check.
        btn_6.setVisibility(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inspector_Intervista", false) ? View.GONE : View.VISIBLE);
        btn_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(Utils.getBooleanPreference(context, "inspector_note_indirizzo")){
            		new dialogNoteIndirizzo(context, mHandler, INTERVISTA, lastKnownLocationFix); 
            	}else{
            		GestioneIntervista();
            	}
            }
        });
  

        
        btn_3 = (ImageButton) v.findViewById(R.id.btn_3);
        // Details need a selected inspection; with only a shop selected the button is already
        // disabled by aggiornaLayoutIspezioneSelezionata, and the toast covers the remaining case.
        btn_3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (ispezione_selezionata 	!= null) {
                    DettaglioIspezione(id_ispezione_selezionata);
            	}
            	else{
            		Toast.makeText(context, "ATTENZIONE! Nessuna ispezione selezionata", Toast.LENGTH_SHORT).show();
            	}
            }
        });
        

        
		  
		btn_4 = (ImageButton) v.findViewById(R.id.btn_4);
        btn_4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// ispezione_selezionata may be null here; navigaVerso then broadcasts an empty
            	// destination rather than failing.
            	navigaVerso(ispezione_selezionata);
            }
        });
		   
		
        btn_5 = (Button) v.findViewById(R.id.btn_5);
        btn_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(context);

    			builder.setTitle("Fine ispezione");
    			builder.setMessage("Terminare l'ispezione?");

    			builder.setCancelable(true);
    			builder.setPositiveButton("Ok",
    					new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog,
    								int which) {
    							// With an inspection active, the server must confirm the end time
    							// before the selection is cleared; with only a shop selected, the
    							// shop is dropped locally and the list of groups is requested.
    							if (ispezione_selezionata != null) {
    								terminaIspezione(ispezione_selezionata);
    							}else{
    								id_negozio_selezionato =0;
                    				desc_negozio_selezionato = "";
    								aggiornaLayoutIspezioneSelezionata();
    								tornaElencoGruppi();
    							}
    							dialog.dismiss();
    						}
    					});
    			builder.setNegativeButton("Annulla",
    					new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog,
    								int which) {
    							dialog.dismiss();
    						}
    					});
    			AlertDialog alert11 = builder.create();

    			alert11.show();
}
        });
        
        
        Button btn_map = (Button) v.findViewById(R.id.btn_map);
        btn_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Inspector_Zona_Map.class);
                // The inspection id is added only when one is selected; the cc flag is always
                // false when the map is opened from this screen.
                if(ispezione_selezionata != null) intent.putExtra("id_ispezione",ispezione_selezionata.ID_ISPEZIONE);
            	intent.putExtra("cc",false);
                startActivity(intent);
            }
        });
        if(!Utils.getBooleanPreference(context, "inspector_mappa_zone")) btn_map.setVisibility(View.GONE);
 
               
        txt_ispezione_selezionata = (TextView) v.findViewById(R.id.txt_ispezione_selezionata);
    	txt_consegne = (TextView) v.findViewById(R.id.txt_consegne);
    
    	// Runs once at build time so the buttons start in the state that matches any selection
    	// already held by the fragment.
    	aggiornaLayoutIspezioneSelezionata();
        
		return v; 
	}
	
	
	
	
	/**
	 * Consumes the pending photo context without a result code. It copies bundle_foto and clears
	 * the original so a second call does nothing, then saves the track and queues the compressed
	 * photo, following the same steps as the RESULT_OK branch of onActivityResult.
	 */
	public void gestioneFoto(){
		try {
			if(bundle_foto!=null){
								
				Bundle b = (Bundle) bundle_foto.clone();		
				bundle_foto.clear();
				bundle_foto=null;
				
				if(b.containsKey("inspector_mode")){ 		
					int mode = b.getInt("inspector_mode", -1);
					
				 	int evento=0;
					int eventox_ID_Conf_Tab =0;
				
					switch (mode){
					// Mode 0 records a presence with no non-conformity; mode 1 carries the
					// non-conformity chosen in the list dialog. Any other mode leaves the event
					// code at 0.
					case 0: // presente
						evento=evento_presente;
		                eventox_ID_Conf_Tab=0;
						break;
					case 1: // non conforme + foto
						evento=evento_non_conforme;
						eventox_ID_Conf_Tab=id_non_conformita_selezionata;
						break;
					}
					// The confirmation toast and beep fire before the photo path is checked, so
					// they appear even when no path exists and nothing is saved.
					String descrizione="Segnalazione salvata";
					Utils.toastShort(context, mHandler, descrizione);
					Utils.playSound(context, mHandler, R.raw.beep_2);
											
					String l_path = lastPhotoPath;
					lastPhotoPath = "";					
					if(l_path.equals("")){
						return;
					}

					// A null bitmap ends the flow with a toast and no track point saved.
					Bitmap bitmap = Utils.rotateAndScalePhoto(context,  l_path);
			    
					if(bitmap==null) {
					    Utils.toastShort(context, mHandler, "Bitmap non processato");
			    		return;
			    	}
			    
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Quality 100 keeps the JPEG at full quality; the bitmap is recycled right
					// after compressing because only the byte array is passed on.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		        
					byte[] byteArray = stream.toByteArray();
					bitmap.recycle();
					Utils.freeMemory(context);
					// The photo name is the last path segment with dashes removed, so a path
					// ending in IMG-01.jpg gives IMG01.jpg; the same name goes into the track data
					// and the photo record, which lets the two be matched.
					String nomefoto=Uri.parse(l_path).getLastPathSegment().replace("-", "");

					// The track point is saved before the photo is queued, and the non-conformity
					// is reset between the two steps so the next report starts unselected.
					tracker(evento, nomefoto,id_ispezione_selezionata , eventox_ID_Conf_Tab,id_negozio_selezionato,lastKnownLocationFix,
							b.getBoolean("inspector_intervista"),b.getString("inspector_descrizione"),ultima_descrizione_completa);
					id_non_conformita_selezionata=0;
					send_photo(byteArray, nomefoto);
				}
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

 
 
	
	/**
	 * Warns, without blocking the report, when the last location is too imprecise or the signal
	 * has been missing too long. Thresholds default to 255 metres and 255 seconds. Nothing happens
	 * when alerts are disabled in preferences or no location is held.
	 */
	protected void testPrecisione() {
		try {
			int val_distanza 	=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("inspector_Precisione_Metri", "255"));
			int val_tempo 		=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("inspector_Precisione_Secondi", "255"));
			
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("inspector_Precisione_Alert", false)){
				if (lastKnownLocationFix != null) {
					
					// At most one alert is shown, because the time check runs only when accuracy
					// is within the limit. With a limit of 20 m, a location accurate to 35 m shows
					// the accuracy alert even if time_invalid also exceeds its limit.
					if (lastKnownLocationFix.getAccuracy()>val_distanza) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("ATTENZIONE");
						builder.setMessage("La precisione del segnale GPS ha superato la soglia impostata:\n"
								+ lastKnownLocationFix.getAccuracy() + "m > " + val_distanza + "m");
						builder.setCancelable(true);
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						AlertDialog alert11 = builder.create();
						alert11.show();
					}else if (time_invalid>val_tempo) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("ATTENZIONE");
						builder.setMessage("Il tempo di assenza del segnale GPS ha superato la soglia impostata:\n"
								+ time_invalid + "s > " + val_tempo + "s");
						builder.setCancelable(true);
						builder.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						AlertDialog alert11 = builder.create();
						alert11.show();
					}
				}
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	    
	/**
	 * Sets the header text and the enabled state of the buttons for three cases: an inspection
	 * selected, only a shop selected, or nothing selected.
	 */
	private void aggiornaLayoutIspezioneSelezionata() {
		try {
			if (ispezione_selezionata != null) {
				
				txt_ispezione_selezionata.setVisibility(View.VISIBLE);
				txt_ispezione_selezionata.setText(String.format(
						"%s - %s", ispezione_selezionata.VIA_PARTENZA,
						ispezione_selezionata.COMUNE));
				// The delivery count line appears only for a positive count; a count of 3 shows 3
				// consegne, and 0 hides the line.
				if(ispezione_selezionata.CC_CONSEGNATI>0){
					txt_consegne.setVisibility(View.VISIBLE);
					txt_consegne.setText(String.format(Locale.getDefault(),"%d consegne",ispezione_selezionata.CC_CONSEGNATI));
				} else {
					txt_consegne.setVisibility(View.GONE);
				}
				btn_1.setEnabled(true);
				btn_2.setEnabled(true);
				btn_5.setEnabled(true);
				btn_3.setEnabled(true);
				btn_6.setEnabled(true);
				btn_1b.setEnabled(true);
			} else if (id_negozio_selezionato > 0) {
				
				// A shop selection enables every report button but not the details button, since
				// details exist only for an inspection.
				txt_ispezione_selezionata.setVisibility(View.VISIBLE);
				txt_ispezione_selezionata.setText(desc_negozio_selezionato);
				txt_consegne.setVisibility(View.GONE);
				btn_1.setEnabled(true);
				btn_2.setEnabled(true);
				btn_5.setEnabled(true);
				btn_6.setEnabled(true);
				btn_3.setEnabled(false);
				btn_1b.setEnabled(true);
			} else {
				// With no selection every action button is disabled, so no report can be sent
				// without a target.
				txt_ispezione_selezionata.setVisibility(View.GONE);
				txt_consegne.setVisibility(View.GONE);
		
				btn_1.setEnabled(false);
				btn_2.setEnabled(false);
				btn_5.setEnabled(false);
				btn_3.setEnabled(false);
				btn_6.setEnabled(false);
				btn_1b.setEnabled(false);
				
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receiver lives for the whole fragment, from here until onDestroy, not just while the
		// view exists; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		super.onCreate(savedInstanceState);
		// context is the hosting activity; onCreateView, the receiver and every dialog use it, and
		// the fragment lifecycle runs onCreate before onCreateView.
		context = getActivity();
		databaseHelper = DatabaseHelper.getInstance(context);
		IntentFilter filter = new IntentFilter();		 
		filter.addAction("it.torrilia.INSPECTOR_ID_ISPEZIONE");
		filter.addAction("it.torrilia.GPS");
		filter.addAction("it.torrilia.INSPECTOR_ID_NEGOZIO");
		ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	
	/**
	 * Dispatches three actions: an inspection picked on another screen, a shop picked on another
	 * screen, and a GPS update carrying the location, its date and the seconds without signal.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction(); 
			if (action.equalsIgnoreCase("it.torrilia.INSPECTOR_ID_ISPEZIONE")) {
				SelezioneIspezione((Ispezione_Via)intent.getSerializableExtra("ispezione"));
			} else
			if (action.equalsIgnoreCase("it.torrilia.INSPECTOR_ID_NEGOZIO")) {
				SelezioneNegozio(intent.getIntExtra("ID_Negozio",0 ),intent.getStringExtra("Desc_Negozio" ));
			} else	
			if (action.equalsIgnoreCase("it.torrilia.GPS")) {
				try {
					 // Any failure while reading the extras or testing the location is dropped,
					 // leaving the previous GPS state in place.
					 lastKnownLocationData= (Date)intent.getSerializableExtra("data");
					 lastKnownLocationFix=(Location)intent.getParcelableExtra("locationFix" );
					 time_invalid = intent.getIntExtra("time_invalid",0);
					 testLocation(lastKnownLocationFix,intent.getIntExtra("time_invalid",0));
				} catch (Exception e) {
				}
				}
		}
	};

	@Override
	public void onDestroy() { 
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver stops when the fragment is
		// destroyed.
		context.unregisterReceiver(receiver);
	}
	
	@Override
	public void onActivityCreated(Bundle b) {
	   super.onActivityCreated(b);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Only the camera request coded evento_foto is handled; results with other request codes
		// are ignored.
		if(requestCode==evento_foto){	
			try {			
				if(bundle_foto!=null){
					
					// Copying and then clearing bundle_foto means a repeated result, or a later
					// gestioneFoto call, finds nothing left to process.
					Bundle b = (Bundle) bundle_foto.clone();						
					bundle_foto.clear();
					bundle_foto=null;
					
					if(b.containsKey("inspector_mode")){ 		
						int mode = b.getInt("inspector_mode", -1);
						
						int evento=0;
						int eventox_ID_Conf_Tab =0;
					
						switch (mode){
						case 0: // presente
							evento=evento_presente;
							eventox_ID_Conf_Tab=0;
							break;
						case 1: // non conforme + foto
							evento=evento_non_conforme;
							eventox_ID_Conf_Tab=id_non_conformita_selezionata;
							break;
						}
						String descrizione="Segnalazione salvata";
						Utils.toastShort(context, mHandler, descrizione);
						Utils.playSound(context, mHandler, R.raw.beep_2);
						// On RESULT_OK the photo is processed and queued; otherwise, as when the
						// camera is cancelled, the report is still saved but with an empty photo
						// name.
						if (resultCode == Activity.RESULT_OK) {
						 						
							String l_path = lastPhotoPath;
							lastPhotoPath = "";
					
							if(l_path =="") return;
							
							Bitmap bitmap = Utils.rotateAndScalePhoto(context,  l_path);
					    
							if(bitmap==null) {
							    Utils.toastShort(context, mHandler, "Bitmap non processato");
					    		return;
					    	}
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					        
							byte[] byteArray = stream.toByteArray();
							bitmap.recycle();
							Utils.freeMemory(context);
							String nomefoto=Uri.parse(l_path).getLastPathSegment().replace("-", "");
						
							tracker(evento, nomefoto,id_ispezione_selezionata , eventox_ID_Conf_Tab,id_negozio_selezionato,lastKnownLocationFix,
									b.getBoolean("inspector_intervista"),b.getString("inspector_descrizione"),ultima_descrizione_completa);
							id_non_conformita_selezionata=0;
							send_photo(byteArray, nomefoto);
						}else{
							tracker(evento,"" ,id_ispezione_selezionata , eventox_ID_Conf_Tab,id_negozio_selezionato,lastKnownLocationFix,
									b.getBoolean("inspector_intervista"),b.getString("inspector_descrizione"),ultima_descrizione_completa);
							id_non_conformita_selezionata=0;
						}	
					}
				}
			} catch (Exception e) {
				// Errors on this path surface as a short toast with the exception text instead of
				// going through Utils.gestioneEccezioni.
				Utils.toastShort(context, mHandler, e.toString());
			}
		}
	}

	

 
	
	/**
	 * Sends a presence report only while coordinata_valida is set. With allow_photo the report is
	 * deferred to the camera flow in mode 0; without it the track point is saved at once. An
	 * invalid signal gives a toast and an alarm sound instead.
	 */
	private void invio_presente(final boolean p_intervista, final String p_descrizione, final boolean allow_photo){
		try {
			if (coordinata_valida) {
				if(allow_photo){
					startFotoActivity(0, p_intervista, p_descrizione);
				}else{
					tracker(evento_presente,"" ,id_ispezione_selezionata , 0,id_negozio_selezionato,lastKnownLocationFix,
							p_intervista,p_descrizione, ultima_descrizione_completa);
					Utils.toastShort(context, mHandler, "Azione inviata");
					Utils.playSound(context, mHandler, R.raw.beep_2);
				}
			}else{
				Utils.toastShort(context, mHandler, "Segnale GPS non valido");
				Utils.playSound(context, mHandler, R.raw.alarm);
			}
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Opens a list of non-conformities from the local table, lets the operator pick one, then
	 * saves it directly with Fine or through the camera with Foto. Like invio_presente, it needs a
	 * valid GPS signal.
	 */
	private void invio_non_conforme(final boolean p_intervista, final String p_descrizione) { 
		try {
			if (coordinata_valida) {
			ArrayList<NonConformita> entryList = getTabellaNonConformita();
			
			// An empty table makes get(0) throw. The outer catch reports it, so no dialog
			// appears.
			id_non_conformita_selezionata = entryList.get(0).ID;

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup l_layout_root = (ViewGroup)getView().findViewById(R.id.list_root);			
			View layout = inflater.inflate(R.layout.list_generic_new,l_layout_root);
			
			final ListView listview = (ListView) layout.findViewById(R.id.listview);

			final CustomAdapterConformita customAdapter = new CustomAdapterConformita(context, R.layout.list_conformita_item, entryList);
			listview.setAdapter(customAdapter);
			
			listview.setOnItemClickListener(new ListView.OnItemClickListener() {
	                @Override
	                public void onItemClick(AdapterView<?> parent, View view,
	                        int position, long id) {

	                    // Tapping a row only changes the selection; invalidateViews redraws the
	                    // rows so the adapter moves the check mark to the new choice.
	                    NonConformita  conf = (NonConformita) parent.getItemAtPosition(position);
	                    
	                    	id_non_conformita_selezionata=conf.ID;
	                    	listview.invalidateViews();
	                }
	            });
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Non conforme");

			builder.setPositiveButton("Fine", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				  {
		        			// Fine saves the report without a photo using the current selection,
		        			// then resets it so the next dialog starts again from the first entry.
		        			tracker(evento_non_conforme,"" ,id_ispezione_selezionata , id_non_conformita_selezionata,id_negozio_selezionato,lastKnownLocationFix,
		            				p_intervista,p_descrizione,ultima_descrizione_completa);
		        			id_non_conformita_selezionata = 0;
		        		Utils.toastShort(context, mHandler, "Azione inviata");
						Utils.playSound(context, mHandler, R.raw.beep_2);
		        		
		        		dialog.dismiss();
				  }
				});
			
			builder.setNeutralButton("Foto", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) 
				  { 
					// Foto leaves id_non_conformita_selezionata set, because the camera result
					// reads it for mode 1 and resets it there.
					startFotoActivity(1, p_intervista, p_descrizione);
					
					dialog.dismiss();	
					
				}  
			}); 
			builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				  {
					// Cancelling discards the choice so it does not carry over into the next
					// report.
					id_non_conformita_selezionata = 0;
					dialog.dismiss();
				  }
				});
			builder.setView(layout);
			AlertDialog alert = builder.create();	
						
			alert.show();
	    }
		else {
				Utils.toastShort(context, mHandler, "Segnale GPS non valido");
				Utils.playSound(context, mHandler, R.raw.alarm);
			} 
		} catch (Exception e) {
			Utils.toastShort(context, mHandler, e.toString());
    	}
    }

	
		
	/**
	 * Saves one report as a track point through Utils.saveTrack, packing the photo name, the ids,
	 * the interview flag and both descriptions into one string. Nothing is saved when loc_foto is
	 * null, and any exception is dropped without a message.
	 */
	public void tracker(final int evento, final String photoPath,final int v_id_ispezione, final int id_non_conformita, final int id_negozio, 
			final Location loc_foto, final boolean intervista, final String descrizione, final String descrizione_completa ){
		if(loc_foto!=null){
			try {
			String flag="0";
			// The interview flag travels as the character 1 or 0.
			if(intervista) flag="1";
		 	
			// fields joined by fixed separator characters
			String dati = photoPath+"&"+String.valueOf(v_id_ispezione)+"@"+String.valueOf(id_non_conformita)+"£"+String.valueOf(id_negozio)+"*"+flag+"^"+descrizione+"§"+descrizione_completa+"{";
						
			// With an empty photo name, inspection 12, no non-conformity, no shop, no interview
			// and empty descriptions, the data string is &12@0£0*0^§{.
			Utils.saveTrack(context,evento,loc_foto, time_invalid,dati);
			// Cleared only after a successful save, so one address description is attached to
			// exactly one report.
			ultima_descrizione_completa="";
			} catch (Exception e) {
				
			} 
		}
    }
	
	/**
	 * Shows a read-only dialog of the selected inspection; every field is read from
	 * ispezione_selezionata, which the only caller checks is non-null.
	 */
	private void DettaglioIspezione(int id_ispezione) {
		try {			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup l_layout_root = (ViewGroup)getView().findViewById(R.id.layout_root);			
			View layout = inflater.inflate(R.layout.dialog_dettagli_ispezione,l_layout_root);
			TextView txt_via_partenza = (TextView) layout.findViewById(R.id.txt_Via_Partenza);
			TextView txt_comune = (TextView) layout.findViewById(R.id.txt_Comune);
			TextView txt_provincia = (TextView) layout.findViewById(R.id.txt_Provincia);
			TextView txt_descrizione_zona = (TextView) layout.findViewById(R.id.txt_Descrizione_Zona);
			TextView txt_cartina_zona = (TextView) layout.findViewById(R.id.txt_Cartina_Zona);
			TextView txt_data_inizio = (TextView) layout.findViewById(R.id.txt_data_inizio);
			TextView txt_gruppo = (TextView) layout.findViewById(R.id.txt_gruppo);
			TextView txt_sequenza = (TextView) layout.findViewById(R.id.txt_sequenza);
			
			
			txt_via_partenza.setText(ispezione_selezionata.VIA_PARTENZA);
			txt_comune.setText(ispezione_selezionata.COMUNE);
			txt_provincia.setText(ispezione_selezionata.PROVINCIA);
			txt_descrizione_zona.setText(ispezione_selezionata.DESCRIZIONE_ZONA);
			txt_cartina_zona.setText(ispezione_selezionata.CARTINA_ZONA);	
			txt_data_inizio.setText(ispezione_selezionata.DATAORA_INIZIO);
			txt_gruppo.setText(ispezione_selezionata.GRUPPO);
			txt_sequenza.setText(String.valueOf(ispezione_selezionata.SEQUENZA));
	    	
			
			builder.setNegativeButton("Chiudi",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			// Not cancelable, so the dialog closes only through Chiudi.
			builder.setCancelable(false);
			builder.setTitle("Dettagli Ispezione");
			builder.setView(layout);
			AlertDialog alert11 = builder.create();
			alert11.show();
		} catch (Exception e) {}
	}
	
	
	
	/**
	 * Ends an inspection on the server from a worker thread, since Android forbids network calls
	 * on the UI thread. A progress dialog covers the call; a reply of exactly OK clears the
	 * selection and returns to the list of municipalities, and any other reply is shown as is.
	 */
	private void terminaIspezione(final Ispezione_Via ispezione) {
		try {
		Thread thread = new Thread() {
						
				SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String ret = "";
				ProgressDialog progress;
				@Override
				public void run() {
					try {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// progress is assigned on the UI thread; the UI queue runs posted
								// work in order, so it is set before the cancel posted by the
								// finally block runs.
								progress = ProgressDialog.show(context, "", "Chiusura ispezione...");
							}
						});

						// State 2 with the current time as dd/MM/yyyy HH:mm:ss marks the end;
						// iniziaIspezione sends state 1 for the start.
						ret = ISPEZIONI_SET_ORARIO(ispezione.ID_ISPEZIONE, 2, SDF.format(System.currentTimeMillis()));
						if (ret.equals("OK")) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ispezione_selezionata = null;
					                id_ispezione_selezionata = 0;
					                // Requests transmission of the buffered data as soon as the
					                // inspection is closed on the server.
					                trasmetti_buffer();
									aggiornaLayoutIspezioneSelezionata();
									tornaElencoComuni();
								}
							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle("ATTENZIONE");
									builder.setMessage(ret);

									builder.setCancelable(false);
									builder.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									AlertDialog alert11 = builder.create();
									alert11.show();
								}
							});
						}
					} catch (Exception e) {
					} finally {
						// getActivity() is null once the fragment is detached; the progress dialog
						// is then left alone instead of throwing.
						Activity activity = getActivity();
						if (activity != null) activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.cancel();
							}
						});
					}
				}};
			thread.start();
		} catch (Exception e) {
		}
	}

	private void iniziaIspezione(final Ispezione_Via ispezione) {
		try {
		Thread thread = new Thread() {

			
				SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String ret = "";
				ProgressDialog progress;
				@Override
				public void run() {
					try {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Inizio ispezione...");
							}
						});

						ret = ISPEZIONI_SET_ORARIO(ispezione.ID_ISPEZIONE, 1, SDF.format(System.currentTimeMillis()));
						if (ret.equals("OK")) {
							// The selection fields are set on the worker thread before the UI
							// runnable is posted, so the layout update reads the new inspection.
							ispezione_selezionata = ispezione;
			                id_ispezione_selezionata = ispezione.ID_ISPEZIONE;
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {								
									aggiornaLayoutIspezioneSelezionata();
									// Asks the list screen to refresh in the background so the
									// started inspection shows its new state there.
									aggiornaElencoIspezioni(); 
									Toast.makeText(context, "[" + ispezione.VIA_PARTENZA + "] selezionata", Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setTitle("ATTENZIONE");
									builder.setMessage(ret);

									builder.setCancelable(false);
									builder.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// On failure the operator is sent back to the list
													// of municipalities once the message is
													// acknowledged.
													tornaElencoComuni();
													dialog.dismiss();
												}
											});
									AlertDialog alert11 = builder.create();
									alert11.show();
								}
							});
						}
					} catch (Exception e) {
					} finally {
						Activity activity = getActivity();
						if (activity != null) activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.cancel();
							}
						});
					}
				}
			};
			thread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Selecting an inspection always drops any shop selection first. When another inspection is
	 * open and multi-zone mode is off, a different inspection can only be taken after ending the
	 * current one, and choosing the same one again does nothing. Otherwise an inspection with
	 * STATO below 1 is started on the server, and one already started is selected locally.
	 */
	private void SelezioneIspezione(Ispezione_Via ispezione) {
		try {

			id_negozio_selezionato=0;
			desc_negozio_selezionato = "";
			aggiornaLayoutIspezioneSelezionata();

			if (id_ispezione_selezionata > 0 && !Utils.getBooleanPreference(context, "inspector_multizona")) {

				if (ispezione.ID_ISPEZIONE != id_ispezione_selezionata) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Ispezione");
					builder.setMessage("Prima di iniziare una nuova ispezione è necessario terminare la precedente. \r\n"
							+ "Terminare l'ispezione " + ispezione_selezionata.VIA_PARTENZA + "?");

					builder.setCancelable(false);
					builder.setPositiveButton("Termina",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Ending the current inspection does not select the new one;
									// the operator has to pick it again afterwards.
									terminaIspezione(ispezione_selezionata);
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("Annulla",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					AlertDialog alert11 = builder.create();

					alert11.show();
				}
			} else {
				if (ispezione.STATO < 1) {
					iniziaIspezione(ispezione);
				} else {
					ispezione_selezionata = ispezione;
	                id_ispezione_selezionata = ispezione.ID_ISPEZIONE;
					aggiornaLayoutIspezioneSelezionata();
				}
			}
		} catch (Exception e) {
		}
	}

	
	/**
	 * Makes a shop the report target and clears any inspection, so later reports carry the shop id
	 * with inspection 0.
	 */
	private void SelezioneNegozio(int ID_Negozio,String Desc_Negozio) {
		try {
			id_negozio_selezionato = ID_Negozio;
			desc_negozio_selezionato =Desc_Negozio;
			ispezione_selezionata=null;
			id_ispezione_selezionata =0;
			aggiornaLayoutIspezioneSelezionata();

		} catch (Exception e) {
			
		}
	}

	/**
	 * Interview flow, step one: a dialog with two buttons chooses between a conforming and a
	 * non-conforming outcome before GestioneIntervistaA asks for text. dialog_intervista is kept
	 * in a field so the buttons can close it.
	 */
	protected void GestioneIntervista() { 
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup l_layout_root = (ViewGroup)getView().findViewById(R.id.list_root);			
			View layout = inflater.inflate(R.layout.inspector_intervista,l_layout_root);

			final Button btn_1 = (Button) layout.findViewById(R.id.btn_1);
			final Button btn_2 = (Button) layout.findViewById(R.id.btn_2);

			

			btn_1.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	dialog_intervista.dismiss();
	            	GestioneIntervistaA(true);
	            }
	        });

			btn_2.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	dialog_intervista.dismiss();
	            	GestioneIntervistaA(false);
	            }
	        });
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Intervista");
			
			builder.setPositiveButton("Annulla",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							dialog.dismiss();
						}
					});
			
			builder.setView(layout);
			dialog_intervista = builder.create();

			dialog_intervista.show();
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Step two collects up to four lines of free text and passes it with the outcome to
	 * GestioneIntervistaB; it reuses the dialog_intervista field for the new dialog.
	 */
	protected void GestioneIntervistaA(final boolean p_conforme) { 
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Intervista");

			final EditText txt_descrizione = new EditText(context);
				txt_descrizione.setGravity(Gravity.LEFT | Gravity.TOP);
				txt_descrizione.setMinLines(4);
				txt_descrizione.setMaxLines(4);
				TableLayout.LayoutParams params = new TableLayout.LayoutParams();
				params.setMargins(5, 5, 5, 5);
				txt_descrizione.setLayoutParams(params);
			
			
			builder.setView(txt_descrizione);
			
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							GestioneIntervistaB(p_conforme,txt_descrizione.getText().toString());
							
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("Annulla",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							dialog.dismiss();
						}
					});
			
			dialog_intervista = builder.create();

			dialog_intervista.show();
	}
	
	 
	/**
	 * Step three: a conforming interview goes to invio_presente, with the photo option following
	 * inspector_foto_presente, and a non-conforming one opens the non-conformity list. Both mark
	 * the report as an interview.
	 */
	protected void GestioneIntervistaB(final boolean conforme, final String testo ) { 
		try {
			
			if (conforme==true) {
				invio_presente(true, testo,Utils.getBooleanPreference(context, "inspector_foto_presente") );
			} else {
				invio_non_conforme(true, testo );
			}
		} catch (Exception e) {
		}
	}

	
	/**
	 * Navigation is requested by broadcast; this class does not switch screens itself.
	 */
	private void tornaElencoComuni() {
		 
		Intent i = new Intent();
		i.setAction("it.torrilia.INSPECTOR_RETURN_COMUNI");
		context.sendBroadcast(i);

	}

	private void tornaElencoGruppi() {
		Intent i = new Intent();
		i.setAction("it.torrilia.INSPECTOR_RETURN_GRUPPI");
		context.sendBroadcast(i);

	}
	
	
	private void aggiornaElencoIspezioni() {
		Intent i = new Intent();
		i.setAction("it.torrilia.INSPECTOR_AGGIORNA_COMUNI");
		i.putExtra("background", true);
		context.sendBroadcast(i);

	}

	/**
	 * The destination text is street, comma, municipality, space, province; with no inspection the
	 * destination is an empty string.
	 */
	private void navigaVerso(Ispezione_Via ispezione) {
		Intent i = new Intent();
		i.setAction("it.torrilia.INSPECTOR_NAVIGA_VERSO");
		if (ispezione != null) {
			i.putExtra("destinazione", ispezione.VIA_PARTENZA + ", " + ispezione.COMUNE + " " + ispezione.PROVINCIA);
		} else {
			i.putExtra("destinazione", "");
		}
		context.sendBroadcast(i);

	}
	
	
	
	/**
	 * Reads whatever is available: the first read blocks for one character, then characters are
	 * appended while the reader reports ready. For a stream holding AB it returns AB. Any error
	 * gives an empty string.
	 */
	public String readBuffer(DataInputStream dataInputStream_2) {

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(dataInputStream_2));
			char[] buff = { (char) br.read() };

			int i = 1;

			while (br.ready()) {
				// The array grows by one slot per character and copies all earlier characters each
				// time, so n characters cost about n squared over two copies.
				buff = resizeArray(buff, i + 1);

				buff[i] = (char) br.read();
				i++;
			}
			return String.valueOf(buff);
		} catch (Throwable e) {

		}
		return "";
	}

	/**
	 * Copies the first newSize minus one characters and leaves the last slot as the zero char for
	 * the caller to fill; oldArray must hold at least newSize minus one characters.
	 */
	public char[] resizeArray(char[] oldArray, int newSize) {

		char[] newArray = new char[newSize];

		for (int i = 0; i < newSize - 1; i++) {
			newArray[i] = oldArray[i];
		}

		return newArray;
	}

	/**
	 * XORs all characters together, starting from the first. For AB, 0x41 XOR 0x42 gives 0x03. An
	 * empty or null string makes the first access throw, and the method returns a space.
	 */
	public char checksum(String s_tmp) {
		char chk = ' ';
		
		try {
			chk = s_tmp.charAt(0);
		
			for (int i = 1; i <= s_tmp.length() - 1; i++) {
				chk = (char) (chk ^ s_tmp.charAt(i));
			}
			return chk;
		} catch (Throwable e) {

		}
		return chk;
	}

	/**
	 * Formats a degree value as sign, three integer digits, a comma and five decimal digits. For
	 * 45.123456: sign +, text 45.123456 padded to 45.1234560, integer part 045, the five digits
	 * after the point 12345, giving +045,12345. For -7.5 it gives -007,50000. On failure only the
	 * sign is returned.
	 */
	public String ConvertiCoordinata(double coordinate) {
		String segno = "";
		
		try {
			segno =  coordinate >=0 ? "+" : "-";

			coordinate = Math.abs(coordinate);
			// Left-justified padding to ten characters with spaces turned into zeros guarantees
			// five digits after the point for short values such as 7.5, which becomes 7.50000000.
			String l_decimali = String.format("%1$-10s", Double.toString(coordinate)).replace(' ', '0');
			String l_intero = String.format("%03d", (int) coordinate);

			return segno + l_intero + "," + l_decimali.replace(",", ".").substring(l_decimali.indexOf(".") + 1, l_decimali.indexOf(".") + 6);
		} catch (Throwable e) {

		}
		return segno;

	}

	/**
	 * Turns each pair of decimal digits into the character with that code, so 6566 becomes AB. An
	 * odd trailing digit or a non-digit pair stops the loop, and the characters built so far are
	 * returned.
	 */
	public String ConvertiDataOraASCII(String data_intero) {
		String data_ascii = "";
		String ascii = "";
		int pos =0;
		
		try {
			pos = 0;
			while (pos < data_intero.length()) {
				int tmp_pos = pos + 2;
				ascii = data_intero.substring(pos, tmp_pos);
				data_ascii += (char) Integer.parseInt(ascii);
				pos = tmp_pos;
			}
		} catch (Throwable e) {
		}
			return data_ascii;
	}

	/**
	 * Derives the GPS status from a location and posts it to mHandler, which updates the views.
	 * The time_invalid parameter shadows the field of the same name; the receiver passes the same
	 * value to both.
	 */
	private void testLocation(Location location,int time_invalid) {
		try {
			if(location!=null){	
				coordinata_valida = true;
					double lat = round5Decimals(location.getLatitude());
					double lon = round5Decimals(location.getLongitude());

					blocco_gps=false;
					v_cont_invalid_gps=1;
					// Accuracy under 16 m shows the green good-signal state, as for 12 m; 16 m or
					// more shows the yellow poor-signal state, but the location still counts as
					// valid for sending.
					if (location.getAccuracy()<16) {
						mHandler.obtainMessage(GPS_VALID,0,0,String.valueOf(lat) + "," + String.valueOf(lon)).sendToTarget();
					} else {
						mHandler.obtainMessage(GPS_INVALID,0,0,String.valueOf(lat) + "," + String.valueOf(lon)).sendToTarget();
					}
					// A location from the gps provider is labelled GPS on screen; any other
					// provider is labelled GSM.
					if (location.getProvider().equals("gps")) {
						mHandler.obtainMessage(GPS_PREC,0,0,Integer.toString((int) location.getAccuracy()) + "m").sendToTarget();
					} else {
						mHandler.obtainMessage(GPS_PREC,1,0,Integer.toString((int) location.getAccuracy()) + "m").sendToTarget();
					}
					
					// Past 60 seconds without signal the lost-signal message is queued after the
					// status message, so it replaces the text just set and turns the bar orange.
					if (time_invalid > 60) {
						mHandler.obtainMessage(GPS_LOST,0,0,"Segnale GPS perso da " + String.valueOf(time_invalid) + " secondi.").sendToTarget();
					}
							
				} else {
					coordinata_valida =false;
						mHandler.obtainMessage(GPS_NO_SIGNAL,0,0).sendToTarget();
						// The handler has no branch for arg1 2, so the precision text keeps its
						// last value.
						mHandler.obtainMessage(GPS_PREC,2,0,"").sendToTarget();
				}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the report context before launching the camera, because the result arrives later in
	 * onActivityResult with no other link to the report. Mode 0 is presence, mode 1
	 * non-conformity.
	 */
	public void startFotoActivity(int p_mode, boolean p_intervista, String p_descrizione){
			bundle_foto = new Bundle(); 
			bundle_foto.putInt("inspector_mode"	,p_mode);
			bundle_foto.putBoolean("inspector_intervista", p_intervista);
			bundle_foto.putString("inspector_descrizione",p_descrizione);
			lastPhotoPath= Utils.scattaFoto(context,  evento_foto);
	   }
		
	
	/**
	 * Rounds half up to five decimals: 45.1234567 times 100000 is 4512345.67, which rounds to
	 * 4512346 and returns 45.12346.
	 */
	public double round5Decimals(double d) {
		long factor = Math.round(d * 100000);
		return (double) factor / 100000;
	}

	/**
	 * Plays a raw resource on a new thread, releasing the previous player first so only the latest
	 * one holds media resources.
	 */
	public void playSound2(final Context l_context, final int l_res_ID) {
		Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						if (mMediaPlayer != null)
							mMediaPlayer.release();
						mMediaPlayer = MediaPlayer.create(l_context, l_res_ID);
						mMediaPlayer.setVolume(1, 1);
						mMediaPlayer.setLooping(false);
						mMediaPlayer.start();
						
					} catch (Exception e) {
					}
				}
			};
			thread.start();

	}
	
	
	/**
	 * Wraps the photo name in fixed markers, stores it with the JPEG bytes in the local database,
	 * then asks for the buffer to be transmitted.
	 */
	public void send_photo(byte[] rfid_byte_array,String nome_foto) {
		try{
			String testonew = "*%*"+ nome_foto +"*#*";
			this.databaseHelper.inserisciFoto( testonew, rfid_byte_array ); 
			trasmetti_buffer();
		} catch (Exception e) {
		}
	}
	
	private void trasmetti_buffer() {
		Intent intent = new Intent();
		  intent.setAction("it.torrilia.TRASMETTI_BUFFER");
		  context.sendBroadcast(intent);
		
	}

	/**
	 * Posts the upload notification only while myNotificationManager is null; CancelNotification
	 * resets it to null so the next transmission posts the notification again.
	 */
	private void GenerateNotification() { 
		try {
			if(myNotificationManager==null){
				myNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		    	Notification notification = new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.insp", "Inspector"))
			        .setContentTitle("EVOTracker Mobile")
			        .setContentText("Trasmissione in corso")
			        .setSmallIcon(android.R.drawable.stat_sys_upload)
			        .build();
				
			myNotificationManager.notify(NOTIFICATION_ID,notification);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * removes the transmission notification
	 */
	private void CancelNotification() { 
		try {
			if(myNotificationManager!=null){
				myNotificationManager.cancel(NOTIFICATION_ID);
				myNotificationManager=null;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * MULTIPLY tints the button's drawable with the given colour.
	 */
	public void ImageButton_SetBackcolor(ImageButton img_Button, int l_color) {
		img_Button.getDrawable().setColorFilter(l_color, PorterDuff.Mode.MULTIPLY);
	}


	/**
	 * Reads the id from column 1 and the description from column 2 of the local non-conformity
	 * table. The cursor is closed on every path; any failure yields an empty list, which
	 * invio_non_conforme then reports through its catch.
	 */
	private ArrayList<NonConformita> getTabellaNonConformita() {
		ArrayList<NonConformita> entryList = new ArrayList<NonConformita>();
		try {
			Cursor cursor = databaseHelper.getIspezioniNonConf();
			try {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(1);
					String descrizione = cursor.getString(2);
					entryList.add(new NonConformita(id, descrizione));
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			entryList.clear();
		}
		return entryList;
	}


	/**
	 * Fetches suppliers with an HTTP GET and parses the XML reply. Without a network it shows a
	 * toast and returns an empty list. Only FORNITORI rows under the first NewDataSet with an ID
	 * above 0 are kept.
	 */
	public ArrayList<Fornitore> ISPEZIONI_GET_FORNITORI() {
		ArrayList<Fornitore> lista = new ArrayList<Fornitore>();
		StringBuilder url;
		try {
			if (!checkNetwork()) {
				ToastConnessione();
				return lista;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			url = new StringBuilder()
					.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/")
					.append("ISPEZIONI_GET_FORNITORI?")
					.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&")
					.append("p_Username=&p_Password=");
		} catch (Exception e) {
			lista.clear();
			return lista;
		}
		HttpURLConnection conn = null;
		try {
			// Only spaces and newlines are escaped in the query; all other characters are sent as
			// given.
			conn = (HttpURLConnection) new URL(url.toString().replace(" ", "%20")
					.replace(String.valueOf('\n'), "%0d")).openConnection();
			conn.setConnectTimeout(Utils.getTimeoutWs(context));
			conn.setReadTimeout(Utils.getTimeoutWs(context));
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.connect();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
			if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
				NodeList righe = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
				for (int i = 0; i < righe.getLength(); i++) {
					if (righe.item(i).getNodeName().equals("FORNITORI")) {
						NodeList campi = righe.item(i).getChildNodes();
						String ragione_sociale = "";
						String indirizzo = "";
						int id = 0;
						for (int j = 0; j < campi.getLength(); j++) {
							if (campi.item(j).getNodeName().equals("ID")) {
								// ID and Ragione_Sociale are read without checking for a child
								// node, so an empty one throws and the rows gathered so far are
								// returned; Indirizzo may be empty.
								id = Integer.parseInt(campi.item(j).getFirstChild().getNodeValue());
							} else if (campi.item(j).getNodeName().equals("Ragione_Sociale")) {
								ragione_sociale = campi.item(j).getFirstChild().getNodeValue();
							} else if (campi.item(j).getNodeName().equals("Indirizzo") && campi.item(j).hasChildNodes()) {
								indirizzo = campi.item(j).getFirstChild().getNodeValue();
							}
						}
						if (id > 0) {
							lista.add(new Fornitore(id, ragione_sociale, indirizzo));
						}
					}
				}
			}
		} catch (Throwable e) {
		} finally {
			// The connection is released on every path, including parse errors.
			if (conn != null) conn.disconnect();
		}
		return lista;
	}


	/**
	 * Same request and parsing pattern as the supplier list, for CAMPAGNE rows filtered by device,
	 * shop and date.
	 */
	public ArrayList<Campagna> ISPEZIONI_GET_CAMPAGNE(String id_dispositivo, int id_negozio, String data, int tipo) {
		ArrayList<Campagna> lista = new ArrayList<Campagna>();
		StringBuilder url;
		try {
			if (!checkNetwork()) {
				ToastConnessione();
				return lista;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			url = new StringBuilder()
					.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/")
					.append("ISPEZIONI_GET_CAMPAGNE?")
					.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&")
					.append("p_Username=&p_Password=&")
					.append("p_ID_Dispositivo=" + id_dispositivo + "&")
					.append("p_ID_Negozio=" + String.valueOf(id_negozio) + "&")
					.append("p_Data=" + data);
		} catch (Exception e) {
			lista.clear();
			return lista;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url.toString().replace(" ", "%20")
					.replace(String.valueOf('\n'), "%0d")).openConnection();
			conn.setConnectTimeout(Utils.getTimeoutWs(context));
			conn.setReadTimeout(Utils.getTimeoutWs(context));
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.connect();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
			if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
				NodeList righe = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
				for (int i = 0; i < righe.getLength(); i++) {
					if (righe.item(i).getNodeName().equals("CAMPAGNE")) {
						NodeList campi = righe.item(i).getChildNodes();
						String promozione = "";
						String data_campagna = "";
						int id = 0;
						for (int j = 0; j < campi.getLength(); j++) {
							if (campi.item(j).getNodeName().equals("ID")) {
								id = Integer.parseInt(campi.item(j).getFirstChild().getNodeValue());
							} else if (campi.item(j).getNodeName().equals("Promozione")) {
								promozione = campi.item(j).getFirstChild().getNodeValue();
							} else if (campi.item(j).getNodeName().equals("Data")) {
								data_campagna = campi.item(j).getFirstChild().getNodeValue();
							}
						}
						if (id > 0) {
							lista.add(new Campagna(id, promozione, data_campagna));
						}
					}
				}
			}
		} catch (Throwable e) {
		} finally {
			if (conn != null) conn.disconnect();
		}
		return lista;
	}


	/**
	 * Fetches the inspections of a campaign through the _2 endpoint. Text fields accept empty
	 * elements, and the two date fields are reformatted for display.
	 */
	public ArrayList<Ispezione> ISPEZIONI_GET_ISPEZIONI(int id_campagna, String data_ora, String id_dispositivo) {
		ArrayList<Ispezione> lista = new ArrayList<Ispezione>();
		StringBuilder url;
		try {
			if (!checkNetwork()) {
				ToastConnessione();
				return lista;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			url = new StringBuilder()
					.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/")
					.append("ISPEZIONI_GET_ISPEZIONI_2?")
					.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&")
					.append("p_Username=&p_Password=&")
					.append("p_ID_Campagna=" + String.valueOf(id_campagna) + "&")
					.append("p_DataOra=" + data_ora + "&")
					.append("p_ID_Dispositivo=" + id_dispositivo);
		} catch (Exception e) {
			lista.clear();
			return lista;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url.toString().replace(" ", "%20")
					.replace(String.valueOf('\n'), "%0d")).openConnection();
			conn.setConnectTimeout(Utils.getTimeoutWs(context));
			conn.setReadTimeout(Utils.getTimeoutWs(context));
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.connect();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream());
			if (doc.getElementsByTagName("NewDataSet").item(0) != null) {
				NodeList righe = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
				for (int i = 0; i < righe.getLength(); i++) {
					if (righe.item(i).getNodeName().equals("ISPEZIONI")) {
						NodeList campi = righe.item(i).getChildNodes();
						String zona = "";
						String provincia = "";
						String istat = "";
						String comune = "";
						String descrizione_zona = "";
						String cartina_zona = "";
						String dataora_inizio = "";
						String dataora_fine = "";
						String via_partenza = "";
						int id = 0;
						int id_camp = 0;
						for (int j = 0; j < campi.getLength(); j++) {
							String nome = campi.item(j).getNodeName();
							if (nome.equals("ID")) {
								id = Integer.parseInt(campi.item(j).getFirstChild().getNodeValue());
							} else if (nome.equals("ID_Campagna")) {
								id_camp = Integer.parseInt(campi.item(j).getFirstChild().getNodeValue());
							} else if (nome.equals("Zona")) {
								if (campi.item(j).hasChildNodes()) {
									zona = campi.item(j).getFirstChild().getNodeValue();
								}
							} else if (nome.equals("Provincia")) {
								if (campi.item(j).hasChildNodes()) {
									provincia = campi.item(j).getFirstChild().getNodeValue();
								}
							} else if (nome.equals("Istat")) {
								if (campi.item(j).hasChildNodes()) {
									istat = campi.item(j).getFirstChild().getNodeValue();
								}
							} else if (nome.equals("Comune")) {
								if (campi.item(j).hasChildNodes()) {
									comune = campi.item(j).getFirstChild().getNodeValue();
								}
							} else if (nome.equals("Descrizione_Zona")) {
								if (campi.item(j).hasChildNodes()) {
									descrizione_zona = campi.item(j).getFirstChild().getNodeValue();
								}
							} else if (nome.equals("Cartina_Zona")) {
								if (campi.item(j).hasChildNodes()) {
									cartina_zona = campi.item(j).getFirstChild().getNodeValue();
								}
							} else if (nome.equals("DataOra_Inizio")) {
								if (campi.item(j).hasChildNodes()) {
									String valore = campi.item(j).getFirstChild().getNodeValue();
									// A value of the form yyyy-MM-ddTHH:mm:ss+offset is cut at the
									// plus sign, the T becomes a space, and it is printed as
									// dd/MM/yyyy HH:mm. A value without a plus sign makes
									// substring throw, ending parsing with the rows gathered so
									// far.
									dataora_inizio = new SimpleDateFormat("dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
											.parse(valore.substring(0, valore.indexOf("+")).replace("T", " ")));
								}
							} else if (nome.equals("DataOra_Fine")) {
								if (campi.item(j).hasChildNodes()) {
									String valore = campi.item(j).getFirstChild().getNodeValue();
									dataora_fine = new SimpleDateFormat("dd/MM/yyyy HH:mm")
											.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
											.parse(valore.substring(0, valore.indexOf("+")).replace("T", " ")));
								}
							} else if (nome.equals("Via_Partenza") && campi.item(j).hasChildNodes()) {
								via_partenza = campi.item(j).getFirstChild().getNodeValue();
							}
						}
						if (id > 0) {
							lista.add(new Ispezione(id, id_camp, zona, provincia, istat, comune, descrizione_zona,
									cartina_zona, dataora_inizio, dataora_fine, via_partenza));
						}
					}
				}
			}
		} catch (Throwable e) {
		} finally {
			if (conn != null) conn.disconnect();
		}
		return lista;
	}


	/**
	 * Sends an inspection state and time and returns the server's reply text, taken from the first
	 * child of the document's first node; callers treat exactly OK as success. With no network it
	 * returns an empty string after a toast, and errors return the exception text, which callers
	 * show to the operator.
	 */
	private String ISPEZIONI_SET_ORARIO(int id_ispezione, int stato, String data_ora) {
		String risposta;
		try {
			boolean rete = checkNetwork();
			risposta = "";
			if (rete) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				StringBuilder url = new StringBuilder()
						.append(Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/")
						.append("ISPEZIONI_SET_ORARIO_2?")
						.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&")
						.append("p_Username=&p_Password=&")
						.append("p_ID_Ispezione=" + String.valueOf(id_ispezione) + "&")
						.append("p_Stato=" + String.valueOf(stato) + "&")
						.append("p_DataOra=" + data_ora + "&")
						.append("p_ID_Dispositivo=" + prefs.getString("id_dispositivo", ""));
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url.toString().replace(" ", "%20")
							.replace(String.valueOf('\n'), "%0d")).openConnection();
					conn.setConnectTimeout(Utils.getTimeoutWs(context));
					conn.setReadTimeout(Utils.getTimeoutWs(context));
					conn.setRequestMethod("GET");
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.connect();
					risposta = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream())
							.getFirstChild().getFirstChild().getNodeValue().toString();
				} catch (Exception e) {
					risposta = e.toString();
				} finally {
					if (conn != null) conn.disconnect();
				}
			} else {
				ToastConnessione();
			}
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
			risposta = e.toString();
		}
		return risposta;
	}


	/**
	 * Posts the toast to the UI thread because the web-service methods may run on a worker thread;
	 * nothing is shown once the fragment is detached.
	 */
	private void ToastConnessione() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "Connessione dati non disponibile", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}


	private boolean checkNetwork() {
		return new UT_Networking().CheckInternet(context);
	}
	
	/**
	 * One-page pager adapter that inflates cmd_1_ins; POSITION_NONE makes the pager rebuild the
	 * page on every data change.
	 */
	class PM_Adapter extends PagerAdapter{
		

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return 1;
		}
		
		@Override
	 	public Object instantiateItem(View collection, int position) {
		 
		        LayoutInflater inflater = (LayoutInflater)((ViewPager) collection).getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View view = inflater.inflate(position != 0 ? 0 : R.layout.cmd_1_ins, null);
		        ViewPager vp = (ViewPager) collection;
		        
		        vp.addView(view, 0);
		return view; 
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
		
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override   
	public void startUpdate(View arg0) {
	}

	@Override
	public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	
	}
	
	
	/**
	 * Created with the fragment, so messages run on the looper of the constructing thread; every
	 * view update from testLocation goes through here.
	 */
	public Handler mHandler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			try {
					switch (msg.what) {
					 
					
						case GPS_VALID	:
							txt_coordinate.setText((String)msg.obj);
							txt_msg.setText("Segnale GPS ottimo.");
							ll_coordinate.setBackgroundColor(getResources().getColor(R.color.verde_scuro));
							
						break ;
						
						case GPS_INVALID	:
							txt_coordinate.setText((String)msg.obj);
							txt_msg.setText("Segnale GPS scarso. La posizione potrebbe non essere corretta.");
							ll_coordinate.setBackgroundColor(getResources().getColor(R.color.giallo));
						break ;
					
						case GPS_NO_SIGNAL	:
							// Repeats the flag change testLocation already made, keeping the send
							// gate closed when this message is handled.
							coordinata_valida=false;
							txt_coordinate.setText("-");
							txt_msg.setText("Attenzione! Segnale GPS non presente.");
							ll_coordinate.setBackgroundColor(getResources().getColor(R.color.rosso_scuro));
						break ;
							
						case GPS_LOST	:
							txt_msg.setText((String)msg.obj);
							ll_coordinate.setBackgroundColor(getResources().getColor(R.color.arancione));
						break ;
						
						case GPS_PREC	:
							if (msg.arg1 == 0) {
								txt_prec.setText((String)msg.obj+" - GPS");
							} else if (msg.arg1 == 1) {
								txt_prec.setText((String)msg.obj+" - GSM");
							}
						break ;
						
						case TX_UPDATE_STATUS :
							if (v_trasmissione_in_corso) {
								GenerateNotification();
							} else {
								CancelNotification();
							}
		 			break ; 
					
					}
				} catch (Exception e) {
				}
			}
		};
	    
	    
	/**
	 * Plain holder pairing a record id with its data string and optional photo bytes.
	 */
	public class Evento {
		Long l_id;
		String l_dato;
		byte[] l_foto;
		
		
		 Evento(Long pID, String p_Dato, byte[] p_bytesFoto  ){
			 this.l_id=pID;
			 this.l_dato=p_Dato;
			 this.l_foto=p_bytesFoto;
			 }
		
		Long get_Id(){ 
				return this.l_id;	 
			}
		
	
		String get_Dato(){
			return this.l_dato;	 
		}
		
		byte[] get_Foto(){
			return this.l_foto;	 
		}

		
		
	}
	/**
	 * Each list adapter keeps a private copy of the list given at construction, recycles rows
	 * through convertView and inflates new rows from the layout id passed in.
	 */
	public class CustomAdapterFornitori  extends ArrayAdapter<Fornitore> {
	 
		ArrayList<Fornitore> l_array_fornitori = new ArrayList<Fornitore>();
		int textViewResourceId;
	 
		@SuppressWarnings("unchecked")
		public CustomAdapterFornitori(Context context, int _textViewResourceId,
				ArrayList<Fornitore> _array) {
			super(context, _textViewResourceId, _array);
			this.l_array_fornitori = (ArrayList<Fornitore>)_array.clone();
			textViewResourceId = _textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
	 		
			if (rowView == null) {
				rowView = getActivity().getLayoutInflater().inflate(textViewResourceId, parent, false);
			}
	 		
			Fornitore fornitori = l_array_fornitori.get(position);
			TextView txt=(TextView) rowView.findViewById(R.id.txt_ragione_sociale); 
			txt.setText(fornitori.Ragione_Sociale);
			txt =(TextView) rowView.findViewById(R.id.txt_indirizzo); 
			txt.setText( fornitori.Indirizzo );
			return rowView;
		}
	}	


	public class CustomAdapterIspezioni  extends ArrayAdapter<Ispezione> {
	 
		ArrayList<Ispezione> l_array_ispezione = new ArrayList<Ispezione>();
		int textViewResourceId;
	 
		@SuppressWarnings("unchecked")
		public CustomAdapterIspezioni(Context context, int _textViewResourceId,
				ArrayList<Ispezione> _array) {
			super(context, _textViewResourceId, _array);
			this.l_array_ispezione = (ArrayList<Ispezione>)_array.clone();
			textViewResourceId = _textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
	 		
			if (rowView == null) {
				rowView = getActivity().getLayoutInflater().inflate(textViewResourceId, parent, false);
			}
	 		
			Ispezione ispezioni = l_array_ispezione.get(position);
			TextView txt_via_partenza=(TextView) rowView.findViewById(R.id.txt_via_partenza); 
			txt_via_partenza.setText(ispezioni.Via_Partenza);
			TextView txt =(TextView) rowView.findViewById(R.id.txt_descrizione_zona); 
			txt.setText( ispezioni.Descrizione_Zona );
			txt =(TextView) rowView.findViewById(R.id.txt_zona); 
			txt.setText( ispezioni.Comune );
			txt =(TextView) rowView.findViewById(R.id.txt_DataOraInizio); 
			txt.setText( ispezioni.DataOra_Inizio );
			LinearLayout ll=(LinearLayout) rowView.findViewById(R.id.ll); 
			
			// The row of the currently selected inspection is drawn in green, all others in white.
			if(ispezioni.ID==id_ispezione_selezionata){
				txt_via_partenza.setTextColor(Color.GREEN);
			}else{
				txt_via_partenza.setTextColor(Color.WHITE);
			}
			
			return rowView;
		}
	}	
	
	
	public class CustomAdapterCampagne  extends ArrayAdapter<Campagna> {
	 
		ArrayList<Campagna> l_array_campagne = new ArrayList<Campagna>();
		int textViewResourceId;
	 
		@SuppressWarnings("unchecked")
		public CustomAdapterCampagne(Context context, int _textViewResourceId,
				ArrayList<Campagna> _array) {
			super(context, _textViewResourceId, _array);
			this.l_array_campagne = (ArrayList<Campagna>)_array.clone();
			textViewResourceId = _textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
	 		
			if (rowView == null) {
				rowView = getActivity().getLayoutInflater().inflate(textViewResourceId, parent, false);
			}
	 		
			Campagna campagne = l_array_campagne.get(position);
			TextView txt=(TextView) rowView.findViewById(R.id.txt_promozione); 
			txt.setText(campagne.Promozione);
			txt =(TextView) rowView.findViewById(R.id.txt_data); 
			txt.setText( campagne.Data );
			
			SimpleDateFormat SDF_Ora = new SimpleDateFormat("dd/MM/yyyy");
			// Only a campaign dated today, compared as dd/MM/yyyy text, is enabled and shown
			// green; other rows are greyed and disabled.
			if (campagne.Data.equals(SDF_Ora.format(System.currentTimeMillis()))) {
				txt.setTextColor(Color.GREEN);
				rowView.setEnabled(true);
			} else {
				txt.setTextColor(Color.GRAY);
				rowView.setEnabled(false);
			}
			return rowView;
		}
	}
	
	
	public class CustomAdapterConformita  extends ArrayAdapter<NonConformita> {
		 
		ArrayList<NonConformita> l_array_conformita = new ArrayList<NonConformita>();
		int textViewResourceId;
	 
		@SuppressWarnings("unchecked")
		public CustomAdapterConformita(Context context, int _textViewResourceId,
				ArrayList<NonConformita> _array) {
			super(context, _textViewResourceId, _array);
			this.l_array_conformita = (ArrayList<NonConformita>)_array.clone();
			textViewResourceId = _textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
	 		
			if (rowView == null) {
				rowView = getActivity().getLayoutInflater().inflate(textViewResourceId, parent, false);
			}
	 		
			NonConformita conformita = l_array_conformita.get(position);
			TextView txt=(TextView) rowView.findViewById(R.id.txt_descrizione); 
			txt.setText(conformita.Descrizione);
			ImageView img_check = (ImageView) rowView.findViewById(R.id.img_check);  
			// The selected row gets a check mark and a green background; the rest stay plain
			// white.
			if(id_non_conformita_selezionata==conformita.ID){
				txt.setTextColor(Color.BLACK);
				img_check.setVisibility(View.VISIBLE);
				rowView.setBackgroundResource(R.drawable.background_green);
				
			}else{
				txt.setTextColor(Color.BLACK);
				img_check.setVisibility(View.GONE); 
				rowView.setBackgroundColor(Color.WHITE);
			}
			 	
			return rowView;
		}
	}
	
	
	/**
	Dialog for entering the real address and notes of a report
	*/
	public class dialogNoteIndirizzo {
	    EditText txt_note;
	    EditText txt_indirizzo;
	    EditText txt_civico;
	    EditText txt_comune;
	    Context context;
	    int tipo;
	    Handler handler;
	    /**
	     * Stays null until calcAddress finds a match; the dialog then shows a placeholder and the
	     * copy button does nothing.
	     */
	    Address address =null;
	    Location location;
	    AlertDialog dialog;
	    	
	    /**
	     * Clears any earlier description, then geocodes the location when a network is available,
	     * or opens the dialog straight away.
	     */
	    public dialogNoteIndirizzo(Context context, Handler handler, int tipo, Location location) {
	        super();

	        this.context = context;
	        this.tipo = tipo;
	        this.handler = handler;
	        this.location = location;
	        
	        ultima_descrizione_completa="";

	        if(Utils.checkNetwork(context)){
	        	calcAddress();
	        }else{
	        	showDialog();
	        }
	    }

	    /**
	     * Builds the dialog through the handler, so it runs on the UI thread whichever path calls
	     * it; the fields are prefilled from the last confirmed address.
	     */
	    protected void showDialog() {
	    	try {
	    		handler.post(new Runnable() {
		            public void run() {

		        		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    			builder.setTitle("Indirizzo reale - note");
		    			builder.setCancelable(false);
		        	
		    			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    			View layout = inflater.inflate(R.layout.inspector_note_indirizzo, null);
		    			txt_indirizzo = (EditText) layout.findViewById(R.id.txt_indirizzo);
		    			txt_indirizzo.setText(ultimo_indirizzo);
		    			txt_civico = (EditText) layout.findViewById(R.id.txt_civico);
		    			txt_civico.setText(ultimo_civico);
		    			txt_comune = (EditText) layout.findViewById(R.id.txt_comune);
		    			txt_comune.setText(ultimo_comune);
		    			txt_note = (EditText) layout.findViewById(R.id.txt_note);

		    			TextView txt_indirizzo_reale = (TextView) layout.findViewById(R.id.txt_indirizzo_reale);
		    			if (address != null) {
		    				txt_indirizzo_reale.setText(address.getAddressLine(0)
		    						+ "\n" + address.getLocality());
		    			} else {
		    				txt_indirizzo_reale.setText("Indirizzo non disponibile");
		    			}


		    			// Copies street, house number and municipality from the geocoded address
		    			// into the editable fields.
		    			Button btn_indirizzo = (Button) layout.findViewById(R.id.btn_indirizzo);
		    				btn_indirizzo.setOnClickListener(new View.OnClickListener() {
		    		            @Override
		    		            public void onClick(View v) {
		    		            	handler.post(new Runnable() {
		    		    	            public void run() {
		    		            	
		    		            			if (address == null) return;
		    		            			txt_indirizzo.setText(address.getThoroughfare());
		    		            			txt_civico.setText(address.getFeatureName());
		    		            			txt_comune.setText(address.getLocality()); 
		    		            			 
		    		            		}
		    		            	});
		    		            }
		    		        });


		    			Button btn_pulisci = (Button) layout.findViewById(R.id.btn_pulisci);
		    			btn_pulisci.setOnClickListener(new View.OnClickListener() {
		    	            @Override
		    	            public void onClick(View v) {
		    	            	handler.post(new Runnable() {
		    	    	            public void run() {
		    	            			txt_indirizzo.setText("");
		    	            			txt_civico.setText("");
		    	            			txt_comune.setText("");
		    	            			txt_note.setText("");
		    	            			 
		    	            		}
		    	            	});
		    	            }
		    	        });
		    			
		    			builder.setView(layout);
		    			
		    			builder.setPositiveButton("Conferma",
		    					new DialogInterface.OnClickListener() {
		    						public void onClick(DialogInterface dialog,
		    								int whichButton) {

		    							
		    				        	// Confirmed values go into the static fields for the next
		    				        	// dialog. For street A, number 5, municipality B and note
		    				        	// X the description becomes A 5, B followed by CRLF and X.
		    				        	ultimo_indirizzo = txt_indirizzo.getText().toString();
		    				        	ultimo_civico =txt_civico.getText().toString();
		    				        	ultimo_comune =txt_comune.getText().toString();
		    				        	
		    				        	String indirizzo = ultimo_indirizzo+" "+ultimo_civico+", "+ultimo_comune;
		    				        	String note =txt_note.getText().toString();
		    				        	
		    				        	ultima_descrizione_completa=indirizzo;
		    				        	if(!note.equals("")){
		    				        		ultima_descrizione_completa+="\r\n"+note;
		    				        	}

		    							// invia segnalazione + indirizzo + note
		    				        	switch (tipo) {
		    				        		// INTERVISTA reopens the interview flow, which asks
		    				        		// its own questions before sending; the other types
		    				        		// send at once.
		    				        		case INTERVISTA:
		    								GestioneIntervista();
		    				        			break;
		    				        		case CONFORME:
		    				        			invio_presente(false, "",false);
		    				        			break;
		    				        		case CONFORME_FOTO:
		    				        			invio_presente(false, "",true);
		    				        			break;
		    				        		case NON_CONFORME:
		    				        			invio_non_conforme(false, "");
		    				        			break;
		    				        	}
		    							
		    							dialog.dismiss();
		    						}
		    					});
		    			builder.setNegativeButton("Annulla",
		    					new DialogInterface.OnClickListener() {
		    						public void onClick(DialogInterface dialog,
		    								int whichButton) {

		    							dialog.dismiss();
		    						}
		    					});
		    			
		    			dialog = builder.create();

		    			dialog.show();
		          	}});
	        	} catch (Exception e) {
	        		Utils.gestioneEccezioni(context, e);
	        	}
	        	}
			
	        /**
	         * Geocodes on a worker thread with an Italian-locale Geocoder, asking for one result,
	         * while a progress dialog shows; the dialog opens afterwards whether or not a match
	         * was found. context must be an Activity for runOnUiThread.
	         */
	        protected void calcAddress(){
	        	Thread loacation_thread = new Thread("") {
	    				ProgressDialog progress;
	    				List<Address> addresses=null;
	    		        final Geocoder geocoder = new Geocoder(context, Locale.ITALIAN);
	    		        @Override
	    				public void run() {
	    					((Activity) context).runOnUiThread(new Runnable() {
	    						@Override
	    						public void run() {
	    							progress = ProgressDialog.show(context, "", "Ricerca indirizzo...");
	    						}
	    					});
	    					try {
	    						// With a null location, reading the latitude throws; the exception
	    						// is reported and the dialog still opens with no address.
	    						addresses =  geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
	    						 if (addresses != null && !addresses.isEmpty()) {
	    				             if(addresses.get(0)!=null){
	    				            address= addresses.get(0);
	    				             }
	    				         }
	    					} catch (Exception ex) {
	    		        		Utils.gestioneEccezioni(context, ex);
	    					}
	    							 
	    					((Activity) context).runOnUiThread(new Runnable() {
	    							@Override
	    							public void run() {
	    								progress.cancel();
	    								showDialog();
	    							}
	    						});
	    		        }
	    		    };
	    			
	    			loacation_thread.start();
	        }
	} 
	}
