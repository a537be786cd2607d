/*
 * Lists the locally stored CC inspector accounts and lets the user pick one, which goes back to
 * the caller as the account extra with RESULT_OK. The rows come from databaseHelper, followed by a
 * last add row with ID 0. Tapping that row, or long-pressing a real account, first asks for the
 * admin password saved in the Password_Opzioni preference. The add row then opens
 * Inspector_cc_new_account, while a long-pressed account offers edit, which opens the same
 * activity with the account, or delete. onResume rebuilds the list, so changes made in the editor
 * appear on return, and a delete refreshes it directly.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.torrilia.type.InspectorCC_Account;

import java.util.ArrayList;

public class Inspector_cc_account extends AppCompatActivity{
	
	Context context;
	public DatabaseHelper databaseHelper;
	
	/**
	 * Action codes that credenzialiAdmin uses to decide what follows a correct password.
	 */
	final static int NUOVO = 1;
	final static int MODIFICA = 2;
	
	/**
	 * Runs on the main looper; what 1 shows obj as a short toast, what 2 as a long one, and any
	 * other code is ignored.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper()) {
		
        @Override
        public void handleMessage(Message message) {
        	switch(message.what){
	        	case 1:
	        		Toast.makeText(context, message.obj.toString(), Toast.LENGTH_SHORT).show();
	        		break;
	        	case 2:
	        		Toast.makeText(context, message.obj.toString(), Toast.LENGTH_LONG).show();
	        		break;
        	}
        }
    };
    
    @Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		try{
			context = this;
			databaseHelper = DatabaseHelper.getInstance(this);
			
			setContentView(R.layout.inspector_account_list);	
		}
		catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
    }
	
    /**
     * Runs on first start and again after returning from Inspector_cc_new_account, so the list
     * always reflects the database.
     */
    protected void onResume() 
	{
		super.onResume();
		try{
	      	showAccount();
		}
		catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}
    
   
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Returns RESULT_CANCELED with an empty intent, so the caller gets no account extra.
	 */
	public void onBackPressed(){
		setResult(RESULT_CANCELED,new Intent());	
		finish();
	}
	
	private void showAccount(){
		try{
			
			// All work is posted to the UI thread in order (show progress, fill list, dismiss), so
			// progress is set before the finally block's dismiss runs.
			new Thread("inspectorCcShowAccount"){
				ProgressDialog progress;
				
				@Override
				public void run() {
					
					try{
						runOnUiThread(() -> {
			            	progress = ProgressDialog.show(context, "", "Caricamento...");
			            });
						
						final ListView list = (ListView) findViewById(R.id.listview);
						
						runOnUiThread(() -> {
							// getAccountArray runs here, on the UI thread, when this runnable
							// executes.
							CustomAdapterAccount adapter = new CustomAdapterAccount(context, R.layout.list_generic_item, getAccountArray());
							list.setAdapter(adapter);
				            list.setOnItemClickListener((parent, view, position, id) -> {
								InspectorCC_Account account = (InspectorCC_Account) parent.getItemAtPosition(position);
								azioneAccount(account);
								
							});
				            list.setOnItemLongClickListener((parent, view, position, id) -> {
								InspectorCC_Account account = (InspectorCC_Account) parent.getItemAtPosition(position);
								// The add row has no long-press action; returning false leaves the
								// event unconsumed.
								if(account.ID == 0) return false;
								azioneAccountLong(account);
								return true;
							});
						});
					}
					catch(Exception e){
						Utils.gestioneEccezioni(context, e);
					}
					finally {
						runOnUiThread(() -> progress.dismiss());
		            }
				}
				
			}.start();
			
		}
		catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
		    	
	}
	
    /*
     * Restituisce l'array list di inspectorAccount
     */   
    private ArrayList<InspectorCC_Account> getAccountArray()
    {
        // Cursor columns 0 to 4 map to the ID and the four strings of InspectorCC_Account, in that
        // order.
        ArrayList<InspectorCC_Account> tabella = new ArrayList<>();
        try{
        	
	        // The try-with-resources block closes the cursor even if a row fails to read.
	        try(Cursor sql_result = databaseHelper.getAccountInspectorCC()){
		        while(sql_result.moveToNext()) 
		        	tabella.add(new InspectorCC_Account(sql_result.getLong(0), sql_result.getString(1), sql_result.getString(2), sql_result.getString(3), sql_result.getString(4)));
		    }
	    	// The ID 0 add row always comes last, after every stored account.
	    	tabella.add(new InspectorCC_Account(0, "Aggiungi nuovo account...", "", "", ""));
        }
        catch(Exception e){
        	// On any error the list is emptied, including the add row, so the screen shows no rows
        	// at all.
        	tabella.clear();
        }
        return tabella;
          	
    }
    
    
    private void azioneAccount(InspectorCC_Account account){
    	try{
    		// ID 0 marks the add row; any other ID is a stored account.
    		if(account.ID == 0)
    			credenzialiAdmin(NUOVO, account);
    		else
    			selezioneAccount(account);
    	}
    	catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
    private void azioneAccountLong(InspectorCC_Account account){
    	try{
    		credenzialiAdmin(MODIFICA, account);
    	}
    	catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
    private void dialogModifica(InspectorCC_Account account){
    	try{
    		final CharSequence[] items = {"Modifica", "Elimina"};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
		 	builder.setTitle(account.Alias);
		 	builder.setItems(items, (dialog, item) -> {
		 	    dialog.dismiss();
		 	    switch(item){
	 	    		case 0:
	 	    			modificaAccount(account);
	 	    			break;
	 	    		case 1:
	 	    			eliminaAccount(account);
	 	    			break;
	 	    	}
		 	});
		 	AlertDialog alert = builder.create();
		 	alert.show();
    	}
    	catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
    private void nuovoAccount(){
    	try{
    		Intent r_intent = new Intent(context,Inspector_cc_new_account.class);
    		startActivityForResult(r_intent,0);
    	}
    	catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
    private void selezioneAccount(InspectorCC_Account account){
    	try{
    		Intent r_intent = new Intent();
        	// The caller reads the chosen account under the key account.
        	r_intent.putExtra("account", account);    	
    		setResult(RESULT_OK, r_intent);
    		finish();
    	}
    	catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
    private void eliminaAccount(InspectorCC_Account account){    	
    	try 
        {	
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setTitle("Eliminazione account");
    		builder.setMessage("Eliminare l'account \"" + account.Alias + "\"?");	
    		builder.setCancelable(true);
    		builder.setPositiveButton("Elimina", (dialog, which) -> {
    			databaseHelper.deleteAccountInspectorCCbyID(account.ID);
    			
    			// If the deleted account is the one saved as current, both the CC client id and
    			// the account id preferences are reset to 0.
    			if(account.ID == PreferenceManager.getDefaultSharedPreferences(context).getLong("id_account_CC", 0)){
	    			Utils.putIntPreference(context, "id_cliente_CC", 0);
	    			Utils.putLongPreference(context, "id_account_CC", 0);
    			}
	    			
    			// Reloads the list right away, since no other activity is started that would
    			// trigger onResume.
    			showAccount();
    			dialog.dismiss();
    		});
    		builder.setNegativeButton("Annulla", (dialog, which) -> {
    			dialog.dismiss();
    		});
    		AlertDialog dialog = builder.create();
    		dialog.show();
        }
        catch (Exception e) 
        {
        	Utils.gestioneEccezioni(context, e);
        }
    }
    	
    private void modificaAccount(InspectorCC_Account account)
    {
    	try{
    		Intent r_intent = new Intent(context,Inspector_cc_new_account.class);
    		r_intent.putExtra("account", account);
    		startActivityForResult(r_intent,0);
    	}
    	catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
    private void credenzialiAdmin(final int azione, final InspectorCC_Account account){
	    
    	try{
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);				
		    alert.setTitle("Admin");
		    alert.setMessage("Inserisci password:");
		    
		    // The input is masked and opens the numeric keypad.
		    final EditText ps = new EditText(this);
		    ps.setTransformationMethod(new PasswordTransformationMethod());
		    ps.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		    FrameLayout container = new FrameLayout(this);
		    FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		    params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
		    params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
		    ps.setLayoutParams(params);
		    container.addView(ps);
		        
		    alert.setView(container);
		
		    alert.setPositiveButton("Ok", (dialog, whichButton) -> {
			  	 // If the preference is unset, getStringPreference's result cannot match and every
			  	 // input counts as wrong.
			  	 String psconf = Utils.getStringPreference(context, "Password_Opzioni");
			  	 String value = ps.getText().toString();
			  	 if(value.equals(psconf)){
			  		 switch(azione){
			  			 case NUOVO:
			  				nuovoAccount();
			  				break;
			  			case MODIFICA:
			  				dialogModifica(account);
			  				break;
			  		 }
			  		 
			  	 }
			  	 else{
			  		// mHandler is passed so the message can be shown from the main looper.
			  		Utils.toastShort(context, mHandler, "Password errata");
			  	 }
			});
		        
		    // A null listener just closes the dialog.
		    alert.setNegativeButton("Annulla", null);
		        
		    alert.create().show();
    	}
    	catch(Exception e){
    		Utils.gestioneEccezioni(context, e);
    	}
    }
    
    
    /**
     * Returns true without adding any items.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu Menu) 
	{  			
		return true;
    }

    

	/**
	 * Shows only each account's Alias in the txt_1 view of the given row layout.
	 */
	public class CustomAdapterAccount extends ArrayAdapter<InspectorCC_Account>{

		ArrayList<InspectorCC_Account> l_array_account;
		int textViewResourceId;
		
		public CustomAdapterAccount(Context context, int textViewResourceId, ArrayList<InspectorCC_Account> objects) {
			super(context, textViewResourceId, objects);
			// getView reads from this copy, while the base ArrayAdapter keeps objects for getItem,
			// which the click listeners use.
			l_array_account = new ArrayList<InspectorCC_Account>(objects);
			this.textViewResourceId = textViewResourceId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			
			// Inflates a row only when the ListView has none to reuse.
			if(row == null)
				row = getLayoutInflater().inflate(textViewResourceId, parent,false);
			
			InspectorCC_Account account = l_array_account.get(position);
	
			TextView txt_1 = (TextView) row.findViewById(R.id.txt_1);
	
			txt_1.setText(account.Alias);		
			
			return row;
		}
	}
	
}
