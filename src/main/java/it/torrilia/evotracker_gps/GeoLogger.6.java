package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.torrilia.type.GeoLoggerConsegne;
import it.torrilia.type.GeoLoggerGiro;

import java.text.SimpleDateFormat;

public class GeoLogger extends FragmentActivity implements ActionBar.TabListener {
	
	
    private Context context;
    
	DatabaseHelper databaseHelper;

	String g_veicolo_id = "";
	int g_operatore_id = 0;

    GeoLogger_DDT geoLogger_DDT ;
    GeoLogger_Consegne geoLogger_Consegne ;
    GeoLogger_Sensori geoLogger_Sensori ;
    GeoLogger_Giro geoLogger_Giro ;
	

 // Classe per controllare la firma della consegna merce
    private class confermaConsegna {
    	Context context;
    	Handler handler;
    	GeoLoggerConsegne item;
    	String nome_operatore = "";
    	Dialog g_dialog;

    	/**
    	 * Building the object starts the whole flow: question, then recipient name, then
    	 * signature.
    	 */
    	public confermaConsegna(Context context, Handler handler, GeoLoggerConsegne item) {
    		this.context = context;
    		this.handler = handler;
    		this.item = item;

    		dialogConferma();
    	}

    	private void dialogConferma() {
    		try {
    			Utils.genericQuest(context, handler, "CONSEGNA MERCE", "Confermare la consegna della merce con documento " + item.documento_trasporto +", consegna " + item.numero +  "?",
    					new Runnable() {
    				public void run() {
    					dialogNome();
    				}
    			}, null);

    		} catch (Exception ex) {
    			Utils.gestioneEccezioni(context, ex);
    		}
    	}

    	/**
    	 * The dialog is built inside handler.post, so it is created on the handler's thread even
    	 * when the caller is on another thread.
    	 */
    	private void dialogNome() {

    		handler.post(new Runnable() {
    			EditText txt_filtro;
    			public void run() {

    				AlertDialog.Builder builder = new AlertDialog.Builder(confermaConsegna.this.context);
    				builder.setTitle("Nome operatore destinatario"); 

    				txt_filtro = new EditText(context);
    	
    				txt_filtro.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    				builder.setView(txt_filtro);

    				builder.setNegativeButton("Annulla", new OnClickListener() {
    					@Override
    					public void onClick(final DialogInterface dialog, final int which) {
    						dialog.dismiss();
    					}
    				});

    				builder.setPositiveButton("Ok", new OnClickListener() {
    					@Override
    					public void onClick(final DialogInterface dialog, final int which) {
    						dialog.dismiss();

    						// The name is read before dialogFirma, which puts it into the label of
    						// the signature request.
    						nome_operatore = txt_filtro.getText().toString();
    						
    						dialogFirma();
    					}
    				});

                    
    				// Only the two buttons can close the dialog. "Annulla" ends the flow without
    				// asking for a signature.
    				builder.setCancelable(false);

    				AlertDialog dialog = builder.create();
    				dialog.show();

    			}
    		});

    	}

