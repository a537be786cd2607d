/*
 * Runs a field-reporting screen that sends geotagged events, photos and report requests, and
 * records each one as a track entry through Utils.saveTrack and the local database. A GPS service
 * broadcast ("it.torrilia.GPS") fills in the last location, the tracking flag and the invalid-time
 * counter, and every send path reads these fields. Most actions refuse to run until a location has
 * arrived. The event list is downloaded on a worker thread into the database and then rebound on
 * the UI thread through mHandler. After each event send, mHandler also resets the form and runs
 * the associated-event ("semi-percorso") check and the default-report check. A photo meant for the
 * next event waits in g_foto_name and g_foto_byte until that send or until it is cancelled.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.torrilia.type.Eventi;
import it.torrilia.type.Lavorazione;
import it.torrilia.type.Mansione;
import it.torrilia.type.Rapportino;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

// FILE DEL MODULO ManPA
public class ManPA_main  extends Activity {
	
	/**
	 * Set to the activity itself in onCreate; inner threads, listeners and the handler use it to
	 * build dialogs, toasts, preferences and web service objects.
	 */
	public Context context;
	public  DatabaseHelper databaseHelper;
	/**
	 * Last location carried by the GPS broadcast; it stays null until a broadcast brings one.
	 * Foto, Censimento, Rapportino and the event list taps all check it before acting.
	 */
	Location lastKnownLocationFix;
	/**
	 * Path the camera writes to, returned by Utils.scattaFoto and used once in onActivityResult;
	 * it is kept in the instance state so a recreated activity can still find the file.
	 */
	String 	lastPhotoPath;
	/**
	 * Mirrors the tracking state reported by the GPS broadcast, not the user's last tap; the
	 * tracking button asks for the opposite of this value.
	 */
	boolean tracking = false;
	/**
	 * Copied from the "time_invalid" extra of each GPS broadcast and passed unchanged to
	 * Utils.saveTrack with every track entry.
	 */
	private int time_invalid=0;
    /**
     * Duty whose events EVENTI_GET downloads; it is loaded from the "Mansione_Operatore"
     * preference at start, changed by selezionaMansione, and set to 0 by the "Nessuna mansione"
     * choice.
     */
    private int ID_Mansione = 0;
    private EvoWebService ws;

    //VARIABILI STATICHE
	private static final int MENU_TX = 0;
	/**
	 * Each menu id is also passed as the item order in onCreateOptionsMenu, so these values fix
	 * the menu order as well as the dispatch in onOptionsItemSelected.
	 */
	private static final int MENU_SETUP = 1;
	private static final int MENU_TX_CENS = 2;
	private static final int MENU_TX_MANS = 3;
	private static final int MENU_TX_LAV = 4;
	//codici per le richieste foto
	private static final int FOTO=1;
	/**
	 * Request codes handed to Utils.scattaFoto and matched in onActivityResult: FOTO saves a
	 * standalone photo, FOTO_EV attaches the photo to the next event, FOTO_SEQ saves it with the
	 * sequential track type.
	 */
	private static final int FOTO_EV=2;
	private static final int FOTO_SEQ=3;

	/**
	 * Message codes for mHandler; they must stay distinct from the literal codes 1 to 4 and 18
	 * that the handler also switches on.
	 */
	final int CHECK_EVENTO_ASSOCIATO=99;
	final int CHECK_RAPPORTINO_PREDEFINITO=98;
	final int UPDATE_LIST_EVENTI=101;
	final int GESTIONE_FOTO=102;

	/**
	 * ID and item of the last event actually sent, set only when a send countdown completes. The
	 * list adapter highlights from last_event, and the handler checks read the associated event
	 * and default report of last_event_item.
	 */
	int last_event = 0;
	Eventi last_event_item = new Eventi(0, "", "");

    /**
     * Compass source started in onResume and stopped in onPause; its azimuth is read only when a
     * photo result arrives.
     */
    HeadingSensor headingSensor;

    /**
     * Countdown length, in seconds, before an event is sent. It is reread on every resume from the
     * "certa_annulla_invio" string preference (default "3") and copied into each
     * Send_Eventi_Thread when the thread is created.
     */
    int secondi_annullamento=5;
    
	 /**
	  * evo is a final field declared further down, so it is assigned here in the constructor.
	  */
	 public ManPA_main() {
		 evo = new EvoUtils();
	 }

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 try
		 {
			 
			 // context is assigned first because the later steps, and the exception handler in the
			 // catch, pass it on.
			 context=this;
			 // Restores a pending camera path when the activity is recreated while the camera is
			 // open.
			 if(savedInstanceState!=null) lastPhotoPath = savedInstanceState.getString("lastPhotoPath");
             ws = new EvoWebService(this);
			 databaseHelper = DatabaseHelper.getInstance(context);

			 // The theme is applied before setContentView so the inflated layout picks it up.
			 setTheme(Global.THEME);
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			 setContentView(R.layout.manpa_new);
			 
			 locationActionBar = new LocationActionBar(context,"Segnalazioni");

			 list = (ListView) findViewById(R.id.listView1);
			 
			 // Buttone per il TRACKING
			 ImageButton btn_tracking = (ImageButton)findViewById(R.id.btn_1);
			 btn_tracking.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 // This only asks for the change. The button state and the tracking field
					 // follow the next "it.torrilia.GPS" broadcast.
					 Utils.Tracking(context,!tracking); //toglie o mette il traking
				 }
			 });
			 // The tracking button is clickable only when the "modulo_tracking" preference is on;
			 // "manpa_tracking" below only decides whether it is visible.
			 btn_tracking.setEnabled(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_tracking", false));
			 btn_tracking.setVisibility(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manpa_tracking", true)?View.VISIBLE:View.GONE);

			 // Buttone per FOTO
			 ImageButton btn_foto = (ImageButton)findViewById(R.id.btn_2);
			 btn_foto.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 Foto(FOTO);
				 }
			 });
			 btn_foto.setVisibility(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manpa_foto", true)?View.VISIBLE:View.GONE);

			 // Buttone per il CENSIMENTO
			 ImageButton btn_censimento = (ImageButton)findViewById(R.id.btn_3);
			 btn_censimento.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
					Censimento();
				}
			 });
			 btn_censimento.setVisibility(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manpa_censimento", true)?View.VISIBLE:View.GONE);

			 // Buttone per LA FOTO SULL'EVENTO -> btn_A
			 ImageButton btn_foto_evento = (ImageButton)findViewById(R.id.btn_A);
			 btn_foto_evento.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 Foto(FOTO_EV);
				 }
			 });

			 // Buttone per la foto sequenziale -> btn_B
			 ImageButton btn_A = (ImageButton)findViewById(R.id.btn_B);
			 btn_A.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 Foto(FOTO_SEQ);
				}
			 });
			 btn_A.setVisibility(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manpa_foto_seq", true)?View.VISIBLE:View.GONE);

			 // Buttone per descrizione
			 ImageButton btn_desc = (ImageButton)findViewById(R.id.btn_C);
			 btn_desc.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 getHelpSelect();
				}
			 });

			 // Buttone per il rapportino
			 ImageButton btn_rapportino = (ImageButton)findViewById(R.id.btn_D);
			 btn_rapportino.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 // Opens the reports of the last event sent; before any send this is the ID of
					 // the blank item that last_event_item starts with.
					 Rapportino(last_event_item.ID);
				}
			 });
			 // This enabled state lasts only a moment: abilitaAzioniSequenziali(false), called
			 // below, disables the button until the associated-event check enables sequential
			 // actions.
			 btn_rapportino.setEnabled(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_rapportini", false));
			 btn_rapportino.setVisibility(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manpa_rapp_seq", true)?View.VISIBLE:View.GONE);

			 Button bt_desc = (Button)findViewById(R.id.btnDesc);
			 bt_desc.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 //inverto lo stato di mantenimento della descrizione
					 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
					 SharedPreferences.Editor editor = pref.edit();

					 // Flips the "keep description" flag; message 18 reads it to decide whether
					 // the description box is cleared after an event is sent.
					 editor.putBoolean("manpa_mantieni_descrizione",!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manpa_mantieni_descrizione", false));
					 editor.commit();

					 checkDescrizione();
				}
			 });

			 // Paints the toggle from the stored flag so that it matches the preference when the
			 // screen opens.
			 checkDescrizione();

			 //disabilito i bottoni sequenziali
			 abilitaAzioniSequenziali(false);
			 
			 //REGISTRO IL RECEIVER
			 ContextCompat.registerReceiver(this, receiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
             // The duty read here is the one that DownloadEventi, called next, asks the server
             // for.
             ID_Mansione = Utils.getIntPreference(context, "Mansione_Operatore");

			 //SCARICO LA LISTA DEGLI EVENTI
			 DownloadEventi();

             headingSensor = new HeadingSensor(context);
		 }	
		 catch(Exception e)
		 {
		 	Utils.gestioneEccezioni(context,e);
		 }
	
	 }

	  @Override
	  protected void onDestroy() {
		  super.onDestroy();
		  try
			{
			  // Undoes the registration made in onCreate.
			  if(receiver!=null)
				  this.unregisterReceiver(receiver);
			}
		    catch(Exception e)
			{
				Utils.gestioneEccezioni(context,e);
			}
	  }  
	  @Override
	  protected void onResume()
	  {
		  super.onResume();
		  try
			{
			  headingSensor.start();

			  // The countdown is stored as a string preference and parsed here; a non-numeric
			  // value throws, the catch reports it, and the previous countdown length stays.
			  secondi_annullamento = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("certa_annulla_invio", "3"));
             }
		     catch(Exception e)
			{
				Utils.gestioneEccezioni(context,e);
			}  
	  }
     @Override
	  protected void onPause()
    {
		  super.onPause();
		  headingSensor.stop();
	  }
	  @Override
	  protected void onSaveInstanceState(Bundle outState)
	  {
		  super.onSaveInstanceState(outState);
		  // Saved so that onActivityResult can still find the photo file if the activity is
		  // recreated while the camera is in front.
		  outState.putString("lastPhotoPath", lastPhotoPath);
	  }
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		  MenuItem mi;
		  mi = menu.add(0, MENU_TX, MENU_TX, "Trasmetti Dati");
	      mi.setIcon(android.R.drawable.ic_menu_upload);

          mi = menu.add(0, MENU_SETUP, MENU_SETUP, "Impostazioni");
          mi.setIcon(android.R.drawable.ic_menu_manage);

          mi = menu.add(0, MENU_TX_CENS, MENU_TX_CENS, "Trasmetti Censimenti");
          mi.setIcon(android.R.drawable.ic_menu_upload);

          mi = menu.add(0, MENU_TX_MANS, MENU_TX_MANS, "Mansione");
          mi.setIcon(android.R.drawable.ic_menu_my_calendar);

		  mi = menu.add(0, MENU_TX_LAV, MENU_TX_LAV, "Aggiorna lavorazioni");
		  mi.setIcon(android.R.drawable.ic_menu_rotate);

	      return true;
	  }
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item)
	  {
		  // Each known id consumes the selection; any other id goes to the platform default.
		  switch (item.getItemId()) 
	      {
        	 case MENU_SETUP: 
        		 launchImpostazioni(); //impostazioni sul menu
        		 return true;
        	 case MENU_TX: 
    	         launchTx();
    	         return true; // lancia la trasmissione dati
             case MENU_TX_CENS:
                 trasmettiCensimentiOffline();
                 return true;
             case MENU_TX_MANS:
                 selezionaMansione();
                 return true;
    	     case MENU_TX_LAV:
                 aggiornaLavorazioni();
    	    	 return true;
    	     default:
    	    	 return super.onOptionsItemSelected(item);
	       }
	   } 

	  @Override
	  public void onBackPressed() {

		try {

			// Leaving the module needs confirmation; finish runs only from the Ok button.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

			builder.setTitle("Attenzione");
			builder.setMessage("Uscire dal modulo?");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}

			});
			builder.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}

			});
			AlertDialog alert_conferma = builder.create();
			alert_conferma.show();

		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
    }

		 	 //RICEVO IL BORDCAST DEL SERVICE GPS IN POLLING 
		 	private BroadcastReceiver receiver=new BroadcastReceiver()
		 	{
		 		@Override
		 		public void onReceive(Context context, Intent intent) 
		 		{
		 			try 
			 		{
		 			// The new tracking flag is compared with the stored one before the stored one
		 			// is overwritten, so the button colour and toast change only on a transition.
		 			// For example, stored false and an extra of true paints state 3 and shows
		 			// "Tracking attivato".
		 			if (intent.getAction().equals("it.torrilia.GPS")) 
					{			 
							if (intent.getBooleanExtra("tracking", false)==true && tracking==false)
						    {
								ImageButtonSetState((ImageButton)findViewById(R.id.btn_1),3);
								Utils.toastShort(context,mHandler,"Tracking attivato");
						    }
						    else if (intent.getBooleanExtra("tracking", false)==false && tracking==true)
						    {
						    	ImageButtonSetState((ImageButton)findViewById(R.id.btn_1),1);
						    	Utils.toastShort(context,mHandler,"Tracking disattivato");
						    }
						 
						 tracking=intent.getBooleanExtra("tracking", false);
						 // Replaced on every broadcast, so a broadcast without a "locationFix"
						 // extra sets it to null and blocks the GPS-gated actions until a later
						 // broadcast brings a location.
						 lastKnownLocationFix = (Location) intent.getParcelableExtra("locationFix");
                         time_invalid=intent.getIntExtra("time_invalid",0);

					}
			 		} 
			 		catch (Exception e) 
			 		{ 
			 			Log.d("","");
			 		} 
		 		}
		 		};

		/* 		    INIZIO GESTIONE FOTO					   */

		@Override
		protected void onActivityResult( int requestCode, int resultCode, final Intent data) 
		{
			// Only the three photo request codes are handled; the census, settings and report
			// activities, all started with code 0, fall through here.
			if(requestCode==FOTO || requestCode== FOTO_EV || requestCode== FOTO_SEQ)
			{
				try
				{
					// The path is taken and cleared before the result is checked, so a cancelled
					// capture also consumes it and a later result can never reuse an old path.
					final String path=lastPhotoPath;
					lastPhotoPath="";
					if(resultCode!=RESULT_OK) return;
					if(path.equals("")) return;
					//GESTISCO LA FOTOS
	        		final Bitmap bitmap = Utils.rotateAndScalePhoto(context, path);
					if(bitmap==null)
					{
						Utils.toastShort(ManPA_main.this,mHandler,"Bitmap non processato");
						return;
					} 
					// The heading is sampled when the result arrives and stays in g_azimuth_foto.
					// tracker appends it to every track entry written afterwards, event sends
					// included, until the next photo result.
					g_azimuth_foto = headingSensor.getAzimuthInt();

					switch (requestCode)
                    {
	    				// The work is posted to mHandler and runs after onActivityResult returns;
	    				// the dialog and the save happen in that queued task.
	    				case FOTO: //chiamo il save foto
					    //cambio all'interno del thread di gestione
					    mHandler.post(new Runnable()
					    {
						    public void run()
						    {

							    // When "descrizione_Foto_Chiamata" is on, saving waits for Ok with
							    // the typed text; Annulla drops the photo without writing
							    // anything.
							    if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false))
							    {
								    AlertDialog.Builder alert = new AlertDialog.Builder(ManPA_main.this.context);

								    alert.setTitle("Descrizione foto");

								    final EditText input = new EditText(ManPA_main.this.context);
								    input.setHint("Descrizione");
								    input.setLines(4);
								    input.setGravity(Gravity.TOP);

								    alert.setView(input);

								    alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int whichButton) {
										    dialog.dismiss();
									    }
								    });
								    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int whichButton) {
										    String descrizione = input.getText().toString();
										    // 10 is the track type used for a standalone photo;
										    // the FOTO_SEQ branch passes 23 instead and is
										    // otherwise the same.
										    salvaFoto(bitmap, path, descrizione, 10);
										    bitmap.recycle();
										    dialog.dismiss();
									    }
								    });
								    alert.setCancelable(false);
								    alert.create().show();
							    }
							    else
							    {
								    salvaFoto(bitmap, path, "", 10);
								    bitmap.recycle();
							    }
						    }
					    });
					    break;
		    			case FOTO_EV:
		    				
											//cambio all'interno del thread di gestione
		    				mHandler.post(new Runnable() 
		    				{
									public void run()
									{
										//salva il nome
										String filename=Uri.parse(path).getLastPathSegment().replace("-","");
										g_foto_name = filename;

										ByteArrayOutputStream bas = new ByteArrayOutputStream();
										// Compressed now at JPEG quality 100; the bytes wait in
										// g_foto_byte until the next event tap reads them or the
										// photo is cancelled.
										bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bas);
										g_foto_byte = bas.toByteArray();

										final ImageButton btn_A = (ImageButton)findViewById(R.id.btn_A);
										// The button now shows the photo as a thumbnail, and its
										// click previews the photo instead of opening the camera.
										// The bitmap is not recycled on this path because the
										// button and the preview keep drawing it.
										btn_A.setImageBitmap(bitmap);
										btn_A.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												AlertDialog.Builder alert = new AlertDialog.Builder(ManPA_main.this.context);
												ImageView img = new ImageView(context);
												img.setImageBitmap(bitmap);
												alert.setView(img);

												alert.setTitle("Foto scattata");
												alert.setCancelable(true);
												// Cancelling the attached photo clears the pending
												// name and bytes and restores the capture icon and
												// click action, the same reset that message 18
												// performs after a send.
												alert.setPositiveButton("Annulla foto", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														g_foto_name = "";
														g_foto_byte = null;
														final ImageButton btn_A = (ImageButton)findViewById(R.id.btn_A);
														btn_A.setImageResource(R.drawable.photo_add);
														btn_A.setOnClickListener(new View.OnClickListener() {
															public void onClick(View v) {
																Foto(FOTO_EV);
															}
														});
														dialog.dismiss();
													}
												});

												alert.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														dialog.dismiss();
													}
												});
												alert.create().show();

											}
										});
				    				}
				    				});
									
	    				break;
	    				case FOTO_SEQ:
									// Same flow as FOTO, except for the track type handed to
									// salvaFoto.
									mHandler.post(new Runnable()
									{
										public void run()
										{
                                            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false))
                                            {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(ManPA_main.this.context);

                                                alert.setTitle("Descrizione foto");

                                                final EditText input = new EditText(ManPA_main.this.context);
                                                input.setHint("Descrizione");
                                                input.setLines(4);
                                                input.setGravity(Gravity.TOP);

                                                alert.setView(input);

                                                alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        String descrizione = input.getText().toString();
                                                        salvaFoto(bitmap, path, descrizione, 23);
                                                        bitmap.recycle();
                                                        dialog.dismiss();
                                                    }
                                                });
                                                alert.setCancelable(false);
                                                alert.create().show();
                                            }
                                            else
                                            {
                                                salvaFoto(bitmap, path, "", 23);
                                                bitmap.recycle();
                                            }
										}
									});
	    				break;
					    }
				}//fine try di gestione foto
				 catch (Exception e) 
				{ 
				} 
			}
		}
		
		// stati: 1 = spento, 2 = disabilitato, 3 = acceso, 4 = evento associato
		private void ImageButtonSetState( ImageButton b, int state )
	    {
	    	// Only state 2 changes the enabled flag; states 1, 3 and 4 only swap the background,
	    	// so a disabled button stays disabled when it is recoloured. Any other state just
	    	// redraws.
	    	try {
		    	switch(state)
				{
					case 2:
						b.setEnabled(false);
						break;
					case 1:
						b.setBackgroundResource(R.drawable.btn_generic_new);
						break;
					case 3:
						b.setBackgroundResource(R.drawable.btn_on_new);
						break;
                    case 4:
                        b.setBackgroundResource(R.drawable.btn_off_new);
                        break;
				}	
				 b.invalidate(); 
		    	}
		    	catch(Exception e)
	    		{
	    			
	    		}
	    }   
	 	/**
	 	 * Stores the event's photo under its name wrapped in "*%*" and "*#*", then broadcasts
	 	 * TRASMETTI_BUFFER so the buffered data is transmitted. salvaFoto writes the same kind of
	 	 * record without the broadcast.
	 	 */
	 	public void send_photo(byte[] foto,String foto_name)
	 	{
	 	  try
	 	  {
	 		//svuoto la stringa
	 		String nome_file = "";

			nome_file = "*%*"+foto_name+"*#*";

	    	 
	    	 databaseHelper.inserisciFoto(nome_file,foto);
	    	 Intent broadcastIntent = new Intent();
	    	 broadcastIntent.setAction("it.torrilia.TRASMETTI_BUFFER");
	    	 context.sendBroadcast(broadcastIntent);
	    
	 	  }
	 	  catch(Exception e)
	 	  {
	 		  
	 	  }
	 	}   

	    /**
	     * Writes one track entry, and only when a location exists; with a null location the call
	     * does nothing.
	     */
	    private void tracker(Location location,int id_evento,String name,int tipo,String descrizione)
	    {
	    	if(location!=null)
	        {    
	        	try
	    		{

					// Type 0 becomes 1, so salvaFoto and start_rapportino, which pass 0, end up
					// with the same type as an event send.
					if(tipo==0) tipo=1;
                    // The fields are joined with fixed separators. For example, name "IMG1", type
                    // 1, description "buca" and azimuth 90 give "IMG1&1@buca^90§". Separator
                    // characters typed inside the name or description are written as they are.
                    String track = name+"&"+String.valueOf(tipo)+"@"+descrizione+"^"+String.valueOf(g_azimuth_foto)+"§";
					Utils.saveTrack(context,id_evento,location,time_invalid,track);

	    		}
	    		catch(Exception e)
	    		{
	    		
	    		}
	        }
	    }
    /* 		    FINE GESTIONE FOTO					   */

		/* 		    INIZIO GESTIONE DESCRIZIONI					   */
    protected void checkDescrizione()
    {
        try {
            Button bt_desc = (Button)findViewById(R.id.btnDesc);
            // The button shows the on background while descriptions are kept after a send and the
            // off background otherwise; this runs at start and after each toggle.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manpa_mantieni_descrizione", false))
            {
                bt_desc.setBackgroundResource(R.drawable.btn_on_new);
            }
            else
            {
                bt_desc.setBackgroundResource(R.drawable.btn_off_new);
            }
        }
        catch(Exception e)
        {

        }
    }

		/* 		    FINE GESTIONE DESCRIZIONI					   */


		/* 		    INIZIO GESTIONE FUNZIONI GLOBALI			   */
	    	public char checksum(String stringa_messaggio_per_checksum)
	   		{
	   			// Starts from the first character and XORs each following character into it. For
	   			// example, "AB" gives (char)(65 ^ 66) = (char)3. An empty or null string throws
	   			// inside the try, and ' ' is returned.
	   			char _checksum=' '; 
	   			try
	   			{
	   				_checksum=stringa_messaggio_per_checksum.charAt(0);			
	   				for( int x=1;x<=stringa_messaggio_per_checksum.length()-1;x++)
	   			        {
	   					_checksum = (char)(_checksum ^ stringa_messaggio_per_checksum.charAt(x));		
	   			        }		
	   			}
	   			catch(Throwable t)
	   			{
	   									
	   			}
	   			return _checksum;
	   		} 
	        public String ConvertiCoordinata(double coordinata)
	      	{
	  			double valore_assoluto=0;
	  			String risultato="";
	  			try
	  			{
	  				// The output is a sign, a three-digit integer part, a comma and five decimals.
	  				// For 12.5, Double.toString gives "12.5", padding to ten characters with zeros
	  				// gives "12.5000000", and the result is "+012,50000". Extra digits are cut,
	  				// not rounded: 9.123456789 gives "+009,12345", and 0 gives "+000,00000".
	  				if(coordinata>=0) risultato="+";
	  				else risultato="-";
	  				valore_assoluto=Math.abs(coordinata);
	  				String testo=String.format("%1$-10s",Double.toString(valore_assoluto)).replace(' ','0');
	  				risultato=risultato+String.format("%03d", (int)valore_assoluto)+","+testo.replace(",",".").substring(testo.indexOf(".")+1,testo.indexOf(".")+6);
	  			}
	  			catch(Throwable t)
	  			{
	  									
	  			}
	  			return risultato;
	  		}   
	    	public String ConvertiDataOraASCII(String Stringa_data_ora_ASCII)
	    	{
	    		String retur_value="";
	    		int ic=0,fc=0;
	    		try
	    		{
	    			// Reads the string as two-digit decimal codes and turns each code into one
	    			// character, so "7273" gives "HI". An odd length or a non-digit pair throws,
	    			// and the characters decoded so far are returned.
	    			while( fc<Stringa_data_ora_ASCII.length())
	    			{
	    				ic=fc;
	    				fc=ic+2; 
	    				int __num = Integer.parseInt(Stringa_data_ora_ASCII.substring(ic,fc));
	    				retur_value=retur_value+(char)__num;
	    			}
	    		}
	    		catch(Throwable t)
	    		{

	    		}
	    		return retur_value;	
	    	}  

		protected void Foto(int type)
	{
		// The camera opens only when a location exists, because saving the photo later writes a
		// track entry that needs a location.
		if(lastKnownLocationFix!=null)
		{
			lastPhotoPath =  Utils.scattaFoto(context,type);
		}
		else
		{
			Utils.toastShort(context,mHandler,"Segnale GPS assente");
		}
	}

	protected void Censimento()
	{
		// Same census screen as AT_MainAzioniAvanzate, opened only with a GPS fix.
		if(lastKnownLocationFix!=null)
		{
			Intent cens = new Intent(context, Censimento_main.class);
			// The census screen receives the current location as an extra; its result comes back
			// with request code 0 and is ignored by onActivityResult.
			cens.putExtra("location", lastKnownLocationFix);
			startActivityForResult(cens, 0);
		}
		else
		{
			Utils.toastShort(context,mHandler,"Segnale GPS assente");
		}
	}
    private void salvaFoto(final Bitmap bitmap,String path,String descrizione,int tipo_tracking)
    {
        // Writes the track entry first, with the given type and description, then compresses the
        // bitmap to JPEG at quality 100 and stores the bytes under the wrapped file name. Nothing
        // is broadcast, so transmission waits for a later TRASMETTI_BUFFER.
        try {
//salva il nome
            String filename=Uri.parse(path).getLastPathSegment().replace("-","");

            //SCRIVO SU DB
            tracker(lastKnownLocationFix,tipo_tracking,filename,0,descrizione);

            // CONVERTO IL BITMAP IN STREAM
            String nome_file = "";

            nome_file = "*%*"+filename+"*#*";

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
            byte[] bytes = bs.toByteArray();

            bitmap.recycle();

            databaseHelper.inserisciFoto(nome_file,bytes);
            Utils.toastShort(context,mHandler,"Foto salvata");
        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }
    }


	//FUNZIONI PER LA GESTIONE DEI BUTTONI SEQUENZIALI
	private void abilitaAzioniSequenziali(boolean abilita)
	{
		// The on-screen btn_B follows abilita directly. btn_D, the report button, is enabled only
		// when abilita is true and the "modulo_rapportini" preference is on.
		try
		{
            //i bottoni B e D si abilitano e disabilitano
			ImageButton btn_A = (ImageButton)findViewById(R.id.btn_B);
			btn_A.setEnabled(abilita);

            ImageButton btn_B = (ImageButton)findViewById(R.id.btn_D);
            btn_B.setEnabled((PreferenceManager.getDefaultSharedPreferences(context).getBoolean("modulo_rapportini", false))?abilita:false);
		}
		catch(Exception e)
		{

		}
	}

	private void trasmettiCensimentiOffline()
    {
        try
        {
            Intent intent=new Intent();
            // Sending offline censuses is left to whatever receiver handles this action; this
            // screen only fires the broadcast.
            intent.setAction("it.torrilia.evotracker_gps.TX_CENS_OFFLINE");
            sendBroadcast(intent);
        }
        catch(Exception e)
        {

        }
    }

	//funzioni per la lista degli eventi
    private class Send_Eventi_Thread extends Thread
	{
		int l_evento;
		String l_descrizione="";
		String l_desc_evento="";
		boolean l_foto=false;
		Eventi l_event_item;
		String l_foto_name = "";
		byte[] l_foto_byte = null;
		ProgressDialog l_progress;
		/**
		 * Snapshot of secondi_annullamento taken at construction. The UI cancel button sets it to
		 * -1 while this worker counts it down, so both threads share it through an AtomicInteger.
		 */
		final AtomicInteger l_cont_secondi = new AtomicInteger(secondi_annullamento);
		String l_str="";

		/**
		 * A non-null byte array marks the event as having a photo. The name and bytes are the
		 * g_foto values read at tap time, so a photo cancelled during the countdown is still sent
		 * with this event.
		 */
		public Send_Eventi_Thread(int ID_evento,String desc_evento,String desc,String l_foto_name,byte[] l_foto_byte,Eventi l_event) 
		{
			super();
			l_evento = ID_evento;
			l_descrizione = desc;
			l_desc_evento = desc_evento;
			this.l_foto_name = l_foto_name;
			this.l_foto_byte = l_foto_byte;
			this.l_event_item = l_event;
			l_foto = (l_foto_byte!=null)?true:false;
		}

		@Override
		public void run() 
		{
			try
			{
				//PREPARO LA VISUALIZZAZIONE
				l_str = "EVENTO: "+l_desc_evento+"\r\n"+"DESCRIZIONE: "+l_descrizione+"\r\nFOTO: "+((l_foto)?"Presente":"Non presente");

				// The progress dialog is built on the UI thread while this worker goes on to the
				// countdown.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						l_progress = new ProgressDialog(context);

						l_progress.setTitle("Invio in corso...");
						l_progress.setMessage(l_str);
						l_progress.setButton(AlertDialog.BUTTON_POSITIVE, "ANNULLA INVIO", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								l_cont_secondi.set(-1);
							}
						});
						l_progress.show();
					}
				});
				// With 3 seconds the message shows 3, 2 and 1 at one-second steps, then the
				// counter reaches 0 and the event is sent. Cancel sets -1, and a decrement after
				// that can take it to -2; any negative value ends the loop and shows "Invio
				// annullato". A starting value of 0 sends at once.
				while(l_cont_secondi.get()>0)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(l_progress.isShowing())
								l_progress.setMessage(l_str+"\r\n\r\n"+"INVIO TRA "+String.valueOf(l_cont_secondi.get())+" SECONDI...");
						}
					});
					//attendo 1 sec
					sleep(1000);
					l_cont_secondi.decrementAndGet();
				}
				// Only an exact 0 sends: tracker writes the event with type 1 under the photo's
				// name, and then send_photo stores the photo bytes if there are any.
				if(l_cont_secondi.get()==0)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(l_progress.isShowing())
								l_progress.dismiss();
						}
					});

					//invia l'evento sul db
					tracker(lastKnownLocationFix,l_evento,l_foto_name,1,l_descrizione);
					//Salva la foto se presente
					if(l_foto_byte!=null)
					{
						send_photo(l_foto_byte,l_foto_name);
					}
					Utils.toastShort(context,mHandler,"Evento inviato");

					// The sent event becomes the reference for the list highlight and for the
					// follow-up checks posted below.
					last_event = l_evento;
					last_event_item = l_event_item;
					//invio l'istante se è attivo
					if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eventi_Invio_Istantaneo", false)==true)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("it.torrilia.TRASMETTI_BUFFER");
						context.sendBroadcast(broadcastIntent);
			    	}

					//pulizia della maschera, verifica evento associato e rapportino predefinito
					mHandler.obtainMessage(18,0,0).sendToTarget();
					mHandler.obtainMessage(CHECK_EVENTO_ASSOCIATO,0,0).sendToTarget();
					mHandler.obtainMessage(CHECK_RAPPORTINO_PREDEFINITO,0,0).sendToTarget();

				}
				else if(l_cont_secondi.get()<0)
				{
					Utils.toastShort(context,mHandler,"Invio annullato");
				}
			}
			catch(Exception e)
			{
				
			}
		}
	}

    protected void BindListView(ArrayList<Eventi> la)
	{
		try
		{
			// A new adapter is built on each call and copies the given list, so rebinding is how
			// the visible items change.
			list.setAdapter(new CustomAdapterEventi(context, R.layout.list_eventi_manpa_new_item, la));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
										final View view, int position, long id) {

					// A tap reads the description box and the pending photo at that moment and
					// starts its own countdown thread, so two quick taps start two separate sends.
					if(lastKnownLocationFix!=null){
					    // CODICE ID EVENTO
						Eventi event= (Eventi) list.getItemAtPosition(position);
						String desc = ((EditText)findViewById(R.id.txt_descrizione)).getText().toString();

						//LANCIO L'INVIO
						Send_Eventi_Thread send = new Send_Eventi_Thread(event.ID,event.Descrizione,desc,g_foto_name,g_foto_byte,event);
						send.start();
					}
					else
					{
					    Utils.toastShort(context,mHandler,"Segnale GPS assente");
					}
				}
	          });
		}
		catch(Exception e)
		{
		}
	}
    /**
     * Shows each duty's Mansione text in a platform single-line row; a fresh row is inflated for
     * every position, without reusing convertView.
     */
    public class MansioniAdapter extends ArrayAdapter<Mansione>
    {
        private final Context context;
        private final ArrayList<Mansione> values;

        public MansioniAdapter(Context context,ArrayList<Mansione> values) {
            super(context, android.R.layout.simple_list_item_1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(android.R.layout.simple_list_item_1,parent,false);
            TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
            textView.setText(values.get(position).Mansione);

            return rowView;
        }
    }
    public class CustomAdapterEventi extends ArrayAdapter<Eventi> {

		/**
		 * Filled with a shallow clone of the list given to the constructor; getView reads rows
		 * from this copy.
		 */
		ArrayList<Eventi> l_array = new ArrayList<Eventi>();
		int textViewResourceId;
		Context context;

		@SuppressWarnings("unchecked")
		public CustomAdapterEventi(Context context, int textViewResourceId,ArrayList<Eventi> array_manpa)
		{
			super(context, textViewResourceId, array_manpa);
			this.l_array=(ArrayList<Eventi>)array_manpa.clone();
			this.textViewResourceId = textViewResourceId;
			this.context=context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View vi=convertView;
			try
			{
			    // A reused row keeps its old look, so the background, stripe colour, typeface and
			    // label are set again below for each position.
			    if(convertView==null)							// convalida della view per verificare che è vuota
			    vi = getLayoutInflater().inflate(textViewResourceId, parent, false);  // Inflo la View  di questa classe

				
				// RECUPERO IL SINGOLO ISTANZA DI QUESTA CLASSE
				Eventi element = l_array.get(position); 


				//SCRIVO LA DESCRIZIONE ALL'INTERNO DEL WIED
				
				TextView txt_shp = (TextView)vi.findViewById(R.id.txt_descrizione); //prendo il wieg descriszion
				txt_shp.setText(element.Descrizione);

				LinearLayout llbk = (LinearLayout) vi.findViewById(R.id.ll_item_back);
				llbk.setBackgroundResource(R.color.transparent);
				LinearLayout l = (LinearLayout) vi.findViewById(R.id.ll_color);
				
				
				//verifico il colore della shape o dell' evento
					if(!element.Colore_shape.equals("")) //se ha l'elemento shape
					{
						l.setBackgroundColor(Color.parseColor("#"+element.Colore_shape));  //recupero il il testo esadecimale della stringa 
					}
					else l.setBackgroundColor(Color.WHITE);
				
				
				//VERIFICO IL COLORE CHE DEVE AVERE LA DESCRIZIONE
				if(element.ID == last_event || (element.ID_evento_associato>0 && element.ID_evento_associato==last_event))
				{
					((TextView)vi.findViewById(R.id.txt_descrizione)).setTypeface(null,Typeface.BOLD);
                    // Alpha 50 out of 255 lays only a faint tint of the orange resource colour
                    // behind the row.
                    final int alfa=50;
					int color = context.getResources().getColor(R.color.arancione);
					int red = Color.red(color);
					int green = Color.green(color);
					int blue = Color.blue(color);
					int alpha = Color.alpha(color);
					llbk.setBackgroundColor(Color.argb(alfa,red,green,blue));
				}
				else
				{
					((TextView)vi.findViewById(R.id.txt_descrizione)).setTypeface(null,Typeface.NORMAL);
					if(element.ID_evento_associato>0 || element.Operazione == 16) //semi-percorso
						((TextView)vi.findViewById(R.id.txt_descrizione)).setTextColor(getResources().getColor(R.color.blu_scuro));
					else
                        ((TextView)vi.findViewById(R.id.txt_descrizione)).setTextColor(getResources().getColor(R.color.Black));
				}


				// Rows with an associated event or with Operazione 16 show the "SEMI-PERCORSO"
				// label; the label is hidden on all other rows.
				if(element.ID_evento_associato>0 || element.Operazione == 16) //semi-percorso
				{
					((TextView)vi.findViewById(R.id.txt_tipo)).setVisibility(View.VISIBLE);
					((TextView)vi.findViewById(R.id.txt_tipo)).setText("SEMI-PERCORSO");
				}
				else
				{
					((TextView)vi.findViewById(R.id.txt_tipo)).setVisibility(View.GONE);
				}

				return vi;
		    }
			 catch (Exception e) 
			    { 
				    Log.d("",""); return vi; 
			    } 
		}
	}
	/**
	 * Shows each report's description and note; like CustomAdapterEventi, it reads rows from a
	 * shallow clone of the given list.
	 */
	public class CustomAdapterRapportini extends ArrayAdapter<Rapportino> {

		ArrayList<Rapportino> l_array = new ArrayList<Rapportino>();
		int textViewResourceId;

		@SuppressWarnings("unchecked")
		public CustomAdapterRapportini(Context context, int textViewResourceId,ArrayList<Rapportino> array_rapp)
		{
			super(context, textViewResourceId, array_rapp);
			this.l_array=(ArrayList<Rapportino>)array_rapp.clone();
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi=convertView;
			if(convertView==null)							// convalida della view per verificare che è vuota
				vi = getLayoutInflater().inflate(textViewResourceId, parent, false);  // Inflo la View

			// RECUPERO IL SINGOLO ISTANZA DI QUESTA CLASSE
			Rapportino element = l_array.get(position);

			((TextView)vi.findViewById(R.id.txt_descrizione)).setText(element.Descrizione);
			((TextView)vi.findViewById(R.id.txt_note)).setText(element.Note);
			return vi;
		}
	}

    /**
     * Uses the reports-only query when "manpa_solo_segnalazioni" is set. Cursor columns 1 to 6
     * feed the Eventi constructor, and column 0 is skipped. Any failure returns an empty list
     * rather than a partial one.
     */
    private ArrayList<Eventi> getEventi()
    {
        ArrayList<Eventi> list = new ArrayList<Eventi>();
        try
        {
            Cursor cur;
            if(Utils.getBooleanPreference(context, "manpa_solo_segnalazioni"))
            {
                cur = databaseHelper.getEventiSegnalazioni();
            }
            else
            {
                cur = databaseHelper.getEventiManPA();
            }
            try
            {
                while (cur.moveToNext())
                {
                    Eventi eventi = new Eventi(cur.getInt(1), cur.getString(2), cur.getString(3),
                            cur.getInt(4), cur.getInt(5), cur.getInt(6));
                    list.add(eventi);
                }
            } finally {
                // Closed in finally so that an exception while reading still releases the cursor.
                cur.close(); // close the cursor

            }
        }
        catch (Exception e)
        {
            list.clear();
        }
        return list;
    }
    /**
     * Same row mapping as getEventi, limited to the events associated with id_evento; this list
     * replaces the full list while the associated-event path is active.
     */
    protected ArrayList<Eventi> getEventoAssociato(int id_evento)
	{
		ArrayList<Eventi> list = new ArrayList<Eventi>();
		try
	 	{
			Cursor cur = databaseHelper.getEventoAssociato(id_evento);

			try
			{
					 while (cur.moveToNext())
					{
						Eventi eventi = new Eventi(cur.getInt(1),cur.getString(2),cur.getString(3),cur.getInt(4),cur.getInt(5),cur.getInt(6));
						list.add(eventi);
					}
			}	
			finally
			{
				cur.close();// close the cursor
			}
	 	}
	 	catch(Exception e)
	 	{
	 		list.clear();
	 	}
	 	return list;
	}
    /**
     * Opens the preferences activity only when the typed text equals the "Password_Opzioni"
     * preference; the field is cleared in both cases.
     */
    private void launchImpostazioni()
	{
		try
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
			alert.setTitle("Impostazioni");
			alert.setMessage("Inserisci password:");
		
			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			input.setTransformationMethod(new PasswordTransformationMethod());
			// Shows the numeric keypad while PasswordTransformationMethod masks the digits.
			input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			alert.setView(input);
		
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					String value = input.getText().toString();
				
					if(value.equals(PreferenceManager.getDefaultSharedPreferences(context).getString("Password_Opzioni","")))
					{
						Intent impostazioni = new Intent(getApplicationContext(),ManPA_preferences.class);
				 		ManPA_main.this.startActivityForResult(impostazioni, 0);
					}
					else
					{
						Toast.makeText(context,"Password errata",Toast.LENGTH_SHORT).show();
					}
					input.setText("");
				}
			});
		
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					//do nothing
				}
			});
			AlertDialog alert_impostazioni = alert.create();
			alert_impostazioni.show();
		}
		catch(Exception e)
		{
		
		}
	}	
    /**
     * Asks for confirmation, then only broadcasts TRASMETTI_BUFFER; the transmission itself
     * happens in the receiver of that action.
     */
    private void launchTx()
	{  
		try
		{
	        AlertDialog.Builder alert = new AlertDialog.Builder(context);
	        alert.setTitle("Trasmissione");
	        alert.setMessage("Trasmettere i dati al server?");
	        alert.setCancelable(true);
	        alert.setPositiveButton("Conferma",new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog,int id)
		        {
		        	
		   			Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction("it.torrilia.TRASMETTI_BUFFER");
		            context.sendBroadcast(broadcastIntent);
		        }
		
		    }); 
	        alert.setNegativeButton("Annulla",new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog,int id)
		        {
		        dialog.dismiss();
		        }
		
		    }); 
	        AlertDialog alert_conferma = alert.create();
	        alert_conferma.show();
	    }
	    catch(Exception e)
	    {
	

	    }
	}
    private void selezionaMansione()
    {
        try {
            // Downloads the duties off the UI thread; the chooser and progress dialogs are shown
            // through runOnUiThread because this worker cannot touch views.
            new Thread() {

                private ProgressDialog progress;
                ArrayList<Mansione> l_array = new ArrayList<Mansione>();

                AlertDialog alertdialog;

                @Override
                public void run() {

                    try {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress = ProgressDialog.show(context,
                                        "", "Caricamento...");
                            }
                        });
                        final EvoWebService connection = new EvoWebService(context);

                        //scarico le mansioni
                        l_array = connection.MANSIONI_GET();
                        // An empty download only shows a toast; the current duty and event list
                        // stay as they are.
                        if (l_array.size()>0)
                        {
                            ListView v = new ListView(context);
                            v.setAdapter(new MansioniAdapter(context, l_array));

                            AlertDialog.Builder alert = new AlertDialog.Builder(context);

                            alert.setTitle("Seleziona mansione");
                            alert.setView(v);

                            // "Nessuna mansione" resets the duty to 0 and reloads; DownloadEventi
                            // runs on its own thread, so calling it from the click is enough.
                            alert.setPositiveButton("Nessuna mansione", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ID_Mansione=0;
                                    DownloadEventi();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            alertdialog.dismiss();
                                        }
                                    });
                                    dialog.dismiss();
                                }
                            });
                            alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertdialog = alert.create();
                                    alertdialog.show();
                                }
                            });

                            // A tapped duty becomes ID_Mansione before the reload, so
                            // DownloadEventi asks for that duty's events.
                            v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent,View view,int position,long id)
                                {
                                    Mansione man = (Mansione)parent.getItemAtPosition(position);
                                    ID_Mansione = man.ID;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DownloadEventi();
                                            alertdialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                        else
                        {
                            Utils.toastShort(context,mHandler,"Nessuna mansione disponibile");
                        }
                    } catch (Exception e) {

                    } finally {
                        // The progress dialog is cancelled in finally, whether the download
                        // succeeded, was empty or threw.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.cancel();
                            }
                        });
                    }
                }
            }.start();
        }
        catch(Exception e)
        {
        }
    }


    /**
     * Reports need a location because start_rapportino writes a track entry; "Tutti i rapportini"
     * calls this with event 0.
     */
    protected void Rapportino(int evento)
	{
		try
		{
			if(lastKnownLocationFix!=null)
			{

                RapportinoThread ev = new RapportinoThread(evento);
                ev.start();
			}
			else
			{
				Utils.toastShort(context,mHandler,"Segnale GPS assente");
			}
		}
		catch(Exception e)
		{

		}
	}

	private void DownloadEventi()
	{
		// Shows a progress dialog, downloads the events of ID_Mansione, rewrites the local event
		// table, then asks mHandler to rebind the list from the database.
		Thread t = new Thread()
		{
			private ProgressDialog progress;
			
			ArrayList<Eventi> l_array_temp = new ArrayList<Eventi>();  //variabile provvisoria

			@Override
		     public void run() 
			{
		    	 runOnUiThread(new Runnable()
				 {
					@Override
					public void run()
					{
						progress = ProgressDialog.show(context, "","Caricamento eventi...");
					}
				 });
						
				 try
				 {
					 final EvoWebService connection = new EvoWebService(context);

					 //scarico gli eventi della mansione
					 l_array_temp = connection.EVENTI_GET(ID_Mansione);
				     // The stored events are replaced only when the server returns a non-empty
				     // list and the delete succeeds; otherwise the database keeps the old events.
				     if (l_array_temp.size()>0)
				     {
				    	 if( databaseHelper.deleteAllEventiTouch() >-1 )
				    	 {
					    	 //scrivo i nuovi eventi sul db
				    		 for(int i=0;i<l_array_temp.size();i++)
				    		 {
					    		Eventi evento = l_array_temp.get(i);
					    		databaseHelper.inserisciEventiTouch(evento.ID,evento.Descrizione,evento.Colore_shape,evento.ID_evento_associato,evento.Operazione,evento.ID_Rapportino,evento.Tipo);
				    		 }
					     	Utils.toastShort(context,mHandler,"Eventi aggiornati");
				    	 }
				    	 else Utils.toastShort(context,mHandler,"Errore cancellazione eventi");
				     }
				     else Utils.toastShort(context,mHandler,"Eventi NON aggiornati");
					 
				 }
				 catch(Exception e)
				 {
					 Utils.toastShort(context,mHandler,e.toString());
				 }
				 // The rebind runs after failures too, so the list shows whatever the database now
				 // holds.
				 runOnUiThread(new Runnable()
				 {
					@Override
					public void run() 
					{
						if(progress.isShowing())	 progress.cancel();
						
						mHandler.obtainMessage(UPDATE_LIST_EVENTI,0,0).sendToTarget();
					}
				 });
				 
		    }
		  };
		  t.start(); 
	}
    /**
     * Opens a report for the current location: it writes and transmits a linking track entry, then
     * starts RapportiniActivity with the same ID.
     */
    public void start_rapportino(String id_rapportino,String desc_rapp)
    {
        try {

			final SimpleDateFormat[] df = new SimpleDateFormat[1];
			String id_ev_rapp="";

            // inserisco l'evento...
			df[0] = new SimpleDateFormat("yyMMddHHmmss");
			// The ID is characters 6 to 9 of the device ID followed by a twelve-digit yyMMddHHmmss
			// stamp, 16 characters in all; the default "0000000000" starts it with "0000". A
			// device ID shorter than 10 characters throws, and the report does not open.
			id_ev_rapp = PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo","0000000000").substring(6, 10)+df[0].format(System.currentTimeMillis());


			// The entry uses type 24 with the generated ID as its name and is transmitted at once,
			// and the same ID goes to the report activity so the two can be matched.
			tracker(lastKnownLocationFix,24,id_ev_rapp,0,"");

			//chiamo il BroadCast che invierà sul database il nuovo buffer
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("it.torrilia.TRASMETTI_BUFFER");
			context.sendBroadcast(broadcastIntent);

			Intent rapportini = new Intent(context,RapportiniActivity.class);
            rapportini.putExtra("id_rapportino",id_rapportino);
            rapportini.putExtra("desc_rapportino",desc_rapp);
            rapportini.putExtra("id_ev_rapp",id_ev_rapp);

            ManPA_main.this.startActivityForResult(rapportini, 0);
        }
        catch(Exception e)
        {

        }
    }
	/**
	 * Looks up the report templates for one event on a worker thread and opens one directly or
	 * offers a chooser.
	 */
	public class RapportinoThread extends Thread
    {
        ProgressDialog progress;
        AlertDialog.Builder builder;
        Dialog dialog;
        ArrayList<Rapportino> array_rapportini = new ArrayList<Rapportino>();
        String msg = "";
		int event_id;
        public RapportinoThread(int ev_id)
        {
			this.event_id = ev_id;
        }

        @Override
        public void run() {
            try
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progress = ProgressDialog.show(context, "", "Caricamento...");
                    }
                });

                array_rapportini = ws.RAPPORTINI_MODELLO_GET_2(event_id);
                // No template shows an alert, exactly one opens directly, and more than one builds
                // a chooser on the UI thread.
                if(array_rapportini.size()==0)
                {
                    Utils.genericAlert(context, mHandler, "ATTENZIONE", "Nessun rapportino disponibile per l'evento");
                }
                else if(array_rapportini.size()==1)
                {
					start_rapportino(array_rapportini.get(0).ID,array_rapportini.get(0).Descrizione);
                }
                else
                {

					runOnUiThread(new Runnable() {
						@SuppressLint("NewApi")
						@Override
						public void run()
						{
							LayoutInflater factory =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View layout = factory.inflate(R.layout.list_rapportini,(ViewGroup) findViewById(R.id.list_root));


							ListView list = (ListView) layout.findViewById(R.id.listview);
							list.setAdapter(new CustomAdapterRapportini(context, R.layout.list_rapportini_new_item, array_rapportini));

							list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
														final View view, int position, long id) {

									Rapportino rapp = (Rapportino) parent.getItemAtPosition(position);
									//apro il rapportino
									if (rapp.ID.equals("") == false) {
										start_rapportino(rapp.ID,rapp.Descrizione);
										dialog.dismiss();

									}

								}
							});
							builder = new AlertDialog.Builder(context);
							//crea la lista degli elementi al suo interno
							builder.setTitle("Rapportini");
							builder.setNegativeButton("Chiudi",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							builder.setPositiveButton("Tutti i rapportini",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// "Tutti i rapportini" runs the whole lookup again on
											// a new thread with event 0.
											Rapportino(0);
										}
									});
							builder.setView(layout);
							dialog = builder.create();
							dialog.show();
						}
					});



                }
            }
            catch (Exception e)
            {
                msg = e.toString();
            }
            finally
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Runs after every outcome; an exception message saved in msg is shown as
                        // a toast.
                        progress.cancel();
                        if(msg.equals("")==false)
                            Utils.toastShort(context, mHandler, msg);
                    }
                });
            }
        }
    }







    //funzioni per gli help
    protected void getHelpSelect()
    {
        try
        {
            // The item index picks the source: 0 the job list, 1 the town lookup, 2 the reference
            // search, each appending text to the description box.
            String [] elementi = { "Descrizione", "Comune", "Riferimento" };
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle("Descrizione");
            builder.setItems(elementi, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    dialog.dismiss();
                    switch(item)
                    {
                        case 0:
                            getDialogLavorazioni();
                            break;
                        case 1:
                            ricercaComune("");
                            break;
                        case 2:
                            getDialogRiferimenti();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch(Exception e)
        {

        }
    }
    protected void getDialogLavorazioni()
    {
        try{

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            //crea la lista degli elementi al suo interno
            ArrayList<String> nomi = new ArrayList<String>();

            Lavorazione lav;
            Cursor c = databaseHelper.getDescrizioni();
            try
            {
                while (c.moveToNext())
                {
                    // Only the description of each job row is shown; the other columns are read
                    // into Lavorazione but not displayed.
                    lav = new Lavorazione(c.getInt(1),c.getString(2),(c.getInt(3)>0)?true:false,c.getInt(4));
                    nomi.add(lav.Descrizione);
                }
            }
            finally
            {
                c.close();// close the cursor
            }

            final ListView list = new ListView(context);
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            final ArrayAdapter<String> array = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, nomi);
            list.setAdapter(array);

            builder.setView(list);

            builder.setNegativeButton("Annulla",new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int id)
                {
                    dialog.dismiss();
                }

            });

            builder.setPositiveButton("Ok",new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int id)
                {
	        			   	String desc = "";
	        			   	
			    				for(int i=0;i<list.getCount();i++)
			        		{
			    					if(list.isItemChecked(i)==true)
			    					{
			    						// Checked items are joined, each followed by a newline, so
			    						// checking A and C gives "A\nC\n", which is then appended
			    						// to the description.
			    						desc += (String)list.getItemAtPosition(i)+"\n";
			    					}
			        		}
						setDescrizioneLavorazioni(desc);
                }

            });
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch(Exception e)
        {

        }
    }
    /**
     * Returns the descriptions matching filtro. A failure while reading rows keeps the rows read
     * so far, and a failure of the query itself returns null.
     */
    protected ArrayList<String> getRiferimentiDB(String filtro)
    {
        ArrayList<String> array = new ArrayList<String>();
        Lavorazione lav;
        try
        {
            // Selezione limitata delle chiavi
            Cursor c = databaseHelper.getRiferimenti(filtro);
            try
            {
                while (c.moveToNext())
                {
                    lav = new Lavorazione(c.getInt(1),c.getString(2),(c.getInt(3)>0)?true:false,c.getInt(4));
                    array.add(lav.Descrizione);
                }
            }
            catch(Exception e)
            {

            }
            finally
            {
                c.close(); // close the cursor
            }
        }
        catch(Exception e)
        {
            array = null;
        }
        return array;
    }
    protected void getDialogRiferimenti()
    {
        try{
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            //crea la lista degli elementi al suo interno
            LayoutInflater factory =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout=factory.inflate(R.layout.list_riferimenti,(ViewGroup) findViewById(R.id.list_root));
            final ListView list=(ListView) layout.findViewById(R.id.listview);

            final EditText edittext1 = (EditText)layout.findViewById(R.id.editText1);
            edittext1.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try
                    {
                        // Each keystroke queries the database again with the typed text and
                        // replaces the adapter.
                        ArrayList<String> nomi = getRiferimentiDB(s.toString());
                        ArrayAdapter<String> array = null;
                        array = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, nomi);
                        list.setAdapter(array);
                    }
                    catch(Exception e)
                    {

                    }
                }
            });

            ArrayList<String> nomi = getRiferimentiDB("");
            ArrayAdapter<String> array = null;
            array = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, nomi);
            list.setAdapter(array);

            builder.setView(layout);

            builder.setNegativeButton("Annulla",new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int id)
                {
                    dialog.dismiss();
                }

            });
            builder.setTitle("Riferimento");

            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.show();

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        final View view, int position, long id) {

                    // The chosen reference is appended to the description and the dialog closes.
                    String desc_riferimenti = (String)list.getItemAtPosition(position);
                    setDescrizioneLavorazioni(desc_riferimenti);
                    dialog.dismiss();
                }
            });
        }
        catch(Exception e)
        {

        }
    }
    protected void setDescrizioneLavorazioni(String desc)
    {
        try
        {
            // Appends desc on a new line unless the box is empty, so "A" plus "B" gives "A\nB";
            // the cursor is moved to the end.
            EditText et = (EditText)findViewById(R.id.txt_descrizione);
            String value = et.getText().toString();
            if(value.equals("")==false) value += "\n";
            value += desc;
            et.setText(value);
            et.setSelection(et.getText().length());
        }
        catch(Exception e)
        {

        }
    }
    protected void ricercaComune(String string)
    {
        try
        {
            // The lookup runs on a worker thread and returns through runOnUiThread to append the
            // town and close the progress dialog.
            Thread t = new Thread()
            {
                private ProgressDialog progress;

                String ret = "";

                @Override
                public void run()
                {
                    {
                        try
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progress = ProgressDialog.show(context, "","Caricamento...");
                                }
                            });
                            // The platform Geocoder is tried first, and the web service only when
                            // it gives an empty string. Without a location, reading the
                            // coordinates throws, and the catch shows the error as a toast.
                            ret = getComune(lastKnownLocationFix.getLatitude(),lastKnownLocationFix.getLongitude());
                            //gestisco il servizio reverse geocode
                            if(ret.equals(""))
                            {
                                ret = ws.REVERSE_GEOCODE_VALUE(String.valueOf(lastKnownLocationFix.getLatitude()),String.valueOf(lastKnownLocationFix.getLongitude()),2);
                            }
                            runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    setDescrizioneLavorazioni(ret);

                                }
                            });
                        }
                        catch(Exception e)
                        {
                            Utils.toastShort(context, mHandler, e.toString());
                        }
                        finally
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progress.cancel();
                                }
                            });
                        }
                    }
                }
            };
            t.start();
        }
        catch(Exception e)
        {

        }
    }
    protected String getGeocode(double latitude, double longitude)
    {
        // Joins every address line of the first Geocoder result, each followed by a newline; no
        // result or an IOException gives "".
        StringBuilder sb = new StringBuilder();
        try
        {
            Geocoder geocoder = new Geocoder(context, Locale.ITALIAN);
            List<Address> addresses = geocoder.getFromLocation(latitude,longitude, 1);

            if (addresses != null && !addresses.isEmpty())
            {
                if (addresses.get(0) != null)
                {
                    Address address = addresses.get(0);
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                    {
                        sb.append(address.getAddressLine(i)).append("\n");
                    }
                }
            }
        }
        catch (IOException ioException)
        {

        }
        return sb.toString();
    }
    protected String getComune(double latitude, double longitude)
    {
        // Gives the locality of the first Geocoder result plus a newline; an IOException is shown
        // as a toast and "" is returned.
        StringBuilder sb = new StringBuilder();
        try
        {
            Geocoder geocoder = new Geocoder(context, Locale.ITALIAN);
            List<Address> addresses = geocoder.getFromLocation(latitude,longitude, 1);

            if (addresses != null && !addresses.isEmpty())
            {
                if (addresses.get(0) != null)
                {
                    Address address = addresses.get(0);
                    String comune = address.getLocality();
                    sb.append(comune + "\n");
                }
            }
        }
        catch (IOException ioException)
        {
            Utils.toastShort(context,mHandler,ioException.toString());
        }
        return sb.toString();
    }







	//GESTIONE DEL THREAD
    @SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler()
	  {
		  // The handler is created with the no-argument constructor while the activity is being
		  // constructed, so it runs on the main thread. Worker threads send toasts, form resets
		  // and list updates through it.
		  public void handleMessage(Message msg)
		  {
			  try
			    {
				    switch(msg.what)
				    { 
				    	// Codes 1 and 2 show msg.obj as a short or long toast; codes 3 and 4 ask
				    	// for tracking to start or stop.
				    	case 1: 
				    		Toast.makeText(getApplicationContext(),msg.obj.toString(),  Toast.LENGTH_SHORT).show();  
		 					break;
		 					
		 					case 2:
		 				   		  Toast.makeText(getApplicationContext(),msg.obj.toString(),  Toast.LENGTH_LONG).show();  
			 					  break;
			 					  
				   		case 3:
		    					Utils.Tracking(context,true);
					 		    break;
					 		    
				   		case 4:
		    					Utils.Tracking(context,false);
					 		    break;
					 		    
					 		    
				   		//evento inviato: ripristino la maschera
				   		case 18:
				   			
				   			//pulisco la descrizione
				   			SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(context);
				   			// The description is cleared unless the keep flag set by the toggle
				   			// button is on.
				   			boolean mantieni_descrizione =  pref.getBoolean("manpa_mantieni_descrizione", false);
				   			if(!mantieni_descrizione)
				   			{
				   				((EditText)findViewById(R.id.txt_descrizione)).setText("");
				   			}
				   			
				   			ImageButton btn_foto = (ImageButton)findViewById(R.id.btn_A);
				   			btn_foto.setImageResource(R.drawable.photo_add);
				   			btn_foto.setOnClickListener(new View.OnClickListener() 
					   	 	{
					       		       public void onClick(View v)
					   	               {
					   	                Foto(FOTO_EV);
					   	               }
					   	 	});
				   			g_foto_name = "";
				   			g_foto_byte = null;
				   			
				   			 // Redraws the rows so that the highlight follows the last_event just
				   			 // sent.
				   			 CustomAdapterEventi arr =(CustomAdapterEventi) list.getAdapter();
				   			 arr.notifyDataSetChanged();
				   		break;
				   		
				   	case UPDATE_LIST_EVENTI:
				   		
				   		BindListView(getEventi());
			   			break;
			   		
			   		case CHECK_EVENTO_ASSOCIATO:
			   			//se è attiva la visualizzazione dei parametri gli vado a settare l'evento
			   			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manpa_wizard", false) == true)
					    {
			   			 	// Only with "manpa_wizard" on. When the sent event has an associated
			   			 	// event, the screen enters the semi-path and shows only the associated
			   			 	// events. When the sent event has none, the full list comes back.
			   			 	if(last_event_item.ID_evento_associato>0)
				 			{
			 					// The tracking state is remembered only on the first entry into
			 					// the semi-path. If tracking was off, it is started now and
			 					// stopped again when the semi-path ends; if it was already on, it
			 					// is left running.
			 					if(!semipercorso_attivo) tracking_attivo = tracking;
                                semipercorso_attivo= true;
			 					if(tracking_attivo==false)
					    		{
                                    Utils.Tracking(context,true);
					    		}
					    		//carico nella list view la l_array dell'evento associato
					    		BindListView(getEventoAssociato(last_event_item.ID_evento_associato));
					    		abilitaAzioniSequenziali(true);
				 			}
				 			 else
				 			 {
				 				if(semipercorso_attivo)
					 			{
					 				if(tracking_attivo==false)
							   		 {
								    		Utils.Tracking(context,false);
								     }
						    		BindListView(getEventi());
						    		abilitaAzioniSequenziali(false);
						    		semipercorso_attivo = false;
					 			}
					    		else
					    		{
					    			abilitaAzioniSequenziali(true);
					    		}
				 			 }
					    }
				   		break;
				   	
				   	case CHECK_RAPPORTINO_PREDEFINITO:
				   	{
				   		//CHECK PER VERIFICARE SE CI SONO RAPPORTINI PREDEFINITI
				   		if (last_event_item.ID_Rapportino>0)
			            {
					 			start_rapportino(String.valueOf(last_event_item.ID_Rapportino),"Rapportino");
				   		}
				   		break;
				   	}
                    default:break;
			    
				    }
			    	
			    }
			    catch(Exception e)
			    {
			    	
			    }
	          
		  }
	  };


    private final EvoUtils evo;
	/**
	 * The photo attached to the next event: the name and JPEG bytes set by the FOTO_EV result and
	 * cleared by message 18 or by "Annulla foto".
	 */
	String g_foto_name = "";
	byte[] g_foto_byte = null;
	ListView list;
	LocationActionBar locationActionBar;
	/**
	 * tracking_attivo holds the tracking state saved when the semi-path began; semipercorso_attivo
	 * tells the handler whether the associated-event list is currently shown.
	 */
	boolean tracking_attivo = false;
	boolean semipercorso_attivo = false;
	/**
	 * Heading from the last photo result; tracker writes it into every track entry.
	 */
	int g_azimuth_foto = 0;

    
	//AGGIORNAMENTO LE LAVORAZIONI
	private void aggiornaLavorazioni()
	{
		try
		{
			// Downloads the job list through LAVORAZIONI_GET and rewrites the local table on a
			// worker thread, with a progress dialog shown and closed through runOnUiThread.
			Thread t = new Thread()
			{

				private ProgressDialog progress;
				//array di lavorazioni nel datamodel
				ArrayList<Lavorazione> array_lavorazioni;
				//buffer aggiornamento sul DB
				Hashtable hash_lavorazioni;

				@Override
			     public void run() 
				{
			    	 
			    	 runOnUiThread(new Runnable()
					 {

						public void run() 
						{
							progress = ProgressDialog.show(context, "","Caricamento lavorazioni...");
						}
					 });
					 try
					 {
						 final EvoWebService connection = new EvoWebService(context);
						 
						 //scarico le lavorazioni
						 hash_lavorazioni = connection.LAVORAZIONI_GET();
						 
						 // The list is read from the "Lavorazioni" key of the returned table;
						 // without that key array_lavorazioni stays null and "Nessuna lavorazione
						 // disponibile" is shown.
						 if(hash_lavorazioni.containsKey("Lavorazioni"))
						 {
							 array_lavorazioni = (ArrayList<Lavorazione>) hash_lavorazioni.get("Lavorazioni");
						 }

					     if (array_lavorazioni != null && array_lavorazioni.size()>0)
					     {
							 // Rows are replaced only after a successful delete; a failed delete
							 // leaves the old jobs in place.
							 if(databaseHelper.deleteAllLavorazioni()> -1)
							 {
								 for(int i = 0;i<array_lavorazioni.size();i++)
								 {
									Lavorazione l = array_lavorazioni.get(i);
									databaseHelper.inserisciLavorazione(l.ID, l.Descrizione, l.Check_Default,l.Tipo);
								 }
								 Utils.toastShort(context,mHandler,"Lavorazioni aggiornate");
							 }
							 else Utils.toastShort(context,mHandler,"Errore nell'aggiornamento delle lavorazioni");
					     }
					     else Utils.toastShort(context,mHandler,"Nessuna lavorazione disponibile");
						 
					 }
					 catch(Exception e)
					 {
						 Utils.toastShort(context,mHandler,e.toString());
					 }
					 finally
					 {
						 runOnUiThread(new Runnable() 
						 {
							@Override
							public void run() 
							{
								progress.cancel();
							}
						 });
					 }
			    }
			 };
			 t.start();
		}
		catch(Exception e)
		{
			
		}

	}

	//FUNZIONE PER L'INSERIMENTO DEL WS GENERICO
    public boolean save_generic_WS(String jwsURL)
    {
        // Stores the given URL as a generic web service record; the result is whatever
        // inserisciGenericWs returns.
        return  databaseHelper.inserisciGenericWs(jwsURL);
    }
}
