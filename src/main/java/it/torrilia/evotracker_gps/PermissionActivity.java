/*
 * Checks a list of permission names passed in the "permissions" extra, asks the system only for
 * those not yet granted, and then finishes. Whether the permissions were granted or denied, the
 * result is RESULT_OK, so callers cannot learn the outcome from the result code. Without the
 * extra, the activity finishes at once with RESULT_OK.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionActivity extends Activity
{
    //region === DEFINES ===

    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    //endregion


    //region === VARIABLES ===

    Context context;
    /**
     * Replaced in onCreate by the list from the intent; the runnable reads it.
     */
    ArrayList<String> permissions_to_checked = new ArrayList<>();
    /**
     * Filled by the runnable with the permissions that are still missing; only these are sent to
     * the system dialog.
     */
    ArrayList<String> permission_to_request = new ArrayList<>();
    /**
     * Collects the permissions not yet granted and requests them with code
     * REQUEST_ID_MULTIPLE_PERMISSIONS. If none are missing, it finishes immediately with
     * RESULT_OK.
     */
    Runnable checkAndRequestPermissions = new Runnable()
    {

        @Override
        public void run()
        {
            try
            {
                // Segnalo solo le permissions che fino a quel momento non erano state concesse
                for (int i = 0; i < permissions_to_checked.size(); i++)
                {
                    // Controllo se la permission e' stata gia' garantita
                    if (ContextCompat.checkSelfPermission(context, permissions_to_checked.get(i)) != PackageManager.PERMISSION_GRANTED)
                    {
                        permission_to_request.add(permissions_to_checked.get(i));
                    }
                }
                if (!permission_to_request.isEmpty())
                {
                    ActivityCompat.requestPermissions((Activity) context,
                            permission_to_request.toArray(new String[permission_to_request.size()]),
                            REQUEST_ID_MULTIPLE_PERMISSIONS);
                }
                else
                {
                    setResult(RESULT_OK);
                    finish();
                }
            }
            catch (Exception e) { Utils.gestioneEccezioni(context, e); }
        }

    };

    /**
     * Handles no messages; it is used only to post the check runnable, so that the check runs
     * after onCreate has returned.
     */
    private final Handler handler = new OwnHandler();

    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            context = PermissionActivity.this;

            // requestWindowFeature has to be called before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setTheme(Global.THEME);

            setContentView(R.layout.splash_screen_2);

            if (getIntent().hasExtra("permissions"))
            {
                // array delle permissions da controllare per verificare la loro presenza
                permissions_to_checked = getIntent().getStringArrayListExtra("permissions");

                // check/request
                handler.post(checkAndRequestPermissions);
            }
            else { setResult(RESULT_OK); finish(); }
        }
        catch (Exception e) { Utils.gestioneEccezioni(context, e); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Only this request code is handled; any other code leaves the activity open.
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
            {
                // Controllo delle permissions garantite; il result e' comunque RESULT_OK
                boolean permission_granted = true;

                // grantResults runs in parallel with permissions, one entry for each name.
                for (int i = 0; i < permissions.length; i++)
                {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    {
                        permission_granted = false;
                        break;
                    }
                }

                // Reached whether or not every permission was granted.
                setResult(RESULT_OK);
                finish();
            }
        }
    }


    private static class OwnHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {}
    }
}
