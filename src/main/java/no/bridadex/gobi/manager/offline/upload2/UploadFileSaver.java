/*
 * Writes queued media into one fixed directory: bitmaps are compressed into new files, and
 * existing files are renamed into it. Each new name is the millisecond clock value plus an
 * extension. Both methods do their work lazily inside a Single, on whatever scheduler the caller
 * subscribes with.
 */
package no.bridadex.gobi.manager.offline.upload2;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Single;

public class UploadFileSaver implements OfflineUploadQueue.FileSaver {
    final File directory;

    public UploadFileSaver(File directory) {
        this.directory = directory;
    }

    @Override
    public Single<File> saveBitmap(final Bitmap bitmap, final boolean png) {
        return Single.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                Bitmap.CompressFormat compressFormat = png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                // JPEG is written at quality 80 of 100; PNG is lossless, so its quality value does
                // not lower the output.
                final int quality = png ? 100 : 80;
                final String name = String.valueOf(System.currentTimeMillis());
                final String extension = png ? ".png" : ".jpg";

                File file = new File(directory, name + extension);

                BufferedOutputStream os = null;

                try {
                    os = new BufferedOutputStream(new FileOutputStream(file));
                    // compress reports failure by returning false, so it is turned into an
                    // exception to make the Single fail instead of returning an empty file.
                    boolean saved = bitmap.compress(compressFormat, quality, os);

                    if (!saved)
                        throw new RuntimeException("Bitmap#compress did not save any data!");

                    os.flush();
                } finally {
                    // Close errors are ignored because the data has already been flushed.
                    if (os != null) try { os.close(); } catch (IOException ignored) {}
                }

                return file;
            }
        });
    }

    @Override
    public Single<File> moveFile(final File source, final String extension) {
        return Single.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                final String name = String.valueOf(System.currentTimeMillis());
                File target = new File(directory, name + extension);

                // renameTo returns false instead of throwing when the move cannot be done, so the
                // failure is turned into an error for the Single.
                if (!source.renameTo(target)) {
                    throw new RuntimeException("Failed to rename file");
                }

                return target;
            }
        });
    }
}
