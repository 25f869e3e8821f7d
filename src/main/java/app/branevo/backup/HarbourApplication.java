/*
 * Gives WorkManager a configuration that keeps its JobScheduler ids within 10000–20000, away from
 * FullBackup.JOB (7402).
 */
package app.branevo.backup;

import android.app.Application;

import androidx.work.Configuration;

public final class HarbourApplication extends Application implements Configuration.Provider {
  @Override public Configuration getWorkManagerConfiguration() {
    return new Configuration.Builder().setJobSchedulerJobIdRange(10_000, 20_000).build();
  }
}
