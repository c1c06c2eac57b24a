/*
 * Compresses a Bitmap in memory into an OkHttp RequestBody whose MIME type follows the chosen
 * format, at a fixed quality of 80. encode returns the body as a single-element array, and that
 * element is null when the format is neither PNG nor JPEG or compression fails.
 */
package no.bridadex.gobi.util.media;

import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import timber.log.Timber;

public class BitmapEncoder {
    private Bitmap.CompressFormat format;
    private int quality = 80;

    public BitmapEncoder(Bitmap.CompressFormat format) {
        this.format = format;
    }

    public RequestBody[] encode(Bitmap input) {
        Bitmap image = input;
        RequestBody[] parts = new RequestBody[1];
        parts[0] = compressBitmap(image);
        return parts;
    }

    private RequestBody compressBitmap(Bitmap image) {
        RequestBody body;

        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        BufferedOutputStream stream = new BufferedOutputStream(imageStream);

        String ext = "jpg";
        // Only PNG and JPEG map to an extension; any other format is logged and yields null before
        // compressing.
        switch (format) {
            case PNG:
                ext = "png";
                break;

            case JPEG:
                // already defualt.
                break;
            default:
                Timber.e("Invalid format %s", format.name());
                return null;
        }

        Timber.d("Compressing image. Quality: %d", quality);
        boolean success = image.compress(format, quality, stream);
        try {
            // Flushing moves the buffered bytes into imageStream, which toByteArray reads below;
            // without it the body could miss the tail of the image.
            stream.flush();
        } catch (IOException e) {
            Timber.e(e, "Failed to flush stream!");
        }
        Timber.d("Compression done.");

        if (!success) {
            Timber.e("Failed to compress image!");
            return null;
        }

        // MimeTypeMap turns the extension into the type, such as png to image/png.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        body = RequestBody
                .create(MediaType.parse(mimeType), imageStream.toByteArray());

        try {
            stream.close();
        } catch (IOException e) {
            Timber.e(e, "Error when closing stream after compression.");
        }
        return body;
    }
}
