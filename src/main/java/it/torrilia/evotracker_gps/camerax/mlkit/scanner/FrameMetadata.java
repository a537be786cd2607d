package it.torrilia.evotracker_gps.camerax.mlkit.scanner;

/**
 * Size and rotation (degrees) of an NV21 frame passed as a ByteBuffer.
 */
public class FrameMetadata {

    private final int width;
    private final int height;
    private final int rotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }
}
