/*
 * Lists the RFID tags seen by the first reader that PortManager enumerates. The list is refreshed
 * every ten seconds and narrowed by a text filter. Picking a tag lets the user either calibrate
 * and configure its logging parameters, or download its stored logs to a CSV file that is then
 * offered through a send intent. Each timer tick and each filter edit runs getLista, filtraLista
 * and bindList in that order while holding the activity's monitor, because the later two read the
 * currentTags list that the first replaces. Reader operations are queued and finish in callbacks,
 * so each multi-step procedure starts its next step from the previous step's callback. UI work
 * started from background threads goes through handler.post or runOnUiThread.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.torberia.rfid.OperationStatus;
import it.torberia.rfid.PortManager;
import it.torberia.rfid.RfidReader;
import it.torberia.rfid.callbacks.CallbackResults;
import it.torberia.rfid.callbacks.IDisableLogsCallback;
import it.torberia.rfid.callbacks.IDownloadLogsCallback;
import it.torberia.rfid.callbacks.IEnableLogsCallback;
import it.torberia.rfid.callbacks.IGetGS0Callback;
import it.torberia.rfid.callbacks.IGetGS1Callback;
import it.torberia.rfid.callbacks.ISetAccMotionParamsCallback;
import it.torberia.rfid.callbacks.ISetHumiParamsCallback;
import it.torberia.rfid.callbacks.ISetTempParamsCallback;
import it.torberia.rfid.callbacks.ISynchRTCCallback;
import it.torberia.rfidutils.tag245.items.GS0Item;
import it.torberia.rfidutils.tag245.items.GS1Item;
import it.torberia.rfidutils.tag245.items.LogItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns the reader connection, the polling timer and the tag list. Tag actions run in
 * anonymous threads or in scaricaLog instances, and these share rfidReader and handler.
 */
public class GeoLogger_Service extends Activity {
	
	/**
	 * Set to the activity itself in onCreate, so it is null before that. Helpers and inner classes
	 * use it as their Context, and some cast it to Activity to call runOnUiThread.
	 */
	public Context context;
	
	ListView list;
	CustomAdapterRFIDReaded g_adapter;
	
	/**
	 * Static, so it is shared by every instance of this activity and lasts as long as the process.
	 * tagOK appends to it, and getView checks it to choose a row's colour; a tag configured twice
	 * is added twice, which contains() does not mind.
	 */
	static ArrayList<String> processedTags = new ArrayList<String>();
	/**
	 * Replaced by a fresh list on each getLista and then pruned in place by filtraLista. bindList
	 * copies it while holding the monitor, so the UI thread never reads this live object.
	 */
	ArrayList<String> currentTags;
	
	/**
	 * Created only when the reader connects. onDestroy cancels it and sets it to null.
	 */
	Timer polling_timer;
	/**
	 * Stays null when no reader is enumerated. A filter edit then makes listCurrentTags throw, the
	 * exception goes to Utils.gestioneEccezioni, and the list binds empty.
	 */
	RfidReader rfidReader = null;
	
