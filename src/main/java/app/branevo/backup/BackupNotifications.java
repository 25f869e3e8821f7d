/*
 * Creates the two notification channels and builds the app's notifications. The ongoing progress
 * notification shows the queued count and the byte progress kept in preferences, with a Pause
 * action. The attention notification is suppressed when the same message was shown within the last
 * day. Tapping either one opens MainActivity.
 */
package app.branevo.backup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

final class BackupNotifications {
    static final int PROGRESS = 7402;
    static final int ATTENTION = 7403;
    /**
     * Called before every notification is built. Creating a channel whose id already exists does
     * not add a duplicate.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "backup",
                "Backup progress",
                NotificationManager.IMPORTANCE_LOW
        ));
        manager.createNotificationChannel(new NotificationChannel(
                "attention",
                "Backup needs attention",
                NotificationManager.IMPORTANCE_DEFAULT
        ));
    }
    static PendingIntent open(Context context) {
        return PendingIntent.getActivity(
                context,
                0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
    static android.app.Notification progress(Context context) {
        channels(context);
        Settings settings = new Settings(context);
        // Byte totals for the current file come from preferences rather than the queue.
        long total = settings.prefs.getLong("current_size", 0);
        long done = settings.prefs.getLong("current_done", 0);
        long queued;
        try (PhotoQueue queue = new PhotoQueue(context)) {
            queued = queue.stats(0)[1];
        }
        // The Pause action sends a broadcast to StopFullBackupReceiver. With request code 0 and
        // FLAG_UPDATE_CURRENT, the same PendingIntent is reused on each rebuild.
        PendingIntent stop = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, StopFullBackupReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new android.app.Notification.Builder(context, "backup")
                .setSmallIcon(R.drawable.ic_backup)
                .setContentTitle("tidewell backup")
                .setContentText(queued + " files queued"
                        + (total > 0 ? " · " + Formatter.formatShortFileSize(context, done)
                        + " / " + Formatter.formatShortFileSize(context, total) : ""))
                .setContentIntent(open(context))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(1000, total > 0 ? (int) Math.min(1000, done * 1000 / total) : 0, total == 0)
                .addAction(new android.app.Notification.Action.Builder(
                        null,
                        "Pause",
                        stop
                ).build())
                .build();
    }
    static void attention(Context context, String message) {
        Settings settings = new Settings(context);
        // The same message is skipped for 86,400,000 ms (one day) after it was posted, while a
        // different message posts at once. For example, repeating the last text 10 hours later
        // does nothing.
        if (message.equals(settings.prefs.getString("notified_attention", ""))
                && System.currentTimeMillis()
                - settings.prefs.getLong("attention_time", 0) < 86_400_000L) return;
        channels(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // When notifications are disabled, nothing is recorded, so the message still posts once
        // they are enabled.
        if (!manager.areNotificationsEnabled()) return;
        try {
            manager.notify(
                    ATTENTION,
                    new android.app.Notification.Builder(context, "attention")
                            .setSmallIcon(R.drawable.ic_backup)
                            .setContentTitle("tidewell backup")
                            .setContentText(message)
                            .setContentIntent(open(context))
                            .setAutoCancel(true)
                            .build()
            );
            // The message and time are saved only after notify succeeds. A SecurityException skips
            // saving them.
            settings.prefs.edit().putString("notified_attention", message)
                    .putLong("attention_time", System.currentTimeMillis())
                    .apply();
        } catch (SecurityException ignored) {
        }
    }
}
