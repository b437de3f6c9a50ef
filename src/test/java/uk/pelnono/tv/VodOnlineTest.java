/*
 * Runs Movies and Shows against the local provider and a web server that answers the fixed outside
 * hosts. It checks that details are filled from online sources: a movie plot, an episode synopsis
 * and an episode's intro span. The provider starts once per class, the web server starts before
 * each test, and both stop after the class.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Movies and Shows from the app's start with the outside hosts' stand-in (stubs.WebServices on
 * 127.0.0.1:443) serving Wikipedia, TVmaze and theintrodb for the stand-in provider's titles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class VodOnlineTest {

    @BeforeClass
    public static void serve() throws Exception {
        // Reuses VodTest.serve, which also fails at once unless the hosts file property routes
        // outside lookups to this machine.
        VodTest.serve();
    }

    /** As SportsGuideTest has it: started from @BeforeClass, the stand-in never finishes a TLS handshake here. */
    @Before
    public void web() throws Exception {
        SportsGuideTest.serveWeb();
    }

    @AfterClass
    public static void stop() {
        VodTest.stop();
        // Stops both servers: the provider through VodTest, and the web server that was started
        // before each test.
        SportsGuideTest.stopStandIn();
    }

    @Test
    public void aMovieWithoutAPlotShowsWikipedias() throws Exception {
        VodTest.save("m1", "m3u", "url", VodTest.provider.url() + "/playlist.m3u");
        StandaloneActivity app = AppStart.launch().get();
        // Waits up to 10 s for the m3u library to be saved before Movies is opened.
        assertTrue(AppStart.settleUntil(10_000, () -> app.catalogue.saved("m1")));
        List<String> shown = VodTest.texts(VodTest.open(VodTest.browse(app, StandaloneActivity.NAV_MOVIES), "Night Run"));
        assertTrue(shown.toString(), shown.contains("A bicycle courier races the clock across the city"
                + " with a package that three crews want back before dawn."));
    }

    @Test
    public void anEpisodeShowsItsTvmazeSynopsis() throws Exception {
        StandaloneActivity app = VodTest.xtream();
        GridView grid = VodTest.browse(app, StandaloneActivity.NAV_SHOWS);
        VodTest.press(VodTest.open(grid, "Harbour Lights").getWindow().getDecorView(), app.getString(R.string.vod_episodes_button));
        // The episodes button turns the same grid into the show's episode list, so its titles
        // change in place.
        assertTrue(AppStart.settleUntil(10_000, () -> VodTest.titles(grid).equals(List.of("Arrival", "Low Tide"))));
        List<String> shown = VodTest.texts(VodTest.open(grid, "Low Tide"));
        assertTrue(shown.toString(), shown.contains("The lowest tide in fifty years uncovers a car on the harbour floor,"
                + " and the crew know whose it was."));
    }

    @Test
    public void anEpisodesIntroIsFoundAndOffered() throws Exception {
        StandaloneActivity app = VodTest.xtream();
        VodTest.playFirstEpisode(app);
        // Three 30 s steps take the 2_700_000 ms (45 min) episode to 90 s in, and the wait below
        // expects the intro look-up to have set vodIntro by then.
        VodTest.forward(app, 2_700_000, 3);
        assertTrue(AppStart.settleUntil(10_000, () -> app.vodIntro != null));
        VodTest.pass(1_000);
        assertEquals("Skip intro", app.vodHint.getText().toString());
    }
}
