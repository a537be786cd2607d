package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.torrilia.type.Azione;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Manutenzione;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity for the advanced actions. Server requests run on worker threads, and results are shown
 * through the UI thread. Two pager pages hold the state buttons.
 */
public class AT_MainAzioniAvanzate extends Activity {

    public Context context;

    /**
     * Button states, applied to the page buttons each time a page is built.
     */
    private int btn_pianificazioni_state;
    private int btn_tracking_state;
    private int btn_notifiche_state;
    private int btn_km_state;
    private int btn_commissioni_state;

    private int time_invalid;
    /**
     * Last location fix. When it is null, requests are sent with nolocation set.
     */
    private android.location.Location lastKnownLocationFix;

    /**
     * Sends the start of work on an existing call with the current location data, then optionally
     * opens barcode capture.
     */
    public class InizioLavoroThread extends Thread {
        int id_chiamata;
        String DataOra;
        ProgressDialog progress;
        android.location.Location loc_cliente;
        int tipo_richiesta;

        public InizioLavoroThread(int id_chiamata, String DataOra, android.location.Location loc_cliente, int tipo_richiesta) {
            this.id_chiamata = id_chiamata;
            this.DataOra = DataOra;
            this.loc_cliente = loc_cliente;
            this.tipo_richiesta = tipo_richiesta;
        }

