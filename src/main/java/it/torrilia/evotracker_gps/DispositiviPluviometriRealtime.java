/*
 * Shows a rain gauge's accumulated reading for a chosen period, fetched from a web service.
 * onCreate reads the device, event and description extras and wires two buttons that open
 * DispositiviPluviometri in mode 1 or 2. It also fills a four-entry period spinner whose position
 * becomes the Tipo sent to the server. BindRealtime runs the HTTP call on a worker thread inside a
 * progress dialog and writes the result in millimetres. Errors and the exit request travel as
 * messages to mHandler, which shows toasts or finishes the activity.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;

import it.torrilia.type.ADLog;
import it.torrilia.type.DispositivoInstallato;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DispositiviPluviometriRealtime extends Activity{

	public Context context;
	GraphView graphView;
	DatabaseHelper databaseHelper;
	private EvoWebService ws;
	private static final int MENU_LAYOUT = 0;
    private static final int MENU_RICERCA = 1;
    private EvoUtils evo = new EvoUtils();
    /**
     * Must match the case 99 in mHandler that calls finish().
     */
    final int HANDLER_TERMINA_ACTIVITY = 99;
    final int HANDLER_AGGIORNA_LISTA = 98;
    
	DispositivoInstallato g_dispositivo;
	String g_descrizione = "";
	/**
	 * Stays 0 when the launching intent has no "evento" extra; it is sent to the server and passed
	 * on by apriPluviometro.
	 */
	int g_evento = 0;
	
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat sdf_1 = new SimpleDateFormat("dd/MM/yy HH:mm");
	
	ArrayList<ADLog> g_array = new ArrayList<ADLog>();

    
    double Allarme_Valore_Max = 0;
    double Allarme_Valore_Min = 0;	
	
    boolean Allarme_Abilita_Max = false;
    boolean Allarme_Abilita_Min = false;
    
    Calendar last_filter_date = Calendar.getInstance();

	int inizio_last_hour = 0;
    int inizio_last_minute = 0;
    int fine_last_hour = 23;
    int fine_last_minute = 59;
    
    int Min_Scala = 0;
    int Max_Scala = 0;
    

	


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception while building the screen is reported as a short toast through mHandler
		// instead of ending the activity.
		try
		{
			context = this;               
	        ws = new EvoWebService(context);
	        databaseHelper = DatabaseHelper.getInstance(context);
	                
	                
	        setContentView(R.layout.dispositivi_pluv_realtime);
	
	        g_descrizione = getIntent().getStringExtra("descrizione");
	        g_evento = getIntent().getIntExtra("evento", 0);
	        // Dereferenced in BindRealtime for its ID and forwarded unchanged by apriPluviometro.
	        g_dispositivo = (DispositivoInstallato)getIntent().getSerializableExtra("dispositivo");
	        
	        TextView txt_desc = (TextView)this.findViewById(R.id.txt_desc);
	        txt_desc.setText(g_descrizione);
	        
	        Button btn_log = (Button)this.findViewById(R.id.btn_log);
	        btn_log.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					apriPluviometro(1);
					
				}
			});
	        
	        Button btn_grafico = (Button)this.findViewById(R.id.btn_grafico);
	        btn_grafico.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					apriPluviometro(2);
					
				}
			});
	        
	        Spinner spinner = (Spinner) findViewById(R.id.spinner);
	        // Spinner Drop down elements
	        List<String> categories = new ArrayList<String>();
	        // Entry order matters: the selected position, 0 to 3, is sent as p_Tipo, so reordering
	        // these strings changes which period the server is asked for.
	        categories.add("Ultima ora");
	        categories.add("Ultimo giorno");
	        categories.add("Ultima settimana");
	        categories.add("Ultime 4 settimane");


	        // Creating adapter for spinner
	        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
	        // Drop down layout style - list view with radio button
	        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // attaching data adapter to spinner
	        spinner.setAdapter(dataAdapter);
	        
	        
	        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					BindRealtime(pos);
					
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
	        
	        // Loads the value for the entry selected right after the adapter is set, normally
	        // position 0, "Ultima ora".
	        BindRealtime(spinner.getSelectedItemPosition());
	        
		}
		catch (Exception ex)
		{
			Toast_Short(ex.toString());
		}	
		
	}

	
	  /**
	   * Opens the rain gauge screen with the given mode plus this screen's event and device, using
	   * request code 0.
	   */
	  protected void apriPluviometro(int mode){
          Intent intent = new Intent(context, DispositiviPluviometri.class);
          intent.putExtra("mode", mode);
          intent.putExtra("evento", g_evento);
          intent.putExtra("dispositivo", g_dispositivo);
          startActivityForResult(intent,0);
      }
	
	/**
	 * Each call starts a new worker thread: it shows a progress dialog, fetches the value for
	 * period p_tipo, writes it to txt_anal_val, and always cancels the dialog at the end.
	 */
	private void BindRealtime(int p_tipo){
		
		Thread t = new Thread() {
            double valore=0;
			ProgressDialog progress;
            @Override
            public void run() {
                try {

                    // Dialogs must be created on the UI thread. This runnable and the one in
                    // finally go to the same main queue in posting order, so the dialog exists
                    // before cancel runs.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progress = ProgressDialog.show(context, "",
                                    "Caricamento in corso...");
                        }
                    });                    


                    // The network call runs on this worker thread; a null g_dispositivo throws
                    // here and ends up in the catch below.
                    valore = PLUVIOMETRO_GET_REALTIME(g_dispositivo.ID, g_evento, p_tipo);


                    runOnUiThread(new Runnable() {
                        public void run() {

                            TextView txt_anal_val = (TextView) findViewById(R.id.txt_anal_val);

                            // "#.##" keeps at most two decimals and drops trailing zeros, so 3.456
                            // becomes "3.46 mm" and 2.0 becomes "2 mm".
                            DecimalFormat decimalFormat = new DecimalFormat("#.##");
                            txt_anal_val.setText(decimalFormat.format(valore) + " mm");


                        }
                    });

                } catch (Exception e) {
                    // Toast_Short only posts a message, so the toast is shown by mHandler's thread
                    // rather than by this worker.
                    Toast_Short(e.toString());
                }
                finally {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            progress.cancel();
                        }
                    });
                }



            }
        };
        t.start();
	}
	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onResume() {
            super.onResume();
    }

    @Override
    protected void onPause() {
            super.onPause();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}


    @Override
    protected void onDestroy() {
            super.onDestroy();
    }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                item.getItemId();
                return super.onOptionsItemSelected(item);
        }
        
        @Override
        public void onBackPressed() {
        	// super is not called, so Back alone never leaves; only Ok posts
        	// HANDLER_TERMINA_ACTIVITY, which mHandler turns into finish().
        	try {

	    	    AlertDialog.Builder alert = new AlertDialog.Builder(context);
	    	    
	    	    alert.setTitle("Attenzione");
	    	    alert.setIcon(android.R.drawable.ic_dialog_alert);
	    	    alert.setMessage("Uscire?");
	
	    	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	      public void onClick(DialogInterface dialog, int whichButton) {
	    	    	  mHandler.obtainMessage(HANDLER_TERMINA_ACTIVITY, 0, 0).sendToTarget();
	    	    	  dialog.dismiss();
	    	    	  
	    	      }
	    	    });
	
	    	    alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
	    	      public void onClick(DialogInterface dialog, int whichButton) {
	    	        // Canceled.
	    	    	dialog.dismiss();
	    	      }
	    	    });
	
	    	    alert.create().show();
	    	    
        	}
			catch(Exception ex){}
        }
        
        @Override
        public void onAttachedToWindow() {
                super.onAttachedToWindow();
                Window window = getWindow();
                // Requests a 32-bit RGBA surface for the window.
                window.setFormat(PixelFormat.RGBA_8888);
        }
        
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    intent.getAction();
            }
    	};
    	
    	
    	/* *********************************************************
         * Web service
     	 * ***************************************************** */
    	
    	protected Double PLUVIOMETRO_GET_REALTIME(String ID_Dispositivo, int ID_Evento, int Tipo){
        	
    		// Asks the PLUVIOMETRO_GET_REALTIME endpoint for the reading and returns the first
    		// "valore" found, or 0 when the response holds none.
    		double valore = 0;
    		HttpURLConnection conn = null;

         	try{

                 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                 // An unset client id is sent as an empty p_Cliente value.
                 String id_cliente  = prefs.getString("id_cliente","");

                 String Params = "";
         		Params += "p_Cliente=" + id_cliente + "&";
         		Params += "p_Username=" + "" + "&";
         		Params += "p_Password=" + "" + "&";
                 Params += "p_ID_Dispositivo=" + ID_Dispositivo + "&";
                 Params += "p_ID_Evento=" + String.valueOf(ID_Evento) + "&";
                 Params += "p_Tipo=" + String.valueOf(Tipo);


                 // The scheme and host come from Utils. Only spaces and newlines are escaped, as
                 // %20 and %0d, so a device ID "AB 1" is sent as "AB%201" and other characters go
                 // in as they are.
                 URL url = new URL((Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context)+ "/" + "PLUVIOMETRO_GET_REALTIME?" + Params).replace(" ","%20").replace(String.valueOf('\n'), "%0d"));

         		conn = (HttpURLConnection) url.openConnection();

                 // The same Utils value bounds both connecting and each read.
                 conn.setConnectTimeout(Utils.getTimeoutWs(context));
                 conn.setReadTimeout(Utils.getTimeoutWs(context));

                 conn.setRequestMethod("GET");
                 conn.setDoOutput(false);
                 conn.setDoInput(true);
                 conn.connect();

                 // Get the response
                 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                 // entity references in the response are not expanded
                 dbf.setExpandEntityReferences(false);
                 Document doc = dbf.newDocumentBuilder().parse(conn.getInputStream());
                 final String DNS = "NewDataSet";
                 
                 // The expected shape is NewDataSet > PLUVIOMETRO > valore; for example,
                 // <NewDataSet><PLUVIOMETRO><valore>4.2</valore></PLUVIOMETRO></NewDataSet> yields
                 // 4.2. Without a NewDataSet element, the method falls through and returns 0.
                 if (!(doc.getElementsByTagName(DNS).item(0) == null)) {
                	 NodeList childNodes = doc.getElementsByTagName(DNS).item(0).getChildNodes();
	      				for (int i=0; i < childNodes.getLength(); i++) {
	      					 if (childNodes.item(i).getNodeName().equals("PLUVIOMETRO")) {
	      				         	// record element found under root element
	      							NodeList recordChilds = childNodes.item(i).getChildNodes();
	          						for (int y=0; y < recordChilds.getLength(); y++) {
	          							if (recordChilds.item(y).getNodeName().equals("valore")) {
	          								if (recordChilds.item(y).hasChildNodes()) {
	          									NodeList textNodes = recordChilds.item(y).getChildNodes();
	          									// Returns on the first "valore" that has text,
	          									// ignoring later PLUVIOMETRO records; non-numeric
	          									// text throws NumberFormatException. Returning here
	          									// still runs finally, which disconnects.
	          									return Double.parseDouble(textNodes.item(0).getNodeValue());  
	          									}
	          							}
	          						}
	      				       }
	      				}
                 }
                 
         	}
         	catch(Exception ex){
         		// Network, XML and number errors all leave as a RuntimeException, which
         		// BindRealtime's catch shows as a toast.
         		throw new RuntimeException(ex);
         	}
         	finally {
         		if (conn != null) conn.disconnect();
         	}

         	// Reached only when no "valore" with text was found, so the screen then shows "0 mm".
         	return valore;
         	
         }
    	
    	
        public void Toast_Short(String testo){
    	   // Safe to call from any thread, since it only posts a message: what 1 means a short
    	   // toast and 2 a long one.
    	   mHandler.obtainMessage(1, 0, 0, testo).sendToTarget();
        }
        
        public void Toast_Long(String testo){
         	   mHandler.obtainMessage(2, 0, 0, testo).sendToTarget();
        }
        
        /**
         * Created by the no-argument constructor while the activity is constructed, so it is bound
         * to the main looper. what 1 and 2 show obj as a toast and 99 finishes the activity; a
         * null obj for 1 or 2 throws and is caught below.
         */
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
	                		
	                		case 99:
	                			finish();
	                			break;
	                }
                }
            	catch(Exception ex){
            		// A failure while handling a message is reported by posting another short
            		// toast.
            		Toast_Short(ex.toString());
            	}
            }
        };
        
}
