/*
 * Shows the latest latitude and longitude pushed by a service through broadcasts. onCreate
 * registers the receiver for the GPS action, and onDestroy unregisters it. Each broadcast carrying
 * a Location in "locationFix" rewrites the text view. Pressing back returns RESULT_OK to the
 * caller.
 */
package it.torrilia.evotracker_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class SosActivity extends AppCompatActivity {
    private Context context;
    private TextView locTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_sos);
        ActionBar ab = getSupportActionBar();
        // The action bar is hidden only when the theme provides one.
        if (ab != null) ab.hide();

        locTextView = findViewById(R.id.txt_loc);

        //Registro il receiver per comunicare col servizio
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.torrilia.GPS");
        // Receives broadcasts from here until onDestroy unregisters it, so locTextView is set
        // before any update can arrive.
        registerReceiver(receiver, intentFilter);
    }

    /*
     * Implemento un receiver per avere comunicazione col servizio.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equalsIgnoreCase("it.torrilia.GPS")) {
                        // If the extra is missing, loc is null and the next line throws; the catch
                        // below passes that to Utils.gestioneEccezioni instead of crashing.
                        Location loc = intent.getParcelableExtra("locationFix");
                        // Four decimals with the default locale, so 45.464211, 9.19 shows as
                        // "45.4642  9.1900", or "45,4642  9,1900" in a locale that uses a comma
                        // separator.
                        locTextView.setText(String.format(Locale.getDefault(),"%.4f  %.4f", loc.getLatitude(), loc.getLongitude()));
                    }
                }
            } catch (Exception eccezione) {
                Utils.gestioneEccezioni(context, eccezione);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped in try because unregistering throws if the receiver is not registered.
            unregisterReceiver(receiver);
        } catch (Exception eccezione) {
            Utils.gestioneEccezioni(context, eccezione);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with no data, then closes.
        setResult(RESULT_OK, null);
        finish();
    }

    /* Fine Classe */
}
