/*
 * Shows the inputs and switchable outputs of one installed device and sends output commands to a
 * web service. Data arrives only through a local broadcast, listened for between onResume and
 * onPause, which stores the device objects and calls bindData to fill the views. Tapping an output
 * switch calls setOutput, which builds a command string, marks that output pending and runs
 * DISPOSITIVI_SET_COMANDO on a background thread. The pending flags are shared between that thread
 * and bindData, and they keep a switch disabled until a later broadcast reports the state the user
 * chose. Toasts from the worker thread go through mHandler.
 */
package it.torrilia.evotracker_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.torrilia.type.DispositivoInstallato;
import it.torrilia.type.DispositivoInstallatoDetail;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DispositiviDettagliTab2 extends Fragment {
	
	/**
	 * Activity captured in onCreate and used for receiver registration, preferences, the request
	 * URL, intents and toasts, so it must be set before onResume runs.
	 */
	Context context;
	
	/**
	 * Last device received by the broadcast. The request in setOutput and apriPluviometro both
	 * read it, so a broadcast must arrive before either runs.
	 */
	DispositivoInstallato g_dispositivo;
	/**
	 * Stored with g_dispositivo from the same broadcast; bindData reads its own parameter rather
	 * than this field.
	 */
	DispositivoInstallatoDetail g_dispositivo_detail;
	
	LinearLayout ll_progress, ll_data;
	/**
	 * Rows, descriptions, LEDs and switches are numbered 1 to 5 to match the Evento_N and Output_N
	 * fields of the detail.
	 */
	LinearLayout ll_in_1,ll_in_2,ll_in_3,ll_in_4,ll_in_5;
	TextView in_desc_1,in_desc_2,in_desc_3,in_desc_4,in_desc_5;
	ImageView in_state_1,in_state_2,in_state_3,in_state_4,in_state_5;
	Switch out_1, out_2, out_3, out_4, out_5;
	
	/**
	 * Pending flags, one per output. Each is true from the moment a command is sent until bindData
	 * sees the reported state match the switch. Both the UI thread and the worker thread in
	 * setOutput write them.
	 */
	boolean inactive_out_1 = false;
	boolean inactive_out_2 = false;
	boolean inactive_out_3 = false;
	boolean inactive_out_4 = false;
	boolean inactive_out_5 = false;
	
	/**
	 * Timer values copied from the device in bindData and passed to setOutput by the switch
	 * listeners. A value above 0 makes setOutput also build the inverse command. They stay 0 until
	 * the first bind.
	 */
	int temp_out_1 = 0;
	int temp_out_2 = 0;
	int temp_out_3 = 0;
	int temp_out_4 = 0;
	int temp_out_5 = 0;
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.dispositivi_dettagli_tab_2, container, false);
        
        ll_progress = (LinearLayout) rootView.findViewById(R.id.ll_progress);
        ll_data = (LinearLayout) rootView.findViewById(R.id.ll_data);
        
        in_desc_1 = (TextView) rootView.findViewById(R.id.in_desc_1);
        in_desc_2 = (TextView) rootView.findViewById(R.id.in_desc_2);
        in_desc_3 = (TextView) rootView.findViewById(R.id.in_desc_3);
        in_desc_4 = (TextView) rootView.findViewById(R.id.in_desc_4);
        in_desc_5 = (TextView) rootView.findViewById(R.id.in_desc_5);
        
        in_state_1 = (ImageView) rootView.findViewById(R.id.in_state_1);
        in_state_2 = (ImageView) rootView.findViewById(R.id.in_state_2);
        in_state_3 = (ImageView) rootView.findViewById(R.id.in_state_3);
        in_state_4 = (ImageView) rootView.findViewById(R.id.in_state_4);
        in_state_5 = (ImageView) rootView.findViewById(R.id.in_state_5);
        
        ll_in_1 = (LinearLayout) rootView.findViewById(R.id.ll_in_1);
        ll_in_2 = (LinearLayout) rootView.findViewById(R.id.ll_in_2);
        ll_in_3 = (LinearLayout) rootView.findViewById(R.id.ll_in_3);
        ll_in_4 = (LinearLayout) rootView.findViewById(R.id.ll_in_4);
        ll_in_5 = (LinearLayout) rootView.findViewById(R.id.ll_in_5);
        
        out_1 = (Switch) rootView.findViewById(R.id.out_1);
        // The click fires after the switch has toggled, so isChecked() is the state the user asked
        // for. The switch is then disabled until bindData confirms that state, or until a failed
        // request clears the flag and the next bind re-enables it.
        out_1.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
            	setOutput(1, out_1.isChecked(), temp_out_1);
            	out_1.setEnabled(false);
            }
        });
        
        out_2 = (Switch) rootView.findViewById(R.id.out_2);
        out_2.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
            	setOutput(2, out_2.isChecked(), temp_out_2);
            	out_2.setEnabled(false);
            }
        });
        
        out_3 = (Switch) rootView.findViewById(R.id.out_3);
        out_3.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
            	setOutput(3, out_3.isChecked(), temp_out_3);
            	out_3.setEnabled(false);
            }
        });
        
        out_4 = (Switch) rootView.findViewById(R.id.out_4);
        out_4.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
            	setOutput(4, out_4.isChecked(), temp_out_4);
            	out_4.setEnabled(false);
            }
        });
        
        out_5 = (Switch) rootView.findViewById(R.id.out_5);
        out_5.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
            	setOutput(5, out_5.isChecked(), temp_out_5);
            	out_5.setEnabled(false);
            }
        });
        
        // Sets the activated state on all five switches; nothing else in this class reads or
        // changes it.
        out_1.setActivated(true);
        out_2.setActivated(true);
        out_3.setActivated(true);
        out_4.setActivated(true);
        out_5.setActivated(true);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The fragment is attached by the time onCreate runs, so getActivity() returns the host,
    	// which is kept as the Context for the rest of the lifecycle.
    	context = getActivity();
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);    	
    }
    



	@Override
	public void onResume() {
		super.onResume();
		
		// Receives only while resumed. Broadcasts sent while paused are lost, and the view keeps
		// the last bound data. RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from
		// within this app.
		ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.DISPOSITIVI_DETAIL"), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must mirror the registration in onResume, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		context.unregisterReceiver(receiver);
	}
	
	/**
	 * Runs on the main thread, so bindData can update views directly. Each broadcast deserializes
	 * fresh extras and replaces both stored device objects.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("it.torrilia.DISPOSITIVI_DETAIL")) {
				g_dispositivo  = (DispositivoInstallato)intent.getSerializableExtra("dispositivo");
				g_dispositivo_detail  = (DispositivoInstallatoDetail)intent.getSerializableExtra("detail");
				bindData(g_dispositivo, g_dispositivo_detail);
			}
		}
	};
    
    /**
     * Fills the tab from one snapshot in this order: input LEDs, output switches and labels, then
     * row visibility by device type. The body sits in a try whose catch does nothing, so an
     * exception midway keeps the views already set and skips the rest.
     */
    protected void bindData(DispositivoInstallato dispositivo, final DispositivoInstallatoDetail dispositivo_detail) {
    	try
    	{
    		ll_progress.setVisibility(View.GONE);
    		ll_data.setVisibility(View.VISIBLE);
    		
    		// Refreshed on every bind so that the next switch click passes the current timer.
    		temp_out_1 = dispositivo.Output_1_Temporizzatore;
    		temp_out_2 = dispositivo.Output_2_Temporizzatore;
    		temp_out_3 = dispositivo.Output_3_Temporizzatore;
    		temp_out_4 = dispositivo.Output_4_Temporizzatore;
    		temp_out_5 = dispositivo.Output_5_Temporizzatore;
    		
    		in_desc_1.setText(dispositivo_detail.Evento_1_Descrizione);
    		in_desc_2.setText(dispositivo_detail.Evento_2_Descrizione);
    		in_desc_3.setText(dispositivo_detail.Evento_3_Descrizione);
    		in_desc_4.setText(dispositivo_detail.Evento_4_Descrizione);
    		in_desc_5.setText(dispositivo_detail.Evento_5_Descrizione);
    		
    		// When Op equals 18, the LED becomes a tappable pluv icon that opens the realtime
    		// screen with Evento_1_As. Any other value shows led_on or led_off from Evento_1_Stato
    		// and removes any earlier click listener, because the same views are rebound on every
    		// broadcast.
    		if (dispositivo_detail.Evento_1_Op != 18)
    		{
    			in_state_1.setImageResource(((dispositivo_detail.Evento_1_Stato == true) ? R.drawable.led_on : R.drawable.led_off));
    			in_state_1.setOnClickListener(null);
    		}
    		else
    		{
    			in_state_1.setImageResource(R.drawable.pluv);
    			// dispositivo_detail is final so the listener can capture it. A later bind
    			// replaces the listener with one that holds the newer detail.
    			in_state_1.setOnClickListener(new Button.OnClickListener(){
    	            public void onClick(View v) {
    	            	apriPluviometro(dispositivo_detail.Evento_1_As, dispositivo_detail.Evento_1_Descrizione);
    	            }
    	        });
    		}
    		
    		// Inputs 2 to 5 follow the same Op rule as input 1.
    		if (dispositivo_detail.Evento_2_Op != 18)
    		{
    			in_state_2.setImageResource(((dispositivo_detail.Evento_2_Stato == true) ? R.drawable.led_on : R.drawable.led_off));	
    			in_state_2.setOnClickListener(null);
    		}
    		else
    		{
    			in_state_2.setImageResource(R.drawable.pluv);
    			in_state_2.setOnClickListener(new Button.OnClickListener(){
    	            public void onClick(View v) {
    	            	apriPluviometro(dispositivo_detail.Evento_2_As, dispositivo_detail.Evento_2_Descrizione);
    	            }
    	        });
    		}
    		
    		if (dispositivo_detail.Evento_3_Op != 18)
    		{
    			in_state_3.setImageResource(((dispositivo_detail.Evento_3_Stato == true) ? R.drawable.led_on : R.drawable.led_off));	
    			in_state_3.setOnClickListener(null);
    		}
    		else
    		{
    			in_state_3.setImageResource(R.drawable.pluv);
    			in_state_3.setOnClickListener(new Button.OnClickListener(){
    	            public void onClick(View v) {
    	            	apriPluviometro(dispositivo_detail.Evento_3_As, dispositivo_detail.Evento_3_Descrizione);
    	            }
    	        });
    		}
    		
    		if (dispositivo_detail.Evento_4_Op != 18)
    		{
    			in_state_4.setImageResource(((dispositivo_detail.Evento_4_Stato == true) ? R.drawable.led_on : R.drawable.led_off));	
    			in_state_4.setOnClickListener(null);
    		}
    		else
    		{
    			in_state_4.setImageResource(R.drawable.pluv);
    			in_state_4.setOnClickListener(new Button.OnClickListener(){
    	            public void onClick(View v) {
    	            	apriPluviometro(dispositivo_detail.Evento_4_As, dispositivo_detail.Evento_4_Descrizione);
    	            }
    	        });
    		}
    		
    		if (dispositivo_detail.Evento_5_Op != 18)
    		{
    			in_state_5.setImageResource(((dispositivo_detail.Evento_5_Stato == true) ? R.drawable.led_on : R.drawable.led_off));	
    			in_state_5.setOnClickListener(null);
    		}
    		else
    		{
    			in_state_5.setImageResource(R.drawable.pluv);
    			in_state_5.setOnClickListener(new Button.OnClickListener(){
    	            public void onClick(View v) {
    	            	apriPluviometro(dispositivo_detail.Evento_5_As, dispositivo_detail.Evento_5_Descrizione);
    	            }
    	        });
    		}
    		
    		// A pending flag is set when a command is sent and cleared unless the server answers "OK". While it
    		// is set, the switch stays disabled and its checked state is not overwritten. Only a
    		// broadcast whose Output_1 matches what the user chose clears the flag and re-enables
    		// the switch. Without this, an update arriving before the device applies the command
    		// would flip the switch back.
    		if (inactive_out_1 == true)
    		{
    			// The user's choice is the switch's checked state, which has not changed since the
    			// click. Example: the user turns it on and the first broadcast still reports
    			// Output_1 false, so the switch stays disabled and on. A later broadcast reporting
    			// true clears the flag and re-enables it.
    			if (out_1.isChecked() == dispositivo_detail.Output_1)
    			{
    				inactive_out_1 = false;
    				out_1.setEnabled(true);	
    			}
    		}
    		else
    		{
    			out_1.setEnabled(true);
    			// With no command pending, the server state wins and overwrites whatever the
    			// switch showed.
    			out_1.setChecked(dispositivo_detail.Output_1);
    		}
    		
    		// Outputs 2 to 5 follow the same pending rule as output 1.
    		if (inactive_out_2 == true)
    		{
    			if (out_2.isChecked() == dispositivo_detail.Output_2)
    			{
    				inactive_out_2 = false;
    				out_2.setEnabled(true);	
    			}
    		}
    		else
    		{
    			out_2.setEnabled(true);
    			out_2.setChecked(dispositivo_detail.Output_2);
    		}
    		
    		if (inactive_out_3 == true)
    		{
    			if (out_3.isChecked() == dispositivo_detail.Output_3)
    			{
    				inactive_out_3 = false;
    				out_3.setEnabled(true);	
    			}
    		}
    		else
    		{
    			out_3.setEnabled(true);
    			out_3.setChecked(dispositivo_detail.Output_3);
    		}
    		
    		if (inactive_out_4 == true)
    		{
    			if (out_4.isChecked() == dispositivo_detail.Output_4)
    			{
    				inactive_out_4 = false;
    				out_4.setEnabled(true);	
    			}
    		}
    		else
    		{
    			out_4.setEnabled(true);
    			out_4.setChecked(dispositivo_detail.Output_4);
    		}
    		
    		if (inactive_out_5 == true)
    		{
    			if (out_5.isChecked() == dispositivo_detail.Output_5)
    			{
    				inactive_out_5 = false;
    				out_5.setEnabled(true);	
    			}
    		}
    		else
    		{
    			out_5.setEnabled(true);
    			out_5.setChecked(dispositivo_detail.Output_5);
    		}
    		
    		
    		// An empty description falls back to a numbered default label, such as Output 1.
    		out_1.setText((dispositivo_detail.Output_1_Descrizione.equals("")) ? "Output 1" : dispositivo_detail.Output_1_Descrizione);
    		out_2.setText((dispositivo_detail.Output_2_Descrizione.equals("")) ? "Output 2" : dispositivo_detail.Output_2_Descrizione);
    		out_3.setText((dispositivo_detail.Output_3_Descrizione.equals("")) ? "Output 3" : dispositivo_detail.Output_3_Descrizione);
    		out_4.setText((dispositivo_detail.Output_4_Descrizione.equals("")) ? "Output 4" : dispositivo_detail.Output_4_Descrizione);
    		out_5.setText((dispositivo_detail.Output_5_Descrizione.equals("")) ? "Output 5" : dispositivo_detail.Output_5_Descrizione);
    		
    		
    		// Device type decides which input rows and output switches are visible. An ID not
    		// listed here leaves every visibility as it was, whether from the layout or from a
    		// previous bind. Example: ID 9 shows inputs 1, 2 and 5 and outputs 1 to 3, and hides
    		// the rest.
    		switch(dispositivo.ID_Dispositivo) {
    		case 2:
    		case 7:
    		case 3:
    		case 6:
    			ll_in_1.setVisibility(View.VISIBLE);
    			ll_in_2.setVisibility(View.VISIBLE);
    			ll_in_3.setVisibility(View.VISIBLE);
    			ll_in_4.setVisibility(View.GONE);
    			ll_in_5.setVisibility(View.GONE);
    			out_1.setVisibility(View.GONE);
    			out_2.setVisibility(View.GONE);
    			out_3.setVisibility(View.GONE);
    			out_4.setVisibility(View.GONE);
    			out_5.setVisibility(View.GONE);
    			break;
    		case 9:
    		case 12:	
    			ll_in_1.setVisibility(View.VISIBLE);
    			ll_in_2.setVisibility(View.VISIBLE);
    			ll_in_3.setVisibility(View.GONE);
    			ll_in_4.setVisibility(View.GONE);
    			ll_in_5.setVisibility(View.VISIBLE);
    			out_1.setVisibility(View.VISIBLE);
    			out_2.setVisibility(View.VISIBLE);
    			out_3.setVisibility(View.VISIBLE);
    			out_4.setVisibility(View.GONE);
    			out_5.setVisibility(View.GONE);
    			break;
    		case 10:
    			ll_in_1.setVisibility(View.VISIBLE);
    			ll_in_2.setVisibility(View.VISIBLE);
    			ll_in_3.setVisibility(View.VISIBLE);
    			ll_in_4.setVisibility(View.VISIBLE);
    			ll_in_5.setVisibility(View.VISIBLE);
    			out_1.setVisibility(View.VISIBLE);
    			out_2.setVisibility(View.VISIBLE);
    			out_3.setVisibility(View.VISIBLE);
    			out_4.setVisibility(View.VISIBLE);
    			out_5.setVisibility(View.VISIBLE);
    			break;
    		case 4:
    			ll_in_1.setVisibility(View.VISIBLE);
    			ll_in_2.setVisibility(View.VISIBLE);
    			ll_in_3.setVisibility(View.VISIBLE);
    			ll_in_4.setVisibility(View.VISIBLE);
    			ll_in_5.setVisibility(View.VISIBLE);
    			out_1.setVisibility(View.GONE);
    			out_2.setVisibility(View.GONE);
    			out_3.setVisibility(View.GONE);
    			out_4.setVisibility(View.GONE);
    			out_5.setVisibility(View.GONE);
    			break;
    		// Hides every input row and every output switch.
    		case 8:
    			ll_in_1.setVisibility(View.GONE);
    			ll_in_2.setVisibility(View.GONE);
    			ll_in_3.setVisibility(View.GONE);
    			ll_in_4.setVisibility(View.GONE);
    			ll_in_5.setVisibility(View.GONE);
    			out_1.setVisibility(View.GONE);
    			out_2.setVisibility(View.GONE);
    			out_3.setVisibility(View.GONE);
    			out_4.setVisibility(View.GONE);
    			out_5.setVisibility(View.GONE);
    			break;
    		// IDs 16 and 13 show only input 5 and no outputs.
    		case 16:
    			ll_in_1.setVisibility(View.GONE);
    			ll_in_2.setVisibility(View.GONE);
    			ll_in_3.setVisibility(View.GONE);
    			ll_in_4.setVisibility(View.GONE);
    			ll_in_5.setVisibility(View.VISIBLE);
    			out_1.setVisibility(View.GONE);
    			out_2.setVisibility(View.GONE);
    			out_3.setVisibility(View.GONE);
    			out_4.setVisibility(View.GONE);
    			out_5.setVisibility(View.GONE);
    			break;
    		case 13:
    			ll_in_1.setVisibility(View.GONE);
    			ll_in_2.setVisibility(View.GONE);
    			ll_in_3.setVisibility(View.GONE);
    			ll_in_4.setVisibility(View.GONE);
    			ll_in_5.setVisibility(View.VISIBLE);
    			out_1.setVisibility(View.GONE);
    			out_2.setVisibility(View.GONE);
    			out_3.setVisibility(View.GONE);
    			out_4.setVisibility(View.GONE);
    			out_5.setVisibility(View.GONE);
    			break;
    		// Shows inputs 2, 3 and 5 and outputs 1 and 2.
    		case 17:
    			ll_in_1.setVisibility(View.GONE);
    			ll_in_2.setVisibility(View.VISIBLE);
    			ll_in_3.setVisibility(View.VISIBLE);
    			ll_in_4.setVisibility(View.GONE);
    			ll_in_5.setVisibility(View.VISIBLE);
    			out_1.setVisibility(View.VISIBLE);
    			out_2.setVisibility(View.VISIBLE);
    			out_3.setVisibility(View.GONE);
    			out_4.setVisibility(View.GONE);
    			out_5.setVisibility(View.GONE);
    			break;
    		case 18:
    			ll_in_1.setVisibility(View.GONE);
    			ll_in_2.setVisibility(View.VISIBLE);
    			ll_in_3.setVisibility(View.VISIBLE);
    			ll_in_4.setVisibility(View.VISIBLE);
    			ll_in_5.setVisibility(View.VISIBLE);
    			out_1.setVisibility(View.VISIBLE);
    			out_2.setVisibility(View.VISIBLE);
    			out_3.setVisibility(View.VISIBLE);
    			out_4.setVisibility(View.VISIBLE);
    			out_5.setVisibility(View.GONE);
    			break;
    		}
    	}
    	catch (Exception e) {
			
		}
    }
    
    /**
     * Opens the realtime screen for an input whose Op is 18. It passes the input's As value as
     * evento, its description, and the device from the last broadcast. Request code 0 identifies
     * the launch.
     */
    protected void apriPluviometro(int evento, String descrizione)
    {
    	Intent intent = new Intent(context, DispositiviPluviometriRealtime.class);    			
		intent.putExtra("descrizione", descrizione);
		intent.putExtra("evento", evento);
		intent.putExtra("dispositivo", g_dispositivo);
		startActivityForResult(intent, 0);
    }
    
    /**
     * Builds the command for one output and sends it in the background. Each command is C01,0,
     * followed by five digits, one per output. The selected output's digit is 1 for on and 0 for
     * off, and every other digit is 2. With a timer above 0, the inverse command, the same string
     * with the opposite digit, is sent as well. Example: output 2, on, timer 30 gives C01,0,21222
     * with inverse C01,0,20222; with timer 0 the inverse stays empty.
     */
    protected void setOutput(final int output, boolean objectValue, final int final_temp) {
    	
    	String cmdInverso = "";
    	String cmd = "";		
    	
		switch(output)
		{
			case 1:
				if (objectValue == true) cmd = "C01,0,12222";
				else cmd = "C01,0,02222";
				if (final_temp > 0) 
				{
					if (objectValue == false) cmdInverso = "C01,0,12222";
					else cmdInverso = "C01,0,02222";
				}
				break;
			case 2:
				if (objectValue == true) cmd = "C01,0,21222";
				else cmd = "C01,0,20222";
				if (final_temp > 0) 
				{
					if (objectValue == false) cmdInverso = "C01,0,21222";
					else cmdInverso = "C01,0,20222";
				}
				break;
			case 3:
				if (objectValue == true) cmd = "C01,0,22122";
				else cmd = "C01,0,22022";
				if (final_temp > 0) 
				{
					if (objectValue == false) cmdInverso = "C01,0,22122";
					else cmdInverso = "C01,0,22022";
				}
				
				break;
			case 4:
				if (objectValue == true) cmd = "C01,0,22212";
				else cmd = "C01,0,22202";
				if (final_temp > 0) 
				{
					if (objectValue == false) cmdInverso = "C01,0,22212";
					else cmdInverso = "C01,0,22202";
				}
				break;
			case 5:
				if (objectValue == true) cmd = "C01,0,22221";
				else cmd = "C01,0,22220";
				if (final_temp > 0) 
				{
					if (objectValue == false) cmdInverso = "C01,0,22221";
					else cmdInverso = "C01,0,22220";
				}
				break;
		}
		// Copied into final locals so the anonymous Thread can capture them.
		final String final_cmd = cmd;
		final String final_cmd_2 = cmdInverso;
		// Set before the thread starts, so a broadcast arriving while the request is in flight
		// cannot overwrite the switch the user just toggled.
		setInactive(output, true);
		
		try
		{
	
			// Android does not allow network access on the main thread, so the request runs on a
			// plain thread. It reports back only through Toast_Short, which posts to mHandler.
			new Thread() {
                String ret;
     
                public void run() {
                     ret = DISPOSITIVI_SET_COMANDO(final_cmd, final_temp, final_cmd_2);
     
                     // Only the exact text OK counts as success. Any other server text, or an
                     // exception string from DISPOSITIVI_SET_COMANDO, is shown to the user as the
                     // toast.
                     if (ret.equals("OK"))
                     {
                    	 Toast_Short("Comando inviato");
                    	 
                    	 // Keeps the flag set, so the switch stays disabled until bindData sees
                    	 // the reported state match.
                    	 switch(output)
                    	 {
	                    	 case 1:
	                    	 {
	                    		 inactive_out_1 = true;
	                    	 }
	                    	 	break;
	                    	 case 2:
	                    	 {
	                    		 inactive_out_2 = true;
	                    	 }
	                    	 	break;
	                    	 case 3:
	                    	 {
	                    		 inactive_out_3 = true;
	                    	 }
	                    	 	break;
	                    	 case 4:
	                    	 {
	                    		 inactive_out_4 = true;
	                    	 }
	                    	 	break;
	                    	 case 5:
	                    	 {
	                    		 inactive_out_5 = true;
	                    	 }
	                    	 	break;
                    	 }
                     }
                     else
                     {
                    	 // Clearing the flag lets the next bindData re-enable the switch and reset
                    	 // it to the server's state, undoing the user's toggle.
                    	 setInactive(output, false);
                    	 Toast_Short(ret);
                     }
                }
           }.start();
		}
		catch (Exception e) {
			
		}
    }

	/**
	 * Maps an output number to its pending flag; numbers outside 1 to 5 change nothing.
	 */
	private void setInactive(int output, boolean value) {
		switch (output) {
			case 1: inactive_out_1 = value; break;
			case 2: inactive_out_2 = value; break;
			case 3: inactive_out_3 = value; break;
			case 4: inactive_out_4 = value; break;
			case 5: inactive_out_5 = value; break;
		}
	}

	/**
	 * Sends one command with a blocking GET and returns the text of the response's root element.
	 * On any failure, including timeouts and XML errors, it returns the exception's toString()
	 * instead. Must run off the main thread. The customer id comes from default preferences, empty
	 * if never stored, and the device id comes from g_dispositivo.
	 */
	public String DISPOSITIVI_SET_COMANDO(String p_Comando, int p_Temporizzatore, String p_Comando_Inverso)
	{
		String ret = "";
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String p_Cliente =  settings.getString("id_cliente", "");
		
		// Scheme, host and timeout all come from Utils, using the same Context.
		String result = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
		result += "DISPOSITIVI_SET_COMANDO_2?";
		result += "p_Cliente="+p_Cliente+"&";
		result += "p_Username=&p_Password=&";
		result += "p_id_dispositivo="+g_dispositivo.ID+"&";
		result += "p_Comando="+p_Comando+"&";
		result += "p_Temporizzatore="+String.valueOf(p_Temporizzatore)+"&";
		result += "p_Comando_Inverso="+p_Comando_Inverso;
		
		HttpURLConnection urlConnection = null;
		try
		{
			// Spaces become %20 and line feeds %0d before the string is parsed as a URL.
			URL url = new URL(result.replace(" ", "%20").replace(String.valueOf('\n'), "%0d"));
			urlConnection = (HttpURLConnection)url.openConnection();
			// The same timeout applies to connecting and to reading, so each phase fails after at
			// most that long.
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(urlConnection.getInputStream());
			
			// Expects a root element whose first child is a text node, and that text is the
			// result, for example OK for an accepted command. Any other shape throws, and the
			// catch returns the exception text.
			Node elRoot = document.getFirstChild();
			ret = elRoot.getFirstChild().getNodeValue().toString();
		}
		catch (Exception e)
		{
			ret = e.toString();
		}
		finally
		{
			// Runs on success and on failure, so the connection is always released before
			// returning.
			if (urlConnection != null) urlConnection.disconnect();
		}
		
		return ret; 
	}
	/**
	 * A Handler built without a Looper binds to the thread that creates it, normally the main
	 * thread, so toasts are shown there. Code 1 gives a short toast, code 2 a long one, and other
	 * codes are ignored.
	 */
	public Handler mHandler = new Handler() {
		 @Override
         public void handleMessage(final Message msg) {
			 try
			 {
		        switch (msg.what) {
		            case 1:
		                final String text_short = (String)msg.obj; 
		                Toast.makeText(context, text_short.toString(), Toast.LENGTH_SHORT).show();
		                break;
		            case 2:
		                final String text_long = (String)msg.obj; 
		                Toast.makeText(context, text_long.toString(), Toast.LENGTH_LONG).show();
		                break;
		        }
			 }
			 catch(Exception e)
			 {
				 
			 }
         }
     };
    /**
     * Can be called from any thread, because it only queues message code 1 for mHandler.
     */
    public void Toast_Short(String msg)
    {
    	final Message msgToSend = mHandler.obtainMessage(1, 0, 0, msg);
        mHandler.sendMessage(msgToSend);
    }
    
    /**
     * Long-duration counterpart of Toast_Short, using message code 2.
     */
    public void Toast_Long(String msg)
    {
    	final Message msgToSend = mHandler.obtainMessage(2, 0, 0, msg);
        mHandler.sendMessage(msgToSend);
    }
}
