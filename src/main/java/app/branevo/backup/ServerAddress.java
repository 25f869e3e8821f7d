/*
 * Gives a server address one canonical spelling: scheme https unless http is typed, lower-case
 * host, no default port, no trailing slash, and no user info, query or fragment.
 */
package app.branevo.backup;

import java.net.URI;
import java.util.Locale;

final class ServerAddress {
    static String normalize(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) throw new IllegalArgumentException("Enter the server address.");
        if (!text.contains("://")) text = "https://" + text;
        URI uri;
        try {
            uri = new URI(text);
        } catch (Exception e) {
            throw new IllegalArgumentException("The server address is not valid.");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http") || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("The server address is not valid.");
        }
        int port = uri.getPort();
        boolean defaultPort = port == -1 || port == (scheme.equals("https") ? 443 : 80);
        String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/+$", "");
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (defaultPort ? "" : ":" + port) + path;
    }

    /** A stored destination (server, newline, device) with its server part normalized. */
    static String destination(String value) {
        int split = value.indexOf('\n');
        if (split < 0) return value;
        try {
            return normalize(value.substring(0, split)) + value.substring(split);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
