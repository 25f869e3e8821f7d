/*
 * Shows screens for reviewing, approving, declining and revoking connections between services and
 * the Photo Harbour account. It builds every view in code and runs each server call on one
 * background thread. onCreate and onNewIntent route to one of three screens: a listing of existing
 * connections, a lookup of one pending request (from a link, a typed code or saved state), or a
 * prompt to pair first. A lookup leads to review, whose Approve button goes through a
 * device-credential prompt or a dialog before decide posts the answer. A generation counter,
 * raised by every frame rebuild and by onDestroy, lets results from stale operations be dropped.
 */
package app.branevo.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Management and approval of read-only service connections. */
public final class ConnectionsActivity extends Activity {
  /**
   * Request code for the device-credential activity; onActivityResult ignores results carrying any
   * other code.
   */
  private static final int UNLOCK = 701;
  /**
   * A single thread runs the server calls one after another in submission order; it is shut down
   * in onDestroy.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private Settings settings;
  private LinearLayout root;
  private TextView status;
  private Button approve, decline;
  /**
   * requestId is the server's id for the request on screen, and null whenever no request is under
   * review. unlockingRequest records which request the credential prompt was opened for.
   */
  private String requestId, unlockingRequest;
  /**
   * The Api instance that fetched the request under review, reused by decide for the answer.
   */
  private Api requestApi;
  /**
   * Blocks a second approve or decline while one is in flight; cleared by frame and after a failed
   * send.
   */
  private boolean sending;
  /**
   * Each background task captures this value and applies its result only if it is unchanged. For
   * example, a lookup captures 3, the user opens the listing (frame raises it to 4), and the
   * lookup's callback sees 4 and returns.
   */
  private int generation;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    settings = new Settings(this);
    if (!settings.paired()) {
      unpaired();
      return;
    }
    // Only the request id survives recreation, so the request is fetched again and the review
    // screen is rebuilt from scratch.
    if (saved != null && saved.getString("request") != null) {
      lookup(saved.getString("request"));
    } else {
      openIntent(getIntent());
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Cleared so that a credential result from the previous screen finds no pending request and
    // approves nothing.
    unlockingRequest = null;
    // Pairing is checked again for each new intent rather than relying on what onCreate saw.
    if (settings.paired()) {
      openIntent(intent);
    } else {
      unpaired();
    }
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    // Nothing but the id is kept; the Api object and the button state come back through lookup.
    if (requestId != null) state.putString("request", requestId);
    super.onSaveInstanceState(state);
  }

  @Override protected void onDestroy() {
    // Raising the generation makes every callback still queued discard its result.
    generation++;
    executor.shutdown();
    super.onDestroy();
  }

