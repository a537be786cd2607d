package it.torrilia.evotracker_gps;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings screen opened after the options password: it shows the OP_Main preferences.
 */
public class OP_MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Impostazioni");
        // After a recreation the fragment manager restores the fragment by itself.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new OP_Main()).commit();
    }
}
