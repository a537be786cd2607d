/*
 * Listens for power connect and disconnect broadcasts, matches the action text, and sends the
 * resulting charging flag to UtilsFirebase.updateStatus under the key "alimentato".
 */
package it.torrilia.evotracker_gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        // Any action that matches neither name leaves the flag false, so it is reported as not
        // charging.
        boolean isCharging = false;
        if (intent.getAction().contains("ACTION_POWER_CONNECTED")){
            isCharging = true;
        }else if (intent.getAction().contains("ACTION_POWER_DISCONNECTED")){
            isCharging = false;
        }


        HashMap<String, Object> data = new HashMap<>();
        data.put("alimentato", isCharging);
        UtilsFirebase.updateStatus(context, data);

    }
}
