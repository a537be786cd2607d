package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Cliente;
import it.torrilia.type.Rapportino;
import java.util.ArrayList;

public class AT_MainAzioniAvanzate extends Activity {

    private EvoWebService ws;
	public Context context;

    /**
     * Background thread that fetches calls near lat/lon within metri and shows them in a
     * selectable dialog. Network work stays off the UI thread, and every view change goes through
     * runOnUiThread.
     */
    public class RicercaChiamataThread extends Thread {
        ProgressDialog progress;
        String msg = "";
        String filtro;
        int metri;
        String lat, lon;
        String id_dispositivo;
        ArrayList<Chiamata> array_chiamate;
        AlertDialog.Builder builder;
        Dialog dialog_chiamate;

        public RicercaChiamataThread(String filtro, String lat, String lon, int metri, String id_dispositivo) {
            this.filtro = filtro;
            this.metri = metri;
            this.lat = lat;
            this.lon = lon;
            this.id_dispositivo = id_dispositivo;
        }

        public void run() {
            try {
                //ProgressDialog
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress = ProgressDialog.show(context, "",
                                "Ricerca chiamate in corso...");
                    }
                });

                //Recupero chiamate col filtro impostato
                array_chiamate = CHIAMATE_GET(filtro, lat, lon, metri, 0, id_dispositivo, 0);

                if (array_chiamate.size() == 0) {
                    msg = "Nessuna chiamata disponibile";
                }

