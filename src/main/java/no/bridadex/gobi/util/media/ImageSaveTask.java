/*
 * Downloads an image with OkHttp on the background thread, draws the overlay over it stretched to
 * the image's size, and writes the result as a JPEG at quality 100 to a new media file. The file
 * is then passed to the media scanner. The saved flag set in the background is read on the main
 * thread to show a failure toast, and is also read by isSuccess. onPostExecute always ends by
 * calling SaveTask's own onPostExecute.
 */
package no.bridadex.gobi.util.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import no.bridadex.gobi.R;
import no.bridadex.gobi.sdk.media.save.FileHelper;
import no.bridadex.gobi.sdk.media.save.SaveTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

public class ImageSaveTask extends SaveTask<Void, Void, Void> {

    /**
     * This constant also picks the file extension in saveImage, so changing it to PNG switches to
     * png files.
     */
    private static final Bitmap.CompressFormat DEFAULT_FORMAT = Bitmap.CompressFormat.JPEG;
    private final Bitmap overlay;
    private final OkHttpClient httpClient;

    private Context context;
    private String url;
    private boolean saved;
    private File file;
    private String mediaName;

    @Override
    protected Void doInBackground(Void... params) {
        return saveImage(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        showResultToast(result);
    }

    public ImageSaveTask(Context context, String url, Bitmap overlay, OkHttpClient httpClient) {
        this.context = context;
        this.url = url;
        this.overlay = overlay;
        this.httpClient = httpClient;
    }

    protected Void saveImage(Void... a) {
        String extension = (DEFAULT_FORMAT == Bitmap.CompressFormat.JPEG) ? "jpg" : "png";
        // A null file stops the task early with saved false, before any network request.
        file = FileHelper.createMediaFile(mediaName, extension);

        if (file == null) {
            Timber.e("Error creating media file, check storage permissions.");
            saved = false;
            return null;
        }

        InputStream is;
        Response response = null;
        OutputStream stream = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get().build();
            response = httpClient.newCall(request).execute();
            // The response is used whether or not it succeeded; a body that does not decode throws
            // at the check below and is caught as a failure.
            Timber.d("Download was successful: %s", response.isSuccessful());
            stream = new BufferedOutputStream(new FileOutputStream(file));

            is = response.body().byteStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Canvas needs a mutable bitmap, so decoding must request one; an immutable bitmap
            // would make the Canvas constructor throw.
            options.inMutable = true;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            if (bitmap == null) throw new NullPointerException("Failed to decode inputStream for path " + url);

            Canvas canvas = new Canvas(bitmap);

            if (overlay != null) {
                // The source rectangle is the whole overlay and the destination is the whole
                // image, so a 540x960 overlay on a 1080x1920 photo is scaled by two in each
                // direction.
                canvas.drawBitmap(overlay , new Rect(0, 0, overlay.getWidth(), overlay.getHeight()),
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            } else {
                Timber.i("Interactive sticker bitmap is null");
            }

            saved = bitmap.compress(DEFAULT_FORMAT, 100, stream);
            // Flushing before the scan ensures the bytes are in the file the scanner reads;
            // closing happens later in finally.
            stream.flush();

            if (saved) {
                setFileName(file.getAbsolutePath());
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            }
        } catch (Exception e) {
            Timber.e(e, "Exception while saving image!");
            saved = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (response != null) {
                response.close();
            }
        }

        return null;
    }

    protected void showResultToast(Void a) {
        if (!saved) {
            Toast.makeText(context, R.string.toast_save_image_failed, Toast.LENGTH_LONG).show();
        }
        super.onPostExecute(a);
    }

    @Override
    protected boolean isSuccess() {
        return saved;
    }
}
