/*
 * Starts, stops and reports a user-requested full backup. start stores a request value in
 * Settings, cancels the periodic sync work, then runs FullBackupJob as a persisted user-initiated
 * JobScheduler job on API 34 and above, or enqueues unique FullBackupWorker work on older
 * versions. Both paths carry the request value so the runner can check that it still matches
 * Settings. stop, and a failed start, clear the request through finishFull.
 */
package app.branevo.backup;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class FullBackup {
  static final String WORK = "photo-harbour-full";
  /**
   * Used both as the job id and as the notification id; it lies outside the 10000–20000 range
   * HarbourApplication gives WorkManager.
   */
  static final int JOB = 7402;

  static boolean start(Context context) {
    Settings settings = new Settings(context);
    if (!Scheduler.ready(context, settings)) return false;
    long request = settings.requestFull();
    // Cancels the periodic sync so it does not run alongside the full transfer.
    WorkManager.getInstance(context).cancelUniqueWork(Scheduler.SYNC);
    try {
      if (Build.VERSION.SDK_INT >= 34) {
        NetworkRequest.Builder network = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (settings.wifiOnly()) network.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("request", request);
        // The bytes still queued become the upload estimate; zero or less is reported as unknown
        // (-1).
        long bytes; try (PhotoQueue queue = new PhotoQueue(context)) { bytes = queue.remainingBytes(); }
        JobInfo info = new JobInfo.Builder(JOB, new ComponentName(context, FullBackupJob.class))
            .setUserInitiated(true).setRequiredNetwork(network.build()).setPersisted(true).setExtras(extras)
            .setEstimatedNetworkBytes(-1, bytes <= 0 ? -1 : bytes).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        // A scheduling failure is thrown so that the shared catch below rolls the request back.
        if (context.getSystemService(JobScheduler.class).schedule(info) != JobScheduler.RESULT_SUCCESS)
          throw new IllegalStateException("Job not scheduled");
      } else {
        Data input = new Data.Builder().putLong("request", request).build();
        // REPLACE swaps out any full-backup work already queued under the same name.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, new OneTimeWorkRequest.Builder(FullBackupWorker.class)
            .setInputData(input).setConstraints(Scheduler.constraints(settings)).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build());
      }
      return true;
    } catch (RuntimeException notQueued) {
      settings.finishFull(request);
      settings.state("Files queued. Tap Back up now to start a longer transfer.");
      return false;
    }
  }

  static void stop(Context context) {
    Settings settings = new Settings(context);
    // Clearing the request first makes onStopJob in FullBackupJob see a mismatch, so the job is
    // not rescheduled.
    settings.finishFull(settings.fullRequest());
    context.getSystemService(JobScheduler.class).cancel(JOB);
    WorkManager.getInstance(context).cancelUniqueWork(WORK);
    // Removes the progress notification posted under the same JOB id.
    context.getSystemService(NotificationManager.class).cancel(JOB);
  }

  static boolean active(Context context) {
    Settings settings = new Settings(context);
    if (settings.fullRequest() == 0L) return false;
    // Below API 34 only the stored request decides; on 34 and above the job must also still be
    // pending.
    return Build.VERSION.SDK_INT < 34 || context.getSystemService(JobScheduler.class).getPendingJob(JOB) != null;
  }
}
