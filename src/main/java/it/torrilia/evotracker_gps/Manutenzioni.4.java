package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import it.torrilia.type.Dispositivo;
import it.torrilia.type.GenericArray;
import it.torrilia.type.Operatore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Wizard-style dialog flows for maintenance records and calls. Every dialog is posted through the
 * handler, and values picked in one step are kept in instance fields for later steps.
 */
public class Manutenzioni {

    /**
     * Flow: date, then description, then the request sent on a background thread. Cancel at any
     * step ends the flow and nothing is sent.
     */
    public static class nuovaManutenzione {
        Context context;
        Handler handler;
        int  id_articolo;
        String p_DataOra = "", p_Descrizione = "";

        /**
         * Construction starts the flow at once. The constructor returns before any dialog appears,
         * because the first dialog is posted to the handler.
         */
        public nuovaManutenzione(final Context context, Handler handler, int id_articolo) {
            this.context=context;
            this.handler=handler;
            this.id_articolo=id_articolo;
            dataDialog();
        }

        /**
         * Opens the picker on the current date. Confirming it stores the date and moves on to the
         * description step.
         */
        protected void dataDialog() {
            handler.post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.common_when));
                final DatePicker datepicker = new DatePicker(context);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                // Calendar.MONTH is zero-based, as DatePicker expects, so no adjustment is needed
                // here.
                datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datepicker.setCalendarViewShown(false);
                builder.setView(datepicker);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    // DatePicker months are zero-based, hence the +1. Day 5 and month index 2 give
                    // "05/03/" followed by the four-digit year.
                    p_DataOra = String.format(Locale.getDefault(), "%02d",datepicker.getDayOfMonth()) + "/" +
                            String.format(Locale.getDefault(), "%02d",datepicker.getMonth()+1) + "/" +
                            datepicker.getYear();
                    descriptionDialog();
                    dialog.dismiss();
                });

                // Only the buttons can close the dialog, so the flow cannot stall with a
                // half-filled state after a back press.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            });
        }

        protected void descriptionDialog() {
            handler.post(() -> {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.common_description));
                final EditText edit_filtro = new EditText(context);
                edit_filtro.setHint(context.getString(R.string.man_insert_description));
                edit_filtro.setLines(4);
                edit_filtro.setGravity(Gravity.TOP);
                builder.setView(edit_filtro);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    // The EditText keeps its text after dismiss, so reading it afterwards still
                    // gets the typed value.
                    dialog.dismiss();
                    p_Descrizione = edit_filtro.getText().toString();
                    nuovaManutenzioneThread();
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            });
        }

        /**
         * Sends the request off the UI thread. Every dialog it shows is posted back through the
         * handler.
         */
        protected void nuovaManutenzioneThread() {
            new Thread("nuovaManutenzioneThread") {
                ProgressDialog progressDialog;
                public void run() {
                    try {
                        // Posted first, so it runs before the cancel posted in finally. Both run
                        // on the handler's queue in posting order, which means progressDialog is
                        // already assigned when cancel runs.
                        handler.post(() -> progressDialog = ProgressDialog.show(context, "", context.getString(R.string.man_request_ongoing)));
                        if (Utils.checkNetwork(context)) {
                            EvoWebService evoWebService=new EvoWebService(context);
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                            // Falls back to 0 when no operator id has been stored in preferences.
                            int id_operatore=settings.getInt("ID_Operatore",0);
                            String result = evoWebService.MANUTENZIONI_NEW_FROM_ARTICOLO(id_articolo, p_DataOra, id_operatore, p_Descrizione);
                            // Only the exact string "OK" counts as success. Any other text is
                            // shown to the user as the warning message. A null result throws here
                            // and goes to the catch block.
                            if (result.equals("OK")) {
                                Utils.genericAlert(context,handler,context.getString(R.string.man_default_title), context.getString(R.string.man_programmed_maintenance));
                            } else {
                                handler.post(() -> {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.common_warning));
                                    builder.setMessage(result);
                                    builder.setCancelable(true);
                                    // Retry sends the same date and description again, because
                                    // they are still held in the fields, and it shows a new
                                    // progress dialog.
                                    builder.setPositiveButton(context.getString(R.string.common_retry), (dialog, id) -> {
                                        nuovaManutenzioneThread();
                                        dialog.dismiss();
                                    });
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
                                    AlertDialog alert11 = builder.create();
                                    alert11.show();
                                });
                            }
                        } else {
                            Utils.genericAlert(context,handler, "", context.getString(R.string.common_no_internet));
                        }
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    } finally {
                        // Runs after success, failure or an exception, so the progress dialog
                        // never stays on screen.
                        handler.post(() -> progressDialog.cancel());
                    }
                }
            }.start();
        }
    }

    /**
     * Flow: customer (only when id_cliente is 0), date, description, operator, device, and then
     * nuovaChiamataThread. An operator id of 0 and a device id of "" mean none was chosen.
     */
    public static class nuovaChiamata {
        Context context;
        Handler handler;
        int id_cliente, p_id_operatore = 0;
        String p_id_dispositivo = "", p_DataOra = "", p_Descrizione = "";
        Location location;
        boolean offline;

        public nuovaChiamata(final Context context, Handler handler, int id_cliente, Location location, boolean offline) {
            this.context=context;
            this.handler=handler;
            this.id_cliente=id_cliente;
            this.location=location;
            this.offline=offline;
            // An id of 0 means no customer is known yet, so the user searches for one first.
            if (id_cliente==0) {
                clientiListaFiltro();
            } else {
                dataDialog();
            }
        }

        protected void clientiListaFiltro() {
            handler.post( () -> {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.common_customer));
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.censimento_articoli_ubicazioni, null);
                    final CheckBox check_zona = layout.findViewById(R.id.check_zona);
                    // The zone filter needs a position, so the checkbox stays disabled when
                    // location is null.
                    check_zona.setEnabled(location!=null);
                    final EditText edit_filtro = layout.findViewById(R.id.txt_filtro);
                    edit_filtro.setHint(context.getString(R.string.common_search_filter));
                    builder.setView(layout);

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                    builder.setPositiveButton(context.getString(R.string.common_search), (dialog, which) -> {
                        dialog.dismiss();
                        // The search runs on its own thread. The filter dialog is already
                        // dismissed, and it is shown again if nothing is found or the list is
                        // cancelled.
                        clientiListaRicerca(edit_filtro.getText().toString(), check_zona.isChecked());
                    });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        protected void clientiListaRicerca(String p_filtro, boolean p_zona) {
            try {
                // This outer try only covers creating and starting the thread. Errors inside run
                // are handled by the inner catch.
                new Thread("ricambiListaRicerca") {
                    String Longitudine,Latitudine;
                    ArrayList<GenericArray> array = new ArrayList<>();
                    ProgressDialog progressDialog;
                    AlertDialog.Builder builder;
                    Dialog dialog;
                    public void run() {
                        try {
                            handler.post(() -> progressDialog = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                            // Coordinates are sent only when the zone filter is on and a location
                            // exists. Otherwise both are empty strings, and p_zona is still passed
                            // unchanged.
                            if (p_zona && location!=null) {
                                Latitudine=String.valueOf(location.getLatitude());
                                Longitudine=String.valueOf(location.getLongitude());
                            } else {
                                Latitudine="";
                                Longitudine="";
                            }
                            EvoWebService xml_pro = new EvoWebService(context);
                            // This search always uses the web service, whatever the offline flag
                            // says.
                            array = xml_pro.CLIENTI_GET(p_filtro, p_zona, Latitudine, Longitudine);
                            // An empty result shows a toast and reopens the filter dialog so the
                            // user can search again.
                            if (array.size() > 0) {
                                handler.post(() -> {
                                    ArrayList<String> nomi_clienti = new ArrayList<>();
                                    int dimensione = array.size();
                                    for (int i = 0; i < dimensione; i++) {
                                        GenericArray genericArray = array.get(i);
                                        nomi_clienti.add(genericArray.Descrizione);
                                    }
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layout = inflater.inflate(R.layout.list_generic_new, null);
                                    ListView listview = layout.findViewById(R.id.listview);
                                    ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, nomi_clienti);
                                    listview.setAdapter(listAdapter);
                                    // This handler reads the array and dialog fields of the
                                    // thread. dialog is assigned further down in the same posted
                                    // block, before show, so it is already set when a row can be
                                    // clicked.
                                    listview.setOnItemClickListener((parent, view, position, id) -> {
                                        GenericArray tempObject = array.get(position);
                                        // Overwrites the constructor's id. The date step then
                                        // continues exactly as if the id had been passed in.
                                        id_cliente = tempObject.ID;
                                        dataDialog();
                                        dialog.dismiss();
                                    });
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.common_customers));
                                    // Cancel here goes back to the filter dialog, not out of the
                                    // flow.
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        clientiListaFiltro();
                                    });
                                    builder.setView(layout);
                                    dialog = builder.create();
                                    dialog.show();
                                });
                            } else {
                                handler.post(() -> {
                                    Utils.toastShort(context, handler, context.getString(R.string.man_no_customer_found));
                                    clientiListaFiltro();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            // Same ordering as the first post: the show post is queued before this
                            // one, so progressDialog is set when cancel runs.
                            handler.post(() -> progressDialog.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        protected void dataDialog() {
            handler.post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.common_when));
                final DatePicker datepicker = new DatePicker(context);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                datepicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datepicker.setCalendarViewShown(false);
                builder.setView(datepicker);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    // Zero-based month plus one. Day 5 with month index 2 gives "05/03/" and then
                    // the year.
                    p_DataOra = String.format(Locale.getDefault(), "%02d",datepicker.getDayOfMonth()) + "/" +
                            String.format(Locale.getDefault(), "%02d", datepicker.getMonth()+1) + "/" +
                            datepicker.getYear();
                    descriptionDialog();
                    dialog.dismiss();
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            });
        }

        protected void descriptionDialog() {
            handler.post(() -> {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.common_description));
                final EditText edit_filtro = new EditText(context);
                edit_filtro.setHint(context.getString(R.string.man_insert_description));
                edit_filtro.setLines(4);
                edit_filtro.setGravity(Gravity.TOP);
                builder.setView(edit_filtro);

                builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, which) -> {
                    dialog.dismiss();
                    p_Descrizione = edit_filtro.getText().toString();
                    // A call also needs an operator step, unlike the maintenance flow, which sends
                    // right after the description.
                    operatoreDialog();
                });

                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            });
        }

        protected void operatoreDialog() {
            handler.post(() -> {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.common_operator));
                    final EditText edit_filtro = new EditText(context);
                    edit_filtro.setHint(context.getString(R.string.common_search_filter));
                    edit_filtro.setLines(1);
                    edit_filtro.setGravity(Gravity.TOP);
                    builder.setView(edit_filtro);

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                    builder.setPositiveButton(context.getString(R.string.common_search), (dialog, which) -> {
                        String p_palavra = edit_filtro.getText().toString();
                        dialog.dismiss();
                        operatoreRicerca(p_palavra);
                    });

                    // Skips the search and records that no operator is assigned, using 0.
                    builder.setNeutralButton(context.getString(R.string.common_nobody), (dialog, which) -> {
                        dialog.dismiss();
                        p_id_operatore=0;
                        dispositivoDialog();
                    });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * Searches operators on a background thread, then lists the matches. Choosing one, or
         * none, moves on to the device step.
         */
        protected void operatoreRicerca(String p_filtro) {
            try {
                new Thread("operatoreDialog") {
                    ArrayList<Operatore> array = new ArrayList<>();
                    ProgressDialog progressDialog;
                    AlertDialog.Builder builder;
                    Dialog dialog;

                    public void run() {
                        try {
                            handler.post(() -> progressDialog = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                            // When offline, operators come from local data through Utils.
                            // Otherwise they come from the web service.
                            if (offline) {
                                array = Utils.getOperatoriOffline(context,p_filtro);
                            } else {
                                EvoWebService evoWebService=new EvoWebService(context);
                                array = evoWebService.OPERATORI_GET(p_filtro);
                            }
                            if (array.size() > 0) {
                                handler.post(() -> {
                                    ArrayList<String> arrayDescrizioni = new ArrayList<>();
                                    int dimensione = array.size();
                                    for (int i = 0; i < dimensione; i++) {
                                        Operatore operatore = array.get(i);
                                        arrayDescrizioni.add(operatore.Nome_Operatore);
                                    }
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layout = inflater.inflate(R.layout.list_generic_new, null);
                                    final ListView listview = layout.findViewById(R.id.listview);
                                    final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, arrayDescrizioni);
                                    listview.setAdapter(listAdapter);
                                    // The position maps straight into array, because the name list
                                    // was built from it in the same order.
                                    listview.setOnItemClickListener((parent, view, position, id) -> {
                                        Operatore operatore = array.get(position);
                                        p_id_operatore=operatore.ID_Operatore;
                                        dispositivoDialog();
                                        dialog.dismiss();
                                    });
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.common_operator));
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        operatoreDialog();
                                    });
                                    // The positive button means "nobody" here. It clears the
                                    // operator and continues, the same as the neutral button of
                                    // the filter dialog.
                                    builder.setPositiveButton(context.getString(R.string.common_nobody), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        p_id_operatore=0;
                                        dispositivoDialog();
                                    });
                                    builder.setView(layout);
                                    dialog = builder.create();
                                    dialog.show();
                                });
                            } else {
                                // With no matches the flow goes back to the description step, so
                                // the operator step is reached again from there.
                                handler.post(() -> {
                                    Utils.toastShort(context,handler, context.getString(R.string.common_no_operator_found));
                                    descriptionDialog();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            handler.post(() -> progressDialog.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        protected void dispositivoDialog() {
            handler.post(() -> {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.common_device));
                    final EditText edit_filtro = new EditText(context);
                    edit_filtro.setHint(context.getString(R.string.common_search_filter));
                    edit_filtro.setLines(1);
                    edit_filtro.setGravity(Gravity.TOP);
                    builder.setView(edit_filtro);

                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) -> dialog.dismiss());

                    builder.setPositiveButton(context.getString(R.string.common_search), (dialog, which) -> {
                        String p_palavra = edit_filtro.getText().toString();
                        dialog.dismiss();
                        dispositivoRicerca(p_palavra);
                    });

                    // An empty string means no device. The request is sent straight away.
                    builder.setNeutralButton(context.getString(R.string.common_nobody), (dialog, which) -> {
                        dialog.dismiss();
                        p_id_dispositivo="";
                        nuovaChiamataThread();
                    });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            });
        }

        /**
         * Searches devices on a background thread, then lists them. Choosing one, or none, sends
         * the request.
         */
        protected void dispositivoRicerca(String p_filtro) {
            try {
                new Thread("operatoreDialog") {
                    ArrayList<Dispositivo> array = new ArrayList<>();
                    ProgressDialog progressDialog;
                    AlertDialog.Builder builder;
                    Dialog dialog;

                    public void run() {
                        try {
                            handler.post(() -> progressDialog = ProgressDialog.show(context, "", context.getString(R.string.common_ongoing_search)));
                            // The offline flag also picks the device source: local data through
                            // Utils, or the web service.
                            if (offline) {
                                array = Utils.getDispositiviOffline(context,p_filtro);
                            } else {
                                EvoWebService evoWebService=new EvoWebService(context);
                                array = evoWebService.DISPOSITIVI_GET(p_filtro);
                            }
                            if (array.size() > 0) {
                                handler.post(() -> {
                                    ArrayList<String> arrayDescrizioni = new ArrayList<>();
                                    int dimensione = array.size();
                                    for (int i = 0; i < dimensione; i++) {
                                        Dispositivo dispositivo=array.get(i);
                                        arrayDescrizioni.add(dispositivo.Desc_dispositivo);
                                    }
                                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View layout = inflater.inflate(R.layout.list_generic_new, null);
                                    final ListView listview = layout.findViewById(R.id.listview);
                                    final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, arrayDescrizioni);
                                    listview.setAdapter(listAdapter);
                                    listview.setOnItemClickListener((parent, view, position, id) -> {
                                        Dispositivo dispositivo=array.get(position);
                                        // Device ids are strings, unlike customer and operator
                                        // ids.
                                        p_id_dispositivo =dispositivo.ID_Dispositivo;
                                        nuovaChiamataThread();
                                        dialog.dismiss();
                                    });
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle(context.getString(R.string.common_device));
                                    builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        dispositivoDialog();
                                    });
                                    builder.setPositiveButton(context.getString(R.string.common_nobody), (dialog1, whichButton) -> {
                                        dialog1.dismiss();
                                        p_id_dispositivo="";
                                        nuovaChiamataThread();
                                    });
                                    builder.setView(layout);
                                    dialog = builder.create();
                                    dialog.show();
                                });
                            } else {
                                // With no matches the flow goes back to the description step,
                                // which then walks through the operator step again.
                                handler.post(() -> {
                                    Utils.toastShort(context,handler, context.getString(R.string.common_no_operator_found));
                                    descriptionDialog();
                                });
                            }
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        } finally {
                            handler.post(() -> progressDialog.cancel());
                        }
                    }
                }.start();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

}
