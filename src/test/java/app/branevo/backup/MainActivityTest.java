package app.branevo.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Phone {
    @Test public void pairsFromTheStartScreenAndOpensEachPart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) find(activity.root, "photos.example")).setText(address());
        ((TextView) find(activity.root, "Pairing code")).setText("WRONGCODE2");
        find(activity.root, "Pair this phone").performClick();
        await(() -> find(activity.root, "Pair this phone").isEnabled());
        assertFalse(settings.paired());
        assertNotEquals("Pairing…", activity.status.getText().toString());

        ((TextView) find(activity.root, "Pairing code")).setText(server.pairingCode());
        find(activity.root, "Pair this phone").performClick();
        await(() -> find(activity.root, "Back up now") != null);
        assertTrue(settings.paired());
        await(() -> !activity.status.getText().toString().isEmpty());

        String[][] parts = {{"Choose folders", "FoldersActivity"}, {"Connected services", "ConnectionsActivity"},
                {"Free up space", "CleanupActivity"}};
        for (String[] part : parts) {
            find(activity.root, part[0]).performClick();
            assertEquals(MainActivity.class.getPackage().getName() + "." + part[1],
                    shadowOf((Activity) activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
