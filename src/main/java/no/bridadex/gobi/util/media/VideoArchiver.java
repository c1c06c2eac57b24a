/*
 * Packs a recorded video for upload as two request bodies. Index 0 is a zip holding the raw video
 * file and a PNG of the thumbnail, and index 1 is a JPEG of the preview made with BitmapEncoder.
 * Either part is null when its step fails. Failures are logged with a fresh RuntimeException, so a
 * Crashlytics tree receives that exception rather than a trimmed one.
 */
package no.bridadex.gobi.util.media;

import android.graphics.Bitmap;
import android.support.v4.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import no.bridadex.gobi.manager.upload.VideoFile;
import no.bridadex.gobi.util.zip.ZipUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import timber.log.Timber;

public class VideoArchiver {

    public RequestBody[] archive(VideoFile videoFile) {

        RequestBody[] parts = new RequestBody[2];
        parts[0] = zipPayload(videoFile);
        parts[1] = new BitmapEncoder(Bitmap.CompressFormat.JPEG).encode(videoFile.preview)[0];

        return parts;
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks, writing only the count each read
     * returns, so a 5000-byte file takes chunks of 4096 and 904. Returns null when the file cannot
     * be opened or read, and an empty array for an empty file.
     */
    private byte[] readFileBytes(String path) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(path));
            int b;
            byte[] bytes = new byte[4096];
            while ((b = bis.read(bytes)) != -1) {
                buf.write(bytes, 0, b);
            }
            return buf.toByteArray();
        } catch (FileNotFoundException e) {
            Timber.e(e, "readFile: failed to open file");
        } catch (IOException e) {
            Timber.e(e, "readFile: IOException when reading file");
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ignore) {

                }
            }
            try {
                buf.close();
            } catch (IOException ignore) {

            }
        }
        return null;
    }

    /**
     * Quality 50 has no effect on PNG, which is lossless. Returns null when compress reports
     * failure or the flush throws; the buffered stream is flushed first so imageStream holds every
     * byte.
     */
    private byte[] compressPng(Bitmap bitmap) {
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        BufferedOutputStream stream = new BufferedOutputStream(imageStream);
        boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
        try {
            if (ok) {
                stream.flush();
                return imageStream.toByteArray();
            }
        } catch (IOException ioex) {
            Timber.e(ioex, "compressBitmap: Failed to compress bitmap to png!");
        } finally {
            try {
                stream.close();
            } catch (IOException ignore) {

            }
        }
        return null;
    }

    private RequestBody zipPayload(VideoFile videoFile) {
        RequestBody body;
        Timber.d("Compressing video.");
        byte[] video = readFileBytes(videoFile.path);
        if (video == null) {
            Timber.e(new RuntimeException("failed to read video bytes"), "zipFiles: failed to read video bytes");
            return null;
        }
        byte[] overlay = compressPng(videoFile.thumbnail);
        if (overlay == null) {
            Timber.e(new RuntimeException("failed to compress bitmap overlay"), "zipFiles: failed to compress bitmap overlay");
            return null;
        }

        // Entries are named vid1.mp4 and image.png in the archive; a null or empty zip is treated
        // as failure below.
        byte[] zipData = ZipUtil.zip(
                new Pair<>(video, "vid1.mp4"),
                new Pair<>(overlay, "image.png"));

        boolean ok = zipData != null && zipData.length > 0;
        Timber.d("Compression done.");
        if (!ok) {
            Timber.e(new RuntimeException("failed to compress video"), "Failed to compress video!");
            return null;
        }

        // The zip body gets the MIME type that MimeTypeMap lists for the zip extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
        body = RequestBody
                .create(MediaType.parse(mimeType), zipData);

        return body;
    }

}
