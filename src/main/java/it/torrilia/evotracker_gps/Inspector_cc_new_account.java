/*
 * Form for creating or editing an Inspector CC account stored through DatabaseHelper. When the
 * intent carries an "account" extra, showAccount copies its fields into the four text views and
 * keeps its ID. The save button runs inserisciAccount, which inserts a new row while that ID is
 * still 0 and otherwise updates the existing row, then closes the activity through mHandler.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import it.torrilia.type.InspectorCC_Account;

/**
 * Inserimento o modifica di un account Inspector CC
 */
public class Inspector_cc_new_account  extends Activity 
{
	private Context context;
	public DatabaseHelper databaseHelper;
	/**
	 * Stays 0 unless showAccount loads an account, and that 0 is what selects insert rather than
	 * update when saving.
	 */
	private long id_account;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try 
		{
			context = this;
			databaseHelper = DatabaseHelper.getInstance(this);
			
			setContentView(R.layout.inspector_account_new);
			
			// Ricezione parametri
			Bundle extras = this.getIntent().getExtras();
			if (extras != null)
			{
				// Account
				if (extras.containsKey("account"))
				{
					showAccount((InspectorCC_Account) extras.getSerializable("account"));
				}
			}

            // Salva account
            Button btn_salva = (Button) this.findViewById(R.id.btn_salva);
            btn_salva.setOnClickListener(v -> {
				Inspector_cc_new_account.this.inserisciAccount();
			});
		} 
		catch (Exception ex) 
		{
			Utils.gestioneEccezioni(context, ex);
		}
	}

	private  final  static  int FINISH = 0;
    /**
     * Bound to the main looper, so the FINISH message closes the activity on the UI thread
     * whichever thread sends it.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case FINISH:
                    finish();
                    break;
            }
        }
    };

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();		
	}
		
	/**
	 * Visualizza account specifica
	 * @param account
	 */
	private void showAccount(final InspectorCC_Account account)
	{
		try 
		{
			// Mostra activity
			Thread thread = new Thread("inspectorCcShowAccount")
			{
				public ProgressDialog progress;
				
				public void run()
				{
					try 
					{
						// runOnUiThread from this worker thread posts to the main queue in order,
						// so the dialog is created and stored in progress before the later posts
						// fill the fields and dismiss it.
						runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Caricamento..."));
						
						// Recupero dati
						id_account = account.ID;
						
						runOnUiThread(() -> {
							((TextView) findViewById(R.id.txt_alias)).setText(account.Alias);
							((TextView) findViewById(R.id.txt_cliente)).setText(account.Cliente);
							((TextView) findViewById(R.id.txt_username)).setText(account.Username);
							((TextView) findViewById(R.id.txt_password)).setText(account.Password);
						});
					} 
					catch (Exception ex) 
					{ 
						Utils.gestioneEccezioni(context, ex); 
					}
					finally
					{
						runOnUiThread(() -> progress.dismiss());
					}
				}
			};
			thread.start();			
		}
		catch (Exception ex) { Utils.gestioneEccezioni(context, ex); }
	}
	
	/**
	 * Inserisce o aggiorna l'account nel DB dell'applicazione e chiude l'activity
	 */
	private void inserisciAccount()
	{
		try 
		{
			Thread thread = new Thread("inspectorCcInserisciAccount")
			{
				public ProgressDialog progress;
				
				public void run()
				{
					try 
					{
						runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Salvataggio..."));
						
						String alias = ((TextView) findViewById(R.id.txt_alias)).getText().toString();
						String cliente = ((TextView) findViewById(R.id.txt_cliente)).getText().toString();
						String username = ((TextView) findViewById(R.id.txt_username)).getText().toString();
						String password = ((TextView) findViewById(R.id.txt_password)).getText().toString();
						
						// The text is read from the views as it is at save time, so edits made
						// after showAccount are what get stored.
						if (id_account == 0)
						    databaseHelper.inserisciAccountInspectorCC(alias, cliente, username, password);
						else
							databaseHelper.updateAccountInspectorCCbyID(id_account, alias, cliente, username, password);
					} 
					catch (Exception ex) 
					{ 
						Utils.gestioneEccezioni(context, ex); 
					}
					finally
					{
						// Runs in finally, so the dialog is dismissed and the activity finishes
						// whether the save succeeded or threw; FINISH is also passed as arg1,
						// which handleMessage does not read.
						runOnUiThread(() -> {
							progress.dismiss();
							mHandler.obtainMessage(FINISH, FINISH, 0).sendToTarget();
						});
					}
				}
			};
			thread.start();			
		}
		catch (Exception ex) { Utils.gestioneEccezioni(context, ex); }
	}
}
