/*
 * Drives the full-screen player through its option bar, touch gestures and remote keys on the
 * served Xtream account, checking what each input changes in the player and in saved preferences.
 * Each test launches through PlayerLiveTest.xtream and inherits server start, stop and activity
 * teardown from Served. Keys go through PlayerLiveTest.press, which runs queued main-looper work
 * after each press. keys and option read the bar's current options, which differ between live and
 * on-demand playback.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.pelnono.tv.PlayerLiveTest.press;
import static uk.pelnono.tv.PlayerLiveTest.run;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.media3.ui.AspectRatioFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.ProviderServer;

/** The player bar, touch and the remote's buttons over a stand-in stream. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class PlayerControlsTest extends PlayerLiveTest.Served {

    /**
     * Collects option keys in the bar's order, so a key's index here is also the number of Right
     * presses the first test uses to reach it.
     */
    static List<String> keys(StandaloneActivity app) {
        List<String> keys = new ArrayList<>();
        for (PlayerBar.Option option : app.playerOptions()) keys.add(option.key);
        return keys;
    }

    /**
     * Returns null when the current playback offers no option with that key.
     */
    static PlayerBar.Option option(StandaloneActivity app, String key) {
        for (PlayerBar.Option option : app.playerOptions()) if (option.key.equals(key)) return option;
        return null;
    }

    @Test
    public void theBarOpensOnOkChangesThePictureSizeAndBackPeelsIt() throws Exception {
        StandaloneActivity app = PlayerLiveTest.xtream("ts");
        app.tune("px-101");
        press(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.playerBar.showing());
        List<String> live = keys(app);
        assertTrue(live.containsAll(List.of("play", "audio", "subtitles", "sync", "style", "picture", "sleep",
                "external", "pip", "multi", "favourite", "info")));
        // Live playback has no speed option; the on-demand test finds speed there.
        assertFalse(live.contains("speed"));
        // Runs the second sleep choice directly instead of navigating to it, then idles one second
        // of app time before reading the label.
        option(app, "sleep").choices.get(1).run.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Stops in 15 min", option(app, "sleep").value);
        // The test relies on focus starting at the first option, so indexOf("picture") Right
        // presses land on picture.
        for (int i = 0; i < live.indexOf("picture"); i++) press(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Up opens the picture size choices; Down then Center picks the choice the test expects to
        // be zoom, which is saved under picture_size and applied to the frame's resize mode.
        press(app, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(AppStart.texts(app.playerBar).contains("PICTURE SIZE"));
        press(app, KeyEvent.KEYCODE_DPAD_DOWN);
        press(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PictureSize.ZOOM, app.prefs.getInt("picture_size", 0));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, app.playerFrame.getResizeMode());
        assertTrue(app.playerBar.showing());
        // Left alone, the bar idles off.
        assertTrue(run(5_000, 100, () -> !app.playerBar.showing()));
        // Center reopens the bar. The first Back closes it but stays full screen, and the second
        // Back leaves full screen.
        press(app, KeyEvent.KEYCODE_DPAD_CENTER);
        press(app, KeyEvent.KEYCODE_BACK);
        assertFalse(app.playerBar.showing());
        assertTrue(app.playerFull);
        press(app, KeyEvent.KEYCODE_BACK);
        assertFalse(app.playerFull);
    }

    @Test
    public void onDemandHasSeeksAndSpeedAndStopsOnBack() throws Exception {
        StandaloneActivity app = PlayerLiveTest.xtream("ts");
        ProviderServer provider = PlayerLiveTest.provider;
        // playStream with an on-demand stream goes full screen without a live channel, so
        // playing() returns null.
        app.playStream(DirectPlayback.Stream.vod("px:movie:1001", provider.url() + "/movie/demo/secret/1001.mp4",
                null, null), 0, "Night Run");
        assertTrue(app.playerFull);
        assertNull(app.playing());
        List<String> vod = keys(app);
        assertTrue(vod.containsAll(List.of("back", "forward", "replay", "speed")));
        assertFalse(vod.contains("multi"));
        // The fifth speed choice is 1.5×, which is applied to the player and shown as the option's
        // value.
        option(app, "speed").choices.get(4).run.run();
        assertEquals(1.5f, app.playback.speed(), 0f);
        assertEquals("1.5×", option(app, "speed").value);
        // For on-demand, Back leaves full screen and also clears the stream.
        press(app, KeyEvent.KEYCODE_BACK);
        assertFalse(app.playerFull);
        assertNull(app.playback.stream());
    }

    @Test
    public void aSwipeZapsAndATapShowsTheBar() throws Exception {
        StandaloneActivity app = PlayerLiveTest.xtream("ts");
        app.tune("px-101");
        // Waits for layout so the view has a size, since the touch coordinates below are derived
        // from it.
        assertTrue(run(2_000, 1, () -> app.playerView.getHeight() > 0));
        // The drag starts at 80% of the height and moves up 10% of the height every 20 ms for five
        // steps, then lifts at 30% (80 − 50): an upward swipe of half the view.
        float x = app.playerView.getWidth() / 2f, bottom = app.playerView.getHeight() * 0.8f;
        long at = SystemClock.uptimeMillis();
        app.playerView.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, bottom, 0));
        for (int i = 1; i <= 5; i++) {
            app.playerView.dispatchTouchEvent(MotionEvent.obtain(at, at + i * 20, MotionEvent.ACTION_MOVE, x,
                    bottom - i * app.playerView.getHeight() * 0.1f, 0));
        }
        app.playerView.dispatchTouchEvent(MotionEvent.obtain(at, at + 120, MotionEvent.ACTION_UP, x,
                bottom - app.playerView.getHeight() * 0.5f, 0));
        // The upward swipe zaps from px-101 to px-102, which also becomes the first recent channel
        // and the stored last channel.
        assertEquals("px-102", app.playing());
        assertEquals("px-102", app.tvGuide.recentIds().get(0));
        assertEquals("px-102", app.store.lastChannel());
        at = SystemClock.uptimeMillis();
        // A 50 ms press with no movement counts as a tap and brings up the bar.
        app.playerView.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, bottom, 0));
        app.playerView.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, bottom, 0));
        assertTrue(run(2_000, 20, () -> app.playerBar.showing()));
    }

    @Test
    public void remoteButtonsFollowTheUsersMapAndTheColoursUsualRoles() throws Exception {
        StandaloneActivity app = PlayerLiveTest.xtream("ts");
        // The user's map sends Record to subtitles and Bookmark to the guide; Red has no entry
        // here.
        app.prefs.edit().putString("remote_buttons", RemoteButtons.write(Map.of(
                KeyEvent.KEYCODE_MEDIA_RECORD, "subtitles", KeyEvent.KEYCODE_BOOKMARK, "guide"))).apply();
        app.tune("px-101");
        // With no entry in the map, Red keeps its usual role, which here sets picture size to
        // zoom.
        press(app, RemoteButtons.RED);
        assertEquals(PictureSize.ZOOM, app.prefs.getInt("picture_size", 0));
        // Record, mapped to subtitles, opens the bar on the subtitles option.
        press(app, KeyEvent.KEYCODE_MEDIA_RECORD);
        assertTrue(app.playerBar.showing());
        assertTrue(AppStart.texts(app.playerBar).contains("SUBTITLES"));
        // Backs out of the bar before the on-demand stream starts.
        press(app, KeyEvent.KEYCODE_BACK);
        press(app, KeyEvent.KEYCODE_BACK);
        // During on-demand playback only the actions RemoteButtons.inVod allows work.
        app.playStream(DirectPlayback.Stream.vod("px:movie:1001",
                PlayerLiveTest.provider.url() + "/movie/demo/secret/1001.mp4", null, null), 0, "Night Run");
        // guide is not allowed during on-demand, so Bookmark leaves the player full screen.
        press(app, KeyEvent.KEYCODE_BOOKMARK);
        assertTrue(app.playerFull);
        app.tune("px-101");
        // Once a live channel is tuned again, the same key runs the guide and full screen ends.
        press(app, KeyEvent.KEYCODE_BOOKMARK);
        assertFalse(app.playerFull);
    }
}
