/*
 * Shows an alarm screen. The tipo extra (default 0) picks which of two panels is shown, and from
 * creation a timer plays the alarm sound and vibrates every 5 seconds. Broadcasts with action
 * it.torrilia.GPS update the seconds counter, and a count of 0 closes the screen through
 * chiudiDialog(), the same path the button takes.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class UT_GpsDialog_Invalid extends Activity
{

	private Context context;
	private int tipo = 0;
	/**
	 * Static and empty, so it holds no reference to the activity; it is only passed to
	 * Utils.playSound and Utils.vibro.
	 */
	private final Handler handler = new OwnHandler();
	Timer timer_alert;

	private static class OwnHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			context = this;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_gps_invalid);

			if(getIntent().hasExtra("tipo"))
			{
				tipo = getIntent().getIntExtra("tipo",0);
			}

			Button button1 = findViewById(R.id.button1);
			button1.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					chiudiDialog();
				}
			});

			registerReceiver(receiver,new IntentFilter("it.torrilia.GPS"));

			if(tipo==0)
			{
				LinearLayout ll_0 = findViewById(R.id.ll_0);
				ll_0.setVisibility(View.VISIBLE);
			}
			else
			{
				LinearLayout ll_1 = findViewById(R.id.ll_1);
				ll_1.setVisibility(View.VISIBLE);
			}

			startTimerAlert();

		}
		catch(Exception e)
		{
			Utils.gestioneEccezioni(context,e);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopTimerAlert();
	}

	private void startTimerAlert()
	{
		timer_alert = new Timer();
		// Runs first at once (delay 0), then every 5000 ms on the Timer's own thread, until
		// stopTimerAlert().
		timer_alert.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				Utils.playSound(context,handler,R.raw.alarm);
				Utils.vibro(context,handler,200);
			}
		},0,5 * 1000);
	}

	private void stopTimerAlert()
	{
		// The null check covers onDestroy when onCreate threw before the timer was created.
		if(timer_alert!=null)
		{
			timer_alert.cancel();
			timer_alert.purge();
		}
	}

	private void chiudiDialog()
	{
		try
		{
			stopTimerAlert();

			Intent i = new Intent();
			i.setAction("it.torrilia.evotracker_gps.DIALOG_GPS_INVALID_OFF");
			sendBroadcast(i);
			// Only tipo 1 records the dismissal time and clears the alert_no_gps flag; both kinds
			// send the OFF broadcast.
			if(tipo==1) Utils.putLongPreference(context,"alert_no_gps_time",System.currentTimeMillis());
			if(tipo==1) Utils.putBooleanPreference(context,"alert_no_gps",false);
			finish();
		}
		catch(Exception e)
		{
			Utils.gestioneEccezioni(context,e);
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equalsIgnoreCase("it.torrilia.GPS"))
			{
				// A broadcast without time_invalid reads as 0, so it closes the screen.
				int l_time = intent.getIntExtra("time_invalid",0);
				TextView txt_value = findViewById(R.id.txt_value);
				txt_value.setText(String.format(Locale.getDefault(),"%d sec",l_time));
				if(l_time==0)
				{
					chiudiDialog();
				}
			}
		}
	};

	/**
	 * Empty so that back cannot dismiss the alarm.
	 */
	@Override public void onBackPressed()
	{
	}
}
