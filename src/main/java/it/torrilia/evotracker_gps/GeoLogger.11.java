package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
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
import it.torrilia.type.GeoLoggerGiroUbicazioni;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GeoLogger extends FragmentActivity implements ActionBar.TabListener
{
	private Context context;
	ProgressDialog progress;

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
		}
	};

	private ActionBar actionBar;


	String g_veicolo_id = "";
	int g_operatore_id = 0;
	ArrayList<GeoLoggerGiroUbicazioni> g_array_giro = new ArrayList<>();

	public class BollettaAutomatica
	{
		private final int IN_ATTESA_MITTENTE = 1;
		private final int IN_ATTESA_DESTINATARIO = 2;
		private final int IN_ATTESA_COLLI = 3;

		Context context;
		Handler handler;
		View view;
		private Dialog dialog;
		TextView txt_bolla;
		TextView txt_mittente;
		TextView txt_destinatario;
		LinearLayout ll_colli;
		TextView txt_message;

		String codice_mittente;
		String codice_destinatario;
		String codice_bolletta;
		ArrayList<String> codice_colli = new ArrayList<>();
		ArrayList<String> codice_colli_temp = new ArrayList<>();
		int stato_letture = 0;
		String firma_base64;
		String nome_operatore;

		public BollettaAutomatica(Context context, Handler handler, String codice_bolletta)
		{
			this.context = context;
			this.handler = handler;
			this.codice_bolletta = codice_bolletta;

			ContextCompat.registerReceiver(context, barcode_receiver,
					new IntentFilter("it.torrilia.evotracker_gps.new_barcode"), ContextCompat.RECEIVER_EXPORTED);
			ContextCompat.registerReceiver(context, barcode_receiver,
					new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);

			checkDialog();
			richiestaBarcodeUbicazioneMittente();
		}

		private void checkDialog()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if(dialog == null || !dialog.isShowing())
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("Bolla automatica (RITIRO)");

							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							view = inflater.inflate(R.layout.dialog_geologger_bolletta_automatica, null);
							txt_bolla = view.findViewById(R.id.txt_bolla);
							txt_mittente = view.findViewById(R.id.txt_mittente);
							txt_destinatario = view.findViewById(R.id.txt_destinatario);
							ll_colli = view.findViewById(R.id.ll_colli);
							txt_message = view.findViewById(R.id.txt_message);

							builder.setView(view);

							builder.setNeutralButton("Indietro", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									indietro();
								}
							});
							builder.setPositiveButton("Termina", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									if(codice_colli.size() < codice_colli_temp.size())
									{

										Utils.genericQuest(context, handler, "Attenzione",
												"Non sono stati letti tutti i barcode dei contenitori.\nContinuare comunque?",
												new Runnable()
												{
													@Override
													public void run()
													{
														richiestaNome();
													}
												},
												new Runnable()
												{
													@Override
													public void run()
													{
														richiestaBarcodeColli();
													}
												});
									} else
									{
										richiestaNome();
									}
								}
							});

							dialog = builder.create();
							dialog.show();
						}
					} catch(Exception e)
					{
					}
				}
			});
		}

		private void richiestaBarcodeUbicazioneMittente()
		{
			codice_mittente = "";
			stato_letture = 1;

			checkDialog();

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						txt_bolla.setText(codice_bolletta);
						txt_mittente.setText("---");
						txt_destinatario.setText("---");
						ll_colli.removeAllViews();
						txt_message.setText("LEGGERE BARCODE MITTENTE...");
					} catch(Exception e)
					{
					}
				}
			});
		}

		private void richiestaBarcodeUbicazioneDestinatario()
		{
			codice_destinatario = "";
			stato_letture = 2;

			checkDialog();

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						txt_bolla.setText(codice_bolletta);
						txt_mittente.setText(codice_mittente);
						txt_destinatario.setText("---");
						ll_colli.removeAllViews();
						txt_message.setText("LEGGERE BARCODE DESTINATARIO...");
					} catch(Exception e)
					{
					}
				}
			});
		}

		private void richiestaBarcodeColli()
		{
			stato_letture = 3;

			checkDialog();

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						txt_bolla.setText(codice_bolletta);
						txt_mittente.setText(codice_mittente);
						txt_destinatario.setText(codice_destinatario);
						txt_message.setText("LEGGERE BARCODE COLLO " + String.valueOf(codice_colli_temp.size() + 1) + "...");

						ll_colli.removeAllViews();

						for(int i = 0; i < codice_colli_temp.size(); i++)
						{
							String codice = codice_colli_temp.get(i);
							TextView txt = new TextView(context);
							txt.setTextSize(16);
							txt.setText("COLLO " + String.valueOf(i + 1) + ": " + codice);

							// colli read a second time are confirmed and shown in bold
							if(codice_colli.contains(codice))
							{
								txt.setTextColor(context.getResources().getColor(R.color.verde_scuro));
								txt.setTypeface(null, Typeface.BOLD);
							} else
							{
								txt.setTextColor(context.getResources().getColor(R.color.DarkGrey));
							}

							ll_colli.addView(txt);
						}
					} catch(Exception e)
					{
					}
				}
			});
		}

		private void indietro()
		{
			try
			{
				switch(stato_letture)
				{
					case IN_ATTESA_MITTENTE:
						terminaLettura();
						break;

					case IN_ATTESA_DESTINATARIO:
						richiestaBarcodeUbicazioneMittente();
						break;

					case IN_ATTESA_COLLI:
						if(codice_colli.size() > 0)
						{
							codice_colli.remove(codice_colli.size() - 1);
							richiestaBarcodeColli();
						} else
						{
							richiestaBarcodeUbicazioneDestinatario();
						}
						break;
				}
			} catch(Exception e)
			{
				Utils.gestioneEccezioni(context, e);
			}
		}

		private void richiestaNome()
		{
			handler.post(new Runnable()
			{
				EditText txt_filtro;

				@Override
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Nome operatore mittente");

					txt_filtro = new EditText(context);
					txt_filtro.setHint("Inserire il nome dell'operatore");

					builder.setView(txt_filtro);
					builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							indietro();
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							nome_operatore = txt_filtro.getText().toString();
							richiestaFirma(context, codice_bolletta, "MITT. " + nome_operatore);
							dialog.dismiss();
						}
					});
					builder.setCancelable(false);

					if(dialog != null && dialog.isShowing()) dialog.dismiss();
					dialog = builder.create();
					dialog.show();
				}
			});
		}

		private void verificaCdcGiro()
		{
			new Thread("ricercaUbicazioneFiltro")
			{
				ArrayList<GeoLoggerGiroUbicazioni> array = new ArrayList<>();
				ProgressDialog progress;

				@Override
				public void run()
				{
					String codice_temp = "";

					switch(stato_letture)
					{
						case IN_ATTESA_MITTENTE:
							codice_temp = codice_mittente;
							break;

						case IN_ATTESA_DESTINATARIO:
							codice_temp = codice_destinatario;
							break;
					}

					boolean contains = false;

					for(GeoLoggerGiroUbicazioni itemUbi : g_array_giro)
					{
						if(itemUbi.esportazione_codice.equals(codice_temp))
						{
							contains = true;
							break;
						}
					}

					if(contains)
					{
						verificaCdcGiroEnd();
					} else
					{
						((Activity) context).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress = ProgressDialog.show(context, "", "Caricamento CDC...");
							}
						});

						try
						{
							if(!Utils.checkNetwork(context))
							{
								Utils.genericRetry(context, handler, "ATTENZIONE", "Connessione dati assente", new Runnable()
								{
									@Override
									public void run()
									{
										verificaCdcGiro();
									}
								});
							} else
							{
								EvoWebService evoWebService = new EvoWebService(context);

								array = evoWebService.SENSORI_GET_CLIENTI(codice_temp);

								if(array != null && array.size() > 0)
								{
									for(GeoLoggerGiroUbicazioni itemUbi : array)
									{
										if(itemUbi.esportazione_codice.equals(codice_temp))
										{
											g_array_giro.add(itemUbi);
											break;
										}
									}

									verificaCdcGiroEnd();
								} else
								{
									Utils.genericRetry(context, handler, "ATTENZIONE", "CDC non trovato", new Runnable()
									{
										@Override
										public void run()
										{
											verificaCdcGiro();
										}
									});
								}
							}
						} catch(Exception e)
						{
							Utils.gestioneEccezioni(context, e);
						}

						((Activity) context).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								progress.dismiss();
							}
						});
					}
				}
			}.start();
		}

		private void verificaCdcGiroEnd()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(dialog != null && dialog.isShowing()) dialog.dismiss();

					switch(stato_letture)
					{
						case IN_ATTESA_MITTENTE:
							richiestaBarcodeUbicazioneDestinatario();
							break;

						case IN_ATTESA_DESTINATARIO:
							richiestaBarcodeColli();
							break;
					}
				}
			});
		}

		private void terminaLettura()
		{
			try
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if(dialog != null && dialog.isShowing()) dialog.dismiss();
							context.unregisterReceiver(barcode_receiver);
						} catch(Exception e)
						{
							Utils.gestioneEccezioni(context, e);
						}
					}
				});

				new Thread("")
				{
					@Override
					public void run()
					{
						try
						{
							DatabaseHelper database = DatabaseHelper.getInstance(context);
							String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
							String note = "";
							String metadata = "";

							database.inserisciGeoLoggerDDT(codice_bolletta, codice_mittente, codice_destinatario,
									Utils.getIntPreference(context, "geologger_id_giro"), 0,
									Utils.getIdDispositivo(context), g_operatore_id, g_veicolo_id, now, note, metadata,
									firma_base64);

							boolean last_read_rfid = false;

							for(String codice : codice_colli)
							{
								boolean rfid = false;

								if(codice.startsWith("CO"))
								{
									rfid = true;
									gestisciRfid(context, codice, 0);

									codice = codice.substring(0, 18);
									last_read_rfid = true;
								}

								database.inserisciGeoLoggerMovimenti(codice, codice_bolletta, codice_mittente,
										rfid ? 0 : 1, 0, now, now);
								database.inserisciGeoLoggerMovimenti(codice, codice_bolletta, codice_destinatario,
										rfid ? 0 : 1, 1, "", now);
							}

							Utils.toastShort(context, handler,
									"Bolletta " + codice_bolletta + " processata correttamente");
							Utils.sendBroadcast(context,
									"it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);

							if(last_read_rfid)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											actionBar.setSelectedNavigationItem(3);
										} catch(Exception e)
										{
											Utils.gestioneEccezioni(context, e);
										}
									}
								});
							}
						} catch(Exception e)
						{
							Utils.gestioneEccezioni(context, e);
						}
					}
				}.start();
			} catch(Exception e)
			{
				Utils.gestioneEccezioni(context, e);
			}
		}

		private BroadcastReceiver barcode_receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				try
				{
					String action = intent.getAction();

					if(action.equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode"))
					{
						if(intent.hasExtra("barcode"))
						{
							String codice = intent.getStringExtra("barcode").trim().replace("\r", "");

							switch(stato_letture)
							{
								case IN_ATTESA_MITTENTE:
									codice_mittente = codice;
									verificaCdcGiro();
									break;

								case IN_ATTESA_DESTINATARIO:
									codice_destinatario = codice;
									verificaCdcGiro();
									break;

								case IN_ATTESA_COLLI:
									if(codice.startsWith("CO") && codice.length() > 18)
									{
										codice = codice.substring(0, 18);
									} else if(!codice.startsWith("CO") && codice.length() > 14)
									{
										codice = codice.substring(0, 14);
									}

									// first read lists the collo, a second read confirms it
									if(!codice_colli_temp.contains(codice))
									{
										codice_colli_temp.add(codice);
									} else if(codice_colli_temp.contains(codice) && !codice_colli.contains(codice))
									{
										codice_colli.add(codice);
									} else if(codice_colli.contains(codice))
									{
										Utils.toastShort(context, handler, "Codice già letto");
									}

									richiestaBarcodeColli();
									break;
							}
						}
					} else if(action.equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE"))
					{
						if(intent.getBooleanExtra("result", false))
						{
							new Thread("")
							{
								@Override
								public void run()
								{
									byte[] bytes = intent.getByteArrayExtra("bytes");
									firma_base64 = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
									terminaLettura();
								}
							}.start();
						} else
						{
							Utils.genericRetry(context, handler, "FIRMA NECESSARIA",
									"E' necessario la firma per continuare la procedura.", new Runnable()
									{
										@Override
										public void run()
										{
											richiestaFirma(context, codice_bolletta, "MITT. " + nome_operatore);
										}
									});
						}
					}
				} catch(Exception ignored)
				{
				}
			}
		};
	}
}