    	private void dialogFirma() {

    		// The receiver is registered before the signature is requested at the end of this
    		// method, so the result broadcast cannot arrive before anything is listening.
    		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
    		ContextCompat.registerReceiver(context, new BroadcastReceiver() {

    			@Override
    			public void onReceive(Context context, final Intent intent) {
    				try {
    				if (intent.getAction().equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {
    					if (intent.getBooleanExtra("result", false)) {

    						// Unregistered only on a positive result. On a refusal it stays
    						// registered, so the result of the repeated request below reaches the
    						// same receiver.
    						context.unregisterReceiver(this);
    						
    						// The database writes and the sleeps run off the main thread, where
    						// onReceive is called.
    						new Thread("") {
    							@SuppressLint("SimpleDateFormat")
								@Override
    							public void run() {
    							try {
    								
    								byte[] array_byte = intent.getByteArrayExtra("bytes");

    								// The signature is stored as a JPEG data URI. Base64.DEFAULT
    								// inserts line breaks in the encoded text.
    								String valore_firma = "data:image/jpeg;base64," + Base64.encodeToString(array_byte, Base64.DEFAULT);
    								
    								int intento = 0;
    								
    								// This loop runs the update ten times whatever it returns,
    								// with a 50 ms pause each time, so about half a second in
    								// total.
    								do {

    								databaseHelper.aggiornaGeoLoggerConsegneConsegna(
    										item.documento_trasporto,
    										item.numero ,
    										new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(System.currentTimeMillis()), 
        									valore_firma						
    										);
    				
    								
    								intento++;
    								
    								// Aspetto un po'
									Thread.sleep(50);
									
    								}
    								while (intento < 10);  // Controllo quante volte ho scritto
    								
    								// The refresh is sent before the upload starts, so the list
    								// updates even if the upload then fails.
    								Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);

    								// Trasferisco i dati al server
    								uploadData();

   						
    							} catch (Exception ex) {
    								Utils.gestioneEccezioni(context, ex);
    							}
    							}
    						}.start();

    					} else {

    						Utils.genericRetry(context, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.",
    								new Runnable() {
    							@Override
    							public void run() {
    								richiestaFirma(context, item.documento_trasporto  + " - " + item.numero, "DEST. " + nome_operatore);
    							}								
    						});
    					}
    				}
    				} catch (Exception ex) {
    					Utils.gestioneEccezioni(context, ex);
    				}
    			}
    		}, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);

    		richiestaFirma(context, item.documento_trasporto  + " - " + item.numero, "DEST. " + nome_operatore);
    	}

    }


    
 // Classe per controllare la firma del ritiro merce
    private class confermaRitiro {
    	Context context;
    	Handler handler;
    	GeoLoggerConsegne item;
    	String nome_operatore = "";
    	Dialog g_dialog;

    	/**
    	 * Same flow as confermaConsegna. Here the update also records the giro, the device, the
    	 * operator and the vehicle, and stops as soon as it succeeds.
    	 */
    	public confermaRitiro(Context context, Handler handler, GeoLoggerConsegne item) {
    		this.context = context;
    		this.handler = handler;
    		this.item = item;

    		dialogConferma();
    	}

    	private void dialogConferma() {
    		try {
    			Utils.genericQuest(context, handler, "RITIRO MERCE", "Confermare il ritiro della merce con documento " + item.documento_trasporto  +", consegna " + item.numero + "?",
    					new Runnable() {
    				public void run() {
    					dialogNome();
    				}
    			}, null);

    		} catch (Exception ex) {
    			Utils.gestioneEccezioni(context, ex);
    		}
    	}

    	/**
    	 * The dialog is built inside handler.post, and setCancelable(false) leaves only the two
    	 * buttons to close it.
    	 */
    	private void dialogNome() {

    		handler.post(new Runnable() {
    			EditText txt_filtro;
    			public void run() {

    				AlertDialog.Builder builder = new AlertDialog.Builder(confermaRitiro.this.context);
    				builder.setTitle("Nome operatore mittente"); 

    				txt_filtro = new EditText(context);
    	
    				txt_filtro.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    				builder.setView(txt_filtro);

    				builder.setNegativeButton("Annulla", new OnClickListener() {
    					@Override
    					public void onClick(final DialogInterface dialog, final int which) {
    						dialog.dismiss();
    					}
    				});

    				builder.setPositiveButton("Ok", new OnClickListener() {
    					@Override
    					public void onClick(final DialogInterface dialog, final int which) {
    						dialog.dismiss();

    						nome_operatore = txt_filtro.getText().toString();
    						
    						dialogFirma();
    					}
    				});

                    
    				builder.setCancelable(false);

    				AlertDialog dialog = builder.create();
    				dialog.show();

    			}
    		});

    	}

