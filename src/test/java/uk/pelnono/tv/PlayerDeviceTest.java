/*
 * Checks how the player meets the device: switching display modes to match frame rate, preferences
 * reaching the player, and the player's ties to the activity lifecycle. Before each frame-rate
 * call, reset clears the window's preferred mode so that each switch is seen on its own.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/** The player and the device: display modes, audio and buffer settings, the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class PlayerDeviceTest extends PlayerLiveTest.Served {

    @Test
    public void theDisplayFollowsTheFrameRateNotTooOftenAndSettingsReachThePlayer() throws Exception {
        // Three modes: 1080p at 60 Hz and at 50 Hz, and 2160p at 50 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1920, 1080, 60f),
                new Display.Mode(2, 1920, 1080, 50f), new Display.Mode(3, 3840, 2160, 50f));
        StandaloneActivity app = PlayerLiveTest.xtream("ts");
        // A start_buffer of 2 shows up as a 10,000 ms player buffer, and the passthrough
        // preference is handed to the player unchanged.
        app.prefs.edit().putBoolean("frame_rate", true).putInt("start_buffer", 2)
                .putInt("audio_passthrough", DirectPlayback.PASSTHROUGH_ALWAYS).apply();
        app.tune("px-101");
        assertEquals(10_000, app.playerBuffer);
        assertEquals(DirectPlayback.PASSTHROUGH_ALWAYS, app.playerPassthrough);
        // A 25 fps stream picks mode 2, 1080p at 50 Hz, each time up to MAX_SWITCHES switches.
        for (int i = 0; i < FrameRateMatch.MAX_SWITCHES; i++) {
            reset(app);
            app.playerFrameRate(25f);
            assertEquals(2, app.getWindow().getAttributes().preferredDisplayModeId);
        }
        // One switch past the limit is refused, so the preferred mode stays 0.
        reset(app);
        app.playerFrameRate(25f);
        assertEquals(0, app.getWindow().getAttributes().preferredDisplayModeId);
    }

    /**
     * Sets preferredDisplayModeId back to 0, so a later assertion only sees a switch made by the
     * following call.
     */
    static void reset(StandaloneActivity app) {
        WindowManager.LayoutParams params = app.getWindow().getAttributes();
        params.preferredDisplayModeId = 0;
        app.getWindow().setAttributes(params);
    }

    @Test
    public void playbackPausesAndResumesWithTheActivityAndIsReleasedWithIt() throws Exception {
        StandaloneActivity app = PlayerLiveTest.xtream("ts");
        app.tune("px-101");
        PlayerLiveTest.started.pause();
        assertFalse(app.playback.playing());
        PlayerLiveTest.started.resume();
        assertTrue(app.playback.playing());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // While playing, the app has exactly one network callback registered.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        // Destroying the activity releases the player and unregisters the network callback.
        // started is cleared so the After hook does not tear it down a second time.
        PlayerLiveTest.started.pause().stop().destroy();
        PlayerLiveTest.started = null;
        assertNull(app.playback.player());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