  private void openIntent(Intent intent) {
    // Any intent that is not VIEW, such as a launcher start, opens the listing.
    if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
      listing();
      return;
    }
    // The link is checked against the configured server; a null result means it is rejected.
    String request = ConnectionLinks.requestId(intent.getData(), settings.server());
    if (request == null) {
      frame("Invalid connection link");
      status.setText("Start the connection again from Photo Harbour.");
    } else {
      lookup(request);
    }
  }

  private void unpaired() {
    frame("Pair this phone first");
    status.setText("Connect tidepool backup to your Photo Harbour account before approving a service.");
    button(root, "Open tidepool backup", true).setOnClickListener(v -> {
      startActivity(new Intent(this, MainActivity.class));
      finish();
    });
  }

  /**
   * Converts density-independent units to pixels, rounding; 20 at density 2.75 gives 55.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Appends a TextView with a 12dp bottom margin to parent and returns it so callers can restyle
   * it or set its text later.
   */
  private TextView text(LinearLayout parent, String value, int size, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(MainActivity.INK);
    view.setLineSpacing(dp(4), 1);
    if (bold) view.setTypeface(null, Typeface.BOLD);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, 0, 0, dp(12));
    parent.addView(view, lp);
    return view;
  }

  private Button button(LinearLayout parent, String value, boolean primary) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTextColor(primary ? Color.WHITE : MainActivity.GREEN);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(primary ? MainActivity.GREEN : 0xffe3f1ec);
    shape.setCornerRadius(dp(14));
    button.setBackground(shape);
    // Touches are discarded while another window covers the button, so a tap only counts when the
    // button is visible.
    button.setFilterTouchesWhenObscured(true);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
    lp.setMargins(0, dp(10), 0, dp(8));
    parent.addView(button, lp);
    return button;
  }

  /**
   * Always adds to root, so frame must have run first.
   */
  private LinearLayout card() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(20), dp(20), dp(20), dp(20));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(Color.WHITE);
    shape.setCornerRadius(dp(20));
    card.setBackground(shape);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = dp(18);
    root.addView(card, lp);
    return card;
  }

  /**
   * Every screen change goes through here: it replaces the whole content view and the status
   * field. Raising the generation invalidates every earlier background task, and clearing sending
   * lets the new screen act.
   */
  private void frame(String title) {
    generation++;
    sending = false;
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(MainActivity.BG);
    scroll.setFillViewport(true);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(22), dp(24), dp(22), dp(30));
    scroll.addView(root);
    setContentView(scroll);
    // Pads the scroll view by the system bars so content is not drawn under them. API 30 and later
    // read typed insets; older versions use the per-side getters.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(
            insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    text(root, title, 27, true);
    status = text(root, "", 14, false);
    status.setTextColor(MainActivity.MUTED);
  }

  /**
   * Request state is cleared before frame, so nothing from an earlier review can be answered from
   * this screen.
   */
  private void listing() {
    requestId = null;
    requestApi = null;
    unlockingRequest = null;
    frame("Connected services");
    status.setText("Loading your account’s connections…");
    LinearLayout approval = card();
    text(approval, "Approve a connection", 19, true);
    text(approval, "Enter the code shown where you started connecting Photo Harbour.", 14, false);
    EditText code = new EditText(this);
    code.setSingleLine(true);
    code.setHint("ABCDE-FG234");
    code.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // The length filter only caps raw input; ConnectionLinks.manualCode decides whether the text
    // is a valid code.
    code.setFilters(new InputFilter[] {
        new InputFilter.LengthFilter(16),
        new InputFilter.AllCaps(),
    });
    approval.addView(code);
    button(approval, "Review request", true).setOnClickListener(v -> {
      String manual = ConnectionLinks.manualCode(code.getText().toString());
      if (manual == null) {
        code.setError("Enter the 10-character connection code.");
      } else {
        lookup(manual);
      }
    });
    int lookup = generation;
    executor.execute(() -> {
      try {
        Api api = new Api(settings);
        JSONObject response = api.request("GET", "/api/v1/connections", null);
        runOnUiThread(() -> {
          // Drops the response if the activity is gone or the screen was rebuilt after this
          // listing started.
          if (isDestroyed() || generation != lookup) return;
          // optString yields an empty string for a missing key, so a missing account still shows
          // the suffix.
          status.setText(response.optString("account") + " · Read-only access");
          JSONArray connections = response.optJSONArray("connections");
          if (connections == null || connections.length() == 0) {
            text(root, "No services connected yet.", 15, false);
          } else {
            for (int i = 0; i < connections.length(); i++) {
              connectionCard(connections.optJSONObject(i));
            }
          }
          text(root, "Disconnecting a service stops its access immediately. Your photo backup keeps working.", 13, false);
        });
      } catch (Exception e) {
        // showError posts to the UI thread itself and applies the same generation check.
        showError(lookup, e);
      }
    });
  }

  private void connectionCard(JSONObject item) {
    // optJSONObject gives null for entries that are not objects; these are skipped.
    if (item == null) return;
    LinearLayout card = card();
    text(card, item.optString("name"), 20, true);
    text(card, item.optString("redirect_host"), 14, false);
    text(card, "Approved on " + item.optString("phone")
        + "\nExpires " + date(item.optDouble("expires")), 13, false);
    JSONArray permissions = item.optJSONArray("permissions");
    if (permissions != null) {
      for (int i = 0; i < permissions.length(); i++) {
        text(card, "• " + permissions.optString(i), 14, false);
      }
    }
    Button revoke = button(card, "Disconnect", false);
    revoke.setOnClickListener(v -> new AlertDialog.Builder(this)
        .setTitle("Disconnect " + item.optString("name") + "?")
        .setMessage("This service will lose access to your photos and albums.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Disconnect", (dialog, which) -> {
          // Disabled while the DELETE runs so it cannot be sent twice; re-enabled only on failure.
          revoke.setEnabled(false);
          int revoking = generation;
          executor.execute(() -> {
            try {
              Api api = new Api(settings);
              api.request("DELETE", "/api/v1/connections/" + item.optString("id"), null);
              runOnUiThread(() -> {
                // On success the listing is reloaded, which rebuilds the screen and drops the
                // removed card.
                if (!isDestroyed() && generation == revoking) listing();
              });
            } catch (Exception e) {
              showError(revoking, e);
              runOnUiThread(() -> {
                // Re-enabled only if the user is still on the same listing.
                if (!isDestroyed() && generation == revoking) revoke.setEnabled(true);
              });
            }
          });
        })
        .show());
  }

  /**
   * Seconds are scaled to milliseconds, and the cast truncates any fraction; 1.5 gives 1500 ms. A
   * NaN from a missing field casts to 0. The date is formatted in the default locale's medium
   * style.
   */
  private static String date(double epochSeconds) {
    return DateFormat.getDateInstance(DateFormat.MEDIUM)
        .format(new Date((long) (epochSeconds * 1000.0)));
  }

  private void lookup(String id) {
    // Cleared before fetching so that neither approve nor decide can act on the previous request
    // while the new one loads.
    requestId = null;
    unlockingRequest = null;
    frame("Review connection");
    status.setText("Checking this request…");
    int started = generation;
    executor.execute(() -> {
      try {
        Api api = new Api(settings);
        JSONObject request = api.request("GET", "/api/v1/connections/requests/" + id, null);
        runOnUiThread(() -> {
          if (isDestroyed() || generation != started) return;
          requestApi = api;
          // The id comes from the server's response rather than from the link or typed code, so
          // the POST in decide uses that id.
          requestId = request.optString("request_id");
          review(request);
        });
      } catch (Exception e) {
        showError(started, e);
        runOnUiThread(() -> {
          if (isDestroyed() || generation != started) return;
          // After a failed lookup this is the only way back to the listing from this screen.
          button(root, "Connected services", false).setOnClickListener(v -> listing());
        });
      }
    });
  }

  /**
   * Shows the request's code in monospace so the user can compare it with the browser, then adds
   * Approve and Decline buttons.
   */
  private void review(JSONObject request) {
    status.setText("Connect as " + request.optString("account"));
    LinearLayout card = card();
    text(card, request.optString("name"), 23, true);
    text(card, "Returns to " + request.optString("redirect_host"), 14, false);
    TextView code = text(card, request.optString("code"), 25, true);
    code.setTypeface(Typeface.MONOSPACE);
    text(card, "Check that this code matches the browser. Approve only a connection you just started yourself.", 15, false);
    JSONArray permissions = request.optJSONArray("permissions");
    if (permissions != null) {
      for (int i = 0; i < permissions.length(); i++) {
        text(card, "• " + permissions.optString(i), 15, false);
      }
    }
    text(card, "Only the permissions listed above will be granted. You can disconnect at any time.", 13, false);
    text(card, "Approval expires after 5 minutes. An approved connection can renew access for up to 90 days.", 13, false);
    approve = button(card, "Approve connection", true);
    decline = button(card, "Decline", false);
    approve.setOnClickListener(v -> confirmApproval());
    decline.setOnClickListener(v -> decide(false));
  }

  private void confirmApproval() {
    // Ignored while a send is in flight or before a request has loaded.
    if (sending || requestId == null) return;
    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    // With a secure lock screen, approval waits for the device credential. Otherwise, or if no
    // prompt intent is returned, a confirmation dialog is shown instead.
    if (keyguard != null && keyguard.isDeviceSecure()) {
      Intent credential = keyguard.createConfirmDeviceCredentialIntent(
          "Approve connection", "Confirm access to your Photo Harbour account.");
      if (credential != null) {
        unlockingRequest = requestId;
        // Both buttons stay disabled until onActivityResult re-enables them.
        approve.setEnabled(false);
        decline.setEnabled(false);
        startActivityForResult(credential, UNLOCK);
        return;
      }
    }
    // Like the credential prompt, the dialog approves only the request it was opened for.
    String shown = requestId;
    new AlertDialog.Builder(this)
        .setTitle("Approve this connection?")
        .setMessage("Only continue if the code matches the connection you started.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Approve", (dialog, which) -> { if (shown.equals(requestId)) decide(true); })
        .show();
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != UNLOCK) return;
    // Read and cleared at once so one credential result can approve at most once.
    String pending = unlockingRequest;
    unlockingRequest = null;
    // approve is null if no review screen was ever built.
    if (approve != null) {
      approve.setEnabled(true);
      decline.setEnabled(true);
    }
    // Approves only after a successful unlock and only if the same request is still on screen.
    if (result == Activity.RESULT_OK && pending != null && pending.equals(requestId)) {
      decide(true);
    }
  }

  private void decide(boolean approve) {
    // requestApi is null until a lookup has succeeded.
    if (sending || requestId == null || requestApi == null) return;
    sending = true;
    this.approve.setEnabled(false);
    decline.setEnabled(false);
    status.setText(approve ? "Approving…" : "Declining…");
    // Copied into locals so the background call keeps the values from tap time even after the
    // fields are cleared.
    String id = requestId;
    Api api = requestApi;
    int approving = generation;
    executor.execute(() -> {
      try {
        api.request("POST", "/api/v1/connections/requests/" + id,
            new JSONObject().put("approve", approve));
        runOnUiThread(() -> {
          if (isDestroyed() || generation != approving) return;
          // Cleared so that saving state after the answer does not restore an answered request.
          requestId = null;
          requestApi = null;
          frame(approve ? "Connection approved" : "Connection declined");
          status.setText("Return to the browser where you started the connection.");
          button(root, "Connected services", false).setOnClickListener(v -> listing());
          button(root, "Done", true).setOnClickListener(v -> finish());
        });
      } catch (Exception e) {
        showError(approving, e);
        runOnUiThread(() -> {
          if (isDestroyed() || generation != approving) return;
          // Lets the user retry after a failed send.
          sending = false;
          this.approve.setEnabled(true);
          decline.setEnabled(true);
        });
      }
    });
  }

  /**
   * Runs on the background thread. It maps the ApiError statuses 404 or 410, 409, 401 and 429 to
   * specific messages; any other status or exception gets the generic network message.
   */
  private void showError(int operation, Exception e) {
    String message = "Couldn’t reach Photo Harbour. Check your connection and try again.";
    if (e instanceof Api.ApiError) {
      int code = ((Api.ApiError) e).status;
      if (code == 410 || code == 404) {
        message = "This request expired or could not be found. Start the connection again.";
      } else if (code == 409) {
        message = "This request has already been answered, or your connection limit was reached. Check Connected services.";
      } else if (code == 401) {
        message = "This phone’s access was revoked. Pair it again before connecting a service.";
      } else if (code == 429) {
        message = "Too many requests. Wait a minute and try again.";
      }
    }
    String display = message;
    runOnUiThread(() -> {
      if (!isDestroyed() && generation == operation) status.setText(display);
    });
  }
}