    	/**
    	 * The receiver is registered before the request so the result is not missed. It is
    	 * unregistered only when the signature succeeds, so a retry reuses it.
    	 */
    	private void dialogFirma() {

    		ContextCompat.registerReceiver(context, new BroadcastReceiver() {

    			@Override
    			public void onReceive(Context context, final Intent intent) {
    				try {
    				if (intent.getAction().equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {
    					if (intent.getBooleanExtra("result", false)) {

    						context.unregisterReceiver(this);
    						
    						new Thread("") {
    							@SuppressLint("SimpleDateFormat")
								@Override
    							public void run() {
    							try {
    								
    								byte[] array_byte = intent.getByteArrayExtra("bytes");

    								String valore_firma = "data:image/jpeg;base64," + Base64.encodeToString(array_byte, Base64.DEFAULT);
    								
    								
    								// The timestamp is taken once, so every attempt writes the
    								// same value.
    								String data_ora_consegna = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(System.currentTimeMillis());
    								
    								int intento = 0;
    								int rr = 0;
    								
    								// The loop stops at the first attempt that reports at least
    								// one row, or after ten attempts (about 500 ms in the worst
    								// case).
    								do {

    								// g_giro must be non-null by now. Otherwise the exception is
    								// handled below and nothing is written.
    								rr = databaseHelper.aggiornaGeoLoggerConsegneRitiro(
    										item.documento_trasporto,
    										item.numero,
    										data_ora_consegna, 
    										GeoLogger.this.g_giro.id, 
    										Utils.getIdDispositivo(context), 
        									g_operatore_id,
        									g_veicolo_id,
        									valore_firma
    										);
    				
    								
    								intento++;
    								
    								// Aspetto un po'
									Thread.sleep(50);
									
    								}
    								while (rr < 1 && intento < 10);  // Controllo quante volte ho scritto
    								
    								// The confirmation appears only on success. The refresh below
    								// is sent either way.
    								if (rr > 0)
   									Utils.genericAlert(context, handler, "RITIRO MERCE", "Ritiro documento " + item.documento_trasporto + ", consegna " + item.numero  + " confermato");    								


    								Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);

   						
    							} catch (Exception ex) {
    								Utils.gestioneEccezioni(context, ex);
    							}
    							}
    						}.start();

    					} else {

    						Utils.genericRetry(context, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.",
    								new Runnable() {
    							@Override
    							public void run() {
    								richiestaFirma(context, item.documento_trasporto  + " - " + item.numero, "MITT. " + nome_operatore);
    							}								
    						});
    					}
    				}
    				} catch (Exception ex) {
    					Utils.gestioneEccezioni(context, ex);
    				}
    			}
    		}, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);

    		richiestaFirma(context, item.documento_trasporto  + " - " + item.numero, "MITT. " + nome_operatore);
    	}

    }




    
    private GeoLoggerGiro g_giro = null;

 
    
    /**
     * The handler does nothing with messages. It is used only to post work to the thread it was
     * created on.
     */
    public Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message message) {
    	}
 
    };


    
    /**
     * Each page index creates a new fragment and keeps the latest instance in the matching field.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            switch (index) {
            case 0:

            	try {
                    geoLogger_Giro = new GeoLogger_Giro();
                    return geoLogger_Giro;
            	} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
            	}
            	break;
            case 1:
            	try {
                    geoLogger_DDT = new GeoLogger_DDT();
                    return geoLogger_DDT;
            	} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
            	}
            	break;

            case 2:
            	try {
                    geoLogger_Consegne = new GeoLogger_Consegne();
                    return geoLogger_Consegne;
            	} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
            	}
            	break;
            case 3:
            	try {
                    geoLogger_Sensori = new GeoLogger_Sensori();
                    return geoLogger_Sensori;
            	} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
            	}
            	break;
            }

            // This is reached when a constructor throws or the index is outside 0–3.
            return null;
        }

        @Override
        public int getCount() {
            // This count must match the cases in getItem, indices 0 to 3.
            return 4;
        }


    }


}
