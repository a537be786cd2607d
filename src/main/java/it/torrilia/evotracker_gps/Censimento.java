/*
 * Records census events tied to the current GPS fix. A broadcast receiver keeps the latest fix and
 * the seconds without signal, and these drive the status labels. Event types are loaded from the
 * local database into a list, and are refreshed from a web service on start and from the menu.
 * Tapping a type checks the quantity and address fields, then starts a countdown thread. If the
 * user does not cancel, it saves the record and any captured photo through Utils, then sends
 * message 18 to clear the form. The fix, the signal time and the photo fields are shared with the
 * background threads and are read when the save happens, not when the type is tapped.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.Eventi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen for recording a census event at the current GPS position. Fixes arrive by the
 * "it.torrilia.GPS" broadcast, event types come from the local database, and each save goes
 * through a cancellable countdown.
 */
public class Censimento extends Activity {
	
	
	/**
	 * Set to the activity in onCreate; used for dialogs, toasts, preferences and database access
	 * from every thread in this class.
	 */
	private Context context;
	
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched again in onOptionsItemSelected.
	 */
	private static final int MENU_TX 		= 0;
	private static final int MENU_UP 		= 1;
	
	public  DatabaseHelper databaseHelper;
	/**
	 * Null until the first GPS broadcast arrives. While it is null, saving and address lookup are
	 * refused. It is replaced on the main thread and read by the countdown and geocoder threads.
	 */
	private Location lastKnownLocationFix;
	/**
	 * Taken from the broadcast extra, defaulting to 0. It is stored with each saved record and
	 * switches the status label once it passes 30.
	 */
	private int time_invalid = 0; // secondi trascorsi dalla perdita del segnale GPS
	
	//VARIABILI
	String g_foto_name = "";
	/**
	 * Photo bytes from the camera result. Null means no photo: the countdown text then says "SENZA
	 * FOTO" and no photo file is written.
	 */
	byte[] g_foto_byte = null;
	
