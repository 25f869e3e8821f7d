/*
 * Normalises raw media timestamps to epoch milliseconds, treating zero, negative and beyond-MAX_MS
 * values as absent. It also reads the modified time back out of the source strings that
 * Photo.source builds.
 */
package app.branevo.backup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaDates {

    static final long MAX_MS = 253_402_300_799_999L; // 9999-12-31T23:59:59.999Z

    /**
     * Returns the best available timestamp in milliseconds: the taken time
     * (milliseconds), else the modified time (seconds), else the added time
     * (seconds). Values outside the valid range are skipped.
     */
    static long effective(long taken, long modified, long added) {
        long t = milliseconds(taken);
        long m = seconds(modified);
        // E.g. taken 0, modified 1700000000 and added 1600000000 give 1700000000000; taken wins
        // whenever it is valid.
        if (t > 0) return t;
        if (m > 0) return m;
        return seconds(added);
    }

    /** Extracts the modified seconds from a source key whose size matches. */
    static long legacyModifiedSeconds(String source, long size) {
        Matcher matcher = SOURCE.matcher(source);
        if (!matcher.matches()) return 0;
        try {
            // For video:external_primary:42:1700000000:5000 and size 5000 this returns 1700000000,
            // and with size 4999 it returns 0. Digits too long for a long end in the catch and
            // also give 0.
            long modified = Long.parseLong(matcher.group(1));
            if (Long.parseLong(matcher.group(2)) != size) return 0;
            return seconds(modified) > 0 ? modified : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long milliseconds(long raw) {
        return raw > 0 && raw <= MAX_MS ? raw : 0;
    }

    static long seconds(long raw) {
        // The bound is MAX_MS divided by 1000, so raw * 1000 stays within MAX_MS and cannot
        // overflow.
        return raw > 0 && raw <= MAX_MS / 1_000 ? raw * 1_000 : 0;
    }

    static final Pattern SOURCE = Pattern.compile(
            "(?:video:[A-Za-z0-9_-]+:)?[0-9]+:([0-9]+):([0-9]+)");
}
