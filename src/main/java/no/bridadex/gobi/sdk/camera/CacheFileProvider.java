package no.bridadex.gobi.sdk.camera;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Creates .mp4 output files in the app cache directory, named after the time this provider was
 * built.
 */
public class CacheFileProvider implements OutputFileFactory {

    private File cacheDir;
    private String prefix;
    private String suffix;

    public CacheFileProvider(Context context){
        this.cacheDir = context.getCacheDir();
        // The prefix is fixed once here, so every file from this instance shares the same
        // timestamp. createTempFile keeps the names unique.
        this.prefix = new SimpleDateFormat("yyyy-MM-dd_HH-mm_", Locale.US).format(new Date());
        this.suffix = ".mp4";

        if (!cacheDir.exists()) {
            try {
                cacheDir.mkdirs();
            } catch (Exception e) {
                Timber.e(e, "TempFileCreator: failed to create cache dir %s", cacheDir.getAbsolutePath());
            }
        }
    }

    /**
     * @return the file if successful. Throws an exception if it could not be created.
     * @throws IOException
     */
    public File createTempFile() throws IOException {
        return File.createTempFile(prefix,suffix,cacheDir);
    }


    @Override
    public File createOutputFile(boolean cameraFrontal) throws IOException {
        String filePrefix = prefix;
        if(cameraFrontal){
            // This extends a local copy, so the stored prefix stays the same for later calls.
            filePrefix = prefix + "front_camera_";
        }
        return File.createTempFile(filePrefix,suffix,cacheDir);
    }
}