	/**
	 * Runs on the main looper, so posted runnables may touch views. It is also passed to the Utils
	 * toast helpers. Message 18 is sent by the countdown thread after a successful save.
	 */
	public Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 18: svuota i campi dopo il salvataggio del censimento
			if(msg.what == 18)
			{
				((EditText)findViewById(R.id.txt_quantita)).setText("1");
				((EditText)findViewById(R.id.txt_note)).setText("");
				// Clears the photo so the next record does not reuse it.
				resetFoto();
			}
		}
	};
	//-----------------------------------------------------------------------------------------------------------------------------------
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		context       = this;
		// Obtained before any list load, because getEventi and DownloadEventi both use it.
		databaseHelper= DatabaseHelper.getInstance(Censimento.this);
		
		// Tema
		this.setTheme(Global.THEME);
		
		// Inflated after setTheme, so the chosen theme applies to these views.
		setContentView(R.layout.censimento_eventi);
		
		//PULSANTE FOTO
		ImageButton btn_foto = (ImageButton)findViewById(R.id.btn_foto);
		// A short tap opens the camera activity, and a long tap discards the current photo.
		btn_foto.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {scattaFoto();}});
		btn_foto.setOnLongClickListener(new ImageButton.OnLongClickListener() {
    	    @Override
    	    public boolean onLongClick(View v) {
    	    	resetFoto();
    	    	Utils.toastShort(context, handler, "Foto cancellata");
    	    	// Returning true consumes the long press, so the click listener does not also open
    	    	// the camera.
    	    	return true;
			}});
		
		//INDIRIZZO
		ImageButton btn_indirizzo    = (ImageButton)findViewById(R.id.btn_indirizzo);
		btn_indirizzo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {calcolaIndirizzo();}});
		
		//QUANTITA
		EditText txt_quantita    = (EditText)findViewById(R.id.txt_quantita);
		// Marks any quantity other than exactly "1" in dark red, so a non-default amount stands
		// out. For example, "1" is black while "2" or "01" is red.
		txt_quantita.addTextChangedListener(new TextWatcher() {
			  public void afterTextChanged(Editable s) {
				  if(s.toString().equals("1"))
					  ((EditText)findViewById(R.id.txt_quantita)).setTextColor(getResources().getColor(android.R.color.black));
				  else
					  ((EditText)findViewById(R.id.txt_quantita)).setTextColor(getResources().getColor(R.color.rosso_scuro));
		    }
			  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			  public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		
		//BROADCAST RECEIVER usato per ricevere le informazioni del GPS
		registerReceiver(broadcastReceiver, new IntentFilter("it.torrilia.GPS")); 
		
		//EVENTI
		updateListaEventi(getEventi());
		
		//Effettua il download degli eventi
		DownloadEventi(true);
	}

	//-----------------------------------------------------------------------------------------------------------------------------------
	public void onResume() 
	{
		super.onResume();
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
	public void onDestroy() 
	{
		super.onDestroy();
		// Pairs with the registration in onCreate. The receiver lives for the whole life of the
		// activity.
		unregisterReceiver(broadcastReceiver);
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
	public void onBackPressed() 
	{
		// Back never closes the screen directly. Only the "Esci" button of this confirmation calls
		// finish.
		handler.post(new Runnable(){@Override
			public void run() {
				AlertDialog.Builder ad_conferma = new AlertDialog.Builder(context);
				ad_conferma.setTitle("Attenzione");
				ad_conferma.setMessage("Uscire dal modulo?");
				ad_conferma.setCancelable(true);
				ad_conferma.setPositiveButton("Esci", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
					finish();dialog.dismiss();
				}	   	});	          	
				ad_conferma.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {dialog.dismiss();    
				}});  	 	 				
				AlertDialog resultDialog = ad_conferma.create();
				resultDialog.show(); 				 
			}});
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {	
    	menu.add(0, MENU_TX, 0, "Trasmetti dati");
    	menu.add(0, MENU_UP, 1, "Aggiorna tipologie");
    	
    	return true;
    }
  //-----------------------------------------------------------------------------------------------------------------------------------
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		switch(item.getItemId())
		{
		// Returning true marks the item as handled. Ids other than the two added ones fall through
		// to super.
		case MENU_TX: Utils.trasmettiDati(context, handler); return true;
		case MENU_UP: DownloadEventi(true); return true;
		}
		
		return super.onOptionsItemSelected(item);
    }

  //-----------------------------------------------------------------------------------------------------------------------------------
    /**
     * Solo in caso di foto legge il risultato della camera e visualizza l'immagine
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 10 matches the one used in scattaFoto. Other results and cancelled captures
		// leave the photo unchanged.
		if(requestCode == 10)//api camera
		{
			if(resultCode == RESULT_OK)
			{	
				try
				{
					// The name joins the "id_dispositivo" preference (default "0000000000"), an
					// underscore and the camera's "image" extra. For example, device "ABC" and
					// image "123" give "ABC_123.jpg".
					g_foto_name =  PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "0000000000")  + "_" + 
									intent.getStringExtra ("image") + ".jpg";
					g_foto_byte =  intent.getByteArrayExtra  ("data");
 
					// Shows a preview on the photo button. A decode or missing-extra error is
					// reported through Utils.gestioneEccezioni.
					setFotoBtn(BitmapFactory.decodeByteArray(g_foto_byte, 0, g_foto_byte.length));
				}
				catch(Exception e)
				{
					Utils.gestioneEccezioni(context, e);
				}
			}
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
	/**
	 * ANNULLO LA FOTO
	 */
    private void resetFoto()
	{
    	// Both fields go back to null, not to the initial empty name, and the button returns to
    	// its default icon.
    	g_foto_name  = null;
	    g_foto_byte  = null;
		setFotoBtn(null);
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Imposto la photo nel bottone
	 * @param bmp immagine da mostrare, null per l'icona predefinita
	 */
	private void setFotoBtn(Bitmap bmp)
	{
		ImageButton btn = null;
		try
		{
			btn = (ImageButton) Censimento.this.findViewById(R.id.btn_foto);
			// A null bitmap restores the drawable photo icon instead of leaving the old preview.
			if(bmp != null)
			btn.setImageBitmap(bmp);
			else
			btn.setImageResource(R.drawable.photo);
		}
		catch(Exception e)
		{
			Utils.gestioneEccezioni(context, e);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Aggiorna la INTERFACCIA
	 */
    protected void updateLocation() 
	{
		// Posted to the handler, so it may be called from any thread. It does nothing until a fix
		// exists.
		handler.post(new Runnable(){public void run()
			{	
			if(lastKnownLocationFix != null)
				{
			 		TextView txt_gps_info 	   = (TextView)Censimento.this.findViewById(R.id.txt_gps);
			 		TextView txt_gps_precisione= (TextView)Censimento.this.findViewById(R.id.txt_prec);

			 		// The threshold is strict: 30 seconds still shows "agganciato", while 31 shows
			 		// the loss message in dark violet. In that case the precision text keeps its
			 		// previous colour.
			 		if(time_invalid > 30) // segnale GPS perso da più di 30 secondi
			 		{
			 			txt_gps_info.setText("Segnale GPS perso da " + time_invalid + " secondi");
			 			txt_gps_info.setTextColor(getResources().getColor(R.color.viola_scuro));
			 		}
			 		else
			 		{
			 			txt_gps_info.setText("Segnale GPS agganciato");
				 		// Accuracy above 16 m turns both labels orange, while 16.0 m or better is
				 		// dark green.
				 		if(lastKnownLocationFix.getAccuracy() > 16) // maggiore di 16 metri
						{
				 			txt_gps_info.setTextColor(getResources().getColor(R.color.arancione));
				 			txt_gps_precisione.setTextColor(getResources().getColor(R.color.arancione));
						}
				 		else
				 		{
				 			txt_gps_info.setTextColor(getResources().getColor(R.color.verde_scuro));
				 			txt_gps_precisione.setTextColor(getResources().getColor(R.color.verde_scuro));
				 		}
			 		}
	 		
			 		// The cast truncates, so an accuracy of 12.9 m shows "prec: 12m". It is
			 		// updated even while the signal is reported lost.
			 		txt_gps_precisione.setText("prec: " + (int)lastKnownLocationFix.getAccuracy()+ "m");
				}
			}});
	}
    //-----------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Receiver dei dati dal GPS
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
    {public void onReceive(Context context, Intent intent) 
    	{
    	try
    		{    		
    		// The filter already limits actions to this one. The check is case-insensitive, and
    		// any failure is only reported.
    		if(intent.getAction().equalsIgnoreCase("it.torrilia.GPS"))
    			{  
    			// Each broadcast overwrites the fix. A missing extra makes it null, which disables
    			// saving until a later fix arrives.
    			lastKnownLocationFix = intent.getParcelableExtra("locationFix");	
    			time_invalid = intent.getIntExtra("time_invalid",0); // secondi senza segnale GPS
    			updateLocation();	 
    			}
			}
    	catch(Exception ex)
	    	{
	    	Utils.gestioneEccezioni(context, ex);
	    	}
    	}};
    
	//-----------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * DOWNLOAD DI TUTTI I TIPI DI EVENTI
	 */
	private void DownloadEventi(final boolean isVisibile)
	{	
		// Without a network only a toast is shown. The list keeps the local rows already loaded in
		// onCreate.
		if(Utils.checkNetwork(context))				
		{  		
		 	new Thread()
		 	{
		 		ArrayList<Eventi> l_array_temp = new ArrayList<Eventi>();
		 		// Created on the UI thread and read in the finally block. It stays null when
		 		// isVisibile is false.
		 		ProgressDialog progress = null;
		 		final boolean isVisibile_final = isVisibile;
		 		
			    public void run() 
			    	{
			        try 
				        { 
				        // Both callers pass true, so the progress dialog is currently always
				        // requested.
				        if(isVisibile_final)
				        {	
					        Censimento.this.runOnUiThread(new Runnable() {
					       	public void run() {			       		
					    	progress =  ProgressDialog.show(context,"","Aggiornamento tipologie...");				    	
					       	}});			         
				        }	
							                  
		        		 // CONNESSIONE WEBSERVICE
		   				EvoWebService service_eventi = new EvoWebService(context);
		   				l_array_temp = service_eventi.EVENTI_GET(0);  
		   				
		   				// An empty server answer leaves the stored types untouched. The table is
		   				// replaced only when at least one type arrives.
		   				if(l_array_temp.size() > 0)
		   				{
			   				// Inserts run only after the delete reports a value above -1.
			   				// Otherwise the old rows stay in place and an error toast is shown.
			   				if(databaseHelper.deleteAllEventiTouch() > -1)
			   				{
			   					for(int i=0;i<l_array_temp.size();i++)
					   			{    					
			   						Eventi l_evento = l_array_temp.get(i);					   						
			   						// Copies every field of each downloaded type into the
			   						// database, in the order of the insert method's parameters.
			   						databaseHelper.inserisciEventiTouch(
			   							l_evento.ID, l_evento.Descrizione, 
			   				            l_evento.Colore_shape,l_evento.ID_evento_associato,l_evento.Operazione,l_evento.ID_Rapportino, l_evento.Tipo);							   			    
			   					}	  
			   					Utils.toastShort(context, handler, "Tipologie aggiornate");
			   				}
			   				else
			   					Utils.toastShort(context, handler, "Errore cancellazione tipologie");
		   				}
		   				else
		   					Utils.toastShort(context, handler, "Non è presente nessuna tipologia");
				      }
			        catch(Exception e)
			        {
			        Utils.gestioneEccezioni(context,e);   
			        }
			        finally
			        {
				        // chiude il progress e aggiorna la lista
				        runOnUiThread(new Runnable(){
							@Override
							public void run() 
					        {  
								// Runs on the UI thread whatever the outcome. It closes the dialog
								// if one was shown and reloads the list from the database.
								if(progress != null)progress.cancel();
								updateListaEventi(getEventi());
					        }});
			        }
	                }
		 		}.start();
			}
    	else
	    	{
	    	Utils.toastShort(context, handler, "Eventi NON aggiornati.\r\nConnessione internet assente.");
	    	}	
	}
	
	 //-------------------------------------------------------------------------------------------------------------------------
	/**
	 * Restituisce TUTTI gli eventi
	 */
	private ArrayList<Eventi> getEventi()
    {
    Cursor l_cursor;
    ArrayList<Eventi> result = new ArrayList<Eventi>();
    try
    	{
		// Cursor columns 1 to 7 feed the Eventi constructor in order, and column 0 is never read.
		l_cursor = databaseHelper.getEventiCensimento();
        try
	    	{        	
		    while (l_cursor.moveToNext()) 
		    	{	    	
		    	result.add(new Eventi(l_cursor.getInt(1),l_cursor.getString(2), l_cursor.getString(3), l_cursor.getInt(4),l_cursor.getInt(5),l_cursor.getInt(6),l_cursor.getString(7)));
		    	}	    
	    	}
		finally 
			{
	    	// Closed in finally, so the cursor is released even if reading a row throws.
	    	l_cursor.close();
			}
    	}
    catch(Exception e)
	    { 
    	// Any failure, including a failed query, discards partial rows, so the list shows nothing
    	// rather than a partial set.
    	result.clear();
	    }
    	
	return result;
    }
    //-----------------------------------------------------------------------------------------------------------------------------------
    private void updateListaEventi(final ArrayList<Eventi> barcodes)    
	{
		// Posted to the handler so the download thread can call it. Each call builds a new adapter
		// and attaches a new click listener.
		handler.post(new Runnable(){	
			public void run() 
				{
				try
			 		{
				 	ListView lv = (ListView)Censimento.this.findViewById(R.id.listView1);
					CustomAdapterEventi adapter = new CustomAdapterEventi(context,R.layout.list_eventi_censimento_item, barcodes);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(
				    new AdapterView.OnItemClickListener() 
				    	{
				    	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					    	{	
				    		// No record can be started without a fix. This does not check
				    		// time_invalid, so a stale fix is still accepted.
				    		if(lastKnownLocationFix!= null)
					    		{
					    		Eventi l_evento = (Eventi)parent.getItemAtPosition(position);
					    		
						    	String qta = ((EditText)findViewById(R.id.txt_quantita)).getText().toString();
						    	// Quantity defaults to 1 whenever Utils.isInteger rejects the
						    	// text.
						    	int l_qta = 1;
						    	if(Utils.isInteger(qta))
						    	{
						    		l_qta = Integer.parseInt(qta);
						    	}
						    	
						    	String indirizzo = ((EditText)findViewById(R.id.txt_indirizzo)).getText().toString();
						    	// Checks run in order street, number, town, postcode, province.
						    	// The first empty field stops with its own toast. The note is
						    	// optional.
						    	if(indirizzo.equals(""))
						    	{
						    		Utils.toastShort(context, handler, "Campo VIA vuoto");
						    		return;
						    	}
						    	
						    	String civico = ((EditText)findViewById(R.id.txt_civico)).getText().toString();
						    	if(civico.equals(""))
						    	{
						    		Utils.toastShort(context, handler, "Campo CIVICO vuoto");
						    		return;
						    	}
						    	
						    	String comune = ((EditText)findViewById(R.id.txt_comune)).getText().toString();
						    	if(comune.equals(""))
						    	{
						    		Utils.toastShort(context, handler, "Campo COMUNE vuoto");
						    		return;
						    	}
						    	
						    	String cap = ((EditText)findViewById(R.id.txt_cap)).getText().toString();
						    	if(cap.equals(""))
						    	{
						    		Utils.toastShort(context, handler, "Campo CAP vuoto");
						    		return;
						    	}

						    	String provincia = ((EditText)findViewById(R.id.txt_provincia)).getText().toString();
						    	if(provincia.equals(""))
						    	{
						    		Utils.toastShort(context, handler, "Campo PROVINCIA vuoto");
						    		return;
						    	}
						    	
						    	String note = ((EditText)findViewById(R.id.txt_note)).getText().toString();
						    	
						    	// Form values are captured now. The fix, the signal time and the
						    	// photo are read by the thread only when the countdown ends.
						    	startCountDown(l_evento,l_qta,indirizzo,civico,comune,cap,provincia, note);
					    		}
					    	else
					    		{
					    		Utils.toastShort(context, handler, "Segnale GPS assente");
					    		}
					    	}
				    	});
			 		}
			 	catch(Exception e)
				 	{
					Utils.gestioneEccezioni(context,e);	
				 	}
				}});
		}
    //---------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * CUSTOM ADAPTER PER LA LISTA
     */
    public class CustomAdapterEventi extends ArrayAdapter<Eventi> 
	{
			/**
			 * A private copy of the list that getView reads by position, separate from the list
			 * handed to the ArrayAdapter parent.
			 */
			ArrayList<Eventi> l_array;
			int textViewResourceId;
			Context context;
	   
			public CustomAdapterEventi(Context context, int textViewResourceId, ArrayList<Eventi> l_arr)
				{
					super(context,textViewResourceId,l_arr);
					l_array = new ArrayList<Eventi>(l_arr);
					this.textViewResourceId=textViewResourceId;
					this.context=context;
				}
	    

			/**
			 * rigenero l'item visualizzato nel listview
			 */
			@Override
			public View getView(int position, View convertView, final ViewGroup parent) 
			{
				View rowView = convertView;
				try
				{
					if(rowView==null)
					{
					// Inflates only when no recycled row is offered, so scrolling reuses existing
					// views.
					LayoutInflater inflater = getLayoutInflater();
					rowView = inflater.inflate(this.textViewResourceId, parent,false);
					}
	
					Eventi l_Eventi = l_array.get(position);
					
					TextView txt_descrizione = (TextView)rowView.findViewById(R.id.txt_descrizione);
					txt_descrizione.setText(l_Eventi.Descrizione);
					
					TextView txt_tipo = (TextView)rowView.findViewById(R.id.txt_tipo);
					txt_tipo.setText(l_Eventi.Tipo);
	
					LinearLayout ll_colore = (LinearLayout)rowView.findViewById(R.id.ll_color);
					// The colour is stored without "#": "FF0000" becomes "#FF0000", and an empty
					// value gives white. An unparsable value throws and is reported through Utils.
					if(!l_Eventi.Colore_shape.equals(""))
					{
						ll_colore.setBackgroundColor(Color.parseColor("#" + l_Eventi.Colore_shape));
					}
					else
					{
						ll_colore.setBackgroundColor(Color.WHITE);
					}
				}
				catch(Exception e)
				{
					Utils.gestioneEccezioni(context,e);
				}
				// The row is returned even after an error, possibly only partly filled.
				return rowView;
			}
	     }	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Conto alla rovescia per l'annullamento dell'invio del record
	 */
	private void startCountDown(final Eventi evento,final int qta, final String via,final String civico,final String comune,final String cap,final String provincia,final String note)
	{
		new Thread("countdown"){ 
		
			// Seconds before saving come from the "censimento_annulla_invio" preference, default
			// "0". With 0 the loop is skipped and the save happens at once.
			final AtomicInteger l_cont_secondi = new AtomicInteger(Integer.parseInt(Utils.getStringPreference(context, "censimento_annulla_invio", "0")));
			ProgressDialog progress;
			String l_str = "";
			String indirizzo = "";
			
	    public void run() 
	        { 	 
	    	// COSTRUISCE L'INDIRIZZO DA PASSARE    	
	 		indirizzo = via + " " + civico + ", " +cap + " " +comune + ", " + provincia;
	 		
	    	// Builds the dialog text from the description, the space-formatted address, the
	    	// quantity and whether a photo is attached.
	    	l_str = evento.Descrizione;
	    	l_str += "\r\n\r\n" + indirizzo;			
	    	l_str += "\r\n\r\nQ.TA " + qta;
			
	    	l_str += "\r\n\r\n";
			if(g_foto_byte == null)
				l_str += "SENZA FOTO";
			else
				l_str += "CON FOTO";

			// Runnables queued with runOnUiThread run in order, so the dialog exists before the
			// later countdown and dismiss runnables read progress.
			runOnUiThread(new Runnable(){
			    @Override
			    public void run()
			    {
					progress = new ProgressDialog(context);
					progress.setTitle("CENSIMENTO");
					progress.setMessage(l_str);
					progress.setButton(DialogInterface.BUTTON_POSITIVE,"ANNULLA", new DialogInterface.OnClickListener() 
					    {
					    public void onClick(DialogInterface dialog, int which) 
							{
							dialog.dismiss();
							// Cancelling sets the counter to -1. If this happens during the sleep,
							// the decrement that follows makes it -2. Either value ends the loop
							// and fails the equals-zero test, so nothing is saved.
							l_cont_secondi.set(-1);
							}});						 	 				
					progress.show();
			    }
	    	});
	        //conto alla rovescia
	        while(l_cont_secondi.get() > 0)
	            {
	        	try
	        	{
	        	runOnUiThread(new Runnable(){
				    @Override
				    public void run()
				    {
						// After ANNULLA the dialog is already dismissed, so the message is only
						// updated while it is still showing.
						if(progress.isShowing())	
						progress.setMessage(l_str + "\r\n\r\nINVIO TRA " + l_cont_secondi + " SECONDI...");        		
				    }
		    	});	  
					// Interruptions are swallowed, so a tick may be shorter than a second but the
					// count still goes down.
					Thread.sleep(1000);
	        	}  
	        	catch(InterruptedException ex) 
	                {}           
	        	
	           // With 3 seconds the dialog shows 3, 2, 1 across three sleeps, and then the counter
	           // reaches 0. Only exactly 0 leads to the save.
	           l_cont_secondi.decrementAndGet();
	            }
	        //SE SONO ARRIVATO IN FONDO SALVO IL CENSIMENTO
	        if(l_cont_secondi.get() == 0)
	            {
	        	runOnUiThread(new Runnable(){
				    @Override
				    public void run()
				    {
				    if(progress.isShowing())	
				    	progress.dismiss();
				    }
		    	});	        		
	        	
	        	//FINALMENTE SALVO
				// COSTRUISCE L'INDIRIZZO DA PASSARE    	
			 		indirizzo = via + "," + civico + "," +cap + "," +comune + "," + provincia;
			 		// The stored address is comma-separated, unlike the displayed one. For
			 		// example, street "Via Roma", number "5" and postcode "00100" start as "Via
			 		// Roma,5,00100,...". The current fix and photo name are used as they are at
			 		// this moment.
			 		Utils.saveTrackerCensimento(context, lastKnownLocationFix, evento.ID, time_invalid, g_foto_name,qta,indirizzo,note);

		        	// The photo file is written only when bytes exist, under the same name passed
		        	// with the record.
		        	if(g_foto_byte!= null)
		        		Utils.savePhoto(context,g_foto_byte,g_foto_name);
		        	
		        	// The toast is followed by message 18, which clears the quantity, the note and
		        	// the photo on the main thread.
		        	Utils.toastShort(context, handler, "Censimento salvato");
		        	// 18: richiede lo svuotamento dei campi
		        	handler.obtainMessage(18, 0, 0).sendToTarget();
		    }	            
	        else
	            {Utils.toastShort(context, handler, "Salvataggio annullato");}
	    }
	}.start();
	}
	//-----------------------------------------------------------------------------------------------------------------------------------
	/**
	 * calcola l'indirizzo tramite GEOCODER
	 */
	
	protected void calcolaIndirizzo()
	{
		// Geocoder.getFromLocation is a blocking call, so the lookup runs on its own thread while
		// a dialog is shown.
		new Thread(){ 
		ProgressDialog progress;
		List<Address>  addresses = null;
		final Geocoder geocoder = new Geocoder(context, Locale.ITALIAN);
	    public void run() 
	        { 	
			runOnUiThread(new Runnable(){
		    @Override
		    public void run()
		    {
	    		progress = new ProgressDialog(context);
				// The dialog is not cancellable. It stays until the final runnable closes it.
				progress.setCancelable(false);
	    		progress.setMessage("Calcolo indirizzo...");
	    		progress.show();	
		    }
    		});
			
	    	
	    	//calcolo indirizzo
	        try
	            {
	        	if(lastKnownLocationFix != null)
	            	{	
	        		// Asks for at most one result and uses only the first address.
	        		addresses = geocoder.getFromLocation(lastKnownLocationFix.getLatitude(),	lastKnownLocationFix.getLongitude(), 1);
	        		if(addresses != null && !addresses.isEmpty())
	        			{          		  
	        			if (addresses.get(0) != null) 
		        			{  	              	    	  
		        			final Address address = addresses.get(0);
		        			// Fields are filled on the main thread. The feature name goes into the
		        			// house number field and the sub-admin area into the province.
		        			handler.post(new Runnable(){@Override public void run() {	
		        				((EditText)findViewById(R.id.txt_indirizzo)).setText(address.getThoroughfare());
		          	        	((EditText)findViewById(R.id.txt_civico)).setText(address.getFeatureName());
		          	        	((EditText)findViewById(R.id.txt_comune)).setText(address.getLocality());
		          	        	((EditText)findViewById(R.id.txt_cap)).setText(address.getPostalCode());
		          	        	((EditText)findViewById(R.id.txt_provincia)).setText(address.getSubAdminArea());		        			
		        			}});
		        			}
		        		}
	        		else
	        			{Utils.toastShort(context, handler, "Indirizzo non trovato");}
	            	}
	        	else
	            	{Utils.toastShort(context, handler, "Segnale GPS non presente");}
	            }
	        catch(Exception ex)
		        {Utils.gestioneEccezioni(context, ex);}
	        
        	// Reached on every path, including no fix, no result and exceptions, so the dialog is
        	// always closed. Queue order guarantees that progress was already created.
        	runOnUiThread(new Runnable(){
			    @Override
			    public void run()
			    {
			    progress.cancel();  
			    }
	    	});		    
	    }
		}.start();	
	
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 
	 * START ACTIVITY PER LA CAMERA
	 * 
	 */
	protected void scattaFoto()
	{
		//SCATTA LA FOTO ANDROID
		 Intent cameraIntent = new Intent(context,AT_Camera.class);
		 // Request code 10 is the one onActivityResult checks before reading the photo.
		 startActivityForResult(cameraIntent, 10);				
	}
	
	
}
