/*
 * Pairs this device with a server using a one-time code, then stores the returned token, device id
 * and account. If the upload destination changed, it resets the local queue before refreshing
 * server history. The whole exchange holds the UploadEngine class lock.
 */
package app.branevo.backup;

import android.content.Context;
import android.os.Build;

import java.io.IOException;

import org.json.JSONObject;

/** Account changes must never reuse the queue from a previous account. */
final class Pairing {
    static void connect(Context context, Settings settings, String server, String code) throws Exception {
        // Serializes pairing with any other code that synchronizes on UploadEngine.class.
        synchronized (UploadEngine.class) {
            String normalized = Api.normalize(server);
            String previous = settings.destination();
            // The existing token is sent only when already paired with the same normalized server.
            String oldToken = settings.paired() && normalized.equals(settings.server()) ? settings.token() : null;
            Api api = new Api(normalized, oldToken);
            JSONObject response;
            try {
                response = api.request("POST", "/api/v1/pair", new JSONObject()
                        .put("code", code)
                        .put("device_name", Build.MANUFACTURER + " " + Build.MODEL));
            } catch (Api.ApiError e) {
                // HTTP 409 is reported with a message about the code's owner; other API errors are
                // rethrown.
                if (e.status == 409) {
                    throw new IOException("This code belongs to another user. Ask for a code for your current account.");
                }
                throw e;
            }
            settings.pair(normalized, response.getString("token"), response.getString("device_id"));
            settings.account(response.optJSONObject("user"), settings.destination());
            try (PhotoQueue queue = new PhotoQueue(context)) {
                // previous was read before settings.pair, so a new account or server starts a
                // fresh queue instead of reusing the old one.
                if (!previous.equals(settings.destination())) queue.newDestination();
                try {
                    HistorySync.refresh(settings, queue, new Api(settings));
                } catch (Exception ignored) {
                    // Pairing success must not depend on server history.
                }
            }
        }
    }
}
