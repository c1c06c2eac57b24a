/*
 * Adapts a row-major array of 8-bit luminance values to ZXing's LuminanceSource, so decoders read
 * single rows or the whole matrix with no conversion.
 */
package no.bridadex.gobi.sdk.camera;

import com.google.zxing.LuminanceSource;

/**
 * Luminance source backed by a byte array of pixels
 */
public final class ByteArrayLuminanceSource extends LuminanceSource {

    private final byte[] data;

    public ByteArrayLuminanceSource(byte[] data, int width, int height) {
        super(width, height);
        this.data = data;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Rows are stored back to back, so row 2 of a 640-wide image starts at byte 1280.
        int offset = y * width;
        System.arraycopy(data, offset, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        return data;
    }
}
