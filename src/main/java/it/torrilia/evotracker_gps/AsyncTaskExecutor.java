package it.torrilia.evotracker_gps;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskExecutor {

    /**
     * ExecutorService to be used.
     */
    private final ExecutorService executors = Executors.newSingleThreadExecutor();


    /**
     * Runs onPreExecute, then doInBackground on the executor and onPostExecute on the main thread.
     */
    private void startBackground(Object[] args) {
        // onPreExecute runs on the calling thread, before the background work is queued.
        onPreExecute();
        // Single-thread executor: tasks from repeated execute calls run one at a time, in
        // submission order. After shutdown, execute throws RejectedExecutionException.
        executors.execute(() -> {
            doInBackground(args);
            // onPostExecute is posted only if doInBackground returns normally; if it throws,
            // onPostExecute never runs.
            new Handler(Looper.getMainLooper()).post(this::onPostExecute);
        });
    }

    /**
     * Starts the task on the background executor.
     */
    public void execute(Object[] args) {
        startBackground(args);
    }

    public void shutdown() {
        executors.shutdown();
    }

    public boolean isShutdown() {
        return executors.isShutdown();
    }

    public abstract void onPreExecute();

    public abstract void doInBackground(Object[] args);

    public abstract void onPostExecute();
}
