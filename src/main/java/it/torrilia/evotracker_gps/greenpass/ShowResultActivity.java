/*
 * Shows a verification result screen for 2.5 seconds, then closes itself with RESULT_OK. The
 * intent extras isValid and isRecognized are read in onCreate. When isValid is false,
 * manageInterface replaces the layout's default look with a red border, a one-shot cancel
 * animation and a not-valid text. The info line then says "not recognised" when isRecognized is
 * false and "expired" when it is true. The close runnable is posted in onCreate and removed in
 * onDestroy. Missing extras default to false, so a bare intent shows the not-recognised screen.
 */
package it.torrilia.evotracker_gps.greenpass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;

import it.torrilia.evotracker_gps.R;

public class ShowResultActivity extends AppCompatActivity {

    /**
     * Delay before closeActivity runs, in milliseconds.
     */
    private static final int ACTIVITY_DURATION_MS = 2500;
    Context context;

    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.hide();


        setContentView(R.layout.activity_green_pass_status);

        Intent intent = getIntent();
        boolean isValid = intent.getBooleanExtra("isValid", false);
        boolean isRecognized = intent.getBooleanExtra("isRecognized", false);
        manageInterface(isValid, isRecognized);

        handler = new Handler( );
        // The timer starts after the interface is set up; a back press ends the activity earlier,
        // and onDestroy cancels the pending close.
        handler.postDelayed( closeActivity, ACTIVITY_DURATION_MS );
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(handler != null)
            handler.removeCallbacks( closeActivity );
    }

    private void manageInterface(boolean isValid, boolean isRecognized){
        // With isValid true nothing is changed and the layout's own valid look is shown.
        if(!isValid) {
            LinearLayout backgroundLl = findViewById(R.id.ll_status_background);
            backgroundLl.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border_red));

            LottieAnimationView statusIconLav = findViewById(R.id.lottie_status_icon);
            statusIconLav.setAnimation(R.raw.cancel);
            statusIconLav.setScale(1.5f);
            // Repeat count 0 plays the cancel animation once and leaves it on its last frame.
            statusIconLav.setRepeatCount(0);
            statusIconLav.playAnimation();

            TextView statusTextTxt = findViewById(R.id.txt_status_text);
            statusTextTxt.setText("CERTIFICATO NON VALIDO");

            TextView statusInfoTxt = findViewById(R.id.txt_status_info);
            if(!isRecognized)
                statusInfoTxt.setText("Il certificato non è stato riconosciuto");
            else
                statusInfoTxt.setText("Il certificato è scaduto");
        }
    }


    /**
     * Declared as a field so onDestroy can remove exactly this runnable from the handler.
     */
    private final Runnable closeActivity = () -> {
        setResult(RESULT_OK);
        finish();
    };
}
