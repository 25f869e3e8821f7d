/*
 * Runs one automatic backup pass through BackupRun under a TransferControl. Its stop test is
 * isStopped and its deadline is 240 s after start. If the run yields with work left and the worker
 * was not stopped, a note is recorded and Scheduler is asked to continue. RETRY maps to
 * Result.retry and every other outcome to success.
 */
package app.branevo.backup;

import android.content.Context;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class BackupWorker extends Worker {
    /**
     * Written in doWork and read in onStopped, which WorkManager may call from another thread.
     */
    volatile TransferControl control;
    public BackupWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }
    @Override
    public Result doWork() {
        control = new TransferControl(
                this::isStopped,
                android.os.SystemClock.elapsedRealtime() + 240_000
        );
        BackupRun.Outcome outcome = BackupRun.run(
                getApplicationContext(),
                control,
                0,
                () -> {
                }
        );
        if (outcome == BackupRun.Outcome.CONTINUE && !isStopped()) {
            BackupRun.stopped(
                    getApplicationContext(),
                    "Automatic run yielded; remaining photos are queued."
            );
            Scheduler.continueQueue(getApplicationContext());
        }
        return outcome == BackupRun.Outcome.RETRY ? Result.retry() : Result.success();
    }
    @Override
    public void onStopped() {
        // control is still null if the stop arrives before doWork has created it. Below API 31, -1
        // is passed, which produces the generic interruption label.
        if (control != null) control.cancel();
        BackupRun.stopped(
                getApplicationContext(),
                "Automatic backup: " + BackgroundStatus.stopReason(
                        Build.VERSION.SDK_INT >= 31 ? getStopReason() : -1
                )
        );
    }
}
