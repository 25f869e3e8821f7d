/*
 * The start screen. Unpaired, it shows the pairing form (server address and code) that calls
 * Pairing. Paired, it shows the backup switches that Settings holds, the backup and background
 * status, "Back up now", the backed-up folders and the ways into folder choice, connected services,
 * Free up space and the pairing form again. Views are built in code; server and database work runs on executor.
 */
package app.branevo.backup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rebuilds its whole view tree on each screen change: show() picks the pairing form or the home
 * screen, and each of those starts with frame(), which replaces root and status, then adds cards,
 * texts and buttons through the small builder methods. The folders field stands for "home is on
 * screen": it is set only by home() and cleared before any rebuild, and refresh() uses it to drop
 * late results. Slow work runs in submission order on the single-thread executor, and every result
 * posted back checks isDestroyed() before touching views.
 */
public final class MainActivity extends Activity {
  static final int INK = 0xff17201d, GREEN = 0xff087f73, MUTED = 0xff5b6b66, BG = 0xfff3f6f4;
  /**
   * One thread, so pairing, scheduler updates, "Back up now" and status reads never overlap.
   * shutdown() in onDestroy still lets already queued tasks finish, which is why their UI
   * callbacks check isDestroyed().
   */
  final ExecutorService executor = Executors.newSingleThreadExecutor();
  Settings settings;
  LinearLayout root;
  TextView status, background;
  BackupFolderList folders;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    settings = new Settings(this);
    show();
  }

  @Override protected void onResume() {
    super.onResume();
    // While the pairing form is showing after "Pair again", settings stay paired but folders is
    // null, so this refresh returns at once.
    if (settings.paired()) refresh();
  }

  @Override protected void onDestroy() {
    if (folders != null) folders.close();
    executor.shutdown();
    super.onDestroy();
  }

  void show() {
    // The old list is closed before frame() drops the views that hold it.
    if (folders != null) folders.close();
    folders = null;
    if (settings.paired()) home(); else pairing();
  }

  void pairing() {
    frame("Back up your photos");
    status.setText("Enter your server’s address and the pairing code shown in your account.");
    LinearLayout card = card();
    EditText server = field(card, "photos.example", InputType.TYPE_TEXT_VARIATION_URI);
    EditText code = field(card, "Pairing code", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    Button pair = button(card, "Pair this phone", true);
    // Disabled until the attempt ends, so repeated taps can't start a second pairing; it is
    // enabled again only on failure.
    pair.setOnClickListener(v -> {
      pair.setEnabled(false);
      status.setText("Pairing…");
      // The field texts are read here on the main thread, because the executor task must not touch
      // views.
      String address = server.getText().toString(), value = code.getText().toString().trim();
      executor.execute(() -> {
        try {
          Pairing.connect(getApplicationContext(), settings, address, value);
          Scheduler.configure(getApplicationContext());
          // show() builds the home screen, which sets folders, so the following refresh() is not
          // skipped.
          runOnUiThread(() -> { if (!isDestroyed()) { show(); refresh(); } });
        } catch (Exception e) {
          runOnUiThread(() -> {
            if (isDestroyed()) return;
            status.setText(e.getMessage() == null ? "Pairing failed. Try again." : e.getMessage());
            pair.setEnabled(true);
          });
        }
      });
    });
  }

  void home() {
    frame("Photo backup");
    LinearLayout card = card();
    Switch enabled = toggle(card, "Back up automatically", settings.enabled());
    enabled.setOnCheckedChangeListener((v, on) -> changed("enabled", on));
    Switch wifi = toggle(card, "Only on Wi-Fi", settings.wifiOnly());
    wifi.setOnCheckedChangeListener((v, on) -> changed("wifi_only", on));
    // On API 33 and newer it asks for the per-type media permissions plus notifications; older
    // versions ask for storage read access instead.
    if (!PhotoQueue.fullAccess(this) || !OriginalFiles.allowed(this)) {
      button(card, "Allow photo and video access", false).setOnClickListener(v -> requestPermissions(
          Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.READ_MEDIA_IMAGES,
              Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION,
              Manifest.permission.POST_NOTIFICATIONS}
              : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.ACCESS_MEDIA_LOCATION}, 1));
    }
    // FullBackup.start runs off the main thread; false means nothing could start, and the hint
    // names what to check.
    button(card, "Back up now", true).setOnClickListener(v -> executor.execute(() -> {
      boolean started = FullBackup.start(getApplicationContext());
      runOnUiThread(() -> {
        if (isDestroyed()) return;
        if (!started) status.setText("Choose a folder, turn backup on and allow access to back up.");
        refresh();
      });
    }));
    LinearLayout list = card();
    text(list, "Backed-up folders", 19, true);
    folders = new BackupFolderList(this);
    list.addView(folders);
    button(list, "Choose folders", false).setOnClickListener(v ->
        startActivity(new Intent(this, FoldersActivity.class)));
    button(root, "Connected services", false).setOnClickListener(v ->
        startActivity(new Intent(this, ConnectionsActivity.class)));
    button(root, "Free up space", false).setOnClickListener(v ->
        startActivity(new Intent(this, CleanupActivity.class)));
    // Clearing folders here also makes any refresh still running on the executor discard its
    // result.
    button(root, "Pair again", false).setOnClickListener(v -> {
      if (folders != null) folders.close();
      folders = null;
      pairing();
    });
    background = text(root, "", 13, false);
    background.setTextColor(MUTED);
  }

  /**
   * The switch is saved before Scheduler.configure is queued, so the scheduler reads the new
   * value.
   */
  void changed(String key, boolean on) {
    settings.prefs.edit().putBoolean(key, on).apply();
    executor.execute(() -> Scheduler.configure(getApplicationContext()));
    refresh();
  }

  /** Reads the status off the main thread and shows it if this screen is still the home one. */
  void refresh() {
    // The list at the time of the call is kept as a token; if the screen is rebuilt meanwhile,
    // folders no longer equals it and the result is dropped.
    BackupFolderList list = folders;
    if (list == null) return;
    list.refresh();
    executor.execute(() -> {
      String waiting = BackupStatus.waiting(this, settings);
      String state = settings.prefs.getString("status", "");
      // Precedence: backup off wins, then a waiting reason, then the stored status, then "Ready to
      // back up". For example, with backup on, no waiting reason and an empty status, the text is
      // "Ready to back up".
      String text = !settings.enabled() ? "Backup is off"
          : waiting.isEmpty() ? (state.isEmpty() ? "Ready to back up" : state) : waiting;
      String report = BackgroundStatus.describe(this);
      runOnUiThread(() -> {
        if (isDestroyed() || folders != list) return;
        status.setText(text);
        background.setText(report);
      });
    });
  }

  /**
   * Converts density-independent pixels to pixels and rounds, so 22 at density 2.75 gives 60.5,
   * shown as 61.
   */
  int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  void frame(String title) {
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(BG);
    scroll.setFillViewport(true);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Every later builder call adds to this new root, so frame() must come first on each screen.
    root.setPadding(dp(22), dp(24), dp(22), dp(30));
    scroll.addView(root);
    setContentView(scroll);
    text(root, title, 27, true);
    status = text(root, "", 14, false);
    status.setTextColor(MUTED);
  }

  LinearLayout card() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(20), dp(20), dp(20), dp(20));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(Color.WHITE);
    shape.setCornerRadius(dp(20));
    card.setBackground(shape);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = dp(18);
    root.addView(card, lp);
    return card;
  }

  TextView text(LinearLayout parent, String value, int size, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(INK);
    // Adds 4 dp between lines and keeps the line height multiplier at 1.
    view.setLineSpacing(dp(4), 1);
    if (bold) view.setTypeface(null, Typeface.BOLD);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, 0, 0, dp(12));
    parent.addView(view, lp);
    return view;
  }

  EditText field(LinearLayout parent, String hint, int variation) {
    EditText field = new EditText(this);
    field.setSingleLine(true);
    field.setHint(hint);
    // The variation or flag passed in is combined with the text class, so a plain flag such as
    // caps still yields a text field.
    field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
    parent.addView(field);
    return field;
  }

  Switch toggle(LinearLayout parent, String label, boolean on) {
    Switch toggle = new Switch(this);
    toggle.setText(label);
    toggle.setTextSize(16);
    toggle.setTextColor(INK);
    toggle.setChecked(on);
    parent.addView(toggle, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
    return toggle;
  }

  Button button(LinearLayout parent, String value, boolean primary) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(16);
    // Primary buttons are white on green; the others are green on a pale tint.
    button.setTextColor(primary ? Color.WHITE : GREEN);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(primary ? GREEN : 0xffe3f1ec);
    shape.setCornerRadius(dp(14));
    button.setBackground(shape);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
    lp.setMargins(0, dp(10), 0, dp(8));
    parent.addView(button, lp);
    return button;
  }
}
