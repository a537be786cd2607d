/*
 * Launches BootActivity as a new task after the device finishes booting, but only when a stored
 * boolean preference is set (it defaults to false), showing a short toast first; any exception
 * goes to Utils.gestioneEccezioni.
 */
package it.torrilia.evotracker_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // equalsIgnoreCase is called on the action itself, so an intent without an action
            // throws here and ends in the catch below.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                if(Utils.getBooleanPreference(context, "", false))
                {
                    Utils.toastShort(context, new Handler(Looper.getMainLooper()), "Avvio automatico Evotracker Mobile");
                    Intent mIntent = new Intent(context, BootActivity.class);
                    // A receiver's context is not an Activity, so startActivity needs
                    // FLAG_ACTIVITY_NEW_TASK to work from here.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mIntent);
                }
            }
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

}
