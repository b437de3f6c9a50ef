package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * The sports guide from the app's start, against the scores stand-in (stubs.WebServices, reached
 * through the JVM's hosts file and trust store) and a playlist whose channels name its games.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class SportsGuideTest {

    static final SportsLeagues.League PREMIER = SportsLeagues.bySlug("soccer/eng.1");

    /** Today's Premier League games on the stand-in. */
    List<SportsFeed.Game> today;
    /** Games live now in the stand-in's leagues that a channel names. */
    final List<SportsFeed.Game> live = new ArrayList<>();

    static com.sun.net.httpserver.HttpsServer web;

    @Before
    public void playlist() throws Exception {
        today = standIn(live);
    }

    /** Other tests of this JVM find nothing listening for the fixed hosts. */
    @AfterClass
    public static void stopStandIn() {
        if (web != null) web.stop(0);
        web = null;
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Starts the stand-in, unless it serves already, and saves a playlist with an event channel
     * per game of today's Premier League, NBA and NHL scoreboards; returns the Premier League's,
     * adding the games live now to live.
     */
    static List<SportsFeed.Game> standIn(List<SportsFeed.Game> live) throws Exception {
        serveWeb();
        List<SportsFeed.Game> today = new ArrayList<>();
        List<JSONObject> channels = new ArrayList<>();
        channels.add(new JSONObject().put("id", "sport").put("name", "Sport One"));
        channels.add(new JSONObject().put("id", "darts").put("name", "Darts TV"));
        for (SportsFeed.Game game : games()) {
            channels.add(new JSONObject().put("id", "ppv" + channels.size()).put("name", "PPV " + channels.size() + ": " + SportsGuide.title(game)));
            if (game.live()) live.add(game);
            if (game.league == PREMIER) today.add(game);
        }
        PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
        String id = PlaylistStore.newId();
        store.save(new JSONObject().put("id", id).put("type", "m3u").put("name", "Sport").put("url", "http://127.0.0.1:9/list.m3u"));
        store.saveChannels(id, channels);
        return today;
    }

    /**
     * Starts the stand-in of the fixed https hosts on 127.0.0.1:443, unless it serves already,
     * and trusts its certificate; stopStandIn stops it.
     */
    static void serveWeb() throws Exception {
        // The fixed hosts must be looked up on this machine (pom: -Djdk.net.hosts.file).
        assertNotNull("-Djdk.net.hosts.file=src/test/resources/hosts", System.getProperty("jdk.net.hosts.file"));
        for (int tries = 1; web == null; tries++) {
            try {
                web = stubs.WebServices.start(443, Path.of("stubs/servers/stubs"), Path.of("target/web-services"));
            } catch (java.net.BindException busy) {
                // Another run on this machine holds the port for a while.
                if (tries == 600) throw busy;
                Thread.sleep(200);
            }
        }
        // The stand-in's certificate, for the clients made from here on.
        System.setProperty("javax.net.ssl.trustStore", "target/web-services/truststore.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
    }

    /** Today's Premier League, NBA and NHL games, as the stand-in has them now. */
    static List<SportsFeed.Game> games() throws Exception {
        SportsFeed feed = new SportsFeed(new OkHttpClient());
        List<SportsFeed.Game> games = new ArrayList<>();
        for (String path : new String[] {PREMIER.path(), "basketball/nba", "hockey/nhl"}) games.addAll(feed.scoreboard(SportsLeagues.bySlug(path), true));
        return games;
    }

    static StandaloneActivity sports() {
        StandaloneActivity app = AppStart.launch().get();
        app.open(StandaloneActivity.NAV_SPORTS);
        return app;
    }

    static List<ListView> lists(View view, List<ListView> out) {
        if (view instanceof ListView) out.add((ListView) view);
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The texts of each row of a list, joined. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(String.join(" | ", AppStart.texts(list.getAdapter().getView(i, null, list))));
        return out;
    }

    /** The first row holding the text, waiting for it to come. */
    static int row(ListView list, String text) {
        assertTrue(text, AppStart.settleUntil(15_000, () -> rows(list).stream().anyMatch(r -> r.contains(text))));
        List<String> rows = rows(list);
        for (int i = 0; ; i++) if (rows.get(i).contains(text)) return i;
    }

    static void click(ListView list, String text) {
        int at = row(list, text);
        list.performItemClick(null, at, at);
        AppStart.settle(50);
    }

    static void longClick(ListView list, String text) {
        int at = row(list, text);
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        AppStart.settle(50);
    }

    static List<String> items(AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) out.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        return out;
    }

    static void pick(AlertDialog dialog, String item) {
        int at = items(dialog).indexOf(item);
        assertTrue(item + " in " + items(dialog), at >= 0);
        dialog.getListView().performItemClick(null, at, at);
        AppStart.settle(50);
    }

    @Test
    public void theGuideListsALeaguesFixturesWithTheirChannelsAndWhatIsLive() throws Exception {
        StandaloneActivity app = sports();
        List<ListView> lists = lists(app.sportsGuide, new ArrayList<>());
        click(lists.get(0), "Football");
        click(lists.get(0), "Premier League");
        row(lists.get(1), "1 channel");
        assertTrue(rows(lists.get(1)).contains("Today"));
        assertTrue(rows(lists.get(1)).stream().anyMatch(r -> r.contains("No channels")));

        click(lists.get(0), "Live now");
        String none = app.getString(R.string.sports_guide_live_none);
        assertTrue(AppStart.settleUntil(20_000, () -> AppStart.texts(app.sportsGuide).contains(none)
                || rows(lists.get(1)).stream().anyMatch(r -> r.contains(" | Live"))));
        // Games live before and after the guide asked are listed.
        List<String> shown = rows(lists.get(1));
        for (SportsFeed.Game game : games()) {
            if (game.live() && live.stream().anyMatch(g -> g.id.equals(game.id))) {
                assertTrue(shown.stream().anyMatch(r -> r.startsWith(SportsGuide.title(game) + " | Live")));
            }
        }
    }

    /** The Premier League's fixtures in the guide. */
    static List<ListView> premierLeague(StandaloneActivity app) {
        List<ListView> lists = lists(app.sportsGuide, new ArrayList<>());
        click(lists.get(0), "Football");
        click(lists.get(0), "Premier League");
        row(lists.get(1), "channel");
        return lists;
    }

    @Test
    public void aGameOffersTheChannelsShowingItAndSaysWhenThereAreNone() {
        StandaloneActivity app = sports();
        ListView games = premierLeague(app).get(1);
        SportsFeed.Game next = today.get(today.size() - 1);
        click(games, SportsGuide.title(next));
        pick(ShadowAlertDialog.getLatestAlertDialog(), "PPV " + (2 + today.indexOf(next)) + ": " + SportsGuide.title(next));

        String title = rows(games).get(row(games, "No channels")).split(" \\| ")[0];
        click(games, title);
        assertEquals(app.getString(R.string.sports_guide_no_channels, title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSportWithoutScoresListsTheChannelsShowingIt() {
        StandaloneActivity app = sports();
        List<ListView> lists = lists(app.sportsGuide, new ArrayList<>());
        click(lists.get(0), "Darts");
        assertEquals("Darts TV | On now · Darts TV", rows(lists.get(1)).get(row(lists.get(1), "Darts TV")));
        click(lists.get(1), "Darts TV");
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Darts TV");
    }

    @Test
    public void followingALeagueKeepsItAndOpensFavourites() {
        StandaloneActivity app = sports();
        List<ListView> lists = premierLeague(app);
        longClick(lists.get(1), SportsGuide.title(today.get(today.size() - 1)));
        pick(ShadowAlertDialog.getLatestAlertDialog(), "Follow Premier League");
        assertTrue(app.store.sportsFavourites().hasLeague(PREMIER));
        click(lists.get(0), "Favourites");
        row(lists.get(1), SportsGuide.title(today.get(today.size() - 1)));
    }

    @Test
    public void matchDetailsShowTheTimelineLineupsAndTable() {
        StandaloneActivity app = sports();
        ListView games = premierLeague(app).get(1);
        longClick(games, SportsGuide.title(today.get(0)));
        pick(ShadowAlertDialog.getLatestAlertDialog(), app.getString(R.string.sports_guide_details));
        View details = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(AppStart.settleUntil(10_000, () -> AppStart.texts(details).contains("Lineups")));
        assertTrue(AppStart.texts(details).containsAll(List.of("Timeline", "Table")));
    }
}
