/*
 * Receives the app's approval broadcasts and keeps one summary notification current. A notify
 * broadcast, built by buildNotifyIntent, bumps that story's count and reposts the summary.
 * Dismissing the summary sends a cleanup broadcast back here, which drops the stories it listed.
 * Tapping opens MainActivity with the same list. The static helpers let other code drop stories,
 * empty the counts or cancel the notification directly.
 */
package no.bridadex.gobi.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import no.bridadex.gobi.gui.main.activity.MainActivity;
import timber.log.Timber;

/**
 * Accumulates how many items per story await approval and shows them in one notification with tag
 * "no.bridadex.gobi.pending" and id 1. The counts are static and in memory, so they last only as
 * long as the process.
 */
public class PendingNotificationManager extends BroadcastReceiver {
    /**
     * Maps story name to count. LinkedHashMap keeps first-seen order, so labels follow arrival
     * order; a story that is removed and later seen again moves to the end.
     */
    private static LinkedHashMap<String, Integer> pendingStoryCounts = new LinkedHashMap<>(4);

    /**
     * The action must match the check in onReceive; setPackage keeps the broadcast within this
     * app.
     */
    public static Intent buildNotifyIntent(Context context, String storyName) {
        Intent intent = new Intent("no.bridadex.gobi.notification.notifyPending");
        intent.setPackage(context.getPackageName());
        intent.putExtra("str.storyName", storyName);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Received intent with action %s", new Object[] {intent.getAction() });

        if ("no.bridadex.gobi.notification.notifyPending".equals(intent.getAction())) {
            String storyName = intent.getStringExtra("str.storyName");
            // A missing or empty name changes nothing.
            if (TextUtils.isEmpty(storyName)) {
                Timber.w("Empty story name!");
            } else {
                this.addPendingStory(context, storyName);
            }
        } else if("no.bridadex.gobi.deleteAcccumulatedPending".equals(intent.getAction())) {
            // Done with these stories:
            ArrayList<String> pastStories = intent.getStringArrayListExtra("no.bridadex.pendingStories");
            // A cleanup intent without the list is ignored.
            if (pastStories != null) {
                removeStories(pastStories);
            }
        }
    }

    private void addPendingStory(Context context, String storyName) {
        // A second notice for "A" raises its count from 1 to 2.
        if (pendingStoryCounts.containsKey(storyName)) {
            Integer currentCount = pendingStoryCounts.get(storyName);
            int newCount = currentCount + 1;
            pendingStoryCounts.put(storyName, newCount);
        } else {
            pendingStoryCounts.put(storyName, 1);
        }

        // A snapshot of the names shown now; both intents below carry it.
        ArrayList<String> stories = new ArrayList<>(pendingStoryCounts.size());
        for (String name : pendingStoryCounts.keySet()) {
            stories.add(name);
        }

        Timber.d("Stories copy is: %s", new Object[] { stories.toString() });

        Intent uploadIntent = new Intent(context, MainActivity.class);
        uploadIntent.setAction("no.bridadex.gobi.showAdminPending");
        uploadIntent.putStringArrayListExtra("no.bridadex.pendingStories", stories);
        uploadIntent.putExtra("no.bridadex.gobi.storiesTimestamp", new Date().getTime());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap always delivers the latest list and time.
        PendingIntent pendingUploadIntent = PendingIntent.getActivity(context, 0, uploadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent cleanupIntent = new Intent(context, PendingNotificationManager.class);
        cleanupIntent.setAction("no.bridadex.gobi.deleteAcccumulatedPending");
        cleanupIntent.putStringArrayListExtra("no.bridadex.pendingStories", stories);
        // Used as the delete intent: dismissing the notification broadcasts back here and removes
        // exactly the stories in this newest snapshot.
        PendingIntent cleanupPending = PendingIntent.getBroadcast(context, 0, cleanupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String[] storyStrings = new String[pendingStoryCounts.size()];
        int i = 0;
        // Counts above 1 go in brackets: {A=3, B=1} gives ["A (3)", "B"].
        for (Map.Entry<String, Integer> entry : pendingStoryCounts.entrySet()) {
            String storyString = entry.getKey();
            if (entry.getValue() > 1) {
                // If the count is > 1, display it in parenthesis
                storyString += " (" + entry.getValue() + ")";
            }

            storyStrings[i] = storyString;
            i++;
        }

        Notification notification = NotificationHelper.buildPendingNotification(
                context, storyStrings, storyName, pendingUploadIntent, cleanupPending);

        if (notification != null) {
            // A fixed tag and id, so each post replaces the previous summary with the full list.
            NotificationHelper.showNotification(context, notification, "no.bridadex.gobi.pending", 1);
        } else {
            Timber.e("Notification returned null! StoryStrings are length: %d, stories are: %s",
                    storyStrings.length, pendingStoryCounts.toString());
        }
    }

    /**
     * Forgets the given stories and ignores unknown names; the shown notification stays as it is.
     */
    public static void removeStories(ArrayList<String> pastStories) {
        Timber.d("Removing: %s\n\tFrom: %s", new Object[] { pastStories.toString(), pendingStoryCounts.toString() });

        for (String story : pastStories) {
            pendingStoryCounts.remove(story);
        }
    }

    /**
     * Empties every count without touching the notification.
     */
    public static void clearStories() {
        pendingStoryCounts.clear();
    }

    /**
     * Removes the notification but keeps the counts, so the next notice lists the old stories
     * again.
     */
    public static void cancelPendingNotification(Context context) {
        NotificationHelper.cancelNotification(context, "no.bridadex.gobi.pending", 1);
    }
}
