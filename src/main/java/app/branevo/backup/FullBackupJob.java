/*
 * Runs a full backup as a JobService on API 34 and above. onStartJob checks the request in the
 * extras against Settings, shows a progress notification refreshed every 2 seconds on the main
 * thread, and runs BackupRun on a background thread. The result is handled back on the main
 * thread. The active field marks the current run; onStopJob and onDestroy cancel it.
 */
package app.branevo.backup;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

/** Network-aware, resumable long backup transfers on Android 14+. */
public final class FullBackupJob extends JobService {
  final Handler main = new Handler(Looper.getMainLooper());
  TransferControl active;
  @Override public boolean onStartJob(JobParameters params) {
    long request = params.getExtras().getLong("request");
    Settings settings = new Settings(this);
    // Returning false tells the system there is no work, for a request that is stale, cleared or
    // disabled.
    if (request == 0 || settings.fullRequest() != request || !settings.enabled()) return false;
    TransferControl control = new TransferControl();
    active = control;
    setNotification(params, FullBackup.JOB, BackupNotifications.progress(this),
        JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
    // The refresh stops once this control is no longer the active one or has been stopped.
    Runnable refresh = new Runnable() { @Override public void run() {
      if (active == control && !control.stopped()) {
        setNotification(params, FullBackup.JOB, BackupNotifications.progress(FullBackupJob.this),
            JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
        main.postDelayed(this, 2000);
      }
    }};
    main.postDelayed(refresh, 2000);
    new Thread(() -> {
      BackupRun.Outcome outcome = BackupRun.run(getApplicationContext(), control, request, () -> {});
      main.post(() -> {
        main.removeCallbacks(refresh);
        // If onStopJob has already run, the system has ended the job, so jobFinished is skipped.
        if (active != control || control.stopped()) return;
        active = null;
        // RETRY and CONTINUE ask the system to reschedule with backoff; any other outcome clears
        // the request.
        boolean reschedule = outcome == BackupRun.Outcome.RETRY || outcome == BackupRun.Outcome.CONTINUE;
        if (!reschedule) settings.finishFull(request);
        jobFinished(params, reschedule);
        Scheduler.configure(this);
      });
    }, "full-backup").start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    if (active != null) { active.cancel(); active = null; }
    BackupRun.stopped(this, "Backup: " + BackgroundStatus.stopReason(params.getStopReason()));
    Settings settings = new Settings(this);
    // The job is rescheduled only while backup is enabled and the same request is still stored.
    return settings.enabled() && settings.fullRequest() == params.getExtras().getLong("request");
  }

  @Override public void onDestroy() {
    if (active != null) active.cancel();
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
