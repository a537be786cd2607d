/*
 * A broadcast receiver that restarts the background service when it has not been marked as stopped
 * and either its "launched" flag is off or its last heartbeat timestamp is more than five seconds
 * old. Each restart is logged before and after.
 */
package it.torrilia.evotracker_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceKeeper extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean service_launched = Utils.getBooleanPreference(context, "background_service");
        boolean service_stop = Utils.getBooleanPreference(context, "background_service_stop");

        long lts = Utils.getBackgroundServiceTimestamp(context);
        long delta = System.currentTimeMillis() - lts;

        if (!service_stop)
        {
            // For example, a timestamp 6000 ms old gives a delta above the 5000 ms limit and
            // triggers a relaunch.
            if (delta > 1000*5 || !service_launched)
            {
                try
                {
                    Utils.writeLog(context, "ATTENZIONE! Servizio background chiuso");

                    Utils.launchBackgroundService(context);

                    Utils.writeLog(context, "Servizio background ripristinato da Service Keeper");
                }
                catch (Exception e)
                {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        }
    }
}
