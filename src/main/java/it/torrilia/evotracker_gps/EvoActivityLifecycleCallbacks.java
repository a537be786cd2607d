/*
 * Writes one debug log line under the single tag EVOTracker for each lifecycle transition of any
 * activity, once this callback is registered on the Application. This lets you follow in logcat
 * the order in which activities are created, shown, hidden and destroyed. Each entry is the event
 * name followed by the activity's class name relative to the app package.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Nothing is stored between calls, so one instance can serve every activity in the process.
 */
public class EvoActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Log.d("EVOTracker","onActivityCreated" + activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        Log.d("EVOTracker","onActivityStarted " + activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        Log.d("EVOTracker","onActivityResumed " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        Log.d("EVOTracker","onActivityPaused " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        Log.d("EVOTracker","onActivityStopped " + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        Log.d("EVOTracker","onActivitySaveInstanceState " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        Log.d("EVOTracker","onActivityDestroyed " + activity.getLocalClassName());
    }
}
