/* The Pause action of the long backup's notification: stops the full backup. */
package app.branevo.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StopFullBackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FullBackup.stop(context);
        BackupRun.stopped(context, "Backup paused");
    }
}