        public void run() {
            try{
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Inizio lavoro in corso..."));
                int distance=0;
                int accuracy=0;
                // This local shadows the activity field of the same name, so the field is read
                // below through the outer instance.
                int time_invalid = 0;
                String latitude="0";
                String longitude="0";
                // With no fix, the request still goes out with distance, accuracy and time_invalid
                // set to 0, coordinates "0" and nolocation true.
                boolean nolocation=true;
                if (lastKnownLocationFix != null) {
                    // distanceTo gives metres as a float, and the cast truncates it, so 12.9 m is
                    // sent as 12. Accuracy is truncated the same way.
                    distance=(int)loc_cliente.distanceTo(lastKnownLocationFix);
                    accuracy=(int)lastKnownLocationFix.getAccuracy();
                    time_invalid=AT_MainAzioniAvanzate.this.time_invalid;
                    latitude=String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
                    longitude=String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));
                    nolocation=false;
                }
                String ret = CHIAMATE_SET_INIZIO(id_chiamata,
                        DataOra,
                        "",
                        nolocation,
                        distance,
                        accuracy,
                        time_invalid,
                        latitude,
                        longitude);
                // Only the exact reply "OK" counts as success. Any other text is shown to the
                // user.
                if (ret.equals("OK")) {
                    // A tipo_richiesta of zero or less skips the barcode step. A positive value
                    // reopens the call by id and passes it on.
                    if (tipo_richiesta>0) {
                        //avvio camera:
                        ArrayList<Chiamata> dati = CHIAMATE_GET("", "", "", 0, 0, "", id_chiamata);
                        // If no call is found for the id, nothing is started.
                        if (dati.size()>0) {
                            Chiamata chiamata = dati.get(0);
                            start_barcode_activity(chiamata, tipo_richiesta, "", "",0,0);
                        }
                    }
                } else {
                    runOnUiThread(() -> Toast_Long(ret));
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
                runOnUiThread(() -> Toast_Long(e.toString()));
            } finally {
                // This runs on success, failure and exception alike, so the dialog is always
                // cancelled and the locations are always refreshed.
                runOnUiThread(() -> {
                    progress.cancel();
                    AggiornaUbicazioniMain();
                });
            }
        }
    }

    /**
     * Creates a new call with location data, optionally opens barcode capture, and offers to close
     * the given call when its Stato is 2.
     */
    public class NuovaChiamataThread extends Thread {

        ProgressDialog progress;
        String ret;
        int id_cliente;
        String DataOra;
        String descrizione;
        String dispositivo;
        String operatore;
        String DataOraInizio;

        android.location.Location loc_cliente;
        Chiamata chiamata;
        int tipo_richiesta;
        boolean commissione;
        int id_cliente_commissione;

        public NuovaChiamataThread(int id_cliente,
                            String DataOra,
                            String descrizione,
                            String dispositivo,
                            String operatore,
                            android.location.Location loc_cliente,
                            int tipo_richiesta,
                            String DataOraInizio,
                            Chiamata chiamata,
                            boolean commissione,
                            int id_cliente_commissione) {
            this.id_cliente=id_cliente;
            this.DataOra=DataOra;
            this.descrizione=descrizione;
            this.loc_cliente=loc_cliente;
            this.tipo_richiesta=tipo_richiesta;
            this.dispositivo=dispositivo;
            this.operatore=operatore;
            this.DataOraInizio=DataOraInizio;
            this.chiamata=chiamata;
            this.commissione=commissione;
            this.id_cliente_commissione=id_cliente_commissione;
        }

        public void run() {
            try {
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Inizio nuova chiamata in corso..."));
                int distance=0;
                int accuracy=0;
                // This local shadows the activity field of the same name. The field's value is
                // copied in only when a fix exists.
                int time_invalid = 0;
                String latitude="0";
                String longitude="0";
                boolean nolocation=true;
                // Same location defaults as when starting work: zeros and "0" coordinates with
                // nolocation true whenever no fix exists.
                if (lastKnownLocationFix != null) {
                    distance=(int)loc_cliente.distanceTo(lastKnownLocationFix);
                    accuracy=(int)lastKnownLocationFix.getAccuracy();
                    time_invalid=AT_MainAzioniAvanzate.this.time_invalid;
                    latitude=String.valueOf(round5Decimals(lastKnownLocationFix.getLatitude()));
                    longitude=String.valueOf(round5Decimals(lastKnownLocationFix.getLongitude()));
                    nolocation=false;
                }
                ret = CHIAMATE_NEW_CHIAMATA(id_cliente,
                        DataOra,
                        descrizione,
                        dispositivo,
                        operatore,
                        nolocation,
                        distance,
                        accuracy,
                        time_invalid,
                        latitude,
                        longitude,
                        DataOraInizio,
                        false,
                        commissione,
                        id_cliente_commissione);
                // A numeric reply is taken as the new call id. Clearing ret then suppresses the
                // final toast, and any other reply stays in ret to be shown as a message.
                if (isInteger(ret)) {
                    int ID_chiamata = Integer.parseInt(ret);
                    ret = "";
                    if (tipo_richiesta>0) {
                        //avvio camera:
                        ArrayList<Chiamata> dati = CHIAMATE_GET("", "", "", 0, 0, "", ID_chiamata);
                        if (dati.size()>0) {
                            Chiamata chiamata = dati.get(0);
                            start_barcode_activity(chiamata, tipo_richiesta, "", "",0,0);
                        }
                    }
                }
                // This is the call passed to the constructor. The local chiamata above shadows the
                // field only inside its own block. If that call has Stato 2, the user is asked
                // whether to close it with action 2, "Fine Lavoro".
                if (chiamata!=null) {
                    if (chiamata.Stato==2) {
                        AlertDialog.Builder alert_note = new AlertDialog.Builder(context);
                        alert_note.setTitle("Note chiamata");
                        alert_note.setMessage("Terminare la chiamata corrente?");
                        alert_note.setPositiveButton("Si", (dialog, id) -> runOnUiThread(() -> {
                            GestisciAzione(new Azione(2, "Fine Lavoro", false, 0, true, true), chiamata, null);
                            dialog.dismiss();
                        }));
                        alert_note.setNegativeButton("No", (dialog, id) -> dialog.dismiss());
                        alert_note.setCancelable(true);
                        runOnUiThread(()->alert_note.create().show());
                    }
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
                // The exception text replaces ret, so the toast in the finally block shows it.
                ret=e.toString();
            } finally {
                runOnUiThread(() -> {
                    // ret is empty only after a numeric id was parsed.
                    if (!ret.equals("")) {
                        Toast.makeText(context, ret, Toast.LENGTH_SHORT).show();
                    }
                    progress.cancel();
                    AggiornaUbicazioniMain();
                });
            }
        }
    }

    //region INSERIMENTO ARTICOLO THREAD
    public class InsertArticoloThread extends Thread {

        int ID_chiamata;
        String barcode;
        ProgressDialog progress;
        String descrizione;

        public InsertArticoloThread(int ID_chiamata, String barcode, String descrizione) {
            this.ID_chiamata= ID_chiamata;
            this.barcode=barcode;
            this.descrizione=descrizione;
        }

        public void run() {
            try {
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Operazione in corso..."));
                // inserimento articolo sulla chiamata:
                String ret = CHIAMATE_INSERT_ARTICOLO(ID_chiamata,
                        barcode,
                        descrizione);
                if (ret.equals("OK")) {
                    // For "Fine Lavoro", a failed insert keeps its barcode in
                    // chiamata_chiusura_barcode and a successful one clears it. The preference
                    // therefore holds only the latest failed closing barcode.
                    if (descrizione.equals("Fine Lavoro")) {
                        SharedPreferences SHD = PreferenceManager.getDefaultSharedPreferences(context);
                        SHD.edit().putString("chiamata_chiusura_barcode", "").apply();
                    }
                } else {
                    if (descrizione.equals("Fine Lavoro")) {
                        SharedPreferences SHD = PreferenceManager.getDefaultSharedPreferences(context);
                        SHD.edit().putString("chiamata_chiusura_barcode", barcode).apply();
                    }
                    runOnUiThread(() -> Toast_Long(ret));
                }
                runOnUiThread(() -> progress.cancel());
            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
                runOnUiThread(() -> {
                    Toast_Long(e.toString());
                    progress.cancel();
                });
            }
        }
    }
    //endregion

    public class InizioManutenzioneThread extends Thread {

        /**
         * The pattern keeps "%20" as literal text between date and time, because '%' and digits
         * are not pattern letters. Each thread has its own formatter instance.
         */
        final SimpleDateFormat DataOraFormat = new SimpleDateFormat("dd/MM/yyyy%20HH:mm:ss", Locale.getDefault());
        Manutenzione manutenzione;
        ProgressDialog progress;

        public InizioManutenzioneThread(Manutenzione manutenzione) {
            this.manutenzione=manutenzione;
        }

        public void run() {
            try{
                runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Inizio manutenzione in corso..."));
                String ret = MANUTENZIONI_SET_INIZIO(manutenzione.ID,
                        DataOraFormat.format(System.currentTimeMillis()));
                // On success the maintenance id is saved under id_manutenzione_detail.
                if (ret.equals("OK")) {
                    Toast_Long("Manutenzione iniziata");
                    SharedPreferences SHD = PreferenceManager.getDefaultSharedPreferences(context);
                    SHD.edit().putInt("id_manutenzione_detail", manutenzione.ID).apply();
                } else {
                    Toast_Long(ret);
                }
            } catch (Exception e) {
                Utils.gestioneEccezioni(context,e);
                Toast_Long(e.toString());
            } finally {
                runOnUiThread(() -> progress.cancel());
            }
        }
    }

    //region MyPageAdapter
    class MyPageAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager rebuild every page on a data change, so the
            // button states are applied again.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // There are two pages, at positions 0 and 1.
            return 2;
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = null;

            switch (position) {
                case 0:
                    view = inflater.inflate(R.layout.cmd_1_av, null);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.cmd_2_av, null);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.cmd_3_av, null);
                    break;
            }

            // Each button takes its state from the matching field: pianificazioni on page 0;
            // tracking, notifiche, km and commissioni on page 1.
            switch (position) {
                case 0:
                    ImageButton btn_1 = view.findViewById(R.id.btn_1);
                    ImageButtonSetState(btn_1, btn_pianificazioni_state);
                    break;
                case 1:
                    ImageButton btn_1b = view.findViewById(R.id.btn_1b);
                    ImageButtonSetState(btn_1b, btn_tracking_state);
                    ImageButton btn_2b = view.findViewById(R.id.btn_2b);
                    ImageButtonSetState(btn_2b, btn_notifiche_state);
                    ImageButton btn_1c = view.findViewById(R.id.btn_1c);
                    ImageButtonSetState(btn_1c, btn_km_state);
                    ImageButton btn_2c = view.findViewById(R.id.btn_2c);
                    ImageButtonSetState(btn_2c, btn_commissioni_state);
                    break;
            }

            ((ViewPager) collection).addView(view, 0);
            // The inflated view itself is the page key, which isViewFromObject compares by
            // identity.
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ViewPager pager = (ViewPager) container;
            pager.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it receives.
            return null;
        }
    }
    //endregion
}
