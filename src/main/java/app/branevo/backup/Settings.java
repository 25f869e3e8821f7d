/*
 * The app's preferences: pairing (server, token, device and account), the backup switches, the
 * pending full-backup request and the status values that the workers and screens share. Other
 * classes read and write prefs directly under the keys they name.
 */
package app.branevo.backup;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class Settings {
    final SharedPreferences prefs;

    Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** What Api needs to reach the paired server as this device. */
    static final class Connection {
        final String server, token, device;

        Connection(String server, String token, String device) {
            this.server = server;
            this.token = token;
            this.device = device;
        }
    }

    /** since is fixed at the first pairing: media added before it is only backed up by choice. */
    void pair(String server, String token, String deviceId) {
        SharedPreferences.Editor editor = prefs.edit().putString("server", server)
                .putString("token", token).putString("device", deviceId);
        if (!prefs.contains("since")) editor.putLong("since", System.currentTimeMillis() / 1000);
        editor.commit();
    }

    boolean paired() {
        return prefs.contains("server") && prefs.contains("token") && prefs.contains("device");
    }

    String server() {
        return prefs.getString("server", "");
    }

    String token() {
        return prefs.getString("token", null);
    }

    Connection connection() {
        if (!paired()) throw new IllegalStateException("Pair this phone first.");
        return new Connection(server(), token(), prefs.getString("device", ""));
    }

    /** The normalized server and the device joined as Api joins them; empty while unpaired. */
    String destination() {
        if (!paired()) return "";
        return ServerAddress.normalize(server()) + "\n" + prefs.getString("device", "");
    }

    /** Keeps the server's account record, as long as it belongs to the current destination. */
    void account(JSONObject user, String destination) {
        if (user == null || !destination.equals(destination())) return;
        prefs.edit().putString("account", user.toString()).apply();
    }

    boolean enabled() {
        return prefs.getBoolean("enabled", true);
    }

    boolean wifiOnly() {
        return prefs.getBoolean("wifi_only", true);
    }

    /** Epoch seconds of the first pairing, or now when the phone was never paired. */
    long since() {
        return prefs.getLong("since", System.currentTimeMillis() / 1000);
    }

    /** Set by a 426 answer for this version only, so installing a newer version clears it. */
    boolean updateRequired() {
        return prefs.getInt("update_required", 0) == BuildConfig.VERSION_CODE;
    }

    long fullRequest() {
        return prefs.getLong("full_request", 0);
    }

    long requestFull() {
        long request = System.currentTimeMillis();
        prefs.edit().putLong("full_request", request).commit();
        return request;
    }

    /** Clears the request only while it is still the one given, so a newer request stays. */
    void finishFull(long request) {
        if (request != 0 && fullRequest() == request) prefs.edit().remove("full_request").commit();
    }

    void state(String status) {
        prefs.edit().putString("status", status).apply();
    }
}