	/**
	 * Holds the filter field's latest text. filtraLista lowercases it and matches it as a
	 * substring.
	 */
	String g_filtro = "";
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	    }
	};
	
	/**
	 * Built during construction on the main thread, so Runnables posted here run on the UI thread;
	 * every background step uses it to touch views and dialogs.
	 */
	public Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    }
	};
	
	/**
	 * The theme is applied before setContentView so that the inflated layout picks it up. The
	 * portrait lock also keeps the activity from being recreated on rotation.
	 */
	protected void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    
	    context = this;
	    this.setTheme(Global.THEME);
	    
	    this.setContentView(R.layout.geologger_service);
	    
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    list = (ListView) findViewById(R.id.listview);

	    ((EditText)findViewById(R.id.txt_filtro)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            	g_filtro = s.toString();
            	synchronized (GeoLogger_Service.this) {
            		getLista();
    	    		filtraLista();
    	    		bindList();
            	}
            }
          });
	    
	    //Chiudo la tastiera
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    // There may be no focused view yet, and calling getWindowToken on null would throw.
	    if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

	    // Runs after the list view and the filter listener are ready, because the polling timer's
	    // first tick fires with zero delay and bindList uses list.
	    connectDeviceUSB();
	    
	}
	
	/**
	 * The reader is disconnected first and the timer cancelled second. An exception from
	 * disconnect skips the cancel and is reported through Utils.gestioneEccezioni instead of being
	 * thrown.
	 */
	protected void onDestroy() {
    	super.onDestroy();
    	try {
    		if(rfidReader!=null) {
    			rfidReader.disconnect();
    		}
    		if(polling_timer!=null) {
    			polling_timer.cancel();
    			polling_timer = null;
    		}
		} catch(Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without inflating anything, so the options menu has no items.
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {    
	    item.getItemId();
	    return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Only readers.get(0) is used. With no readers, rfidReader stays null. When connect() returns
	 * false, rfidReader is set but no polling starts.
	 */
	private void connectDeviceUSB() {
		try {
			PortManager portMana = new PortManager(context); 
			
			List<RfidReader> readers = portMana.enumerateReaders(); //Devices encountered
			
			if (readers.size() > 0) {
				
				rfidReader = readers.get(0);

				if(rfidReader.connect()) {
					
					pollingThread();
					
				}
				
			}
		}  catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
	    }  
	}
	
	/**
	 * The fixed-rate schedule has a 0 ms first delay and a 10000 ms period. Each tick runs on the
	 * timer's own thread, which is why the tick synchronises and bindList posts to the handler.
	 */
	private void pollingThread() {
		try {
			polling_timer = new Timer("polling_timer");
	        polling_timer.scheduleAtFixedRate(new TimerTask() {
	            public void run() {
            		synchronized (GeoLogger_Service.this) {
            			getLista();
	    	    		filtraLista();
	    	    		bindList();
            		}
	            }
	        }, 0, 10000); //ms start, ms Period
	        
		} catch(Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
	}
	
	/**
	 * currentTags is replaced before the reader is queried. If listCurrentTags throws, the list is
	 * left empty instead of keeping the previous results.
	 */
	private void getLista() {
		try {
	    	currentTags = new ArrayList<String>();
	    	
	    	List<String> tmp_currentTags = rfidReader.listCurrentTags(600000);
	    	
	    	currentTags.addAll(tmp_currentTags);
	    	
		} catch(Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
	}
	
	/**
	 * The loop walks a clone because removing from a list while a for-each loop is iterating it
	 * throws ConcurrentModificationException. Duplicates all go: the clone holds each copy, and
	 * each pass removes one occurrence. Example: filter "a1" keeps "E200A1" because both sides are
	 * lowercased before contains.
	 */
	private void filtraLista() {
		try {
			ArrayList<String> newList = (ArrayList<String>) currentTags.clone();
			
	    	for (String s : newList){
	    		if(!s.toLowerCase().contains(g_filtro.toLowerCase()))
	    			currentTags.remove(s);
	    	}
		} catch(Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
	}
	

	/**
	 * Copies currentTags while holding the monitor, so later getLista and filtraLista calls cannot
	 * change what the UI thread binds. Callers that already hold the lock can re-enter it, because
	 * Java monitors are reentrant.
	 */
	private void bindList() {
		final ArrayList<String> tags;
		synchronized (this) {
			tags = new ArrayList<String>(currentTags);
		}
		handler.post(
	         new Runnable() {
	             public void run() {
	            	 // The adapter is created once, from the first snapshot. Later calls replace
	            	 // its contents with clear and addAll instead of building a new adapter.
	            	 if(g_adapter == null) {
		       	    	  g_adapter = new CustomAdapterRFIDReaded(context, R.layout.list_geologger_new_item_rfid_readed, tags);
		       	    } else {
		       	    	g_adapter.clear();
		       	    	g_adapter.addAll(tags);
		       	    }
		            list.setAdapter(g_adapter);
		            // The click listener is set again on each refresh. It resolves the clicked row
		            // to its tag string and opens the action dialog for that tag.
		            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	               @Override
    	               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	            	   String tag = (String)parent.getItemAtPosition(position);
    	            	   gestisciAzione(tag);
    	               }
    	             });
	             }
	         });	 
	 }
	
	/**
	 * Offers four actions for the chosen tag. Choice 0 opens the configuration dialog, and choices
	 * 1 to 3 create a scaricaLog with the same number as its mode. The dialog is built inside a
	 * handler post so it is always shown from the UI thread.
	 */
	private void gestisciAzione(final String tag) {
		try {
			handler.post(
			         new Runnable() {
			             public void run() {
			            	 try {
			            		 final String[] array = {"Configura", 
			            				 				 "Scarica LOG", 
			            				 				 "Scarica tutti i LOG", 
			            				 				 "Scarica tutti i LOG 2"};
			            		 
			            		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
			            		 builder.setTitle("Azioni");
			            		 
			            		 builder.setItems(array, new DialogInterface.OnClickListener() {
			            		     public void onClick(DialogInterface dialog, int which) {
			            		         
			            		    	 dialog.dismiss();
			            		    	 
			            		    	 // Creating a scaricaLog is enough to start its download,
			            		    	 // because the constructor starts the chosen mode itself.
			            		    	 switch(which) {
			            		    	 	case 0:
			            		    	 		configurazioneTAG(tag);
		            		    	 			break;
			            		    	 	case 1:
			            		    	 		//Scarica LOG
			            		    	 		new scaricaLog(context, handler, tag, 1);
		            		    	 			break;
			            		    	 	case 2:
			            		    	 		//Scarica TUTTI i LOG
			            		    	 		new scaricaLog(context, handler, tag, 2);
		            		    	 			break;
			            		    	 	case 3:
			            		    	 		//Scarica TUTTI i LOG
			            		    	 		new scaricaLog(context, handler, tag, 3);
		            		    	 			break;
			            		    	 	}
	            		    	 }});
			            		 builder.setNegativeButton("Annulla",  new DialogInterface.OnClickListener() {
		            		     @Override
		            		     public void onClick(DialogInterface dialog, int which) {
		            		    	 dialog.dismiss();
		            		     } });
			            		
			            		 builder.setCancelable(true);
	            		    	
				            	 AlertDialog alert = builder.create();
				         		 alert.show();
				         		
			            	 } catch(Exception ex) {
			                     Utils.gestioneEccezioni(context, ex);
			                 }
			             }});
		} catch(Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }	
	}
	
	//CONFIGURAZIONE TAG
	private void configurazioneTAG(final String tag) {
		// The thread does no reader work itself; run only posts the dialog setup to the UI thread.
		// Its fields hold that dialog's state: temp is the last value read from the tag,
		// temp_reale is the value the user typed, and offset is derived from the two.
		new Thread("")
	     {
			 String currentTag = tag;
			 
			 double temp = 0;
			 double temp_reale = 0;
			 double offset = 0;
			 
			 // Polls the tag's GS0 data while the dialog is open. Every dialog button calls End to
			 // stop it.
			 Timer timer_value;
			 
			 EditText txt_temp_edit;
			 TextView txt_temp;
			 TextView txt_temp_reale;
			 TextView txt_offset;
			 
			 AlertDialog dialog;
			 
			 @Override
	         public void run() {
	             
				 handler.post(
	           	      new Runnable() {
	           	    	 public void run() {
	           	    		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
	           	    		 builder.setTitle(currentTag);
	           	    		    
		           	    	 LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE); 
		           	    	 View v = inflater.inflate(R.layout.dialog_geologger_config_tag, null);
		           	    	 
		           	    	 txt_temp = (TextView)v.findViewById(R.id.txt_temp);
		           	    	 txt_offset = (TextView)v.findViewById(R.id.txt_offset);
		           	    	 txt_temp_reale = (TextView)v.findViewById(R.id.txt_temp_reale);
		           	    	 
		           	    	 txt_temp_edit = (EditText)v.findViewById(R.id.txt_temp_edit);
			    	    	 txt_temp_edit.addTextChangedListener(new TextWatcher() {
		                         @Override
		                         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		                         }
		
		                         @Override
		                         public void onTextChanged(CharSequence s, int start, int before, int count) {
		                         }
		
		                         // Only text that Utils.isDouble accepts updates temp_reale. Other
		                         // input leaves the previous value and the display unchanged.
		                         @Override
		                         public void afterTextChanged(Editable s) {
		                         	String value = s.toString();
		                         	
		                         	if(Utils.isDouble(value)) {
		                         		temp_reale = Double.parseDouble(value);
		                         	
		                         		updateValues();
		                         	}
		                         	
		                         }
		                       });
		           	    	 
		           	    	 builder.setView(v);
	           	    		
	    	                 builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
	     	                   public void onClick(DialogInterface dialog, int id) {
	     	                	   End();
	     	                	   dialog.dismiss();
	     	                   }
	     	                 });
	    	                 
	    	                 // Stops the polling timer and then starts the parameter-writing chain
	    	                 // for currentTag.
	    	                 builder.setNeutralButton("Configura TAG", new DialogInterface.OnClickListener() {
		    	               public void onClick(DialogInterface dialog, int id) {
		    	            	   End();
		    	            	   settingRfidThread();
		    	            	   dialog.dismiss();
		    	               }
		    	             });
	    	                 
	    	                 // Stops the polling timer and then sends currentTag with the current
	    	                 // offset to the web service.
	    	                 builder.setPositiveButton("Salva TAG", new DialogInterface.OnClickListener() {
		    	               public void onClick(DialogInterface dialog, int id) {
		    	            	   End();
		    	            	   salvaTag();
		    	            	   dialog.dismiss();
		    	               }
		    	             });
	    	                 
	    	                 // Back and outside touches cannot close the dialog, so it closes only
	    	                 // through one of the three buttons, and each button calls End first.
	    	                 builder.setCancelable(false);
	    	                 
	    	                 dialog = builder.create();
	    		            	 
	    	                 dialog.show();
	           	    		 
	           	    		// Called after the dialog's views are assigned, because the polling
	           	    		// callbacks call updateValues, which writes to txt_temp, txt_offset
	           	    		// and txt_temp_reale.
	           	    		getTemp();
	           	    	 }});
	    	}
	        
	        // Passes currentTag to workWithTag once. It then posts a getGS0 request to the UI
	        // thread right away and every 15000 ms after that. A reply other than SUCCESS leaves
	        // temp as it was.
	        private void getTemp() {
	        	try{
	        		rfidReader.workWithTag(currentTag, 5000);
	        		
	        		timer_value = new Timer();
			        timer_value.scheduleAtFixedRate(new TimerTask() {
			            public void run() {
			            	handler.post(
					      	      new Runnable() {
					      	    	  public void run() {
					      	    		  try {
					      	    			  
					      	    			rfidReader.getGS0(new IGetGS0Callback() {
											@Override
											public void OnGetGS0(CallbackResults result, GS0Item gs0_item) {
												if(result.Value == CallbackResults.SUCCESS.Value) {
													temp = Utils.round1Decimals(gs0_item.getTemperature());
													
													updateValues();
											    }
											}});
						            	 
					      	    			 
					      	    		  } catch (Exception ex) {
						                     Utils.gestioneEccezioni(context, ex);
						                 }
					      	    	  }});
			            }
			        }, 0, 15000);//0 start ms, 15000 period ms
			        

	        	} catch (Exception ex) {
                    Utils.gestioneEccezioni(context, ex);
	        	}
	        }
	        
	        // Shows progress on a worker thread and needs network access. It sends currentTag and
	        // offset through SENSORI_SET_TAG. An "OK" reply asks whether to run settingRfidThread,
	        // and any other reply offers a retry that starts salvaTag again. The progress dialog
	        // is dismissed on every path, because exceptions are caught before that step.
	        private void salvaTag() {
	        	new Thread("salvaTag")
	  	 	     {
	        		 ProgressDialog progress; 
	  	 			
	  	 			@Override
	  	 	        public void run()
	  	 	        {
	  	 				((Activity) context).runOnUiThread(new Runnable() {
	  	 	        	 public void run() {
	  	 	        		 progress = ProgressDialog.show(context, "", "Salvataggio...");
	  	 					}});
	  	 				
	  	 				try{
	  	 					if(!Utils.checkNetwork(context)) {
	  	 		       		 Utils.toastShort(context, handler, "Connessione dati assente");
	  	 	        	 } else {
	  	 		       		 EvoWebService ws = new EvoWebService(context);
	  	 		       		 
	  	 		       		 String res = ws.SENSORI_SET_TAG(currentTag, offset);
	  	 		       		 
	  	 		       		 if(res.equals("OK")) {
	  	 		       			Utils.genericQuest(context, handler, "CONFIGURAZIONE", "Configurare il TAG con i parametri di default?", 
	  		       					 new Runnable() { public void run() { 
	  		       						settingRfidThread();
	  			            	 }}, new Runnable() { public void run() { 
	  					            	
	  					              }});
	  	 		       		 } else {
	  	 		       			 //Errore lato server
	  	 		       			 Utils.genericRetry(context, handler, "ERRORE", res, 
	  		       					 new Runnable() { public void run() { 
	  		       						 salvaTag();
	  		       					 }});
	  	 		       		 }
	  	 	        	 }
	  	 				} catch(Exception ex) {
	  	 					Utils.gestioneEccezioni(context, ex);
	  	 				}
	  	 				
	  	 				((Activity) context).runOnUiThread(new Runnable() {
	  	 	        	 public void run() {
	  	 	        		 progress.dismiss();
	  	 					}});
	  	 	        }
	  	 	    }.start();
	        }
	        
	        // Called from the text watcher and from the GS0 callback, so it posts its work. The
	        // offset is recomputed from the latest two values each time. Example: an entered 22.0
	        // against a read 21.4 gives a difference of 0.6 before Utils.round1Decimals; before
	        // any reading, temp is 0 and the offset equals the entered value.
	        private void updateValues() {
	        	handler.post(
	      	    	  new Runnable() {
	      	    		  public void run() {
		      	    		 offset = Utils.round1Decimals(temp_reale - temp);
		      	    		 
		      	    		 txt_temp.setText(String.valueOf(temp));
		      	    		 txt_offset.setText(String.valueOf(offset));
		      	    		 txt_temp_reale.setText(String.valueOf(temp_reale));
	      	    	  }});
	        }
	        
	        // Cancelling the timer stops further scheduled GS0 posts. Clearing the field drops the
	        // reference to the timer.
	        private void End() {
	        	timer_value.cancel();
	        	timer_value = null;
	        }
	        
	        // Writes the tag's settings on a new worker thread as a chain of callbacks: disable
	        // logs, synch the RTC, enable logs, read GS1, write only the parameter groups needed,
	        // then tagOK. Every step appends a pending line to messaggi, and its success callback
	        // replaces that last line with the line plus the result name, so the progress dialog
	        // shows one line per finished step.
	        private void settingRfidThread() {
	        	new Thread("")
	   	 	     {
	        		 List<String> messaggi = new ArrayList<String>();
	   	 			 OperationStatus last_op_status;
	   	 			 ProgressDialog progress;
	   	 			 
	   	 			 // Target value that getGS1 compares against the tag's current temperature
	   	 			 // sample period. It is also the last argument passed to setTempParams.
	   	 			 int Temp_sample_period_s = 300;
	   	 			
	   	 			@Override
	   	 	        public void run()
	   	 	        {
	   	 				handler.post(
	        				 new Runnable() {
	        	             public void run() {
	        	            	 progress = ProgressDialog.show(context, currentTag, "");
	        				 }});
	   	 				
	   	 				impostaParametriTAG();
	   	 	        }
	   	 	        
	   	 			// Redraws the whole step list, one entry per line, on the UI thread.
	   	 			private void updateProgressMessage() {
	   	 				handler.post(
	   	        				 new Runnable() {
	   	        	             public void run() {
	   	        	            	 progress.setMessage(TextUtils.join("\n", messaggi));
	   	        				 }});
	   	 			}
	   	 	        
	   	 			private void impostaParametriTAG() {
	   	 				try {
	   	 					Utils.logDebug(currentTag + " - IMPOSTA PARAMETRI", "geologger");
	   	 					
	   	 					setRTC();
	   	 					
	   	 				} catch(Exception ex) {
	   	 					Utils.gestioneEccezioni(context, ex);
	   	 				}
	   	 			}
	   	 				
	   	 			// The disable callback does not touch messaggi, so the single line added here
	   	 			// covers both the disable and the RTC steps. The synch callback replaces that
	   	 			// line and moves on to enableLogsOnTag, with the result name shown in the
	   	 			// line.
	   	 			private void setRTC() {
	   	 				last_op_status = rfidReader.disableLogsOnTag(new IDisableLogsCallback() { 
	   							@Override public void OnLogsDisabled(CallbackResults result) {
		   	 	 			   if(result.equals(CallbackResults.SUCCESS)){
		   	 	 				  //Imposto RTC
		   	 	 				  last_op_status = rfidReader.synchRTC(new ISynchRTCCallback() {
		   	 	 					  @Override public void OnSynchRTC(CallbackResults result) {
		   	 	 						  
		   	 	 				           Utils.logDebug(currentTag + " - RTC IMPOSTATO", "geologger");
		   	 	 				           
		   	 	 				           messaggi.remove(messaggi.size()-1);
		   	 	 				           messaggi.add("Impostazione RTC..." + result.name());
		   	 	 						   updateProgressMessage();
			   	 	                       
			   	 	                       enableLogsOnTag();
			   	 	   }});
		   	 	 				  // Checks the queue status of synchRTC inside the disable
		   	 	 				  // callback; the outer check below covers only the disable
		   	 	 				  // request.
		   	 	 				  if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
		   	 	 					  tagFAIL(last_op_status.name());
		   	 	 				  }
		   	 	               
		   	 	           } else {
		   	 	        	   tagFAIL(result.name());
		   	 	           }
	   								}});
	   	 				
		   	 	      // Added after the request is queued; this is the entry the synch callback
		   	 	      // removes with remove(size - 1).
		   	 	      messaggi.add("Impostazione RTC...");
						  updateProgressMessage();
						  
	   	 				  if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
	   	 						tagFAIL(last_op_status.name());
	   	 				   }
	   	 		   }
	   	 				
	   	 		   // Runs only from the synch callback. On a SUCCESS result it replaces its
	   	 		   // pending line and reads GS1; any other result goes to tagFAIL.
	   	 		   private void enableLogsOnTag() {
	   	 				  last_op_status = rfidReader.enableLogsOnTag(new IEnableLogsCallback() { 
		   							@Override 
		   							public void OnLogsEnabled(CallbackResults result) {
			   	 	 			     if(result.Value == CallbackResults.SUCCESS.Value){
			   	 	 			    	Utils.logDebug(currentTag + " - LOG ABILITATI", "geologger");
			   	 	 					
			   	 	 				    messaggi.remove(messaggi.size()-1);
		  		   	 	 				messaggi.add("Abilitazione LOG..." + result.name());
		  		   	 	 				updateProgressMessage();
			   	 	 					
			   	 	 					getGS1();
			   	 	                       
			   	 	                                            	 
			   	 	                   } else {
			   	 	                	  tagFAIL(result.name());
			   	 	                   }
		   							}});
	   	 				  
	   	 				messaggi.add("Abilitazione LOG...");
						  updateProgressMessage();
		   	 	  		
		   	 		   if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
		   	 				tagFAIL(last_op_status.name());
		   	 		   }
	   	 		   }
	   				
	   	 			// Each setter below chains to the next groups without checking them again, so
	   	 			// the first difference found decides where writing starts. Example: a tag with
	   	 			// period 600 triggers setTempParams, then accelerometer, then humidity. A
	   	 			// matching period with a nonzero accelerometer period writes accelerometer and
	   	 			// humidity. If everything already matches, tagOK runs directly.
	   	 			private void getGS1() {					
	   	 				last_op_status = rfidReader.getGS1(new IGetGS1Callback() {
								@Override 
								public void OnGetGS1(CallbackResults result, GS1Item gs1_item) {
									if(result.Value == CallbackResults.SUCCESS.Value) {
										
										Utils.logDebug(currentTag + " - PARAMETRI LETTI", "geologger");
										
										messaggi.remove(messaggi.size()-1);
			   		   	 				messaggi.add("Lettura parametri..." + result.name());
			   		   	 				updateProgressMessage();
			   		   	 				
			   		   	 				   //Imposto solo i parametri che differiscono da quelli di default
									       if (gs1_item.getTemp_sample_period_s() != Temp_sample_period_s) {
									    	   setTempParams();
									       } else if (gs1_item.getAcc_sample_period_s() != 0) {
									    	   setAccMotionParams();
									       } else if (gs1_item.getHumi_sample_period_s() != 0) {
									    	   setHumiParams();
									       } else {
									    	   tagOK();
									       }

									} else {
										tagFAIL(result.name());
									}
								}});
	   	 				
	   	 				messaggi.add("Lettura parametri...");
	 						  updateProgressMessage();
			   	 	  		
			   	 		   if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
			   	 				tagFAIL(last_op_status.name());
			   	 		   }
	   	 	   		   }
	   	 			
	   	 				// On success it always continues with setAccMotionParams, whatever the
	   	 				// tag's current accelerometer settings are.
	   	 				private void setTempParams() {
	   	 					last_op_status = rfidReader.setTempParams(new ISetTempParamsCallback() { 
	   								@Override public void OnSetTempParams(CallbackResults result) {
	   									if(result.Value == CallbackResults.SUCCESS.Value){
	   										Utils.logDebug(currentTag + " - PARAMETRI TEMPERATURA IMPOSTATI ", "geologger");
	   										
	   										messaggi.remove(messaggi.size()-1);
			   		   	 				    messaggi.add("Temperatura..." + result.name());
			   		   	 				    updateProgressMessage();
			   		   	 				
			   		   	 				    setAccMotionParams();
	   		   	 		               
	   		   	 	                } else {
	   		   	 	                	tagFAIL(result.name());
	   		   	 	                }
	   							}}, 20, 10, Temp_sample_period_s);
	   	 					
	   	 					messaggi.add("Temperatura...");
				  			updateProgressMessage();
							  
	   		 				if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
	   		 				    tagFAIL(last_op_status.name());
	   		 				}
	   	 				}
	   				
	   	 				// On success it always continues with setHumiParams, the last write step.
	   	 				private void setAccMotionParams() {
	   	 					last_op_status = rfidReader.setAccMotionParams(new ISetAccMotionParamsCallback() { 
	   								@Override public void OnSetAccMotionParams(CallbackResults result) {
	   									if(result.Value == CallbackResults.SUCCESS.Value){
	   										Utils.logDebug(currentTag + " - PARAMETRI ACCELEROMETRO IMPOSTATI ", "geologger");
	   										
	   										messaggi.remove(messaggi.size()-1);
			   		   	 				    messaggi.add("Accelerometro..." + result.name());
			   		   	 				    updateProgressMessage();
			   		   	 				    
			   		   	 				    setHumiParams();
	   		   	 		               
	   		   	 	                } else {
	   		   	 	                	tagFAIL(result.name());
	   		   	 	                }
	   							}}, 8000, 300, 8000, 1);
	   	 					
	   	 					messaggi.add("Accelerometro...");
				  			updateProgressMessage();
							  
	   		 				if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
	   		 				    tagFAIL(last_op_status.name());
	   		 				}
	   	 				}
	   			
		   	 			// Last write in the chain; on success it finishes through tagOK.
		   	 			private void setHumiParams() {
		 					last_op_status = rfidReader.setHumiParams(new ISetHumiParamsCallback() { 
		   								@Override public void OnSetHumiParams(CallbackResults result) {
		   									if(result.Value == CallbackResults.SUCCESS.Value){
		   										Utils.logDebug(currentTag + " - PARAMETRI UMIDITA IMPOSTATI ", "geologger");
		   										
		   										messaggi.remove(messaggi.size()-1);
				   		   	 				    messaggi.add("Umidità..." + result.name());
				   		   	 				    updateProgressMessage();
			 				    
				   		   	 				    tagOK();
		   		   	 		               
		   		   	 	                } else {
		   		   	 	                	tagFAIL(result.name());
		   		   	 	                }
		   							}}, 0, 100, 300);
		 					
		 					messaggi.add("Umidità...");
				  			updateProgressMessage();
							  
		 						if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
			 				       	   tagFAIL(last_op_status.name());
			 				    }
		 				    }
	   	 			
	   	 			// Adding the tag to processedTags and calling bindList again makes its row
	   	 			// take the processed colour. The progress dialog is dismissed on the UI
	   	 			// thread.
	   	 			private void tagOK() {
	   	 				processedTags.add(currentTag);
	   	 				bindList();
	   	 				Utils.logDebug(currentTag + " - PROCEDURA TERMINATA CORRETTAMENTE", "geologger"); 
			                Utils.genericAlert(context, handler, currentTag, "PROCEDURA TERMINATA CORRETTAMENTE");
			                
	   	 		 	    handler.post(
	 		        		  new Runnable() {
	 		        		  public void run() {
	 		        			 progress.dismiss();
			        	  }});
	   	 			}
	   	 		
	   	 			// The retry starts a completely new settingRfidThread, which has its own empty
	   	 			// messaggi and its own progress dialog, and begins again from disabling the
	   	 			// logs.
	   	 			private void tagFAIL(String error) {
	   	 				Utils.logDebug(currentTag + " - PROCEDURA TERMINATA CON ERRORI" + "\n\n" + error, "geologger"); 
	   	 				Utils.genericRetry(context, handler, currentTag, "PROCEDURA TERMINATA CON ERRORI" + "\n\n" + error,
								new Runnable() {
					            public void run() { 
						        	 settingRfidThread();
					            }});   
	   	 		 	   handler.post(
		        		  new Runnable() {
		        		  public void run() {
		        			 progress.dismiss();
		        	  }});
	   	 			}
	   	 	    }.start();
	        }
	        
	     }.start();
	}
	
	
	/**
	 * One download for one tag, started by the constructor. Mode 1 asks the tag how many logs it
	 * holds and fetches at most the last log_da_scaricare entries in pages. Mode 2 pages through a
	 * forced range starting at 0. Mode 3 makes a single downloadAllTheLogs request. The entries
	 * collected go to gestioneLog, which writes the CSV file and hands it to a send chooser.
	 */
	private class scaricaLog {
		Context context;
		Handler handler;
		String tag;
		int mode; //1 ultimi LOG, 2 tutti i log col metodo 1, 3 tutti i log col metodo 2
		
		OperationStatus last_op_status;
		ProgressDialog progress;
		
		ArrayList<LogItem> lista_log = new ArrayList<LogItem>();
		/**
		 * Upper limit on the number of entries mode 1 fetches. downloadLogs lowers it to the tag's
		 * count when that count is smaller.
		 */
		int log_da_scaricare = 10000;
		int log_scaricari = 10000;
		/**
		 * Number of entries asked for in each downloadLogs request.
		 */
		int log_step = 500;
		
		/**
		 * Together these give the inclusive index window still to fetch. Paging continues while
		 * startIndex is not past max_index.
		 */
		int startIndex = 0;
		int max_index = 0;
		
		/**
		 * Called from the dialog click, so it runs on the UI thread. Modes 2 and 3 queue their
		 * first reader request straight from here, while mode 1 moves to a worker thread.
		 */
		public scaricaLog(final Context context, final Handler handler, final String tag, final int mode)
		{
			this.context = context;
			this.handler = handler;
			this.tag = tag;
			this.mode = mode;
			
			// Runs before any mode, so that every later reader call in this object works on this
			// tag.
			rfidReader.workWithTag(tag, 5000);
			
			switch(mode) {
			case 1:
				download();
				break;
			case 2:
				downloadAllLogs1();
				break;
			case 3:
				downloadAllLogs2();
				break;
			}
		}
		
		
		/**
		 * When GS0 succeeds and logs are disabled, it shows a toast and ends. When the tag holds
		 * entries, it asks before downloading them. When logging is enabled but the count is zero,
		 * it shows a toast and ends. A failed reply or a request that was not queued goes to
		 * tagFAIL.
		 */
		private void download() {
			new Thread("")
  	 	     {
  	 			
  	 			@Override
  	 	        public void run()
  	 	        {
  					((Activity) context).runOnUiThread(new Runnable() {
  	        	        	 public void run() {
  	        	        		 progress = ProgressDialog.show(context, "", "Richiesta numero LOG...");
  	        				}});
  	 	        	
  	 	        	last_op_status = rfidReader.getGS0(new IGetGS0Callback() { 
  							@Override public void OnGetGS0(CallbackResults result, GS0Item gs0_item) {
  								if(result.equals(CallbackResults.SUCCESS)){
  									
  				                   if(!gs0_item.isLog_enabled()) {
  				                	   Utils.toastLong(context, handler, "I log non sono abilitati sulla sonda");
  				                	   end();
  				                   }
  				                   
  				                   if(gs0_item.getN_log() > 0){ //se TRUE ho loggato qualcosa e posso proseguire con il download
  				            	       int n_logs = gs0_item.getN_log();
  				            	     
  				            	     Utils.genericQuest(context, handler, "Scarica LOG", 
  				            	    		 "Sono presenti " + String.valueOf(gs0_item.getN_log()) + " log.\n\nLa procedura scaricherà gli ultimi " + String.valueOf(log_da_scaricare) + ".\n\nVuoi scaricarli?", 
  				            	    		 new Runnable() { public void run() { 
  				            	    			 downloadLogs(n_logs);
  				            	             }}, new Runnable() { public void run() { 
  				            	            	 end();
  				            	            	
  				            	              }});
  				            	     
  				            	 } else if(gs0_item.isLog_enabled()) {
  				            		 Utils.toastLong(context, handler, "Nessun log presente sulla sonda");
  				            		 end();
  				            	 }
  			            	 
  								} else {
  									tagFAIL(result.name());
  								}
  								
  							}});
  					
  					if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
  		  				   tagFAIL(last_op_status.name());
  		  			   }
  					
  	 	        }
  	 	    }.start();
		}
		
		/**
		 * Makes the window end at the tag's last index and start no more than the limit below it.
		 * Example: 12000 logs gives max_index 11999, and because 12000 is not below 10000,
		 * startIndex is 2000, so 20 pages of 500 fetch indices 2000 to 11999. With 300 logs the
		 * limit drops to 300, startIndex stays 0, and the first page shrinks to 300.
		 */
		private void downloadLogs(final int log_da_scaricare) {			
            max_index = log_da_scaricare - 1; //n logs Start count at 0
            if(log_da_scaricare < this.log_da_scaricare) {
		                this.log_da_scaricare = log_da_scaricare;
	        } else {
        		startIndex = log_da_scaricare - this.log_da_scaricare;
       		};
		    
       		downloadLogsStep();	
		}
		
		/**
		 * Mode 2 comes here without the dialog that download() creates, so the progress dialog is
		 * created on first use and only updated after that.
		 */
		private void downloadLogsStep() {
			try {
				// This check is the loop condition. Each successful step re-enters this method
				// from the download callback, and once startIndex passes max_index the collected
				// logs are written out. Example: from 11800 with max 11999 the step shrinks to
				// 200, and that smaller log_step stays in the field for any later step.
				if(startIndex <= max_index) {
					if(max_index + 1 - startIndex < log_step) {
						log_step = max_index + 1 - startIndex;
					}
					
					//Loading...
					((Activity) context).runOnUiThread(new Runnable() {
    	        	        	 public void run() {
    	        	        		 if(progress!=null) {
    	        	        			 // The shown range ends one past the last index requested.
    	        	        			 // The first 500-entry page reads "da 0 a 500" but covers
    	        	        			 // indices 0 to 499.
    	        	        			 progress.setMessage("Download LOG (da " + String.valueOf(startIndex) + " a " + String.valueOf(startIndex + log_step) + ")...");
    	        	        		 } else {
    	        	        			 progress = ProgressDialog.show(context, "", "Download LOG (da " + String.valueOf(startIndex) + " a " + String.valueOf(startIndex + log_step) + ")...");
    	        	        		 }
    	        	        	 }});
					
					last_op_status = rfidReader.downloadLogs(startIndex, log_step, new IDownloadLogsCallback() { 
						@Override public void OnDownloadLogs(CallbackResults result, List<LogItem> item_list) {
							if(result.equals(CallbackResults.SUCCESS)) {
							
								startIndex += log_step;
								
								// Pages are appended in request order, so lista_log stays in index
								// order.
								lista_log.addAll(item_list);
								downloadLogsStep();
		
			    	 		} else { 
			    	 			Utils.toastShort(context, handler, "FAIL");
		        				
		        				// Only mode 2 reaches this branch with a mode above 1. There, a
		        				// failed page still writes the entries collected so far, while
		        				// mode 1 ends without writing a file.
		        				if(mode > 1) {
		        					gestioneLog();
		        				}
		        				
		        				end();
		        			}
		
							}});
					
					if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
		  				   tagFAIL(last_op_status.name());
		  			   }
				} else {
					gestioneLog();
				}
			} catch(Exception ex) {
	            Utils.gestioneEccezioni(context, ex);
	        }
		}
		
		/**
		 * Does not read the tag's count. With max_index 50000 the window holds 50001 indices,
		 * which means 100 full pages and then a final request of 1, unless a failed page stops the
		 * loop first.
		 */
		private void downloadAllLogs1() {
			//Forzo il numero di log da scaricare a manetta per prenderli tutti
        	max_index = 50000;
        	log_da_scaricare = 50000;
			startIndex = 0;
			
			downloadLogsStep();
		}
		
		/**
		 * A single request: on success every returned entry is written out, and on failure only a
		 * toast is shown before the dialog closes.
		 */
		private void downloadAllLogs2() {			
        	//Loading...
			((Activity) context).runOnUiThread(new Runnable() {
    	        	 public void run() {
    	        		 if(progress!=null) {
    	        			 progress.setMessage("Download LOG...");
    	        		 } else {
    	        			 progress = ProgressDialog.show(context, "", "Download LOG...");
    	        		 }
    	        	 }});
			
			last_op_status = rfidReader.downloadAllTheLogs(new IDownloadLogsCallback() { 
				@Override public void OnDownloadLogs(CallbackResults result, List<LogItem> item_list) {
					if(result.equals(CallbackResults.SUCCESS)) {
						lista_log.addAll(item_list);
						
						gestioneLog();
						
		    	 		} else { 
		    	 			Utils.toastShort(context, handler, "FAIL");
	        				
	        				end();
	        			}

					}});
			
			if(last_op_status.Value != OperationStatus.OK_QUEUED_SUCCESSFULLY.Value) {
  				   tagFAIL(last_op_status.name());
  			   }
		}
		
		/**
		 * Writes one line per entry: tag, the timestamp as dd/MM/yyyy HH:mm:ss, the temperature,
		 * and a trailing semicolon. The file name is the tag, an underscore, the current time as
		 * yyMMddHHmmss, and ".csv". The writer appends, so a name that already exists has the new
		 * lines added to its end.
		 */
		private void gestioneLog() {
			try {
 				((Activity) context).runOnUiThread(new Runnable() {
    	        	 public void run() {
    	        		 progress.setMessage("Scrittura file...");
    	        	 }});
 				
 				SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
 				
 				//Salvo la lista dei log Scaricata
 				String data = new SimpleDateFormat("yyMMddHHmmss").format(System.currentTimeMillis());
 				String nomefile = tag + "_" + data + ".csv";
 				// The torrilia folder under external storage must already exist; FileWriter does
 				// not create directories.
 				String extStorageDirectory = Environment.getExternalStorageDirectory() + "/torrilia/" + nomefile;
 				File file = new File(extStorageDirectory);
 				
 				FileWriter fstream = new FileWriter(file, true);
 				BufferedWriter out = new BufferedWriter(fstream);
 				
 				for( final LogItem item : lista_log) {
 					out.append(tag + ";" + format1.format(item.getTimestamp().getTimeInMillis()) + ";" + String.valueOf(item.getTemperature()) + ";" + "\n");
   		 	    }
 				
 				// Closing the BufferedWriter flushes the buffered lines to the file before the
 				// path is handed to the chooser.
 				out.close();
 				fstream.close();
 				
 				sendFileByMail(extStorageDirectory);
				
 				end();
 				
			} catch(Exception ex) {
	            Utils.gestioneEccezioni(context, ex);
	        }
		}
		
		/**
		 * Dismisses the progress dialog, logs the error and offers a retry. The retry runs
		 * download(), which starts again from the GS0 count query.
		 */
		private void tagFAIL(String error) {
			end();
			
			Utils.logDebug(tag + " - PROCEDURA TERMINATA CON ERRORI" + "\n\n" + error, "geologger"); 
			
			Utils.genericRetry(context, handler, tag, "PROCEDURA TERMINATA CON ERRORI" + "\n\n" + error,
					new Runnable() {
		            public void run() { 
			        	 download();
		            }});   
      	    handler.post(
 		        		  new Runnable() {
 		        		  public void run() {
 		        			 progress.dismiss();
 		        	  }});
			
		}
		
		
		/**
		 * Dismisses on the UI thread because callers include reader callbacks and worker threads.
		 */
		private void end() {
			((Activity) context).runOnUiThread(new Runnable() {
    	        	 public void run() {
    	        		 progress.dismiss();
    	        	 }});
		}
		
		/**
		 * Shares the CSV as an EXTRA_STREAM file Uri with a wildcard MIME type through a chooser.
		 * Any exception is dropped, so a failure here produces no message.
		 */
		private void sendFileByMail(String path){
            try {
            	
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("*/*");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "LOG " + tag);
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));

                // scaricaLog is an inner class, so this startActivity call runs on the enclosing
                // activity.
                startActivity(Intent.createChooser(emailIntent, "Invia mail..."));
               
            } catch (Exception ignored) { }
        }
	}
	
	 /**
	  * Static nested adapter, so it reaches the processed list only through the static
	  * processedTags field. It keeps the list it was given in l_array, which is the same list
	  * passed to super, so the positions match.
	  */
	 private static class CustomAdapterRFIDReaded extends ArrayAdapter<String> {

		   int textViewResourceId;
		   List<String> l_array;
		   Context context;
		   public CustomAdapterRFIDReaded(Context context, int textViewResourceId, List<String> l_array) {
		    super(context, textViewResourceId, l_array);
		    this.l_array = l_array;
		    this.textViewResourceId = textViewResourceId;
		    this.context = context;
		   }

		   @Override
		   public View getView(int position, View convertView, ViewGroup parent) {
		    View v = convertView;
		    // Reuses a recycled row when one is given and inflates a new row otherwise.
		    if (v == null) {
		     LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		     v = vi.inflate(textViewResourceId, parent, false);
		    }
		    
		    String item = l_array.get(position);
		    TextView lblNome = (TextView) v.findViewById(R.id.txt_tag);
		    
		    lblNome.setText(item);
		    // Sets the colour in both branches, because a recycled row still has the colour of the
		    // tag it showed before. contains matches the tag string by equals.
		    if(processedTags.contains(item)) {
		   	 lblNome.setTextColor(context.getResources().getColor(R.color.verde_scuro));
		    } else {
		   	 lblNome.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
		    }
		    
		    return v;
		   }

	 }
	
}
