/*
 * Shows a message pushed from the server as an alert dialog with a fixed title, and closes the
 * activity when the dialog's callback runs. The text comes from the "text" entry of the HashMap
 * passed as the "data" extra. A beep plays alongside, and any failure goes to
 * Utils.gestioneEccezioni.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import java.util.HashMap;

public class MessageViewer extends Activity {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            context = this;

            setTheme(Global.THEME);

            // Android requires window features to be requested before setContentView; requesting
            // them later throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.message_viewer);

            Intent intent = getIntent();
            HashMap data = (HashMap) intent.getSerializableExtra("data");

            final Handler handler = new Handler(Looper.getMainLooper());

            Utils.genericAlert(context, handler, "MESSAGGIO DA CENTRO OPERATIVO",
                    (String) data.get("text"),
                    new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
            Utils.playSound(context, handler, R.raw.beep_2);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

    }

}
