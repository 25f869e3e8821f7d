/*
 * Runs a CleanupEngine scan of one folder inside a foreground service. begin records a new lookup
 * in CleanupStore and starts the service; onStartCommand goes foreground, takes a wake lock and
 * runs scan on a single worker thread, which stores the preview or a stopped state with a message
 * and posts a final notification. The static activeId allows one lookup at a time in the process.
 * Stop requests, timeouts and onDestroy all set the shared cancelled flag, cancel the transfer
 * control and media, and mark the lookup stopped.
 */
package app.branevo.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CleanupLookupService extends Service {
    /**
     * Serves as both the notification id and the PendingIntent request code.
     */
    private static final int NOTIFICATION = 7410;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared with the engine, its media and the transfer control; nothing in this service clears
     * it once set.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * volatile because scan assigns it on the worker thread while stopLookup and onDestroy read it
     * on the main thread.
     */
    private volatile TransferControl control;
    private volatile CleanupEngine engine;
    private PowerManager.WakeLock wake;
    private String id;
    private long lastNotice;

    /**
     * Static so begin can refuse a second lookup before any service exists; set by begin and
     * onStartCommand, cleared when begin fails or in onDestroy.
     */
    private static volatile String activeId;

    /**
     * A null id is never active.
     */
    static boolean active(String id) { return id != null && id.equals(activeId); }

    /**
     * activeId is set before the service starts, so another begin in between is refused; if the
     * start throws, activeId is cleared, the lookup is marked stopped and the exception is
     * rethrown.
     */
    static String begin(Context context, String folderId, String folderName,
            List<String> replicas, Class<? extends CleanupLookupService> service) {
        if (activeId != null)
            throw new IllegalStateException(
                    "A lookup is already running. Reopen it or stop it first.");
        String id;
        try (CleanupStore records = new CleanupStore(context)) {
            id = records.newLookup(new Settings(context).destination(), folderId,
                    folderName, replicas);
        }
        activeId = id;
        try {
            context.startForegroundService(new Intent(context, service)
                    .putExtra("lookup", id));
            return id;
        } catch (RuntimeException e) {
            activeId = null;
            try (CleanupStore records = new CleanupStore(context)) {
                records.lookupState(id, "stopped",
                        "Lookup could not start. Open the app and try again.");
            }
            throw e;
        }
    }

    /**
     * Subclasses can supply a different server or a different screen for the notification.
     */
    protected CleanupEngine.Server server(Api api) {
        return api::request;
    }

    protected Class<? extends CleanupActivity> screen() {
        return CleanupActivity.class;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no lookup id to run.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String requested = intent.getStringExtra("lookup");
        // A stop acts only when it names this service's current lookup, so a stale Stop action for
        // another lookup is ignored.
        if ("stop".equals(intent.getAction())) {
            if (Objects.equals(id, requested))
                stopLookup("Stopped. Your files are unchanged.");
            return START_NOT_STICKY;
        }
        // A second start while a lookup is held leaves the first one running.
        if (id != null) return START_NOT_STICKY;
        id = requested;
        activeId = requested;
        try {
            // On API 29 and later the data-sync foreground type is passed along.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIFICATION, notification("Starting lookup…", true),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIFICATION, notification("Starting lookup…", true));
            wake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "gildas:cleanup-lookup");
            // The 6-hour timeout (21,600,000 ms) lets the lock lapse even if onDestroy never runs.
            wake.acquire(6 * 60 * 60 * 1000L);
            executor.execute(this::scan);
        } catch (Exception e) {
            stopLookup("Lookup could not start. Open the app and try again.");
        }
        return START_NOT_STICKY;
    }

    /**
     * Running notifications are ongoing, show indeterminate progress and carry a Stop action aimed
     * back at this service class; the final one is cleared on tap.
     */
    private Notification notification(String value, boolean running) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("cleanup",
                "Free up space lookup", NotificationManager.IMPORTANCE_LOW));
        // Tapping opens screen() with the lookup id; SINGLE_TOP and CLEAR_TOP bring an open
        // instance forward.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
                new Intent(this, screen()).putExtra("lookup", id)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "cleanup")
                .setSmallIcon(R.drawable.ic_backup)
                .setContentTitle("Free up phone space")
                .setContentText(value)
                .setStyle(new Notification.BigTextStyle().bigText(value))
                .setContentIntent(open).setOngoing(running).setOnlyAlertOnce(true)
                .setAutoCancel(!running);
        if (running) {
            PendingIntent stop = PendingIntent.getService(this, NOTIFICATION,
                    new Intent(this, getClass()).setAction("stop")
                            .putExtra("lookup", id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setProgress(0, 0, true).addAction(new Notification.Action
                    .Builder(null, "Stop lookup", stop).build());
        }
        return builder.build();
    }

    private void progress(String value) {
        // After cancellation updates are dropped so they cannot overwrite the stopped message.
        if (cancelled.get()) return;
        try (CleanupStore records = new CleanupStore(this)) {
            records.lookupProgress(id, value);
        }
        // The store gets every update, the notification at most one per second; lastNotice starts
        // at 0, so the first update shows.
        long now = SystemClock.elapsedRealtime();
        if (now - lastNotice < 1000) return;
        lastNotice = now;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        if (notifications.areNotificationsEnabled())
            notifications.notify(NOTIFICATION, notification(value, true));
    }

    /**
     * Runs on the executor thread: confirms the lookup is still running and on the same account,
     * runs the engine and saves the preview. Failures become a user message: cancellation first,
     * then HTTP 409 from the Api, then the exception's own message.
     */
    private void scan() {
        String result;
        try (CleanupStore records = new CleanupStore(this)) {
            CleanupStore.Lookup lookup = records.lookup(id);
            if (lookup == null || !lookup.running()) throw new CancellationException();
            Settings settings = new Settings(this);
            Api api = new Api(settings);
            if (!lookup.destination.equals(api.destination))
                throw new IllegalStateException("Account changed. Start a new lookup.");
            // stopLookup and onDestroy cancel this control, which the Api holds as well.
            control = new TransferControl(cancelled::get, Long.MAX_VALUE);
            api.control = control;
            engine = new CleanupEngine(getApplicationContext(), settings, api.destination,
                    server(api), cancelled, this::progress);
            CleanupEngine.Preview preview = engine.scan(lookup.replicas, lookup.folderKey);
            // A cancel arriving as the scan ends stops here instead of being saved as complete.
            engine.check();
            records.completeLookup(id, preview);
            result = String.format(Locale.getDefault(),
                    "%,d matching files in %s. Tap to review.",
                    preview.files.size(), lookup.folderLabel);
        } catch (Exception failure) {
            // A stop can surface as any exception type, so the flag is tested before the
            // exception's kind.
            if (cancelled.get() || failure instanceof CancellationException)
                result = "Lookup stopped. Your files are unchanged.";
            else if (failure instanceof Api.ApiError && ((Api.ApiError) failure).status == 409)
                result = "A selected replica needs a fresh, healthy scan. Try again later.";
            else result = "Lookup stopped: "
                    + (failure.getMessage() == null ? "Please try again." : failure.getMessage());
            try (CleanupStore records = new CleanupStore(this)) {
                records.lookupState(id, "stopped", result);
            }
        }
        String finalResult = result;
        // Notification work and stopSelf run on the main thread; when cancelled, the stop path
        // already removed the notification, so only stopSelf runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cancelled.get()) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                NotificationManager notifications =
                        getSystemService(NotificationManager.class);
                if (notifications.areNotificationsEnabled())
                    notifications.notify(NOTIFICATION, notification(finalResult, false));
            }
            stopSelf();
        });
    }

    /**
     * Called on the main thread for a Stop action, a timeout or a failed start; the flag and
     * cancels halt the worker before the stopped state is written.
     */
    private void stopLookup(String result) {
        cancelled.set(true);
        if (control != null) control.cancel();
        if (engine != null) engine.media.cancel();
        if (id != null) try (CleanupStore records = new CleanupStore(this)) {
            records.lookupState(id, "stopped", result);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        stopLookup("Android paused the lookup. Reopen Free up space to continue using the saved checks.");
    }

    @Override
    public void onDestroy() {
        // Repeats the cancellation in case no stop came first, then marks the lookup interrupted,
        // releases the wake lock and shuts the executor down without waiting.
        cancelled.set(true);
        if (control != null) control.cancel();
        if (engine != null) engine.media.cancel();
        if (id != null) {
            try (CleanupStore records = new CleanupStore(this)) {
                records.lookupState(id, "stopped",
                        "Lookup interrupted. Run it again to reuse the saved checks.");
            }
            // Cleared only when it still names this lookup, so a newer lookup's id stays in place.
            if (id.equals(activeId)) activeId = null;
        }
        if (wake != null && wake.isHeld()) wake.release();
        executor.shutdown();
        super.onDestroy();
    }
}
