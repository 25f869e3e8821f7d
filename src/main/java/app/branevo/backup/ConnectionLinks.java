/*
 * Checks an incoming approval link or a typed code and returns the request id or the normalized
 * code, or null when anything does not match.
 */
package app.branevo.backup;

import android.net.Uri;

import java.util.Locale;

final class ConnectionLinks {
    static final String CANONICAL = "photos.example";
    static final String LEGACY = "legacy-host.example";

    static String requestId(Uri link, String currentBase) {
        if (link == null || !"https".equals(link.getScheme())
                || link.getUserInfo() != null || link.getPort() != -1
                || link.getFragment() != null || !CANONICAL.equals(link.getHost())
                || !"/connect/approve".equals(link.getPath())) return null;
        String base = Uri.parse(currentBase).getHost();
        if (!CANONICAL.equals(base) && !LEGACY.equals(base)) return null;
        // A missing or repeated request parameter is rejected, so the single value read next is
        // unambiguous.
        if (link.getQueryParameters("request").size() != 1) return null;
        String id = link.getQueryParameter("request");
        return id != null && id.matches("[a-f0-9]{32}") ? id : null;
    }

    static String manualCode(String value) {
        // Upper-cases the input and strips dashes and spaces. The allowed alphabet leaves out 0,
        // 1, I, L and O.
        String code = value.toUpperCase(Locale.ROOT)
                .replace("-", "").replace(" ", "").trim();
        return code.matches("[23456789ABCDEFGHJKMNPQRSTUVWXYZ]{10}") ? code : null;
    }
}
