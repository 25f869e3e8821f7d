/*
 * Tests the "Free up space" flow. A lookup service finds local files whose bytes the server
 * already holds. A delete service then stops to wait for write permission, takes the grant and
 * deletes just those files. Both services are built with Robolectric and given the intent they
 * started themselves. Their progress is read from CleanupStore, which is opened again for each
 * check so it reads the current state.
 */
package app.branevo.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CleanupTest extends Phone {
    /**
     * Puts the bytes on the server in one chunk under a foreign source id and completes the
     * upload, so the server holds the asset although the phone's own queue never sent it.
     */
    void upload(byte[] bytes) throws Exception {
        Api api = new Api(settings);
        String id = api.request("POST", "/api/v1/uploads", new JSONObject().put("sha256", sha256(bytes))
                .put("size", bytes.length).put("source_id", "elsewhere")).getString("upload_id");
        api.chunk(id, 0, bytes, bytes.length);
        api.request("POST", "/api/v1/uploads/" + id + "/complete", null);
    }

    /**
     * Done means the stored lookup is no longer running. Exceptions become AssertionError because
     * the lambda passed to await can't throw checked ones.
     */
    static boolean lookupDone(String id) {
        try (CleanupStore store = new CleanupStore(RuntimeEnvironment.getApplication())) {
            return !store.lookup(id).running();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test public void freeUpSpaceFindsBackedUpFilesAndDeletesOnlyThose() throws Exception {
        byte[] saved = bytes(8_000, 5), unsaved = bytes(9_000, 6);
        Uri savedUri = media.add("saved.jpg", saved, System.currentTimeMillis());
        media.add("unsaved.jpg", unsaved, System.currentTimeMillis());
        String folder = pairWithCamera();
        upload(saved);

        // begin returns the lookup's id and starts the service; the started intent is then taken
        // from the shadow and run with start id 1.
        String lookup = CleanupLookupService.begin(app, folder, "Camera", List.of(), CleanupLookupService.class);
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CleanupLookupService.class, start).create().startCommand(0, 1);
        await(() -> lookupDone(lookup));
        CleanupEngine.Preview preview;
        try (CleanupStore store = new CleanupStore(app)) {
            preview = store.lookupPreview(store.lookup(lookup));
        }
        // Only the saved photo matches, because the unsaved one was never uploaded.
        assertEquals(1, preview.files.size());
        assertEquals(savedUri.toString(), preview.files.get(0).uri);

        String run = CleanupDeleteService.begin(app, settings.destination(), List.of(), preview.files,
                "Camera", 2000, CleanupDeleteService.class);
        CleanupDeleteService service = Robolectric.buildService(CleanupDeleteService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        CleanupStore.Permission permission;
        try (CleanupStore store = new CleanupStore(app)) {
            // The delete run stops in "waiting_permission" until it gets write access; the
            // permission record for this run and SESSION is read while it waits.
            await(() -> "waiting_permission".equals(state(run)));
            permission = store.permission(run, CleanupDeleteService.SESSION);
        }
        // Android's write request grants the confirmed files to the app.
        app.grantUriPermission(app.getPackageName(), savedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Hands the grant to the waiting run, which starts the service again; that new intent is
        // delivered with start id 2.
        CleanupDeleteService.transferGrant(app, CleanupDeleteService.class, run, permission);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> "complete".equals(state(run)));
        // One row is left in the media library: the unsaved photo. The server keeps its copy of
        // the deleted one.
        assertEquals(1, media.count());
        assertEquals(1, server.assets.size());
    }

    /**
     * Reads the run's current state from a new store each time, for polling, and wraps failures
     * the same way lookupDone does.
     */
    static String state(String run) {
        try (CleanupStore store = new CleanupStore(RuntimeEnvironment.getApplication())) {
            return store.run(run).state;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
