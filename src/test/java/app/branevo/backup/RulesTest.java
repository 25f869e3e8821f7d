package app.branevo.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Phone {
    static void rejected(String address) {
        assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize(address));
    }

    @Test public void serverAddressesHaveOneSpelling() {
        assertEquals("https://photos.example", ServerAddress.normalize(" Photos.EXAMPLE:443/ "));
        assertEquals("http://nas.local:8080/backup", ServerAddress.normalize("HTTP://NAS.local:8080/backup//"));
        assertEquals("http://nas.local", ServerAddress.normalize("http://nas.local:80"));
        rejected("");
        rejected("ftp://nas.local");
        rejected("https://me@nas.local");
        rejected("https://nas.local/?x=1");
        rejected("https://nas.local/#top");
        assertEquals("https://photos.example\n7", ServerAddress.destination("Photos.example/\n7"));
        assertEquals("no server", ServerAddress.destination("no server"));
    }

    @Test public void connectionLinksAndCodesAreCheckedStrictly() {
        String id = "0123456789abcdef0123456789abcdef";
        String link = "https://photos.example/connect/approve?request=" + id;
        assertEquals(id, ConnectionLinks.requestId(Uri.parse(link), "https://photos.example"));
        assertEquals(id, ConnectionLinks.requestId(Uri.parse(link), "https://legacy-host.example"));
        assertNull(ConnectionLinks.requestId(Uri.parse(link), "http://127.0.0.1:8080"));
        assertNull(ConnectionLinks.requestId(Uri.parse(link.replace("https", "http")), "https://photos.example"));
        assertNull(ConnectionLinks.requestId(Uri.parse(link + "&request=" + id), "https://photos.example"));
        assertNull(ConnectionLinks.requestId(Uri.parse(link.toUpperCase()), "https://photos.example"));
        assertEquals("ABCDEFG234", ConnectionLinks.manualCode(" abcde-fg234"));
        assertNull(ConnectionLinks.manualCode("ABCDE-FG230"));
        assertNull(ConnectionLinks.manualCode("ABCDE-FG23"));
    }

    @Test public void finishingAStaleFullBackupKeepsTheNewerRequest() {
        settings.prefs.edit().putLong("full_request", 200).commit();
        settings.finishFull(100);
        assertEquals(200, settings.fullRequest());
        settings.finishFull(200);
        assertEquals(0, settings.fullRequest());
    }

    @Test public void backupWaitsForTheNetworkButAsksTheUserForAccess() throws Exception {
        assertEquals(BackupRun.Outcome.DONE, BackupRun.run(app, new TransferControl(), 0, () -> {}));
        pairWithCamera();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities offline = ShadowNetworkCapabilities.newInstance();
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), offline);
        assertEquals(BackupRun.Outcome.RETRY, BackupRun.run(app, new TransferControl(), 0, () -> {}));
        assertEquals("Offline · resumes automatically", settings.prefs.getString("status", ""));

        shadowOf(app).denyPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        assertEquals(BackupRun.Outcome.DONE, BackupRun.run(app, new TransferControl(), 0, () -> {}));
        assertEquals("Media access needed", settings.prefs.getString("status", ""));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(BackupNotifications.ATTENTION));
    }

    @Test public void cleanupDatesPickTheBestKnownTime() throws Exception {
        long day = LocalDate.of(2024, 5, 1).toEpochDay();
        media.add("dated.jpg", bytes(100, 1), LocalDate.of(2024, 5, 1).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
        CleanupMedia.Item dated = new CleanupMedia(app, new AtomicBoolean()).list(pairWithCamera()).get(0);
        assertEquals(day, dated.day(ZoneOffset.UTC));
        assertTrue(dated.inRange(false, day, day, ZoneOffset.UTC));
        assertFalse(dated.inRange(false, day + 1, day + 9, ZoneOffset.UTC));
        CleanupMedia.Item undated = new CleanupMedia.Item(dated.json().put("taken", 0).put("modified", 0).put("added", 0));
        assertEquals(Long.MIN_VALUE, undated.day(ZoneOffset.UTC));
        assertFalse(undated.inRange(false, Long.MIN_VALUE + 1, Long.MAX_VALUE, ZoneOffset.UTC));
        assertTrue(undated.inRange(true, day, day, ZoneOffset.UTC));
        assertEquals(dated.json().toString(), new CleanupMedia.Item(dated.json()).json().toString());
    }

    @Test public void aPhoneCopyIsRemovedOnlyWhileItIsTheSameFile() throws Exception {
        media.add("photo.jpg", bytes(100, 1), System.currentTimeMillis());
        CleanupMedia files = new CleanupMedia(app, new AtomicBoolean());
        CleanupMedia.Item item = files.list(pairWithCamera()).get(0);
        assertThrows(IOException.class, () -> files.hash(new CleanupMedia.Item(item.json().put("size", 99))));
        assertFalse(files.removeExact(new CleanupMedia.Item(item.json().put("modified", item.modified + 1))));
        assertEquals(1, media.count());
        assertTrue(files.removeExact(item));
        assertEquals(0, media.count());
    }
}
