/*
 * Saves a bitmap as a full-quality JPEG in the public Gobi media folder on an AsyncTask background
 * thread, then shows a toast on the main thread and reports the outcome to the SaveTask listener.
 * doInBackground writes the file and sets the saved flag and file name; onPostExecute reads them
 * once the background work has finished.
 */
package no.bridadex.gobi.sdk.media.save;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import no.bridadex.gobi.sdk.R;
import timber.log.Timber;

public class ImageSaveTask extends SaveTask<Void, Void, Void> {

    private static final Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    private final Context context;

    private Bitmap bitmap;

    private boolean saved;

    private boolean cancelled = false;

    File file;

    private String namePrefix;

    public ImageSaveTask(Context context, Bitmap bitmap) {
        this.context = context;

        // Work on a copy, since it is recycled after saving
        this.bitmap = Bitmap.createBitmap(bitmap);
    }

    protected Void saveImage(Void... params) {
        String extension = "jpg";
        // format is fixed to JPEG, so the extension stays "jpg"; the png branch is taken only if
        // format is changed.
        if (format != Bitmap.CompressFormat.JPEG) {
            extension = "png";
        }

        // namePrefix is never assigned in this class, so it is null here and FileHelper falls back
        // to a "GOBI_" name.
        file = FileHelper.createMediaFile(namePrefix,extension);
        if (file == null) {
            Timber.e("Error creating media file, check storage permissions.");
            saved = false;
            return null;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole image is compressed into memory first and then written in one call;
            // quality 100 is the maximum.
            bitmap.compress(format, 100, baos);
            fos.write(baos.toByteArray());
            fos.close();

            saved = true;

            setFileName(file.getAbsolutePath());
        } catch (Exception e) {
            Timber.e(e, "Exception while saving image!");
            saved = false;
        } finally {
            // Recycling in finally frees the pixel copy whether or not writing succeeded, so this
            // task cannot write the image again.
            bitmap.recycle();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    protected void showResult(Void obj) {
        if (saved) {
            Toast.makeText(context, "Image Saved", Toast.LENGTH_SHORT).show();
        } else {
            String errMsg = context.getString(R.string.toast_save_image_failed);
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
        }
        // Calls the base onPostExecute, which hands isSuccess and the saved path to the listener.
        super.onPostExecute(obj);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return saveImage(params);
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
