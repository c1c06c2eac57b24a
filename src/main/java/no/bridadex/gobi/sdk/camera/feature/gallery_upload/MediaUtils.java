/*
 * Content-resolver helpers for the gallery fragment. They tell video from image by MIME type, read
 * a uri's display name and size, decode a bitmap from a file descriptor, and copy a uri's bytes
 * into a temp file under the cache directory. copyToTempFile calls queryMetadata so it can compare
 * the content size with free space before copying. Cursors, descriptors and streams opened here
 * are closed in finally blocks.
 */
package no.bridadex.gobi.sdk.camera.feature.gallery_upload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import timber.log.Timber;

public class MediaUtils {

    /**
     * size is -1 when the provider leaves the SIZE column null.
     */
    public static final class FileMetadata {
        public final String fileName;
        public final long size;

        public FileMetadata(String fileName, long size) {
            this.fileName = fileName;
            this.size = size;
        }
    }

    /**
     * A content: uri uses the type the resolver reports, and any other scheme is guessed from its
     * lowercased extension; for example, a path ending in .mp4 maps to video/mp4 and so gives
     * true. An unknown type gives false, so the caller treats the pick as an image.
     */
    public static boolean isVideoUri(Context ctx, Uri uri) {
        boolean isVideo = false;

        String mimeType = null;
        if (uri.getScheme().equals("content")) {
            ContentResolver cr = ctx.getContentResolver();
            mimeType = cr.getType(uri);
            if (mimeType == null) Timber.e("Unknown mimetype for uri \"%s\"", uri.toString());
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (mimeType == null) Timber.e("Unknown mimetype for extension \"%s\"", extension);
        }

        if (mimeType != null) {
            isVideo = mimeType.startsWith("video/");
        }
        return isVideo;
    }

    /**
     * Returns null when the cursor is null or has no row. SIZE is read as a string and parsed, so
     * "1048576" becomes 1048576.
     */
    public static FileMetadata queryMetadata(Context ctx, Uri uri) {
        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                long fileSize = -1;

                int sizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(sizeColumnIndex)) {
                    fileSize = Long.valueOf(cursor.getString(sizeColumnIndex));
                }
                Timber.i("Content has name \"%s\" and size %s bytes", fileName, fileSize);
                return new FileMetadata(fileName, fileSize);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A null descriptor is turned into FileNotFoundException. The descriptor is closed in finally
     * only after BitmapFactory has finished decoding from it, and BitmapFactory's null result for
     * undecodable data is returned as is.
     */
    public static Bitmap decodeBitmap(Context ctx, Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = ctx.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor == null) {
                throw new FileNotFoundException("FileDescriptor for URI \"" + uri.getPath() + "\" was null");
            }
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            return BitmapFactory.decodeFileDescriptor(fileDescriptor);
        } finally {
            if (parcelFileDescriptor != null) parcelFileDescriptor.close();
        }
    }

    /**
     * Copies the uri's bytes into a new temp file named with the prefix "vid" inside cacheDir/tmp.
     * The descriptor is opened first, metadata and extension are read next, and the size check
     * runs before any bytes are written.
     */
    public static File copyToTempFile(Context ctx, Uri uri) throws IOException, RuntimeException {
        ParcelFileDescriptor descriptor = null;
        InputStream input = null;
        try {
            descriptor = ctx.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            input = new BufferedInputStream(new FileInputStream(fileDescriptor));

            File tempDir = new File(ctx.getCacheDir(), "tmp");

            FileMetadata metadata = queryMetadata(ctx, uri);
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // getFileExtensionFromUrl returns the extension without a dot, so one is added; the
            // .mp4 default already carries it.
            if (TextUtils.isEmpty(extension)) extension = ".mp4";
            else extension = "." + extension;

            // Delete and re-create the tmp dir.
            tempDir.delete();
            try {
                tempDir.mkdirs();
            } catch (Exception e) {
                Timber.e(e, "TempFileCreator: failed to create cache dir %s", tempDir.getAbsolutePath());
            }
            long availableSpace = tempDir.getFreeSpace();

            File tempFile = File.createTempFile("vid", extension, tempDir);
            long fileSize = metadata != null ? metadata.size : -1;
            // A known size at or above the free space fails before copying; for example, 500 MB
            // needed with 400 MB free throws. An unknown size of -1 skips the check.
            if (fileSize != -1 && fileSize >= availableSpace) {
                throw new RuntimeException(String.format("Not enough space! %s needed, %s available", fileSize, availableSpace));
            }

            long t0 = System.currentTimeMillis();
            Source source = Okio.source(input);
            BufferedSink sink = Okio.buffer(Okio.sink(tempFile));
            long bytesWritten;
            // copied marks success, so the finally deletes the partial temp file only when
            // writeAll or close failed.
            boolean copied = false;
            try {
                bytesWritten = sink.writeAll(source);
                sink.close();
                copied = true;
            } finally {
                if (!copied) {
                    try {
                        sink.close();
                    } catch (IOException ignored) {
                    }
                    tempFile.delete();
                }
            }
            source.close();
            long t1 = System.currentTimeMillis();

            // Integer division logs whole megabytes, so a 1.5 MB copy is logged as 1.
            Timber.d("Copied %s MB on thread %s. Took %s ms", bytesWritten / (1024 * 1024), Thread.currentThread().getName(), t1 - t0);
            return tempFile;
        } finally {
            // Closing input also releases the FileInputStream that the Okio source wraps.
            if (input != null)
                input.close();
            if (descriptor != null) descriptor.close();
        }
    }
}
