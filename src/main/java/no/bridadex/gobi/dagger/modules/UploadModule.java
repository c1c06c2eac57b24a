/*
 * Builds the offline upload queue and locates its directory. A single failed-uploads directory,
 * derived from the application files dir, backs both the JSON-coded FailedUploadStore and the
 * UploadFileSaver.
 */
package no.bridadex.gobi.dagger.modules;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;

import no.bridadex.gobi.manager.offline.upload2.FailedUploadStore;
import no.bridadex.gobi.manager.offline.upload2.JsonUploadCodec;
import no.bridadex.gobi.manager.offline.upload2.OfflineUploadQueue;
import no.bridadex.gobi.manager.offline.upload2.UploadFileSaver;

public class UploadModule {

    public OfflineUploadQueue provideUploadManager(File failedDir, Gson gson) {
        return new OfflineUploadQueue(
                new FailedUploadStore(new JsonUploadCodec(gson), failedDir),
                new UploadFileSaver(failedDir));
    }

    public File provideUploadDirectory(Context context) {
        // Uses the application context, so any Context, an Activity for example, resolves to the
        // same files dir.
        return OfflineUploadQueue.getFailedUploadsDir(context.getApplicationContext().getFilesDir());
    }
}
