/*
 * Turns an upload-failed broadcast into a notification. onReceive logs the event and calls
 * postNotification. That method wraps an intent opening MainActivity, with a fixed action, in a
 * PendingIntent, and passes it to the notification that NotificationHelper builds and shows.
 */
package no.bridadex.gobi.util.uploadfailure;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;
import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.notification.NotificationHelper;

/**
 * This class forwards an upload fail to a Notification.
 */
public class UploadFailedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Received broadcast for failed upload. Issuing notification");
        postNotification(context);
    }

    /**
     * Post a notification that the last upload failed.
     *
     * @param context Context.
     */
    private void postNotification(Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("no.bridadex.gobi.uploadFailed");

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated failures reuse one matching
        // PendingIntent, updated in place, rather than creating new ones.
        final PendingIntent resultPi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.showNotification(context,
                NotificationHelper.buildUploadFailedNotification(context, resultPi),
                "UPLOAD_FAILED", 1);
    }
}
