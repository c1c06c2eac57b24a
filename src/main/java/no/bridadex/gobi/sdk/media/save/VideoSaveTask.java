/*
 * Copies a recorded video from its source path into the public Gobi media folder as a new
 * GOBI_VID_ mp4 on a background thread, then reports success and the new path to the SaveTask
 * listener. saveVideo does the copy and sets the saved flag and file name, and the base
 * onPostExecute reads them once the background work ends. After a successful copy, the width and
 * height are read back from the new file, but only to be logged.
 */
package no.bridadex.gobi.sdk.media.save;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class VideoSaveTask extends SaveTask<Void, Void, Void> {

    private final String sourcePath;
    private boolean saved;

    public VideoSaveTask(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    @Override
    protected boolean isSuccess() {
        return saved;
    }

    protected Void saveVideo(Void... params) {

        /*
         * Copy the video to the public Gobi folder
         */
        File oldFile = new File(sourcePath);
        File newFile = FileHelper.createMediaFile(null, "mp4");

        if (newFile == null) {
            Timber.e("Error creating media file, check storage permissions.");
            saved = false;
            return null;
        }

        Timber.i("Saving video %s to %s", oldFile, newFile.getAbsolutePath());

        // Reset before copying so that any exception path leaves the result as failed; it becomes
        // true only after both streams have closed without error.
        saved = false;

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(oldFile);
            out = new FileOutputStream(newFile);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, so the copy moves up to 1024 bytes per pass; a
            // 2500-byte file goes in chunks of 1024, 1024 and 452.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();

            saved = true;
            setFileName(newFile.getAbsolutePath());

            /* Log the saved video's dimensions */
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(newFile.getAbsolutePath());
                // A missing value makes Integer.valueOf throw NumberFormatException, a
                // RuntimeException that the catch below handles.
                int w = Integer.valueOf(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int h = Integer.valueOf(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                Timber.e("Video size on Save w " + w + " h " + h);
            } catch (RuntimeException e) {
                Timber.e(e, "could not read dimensions of saved video %s", newFile.getAbsolutePath());
            } finally {
                // release frees the retriever's native resources whether or not the read worked.
                metadataRetriever.release();
            }
        } catch (IOException e) {
            Timber.e(e, "failed to save video from: %s to: %s ", sourcePath, newFile.getAbsolutePath());
        } finally {
            // These closes cover the case where the copy threw before the explicit closes; closing
            // a file stream that is already closed has no effect.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                Timber.e(e, "failed to close input stream");
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                Timber.e(e, "failed to close output stream");
            }
        }

        return null;
    }

    protected void showResult(Void obj) {
        super.onPostExecute(obj);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return saveVideo(params);
    }

    @Override
    protected void onPostExecute(Void obj) {
        showResult(obj);
    }
}
