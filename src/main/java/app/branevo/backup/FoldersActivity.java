/*
 * Shows local media folders as a two-column card grid with backup toggles, or one folder's photos
 * as a paged four-column grid, in a single activity. reload reads the folder list and the
 * enabled-folder set on the reader thread. Back on the main thread it either opens the folder
 * named by folderKey through showPhotos or falls back to showFolders. loadPage then fetches photos
 * in PAGE-sized chunks as the grid nears its end. Folder toggles go through choose, which updates
 * the enabled set at once and writes it on the separate choices thread; background results carry
 * the generation value they started with and are dropped once it has moved on.
 */
package app.branevo.backup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FoldersActivity extends Activity {
  /**
   * Photos requested per query; a page shorter than this marks the end of the folder.
   */
  static final int PAGE = 128;
  static final int INK = MainActivity.INK;
  static final int GREEN = MainActivity.GREEN;
  static final int MUTED = MainActivity.MUTED;
  static final int BG = MainActivity.BG;

  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Two single-thread executors: reader runs media queries in submission order, choices runs
   * folder-choice writes, so a slow write never holds up a page load.
   */
  final ExecutorService reader = Executors.newSingleThreadExecutor();
  final ExecutorService choices = Executors.newSingleThreadExecutor();
  final List<LocalPhotos.Photo> photos = new ArrayList<>();
  /**
   * Keys whose choice write is still running; their toggles are bound disabled, and further
   * changes for them are ignored until the write reports back.
   */
  final Set<String> pendingChoices = new HashSet<>();
  PhotoThumbnails thumbnails;
  /**
   * Signal for the current query; each reload or view switch cancels it and installs a new one.
   */
  CancellationSignal querySignal;
  OnBackInvokedCallback systemBack;
  /**
   * Key of the folder whose photos are shown, or null for the folder list; saved across
   * recreation.
   */
  String folderKey;
  LocalPhotos.Folder folder;
  Set<String> enabled = new HashSet<>();
  List<LocalPhotos.Folder> folders = new ArrayList<>();
  FolderAdapter folderAdapter = new FolderAdapter();
  PhotoAdapter photoAdapter = new PhotoAdapter();
  /**
   * Grid position to scroll to after the next fill; zero means none, and it is reset to zero once
   * applied.
   */
  int restorePosition;
  /**
   * Folder-list scroll position used when navigateBack returns from a folder's photos to the list.
   */
  int listPosition;
  boolean loadingPage;
  /**
   * True while the current folder may still have further pages.
   */
  boolean more;
  /**
   * Lets the observer ignore changes while paused, since onResume reloads anyway.
   */
  boolean resumed;
  // Bumped on every view switch so results of stale background loads are dropped.
  int generation;

  TextView heading;
  TextView summary;
  TextView empty;
  GridView grid;
  ProgressBar loading;
  LinearLayout detailControls;
  Switch detailSwitch;
  Button open;

  /**
   * Kept as one instance so removeCallbacks can drop a pending debounced reload.
   */
  final Runnable changed = () -> reload(true);
  // Debounces media store changes into a single reload while the screen is visible.
  final ContentObserver observer = new ContentObserver(main) {
    @Override
    public void onChange(boolean selfChange) {
      if (resumed) {
        main.removeCallbacks(changed);
        // Each change restarts the 500 ms wait, so a burst of changes yields one reload 500 ms
        // after the last one.
        main.postDelayed(changed, 500);
      }
    }
  };

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    thumbnails = new PhotoThumbnails(this);
    // After recreation the saved folder and scroll positions are used; on a fresh start only the
    // intent extra sets the folder.
    if (state != null) {
      folderKey = state.getString("folder");
      restorePosition = state.getInt("position");
      listPosition = state.getInt("list_position");
    }
    if (state == null) {
      folderKey = getIntent().getStringExtra("folder");
    }
    // Views must exist before any reload; loading itself starts in onResume.
    build();
    // Passing true also reports changes to URIs below the collection.
    getContentResolver().registerContentObserver(LocalPhotos.ALL_MEDIA, true, observer);
    // From API 33 back is routed through the dispatcher; older releases reach navigateBack through
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) {
      systemBack = this::navigateBack;
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, systemBack);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    reload(false);
  }

  @Override
  protected void onPause() {
    resumed = false;
    main.removeCallbacks(changed);
    // Saved so the reload in onResume returns the grid to the same row.
    restorePosition = grid.getFirstVisiblePosition();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Bumping generation makes posts from work still in flight fail their token check.
    generation++;
    if (querySignal != null) querySignal.cancel();
    getContentResolver().unregisterContentObserver(observer);
    if (Build.VERSION.SDK_INT >= 33 && systemBack != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBack);
    }
    main.removeCallbacksAndMessages(null);
    // shutdownNow interrupts a running query and drops queued ones, while shutdown still lets
    // queued folder-choice writes run.
    reader.shutdownNow();
    choices.shutdown();
    thumbnails.close();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("folder", folderKey);
    state.putInt("position", grid.getFirstVisiblePosition());
    state.putInt("list_position", listPosition);
  }

  @Override
  public void onBackPressed() { navigateBack(); }

  void navigateBack() {
    // When the activity was started with a folder extra, back closes it. When the folder came from
    // elsewhere, such as saved state, back returns to the list at listPosition.
    if (folderKey != null && !getIntent().hasExtra("folder")) {
      folderKey = null;
      folder = null;
      restorePosition = listPosition;
      showFolders();
    } else {
      finish();
    }
  }

  int dp(int value) {
    // Rounds to the nearest pixel, e.g. 12 dp at density 2.75 gives 33 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  GradientDrawable background(int color, int radius) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(radius));
    return shape;
  }

  TextView label(String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    if (bold) view.setTypeface(null, Typeface.BOLD);
    return view;
  }

  void singleLine(TextView view) {
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
  }

  String count(int value) {
    // Uses the default locale's grouping, e.g. 1234 shows as 1,234 in US English.
    return NumberFormat.getIntegerInstance().format(value);
  }

  void tint(Switch view) {
    // State sets are matched in order: checked thumbs get GREEN, and the empty set matches every
    // other state and gets grey.
    view.setThumbTintList(new ColorStateList(
        new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
        new int[]{GREEN, Color.rgb(144, 158, 154)}));
    view.setTrackTintList(ColorStateList.valueOf(Color.rgb(208, 225, 219)));
  }

  void build() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);
    setContentView(root);
    root.setOnApplyWindowInsetsListener((view, value) -> {
      // API 30 added typed insets; earlier releases use the system window getters. Padding the
      // root keeps the header and grid clear of the status and navigation bars.
      if (Build.VERSION.SDK_INT >= 30) {
        Insets inset = value.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
      } else {
        view.setPadding(value.getSystemWindowInsetLeft(), value.getSystemWindowInsetTop(),
            value.getSystemWindowInsetRight(), value.getSystemWindowInsetBottom());
      }
      return value;
    });

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(12), dp(12), dp(22), dp(8));
    root.addView(header);
    Button back = new Button(this);
    back.setText("‹");
    back.setTextSize(34);
    back.setTextColor(INK);
    back.setBackgroundColor(Color.TRANSPARENT);
    back.setContentDescription("Back");
    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(52)));
    back.setOnClickListener(view -> navigateBack());
    heading = label("Folders", 27, INK, true);
    singleLine(heading);
    // Zero width with weight 1 gives the heading the space beside the back button, where it
    // ellipsizes.
    header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    summary = label("", 14, MUTED, false);
    summary.setPadding(dp(24), 0, dp(24), dp(18));
    root.addView(summary);

    detailControls = new LinearLayout(this);
    detailControls.setOrientation(LinearLayout.VERTICAL);
    detailControls.setPadding(dp(24), 0, dp(24), dp(12));
    root.addView(detailControls);
    detailSwitch = new Switch(this);
    detailSwitch.setText("Back up this folder");
    detailSwitch.setTextColor(INK);
    detailSwitch.setTextSize(16);
    detailSwitch.setMinHeight(dp(48));
    tint(detailSwitch);
    detailControls.addView(detailSwitch);
    open = new Button(this);
    open.setText("Open folder ↗");
    open.setAllCaps(false);
    open.setTextColor(GREEN);
    open.setTextSize(15);
    open.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    open.setPadding(0, 0, 0, 0);
    open.setBackgroundColor(Color.TRANSPARENT);
    detailControls.addView(open, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    open.setOnClickListener(view -> openFolder());

    // Grid, empty text and spinner overlap in one frame; visibility decides which one shows.
    FrameLayout content = new FrameLayout(this);
    root.addView(content, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    grid = new GridView(this);
    grid.setClipToPadding(false);
    grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    grid.setSelector(android.R.color.transparent);
    grid.setVerticalScrollBarEnabled(false);
    content.addView(grid, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    empty = label("", 16, MUTED, false);
    empty.setGravity(Gravity.CENTER);
    empty.setPadding(dp(24), dp(24), dp(24), dp(24));
    content.addView(empty, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    loading = new ProgressBar(this);
    loading.setIndeterminateTintList(ColorStateList.valueOf(GREEN));
    FrameLayout.LayoutParams indicator =
        new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER);
    content.addView(loading, indicator);

    // When the grid recycles a cell, thumbnails.cancel is called for its image, or for all four
    // mosaic images of a folder card.
    grid.setRecyclerListener(view -> {
      if (view instanceof FolderCard) {
        for (ImageView image : ((FolderCard) view).mosaic.images) thumbnails.cancel(image);
      } else if (view instanceof ImageView) {
        thumbnails.cancel((ImageView) view);
      }
    });
    grid.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int state) {}

      @Override
      public void onScroll(AbsListView view, int first, int visible, int total) {
        // Only applies in photo mode, once the last visible cell is within 16 of the end. E.g.
        // with 128 loaded and 20 visible, first reaching 92 gives 112 ≥ 112 and requests the next
        // page.
        if (folder != null && more && first + visible >= total - 16) loadPage();
      }
    });
    // Detail controls appear only in photo mode.
    detailControls.setVisibility(View.GONE);
  }

  void reload(boolean rebuildThumbnails) {
    // Can run from onResume or a posted debounce; a destroyed activity must not touch views or
    // executors.
    if (isDestroyed()) return;
    // Only content-observer reloads invalidate thumbnails, since media may have changed; onResume
    // keeps them.
    if (rebuildThumbnails) {
      restorePosition = grid.getFirstVisiblePosition();
      thumbnails.invalidate();
    }
    if (querySignal != null) querySignal.cancel();
    CancellationSignal signal = querySignal = new CancellationSignal();
    // Incremented before the query starts so any earlier load's result is ignored.
    int token = ++generation;
    loadingPage = false;
    // The spinner only shows while no folders are loaded; later reloads keep the current grid
    // visible until fresh data arrives.
    loading.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
    empty.setVisibility(View.GONE);
    // Without any media access no query is attempted, and guidance text replaces the grid.
    if (!PhotoQueue.anyAccess(this)) {
      loading.setVisibility(View.GONE);
      empty.setText("Allow photo and video access in orla backup.");
      empty.setVisibility(View.VISIBLE);
      grid.setVisibility(View.GONE);
      return;
    }
    reader.execute(() -> {
      try {
        // The folder list and enabled set are both read off the main thread, then published
        // together by one post.
        List<LocalPhotos.Folder> nextFolders = LocalPhotos.folders(getApplicationContext(), signal);
        Set<String> nextChoices;
        try (PhotoQueue queue = new PhotoQueue(getApplicationContext())) {
          nextChoices = queue.enabledFolders();
        }
        LocalPhotos.includeEnabled(nextFolders, nextChoices);
        main.post(() -> {
          if (isDestroyed() || token != generation) return;
          folders = nextFolders;
          enabled = nextChoices;
          loading.setVisibility(View.GONE);
          grid.setVisibility(View.VISIBLE);
          // A folder that no longer appears in the new list falls through: folderKey is cleared
          // and the list is shown.
          if (folderKey != null) {
            folder = null;
            for (LocalPhotos.Folder candidate : folders) {
              if (candidate.key.equals(folderKey)) {
                folder = candidate;
                break;
              }
            }
            if (folder != null) {
              showPhotos();
              return;
            }
          }
          folderKey = null;
          showFolders();
        });
      } catch (Exception ignore) {
        // A cancelled query is expected after a newer reload or destroy, so it shows no error.
        if (!signal.isCanceled()) main.post(() -> {
          if (isDestroyed() || token != generation) return;
          loading.setVisibility(View.GONE);
          empty.setText("Couldn’t read media. Check photo and video access.");
          empty.setVisibility(View.VISIBLE);
          grid.setVisibility(View.GONE);
        });
      }
    });
  }

  void showFolders() {
    // Switching views invalidates any pending page or reload result and cancels its query.
    generation++;
    if (querySignal != null) querySignal.cancel();
    querySignal = new CancellationSignal();
    loadingPage = false;
    more = false;
    photos.clear();
    folder = null;
    heading.setText("Folders");
    summary.setText(count(enabled.size()) + " selected");
    detailControls.setVisibility(View.GONE);
    grid.setNumColumns(2);
    grid.setHorizontalSpacing(dp(12));
    grid.setVerticalSpacing(dp(16));
    grid.setPadding(dp(22), 0, dp(22), dp(24));
    grid.setAdapter(folderAdapter);
    folderAdapter.notifyDataSetChanged();
    // Restores the list position once, then clears it so later refreshes don't jump.
    grid.setSelection(restorePosition);
    restorePosition = 0;
    empty.setText("No local folders");
    empty.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
    loading.setVisibility(View.GONE);
  }

  /**
   * Starts FolderBackupActivity with the folder key as its folder extra, rather than switching
   * this screen into photo mode.
   */
  void enter(LocalPhotos.Folder target) {
    startActivity(new Intent(this, FolderBackupActivity.class)
        .putExtra("folder", target.key));
  }

  void showPhotos() {
    generation++;
    if (querySignal != null) querySignal.cancel();
    querySignal = new CancellationSignal();
    photos.clear();
    loadingPage = false;
    // Assumes more pages until loadPage sees a short one.
    more = true;
    heading.setText(folder.name);
    summary.setText(folder.counts() + " · " + folder.location());
    detailControls.setVisibility(View.VISIBLE);
    // The per-folder switch stays hidden here; only the open button shows.
    detailSwitch.setVisibility(View.GONE);
    grid.setNumColumns(4);
    grid.setHorizontalSpacing(dp(2));
    grid.setVerticalSpacing(dp(2));
    grid.setPadding(dp(12), 0, dp(12), dp(24));
    grid.setAdapter(photoAdapter);
    empty.setVisibility(View.GONE);
    loading.setVisibility(View.VISIBLE);
    // Starts from the folder's first page, since photos was just cleared.
    loadPage();
  }

  void bindDetailSwitch() {
    // The listener is detached before setChecked, so restoring the state doesn't call choose
    // again.
    detailSwitch.setOnCheckedChangeListener(null);
    detailSwitch.setChecked(enabled.contains(folder.key));
    detailSwitch.setEnabled(!pendingChoices.contains(folder.key));
    detailSwitch.setContentDescription("Back up " + folder.name);
    detailSwitch.setOnCheckedChangeListener((view, value) -> choose(folder.key, value));
  }

  void choose(String key, boolean value) {
    // A second change for a key whose write hasn't finished is dropped.
    if (!pendingChoices.add(key)) return;
    // Optimistic update: the new state shows at once, and refreshChoices rebinds the toggle as
    // disabled while the write is pending.
    if (value) enabled.add(key); else enabled.remove(key);
    refreshChoices();
    choices.execute(() -> {
      boolean saved = false;
      try (PhotoQueue queue = new PhotoQueue(getApplicationContext())) {
        queue.setFolderEnabled(key, value);
        saved = true;
        // The scheduler is told only after the write succeeded.
        Scheduler.foldersChanged(getApplicationContext());
      } catch (Exception ignore) {
      }
      boolean result = saved;
      // The pending mark is cleared before the destroyed check. On success the value is applied
      // again, because a reload in between may have swapped in a set read before the write. On
      // failure the optimistic change is reversed.
      main.post(() -> {
        pendingChoices.remove(key);
        if (isDestroyed()) return;
        if (result) {
          if (value) enabled.add(key); else enabled.remove(key);
        } else {
          if (value) enabled.remove(key); else enabled.add(key);
          Toast.makeText(this, "Couldn’t save folder choice", Toast.LENGTH_SHORT).show();
        }
        refreshChoices();
      });
    });
  }

  /**
   * Folder-list mode redraws the cards and the selected count; photo mode rebinds only the detail
   * switch.
   */
  void refreshChoices() {
    if (folder == null) {
      summary.setText(count(enabled.size()) + " selected");
      folderAdapter.notifyDataSetChanged();
    } else {
      bindDetailSwitch();
    }
  }

  void loadPage() {
    // Blocks overlapping page loads, finished folders and folder-list mode.
    if (loadingPage || !more || folder == null) return;
    loadingPage = true;
    int token = generation;
    // Paging continues after the last loaded photo rather than from a numeric offset; null
    // requests the first page.
    LocalPhotos.Photo after = photos.isEmpty() ? null : photos.get(photos.size() - 1);
    // Captured now, so a later view switch cancels this very query.
    CancellationSignal signal = querySignal;
    LocalPhotos.Folder target = folder;
    reader.execute(() -> {
      try {
        List<LocalPhotos.Photo> page = LocalPhotos.page(
            getApplicationContext(), target, after, PAGE, signal);
        main.post(() -> {
          if (isDestroyed() || token != generation) return;
          photos.addAll(page);
          // A full page means more may follow: a folder of 300 loads 128, 128, then 44 and stops,
          // while one of exactly 256 needs a third, empty query.
          more = page.size() == PAGE;
          loadingPage = false;
          loading.setVisibility(View.GONE);
          photoAdapter.notifyDataSetChanged();
          empty.setText("No photos or videos in this folder");
          empty.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
          if (restorePosition > 0) {
            // Keep paging until the saved scroll position exists in the list.
            if (photos.size() <= restorePosition && more) {
              loadPage();
              return;
            }
            grid.setSelection(restorePosition);
            restorePosition = 0;
          }
        });
      } catch (Exception ignore) {
        // On a real failure, paging stops for this folder so the scroll listener doesn't retry on
        // every scroll.
        if (!signal.isCanceled()) main.post(() -> {
          if (isDestroyed() || token != generation) return;
          loadingPage = false;
          more = false;
          loading.setVisibility(View.GONE);
          Toast.makeText(this, "Couldn’t load media", Toast.LENGTH_SHORT).show();
        });
      }
    });
  }

  void openFolder() {
    if (folder == null) return;
    Uri uri = folder.documentUri(this);
    // A folder with no document URI gets a toast instead of an intent.
    if (uri == null) {
      Toast.makeText(this, "This folder can’t be opened by another app",
          Toast.LENGTH_SHORT).show();
      return;
    }
    // Tries a viewer for the directory itself first. If none is found, it tries a document picker
    // limited to images and videos that starts at the same place, and finally shows a toast.
    try {
      Intent view = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR)
          .putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
      startActivity(view);
    } catch (ActivityNotFoundException | SecurityException viewFailed) {
      try {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        startActivity(pick);
      } catch (ActivityNotFoundException | SecurityException pickFailed) {
        Toast.makeText(this, "No app can open this folder", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Square tile showing a 2x2 grid of preview images with 2 dp gaps, sized from the width the grid
   * column gives it.
   */
  final class Mosaic extends ViewGroup {
    final ImageView[] images = new ImageView[4];

    Mosaic() {
      super(FoldersActivity.this);
      setBackground(background(Color.rgb(229, 235, 231), 14));
      setClipToOutline(true);
      for (int i = 0; i < images.length; i++) {
        images[i] = new MediaThumbnailView(FoldersActivity.this);
        images[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
        images[i].setBackgroundColor(Color.rgb(229 - i * 2, 235 - i * 2, 231 - i * 2));
        images[i].setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(images[i]);
      }
    }

    @Override
    protected void onMeasure(int width, int height) {
      int parent = MeasureSpec.getSize(width);
      // E.g. 300 px wide at density 2: the gap is 4, so each thumb is (300 - 4) / 2 = 148.
      int thumb = (parent - dp(2)) / 2;
      // Height is set to the width, whatever the height spec, so the tile stays square.
      setMeasuredDimension(parent, parent);
      for (ImageView image : images) {
        image.measure(
            MeasureSpec.makeMeasureSpec(thumb, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(thumb, MeasureSpec.EXACTLY));
      }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int gap = dp(2);
      int thumb = (getWidth() - gap) / 2;
      for (int i = 0; i < images.length; i++) {
        // i % 2 picks the column and i / 2 the row, so with 148 px thumbs images 0 to 3 land at
        // (0,0), (152,0), (0,152) and (152,152).
        int x = (i % 2) * (thumb + gap);
        int y = (i / 2) * (thumb + gap);
        images[i].layout(x, y, x + thumb, y + thumb);
      }
    }
  }

  /**
   * Grid cell for one folder with mosaic, name, path, count and backup toggle; FolderAdapter
   * reuses and rebinds it.
   */
  final class FolderCard extends LinearLayout {
    final Mosaic mosaic = new Mosaic();
    final TextView name = label("", 17, INK, true);
    final TextView path = label("", 11, MUTED, false);
    final TextView count = label("", 13, MUTED, false);
    final Switch toggle = new Switch(FoldersActivity.this);

    FolderCard() {
      super(FoldersActivity.this);
      setOrientation(VERTICAL);
      setPadding(dp(8), dp(8), dp(8), dp(3));
      addView(mosaic, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      name.setPadding(dp(4), dp(10), dp(4), dp(2));
      singleLine(name);
      addView(name);
      path.setPadding(dp(4), 0, dp(4), 0);
      singleLine(path);
      // Middle ellipsis keeps both ends of a long location visible.
      path.setEllipsize(TextUtils.TruncateAt.MIDDLE);
      addView(path);
      LinearLayout footer = new LinearLayout(FoldersActivity.this);
      footer.setGravity(Gravity.CENTER_VERTICAL);
      footer.setPadding(dp(4), 0, dp(2), 0);
      // Count takes the remaining width at a 48 dp touch height, leaving a fixed slot for the
      // toggle.
      footer.addView(count, new LayoutParams(0, dp(48), 1));
      count.setGravity(Gravity.CENTER_VERTICAL);
      tint(toggle);
      toggle.setMinHeight(dp(48));
      footer.addView(toggle, new LayoutParams(dp(52), dp(48)));
      addView(footer);
    }

    void bind(LocalPhotos.Folder value) {
      // Folders with fewer than four previews bind null to the spare images.
      for (int i = 0; i < 4; i++) thumbnails.bind(mosaic.images[i],
          i < value.previews.size() ? value.previews.get(i) : null);
      name.setText(value.name);
      path.setText(value.location());
      count.setText(value.counts());
      boolean selected = enabled.contains(value.key);
      GradientDrawable shape = background(Color.WHITE, 20);
      // Selected folders also get a green outline on the card.
      if (selected) shape.setStroke(dp(2), GREEN);
      setBackground(shape);
      // Cleared first because a recycled card still carries the listener for its previous folder.
      toggle.setOnCheckedChangeListener(null);
      toggle.setChecked(selected);
      toggle.setEnabled(!pendingChoices.contains(value.key));
      toggle.setContentDescription("Back up " + value.name + ", " + value.location());
      toggle.setOnCheckedChangeListener((view, checked) -> choose(value.key, checked));
      // Tapping either the card or its mosaic opens the folder.
      setOnClickListener(view -> enter(value));
      mosaic.setOnClickListener(view -> enter(value));
      mosaic.setContentDescription("Open " + value.name + ", " + value.counts());
    }
  }

  final class FolderAdapter extends BaseAdapter {
    @Override
    public int getCount() { return folders.size(); }

    @Override
    public Object getItem(int position) { return folders.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View reused, ViewGroup parent) {
      // Reuses a recycled folder card when given one; any other view gets a new card.
      FolderCard card = reused instanceof FolderCard ? (FolderCard) reused : new FolderCard();
      card.bind(folders.get(position));
      return card;
    }
  }

  /**
   * Photo cell whose height comes from its width, so the four-column grid forms squares.
   */
  final class SquarePhoto extends MediaThumbnailView {
    SquarePhoto() {
      super(FoldersActivity.this);
      setScaleType(ImageView.ScaleType.CENTER_CROP);
      setBackgroundColor(Color.rgb(223, 232, 226));
      setClickable(false);
    }

    @Override
    protected void onMeasure(int width, int height) {
      int measured = MeasureSpec.getSize(width);
      super.onMeasure(width, MeasureSpec.makeMeasureSpec(measured, MeasureSpec.EXACTLY));
    }
  }

  final class PhotoAdapter extends BaseAdapter {
    @Override
    public int getCount() { return photos.size(); }

    @Override
    public Object getItem(int position) { return photos.get(position); }

    /**
     * The media id serves as the item id.
     */
    @Override
    public long getItemId(int position) { return photos.get(position).id; }

    /**
     * Cells are display-only, so the grid never selects or clicks them.
     */
    @Override
    public boolean isEnabled(int position) { return false; }

    @Override
    public boolean areAllItemsEnabled() { return false; }

    @Override
    public View getView(int position, View reused, ViewGroup parent) {
      // Rebinds a recycled cell to the photo at this position, or creates one.
      SquarePhoto photo = reused instanceof SquarePhoto ? (SquarePhoto) reused : new SquarePhoto();
      LocalPhotos.Photo item = photos.get(position);
      photo.setContentDescription(item.name);
      thumbnails.bind(photo, item);
      return photo;
    }
  }
}
