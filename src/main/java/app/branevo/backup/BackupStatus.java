/*
 * Returns the first reason backup cannot proceed, checked in a fixed order: update required, media
 * access, original-file access, a validated network, then an unmetered network when Wi-Fi only is
 * set. Returns an empty string when none applies.
 */
package app.branevo.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

final class BackupStatus {
    static String waiting(Context context, Settings settings) {
        if (settings.updateRequired()) return "Update required";
        if (!PhotoQueue.anyAccess(context)) return "Media access needed";
        if (!OriginalFiles.allowed(context)) return "Original access needed";
        ConnectivityManager manager = context.getSystemService(
                ConnectivityManager.class
        );
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(
                manager.getActiveNetwork()
        );
        // Capabilities are null when there is no active network. A connected network that is not
        // validated also counts as offline.
        if (capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return "Offline · resumes automatically";
        }
        if (settings.wifiOnly()
                && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            return "Waiting for Wi-Fi";
        }
        return "";
    }
}
