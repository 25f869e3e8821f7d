/*
 * Reads the device media library through MediaStore and turns its image and video rows into Photo
 * records, grouped into Folder records keyed by volume and folder path. The list queries go
 * through query(), which sorts newest-added first. Callers pass visible() plus, for a single
 * folder, a filter that differs by release: an exact volume and relative-path match from Android Q
 * on, and a LIKE on the absolute file path before that. folders() builds the browsing list,
 * folder() loads one folder with per-day counts, page() walks a folder in keyset pages, and
 * currentFolder() maps one item URI back to its folder key.
 */
package app.branevo.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

final class LocalPhotos {

    static final long MAX_BYTES = 64L << 30;

    static final Uri COLLECTION = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Queries the Files collection rather than the Images one, so a single result set holds both
     * images and videos; types() narrows it to those two media types.
     */
    static final Uri ALL_MEDIA = MediaStore.Files.getContentUri("external");
    /**
     * Column order matters because Photo reads columns 0 to 8 by position. The first seven must
     * stay aligned with LEGACY, and index 7 and 8 must stay RELATIVE_PATH and VOLUME_NAME.
     */
    static final String[] MODERN = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.VOLUME_NAME,
            MediaStore.MediaColumns.DURATION
    };
    /**
     * Pre-Q layout: index 7 is the absolute file path, from which Photo derives the folder.
     * DURATION sits at index 8 here but index 9 in MODERN, which is why Photo looks it up by name.
     */
    static final String[] LEGACY = {
            BaseColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DURATION
    };

    static String types() {
        return "media_type IN (" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
                + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
    }

    static String[] projection() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MODERN : LEGACY;
    }

    /**
     * Drops zero-size rows, plus rows still being written (Q and up) and rows in the trash (R and
     * up), since those two columns don't exist on earlier releases.
     */
    static String visible() {
        return types()
                + " AND " + MediaStore.MediaColumns.SIZE + " > 0"
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? " AND " + MediaStore.MediaColumns.IS_PENDING + "=0" : "")
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? " AND " + MediaStore.MediaColumns.IS_TRASHED + "=0" : "");
    }

    static final class Photo {
        final long id;
        final Uri uri;
        final String name;
        final String mime;
        final long size;
        final long taken;
        final long added;
        final long modified;
        final String folder;
        final String volume;
        final String folderKey;
        final boolean video;
        final long duration;

        Photo(Cursor c) {
            id = c.getLong(0);
            name = c.getString(1);
            String m = c.getString(2);
            // A missing or non-media MIME type falls back to image/jpeg, so such a row is never
            // treated as a video.
            mime = m == null || (!m.startsWith("image/") && !m.startsWith("video/"))
                    ? "image/jpeg" : m;
            video = mime.startsWith("video/");
            int durationColumn = c.getColumnIndex(MediaStore.MediaColumns.DURATION);
            // Negative durations clamp to zero.
            duration = durationColumn < 0 ? 0 : Math.max(0, c.getLong(durationColumn));
            size = c.getLong(3);
            // Clamped so a negative taken time reads as absent in MediaDates.effective.
            taken = Math.max(0, c.getLong(4));
            added = c.getLong(5);
            modified = c.getLong(6);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH is already volume-relative; a null volume falls back to the
                // primary external volume.
                folder = path(c.getString(7));
                volume = c.getString(8) == null
                        ? MediaStore.VOLUME_EXTERNAL_PRIMARY : c.getString(8);
            } else {
                // Before Q the folder is the parent directory of the file path, e.g.
                // /storage/emulated/0/DCIM/Camera/img.jpg gives /storage/emulated/0/DCIM/Camera/,
                // and every row shares the volume name legacy.
                String file = c.getString(7);
                folder = path(file == null ? "" : new File(file).getParent());
                volume = "legacy";
            }
            // Example: volume external_primary and folder DCIM/Camera/ give external_primary, a
            // newline, then DCIM/Camera/.
            folderKey = key(volume, folder);
            // Item URIs point into the Video or Images collection according to the resolved MIME
            // type, not into the Files collection used for querying.
            uri = ContentUris.withAppendedId(
                    video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : COLLECTION, id);
        }

        long day() { return FolderPolicy.day(MediaDates.effective(taken, modified, added)); }
        /**
         * Changes whenever the modified time or size changes. For example, image id 42, modified
         * 1700000000 and size 5000 give 42:1700000000:5000, while videos get a video: and volume
         * prefix. MediaDates.SOURCE parses this same shape.
         */
        String source() {
            return (video ? "video:" + volume + ":" : "")
                    + id + ":" + modified + ":" + size;
        }
        String cacheKey() { return uri + ":" + modified + ":" + size; }
    }

    /**
     * Callers fill count, videos and at most four previews; only folder() fills days, which maps
     * FolderPolicy.day values to item counts.
     */
    static final class Folder {
        final String volume, path, key, name;
        final List<Photo> previews = new ArrayList<>(4);
        final TreeMap<Long, Integer> days = new TreeMap<>();
        int count, videos;

        Folder(Photo p) { this(p.volume, p.folder); }

        Folder(String volume, String path) {
            this.volume = volume;
            this.path = LocalPhotos.path(path);
            key = key(volume, this.path);
            // The name is the last path segment without its trailing slash, so DCIM/Camera/ gives
            // Camera; the empty root path shows as Storage.
            String visible = this.path.endsWith("/")
                    ? this.path.substring(0, this.path.length() - 1) : this.path;
            name = visible.isEmpty() ? "Storage" : visible.substring(visible.lastIndexOf('/') + 1);
        }

        long count(long from, long to) {
            // Bounds are inclusive. from > to returns zero early because TreeMap.subMap throws
            // IllegalArgumentException when from is greater than to.
            if (from > to) return 0;
            long sum = 0;
            for (int c : days.subMap(from, true, to, true).values()) sum += c;
            return sum;
        }

        String counts() {
            // For count 5 with 1 video this yields 4 photos · 1 video.
            int photos = count - videos;
            if (count == 0) return "0 items";
            if (photos == 0) return videos + (videos == 1 ? " video" : " videos");
            if (videos == 0) return photos + (photos == 1 ? " photo" : " photos");
            return photos + (photos == 1 ? " photo" : " photos")
                    + " · " + videos + (videos == 1 ? " video" : " videos");
        }

        String location() {
            // Legacy paths are already absolute. Primary-volume paths show bare, and other volumes
            // are prefixed with their name.
            if (volume.equals("legacy")) return path;
            String drive = volume.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    ? "" : volume + " · ";
            return drive + path;
        }

        /**
         * Builds an external-storage DocumentsContract URI whose document id is volume:path
         * without a trailing slash. Returns null when a legacy path can't be mapped to a volume.
         */
        Uri documentUri(Context context) {
            String location = path;
            String providerVolume;
            if (volume.equals("legacy")) {
                String base = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                // E.g. base /storage/emulated/0/ and path /storage/emulated/0/DCIM/ give
                // primary:DCIM.
                if (path.startsWith(base)) {
                    providerVolume = "primary";
                    location = path.substring(base.length());
                } else if (path.startsWith("/storage/")) {
                    // Index 9 is just past /storage/, so /storage/ABCD-1234/DCIM/ gives volume
                    // ABCD-1234 and location DCIM/. A path with no slash after the volume gives
                    // null.
                    int slash = path.indexOf('/', 9);
                    if (slash < 0) return null;
                    providerVolume = path.substring(9, slash);
                    location = path.substring(slash + 1);
                } else return null;
            } else if (volume.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY)) {
                providerVolume = "primary";
            } else {
                providerVolume = volume;
                // Matches the MediaStore volume name against storage volume UUIDs ignoring case
                // and takes the UUID as StorageManager spells it; with no match the volume name is
                // used as is.
                StorageManager storage = context.getSystemService(StorageManager.class);
                for (var candidate : storage.getStorageVolumes()) {
                    if (candidate.getUuid() != null
                            && candidate.getUuid().equalsIgnoreCase(volume)) {
                        providerVolume = candidate.getUuid();
                        break;
                    }
                }
            }
            if (location.endsWith("/")) location = location.substring(0, location.length() - 1);
            return DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", providerVolume + ":" + location);
        }
    }

    /**
     * Makes a folder path end in a slash so keys and RELATIVE_PATH comparisons agree; null and
     * empty become the empty root path.
     */
    static String path(String value) {
        if (value == null || value.isEmpty()) return "";
        return value.endsWith("/") ? value : value + "/";
    }

    static String key(String volume, String path) { return volume + "\n" + path(path); }

    /**
     * A limit of zero or less means no limit. Sorting on DATE_ADDED then _ID gives every row a
     * fixed position, which page() relies on for its keyset cursor.
     */
    static Cursor query(Context c, String where, String[] args, int limit,
                        CancellationSignal signal) {
        Bundle b = new Bundle();
        b.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where);
        b.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
        b.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                MediaStore.MediaColumns.DATE_ADDED + " DESC, " + BaseColumns._ID + " DESC");
        if (limit > 0) b.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
        Cursor cursor = c.getContentResolver().query(ALL_MEDIA, projection(), b, signal);
        // A null cursor becomes an exception, so callers never receive null.
        if (cursor == null) throw new IllegalStateException("Media library is unavailable");
        return cursor;
    }

    /**
     * Makes one pass over every visible item, grouping rows by folderKey. Because rows arrive
     * newest-added first, the four previews are the newest items; days stay empty here.
     */
    static List<Folder> folders(Context c, CancellationSignal signal) {
        LinkedHashMap<String, Folder> out = new LinkedHashMap<>();
        try (Cursor rows = query(c, visible(), null, 0, signal)) {
            while (rows.moveToNext()) {
                // Throws OperationCanceledException once the signal is cancelled;
                // try-with-resources still closes the cursor.
                signal.throwIfCanceled();
                Photo photo = new Photo(rows);
                Folder folder = out.get(photo.folderKey);
                if (folder == null) out.put(photo.folderKey, folder = new Folder(photo));
                folder.count++;
                if (photo.video) folder.videos++;
                if (folder.previews.size() < 4) folder.previews.add(photo);
            }
        }
        List<Folder> list = new ArrayList<>(out.values());
        // Sorted case-insensitively by name, with the key breaking ties such as two Camera folders
        // on different volumes.
        list.sort(Comparator
                .comparing((Folder f) -> f.name.toLowerCase(Locale.ROOT))
                .thenComparing(f -> f.key));
        return list;
    }

    /**
     * folders must be mutable. Keys without a newline, or with nothing before it, are skipped, and
     * the added folders have zero counts and no previews.
     */
    static void includeEnabled(List<Folder> folders, Set<String> enabled) {
        // Saved folders that no longer appear in the media index are still listed.
        Set<String> present = new HashSet<>();
        for (Folder folder : folders) present.add(folder.key);
        for (String key : enabled) {
            int separator = key.indexOf('\n');
            if (separator <= 0 || present.contains(key)) continue;
            folders.add(new Folder(key.substring(0, separator),
                    key.substring(separator + 1)));
        }
        // Re-sorted so the added folders take the same order that folders() produces.
        folders.sort(Comparator
                .comparing((Folder folder) -> folder.name.toLowerCase(Locale.ROOT))
                .thenComparing(folder -> folder.key));
    }

    /**
     * The key must hold a non-empty volume before the newline, else IllegalArgumentException.
     * Unlike folders(), this reads only the one folder and also fills days.
     */
    static Folder folder(Context c, String key, CancellationSignal signal) {
        int separator = key.indexOf('\n');
        if (separator < 1) throw new IllegalArgumentException("Folder is missing");
        Folder folder = new Folder(key.substring(0, separator), key.substring(separator + 1));
        List<String> args = new ArrayList<>();
        try (Cursor rows = query(c, folderWhere(folder, args), args.toArray(new String[0]), 0,
                signal)) {
            while (rows.moveToNext()) {
                signal.throwIfCanceled();
                Photo photo = new Photo(rows);
                folder.count++;
                if (photo.video) folder.videos++;
                folder.days.merge(photo.day(), 1, Integer::sum);
                if (folder.previews.size() < 4) folder.previews.add(photo);
            }
        }
        return folder;
    }

    /**
     * Appends bind arguments to args in the order the returned placeholders use them.
     */
    static String folderWhere(Folder folder, List<String> args) {
        String where = visible();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            args.add(folder.volume);
            args.add(folder.path);
            return where + " AND " + MediaStore.MediaColumns.VOLUME_NAME + "=?"
                    + " AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
        }
        // Backslash is escaped first so the backslashes added for % and _ aren't doubled; e.g.
        // /sdcard/My_Pics/ becomes /sdcard/My\_Pics/.
        String escaped = folder.path.replace("\\", "\\\\")
                .replace("%", "\\%").replace("_", "\\_");
        args.add(escaped + "%");
        // The NOT LIKE pattern drops files in subfolders and keeps only direct children:
        // /sdcard/Pics/a.jpg passes, /sdcard/Pics/old/b.jpg does not.
        args.add(escaped + "%/%");
        return where + " AND " + MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'"
                + " AND " + MediaStore.MediaColumns.DATA + " NOT LIKE ? ESCAPE '\\'";
    }

    /**
     * Uses the same folder filter as folderWhere(). after is the last item of the previous page,
     * or null for the first page; limit must not be negative, and zero yields an empty list.
     */
    static List<Photo> page(Context c, Folder folder, Photo after, int limit,
                            CancellationSignal signal) {
        String where = visible();
        List<String> args = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            where += " AND " + MediaStore.MediaColumns.VOLUME_NAME + "=?"
                    + " AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            args.add(folder.volume);
            args.add(folder.path);
        } else {
            String escaped = folder.path.replace("\\", "\\\\")
                    .replace("%", "\\%").replace("_", "\\_");
            where += " AND " + MediaStore.MediaColumns.DATA + " LIKE ? ESCAPE '\\'"
                    + " AND " + MediaStore.MediaColumns.DATA + " NOT LIKE ? ESCAPE '\\'";
            args.add(escaped + "%");
            args.add(escaped + "%/%");
        }
        // Keyset condition matching the DATE_ADDED DESC, _ID DESC sort. After added 1000 and id
        // 50, the next page holds rows added before 1000, or added at 1000 with an id below 50, so
        // ties on DATE_ADDED are neither skipped nor repeated.
        if (after != null) {
            where += " AND (" + MediaStore.MediaColumns.DATE_ADDED + "<?"
                    + " OR (" + MediaStore.MediaColumns.DATE_ADDED + "=? AND "
                    + BaseColumns._ID + "<?))";
            args.add(Long.toString(after.added));
            args.add(Long.toString(after.added));
            args.add(Long.toString(after.id));
        }
        List<Photo> results = new ArrayList<>(limit);
        try (Cursor rows = query(c, where, args.toArray(new String[0]), limit, signal)) {
            // The size check caps the list at limit even if the cursor returns more rows.
            while (results.size() < limit && rows.moveToNext()) {
                signal.throwIfCanceled();
                results.add(new Photo(rows));
            }
        }
        return results;
    }

    /**
     * Takes the numeric id from the end of the item URI and looks it up in the Files collection,
     * so both image and video URIs work. Returns null when the cursor is null or the row is
     * missing or fails visible().
     */
    static String currentFolder(Context c, String uri) {
        try (Cursor rows = c.getContentResolver().query(
                ContentUris.withAppendedId(ALL_MEDIA, ContentUris.parseId(Uri.parse(uri))),
                projection(), visible(), null, null)) {
            return rows != null && rows.moveToFirst() ? new Photo(rows).folderKey : null;
        }
    }
}
