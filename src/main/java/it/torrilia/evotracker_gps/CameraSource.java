/*
 * Opens the first camera facing the requested way and configures it from the Builder's values:
 * preview size, frame rate, NV21 format, rotation, focus and flash. It then passes each preview
 * frame to the detector. The Builder fields are read only in createCamera, so apart from
 * setFlashMode they take effect at start. Two locks split the state: cameraLock guards the Camera
 * object, and frameLock guards the one-slot hand-off between the preview callback and the
 * processing thread. Four callback buffers circulate. Each buffer returns to the camera either
 * when the callback replaces it or after processFrames has detected it. stop ends the processing
 * thread before releasing the camera.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera preview feeding a Play services vision Detector, like the library's CameraSource, with
 * the focus mode and the flash mode that BarcodeDetectorActivity sets (Camera.Parameters
 * FOCUS_MODE_* and FLASH_MODE_* values). Frames are handed to the detector on a worker thread;
 * a frame arriving while the previous one is still being detected replaces the waiting one.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Context context;
    private final Detector<?> detector;
    /**
     * Compared with CameraInfo.facing in createCamera; the first camera with this value is used.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Frames per second; closestFpsRange multiplies it by 1000 to match the camera's range units.
     */
    private float requestedFps = 30.0f;
    /**
     * The target for closestSize, which picks the supported size nearest to width and height
     * together.
     */
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    /**
     * Null leaves the camera's default mode; a mode the camera does not list is also left unset.
     */
    private String focusMode = null;
    private String flashMode = null;

    /**
     * Held around every use of camera: start, stop, setFlashMode and the buffer return in
     * processFrames.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Quarter turns from 0 to 3, computed in createCamera and given to every Frame.
     */
    private int rotation;
    /**
     * Kept in a field for as long as the camera previews into it; stop clears it.
     */
    private SurfaceTexture dummySurfaceTexture;

    /**
     * Guards active, pendingFrame and pendingTimestamp, which the preview callback and
     * processFrames share.
     */
    private final Object frameLock = new Object();
    private Thread processingThread;
    private boolean active = false;
    /**
     * The single waiting frame. A newer frame replaces it rather than queueing behind it.
     */
    private byte[] pendingFrame;
    private long pendingTimestamp;
    /**
     * Written only on the processing thread, so frame ids rise by one per frame actually detected.
     */
    private int frameId = 0;

    /**
     * Each setter writes directly into the CameraSource being built and returns the builder for
     * chaining. build returns that same instance.
     */
    public static class Builder {

        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Starts the camera without a visible preview (the frames still reach the detector).
     */
    public CameraSource start() throws IOException {
        synchronized (cameraLock) {
            // A second start while the camera is open returns at once, so a different surface
            // passed then is ignored.
            if (camera != null)
                return this;
            camera = createCamera();
            // An off-screen texture serves as the preview target, so frames flow without any view.
            dummySurfaceTexture = new SurfaceTexture(100);
            camera.setPreviewTexture(dummySurfaceTexture);
            startPreview();
        }
        return this;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null)
                return this;
            camera = createCamera();
            camera.setPreviewDisplay(surfaceHolder);
            startPreview();
        }
        return this;
    }

    /**
     * The order matters: the processing thread is stopped and joined first, so no frame is in
     * detection when the camera is released.
     */
    public void stop() {
        synchronized (frameLock) {
            active = false;
            pendingFrame = null;
            // Wakes processFrames if it is waiting, so it sees active false and returns.
            frameLock.notifyAll();
        }
        if (processingThread != null) {
            try {
                processingThread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller; the camera is still released
                // below.
                Thread.currentThread().interrupt();
            }
            processingThread = null;
        }
        synchronized (cameraLock) {
            if (camera != null) {
                camera.stopPreview();
                // The callback is removed before release, so no further frames reach the slot.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    // Both preview targets are cleared whichever start variant was used. A failure
                    // here does not prevent the release.
                    camera.setPreviewTexture(null);
                    camera.setPreviewDisplay(null);
                } catch (Exception ignored) {
                }
                camera.release();
                camera = null;
            }
            dummySurfaceTexture = null;
        }
    }

    /**
     * Returns false when the camera is not running or does not support the mode.
     */
    public boolean setFlashMode(String mode) {
        // On success the mode is also stored in flashMode, so a later createCamera applies it
        // again. A null, unsupported or cameraless request changes nothing.
        synchronized (cameraLock) {
            if (camera != null && mode != null) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> supported = parameters.getSupportedFlashModes();
                if (supported != null && supported.contains(mode)) {
                    parameters.setFlashMode(mode);
                    camera.setParameters(parameters);
                    flashMode = mode;
                    return true;
                }
            }
            return false;
        }
    }

    private Camera createCamera() throws IOException {
        // -1 marks "no camera with the requested facing", which the check after the loop turns
        // into an IOException.
        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1)
            throw new IOException("Fotocamera non trovata");

        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        // When the camera lists no sizes, previewSize falls back to its current size. startPreview
        // and processFrames always need a non-null size.
        previewSize = closestSize(parameters.getSupportedPreviewSizes());
        if (previewSize != null)
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        else
            previewSize = parameters.getPreviewSize();

        // When no ranges are listed, the camera keeps its default frame rate.
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null)
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        // processFrames tells the detector the data is NV21, and startPreview sizes its buffers
        // for this format.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // The display rotation decides both how the preview is shown and how frames are turned
        // for the detector.
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // ROTATION_0 and any other value keep degrees at 0.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int angle;
        int displayAngle;
        // Front camera images are mirrored, so the angle adds the display rotation and the display
        // angle is turned back the other way. Example: orientation 270 and display 0 give angle
        // 270 and displayAngle 90. Back camera: orientation 90 and display 90 give angle 0, so
        // frames need no turn.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Example: angle 270 gives rotation 3.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        // Camera.Parameters.setRotation applies the same angle to captured pictures.
        parameters.setRotation(angle);

        if (focusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode))
            parameters.setFocusMode(focusMode);
        if (flashMode != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode))
            parameters.setFlashMode(flashMode);

        camera.setParameters(parameters);
        return camera;
    }

    /**
     * Distance is the sum of width and height differences, and ties keep the earlier size.
     * Example: with a request of 1024x768, 1280x720 scores 304 and 960x720 scores 112, so 960x720
     * wins. A null list returns null.
     */
    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int minDiff = Integer.MAX_VALUE;
        if (sizes == null)
            return null;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            if (diff < minDiff) {
                best = size;
                minDiff = diff;
            }
        }
        return best;
    }

    /**
     * Camera ranges are in frames per second times 1000, so 30 fps becomes 30000. A range scores
     * the distance of both its ends from that value. Example: [15000,30000] scores 15000 and
     * [30000,30000] scores 0, so the second wins. Ties keep the earlier range.
     */
    private int[] closestFpsRange(List<int[]> ranges) {
        int desired = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int minDiff = Integer.MAX_VALUE;
        if (ranges == null)
            return null;
        for (int[] range : ranges) {
            int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                best = range;
                minDiff = diff;
            }
        }
        return best;
    }

    private void startPreview() {
        // NV21 uses 12 bits per pixel.
        int bufferSize = previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        // The camera only fills buffers it has been given. With four buffers, one can be in
        // detection, one waiting and the others being filled.
        for (int i = 0; i < 4; i++)
            camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewCallbackWithBuffer((data, cam) -> {
            synchronized (frameLock) {
                // The frame left waiting goes back to the camera, the new one takes its place.
                if (pendingFrame != null)
                    cam.addCallbackBuffer(pendingFrame);
                pendingFrame = data;
                pendingTimestamp = System.currentTimeMillis();
                frameLock.notifyAll();
            }
        });
        // Set before the thread starts, so processFrames does not see false and exit at once.
        active = true;
        processingThread = new Thread(this::processFrames, "CameraSource");
        processingThread.start();
        // The preview starts last, so the first frames already find the callback and a running
        // consumer.
        camera.startPreview();
    }

    /**
     * Loops until stop clears active or the thread is interrupted. Each pass takes the waiting
     * frame, wraps it with the size and rotation from createCamera, and gives it to the detector.
     * The buffer is then returned to the camera.
     */
    private void processFrames() {
        while (true) {
            byte[] data;
            long timestamp;
            synchronized (frameLock) {
                // The loop re-checks after each wake-up, because notifyAll can also come from stop
                // or wake the thread without a new frame.
                while (active && pendingFrame == null) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Once stopped, a frame still in the slot is dropped without being detected.
                if (!active)
                    return;
                data = pendingFrame;
                timestamp = pendingTimestamp;
                // The slot is emptied, so the callback cannot hand this buffer back to the camera
                // while it is being detected.
                pendingFrame = null;
            }
            try {
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                        .setId(frameId++)
                        .setTimestampMillis(timestamp)
                        .setRotation(rotation)
                        .build();
                detector.receiveFrame(frame);
            } catch (Exception e) {
                // A frame that fails is logged and skipped; the loop continues with the next one.
                Log.e("EVOTracker", "CameraSource", e);
            } finally {
                // After stop the camera is null, so the buffer is not returned and is simply
                // dropped.
                synchronized (cameraLock) {
                    if (camera != null)
                        camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
