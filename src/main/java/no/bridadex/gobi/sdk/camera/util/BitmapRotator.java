package no.bridadex.gobi.sdk.camera.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Bitmap turns and mirrors, the camera's YUV frame as NV21 bytes, and the capture limits.
 */
public final class BitmapRotator {
    /** Longest recording, in milliseconds (MediaRecorder.setMaxDuration takes milliseconds). */
    public static final int MAX_DURATION = 15000;
    /** Longest gallery video kept, in milliseconds; longer ones are trimmed. */
    public static final int MAX_VIDEO_DURATION = 15000;
    /** Surface.ROTATION_0. */
    public static final int DEFAULT_ROTATION = 0;

    private BitmapRotator() {
    }

    public static Bitmap rotate(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Mirrors left to right, as a front camera preview shows.
     */
    public static Bitmap flip(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1f, 1f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Copies a YUV_420_888 image into an NV21 array (the Y plane, then V and U interleaved), wrapped
     * in a heap buffer, honouring each plane's row and pixel strides.
     */
    public static ByteBuffer imageToBuffer(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        Image.Plane[] planes = image.getPlanes();
        int offset = copyPlane(planes[0], width, height, nv21, 0, 1);
        // V first, then U, each every second byte
        copyPlane(planes[2], (width + 1) / 2, (height + 1) / 2, nv21, offset, 2);
        copyPlane(planes[1], (width + 1) / 2, (height + 1) / 2, nv21, offset + 1, 2);
        return ByteBuffer.wrap(nv21);
    }

    private static int copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int outStride) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int pos = offset;
        for (int row = 0; row < height; row++) {
            int rowStart = row * rowStride;
            for (int col = 0; col < width; col++) {
                int index = rowStart + col * pixelStride;
                if (index < buffer.limit()) {
                    out[pos] = buffer.get(index);
                }
                pos += outStride;
            }
        }
        return pos;
    }
}
