/*
 * Runs when the media trigger fires: it records the trigger time, then on a worker thread enqueues
 * the unique sync work if Scheduler.ready allows, waiting at most 20 seconds for the enqueue. The
 * outcome is posted to the main thread, which finishes the job and, on success, cancels job 7401
 * and calls Scheduler.watch. The active field ties each callback to its own execution, so an
 * execution already stopped is not finished a second time.
 */
package app.branevo.backup;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Hands new-media triggers over to the sync worker. */
public final class MediaChangedJob extends JobService {

    volatile JobParameters active;
    final Handler main = new Handler(Looper.getMainLooper());

    @Override public boolean onStartJob(JobParameters params) {
        active = params;
        new Settings(this).prefs.edit()
                .putLong("last_media_trigger", System.currentTimeMillis())
                .apply();
        new Thread(() -> {
            boolean enqueued;
            try {
                Settings settings = new Settings(this);
                if (Scheduler.ready(this, settings)) {
                    // APPEND_OR_REPLACE queues behind unfinished sync work. A failure or the
                    // 20-second timeout lands in the catch, which reports a stopped run.
                    WorkManager.getInstance(this).enqueueUniqueWork(
                            Scheduler.SYNC, ExistingWorkPolicy.APPEND_OR_REPLACE,
                            Scheduler.work(settings)).getResult()
                            .get(20, TimeUnit.SECONDS);
                }
                // When the scheduler isn't ready nothing is enqueued, yet the handoff still counts
                // as a success.
                enqueued = true;
            } catch (Exception e) {
                BackupRun.stopped(this, "New-photo handoff interrupted; retry queued.");
                enqueued = false;
            }
            boolean success = enqueued;
            main.post(() -> {
                // Ignore callbacks from an execution JobScheduler already stopped.
                if (active != params) return;
                active = null;
                // Asks for a reschedule only when the handoff failed.
                jobFinished(params, !success);
                if (success) {
                    getSystemService(JobScheduler.class).cancel(Scheduler.WATCH);
                    Scheduler.watch(this);
                }
            });
        }, "media-handoff").start();
        // The job keeps running on the background thread.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Clearing active makes the posted callback of this execution return early instead of
        // finishing it.
        if (active != params) return false;
        active = null;
        BackupRun.stopped(this, "Photo watcher: " + BackgroundStatus.stopReason(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? params.getStopReason()
                        : -1));
        // Ask JobScheduler to reschedule this job.
        return true;
    }

    @Override public void onDestroy() {
        active = null;
        // Drops any pending posted callback so it can't run after the service is gone.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
