/*
 * Login screen that signs a web user in through EvoWebService and, on success, opens
 * DispositiviSinottico. onCreate clears the stored user id, wires the login button, then calls
 * bindCredenziali, which fills the fields from the default SharedPreferences and may start an
 * automatic login at once. loginThread makes the blocking web call on a worker thread, persists
 * the returned id, both checkbox choices and, when asked, the credentials, and posts UI work back
 * with runOnUiThread. Toast text from the worker goes through mHandler, where what 1 gives a short
 * toast and what 2 a long one.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class DispositiviCredenziali extends Activity {

	private EvoWebService ws;
	private EvoUtils evo= new EvoUtils();
	private Context context;

	//Handler
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					Toast.makeText(context,(String)msg.obj,Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context,(String)msg.obj,Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	@Override
  	public void onActivityResult(int requestCode, int resultCode, Intent data) {

  	}
	  
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
		try {
			context = this;

			// webservice
			ws = new EvoWebService(this);

			// Forzatura orientazione tabellino
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// Impostazione tema
			setTheme(Global.THEME);

			// Caricamento layout
			setContentView(R.layout.dispositivi_credenziali);

			// Svuoto id_utente_web
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("disp_cred_id_utente_web", "").commit();

			// *************************************************************************************************************
			// Widgets
			// *************************************************************************************************************

			// btn_login
			Button btn_login = (Button) findViewById(R.id.btn_login);
			btn_login.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// Campi UI
					CheckBox check_accesso_automatico = (CheckBox) findViewById(R.id.check_accesso_automatico);
					CheckBox check_credenziali = (CheckBox) findViewById(R.id.check_credenziali);
					TextView txt_username = (TextView) findViewById(R.id.txt_username);
					TextView txt_password = (TextView) findViewById(R.id.txt_password);
					// Login thread
					loginThread(txt_username.getText().toString(), txt_password.getText().toString(),
							check_accesso_automatico.isChecked(), check_credenziali.isChecked());
				}
			});

			// Binding credenziali
			bindCredenziali();

		} catch (Exception e){

		}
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
  	protected void onDestroy() {
  		super.onDestroy();
  	}

  	@Override
  	public void onBackPressed() {
		finish();
  	}

  	// *****************************************************************************************************************
  	// Operazioni
  	// *****************************************************************************************************************

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	// Binding dei valori delle credenziali account
  	private void bindCredenziali() {

		try {
		  	CheckBox check_accesso_automatico = (CheckBox) findViewById(R.id.check_accesso_automatico);
			check_accesso_automatico.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean
					("disp_cred_accesso_automatico", false));

			CheckBox check_credenziali = (CheckBox) findViewById(R.id.check_credenziali);
		  	  check_credenziali.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean
					  ("disp_cred_salva_credenziali", false));

			TextView txt_username = (TextView) findViewById(R.id.txt_username);
			  txt_username.setText(PreferenceManager.getDefaultSharedPreferences(context).getString
					  ("disp_cred_username",""));

			TextView txt_password = (TextView) findViewById(R.id.txt_password);
			  txt_password.setText(PreferenceManager.getDefaultSharedPreferences(context).getString
					  ("disp_cred_password",""));

		  	// Automatic login reuses the saved username and password plus the checkbox states just
		  	// restored, so a successful login saves those choices again unchanged; the keyboard is
		  	// hidden because no typing is needed.
		  	if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean
					("disp_cred_accesso_automatico", false)) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// Accesso automatico
				loginThread(PreferenceManager.getDefaultSharedPreferences(context).getString
								("disp_cred_username",""),
						PreferenceManager.getDefaultSharedPreferences(context).getString
								("disp_cred_password",""),
						check_accesso_automatico.isChecked(), check_credenziali.isChecked());
			} else {
				// With saved credentials the fields are already filled, so the keyboard stays
				// hidden; otherwise focus goes to the username field.
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean
						("disp_cred_salva_credenziali", false)) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				} else {
					txt_username.requestFocus();
				}
			}

		} catch (Exception ex){
			Log.e("bindCredenziali", ex.toString());
		}
  	}

	/**
	 * Runs the login on a new thread; the progress dialog and the id live in the anonymous thread
	 * so each login attempt has its own.
	 */
	private void loginThread(final String p_username, final String p_password,
							 final boolean p_accesso_automatico, final boolean p_salva_credenziali){
		try {
			Thread thread_login= new Thread() {
				String id_utente_web= "";
				private ProgressDialog progress;
				@Override
				public void run() {
					try{
						// avvio
						runOnUiThread(new Runnable() {
							public void run() {
								progress = ProgressDialog.show(context, "", "Login in corso...");
							}
						});

						// Login utente web da cisterne
						id_utente_web = ws.UTENTE_LOGIN(p_username, p_password);

						if(evo.isNumeric(id_utente_web)) {
							PreferenceManager.getDefaultSharedPreferences(context).edit().putString
									("disp_cred_id_utente_web", id_utente_web).commit();
							// accesso automatico
							PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean
									("disp_cred_accesso_automatico", p_accesso_automatico).commit();
							// salvataggio  credenziali
							PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean
									("disp_cred_salva_credenziali", p_salva_credenziali).commit();
							// Credentials are kept when either box is ticked, because automatic
							// login needs them; only with both unticked are they wiped, e.g.
							// automatic on and save off still stores them.
							if (!p_salva_credenziali && !p_accesso_automatico) {
								// Pulisco credenziali salvate
								PreferenceManager.getDefaultSharedPreferences(context).edit().putString
										("disp_cred_username", "").commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit().putString
										("disp_cred_password", "").commit();
							} else {
								// memorizzo utente e password inserite
								PreferenceManager.getDefaultSharedPreferences(context).edit().putString
										("disp_cred_username", p_username).commit();
								PreferenceManager.getDefaultSharedPreferences(context).edit().putString
										("disp_cred_password", p_password).commit();
							}
							// Accesso effettuato
							toastLong("Accesso effettuato");

							// avvio sinottico
							runOnUiThread(new Runnable() {
								public void run() {
									startSinottico();
									finish();
								}
							});
						} else {
							toastLong(id_utente_web);
						}

					} catch (Exception e){

					} finally {
						runOnUiThread(new Runnable() {
							public void run() {
								progress.cancel();
							}
						});
					}
				}
			};
			thread_login.start();
		} catch (Exception e){

		}
	}

	// Start sinottico
	protected void startSinottico() {
		startActivity(new Intent(context, DispositiviSinottico.class));
	}

	// Toast
	public void toastShort(String txt){
		// Posts through mHandler so it can be called from the worker thread.
		mHandler.obtainMessage(1,0,0,txt).sendToTarget();
	}

	public void toastLong(String txt){
		mHandler.obtainMessage(2,0,0,txt).sendToTarget();
	}
}
