/*
 * Runs an event-entrance counter screen: on creation it fetches the campaign assigned to this
 * device from a web service, fills its header texts, and then starts a one-minute timer that
 * refreshes the server-wide totals. The entry and exit buttons are enabled by the first GPS fix
 * that arrives by broadcast; each press saves a track record, plays a beep and recounts this
 * device's events from the local database within the campaign's start and end times. Bluetooth
 * status broadcasts drive progress dialogs, button backgrounds, a repeating alarm and the
 * "Bluetooth_connesso" preference, and the Bluetooth button reads that preference to choose
 * between connecting and disconnecting. Camera results come back on request code 999 and are
 * stored as a track plus JPEG bytes. Both counter refreshes read g_campagna, so they only yield
 * values once the campaign download has stored it.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.torrilia.type.CampagnaPubbliciEventi;
import it.torrilia.type.CampagnaPubbliciEventiTotali;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PubbliciEventi extends Activity
{
	/**
	 * Held as a field so that anonymous listeners and background threads can pass the activity
	 * itself to AlertDialog builders and Utils calls; dialogs need an activity context rather than
	 * the application one.
	 */
	private Context context = this;

	/**
	 * Singleton from DatabaseHelper.getInstance, taken in onCreate; updateContatori reads event
	 * counts from it and salvaFoto stores photo bytes in it.
	 */
	public DatabaseHelper databaseHelper = null;
	
	/**
	 * Latest fix delivered by the "it.torrilia.GPS" broadcast. It stays null until the first
	 * broadcast; the photo button refuses to act while it is null, and the public tracker overload
	 * skips saving when its fix argument is null.
	 */
	private Location lastKnownLocationFix;
	/**
	 * Copied from the same GPS broadcast (0 when the extra is missing) and passed unchanged to
	 * every Utils.saveTrack call.
	 */
	private int time_invalid = 0;

	SoundPool soundPool;
	/**
	 * Sample ids returned by SoundPool.load: index 0 is the entry beep and index 1 the exit beep,
	 * matching the indexes inserisciEvento passes to playSoundPool.
	 */
	int[] soundPoolIds = new int[2];


	/**
	 * Menu item ids, also used as the order value when items are added in onCreateOptionsMenu.
	 */
	final int MENU_RESET = 1;
	final int MENU_TX = 2;
	final int MENU_SETUP = 3;	
	final int MENU_TRACKING = 4;	
	final int MENU_BLUETOOTH_BARCODE = 5;
	final int MENU_BLUETOOTH_EVOKEY = 6;
	final int MENU_CAPOGRUPPO = 7;

	/**
	 * Position types saved with each entry or exit track; updateContatori counts database rows
	 * using the same values, 21 and 22.
	 */
	final int EVENTO_ENTRA = 21;
	final int EVENTO_ESCE = 22;

	/**
	 * Message code for handler; the public tracker overload sends it so the counters refresh on
	 * the UI thread.
	 */
	final int UPDATE_CONTATORI = 1;

	/**
	 * Created on the first "connection start" status and reused afterwards; the later status cases
	 * cancel it if it is showing.
	 */
	ProgressDialog progress_bt;

	/**
	 * Request codes for the Bluetooth device picker, so onActivityResult knows whether to store
	 * the picked device as scanner or evokey; the camera result uses 999 instead.
	 */
	final int REQUEST_CONNECT_BARCODE = 1;
	final int REQUEST_CONNECT_EVOKEY = 2;
	

	
	/**
	 * Lets updateContatori skip the database query while the screen is off.
	 */
	PowerManager powerManager;

	int livello_batteria = 0;
	
	int tracking_status = -2;
	
	/**
	 * Campaign downloaded in downloadCampagna on a background thread; its ID feeds the totals
	 * request and its start and end times bound the local counts.
	 */
	CampagnaPubbliciEventi g_campagna = null;


	/**
	 * Built while the activity is constructed on the main thread, so the no-argument Handler binds
	 * to the main looper and every Runnable posted here from background threads runs on the UI
	 * thread.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only UPDATE_CONTATORI is handled; other message codes are ignored.
			switch (msg.what)
			{
			case UPDATE_CONTATORI:
				updateContatori();
				break;
			}
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Taken first, because the counter and photo paths used later all go through this helper.
		databaseHelper = DatabaseHelper.getInstance(context);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// setTheme has to come before setContentView, otherwise the inflated views would not pick
		// up Global.THEME.
		setTheme(Global.THEME);

		setContentView(R.layout.pubblici_eventi);
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// One receiver is registered under five filters; RECEIVER_NOT_EXPORTED means other apps
		// cannot deliver these actions to it.
		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("it.torrilia.GPS"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("it.torrilia.UPDATE_TRACKING"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("it.torrilia.UPDATE_EVENTI_TX"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("it.torrilia.evotracker_gps.BT_SERVICE_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("it.torrilia.evotracker_gps.EVENTI_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
					
		// Sounds are loaded before the buttons are wired so that the entry and exit beeps are
		// ready for the first press.
		initSoundPool();
		
		gestionePulsanti();
		
		// Started last: it opens a progress dialog, and on success it starts the totals timer that
		// keeps the header numbers current.
		downloadCampagna();
	}


	@Override
	public void onResume()
	{
		super.onResume();
			
		// Runs on every return to the foreground. On the first resume right after onCreate the
		// download is usually still running and g_campagna is still null, so both calls end inside
		// their exception handlers; the timer started after the download does the first real
		// refresh.
		downloadCampagnaTotali();
		updateContatori();
	}
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// A single unregister call removes the receiver for all five filters registered in
		// onCreate.
		unregisterReceiver(broadcastReceiver);

		// Stops the repeating alarm timer so the alarm sound does not go on after the activity is
		// gone.
		disabilitaAllarme();

		// Cancels the one-minute totals refresh; it is still null if the campaign download never
		// succeeded.
		if (timer_update_totali != null)
			timer_update_totali.cancel();

		if (soundPool != null)
		{
			// Frees the loaded samples; the field is then set to null.
			soundPool.release();
			soundPool = null;
		}
	}


	@Override
	public void onBackPressed()
	{
		// super is not called, so Back never closes the screen directly; the activity only
		// finishes when the user confirms in this dialog.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
				alert_box.setTitle("Attenzione");
				alert_box.setMessage("Uscire dal modulo?");
				alert_box.setCancelable(true);
				alert_box.setPositiveButton("Esci", new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int which)
					{						
						// The disconnect broadcast goes out before finish so that the Bluetooth
						// service drops its connection when the user leaves the module.
						Intent intent = new Intent();
						intent.setAction("it.torrilia.evotracker_gps.BT_SERVICE_DISCONNECT");
						sendBroadcast(intent);
						
						finish();
						d.dismiss();
					}
				});
				alert_box.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int which)
					{
						d.dismiss();
					}
				});
				alert_box.create().show();
			}
		});	
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only these two items are placed in the menu; the order argument reuses the item id.
		menu.add(0, MENU_TX, MENU_TX, "Trasmetti dati");
		menu.add(0, MENU_BLUETOOTH_EVOKEY, MENU_BLUETOOTH_EVOKEY, "Associa evokey");
		
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_BLUETOOTH_BARCODE:
			associaScannerBT();
			break;
			
		case MENU_BLUETOOTH_EVOKEY:
			associaEvokeyBT();
			break;

		case MENU_TX:
			// Broadcasts the transmit request and returns true below to mark the item as handled.
			Intent intent = new Intent();
			intent.setAction("it.torrilia.TRASMETTI_BUFFER");
			sendBroadcast(intent);
			break;
			
		case MENU_CAPOGRUPPO:
			new gestioneCapogruppo(context).selezioneCapogruppo();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any failure while reading the picked device, such as missing extras, is swallowed here
		// so the photo branch below still runs.
		try
		{
			switch (requestCode)
			{
			case REQUEST_CONNECT_BARCODE:
				if (resultCode == Activity.RESULT_OK)
				{
					// Get the device MAC address
					String address = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
					String nome = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_NAME);
					
					// Address and name are stored under the keys that connectBluetooth and
					// connectScannerBT read back.
					Utils.getPreference(context).edit().putString("dispositivo_associato", address).commit();
					Utils.getPreference(context).edit().putString("dispositivo_associato_name", nome).commit();
					
					// Immediately offers to connect the device that was just picked.
					connectScannerBT();
				}
				break;
				
			case REQUEST_CONNECT_EVOKEY:
				if (resultCode == Activity.RESULT_OK)
				{
					// Get the device MAC address
					String address = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_ADDRESS);
					String nome = data.getExtras().getString(UT_BluetoothDeviceList.EXTRA_DEVICE_NAME);
					
					// Same handling as the scanner branch, but under the evokey keys read by
					// connectEvokeyBT.
					Utils.getPreference(context).edit().putString("evokey_associato", address).commit();
					Utils.getPreference(context).edit().putString("evokey_associato_name", nome).commit();
					
					connectEvokeyBT();
				}
				break;
			}
		}
		catch (Exception ex)
		{ }
		
		
		// Camera result; lastPhotoPath holds the path Foto obtained from Utils.scattaFoto before
		// the camera opened.
		if (requestCode == 999)
		{
			try
			{
				// The path is copied into a final local and the field cleared, so a later result
				// cannot reuse the same photo path.
				final String photoPath = lastPhotoPath;
				lastPhotoPath = "";

				if (resultCode == RESULT_OK)
				{
					// Posted to the UI handler because the decoding helper and the description
					// dialog both run on the main thread.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (photoPath != "")
							{
								final Bitmap bitmap = Utils.rotateAndScalePhoto(context, photoPath);	// Ruota e scala la foto del thread principale
								if (bitmap != null)
								{
									// When this preference is on, the user is asked for a
									// description before saving; otherwise the photo is saved with
									// an empty note.
									boolean popUpDescrizioneFotoEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("descrizione_Foto_Chiamata", false);
									if (popUpDescrizioneFotoEnabled)
									{						
										AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
										alert_box.setTitle("Descrizione foto");
										// A four-line field with text anchored at the top, used as
										// the dialog body.
										final EditText input = new EditText(context);
										input.setHint("Descrizione");
										input.setLines(4);
										input.setGravity(Gravity.TOP);
										alert_box.setView(input);
										alert_box.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface d, int which)
											{
												d.dismiss();
											}
										});
										alert_box.setPositiveButton("Ok", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface d, int which)
											{
												String testo = input.getText().toString();
												
												// The typed text becomes the note of the photo's
												// track record.
												salvaFoto(bitmap, photoPath, testo);
 
												bitmap.recycle();
												Utils.freeMemory(context);
												
												d.dismiss();
											}
										});
										// Not cancelable, so the user must press Ok to save or
										// Annulla to drop the photo without saving it.
										alert_box.setCancelable(false);
										alert_box.create().show();
									} 
									else
									{	
										salvaFoto(bitmap, photoPath, "");

										bitmap.recycle();
										Utils.freeMemory(context);
									}
								}
								else
									Utils.freeMemory(context);
							}
						}
					});
				}
			}
			catch (Exception ex)
			{ }
		}
	}

	
	/**
	 * Performs the campaign request off the UI thread; the progress dialog is shown and later
	 * closed through runOnUiThread, and every UI update in between is posted to handler.
	 */
	private void downloadCampagna()
	{
		Thread thread = new Thread("")
		{
			ProgressDialog progress;
			
			@Override
			public void run()
			{
				((Activity) context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{						
						progress = ProgressDialog.show(context, "", "Download in corso...");						
					}
				});
				
				try
				{
					EvoWebService ws = new EvoWebService(context);
					
					// The campaign is looked up by this device's id.
					g_campagna = ws.PUBBLICI_EVENTI_GET_CAMPAGNA(Utils.getIdDispositivo(context));
					
					// Only a non-null campaign with a positive ID counts as found; anything else
					// goes to the retry prompt below.
					if (g_campagna != null && g_campagna.ID > 0)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								TextView txt_campagna_modello = (TextView)findViewById(R.id.txt_camp_modello);
								// Each of Modello, Descrizione and Note is shown only when
								// non-empty; an empty value hides its view entirely.
								if (!g_campagna.Modello.equalsIgnoreCase(""))
								{			
									txt_campagna_modello.setVisibility(View.VISIBLE);
									txt_campagna_modello.setText(g_campagna.Modello);
								}
								else
									txt_campagna_modello.setVisibility(View.GONE);
								
								TextView txt_campagna_descrizione = (TextView)findViewById(R.id.txt_camp_descrizione);
								if (!g_campagna.Descrizione.equalsIgnoreCase(""))
								{			
									txt_campagna_descrizione.setVisibility(View.VISIBLE);
									txt_campagna_descrizione.setText(g_campagna.Descrizione);
								}
								else
									txt_campagna_descrizione.setVisibility(View.GONE);

								TextView txt_campagna_note = (TextView)findViewById(R.id.txt_camp_note);
								if (!g_campagna.Note.equalsIgnoreCase(""))
								{			
									txt_campagna_note.setVisibility(View.VISIBLE);
									txt_campagna_note.setText(g_campagna.Note);
								}
								else
									txt_campagna_note.setVisibility(View.GONE);
								
								// The totals timer starts only here, once a valid campaign ID is
								// known.
								timerUpdateTotaliCampagna();
							}
						});
					}
					else
					{
						// The first Runnable retries the whole download, the second closes the
						// activity.
						Utils.genericRetry(context, handler,
							"Attenzione",
							"Non è stato possibile scaricare l'evento associato al dispositivo.\nAssicurarsi che il dispositivo sia connesso ad internet e riprovare.",
							new Runnable()
							{
								@Override
								public void run()
								{
									downloadCampagna();
								}
							},
							new Runnable()
							{
								@Override
								public void run()
								{
									finish();
								}
							});
					}
				}
				catch (Exception ex)
				{ }
				
				((Activity) context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs after both success and failure, closing the dialog opened at the
						// start of the thread.
						progress.cancel();
					}
				});
			}
		};
		thread.start();
	}

	
	Timer timer_update_totali;
	/**
	 * Any previous timer is cancelled first, so a repeated call leaves only one schedule running;
	 * the new one fires at once and then every 60000 ms.
	 */
	private void timerUpdateTotaliCampagna()
	{
		try
		{
			if (timer_update_totali != null)
				timer_update_totali.cancel();
			
			timer_update_totali = new Timer("timer_update_totali");
			timer_update_totali.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					downloadCampagnaTotali();					
				}
			}, 0, 60000);	// ad ogni minuto
			
			// Refreshes the local counters at the same moment, now that campaign times are
			// available.
			updateContatori();
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}		
	}
	

	/**
	 * Fetches server-wide totals for g_campagna.ID on a background thread; totali is stored in a
	 * field of the thread so that the posted Runnable can read it on the UI thread.
	 */
	private void downloadCampagnaTotali()
	{
		Thread thread = new Thread("")
		{
			CampagnaPubbliciEventiTotali totali = null;
	
			@Override
			public void run()
			{
				try
				{
					EvoWebService ws = new EvoWebService(context);
					
					totali = ws.PUBBLICI_EVENTI_GET_CAMPAGNA_TOTALI(g_campagna.ID);
					// A null reply leaves the previous numbers on screen.
					if (totali != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								TextView txt_totali_entrati = (TextView) findViewById(R.id.txt_totali_entrati);
								txt_totali_entrati.setText(String.valueOf(totali.entrati));
								
								TextView txt_totali_usciti = (TextView) findViewById(R.id.txt_totali_usciti);
								txt_totali_usciti.setText(String.valueOf(totali.usciti));
								
								TextView txt_totali_presenti = (TextView) findViewById(R.id.txt_totali_presenti);
								// Present count is entered minus exited; for example 120 entered
								// and 45 exited show 75.
								txt_totali_presenti.setText(String.valueOf(totali.entrati - totali.usciti));
								
								TextView txt_totali_dataora = (TextView) findViewById(R.id.txt_totali_dataora);
								// Shows when the totals were last refreshed, for instance "alle
								// 14:05".
								txt_totali_dataora.setText("alle " + new SimpleDateFormat("HH:mm").format(System.currentTimeMillis()));
							}
						});
					}
				}
				catch (Exception ex)
				{ }
			}
		};
		thread.start();
	}

	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Actions are compared ignoring case, and any exception while handling one is
				// swallowed.
				String action = intent.getAction();

				if (action.equalsIgnoreCase("it.torrilia.GPS"))
				{
					// The fix comes in the "locationFix" parcelable extra.
					Location loc = (Location) intent.getParcelableExtra("locationFix");
					
					time_invalid = intent.getIntExtra("time_invalid", 0);
					
					// Only the move from no fix to a first fix enables the entry and exit buttons;
					// later fixes just replace the stored location.
					if (lastKnownLocationFix == null)
					{
						((Button) findViewById(R.id.btn_entrato)).setEnabled(true);
						((Button) findViewById(R.id.btn_uscito)).setEnabled(true);
					}
					
					lastKnownLocationFix = loc;
				}
				else if (action.equalsIgnoreCase("it.torrilia.UPDATE_TRACKING"))
				{
					updateContatori();
				}
				else if (action.equalsIgnoreCase("it.torrilia.UPDATE_EVENTI_TX"))
				{
					updateContatori();
				}
				else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.BT_SERVICE_UPDATE"))
				{
					gestioneBtUpdate(intent);
				}
				else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.EVENTI_UPDATE"))
				{
					updateContatori();
				}
			}
			catch (Exception ex)
			{ }
		}
	};

	
	/**
	 * Saves a track with an empty values string and always reports true.
	 */
	private boolean tracker(int tipo_posizione, Location locationFix)
	{
		Utils.saveTrack(context, tipo_posizione, locationFix, time_invalid, "");
		return true;
	}

	
	/**
	 * Repeating alarm timer, replaced in abilitaAllarme and cleared in disabilitaAllarme.
	 */
	Timer timer_alarm;

	
	/**
	 * Reads a status code from the "action" extra and its text from "msg". Cases 1 to 6 update the
	 * "Bluetooth_connesso" preference (true only for 2 and 6); cases 2, 3, 4, 5 and 7 also
	 * broadcast the sentinel; codes outside 1 to 8 do nothing.
	 */
	protected void gestioneBtUpdate(Intent intent)
	{	
		try
		{
			final int action = intent.getIntExtra("action", 0);
			final String msg = intent.getStringExtra("msg");
			
			switch (action)
			{
			case 1:	// Inizio connessione 
				Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", false).commit();
				
				handler.post(new Runnable()
				{					
					@Override
					public void run()
					{
						// One dialog instance is reused, and show is called only when it is
						// hidden, so a repeated start message just updates the text.
						if (progress_bt == null)
							progress_bt = new ProgressDialog(context);
						
						progress_bt.setMessage(msg);
						progress_bt.setCancelable(false);
						if (!progress_bt.isShowing()) progress_bt.show();
						
						ImageButton btn_bt = (ImageButton) findViewById(R.id.btn_bt);
						// Disabled background marks the connection attempt in progress.
						btn_bt.setBackgroundResource(R.drawable.btn_generic_new_disabled);
					}
				});
				break;
				
			case 2:	// Connessione ok
				Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", true).commit();
					
				handler.post(new Runnable()
				{					
					@Override
					public void run()
					{
						if (progress_bt != null && progress_bt.isShowing()) progress_bt.cancel();

						ImageButton btn_bt = (ImageButton) findViewById(R.id.btn_bt);
						btn_bt.setBackgroundResource(R.drawable.btn_on_new);
					}
				});
				
				// On success the message appears as a short toast instead of a dialog.
				Utils.toastShort(context, handler, msg);
				sendSentinel();
				break;
				
			case 3:	// Connessione fallita 
				Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", false).commit();

				handler.post(new Runnable()
				{					
					@Override
					public void run()
					{						
						// Failure closes the progress dialog and shows the service's message in a
						// dialog that must be acknowledged.
						if (progress_bt != null && progress_bt.isShowing()) progress_bt.cancel();
						
						AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
						alert_box.setTitle("Bluetooth");
						alert_box.setMessage(msg);
						alert_box.setPositiveButton("Ok", new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int which)
							{
								d.cancel();
							}
						});
						alert_box.setCancelable(false);
						alert_box.create().show();
						
						ImageButton btn_bt = (ImageButton) findViewById(R.id.btn_bt);
						btn_bt.setBackgroundResource(R.drawable.btn_generic_new);
					}
				});
				
				sendSentinel();
				break;
				
			case 4:	// Connessione persa
				Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", false).commit();

				handler.post(new Runnable()
				{					
					@Override
					public void run()
					{
						// A lost connection starts the repeating alarm, which stops only when Ok
						// is pressed in the dialog below.
						abilitaAllarme();

						if (progress_bt != null && progress_bt.isShowing()) progress_bt.cancel();
						
						AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
						alert_box.setTitle("Bluetooth");
						alert_box.setCancelable(false);
						alert_box.setMessage(msg);
						alert_box.setPositiveButton("Ok", new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int which)
							{
								disabilitaAllarme();
								d.cancel();
							}
						});
						alert_box.setCancelable(false);
						alert_box.create().show();
						
						ImageButton btn_bt = (ImageButton) findViewById(R.id.btn_bt);
						btn_bt.setBackgroundResource(R.drawable.btn_generic_new);
					}
				});
				
				sendSentinel();
				break;
				
				
			case 5:	// Non connesso
				Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", false).commit();

				handler.post(new Runnable()
				{					
					@Override
					public void run()
					{								
						// Not connected: the progress dialog closes, the button goes back to its
						// normal background and the message shows as a toast.
						if (progress_bt != null && progress_bt.isShowing()) progress_bt.cancel();
						
						ImageButton btn_bt = (ImageButton) findViewById(R.id.btn_bt);
						btn_bt.setBackgroundResource(R.drawable.btn_generic_new);
					}
				});

				Utils.toastShort(context, handler, msg);
				
				sendSentinel();
				break;
				
			case 6:	// Connesso
				Utils.getPreference(context).edit().putBoolean("Bluetooth_connesso", true).commit();
				// Already connected: only the preference and the counters change, with no dialog.
				updateContatori();
				break;
				
				
			case 7:	// Batteria bassa
				handler.post(new Runnable()
				{					
					@Override
					public void run()
					{
						// The low-battery alarm is on by default; only an explicit false in this
						// preference silences it.
						if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("evokey_allarme_batteria", true))
						{
							abilitaAllarme();
							
							AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
							alert_box.setTitle("EVOKEY");
							alert_box.setCancelable(false);
							alert_box.setMessage("ATTENZIONE! Batteria al 25%");
							alert_box.setNegativeButton("Ok", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface d, int which)
								{
									disabilitaAllarme();
									d.dismiss();
								}
							});
							alert_box.create().show();
						}
					}
				});
				
				sendSentinel();
				break;
				
			case 8:	// Allarme
				// The alarm sound plays once here, unlike the repeating alarm, and the dialog
				// prefixes the message with the current time, e.g. "14:05:32" on the first line.
				Utils.playSound(context, handler, R.raw.alarm);
				
				handler.post(new Runnable()
				{					
					@Override
					public void run()
					{
						AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
						alert_box.setTitle("ALLARME!");
						alert_box.setMessage(new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis()) + "\n" + msg);
						alert_box.setCancelable(false);
						alert_box.setNegativeButton("Ok", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int which)
							{
								d.dismiss();
							}
						});
						alert_box.create().show();
					}
				});
				
								
				break;
					
			}
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}

	
	/**
	 * Cancels any running alarm first so that only one timer ever repeats; the new timer plays
	 * immediately and then every 2500 ms on the timer thread, passing handler to Utils.playSound.
	 */
	private void abilitaAllarme()
	{
		if (timer_alarm != null)
		{
			timer_alarm.purge();
			timer_alarm.cancel();
		}

		timer_alarm = new Timer();
		timer_alarm.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				Utils.playSound(context, handler, R.raw.alarm);
			}
		}, 0, 2500);
	}
	
	 
	/**
	 * With no alarm running this only sets the field to null, which lets onDestroy call it
	 * unconditionally.
	 */
	private void disabilitaAllarme()
	{
		if (timer_alarm != null)
		{
			timer_alarm.purge();
			timer_alarm.cancel();
		}
		timer_alarm = null;
	}


	private void sendSentinel()
	{
		Intent i = new Intent();
		i.setAction("it.torrilia.SENTINEL");
		sendBroadcast(i);
	}

	
	/**
	 * Saves the track with the last GPS fix, plays beep 0 for entry or 1 for exit, then recounts;
	 * the buttons are enabled only after a first fix has arrived.
	 */
	private void inserisciEvento(int tipo)
	{
		try
		{	
			tracker(tipo, lastKnownLocationFix);

			switch (tipo)
			{
			case EVENTO_ENTRA:
				playSoundPool(0);
				break;
			case EVENTO_ESCE:
				playSoundPool(1);
				break;
			}

			updateContatori();
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}

	
	/**
	 * Skips the query while the screen is off; the next resume or broadcast refreshes instead.
	 * Otherwise counts rows of types 21 and 22 between the campaign's start and end times on a
	 * background thread and posts the numbers to the UI; for example 30 entries and 12 exits show
	 * 18 present.
	 */
	protected void updateContatori()
	{
		if (powerManager.isScreenOn())
		{
			Thread thread = new Thread("updateContatori")
			{
				@Override
				public void run()
				{
					try
					{
						final int totali_entrati = databaseHelper.getCountEventiDataora(21, g_campagna.DataOra_Inizio, g_campagna.DataOra_Fine);
						final int totali_usciti = databaseHelper.getCountEventiDataora(22, g_campagna.DataOra_Inizio, g_campagna.DataOra_Fine);
						final int totali_presenti = totali_entrati - totali_usciti;

						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								TextView txt_dispositivo_entrati = (TextView) findViewById(R.id.txt_dispositivo_entrati);
								txt_dispositivo_entrati.setText(String.valueOf(totali_entrati));
								
								TextView txt_dispositivo_usciti = (TextView) findViewById(R.id.txt_dispositivo_usciti);
								txt_dispositivo_usciti.setText(String.valueOf(totali_usciti));
								
								TextView txt_dispositivo_presenti = (TextView) findViewById(R.id.txt_dispositivo_presenti);
								txt_dispositivo_presenti.setText(String.valueOf(totali_presenti));
							}
						});
					}
					catch (Exception ex)
					{ 
						Utils.gestioneEccezioni(context, ex);
					}
				}
			};
			thread.start();
		}
	}
	
	
	private void gestionePulsanti()
	{
		try
		{
			ImageButton btn_bt = (ImageButton) findViewById(R.id.btn_bt);
			btn_bt.setOnClickListener(new View.OnClickListener()
			{
			    @Override
				public void onClick(View v)
			    {
			    	// The preference is kept up to date by gestioneBtUpdate, so the same button
			    	// toggles between connect and disconnect.
			    	boolean connesso = Utils.getPreference(context).getBoolean("Bluetooth_connesso", false); 
					
					if (connesso)
						disconnectBluetooth();
					else
						connectBluetooth();
				}
			});
			
			ImageButton btn_photo = (ImageButton) findViewById(R.id.btn_photo);
			btn_photo.setOnClickListener(new View.OnClickListener()
			{
			    @Override
				public void onClick(View v)
			    {
			    	// A photo needs a GPS fix because its track record is saved with
			    	// lastKnownLocationFix.
			    	if (lastKnownLocationFix != null)
						Foto();
			    	else
			    		Utils.toastShort(context, handler, "Segnale GPS non valido");
				}
			});

			
			Button btn_entrato = (Button) findViewById(R.id.btn_entrato);
			btn_entrato.setOnClickListener(new View.OnClickListener()
			{
			    @Override
				public void onClick(View v)
			    {
					inserisciEvento(EVENTO_ENTRA);
				}
			});
			
			Button btn_uscito = (Button) findViewById(R.id.btn_uscito);
			btn_uscito.setOnClickListener(new View.OnClickListener()
			{
			    @Override
				public void onClick(View v)
			    {
					inserisciEvento(EVENTO_ESCE);
				}
			});
			
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}

	
	/**
	 * Asks for confirmation, then broadcasts the disconnect request; the button and preference
	 * change only when the resulting status broadcast arrives.
	 */
	protected void disconnectBluetooth()
	{	
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
				alert_box.setTitle("Dispositivo Bluetooth");
				alert_box.setMessage("Disconnettere il dispositivo bluetooth?");
				alert_box.setCancelable(true);
				alert_box.setPositiveButton("Disconnetti", new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{						
						Intent intent = new Intent();
						intent.setAction("it.torrilia.evotracker_gps.BT_SERVICE_DISCONNECT");
						sendBroadcast(intent);
						dialog.dismiss();
					}
				});
				alert_box.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int which)
					{
						d.dismiss();
					}
				});
				alert_box.create().show();
			}
		});		
	}

	
	/**
	 * An empty stored address means that device kind was never paired. Both paired: the user picks
	 * which one to connect; none paired: the user picks which kind to pair; exactly one paired:
	 * its connect dialog opens directly.
	 */
	protected void connectBluetooth()
	{	
		try
		{
			final String mac_scanner = Utils.getPreference(context).getString("dispositivo_associato", "");
			final String mac_evokey = Utils.getPreference(context).getString("evokey_associato", "");
			
			if (!mac_scanner.equals("") && !mac_evokey.equals(""))
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
						alert_box.setTitle("Dispositivo Bluetooth");
						alert_box.setMessage("Ci sono 2 dispositivi bluetooth associati. Quale vuoi connettere?");
						alert_box.setCancelable(true);
						alert_box.setPositiveButton("BARCODE", new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								connectScannerBT();
								dialog.dismiss();
							}
						});
						alert_box.setNeutralButton("EVOKEY", new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								connectEvokeyBT();
								dialog.dismiss();
							}
						});
						alert_box.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int which)
							{
								d.dismiss();
							}
						});
						alert_box.create().show();
					}
				});
			}
			else if (mac_scanner.equals("") && mac_evokey.equals(""))
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
						alert_box.setTitle("Dispositivo Bluetooth");
						alert_box.setMessage("Non ci sono dispositivi bluetooth associati. Vuoi associarne uno?");
						alert_box.setCancelable(true);
						alert_box.setPositiveButton("BARCODE", new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								associaScannerBT();
								dialog.dismiss();
							}
						});
						alert_box.setNeutralButton("EVOKEY", new OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								associaEvokeyBT();
								dialog.dismiss();
							}
						});
						alert_box.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int which)
							{
								d.dismiss();
							}
						});
						alert_box.create().show();
					}
				});
			}
			else if (!mac_scanner.equals(""))
				connectScannerBT();
			else if (!mac_evokey.equals(""))
				connectEvokeyBT();
		}
		catch (Exception ex)
		{			
			Utils.gestioneEccezioni(context, ex);
		}		
	}


	/**
	 * Shows the stored scanner name and address; Connetti starts Consegne_Bluetooth_Service with
	 * device_type 1 and an empty committenti list, while "Connetti altro" opens the picker to pair
	 * a different scanner.
	 */
	private void connectScannerBT()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
				alert_box.setTitle("BARCODE");
				alert_box.setMessage(Utils.getPreference(context).getString("dispositivo_associato_name", "") + "\n" + Utils.getPreference(context).getString("dispositivo_associato", "") + "\n\nConnettere?");
				alert_box.setCancelable(true);
				alert_box.setPositiveButton("Connetti", new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{								
						Intent intent = new Intent(context, Consegne_Bluetooth_Service.class);
						intent.putExtra("device_mac", Utils.getPreference(context).getString("dispositivo_associato", ""));
						intent.putExtra("device_name", Utils.getPreference(context).getString("dispositivo_associato_name", ""));
						intent.putExtra("device_type", 1);	// 1 = scanner, 2 = evokey
						intent.putExtra("committenti", new ArrayList<String>());	
						startService(intent);
						
						dialog.dismiss();
					}
				});
				alert_box.setNeutralButton("Connetti altro", new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						associaScannerBT();
						dialog.dismiss();
					}
				});
				alert_box.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int which)
					{
						d.dismiss();
					}
				});
				alert_box.create().show();
			}
		});	
	}

	
	/**
	 * Same flow as connectScannerBT, but with the evokey preference keys and device_type 2.
	 */
	private void connectEvokeyBT()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
				alert_box.setTitle("EVOKEY");
				alert_box.setMessage(Utils.getPreference(context).getString("evokey_associato_name", "") + "\n" + Utils.getPreference(context).getString("evokey_associato", "") + "\n\nConnettere?");
				alert_box.setCancelable(true);
				alert_box.setPositiveButton("Connetti", new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{								
						Intent intent = new Intent(context, Consegne_Bluetooth_Service.class);
						intent.putExtra("device_mac", Utils.getPreference(context).getString("evokey_associato", ""));
						intent.putExtra("device_name", Utils.getPreference(context).getString("evokey_associato_name", ""));
						intent.putExtra("device_type", 2);	// 1 = scanner, 2 = evokey
						intent.putExtra("committenti", new ArrayList<String>());	
						startService(intent);
						
						dialog.dismiss();
					}
				});
				alert_box.setNeutralButton("Connetti altro", new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						associaEvokeyBT();
						dialog.dismiss();
					}
				});
				alert_box.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface d, int which)
					{
						d.dismiss();
					}
				});
				alert_box.create().show();
			}
		});	
	}

	
	/**
	 * The picked device comes back to onActivityResult under REQUEST_CONNECT_BARCODE and is stored
	 * as the scanner.
	 */
	private void associaScannerBT()
	{		
	    Intent serverIntent = new Intent(getApplicationContext(), UT_BluetoothDeviceList.class);
	    startActivityForResult(serverIntent, REQUEST_CONNECT_BARCODE);
	}

	
	/**
	 * Same picker, with the result stored as the evokey under REQUEST_CONNECT_EVOKEY.
	 */
	private void associaEvokeyBT()
	{
	    Intent serverIntent = new Intent(getApplicationContext(), UT_BluetoothDeviceList.class);
	    startActivityForResult(serverIntent, REQUEST_CONNECT_EVOKEY);
	}

	
	/**
	 * Does nothing without a fix. Builds a values string as value&quantity@note^, then users
	 * followed by ¶ when the users string is not the same "" object, then the group leader id
	 * followed by > when it is positive; a quantity of 0 is saved as 1. For example value "A1",
	 * quantity 0, note "n" and leader 7 yield a string starting "A1&1@n^" and ending "7>".
	 */
	public void tracker(int tipo_posizione, String valore, int quantita, String note, Location locationFix, String utenti, int id_capogruppo)
	{		
		if (locationFix != null)
		{
			try
			{
				PreferenceManager.getDefaultSharedPreferences(context).getString("id_dispositivo", "");
	
				String valori = valore + "&" + String.valueOf(quantita == 0 ? 1 : quantita) + "@" + note + "^";
				if (utenti != "")
					valori += utenti + "¶";
				
				if (id_capogruppo > 0)
					valori += String.valueOf(id_capogruppo) + ">";
				
				Utils.saveTrack(context, tipo_posizione, locationFix, time_invalid, valori);
			
				// Counters are refreshed through handler so that updateContatori is started from
				// the UI thread.
				handler.obtainMessage(UPDATE_CONTATORI, 0, 0).sendToTarget();
			}
			catch (Exception ex)
			{ }
		}
	}
	
	
	/**
	 * Set by Foto before the camera opens, then consumed and cleared in onActivityResult.
	 */
	String lastPhotoPath;
	protected void Foto()
	{
		lastPhotoPath = Utils.scattaFoto(context);
	}

	
	/**
	 * The photo code is the file name from the path with hyphens removed, e.g. ".../abc-def.jpg"
	 * gives "abcdef.jpg". A type 10 track with that code, quantity 1, the note and the current
	 * group leader's ID is saved first, then the JPEG bytes are stored under "*%*abcdef.jpg*#*".
	 */
	private void salvaFoto(Bitmap bitmap, String photoPath, String note)
	{		
		try
		{			
			String codice = Uri.parse(photoPath).getLastPathSegment().replace("-", "");	// Il nome del file è l'origine foto sul dispositivo

			ArrayList<String> utenti = new ArrayList<String>();
			
			tracker(10, codice, 1, note, lastKnownLocationFix, TextUtils.join(",", utenti), new gestioneCapogruppo(context).getCapogruppo().ID);
			
			String origine_foto = "*%*" + codice + "*#*";
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Quality 100 keeps the JPEG at the highest quality setting; the bitmap is recycled
			// right after its bytes are copied out.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bitmapData = bos.toByteArray();
			bitmap.recycle();
			
			databaseHelper.inserisciFoto(origine_foto, bitmapData);
		}
		catch (Exception ex)
		{ 
			Utils.gestioneEccezioni(context, ex);
		}		
	}


	/**
	 * The newer pool builder is used from Lollipop on. Both samples are loaded with priority 1,
	 * and the returned ids fill soundPoolIds in entry, exit order.
	 */
	private void initSoundPool()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				soundPool = Utils.createNewSoundPool();
			else 
				soundPool = Utils.createOldSoundPool();
			
			soundPoolIds[0] = soundPool.load(context, R.raw.beep_evokey_1, 1);
			soundPoolIds[1] = soundPool.load(context, R.raw.beep_2, 1);
		}
		catch (Exception ex)
		{
			Utils.gestioneEccezioni(context, ex);
		}		
	}
	
	
	/**
	 * Playback starts on a new thread at full left and right volume, priority 0, no loop and
	 * normal rate.
	 */
	private void playSoundPool(final int soundPoolIndex)
	{
		Thread thread = new Thread("")
		{
			@Override
			public void run()
			{
				 soundPool.play(soundPoolIds[soundPoolIndex], 1.0f, 1.0f, 0, 0, 1.0f);
			}
		};
		thread.start();
	}

}
