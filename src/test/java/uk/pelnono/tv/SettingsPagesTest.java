/*
 * Each test saves a playlist first so the app gets past the welcome, then opens Settings on one
 * section through SettingsKit and presses rows by their visible text. It then checks the shared
 * "standalone" prefs, the store, or screens elsewhere in the app that read them. SettingsKit.click
 * climbs to the nearest clickable parent and settles the looper, so each press has taken effect
 * before the next assertion. Static state such as GuideTokens and ChannelNumbers is read directly
 * to show where a setting applies at once.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each settings page from the app's start: what its rows store and where that takes effect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class SettingsPagesTest {

    private static SharedPreferences prefs() {
        // The same prefs file the app uses, opened with mode 0 (private).
        return RuntimeEnvironment.getApplication().getSharedPreferences("standalone", 0);
    }

    @Test
    public void playlistsListAPlaylistAddedFromThePhone() throws Exception {
        SettingsKit.playlist();
        StandaloneActivity app = SettingsKit.open("Playlists");
        // A local provider server on a free port (0) serves the playlist while the phone-style add
        // runs; finally stops it even if the add throws.
        stubs.ProviderServer provider = stubs.ProviderServer.start(0);
        try {
            app.companionAdd(new JSONObject().put("type", "m3u").put("name", "Added")
                    .put("url", provider.url() + "/playlist.m3u"));
        } finally {
            provider.stop();
        }
        // Lets the settings page refresh before its texts are read.
        AppStart.settle(50);
        assertTrue(AppStart.texts(app.settingsPage).contains("Added"));
    }

    @Test
    public void appearanceThemesTheProfileOnScreenAndFallsBackToTheMainColours() throws Exception {
        SettingsKit.playlist();
        PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
        String kid = store.addProfile("Kid");
        // The active profile is Kid, while the accent sits only under the main key.
        store.setProfile(kid);
        prefs().edit().putInt("theme_accent", 5).apply();
        StandaloneActivity app = SettingsKit.open("Appearance");
        // Having no accent of its own, the profile falls back to the main theme_accent of 5, which
        // is already applied to the brand colour.
        assertEquals(Theme.colour(0, Theme.ACCENT, 5), GuideTokens.BRAND);

        SettingsPage before = app.settingsPage;
        // One press moves the theme to 1 and stores it under the profile's key only; the main key
        // stays unset.
        SettingsKit.click(before, "Theme");
        assertEquals(1, prefs().getInt("theme" + PlaylistStore.suffix(kid), -1));
        assertFalse(prefs().contains("theme"));
        // The background token changes at once, before any rebuild.
        assertEquals(Theme.colour(1, Theme.BACKGROUND, 0), GuideTokens.BACKGROUND);
        // After the quiet period the page is rebuilt as a new object and reopened on section index
        // 2.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ThemeRebuild.QUIET_MS));
        assertNotSame(before, app.settingsPage);
        assertEquals(2, app.settingsPage.currentSection());

        SettingsKit.click(app.settingsPage, "Menu opacity");
        // One press on Menu opacity gives 4.
        assertEquals(4, GuideTokens.menuOpacity);
        SettingsKit.click(app.settingsPage, "Icons only in the menu bar");
        // Icons-only removes the text labels from the navigation bar.
        assertFalse(AppStart.texts(app.nav).contains(app.getString(R.string.nav_settings)));
    }

    @Test
    public void guideDisplayIsStoredForTheGuide() throws Exception {
        String id = SettingsKit.playlist();
        // One channel in group News gives "Opens on" a category to offer.
        new PlaylistStore(RuntimeEnvironment.getApplication()).saveChannels(id, Arrays.asList(
                new JSONObject().put("id", id + "-1").put("name", "One").put("group", "News").put("number", 1)));
        StandaloneActivity app = SettingsKit.open("Guide");
        // Each press flips or steps one guide option: the channel column becomes logo only,
        // numbers are hidden and grid layout turns on.
        SettingsKit.click(app.settingsPage, "Channel column");
        SettingsKit.click(app.settingsPage, "Channel numbers");
        SettingsKit.click(app.settingsPage, "Guide layout");
        assertEquals(ChannelDisplay.LOGO_ONLY, prefs().getInt(ChannelDisplay.KEY, -1));
        assertFalse(ChannelNumbers.shown());
        assertTrue(prefs().getBoolean("guide_grid", false));
        app.open(StandaloneActivity.NAV_LIVE);
        // In grid layout the guide no longer shows the Now label.
        assertFalse(AppStart.texts(app.tvGuide).contains(app.getString(R.string.guide_now)));
        SettingsKit.settings(app, "Guide");

        // Choosing News stores it, and the row then shows the value followed by two spaces and ›.
        SettingsKit.click(app.settingsPage, "Opens on");
        SettingsKit.click(app.settingsPage, "News");
        assertEquals("News", prefs().getString("live_category", ""));
        assertTrue(AppStart.texts(app.settingsPage).contains("News  ›"));
    }

    @Test
    public void tidyNamesTakesOffASuggestedTag() throws Exception {
        String id = SettingsKit.playlist();
        List<JSONObject> channels = new ArrayList<>();
        // All three names share the HD tag, so the page suggests adding it.
        for (String name : new String[] {"One HD", "Two HD", "Three HD"}) {
            channels.add(new JSONObject().put("id", id + "-" + channels.size()).put("name", name));
        }
        new PlaylistStore(RuntimeEnvironment.getApplication()).saveChannels(id, channels);
        StandaloneActivity app = SettingsKit.open("Channel names");
        // Adding the suggestion puts HD in the word list, and the next press turns tidying on; the
        // list is stored as a JSON array.
        SettingsKit.click(app.settingsPage, "Add HD");
        SettingsKit.click(app.settingsPage, "Tidy channel names");
        assertEquals("[\"HD\"]", prefs().getString("tidy_words", ""));
        // While tidying is on, cleanTitle strips the listed words.
        assertEquals("Two", GuideTokens.cleanTitle("Two HD"));
        app.open(StandaloneActivity.NAV_LIVE);
        AppStart.settle(100);
        assertTrue(AppStart.texts(app.tvGuide).contains("Two"));
        // Turning tidying off brings the full names back in the guide; the press after that turns
        // it on again, with HD still listed.
        SettingsKit.click(SettingsKit.settings(app, "Channel names"), "Tidy channel names");
        app.open(StandaloneActivity.NAV_LIVE);
        AppStart.settle(100);
        assertTrue(AppStart.texts(app.tvGuide).contains("Two HD"));
        SettingsKit.click(SettingsKit.settings(app, "Channel names"), "Tidy channel names");

        // Pressing the HD word row removes the word, so the tag stays even with tidying on.
        SettingsKit.click(app.settingsPage, "HD");
        assertEquals("Two HD", GuideTokens.cleanTitle("Two HD"));
    }

    @Test
    public void playbackDefaultsAreStoredUnderThePlayersKeys() throws Exception {
        SettingsKit.playlist();
        StandaloneActivity app = SettingsKit.open("Playback");
        // Each press steps or toggles one playback default once; the asserts below read the keys
        // the player uses.
        SettingsKit.click(app.settingsPage, "Start buffer");
        SettingsKit.click(app.settingsPage, "Surround sound");
        SettingsKit.click(app.settingsPage, "Start with subtitles off");
        SettingsKit.click(app.settingsPage, "Forced subtitles");
        SettingsKit.click(app.settingsPage, "Audio language");
        SettingsKit.click(app.settingsPage, "French");
        SettingsKit.click(app.settingsPage, "Subtitle style");
        SettingsKit.click(app.settingsPage, "High contrast");
        assertEquals(2, prefs().getInt("start_buffer", -1));
        assertEquals(DirectPlayback.PASSTHROUGH_OFF, prefs().getInt("audio_passthrough", -1));
        assertTrue(prefs().getBoolean("subtitles_off", false));
        // Read with a default of true, so a missing key would fail the check; the press stored
        // false.
        assertFalse(prefs().getBoolean("forced_subtitles", true));
        assertEquals("fr", prefs().getString("audio_language", ""));
        // The four subtitle-style keys, rebuilt into a SubtitleStyle, match preset 1, the High
        // contrast choice.
        assertEquals(1, new SubtitleStyle(prefs().getInt(SubtitleStyle.KEYS[0], 0), prefs().getInt(SubtitleStyle.KEYS[1], 0),
                prefs().getInt(SubtitleStyle.KEYS[2], 0), prefs().getInt(SubtitleStyle.KEYS[3], 0)).preset());
    }

    @Test
    public void remoteButtonsTakeAnActionAndRefuseReservedButtons() throws Exception {
        SettingsKit.playlist();
        StandaloneActivity app = SettingsKit.open("Remote buttons");
        // Red opens a list of actions; choosing one stores it in the remote_buttons JSON and shows
        // it as the row's value.
        SettingsKit.click(app.settingsPage, "Red");
        SettingsKit.click(app.settingsPage, "Open the guide");
        assertEquals("guide", RemoteButtons.action(RemoteButtons.read(prefs().getString("remote_buttons", "")),
                RemoteButtons.RED));
        assertTrue(AppStart.texts(app.settingsPage).contains("Open the guide  ›"));

        // Another button opens a dialog that waits for a key press.
        SettingsKit.click(app.settingsPage, "Another button");
        AlertDialog press = ShadowAlertDialog.getLatestAlertDialog();
        // Guide is reserved, so pressing it only shows a toast built from its display name.
        press.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertEquals(name(KeyEvent.KEYCODE_GUIDE) + " keeps its own job.", ShadowToast.getTextOfLatestToast());
        // Bookmark is accepted, and the page moves to that button's own page, titled with its
        // name.
        press.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BOOKMARK));
        AppStart.settle(30);
        assertEquals(name(KeyEvent.KEYCODE_BOOKMARK), app.settingsPage.currentPage());
    }

    private static String name(int code) {
        // The display name as the settings page builds it, with the platform's key-code name as
        // the fallback.
        return RemoteButtons.keyName(code, KeyEvent.keyCodeToString(code));
    }

    @Test
    public void remindersLeadAndSwitchAreStoredForTheGuide() throws Exception {
        SettingsKit.playlist();
        StandaloneActivity app = SettingsKit.open("Guide");
        // One press each: the reminder lead steps to 2 and switching to the channel turns on.
        SettingsKit.click(app.settingsPage, "Remind me");
        SettingsKit.click(app.settingsPage, "Switch to the channel");
        assertEquals(2, prefs().getInt("reminder_lead", -1));
        assertTrue(prefs().getBoolean("reminder_switch", false));
    }

    @Test
    public void aPinIsSetAndOnlyTheRightOneTakesItOff() throws Exception {
        SettingsKit.playlist();
        StandaloneActivity app = SettingsKit.open("Parental PIN");
        SettingsKit.click(app.settingsPage, "Set a PIN");
        // answer fills the prompt's only field and presses OK.
        SettingsKit.answer("2468");
        assertTrue(app.store.checkPin("2468"));

        SettingsKit.click(app.settingsPage, "Remove the PIN");
        // A wrong PIN only shows a toast; the PIN stays set.
        SettingsKit.answer("1111");
        assertEquals("That PIN isn't right.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.store.hasPin());
        SettingsKit.click(app.settingsPage, "Remove the PIN");
        SettingsKit.answer("2468");
        assertFalse(app.store.hasPin());
    }

    @Test
    public void moviesAndShowsRatingCountryRowsAndHiddenCategories() throws Exception {
        String id = SettingsKit.playlist();
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        // Twelve films, with even numbers in Action and odd numbers in Drama, each with a year in
        // its title and its own URL.
        for (int i = 0; i < 12; i++) {
            m3u.append("#EXTINF:-1 group-title=\"").append(i % 2 == 0 ? "Action" : "Drama").append("\",Film ")
                    .append(i).append(" (2020)\nhttp://127.0.0.1:9/movie/u/p/").append(i).append(".mp4\n");
        }
        StandaloneActivity app = SettingsKit.open("Movies and shows");
        JSONObject playlist = app.store.playlist(id);
        // The parsed VOD entries are saved for this playlist, and the catalogue is prepared over
        // it with an empty set and empty JSON, so the Categories and Rows pages have groups to
        // list.
        app.catalogue.saveM3u(id, M3uParser.parse(new java.io.BufferedReader(new java.io.StringReader(m3u.toString())),
                "", id).vod);
        app.catalogue.prepare(app.catalogue.scope(playlist, new java.util.HashSet<>(), new JSONObject()));

        SettingsKit.click(app.settingsPage, "Age ratings from");
        SettingsKit.click(app.settingsPage, "United Kingdom");
        // United Kingdom is stored as its code, GB.
        assertEquals("GB", prefs().getString("rating_country", ""));

        SettingsKit.click(app.settingsPage, "Categories");
        SettingsKit.click(app.settingsPage, "Drama");
        // Hidden categories are stored per playlist as kind|group, here movie|Drama.
        assertEquals(java.util.Collections.singleton("movie|Drama"), app.store.vodHidden(id));
        // back returns to the section so that Rows can be opened.
        app.settingsPage.back();
        SettingsKit.click(app.settingsPage, "Rows");
        // Each row is an id at [0] and a label at [1]; pressing the first row's label turns that
        // row off, and its id goes into the movie off list.
        List<String[]> rows = app.catalogue.rowList(id, "movie");
        SettingsKit.click(app.settingsPage, rows.get(0)[1]);
        assertEquals(rows.get(0)[0], app.store.vodRows(id).getJSONObject("movie").getJSONArray("off").getString(0));
    }

    @Test
    public void extraScreensAreKeptInThePrefsJson() throws Exception {
        SettingsKit.playlist();
        StandaloneActivity app = SettingsKit.open("Extra screens");
        // Three presses, each checked through the prefs JSON with the ExtraScreens readers rather
        // than key by key.
        SettingsKit.click(app.settingsPage, "Use extra screens");
        SettingsKit.click(app.settingsPage, "Streams your account allows");
        SettingsKit.click(app.settingsPage, "Picture-in-picture corner");
        JSONObject json = app.prefsJson();
        // The result is extra screens not allowed, one connection and the bottom-right corner.
        assertFalse(ExtraScreens.allowed(json));
        assertEquals(1, ExtraScreens.connections(json));
        assertEquals(ExtraScreens.Corner.BOTTOM_RIGHT, ExtraScreens.Corner.parse(json.optString("pip_corner")));
    }

    @Test
    public void launchOnBootOpensTheAppWhenTheTvStarts() throws Exception {
        SettingsKit.playlist();
        StandaloneActivity app = SettingsKit.open("Start-up");
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Before the option is turned on, a boot broadcast starts nothing.
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        SettingsKit.click(app.settingsPage, "Open when the TV starts");
        // Open on Home is toggled too, which stores start_home false; the boot then starts the
        // main activity.
        SettingsKit.click(app.settingsPage, "Open on Home");
        new BootReceiver().onReceive(app, boot);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StandaloneActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(prefs().getBoolean("start_home", true));
    }

    @Test
    public void myGroupsAreCreatedMovedAndEmptied() throws Exception {
        String id = SettingsKit.playlist();
        JSONObject channel = new JSONObject().put("id", id + "-1").put("name", "One");
        new PlaylistStore(RuntimeEnvironment.getApplication())
                .editMyGroups(groups -> groups.create("Sport") && groups.add("Sport", id, channel));
        StandaloneActivity app = SettingsKit.open("My groups");
        SettingsKit.click(app.settingsPage, "New group");
        SettingsKit.answer("News");
        // New groups go after the existing ones.
        assertEquals(Arrays.asList("Sport", "News"), app.store.myGroups().names());

        // A down event with repeat count 1 counts as a held centre key, which starts grabbing the
        // focused row.
        key(app, "News", new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        assertTrue(app.settingsPage.grabbing());
        // While grabbing, up moves News above Sport and saves the new order.
        key(app, "News", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(Arrays.asList("News", "Sport"), app.store.myGroups().names());

        app.settingsPage.back();
        // Pressing a channel inside a group takes it out of the group.
        SettingsKit.click(app.settingsPage, "Sport");
        SettingsKit.click(app.settingsPage, "One");
        assertTrue(app.store.myGroups().channels("Sport").isEmpty());
    }

    /** A key pressed on the row with that label, focused as the remote leaves it. */
    private static void key(StandaloneActivity app, String label, KeyEvent event) {
        // The row is found by its label, then climbed to its clickable parent, since focus and key
        // handling sit there.
        View row = SettingsKit.find(app.settingsPage, label);
        while (!row.isClickable()) row = (View) row.getParent();
        row.requestFocus();
        // A short idle lets the focus change settle before the key is sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        // Sent through the activity, so it takes the normal key route to the focused row.
        app.dispatchKeyEvent(event);
    }

    @Test
    public void aboutShowsTheVersionAndTheCredits() throws Exception {
        SettingsKit.playlist();
        // The version name is patched on the package info before launch, as About reads it from
        // there.
        SettingsKit.version("1.2.5");
        StandaloneActivity app = SettingsKit.open("About");
        List<String> shown = AppStart.texts(app.settingsPage);
        assertTrue(shown.toString(), shown.contains("Version 1.2.5"));
        assertTrue(shown.contains(SynopsisLookup.WIKIPEDIA_CREDIT));
        assertTrue(shown.contains(SynopsisLookup.TVMAZE_CREDIT));
        assertTrue(shown.contains("This product uses the TMDB API but is not endorsed or certified by TMDB."));
    }

    @Test
    public void aCrashIsNotedAndShownOnceAtTheNextStart() throws Exception {
        SettingsKit.playlist();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A do-nothing default handler is set before launch; finally puts the previous one back,
        // so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            StandaloneActivity app = AppStart.launch().get();
            // The default handler in place after launch is called directly with a named thread,
            // and the crash file must then exist.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("guide"),
                    new IllegalStateException("no programmes"));
            assertTrue(app.crashFile().isFile());

            // The next start shows the crash once, with a message that begins with the thread name
            // and then the exception.
            AppStart.launch();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(shown);
            assertTrue(shadowOf(shown).getMessage().toString().startsWith(
                    "Thread guide\njava.lang.IllegalStateException: no programmes"));
            // After the reset, a third start shows no dialog, so the crash is not reported again.
            ShadowAlertDialog.reset();
            AppStart.launch();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
