/*
 * Shows one card per enabled photo folder, with a 2×2 thumbnail preview, name, counts, rule label
 * and status. Tapping a card hands its folder to choose. refresh loads the folders on the
 * executor, then rebuilds the rows on the UI thread and calls update. update fetches the policy
 * label and status text for a snapshot of the rows in the background and writes them on the UI
 * thread. close cancels the signal shared with folder loading, releases the thumbnails and makes
 * any callbacks still pending return early.
 */
package app.branevo.backup;

import android.graphics.Color;
import android.graphics.Typeface;

final class BackupFolderList extends android.widget.LinearLayout
        implements AutoCloseable {
    final android.app.Activity activity;
    final java.util.concurrent.Executor executor;
    final java.util.function.Consumer<LocalPhotos.Folder> choose;
    final PhotoThumbnails thumbnails;
    /**
     * Passed to every LocalPhotos.folder call so that close can cancel folder loads still in
     * progress.
     */
    final android.os.CancellationSignal signal = new android.os.CancellationSignal();
    final java.util.List<Row> rows = new java.util.ArrayList<>();
    /**
     * While a load is in flight, a new refresh request is dropped rather than queued; an update
     * request that comes while one is in flight runs once that one ends, on the rows of that time.
     * The flags are cleared inside the UI-thread callback.
     */
    boolean loading;
    boolean updating;
    boolean updateAgain;
    boolean closed;
    /**
     * Runs on the UI thread after each rebuild. The default does nothing.
     */
    Runnable onLoaded = () -> {};
    /**
     * The default chooser opens FolderBackupActivity with the folder key in the "folder" extra.
     */
    BackupFolderList(MainActivity activity) {
        this(
                activity,
                activity.executor,
                folder -> activity.startActivity(new android.content.Intent(
                        activity,
                        FolderBackupActivity.class
                ).putExtra(
                        "folder",
                        folder.key
                ))
        );
    }
    BackupFolderList(
            android.app.Activity activity,
            java.util.concurrent.Executor executor,
            java.util.function.Consumer<LocalPhotos.Folder> choose
    ) {
        super(activity);
        this.activity = activity;
        this.executor = executor;
        this.choose = choose;
        setOrientation(VERTICAL);
        thumbnails = new PhotoThumbnails(activity);
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 12 dp at density 2.625
     * gives 31.5 + 0.5, which is 32 px.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
    android.graphics.drawable.GradientDrawable background(int color, int radius) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    android.widget.TextView text(String value, int sp, int color, boolean bold) {
        android.widget.TextView view = new android.widget.TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setLineSpacing(dp(3), 1);
        return view;
    }
    void refresh() {
        if (loading || closed) return;
        loading = true;
        executor.execute(() -> {
            java.util.List<LocalPhotos.Folder> loaded = new java.util.ArrayList<>();
            try (PhotoQueue queue = new PhotoQueue(activity)) {
                // Folders are sorted case-insensitively by name, with the key breaking ties so
                // that equal names keep a stable order.
                for (String key : queue.enabledFolders())
                    loaded.add(LocalPhotos.folder(activity, key, signal));
                loaded.sort(java.util.Comparator
                        .comparing((LocalPhotos.Folder folder) -> folder.name.toLowerCase(java.util.Locale.ROOT))
                        .thenComparing(folder -> folder.key));
            } catch (Exception ignored) {
            }
            activity.runOnUiThread(() -> {
                loading = false;
                // loading is cleared before the closed check, so a closed list never reloads but
                // also does not stay marked as busy.
                if (closed) return;
                removeAllViews();
                rows.clear();
                for (LocalPhotos.Folder folder : loaded) {
                    Row row = new Row(folder);
                    rows.add(row);
                    addView(row);
                }
                // The placeholder also appears when loading failed before any folder was read.
                if (loaded.isEmpty()) {
                    android.widget.TextView empty = text(
                            "No folders enabled",
                            14,
                            MainActivity.MUTED,
                            false
                    );
                    empty.setPadding(0, dp(12), 0, dp(12));
                    addView(empty);
                }
                // Labels and status are filled only after the rows exist, because update reads the
                // rows list.
                update();
                onLoaded.run();
            });
        });
    }
    void update() {
        if (closed) return;
        if (updating) { updateAgain = true; return; }
        updating = true;
        // The rows are copied on the calling thread so the background task works on a fixed list
        // even if refresh replaces rows meanwhile.
        java.util.List<Row> snapshot = new java.util.ArrayList<>(rows);
        executor.execute(() -> {
            java.util.List<String[]> values = new java.util.ArrayList<>();
            try (PhotoQueue queue = new PhotoQueue(activity)) {
                for (Row row : snapshot) {
                    FolderPolicy policy = queue.policy(row.folder.key);
                    values.add(new String[]{
                            policy.label(),
                            queue.folderStatus(row.folder, policy).cardText()
                    });
                }
            } catch (Exception ignored) {
            }
            activity.runOnUiThread(() -> {
                updating = false;
                if (closed) return;
                for (int index = 0; index < values.size(); index++) {
                    snapshot.get(index).rule.setText(values.get(index)[0]);
                    snapshot.get(index).status.setText(values.get(index)[1]);
                }
                if (updateAgain) { updateAgain = false; update(); }
            });
        });
    }
    @Override
    public void close() {
        closed = true;
        signal.cancel();
        thumbnails.close();
    }
    /**
     * A folder card with a rounded white background, a preview grid on the left and text on the
     * right. The whole card is focusable and clickable.
     */
    final class Row extends android.widget.LinearLayout {
        final LocalPhotos.Folder folder;
        final android.widget.TextView rule;
        final android.widget.TextView status;
        Row(LocalPhotos.Folder folder) {
            super(activity);
            this.folder = folder;
            setOrientation(HORIZONTAL);
            setGravity(android.view.Gravity.CENTER_VERTICAL);
            setPadding(0, dp(16), 0, dp(16));
            setMinimumHeight(dp(110));
            setBackground(background(Color.WHITE, 12));
            android.widget.LinearLayout preview = new android.widget.LinearLayout(activity);
            preview.setOrientation(VERTICAL);
            // Clipping to the outline makes the thumbnails follow the preview's rounded corners.
            preview.setClipToOutline(true);
            preview.setBackground(background(Color.rgb(224, 233, 227), 10));
            addView(preview, new LayoutParams(dp(68), dp(68)));
            // Two weighted rows of two weighted cells each. index = group * 2 + column numbers the
            // cells 0 to 3. When there are fewer previews, the extra cells are bound to null; with
            // 3 previews, cell 3 gets null.
            for (int group = 0; group < 2; group++) {
                android.widget.LinearLayout rowView = new android.widget.LinearLayout(activity);
                preview.addView(rowView, new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        0,
                        1
                ));
                for (int column = 0; column < 2; column++) {
                    android.widget.ImageView cell = new android.widget.ImageView(activity);
                    cell.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                    LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                    params.setMargins(1, 1, 1, 1);
                    rowView.addView(cell, params);
                    int index = group * 2 + column;
                    thumbnails.bind(
                            cell,
                            index < folder.previews.size()
                                    ? folder.previews.get(index)
                                    : null
                    );
                }
            }
            android.widget.LinearLayout text = new android.widget.LinearLayout(activity);
            text.setOrientation(VERTICAL);
            LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            textParams.leftMargin = dp(14);
            addView(text, textParams);
            android.widget.TextView title = text(folder.name + "  ›", 17, MainActivity.INK, true);
            title.setMaxLines(1);
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            text.addView(title);
            text.addView(text(folder.counts(), 13, MainActivity.MUTED, false));
            // Start empty and are filled later by update.
            rule = text("", 12, MainActivity.MUTED, false);
            text.addView(rule);
            status = text("", 12, MainActivity.GREEN, false);
            text.addView(status);
            // Gives accessibility services the folder name and counts in place of the visual
            // layout.
            setContentDescription(folder.name + ", " + folder.counts());
            setFocusable(true);
            setOnClickListener(view -> choose.accept(folder));
        }
    }
}
