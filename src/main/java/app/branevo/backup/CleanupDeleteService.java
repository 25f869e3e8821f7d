/*
 * Runs a confirmed deletion of phone media copies as a foreground service, with one active run per
 * process. Static methods called from the app persist a run in CleanupStore, start the service
 * with a "begin" intent, forward stop requests and hand over Android write grants as ClipData in a
 * "grant" intent. Inside the service, a single-thread executor pumps batches of up to 20 granted
 * files through CleanupEngine and reschedules itself until nothing is pending or no granted files
 * remain. A second executor validates incoming grants. Static activeId, promptOwner and
 * grantInFlight are shared between the app side and the service, while stop, failure, completion
 * and timeout all end in finish.
 */
package app.branevo.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CleanupDeleteService extends Service {
    /**
     * Used both as the notification id and as the request code of the notification's
     * PendingIntents.
     */
    static final int NOTIFICATION = 7411;
    /**
     * A fresh value each time the class loads. owned() rejects stored runs tagged with any other
     * session, so a run left over from an earlier process is never resumed here.
     */
    static final String SESSION = java.util.UUID.randomUUID().toString();
    /**
     * Volatile so that active() can read it without taking the class lock that begin and onDestroy
     * use when changing it.
     */
    private static volatile String activeId;
    private static String promptOwner;
    private static String grantInFlight;

    static boolean active(String id) { return id != null && id.equals(activeId); }

    /**
     * Succeeds when no grant is in flight and the prompt is free or already held by the same id.
     * For example, with owner "a" a claim by "a" returns true and a claim by "b" returns false.
     */
    static synchronized boolean claimPrompt(String id) {
        if (grantInFlight == null && (promptOwner == null || promptOwner.equals(id))) {
            promptOwner = id;
            return true;
        }
        return false;
    }

    static synchronized void releasePrompt(String id) {
        if (Objects.equals(promptOwner, id)) promptOwner = null;
    }

    /**
     * Checks, persists and then marks the run active before starting the service, because
     * onStartCommand ignores any intent whose run is not active(). If the service cannot start,
     * the run is recorded as stopped and the exception is rethrown.
     */
    static synchronized String begin(Context c, String destination, List<String> ids,
                                     List<CleanupMedia.Item> reviewed, String policy,
                                     int replicaCount, Class<? extends CleanupDeleteService> service) throws Exception {
        if (activeId != null) throw new IllegalStateException("A cleanup is already active. Reopen it or stop it first.");
        if (!destination.equals(new Settings(c).destination())) throw new IllegalStateException("Account changed. Review your files again.");
        if (reviewed.isEmpty()) throw new IllegalArgumentException("Choose files to remove first.");
        String id;
        try (CleanupStore store = new CleanupStore(c)) {
            // Any run still marked active for this destination is interrupted before the new one
            // is created.
            String previous = store.activeRun(destination);
            if (previous != null) store.interruptAbsentRun(previous);
            id = store.create(destination, ids, reviewed);
            store.startRun(id, SESSION, policy, replicaCount);
        }
        // Must happen before startForegroundService. Otherwise the "begin" intent would fail the
        // active() check and the service would stop itself.
        activeId = id;
        try {
            c.startForegroundService(new Intent(c, service).setAction("begin").putExtra("run", id));
            return id;
        } catch (RuntimeException e) {
            activeId = null;
            try (CleanupStore store = new CleanupStore(c)) {
                store.runState(id, "stopped", "Cleanup could not start. Review the files and try again.");
            }
            throw e;
        }
    }

    /**
     * If this process owns the run, the service handles the stop. Otherwise no service is working
     * on it, so it is marked interrupted directly in the store.
     */
    static void requestStop(Context c, String id, Class<? extends CleanupDeleteService> service) {
        if (active(id)) c.startService(new Intent(c, service).setAction("stop").putExtra("run", id));
        else {
            try (CleanupStore store = new CleanupStore(c)) { store.interruptAbsentRun(id); }
        }
    }

    /**
     * The first file seeds the ClipData and the rest are appended, so permission.files must not be
     * empty. The grant flags apply to the clip URIs, which passes read and write access along to
     * the service.
     */
    static Intent grantIntent(Context c, Class<? extends CleanupDeleteService> service,
                              String id, CleanupStore.Permission permission) {
        ClipData data = ClipData.newRawUri("Confirmed cleanup files", Uri.parse(permission.files.get(0).uri));
        for (int i = 1; i < permission.files.size(); i++) {
            data.addItem(new ClipData.Item(Uri.parse(permission.files.get(i).uri)));
        }
        Intent intent = new Intent(c, service).setAction("grant")
                .putExtra("run", id).putExtra("token", permission.token)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setClipData(data);
        return intent;
    }

    /**
     * Allows only one grant intent at a time. Calls made while another is pending, or for an
     * inactive run, are dropped silently. acceptGrant's finally clears the marker, and so does a
     * failed startService.
     */
    static synchronized void transferGrant(Context c,
                                           Class<? extends CleanupDeleteService> service,
                                           String id, CleanupStore.Permission permission) {
        if (!active(id) || grantInFlight != null) return;
        grantInFlight = permission.token;
        try { c.startService(grantIntent(c, service, id, permission)); }
        catch (RuntimeException e) {
            grantInFlight = null;
            throw e;
        }
    }

    /**
     * Overridable hook. By default the engine's server requests go straight to Api.request.
     */
    protected CleanupEngine.Server server(Api api) {
        return api::request;
    }

    protected Class<? extends CleanupActivity> screen() {
        return CleanupActivity.class;
    }

    /**
     * pump runs only here, so batches never overlap. Grant checks use their own executor so that
     * they do not wait behind a running batch.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService permissions = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * cancelled is shared with the engine and TransferControl as their stop signal. queued ensures
     * at most one pump is waiting on the executor.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(), queued = new AtomicBoolean();
    private PowerManager.WakeLock wake;
    private volatile TransferControl control;
    private volatile CleanupEngine engine;
    private String id;
    private volatile boolean finished;
    /**
     * Read and written only inside main-thread posts from notifyProgress.
     */
    private long lastNotice;

    /**
     * The first accepted intent must be "begin", and it binds this service to its run id. Later
     * intents act only when they name that same run and the run has not finished.
     */
    @Override public int onStartCommand(Intent intent, int flags, int start) {
        String requested = intent == null ? null : intent.getStringExtra("run");
        if (!active(requested)) {
            // Stops only a service with no run. A running service ignores stray intents and keeps
            // going.
            if (id == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (id == null) {
            if (!"begin".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
            id = requested;
            try {
                // Thrown inside the try, so it is handled like a failed startForeground and the
                // run is stopped.
                if (Build.VERSION.SDK_INT < 30) throw new IllegalStateException("Android 11 is required for cleanup.");
                startForeground(NOTIFICATION, notification("Preparing confirmed cleanup…", true),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                wake = getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "branevo:cleanup-delete");
                // Not reference-counted, so one release undoes any number of acquire calls.
                wake.setReferenceCounted(false);
            } catch (RuntimeException e) {
                // stop queues finish on the executor, which records the state and removes the
                // notification.
                stop("Android could not start background cleanup. Review the files and try again.");
                return START_NOT_STICKY;
            }
            schedule();
        }
        // For the "begin" intent itself, neither branch matches, so setup ends with the schedule
        // call above.
        if (Objects.equals(id, requested) && !finished) {
            if ("stop".equals(intent.getAction()))
                stop("Stopped. Files not yet deleted remain on the phone.");
            else if ("grant".equals(intent.getAction()))
                permissions.execute(() -> acceptGrant(intent));
        }
        return START_NOT_STICKY;
    }

    private Notification notification(String text, boolean active) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("cleanup-deletion", "Free up phone space", NotificationManager.IMPORTANCE_LOW));
        // Putting the run id in the data URI gives each run distinct PendingIntents, even though
        // they share one request code.
        Uri token = Uri.parse("cleanup://run/" + id);
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
                new Intent(this, screen()).setData(token).putExtra("run", id)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "cleanup-deletion")
                .setSmallIcon(R.drawable.ic_backup).setContentTitle("Free up phone space")
                .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open).setOngoing(active).setOnlyAlertOnce(true).setAutoCancel(!active);
        if (active) {
            // The Stop button sends the same "stop" intent as requestStop, so it passes the same
            // run check in onStartCommand.
            PendingIntent stop = PendingIntent.getService(this, NOTIFICATION,
                    new Intent(this, getClass()).setData(token).setAction("stop").putExtra("run", id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(null, "Stop deletion", stop).build());
        }
        return builder.build();
    }

    private void notifyProgress(String text, boolean force) {
        // Posting to the main thread keeps lastNotice single-threaded. Nothing is shown once the
        // run has finished or been cancelled.
        main.post(() -> {
            if (finished || cancelled.get()) return;
            long now = SystemClock.elapsedRealtime();
            // Throttle non-forced updates
            if (!force && now - lastNotice < 750) return;
            lastNotice = now;
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager.areNotificationsEnabled()) manager.notify(NOTIFICATION, notification(text, true));
        });
    }

    /**
     * Progress callback from the engine. If the text equals the stored summary, a generic deleting
     * message is saved instead, and the notification shows the summary, ". " and that message.
     */
    private void progress(String text) {
        if (cancelled.get() || finished) return;
        String summary;
        try (CleanupStore store = new CleanupStore(this)) {
            summary = store.summary(id);
            store.runState(id, "deleting", text.equals(summary) ? "Removing confirmed phone copies…" : text);
            // The right-hand side still sees the old summary, so for summary S and text T the
            // result is "S. T".
            summary += ". " + (text.equals(summary) ? "Removing confirmed phone copies…" : text);
        }
        notifyProgress(summary, false);
    }

    /**
     * pump clears queued as it starts, so a schedule call made during a running batch queues
     * exactly one more pump.
     */
    private void schedule() {
        if (!finished && !cancelled.get() && queued.compareAndSet(false, true)) executor.execute(this::pump);
    }

    /**
     * Any sign that the run is no longer this process's live run throws CancellationException,
     * which fail turns into a stop. A changed account stops the run with its own message.
     */
    private CleanupStore.Run owned(CleanupStore store) throws Exception {
        CleanupStore.Run run = store.run(id);
        if (run == null || !run.active() || !SESSION.equals(run.session) || !active(id))
            throw new CancellationException();
        if (!run.destination.equals(new Settings(this).destination()))
            throw new IllegalStateException("Account changed. Review the remaining files again.");
        return run;
    }

    /**
     * Checks that this process currently holds write permission on the URI itself, not just that a
     * grant was recorded.
     */
    private boolean writable(CleanupMedia.Item item) {
        return checkUriPermission(Uri.parse(item.uri), android.os.Process.myPid(),
                android.os.Process.myUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void acceptGrant(Intent intent) {
        if (cancelled.get() || finished) return;
        // Any exception, including a failed ownership check, ends the run through fail.
        try (CleanupStore store = new CleanupStore(this)) {
            owned(store);
            CleanupStore.Permission permission = store.permission(id, SESSION);
            // A missing permission or a mismatched token means the intent is stale, so it is
            // ignored without stopping the run.
            if (permission == null || !permission.token.equals(intent.getStringExtra("token"))) return;
            // The returned clip must cover exactly the confirmed files, each writable
            ClipData returned = intent.getClipData();
            if (returned == null || returned.getItemCount() != permission.files.size())
                throw new SecurityException("Cleanup access did not match the confirmed files.");
            // Because the item counts are equal, finding every confirmed file in this set means
            // the clip has no extra URIs.
            Set<String> expected = new HashSet<>();
            for (int i = 0; i < returned.getItemCount(); i++)
                expected.add(String.valueOf(returned.getItemAt(i).getUri()));
            for (CleanupMedia.Item item : permission.files) {
                if (!expected.contains(item.uri) || !writable(item))
                    throw new SecurityException("Android did not grant access to the confirmed files. Review the remaining files again.");
            }
            // Records the grant and then wakes pump, which may be parked waiting for permission.
            store.grant(id, SESSION, permission.token);
            schedule();
        } catch (Exception e) { fail(e); }
        finally {
            synchronized (CleanupDeleteService.class) {
                // Clears the marker only if it still belongs to this intent's token.
                if (Objects.equals(grantInFlight, intent.getStringExtra("token"))) grantInFlight = null;
            }
        }
    }

    /**
     * Handles one batch per call and reschedules afterwards, so cancellation and ownership are
     * checked again between batches. With no granted files it releases the wake lock and parks
     * until acceptGrant calls schedule.
     */
    private void pump() {
        queued.set(false);
        if (finished || cancelled.get()) return;
        try (CleanupStore store = new CleanupStore(this)) {
            CleanupStore.Run run = owned(store);
            if (run.pending == 0) { finish("complete", "Cleanup complete. Server copies remain saved."); return; }
            List<CleanupMedia.Item> granted = store.granted(id, 20);
            if (granted.isEmpty()) {
                releaseWake();
                store.runState(id, "waiting_permission", "Waiting for Android access. Open the app to approve the remaining confirmed files.");
                notifyProgress(run.summary() + ". Waiting for Android access. Open the app to approve the remaining confirmed files.", true);
                return;
            }
            for (CleanupMedia.Item item : granted) {
                if (!writable(item)) {
                    // A single lost grant revokes the whole batch, so all of these files go back
                    // to waiting for approval.
                    store.revokeGrants(id, granted);
                    releaseWake();
                    store.runState(id, "waiting_permission", "Android access changed. Open the app to approve the remaining files.");
                    notifyProgress("Android access changed. Open the app to approve the remaining files.", true);
                    return;
                }
            }
            OriginalFiles.requireAccess(this);
            // Created once per service and reused across batches. Its cancel hooks come from the
            // shared cancelled flag and from control.
            if (engine == null) {
                Settings settings = new Settings(this);
                Api api = new Api(settings);
                control = new TransferControl(cancelled::get, Long.MAX_VALUE);
                api.control = control;
                engine = new CleanupEngine(getApplicationContext(), settings, run.destination,
                        server(api), cancelled, this::progress);
            }
            // The wake lock is held only while a batch runs, with a six-hour cap (21,600,000 ms).
            acquireWake();
            store.runState(id, "deleting", "Checking original files and backup copies…");
            engine.deleteBatch(store, id, run.replicas, granted);
            engine.check();
            schedule();
        } catch (Exception e) { fail(e); }
    }

    /**
     * A cancelled run always gets the stop message. An Api error with status 409 asks for a fresh
     * scan, and other Api errors get a generic message. Any other exception uses its own message,
     * or the fallback when that message is null, as it is for the CancellationException from
     * owned.
     */
    private void fail(Exception e) {
        String message = cancelled.get() ? "Stopped. Files not yet deleted remain on the phone."
                : e instanceof Api.ApiError && ((Api.ApiError) e).status == 409
                ? "A selected replica needs a fresh, healthy scan. Review the remaining files again."
                : e instanceof Api.ApiError ? "Could not confirm the backup copies. Review the remaining files again."
                : e.getMessage();
        finish("stopped", message == null ? "Cleanup stopped. Review the remaining files again." : message);
    }

    /**
     * Cancels in-flight work at once and records "stopping". finish is queued on the executor so
     * that it runs after the current batch returns.
     */
    private void stop(String message) {
        cancelled.set(true);
        if (control != null) control.cancel();
        if (engine != null) engine.media.cancel();
        try (CleanupStore store = new CleanupStore(this)) { store.runState(id, "stopping", message); }
        executor.execute(() -> finish("stopped", message));
    }

    /**
     * Runs once: later calls return at once. If the store cannot be read, a generic interruption
     * message replaces the summary. The main-thread post removes the foreground notification,
     * posts a dismissible one under the same id, then stops the service.
     */
    private synchronized void finish(String state, String message) {
        if (finished) return;
        finished = true;
        cancelled.set(true);
        if (control != null) control.cancel();
        if (engine != null) engine.media.cancel();
        releaseWake();
        try (CleanupStore store = new CleanupStore(this)) {
            store.runState(id, state, message);
            CleanupStore.Run run = store.run(id);
            if (run != null) message = run.summary() + ". " + message;
        } catch (Exception e) {
            message = "Cleanup interrupted. Review remaining files before starting again.";
        }
        String finalMessage = message;
        main.post(() -> {
            stopForeground(STOP_FOREGROUND_REMOVE);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager.areNotificationsEnabled())
                manager.notify(NOTIFICATION, notification(finalMessage, false));
            stopSelf();
        });
    }

    private synchronized void acquireWake() {
        // Not acquired after cancellation, so a late batch cannot hold the phone awake.
        if (!cancelled.get() && wake != null && !wake.isHeld()) wake.acquire(6 * 60 * 60 * 1000L);
    }

    private synchronized void releaseWake() {
        if (wake != null && wake.isHeld()) wake.release();
    }

    /**
     * Android calls this when the foreground service time limit for this service type is reached.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        finish("stopped", "Android's background time limit was reached. Review remaining files before starting again.");
    }

    /**
     * Cancels any work, marks the run interrupted in the store, and clears the shared static state
     * only if it still refers to this service's run, so a newer run's state is left alone.
     */
    @Override public void onDestroy() {
        cancelled.set(true);
        if (control != null) control.cancel();
        if (engine != null) engine.media.cancel();
        releaseWake();
        if (id != null) {
            try (CleanupStore store = new CleanupStore(this)) { store.interruptAbsentRun(id); }
        }
        synchronized (CleanupDeleteService.class) {
            if (Objects.equals(id, activeId)) {
                activeId = null;
                promptOwner = null;
                grantInFlight = null;
            }
        }
        executor.shutdown();
        permissions.shutdown();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
