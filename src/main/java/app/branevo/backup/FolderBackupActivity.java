/*
 * Shows and edits the backup settings of one folder on a screen built entirely in code, using a
 * single background thread for every database and media read. load() scans the folder and reads
 * its saved policy and enabled flag, then posts the results to the main thread to fill the header,
 * switches, range list and timeline. Each edit goes through mutate(), which writes through a
 * PhotoQueue, rereads the policy and rebinds the views. While the screen is resumed, a 1.5 s tick
 * refreshes the status text. A media observer schedules a reload 700 ms after the last change in a
 * burst. The flags loading, saving and statsPending keep each kind of background work from
 * overlapping itself. changingFields marks the times when the code, not the user, writes the date
 * fields.
 */
package app.branevo.backup;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Screen for one folder: status, enable switch, editable date ranges and a timeline. */
public final class FolderBackupActivity extends Activity {
    /**
     * Colour constants shared with MainActivity, so both screens use the same palette.
     */
    static final int INK = MainActivity.INK, GREEN = MainActivity.GREEN, MUTED = MainActivity.MUTED,
            BG = MainActivity.BG;

    /**
     * Every view update from background work is posted through this handler, because views may
     * only be touched on the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the scan, save and status tasks one at a time, in the order they are
     * submitted.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Passed to the folder scan and cancelled in onDestroy, so a scan that is still running can
     * stop early.
     */
    final CancellationSignal signal = new CancellationSignal();
    Settings settings;
    String key;
    LocalPhotos.Folder folder;
    FolderPolicy policy;
    /**
     * loading, saving and statsPending each block a second load, save or status refresh while one
     * is in flight. changingFields is true while code sets the date fields, so the text watcher
     * does not treat that as typing. resumed is true between onResume and onPause.
     */
    boolean loading, saving, changingFields, statsPending, resumed;
    /**
     * Zero means the editor adds a new range. Any other value is the id of the range being edited,
     * and it is passed to saveRange.
     */
    long editingId;
    /**
     * Holds the saved instance state until the first successful load applies it. It is then set to
     * null.
     */
    Bundle restored;
    LinearLayout root, ranges, editor;
    TextView title, path, total, status, startLabel, selectionCount, hint;
    ProgressBar progress;
    Switch enabled, allTime;
    EditText from, to;
    Button add, cancel, selectMode, moveMode;
    FolderTimelineView timeline;

    /**
     * Polls the backup status every 1500 ms. It stops rescheduling itself once resumed is false,
     * and onPause also removes any pending run.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            refreshProgress();
            main.postDelayed(this, 1500);
        }
    };
    final Runnable changed = this::load;
    /**
     * Debounces media changes. Each change removes the pending reload and posts a new one, so a
     * burst of ten changes 100 ms apart gives a single load 700 ms after the last one.
     */
    final ContentObserver observer = new ContentObserver(main) {
        @Override public void onChange(boolean selfChange) {
            main.removeCallbacks(changed);
            main.postDelayed(changed, 700);
        }
    };

