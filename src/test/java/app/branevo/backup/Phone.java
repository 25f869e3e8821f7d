/*
 * Test fixture: a phone under Robolectric with media access, a validated Wi-Fi network, the fake
 * media library, the test WorkManager and a running backup server stand-in.
 */
package app.branevo.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.storage.StorageManager;
import android.os.UserHandle;


import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.BackupServer;

/**
 * Base class for the tests. A new app, media library, server and settings are set up before each
 * test, and the server is stopped after it.
 */
public abstract class Phone {
    Application app;
    FakeMediaStore media;
    BackupServer server;
    Settings settings;

    @Before public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants media read, media location and notification permissions up front, so no test
        // meets a permission prompt.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.ACCESS_MEDIA_LOCATION",
                "android.permission.POST_NOTIFICATIONS");
        // Registers FakeMediaStore under the "media" authority, so the app's MediaStore URIs reach
        // it.
        media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Adds a mounted primary volume for the primary-volume rows that add writes.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", new File("/sdcard"), "Internal", UserHandle.getUserHandleForUid(0), "mounted")
                .setIsPrimary(true).build());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Gives the active network the validated and unmetered capabilities, so a check for those
        // capabilities passes.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // With a synchronous executor, WorkManager's internal tasks run on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).build());
        // Port 0 lets the server take a free port; address() and port() then report the real one.
        server = new BackupServer(0);
        settings = new Settings(app);
    }

    @After public void stopServer() {
        server.stop();
    }

    String address() {
        return "http://127.0.0.1:" + server.port();
    }

    void pair() throws Exception {
        Pairing.connect(app, settings, address(), server.pairingCode());
    }

    /** Pairs and turns on the camera folder, as the folder screen does. */
    String pairWithCamera() throws Exception {
        pair();
        String key = LocalPhotos.key("external_primary", "DCIM/Camera/");
        try (PhotoQueue queue = new PhotoQueue(app)) {
            queue.setFolderEnabled(key, true);
            // All-time is on, so the folder's date ranges don't filter out photos of any date.
            queue.setAllTime(key, true);
        }
        return key;
    }

    static byte[] bytes(int size, int seed) {
        byte[] bytes = new byte[size];
        // Byte i is (i·31 + seed) cut to 8 bits, so seed 2 gives 2, 33, 64, 95, … and different
        // seeds give different content.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31 + seed);
        return bytes;
    }

    static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex of the SHA-256 digest.
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about ten seconds, idling the main looper each time so
        // posted callbacks run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle before the final check, so a condition that became true at the last moment
        // still counts.
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The parameters JobScheduler hands a job service for this pending job. */
    static JobParameters parameters(JobInfo job) {
        // Calls JobParameters' hidden constructor by reflection; the argument types must match the
        // platform constructor in order. Only the job id, the extras and the user-initiated flag
        // come from the job.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, job.isUserInitiated()),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    /** The view showing this text or hint, or null. */
    static View find(View view, String text) {
        // Matches on text or on hint; a missing hint is turned into the string "null" by
        // String.valueOf, so it never equals real text.
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
        // Searches depth-first through child views and returns the first match in layout order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
