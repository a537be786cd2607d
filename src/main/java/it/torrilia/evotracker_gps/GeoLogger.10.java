package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GeoLogger  extends FragmentActivity implements
		ActionBar.TabListener {

	/*
	 * CONTESTO
	 */
    private Context context;
	
    private ActionBar actionBar;

    /*
     * parametri
     */
    String g_veicolo_id="";
    int g_operatore_id=0;

    /**
     * Created during activity construction on the main thread, so posted runnables run there.
     * Messages are ignored; only post() is used.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {}
    };

    /*
     * strutture dati
     */
    public class BollettaManuale {
    	
        private Dialog dialog;
        
        Context context;
        Handler handler;

        String codice_bolletta;
        String codice_mittente;
        String codice_destinatario;
        String firma_base64;
        int quantita=1;

        ArrayList<String> codice_colli=new ArrayList<String>();

        int stato_letture=0;
        
        private BroadcastReceiver barcode_receiver;
        
        /**
         * State 1 leads to the destinatario read and state 2 to the colli read; any other value
         * only closes the dialog.
         */
        private void verificaCdcGiroEnd() {

        	handler.post(new Runnable() {

				@Override
				public void run() {

	            	if(dialog!=null && dialog.isShowing())
		        		dialog.dismiss();
					
		    		if(stato_letture==1)
		    			richiestaBarcodeUbicazioneDestinatario();
		    		else if(stato_letture==2)
		    			richiestaBarcodeColli();
		    		
				}} );
        	
        }
        
        private void terminaLettura() {
        	
        	try {
        		
        		handler.post(new Runnable() {

					@Override
					public void run() {
						
						try {
							if(dialog.isShowing())
								dialog.dismiss(); 
							context.unregisterReceiver(barcode_receiver);
						} 
						catch (Exception e) {
							Utils.gestioneEccezioni(context, e);
						}
						
					}} );
        		
        		// Database writes run on a worker thread. Closing the dialog was posted to the
        		// handler just before.
        		new Thread("") {
        			public void run() {
        				
        				try {

							DatabaseHelper lh=DatabaseHelper.getInstance(context);

							// A new SimpleDateFormat is made on each call because the class is not
							// thread-safe. Text in the form yyyy-MM-dd HH:mm:ss sorts in time
							// order.
							SimpleDateFormat data_letture_dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Long time=System.currentTimeMillis();
							String datetime=data_letture_dateformat.format(time);
							
							// id_giro is read from the "geologger_id_giro" preference at the
							// moment of saving.
							int id_giro=Utils.getIntPreference(context, "geologger_id_giro");
							
							lh.inserisciGeoLoggerDDT(codice_bolletta, codice_mittente, codice_destinatario, id_giro, 0, Utils.getIdDispositivo(context), g_operatore_id, g_veicolo_id, datetime, "", "", firma_base64);
							
							boolean rfid=false;
							for(String codice_collo : codice_colli) {
								
								String barcode;
								int verso_rfid;
								
								if(codice_collo.startsWith("CO")) {
									rfid=true;
									gestisciRfid(context, codice_collo, 0);
									// A code starting with "CO" must have at least 18 characters,
									// or substring throws. gestisciRfid gets the full code, while
									// the movement rows get only its first 18 characters.
									barcode=codice_collo.substring(0, 18);
									verso_rfid=0;
								}
								else {
									barcode=codice_collo;
									verso_rfid=1;
								}
								
								lh.inserisciGeoLoggerMovimenti(barcode, codice_bolletta, codice_mittente, verso_rfid, 0, datetime, datetime);
								// The destinatario row gets no first date.
								// BollettaChiusura.terminaLettura later passes 1 to
								// aggiornaDataGeoLoggerMovimenti for this bolla to date it.
								lh.inserisciGeoLoggerMovimenti(barcode, codice_bolletta, codice_destinatario, verso_rfid, 1, "", datetime);
								
							}
							
							// nessun collo letto: movimenti senza codice con la quantità indicata
							if(codice_colli.size()==0) {
								// Same mittente and destinatario rows as in the loop, but with an
								// empty code and the typed quantita, so the bolla still gets
								// movement rows.
								lh.inserisciGeoLoggerMovimenti("", codice_bolletta, codice_mittente, 1, 0, datetime, datetime, quantita);
								lh.inserisciGeoLoggerMovimenti("", codice_bolletta, codice_destinatario, 1, 1, "", datetime, quantita);
							}
							
							Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);

							Utils.toastShort(context, handler, "Bolletta "+codice_bolletta+" processata correttamente");

							// VERIFICA SE SONO STATI LETTI CODICI CON RFID
							if(rfid) {
								
								// The tab change touches views, so it is posted to the main
								// thread.
								handler.post(new Runnable() {

									@Override
									public void run() {
										try {
											// CAMBIO DI TAB
											actionBar.setSelectedNavigationItem(3);
										} catch (Exception e) {
											Utils.gestioneEccezioni(context, e);
										}
									}} );
								
							}
							
        				}
        				catch (Exception e) {
        				
	        				Utils.gestioneEccezioni(context, e);
	
        				}
        				
        			}
        		}.start(); 
		        	
        	}
        	catch (Exception e) {
				Utils.gestioneEccezioni(context, e);
			}

        }

    }
    
    /**
     * Delivery of an existing bolla. It loads the bolla, scans its colli, asks for the receiving
     * operator's name and signature, then stamps the end date and the movements and uploads.
     */
    public class BollettaChiusura {
    	
        Context context;
        Handler handler;
        
        private Dialog dialog;
        View view;
        
        TextView txt_bolla;
        TextView txt_mittente;
        TextView txt_destinatario;
        LinearLayout ll_colli;
        TextView txt_message;

        String codice_bolletta;
        String codice_mittente;
        String codice_destinatario;
        String firma_base64="";

        ArrayList<String> codice_colli=new ArrayList<String>();
        ArrayList<String> codice_colli_consegnati=new ArrayList<String>();
        String nome_operatore;
        
        int stato_letture=0;
        
        private final int IN_ATTESA_MITTENTE=1;
        private final int IN_ATTESA_DESTINATARIO=2;
        private final int IN_ATTESA_COLLI=3;
        
        private BroadcastReceiver barcode_receiver=new BroadcastReceiver() {
			public void onReceive(Context paramContext,Intent paramIntent) {
				
				try {
					
					String intent_filter=paramIntent.getAction();
					
					if(intent_filter.equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode")) {
						
						if(paramIntent.hasExtra("barcode")) {
							
			            	String barcode=paramIntent.getStringExtra("barcode").trim().replace("\r", "");
			            	
			            	// Cut to 18 characters, as BollettaManuale does for the movement
			            	// codes, so contains() below can match them.
			            	if(barcode.startsWith("CO"))
			            		barcode=barcode.substring(0, 18);
			            	
			            	// Scans are used only while waiting for colli; in any other state they
			            	// are ignored.
			            	if(stato_letture==3) {
			            		
			            		// The code moves from the pending list to the delivered list, so a
			            		// second scan of it reports it as already delivered.
			            		if(codice_colli.contains(barcode)) {

			            			codice_colli_consegnati.add(barcode);
			            			codice_colli.remove(barcode);
			            			
			            		}
			            		else if(codice_colli_consegnati.contains(barcode)) {
			            			
			            			Utils.toastShort(paramContext, handler, "Collo già consegnato");
			            			
			            		}
			            		else
			            			Utils.toastShort(paramContext, handler, "Collo non presente sulla bolla");
			            		
			            		// Reading the last pending collo goes straight on to the name
			            		// request, without pressing Termina.
			            		if(codice_colli.size()>0)
			            			richiestaBarcodeColli();
			            		else
			            			richiestaNome();

			            	}
			            	
			            }
				  	 	
					}
					else if(intent_filter.equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {
						
						// Without a signature the user can only retry; the flow never reaches
						// terminaLettura.
						if(paramIntent.getBooleanExtra("result", false)) {

							// The image's Base64 text can be large, so encoding and the database
							// writes run off the main thread.
							new Thread("") {
								public void run() {

									byte[] jpg=paramIntent.getByteArrayExtra("bytes");
									firma_base64="data:image/jpeg;base64,"+Base64.encodeToString(jpg, Base64.DEFAULT);
									
									terminaLettura();
									
								}
							}.start();

						}
						else {
							
							Utils.genericRetry(paramContext, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.", new Runnable() {
								
								@Override
								public void run() {
									
									richiestaFirma(paramContext, codice_bolletta, "DEST. "+nome_operatore);
									
								}
							});

						}
						
					}
					
				}
				catch(Exception e) {
				}
				
			}
        };

    	/**
    	 * Order matters: the receivers are registered first, then the data is loaded
    	 * synchronously, then the dialog and the colli list are posted.
    	 */
    	public BollettaChiusura(Context context,Handler handler,String codice_bolletta) {
    		
    		super();
    		
			this.context=context;
    		this.handler=handler;
    		this.codice_bolletta=codice_bolletta;

    		// Not exported: only broadcasts sent from inside this app reach the receiver.
    		ContextCompat.registerReceiver(context, barcode_receiver, new IntentFilter("it.torrilia.evotracker_gps.new_barcode"), ContextCompat.RECEIVER_NOT_EXPORTED);
			// The same receiver object gets a second filter; one unregisterReceiver call in
			// annulla removes both registrations.
			ContextCompat.registerReceiver(context, barcode_receiver, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);

			bindDDT();
   		
    		checkDialog();
    		
    		richiestaBarcodeColli();
    		
    	}
    	
		private void bindDDT() {

			try {

				DatabaseHelper lh=DatabaseHelper.getInstance(context);
				
				Cursor cursor=lh.getGeoLoggerDDTByCodice(codice_bolletta);
				try {
					// If several rows match, the last one wins. With no rows, mittente and
					// destinatario stay null.
					while(cursor.moveToNext()) {
						
						codice_mittente=cursor.getString(cursor.getColumnIndex("CODICE_MITTENTE"));
	       				codice_destinatario=cursor.getString(cursor.getColumnIndex("CODICE_DESTINATARIO"));
						
					}
				}
				finally {
					cursor.close();
				}
				
				cursor=lh.getGeoLoggerMovimentiVersoByDDT(codice_bolletta, 0);
				try {
					while(cursor.moveToNext()) {
						
	       				String details=cursor.getString(cursor.getColumnIndex("CODICE"));

	       				// Rows with an empty code are the quantity-only movements written when no
	       				// collo was read, so they add nothing to scan.
	       				if(!details.equals(""))
	       					codice_colli.add(details);
	       				
					}
				}
				finally {
					cursor.close();
				}
				
			}
			catch (Exception e) {
				
				Utils.gestioneEccezioni(context, e);
				
			}

		}
		
    	private void checkDialog() {
    		
    		handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					try {
			     		
			     		// Only one dialog at a time: calling this while it is showing changes
			     		// nothing.
			     		if(dialog==null || !dialog.isShowing()) {
			     			
			     	     	AlertDialog.Builder dialog_builder=new AlertDialog.Builder(context);    	               	 
			     	     	dialog_builder.setTitle("Bolla (CONSEGNA)");
			
			     	     	LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			     	     	view=inflater.inflate(R.layout.dialog_geologger_bolletta_automatica_chiusura,null);
			     	     	
		     	     		txt_bolla=(TextView)view.findViewById(R.id.txt_bolla);
		     	     		txt_mittente=(TextView)view.findViewById(R.id.txt_mittente);
		     	     		txt_destinatario=(TextView)view.findViewById(R.id.txt_destinatario);
		     	    		ll_colli=(LinearLayout)view.findViewById(R.id.ll_colli);
		     	    		txt_message=(TextView)view.findViewById(R.id.txt_message);
		
			     	     	dialog_builder.setView(view);
			     	     	
			     	     	dialog_builder.setNeutralButton("Annulla",new DialogInterface.OnClickListener() {
			     	     		
			     	     		@Override
			     	     		public void onClick(DialogInterface paramDialogInterface,int paramInt) {
			     	     			paramDialogInterface.dismiss();
			     	     	   		annulla();
			     	     		}
			     	     		
			     	     	});

			     	     	dialog_builder.setPositiveButton("Termina",new DialogInterface.OnClickListener() {
			     	     		
			     	     		@Override
			     	     		public void onClick(DialogInterface paramDialogInterface,int paramInt) {
			     	     			
			     	     			// If colli are still pending, the user must confirm a partial
			     	     			// delivery or go back to scanning.
			     	     			if(codice_colli.size()>0) {
			     	     				
			     	     				Utils.genericQuest(context, handler, "Attenzione", "Vuoi confermare la consegna senza leggere tutti i colli?", new Runnable() {
			    	     					
			    	     					@Override
			    	     					public void run() {
			    	     						
			    				            	richiestaNome();
			    	     						
			    	     					}
			    	     				}, new Runnable() {
			    	     					
			    	     					@Override
			    	     					public void run() {
			    	     						
			    	     						// The Termina button has already closed the dialog,
			    	     						// so it is rebuilt before the list is redrawn.
			    	     						checkDialog();
							            		richiestaBarcodeColli();
			    	     						
			    	     					}
			    	     				});
			     	     				
			     	     			}
			     	     			else
			     	     				richiestaNome();
			     	     			
			     	     		}
			     	     		
			     	     	});
			
			     	     	dialog=dialog_builder.create();
			     	     	dialog.show();
			     			
			     		}
			     		
					}
					catch(Exception e) {
					}
					
				}
			});

    	}
		
    	private void richiestaBarcodeColli() {
    		
    		stato_letture=IN_ATTESA_COLLI;
    		
			// checkDialog and this fill both post to the same handler, so the dialog's views are
			// inflated and assigned before the runnable that writes into them runs.
			checkDialog();
    		
			handler.post(new Runnable() {

				@Override
				public void run() {
					
					try {
						
	    	     		txt_bolla.setText(codice_bolletta);
	    	     		txt_mittente.setText(codice_mittente);
	    	     		txt_destinatario.setText(codice_destinatario);
	    	     		ll_colli.removeAllViews();
	    	    		
	    	     		if(codice_colli.size()>0) {
	    	     			
	    	     			txt_message.setText("LEGGERE BARCODE COLLO DA CONSEGNARE...");
	    	     			
	    					for(int pos=0;pos<codice_colli_consegnati.size();pos++) {
	    						
	    						TextView t=new TextView(context);
	    						t.setText(codice_colli_consegnati.get(pos)+" CONSEGNATO");
	    						t.setTextColor(context.getResources().getColor(R.color.verde_1));
	    						ll_colli.addView(t);
	    						
	    					}

	    					for(int pos=0;pos<codice_colli.size();pos++) {
	    						
	    						TextView t=new TextView(context);
	    						t.setText(codice_colli.get(pos)+" DA CONSEGNARE");
	    						t.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
	    						ll_colli.addView(t);
	    						
	    					}
	    					
	    	     		}
	    	     		else
	    	     			txt_message.setText("NESSUN BARCODE DA LEGGERE");
	    	     		
					}
					catch(Exception e) {
					}
					
				}
			});

		}
		
    	private void annulla() {
    		
	 		try {
        		
	     		handler.post(new Runnable() {

					@Override
					public void run() {
						
						try {
							context.unregisterReceiver(barcode_receiver);
	 						if(dialog!=null && dialog.isShowing())
		        				dialog.dismiss();
						}
						catch (Exception e) {
							Utils.gestioneEccezioni(context, e);
						}
						
					}} );
        		
        	}
        	catch (Exception e) {
        		Utils.gestioneEccezioni(context, e);
			}
	
    	}
    	
    	private void richiestaNome() {

    		handler.post(new Runnable() {

				@Override
				public void run() {

		    		try {
			             AlertDialog.Builder alert = new AlertDialog.Builder(context);
			
			             alert.setTitle("Nome operatore destinatario");
			             
			             final EditText txt_filtro = new EditText(context);
			             alert.setView(txt_filtro);
			             
			             alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			                  
			            	 public void onClick(DialogInterface dialog, int whichButton) {
			                	 annulla();
			            		 dialog.dismiss();
			            	 }
			            	 
			             });
			             
			             alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           
			            	 public void onClick(DialogInterface dialog, int whichButton) {  
								nome_operatore=txt_filtro.getText().toString();
								richiestaFirma(context, codice_bolletta, "DEST. "+nome_operatore);
			            		 dialog.dismiss();
			            	 }
			            	 
			             });

	    	     		// The user must pick Annulla or Ok; the back key and taps outside do not
	    	     		// close it.
	    	     		alert.setCancelable(false);
	    	     		
				    	// dialog was created by checkDialog in the constructor, so it is not null
				    	// here.
				    	if(dialog.isShowing())
				    		dialog.dismiss();
			    		
				    	dialog=alert.create();
				    	dialog.show();
				    	
			    	}
			    	catch (Exception e) {
			    		Utils.gestioneEccezioni(context, e);
					}
		    		
				}} );

    	}
		
        private void terminaLettura() {
        	
        	new Thread("") {
        		public void run() {
            			
    				// annulla only posts to the handler, so calling it from this thread is
    				// allowed. It stops further scans before the rows are updated.
    				annulla();
            			
            		try {

    					DatabaseHelper lh=DatabaseHelper.getInstance(context);
    					
    					SimpleDateFormat data_fine_lettura_dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    					Long time=System.currentTimeMillis();
    					String datetime=data_fine_lettura_dateformat.format(time);
    					
    					lh.aggiornaFineGeoLoggerDDT(codice_bolletta, datetime, firma_base64);
    					
    					// The empty code goes first, to date the quantity-only rows, then each
    					// delivered collo. Colli that were never scanned get no date.
    					lh.aggiornaDataGeoLoggerMovimenti("", codice_bolletta, 1, datetime);

						for(String bbbbb : codice_colli_consegnati) {
        					
        					if(bbbbb.startsWith("CO")) {
        						gestisciRfid(context, bbbbb, 1);
        						// Codes in this list were already cut to 18 characters by the
        						// receiver, so this substring leaves them unchanged.
        						bbbbb=bbbbb.substring(0, 18);
        					}
        					
        					lh.aggiornaDataGeoLoggerMovimenti(bbbbb, codice_bolletta, 1, datetime);
        					
        				}
    					
						Utils.toastShort(context, handler, "Bolletta "+codice_bolletta+" processata correttamente");
        				Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);

        				uploadData();
        				
            		}
            		catch(Exception e) {
            			
            			Utils.gestioneEccezioni(context, e);
            			
            		}
            			
        		}
        		
        	}.start();
        	
        }

    }
		
}
