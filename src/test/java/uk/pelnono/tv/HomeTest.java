/*
 * Checks the home screen the TV opens on: the hero, continue watching, favourite and recent
 * channel rails, recommendations and images. The Saved rule starts a ProviderServer before each
 * test and saves Xtream playlist p1 with live channels fetched from it, so every launch lands on
 * home with data to show; after() stops the server. watch() records VOD progress straight into the
 * catalogue, and shown() and count() find tiles by their content description.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class HomeTest {

    /** The stand-in provider for each test, its Xtream playlist and channels saved as the app keeps them. */
    static final class Saved extends ExternalResource {
        private ProviderServer provider;

        @Override
        protected void before() throws Exception {
            // Port 0 picks a free port for each test.
            provider = ProviderServer.start(0);
            PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
            store.save(new JSONObject().put("id", "p1").put("type", "xtream").put("name", "Demo")
                    .put("server", provider.url()).put("username", "demo").put("password", "secret"));
            // The channels are fetched from the provider with the same credentials and saved under
            // p1 before any activity launches.
            store.saveChannels("p1", Xtream.liveChannels(new OkHttpClient(), provider.url(), "demo", "secret", "p1"));
        }

        @Override
        protected void after() {
            provider.stop();
        }
    }

    @Rule
    public final Saved saved = new Saved();

    /** The VOD library loaded and one movie watched for 20 minutes, as the player saves it. */
    static void watch(StandaloneActivity app, String title) throws Exception {
        // use must come first, so the request queries p1's library.
        app.catalogue.use(app.store.playlist("p1"));
        JSONObject page = app.catalogue.request("/api/library?kind=movie&q=" + title, null);
        // The first movie matching the title gets 1,200,000 ms of progress, which is 20 minutes.
        app.catalogue.progress(page.getJSONArray("items").getJSONObject(0).getString("id"), 1_200_000, 0);
    }

    /**
     * Returns the first view whose content description matches, or null, so it can serve as a
     * settleUntil condition.
     */
    static View shown(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void theAppOpensOnHomeAndUpFromTheHeroGoesToTheMenu() {
        StandaloneActivity app = AppStart.launch().get();
        // Home is the current page and the first child of the content area; nothing has played
        // yet, so its nothing-playing text shows.
        assertEquals(StandaloneActivity.NAV_HOME, app.current);
        assertSame(app.home, app.content.getChildAt(0));
        assertTrue(AppStart.texts(app.home).contains(app.getString(R.string.home_nothing_playing)));
        app.home.focusPrimary();
        View watch = app.home.findFocus();
        // D-pad up from the focused hero button moves focus to the nav menu.
        watch.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(app.navFocused());
    }

    @Test
    public void continueWatchingOffersItsTitleAndRemovesItsProgress() throws Exception {
        StandaloneActivity app = AppStart.launch().get();
        // Opens Night Run from the Movies page and presses Watch, then watchFor plays it so it has
        // progress to continue.
        VodTest.press(VodTest.open(VodTest.browse(app, StandaloneActivity.NAV_MOVIES), "Night Run").getWindow().getDecorView(),
                app.getString(R.string.vod_watch));
        VodTest.watchFor(app, 5_700_000, 1);
        app.open(StandaloneActivity.NAV_HOME);
        assertTrue(AppStart.settleUntil(5000, () -> shown(app.home, "Night Run") != null));
        assertTrue(AppStart.texts(app.home).contains(app.getString(R.string.home_continue_watching)));

        // A long press opens a menu; its fourth item is the one that empties continue watching.
        shown(app.home, "Night Run").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertTrue(AppStart.settleUntil(5000, () -> app.catalogue.continueWatching(16).length() == 0));
    }

    @Test
    public void favouriteAndRecentChannelRailsTuneTheirChannel() {
        Context context = RuntimeEnvironment.getApplication();
        // p1-101 is a favourite and both ids sit in the pipe-separated recent list, written before
        // launch so home builds both rails.
        new PlaylistStore(context).toggleFavourite("p1-101");
        context.getSharedPreferences("forge", 0).edit().putString("recent_channels", "p1-201|p1-101").apply();
        StandaloneActivity app = AppStart.launch().get();
        assertTrue(AppStart.texts(app.home).contains(app.getString(R.string.home_favourite_channels)));
        assertTrue(AppStart.texts(app.home).contains(app.getString(R.string.home_recently_watched)));
        // Although p1-101 is in both rails, only one tile carries its name.
        assertEquals(1, count(app.home, "Pelnono News"));
        // The tiles show what is on once the guide arrives.
        assertTrue(AppStart.settleUntil(10_000, () -> app.nowOn("p1-101") != null
                && AppStart.texts(app.home).contains(app.nowOn("p1-101").optString("title"))));

        // Clicking Sport One's tile tunes it, and home then shows its name in capitals.
        shown(app.home, "Sport One").performClick();
        assertTrue(AppStart.texts(app.home).contains("SPORT ONE"));
    }

    private static int count(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Counts every match rather than only the first, unlike shown().
        return found.size();
    }

    @Test
    public void aRecommendedTitleFeaturesInTheHero() throws Exception {
        StandaloneActivity app = AppStart.launch().get();
        // Watching a "night" title gives the recommendations a basis, after which Cold Harbour
        // appears.
        watch(app, "night");
        app.open(StandaloneActivity.NAV_HOME);
        assertTrue(AppStart.settleUntil(5000, () -> shown(app.home, "Cold Harbour") != null));
        assertTrue(AppStart.texts(app.home).contains(app.getString(R.string.home_recommended_movies)));

        shown(app.home, "Cold Harbour").requestFocus();
        // Idles the main looper 300 ms so the hero's delayed update runs before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AppStart.texts(app.home).contains(app.getString(R.string.joined,
                app.getString(R.string.home_movie), "Thriller").toUpperCase(Locale.ROOT)));
    }

    @Test
    public void logosAndPostersArriveFromTheirAddresses() throws Exception {
        // A favourite, so a channel tile with a logo is on home.
        new PlaylistStore(RuntimeEnvironment.getApplication()).toggleFavourite("p1-101");
        StandaloneActivity app = AppStart.launch().get();
        watch(app, "night");
        app.open(StandaloneActivity.NAV_HOME);
        assertTrue(AppStart.settleUntil(5000, () -> shown(app.home, "Cold Harbour") != null));
        ImageView logo = VodTest.find(shown(app.home, "Pelnono News"), ImageView.class);
        ImageView poster = VodTest.find(shown(app.home, "Cold Harbour"), ImageView.class);
        // Both images must end up as loaded bitmaps, and the poster's tag must hold a non-empty
        // string.
        assertTrue(AppStart.settleUntil(5000, () -> logo.getDrawable() instanceof BitmapDrawable
                && poster.getDrawable() instanceof BitmapDrawable));
        assertFalse(poster.getTag().toString().isEmpty());
    }
}
