/*
 * One backup pass shared by BackupWorker, FullBackupJob and FullBackupWorker: it checks that the
 * phone may back up now, scans the media library into PhotoQueue, then uploads queued photos one at
 * a time through UploadEngine until the queue is empty or the TransferControl stops it. The
 * outcome tells the caller what comes next: DONE (nothing to do until something changes),
 * CONTINUE (stopped with work left) or RETRY (work left that failed for now). Holding the
 * UploadEngine class lock keeps two passes, or a pass and pairing, from overlapping.
 */
package app.branevo.backup;

import android.content.Context;
import android.os.OperationCanceledException;

import java.io.IOException;

final class BackupRun {
    enum Outcome { DONE, CONTINUE, RETRY }

    /** request is the full-backup request being served, or 0 for an automatic pass. */
    static Outcome run(Context context, TransferControl control, long request, Runnable progress) {
        synchronized (UploadEngine.class) {
            Settings settings = new Settings(context);
            if (request != 0 && settings.fullRequest() != request) return Outcome.DONE;
            if (!settings.paired() || !settings.enabled() || settings.updateRequired()) return Outcome.DONE;
            String waiting = BackupStatus.waiting(context, settings);
            if (!waiting.isEmpty()) {
                settings.state(waiting);
                // Missing access needs the user; a missing network comes back by itself.
                if (PhotoQueue.anyAccess(context) && OriginalFiles.allowed(context)) return Outcome.RETRY;
                BackupNotifications.attention(context, waiting);
                return Outcome.DONE;
            }
            settings.prefs.edit().putBoolean("running", true).apply();
            try (PhotoQueue queue = new PhotoQueue(context)) {
                if (request != 0) queue.retrySkipped();
                settings.state("Looking for new photos…");
                new MediaScanner(context, queue, settings, control).scan(false);
                UploadEngine engine = new UploadEngine(context, settings, queue, control);
                for (PhotoQueue.Photo photo; (photo = queue.nextForRun(request != 0)) != null; ) {
                    control.check();
                    if (!engine.destination.equals(settings.destination())) return Outcome.CONTINUE;
                    try {
                        engine.upload(photo, control::stopped);
                    } catch (Api.ApiError e) {
                        if (control.stopped()) return Outcome.CONTINUE;
                        switch (e.status) {
                            case 401:
                                return attention(context, settings, e.getMessage());
                            case 426:
                                settings.prefs.edit().putInt("update_required", BuildConfig.VERSION_CODE).apply();
                                return attention(context, settings, e.getMessage());
                            case 413:
                                queue.failed(photo, e.getMessage(), true);
                                break;
                            case 422:
                                // The bytes changed: forget the hash and the upload and read it again.
                                queue.progress(photo, null, null, 0);
                                queue.failed(photo, e.getMessage(), false);
                                break;
                            case 409:
                                queue.failed(photo, e.getMessage(), false, 1);
                                break;
                            default:
                                queue.failed(photo, e.getMessage(), false, e.retrySeconds);
                                settings.state(e.getMessage());
                                return Outcome.RETRY;
                        }
                    } catch (OriginalFiles.AccessRequired e) {
                        return attention(context, settings, e.getMessage());
                    } catch (OriginalFiles.Unavailable e) {
                        queue.failed(photo, e.getMessage(), true);
                    } catch (IOException e) {
                        if (control.stopped()) return Outcome.CONTINUE;
                        queue.failed(photo, e.getMessage() == null ? "Backup failed. Will retry." : e.getMessage(), false);
                        settings.state("Backup paused: " + e.getMessage());
                        return Outcome.RETRY;
                    }
                    progress.run();
                    if (control.stopped()) return Outcome.CONTINUE;
                }
                long[] stats = queue.stats(0);
                settings.state(stats[1] > 0 ? stats[1] + " files waiting to retry" : "Backup is up to date");
                return stats[1] > 0 ? Outcome.RETRY : Outcome.DONE;
            } catch (OperationCanceledException e) {
                return Outcome.CONTINUE;
            } catch (OriginalFiles.AccessRequired | SecurityException e) {
                return attention(context, settings, e.getMessage());
            } catch (Exception e) {
                if (control.stopped()) return Outcome.CONTINUE;
                settings.state("Backup paused: " + e.getMessage());
                return Outcome.RETRY;
            } finally {
                settings.prefs.edit().putBoolean("running", false).apply();
            }
        }
    }

    static Outcome attention(Context context, Settings settings, String message) {
        settings.state(message);
        BackupNotifications.attention(context, message);
        return Outcome.DONE;
    }

    /** Records why a run stopped early, for BackgroundStatus. */
    static void stopped(Context context, String reason) {
        new Settings(context).prefs.edit().putString("last_stop", reason).apply();
    }
}
