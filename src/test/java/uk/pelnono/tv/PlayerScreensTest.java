/*
 * Drives the player against the served provider to check two layouts: the multi-screen option,
 * which splits the picture into a wall of screens that each carry a channel, the sound and an
 * account-limit warning, and picture in picture, which shrinks the player into a corner. Each test
 * first tunes a channel. It then runs menu choices straight through their run callbacks rather
 * than stepping through the menu by key.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.pelnono.tv.PlayerControlsTest.option;
import static uk.pelnono.tv.PlayerLiveTest.press;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Several pictures at once, and picture in picture. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class PlayerScreensTest extends PlayerLiveTest.Served {

    /**
     * Returns the first choice in the option whose name starts with the prefix, or null when none
     * does, so a test can match on a label's start and can assert that a choice has gone.
     */
    static PlayerBar.Choice choice(PlayerBar.Option option, String prefix) {
        for (PlayerBar.Choice choice : option.choices) if (choice.name.startsWith(prefix)) return choice;
        return null;
    }

    @Test
    public void multiScreenPlaysAChannelOnEachScreenAndWarnsOfTheAccountsLimit() throws Exception {
        StandaloneActivity app = PlayerLiveTest.xtream("ts");
        app.tune("px-101");
        // This choice stores a connection count of 1 for the account. The second screen added next
        // goes over that count, so the warning toast checked below is expected.
        choice(option(app, "multi"), "Streams the account allows").run.run();
        assertEquals(1, ExtraScreens.connections(app.prefsJson()));
        choice(option(app, "multi"), MultiLayout.TWO.label).run.run();
        MultiScreenView wall = app.playerWall;
        assertEquals(2, wall.count());
        assertEquals("Pelnono News", wall.pick(0).name);
        // While the wall is showing, the main playback holds no stream; each screen on the wall
        // carries its own, as pick(1).stream shows.
        assertNull(app.playback.stream());
        // Right moves focus to the second screen and Center opens its channel list; item 1 there
        // is World Report, whose stream ends in /102.ts.
        press(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(app, KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(channels).clickOnItem(1);
        assertEquals("World Report", wall.pick(1).name);
        assertEquals(PlayerLiveTest.provider.url() + "/live/demo/secret/102.ts", wall.pick(1).stream.url);
        // Two screens on an account that allows 1 produce this warning, and its text is matched
        // exactly.
        assertEquals("Demo allows 1 stream at once but 2 screens use it. One may stop.", ShadowToast.getTextOfLatestToast());
        // The stand-in's short stream ends, and the screen says it is reconnecting.
        assertTrue(PlayerLiveTest.run(20_000, 1, () -> AppStart.texts(wall).stream().anyMatch(text -> text.endsWith(" · Reconnecting…"))));
        // Sound to the second screen, then Back: that screen goes on full screen.
        press(app, KeyEvent.KEYCODE_DPAD_CENTER);
        // Item 0 of the screen's menu gives that screen the sound, so sound moves to index 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, wall.sound());
        // Back takes the wall out of the view tree, and the screen that had the sound, px-102,
        // carries on full screen.
        press(app, KeyEvent.KEYCODE_BACK);
        assertNull(wall.getParent());
        assertEquals("px-102", app.playing());
        assertTrue(app.playerFull);
        // Once extra screens are off, the multi option no longer offers the layouts, so looking up
        // the two-screen choice returns null.
        choice(option(app, "multi"), "Turn extra screens off").run.run();
        assertFalse(ExtraScreens.allowed(app.prefsJson()));
        assertNull(choice(option(app, "multi"), MultiLayout.TWO.label));
    }

    @Test
    public void pictureInPictureKeepsTheChannelInACornerAtTheChosenSize() throws Exception {
        StandaloneActivity app = PlayerLiveTest.xtream("ts");
        app.tune("px-101");
        // Corner switches to picture in picture and Small sets the size; with Small, the width is
        // 20 percent of the display width, anchored bottom right.
        choice(option(app, "pip"), "Corner").run.run();
        choice(option(app, "pip"), "Small").run.run();
        assertFalse(app.playerFull);
        assertTrue(app.playerPip);
        assertEquals("px-101", app.playing());
        FrameLayout.LayoutParams corner = (FrameLayout.LayoutParams) app.playerView.getLayoutParams();
        assertEquals(app.getResources().getDisplayMetrics().widthPixels * 20 / 100, corner.width);
        assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT, corner.gravity);
        assertNotNull(app.playerView.getParent());
        // The channel playing, tuned again, comes back full screen.
        app.tune("px-101");
        assertTrue(app.playerFull);
        assertFalse(app.playerPip);
    }
}
