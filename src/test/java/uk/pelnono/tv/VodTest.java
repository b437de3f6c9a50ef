/*
 * Drives the app end to end against a local provider server. Playlists are written through
 * PlaylistStore, the app is launched, and then the Movies and Shows grids, the detail dialogs, the
 * player controls and the catalogue calls are exercised. The static helpers here find views by
 * text or class, click tiles and wait for the new dialog, step the player forward 30 s at a time,
 * and advance the main looper clock; VodOnlineTest reuses them. serve must run before any helper
 * that reads provider.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ProviderServer;

/** Movies and Shows from the app's start, on libraries of the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class VodTest {
    /**
     * Shared by every test here and by VodOnlineTest; it is set in serve and read through url()
     * whenever a playlist is saved.
     */
    static ProviderServer provider;

    @BeforeClass
    public static void serve() throws Exception {
        // Lookups of the fixed outside hosts (synopses, intros) must stay on this machine.
        assertNotNull("-Djdk.net.hosts.file=src/test/resources/hosts", System.getProperty("jdk.net.hosts.file"));
        provider = ProviderServer.start(0);
    }

    @AfterClass
    public static void stop() {
        // Checked for null because serve can fail before provider is assigned, and @AfterClass
        // still runs when that happens.
        if (provider != null) provider.stop();
    }

    /** A playlist saved as the app would have it. */
    static void save(String id, String type, String... fields) throws Exception {
        // The id is also used as the playlist's name.
        JSONObject playlist = new JSONObject().put("id", id).put("type", type).put("name", id);
        // Fields are read as key, value pairs, and the i + 1 bound skips a trailing key with no
        // value; for example, three fields save only the first pair.
        for (int i = 0; i + 1 < fields.length; i += 2) playlist.put(fields[i], fields[i + 1]);
        new PlaylistStore(RuntimeEnvironment.getApplication()).save(playlist);
    }

    static StandaloneActivity xtream() throws Exception {
        // Saved as x1, which is the id prefix of every title the tests look up, such as
        // x1:movie:1001 and x1:episode:3001.
        save("x1", "xtream", "server", provider.url(), "username", "demo", "password", "secret");
        return AppStart.launch().get();
    }

    /** Opens Movies or Shows from the bar and waits for its grid. */
    static GridView browse(StandaloneActivity app, int place) {
        app.open(place);
        // Any place other than NAV_MOVIES reads the Shows panel.
        GridView grid = find(place == StandaloneActivity.NAV_MOVIES ? app.vodMovies : app.vodShows, GridView.class);
        // Fails the test if the grid is still empty after 10 s.
        assertTrue(AppStart.settleUntil(10_000, () -> grid.getCount() > 0));
        return grid;
    }

    static List<String> titles(GridView grid) {
        List<String> out = new ArrayList<>();
        // optString gives an empty title for an item that has none, which keeps the list indexes
        // aligned with adapter positions.
        for (int i = 0; i < grid.getCount(); i++) out.add(item(grid, i).optString("title"));
        return out;
    }

    static JSONObject item(GridView grid, int position) {
        return (JSONObject) grid.getAdapter().getItem(position);
    }

    static JSONObject item(GridView grid, String title) {
        // Takes the first tile whose title matches exactly.
        return item(grid, titles(grid).indexOf(title));
    }

    /** Clicks a tile and waits for its details. */
    static Dialog open(GridView grid, String title) {
        // Remembering the latest dialog first lets the wait below detect a new one, even when the
        // same title is opened again.
        Dialog before = ShadowDialog.getLatestDialog();
        grid.performItemClick(null, titles(grid).indexOf(title), 0);
        assertTrue(AppStart.settleUntil(10_000, () -> ShadowDialog.getLatestDialog() != before));
        return ShadowDialog.getLatestDialog();
    }

    static List<String> texts(Dialog dialog) {
        return AppStart.texts(dialog.getWindow().getDecorView());
    }

    static void press(View root, String label) {
        // Searches depth first for a TextView whose text equals label, so buttons are matched by
        // their shown text; if none is found, the test fails with the label as its message.
        View button = labelled(root, label);
        assertNotNull(label, button);
        button.performClick();
        // Gives the click's background work 200 ms to finish before the caller checks anything.
        AppStart.settle(200);
    }

    static View labelled(View view, String label) {
        // A view is checked before its children, so the first match in depth-first order wins.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        // The loop condition also guards the cast: a view that is not a group runs no iterations
        // and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Returns the view itself if it has the type; otherwise it returns the first such
        // descendant found depth first, or null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Once the app's player knows the title's length, goes forward 30 s times steps with the player bar. */
    static void forward(StandaloneActivity app, long length, int steps) throws Exception {
        // Waits up to 10 s for the player to report exactly length as its duration, so no step is
        // pressed before the title has loaded.
        assertTrue(PlayerLiveTest.run(10_000, 5, () -> app.vodMainPlayer() != null && app.vodMainPlayer().getDuration() == length));
        for (int i = 0; i < steps; i++) {
            // Centre shows the player bar. The right presses then move focus from the first
            // control to the forward key, found by its index in the bar's key list, and centre
            // presses it.
            PlayerLiveTest.press(app, KeyEvent.KEYCODE_DPAD_CENTER);
            for (int k = PlayerControlsTest.keys(app).indexOf("forward"); k > 0; k--) PlayerLiveTest.press(app, KeyEvent.KEYCODE_DPAD_RIGHT);
            PlayerLiveTest.press(app, KeyEvent.KEYCODE_DPAD_CENTER);
        }
        // One second of clock lets the last seek settle; for example, 40 steps end 40 × 30 s =
        // 1_200_000 ms into the title.
        pass(1_000);
    }

    /** Goes forward as above, then leaves the player with Back. */
    static void watchFor(StandaloneActivity app, long length, int steps) throws Exception {
        forward(app, length, steps);
        // Back closes the player before the caller goes back to the grid.
        PlayerLiveTest.press(app, KeyEvent.KEYCODE_BACK);
        pass(1_000);
    }

    /** Lets the app's clock run, then its background answers land. */
    static void pass(long ms) {
        // Moves the main looper's clock forward so timed callbacks due within ms run, then gives
        // background threads 300 ms through settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppStart.settle(300);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void m3uAndStalkerLibrariesAreSavedAndTheDefaultVodPlaylistIsServed() throws Exception {
        // Saves two libraries in different formats, and each must be stored before its titles are
        // served.
        save("m1", "m3u", "url", provider.url() + "/playlist.m3u");
        save("s1", "stalker", "portal", provider.url() + "/stalker_portal/c/", "mac", "00:1A:79:00:00:01");
        StandaloneActivity app = AppStart.launch().get();
        assertTrue(AppStart.settleUntil(10_000, () -> app.catalogue.saved("m1") && app.catalogue.saved("s1")));
        GridView grid = browse(app, StandaloneActivity.NAV_MOVIES);
        // Title ids begin with their playlist id, so the m1: prefix shows the m3u library is
        // served before any default is set.
        assertTrue(item(grid, "Night Run").optString("id").startsWith("m1:"));

        // The new default only takes effect once listeners are told the channels changed; the grid
        // then reloads with the portal's 3 movies, whose ids are prefixed s1:movie:.
        app.store.setDefaultVod("s1");
        app.fireChannelsChanged();
        assertTrue(AppStart.settleUntil(10_000, () -> grid.getCount() == 3
                && item(grid, 0).optString("id").startsWith("s1:movie:")));
        assertTrue(item(browse(app, StandaloneActivity.NAV_SHOWS), "Harbour Lights").optString("id").startsWith("s1:series:"));
    }

    @Test
    public void moviesAreDownloadedBrowsedAndRefreshed() throws Exception {
        StandaloneActivity app = xtream();
        GridView grid = browse(app, StandaloneActivity.NAV_MOVIES);
        assertEquals(List.of("Cold Harbour", "Night Run", "The Lost Umbrella"), titles(grid));
        assertTrue(AppStart.texts(app.vodMovies).contains("3 titles"));
        // The downloaded library is kept as vod/x1.json in the files directory, and its
        // modification time shows whether it was written again.
        File library = new File(app.getFilesDir(), "vod/x1.json");
        // Setting the time to 1000 ms lets the wait below see any rewrite, because a fresh write
        // stamps the current time.
        assertTrue(library.setLastModified(1000));
        app.vodMovies.openBrowsePanel();
        press((View) app.vodMovies.getParent(), app.getString(R.string.vod_refresh));
        assertTrue(AppStart.settleUntil(10_000, () -> library.lastModified() > 1000));
        // A library older than one day (86_400_000 ms) is downloaded again when the app starts,
        // without Refresh being pressed.
        long dayAgo = System.currentTimeMillis() - 86_400_000L;
        assertTrue(library.setLastModified(dayAgo - 1000));
        AppStart.launch();
        assertTrue(AppStart.settleUntil(10_000, () -> library.lastModified() > dayAgo));
    }

    @Test
    public void discoverRowsPutSavedFirstFollowTheLayoutAndLoseAHiddenCategory() throws Exception {
        File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "films.m3u");
        // Writes a 12-entry m3u file whose group titles cycle through Action, Comedy and Drama by
        // i % 3, so each category holds 4 films, all pointing at provider.
        try (FileWriter out = new FileWriter(list)) {
            out.write("#EXTM3U\n");
            for (int i = 0; i < 12; i++) out.write("#EXTINF:-1 type=\"movie\" plot=\"A film.\" group-title=\""
                    + new String[] {"Action", "Comedy", "Drama"}[i % 3] + "\",Film " + i + "\n"
                    + provider.url() + "/movie/demo/secret/" + (2000 + i) + ".mp4\n");
        }
        // The file playlist is saved with the file's URI as its path.
        save("f1", "file", "path", android.net.Uri.fromFile(list).toString());
        StandaloneActivity app = AppStart.launch().get();
        assertTrue(AppStart.settleUntil(10_000, () -> app.catalogue.saved("f1")));
        app.open(StandaloneActivity.NAV_MOVIES);
        assertTrue(AppStart.settleUntil(10_000, () -> AppStart.texts(app.vodMovies).contains("Comedy")));

        // Queries the catalogue's library endpoint for Film 5 (%20 encodes the space) and keeps
        // the first hit to save as a favourite.
        JSONObject film = app.catalogue.request("/api/library?kind=movie&q=Film%205", null).getJSONArray("items").getJSONObject(0);
        assertTrue(app.toggleSavedVod("favourites", film));
        // The layout lists Drama first and turns Action off. The expected rows are Favourites,
        // Drama, Comedy: the saved row leads, and Comedy, which is not listed, follows the listed
        // Drama.
        app.store.setVodRows("f1", new JSONObject("{\"movie\":{\"order\":[\"category:Drama\"],\"off\":[\"category:Action\"]}}"));
        app.open(StandaloneActivity.NAV_MOVIES);
        assertTrue(AppStart.settleUntil(10_000, () -> rows(app).equals(List.of("Favourites", "Drama", "Comedy"))));

        app.vodMovies.openBrowsePanel();
        press((View) app.vodMovies.getParent(), app.getString(R.string.vod_category_row, app.getString(R.string.vod_all_categories)));
        ListView picker = find((View) app.vodMovies.getParent(), ListView.class);
        // Finds the picker row that holds Comedy, after the category picker has been opened
        // through its label, which shows the current choice, All categories.
        int comedy = 0;
        while (!"Comedy".equals(picker.getAdapter().getItem(comedy))) comedy++;
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A long press hides a category, and the hidden set stores it as kind|category, here
        // movie|Comedy.
        assertTrue(picker.getOnItemLongClickListener().onItemLongClick(picker, null, comedy, 0));
        assertTrue(app.store.vodHidden("f1").contains("movie|Comedy"));
        // Two Backs close the picker first and then the browse panel.
        app.onBackPressed();
        app.onBackPressed();
        assertFalse(app.vodMovies.browsePanelOpen());
        assertTrue(AppStart.settleUntil(10_000, () -> rows(app).equals(List.of("Favourites", "Drama"))));

        // 600_000 of 1_200_000 ms is 50 percent. The tile bar must show that now and again after a
        // fresh launch, so the progress is stored as well as drawn.
        VodCatalogue.Watch watch = app.catalogue.watch((JSONObject) null, "", film.optString("id"));
        app.vodMovies.progress(app.catalogue.progress(watch, 600_000, 1_200_000));
        assertTrue(bars(app.vodMovies).contains(50));
        StandaloneActivity again = AppStart.launch().get();
        again.open(StandaloneActivity.NAV_MOVIES);
        assertTrue(AppStart.settleUntil(10_000, () -> bars(again.vodMovies).contains(50)));
    }

    /** The progress of each shown tile bar. */
    static List<Integer> bars(View view) {
        List<Integer> out = new ArrayList<>();
        // Only bars that are shown are collected; hidden bars are skipped.
        if (view instanceof ProgressBar && view.isShown()) {
            out.add(((ProgressBar) view).getProgress());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(bars(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The row titles the Movies rows show, in order. */
    static List<String> rows(StandaloneActivity app) {
        List<String> out = new ArrayList<>();
        // Keeps only the texts that equal the four row names, in view order, so any other labels
        // on the panel are ignored.
        for (String text : AppStart.texts(app.vodMovies)) if (List.of("Favourites", "Action", "Comedy", "Drama").contains(text)) out.add(text);
        return out;
    }

    @Test
    public void theLibraryIsSearchedFilteredByCategoryAndUnwatchedWithItsPlaylistListed() throws Exception {
        StandaloneActivity app = xtream();
        browse(app, StandaloneActivity.NAV_MOVIES);
        GridView grid = find(app.vodMovies, GridView.class);
        // browseLibrary sets a search query for the kind: "night" matches only Night Run, and an
        // empty query clears it.
        app.browseLibrary("movie", "night");
        assertTrue(AppStart.settleUntil(10_000, () -> titles(grid).equals(List.of("Night Run"))));
        app.browseLibrary("movie", "");
        // Filters by the provider's category; an empty name brings back all 3 titles.
        app.vodMovies.chooseCategory("Comedy");
        assertTrue(AppStart.settleUntil(10_000, () -> titles(grid).equals(List.of("The Lost Umbrella"))));
        app.vodMovies.chooseCategory("");
        assertTrue(AppStart.settleUntil(10_000, () -> grid.getCount() == 3));

        // Marks Night Run watched through the catalogue's API, so turning the unwatched filter on
        // drops it from the grid.
        app.catalogue.request("/api/vod/watched", new JSONObject().put("id", item(grid, "Night Run").optString("id")));
        app.vodMovies.openBrowsePanel();
        press((View) app.vodMovies.getParent(), app.getString(R.string.vod_unwatched_row, app.getString(R.string.vod_state_off)));
        assertTrue(AppStart.settleUntil(10_000, () -> titles(grid).equals(List.of("Cold Harbour", "The Lost Umbrella"))));
        app.vodMovies.openBrowsePanel();
        press((View) app.vodMovies.getParent(), app.getString(R.string.vod_playlist_row, app.getString(R.string.vod_all_playlists)));
        ListView picker = find((View) app.vodMovies.getParent(), ListView.class);
        assertEquals("x1", picker.getAdapter().getItem(1));
    }

    @Test
    public void detailsShowTheProvidersInfoAndAgeUnlessTheRatingCountryIsOff() throws Exception {
        StandaloneActivity app = xtream();
        GridView grid = browse(app, StandaloneActivity.NAV_MOVIES);
        List<String> shown = texts(open(grid, "Night Run"));
        // Details show the provider's plot, resolution and age rating, and setting rating_country
        // to - hides the rating.
        assertTrue(shown.toString(), shown.contains("A courier races the clock across the city."));
        assertTrue(shown.contains("1080p"));
        assertTrue(shown.contains("R"));
        assertTrue(shown.contains(app.getString(R.string.vod_watch)));
        app.prefs.edit().putString("rating_country", "-").apply();
        assertFalse(texts(open(grid, "Night Run")).contains("R"));
    }

    @Test
    public void aShowOpensOnItsLastWatchedSeason() throws Exception {
        StandaloneActivity app = xtream();
        GridView grid = browse(app, StandaloneActivity.NAV_SHOWS);
        Dialog show = open(grid, "Harbour Lights");
        // With nothing watched yet, the show offers its first episode.
        assertTrue(texts(show).contains("Play S1 E1"));
        press(show.getWindow().getDecorView(), app.getString(R.string.vod_episodes_button));
        assertTrue(AppStart.settleUntil(10_000, () -> titles(grid).equals(List.of("Arrival", "Low Tide"))));

        // Records 600_000 of 2_820_000 ms (about 21 percent, so not complete) on episode 3003; the
        // list should then open on that episode's season, which holds only Return.
        VodCatalogue.Watch watch = app.catalogue.watch((JSONObject) null, "", "x1:episode:3003");
        app.catalogue.progress(watch, 600_000, 2_820_000);
        // back() must return true here, taking the grid from episodes back to shows so that
        // Harbour Lights can be opened again.
        assertTrue(app.vodShows.back());
        press(open(grid, "Harbour Lights").getWindow().getDecorView(), app.getString(R.string.vod_episodes_button));
        assertTrue(AppStart.settleUntil(10_000, () -> titles(grid).equals(List.of("Return"))));
    }

    @Test
    public void aMovieResumesWhereTheTilesSayItWasLeft() throws Exception {
        StandaloneActivity app = xtream();
        GridView grid = browse(app, StandaloneActivity.NAV_MOVIES);
        press(open(grid, "Night Run").getWindow().getDecorView(), app.getString(R.string.vod_watch));
        // 40 steps of 30 s reach 1_200_000 ms of 5_700_000; 1_200_000 / 5_700_000 is 21.05
        // percent, which the tile stores as 21.
        watchFor(app, 5_700_000, 40);
        assertEquals(21, item(grid, "Night Run").optInt("percent"));
        String id = item(grid, "Night Run").optString("id");
        // The 30_000 ms tolerance is one forward step.
        assertEquals(1_200_000, app.catalogue.start("", id).resumeMs, 30_000);
        assertTrue(texts(open(grid, "Night Run")).contains(app.getString(R.string.vod_resume)));
    }

    @Test
    public void watchedMarksAndClearedProgressLeaveContinueWatching() throws Exception {
        StandaloneActivity app = xtream();
        GridView grid = browse(app, StandaloneActivity.NAV_MOVIES);
        // Mark watched sets completed on the tile without the title being played.
        press(open(grid, "Night Run").getWindow().getDecorView(), app.getString(R.string.vod_mark_watched));
        assertTrue(AppStart.settleUntil(10_000, () -> item(grid, "Night Run").optBoolean("completed")));
        press(open(grid, "Cold Harbour").getWindow().getDecorView(), app.getString(R.string.vod_watch));
        // 20 steps reach 600_000 of 6_120_000 ms, about 9.8 percent, which is too little to count
        // as complete.
        watchFor(app, 6_120_000, 20);
        // The continue-watching view must hold only Cold Harbour, so Night Run, being completed,
        // is left out.
        app.vodMovies.show("movie", true);
        assertTrue(AppStart.settleUntil(10_000, () -> titles(grid).equals(List.of("Cold Harbour"))));
        // Clearing the progress removes the last title, which leaves the grid empty.
        press(open(grid, "Cold Harbour").getWindow().getDecorView(), app.getString(R.string.vod_clear_progress));
        assertTrue(AppStart.settleUntil(10_000, () -> grid.getCount() == 0));
    }

    @Test
    public void favouritesAndWatchLaterHoldTheServedPlaylistsTitles() throws Exception {
        StandaloneActivity app = xtream();
        GridView grid = browse(app, StandaloneActivity.NAV_MOVIES);
        for (int choice = 0; choice < 2; choice++) {
            // Long-pressing a tile opens a menu, and items 0 and 1 add the title to favourites and
            // to watch later.
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, titles(grid).indexOf("Night Run"), 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        }
        String id = item(grid, "Night Run").optString("id");
        assertTrue(app.savedVod("favourites", id) && app.savedVod("later", id));
        assertEquals(1, app.savedVodItems("later", "movie").length());
        // Saved lists follow the served playlist: once m1 is the default, the x1 title is no
        // longer returned from later.
        save("m1", "m3u", "url", provider.url() + "/playlist.m3u");
        app.store.setDefaultVod("m1");
        assertEquals(0, app.savedVodItems("later", "movie").length());
    }

    @Test
    public void aTrailerThatCannotPlaySaysWhy() throws Exception {
        StandaloneActivity app = xtream();
        // An empty trailer id only shows the missing toast.
        app.vodTrailer("");
        assertEquals(app.getString(R.string.vod_trailer_missing), ShadowToast.getTextOfLatestToast());
        app.vodTrailer("M7lc1UVf-VE");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Sixteen seconds of clock without the trailer playing close its dialog, and the toast
        // then starts with the failure text.
        pass(16_000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.vod_trailer_failed)));
    }

    /** Plays the show's first episode from its page. */
    static void playFirstEpisode(StandaloneActivity app) {
        Dialog show = open(browse(app, StandaloneActivity.NAV_SHOWS), "Harbour Lights");
        press(show.getWindow().getDecorView(), "Play S1 E1");
    }

    @Test
    public void anIntroIsOfferedOnlyWhenFoundAndOkSkipsIt() throws Exception {
        StandaloneActivity app = xtream();
        playFirstEpisode(app);
        // One step puts the episode at 30 s. Waiting below for the work pool to have no active
        // tasks makes sure the look-up has finished, so it cannot overwrite the vodIntro set
        // afterwards.
        forward(app, 2_700_000, 1);
        pass(3_000);
        // The intro look-up has answered (it finds none) before the test sets one.
        assertTrue(AppStart.settleUntil(10_000,
                () -> ((java.util.concurrent.ThreadPoolExecutor) app.work).getActiveCount() == 0));
        assertNull(app.vodIntro);
        assertTrue(app.vodHint == null || app.vodHint.getVisibility() != View.VISIBLE);
        // A span from 10_000 to 70_000 ms contains the current position. The hint therefore shows
        // after one second of clock, and clicking it seeks to the end of the span.
        app.vodIntro = new SkipIntro.Span(10_000, 70_000);
        pass(1_000);
        assertEquals("Skip intro", app.vodHint.getText().toString());
        app.vodHint.performClick();
        assertEquals(70_000, app.vodMainPlayer().getCurrentPosition(), 1_000);
    }

    @Test
    public void theNextEpisodePlaysAfterTheCreditsCountdown() throws Exception {
        StandaloneActivity app = xtream();
        playFirstEpisode(app);
        // 89 steps reach 2_670_000 of 2_700_000 ms, 30 s before the end, where episode 3002 is
        // queued and a 10 s countdown shows.
        forward(app, 2_700_000, 89);
        assertTrue(AppStart.settleUntil(10_000, () -> "x1:episode:3002".equals(app.vodNext)));
        pass(1_000);
        assertEquals("Play S1 E2 · 10 s", app.vodHint.getText().toString());
        // After the countdown the next episode plays, and the first is marked completed, since
        // 2_670_000 ms is about 98.9 percent.
        pass(10_000);
        assertTrue(AppStart.settleUntil(10_000, () -> app.vodWatch != null && app.vodWatch.id.equals("x1:episode:3002")));
        assertTrue(app.catalogue.title("x1:episode:3001").optBoolean("completed"));
    }

    @Test
    public void watchingAMovieRecommendsOthersOfItsCategory() throws Exception {
        StandaloneActivity app = xtream();
        GridView grid = browse(app, StandaloneActivity.NAV_MOVIES);
        press(open(grid, "Night Run").getWindow().getDecorView(), app.getString(R.string.vod_watch));
        // 100 steps reach 3_000_000 of 5_700_000 ms, over half the film, before the
        // recommendations are read.
        watchFor(app, 5_700_000, 100);
        JSONArray movies = app.catalogue.recommended().getJSONArray("movie");
        assertEquals(1, movies.length());
        assertEquals("Cold Harbour", movies.getJSONObject(0).optString("title"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aTitleIsCompleteAt95PercentOrWithUnder90SecondsLeft() throws Exception {
        StandaloneActivity app = xtream();
        browse(app, StandaloneActivity.NAV_MOVIES);
        VodCatalogue.Watch watch = app.catalogue.watch((JSONObject) null, "", "x1:movie:1001");
        // 1_109_000 of 1_200_000 ms is 92.4 percent with 91 s left, so not complete; 1_111_000
        // leaves 89 s, so it is complete and its position resets to 0.
        assertFalse(app.catalogue.progress(watch, 1_109_000, 1_200_000).optBoolean("completed"));
        JSONObject done = app.catalogue.progress(watch, 1_111_000, 1_200_000);
        assertTrue(done.optBoolean("completed"));
        assertEquals(0, done.optDouble("position"), 0);
        // Against 5_700_000, 5_414_000 is 94.98 percent with 286 s left, so not complete;
        // 5_415_000 is exactly 95 percent, so complete.
        assertFalse(app.catalogue.progress(watch, 5_414_000, 5_700_000).optBoolean("completed"));
        assertTrue(app.catalogue.progress(watch, 5_415_000, 5_700_000).optBoolean("completed"));
        // A completed title resumes from 0.
        assertEquals(0, app.catalogue.resumeMs("x1:movie:1001"));
    }
}
