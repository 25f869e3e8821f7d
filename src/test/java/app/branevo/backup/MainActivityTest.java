/*
 * Tests the start screen from launch to backup. A wrong pairing code is refused. The right code
 * pairs the phone and shows the home screen, whose buttons open the folder, connections and
 * cleanup screens. Then the server is replaced on the same port so it no longer knows the phone. A
 * backup then stores the expired-pairing status, and pairing again from the home screen lets the
 * next backup upload.
 */
package app.branevo.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.BackupServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Phone {
    /**
     * Marks the constraints met on the newest SYNC entry, since running Scheduler.configure again
     * can add entries after older ones.
     */
    void backUp() throws Exception {
        List<WorkInfo> sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork(Scheduler.SYNC).get();
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(sync.get(sync.size() - 1).getId());
    }

    @Test public void pairsFromTheStartScreenAndOpensEachPart() throws Exception {
        // The launcher intent has to resolve to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ((TextView) find(activity.root, "photos.example")).setText(address());
        ((TextView) find(activity.root, "Pairing code")).setText("WRONGCODE2");
        find(activity.root, "Pair this phone").performClick();
        // The button is enabled again after the failed attempt, and the phone is still unpaired.
        await(() -> find(activity.root, "Pair this phone").isEnabled());
        assertFalse(settings.paired());
        assertNotEquals("Pairing…", activity.status.getText().toString());

        ((TextView) find(activity.root, "Pairing code")).setText(server.pairingCode());
        find(activity.root, "Pair this phone").performClick();
        await(() -> find(activity.root, "Back up now") != null);
        assertTrue(settings.paired());
        await(() -> !activity.status.getText().toString().isEmpty());

        // Each button label is paired with the simple name of the activity it should open; the
        // check compares full class names in the app's package.
        String[][] parts = {{"Choose folders", "FoldersActivity"}, {"Connected services", "ConnectionsActivity"},
                {"Free up space", "CleanupActivity"}};
        for (String[] part : parts) {
            find(activity.root, part[0]).performClick();
            assertEquals(MainActivity.class.getPackage().getName() + "." + part[1],
                    shadowOf((Activity) activity).getNextStartedActivity().getComponent().getClassName());
        }

        // The server forgets this phone: the backup asks to pair again, and the home screen leads there.
        try (PhotoQueue queue = new PhotoQueue(app)) {
            queue.setFolderEnabled(LocalPhotos.key("external_primary", "DCIM/Camera/"), true);
        }
        media.add("photo.jpg", bytes(20_000, 5), System.currentTimeMillis());
        Scheduler.configure(app);
        // A new BackupServer on the same port keeps the phone's saved address valid, but it does
        // not know the earlier pairing.
        int port = server.port();
        server.stop();
        server = new BackupServer(port);
        backUp();
        // Status text is compared character for character, including the typographic apostrophe.
        String expired = "Pairing has expired or this phone’s access was revoked. Pair again.";
        await(() -> expired.equals(settings.prefs.getString("status", "")));
        // refresh makes the screen read the stored status again.
        activity.refresh();
        await(() -> expired.equals(activity.status.getText().toString()));
        find(activity.root, "Pair again").performClick();
        ((TextView) find(activity.root, "photos.example")).setText(address());
        ((TextView) find(activity.root, "Pairing code")).setText(server.pairingCode());
        find(activity.root, "Pair this phone").performClick();
        await(() -> find(activity.root, "Back up now") != null);
        // After pairing again, one more backup run uploads the photo added earlier.
        backUp();
        await(() -> server.assets.size() == 1);
    }
}
