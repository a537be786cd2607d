/*
 * Frames arrive as a bitmap, an NV21 buffer or a CameraX ImageProxy; each becomes an ML Kit
 * InputImage and goes through detect, which lets only one frame be analysed at a time. The two
 * flags are shared between the camera callbacks and the ML Kit listeners: processing is set in
 * detect and cleared when the task completes, and stopped is set by the first accepted value
 * (without continuous scan) or by stop(). Once stopped is set, every later frame is dropped
 * without analysis.
 */
package it.torrilia.evotracker_gps.camerax.mlkit.scanner.barcodescanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;

import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import it.torrilia.evotracker_gps.camerax.mlkit.scanner.CameraXService;
import it.torrilia.evotracker_gps.camerax.mlkit.scanner.FrameMetadata;
import it.torrilia.evotracker_gps.camerax.mlkit.scanner.GraphicOverlay;
import it.torrilia.evotracker_gps.camerax.mlkit.scanner.VisionImageProcessor;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Reads barcodes with ML Kit and hands each value to CameraXService as a
 * "BROADCAST_BARCODE_RESULT" broadcast (extra "barcode_result"). Without continuous scan the
 * service is told to stop after the first value. Frames arriving while one is being processed
 * are dropped.
 */
public class BarcodeScannerProcessor implements VisionImageProcessor {

    private final Context context;
    private final Handler handler;
    private final boolean continuousScan;
    private final BarcodeScanner barcodeScanner;
    private boolean processing = false;
    private boolean stopped = false;

    /**
     * formats are ML Kit Barcode.FORMAT_* values; an empty array or {0} reads every format.
     */
    public BarcodeScannerProcessor(Context context, Handler handler, int[] formats, boolean continuousScan) {
        this.context = context;
        this.handler = handler;
        this.continuousScan = continuousScan;
        BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder();
        // Only the first entry is tested for 0. For {FORMAT_QR_CODE, FORMAT_EAN_13} the builder
        // gets QR as the first format and copyOfRange(1, 2), that is {EAN_13}, as the rest. A null
        // or empty array falls through to all formats.
        if (formats != null && formats.length > 0 && formats[0] != 0)
            builder.setBarcodeFormats(formats[0], Arrays.copyOfRange(formats, 1, formats.length));
        else
            builder.setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS);
        barcodeScanner = BarcodeScanning.getClient(builder.build());
    }

    @Override
    public void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay) {
        // A bitmap is taken as already upright (rotation 0), and there is no ImageProxy to close
        // afterwards.
        detect(InputImage.fromBitmap(bitmap, 0), null);
    }

    @Override
    public void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        detect(InputImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(),
                frameMetadata.getRotation(), InputImage.IMAGE_FORMAT_NV21), null);
    }

    @Override
    @ExperimentalGetImage
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) {
        Image mediaImage = image.getImage();
        // CameraX delivers no further analysis frames until each ImageProxy is closed, so a frame
        // that is dropped here must still be closed.
        if (stopped || processing || mediaImage == null) {
            image.close();
            return;
        }
        detect(InputImage.fromMediaImage(mediaImage, image.getImageInfo().getRotationDegrees()), image);
    }

    /**
     * Synchronized so that two callers cannot both see processing as false and start two tasks at
     * the same time.
     */
    private synchronized void detect(InputImage inputImage, ImageProxy image) {
        if (stopped || processing) {
            if (image != null) image.close();
            return;
        }
        processing = true;
        Task<List<Barcode>> task = barcodeScanner.process(inputImage);
        // The complete listener runs on success and on failure, so processing is always cleared;
        // the ImageProxy is closed only once ML Kit has finished with the frame.
        task.addOnSuccessListener(this::onSuccess)
                .addOnCompleteListener(t -> {
                    processing = false;
                    if (image != null) image.close();
                });
    }

    private void onSuccess(List<Barcode> barcodes) {
        // At most one value is sent per frame: null or blank values are skipped, and the loop
        // returns after the first usable one.
        for (Barcode barcode : barcodes) {
            String value = barcode.getRawValue();
            if (value == null || value.trim().isEmpty())
                continue;
            Intent intent = new Intent("BROADCAST_BARCODE_RESULT");
            intent.putExtra("barcode_result", value);
            // The service's receiver is not exported, so the broadcast is kept in this app.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            if (!continuousScan) {
                // Set before the stop message so that frames still arriving while the service
                // shuts down are dropped in detect.
                stopped = true;
                handler.sendEmptyMessage(CameraXService.CAMERAX_HNDL_STOP);
            }
            return;
        }
    }

    @Override
    public void stop() {
        // Any detect call after this returns early, so the closed scanner is not used again.
        stopped = true;
        barcodeScanner.close();
    }
}
