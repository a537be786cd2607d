package it.torrilia.evotracker_gps.camerax.mlkit.scanner;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import com.google.mlkit.common.MlKitException;

import it.torrilia.evotracker_gps.AT_Main;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.evotracker_gps.camerax.mlkit.scanner.barcodescanner.BarcodeScannerProcessor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that runs CameraX barcode analysis with no activity. It is its own lifecycle
 * owner for binding the camera and the ViewModelStoreOwner for CameraXViewModel.
 */
public class CameraXService extends ServiceLifeCycleOwner implements ViewModelStoreOwner {

    public static final String CAMERAX_CONTINUOUS_SCAN = "camerax_continuous_scan";

    public static final String FOREGROUND_SERVICE_ACTION_START = "ACTION_START";
    public static final String FOREGROUND_SERVICE_ACTION_STOP = "ACTION_STOP";
    private static final String FOREGROUND_SERVICE_NAME = "CameraX Barcode Scanning Foreground Service";

    public static final String BARCODE_SCANNING = "Barcode Scanning";
    public static final String STATE_SELECTED_MODEL = "selected_model";

    private String selectedModel = BARCODE_SCANNING;
    private int[] barcodeFormats = {0};
    private boolean continuousScan = true;
    /**
     * Static gate shared by every instance. When true, the next barcode broadcast is forwarded.
     * Each accepted broadcast clears it, and counterResetTask sets it back after duration
     * milliseconds.
     */
    private static boolean counterRead = true;
    /**
     * Posted to the main-looper handler, so stopMe runs on the main thread whichever thread sends
     * it.
     */
    public static final int CAMERAX_HNDL_STOP = 1; //Messaggio per eseguire lo StopMe in foreground
    private Context context;
    private Handler handler;
    /**
     * Pause in milliseconds between forwarded reads. onCreate reads it from a preference given in
     * seconds, default 1, so a setting of 3 gives 3000.
     */
    private int duration;

    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    private VisionImageProcessor imageProcessor;
    private ImageAnalysis analysisUseCase;
    // A single thread analyses frames one at a time, off the main thread. Every bind reuses it,
    // and onDestroy shuts it down.
    private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();

