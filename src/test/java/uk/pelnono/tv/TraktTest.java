/*
 * Launches the app with companion data seeded and reads the texts of the Trakt settings page. It
 * then sends start and stop playback events for one movie, and checks that profile p1 has no
 * connection and nothing pending.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Trakt is built without its app ID: its page says so and playback tells it nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class TraktTest {

    @Test
    public void thePageShowsTraktUnavailableAndScrobblingStaysOff() throws Exception {
        CompanionKit.seed();
        StandaloneActivity app = AppStart.launch().get();
        List<String> shown = AppStart.texts(SettingsKit.settings(app, "Trakt"));
        assertTrue(shown.contains("Not available in this version of the app"));
        assertFalse(shown.contains("Connect with a code"));

        JSONObject movie = new JSONObject().put("id", "m1").put("kind", "movie").put("tmdb", 603);
        app.scrobble(movie, "start", 0, 100_000);
        app.scrobble(movie, "stop", 95_000, 100_000);
        // Settling for 100 ms gives any background send time to run, so a pending count of 0 means
        // nothing was queued, not that it was queued late.
        AppStart.settle(100);
        assertFalse(app.trakt.connected("p1"));
        assertEquals(0, app.trakt.pending("p1"));
    }
}
