/*
 * Runs a full backup as a WorkManager foreground data-sync worker below API 34. It first drops
 * stale requests, and treats a user-requested process exit recorded at or after the request value
 * as the user stopping the backup. It then promotes itself to the foreground, runs BackupRun, and
 * refreshes the notification at most every 2 seconds.
 */
package app.branevo.backup;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

/** Foreground-service fallback for resumable long backups below Android 14. */
public final class FullBackupWorker extends Worker {
  /**
   * control is volatile because onStopped reads it from another thread; notified holds the
   * elapsed-realtime of the last notification update.
   */
  volatile TransferControl control; long notified;
  public FullBackupWorker(Context context, WorkerParameters parameters) { super(context, parameters); }
  ForegroundInfo notification() {
    return new ForegroundInfo(FullBackup.JOB, BackupNotifications.progress(getApplicationContext()),
        Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
  }
  @Override public Result doWork() {
    Context context = getApplicationContext(); Settings settings = new Settings(context);
    long request = getInputData().getLong("request", 0);
    if (request == 0 || request != settings.fullRequest()) return Result.success();
    if (Build.VERSION.SDK_INT >= 30) {
      // Only the most recent exit record is read.
      List<ApplicationExitInfo> exits = context.getSystemService(ActivityManager.class)
          .getHistoricalProcessExitReasons(null, 0, 1);
      if (!exits.isEmpty() && exits.get(0).getReason() == ApplicationExitInfo.REASON_USER_REQUESTED
          && exits.get(0).getTimestamp() >= request) {
        settings.finishFull(request);
        BackupRun.stopped(context, "Backup stopped by user");
        return Result.success();
      }
    }
    // The control ends when WorkManager marks this worker stopped.
    control = new TransferControl(this::isStopped, Long.MAX_VALUE);
    // get() blocks until the foreground service starts. If that fails, the work is retried instead
    // of running in the background.
    try { setForegroundAsync(notification()).get(); }
    catch (Exception notStarted) {
      BackupRun.stopped(context, "Backup could not start. Open the app and try again.");
      return Result.retry();
    }
    BackupRun.Outcome outcome = BackupRun.run(context, control, request, () -> {
      long now = SystemClock.elapsedRealtime();
      // Throttles notification updates to one every 2 seconds.
      if (now - notified > 2000) { notified = now; setForegroundAsync(notification()); }
    });
    boolean reschedule = outcome == BackupRun.Outcome.RETRY || outcome == BackupRun.Outcome.CONTINUE;
    // RETRY and CONTINUE return retry() so that WorkManager applies the 30-second exponential
    // backoff; other outcomes clear the request.
    if (!reschedule) settings.finishFull(request);
    // As in FullBackupJob, this restores the periodic sync that start cancelled.
    Scheduler.configure(context);
    return reschedule ? Result.retry() : Result.success();
  }
  @Override public void onStopped() {
    TransferControl control = this.control;
    if (control != null) control.cancel();
    BackupRun.stopped(getApplicationContext(), "Backup: " + BackgroundStatus.stopReason(
        Build.VERSION.SDK_INT >= 31 ? getStopReason() : -1));
  }
}
