package it.torrilia.evotracker_gps.camerax.mlkit.scanner;

import android.app.Service;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * Service that is its own LifecycleOwner, so CameraX use cases and LiveData observers can be bound
 * to it. The subclass drives the lifecycle: start() makes it RESUMED, stop() takes it back to
 * CREATED, destroy() ends it. Calls must come from the main thread.
 */
public abstract class ServiceLifeCycleOwner extends Service implements LifecycleOwner {

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public void start() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    public void stop() {
        // Pausing or stopping a lifecycle that never started is not allowed.
        if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    public void destroy() {
        if (lifecycleRegistry.getCurrentState() == Lifecycle.State.INITIALIZED)
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }
}
