/*
 * Receives new-post broadcasts and keeps one summary notification of updated stories current.
 * buildNotifyIntent makes the broadcast that raises a story's count and reposts the summary
 * through NotificationHelper. The delete intent on that summary broadcasts back here to forget the
 * stories it showed, and a tap opens MainActivity with the same list. Static helpers remove
 * stories, clear all counts or cancel the notification from elsewhere.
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
 * Same accumulation as PendingNotificationManager, but for new posts, under tag
 * "no.bridadex.gobi.storyUpdate" with id 0, using its own static counts and extra keys.
 */
public class StoryNotificationManager extends BroadcastReceiver {
    /**
     * Maps story name to count of new posts. Insertion order sets label order; removing a story
     * and seeing it again places it last.
     */
    private static LinkedHashMap<String, Integer> storyCounts = new LinkedHashMap<>(4);

    /**
     * The action string must equal the one tested in onReceive; the package restriction keeps
     * delivery inside this app.
     */
    public static Intent buildNotifyIntent(Context context, String storyName) {
        Intent intent = new Intent("no.bridadex.gobi.notification.notifyStoryUpdates");
        intent.setPackage(context.getPackageName());
        intent.putExtra("str.storyName", storyName);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Received intent with action %s", new Object[] {intent.getAction() });

        if ("no.bridadex.gobi.notification.notifyStoryUpdates".equals(intent.getAction())) {
            String storyName = intent.getStringExtra("str.storyName");
            // Blank or absent names are logged and skipped.
            if (TextUtils.isEmpty(storyName)) {
                Timber.w("Empty story name!");
            } else {
                this.addStory(context, storyName);
            }
        } else if("no.bridadex.gobi.deleteAcccumulatedStories".equals(intent.getAction())) {
            // Done with these stories:
            ArrayList<String> pastStories = intent.getStringArrayListExtra("no.bridadex.notificationStories");
            // No list in the cleanup intent means nothing is removed.
            if (pastStories != null) {
                removeStories(pastStories);
            }
        }
    }

    private void addStory(Context context, String storyName) {
        // Repeated notices add one each: three for "A" leave A=3.
        if (storyCounts.containsKey(storyName)) {
            Integer currentCount = storyCounts.get(storyName);
            int newCount = currentCount + 1;
            storyCounts.put(storyName, newCount);
        } else {
            storyCounts.put(storyName, 1);
        }

        // Names copied now, so both intents carry the list as shown in this notification.
        ArrayList<String> stories = new ArrayList<>(storyCounts.size());
        for (String name : storyCounts.keySet()) {
            stories.add(name);
        }

        Timber.d("Stories copy is: %s", new Object[] { stories.toString() });

        Intent uploadIntent = new Intent(context, MainActivity.class);
        uploadIntent.setAction("no.bridadex.gobi.showStories");
        uploadIntent.putStringArrayListExtra("no.bridadex.notificationStories", stories);
        uploadIntent.putExtra("no.bridadex.gobi.storiesTimestamp", new Date().getTime());
        // Reusing request code 0 with FLAG_UPDATE_CURRENT overwrites the extras of the one
        // PendingIntent, so only the newest list and time are delivered.
        PendingIntent pendingUploadIntent = PendingIntent.getActivity(context, 0, uploadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent cleanupIntent = new Intent(context, StoryNotificationManager.class);
        cleanupIntent.setAction("no.bridadex.gobi.deleteAcccumulatedStories");
        cleanupIntent.putStringArrayListExtra("no.bridadex.notificationStories", stories);
        // Dismissal broadcasts this back and removes just the stories in this latest snapshot.
        PendingIntent cleanupPending = PendingIntent.getBroadcast(context, 0, cleanupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String[] storyStrings = new String[storyCounts.size()];
        int i = 0;
        // Stories seen more than once get their count appended: {A=1, B=2} becomes ["A", "B (2)"].
        for (Map.Entry<String, Integer> entry : storyCounts.entrySet()) {
            String storyString = entry.getKey();
            if (entry.getValue() > 1) {
                storyString += " (" + entry.getValue() + ")";
            }

            storyStrings[i] = storyString;
            i++;
        }

        Notification notification = NotificationHelper.buildNewContentNotification(
                context, storyStrings, storyName, pendingUploadIntent, cleanupPending);

        if (notification != null) {
            // Tag and id never change, so each post replaces the earlier summary.
            NotificationHelper.showNotification(context, notification, "no.bridadex.gobi.storyUpdate", 0);
        } else {
            Timber.e("Notification returned null! StoryStrings are length: %d, stories are: %s",
                    storyStrings.length, storyCounts.toString());
        }
    }

    /**
     * Unknown names are ignored; the visible notification is not changed.
     */
    public static void removeStories(ArrayList<String> pastStories) {
        Timber.d("Removing: %s\n\tFrom: %s", new Object[] { pastStories.toString(), storyCounts.toString() });

        for (String story : pastStories) {
            storyCounts.remove(story);
        }
    }

    /**
     * Resets all counts but leaves any shown notification.
     */
    public static void clearStories() {
        storyCounts.clear();
    }

    /**
     * Counts survive cancelling, so the next notice lists earlier stories again.
     */
    public static void cancelStoryNotification(Context context) {
        NotificationHelper.cancelNotification(context, "no.bridadex.gobi.storyUpdate", 0);
    }
}
