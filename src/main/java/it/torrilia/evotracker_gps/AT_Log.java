/*
 * Shows a read-only text log of recorded exceptions. On creation it reads the database helper's
 * recent exception rows and prints Routine, DataOra, Message and LocalizedMessage on separate
 * lines, with a blank line between entries. A second path loads a private log.txt file into the
 * same view, and the clear button empties that file and shows it again.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class AT_Log extends Activity {

    Context context;
    private TextView txt_log;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log);
        context = this;
        txt_log = (TextView) findViewById(R.id.txt_log);

        log_db();
    }

    private void log_db() {
        try {
            StringBuilder text = new StringBuilder();
            // Columns are looked up by name, so the order of columns in the cursor does not
            // matter.
            try (Cursor cursor = DatabaseHelper.getInstance(context).getEccezione24H()) {
                while (cursor.moveToNext()) {
                    text.append(cursor.getString(cursor.getColumnIndex("Routine")));
                    text.append("\n");
                    text.append(cursor.getString(cursor.getColumnIndex("DataOra")));
                    text.append("\n");
                    text.append(cursor.getString(cursor.getColumnIndex("Message")));
                    text.append("\n");
                    text.append(cursor.getString(cursor.getColumnIndex("LocalizedMessage")));
                    text.append("\n");
                    text.append("\n");
                }
            }
            txt_log.setText(text);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public void importa_log() {
        try {
            // The file lives in the app-private "log" directory. If it does not exist, opening it
            // throws, and the exception goes to gestioneEccezioni.
            String path = this.getApplicationContext().getDir("log", this.MODE_PRIVATE).getAbsolutePath() + "/log.txt";
            File file = new File(path);

            try (FileInputStream f = new FileInputStream(file);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(f))) {

                String line;
                StringBuilder text = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                    text.append("\n");
                }
                txt_log.setText(text);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public void btn_canc_click(View v) {
        String path = this.getApplicationContext().getDir("log", this.MODE_PRIVATE).getAbsolutePath() + "/log.txt";
        File file = new File(path);

        try {
            // Deleting and then recreating the file leaves it empty, so the following importa_log
            // shows an empty text in place of the database entries.
            file.delete();
            file.createNewFile();
            importa_log();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
