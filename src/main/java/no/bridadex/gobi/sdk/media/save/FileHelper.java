/*
 * Builds a timestamped path for a new photo or video inside a Gobi folder under the public DCIM
 * directory. It only names the file and never creates it; the save tasks open and write the
 * returned File themselves. It returns null when external storage is not mounted or the folder
 * cannot be made.
 */
package no.bridadex.gobi.sdk.media.save;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class FileHelper {


    public static File createMediaFile(String namePrefix, String extension) {
        File mediaFile = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString(), "Gobi");
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Timber.w("failed to create directory %s", mediaStorageDir.getAbsolutePath());
                return null;
            }

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String name;
            // With no prefix an mp4 gets "GOBI_VID_<yyyyMMdd_HHmmss>.mp4" and other types
            // "GOBI_<timestamp>.<ext>"; with prefix "Trip" a jpg becomes "Trip <timestamp>.jpg".
            if (namePrefix == null || namePrefix.isEmpty()) {
                if ("mp4".equals(extension)) {
                    name = "GOBI_VID_" + timeStamp;
                } else {
                    name = "GOBI_" + timeStamp;
                }
            } else {
                name = namePrefix + " " + timeStamp;
            }
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + name + "." + extension);
        }
        return mediaFile;
    }
}
