/*
 * Builds a multi-line text report of what affects background backup. It covers media and
 * original-file access, battery mode, notifications, whether a pending job with the watcher's id
 * exists, and the last scan, backup and interruption times read from preferences. stopReason turns
 * a numeric stop code into a short label.
 */
package app.branevo.backup;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;

final class BackgroundStatus {
    static String describe(Context context) {
        Settings settings = new Settings(context);
        ActivityManager activity = context.getSystemService(ActivityManager.class);
        boolean ignoring = context.getSystemService(
                android.os.PowerManager.class
        ).isIgnoringBatteryOptimizations(context.getPackageName());
        // isBackgroundRestricted needs API 28, so older devices count as not restricted.
        // Restricted is checked before the exemption from battery optimization, so it wins when
        // both hold.
        boolean restricted = Build.VERSION.SDK_INT >= 28
                && activity.isBackgroundRestricted();
        boolean scheduled = context.getSystemService(JobScheduler.class)
                .getPendingJob(Scheduler.WATCH) != null;
        return "Media: " + PhotoQueue.accessLabel(context) + "\n"
                + "Original files: " + (OriginalFiles.allowed(context) ? "Allowed" : "Access needed") + "\n"
                + "Battery: " + (restricted ? "Restricted" : ignoring ? "Unrestricted" : "Optimized") + "\n"
                + "Notifications: " + (context.getSystemService(NotificationManager.class).areNotificationsEnabled() ? "On" : "Off") + "\n"
                + "Media watcher: " + (scheduled ? "Scheduled" : "Not scheduled") + "\n"
                + "Last scan: " + age(settings.prefs.getLong("last_scan", 0)) + "\n"
                + "Last backup: " + age(settings.prefs.getLong("last_backup", 0))
                + (settings.prefs.contains("last_stop")
                ? "\nLast interruption: " + settings.prefs.getString("last_stop", "") : "");
    }
    /**
     * A stored time of 0 means the event never happened. Any other time is shown as a relative
     * span at minute granularity.
     */
    static String age(long time) {
        return time == 0 ? "Not yet" : DateUtils
                .getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                .toString();
    }
    static String stopReason(int reason) {
        // Codes are matched only on API 31 and later. Older versions, and codes not listed here
        // (including the -1 that BackupWorker passes there), get the generic text with the raw
        // number.
        if (Build.VERSION.SDK_INT >= 31) switch (reason) {
            case 1: return "Settings changed or paused";
            case 3: return "Android’s time limit reached";
            case 4: return "Delayed by device state";
            case 7: return "Waiting for the required network";
            case 9: return "Low device storage";
            case 10: return "Waiting for Android’s background allowance";
            case 11: return "Background use restricted";
            case 13: return "Stopped by user";
            default: break;
        }
        return "Interrupted by Android (" + reason + ")";
    }
}
