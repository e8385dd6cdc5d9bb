/*
 * Checks the toolbar notification and the daily shortcut. The service is started once and its
 * notification's action intents are read through shadows. The Notes intent is then replayed
 * through the intro activity to home, which must start the notes screen, so a button reaches its
 * screen through the launcher chain. The second test resets a static open counter so that counting
 * reader openings starts from a fresh process.
 */
package free.king.james.bible.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 20: the toolbar notification's buttons and the shortcut. */
public class ToolbarTest extends AppTest {

    @Test
    public void toolbarButtonsOpenTheirScreensThroughTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(ToolbarService.class).create().startCommand(0, 1);
        Notification toolbar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        StringBuilder extras = new StringBuilder();
        for (Notification.Action action : toolbar.actions)
            extras.append(shadowOf(action.actionIntent).getSavedIntent().getStringExtra("ExtraData")).append(' ');
        // The trailing space comes from the ' ' appended after each extra, and the order fixes
        // each action's index.
        assertEquals("Favorites Notes Daily Random Settings ", extras.toString());

        // Index 1 is "Notes" in the order checked above.
        Intent notes = shadowOf(toolbar.actions[1].actionIntent).getSavedIntent();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, notes).setup().get();
        // The intro forwards the saved intent to home, and home then opens the screen for the
        // extra.
        IsaacBullocks home = Robolectric.buildActivity(IsaacBullocks.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        assertEquals(CommandmentMessengers.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondReaderOpeningInstallsTheDailyShortcut() {
        // The static counter would otherwise carry over from earlier tests in the same JVM.
        CaptivityNebuchadnezzar.openCount = 0; // a fresh process
        Application app = RuntimeEnvironment.getApplication();
        Intent chapter = new Intent().putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 50).putExtra("BookName", "Genesis");
        Robolectric.buildActivity(ChildrenClothed.class, chapter).setup();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // After one opening nothing is pinned yet; after the second opening exactly one shortcut
        // is pinned.
        assertTrue(shortcuts.getPinnedShortcuts().isEmpty());

        Robolectric.buildActivity(ChildrenClothed.class, chapter).setup();
        List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent open = pinned.get(0).getIntent();
        // Like the toolbar buttons, the shortcut goes through the intro activity, with "Daily" as
        // its extra.
        assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Daily", open.getStringExtra("ExtraData"));
    }
}
