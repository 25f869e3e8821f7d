/*
 * Runs the phone cleanup flow in three screens: folder choice, setup and preview, and deletion
 * progress. On setup it loads replication servers from the API, starts a background lookup
 * service, and polls the stored lookup until a preview of freeable files is ready. The user then
 * picks dates on a chart, confirms, and starts a deletion service. The run screen polls the stored
 * run and passes Android write approvals back to that service. All store and network work runs on
 * a small executor and returns through runOnUiThread. A generation counter, bumped whenever the
 * screen is rebuilt, makes late results from an older screen return without effect.
 */
package app.branevo.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Choose, review, and discard media whose bytes now match every required copy.
public class CleanupActivity extends Activity {
  /**
   * Returned by permissionBatchLimit() and passed to the deletion service when a run starts; the
   * dialog text quotes the same 2,000 figure.
   */
  private static final int GROUP_LIMIT=2000;
  /**
   * Request code that tells onActivityResult the media management settings screen has returned.
   */
  private static final int MEDIA_ACCESS=704;
  /**
   * Request code that tells onActivityResult an Android write request has returned.
   */
  private static final int WRITE_ACCESS=703;
  /**
   * Two worker threads for store reads and API calls. They are shut down in onDestroy, so nothing
   * may be queued after that.
   */
  private final ExecutorService executor=Executors.newFixedThreadPool(2);
  /**
   * Parallel to choiceIds: the checkbox at index i belongs to the replica id at index i. Both
   * lists are filled by loadOptions and cleared whenever a screen is rebuilt.
   */
  private final List<CheckBox> choices=new ArrayList<>();
  private final List<String> choiceIds=new ArrayList<>();
  /**
   * Replica ids that must also hold each original. They are set from the checkboxes in scan() or
   * from a restored lookup, then read by confirm, reviewDescription and startCleanup.
   */
  private List<String> required=new ArrayList<>();
  private Settings settings;
  private BackupFolderList folderList;
  private LinearLayout root;
  private TextView status;
  private TextView summary;
  private TextView undated;
  private TextView rangeError;
  private TextView runReview;
  private LinearLayout options;
  private LinearLayout chartBox;
  private FolderTimelineView chart;
  private RadioButton allDates;
  private RadioButton rangeDates;
  private Button changeFolder;
  private Button scan;
  private Button stop;
  private Button stopDeletion;
  private Button remove;
  private Button firstButton;
  private Button lastButton;
  private Button newCleanup;
  private Button permissionButton;
  private Button mediaAccess;
  private TextView mediaAccessStatus;
  /**
   * Preview from a ready lookup; null means there is nothing to select, and selectionFiles then
   * returns an empty list.
   */
  private CleanupEngine.Preview preview;
  /**
   * Destination the preview was computed for; the deletion run is started against this value, not
   * the current setting.
   */
  private String previewDestination;
  private String folderKey;
  private String folderLabel;
  private String lookupId;
  /**
   * Id of the lookup whose preview is already shown, so pollLookup reloads the preview only once
   * per lookup id.
   */
  private String loadedLookup;
  private CleanupStore.Run currentRun;
  /**
   * Selected range as epoch days, inclusive on both ends; only meaningful in Date range mode.
   */
  private long first;
  private long last;
  /**
   * Bumped by frame(), onDestroy and one onNewIntent path. Each async task captures it and drops
   * its result if it has changed.
   */
  private int generation;
  private boolean visible;
  /**
   * Set while code itself checks a radio button, so the RadioGroup listener does not run
   * updateSelection a second time.
   */
  private boolean settingRange;
  private boolean setupScreen;
  private boolean busy;
  private boolean optionsLoaded;
  private boolean lookupRunning;
  private boolean deletionScreen;
  /**
   * Saved state kept until pollLookup applies a saved date range to the reloaded preview, then
   * cleared so it is applied only once.
   */
  private Bundle restored;
  private String run;
  /**
   * True from launching a write request until its result arrives. It is saved across recreation so
   * a second prompt is not opened over a pending one.
   */
  private boolean awaitingPermission;
  /**
   * True while the pending permission group is read in the background, which blocks a second
   * concurrent request.
   */
  private boolean requestLoading;
  private boolean resumed;
  /**
   * Stops pollRun from prompting again automatically after a failure; only the Continue button
   * clears it.
   */
  private boolean permissionFailed;
  /**
   * Token of the permission group that was shown to the user. The grant is passed on only if the
   * store still holds this token.
   */
  private String permissionToken;
  private final Handler handler=new Handler(Looper.getMainLooper());
  /**
   * Both runnables are stored once so handler.removeCallbacks can cancel exactly the instance that
   * was posted.
   */
  private final Runnable polling=this::pollLookup;
  private final Runnable runPolling=this::pollRun;
  /**
   * Random id per activity instance, preserved across recreation. It claims and releases the
   * shared prompt slot in CleanupDeleteService.
   */
  private String promptOwner=UUID.randomUUID().toString();
  /**
   * Protected hooks, so a subclass can swap in other lookup or deletion service classes for the
   * intents this activity sends.
   */
  protected Class<? extends CleanupLookupService> lookupService(){return CleanupLookupService.class;}

  protected Class<? extends CleanupDeleteService> deletionService(){return CleanupDeleteService.class;}

