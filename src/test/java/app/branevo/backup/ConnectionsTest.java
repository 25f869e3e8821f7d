/*
 * Tests ConnectionsActivity, the screen that answers requests from other services for access to
 * this account. The requests are made on the test server. The tests cover link routing, typing a
 * code, approving through a confirm dialog, listing and disconnecting, and refusing a second
 * answer to the same request. They also check that a dialog answers only the request it was opened
 * for. Views are found by visible text or hint with Phone.find. The tests poll with await because
 * the server calls finish on other threads.
 */
package app.branevo.backup;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest extends Phone {
    /**
     * Taps the positive button of the latest dialog, then idles the main looper so the click
     * handler runs before the next check.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A browsable VIEW intent resolves to ConnectionsActivity only if the manifest declares a
     * matching filter for this host and path.
     */
    @Test public void approvalLinksOpenTheConnectionsScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://photos.example/connect/approve?request="
                + "0123456789abcdef0123456789abcdef")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ConnectionsActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    @Test public void approvesATypedRequestThenListsAndDisconnectsTheService() throws Exception {
        Map<String, Object> request = server.newRequest("Photo frame", "frame.example");
        pair();
        ConnectionsActivity activity = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        await(() -> find(screen, "No services connected yet.") != null);
        String code = (String) request.get("code");
        ((EditText) find(screen, "ABCDE-FG234")).setText(code.substring(0, 5) + "-" + code.substring(5).toLowerCase());
        find(screen, "Review request").performClick();
        await(() -> find(screen, "Approve connection") != null);
        // The review step shows the request's code on screen before anything is approved.
        assertNotNull(find(screen, code));
        find(screen, "Approve connection").performClick();
        confirm();
        await(() -> find(screen, "Connection approved") != null);
        assertEquals(1, server.connections.size());

        // Opens the list of connected services, which shows the approved service with its account
        // and access level.
        find(screen, "Connected services").performClick();
        await(() -> find(screen, "Photo frame") != null);
        assertNotNull(find(screen, "owner@stand-in.local · Read-only access"));
        find(screen, "Disconnect").performClick();
        confirm();
        await(() -> find(screen, "No services connected yet.") != null);
        // Disconnecting removes the connection on the server, not just from the list.
        assertTrue(server.connections.isEmpty());

        // The same request can't be answered twice.
        ((EditText) find(screen, "ABCDE-FG234")).setText(code);
        find(screen, "Review request").performClick();
        await(() -> find(screen, "Approve connection") != null);
        find(screen, "Approve connection").performClick();
        confirm();
        // The server refuses the second answer, and the screen shows this message instead of a
        // success.
        await(() -> find(screen, "This request has already been answered, or your connection limit was reached."
                + " Check Connected services.") != null);
        assertTrue(server.connections.isEmpty());
    }

    @Test public void anApprovalDialogAnswersOnlyTheRequestItWasOpenedFor() throws Exception {
        Map<String, Object> first = server.newRequest("Photo frame", "frame.example");
        Map<String, Object> second = server.newRequest("Printer", "print.example");
        pair();
        ActivityController<ConnectionsActivity> controller = Robolectric.buildActivity(ConnectionsActivity.class).setup();
        View screen = controller.get().getWindow().getDecorView();
        ((EditText) find(screen, "ABCDE-FG234")).setText((String) first.get("code"));
        find(screen, "Review request").performClick();
        await(() -> find(screen, "Approve connection") != null);
        find(screen, "Approve connection").performClick();
        // While the dialog is open another request is loaded. A link would load it the same way, but
        // links name only photos.example, so here the screen is opened again and its code typed.
        controller.newIntent(new Intent(controller.get(), ConnectionsActivity.class));
        await(() -> find(screen, "ABCDE-FG234") != null);
        ((EditText) find(screen, "ABCDE-FG234")).setText((String) second.get("code"));
        find(screen, "Review request").performClick();
        // Once the second request is shown, confirm presses the positive button of the dialog
        // still open for the first request.
        await(() -> find(screen, "Returns to print.example") != null);
        confirm();
        // Nothing was sent for the request on screen: it still waits for its own answer.
        View approve = find(screen, "Approve connection");
        // The approve button for the second request is still enabled, so that dialog did not
        // approve the request now on screen.
        assertTrue(approve != null && approve.isEnabled());
        find(screen, "Decline").performClick();
        await(() -> find(screen, "Connection declined") != null);
        // Declining the second request and not approving the first leaves the server with no
        // connections.
        assertTrue(server.connections.isEmpty());
    }
}
