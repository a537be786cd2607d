/*
 * Static helper that returns true when every requested permission is already granted. Otherwise it
 * asks the system for them with the given requestCode and returns false; the answer arrives in the
 * activity's onRequestPermissionsResult. When any permission needs a rationale, a non-cancelable
 * dialog posted on handler explains first, and its OK button starts the request. The context must
 * be an Activity, because it is cast to one.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

public class PermissionsRequestManager
{
    public static boolean requestPermission(Context context, String[] permissions, Handler handler, int requestCode, String messageBody, String messageTitle, int iconID)
    {
        boolean has_it;

        // Controllo se le permission sono state concesse

        has_it = true;
        // Stops at the first permission not granted; an empty array leaves has_it true.
        for (String permission : permissions)
        {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            {
                has_it = false;
                break;
            }
        }

        if (has_it) { return true; }

        // Controllo se si deve mostrare la rationale
        boolean needShowExplanation = false;
        for (String permission : permissions)
        {
            // It is enough for one permission to need a rationale for the explanation to be shown
            // for the whole group.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permission))
            {
                needShowExplanation = true;
                break;
            }
        }

        if (!needShowExplanation)
        {
            // No need to show the rationale, request them now.
            ActivityCompat.requestPermissions((Activity)context, permissions, requestCode);
        }
        else
        {
            // The dialog is built inside a handler post, so it runs on the thread the handler
            // belongs to rather than the caller's.
            handler.post(() ->
            {
                try
                {
                    // Explanation needed!
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);

                    alert.setTitle(messageTitle);
                    alert.setMessage(messageBody);
                    alert.setIcon(iconID);
                    // Not cancelable, so the dialog can only close through OK, and OK always goes
                    // on to request the permissions.
                    alert.setCancelable(false);
                    alert.setPositiveButton(R.string.ok, (dlg_conf, btn1) ->
                    {
                        dlg_conf.dismiss();

                        ActivityCompat.requestPermissions((Activity)context, permissions, requestCode);
                    });

                    alert.create().show();

                } catch (Exception e) { Utils.gestioneEccezioni(context, e); }
            });
        }

        // false means only that the request is pending, either now or after the dialog; it does
        // not mean the permissions were refused.
        return false;
    }
}
