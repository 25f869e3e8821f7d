/*
 * Keeps background backup scheduled while it can run: the unique sync work (BackupWorker), the
 * media trigger job 7401 (MediaChangedJob) and the periodic ReconcileWorker. When backup can't
 * run, the sync work and the trigger are cancelled.
 */
package app.branevo.backup;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.provider.MediaStore;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class Scheduler {
    static final String SYNC = "photo-harbour-sync";
    static final int WATCH = 7401;

    static void configure(Context context) {
        Settings settings = new Settings(context);
        WorkManager work = WorkManager.getInstance(context);
        if (!ready(context, settings)) {
            work.cancelUniqueWork(SYNC);
            context.getSystemService(JobScheduler.class).cancel(WATCH);
            return;
        }
        watch(context);
        work.enqueueUniquePeriodicWork("photo-harbour-reconcile", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(ReconcileWorker.class, 6, TimeUnit.HOURS).build());
        // A running full backup cancelled the sync so that both don't run together.
        if (!FullBackup.active(context)) work.enqueueUniqueWork(SYNC, ExistingWorkPolicy.KEEP, work(settings));
    }

    static boolean ready(Context context, Settings settings) {
        return settings.paired() && settings.enabled() && !settings.updateRequired()
                && PhotoQueue.hasEnabledFolders(context);
    }

    static OneTimeWorkRequest work(Settings settings) {
        return new OneTimeWorkRequest.Builder(BackupWorker.class)
                .setConstraints(constraints(settings))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
    }

    static Constraints constraints(Settings settings) {
        return new Constraints.Builder().setRequiredNetworkType(
                settings.wifiOnly() ? NetworkType.UNMETERED : NetworkType.CONNECTED).build();
    }

    /** Queues another pass behind the current one. */
    static void continueQueue(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(SYNC, ExistingWorkPolicy.APPEND_OR_REPLACE,
                work(new Settings(context)));
    }

    /** Schedules the one-shot media trigger unless it is already waiting. */
    static void watch(Context context) {
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (jobs.getPendingJob(WATCH) != null) return;
        jobs.schedule(new JobInfo.Builder(WATCH, new ComponentName(context, MediaChangedJob.class))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .build());
    }

    /** A folder was turned on or off, or its dates changed: reschedule and look again now. */
    static void foldersChanged(Context context) {
        configure(context);
        if (ready(context, new Settings(context)) && !FullBackup.active(context)) continueQueue(context);
    }
}
