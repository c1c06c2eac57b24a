package no.bridadex.gobi.sdk.camera.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The still's plain parts: turning and mirroring the picture, and the camera frame's planes as NV21. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapRotatorTest {

    @Test
    public void aQuarterTurnClockwiseAndAMirror() {
        Bitmap picture = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        picture.setPixel(0, 0, Color.RED);

        Bitmap turned = BitmapRotator.rotate(picture, 90);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        assertEquals(Color.RED, turned.getPixel(1, 0));

        Bitmap mirrored = BitmapRotator.flip(picture);
        assertEquals(Color.RED, mirrored.getPixel(3, 0));
    }

    @Test
    public void aFramesPaddedPlanesBecomeNv21() {
        // 4x2 luma rows padded to 6 bytes; 2x1 chroma with a pixel stride of 2, as cameras send it.
        Image frame = new Frame(4, 2,
                new Plane(6, 1, new byte[] {1, 2, 3, 4, 0, 0, 5, 6, 7, 8}),
                new Plane(4, 2, new byte[] {20, 0, 21}),
                new Plane(4, 2, new byte[] {30, 0, 31}));
        ByteBuffer nv21 = BitmapRotator.imageToBuffer(frame);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21}, nv21.array());
    }

    private static final class Plane extends Image.Plane {
        private final int rowStride;
        private final int pixelStride;
        private final byte[] bytes;

        Plane(int rowStride, int pixelStride, byte[] bytes) {
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
            this.bytes = bytes;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
    }

    /** A YUV_420_888 frame as the camera's image reader hands it over. */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        Frame(int width, int height, Plane... planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }
}