  /**
   * frame() runs first so that status exists before either early-exit message is set. Cleanup
   * needs API 30 because MediaStore.createWriteRequest was added there.
   */
  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    settings=new Settings(this);
    restored=b;
    frame("Free up phone space");
    if(!settings.paired()){status.setText("Pair this phone with your account first.");return;}
    if(Build.VERSION.SDK_INT<30){status.setText("Phone cleanup requires Android 11 or newer. Backup still works on this phone.");return;}
    // Prompt state comes only from saved state; a fresh launch keeps the defaults and the new
    // random promptOwner.
    if(b!=null){awaitingPermission=b.getBoolean("awaiting_delete_permission");permissionToken=b.getString("permission_token");promptOwner=b.getString("prompt_owner",promptOwner);}
    // Saved-state ids take precedence over intent extras once the activity is being recreated.
    restoreCleanup(b==null?getIntent().getStringExtra("run"):b.getString("run"),b==null?getIntent().getStringExtra("lookup"):b.getString("lookup"));
  }

  // Prefer a verified active deletion scoped to this destination, otherwise
  // restore a continuing folder scan.
  private void restoreCleanup(String requestedRun,String requestedLookup){
    // Captured before the background work so a screen change while it runs discards the result.
    int expected=generation;
    executor.execute(()->{
      try(CleanupStore store=new CleanupStore(this)){
        String activeRun=store.activeRun(settings.destination());
        // Falls back to the destination's active run when no specific run was requested.
        String latestRun=requestedRun==null?activeRun:requestedRun;
        CleanupStore.Run restored=latestRun==null?null:store.run(latestRun);
        // A run the store still marks active, with no live service behind it, is recorded as
        // interrupted so it is not shown as progressing.
        if(restored!=null&&restored.active()&&!CleanupDeleteService.active(latestRun))
          store.interruptAbsentRun(latestRun);
        runOnUiThread(()->{
          if(isDestroyed()||expected!=generation)return;
          // A run for a different destination, for example after switching accounts, is not shown;
          // restoration falls through to the lookup instead.
          if(restored!=null&&restored.destination.equals(settings.destination()))showRun(restored.id);
          else restoreLookup(requestedLookup);
        });
      }catch(Exception e){error(expected,e);}
    });
  }

  private void restoreLookup(String requestedLookup){
    int expected=generation;
    executor.execute(()->{
      try(CleanupStore store=new CleanupStore(this)){
        // With no requested id, the newest lookup for the current destination is used.
        String id=requestedLookup==null?store.latestLookup(settings.destination()):requestedLookup;
        CleanupStore.Lookup restored=id==null?null:store.lookup(id);
        runOnUiThread(()->{
          if(isDestroyed()||expected!=generation)return;
          if(restored!=null&&restored.destination.equals(settings.destination())){
            // restoringLookup makes loadOptions check boxes from this lookup's replicas instead of
            // the eligibility defaults.
            lookupId=restored.id;lookupRunning=restored.running();required=restored.replicas;restoringLookup=true;
            showSetup(restored.folderKey,restored.folderLabel);
          }else showFolders();
        });
      }catch(Exception e){runOnUiThread(()->{if(!isDestroyed()&&expected==generation)showFolders();});}
    });
  }

  /**
   * Resets every screen flag and id before frame(), whose generation bump drops callbacks still
   * pending from the previous screen.
   */
  private void showFolders(){
    deletionScreen=false;run=null;currentRun=null;setupScreen=false;lookupId=null;loadedLookup=null;preview=null;choices.clear();choiceIds.clear();frame("Free up phone space");
    text(root,"Choose a folder",21,true);
    text(root,"Choose one of your backup folders, then select the dates to remove from this phone.",15,false);
    status.setText("Loading folders…");
    // Tapping a folder goes to selectFolder with its key and location label.
    folderList=new BackupFolderList(this,executor,folder->selectFolder(folder.key,folder.location()));card().addView(folderList);
    folderList.onLoaded=()->status.setText("Server and replication copies stay saved.");
    folderList.refresh();
  }

  /**
   * Starts a fresh setup: empty required list and restoringLookup false, so loadOptions checks
   * every approved replica by default.
   */
  void selectFolder(String folderKey,String label){lookupRunning=false;busy=false;restoringLookup=false;required=new ArrayList<>();showSetup(folderKey,label);}

  private boolean restoringLookup;

  /**
   * Builds the setup screen. The lookup fields (lookupId, lookupRunning, required) must already be
   * set by the caller, because this method starts polling based on them.
   */
  private void showSetup(String folderKey,String label){
    deletionScreen=false;this.folderKey=folderKey;folderLabel=label;setupScreen=true;optionsLoaded=false;choices.clear();choiceIds.clear();
    frame("Free up phone space");
    LinearLayout folder=card();text(folder,label,19,true);
    text(folder,folderKey==null?"Photos and videos from every accessible folder.":"Only photos and videos directly in this folder.",14,false);
    // The stored lookup is discarded before leaving, since its results belong to this folder.
    changeFolder=button(folder,"Change folder",false);changeFolder.setOnClickListener(v->{discardLookup();showFolders();});
    options=card();text(options,"Required backup copies",20,true);
    // Display-only box; it is not added to choices, so the main server never appears in
    // selectedReplicas.
    CheckBox primary=new CheckBox(this);primary.setText("Main server · always required");primary.setChecked(true);primary.setEnabled(false);options.addView(primary);
    text(options,"Every selected replication server must also hold the same original.",14,false);
    mediaAccess=null;mediaAccessStatus=null;
    // The media management card exists only on API 31+, where MediaStore.canManageMedia is
    // available.
    if(Build.VERSION.SDK_INT>=31){
      LinearLayout access=card();text(access,"One-time cleanup permission",20,true);
      mediaAccessStatus=text(access,"",14,false);
      mediaAccess=button(access,"Allow media management",false);mediaAccess.setOnClickListener(v->requestMediaAccess());updateMediaAccess();
    }
    scan=button(root,"Find backed-up files",true);scan.setEnabled(false);
    // The same button retries loading servers until options have loaded.
    scan.setOnClickListener(v->{if(optionsLoaded)scan();else loadOptions();});
    stop=button(root,"Stop lookup",false);stop.setVisibility(View.GONE);stop.setOnClickListener(v->cancel());
    chartBox=card();chartBox.setVisibility(View.GONE);buildChart();
    // Reads the store synchronously on the UI thread to show the destination's last cleanup
    // summary.
    try(CleanupStore store=new CleanupStore(this)){
      String latest=store.latest(settings.destination());
      if(latest!=null)text(root,"Previous cleanup: "+store.summary(latest)+". Any unfinished deletion stays stopped.",13,false);
    }
    // Locks the controls for a lookup that is still running; loadOptions later reapplies
    // working(busy) after adding its checkboxes.
    if(lookupRunning)working(true);
    loadOptions();
    if(lookupId!=null)pollLookup();
  }

  /**
   * Restarts whichever poll onStop cancelled and refreshes the folder list if it is showing.
   */
  @Override protected void onStart(){super.onStart();visible=true;if(folderList!=null)folderList.refresh();if(deletionScreen)pollRun();else if(setupScreen&&lookupId!=null)pollLookup();}

  /**
   * Refreshes the media access card so a grant made in system settings shows on return.
   */
  @Override protected void onResume(){super.onResume();resumed=true;updateMediaAccess();if(deletionScreen)pollRun();}

  @Override public void onWindowFocusChanged(boolean focused){
    super.onWindowFocusChanged(focused);
    // Regaining focus can satisfy mayPrompt, so a run poll here may open the next write request.
    if(focused&&deletionScreen)pollRun();
  }

  @Override protected void onPause(){resumed=false;super.onPause();}

  /**
   * Clearing visible before removing callbacks stops any in-flight poll from reposting itself.
   */
  @Override protected void onStop(){
    visible=false;
    handler.removeCallbacks(polling);
    handler.removeCallbacks(runPolling);
    super.onStop();
  }

  @Override protected void onDestroy(){
    // The generation bump drops late callbacks, and the prompt slot is released so another
    // instance can prompt.
    generation++;handler.removeCallbacks(polling);handler.removeCallbacks(runPolling);CleanupDeleteService.releasePrompt(promptOwner);if(folderList!=null)folderList.close();executor.shutdown();super.onDestroy();
  }

  @Override protected void onNewIntent(Intent intent){
    super.onNewIntent(intent);setIntent(intent);
    // A run extra wins: the same run just refreshes, while a different one is restored and
    // verified from the store.
    if(intent.hasExtra("run")){
      if(deletionScreen&&Objects.equals(run,intent.getStringExtra("run")))pollRun();
      else restoreCleanup(intent.getStringExtra("run"),null);
      return;
    }
    if(deletionScreen){
      pollRun();
      return;
    }
    // A notification for the lookup already shown only needs a refresh.
    if(setupScreen&&Objects.equals(lookupId,intent.getStringExtra("lookup"))){
      pollLookup();return;
    }
    // Switching to another lookup is refused while work is running; the bump drops callbacks of
    // the current setup.
    if(!busy&&intent.hasExtra("lookup")){
      generation++;restoreLookup(intent.getStringExtra("lookup"));return;
    }
  }

  @Override protected void onSaveInstanceState(Bundle b){
    super.onSaveInstanceState(b);
    // run is saved only while the deletion screen is showing, so recreation on setup does not jump
    // back to an old run.
    b.putString("lookup",lookupId);b.putString("run",deletionScreen?run:null);
    b.putBoolean("awaiting_delete_permission",awaitingPermission);b.putString("permission_token",permissionToken);b.putString("prompt_owner",promptOwner);
    // The range is saved only with a preview; pollLookup reapplies it once the lookup's preview
    // reloads.
    if(preview!=null){b.putLong("first",first);b.putLong("last",last);b.putBoolean("all",allDates.isChecked());}
  }

  /**
   * On the deletion screen this asks the service to stop. For a running lookup, the stopped state
   * is written to the store before the stop intent is sent. Otherwise it does nothing.
   */
  private void cancel(){
    if(deletionScreen){
      CleanupDeleteService.requestStop(this,run,deletionService());pollRun();return;
    }
    if(lookupRunning&&lookupId!=null){
      try(CleanupStore store=new CleanupStore(this)){
        store.lookupState(lookupId,"stopped","Lookup stopped. Your files are unchanged.");
      }
      startService(new Intent(this,lookupService()).setAction("stop").putExtra("lookup",lookupId));
      status.setText("Stopping lookup…");return;
    }
  }

  // Discard the stored lookup and stop polling it.
  private void discardLookup(){
    // Removes the lookup from the store and clears both ids, so pollLookup's guard stops any
    // further polling.
    if(lookupId!=null)try(CleanupStore store=new CleanupStore(this)){store.discardLookup(lookupId);}
    lookupId=null;loadedLookup=null;handler.removeCallbacks(polling);
  }

  // Poll the stored lookup state while the setup screen is visible.
  private void pollLookup(){
    // Cancels any queued poll first so at most one is pending at a time.
    handler.removeCallbacks(polling);
    if(!setupScreen||lookupId==null||isDestroyed()||!visible)return;
    // shouldLoad is false once this lookup's preview is shown, which skips the costly
    // lookupPreview read on later polls.
    String expected=lookupId;int expectedGeneration=generation;boolean shouldLoad=!expected.equals(loadedLookup);
    executor.execute(()->{
      try(CleanupStore store=new CleanupStore(this)){
        CleanupStore.Lookup current=store.lookup(expected);if(current==null)return;
        // A lookup stored as running with no live service is marked stopped, then re-read so the
        // UI shows the new message.
        if(current.running()&&!CleanupLookupService.active(expected)){
          store.lookupState(expected,"stopped","Lookup interrupted. Find backed-up files again to reuse the saved checks.");
          current=store.lookup(expected);
        }
        CleanupStore.Lookup result=current;
        CleanupEngine.Preview loadedPreview=shouldLoad&&"ready".equals(result.state)?store.lookupPreview(result):null;
        runOnUiThread(()->{
          // Also dropped if the user moved to a different lookup while this read was in progress.
          if(isDestroyed()||expectedGeneration!=generation||!expected.equals(lookupId))return;
          // A lookup from another destination is never previewed; it is invalidated and discarded.
          if(!result.destination.equals(settings.destination())){
            lookupRunning=false;working(false);invalidatePreview();status.setText("Account changed. Start a new lookup.");return;
          }
          lookupRunning=result.running();working(lookupRunning);stop.setText("Stop lookup");
          if(loadedPreview!=null){
            preview=loadedPreview;previewDestination=result.destination;required=result.replicas;loadedLookup=expected;showPreview();
            if(restored!=null&&restored.containsKey("first")){
              // Restores the saved range and mode once. settingRange suppresses the radio
              // listener, and updateSelection runs once explicitly afterwards.
              first=restored.getLong("first");last=restored.getLong("last");settingRange=true;(restored.getBoolean("all",true)?allDates:rangeDates).setChecked(true);settingRange=false;restored=null;updateSelection();
            }
          }else if(!"ready".equals(result.state))status.setText(result.message+(lookupRunning?"\nYou can leave the app; this lookup continues in the background.":""));
          // Polls every 750 ms only while the lookup runs and the screen is visible.
          if(lookupRunning&&visible)handler.postDelayed(polling,750);
        });
      }catch(Exception e){error(expectedGeneration,e);}
    });
  }

  /**
   * Converts dp to pixels; at density 2.75, dp(12) is round(33.0), which is 33 pixels.
   */
  private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
  private TextView text(LinearLayout parent,String value,int size,boolean strong){
    TextView text=new TextView(this);text.setText(value);text.setTextSize(size);text.setTextColor(MainActivity.INK);text.setLineSpacing(dp(4),1f);if(strong)text.setTypeface(null,Typeface.BOLD);
    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.bottomMargin=dp(12);parent.addView(text,params);return text;
  }
  private Button button(LinearLayout parent,String value,boolean primary){
    Button button=new Button(this);button.setText(value);button.setAllCaps(false);button.setTextSize(16);button.setTextColor(primary?Color.WHITE:MainActivity.GREEN);
    GradientDrawable shape=new GradientDrawable();shape.setColor(primary?MainActivity.GREEN:Color.rgb(227,241,236));shape.setCornerRadius(dp(14));button.setBackground(shape);
    // Android discards touches on this button while another visible window covers it.
    button.setFilterTouchesWhenObscured(true);
    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52));params.topMargin=dp(10);params.bottomMargin=dp(8);parent.addView(button,params);return button;
  }
  private LinearLayout card(){
    LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(20),dp(20),dp(20),dp(20));
    GradientDrawable shape=new GradientDrawable();shape.setColor(Color.WHITE);shape.setCornerRadius(dp(20));box.setBackground(shape);
    // Every card is added to the current root, so it must be created after frame().
    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.bottomMargin=dp(18);root.addView(box,params);return box;
  }
  /**
   * Replaces the whole content view. Because it bumps generation, each screen change invalidates
   * outstanding async results.
   */
  private void frame(String title){
    if(folderList!=null){folderList.close();folderList=null;}
    generation++;
    ScrollView scroll=new ScrollView(this);scroll.setBackgroundColor(MainActivity.BG);scroll.setFillViewport(true);
    root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(22),dp(24),dp(22),dp(30));
    scroll.addView(root);
    setContentView(scroll);
    scroll.setOnApplyWindowInsetsListener((v,insets)->{
      // Pads the scroll view by the system bar insets, using the Insets API on 30+ and the older
      // per-side getters below it.
      if(Build.VERSION.SDK_INT>=30){Insets bars=insets.getInsets(WindowInsets.Type.systemBars());v.setPadding(bars.left,bars.top,bars.right,bars.bottom);}
      else v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
      return insets;
    });
    // status is recreated with each frame, so older references to it no longer show on screen.
    text(root,title,27,true);status=text(root,"",14,false);status.setTextColor(MainActivity.MUTED);
  }

  /**
   * Adapts Api.request into the engine's Server interface; it can be overridden to supply another
   * request source.
   */
  protected CleanupEngine.Server server(Api api){return api::request;}

  // Load the replication servers that may be required as backup copies.
  private void loadOptions(){
    status.setText("Loading your backup servers…");int expected=generation;
    executor.execute(()->{
      try{
        // A response without a replicas array throws here and takes the failure path.
        JSONArray replicas=server(new Api(settings)).request("GET","/api/v1/cleanup/options",null).getJSONArray("replicas");
        runOnUiThread(()->{
          if(isDestroyed()||generation!=expected)return;
          for(int i=0;i<replicas.length();i++){
            JSONObject replica=replicas.optJSONObject(i);CheckBox choice=new CheckBox(this);
            // Only approved replicas can be chosen; eligibility is kept in the tag so working()
            // re-enables just those.
            boolean eligible="approved".equals(replica.optString("status"));
            // When restoring, a box is checked only if its id is in required, even if it is
            // approved; otherwise every approved replica starts checked.
            choice.setText(replica.optString("name")+" · "+replica.optString("reason"));choice.setChecked(restoringLookup?required.contains(replica.optString("id")):eligible);choice.setTag(eligible);choice.setEnabled(eligible);choice.setPadding(0,dp(8),0,dp(8));choices.add(choice);choiceIds.add(replica.optString("id"));
            options.addView(choice);
            // Changing the required copies makes the current lookup's results stale, so it is
            // discarded.
            choice.setOnCheckedChangeListener((button,checked)->invalidatePreview());
          }
          // Polling waits until the checkboxes exist, because a restored preview must be read
          // against them.
          optionsLoaded=true;scan.setText("Find backed-up files");if(lookupId==null)status.setText("Unchanged files reuse saved checks. The lookup continues when you leave the app.");working(busy);if(lookupId!=null)pollLookup();
        });
      }catch(Exception e){runOnUiThread(()->{if(isDestroyed()||generation!=expected)return;optionsLoaded=false;working(busy);if(lookupId==null)status.setText("Could not load backup servers. Tap Retry loading servers.");});}
    });
  }
  /**
   * Relies on choices and choiceIds having the same order and length.
   */
  private List<String> selectedReplicas(){
    List<String> ids=new ArrayList<>();
    for(int i=0;i<choices.size();i++)if(choices.get(i).isChecked())ids.add(choiceIds.get(i));
    return ids;
  }

  /**
   * Short-circuits below API 31, where canManageMedia does not exist.
   */
  private boolean canManageMedia(){return Build.VERSION.SDK_INT>=31&&MediaStore.canManageMedia(this);}

  private void updateMediaAccess(){
    if(mediaAccess==null)return;
    boolean enabled=canManageMedia();
    mediaAccessStatus.setText(enabled?"Enabled. Android can grant access without asking again for every group of files. You still choose and confirm each cleanup here."
        :"Allow this app to manage photos and videos so Android stops asking for every 2,000 files. You still choose what to delete, and every original is checked against your backups.");
    mediaAccess.setText(enabled?"Media management enabled":"Allow media management");
    // Enabled only while access is not granted, and on the setup screen only while no lookup runs.
    mediaAccess.setEnabled(!enabled&&(!busy||deletionScreen));
  }

  private void requestMediaAccess(){
    if((busy&&!deletionScreen)||Build.VERSION.SDK_INT<31)return;
    try{
      // Opens the system page to grant media management for this package; the result returns under
      // MEDIA_ACCESS.
      startActivityForResult(new Intent("android.settings.REQUEST_MANAGE_MEDIA",
          Uri.parse("package:"+getPackageName())),MEDIA_ACCESS);
    }catch(ActivityNotFoundException unavailable){
      status.setText("This phone does not offer media management access. Android will ask for each group during cleanup.");
      scrollToStatus();
    }
  }

  private void scrollToStatus(){
    root.post(()->{
      // root's parent is the ScrollView from frame(); scrolling to the top brings status into view
      // after layout.
      if(!isDestroyed())((ScrollView)root.getParent()).smoothScrollTo(0,0);
    });
  }

  /**
   * Discards the lookup as well as the preview, so a changed selection needs a new lookup.
   */
  private void invalidatePreview(){discardLookup();preview=null;if(chartBox!=null)chartBox.setVisibility(View.GONE);}

  // Enable or disable the setup and selection controls while work is running.
  private void working(boolean active){
    // Clears the keep-screen-on flag whenever work stops, then refreshes the media access card for
    // the new busy state.
    busy=active;if(!active)getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);updateMediaAccess();changeFolder.setEnabled(!active);changeFolder.setAlpha(active?0.45f:1f);
    scan.setEnabled(!active);scan.setAlpha(active?0.45f:1f);
    if(!optionsLoaded)scan.setText("Retry loading servers");
    for(CheckBox choice:choices){
      choice.setEnabled(!active&&Boolean.TRUE.equals(choice.getTag()));
    }
    stop.setVisibility(active?View.VISIBLE:View.GONE);
    // Delete needs loaded options, a preview and a non-empty selection, checked each time the busy
    // state changes.
    if(remove!=null)remove.setEnabled(!active&&optionsLoaded&&preview!=null&&!selectionFiles().isEmpty());
    if(chart!=null)chart.setEnabled(!active);
    // The From and Through buttons stay disabled in All time mode, whether or not work is running.
    if(allDates!=null){allDates.setEnabled(!active);rangeDates.setEnabled(!active);firstButton.setEnabled(!active&&!allDates.isChecked());lastButton.setEnabled(!active&&!allDates.isChecked());}
  }

  /**
   * Snapshots the checked replicas into required and sets restoringLookup, so a later reload of
   * options keeps these choices.
   */
  private void scan(){
    if(busy)return;
    run=null;invalidatePreview();required=selectedReplicas();
    restoringLookup=true;
    try{
      // begin returns the new lookup id; polling starts at once to show its progress.
      lookupId=CleanupLookupService.begin(this,folderKey,folderLabel,required,lookupService());lookupRunning=true;working(true);status.setText("Starting lookup…");pollLookup();
    }catch(Exception e){lookupRunning=false;error(generation,e);}
  }

  private void buildChart(){
    text(chartBox,"Photos and videos by date taken",20,true);summary=text(chartBox,"",16,true);
    chart=new FolderTimelineView(this);
    chartBox.addView(chart,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(230)));
    text(chartBox,"Drag across the chart to choose dates. Pinch to zoom.",13,false);
    undated=text(chartBox,"",13,false);
    RadioGroup mode=new RadioGroup(this);mode.setOrientation(LinearLayout.HORIZONTAL);
    allDates=new RadioButton(this);allDates.setId(View.generateViewId());allDates.setText("All time");mode.addView(allDates);
    rangeDates=new RadioButton(this);rangeDates.setId(View.generateViewId());rangeDates.setText("Date range");mode.addView(rangeDates);
    chartBox.addView(mode);firstButton=button(chartBox,"From",false);lastButton=button(chartBox,"Through",false);
    firstButton.setOnClickListener(v->pickDate(true));lastButton.setOnClickListener(v->pickDate(false));
    mode.setOnCheckedChangeListener((group,id)->{if(!settingRange)updateSelection();});
    // A drag on the chart switches to Date range mode and is ignored while work runs.
    chart.listener=(start,end)->{if(busy)return;first=start;last=end;settingRange=true;rangeDates.setChecked(true);settingRange=false;updateSelection();};
    rangeError=text(chartBox,"",14,false);rangeError.setVisibility(View.GONE);
    remove=button(chartBox,"Delete from phone",true);remove.setOnClickListener(v->confirm());
  }

  /**
   * Resets to All time and spans the whole preview; the range defaults to the first and last day
   * keys, or today when no day has files.
   */
  private void showPreview(){
    chartBox.setVisibility(View.VISIBLE);chart.data(preview.days,null);chart.all();
    first=preview.days.isEmpty()?LocalDate.now().toEpochDay():preview.days.firstKey();
    last=preview.days.isEmpty()?first:preview.days.lastKey();
    settingRange=true;allDates.setChecked(true);settingRange=false;
    undated.setText(preview.unknown>0?String.format(Locale.getDefault(),"%,d files have no capture date. They are included only in All time.",preview.unknown):"Dates use this phone’s time zone: "+preview.zone);
    String message=String.format(Locale.getDefault(),"%,d of %,d files can be freed.",preview.files.size(),preview.examined);
    if(preview.missingPrimary>0)message+=String.format(Locale.getDefault(),"\n%,d have no matching original on the main server.",preview.missingPrimary);
    if(preview.missingReplica>0)message+=String.format(Locale.getDefault(),"\n%,d are waiting for a verified copy on a selected replica.",preview.missingReplica);
    if(preview.unreadable>0)message+=String.format(Locale.getDefault(),"\n%,d were inaccessible or changed during the lookup.",preview.unreadable);
    // Whatever is left after the named causes. Example: 100 examined, 80 freeable, 5 unreadable, 6
    // without a main copy and 4 waiting on a replica leaves 5.
    int otherUncertain=preview.examined-preview.files.size()-preview.unreadable-preview.missingPrimary-preview.missingReplica;
    if(otherUncertain>0)message+=String.format(Locale.getDefault(),"\n%,d could not be confirmed on every selected server.",otherUncertain);
    status.setText(message+"\nOriginal bytes and backups will be checked again before deletion.");updateSelection();
  }

  /**
   * Recomputes the buttons, chart highlight, summary and delete label from the current mode and
   * range.
   */
  private void updateSelection(){
    if(preview==null)return;
    boolean all=allDates.isChecked();firstButton.setText("From · "+LocalDate.ofEpochDay(first));lastButton.setText("Through · "+LocalDate.ofEpochDay(last));
    firstButton.setEnabled(!all&&!busy);lastButton.setEnabled(!all&&!busy);
    // A reversed range in Date range mode is flagged but kept, so the user can correct either end.
    boolean invalid=!all&&first>last;
    // An invalid transient selection deliberately leaves no discrete day
    // selected; the actual From/Through range remains available to fix.
    if(all||invalid)chart.clearSelection();else chart.selection(first,last,false);
    List<CleanupMedia.Item> selected=selectionFiles();
    int photos=0,videos=0;long bytes=0;
    // Totals bytes and counts photos and videos over the files the preview returns for the current
    // mode and range.
    for(CleanupMedia.Item item:selected){bytes+=item.size;if(item.video())videos++;else photos++;}
    summary.setText(String.format(Locale.getDefault(),"%,d %s · %,d %s · %s",photos,photos==1?"photo":"photos",videos,videos==1?"video":"videos",bytes(bytes)));
    rangeError.setText(invalid?"Choose an end date on or after the start date.":"");rangeError.setVisibility(invalid?View.VISIBLE:View.GONE);
    remove.setText(String.format(Locale.getDefault(),"Delete %,d files from phone",selected.size()));
    remove.setEnabled(!busy&&optionsLoaded&&!selected.isEmpty());
  }

  private List<CleanupMedia.Item> selectionFiles(){
    if(preview==null)return Collections.emptyList();
    // All time passes the flag through; the preview decides which items, including undated ones,
    // each mode covers.
    return preview.selected(allDates.isChecked(),first,last);
  }

  private void pickDate(boolean start){
    LocalDate date=LocalDate.ofEpochDay(start?first:last);
    new DatePickerDialog(this,(picker,year,month,day)->{
      // DatePickerDialog months are zero-based, so March arrives as 2 and becomes month 3 here,
      // and is passed as month minus one on opening.
      long selected=LocalDate.of(year,month+1,day).toEpochDay();
      if(start)first=selected;else last=selected;updateSelection();
    },date.getYear(),date.getMonthValue()-1,date.getDayOfMonth()).show();
  }

  // Ask the user to confirm the selected files before deletion starts.
  private void confirm(){
    // The list of items is captured when the dialog opens and passed unchanged to startCleanup on
    // confirmation.
    if(busy||preview==null)return;
    List<CleanupMedia.Item> items=selectionFiles();if(items.isEmpty())return;
    String needs="Main server";
    for(String id:required){
      int index=choiceIds.indexOf(id);
      // A required id with no loaded checkbox is shown under a generic label.
      needs+="\n"+(index<0?"Unavailable replication server":choices.get(index).getText());
    }
    String range=allDates.isChecked()?"All time (including files without a capture date)":LocalDate.ofEpochDay(first)+" through "+LocalDate.ofEpochDay(last)+" (inclusive)";
    new AlertDialog.Builder(this).setTitle("Delete "+items.size()+" files from this phone?")
        .setMessage(folderLabel+"\n"+range+"\n\nRequired saved copies:\n"+needs+"\n\nThe phone copies will be permanently deleted. Server copies stay saved. "+(canManageMedia()?"Media management is enabled, so Android does not need to ask for each group. ":"Android will ask for permission to modify groups of up to 2,000 selected files. ")+"The app then rechecks their bytes and backups before deleting them.")
        .setNegativeButton("Cancel",null).setPositiveButton("Delete phone copies",(dialog,which)->startCleanup(items)).show();
  }

  /**
   * Builds the text stored with the run and shown on the run screen. Unknown replica ids appear
   * raw, and the range names the preview's time zone.
   */
  private String reviewDescription(){
    String needs="Main server";
    for(String id:required){
      int index=choiceIds.indexOf(id);
      needs+="\n"+(index<0?id:choices.get(index).getText());
    }
    String range=allDates.isChecked()?"All time (including files without a capture date)":LocalDate.ofEpochDay(first)+" through "+LocalDate.ofEpochDay(last)+" (inclusive, "+preview.zone+")";
    return folderLabel+"\n"+range+"\n\nRequired saved copies:\n"+needs;
  }

  /**
   * The review text is built before working() and showRun replace state it depends on.
   */
  private void startCleanup(List<CleanupMedia.Item> items){
    if(busy)return;int expected=generation;
    try{
      String review=reviewDescription();working(true);
      // begin returns the run id. Only after it succeeds is the lookup discarded and the run
      // screen shown.
      String started=CleanupDeleteService.begin(this,previewDestination,required,items,review,permissionBatchLimit(),deletionService());
      discardLookup();lookupRunning=false;showRun(started);
    }catch(Exception e){error(expected,e);}
  }

  /**
   * Sets the deletion flags before frame(), so onStart, onNewIntent and cancel treat this as the
   * run screen.
   */
  private void showRun(String id){
    handler.removeCallbacks(polling);handler.removeCallbacks(runPolling);lookupRunning=false;setupScreen=false;deletionScreen=true;run=id;preview=null;
    frame("Free up phone space");mediaAccess=null;mediaAccessStatus=null;status.setText("Loading confirmed cleanup…");
    // Hidden until pollRun reports Android groups still waiting for approval.
    permissionButton=button(root,"Continue Android approval",true);permissionButton.setVisibility(View.GONE);
    permissionButton.setOnClickListener(v->{permissionFailed=false;requestNextPermission();});
    stopDeletion=button(root,"Stop deletion",false);stopDeletion.setOnClickListener(v->cancel());
    runReview=text(card(),"",15,false);
    text(root,"Deletion continues when you leave the app or lock the screen. If more Android approval is needed, open this screen to continue. Server copies stay saved.",14,false);
    newCleanup=button(root,"Review another cleanup",false);newCleanup.setEnabled(false);
    // Clears busy so the folder screen starts unlocked; the run goes on in its service.
    newCleanup.setOnClickListener(v->{handler.removeCallbacks(runPolling);busy=false;showFolders();});
    pollRun();
  }

  private void pollRun(){
    handler.removeCallbacks(runPolling);
    // Polls only on the deletion screen while visible; the captured run id and generation discard
    // stale results.
    if(!deletionScreen||run==null||!visible||isDestroyed())return;String expected=run;int expectedGeneration=generation;
    executor.execute(()->{
      try(CleanupStore store=new CleanupStore(this)){
        CleanupStore.Run current=store.run(expected);if(current==null)return;
        // A run stored as active with no live service is marked interrupted and re-read.
        if(current.active()&&!CleanupDeleteService.active(expected)){
          store.interruptAbsentRun(expected);current=store.run(expected);
        }
        CleanupStore.Run result=current;
        runOnUiThread(()->{
          if(isDestroyed()||expectedGeneration!=generation||!expected.equals(run))return;
          currentRun=result;busy=result.active();runReview.setText(result.review+"\n\n"+String.format(Locale.getDefault(),"%,d confirmed files",result.total));
          status.setText(result.summary()+"\n"+result.message+(result.uncertain>0&&!busy?"\nThe last operation may not have been recorded. Review the files still on the phone.":""));
          // More approval is needed while the run is active, not stopping, and has ungranted
          // groups.
          boolean more=busy&&!result.state.equals("stopping")&&result.ungranted>0;permissionButton.setVisibility(more?View.VISIBLE:View.GONE);permissionButton.setEnabled(more&&!awaitingPermission&&!requestLoading);stopDeletion.setVisibility(busy?View.VISIBLE:View.GONE);stopDeletion.setEnabled(!result.state.equals("stopping"));newCleanup.setEnabled(!busy);
          // Prompts automatically unless a request is pending or loading, or the last one failed.
          if(more&&!awaitingPermission&&!requestLoading&&!permissionFailed)requestNextPermission();
          // Polls every 500 ms while the run is active and visible.
          if(busy&&visible)handler.postDelayed(runPolling,500);
        });
      }catch(Exception e){runOnUiThread(()->{if(!isDestroyed()&&expectedGeneration==generation)status.setText("Could not load cleanup progress. Reopen this screen to check its state.");});}
    });
  }

  // Only show Android's write request while this activity is resumed and
  // focused, and the screen is on and unlocked.
  private boolean mayPrompt(){
    return resumed&&hasWindowFocus()&&getSystemService(PowerManager.class).isInteractive()&&!getSystemService(KeyguardManager.class).isKeyguardLocked();
  }

  /**
   * claimPrompt comes last in the condition, so the shared slot is taken only after every other
   * check passes. Each later exit releases it.
   */
  private void requestNextPermission(){
    if(!deletionScreen||awaitingPermission||requestLoading||!mayPrompt()||!CleanupDeleteService.active(run)
        ||!CleanupDeleteService.claimPrompt(promptOwner))return;
    requestLoading=true;String expected=run;int expectedGeneration=generation;
    executor.execute(()->{
      try(CleanupStore store=new CleanupStore(this)){
        // Reads the run's next group waiting for approval for the current session.
        CleanupStore.Permission permission=store.permission(expected,CleanupDeleteService.SESSION);
        runOnUiThread(()->{
          requestLoading=false;
          // Rechecks after the background read, because focus, screen state or the run may have
          // changed meanwhile.
          if(isDestroyed()||expectedGeneration!=generation||!mayPrompt()||!CleanupDeleteService.active(expected)||permission==null){CleanupDeleteService.releasePrompt(promptOwner);return;}
          try{
            if(Build.VERSION.SDK_INT<30)throw new IllegalStateException("Android 11 is required for cleanup.");
            List<Uri> uris=new ArrayList<>();for(CleanupMedia.Item item:permission.files)uris.add(Uri.parse(item.uri));
            // The token and flag are set before launching, so the result can be matched and a
            // duplicate prompt avoided.
            permissionToken=permission.token;awaitingPermission=true;
            startIntentSenderForResult(MediaStore.createWriteRequest(getContentResolver(),uris).getIntentSender(),WRITE_ACCESS,null,0,0,0);
          }catch(Exception e){awaitingPermission=false;permissionFailed=true;CleanupDeleteService.releasePrompt(promptOwner);status.setText("Android access needs attention. Tap Continue Android approval, or stop and review remaining files.");}
        });
      }catch(Exception e){runOnUiThread(()->{requestLoading=false;permissionFailed=true;CleanupDeleteService.releasePrompt(promptOwner);if(!isDestroyed())status.setText("Could not prepare Android access. Tap Continue Android approval to retry.");});}
    });
  }

  // A granted write request is handed to the deletion service only when it
  // matches the permission token that was requested.
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
    super.onActivityResult(requestCode,resultCode,data);
    if(requestCode==MEDIA_ACCESS){
      updateMediaAccess();
      return;
    }
    if(requestCode!=WRITE_ACCESS)return;
    // The prompt slot is released whatever the outcome, but only WRITE_ACCESS results reach this
    // point.
    awaitingPermission=false;CleanupDeleteService.releasePrompt(promptOwner);
    if(!CleanupDeleteService.active(run))return;
    if(resultCode!=RESULT_OK){
      // Declining Android's request stops the whole run rather than skipping the group.
      CleanupDeleteService.requestStop(this,run,deletionService());pollRun();return;
    }
    try(CleanupStore store=new CleanupStore(this)){
      CleanupStore.Permission permission=store.permission(run,CleanupDeleteService.SESSION);
      // A group whose token differs from the one shown is not passed on; the run is just polled
      // again.
      if(permission==null||!Objects.equals(permission.token,permissionToken))return;
      // Hands the approved group to the deletion service and clears the token so the same grant is
      // not passed twice.
      CleanupDeleteService.transferGrant(this,deletionService(),run,permission);permissionToken=null;
    }catch(Exception e){
      permissionFailed=true;CleanupDeleteService.requestStop(this,run,deletionService());
      status.setText("Android access could not be handed to background cleanup. Review the remaining files.");
    }
    pollRun();
  }

  private void error(int expectedGeneration,Exception e){
    // Uses the exception's message when present, otherwise a generic retry text.
    String message=e.getMessage()==null?"Could not complete the request. Please try again.":e.getMessage();
    runOnUiThread(()->{
      if(isDestroyed()||generation!=expectedGeneration)return;
      // On setup, an error also unlocks the controls and discards the preview and lookup.
      if(setupScreen){working(false);invalidatePreview();}
      status.setText(message);
      scrollToStatus();
    });
  }

  private static String bytes(long size){
    // Zero or negative sizes print as 0 B, which also keeps Math.log away from non-positive input.
    if(size<=0)return"0 B";
    // The unit index is floor(log base 1024 of the size), capped at TB. For 1,572,864 bytes it is
    // 2, giving 1.5 MB in the locale's decimal format.
    String[] units={"B","KB","MB","GB","TB"};int i=Math.min(units.length-1,(int)(Math.log(size)/Math.log(1024)));return String.format(Locale.getDefault(),"%.1f %s",size/Math.pow(1024,i),units[i]);
  }

  /**
   * Protected, so a subclass can change the group size passed to the deletion service.
   */
  protected int permissionBatchLimit(){return GROUP_LIMIT;}
}
