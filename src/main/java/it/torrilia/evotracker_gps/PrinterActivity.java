/*
 * Shows a preview of a label built from the "data" extra and prints it through
 * BrotherPrinterDriver. onCreate renders the bitmap once and keeps it in bmp, which print()
 * reuses. It also registers a receiver so that the printer name and the button text refresh
 * whenever a DEVICE_PAIRED broadcast arrives. The options menu starts pairing, and onDestroy
 * unregisters the receiver and closes the driver.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;

public class PrinterActivity extends Activity {

    Context context;
    BrotherPrinterDriver bpd;
    String data = "";
    Button btn_print;
    ImageView img_anteprima;
    TextView txt_printer;
    Bitmap bmp;
    /**
     * Set only after registerReceiver returns, so onDestroy never unregisters a receiver that an
     * exception in onCreate stopped from being registered.
     */
    private boolean receiverRegistered = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the pairing action matters here: it re-reads the stored device so the screen
            // reflects the new printer.
            if (intent.getAction().equalsIgnoreCase("it.torrilia.BrotherPrinterDriver.DEVICE_PAIRED")){
                updateDeviceInfo();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{

            context = this;

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTheme(Global.THEME);
            setContentView(R.layout.activity_printer);

            setTitle("Stampa Etichetta");


            bpd = new BrotherPrinterDriver(context);

            Intent intent = getIntent();

            // Null when the caller sends no "data" extra; the value goes straight to
            // Utils.getPrintableBitmap.
            data = intent.getStringExtra("data");

            img_anteprima = findViewById(R.id.img_anteprima);
            txt_printer = findViewById(R.id.txt_printer);

            btn_print = findViewById(R.id.btn_print);
            btn_print.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    print();
                }
            });

            // Built once here and reused unchanged by every print(); the second argument comes
            // from the int preference "barcode_stampa_qr".
            bmp = Utils.getPrintableBitmap(data,Utils.getIntPreference(context, "barcode_stampa_qr"));
            img_anteprima.setImageBitmap(bmp);

            IntentFilter filter = new IntentFilter();
            filter.addAction("it.torrilia.BrotherPrinterDriver.DEVICE_PAIRED");
            // Registered on this activity's context, which onDestroy also uses to unregister it.
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;


            // Called once at start so the screen shows the current association before any
            // broadcast arrives.
            updateDeviceInfo();


        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        bpd.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 1 must match the case handled in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, "Associa nuova stampante");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();

        switch (id) {

            case 1:
                // Starts pairing; the screen updates later through the DEVICE_PAIRED receiver, not
                // on return from this call.
                bpd.pairPrinter();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }


    private void updateDeviceInfo(){

        try{


            Hashtable<String, String> device = bpd.getDevice();

            // A null device means no printer is associated, so the label shows "NON ASSOCIATA" in
            // red and the button text changes to match.
            if (device == null){

                txt_printer.setText("NON ASSOCIATA");
                txt_printer.setTextColor(getResources().getColor(R.color.rosso_1));
                btn_print.setText("ASSOCIA E STAMPA");

            }else{

                txt_printer.setText(device.get("name"));
                txt_printer.setTextColor(getResources().getColor(R.color.blu_1));
                btn_print.setText("STAMPA");

            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context,e);
        }

    }


    private void print(){

        try{
            // Prints the bitmap exactly as rendered in onCreate; any exception goes to
            // Utils.gestioneEccezioni instead of leaving this method.
            bpd.printBitmap(bmp);
        }catch(Exception e){
            Utils.gestioneEccezioni(context,e);
        }


    }


}
