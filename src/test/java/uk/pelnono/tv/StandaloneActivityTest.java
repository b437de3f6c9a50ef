/*
 * Robolectric tests, under the TV qualifiers, of what StandaloneActivity shows at start. With
 * nothing saved, the welcome lists five source choices, and Back there finishes the app. With a
 * saved playlist the welcome is skipped, and the navigation bar shows the label of every
 * destination.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class StandaloneActivityTest {

    @Test
    public void firstStartShowsTheWelcomeWithFiveSources() {
        // launch() gives a controller, and get() gives its running activity.
        StandaloneActivity app = AppStart.launch().get();
        List<String> shown = AppStart.texts(app.getWindow().getDecorView());
        assertTrue(shown.contains(app.getString(R.string.setup_title_first)));
        for (int id : new int[] {R.string.setup_xtream, R.string.setup_m3u, R.string.setup_file,
                R.string.setup_phone, R.string.setup_stalker}) {
            // The expected label is the assertion message, so a failure names the missing source.
            assertTrue(app.getString(id), shown.contains(app.getString(id)));
        }
        // Back on the first welcome ends the app.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void aSavedPlaylistPassesTheWelcomeToTheNavigationBar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The playlist is saved before launch, so the activity finds it at start; only its
        // presence matters to this test.
        new PlaylistStore(context).save(new JSONObject().put("id", PlaylistStore.newId())
                .put("type", "m3u").put("name", "Saved").put("url", "http://127.0.0.1:9/list.m3u"));
        StandaloneActivity app = AppStart.launch().get();
        assertFalse(app.setupShowing());
        assertNotNull(app.nav);
        List<String> shown = AppStart.texts(app.nav);
        for (StandaloneActivity.Destination d : app.destinations) {
            // Empty slots in destinations are skipped.
            if (d != null) assertTrue(d.label, shown.contains(d.label));
        }
    }
}
