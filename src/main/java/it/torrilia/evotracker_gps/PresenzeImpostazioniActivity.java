package it.torrilia.evotracker_gps;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Attendance settings opened from AT_MainPresenze after the options password: it shows the
 * PresenzeImpostazioni preferences.
 */
public class PresenzeImpostazioniActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Impostazioni presenze");
        // After a recreation the fragment manager restores the fragment by itself.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PresenzeImpostazioni()).commit();
    }
}
