/*
 * Receives Firebase data messages, logs every data entry, and handles only those whose "category"
 * is "notification". handleNotification reads "type" and stops if it is missing or the signed-in
 * user's notification preference is off. Otherwise it either sends an ordered broadcast built by
 * the story or pending notification manager, or builds and shows a general title/body notification
 * that opens MainActivity. Each step reads from the same message data map, and nothing is kept
 * between messages.
 */
package no.bridadex.gobi.notification.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import timber.log.Timber;

import java.util.Map;

import no.bridadex.gobi.gui.main.activity.MainActivity;
import no.bridadex.gobi.notification.NotificationHelper;
import no.bridadex.gobi.notification.PendingNotificationManager;
import no.bridadex.gobi.notification.StoryNotificationManager;
import no.bridadex.gobi.util.PrefsHelper;

public class MyFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        Timber.d("Message from: %s", from);
        for (String key : data.keySet()) {
            Timber.d("Message data: %s: '%s'", key, data.get(key));
        }

        String category = data.get("category");
        // Comparing from the constant side means a missing category is null and falls to the error
        // log instead of throwing.
        if ("notification".equals(category)) {
            handleNotification(data);
        } else {
            Timber.e("Unknown notification category \"%s\"", category);
        }
    }

    private void handleNotification(Map<String, String> data) {
        String type = data.get("type");
        if (type == null) {
            Timber.e("Notification type is null");
            return;
        }

        // The preference is looked up for the current username, with true as the default, so
        // notifications stay enabled until the user turns them off.
        if (areNotificationsDisabled()) {
            Timber.i("Notifications are disabled. Aborting for type %s", type);
            return;
        }

        switch (type) {
            case "storyUpdate":
                startStoryNotification(data);
                break;

            case "pendingImage":
                startPendingNotification(data);
                break;

            // There is no break here, so "addedByFriend" logs its fallback and then runs the
            // "generalTitleBody" branch below.
            case "addedByFriend":
                Timber.i("Unhandled notification type \"%s\", falling back to %s", type, "generalTitleBody");
            case "generalTitleBody":
                showNotification(data);
                break;

            // These types get the same result as the default branch and differ only in logging
            // that they are unhandled.
            case "imageApproved":
            case "replied":
            case "customNotification":
            case "requestToJoin":
            case "freshContent":
            case "requestToJoinFeedback":
                Timber.i("Unhandled notification type \"%s\", falling back to %s", type, "generalTitleBody");
                showNotification(data);
                break;

            default:
                showNotification(data);
                break;
        }
    }

    private boolean areNotificationsDisabled() {
        return !PrefsHelper.getNotifications(this, PrefsHelper.getUsername(this), true);
    }

    private void showNotification(Map<String, String> data) {
        String title = data.get("title");
        String body = data.get("body");
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
        // value means no vibration.
        boolean vibrate = Boolean.valueOf(data.get("vibrate"));

        Timber.d("Showing notification with title \"%s\" and body \"%s\"", title, body);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 0 with FLAG_UPDATE_CURRENT makes all general notifications share one
        // PendingIntent for MainActivity, and REORDER_TO_FRONT brings an existing instance
        // forward.
        PendingIntent pend = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification generalNotification = NotificationHelper.buildGeneralNotification(this, title, body, vibrate, pend, null);
        // The tag is built from the title, and the id is the millisecond clock cast to int. The
        // cast keeps only the low 32 bits, so the id can be negative, and it differs between calls
        // made in different milliseconds.
        NotificationHelper.showNotification(this, generalNotification, "no.bridadex.gobi.titleBody_" + title, (int) System.currentTimeMillis());
    }

    private void startStoryNotification(Map<String, String> data) {
        String storyName = data.get("storyName");
        Intent intent = StoryNotificationManager.buildNotifyIntent(this, storyName);
        Timber.d("Starting StoryNotificationManager for story %s", storyName);
        // With a null permission any matching receiver gets the broadcast, and receivers run one
        // at a time in priority order.
        sendOrderedBroadcast(intent, null);
    }

    private void startPendingNotification(Map<String, String> data) {
        String body = data.get("body");
        // The message's "body" value, not a story name, is what is passed to the pending manager.
        Intent intent = PendingNotificationManager.buildNotifyIntent(this, body);
        Timber.d("Starting StoryNotificationManager for story %s", body);
        sendOrderedBroadcast(intent, null);
    }
}
