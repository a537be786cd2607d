package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import it.torrilia.type.GeoLoggerConsegne;
import it.torrilia.type.GeoLoggerDDT;
import it.torrilia.type.GeoLoggerGiro;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import it.torrilia.type.GeoLoggerMovimenti;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class GeoLogger extends FragmentActivity implements ActionBar.TabListener {

    private Context context;
    private ActionBar actionBar;

    String g_veicolo_id = "";
    int g_operatore_id = 0;
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };
    DatabaseHelper databaseHelper;
    ProgressDialog progress;

    private GeoLoggerGiro g_giro = null;

    public class CaricaDocumentoViaggio {

        Context context;
        Handler handler;
        String barcode;
        Dialog g_dialog;

        String nome_operatore = "";

        public CaricaDocumentoViaggio(Context context, Handler handler, String barcode) {
            this.context = context;
            this.handler = handler;
            this.barcode = barcode;
            caricaDaBarcode();
        }

        private void caricaDaBarcode() {
            Thread t = new Thread("caricaDaBarcode") {
                ProgressDialog progress;
                ArrayList<GeoLoggerConsegne> l_array_consegne = new ArrayList<>();
                ArrayList<GeoLoggerDDT> l_array_ddt = new ArrayList<>();
                ArrayList<GeoLoggerMovimenti> l_array_movimenti = new ArrayList<>();
                int num_consegne = 0;
                int num_ddt = 0;
                DatabaseHelper db = DatabaseHelper.getInstance(context);

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            progress = ProgressDialog.show(context, "", "Caricamento...");
                        }
                    });

                    try {

                        // Se il documento di viaggio è già presente ...
                        if (db.getNumeroGeoLoggerConsegne(barcode) > 0) {
                            handler.post(new Runnable() {
                                public void run() {
                                    progress.cancel();
                                }
                            });
                            Utils.genericAlert(context, handler, barcode, "Documento di viaggio già presente");
                            return;
                        }

                        // Se non è disponibile la connessione ...
                        if (!Utils.checkNetwork(context)) {
                            handler.post(new Runnable() {
                                public void run() {
                                    progress.cancel();
                                }
                            });
                            Utils.genericAlert(context, handler, "OFFLINE", "Connessione assente");
                            return;
                        }

                        EvoWebService evoWebService = new EvoWebService(context);
                        Hashtable<String, ArrayList> l_table = evoWebService.SENSORI_GET_DOCUMENTI_VIAGGIO(barcode);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String data = sdf.format(System.currentTimeMillis());

                        if (l_table.containsKey("consegne")) {
                            l_array_consegne = l_table.get("consegne");
                            num_consegne = l_array_consegne.size();
                            for (GeoLoggerConsegne geoLoggerConsegne : l_array_consegne) {
                                db.inserisciGeoLoggerConsegne(
                                        geoLoggerConsegne.documento_trasporto,
                                        geoLoggerConsegne.numero,
                                        geoLoggerConsegne.data,
                                        geoLoggerConsegne.cdc_carico,
                                        geoLoggerConsegne.indirizzo_carico,
                                        geoLoggerConsegne.codice_carico,
                                        geoLoggerConsegne.cdc_scarico,
                                        geoLoggerConsegne.indirizzo_scarico,
                                        geoLoggerConsegne.codice_scarico
                                );
                            }
                        }

                        if (l_table.containsKey("ddt")) {
                            l_array_ddt = l_table.get("ddt");
                            num_ddt = l_array_ddt.size();
                            for (GeoLoggerDDT geoLoggerDDT : l_array_ddt) {
                                db.inserisciGeoLoggerDDT(
                                        geoLoggerDDT.ddt,
                                        geoLoggerDDT.codice_carico,
                                        geoLoggerDDT.codice_scarico,
                                        Utils.getIntPreference(context, "geologger_id_giro"),
                                        3,
                                        Utils.getIdDispositivo(context),
                                        g_operatore_id,
                                        g_veicolo_id,
                                        "",
                                        "",
                                        "",
                                        "",
                                        geoLoggerDDT.documento_trasporto,
                                        geoLoggerDDT.numero_consegna
                                );
                            }
                        }

                        if (l_table.containsKey("movimenti")) {
                            l_array_movimenti = l_table.get("movimenti");
                            for (GeoLoggerMovimenti geoLoggerMovimenti : l_array_movimenti) {
                                // Carico
                                db.inserisciGeoLoggerMovimenti(
                                        geoLoggerMovimenti.codice,
                                        geoLoggerMovimenti.ddt,
                                        geoLoggerMovimenti.codice_carico,
                                        3,
                                        0,
                                        "",
                                        data,
                                        geoLoggerMovimenti.quantita
                                );
                                // Scarico
                                db.inserisciGeoLoggerMovimenti(
                                        geoLoggerMovimenti.codice,
                                        geoLoggerMovimenti.ddt,
                                        geoLoggerMovimenti.codice_scarico,
                                        3,
                                        1,
                                        "",
                                        data,
                                        geoLoggerMovimenti.quantita
                                );
                            }
                        }

                        // Notifica
                        Utils.toastShort(context, handler, "Caricate " + String.valueOf(num_consegne) + " consegne (" + String.valueOf(num_ddt) + " DDT) dal documento " + barcode);
                        Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);
                        dialogConferma();
                        handler.post(new Runnable() {
                            public void run() {
                                actionBar.setSelectedNavigationItem(2);
                            }
                        });
                    } catch (Exception ex) {
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            progress.cancel();
                        }
                    });

                }
            };
            t.start();
        }

        private void dialogConferma() {
            try {
                Utils.genericQuest(context, handler, "RITIRO MERCE", "Confermare il ritiro della merce con documento di viaggio " + barcode + "?", new Runnable() {
                    public void run() {
                        dialogNome();
                    }
                }, null);
            } catch (final Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
        }

        private void dialogNome() {
            handler.post(new Runnable() {

                EditText txt_filtro;

                public void run() {
                    final AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Nome operatore mittente");

                    txt_filtro = new EditText(context);
                    txt_filtro.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                    alert.setView(txt_filtro);

                    alert.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            nome_operatore = txt_filtro.getText().toString();
                            dialogFirma();
                        }
                    });

                    alert.setCancelable(false);
                    alert.create().show();

                }
            });
        }

        private void dialogFirma() {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String action = intent.getAction();
                        if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {
                            if (intent.getBooleanExtra("result", false)) {
                                context.unregisterReceiver(this);
                                Thread t = new Thread("") {
                                    @Override
                                    public void run() {
                                        try {
                                            byte[] byte_array = intent.getByteArrayExtra("bytes");
                                            String firma_base64 = "data:image/jpeg;base64," + Base64.encodeToString(byte_array, Base64.DEFAULT);
                                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                            String data = sdf.format(System.currentTimeMillis());
                                            int result = 0;
                                            int count = 0;
                                            // Riprova l'aggiornamento fino a 10 volte
                                            do {
                                                result = databaseHelper.aggiornaGeoLoggerConsegneRitiroTUTTE(barcode, data, g_giro.id, Utils.getIdDispositivo(context), g_operatore_id, g_veicolo_id, firma_base64);
                                                count++;
                                                Thread.sleep(50);
                                            } while (result < 1 && count < 10);
                                            if (result > 0) {
                                                Utils.genericAlert(context, handler, "RITIRO MERCE", "Ritiro documento di viaggio " + barcode + " confermato");
                                            }
                                            Utils.sendBroadcast(context, "it.torrilia.evotracker_gps.GeoLogger.GEOLOGGER_REFRESH_GIRO", null);
                                        } catch (Exception ex) {
                                            Utils.gestioneEccezioni(context, ex);
                                        }
                                    }
                                };
                                t.start();
                            } else {
                                Utils.genericRetry(context, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.", new Runnable() {
                                    public void run() {
                                        richiestaFirma(context, barcode, "MITT. " + nome_operatore);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            };
            ContextCompat.registerReceiver(context, receiver, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            richiestaFirma(context, barcode, "MITT. " + nome_operatore);
        }

    }

    public class BollettaManuale {

        Context context;
        Handler handler;

        private Dialog dialog;
        TextView txt_bolla;
        TextView txt_mittente;
        TextView txt_destinatario;
        LinearLayout ll_colli;
        TextView txt_message;
        View view;

        int quantita = 1;
        String g_filtro = "";
        String codice_mittente;
        String nome_operatore;
        String codice_destinatario;
        String firma_base64;

        String codice_bolletta;

        ArrayList<String> codice_colli = new ArrayList<>();

        ArrayList<GeoLoggerGiroUbicazioni> array_ubicazioni = new ArrayList<>();

        int stato_letture = 0;
        private final int IN_ATTESA_MITTENTE = 1;
        private final int IN_ATTESA_DESTINATARIO = 2;
        private final int IN_ATTESA_COLLI = 3;


        public BollettaManuale(Context context, Handler handler, String codice_bolletta, ArrayList<GeoLoggerGiroUbicazioni> array_ubicazioni) {
            this.context = context;
            this.handler = handler;
            this.codice_bolletta = codice_bolletta;
            this.array_ubicazioni = array_ubicazioni;

            context.registerReceiver(barcode_receiver, new IntentFilter("it.torrilia.evotracker_gps.new_barcode"));
            ContextCompat.registerReceiver(context, barcode_receiver, new IntentFilter("it.torrilia.evotracker_gps.FIRMA_DIGITALE"), ContextCompat.RECEIVER_NOT_EXPORTED);
            richiestaBarcodeUbicazioneMittente();
        }

        private BroadcastReceiver barcode_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode")) {

                        // Barcode
                        if (intent.hasExtra("barcode")) {
                            String barcode = intent.getStringExtra("barcode").trim().replace("\r", "");

                            if (barcode.startsWith("TE")
                                    || barcode.startsWith("ME")
                                    || barcode.startsWith("GE")
                                    || barcode.startsWith("TR")
                                    || barcode.startsWith("TV")
                                    || barcode.startsWith("TC")) {
                                Utils.toastShort(context, handler, "BARCODE NON VALIDO PER COLLO O CDC: " + barcode);
                                return;
                            }

                            switch (stato_letture) {

                                case IN_ATTESA_MITTENTE:
                                    // Mittente
                                    codice_mittente = barcode;
                                    verificaCdcGiro();
                                    break;

                                case IN_ATTESA_DESTINATARIO:
                                    // Destinatario
                                    codice_destinatario = barcode;
                                    verificaCdcGiro();
                                    break;

                                case IN_ATTESA_COLLI:
                                    if (codice_colli.contains(barcode)) {
                                        Utils.toastShort(context, handler, "Codice già letto");
                                    } else {
                                        codice_colli.add(barcode);
                                    }
                                    richiestaBarcodeColli();
                                    break;

                            }

                        }

                    } else if (action.equalsIgnoreCase("it.torrilia.evotracker_gps.FIRMA_DIGITALE")) {
                        if (intent.getBooleanExtra("result", false)) {
                            Thread t = new Thread("") {
                                @Override
                                public void run() {
                                    byte[] byte_array = intent.getByteArrayExtra("bytes");
                                    firma_base64 = "data:image/jpeg;base64," + Base64.encodeToString(byte_array, Base64.DEFAULT);
                                    terminaLettura();
                                }
                            };
                            t.start();
                        } else {
                            Utils.genericRetry(context, handler, "FIRMA NECESSARIA", "E' necessario la firma per continuare la procedura.", new Runnable() {
                                public void run() {
                                    richiestaFirma(context, codice_bolletta, "MITT. " + nome_operatore);
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                }
            }
        };


        private void checkDialog() {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        if (dialog == null || (!dialog.isShowing())) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            alert.setTitle("Bolla manuale (RITIRO)");
                            LayoutInflater li = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                            view = li.inflate(R.layout.dialog_geologger_bolletta_automatica, null);
                            txt_bolla = (TextView) view.findViewById(R.id.txt_bolla);
                            txt_mittente = (TextView) view.findViewById(R.id.txt_mittente);
                            txt_destinatario = (TextView) view.findViewById(R.id.txt_destinatario);
                            ll_colli = (LinearLayout) view.findViewById(R.id.ll_colli);
                            txt_message = (TextView) view.findViewById(R.id.txt_message);
                            alert.setView(view);

                            alert.setNeutralButton("Indietro", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    indietro();
                                }

                            });

                            alert.setPositiveButton("Termina", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (codice_colli.size() > 0) {
                                        richiestaNome();
                                    } else {
                                        richiestaQuantita();
                                    }
                                }
                            });

                            dialog = alert.create();
                            dialog.show();
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }

    }

}
