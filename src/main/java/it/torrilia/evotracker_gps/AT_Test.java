package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Test screen of the main menu, shown only while a debugger is attached. It shows which device
 * and operator the app is configured for.
 */
public class AT_Test extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setTheme(Global.THEME);
            setContentView(R.layout.at_test);
            setTitle("Test");
            ((TextView) findViewById(R.id.txt_test)).setText("Dispositivo: " + Utils.getIdDispositivo(this)
                    + "\nOperatore: " + Utils.getIdOperatore(this)
                    + "\nServer: " + Utils.getServerWs(this));
        } catch (Exception e) {
            Utils.gestioneEccezioni(this, e);
        }
    }
}
