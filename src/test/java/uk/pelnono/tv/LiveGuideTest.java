/*
 * Drives the app end to end under Robolectric. Each test saves playlists from the local
 * ProviderServer into PlaylistStore, launches StandaloneActivity through AppStart and opens Live.
 * It then works the guide through keys, dialogs and liveHost calls, and checks what tvGuide shows
 * and what the store keeps. One server and one OkHttpClient serve the whole class. The dialog
 * helpers always act on the latest AlertDialog, and each waits a short settle so the main looper
 * runs the effects before the next assertion.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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

import stubs.ProviderServer;

/** The Live destination, one test a job, from the app's start against the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class LiveGuideTest {

    /**
     * Started once before the first test and stopped after the last, so every test talks to the
     * same server.
     */
    static ProviderServer provider;
    static final OkHttpClient HTTP = new OkHttpClient();

    @BeforeClass
    public static void startProvider() throws Exception {
        provider = ProviderServer.start(0);
    }

    @AfterClass
    public static void stopProvider() {
        provider.stop();
    }

    /**
     * Built on the Robolectric application; job6 reads the last channel the app saved through a
     * fresh instance made here.
     */
    static PlaylistStore store() {
        return new PlaylistStore(RuntimeEnvironment.getApplication());
    }

    /** The stand-in's Xtream account saved as playlist p1, with the channels it sends. */
    static PlaylistStore xtream() throws Exception {
        PlaylistStore store = store();
        // Playlist p1 points at the server with the demo credentials.
        store.save(new JSONObject().put("id", "p1").put("type", "xtream").put("name", "Demo")
                .put("server", provider.url()).put("username", "demo").put("password", "secret"));
        // The live list is fetched over HTTP and cached under p1 before any launch, so the app has
        // channels to show on Live.
        store.saveChannels("p1", Xtream.liveChannels(HTTP, provider.url(), "demo", "secret", "p1"));
        return store;
    }

    /** The stand-in's plain M3U playlist saved as p2, with its guide link. */
    static List<JSONObject> m3u(PlaylistStore store) throws Exception {
        // The playlist text is fetched first, then parsed with its own URL and the id p2; the
        // guide link it declares is stored as epg_url.
        M3uParser.Result parsed = M3uParser.parse(new BufferedReader(new StringReader(get("/playlist.m3u"))),
                provider.url() + "/playlist.m3u", "p2");
        store.save(new JSONObject().put("id", "p2").put("type", "m3u").put("name", "Plain")
                .put("url", provider.url() + "/playlist.m3u").put("epg_url", parsed.epgUrl));
        store.saveChannels("p2", parsed.channels);
        // Returned so tests can take channel ids by position.
        return parsed.channels;
    }

    static String get(String path) throws Exception {
        // Absolute URLs, such as catch-up links the app builds, are used as given; bare paths get
        // the server URL in front.
        try (Response response = HTTP.newCall(new Request.Builder()
                .url(path.startsWith("http") ? path : provider.url() + path).build()).execute()) {
            // The path is the failure message, so a failing call names itself; the try block
            // closes the response.
            assertEquals(path, 200, response.code());
            return response.body().string();
        }
    }

    /** The app started and on Live, once the guide has loaded. */
    static StandaloneActivity live() {
        // Touch mode off, so focus and D-pad keys behave as on a TV.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        StandaloneActivity app = AppStart.launch().get();
        app.open(StandaloneActivity.NAV_LIVE);
        // The guide counts as loaded once liveXmltv is set; the extra settle lets the views draw
        // before tests read them.
        assertTrue(AppStart.settleUntil(10_000, () -> app.liveXmltv != null));
        AppStart.settle(100);
        return app;
    }

    static String shown(StandaloneActivity app) {
        // All the guide's texts as one string, searched with contains.
        return AppStart.texts(app.tvGuide).toString();
    }

    static List<String> visible(StandaloneActivity app) {
        List<String> ids = new ArrayList<>();
        // optString gives an empty string for a channel without an id.
        for (JSONObject c : app.tvGuide.visibleChannels()) ids.add(c.optString("id"));
        return ids;
    }

    static void key(StandaloneActivity app, int code) {
        // A full press, down then up, then a short settle so the guide redraws before the test
        // reads it.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppStart.settle(30);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String button(int which) {
        Button button = dialog().getButton(which);
        // A missing or hidden button reads as an empty string, so assertions compare labels
        // without null checks.
        return button == null || button.getVisibility() != View.VISIBLE ? "" : button.getText().toString();
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        AppStart.settle(50);
    }

    /** Picks the item of the latest menu that begins with text. */
    static void pick(String text) {
        AlertDialog menu = dialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++) {
            // Items are trimmed and matched by prefix. So "Hide" matches a longer label, and menu
            // items carrying a state, such as "Guide time: None", can be named in full.
            if (items[i].toString().trim().startsWith(text)) {
                shadowOf(menu).clickOnItem(i);
                AppStart.settle(50);
                return;
            }
        }
        // The failure lists every item, to show what the menu did offer.
        throw new AssertionError(text + " is not in " + Arrays.toString(items));
    }

    static void options(StandaloneActivity app, String channelId, String item) {
        // Opens the channel menu the way the guide does, through liveHost; liveById must already
        // hold the channel.
        app.liveHost.channelOptions(app.liveById.get(channelId));
        pick(item);
    }

    static void answer(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Keeps the last programme in the list whose stop is at or before the limit. With a list in
     * time order and a limit of now minus 60, that is the latest programme that ended at least a
     * minute ago.
     */
    static JSONObject programme(StandaloneActivity app, String channelId, long before) {
        JSONArray all = app.programmes(channelId);
        JSONObject found = null;
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optLong("stop_timestamp") <= before) found = all.optJSONObject(i);
        }
        return found;
    }

    static long now() {
        // Seconds, the unit of the guide's start and stop timestamps.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void job1BrowseNowNextShiftTimeAndTheTimeline() throws Exception {
        xtream();
        StandaloneActivity app = live();
        String news = app.nowOn("p1-101").getString("title");
        // The header of channel 1 reads number, name and NOW while focus sits on the current
        // programme.
        assertTrue(shown(app), shown(app).contains("1 \u00b7 PELNONO NEWS \u00b7 NOW"));
        assertTrue(shown(app).contains(news));
        key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Two right presses take focus past the current programme, so the NOW header goes.
        assertFalse(shown(app), shown(app).contains("1 \u00b7 PELNONO NEWS \u00b7 NOW"));
        key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        // A third right brings up the guide_later_by label with 1.
        assertTrue(shown(app), shown(app).contains(app.getString(R.string.guide_later_by, 1)));
        app.tvGuide.returnToNow();
        AppStart.settle(50);
        assertTrue(shown(app).contains(app.getString(R.string.guide_now)));
        app.tvGuide.showTimeline();
        AppStart.settle(50);
        // The timeline view drops the NOW label that returnToNow brought back.
        assertFalse(shown(app).contains(app.getString(R.string.guide_now)));
        key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        String next = app.tvGuide.currentProgramme("p1-101", true).getString("title");
        assertTrue(shown(app), shown(app).contains(next));
    }

    @Test
    public void job2LoadMergeCacheShortEpgAndRetry() throws Exception {
        PlaylistStore store = xtream();
        List<JSONObject> channels = store.cachedChannels("p1");
        // Channel 1 gets a new name and no tvg_id, so neither id nor name ties it to the guide.
        channels.get(1).put("name", "Around").put("tvg_id", "");
        store.saveChannels("p1", channels);
        // A guide link that answers 404, to make the first load fail and show the error with a
        // Retry button.
        store.save(store.playlist("p1").put("epg_url", provider.url() + "/missing.xml"));
        StandaloneActivity app = AppStart.launch().get();
        app.open(StandaloneActivity.NAV_LIVE);
        assertTrue(AppStart.settleUntil(10_000, () -> shown(app).contains("answered 404")));
        store.save(store.playlist("p1").put("epg_url", provider.url() + "/guide.xml.gz"));
        // Retry is found among the guide's touchable buttons by its label and clicked after the
        // link now points at the real guide.
        for (View v : app.tvGuide.getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().equals(app.getString(R.string.retry))) v.performClick();
        }
        assertTrue(AppStart.settleUntil(10_000, () -> app.liveXmltv != null));
        assertEquals(3, app.liveXmltv.channelCount());
        assertFalse(shown(app).contains(app.getString(R.string.retry)));
        // Channel 1 keeps its binding, whose id starts with g0:.
        assertTrue(app.liveXmltv.bindings.get("p1-101").startsWith("g0:"));
        // The loaded guide is kept on disk as guide-p1.
        assertTrue(new java.io.File(app.getFilesDir(), "guide-p1").isFile());
        assertFalse(app.liveHost.description("p1-101", app.nowOn("p1-101")).isEmpty());
        // Channel 2 has no XMLTV entry, yet a current programme still arrives for it; its title
        // must be one of the two that programme could carry.
        assertNull(app.liveXmltv.json("p1-102"));
        assertTrue(AppStart.settleUntil(10_000, () -> app.nowOn("p1-102") != null));
        assertTrue(app.nowOn("p1-102").getString("title").matches("World Report|Weather Watch"));
    }

    @Test
    public void job3FixAGuideMatchAndShiftTheGuideTime() throws Exception {
        PlaylistStore store = xtream();
        List<JSONObject> channels = store.cachedChannels("p1");
        // Unbound as in job2, so the guide match menu has something to set.
        channels.get(1).put("name", "World").put("tvg_id", "");
        store.saveChannels("p1", channels);
        StandaloneActivity app = live();
        assertNull(app.liveXmltv.json("p1-102"));
        options(app, "p1-102", "Guide match");
        pick("World Report (world.pel)");
        // The choice is stored in the playlist's custom data, keyed by channel id.
        assertEquals("world.pel", GuideChannels.chosen(store.custom("p1")).get("p1-102"));
        // Choosing reloads the guide; the wait lasts until channel 2 has XMLTV data.
        assertTrue(AppStart.settleUntil(10_000, () -> app.liveXmltv != null && app.liveXmltv.json("p1-102") != null));
        long start = app.programmes("p1-101").getJSONObject(0).getLong("start_timestamp");
        options(app, "p1-101", "Guide time: None");
        pick("+1 h");
        // Guide time +1 h moves every start by 3600 seconds and is saved as 60 minutes.
        assertEquals(start + 3600, app.programmes("p1-101").getJSONObject(0).getLong("start_timestamp"));
        assertEquals(60, store.custom("p1").getInt("guide_offset"));
    }

    @Test
    public void job4ChooseHlsOrTsForXtreamLive() throws Exception {
        PlaylistStore store = xtream();
        StandaloneActivity app = live();
        app.liveHost.select("p1-101");
        options(app, "p1-101", "Stream format: TS");
        pick("HLS");
        // Choosing HLS while p1-101 plays restarts it on the .m3u8 address without going full
        // screen.
        assertTrue(app.playback.stream().url.endsWith("/101.m3u8"));
        assertFalse(app.playerFull);
        JSONObject playlist = store.playlist("p1");
        // The format is stored on the playlist, marked as the user's choice.
        assertEquals(LiveFormat.CHOICE, playlist.getString(LiveFormat.FROM));
        assertTrue(LiveFormat.hls(playlist, store.legacyHls()));
        // The address Xtream.liveUrl builds for HLS must answer with an M3U playlist.
        String url = Xtream.liveUrl(provider.url(), "demo", "secret", "101", LiveFormat.hls(playlist, false));
        assertTrue(get(url).startsWith("#EXTM3U"));
        options(app, "p1-101", "Stream format: HLS");
        pick("TS");
        // Choosing TS again stores the other format.
        assertFalse(LiveFormat.hls(store.playlist("p1"), store.legacyHls()));
    }

    @Test
    public void job5TheProgrammeDetailsDialog() throws Exception {
        xtream();
        StandaloneActivity app = live();
        JSONObject now = app.nowOn("p1-101");
        app.tvGuide.details();
        // For the current programme the dialog carries its title and description and offers Watch
        // live.
        assertEquals(now.getString("title"), shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(app.liveHost.description("p1-101", now)));
        assertEquals(app.getString(R.string.watch_live), button(DialogInterface.BUTTON_POSITIVE));
        press(DialogInterface.BUTTON_POSITIVE);
        // Watch live tunes the channel.
        assertEquals("p1-101", app.liveCurrent());
        key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        app.tvGuide.details();
        // On a later programme the main button becomes Remind me, with Channel options beside it.
        assertEquals(app.getString(R.string.guide_remind_me), button(DialogInterface.BUTTON_POSITIVE));
        assertEquals(app.getString(R.string.guide_channel_options), button(DialogInterface.BUTTON_NEUTRAL));
        press(DialogInterface.BUTTON_POSITIVE);
        app.tvGuide.details();
        // Pressing Remind me set a reminder, so reopening the dialog offers to cancel it.
        assertEquals(app.getString(R.string.guide_cancel_reminder), button(DialogInterface.BUTTON_POSITIVE));
        press(DialogInterface.BUTTON_NEUTRAL);
        // Channel options opens the channel menu, with Add to favourites first for a channel that
        // is not yet a favourite.
        assertEquals("Add to favourites", shadowOf(dialog()).getItems()[0].toString());
    }

    @Test
    public void job6WatchAChannelFromTheGuide() throws Exception {
        PlaylistStore store = xtream();
        StandaloneActivity app = live();
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        // Down then centre tunes the second channel.
        assertEquals("p1-102", app.liveCurrent());
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        // With focus moved away, the playing channel's row is marked with the play sign before its
        // programme.
        assertTrue(shown(app), shown(app).contains("\u25b6 World Report"));
        // The last channel is kept both globally and per playlist.
        assertEquals("p1-102", store().lastChannel());
        assertEquals("p1-102", store().lastChannelDetails("p1").getString("id"));
    }

    @Test
    public void job7CategoriesFilterMemoryOptionsAndTheStartingOne() throws Exception {
        xtream();
        // A category saved before launch is where the guide opens.
        store().preferences().edit().putString("live_category", "Sport").apply();
        StandaloneActivity app = live();
        assertEquals("Sport", app.tvGuide.currentCategory());
        assertEquals(Arrays.asList("p1-201"), visible(app));
        // Three fixed entries come first, then the playlist's groups.
        assertEquals(Arrays.asList("All channels", "Favourites", "Recently watched", "News", "Sport", "Kids"),
                app.tvGuide.categoryNames());
        app.tvGuide.openCategory("All channels");
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        app.tvGuide.openCategory("Kids");
        app.tvGuide.openCategory("All channels");
        // Focus is kept per category: after a trip through Kids, All channels comes back on the
        // channel focus left.
        assertEquals("p1-201", app.tvGuide.focusedChannel().getString("id"));
        app.tvGuide.openCategoryPanel();
        AppStart.settle(50);
        // Three downs from the top of the panel reach News, the fourth entry.
        for (int i = 0; i < 3; i++) key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(app.tvGuide.openCategoryOptions());
        pick("Hide");
        assertFalse(app.tvGuide.categoryNames().contains("News"));
        // Hiding a category also takes its channels out of All channels.
        assertFalse(visible(app).contains("p1-101"));
        app.liveHost.categoryOptions("Kids");
        pick("Move up");
        assertEquals(Arrays.asList("All channels", "Favourites", "Recently watched", "Kids", "Sport"),
                app.tvGuide.categoryNames());
        app.liveHost.categoryOptions("Kids");
        pick("Show hidden categories");
        // Show hidden categories brings News back.
        assertTrue(app.tvGuide.categoryNames().contains("News"));
    }

    @Test
    public void job8FavouritesAddRemoveAndReorder() throws Exception {
        PlaylistStore store = xtream();
        StandaloneActivity app = live();
        options(app, "p1-101", "Add to favourites");
        options(app, "p1-201", "Add to favourites");
        // Favourites keep the order they were added in.
        assertEquals(Arrays.asList("p1-101", "p1-201"), store.favourites());
        app.tvGuide.openCategory("Favourites");
        assertEquals(Arrays.asList("p1-101", "p1-201"), visible(app));
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        options(app, "p1-201", "Move");
        assertTrue(app.liveHost.moving("p1-201"));
        // While moving, up then centre drops p1-201 above p1-101.
        key(app, KeyEvent.KEYCODE_DPAD_UP);
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(app.liveHost.moving("p1-201"));
        assertEquals(Arrays.asList("p1-201", "p1-101"), visible(app));
        options(app, "p1-101", "Remove from favourites");
        assertEquals(Arrays.asList("p1-201"), visible(app));
    }

    @Test
    public void job9MyGroupsAcrossPlaylists() throws Exception {
        PlaylistStore store = xtream();
        // The fourth channel of the M3U playlist p2, added to the group from another source.
        JSONObject other = m3u(store).get(3);
        StandaloneActivity app = live();
        options(app, "p1-201", "My groups");
        pick("New group");
        // The new group's name comes from a text dialog.
        answer("Mine");
        app.liveHost.sources();
        pick("Plain");
        // Switching to Plain reloads Live; the wait lasts until that playlist's channel is
        // present.
        assertTrue(AppStart.settleUntil(10_000, () -> app.liveById.containsKey(other.optString("id"))));
        options(app, other.getString("id"), "My groups");
        pick("Mine");
        app.liveHost.sources();
        pick("Demo");
        app.tvGuide.openCategory("Mine");
        // Back on Demo, the group still shows both channels in the order added, across playlists.
        assertEquals(Arrays.asList("p1-201", other.getString("id")), visible(app));
        app.liveHost.categoryOptions("Mine");
        pick("Rename");
        answer("Ours");
        app.tvGuide.openCategory("Ours");
        options(app, "p1-201", "Remove from Ours");
        assertEquals(Arrays.asList(other.getString("id")), visible(app));
        app.liveHost.categoryOptions("Ours");
        pick("Delete");
        // Deleting the group removes it from the store and from the guide.
        assertTrue(store.myGroups().isEmpty());
        assertFalse(app.tvGuide.categoryNames().contains("Ours"));
    }

    @Test
    public void job10JumpToAChannelByNumber() throws Exception {
        xtream();
        StandaloneActivity app = live();
        key(app, KeyEvent.KEYCODE_2);
        key(app, KeyEvent.KEYCODE_0);
        // After 1600 ms of idle, the typed number takes effect and focus lands on p1-301.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals("p1-301", app.tvGuide.focusedChannel().getString("id"));
    }

    @Test
    public void job11RecentlyWatchedAndLastChannel() throws Exception {
        PlaylistStore store = xtream();
        StandaloneActivity app = live();
        app.liveHost.select("p1-101");
        app.liveHost.select("p1-201");
        app.tvGuide.openCategory("Recently watched");
        // Recently watched lists the newest first.
        assertEquals(Arrays.asList("p1-201", "p1-101"), visible(app));
        key(app, KeyEvent.KEYCODE_LAST_CHANNEL);
        // The last channel key swaps back to the channel before, and the store follows.
        assertEquals("p1-101", app.liveCurrent());
        assertEquals("p1-101", store.lastChannel());
        StandaloneActivity again = AppStart.launch().get();
        again.open(StandaloneActivity.NAV_LIVE);
        // A new launch resumes the stored last channel.
        assertEquals("p1-101", again.liveCurrent());
    }

    @Test
    public void job12SearchChannelsAndProgrammes() throws Exception {
        xtream();
        StandaloneActivity app = live();
        key(app, KeyEvent.KEYCODE_SEARCH);
        assertEquals(app.getString(R.string.guide_search_title), shadowOf(dialog()).getTitle().toString());
        answer("goals round");
        // The search answer filters the guide; the wait covers the search finishing.
        assertTrue(AppStart.settleUntil(5000, () -> visible(app).equals(Arrays.asList("p1-201"))));
        app.tvGuide.searchFor("10");
        assertEquals(Arrays.asList("p1-201"), visible(app));
        JSONArray[] found = new JSONArray[1];
        // Programme search answers through a callback, so the result is held in an array the
        // lambda can fill.
        app.searchProgrammes("headlines", rows -> found[0] = rows);
        assertTrue(AppStart.settleUntil(5000, () -> found[0] != null));
        assertTrue(found[0].length() > 0);
        // Every hit for "headlines" is on channel 1.
        for (int i = 0; i < found[0].length(); i++) assertEquals("p1-101", found[0].getJSONObject(i).getString("channel"));
    }

    @Test
    public void job13CatchupWatchStartOverAndWatchFrom() throws Exception {
        PlaylistStore store = xtream();
        JSONObject plain = m3u(store).get(0);
        StandaloneActivity app = live();
        app.tvGuide.showTimeline();
        // In the timeline, left moves to a past programme, whose dialog offers Watch.
        key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        app.tvGuide.details();
        assertEquals(app.getString(R.string.guide_watch), button(DialogInterface.BUTTON_POSITIVE));
        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject past = programme(app, "p1-101", now() - 60);
        long stop = past.getLong("stop_timestamp");
        DirectPlayback.Stream xc = app.liveCatchupStream(app.liveById.get("p1-101"), past.getLong("start_timestamp"), stop);
        // Xtream catch-up goes through the server's timeshift path with the account's credentials,
        // and the server must answer it.
        assertTrue(xc.url, xc.url.contains("/timeshift/demo/secret/"));
        get(xc.url);
        // Resuming 600000 into the programme builds a different timeshift address.
        DirectPlayback.Stream from = xc.resume.from(600_000);
        assertTrue(from.url, from.url.contains("/timeshift/demo/secret/") && !from.url.equals(xc.url));
        get(from.url);
        DirectPlayback.Stream standard = app.liveCatchupStream(plain, stop - 1800, stop);
        // The plain M3U channel's catch-up address also lands on the server's timeshift path.
        assertTrue(standard.url, standard.url.startsWith(provider.url() + "/timeshift/"));
        get(standard.url);
        // Eight days back is outside the archive, so no stream is built.
        assertNull(app.liveCatchupStream(plain, now() - 8 * 86400, now() - 8 * 86400 + 1800));
        // For p1-102 no stream is built at all.
        assertNull(app.liveCatchupStream(app.liveById.get("p1-102"), stop - 1800, stop));
    }

    @Test
    public void job14RemindersFallDueAndSwitch() throws Exception {
        xtream();
        // A reminder 30 seconds ahead with switching on, so it is due as soon as Live opens.
        store().preferences().edit().putBoolean("reminder_switch", true).putString("reminders", new JSONArray()
                .put(new JSONObject().put("channel", "p1-201").put("channel_name", "Sport One")
                        .put("title", "Kick-off").put("start", now() + 30).put("stop", now() + 3600)).toString()).apply();
        StandaloneActivity app = live();
        // The due reminder shows a dialog titled with the programme and switches to its channel.
        assertEquals("Kick-off", shadowOf(dialog()).getTitle().toString());
        assertEquals("p1-201", app.liveCurrent());
        // The stored reminder is marked shown.
        assertTrue(new Reminders(store().preferences().getString("reminders", "")).all().get(0).shown);
        JSONObject next = app.tvGuide.currentProgramme("p1-101", true);
        // toggleReminder adds a reminder and, called again, removes it.
        app.liveHost.toggleReminder(app.liveById.get("p1-101"), next);
        assertTrue(app.liveHost.reminded("p1-101", next));
        app.liveHost.toggleReminder(app.liveById.get("p1-101"), next);
        assertFalse(app.liveHost.reminded("p1-101", next));
    }

    @Test
    public void job15TheQuickGuideOverThePicture() throws Exception {
        PlaylistStore store = xtream();
        StandaloneActivity app = live();
        app.liveHost.select("p1-101");
        // Selecting the playing channel a second time brings up the quick guide over the picture
        // with the current title.
        app.liveHost.select("p1-101");
        assertNotNull(app.liveQuick.getParent());
        assertTrue(app.liveQuick.getText().toString().contains(app.nowOn("p1-101").getString("title")));
        String about = app.liveHost.description("p1-101", app.nowOn("p1-101"));
        app.playerShowInfo(true);
        // The player info text ends with the same description the guide gives.
        assertTrue(about, !about.isEmpty() && app.playerInfo.getText().toString().endsWith(about));
        JSONObject kept = store.homeGuide("p1");
        assertEquals(QuickGuide.upcoming(app.programmes("p1-101"), now()).toString(),
                kept.getJSONObject("channels").getJSONArray("p1-101").toString());
        StandaloneActivity again = AppStart.launch().get();
        // A new launch reads the quick guide data back from the store.
        assertTrue(again.liveQuickEpg.containsKey("p1-101"));
    }

    @Test
    public void hiddenCategoriesLeaveTheGuideAndTheRestFollowTheKeptOrder() throws Exception {
        PlaylistStore store = xtream();
        // Kids is hidden, and the kept order names an unknown group, then Sport.
        store.saveCustom("p1", new JSONObject().put("hidden_categories", new JSONArray().put("Kids"))
                .put("category_order", new JSONArray().put("Gone").put("Sport")));
        store.preferences().edit().putString("live_category", "Kids").apply();
        StandaloneActivity app = live();
        // Groups in the kept order come first and the rest follow; the unknown name and hidden
        // Kids are left out.
        assertEquals(Arrays.asList("All channels", "Favourites", "Recently watched", "Sport", "News"),
                app.tvGuide.categoryNames());
        // The saved category is hidden, so the guide opens on All channels.
        assertEquals("All channels", app.tvGuide.currentCategory());
        // All channels lists channels by category order, so Sport's channel leads.
        assertEquals(Arrays.asList("p1-201", "p1-101", "p1-102"), visible(app));
    }

    @Test
    public void groupsShowOtherPlaylistsChannelsAsTheirListsNowHoldThem() throws Exception {
        PlaylistStore store = xtream();
        List<JSONObject> plain = m3u(store);
        // The group holds two p2 channels, then p2's saved list is cut to the first and renamed.
        store.editMyGroups(groups -> groups.create("Mine") && groups.add("Mine", "p2", plain.get(0))
                && groups.add("Mine", "p2", plain.get(1)));
        plain.get(0).put("name", "Renamed");
        store.saveChannels("p2", plain.subList(0, 1));
        StandaloneActivity app = live();
        app.tvGuide.openCategory("Mine");
        // Group entries are looked up in the playlist's current list, so only the channel still
        // there shows, with its new name.
        assertEquals(Arrays.asList(plain.get(0).getString("id")), visible(app));
        assertEquals("Renamed", app.tvGuide.visibleChannels().get(0).getString("name"));
        assertEquals("p2", app.tvGuide.visibleChannels().get(0).getString("playlist"));
    }
}