    /**
     * Static, so it is visible without a service instance. startCamera sets it true and an
     * ACTION_STOP start sets it false.
     */
    public static boolean StartedService = false; //Se il servizio foreground è stato avviato



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        try
        {
            context=this;
            // The handler is bound to the main looper, so work posted from the analyzer thread or
            // the processor runs on the main thread. It also schedules the gate reset.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage (Message msg){ // Torna nel thread principale
                    super.handleMessage(msg);
                    if (msg.what == CAMERAX_HNDL_STOP) {
                        stopMe();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BROADCAST_BARCODE_RESULT");
            // Not exported, so only broadcasts from this app reach the receiver.
            ContextCompat.registerReceiver(this, barcodeResultReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            //Legge il timer di inattiività barcode
            duration = (Utils.getIntPreference(context, "timer_inattivita_qrcode", 1) * 1000);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    Runnable counterResetTask = () -> {
        //Resetta il counter di lettura
        counterRead=true;
    };
    // Receives messages from activity.
    BroadcastReceiver barcodeResultReceiver =
            new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // While the gate is closed, results are dropped, not queued. At most one result is
                // forwarded per duration window.
                if(!counterRead){
                    //Già eseguita una lettura, ritorna e non esegue
                    return;
                }

                counterRead=false;
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equalsIgnoreCase("BROADCAST_BARCODE_RESULT")) {
                    // Only intents carrying barcode_result are forwarded. The value is re-sent
                    // under the key "result" with action it.torrilia.SCANNER_READ.
                    if (intent.hasExtra("barcode_result")) {

                        Bundle bundle = new Bundle();
                        bundle.putString("result", intent.getStringExtra("barcode_result"));
                        Utils.sendBroadcast(context, "it.torrilia.SCANNER_READ", bundle);

                        counterRead = false;
                    }
                }
                //Azzera il counter di attesa per la prossima lettura
                handler.postDelayed(counterResetTask, duration);

            }
        };



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        //Se è un messaggio che mi chiede lo stop ferma il foregroundservice
        if (intent != null && intent.getAction() != null && intent.getAction().equals(FOREGROUND_SERVICE_ACTION_STOP)) {

            // The stop path still calls startForeground before stopping. A service started with
            // startForegroundService must do this after each start even when it is about to stop.
            StartedService=false;
            String resultIntentForeground = getString(R.string.camerax_service_stopped);
            Intent foregroundIntent = new Intent(this.context, AT_Main.class)
                    // If the Activity is already started, this flag will cause this Activity to be brought to the front of the screen
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // This filters for the LAUNCHER Activity
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    // ACTION_MAIN indicates a main entry point.
                    .setAction(Intent.ACTION_MAIN);

            PendingIntent piForeground = null;

            // FLAG_IMMUTABLE exists only from API 23. Older versions use FLAG_CANCEL_CURRENT,
            // which replaces any earlier PendingIntent with request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                piForeground = PendingIntent.getActivity(
                        this.context,                         // Il contesto corrente
                        0,                             // requestCode, 0 di solito funziona
                        foregroundIntent,                        // Intent da lanciare
                        PendingIntent.FLAG_IMMUTABLE                // Flag necessario da Android S (12) per la sicurezza
                );
            } else {
                piForeground = PendingIntent.getActivity(
                        this.context,                         // Il contesto corrente
                        0,                             // requestCode, 0 di solito funziona
                        foregroundIntent,                        // Intent da lanciare
                        PendingIntent.FLAG_CANCEL_CURRENT   // Se vuoi che ogni volta che l'Intent viene avviato, venga restituita una nuova PendingIntent con l'intent aggiornato
                );
            }

            // Build the notification.
            Notification notification =
                    new NotificationCompat.Builder(
                            this.context,
                            Utils.createNotificationChannel(this.context, "it.torrilia.evotracker_gps.foreground_service", FOREGROUND_SERVICE_NAME))
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(resultIntentForeground)
                            .setSmallIcon(R.drawable.ic_camera)
                            .setContentIntent(piForeground)
                            .build();

            // Start foreground service.
            startForeground(1002, notification);

            //Disattivo tutto
            stopMe();

            // NOT_STICKY keeps the system from recreating the service after an explicit stop.
            return START_NOT_STICKY;

        }



        // Each extra overrides its field only when present. Missing extras keep the values from an
        // earlier start of this same instance.
        if (intent != null && intent.hasExtra(STATE_SELECTED_MODEL)) {
            selectedModel = intent.getStringExtra(STATE_SELECTED_MODEL);
        }

        if (intent != null && intent.hasExtra("barcode_format")) {
            barcodeFormats = intent.getIntArrayExtra("barcode_format");
        }

        if (intent != null && intent.hasExtra(CAMERAX_CONTINUOUS_SCAN)) {
            continuousScan = intent.getBooleanExtra(CAMERAX_CONTINUOUS_SCAN, true);
        }

        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK).build();


        // Same channel and notification id 1002 as the stop path, so both paths update one
        // notification.
        String resultIntentForeground = getString(R.string.camerax_service_started);
        Intent foregroundIntent = new Intent(this.context, AT_Main.class)
                // If the Activity is already started, this flag will cause this Activity to be brought to the front of the screen
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // This filters for the LAUNCHER Activity
                .addCategory(Intent.CATEGORY_LAUNCHER)
                // ACTION_MAIN indicates a main entry point.
                .setAction(Intent.ACTION_MAIN);

        PendingIntent piForeground = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piForeground = PendingIntent.getActivity(
                    this.context,                         // Il contesto corrente
                    0,                             // requestCode, 0 di solito funziona
                    foregroundIntent,                        // Intent da lanciare
                    PendingIntent.FLAG_IMMUTABLE                // Flag necessario da Android S (12) per la sicurezza
            );
        } else {
            piForeground = PendingIntent.getActivity(
                    this.context,                         // Il contesto corrente
                    0,                             // requestCode, 0 di solito funziona
                    foregroundIntent,                        // Intent da lanciare
                    PendingIntent.FLAG_CANCEL_CURRENT   // Se vuoi che ogni volta che l'Intent viene avviato, venga restituita una nuova PendingIntent con l'intent aggiornato
            );
        }

        // Build the notification.
        Notification notification =
                new NotificationCompat.Builder(
                        this.context,
                        Utils.createNotificationChannel(this.context, "it.torrilia.evotracker_gps.foreground_service", FOREGROUND_SERVICE_NAME))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(resultIntentForeground)
                        .setSmallIcon(R.drawable.ic_camera)
                        .setContentIntent(piForeground)
                        .build();

        // Start foreground service.
        startForeground(1002, notification);

        // Binding happens only later, when the provider LiveData delivers a value.
        startCamera();

        // STICKY: if the process is killed, the service is recreated with a null intent. It then
        // starts with the field defaults: BARCODE_SCANNING, formats {0} and continuous scan.
        return START_STICKY;
    }



    /**
     * Removing the notification and stopping leads to onDestroy, which ends the lifecycle the
     * camera is bound to.
     */
    private void stopMe() {

        stopForeground(true);
        stopSelf();


    }

    @Override
    public void onDestroy() {
        try
        {
            stop();
            destroy();
            cameraExecutor.shutdown();

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

    }

    /**
     * The observer is registered before start(). LiveData delivers only while the owner is at
     * least STARTED.
     */
    private void startCamera() {

        StartedService=true;
        ViewModelProvider viewModelProvider =
                new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()));
        CameraXViewModel cameraXViewModel = viewModelProvider.get(CameraXViewModel.class);

        cameraXViewModel.getProcessCameraProvider().observe(
                this,
                (provider) -> {
                    // Every delivery rebinds from scratch, because bindAllCameraUseCases unbinds
                    // everything first.
                    cameraProvider = provider;
                    bindAllCameraUseCases();
                });

        start();
    }


    /**
     * Owned by this service, so the view model and its cached provider live as long as this
     * instance.
     */
    private final ViewModelStore store = new ViewModelStore();

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return store;
    }

    private void bindAllCameraUseCases() {
        if (cameraProvider != null) {
            // As required by CameraX API, unbinds all use cases before trying to re-bind any of them.
            cameraProvider.unbindAll();
            bindAnalysisUseCase();
        }

    }


    /**
     * Tears down the previous analyzer and processor before building new ones. If the model is not
     * BARCODE_SCANNING or the processor cannot be built, it shows a toast and stops the service
     * without binding.
     */
    private void bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        try {
            if (!BARCODE_SCANNING.equals(selectedModel)) {
                Utils.toastShort(context, handler, "Invalid scan model name");
                stopMe();
                return;
            }
            imageProcessor = new BarcodeScannerProcessor(this, handler, barcodeFormats, continuousScan);
        } catch (Exception e) {
            Utils.toastShort(context, handler, "Can not create image processor: " + e.getLocalizedMessage());
            stopMe();
            return;
        }

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();

        analysisUseCase = builder.build();

        analysisUseCase.setAnalyzer(
                cameraExecutor,
                imageProxy-> {
                    try {
                        // There is no view in a service, so no overlay is passed.
                        imageProcessor.processImageProxy(imageProxy, null);
                    } catch (MlKitException e) {
                        Utils.toastShort(context, handler, "Failed to process image. Error: " + e.getLocalizedMessage());
                    }
                });

        // Tied to this service's lifecycle, so analysis runs only while that lifecycle is active.
        cameraProvider.bindToLifecycle( /* lifecycleOwner= */ this, cameraSelector, analysisUseCase);

    }



}
