/*
 * Robolectric tests of the live-scores panel shown over the picture. Before each test, standIn
 * starts the HTTPS server if needed and saves a playlist with a channel per game. Each test
 * launches the app, sets the sports preferences and reports a Premier League programme through
 * watchingChanged. It then waits until the panel is attached to root, visible and showing its
 * tabs. Keys go through sportsKey, and some assertions read the content descriptions collected
 * from the panel's views. The server is stopped once all tests have run.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The live scores over the picture, from the app's start: the player reports a sports programme
 * (watchingChanged) and the keys reach the sports screen (sportsKey), against the scores stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class SportsScreenTest {

    /**
     * Today's Premier League games, rebuilt before each test; the last one is the game the
     * programme names.
     */
    List<SportsFeed.Game> today;

    @Before
    public void playlist() throws Exception {
        // A throwaway list collects the live games, which these tests do not use.
        today = SportsGuideTest.standIn(new ArrayList<>());
    }

    @AfterClass
    public static void stop() {
        SportsGuideTest.stopStandIn();
    }

    /** The app playing Sport One with today's last Premier League game on, its scores found. */
    StandaloneActivity watching(boolean spoilers) throws Exception {
        StandaloneActivity app = AppStart.launch().get();
        // Spoilers on sets the delay to 0 and spoilers off to −1, the value that nudged treats as
        // the default.
        app.prefs.edit().putBoolean("sports_spoilers", spoilers).putInt("sports_delay", spoilers ? 0 : -1).apply();
        SportsFeed.Game game = today.get(today.size() - 1);
        // The title puts the league before the game's title. Start is turned from ms into seconds,
        // and stop is 7200 s, two hours, later.
        app.watchingChanged(new JSONObject().put("id", "sport").put("name", "Sport One"),
                new JSONObject().put("title", "Premier League: " + SportsGuide.title(game))
                        .put("start_timestamp", game.start / 1000).put("stop_timestamp", game.start / 1000 + 7200));
        // The panel must be both on screen and showing tabs; this waits up to 20 000 ms.
        assertTrue(AppStart.settleUntil(20_000, () -> shown(app) && app.sportsPanel.tabsShown()));
        return app;
    }

    /** Right along the detail tabs to the games. */
    static void matches(StandaloneActivity app) {
        while (!app.sportsPanel.onMatchesTab()) key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
    }

    static boolean shown(StandaloneActivity app) {
        // A panel that is visible but not attached to root does not count as shown.
        return app.sportsPanel.getParent() == app.root && app.sportsPanel.getVisibility() == View.VISIBLE;
    }

    static void key(StandaloneActivity app, int code) {
        // sportsKey must consume the key or the test fails; the 50 ms settle lets posted work run
        // before the next step.
        assertTrue(app.sportsKey(new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        AppStart.settle(50);
    }

    /**
     * Depth first, a parent's non-null content description comes before its children's.
     */
    static List<String> descriptions(View view, List<String> out) {
        if (view.getContentDescription() != null) out.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) descriptions(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void aSportsProgrammeBringsUpItsScoresAndTheBlueKeyTogglesThem() throws Exception {
        StandaloneActivity app = watching(false);
        assertTrue(AppStart.texts(app.sportsPanel).contains("PREMIER LEAGUE"));
        // The panel is showing at this point, so toggling hides it.
        app.toggleSportsScreen();
        assertFalse(shown(app));
        app.prefs.edit().putBoolean("sports_compact", true).apply();
        app.toggleSportsScreen();
        assertTrue(shown(app));
        matches(app);
        // A game's score text is vs, two numbers around an en dash, or two en dashes with two
        // spaces between.
        assertTrue(AppStart.texts(app.sportsPanel).stream().anyMatch(t -> t.matches("vs|\\d+ – \\d+|–  –")));

        app.prefs.edit().putBoolean("sports", false).apply();
        // With the sports preference off, reporting no programme takes the panel away.
        app.watchingChanged(new JSONObject().put("id", "sport").put("name", "Sport One"), null);
        assertFalse(shown(app));
    }

    @Test
    public void theSportsSettingsSetShortNamesAndPutAPreferredSportsGamesFirst() throws Exception {
        StandaloneActivity app = watching(false);
        matches(app);
        // The short name of the last game's home team is not shown until Short names is turned on.
        String shortName = SportsPanel.abbrev(today.get(today.size() - 1).home());
        assertFalse(AppStart.texts(app.sportsPanel).contains(shortName));
        SettingsKit.settings(app, "Sports");
        SettingsKit.click(app.settingsPage, "Short names");
        assertTrue(AppStart.texts(app.sportsPanel).contains(shortName));
        SettingsKit.click(app.settingsPage, "Ice hockey");
        List<SportsFeed.Game> games = new ArrayList<>();
        // Asking with Premier League listed first still returns an NHL game first, since ice
        // hockey is now preferred.
        app.sportsGames(List.of(SportsGuideTest.PREMIER, SportsLeagues.bySlug("hockey/nhl")), false,
                (found, error) -> games.addAll(found));
        // Results arrive through the callback later, so this waits up to 10 000 ms.
        assertTrue(AppStart.settleUntil(10_000, () -> !games.isEmpty()));
        assertEquals("hockey", games.get(0).league.family);
    }

    @Test
    public void thePanelBrowsesOtherGamesAndSwitchesToAChannelShowingOne() throws Exception {
        StandaloneActivity app = watching(false);
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        // Down moves the highlight off the game being watched onto another game.
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        SportsFeed.Game other = app.sportsPanel.highlighted(app.sportsTracker.state());
        assertTrue(app.sportsPanel.isOtherGame(app.sportsTracker.state()));
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(AppStart.settleUntil(10_000, () -> app.sportsPanel.channelsOpen()));
        assertTrue(AppStart.texts(app.sportsPanel).contains("CHANNELS SHOWING"));
        // Channel ids start with ppv for each game channel the playlist saves, and their names end
        // in ': ' and the game title.
        assertTrue(app.sportsPanel.selectedChannel().startsWith("ppv"));
        assertTrue(AppStart.texts(app.sportsPanel).stream().anyMatch(t -> t.endsWith(": " + SportsGuide.title(other))));
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        // Picking a channel closes the channel list and ends browsing.
        assertFalse(app.sportsPanel.channelsOpen() || app.sportsPanel.browsing());
    }

    @Test
    public void greenAndYellowMoveTheScoreDelayAndTheControlsTurnItOff() throws Exception {
        StandaloneActivity app = watching(false);
        key(app, RemoteButtons.GREEN);
        // GREEN nudges from −1, the default, by −5 to 55; YELLOW moves it back to 60, which the
        // controls show as 1 min.
        assertEquals(55, app.prefs.getInt("sports_delay", -1));
        key(app, RemoteButtons.YELLOW);
        assertEquals(60, app.prefs.getInt("sports_delay", -1));
        key(app, KeyEvent.KEYCODE_MENU);
        assertTrue(AppStart.texts(app.sportsPanel).containsAll(List.of("SCORE TIMING · 1 min", "−5 s", "Auto", "Off")));
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        // This key sequence stores a delay of 0 and closes the controls.
        assertEquals(0, app.prefs.getInt("sports_delay", -1));
        assertFalse(app.sportsPanel.controlsOpen());
    }

    @Test
    public void hiddenScoresStayHiddenUntilShown() throws Exception {
        StandaloneActivity app = watching(true);
        matches(app);
        List<String> rows = descriptions(app.sportsPanel, new ArrayList<>());
        // Without this check, allMatch on an empty list would pass.
        assertFalse(rows.isEmpty());
        assertTrue(rows.toString(), rows.stream().allMatch(r -> r.endsWith("scores hidden")));
        key(app, KeyEvent.KEYCODE_MENU);
        View show = null;
        // The last touchable with this description is kept; if none has it, the click below
        // throws.
        for (View each : app.sportsPanel.getTouchables()) if ("Reveal hidden scores".contentEquals(each.getContentDescription())) show = each;
        show.performClick();
        AppStart.settle(50);
        // Once revealed, no row's description ends in scores hidden.
        assertTrue(descriptions(app.sportsPanel, new ArrayList<>()).stream().noneMatch(r -> r.endsWith("scores hidden")));
    }
}
