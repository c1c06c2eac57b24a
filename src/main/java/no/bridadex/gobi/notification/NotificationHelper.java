/*
 * Builds the app's notifications, posts and cancels them, and starts the token registration
 * service. Each build method first registers its channel on Android O and later. It then creates a
 * NotificationCompat.Builder with the same channel id and applies the shared icon, colour, lights
 * and text. It returns the Notification without posting it. Callers post it through
 * showNotification with a tag and id, which they reuse to cancel it. The pending and new-content
 * builders take ready-made story labels and return null when given none.
 */
package no.bridadex.gobi.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import no.bridadex.gobi.R;
import no.bridadex.gobi.notification.fcm.RegisterTokenService;
import timber.log.Timber;

public class NotificationHelper {

    /**
     * Builds the red upload-failed notification on channel "upload-failed". Colour, lights and
     * vibration are set both on the channel and on the builder: on Android O and later the
     * channel's settings apply, and on older versions the builder's.
     */
    public static Notification buildUploadFailedNotification(Context context, PendingIntent pendingIntent) {
        final int mainNotificationColor = context.getResources().getColor(R.color.gobicore_mags_red);

        // A vibration pattern starts with a delay, then alternates on and off times: here no
        // delay, then three 200 ms pulses with 200 ms pauses between them.
        final long[] vibrationPattern = new long[] {
                0, 200, 200, 200, 200, 200
        };

        // On Android >= 8.0 (O), need a notification channel for notifications to be shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // If the service is unavailable, the channel is skipped but the notification is still
            // built.
            if (notificationManager != null) {
                NotificationChannel channel =
                        new NotificationChannel(
                                "upload-failed",
                                "Upload failed",
                                NotificationManager.IMPORTANCE_DEFAULT
                        );
                channel.setDescription("An upload failed. Open the app and retry from the profile page");
                channel.setLightColor(mainNotificationColor);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrationPattern);
                // Creating a channel whose id already exists does not reset settings the user
                // changed, so this can run on every build.
                notificationManager.createNotificationChannel(channel);
            }
        }

        final String title = context.getString(R.string.notification_title_upload_failed);
        final String ticker = context.getString(R.string.notification_ticker_upload_failed);
        CharSequence text = context.getText(R.string.notification_content_upload_failed);

        // This id must equal the channel id created above, or on Android O and later the
        // notification has no channel to appear in.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "upload-failed");
        applyBaseStyle(builder);

        builder.setLights(
                mainNotificationColor,
                900 /* Frequency on in ms */,
                1000 /* Frequency off in ms */);
        builder.setColor(mainNotificationColor);

        // Vibration pattern
        builder.setVibrate(vibrationPattern);
        builder.setCategory("err"); // Error category

        // Notification body
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        // The same text serves as the collapsed line and as the expanded BigTextStyle body; the
        // ticker is a separate string.
        builder.setContentTitle((CharSequence) title).setContentText(text).setTicker(ticker);

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // Not ongoing, so the user can swipe it away; local only, so it is not bridged to other
        // devices; auto-cancel removes it once tapped.
        builder.setOngoing(false);
        builder.setLocalOnly(true);
        builder.setAutoCancel(true);
        return builder.build();
    }

    /**
     * Builds the approval notification on channel "pending-images". Each entry of stories is shown
     * verbatim, so any counts must already be in the labels; storyName is used only as the ticker.
     * An empty array logs an error and returns null, which callers must check before posting.
     */
    public static Notification buildPendingNotification(Context context, String[] stories, String storyName, PendingIntent pendingIntent, PendingIntent deleteIntent) {
        if (stories.length == 0) {
            Timber.e("No stories supplied!");
            return null;
        }

        final int mainNotificationColor = context.getResources().getColor(R.color.gobicore_mags_red);

        // On Android >= 8.0 (O), need a notification channel for notifications to be shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // High importance lets this channel show heads-up notifications; vibration is off
                // for it.
                NotificationChannel channel =
                        new NotificationChannel(
                                "pending-images",
                                "Approve content",
                                NotificationManager.IMPORTANCE_HIGH
                        );
                channel.setDescription("Content needs approval before it is added to your story");
                channel.setLightColor(mainNotificationColor);
                channel.enableLights(true);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        final String title = context.getString(R.string.notification_pending_title);
        final String bodyFormat;

        // With two or more stories, the plural string gets every story but the last joined by
        // commas, and the last one separately. For ["A", "B (2)", "C"] the loop runs once and
        // appends "A, ", then "B (2)" is appended, giving "A, B (2)" and "C". With two stories the
        // loop does not run.
        if (stories.length > 1) {
            // Enumerate the stories:
            StringBuilder enumeratedStoryNames = new StringBuilder();
            for (int i = 0; i < stories.length - 2; i++) {
                enumeratedStoryNames.append(stories[i]).append(", ");
            }
            enumeratedStoryNames.append(stories[stories.length - 2]);

            bodyFormat = context.getString(R.string.notification_pending_plural_body, enumeratedStoryNames.toString(), stories[stories.length - 1]);
        } else {
            bodyFormat = context.getString(R.string.notification_pending_body, stories[0] /* Only one story */);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pending-images");

        builder.setLights(
                mainNotificationColor,
                900 /* Frequency on in ms */,
                1000 /* Frequency off in ms */);
        builder.setColor(mainNotificationColor);

        applyBaseStyle(builder);
        builder.setContentTitle((CharSequence) title).setContentText((CharSequence) bodyFormat).setTicker(storyName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory("social");
        }

        // Auto-cancel is tied to having a content intent; without one, a tap neither opens
        // anything nor removes the notification.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
        }

        // The delete intent fires when the user dismisses the notification;
        // PendingNotificationManager uses it to forget the listed stories.
        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bodyFormat));
        return builder.build();
    }

    /**
     * Same shape as buildPendingNotification, but blue, on channel "new-content" with default
     * importance, and with the story-updated strings. It also returns null for an empty array.
     */
    public static Notification buildNewContentNotification(Context context, String[] stories, String storyName, PendingIntent pendingUploadIntent, PendingIntent deleteIntent) {
        if (stories.length == 0) {
            Timber.e("No stories supplied!");
            return null;
        }

        final int mainNotificationColor = context.getResources().getColor(R.color.gobicore_mags_blue);

        // On Android >= 8.0 (O), need a notification channel for notifications to be shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel =
                        new NotificationChannel(
                                "new-content",
                                "New posts",
                                NotificationManager.IMPORTANCE_DEFAULT
                        );
                channel.setDescription("Stories have new posts");
                channel.setLightColor(mainNotificationColor);
                channel.enableLights(true);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        final String title = context.getString(R.string.notification_storyUpdated_title);
        final String bodyFormat;

        // Same enumeration as above: for ["A", "B"] the loop is skipped, and the plural string
        // gets "A" and "B".
        if (stories.length > 1) {
            // Enumerate the stories:
            StringBuilder enumeratedStoryNames = new StringBuilder();
            for (int i = 0; i < stories.length - 2; i++) {
                enumeratedStoryNames.append(stories[i]).append(", ");
            }
            enumeratedStoryNames.append(stories[stories.length - 2]);

            bodyFormat = context.getString(R.string.notification_storyUpdated_plural_body, enumeratedStoryNames.toString(), stories[stories.length - 1]);
        } else {
            bodyFormat = context.getString(R.string.notification_storyUpdated_body, stories[0] /* Only one story */);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "new-content");

        builder.setLights(
                mainNotificationColor,
                900 /* Frequency on in ms */,
                1000 /* Frequency off in ms */);
        builder.setColor(mainNotificationColor);

        applyBaseStyle(builder);
        builder.setContentTitle((CharSequence) title).setContentText((CharSequence) bodyFormat).setTicker(storyName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory("social");
        }

        // Auto-cancel is set only when a tap leads somewhere.
        if (pendingUploadIntent != null) {
            builder.setContentIntent(pendingUploadIntent);
            builder.setAutoCancel(true);
        }

        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bodyFormat));
        return builder.build();
    }

    /**
     * Builds a notification from a caller-given title and body on channel "general". Unlike the
     * story builders, it takes raw text, always auto-cancels and uses the title as the ticker.
     */
    public static Notification buildGeneralNotification(Context context, String title, String body, boolean withVibration, PendingIntent pendingIntent, PendingIntent deleteIntent) {
        final int mainNotificationColor = context.getResources().getColor(R.color.gobicore_mags_blue);

        // On Android >= 8.0 (O), need a notification channel for notifications to be shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel =
                        new NotificationChannel(
                                "general",
                                "General",
                                NotificationManager.IMPORTANCE_DEFAULT
                        );
                channel.setDescription("General notifications from Flickstory");
                channel.setLightColor(mainNotificationColor);
                channel.enableLights(true);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");

        if(pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        if(deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        applyBaseStyle(builder);

        builder.setContentTitle((CharSequence) title).setContentText((CharSequence) body).setTicker(title).setAutoCancel(true);

        builder.setLights(
                mainNotificationColor,
                900 /* Frequency on in ms */,
                1000 /* Frequency off in ms */
        );
        builder.setColor(mainNotificationColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory("social");
        }

        if (withVibration) {
            // A single 400 ms pulse with no delay, set only when the caller asks for vibration.
            builder.setVibrate(new long[] { 0 /* Delay */, 400 /* Vibrate duration */ });
        }

        // Shows the post time next to the notification.
        builder.setShowWhen(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        return builder.build();
    }

    /**
     * Every builder calls this, so all notifications share one small icon.
     */
    private static void applyBaseStyle(NotificationCompat.Builder builder) {
        builder.setSmallIcon(R.drawable.notification_transparentg_new);
    }

    /**
     * groupId is the notification tag, and tag plus id identify a notification. Posting again with
     * the same pair replaces the shown one rather than adding a second; the story managers rely on
     * this to update their summary in place.
     */
    public static void showNotification(Context context, Notification notification, String groupId, int notificationId) {
        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
        notificationMgr.notify(groupId, notificationId, notification);
    }

    /**
     * Needs the same tag and id used when posting, otherwise nothing is cancelled.
     */
    public static void cancelNotification(Context context, String groupId, int notificationId) {
        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
        notificationMgr.cancel(groupId, notificationId);
    }

    /**
     * Starts RegisterTokenService with the "register" action.
     */
    public static void startTokenRegistration(Context context) {
        Intent registerIntent = new Intent(context, RegisterTokenService.class);
        registerIntent.setAction("no.bridadex.gobi.register");
        context.startService(registerIntent);
    }

    /**
     * Differs from startTokenRegistration only in its "registerIfMissing" action string.
     */
    public static void startTokenRegistrationIfMissing(Context context) {
        Intent registerIntent = new Intent(context, RegisterTokenService.class);
        registerIntent.setAction("no.bridadex.gobi.registerIfMissing");
        context.startService(registerIntent);
    }

}
