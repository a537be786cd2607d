/*
 * Preference screen for the transmission interval, which must be at least 60 seconds. It also
 * shows the stored operator name as a summary. Closing the screen sends a SET_CONFIG broadcast.
 * The class also holds a blocking HTTP GET that fetches the shop list for the configured client
 * and parses the XML reply into Negozio objects. Its adapter renders such a list as rows of code
 * and description.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.torrilia.type.Negozio;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class OP_Inspector extends PreferenceActivity {

	Context  context;
    
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Carico l'interfaccia preferenze
        addPreferencesFromResource(R.xml.preferences_inspector);
        
        context = this;
        
        SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(this);
        
        Preference pref = (Preference) findPreference("intervallo_trasmissione");
        // With no stored value, the summary reads just " secondi".
        pref.setSummary(preferenze.getString("intervallo_trasmissione", "") + " secondi");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Text that fails to parse counts as 0, so it is rejected like any value under 60.
				// For example, "30" is refused, while "120" is saved with the summary "120
				// secondi".
				int val;
				try {
					val = Integer.parseInt((String)newValue);
				} catch (NumberFormatException e) {
					val = 0;
				}
				
				if (val < 60) {
					AlertDialog.Builder builder = new AlertDialog.Builder(OP_Inspector.this);
					builder.setTitle("Attenzione");
					builder.setMessage("Inserire un valore maggiore o uguale a " + String.valueOf(60) + ".");
					builder.setCancelable(false);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {				
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					
					AlertDialog alert = builder.create();
				    alert.show();
				    
				    return false;
				} else {
					preference.setSummary((String)newValue + " secondi");
					return true;
				}
			}
		});
        
        pref = (Preference) findPreference("inspector_ispettore_desc");
        // Shows the value stored under Nome_Operatore, or an empty summary when it is absent.
        pref.setSummary(preferenze.getString("Nome_Operatore",""));
        
	}
	
	@Override
	protected void onDestroy () {
		
		super.onDestroy();
		
		// Sent on every close of the screen to notify receivers registered for that action. A
		// failure to send is ignored.
		try {
			Intent mIntent = new Intent();
			mIntent.setAction("it.torrilia.SET_CONFIG");
			sendBroadcast(mIntent);
		} catch (Exception e) {
			return;
		}
	}
	
	@Override
    public void onBackPressed() {
		finish();
    }
	
	/**
	 * Returns the shops for the stored id_cliente. On any failure it returns whatever was
	 * collected so far, possibly an empty list, but never null.
	 */
	public ArrayList<Negozio> ISPEZIONI_GET_NEGOZI() {
		
		HttpURLConnection

		wsCall = null;

		URL Uri = null;
		
		ArrayList<Negozio> arrayValues = new ArrayList<Negozio>();
		
		Document root;
		
		try {
			String wsAddress = "";

			try {

				SharedPreferences preferenze = PreferenceManager
						.getDefaultSharedPreferences(context);
				
				wsAddress = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/" + "ISPEZIONI_GET_NEGOZI" + "?";
				wsAddress += "p_Cliente=" + preferenze.getString("id_cliente", "");
				wsAddress += "&p_Username=&p_Password=";
				

			} catch (Exception e) {
				arrayValues.clear();
				return arrayValues;
			}
			
			// Only spaces and newlines are escaped, as %20 and %0d. Other characters go into the
			// query unchanged.
			try {

				// Lancio richiesta al Web Service
				Uri = new URL(wsAddress.replace(" ", "%20").replace("\n",
						"%0d"));

				wsCall = (HttpURLConnection) Uri.openConnection();
				// The same configured timeout applies both to connecting and to reading.
				wsCall.setConnectTimeout(Utils.getTimeoutWs(context));
				wsCall.setReadTimeout(Utils.getTimeoutWs(context));
				wsCall.setRequestMethod("GET");
				wsCall.setDoOutput(false);
				wsCall.setDoInput(true);

				wsCall.connect();

				try {

					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
							.newInstance();
					// Entity references in the reply are left unexpanded by the parser.
					docBuilderFactory.setExpandEntityReferences(false);
					DocumentBuilder docBuilder = docBuilderFactory
							.newDocumentBuilder();
					root = docBuilder.parse(wsCall.getInputStream());
					
					// Without a NewDataSet element, the list stays empty.
					if (root.getElementsByTagName("NewDataSet").item(0) != null)
					{
							NodeList listaFigli = root.getElementsByTagName("NewDataSet").item(0).getChildNodes();
	                				                				
		    				for (int i = 0; i < listaFigli.getLength(); i++)
	    					{	
								
							// Only NEGOZI children count. Within each one, ID, Descrizione and
							// Sigla are read from the first child's text, and other elements are
							// skipped.
							if (listaFigli.item(i).getNodeName().equals("NEGOZI"))
		    					{
								
								NodeList listaFigli2 = listaFigli.item(i).getChildNodes();
								
								String sigla = "";
								String descrizione = "";
								int idnegozio = 0;
								
								for (int a = 0; a < listaFigli2.getLength(); a++) {
																	
									if (listaFigli2.item(a).getNodeName().equals("ID"))
									{
										// A non-numeric or empty ID throws into the catch below.
										// That ends parsing but keeps the shops already added.
										idnegozio = Integer.parseInt(listaFigli2.item(a).getFirstChild().getNodeValue());
									}
									else if (listaFigli2.item(a).getNodeName().equals("Descrizione"))
									{
										descrizione = listaFigli2.item(a).getFirstChild().getNodeValue();
									}
									else if (listaFigli2.item(a).getNodeName().equals("Sigla"))
									{
										sigla = listaFigli2.item(a).getFirstChild().getNodeValue();
									}
																		
								}
								
								// Entries whose ID is missing or not above 0 are dropped. For
								// example, an entry with ID 0 is skipped even if it has a
								// description.
								if (idnegozio > 0) {									
									arrayValues.add(new Negozio(idnegozio, descrizione, sigla));
								}
								
		    					}//Chiudo if
	    					}//Chiudo for
				}
				} catch (Exception e) {

				}

			} catch (Exception e) {

			} finally {
				// The connection is closed whether or not parsing succeeded.
				if (wsCall != null) {
					wsCall.disconnect();
				}
			}
		} catch (Throwable e) {
			return arrayValues;
		}
		 
		return arrayValues;
	}
	
	public class CustomAdapterNegozi extends ArrayAdapter<Negozio> {

		ArrayList<Negozio> l_array_negozio = new ArrayList<Negozio>();
	
		int 			   textViewResourceId;
	   
	    public CustomAdapterNegozi(Context context, int textViewResourceId,ArrayList<Negozio> objects) {
	        super(context, textViewResourceId,objects);
	        // Rows are read from this shallow copy, so later changes to the caller's list do not
	        // change what getView shows. The row count still comes from the list passed to super.
	        l_array_negozio = ((ArrayList<Negozio>)objects.clone()); 
	        this.textViewResourceId = textViewResourceId;
	    }

	    public View getView(int position, View convertView,ViewGroup parent) {
	        
	    	//Ottengo il layout da usare per inizializzare l'elemento
	    	if (convertView == null) {
	    		// A recycled row is reused as is. A new row is inflated from the layout id passed
	    		// to the constructor, which must contain txt_sigla and txt_descrizione.
	    		convertView = getLayoutInflater().inflate(textViewResourceId, parent, false);
	    	}
	    	    	
	    	Negozio elemento = l_array_negozio.get(position);
	        
	        TextView textViewSigla_negozio = (TextView)convertView.findViewById(R.id.txt_sigla);   
	        textViewSigla_negozio.setText(elemento.Sigla);
	        
	        TextView textViewDescrizione_negozio = (TextView)convertView.findViewById(R.id.txt_descrizione);   
	        textViewDescrizione_negozio.setText(elemento.Descrizione);
	        
	        return convertView;
	    }
	}
}
