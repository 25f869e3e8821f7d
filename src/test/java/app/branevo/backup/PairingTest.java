/*
 * Checks that pairing stores a destination, and that pairing again with a fresh code keeps that
 * destination. It also checks that the history of files the server already took from the phone is
 * loaded into PhotoQueue.
 */
package app.branevo.backup;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends Phone {
    @Test public void pairsThenLoadsTheServersHistoryOnRepair() throws Exception {
        pair();
        assertTrue(settings.paired());
        String destination = settings.destination();
        // The destination is the server address, a newline and "1".
        assertEquals(address() + "\n1", destination);
        // The server takes a file from this phone, then the phone pairs again with a fresh code.
        Api api = new Api(settings);
        byte[] bytes = bytes(1000, 1);
        JSONObject plan = api.request("POST", "/api/v1/uploads", new JSONObject().put("sha256", sha256(bytes))
                .put("size", 1000).put("source_id", "5:1:1000"));
        api.chunk(plan.getString("upload_id"), 0, bytes, 1000);
        api.request("POST", "/api/v1/uploads/" + plan.getString("upload_id") + "/complete", null);
        // The scheme is upper case and there is a trailing slash, yet the destination must come
        // out the same, so the address is normalized before it is stored.
        Pairing.connect(app, settings, "HTTP://127.0.0.1:" + server.port() + "/", server.pairingCode());
        assertEquals(destination, settings.destination());
        try (PhotoQueue queue = new PhotoQueue(app)) {
            // After pairing again, the queue holds a history cursor of 1 for the destination, and
            // the first stats figure is 1.
            assertEquals(1, queue.historyCursor(destination));
            assertEquals(1, queue.stats(0)[0]);
        }
    }
}
