/*
 * Writes a bitmap as a full-quality PNG into the app's cache directory rather than public storage.
 * The file name is a minute-level timestamp prefix plus the unique part that File.createTempFile
 * adds. The background step sets the saved flag and file path. onPostExecute only logs a failure,
 * with no toast, and then notifies the SaveTask listener.
 */
package no.bridadex.gobi.sdk.media.save;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import no.bridadex.gobi.sdk.R;
import timber.log.Timber;

public class TempImageSaveTask extends SaveTask<Void, Void, Void> {

    private static final Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
    private final Context context;

    private Bitmap bitmap;

    private boolean saved;

    private boolean cancelled = false;

    File file;

    public TempImageSaveTask(Context context, Bitmap bitmap) {
        this.context = context;

        // Work on a copy, since it is recycled after saving
        Bitmap copy = Bitmap.createBitmap(bitmap);
        // Bitmap.createBitmap may return the same object for an immutable source; an explicit copy
        // is made then, so recycling it later does not free the caller's bitmap.
        this.bitmap = copy == bitmap ? bitmap.copy(bitmap.getConfig(), false) : copy;
    }

    protected Void saveTempImage(Void... params) {
        File path = context.getCacheDir();
        String timestamp =
                new SimpleDateFormat("yyyy-MM-dd_HH-mm_", Locale.US).format(new Date());

        if (!path.exists()) {
            try {
                path.mkdirs();
            } catch (Exception e) {
                Timber.e(e, "TempFileCreator: failed to create cache dir %s", path.getAbsolutePath());
            }
        }

        try {
            // createTempFile puts a unique random part between the prefix and ".png", so several
            // saves within the same minute get different names.
            file = File.createTempFile(timestamp, ".png", path);

            if (file != null) {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(format, 100, baos);
                    fos.write(baos.toByteArray());
                } finally {
                    // Closing in finally releases the stream even if compress or write throws;
                    // that exception then reaches the outer catches.
                    fos.close();
                }

                saved = true;

                setFileName(file.getAbsolutePath());
            } else {
                Timber.e("Error creating media file, check storage permissions.");
                saved = false;
            }

        } catch (IOException e) {
            // An IOException leaves saved unchanged, which is still false for a new task, so the
            // listener still sees a failure.
            e.printStackTrace();
        } catch (Exception e) {
            Timber.e(e, "Exception while saving image!");
            saved = false;
        } finally {
            // The bitmap is recycled on every path, success or failure.
            bitmap.recycle();
        }

        return null;
    }

    protected void showResult(Void obj) {
        if (!saved) {
            Timber.e(context.getString(R.string.toast_save_image_failed));
        }
        // Calls the base onPostExecute, which gives the listener isSuccess and the cache file
        // path.
        super.onPostExecute(obj);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return saveTempImage(params);
    }

    @Override
    protected boolean isSuccess() {
        return saved;
    }

    @Override
    protected void onPostExecute(Void obj) {
        showResult(obj);
    }
}
