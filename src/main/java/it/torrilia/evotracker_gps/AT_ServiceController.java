/*
 * Lets the user stop a background service from an activity launched on its own. onCreate counts
 * the running tasks of this app's package whose base activity is not this class. If exactly one
 * such task exists, it shows a toast saying the app is still active and closes. Otherwise it asks
 * for confirmation: confirming sends the stop broadcast, and both buttons close the activity.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

public class AT_ServiceController extends Activity {
 
    /**
     * Set to this in onCreate, so it holds the activity itself for the toast and the dialog
     * builder.
     */
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;

        // The check is for exactly 1, so with zero or two or more matching tasks the stop dialog
        // is shown instead.
        if (isActivityRunningNumber(this, "it.torrilia.evotracker_gps") == 1) {
            Toast.makeText(context, "L'applicazione EVOTracker Mobile è ancora attiva", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            AlertDialog.Builder builderAttesa = new AlertDialog.Builder(context);
            builderAttesa.setTitle("Servizio EVOTracker Mobile");
            builderAttesa.setMessage("Terminare il servizio?");
            // With cancelable set to true, back or an outside tap dismisses the dialog without
            // calling finish, so the activity stays open with no dialog.
            builderAttesa.setCancelable(true);
            builderAttesa.setIcon(android.R.drawable.ic_dialog_alert);
            builderAttesa.setPositiveButton("Termina", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    //Terminiamo il servizio.
                    Intent broadcastIntent = new Intent();
                    // The service is stopped only through this broadcast action, so whatever
                    // receives it must register for the same string.
                    broadcastIntent.setAction("it.torrilia.STOP_SERVICE");
                    sendBroadcast(broadcastIntent);
                    dialog.dismiss();
                    finish();
                }
            });

            // Cancel only closes the dialog and the activity; no broadcast is sent.
            builderAttesa.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builderAttesa.create().show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


     /*
      * Restituisce il numero di attività in esecuzione riferite all'applicazione.
      */
    public static int isActivityRunningNumber(Context context, String packageName) {
        int contatore = 0;
        // Counts at most one entry per running task, using the package of each task's base (root)
        // activity.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> activitys = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < activitys.size(); i++) {
            if (activitys.get(i).baseActivity.getPackageName().equals(packageName)) {
                // Tasks rooted at this controller are skipped, so the dialog's own task does not
                // count as the app still running.
                if (!activitys.get(i).baseActivity.getClassName().equals(AT_ServiceController.class.getName()))
                    contatore++;
            }
        }
        return contatore;
    }

    /* Fine classe */
}