    /**
     * The folder key must contain a newline. Without one the screen finishes before building any
     * views and before registering the observer.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        settings = new Settings(this);
        key = getIntent().getStringExtra("folder");
        restored = saved;
        if (key == null || !key.contains("\n")) {
            finish();
            return;
        }
        build();
        // Registered for descendants too (true), so a change to any media item under
        // LocalPhotos.ALL_MEDIA triggers the debounced reload.
        getContentResolver().registerContentObserver(LocalPhotos.ALL_MEDIA, true, observer);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // key is null only when onCreate finished early. In that case no load and no tick are
        // started.
        if (key != null) {
            load();
            main.post(tick);
        }
    }

    @Override protected void onPause() {
        resumed = false;
        // Stops the polling tick and any pending debounced reload. onResume calls load() again
        // anyway, so changes seen while paused are not lost.
        main.removeCallbacks(tick);
        main.removeCallbacks(changed);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The scan is cancelled first and pending posts are dropped. The executor is then shut
        // down, which still lets queued tasks finish; their posted results check isDestroyed()
        // before touching views.
        signal.cancel();
        main.removeCallbacksAndMessages(null);
        io.shutdown();
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // If the screen is recreated again before the first load completes, the earlier saved
        // bundle is passed on unchanged, so the user's fields and viewport are not lost.
        if (folder == null) {
            if (restored != null) out.putAll(restored);
            return;
        }
        out.putString("from", from.getText().toString());
        out.putString("to", to.getText().toString());
        out.putLong("editing", editingId);
        // The visible timeline window and the drag mode are saved so load() can restore them on
        // the first load after recreation.
        out.putDouble("left", timeline.left);
        out.putDouble("right", timeline.right);
        out.putBoolean("moving", timeline.moving);
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, 18 dp at density 2.625 is 47.25,
     * which becomes 47 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Groups digits in the default locale's style, for example 12345 is shown as "12,345" in an
     * English locale.
     */
    String number(long value) { return NumberFormat.getIntegerInstance().format(value); }
    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }
    /**
     * Adds an empty spacer 1 px wide and the given height in dp.
     */
    void gap(LinearLayout parent, int value) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(value))); }
    /**
     * Creates a white rounded card and appends it to root right away, so root must already exist
     * and cards appear in the order they are created.
     */
    LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(shape(Color.WHITE, 22));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(14);
        root.addView(card, params);
        return card;
    }
    Button button(String value, boolean primary) {
        Button button = new Button(this);
        button.setText(value); button.setAllCaps(false); button.setTextSize(14);
        button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setTextColor(primary ? Color.WHITE : GREEN);
        button.setBackground(shape(primary ? GREEN : Color.rgb(227, 241, 236), 12));
        return button;
    }
    Switch toggle(String value) {
        Switch view = new Switch(this);
        view.setText(value); view.setTextSize(16); view.setTextColor(INK);
        view.setMinHeight(dp(52));
        // The thumb is green when checked and grey in every other state; the empty state set acts
        // as the fallback.
        ColorStateList thumb = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{GREEN, Color.rgb(144, 158, 154)});
        view.setThumbTintList(thumb);
        view.setTrackTintList(ColorStateList.valueOf(Color.rgb(208, 225, 219)));
        return view;
    }

    void build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(8), dp(18), dp(24));
        scroll.addView(root);
        setContentView(scroll);
        // On API 30 and above the padding also covers the on-screen keyboard, so the date fields
        // can scroll above it. Older versions pad by the system window insets only.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets all = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(all.left, all.top, all.right, all.bottom);
            } else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header);
        Button back = button("‹", false); back.setTextSize(32); back.setBackgroundColor(Color.TRANSPARENT);
        back.setContentDescription("Back");
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(56)));
        back.setOnClickListener(view -> finish());
        // The text after the first newline in the key is shown as the title until the scanned
        // folder name replaces it. For example, "x\nCamera" gives "Camera".
        String fallback = key.substring(key.indexOf('\n') + 1);
        title = text(fallback, 25, INK, true); title.setMaxLines(2);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        path = text("", 12, MUTED, false);
        path.setPadding(dp(8), 0, dp(8), dp(18));
        root.addView(path);

        LinearLayout status = card();
        total = text("Loading…", 25, INK, true);
        status.addView(total);
        gap(status, 8);
        this.status = text("", 14, MUTED, false);
        status.addView(this.status);
        gap(status, 12);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000); progress.setProgressTintList(ColorStateList.valueOf(GREEN));
        status.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(5)));
        Button open = button("View photos & videos  ↗", false);
        gap(status, 16);
        status.addView(open, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        // Opens FoldersActivity with the same folder key.
        open.setOnClickListener(view -> startActivity(new Intent(this, FoldersActivity.class)
                .putExtra("folder", key)));

        LinearLayout policyCard = card();
        enabled = toggle("Back up this folder");
        policyCard.addView(enabled);
        startLabel = text("", 14, MUTED, false);
        policyCard.addView(startLabel);
        gap(policyCard, 10);
        allTime = toggle("All time");
        policyCard.addView(allTime);
        // Disabled until the folder's policy has been loaded.
        enabled.setEnabled(false); allTime.setEnabled(false);
        // These first listeners are swapped out in bindPolicy. There they are detached while the
        // checked state is set from saved data, so loading never triggers a save.
        enabled.setOnCheckedChangeListener((button, checked) -> mutate(queue ->
                queue.setFolderEnabled(key, checked), checked));
        allTime.setOnCheckedChangeListener((button, checked) -> mutate(queue ->
                queue.setAllTime(key, checked), checked));

        LinearLayout timelineCard = card();
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        timelineCard.addView(controls);
        controls.addView(text("Timeline", 18, INK, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(text("● Included", 12, GREEN, false));
        timeline = new FolderTimelineView(this);
        gap(timelineCard, 8);
        timelineCard.addView(timeline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(205)));
        LinearLayout modes = new LinearLayout(this);
        modes.setGravity(Gravity.CENTER_VERTICAL);
        timelineCard.addView(modes);
        selectMode = button("Select", true); moveMode = button("Move", false);
        modes.addView(selectMode, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams move = new LinearLayout.LayoutParams(0, dp(48), 1);
        move.leftMargin = dp(6);
        modes.addView(moveMode, move);
        selectMode.setOnClickListener(view -> mode(false));
        moveMode.setOnClickListener(view -> mode(true));
        String[] zoom = {"−", "+", "Fit"};
        for (String value : zoom) {
            Button button = button(value, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dp(value.equals("Fit") ? 44 : 42), dp(48));
            params.leftMargin = dp(6);
            modes.addView(button, params);
            button.setContentDescription(value.equals("−") ? "Zoom out"
                    : value.equals("+") ? "Zoom in" : "Show all dates");
            button.setOnClickListener(view -> {
                if (value.equals("Fit")) timeline.all();
                else timeline.zoom(value.equals("+") ? 2 : .5, .5);
            });
        }
        hint = text("Drag to select · Pinch to zoom", 12, MUTED, false);
        gap(timelineCard, 10);
        timelineCard.addView(hint);

        editor = new LinearLayout(this);
        editor.setOrientation(LinearLayout.VERTICAL);
        timelineCard.addView(editor);
        gap(editor, 18);
        LinearLayout fields = new LinearLayout(this);
        editor.addView(fields);
        from = dateField(fields, "From");
        to = dateField(fields, "Through");
        selectionCount = text("", 13, MUTED, false);
        gap(editor, 8);
        editor.addView(selectionCount);
        gap(editor, 12);
        add = button("Add range", true);
        editor.addView(add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        add.setOnClickListener(view -> saveRange());
        cancel = button("Cancel edit", false);
        gap(editor, 6);
        editor.addView(cancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        cancel.setVisibility(View.GONE);
        // Leaves edit mode but keeps the field text, so the dates can still be added as a new
        // range.
        cancel.setOnClickListener(view -> {
            editingId = 0;
            cancel.setVisibility(View.GONE);
            add.setText("Add range");
        });
        ranges = new LinearLayout(this);
        ranges.setOrientation(LinearLayout.VERTICAL);
        gap(timelineCard, 12);
        timelineCard.addView(ranges);

        // A drag on the timeline writes the dates into the fields while changingFields is set,
        // then calls updateSelection(false). The watcher therefore does not fire, and the timeline
        // is not told that the user typed.
        timeline.listener = (left, right) -> {
            changingFields = true;
            from.setText(FolderPolicy.date(left));
            to.setText(FolderPolicy.date(right));
            changingFields = false;
            updateSelection(false);
        };
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
            // Only user typing, or a date chosen in the picker, reaches updateSelection with
            // fromInput true.
            @Override public void afterTextChanged(Editable value) {
                if (!changingFields) updateSelection(true);
            }
        };
        from.addTextChangedListener(watcher); to.addTextChangedListener(watcher);
    }

    /**
     * Builds a labelled date field plus a Calendar button inside its own weighted column. Every
     * field after the first in the parent gets a 12 dp left margin.
     */
    EditText dateField(LinearLayout parent, String label) {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (parent.getChildCount() > 0) params.leftMargin = dp(12);
        parent.addView(wrap, params);
        wrap.addView(text(label, 12, MUTED, true));
        EditText edit = new EditText(this);
        edit.setTextSize(16); edit.setTextColor(INK); edit.setSingleLine(true);
        edit.setPadding(0, 0, 0, 0); edit.setMinHeight(dp(48));
        edit.setHint("YYYY-MM-DD");
        edit.setContentDescription(label + " date, YYYY-MM-DD");
        edit.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        wrap.addView(edit);
        Button picker = button("Calendar", false);
        picker.setContentDescription("Choose " + label.toLowerCase(Locale.ROOT) + " date");
        wrap.addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
        picker.setOnClickListener(view -> {
            // Opens the picker on the day typed in the field. If that text does not parse, it
            // opens on today.
            long day; try { day = FolderPolicy.parse(edit.getText().toString()); }
            catch (Exception ignored) { day = FolderPolicy.today(); }
            LocalDate date = LocalDate.ofEpochDay(day);
            // DatePickerDialog months run from 0 to 11, hence the +1 here and the -1 when seeding
            // it. The chosen date is written as ISO text, which fires the watcher as user input.
            new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) ->
                    edit.setText(LocalDate.of(year, month + 1, dayOfMonth).toString()),
                    date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()).show();
        });
        return edit;
    }

    /**
     * Switches the timeline between dragging a selection and dragging the view, and swaps the
     * filled style to whichever button is active.
     */
    void mode(boolean moving) {
        timeline.moving = moving;
        selectMode.setTextColor(moving ? GREEN : Color.WHITE);
        selectMode.setBackground(shape(moving ? Color.rgb(227, 241, 236) : GREEN, 12));
        moveMode.setTextColor(moving ? Color.WHITE : GREEN);
        moveMode.setBackground(shape(moving ? GREEN : Color.rgb(227, 241, 236), 12));
        hint.setText(moving ? "Drag to move · Pinch to zoom" : "Drag to select · Pinch to zoom");
    }

    /**
     * Skipped while a load is in flight, after destruction or while paused. Both the scan and the
     * queue reads run on the io thread, and all view changes happen in the posted block.
     */
    void load() {
        if (loading || isDestroyed() || !resumed) return;
        loading = true;
        io.execute(() -> {
            try {
                LocalPhotos.Folder scanned = LocalPhotos.folder(this, key, signal);
                final FolderPolicy savedPolicy;
                final boolean folderOn;
                try (PhotoQueue queue = new PhotoQueue(this)) {
                    savedPolicy = queue.policy(key);
                    folderOn = queue.folderEnabled(key);
                }
                main.post(() -> {
                    if (isDestroyed()) return;
                    loading = false;
                    // Field defaults and restored state apply only the first time a folder is
                    // bound. Later reloads keep the user's fields.
                    boolean firstLoad = folder == null;
                    // Reloads keep the current timeline viewport.
                    double preservedLeft = timeline.left, preservedRight = timeline.right;
                    folder = scanned; policy = savedPolicy;
                    title.setText(folder.name); path.setText(folder.location());
                    total.setText(folder.counts());
                    timeline.data(folder.days, policy);
                    if (!firstLoad) {
                        timeline.left = preservedLeft;
                        timeline.right = preservedRight;
                        timeline.clamp();
                    } else {
                        // The default range runs from the earliest day with files to the day
                        // before policy.since, but never before that earliest day. With days
                        // 100..200 and since 150: last = max(100, min(200, 149)) = 149. With no
                        // files, both ends are today.
                        long first = folder.days.isEmpty() ? FolderPolicy.today() : folder.days.firstKey();
                        long last = folder.days.isEmpty() ? first : Math.max(first,
                                Math.min(folder.days.lastKey(), policy.since - 1));
                        // Suppresses the text watcher while the code fills the fields, so
                        // restoring them does not count as typing.
                        changingFields = true;
                        from.setText(restored != null
                                ? restored.getString("from", FolderPolicy.date(first))
                                : FolderPolicy.date(first));
                        to.setText(restored != null
                                ? restored.getString("to", FolderPolicy.date(last))
                                : FolderPolicy.date(last));
                        changingFields = false;
                        if (restored != null) {
                            // Restore editor and timeline state saved before recreation.
                            editingId = restored.getLong("editing");
                            timeline.left = restored.getDouble("left", timeline.left);
                            timeline.right = restored.getDouble("right", timeline.right);
                            // A saved window with zero or negative width falls back to showing all
                            // dates. Any other saved window is clamped.
                            if (timeline.right <= timeline.left) timeline.all();
                            else timeline.clamp();
                            mode(restored.getBoolean("moving"));
                            // Cleared so later reloads keep the live viewport instead of
                            // reapplying the saved one.
                            restored = null;
                        }
                    }
                    // The selection is updated after binding the policy, because updateSelection
                    // reads policy.allTime.
                    bindPolicy(folderOn);
                    updateSelection(false);
                    refreshProgress();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    loading = false;
                    if (isDestroyed()) return;
                    total.setText("Couldn’t read folder");
                    status.setText("Check photo and video access.");
                });
            }
        });
    }

    void bindPolicy(boolean folderOn) {
        // Each listener is removed before setChecked and added back afterwards, so setting the
        // state from saved data does not call mutate.
        enabled.setOnCheckedChangeListener(null); enabled.setChecked(folderOn);
        enabled.setEnabled(!saving);
        enabled.setOnCheckedChangeListener((button, checked) -> mutate(queue ->
                queue.setFolderEnabled(key, checked), checked));
        allTime.setOnCheckedChangeListener(null); allTime.setChecked(policy.allTime);
        allTime.setEnabled(!saving);
        allTime.setOnCheckedChangeListener((button, checked) -> mutate(queue ->
                queue.setAllTime(key, checked), checked));
        startLabel.setText(policy.allTime ? "All photos and videos in this folder are included."
                : "Files dated from " + FolderPolicy.label(policy.since)
                + ". Older photos imported today need All time or a date range.");
        timeline.policy(policy);
        // With All time on, the date editor and the range list are hidden, the selection is
        // cleared, and the timeline is forced into move mode with Select disabled.
        editor.setVisibility(policy.allTime ? View.GONE : View.VISIBLE);
        ranges.setVisibility(policy.allTime ? View.GONE : View.VISIBLE);
        if (policy.allTime) { timeline.clearSelection(); mode(true); }
        else updateSelection(false);
        selectMode.setEnabled(!policy.allTime);
        // Range rows are rebuilt from the policy on every bind, so each row's click handlers
        // capture the current range object.
        ranges.removeAllViews();
        for (FolderPolicy.Range item : policy.ranges) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL); ranges.addView(row);
            Button value = button(FolderPolicy.label(item.first) + " – " + FolderPolicy.label(item.last), false);
            value.setTextSize(12); value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            value.setBackgroundColor(Color.TRANSPARENT);
            value.setContentDescription("Edit range " + value.getText());
            row.addView(value, new LinearLayout.LayoutParams(0, dp(56), 1));
            // Tapping a row loads that range into the fields and switches Add to Save, which edits
            // this id instead of adding a new range.
            value.setOnClickListener(view -> {
                editingId = item.id; changingFields = true;
                from.setText(FolderPolicy.date(item.first));
                to.setText(FolderPolicy.date(item.last));
                changingFields = false; cancel.setVisibility(View.VISIBLE);
                add.setText("Save range"); updateSelection(true);
                editor.requestFocus();
            });
            Button delete = button("×", false); delete.setTextSize(22); delete.setBackgroundColor(Color.TRANSPARENT);
            delete.setContentDescription("Remove range " + value.getText());
            row.addView(delete, new LinearLayout.LayoutParams(dp(48), dp(48)));
            // Deleting a range passes false, so removing one never starts a backup.
            delete.setOnClickListener(view -> mutate(queue ->
                    queue.removeRange(key, item.id), false));
        }
        // mutate resets editingId to 0 before binding, so after a successful save the editor
        // returns to "Add range".
        cancel.setVisibility(editingId == 0 ? View.GONE : View.VISIBLE);
        add.setText(editingId == 0 ? "Add range" : "Save range");
    }

    /**
     * Parses both fields. An unparseable date or From after Through lands in the catch block,
     * which shows the format hint and disables Add. For example, day 20 through day 10 throws
     * before the timeline is touched.
     */
    void updateSelection(boolean fromInput) {
        // Nothing to show until a folder has been loaded.
        if (folder == null) return;
        try {
            long first = FolderPolicy.parse(from.getText().toString());
            long last = FolderPolicy.parse(to.getText().toString());
            if (first > last) throw new IllegalArgumentException();
            // With All time on, the timeline keeps no selection, but the file count is still
            // shown.
            if (!policy.allTime) timeline.selection(first, last, fromInput);
            selectionCount.setText(number(folder.count(first, last)) + " files in range");
            // Add stays disabled while a save is in progress, even when the dates are valid.
            add.setEnabled(!saving); from.setError(null); to.setError(null);
        } catch (Exception ignored) {
            selectionCount.setText("Use YYYY-MM-DD · From must precede Through");
            add.setEnabled(false);
        }
    }

    /**
     * Validates the fields again because Add may be pressed before the watcher has run. editingId
     * is copied into id so the background save uses the value current at the moment of the tap.
     */
    void saveRange() {
        try {
            long start = FolderPolicy.parse(from.getText().toString());
            long end = FolderPolicy.parse(to.getText().toString());
            long id = editingId;
            if (start > end) throw new IllegalArgumentException();
            getSystemService(InputMethodManager.class).hideSoftInputFromWindow(
                    from.getWindowToken(), 0);
            from.clearFocus();
            to.clearFocus();
            // A saved range starts a backup right away when backup is on.
            mutate(queue -> queue.saveRange(key, id, start, end), true);
        } catch (Exception ignored) {
            to.setError("Enter a valid date range");
        }
    }

    /**
     * Allows one save at a time and none before the first load. It disables the controls, runs the
     * action and rereads the policy and enabled flag in the same queue session, then tells
     * Scheduler that folders changed. On failure, saving is cleared, a toast is shown and load()
     * rebinds the views; the controls stay disabled until that rebind.
     */
    void mutate(Consumer<PhotoQueue> action, boolean startOnSuccess) {
        if (saving || folder == null) return;
        saving = true; status.setText("Saving…"); enabled.setEnabled(false);
        allTime.setEnabled(false); add.setEnabled(false);
        io.execute(() -> {
            try {
                final FolderPolicy saved; final boolean folderOn;
                try (PhotoQueue queue = new PhotoQueue(this)) {
                    action.accept(queue);
                    saved = queue.policy(key); folderOn = queue.folderEnabled(key);
                }
                Scheduler.foldersChanged(getApplicationContext());
                main.post(() -> {
                    if (isDestroyed()) return;
                    saving = false; editingId = 0; policy = saved;
                    bindPolicy(folderOn);
                    // A backup is started only if the caller asked for one, the app-wide setting
                    // is on, this folder is enabled and the screen is still resumed.
                    if (startOnSuccess && settings.enabled() && folderOn && resumed)
                        FullBackup.start(this);
                    refreshProgress();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (isDestroyed()) return;
                    saving = false;
                    Toast.makeText(this, "Couldn’t save changes", Toast.LENGTH_LONG).show();
                    load();
                });
            }
        });
    }

    /**
     * Takes a snapshot of the current folder and policy objects. The result is dropped if either
     * object was replaced by the time it arrives, or if a save has started. statsPending is
     * cleared on every posted path so the next tick can run.
     */
    void refreshProgress() {
        if (folder == null || saving || statsPending || isDestroyed()) return;
        statsPending = true;
        LocalPhotos.Folder loadedFolder = folder; FolderPolicy loadedPolicy = policy;
        io.execute(() -> {
            try (PhotoQueue queue = new PhotoQueue(this)) {
                FolderBackupStatus backupStatus = queue.folderStatus(loadedFolder, loadedPolicy);
                boolean folderOn = queue.folderEnabled(key);
                main.post(() -> {
                    statsPending = false;
                    if (isDestroyed() || saving || folder != loadedFolder
                            || policy != loadedPolicy) return;
                    // Files still to process: those queued plus those selected for a recheck.
                    long remaining = backupStatus.queued + backupStatus.selectedRecheck;
                    // When the folder is off, only "Not backing up" is shown. Otherwise the detail
                    // text comes first, followed by the first of these that applies: the pause or
                    // wait line, the live status if a backup is running for this folder, then a
                    // retry time or "Queued" when files remain.
                    String line = !folderOn ? "Not backing up"
                            : !settings.enabled() ? "Paused"
                            : BackupStatus.waiting(this, settings);
                    status.setText(!folderOn ? line : backupStatus.detailText()
                            + (!line.isEmpty() ? "\n" + line
                            : settings.prefs.getBoolean("running", false)
                            && key.equals(settings.prefs.getString("current_folder", ""))
                            ? "\n" + settings.prefs.getString("status", "")
                            : remaining > 0 ? "\n"
                            + (backupStatus.retryAt > System.currentTimeMillis()
                            ? "Retry after " + DateFormat.getTimeFormat(this)
                            .format(new Date(backupStatus.retryAt)) : "Queued") : ""));
                    // The bar's max is 1000, so progress() is read on a 0–1000 scale. The bar is
                    // shown only when the folder is on and at least one file is selected.
                    progress.setProgress(backupStatus.progress());
                    progress.setVisibility(folderOn && backupStatus.selected > 0
                            ? View.VISIBLE : View.GONE);
                });
            } catch (Exception ignored) {
                main.post(() -> statsPending = false);
            }
        });
    }
}
