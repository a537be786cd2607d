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
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import it.torrilia.type.GeoLoggerSanificazioniTipo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GeoLogger extends FragmentActivity implements
        ActionBar.TabListener {

    String g_veicolo_id = "";
    String g_veicolo_descrizione = "";
    int g_operatore_id = 0;

    ProgressDialog progress;
    private Context context;

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }

    };

    public class NuovaSanificazione {

        Context context;
        Handler handler;
        Dialog g_dialog;
        int tipo_target = 0;
        int tipo_sanificazione = 0;
        String id_target = "";
        ArrayList<GeoLoggerSanificazioniTipo> array_tipo_sanificazione = new ArrayList<GeoLoggerSanificazioniTipo>();

        public NuovaSanificazione(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;
            // registro il receiver per la ricezione del barcode
            context.registerReceiver(barcode_receiver, new IntentFilter(
                    "it.torrilia.evotracker_gps.new_barcode"));
            richiestaTipoTarget();
        }

        // stabilisce su cosa si sta facendo la sanificazione
        private void richiestaTipoTarget() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        String[] params = { "Veicolo", "Contenitore", "Palmare" };
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                context);
                        builder.setTitle("Sanificazione");
                        builder.setItems(params,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int i) {
                                        dialogInterface.dismiss();
                                        tipo_target = i;
                                        richiestaTipoSanificazione();
                                    }
                                });
                        builder.setNegativeButton("Annulla",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface di,
                                            int which) {
                                        annulla();
                                        di.dismiss();
                                    }
                                });
                        builder.setCancelable(false);
                        g_dialog = builder.create();
                        g_dialog.show();
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            });
        }

        // stabilisce il tipo di sanificazione
        private void richiestaTipoSanificazione() {
            Thread richiestaTipoSanificazione = new Thread(
                    "richiestaTipoSanificazione") {

                ProgressDialog progress;

                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "",
                                    "Caricamento...");
                        }
                    });
                    try {
                        // controllo connessione dati attiva
                        if (!Utils.checkNetwork(context)) {
                            Utils.genericRetry(context, handler, "OFFLINE",
                                    "Connessione dati assente", new Runnable() {

                                        @Override
                                        public void run() {
                                            richiestaTipoSanificazione();
                                        }
                                    });
                        } else {
                            // carico dal webservice i dati
                            EvoWebService ews = new EvoWebService(context);
                            array_tipo_sanificazione = ews
                                    .SENSORI_GET_SANIFICAZIONI_TIPO(tipo_target);
                            if ((array_tipo_sanificazione != null)
                                    && (array_tipo_sanificazione.size() > 0)) {
                                if (array_tipo_sanificazione.size() == 1)
                                // se ho un solo tipo di sanificazione disponibile
                                // evito la finestra di dialogo e vado al passo
                                // successivo
                                {
                                    tipo_sanificazione = array_tipo_sanificazione
                                            .get(0).id;
                                    // i dialoghi vanno creati sul thread UI
                                    ((Activity) context).runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            selezioneTarget();
                                        }
                                    });
                                } else
                                // se ho piu tipi di sanificazione mostro la
                                // finestra
                                // di dialogo
                                {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            ArrayList<String> array_descrizioni = new ArrayList<String>();
                                            for (GeoLoggerSanificazioniTipo gst : array_tipo_sanificazione) {
                                                array_descrizioni
                                                        .add(gst.descrizione);
                                            }
                                            String[] params = new String[array_descrizioni
                                                    .size()];

                                            array_descrizioni.toArray(params);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                                    context);
                                            builder.setTitle("Sanificazione");
                                            builder.setItems(params,
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialogInterface,
                                                                int i) {
                                                            dialogInterface
                                                                    .dismiss();
                                                            tipo_sanificazione = array_tipo_sanificazione
                                                                    .get(i).id;
                                                            selezioneTarget();
                                                        }
                                                    });
                                            builder.setPositiveButton(
                                                    "Indietro",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface di,
                                                                int which) {
                                                            richiestaTipoTarget();
                                                            di.dismiss();
                                                        }
                                                    });
                                            builder.setNegativeButton(
                                                    "Annulla",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface di,
                                                                int which) {
                                                            annulla();
                                                            di.dismiss();
                                                        }
                                                    });
                                            builder.setCancelable(false);
                                            if (g_dialog.isShowing()) {
                                                g_dialog.dismiss();
                                            }
                                            g_dialog = builder.create();
                                            g_dialog.show();
                                        }
                                    });
                                }
                            } else
                            // Nessun tipo di sanificazione trovato
                            {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                context);
                                        builder.setTitle("Sanificazione");
                                        builder.setCancelable(false);
                                        builder.setMessage("Nessun tipo di sanificazione disponibile");
                                        builder.setPositiveButton("Indietro",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface di,
                                                            int which) {
                                                        richiestaTipoTarget();
                                                        di.dismiss();
                                                    }
                                                });
                                        builder.setNeutralButton("Riprova",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface di,
                                                            int which) {
                                                        richiestaTipoSanificazione();
                                                        di.dismiss();
                                                    }
                                                });
                                        builder.setNegativeButton("Annulla",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface di,
                                                            int which) {
                                                        annulla();
                                                        di.dismiss();
                                                    }
                                                });
                                        builder.setCancelable(false);
                                        if (g_dialog.isShowing()) {
                                            g_dialog.dismiss();
                                        }
                                        g_dialog = builder.create();
                                        g_dialog.show();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                }
            };
            richiestaTipoSanificazione.start();
        }

        private void selezioneTarget() {
            try {
                switch (tipo_target) {
                case 0: // veicolo
                    selezioneMezzo();
                    break;
                case 1: // contenitore
                    attesaBarcode();
                    break;
                case 2: // Palmare
                    id_target = Utils.getIdDispositivo(context);
                    inviaSanificazione();
                    break;
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void selezioneMezzo() {
            try {
                String[] params = { g_veicolo_descrizione,
                        "Da barcode"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Sanificazione");
                builder.setItems(params, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        switch (i) {
                        case 0: // veicolo
                            id_target = g_veicolo_id;
                            inviaSanificazione();
                            break;
                        case 1: // barcode
                            attesaBarcode();
                            break;
                        }
                    }
                });
                builder.setPositiveButton("Indietro",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface di, int which) {
                                richiestaTipoTarget();
                                di.dismiss();
                            }
                        });
                builder.setNegativeButton("Annulla",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface di, int which) {
                                annulla();
                                di.dismiss();
                            }
                        });
                builder.setCancelable(false);
                if (g_dialog.isShowing()) {
                    g_dialog.dismiss();
                }
                g_dialog = builder.create();
                g_dialog.show();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private void attesaBarcode() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    builder.setTitle("Sanificazione");
                    builder.setMessage("In attesa del barcode....");
                    builder.setPositiveButton("Indietro",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface di,
                                        int which) {
                                    richiestaTipoSanificazione();
                                    di.dismiss();
                                }
                            });
                    builder.setNegativeButton("Termina",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface di,
                                        int which) {
                                    annulla();
                                    di.dismiss();
                                }
                            });
                    builder.setCancelable(false);
                    if (g_dialog.isShowing()) {
                        g_dialog.dismiss();
                    }
                    g_dialog = builder.create();
                    g_dialog.show();
                }
            });
        }

        private void inviaSanificazione() {
            Thread inviaSanificazione = new Thread("inviaSanificazione") {

                ProgressDialog progress;

                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            progress = ProgressDialog.show(context, "",
                                    "Invio in corso...");
                        }
                    });
                    try {
                        EvoWebService ws = new EvoWebService(context);
                        String risposta = ws.SENSORI_SET_SANIFICAZIONI_LOG(
                                tipo_target, id_target, tipo_sanificazione,
                                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                                        .format(System.currentTimeMillis()),
                                g_operatore_id);
                        if (risposta.equals("OK")) {
                            Utils.toastShort(context, handler,
                                    "Sanificazione inviata correttamente ("
                                            + id_target + ")");
                            switch (tipo_target) {
                            case 0: // veicolo
                                annulla();
                                break;
                            case 1: // contenitore
                                attesaBarcode();
                                break;
                            case 2: // Palmare
                                annulla();
                                break;
                            }
                        } else {
                            Utils.genericRetry(context, handler, "ATTENZIONE",
                                    risposta, new Runnable() {

                                        @Override
                                        public void run() {
                                            inviaSanificazione();
                                        }
                                    });
                        }
                    } catch (Exception e) {
                    }
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            progress.cancel();
                        }
                    });
                }
            };
            inviaSanificazione.start();
        }

        private void annulla() {
            try {
                if (g_dialog.isShowing()) {
                    g_dialog.dismiss();
                }
                context.unregisterReceiver(barcode_receiver);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        private BroadcastReceiver barcode_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if ((intent.getAction()
                            .equalsIgnoreCase("it.torrilia.evotracker_gps.new_barcode"))
                            && (intent.hasExtra("barcode"))) {
                        String barcode = intent.getStringExtra("barcode")
                                .trim().replace("\r", "");
                        if (barcode.startsWith("CO")) {
                            barcode = barcode.substring(0, 18);
                        } else if (barcode.contains("%%")) {
                            barcode = barcode.split("%%")[0];
                        }
                        id_target = barcode;
                        inviaSanificazione();
                    }
                } catch (Exception e) {
                }
            }
        };
    }

}
