/*
 * Tests the folder list and the per-folder screen. Tapping a folder turns its backup on, and the
 * folder's date ranges and all-time switch can be edited. Each check reads the stored policy from
 * PhotoQueue, not the screen, so it confirms what the screen saved.
 */
package app.branevo.backup;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest extends Phone {
    /**
     * Finds a control by its content description and returns the first match, or null.
     */
    static View described(View screen, String description) {
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Opens a PhotoQueue for a single read and closes it, so each poll sees the stored policy as
     * it is now.
     */
    FolderPolicy policy(String key) {
        try (PhotoQueue queue = new PhotoQueue(app)) {
            return queue.policy(key);
        }
    }

    boolean enabled(String key) {
        try (PhotoQueue queue = new PhotoQueue(app)) {
            return queue.folderEnabled(key);
        }
    }

    @Test public void choosingAFolderTurnsItsBackupOn() throws Exception {
        media.add("photo.jpg", bytes(1_000, 1), System.currentTimeMillis());
        pair();
        // The key for the camera folder on the primary volume, matching the volume and relative
        // path that FakeMediaStore.add writes.
        String key = LocalPhotos.key("external_primary", "DCIM/Camera/");
        View screen = Robolectric.buildActivity(FoldersActivity.class).setup().get().getWindow().getDecorView();
        await(() -> described(screen, "Back up Camera") != null);
        described(screen, "Back up Camera").performClick();
        await(() -> enabled(key));
    }

    @Test public void folderScreenAddsAndRemovesDateRangesAndAllTime() throws Exception {
        media.add("photo.jpg", bytes(1_000, 1), System.currentTimeMillis());
        pair();
        String key = LocalPhotos.key("external_primary", "DCIM/Camera/");
        View screen = Robolectric.buildActivity(FolderBackupActivity.class,
                new Intent(app, FolderBackupActivity.class).putExtra("folder", key)).setup().get()
                .getWindow().getDecorView();
        // The switch becomes enabled once the screen has loaded the folder, so clicking before
        // that could be ignored.
        await(() -> find(screen, "Back up this folder").isEnabled());
        find(screen, "Back up this folder").performClick();
        await(() -> enabled(key) && find(screen, "Back up this folder").isEnabled());
        ((EditText) described(screen, "From date")).setText("2020-01-01");
        ((EditText) described(screen, "Through date")).setText("2020-03-31");
        find(screen, "Add range").performClick();
        // Waits for the range to be stored and for its remove control to appear on screen.
        await(() -> policy(key).ranges.size() == 1 && described(screen, "Remove range") != null);
        // The first element of a stored range is its start date.
        assertEquals(FolderPolicy.parse("2020-01-01"), policy(key).ranges.get(0).first);
        // A date inside the range is included; April 10 is past the March 31 end, so it is not.
        assertTrue(policy(key).includes(FolderPolicy.parse("2020-02-10")));
        assertFalse(policy(key).includes(FolderPolicy.parse("2020-04-10")));
        described(screen, "Remove range").performClick();
        await(() -> policy(key).ranges.isEmpty());
        // Once the last range is gone the all-time switch is enabled, and turning it on is stored
        // as allTime.
        await(() -> find(screen, "All time").isEnabled());
        ((Switch) find(screen, "All time")).performClick();
        await(() -> policy(key).allTime);
    }
}