                //Visualizzo le chiamate con la possibilità di selezionarle
                runOnUiThread(new Runnable() {
                    public void run() {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.list_chiamate, (ViewGroup) findViewById(R.id.list_chiamate_root));

                        ListView lst = (ListView) layout.findViewById(R.id.listview_chiamate);
                        CustomAdapterChiamate adapter = new CustomAdapterChiamate(context, R.layout.list_chiamate_item, array_chiamate);
                        lst.setAdapter(adapter);

                        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                                Chiamata el = (Chiamata) a.getItemAtPosition(i);

                                // The action depends on the state of the selected call
                                switch (el.Stato) {
                                    // States 0 and 1 share one action, and the list dialog closes
                                    // afterwards. State 2 opens details and leaves the dialog
                                    // open. Any other state does nothing.
                                    case 0:
                                    case 1:
                                        AzioneChiamata(el);
                                        dialog_chiamate.dismiss();
                                        break;

                                    case 3:
                                        AzioneChiamataTerminata(el);
                                        dialog_chiamate.dismiss();
                                        break;

                                    case 2:
                                        DettagliChiamata(el);
                                        break;

                                    default:
                                        break;

                                }
                            }
                        });

                        builder = new AlertDialog.Builder(context);
                        builder.setTitle("Chiamate");
                        builder.setPositiveButton("Chiudi",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.setView(layout);

                        // For an empty result no dialog is created and only the toast appears.
                        // dialog_chiamate is assigned only here, so the item listener can only
                        // fire once it exists.
                        if (array_chiamate.size() > 0) {
                            dialog_chiamate = builder.create();
                            dialog_chiamate.show();
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure, including in CHIAMATE_GET, is turned into the toast text shown from
                // finally.
                msg = e.toString();
            } finally {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!msg.equals("")) {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                        // The finally block's task is queued after the task that shows the dialog,
                        // from the same thread, so it runs later on the UI thread and progress is
                        // already set here.
                        progress.cancel();
                    }
                });
            }
        }
    }
	
	/**
	 * Loads the report templates for one call and lets the user pick one to start. Errors are
	 * swallowed, so only the empty-list message can reach the user.
	 */
	public class RapportinoThread extends Thread{
		ProgressDialog progress;
		String msg = "";
		Chiamata chiamata;
	    ArrayList<Rapportino> array_rapportini = new ArrayList<Rapportino>();
        AlertDialog.Builder builder;
        Dialog dialog;
		
		public RapportinoThread(Chiamata chiamata){
			this.chiamata = chiamata;
		}
		
		public void run(){
			try{
			    //ProgressDialog
				runOnUiThread(new Runnable() {
	    		    public void run() {
	    		    	progress = ProgressDialog.show(context, "",
                                "Caricamento...");
	    		    }
	    		});
				
				array_rapportini = ws.RAPPORTINI_MODELLO_GET();
				
				if(array_rapportini.size() == 0){
					msg = "Nessun rapportino disponibile...";
					// Returning here still runs finally, which closes the progress dialog and
					// shows the message as a short toast. No list dialog is built.
					return;
				}
				
				//Visualizzo i rapportini con la possibilità di selezionarle
				runOnUiThread(new Runnable() {
    		        public void run() {
    					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	        	
		  	    		View layout = inflater.inflate(R.layout.list_rapportini, (ViewGroup) findViewById(R.id.list_root));

		  	    		ListView lst = (ListView) layout.findViewById(R.id.listview);
		  	    		CustomAdapterRapportini adapter = new CustomAdapterRapportini(context, R.layout.list_rapportini_item, array_rapportini );
		  	    		lst.setAdapter(adapter);
		  	    		
		  	    		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  	    			@Override
		  	    			public void onItemClick(AdapterView<?> a, View v, int i, long id) {		  	    				 
		  	    		        Rapportino el = (Rapportino) a.getItemAtPosition(i);
		  	    		        
		  	    		        // chiamata is the call given to the thread's constructor, so the
		  	    		        // chosen report is tied to its client and call.
		  	    		        start_rapportino(el.ID, el.Descrizione, chiamata.ID_Cliente, chiamata.ID_Chiamata, false, null, null);
		  	    		        
		  	    		        dialog.dismiss();
		  	    		    }
                        });
		  	    		
				    	builder = new AlertDialog.Builder(context);			    	
				    	builder.setTitle("Rapportini");
				    	
				    	builder.setPositiveButton("Chiudi",
					    	    new DialogInterface.OnClickListener() {
					    	        public void onClick(DialogInterface dialog, int id) {
					    	        	dialog.dismiss();
					    	        }
					    	    });
				    	
				    	builder.setView(layout);

				        dialog = builder.create();
				        dialog.show();
    		        }
    		    });
			}catch(Exception e){
				// The error is not reported to the user
			}finally{
				runOnUiThread(new Runnable() {
    		        public void run() {
    		        	// Queued after the task that shows the dialog, so progress is set by the
    		        	// time this runs. It also runs after the early return for an empty list,
    		        	// which is how that message gets shown.
    		        	progress.cancel();
    		        	
	    		        if(!msg.equals(""))
				        	Toast_Short(msg );
    		        }
    		    });
			}
		}	
	}
	
	/**
	 * Same flow as RicercaChiamataThread, but for clients. The operator id defaults to 0 when the
	 * preference is missing, and the associated-locations flag defaults to "0".
	 */
	public class RicercaClienteThread extends Thread {
        ProgressDialog progress;
        String msg = "";
        String filtro;
        int metri;
        String lat, lon;
        ArrayList<Cliente> array_clienti;
        AlertDialog.Builder builder;
        Dialog dialog_clienti;

        public RicercaClienteThread(String filtro, String lat, String lon, int metri) {
            this.filtro = filtro;
            this.metri = metri;
            this.lat = lat;
            this.lon = lon;
        }

        public void run() {
            try {
                //ProgressDialog
                runOnUiThread(new Runnable() {
                    public void run() {
                        progress = ProgressDialog.show(context, "",
                                "Ricerca clienti in corso...");
                    }
                });

                //Recupero clienti col filtro impostato
                array_clienti = CLIENTI_GET_ZONA(filtro, lat, lon, metri, false,
                        PreferenceManager.getDefaultSharedPreferences(context).getInt("ID_Operatore", 0),
                        Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(AT_MainAzioniAvanzate.this.context).getString("Visualizza_Ubicazioni_Associate", "0"))
                );

                if (array_clienti.size() == 0) {
                    msg = "Nessun cliente disponibile";
                }

                //Visualizzo i clienti con la possibilità di selezionarlo
                runOnUiThread(new Runnable() {
                    public void run() {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.list_clienti, (ViewGroup) findViewById(R.id.list_filtro_azioni_root));

                        ListView lst = (ListView) layout.findViewById(R.id.listview_filtro_azioni);
                        CustomAdapterClienti adapter = new CustomAdapterClienti(context, R.layout.list_clienti_item, array_clienti);
                        lst.setAdapter(adapter);

                        // Picking a client runs its action and then closes the list.
                        lst.setOnItemClickListener((p, v, pos, id) -> {
                            Cliente el = (Cliente) p.getItemAtPosition(pos);
                            AzioneCliente(el);
                            dialog_clienti.dismiss();
                        });

                        builder = new AlertDialog.Builder(context);
                        builder.setTitle("Clienti");
                        builder.setPositiveButton("Chiudi",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.setView(layout);

                        // dialog_clienti is assigned only for a non-empty list, and only then can
                        // the item listener that dismisses it be reached.
                        if (array_clienti.size() > 0) {
                            dialog_clienti = builder.create();
                            dialog_clienti.show();
                        }
                    }
                });
            } catch (Exception e) {
                // This also catches a NumberFormatException if the stored
                // "Visualizza_Ubicazioni_Associate" value is not an integer. The text is shown as
                // a long toast from finally.
                msg = e.toString();
            } finally {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!msg.equals("")) {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }
                        progress.cancel();
                    }
                });
            }
        }
    }
	
	/**
	 * Adapter for report rows. Each row shows Descrizione and Note.
	 */
	public class CustomAdapterRapportini extends ArrayAdapter<Rapportino>{
	    ArrayList<Rapportino> l_array;
	    int textViewResourceId;
	    public CustomAdapterRapportini(Context context, int textViewResourceId,
	    		ArrayList<Rapportino> array_rapportini) {
	        super(context, textViewResourceId, array_rapportini);
	        // Copied once at construction, so getView works from this snapshot.
	        this.l_array = new ArrayList<Rapportino>(array_rapportini);
	        
	        this.textViewResourceId = textViewResourceId;
	    }
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) { 	    	
	        // Reuses a recycled row view when one is given and inflates a new one only when
	        // convertView is null.
	        if (convertView == null) {
	            LayoutInflater inflater = getLayoutInflater();
	            convertView = inflater.inflate(textViewResourceId, parent,false);
	        }
	        
	        // Rows are read from the copy made in the constructor, not from the adapter's own
	        // list. Later changes to the list passed in do not show here.
	        Rapportino rapportino = (Rapportino) this.l_array.get(position);
	        TextView textViewId = (TextView) convertView.findViewById( R.id.txt_descrizione );
	        textViewId.setText(rapportino.Descrizione);
	        
	        TextView textViewInfo = (TextView) convertView.findViewById( R.id.txt_note );
	        textViewInfo.setText(rapportino.Note);
	        return convertView;
	    }
	}
}
