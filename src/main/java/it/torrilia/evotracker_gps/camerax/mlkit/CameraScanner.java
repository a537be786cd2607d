package it.torrilia.evotracker_gps.camerax.mlkit;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import it.torrilia.evotracker_gps.camerax.mlkit.scanner.CameraXService;

/**
 * Starts and stops CameraXService, the foreground service that reads barcodes with the camera in
 * the background: selectedModel is the service's model name (CameraXService.BARCODE_SCANNING),
 * barcodeFormats the ML Kit formats to read, continuousScan keeps it reading after the first code.
 */
public class CameraScanner {

    private final Context context;
    private final String selectedModel;
    private final int[] barcodeFormats;
    private final boolean continuousScan;

    public CameraScanner(Context context, String selectedModel, int[] barcodeFormats, boolean continuousScan) {
        this.context = context;
        this.selectedModel = selectedModel;
        this.barcodeFormats = barcodeFormats;
        this.continuousScan = continuousScan;
    }

    public void startCameraService() {
        Intent intent = new Intent(context, CameraXService.class);
        intent.setAction(CameraXService.FOREGROUND_SERVICE_ACTION_START);
        intent.putExtra(CameraXService.STATE_SELECTED_MODEL, selectedModel);
        intent.putExtra("barcode_format", barcodeFormats);
        intent.putExtra(CameraXService.CAMERAX_CONTINUOUS_SCAN, continuousScan);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * The service answers ACTION_STOP by stopping itself.
     */
    public void stopForegroundService() {
        Intent intent = new Intent(context, CameraXService.class);
        intent.setAction(CameraXService.FOREGROUND_SERVICE_ACTION_STOP);
        ContextCompat.startForegroundService(context, intent);
    }
}
