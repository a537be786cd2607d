/*
 * Shows a list of located articles received in the launching intent's "results" extra and lets the
 * user pick one up, deposit it at a location, or photograph it. A tap stores the row in g_art_ubi
 * and opens an action menu. A deposit goes through mHandler to a search dialog, and a worker
 * thread runs CLIENTI_GET and lists the matching locations. Choosing a location, or confirming a
 * pick-up, enters articoliUbLogSet: it may take a photo through AT_Camera, may ask for a
 * description, then sends ARTICOLI_UB_LOG_SET on a worker thread and uploads any photo. Blocking
 * HTTP runs on worker threads while UI work returns through runOnUiThread or mHandler. The GPS
 * broadcast receiver keeps lastKnownLocationFix current for the searches and the log calls.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.GenericArray;
import it.torrilia.type.UploadFile;
import it.torrilia.type.UploadParameter;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BinsLocatorDetail extends Activity {
	
	DatabaseHelper databaseHelper;
	/**
	 * Set to this activity in onCreate; dialogs, adapters and preference lookups inside anonymous
	 * classes and worker threads reach the activity through it.
	 */
	public Context context;
	Dialog dialog_selezione_ricerca;
	private EvoUtils evo = new EvoUtils();
	/**
	 * Created in onCreate; used only by inviaFoto to register a document record before the image
	 * is uploaded.
	 */
	private EvoWebService ws;
	
    /**
     * Written by the broadcast receiver on the main thread and read by worker threads. It is null
     * until the first GPS broadcast, and while null the zone checkbox is disabled and empty
     * coordinates are sent.
     */
    private Location lastKnownLocationFix = null;
	
    private String g_filtro_ricerca = "";
    private int g_tipo_ricerca = -1;
    private String g_lat_ricerca = "";
    private String g_lon_ricerca = "";
    
	/**
	 * Item ids compared in onOptionsItemSelected; of these, only MENU_ART starts an action.
	 */
	final int MENU_RICERCA_UBICAZIONE = 0;
	final int MENU_RICERCA_ARTICOLO = 1;
	final int MENU_ART = 2;
	
	/**
	 * Message codes for mHandler, kept apart from 1 and 2, which mHandler uses for toasts;
	 * handleMessage acts only on HANDLER_TERMINA_ACTIVITY and HANDLER_RICERCA_UBICAZIONE.
	 */
	final int HANDLER_RICERCA_UBICAZIONE = 99;
	final int HANDLER_RICERCA_ARTICOLO = 98;
	final int HANDLER_TERMINA_ACTIVITY = 97;
	final int HANDLER_SELEZIONE_RICERCA_ARTICOLO = 96;
	
	/**
	 * Action codes stored in the events array of AzioneArticolo: MODE_BARCODE picks up, MODE_LISTA
	 * deposits and MODE_ZONA takes a photo.
	 */
	final int MODE_BARCODE = 0;
	final int MODE_LISTA = 1;
	final int MODE_ZONA = 2;
	/**
	 * Request code for the camera started by articoliUbLogSetFoto; scattaFoto uses 10, and the two
	 * must differ so onActivityResult can tell a log photo from a product photo.
	 */
	final int RESULT_CAMERA_IMAGE_READ_LOG = 11;
	
	boolean p_barcode = false;
	/**
	 * Set on every list tap before the action menu opens; onActivityResult reads its ID for
	 * request 10, so scattaFoto relies on a row having been tapped first.
	 */
	Articolo_Ubicato g_art_ubi = null;
	/**
	 * Rows shown by the list; starts empty and is replaced in onCreate when the intent carries
	 * "results".
	 */
	ArrayList<Articolo_Ubicato> g_array = new  ArrayList<Articolo_Ubicato>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  
		try
		{
			this.context = this;
			ws = new EvoWebService(this);
			databaseHelper = DatabaseHelper.getInstance(this.context);
			
			setContentView(R.layout.list_generic);
			
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Both registrations use the same receiver; its onReceive acts only on the GPS action,
			// so scanner broadcasts arrive but change nothing.
			context.registerReceiver(receiver, new IntentFilter("it.torrilia.SCANNER_READ"));
			context.registerReceiver(receiver, new IntentFilter("it.torrilia.GPS"));

			if(this.getIntent().hasExtra("results"))
			{
				// Unchecked cast: the extra must be a serialized ArrayList of Articolo_Ubicato,
				// otherwise the ClassCastException reaches the catch below and shows as a toast.
				g_array  = (ArrayList<Articolo_Ubicato>)this.getIntent().getSerializableExtra("results");
			}

			viewList();
			
		}
		catch(Exception ex)
		{
			Toast_Short(ex.toString());
		}
	  
	}

	@Override
	protected void onResume() {
		
	    super.onResume();
	    
	}

	@Override
	protected void onDestroy() {

		try
		{
			context.unregisterReceiver(receiver);
		}
		catch(IllegalArgumentException ex)
		{
		}
		super.onDestroy();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return true;
		
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 
		int itemId = item.getItemId();
		switch (itemId) {
			case MENU_RICERCA_UBICAZIONE:
			case MENU_RICERCA_ARTICOLO:
				break;
				
			case MENU_ART:
				startCensimentoArticoli();
				break;
				
			default:
					return super.onOptionsItemSelected(item);
		 }
		        return true;
		    }

	@Override
	public void onAttachedToWindow() {
	   super.onAttachedToWindow();
	   // Asks for a 32-bit RGBA surface once the window is attached.
	   this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		try
		{
			switch (requestCode) 
			{
				case 10:
					if (resultCode == RESULT_OK)
					{
						inviaFoto(g_art_ubi.ID, data.getByteArrayExtra("data"));
					}
		    		break;

				case RESULT_CAMERA_IMAGE_READ_LOG:
					if (resultCode == RESULT_OK)
					{
						//Get bundle Parameter
						Bundle mbundle = data.getBundleExtra("bundle");
						int pID_Articolo_UB = mbundle.getInt("ID_Articolo_UB");
						int pID_Cliente = mbundle.getInt("ID_Cliente");
						
						// The image bytes go with the ids so that articoliUbLogSetThread names the
						// file and uploads it after the log call succeeds.
						articoliUbLogSetDesc(pID_Articolo_UB, pID_Cliente, data.getByteArrayExtra("data"));
					}	
					break;
					
				default:
		    		break;
			}
		}
		catch(Exception ex)
		{
			Toast_Short(ex.toString());

		}

	}

	private void viewList()
	{
		try
		{
			ListView lv = (ListView)this.findViewById(R.id.listview);					
			lv.setAdapter(new ArticoliCustomAdapter(context, R.layout.list_articoli_ub_item, g_array));
			
			lv.setOnItemClickListener(new  ListView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> o, View v, int pos, long id) {
					
					// The item comes from the adapter at the tapped position, which is the same
					// object held in g_array.
					Articolo_Ubicato u = (Articolo_Ubicato)o.getItemAtPosition(pos);
					
					g_art_ubi = u;
					AzioneArticolo(u);
					
				}
				
			});

		}
		catch(Exception ex)
		{
		}
	}
	
	protected void scattaFoto() {
		
		try
		{
			Intent intent = new Intent(getApplicationContext(), AT_Camera.class);
			startActivityForResult(intent, 10);
		}
		catch(Exception ex)
		{
		}
    }

	private void ricercaUbicazione(int mID_Macchina)
	{
        Message msg = mHandler.obtainMessage(HANDLER_RICERCA_UBICAZIONE, 0, 0, mID_Macchina);
        msg.sendToTarget();
        
	}
	
	private void ricercaUbicazioneDialog(final Integer id_articolo_ub)
	{
		 
		try
		{
			 AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
			 LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View cont = inflater.inflate(R.layout.censimento_articoli_ubicazioni, null);
			 final CheckBox check_zona = (CheckBox)cont.findViewById(R.id.check_zona);
			 // The checkbox can only be used once a GPS fix exists; CLIENTI_GET also requires both
			 // a fix and a checked box before it sends coordinates.
			 check_zona.setEnabled((lastKnownLocationFix != null ? true : false));
			 final TextView txt_filtro = (TextView)cont.findViewById(R.id.txt_filtro);
	         alert.setTitle("Ricerca ubicazione");
	         alert.setIcon(android.R.drawable.ic_dialog_info);
	         alert.setCancelable(false);
	         alert.setView(cont); 
	
	         alert.setPositiveButton ("Ricerca",new  DialogInterface.OnClickListener () {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Dismissed before the search starts so the progress dialog shown by the
					// thread is not covered by this one.
					arg0.dismiss();
					
					ricercaUbicazioneThread(txt_filtro.getText().toString(), check_zona.isChecked(), id_articolo_ub);

				}
			});
	         
	         alert.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
					arg0.dismiss();
				}
			});
	         
	        alert.create().show();
		}
		catch(Exception ex)
		{
			Log.d("", "");
		}
		
		
	}
	
	protected void ricercaUbicazioneThread(final String p_filtro, final boolean p_zona, final Integer p_id_articolo_ub)
	{
		try
		{
			
			Thread threadWS = new Thread() {

		        Dialog dialog = null;
		        ArrayList<GenericArray> array_ubicazioni = new ArrayList<GenericArray>();

		        private ProgressDialog progress;

		        public void run() {

		            try {

						runOnUiThread(new Runnable() {
						
							@Override
							public void run() {
								// Posted before the request starts; the finally block posts the
								// cancel later on the same UI queue, so the show runnable always
								// runs before the cancel runnable.
								progress = ProgressDialog.show(context, "", "Caricamento in corso...");
								
							}
						});
						
						// On any failure CLIENTI_GET toasts and returns what it has collected, so
						// the dialog still opens, possibly with no rows.
						array_ubicazioni = CLIENTI_GET(p_filtro, p_zona);
		               
						runOnUiThread(new Runnable() {

			                @Override
			                public void run() 
			                {

			                	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View cont = inflater.inflate(R.layout.list_generic, null);
								final ListView lv_in = (ListView)cont.findViewById(R.id.listview);					
								lv_in.setAdapter(new GenericCustomAdapter(context, R.layout.list_generic_item, array_ubicazioni));
								
								lv_in.setOnItemClickListener(new  ListView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> o, View v, int pos, long id) {
										
										GenericArray ub = (GenericArray)o.getItemAtPosition(pos);
										// ub.ID is the location id, which becomes the article's
										// new client id in the log call.
										articoliUbLogSet(p_id_articolo_ub, ub.ID);
										// The dialog field is assigned at creation below, before
										// the list can be shown and tapped, so it is set when this
										// runs.
										dialog.dismiss();
										
									}
								});

			                	AlertDialog.Builder alert = new AlertDialog.Builder(context);
								alert.setTitle("Ubicazioni");
								alert.setIcon(android.R.drawable.ic_dialog_info);
								
								alert.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										
										arg0.dismiss();
									}
								});
								
								// Unlike the search dialog, this one can be cancelled with the
								// back key, which drops the deposit without logging.
								alert.setCancelable(true);
								alert.setView(cont); 
										
								dialog = alert.create();
								dialog.show();
		                      

			                }
			            });

		            } 
		            catch (final Exception ex) 
		            {
		            	Toast_Short(ex.toString());
		            } 
		            finally 
		            {
		                // Runs whether the request succeeded or threw, so the progress dialog does
		                // not stay on screen after an error.
		                runOnUiThread(new Runnable() {
		                    public void run() {
		                        progress.cancel();
		                    }
		                });

		            }

		        }

		    };

		    threadWS.start();

		}
		catch(Exception ex)
		{
			Toast_Short(ex.toString());
		}
	}
	
	protected void articoliUbLogSet(int p_ID_Articolo_UB, int p_ID_Cliente)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if(prefs.getBoolean("bins_loc_foto", false))
			{
				articoliUbLogSetFoto(p_ID_Articolo_UB, p_ID_Cliente);
			}
			else
				articoliUbLogSetDesc(p_ID_Articolo_UB, p_ID_Cliente, null);
		}
		catch(Exception ex)
		{
			
		}
	}

	protected void articoliUbLogSetFoto(int p_ID_Articolo_UB, int p_ID_Cliente)
	{
		try
		{
			//Attivo la fotocamera
			Intent intent = new Intent(getApplicationContext(), AT_Camera.class);
			
			//Invio parametro
			Bundle mBundle = new Bundle();
			mBundle.putInt("ID_Articolo_UB", p_ID_Articolo_UB);
			mBundle.putInt("ID_Cliente", p_ID_Cliente);
			intent.putExtra("bundle", mBundle);
			
			startActivityForResult(intent, RESULT_CAMERA_IMAGE_READ_LOG);
		}
		catch(Exception ex)
		{
		}
	}
	
	protected void articoliUbLogSetDesc(final int p_ID_Articolo_UB, final int p_ID_Cliente, final byte[] p_byte_foto)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			if(prefs.getBoolean("bins_loc_descrizione", false))
			{
			
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
		           alert.setTitle("Descrizione");
		           final EditText input = new EditText(context);
		           input.setHint("descrizione");
		           input.setLines(4);
		           input.setGravity(Gravity.TOP);
		           
		           alert.setView(input);
		  
		           alert.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.dismiss();
					}
		           });
		
		           alert.setPositiveButton ("Ok",new  DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dialog,int whichButton) {
						
						String value = input.getText().toString();
						articoliUbLogSetThread(p_ID_Articolo_UB, p_ID_Cliente, value, p_byte_foto);
						
					}
		           });
		           
		  
		           alert.setCancelable(false);
		           alert.create().show();
			}
			else
				articoliUbLogSetThread(p_ID_Articolo_UB, p_ID_Cliente, "", p_byte_foto);
		}
		catch(Exception ex)
		{
			Toast_Short(ex.toString());
		}
		
	}
	
	protected void articoliUbLogSetThread(final int p_ID_Articolo_UB, final int p_ID_Cliente, final String p_Descrizione, final byte[] p_Byte_Foto)
	{
		try
		{
			
			Thread threadWS = new Thread() {

		    	String result = "";
		    	String lat = "";
		    	String lon = "";
		        Dialog dialog = null;
		        // Format of the p_DataOra parameter; its space is later turned into %20 when the
		        // URL is built.
		        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		        private ProgressDialog progress;

		        public void run() {

		            try {

						runOnUiThread(new Runnable() {
						
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Richiesta in corso...");
							}
						});
						
						// Read once at the start, so a fix that arrives during the request is not
						// used for this log.
						if(lastKnownLocationFix != null)
						{
		            		lat = String.valueOf(lastKnownLocationFix.getLatitude());
							lon = String.valueOf(lastKnownLocationFix.getLongitude());
		            	}					        
						
						String foto = "";
						if(p_Byte_Foto != null)
						{
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			        		String uniqueID = prefs.getString("id_dispositivo", "");
			        		SimpleDateFormat sdf2 = new SimpleDateFormat("yyMMddHHmmss");
			        		// The name is the device id, an underscore, a timestamp to the second
			        		// with a two-digit year, and .jpg; two photos from the same device
			        		// within one second receive the same name.
			        		foto =  uniqueID + "_" +  sdf2.format(System.currentTimeMillis()) + ".jpg";
						}
						
						// The same name goes into p_Foto and is later used as the upload file
						// name, which links the log row to the file; it is empty when there is no
						// photo.
						result = ARTICOLI_UB_LOG_SET(p_ID_Articolo_UB, p_ID_Cliente, sdf.format(System.currentTimeMillis()), lat, lon, p_Descrizione, foto);
		               
						// ARTICOLI_UB_LOG_SET returns an empty string after any failure, which
						// leads to the retry dialog below.
						if(result.equals("OK"))
						{
							Toast_Short("Richiesta completata");
							
							// The upload runs on its own thread and finishes the activity only if
							// the upload also returns "OK".
							if(p_Byte_Foto != null)
								uploadFoto(foto, p_Byte_Foto, "Foto", true);
							else
								mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
						}
						else
						{
							runOnUiThread(new Runnable() {

				                @Override
				                public void run() 
				                {
				                	AlertDialog.Builder alert = new AlertDialog.Builder(context);
				 					alert.setTitle("Attenzione");
				 					alert.setIcon(android.R.drawable.ic_dialog_alert);
				 					alert.setMessage("Richiesta fallita");
				 	
				 					alert.setPositiveButton ("Riprova",new  DialogInterface.OnClickListener () {
				 						public void onClick(DialogInterface dialog,int whichButton) {
				 							
				 							dialog.dismiss();
				 							articoliUbLogSet(p_ID_Articolo_UB, p_ID_Cliente);
				 							
				 						}
				 					});
				 	
				 					alert.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
				 						public void onClick(DialogInterface dialog,int whichButton) {
				 							dialog.dismiss();
				 						}
				 					});
				                	
				 					alert.create().show();
				                }
							});
							
						}
		            
		            } 
		            catch (final Exception ex) 
		            {
		            	Toast_Short(ex.toString());
		            } 
		            finally 
		            {
		                // The cancel is posted after the show runnable on the UI queue, so it
		                // closes this thread's progress dialog even when the request threw.
		                runOnUiThread(new Runnable() {
		                    public void run() {
		                        progress.cancel();
		                    }
		                });

		            }

		        }

		    };

		    threadWS.start();
		}
		catch(Exception ex)
		{
			Toast_Short(ex.toString());
		}
	}
	
	private void AzioneArticolo(final Articolo_Ubicato u)
	{
		try
		{
			int[] events;
			String[] titles;
		    if(u.ID_Cliente > 0)
		    {
		    	titles = new String[] { "Preleva", "Foto"};
		    	events = new int[]{ MODE_BARCODE, MODE_ZONA };
		    }
		    else
		    {
		    	titles = new String[] { "Deposita", "Foto" };
		    	events = new int[]{ MODE_LISTA, MODE_ZONA };
		    }
		    
		    
		    // events is assigned in two branches and so is not final; the final copy is what the
		    // anonymous listener can capture.
		    final int[] eventsC = events.clone();
		    
		    AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
	        alert.setCancelable(true);
	        alert.setTitle("Azioni");
	         
	        alert.setItems(titles, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	
                    dialog.dismiss();
                  
                    switch(eventsC[item])
                    {
                    	case MODE_BARCODE:
                    		prelevaArticolo(u);
                    		break;
                    		
                    	case MODE_LISTA:
                    		depositaArticolo(u);
                    		break;
                    		
                    	case MODE_ZONA:
                    		scattaFoto();
                    		break;
                    		
                    }
                }
            });
	         
	        alert.setPositiveButton("Annulla",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
					arg0.dismiss();
				}
			});
	         
	        alert.create().show();
		}
		catch(Exception ex)
		{
		}
		
	}
	
	protected void depositaArticolo(Articolo_Ubicato u)
	{
		try
		{
			ricercaUbicazione(u.ID);
		}
		catch(Exception ex)
		{
		}
		
	}

	protected void prelevaArticolo(final Articolo_Ubicato u)
	{
		try
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("Attenzione");
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage("Prelevare l'articolo da " + u.Ragione_Sociale+"?");

			alert.setPositiveButton ("Preleva",new  DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog,int whichButton) {
					
					dialog.dismiss();
					
					articoliUbLogSet(u.ID, 0);
					
				}
			});

			alert.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					dialog.dismiss();
				}
			});
			
			alert.create().show();
			
		}
		catch(Exception ex)
		{
		}
		
	}
	
	private void startCensimentoArticoli()
	{
		Intent launchIntent = new Intent(this.context, CensimentoArticoli.class);
		startActivityForResult(launchIntent, 0);
	}
	
	protected void inviaFoto(final int id_articolo_ub, final byte[] byte_foto)
	{
		try
		{
			Thread threadWS = new Thread() {

		    	String ret = "";
		        Dialog dialog = null;
		        private ProgressDialog progress;
		        int p_ID_Operatore = 0;
		        int p_Tabella_Tipo = 3;
		        int p_Tabella_ID = id_articolo_ub; // ID_Articolo_UB
		        int p_Link_Tipo = 2;
		        String p_Link = "";
		        int p_Funzione = 1;
		        String p_Descrizione = "";
		        String p_Note = "";

		        public void run() {

		            try {

		            	runOnUiThread(new Runnable() {						
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Salvataggio in corso...");
								
							}
						});
		            	
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						// The operator id defaults to 0 when the preference was never stored.
						p_ID_Operatore = prefs.getInt("ID_Operatore", 0);
						// The link is the table type, the row id and "_foto.jpg"; for row id 42 it
						// is "3_42_foto.jpg". The same article therefore always produces the same
						// name.
						p_Link = String.valueOf(p_Tabella_Tipo) + "_" + String.valueOf(p_Tabella_ID) + "_foto.jpg";
						p_Descrizione = "Foto Prodotto";
						p_Note = "Inserito da EVOTracker";

						ret = ws.DOCUMENTI_SET(p_ID_Operatore, p_Tabella_Tipo, p_Tabella_ID, p_Link_Tipo, p_Link, p_Funzione, p_Descrizione, p_Note);
		               
						if(ret.equals("OK"))
						{
							uploadFoto(p_Link, byte_foto, "Documenti", false);
						}
						else
						{
							runOnUiThread(new Runnable() {

				                @Override
				                public void run() 
				                {
				                	AlertDialog.Builder alert = new AlertDialog.Builder(context);
				 					alert.setTitle("Attenzione");
				 					alert.setIcon(android.R.drawable.ic_dialog_alert);
				 					alert.setMessage(ret);
				 	
				 					alert.setPositiveButton ("Riprova",new  DialogInterface.OnClickListener () {
				 						public void onClick(DialogInterface dialog,int whichButton) 
				 						{
											// p_Tabella_ID holds the same id that was passed in,
											// so the retry targets the same row.
											inviaFoto(p_Tabella_ID, byte_foto);
											dialog.dismiss();
				 						}
				 					});
				 	
				 					alert.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
				 						public void onClick(DialogInterface dialog,int whichButton) {
				 							dialog.dismiss();
				 						}
				 					});
				                	
				 					alert.create().show();
				                }
							});
							
						}
		            
		            } 
		            catch (final Exception ex) 
		            {
		            	Toast_Short(ex.toString());
		            } 
		            finally 
		            {
		                runOnUiThread(new Runnable() {
		                    public void run() {
		                        progress.cancel();
		                    }
		                });
		            }
		        }
		    };
		    threadWS.start();
		}
		catch(Exception ex)
		{
		}

	}

	protected void uploadFoto(final String p_Link, final byte[] byte_foto, final String p_Tipo, final boolean p_chiudi)
	{
		try
		{
			Thread threadWS = new Thread() {

		    	String ret = "";
		        Dialog dialog = null;
		        private ProgressDialog progress;

		        public void run() {

		            try {

						runOnUiThread(new Runnable() {
						
							@Override
							public void run() {
								progress = ProgressDialog.show(context, "", "Upload foto in corso...");
								
							}
						});

						ArrayList<UploadParameter> postParams = new ArrayList<UploadParameter>();
						ArrayList<UploadFile> postFiles = new ArrayList<UploadFile>();
						
						postParams.add(new UploadParameter("Tipo_Upload", p_Tipo));
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						postParams.add(new UploadParameter("Id_Cliente", prefs.getString("id_cliente", "")));
						
						postFiles.add(new UploadFile(p_Link, byte_foto));

						// The timeout preference is in seconds and is multiplied to milliseconds;
						// a stored 30 gives 30000.
						HttpFileUpload conn = new HttpFileUpload(Utils.getHttpMethod(context) + "://" + Utils.getServerFoto(context), postParams, postFiles, (Utils.getIntPreference(context, "timeout_upload_files") * 1000));
						ret = conn.Send_Now();
		               
						if(ret.equals("OK"))
						{
			                Toast_Short("Foto inviata");
			                
			                // Closing goes through mHandler because finish must not be called from
			                // this worker thread.
			                if(p_chiudi)
			    				mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
			                
						}
						else
						{
							runOnUiThread(new Runnable() {

				                @Override
				                public void run() 
				                {
				                	AlertDialog.Builder alert = new AlertDialog.Builder(context);
				 					alert.setTitle("Attenzione");
				 					alert.setIcon(android.R.drawable.ic_dialog_alert);
				 					alert.setMessage(ret);
				 	
				 					alert.setPositiveButton ("Riprova",new  DialogInterface.OnClickListener () {
				 						public void onClick(DialogInterface dialog,int whichButton) 
				 						{
				 							uploadFoto(p_Link, byte_foto, p_Tipo, p_chiudi);
				 							dialog.dismiss();
				 						}
				 					});
				 	
				 					alert.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
				 						public void onClick(DialogInterface dialog,int whichButton) {
				 							dialog.dismiss();
				 						}
				 					});
				                	
				 					alert.create().show();
				                }
							});
							
						}
		            
		            } 
		            catch (final Exception ex) 
		            {
		            	Toast_Short(ex.toString());
		            } 
		            finally 
		            {
		                runOnUiThread(new Runnable() {
		                    public void run() {
		                        progress.cancel();
		                    }
		                });
		            }

		        }

		    };

		    threadWS.start();
		}
		catch(Exception ex)
		{
		}

	}

	// Converts an XML date value to dd/MM/yyyy HH:mm:ss, with or without a timezone offset
	private static String formatDataXml(String value) throws ParseException
	{
		int pos = value.indexOf("+");
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((pos >= 0 ? value.substring(0, pos) : value).replace("T", " ")));
	}

	// Encodes a free-text value for use as a query string parameter
	private static String encodeParam(String value)
	{
		try
		{
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch(UnsupportedEncodingException ex)
		{
			return value;
		}
	}
	
	protected ArrayList<Articolo_Ubicato> ARTICOLI_UB_GET(int p_ID_Articolo_UB, int p_ID_Cliente, int p_ID_Articolo, String p_Filtro, String p_Latitudine, String p_Longitudine)
	{

		ArrayList<Articolo_Ubicato> l_item = new ArrayList<Articolo_Ubicato>();
		HttpURLConnection urlConnection = null;

		try
		{
        
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	        
	        StringBuilder url = new StringBuilder();
	
	        url.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/");
	        url.append("ARTICOLI_UB_GET_2?");
	        url.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&");
	        url.append("p_Username=&p_Password=&");
	        url.append("p_ID_Articolo_UB=" + String.valueOf(p_ID_Articolo_UB) + "&");
	        url.append("p_ID_Cliente=" + String.valueOf(p_ID_Cliente) + "&");
	        url.append("p_ID_Articolo=" + String.valueOf(p_ID_Articolo) + "&");
	        url.append("p_Filtro=" + encodeParam(p_Filtro) + "&");
	        url.append("p_Latitudine=" + p_Latitudine + "&");
	        url.append("p_Longitudine=" + p_Longitudine + "&");
	        url.append("p_Raggio=200");

	        // Only the filter is encoded, so spaces and newlines left in the other parts are
	        // escaped here, with a newline written as %0d.
	        String url2 = url.toString().replace(" ", "%20").replace("\n", "%0d");

	        URL WSURL = new URL (url2);
			
			urlConnection = (HttpURLConnection) WSURL.openConnection();
			// The same preference value is used for both timeouts, so a slow server can take up to
			// that long to connect and again that long between reads.
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context)); 
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			InputStream in = urlConnection.getInputStream();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = null;
	        Document doc = null;
	        db = dbf.newDocumentBuilder();
	        doc = db.parse(in);
	        
	        
	        // A reply without NewDataSet is treated as no results and yields an empty list.
	        if(doc.getElementsByTagName("NewDataSet").item(0) != null)
	        {
	            
		        NodeList nodeList = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
		        for (int k = 0 ; k < nodeList.getLength(); k++) 
		        {
		        	// Whitespace text nodes and other elements between rows are skipped by this
		        	// name check.
		        	if(nodeList.item(k).getNodeName().equals("ARTICOLI_UB"))
					{
						NodeList list = nodeList.item(k).getChildNodes();

						String ragione_sociale = "";
						String matricola = "";
						String note = "";
						String inizio_garanzia = "";
						String fine_garanzia = "";
						String data_consegna = "";
						String barcode = "";
						String alimentazione = "";
						String posizione = "";

						String consumo_medio_libretto = "";
						String km_iniziali = "";
						String ore_iniziali = "";
						String codice_targa = "";
						
						String potenza = "";
						String note_manutenzione = "";
						String caratteristiche_tecniche = "";
						String articolo = "";
						
						String area_ubicazione = "";
						String linea = "";
						String reparto = "";
						String data_collaudo = "";
						String data_revisione = "";
						String data_ricarica = "";
						String data_intervento = "";
						
						int id = 0;
						int id_macchina = 0;
						int id_cliente = 0;
						int anno_fabbricazione = 0;
						int ordinamento = 0;
						
						for(int j = 0 ; j < list.getLength(); j++) 
						{     
							if(list.item(j).getNodeName().equals("id"))
							{
								// An empty element has no text child, so this guard keeps the
								// default instead of reading a missing node.
								if(list.item(j).hasChildNodes())
									id = Integer.parseInt(list.item(j).getFirstChild().getNodeValue());
							}
							else if(list.item(j).getNodeName().equals("ID_Macchina"))
							{
								if(list.item(j).hasChildNodes())
									id_macchina = Integer.parseInt(list.item(j).getFirstChild().getNodeValue());
							}	
							else if(list.item(j).getNodeName().equals("ID_Cliente"))
							{
								if(list.item(j).hasChildNodes())
									id_cliente = Integer.parseInt(list.item(j).getFirstChild().getNodeValue());
							}							
							else if(list.item(j).getNodeName().equals("Anno_Fabbricazione"))
							{
								if(list.item(j).hasChildNodes())
									anno_fabbricazione = Integer.parseInt(list.item(j).getFirstChild().getNodeValue());
							}
							else if(list.item(j).getNodeName().equals("Ragione_Sociale"))
							{
								if(list.item(j).hasChildNodes())
									ragione_sociale = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Matricola"))
							{
								if(list.item(j).hasChildNodes())
									matricola = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Note"))
							{
								if(list.item(j).hasChildNodes())
									note = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Inizio_garanzia"))
							{
								if(list.item(j).hasChildNodes())
								{
									inizio_garanzia = list.item(j).getFirstChild().getNodeValue();	
									inizio_garanzia = formatDataXml(inizio_garanzia);
								}
							}
							else if(list.item(j).getNodeName().equals("Fine_garanzia"))
							{
								if(list.item(j).hasChildNodes())
								{
									fine_garanzia = list.item(j).getFirstChild().getNodeValue();	
									fine_garanzia = formatDataXml(fine_garanzia);
								}
							}
							else if(list.item(j).getNodeName().equals("Data_consegna"))
							{
								if(list.item(j).hasChildNodes())
								{
									data_consegna = list.item(j).getFirstChild().getNodeValue();	
									data_consegna = formatDataXml(data_consegna);
								}
							}
							else if(list.item(j).getNodeName().equals("Barcode"))
							{
								if(list.item(j).hasChildNodes())
									barcode = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Alimentazione"))
							{
								if(list.item(j).hasChildNodes())
									alimentazione = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Posizione"))
							{
								if(list.item(j).hasChildNodes())
									posizione = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Consumo_medio_libretto"))
							{
								if(list.item(j).hasChildNodes())
									consumo_medio_libretto = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Km_iniziali"))
							{
								if(list.item(j).hasChildNodes())
									km_iniziali = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Ore_Iniziali"))
							{
								if(list.item(j).hasChildNodes())
									ore_iniziali = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("codice_targa"))
							{
								if(list.item(j).hasChildNodes())
									codice_targa = list.item(j).getFirstChild().getNodeValue();	
							}
							
							else if(list.item(j).getNodeName().equals("Potenza"))
							{
								if(list.item(j).hasChildNodes())
									potenza = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Note_Manutenzione"))
							{
								if(list.item(j).hasChildNodes())
									note_manutenzione = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Caratteristiche_Tecniche"))
							{
								if(list.item(j).hasChildNodes())
									caratteristiche_tecniche = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Articolo"))
							{
								if(list.item(j).hasChildNodes())
									articolo = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Area_Ubicazione"))
							{
								if(list.item(j).hasChildNodes())
									area_ubicazione = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Linea"))
							{
								if(list.item(j).hasChildNodes())
									linea = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Reparto"))
							{
								if(list.item(j).hasChildNodes())
									reparto = list.item(j).getFirstChild().getNodeValue();	
							}
							else if(list.item(j).getNodeName().equals("Data_collaudo"))
							{
								if(list.item(j).hasChildNodes())
								{
									data_collaudo = list.item(j).getFirstChild().getNodeValue();	
									data_collaudo = formatDataXml(data_collaudo);
								}
							}
							else if(list.item(j).getNodeName().equals("Data_revisione"))
							{
								if(list.item(j).hasChildNodes())
								{
									data_revisione = list.item(j).getFirstChild().getNodeValue();	
									data_revisione = formatDataXml(data_revisione);
								}
							}
							else if(list.item(j).getNodeName().equals("Data_ricarica"))
							{
								if(list.item(j).hasChildNodes())
								{
									data_ricarica = list.item(j).getFirstChild().getNodeValue();
									data_ricarica = formatDataXml(data_ricarica);
								}
							}
							else if(list.item(j).getNodeName().equals("Data_intervento"))
							{
								if(list.item(j).hasChildNodes())
								{
									data_intervento = list.item(j).getFirstChild().getNodeValue();	
									data_intervento = formatDataXml(data_intervento);
								}
							}
							else if(list.item(j).getNodeName().equals("Ordinamento"))
							{
								if(list.item(j).hasChildNodes())
								{
									ordinamento = Integer.parseInt(list.item(j).getFirstChild().getNodeValue());
								}
							}
							
						}
						
						// The trailing empty strings fill the remaining constructor parameters
						// that this service does not return.
						if(id > 0)
							l_item.add(new Articolo_Ubicato(id, id_macchina, id_cliente, ragione_sociale, matricola, note, inizio_garanzia, fine_garanzia, data_consegna, barcode, alimentazione, anno_fabbricazione, posizione, consumo_medio_libretto, km_iniziali, ore_iniziali, codice_targa, potenza, note_manutenzione, caratteristiche_tecniche, articolo, area_ubicazione, linea, reparto, data_collaudo, data_revisione, data_ricarica, data_intervento, ordinamento, "", "", "", "", "", "", "", "", "", ""));

					}
		        }
	        }
			
		}
		catch(Exception ex)
		{
			Toast_Long(ex.toString());
		}
		finally
		{
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		
		return l_item;
		
	}
	
	

	protected ArrayList<GenericArray> CLIENTI_GET(String p_filtro, boolean p_zona) 
	{

		ArrayList<GenericArray> l_item = new ArrayList<GenericArray>();
		HttpURLConnection urlConnection = null;
		try
		{
			String lat = "";
			String lon = "";
			
			if(lastKnownLocationFix != null && p_zona)
			{
        		lat = String.valueOf(lastKnownLocationFix.getLatitude()).replace(",", ".");
				lon = String.valueOf(lastKnownLocationFix.getLongitude()).replace(",", ".");
        	}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	        
	        StringBuilder url = new StringBuilder();
	        
	        url.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/");
	        url.append("CLIENTI_GET_ZONA_4?");
	        url.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&");
	        url.append("p_Username=&p_Password=&");
	        url.append("p_Latitudine=" + lat + "&");
	        url.append("p_Longitudine=" + lon + "&");
	        url.append("p_raggio=500&");
	        url.append("p_filtro=" + encodeParam(p_filtro) + "&");
	        url.append("p_carburante=false&p_id_operatore=0&p_Modalita_Visualizzazione=0");

	        String url2 = url.toString().replace(" ", "%20").replace("\n", "%0d");
			
			URL urlWs = new URL (url2);
			urlConnection = (HttpURLConnection) urlWs.openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context)); 
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			InputStream in = urlConnection.getInputStream();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = null;
	        Document doc = null;
	        db = dbf.newDocumentBuilder();
	        doc = db.parse(in);
	            
	        // A reply without NewDataSet produces an empty list, and the dialog then opens with no
	        // entries.
	        if(doc.getElementsByTagName("NewDataSet").item(0) != null)
	        {
	            
		        NodeList nodeList = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
		        for (int k = 0 ; k < nodeList.getLength(); k++) 
		        {
		        	if(nodeList.item(k).getNodeName().equals("CLIENTI"))
					{
						NodeList list = nodeList.item(k).getChildNodes();

						String ragione_sociale = "";
						int id = 0;
						
						for(int j = 0 ; j < list.getLength(); j++) 
						{     
							if(list.item(j).getNodeName().equals("ID"))
							{
								id = Integer.parseInt(list.item(j).getFirstChild().getNodeValue());
							}
							else if(list.item(j).getNodeName().equals("Ragione_Sociale"))
							{
								ragione_sociale = list.item(j).getFirstChild().getNodeValue();							
							}
							
						}
						
						if(id > 0)
							l_item.add(new GenericArray(id, ragione_sociale));

					}
		        }
	        }	
			
		}
		catch(Exception ex)
		{
			Toast_Long(ex.toString());
		}
		finally
		{
			if(urlConnection != null)
				urlConnection.disconnect();
		}

		return l_item;
		
	}
	
	protected ArrayList<GenericArray> ARTICOLI_GET(String p_filtro)
	{
		ArrayList<GenericArray> l_item = new ArrayList<GenericArray>();
		try
		{

	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	        
	        String url = Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/";
	        String params = "p_Cliente=" + prefs.getString("id_cliente", "") + "&";

	        String url2 = (url + "ARTICOLI_GET?" + params + "p_Username=&p_Password=").replace(" ", "%20").replace("\n", "%0d");
			
			URL urlWs = new URL (url2);
			HttpURLConnection urlConnection = (HttpURLConnection) urlWs.openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context)); 
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			InputStream in = urlConnection.getInputStream();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = null;
	        Document doc = null;
	        db = dbf.newDocumentBuilder();
	        doc = db.parse(in);
	            
	        if(doc.getElementsByTagName("NewDataSet").item(0) != null)
	        {
	            
		        NodeList nodeList = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes();
		        for (int k = 0 ; k < nodeList.getLength(); k++) 
		        {
		        	if(nodeList.item(k).getNodeName().equals("ARTICOLI"))
					{
						NodeList list = nodeList.item(k).getChildNodes();

						String descrizione = "";
						int id = 0;
						
						for(int j = 0 ; j < list.getLength(); j++) 
						{     
							if(list.item(j).getNodeName().equals("id"))
							{
								id = Integer.parseInt(list.item(j).getFirstChild().getNodeValue());
							}
							else if(list.item(j).getNodeName().equals("Descrizione"))
							{
								descrizione = list.item(j).getFirstChild().getNodeValue();							
							}
							
						}
						
						if(id > 0)
							l_item.add(new GenericArray(id, descrizione));

					}
		        }
	        }	
			
		}
		catch(Exception ex)
		{
			Toast_Long(ex.toString());
		}

		return l_item;
		
	}
	
	public String ARTICOLI_UB_LOG_SET(int p_ID_Articolo_UB, int p_ID_Cliente, String p_DataOra, String p_Latitudine, String p_Longitudine, String p_Descrizione, String p_Foto)
	{
		String url = "";
		String result = "";
        
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        
        StringBuilder obj_url = new StringBuilder();

        obj_url.append(Utils.getHttpMethod(this.context) + "://" + Utils.getServerWs(this.context) + "/");
        obj_url.append("ARTICOLI_UB_LOG_SET_2?");
        obj_url.append("p_Cliente=" + prefs.getString("id_cliente", "") + "&");
        obj_url.append("p_Username=&p_Password=&");
        obj_url.append("p_ID_Articolo_UB=" + p_ID_Articolo_UB + "&");
        obj_url.append("p_ID_Cliente=" + p_ID_Cliente + "&");
        obj_url.append("p_DataOra=" + p_DataOra + "&");
        obj_url.append("p_Latitudine=" + p_Latitudine + "&");
        obj_url.append("p_Longitudine=" + p_Longitudine + "&");

        // The device id also prefixes the photo file name, so the server receives it both here and
        // inside p_Foto.
        obj_url.append("p_id_dispositivo=" + prefs.getString("id_dispositivo", "") + "&");
        obj_url.append("p_ID_Operatore=" + String.valueOf(prefs.getInt("ID_Operatore", 0)) + "&");
        
        obj_url.append("p_Descrizione=" + encodeParam(p_Descrizione) + "&");
        obj_url.append("p_Foto=" + p_Foto);
        
        url = obj_url.toString();
        HttpURLConnection urlConnection = null;

		try
		{
			URL WSURL = new URL (url.toString().replace(" ", "%20").replace("\n", "%0d"));
			
			urlConnection = (HttpURLConnection) WSURL.openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context)); 
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			
			InputStream in = urlConnection.getInputStream();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = null;
	        db = dbf.newDocumentBuilder();
	        // Reads the first child of the document, which is the root element when nothing
	        // precedes it, then that element's first child text; an empty root raises
	        // NullPointerException, which is caught so the result stays empty.
	        result = db.parse(in).getFirstChild().getFirstChild().getNodeValue().toString();
	        
		}
		catch(Exception ex)
		{
			Toast_Long(ex.toString());
		}

		finally
		{
			if(urlConnection != null)
				urlConnection.disconnect();
		}

        return result;
        
	}

	
	//HANDLER
	 public Handler mHandler = new Handler() { 
	        
		 @Override 
		 public void handleMessage(Message msg) { 
				         
			 try
			 {
				 switch (msg.what) {
				              
				 	case 1:
				 		Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				         break;
				              
				 	case 2:
				 		Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
				         break;                             
	            
				 	case HANDLER_TERMINA_ACTIVITY:
				 		finish();
				         break;
				              
				 	case HANDLER_RICERCA_UBICAZIONE:
				 		// The cast matches the boxed Integer that ricercaUbicazione put into
				 		// msg.obj.
				 		ricercaUbicazioneDialog((Integer)msg.obj);
				 		break;
	    
				}
				  
			 }
			 catch(Exception ex)
			 {
				 Toast_Short(ex.toString());
			 }
		} 
	};
	
	public void Toast_Short(String p_log)
	{
		mHandler.obtainMessage(1, 0, 0, p_log).sendToTarget();
	}
	
	public void Toast_Long(String p_log)
	{
		mHandler.obtainMessage(2, 0, 0, p_log).sendToTarget();
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction( ).equalsIgnoreCase("it.torrilia.GPS"))
            {
				// Stores the value as received, so a broadcast without a locationFix extra resets
				// the fix to null and disables zone search again.
				Location locationFix = intent.getParcelableExtra("locationFix");
				lastKnownLocationFix = locationFix;
            }
			
		}
		
	};
	
	
	/**
	 * Keeps its own shallow copy of the items and reads rows from that copy, so later changes to
	 * the caller's list do not reach getView. Each row shows only Descrizione in txt_1 and reuses
	 * convertView when the list supplies one.
	 */
	public class GenericCustomAdapter extends ArrayAdapter<GenericArray> {
		
		int textViewResourceId = 0;
		ArrayList<GenericArray> l_array = new  ArrayList<GenericArray>();
		
		public GenericCustomAdapter(Context context, int resourceId, ArrayList<GenericArray> items) {
			super(context, resourceId, items);
			
			l_array = (ArrayList<GenericArray>) items.clone();
			textViewResourceId  = resourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			
			if (v == null) {

				LayoutInflater vi;
				vi = getLayoutInflater();
	            v = vi.inflate(textViewResourceId, parent, false);
	        }
			
			// Indexes the copy, which holds the same elements the superclass returns from
			// getItemAtPosition, so clicks and rows stay aligned.
			GenericArray u = l_array.get(position);

			((TextView)v.findViewById(R.id.txt_1)).setText(u.Descrizione);
			
			return v;
		}

	}

	public class ArticoliCustomAdapter extends ArrayAdapter<Articolo_Ubicato> {
		
		int textViewResourceId = 0;
		ArrayList<Articolo_Ubicato> l_array = new  ArrayList<Articolo_Ubicato>();
		
		public ArticoliCustomAdapter(Context context, int resourceId, ArrayList<Articolo_Ubicato> items) {
			super(context, resourceId, items);
			
			l_array = (ArrayList<Articolo_Ubicato>) items.clone();
			textViewResourceId  = resourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			
			if (v == null) {

				LayoutInflater vi;
				vi = getLayoutInflater();
	            v = vi.inflate(textViewResourceId, parent, false);
	        }
			
			Articolo_Ubicato u = l_array.get(position);

			LinearLayout ll_cliente = (LinearLayout)v.findViewById(R.id.ll_cliente);
			// Recycled rows keep their previous state, so visibility, text and colours are set
			// again on every bind.
			ll_cliente.setVisibility(View.VISIBLE);
			TextView txt_ragione_sociale = (TextView)v.findViewById(R.id.txt_ragione_sociale);
			if(u.ID_Cliente > 0)
			{
				txt_ragione_sociale.setText(u.Ragione_Sociale);
				txt_ragione_sociale.setTextColor(Color.BLACK);
				ll_cliente.setBackgroundColor(Color.parseColor("#FFFFC9A7")); 
			}
			else
			{
				txt_ragione_sociale.setText("Nessuna ubicazione");
				txt_ragione_sociale.setTextColor(Color.parseColor("#FF666666"));
				ll_cliente.setBackgroundColor(Color.parseColor("#FFDDDDDD"));
			}
			((TextView)v.findViewById(R.id.txt_matricola)).setText(u.Matricola);
			((TextView)v.findViewById(R.id.txt_note)).setText(u.Note);
			((TextView)v.findViewById(R.id.txt_codice_targa)).setText(u.codice_targa);
			((TextView)v.findViewById(R.id.txt_descrizione)).setText(u.Articolo);
			TextView txt_area_ub = (TextView)v.findViewById(R.id.txt_area_ub);
			txt_area_ub.setText(u.Area_Ubicazione);
			// Visibility is reset for each bound row because a recycled view may have hidden this
			// field for a previous item.
			txt_area_ub.setVisibility(u.Area_Ubicazione.equals("") ? View.GONE : View.VISIBLE);
			TextView txt_linea = (TextView)v.findViewById(R.id.txt_linea);
			txt_linea.setText(u.Linea);
			txt_linea.setVisibility(u.Linea.equals("") ? View.GONE : View.VISIBLE);
			TextView txt_reparto = (TextView)v.findViewById(R.id.txt_reparto);
			txt_reparto.setText(u.Reparto);
			txt_reparto.setVisibility(u.Reparto.equals("") ? View.GONE : View.VISIBLE);
			
			return v;
		}

	}
	
}
