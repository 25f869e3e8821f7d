/*
 * Finds media files in a folder whose content the server reports as saved on the chosen replicas,
 * then deletes confirmed ones. scan gets each listed file's SHA-256 from the local hash cache, the
 * backup queue or a fresh read, and sends them in batches of 200 to the match endpoint, gathering
 * matched files into a Preview. deleteBatch later rehashes the selected files, asks the check
 * endpoint in groups of 20, and removes a file only while that answer is still inside its validity
 * window. check() runs between nearly every step, so a cancel, an account switch or lost file
 * access stops the work.
 */
package app.branevo.backup;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class CleanupEngine {
    /**
     * Sends one request and returns its JSON reply; the first constructor adapts Api.request, and
     * the lookup service supplies its own through server(Api).
     */
    interface Server {
        JSONObject request(String method, String path, JSONObject body) throws Exception;
    }

    /**
     * Receives status text on the engine's thread; scan limits its count updates to one per 250
     * ms, while match and deleteBatch report once per batch or per file.
     */
    interface Progress {
        void update(String value);
    }

    final CleanupMedia media;
    final Context context;
    final Settings settings;
    final String destination;
    final Server server;
    /**
     * Passed on to CleanupMedia, whose own check is the first thing check() runs.
     */
    final AtomicBoolean cancelled;
    final Progress progress;

    CleanupEngine(Context context, Settings settings, Api api,
            AtomicBoolean cancelled, Progress progress) {
        this(context, settings, api.destination, api::request, cancelled, progress);
    }

    CleanupEngine(Context context, Settings settings, String destination,
            Server server, AtomicBoolean cancelled, Progress progress) {
        this.context = context;
        this.settings = settings;
        this.destination = destination;
        this.server = server;
        this.cancelled = cancelled;
        this.progress = progress;
        // Each engine owns its CleanupMedia; the lookup service reaches it through this field to
        // cancel it.
        media = new CleanupMedia(context, cancelled);
    }

    /**
     * Throws rather than returning, so a running scan or deletion unwinds at once; the destination
     * comparison catches an account switch made after the engine was built, and the access test
     * catches a revoked permission.
     */
    void check() {
        media.check();
        if (!destination.equals(settings.destination()))
            throw new IllegalStateException("Account changed. Review your files again.");
        if (!OriginalFiles.allowed(context))
            throw new SecurityException("Original-file access was revoked. Review the remaining files again.");
    }

    /**
     * Result of a scan: the matched files plus totals for the user. examined, hashed, reused,
     * missingPrimary, missingReplica and unreadable describe how listed files were handled, and
     * days maps each value from Item.day to its count of matched files.
     */
    static final class Preview {
        final List<CleanupMedia.Item> files = new ArrayList<>();
        final ZoneId zone;
        final TreeMap<Long, Integer> days = new TreeMap<>();
        long bytes;
        int videos;
        int photos;
        int examined;
        int hashed;
        int reused;
        int unknown;
        int missingPrimary;
        int missingReplica;
        int unreadable;

        Preview(ZoneId zone) {
            this.zone = zone;
        }

        Preview() {
            this(ZoneId.systemDefault());
        }

        /**
         * Only matched files come here, so bytes, videos, photos, days and unknown cover just
         * those; a file whose day is Long.MIN_VALUE counts as unknown and stays out of days. Two
         * photos on the same day leave days holding that day with 2.
         */
        void add(CleanupMedia.Item item) {
            files.add(item);
            bytes += item.size;
            if (item.video()) videos++; else photos++;
            long day = item.day(zone);
            if (day == Long.MIN_VALUE) unknown++;
            else days.merge(day, 1, Integer::sum);
        }

        /**
         * Keeps matched files in list order that pass Item.inRange in the preview's own zone; the
         * preview itself is not changed.
         */
        List<CleanupMedia.Item> selected(boolean includeUnknown, long start, long end) {
            List<CleanupMedia.Item> selected = new ArrayList<>();
            for (CleanupMedia.Item item : files)
                if (item.inRange(includeUnknown, start, end, zone))
                    selected.add(item);
            return selected;
        }
    }

    Preview scan(List<String> replicas) throws Exception {
        return scan(replicas, null);
    }

    /**
     * The one-argument overload passes a null folder straight on to CleanupMedia.list.
     */
    Preview scan(List<String> replicas, String folder) throws Exception {
        check();
        OriginalFiles.requireAccess(context);
        progress.update("Reading the selected folder…");
        List<CleanupMedia.Item> media = this.media.list(folder);
        Preview preview = new Preview();
        List<CleanupMedia.Item> verifiable = new ArrayList<>();
        // Sends the replica list with no files before anything is hashed, so a server error about
        // the replicas ends the scan before the slow per-file work; the reply is not read.
        server.request("POST", "/api/v1/cleanup/match",
                new JSONObject().put("replica_ids", new JSONArray(replicas))
                        .put("files", new JSONArray()));
        check();
        // Both stores close when the loop ends or throws; records holds cached hashes and backup
        // supplies hashes already known to the upload queue.
        try (CleanupStore records = new CleanupStore(context);
                PhotoQueue backup = new PhotoQueue(context)) {
            long reported = 0;
            for (CleanupMedia.Item item : media) {
                check();
                preview.examined++;
                try {
                    // Lookup order is the cleanup cache, then the backup queue, then reading the
                    // file; only a fresh read counts as hashed and is cached, the other two count
                    // as reused.
                    item.sha = records.cachedHash(item);
                    if (item.sha == null) item.sha = CleanupStore.backupHash(backup, item);
                    if (item.sha == null) {
                        item.sha = this.media.hash(item);
                        preview.hashed++;
                        records.cacheHash(item);
                    } else preview.reused++;
                    verifiable.add(item);
                } catch (IOException | SecurityException ignored) {
                    preview.unreadable++;
                }
                // With 450 readable files the server sees batches of 200 and 200 here, and the
                // last 50 after the loop.
                if (verifiable.size() >= 200) {
                    match(replicas, verifiable, preview);
                    verifiable.clear();
                }
                // reported starts at 0, so the first file reports at once; after that updates come
                // at most every 250 ms.
                if (SystemClock.elapsedRealtime() - reported > 250) {
                    progress.update(String.format(Locale.getDefault(),
                            "Checking folder: %,d / %,d · %,d match · %,d unchanged",
                            preview.examined, media.size(), preview.files.size(),
                            preview.reused));
                    reported = SystemClock.elapsedRealtime();
                }
            }
            if (!verifiable.isEmpty()) match(replicas, verifiable, preview);
        }
        check();
        return preview;
    }

    /**
     * Sends one batch and sorts each item by the reply: eligible keys go into the preview,
     * excluded keys with reason primary or replica raise those counters, and any other item is
     * dropped without a count.
     */
    private void match(List<String> replicas, List<CleanupMedia.Item> media,
            Preview preview) throws Exception {
        check();
        progress.update("Confirming saved copies for "
                + preview.examined + " files…");
        JSONArray files = new JSONArray();
        Set<String> checked = new HashSet<>();
        for (CleanupMedia.Item item : media) {
            // Files with the same hash and size are sent once, but every copy is placed by the
            // shared reply below.
            if (!checked.add(key(item.sha, item.size))) continue;
            files.put(new JSONObject().put("sha256", item.sha).put("size", item.size));
        }
        JSONObject matched = server.request("POST", "/api/v1/cleanup/match",
                new JSONObject().put("replica_ids", new JSONArray(replicas))
                        .put("files", files));
        check();
        Set<String> protectedKeys = new HashSet<>();
        // eligible must be present or getJSONArray throws and the scan ends; excluded is optional.
        JSONArray eligible = matched.getJSONArray("eligible");
        for (int i = 0; i < eligible.length(); i++) {
            JSONObject item = eligible.getJSONObject(i);
            protectedKeys.add(key(item.getString("sha256"), item.getLong("size")));
        }
        Map<String, String> reasons = new HashMap<>();
        JSONArray excluded = matched.optJSONArray("excluded");
        if (excluded != null) for (int i = 0; i < excluded.length(); i++) {
            JSONObject item = excluded.getJSONObject(i);
            reasons.put(key(item.getString("sha256"), item.getLong("size")),
                    item.optString("reason"));
        }
        // An eligible key wins over an excluded reason for the same key.
        for (CleanupMedia.Item item : media) {
            String itemKey = key(item.sha, item.size);
            if (protectedKeys.contains(itemKey)) preview.add(item);
            else if ("primary".equals(reasons.get(itemKey))) preview.missingPrimary++;
            else if ("replica".equals(reasons.get(itemKey))) preview.missingReplica++;
        }
    }

    /**
     * Content key used to compare local files with server entries; hash "ab" and size 10 give
     * "ab:10".
     */
    static String key(String sha, long size) { return sha + ":" + size; }

    /**
     * For each group of 20 files every file is rehashed; a changed or unreadable file is recorded
     * as not deleted and never sent. The rest go to the check endpoint, and only those listed as
     * eligible are removed, each marked with records.removing first. After all groups finish,
     * PhotoQueue's saved scans are invalidated.
     */
    void deleteBatch(CleanupStore records, String runId, List<String> replicas,
            List<CleanupMedia.Item> media) throws Exception {
        // 45 files give groups starting at 0, 20 and 40, the last holding 5.
        for (int start = 0; start < media.size(); start += 20) {
            check();
            List<CleanupMedia.Item> attempted = new ArrayList<>();
            JSONArray files = new JSONArray();
            for (CleanupMedia.Item item : media.subList(start,
                    Math.min(start + 20, media.size()))) {
                check();
                progress.update("Rechecking “" + item.name + "”…");
                try {
                    // Comparing with the scan-time hash means a file edited or replaced since then
                    // is kept.
                    if (!item.sha.equals(this.media.hash(item))) {
                        records.result(runId, item, false);
                        continue;
                    }
                    attempted.add(item);
                    files.put(new JSONObject().put("sha256", item.sha)
                            .put("size", item.size));
                } catch (IOException | SecurityException stillUnreadable) {
                    records.result(runId, item, false);
                }
            }
            // A group where every file changed or failed makes no server call.
            if (attempted.isEmpty()) continue;
            check();
            // Taken before the request, so the validity window also counts the time the request
            // itself took.
            long startedMs = SystemClock.elapsedRealtime();
            JSONObject check = server.request("POST", "/api/v1/cleanup/check",
                    new JSONObject().put("replica_ids", new JSONArray(replicas))
                            .put("files", files));
            check();
            Set<String> eligible = new HashSet<>();
            JSONArray array = check.getJSONArray("eligible");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                eligible.add(key(item.getString("sha256"), item.getLong("size")));
            }
            // The server's confirmation is trusted for at most 60 seconds.
            long validUntilMs = startedMs
                    + Math.min(60L, check.getLong("valid_for_seconds")) * 1000L;
            // A valid_for_seconds of 300 is capped to 60, so deletions must end within 60 s of
            // startedMs; a reply of 10 gives 10 s. Once past, the exception leaves this group's
            // remaining files and all later groups untouched, with results already stored for
            // earlier ones.
            for (CleanupMedia.Item item : attempted) {
                check();
                if (SystemClock.elapsedRealtime() >= validUntilMs)
                    throw new IllegalStateException(
                            "Backup check expired. Review the remaining files again.");
                boolean deleted = false;
                if (eligible.contains(key(item.sha, item.size))) {
                    // The file is marked as being removed before removeExact runs.
                    records.removing(runId, item);
                    deleted = this.media.removeExact(item);
                }
                // Every attempted file gets a result, whether it was ineligible, could not be
                // removed or was removed.
                records.result(runId, item, deleted);
                progress.update(records.summary(runId));
            }
        }
        // Reached only when all groups finish; a failed check or an expired window skips it.
        try (PhotoQueue backup = new PhotoQueue(context)) {
            backup.invalidateScans();
        }
    }
}
