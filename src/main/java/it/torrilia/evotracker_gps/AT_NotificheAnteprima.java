/*
 * Shows a short preview list of notifications passed in the launching intent and keeps it open for
 * more to arrive. While the activity lives, its broadcast receiver appends each batch from an
 * "it.torrilia.NOTIFICA" broadcast by rebuilding the adapter from the adapter's own list, and
 * finishes the activity on "it.torrilia.CHIUDI_ANTEPRIMA_NOTIFICHE". The read button forwards the
 * accumulated list and two flags to AT_Notifiche, while the close button broadcasts
 * "it.torrilia.CANCEL_NOTIFICHE"; both then finish. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.torrilia.type.Notifica;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AT_NotificheAnteprima extends Activity {
	public Context context;
	ProgressDialog dialog_caricamento=null, dialog_invio_msg=null;
	/**
	 * Runs on the main thread and touches the list view directly, so it only works while the
	 * layout set in onCreate is in place.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {

			String azione = intent.getAction();
			if(azione.equalsIgnoreCase("it.torrilia.NOTIFICA"))
			{
				ArrayList<Notifica> notifica = new ArrayList<Notifica>();
				notifica = (ArrayList<Notifica>) intent.getSerializableExtra("array_notifiche");
				final ListView listView = (ListView) findViewById(R.id.listview_anteprima_notifiche); 
				// This is the adapter's private copy, so appending to it keeps items from earlier
				// broadcasts as well as the initial ones.
				ArrayList<Notifica> preview_notifica = ((CustomAdapterNotificheAnteprima) listView.getAdapter()).GetListItem();

				for(int i=0; i<notifica.size(); i++)
				{
					preview_notifica.add(notifica.get(i));
				}
				// The new adapter clones the combined list, and its rows are drawn from that
				// clone.
				listView.setAdapter(new CustomAdapterNotificheAnteprima(context, R.layout.notifiche_list_item_anteprima, preview_notifica));

				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						final Notifica item = (Notifica) parent.getItemAtPosition(position);
						// The row shows at most 25 characters plus an ellipsis, while the toast
						// shows the full text.
						Toast.makeText(context, item.Testo, Toast.LENGTH_LONG).show();
					}
				});

			}
			else if(azione.equalsIgnoreCase("it.torrilia.CHIUDI_ANTEPRIMA_NOTIFICHE"))
			{
				AT_NotificheAnteprima.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;


		// The launching intent must carry extras with "array_notifiche", or this line throws.
		ArrayList<Notifica> array_notifiche = (ArrayList<Notifica>) getIntent().getExtras().getSerializable("array_notifiche");

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_msg);

		// Both actions go to the same receiver object, and the single unregisterReceiver call in
		// onDestroy removes it.
		this.registerReceiver(this.receiver, new IntentFilter("it.torrilia.NOTIFICA"));
		this.registerReceiver(this.receiver, new IntentFilter("it.torrilia.CHIUDI_ANTEPRIMA_NOTIFICHE"));

		final ListView listView = (ListView) findViewById(R.id.listview_anteprima_notifiche); 

		listView.setAdapter(new CustomAdapterNotificheAnteprima(context, R.layout.notifiche_list_item_anteprima, array_notifiche));

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final Notifica item = (Notifica) parent.getItemAtPosition(position);
				Toast.makeText(context, item.Testo, Toast.LENGTH_LONG).show();
			}
		});

		final Button btn_leggi = (Button) findViewById(R.id.btn_leggi_msg);
		btn_leggi.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AT_Notifiche.class); 
				Bundle bundle = new Bundle();

				Boolean show = getIntent().getBooleanExtra("msg_veloce", false);
				bundle.putBoolean("msg_veloce", show);
				show = getIntent().getBooleanExtra("carica_storico", false);
				bundle.putBoolean("carica_storico", show);
				// Sends the adapter's list, so items appended by broadcasts are included.
				bundle.putSerializable("array_notifiche",
						((CustomAdapterNotificheAnteprima) listView.getAdapter()).GetListItem());
				i.putExtras(bundle);
				startActivityForResult(i, 0);

				AT_NotificheAnteprima.this.finish();

			}
		});
		final Button btn_chiudi = (Button) findViewById(R.id.btn_chiudi_msg);
		btn_chiudi.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Tells other components to cancel the notification before this window closes.
				CancelNotificationNotifiche();

				finish();
			}
		});    

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.receiver);
	}

	public void CancelNotificationNotifiche() {
		Intent intent = new Intent();
		intent.setAction("it.torrilia.CANCEL_NOTIFICHE");
		this.sendBroadcast(intent);
	}

	/**
	 * Turns an ISO-style timestamp with a "+" offset into "dd/MM/yyyy HH:mm:ss". For example,
	 * "yyyy-MM-ddTHH:mm:ss+hh:mm" loses everything from "+" onward, and its "T" becomes a space.
	 * The offset is dropped, not applied. Input with no "+", such as a negative offset, makes
	 * substring throw and returns "". Any parse failure or null input also returns "".
	 */
	public String ConvertiDataXML(String xmlData)
	{
		String isoDate = "";
		try    
		{
			isoDate = xmlData.substring(0,xmlData.indexOf("+"));

			isoDate = isoDate.replace("T", " ");

			SimpleDateFormat todf_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
			SimpleDateFormat todf_out = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			Date date = todf_in.parse(isoDate);
			isoDate = todf_out.format(date);

		}
		catch (Throwable error)
		{ 
			isoDate = ""; 
		}

		return isoDate;
	}

	/**
	 * Renders each notification as a single truncated text row, reading from its own cloned list
	 * rather than the list given to the superclass.
	 */
	public class CustomAdapterNotificheAnteprima extends ArrayAdapter<Notifica>{

		ArrayList<Notifica> l_array_Notifiche = new ArrayList<Notifica>();

		public CustomAdapterNotificheAnteprima(Context context, int resource, ArrayList<Notifica> list) {
			super(context, resource, list);
			// The clone is shallow, so later changes to the caller's list do not reach this
			// adapter.
			this.l_array_Notifiche = (ArrayList<Notifica>) list.clone();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// Reuses a recycled row when one is offered, and inflates a new one only otherwise.
			if(row == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.notifiche_list_item_anteprima, parent, false);
			}

			Notifica n_list = l_array_Notifiche.get(position);

			TextView txt_testo = (TextView)row.findViewById(R.id.txt_msg_anteprima);
			// Text over 28 characters is cut to 25 plus "...". For example, a 30-character text
			// shows as 28 characters, while texts of 26 to 28 characters show whole.
			if(n_list.Testo.length() > 28)
			{
				txt_testo.setText(n_list.Testo.substring(0, 25)+"...");
			}
			else
			{
				txt_testo.setText(n_list.Testo);
			}


			return row;  
		}

		/**
		 * Appends to the private copy and asks the list view to redraw.
		 */
		public void addItem(Notifica entry)
		{
			l_array_Notifiche.add(entry);
			this.notifyDataSetChanged();
		}

		/**
		 * Returns the live internal list, not a copy; the receiver and the read button depend on
		 * this.
		 */
		public ArrayList<Notifica> GetListItem()
		{
			return l_array_Notifiche;
		}

	}
}
