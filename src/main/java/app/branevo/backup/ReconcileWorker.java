/*
 * WorkManager worker that re-applies Scheduler.configure with the application context and always
 * reports success.
 */
package app.branevo.backup;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class ReconcileWorker extends Worker {
    public ReconcileWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Scheduler.configure(getApplicationContext());
        return Result.success();
    }
}
