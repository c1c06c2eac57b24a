package no.bridadex.gobi.util.uploadfailure;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Upload-failure events go through LocalBroadcastManager, so they stay inside this process.
 * Receivers must register with createIntentFilter() to match the action.
 */
public final class UploadFailedBroadcaster {
    /**
     * Sender and filter both use this constant, so changing it changes both sides together.
     */
    private static final String ACTION_UPLOAD_FAILED = "no.bridadex.gobi.util.upload.UploadFailedBroadcaster.action_upload_failed";

    /**
     * Returns an {@link IntentFilter} to receive upload fail broadcasts.
     */
    public static IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION_UPLOAD_FAILED);
    }

    /**
     * Notifies subscribed receivers that an upload has failed.
     */
    public static void broadcast(Context context) {
        final Intent intent = new Intent(ACTION_UPLOAD_FAILED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
