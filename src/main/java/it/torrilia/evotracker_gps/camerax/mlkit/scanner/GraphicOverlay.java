package it.torrilia.evotracker_gps.camerax.mlkit.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * View on which a VisionImageProcessor may draw its results over the camera preview. The barcode
 * service runs without a view and passes null, so nothing is drawn on it.
 */
public class GraphicOverlay extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
