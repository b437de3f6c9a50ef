/*
 * Launches the app on a TV configuration against one local ProviderServer shared by the class.
 * Tests add sources through the setup screens and work the playlists and profiles settings by
 * clicking visible labels. The helpers walk the view tree to find clickable labels and to type
 * into text fields in order, and they answer the newest dialog. Playlists can be written straight
 * into the store before launch, so a test starts with them. Results that arrive later are polled
 * with AppStart.settleUntil for up to five seconds.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ProviderServer;

/** Each way to add a source, and the playlists and profiles settings, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class PlaylistsTest {
    /**
     * The single server behind every test; its url() is the base that each saved playlist points
     * at.
     */
    private static ProviderServer provider;

    /**
     * Started once before any test and stopped after all of them.
     */
    @BeforeClass
    public static void up() throws IOException { provider = ProviderServer.start(0); }

    @AfterClass
    public static void down() { provider.stop(); }

    /** Clicks the first clickable view that shows the text or holds a text that does. */
    static void click(View root, String text) {
        // The search starts from root but never returns root itself, since the upward climb stops
        // there.
        View view = find(root, root, text);
        // On a miss, the error lists every text under root so the failure shows what was on screen
        // instead.
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + AppStart.texts(root));
        view.performClick();
        // Settling after the click lets work posted by the click run before the test looks again.
        AppStart.settle(50);
    }

    private static View find(View root, View view, String text) {
        // A view that is not visible is skipped together with everything under it, so a label in a
        // hidden panel cannot be clicked.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // From a matching TextView, this climbs toward root and returns the first clickable
            // view, the TextView itself included. A match with no clickable holder returns null
            // from below, and the search moves on to its siblings.
            for (View up = view; up != root; up = (View) up.getParent()) if (up.isClickable()) return up;
        }
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(root, ((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Types into the form's fields in order; null leaves one as it is. */
    private static void fill(View view, String... values) {
        // EditTexts are gathered depth-first in child order, so values map to the fields as the
        // form lays them out; there must not be more values than fields.
        List<EditText> inputs = new java.util.ArrayList<>();
        edits(view, inputs);
        for (int i = 0; i < values.length; i++) if (values[i] != null) inputs.get(i).setText(values[i]);
    }

    private static void edits(View view, List<EditText> into) {
        if (view instanceof EditText) into.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private static boolean shows(View view, String text) {
        return AppStart.texts(view).contains(text);
    }

    /** Types into the latest dialog's field, if it has one, and presses its OK or Remove. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Typing assumes the dialog's custom view is itself the EditText; null skips typing, as
        // for a Remove confirmation.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(50);
    }

    private static List<JSONObject> saved(StandaloneActivity app) {
        // Channels cached for the active playlist, or null when none are saved.
        return app.store.cachedChannels(app.store.activeId());
    }

    private static boolean savedMain(StandaloneActivity app) {
        // Setup must have closed and the active playlist must have cached channels; tests poll on
        // this to know that an add has finished.
        return !app.setupShowing() && saved(app) != null;
    }

    private static String m3u() {
        return provider.url() + "/playlist.m3u";
    }

    private static JSONObject keep(String type, String name, String... fields) throws Exception {
        // Each kept playlist gets a new id, and the extra fields are read as name-value pairs; an
        // odd trailing name is ignored.
        JSONObject p = new JSONObject().put("id", PlaylistStore.newId()).put("type", type).put("name", name);
        for (int i = 0; i + 1 < fields.length; i += 2) p.put(fields[i], fields[i + 1]);
        new PlaylistStore(RuntimeEnvironment.getApplication()).save(p);
        return p;
    }

    /** The settings area links the panes as sections; this page stands where it would. */
    private static View settings(StandaloneActivity app, SettingsPage.Builder pane) {
        // The pane becomes the page's only section, and showing index 0 opens it.
        SettingsPage page = new SettingsPage(app, () -> { });
        page.section("Playlists", pane);
        app.root.addView(page);
        page.show(0);
        return page;
    }

    @Test
    public void skipLeadsToTheEmptyStateAndAddBackToTheSources() {
        StandaloneActivity app = AppStart.launch().get();
        // Skipping setup shows the empty state and records FirstRun.SKIPPED; its add button brings
        // back the source choices, Stalker among them.
        click(app.root, app.getString(R.string.setup_skip));
        assertTrue(shows(app.root, app.getString(R.string.setup_empty_title)));
        assertTrue(app.prefs.getBoolean(FirstRun.SKIPPED, false));
        click(app.root, app.getString(R.string.setup_add_playlist));
        assertTrue(shows(app.root, app.getString(R.string.setup_title)));
        assertTrue(shows(app.root, app.getString(R.string.setup_stalker)));
    }

    @Test
    public void anXtreamLoginShowsTheRefusalThenSavesItsChannels() {
        StandaloneActivity app = AppStart.launch().get();
        click(app.root, app.getString(R.string.setup_xtream));
        // The fields are server, username and password. The wrong password must show the
        // provider's refusal and store no playlist.
        fill(app.root, provider.url(), "demo", "wrong");
        click(app.root, app.getString(R.string.setup_add_playlist));
        assertTrue(AppStart.settleUntil(5000, () -> shows(app.root, Xtream.REFUSED)));
        assertTrue(app.store.playlists().isEmpty());
        // Null leaves server and username as typed; the fourth field is the playlist's name.
        fill(app.root, null, null, "secret", "My provider");
        click(app.root, app.getString(R.string.setup_add_playlist));
        assertTrue(AppStart.settleUntil(5000, () -> savedMain(app)));
        // The served list gives four channels, and the saved playlist keeps the name, the server
        // and ts as its live format.
        assertEquals(4, saved(app).size());
        JSONObject p = app.store.active();
        assertEquals("My provider", p.optString("name"));
        assertEquals(provider.url(), p.optString("server"));
        assertEquals("ts", p.optString(LiveFormat.KEY));
    }

    @Test
    public void anM3uLinkSavesItsChannelsAndItsGuide() {
        StandaloneActivity app = AppStart.launch().get();
        click(app.root, app.getString(R.string.setup_m3u));
        fill(app.root, m3u());
        click(app.root, app.getString(R.string.setup_add_playlist));
        assertTrue(AppStart.settleUntil(5000, () -> savedMain(app)));
        assertEquals(4, saved(app).size());
        assertEquals("Pelnono News", saved(app).get(0).optString("name"));
        // The guide address saved with the playlist is the provider's guide.xml.
        assertEquals(provider.url() + "/guide.xml", app.store.active().optString("epg_url"));
    }

    @Test
    public void aPickedFileIsReadLikeALink() throws Exception {
        StandaloneActivity app = AppStart.launch().get();
        File file = new File(app.getCacheDir(), "list.m3u");
        // The same list is downloaded into the cache directory and handed back as the picker's
        // result, so a file source is checked against the same four channels.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(m3u()).build()).execute()) {
            Files.write(file.toPath(), r.body().bytes());
        }
        click(app.root, app.getString(R.string.setup_file));
        ShadowActivity.IntentForResult asked = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        // The document picker is answered by hand with a file Uri, since Robolectric only records
        // the started intent.
        shadowOf(app).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // For a file source the form's first field is the name.
        fill(app.root, "On this TV");
        click(app.root, app.getString(R.string.setup_add_playlist));
        assertTrue(AppStart.settleUntil(5000, () -> savedMain(app)));
        assertEquals(4, saved(app).size());
        assertEquals("file", app.store.active().optString("type"));
        assertEquals("On this TV", app.store.active().optString("name"));
    }

    @Test
    public void aStalkerPortalWithoutAMacUsesTheTvsOwn() {
        // The MAC kept in preferences is lowercase; the portal is added with its MAC field left
        // alone, and the saved playlist carries that MAC in uppercase.
        RuntimeEnvironment.getApplication().getSharedPreferences("standalone", 0).edit()
                .putString("stalker_mac", "00:1a:79:00:00:01").commit();
        StandaloneActivity app = AppStart.launch().get();
        click(app.root, app.getString(R.string.setup_stalker));
        fill(app.root, provider.url() + "/stalker_portal/c/");
        click(app.root, app.getString(R.string.setup_add_playlist));
        assertTrue(AppStart.settleUntil(5000, () -> savedMain(app)));
        assertEquals(4, saved(app).size());
        // The portal is saved without its /c/ suffix.
        assertEquals(provider.url() + "/stalker_portal", app.store.active().optString("portal"));
        assertEquals("00:1A:79:00:00:01", app.store.active().optString("mac"));
    }

    @Test
    public void anXtreamPlaylistShowsItsAccount() throws Exception {
        // Both accounts are on the same server; opening each must show its own status and
        // connection limit.
        keep("xtream", "Provider", "server", provider.url(), "username", "demo", "password", "secret");
        keep("xtream", "Lapsed", "server", provider.url(), "username", "lapsed", "password", "secret");
        StandaloneActivity app = AppStart.launch().get();
        View page = settings(app, app::playlistsPane);
        click(page, "Provider");
        assertTrue(AppStart.settleUntil(5000, () -> shows(page, "0 of 2 in use")));
        assertTrue(shows(page, "Active"));
        // back() must return true here, leaving the detail for the list so the second playlist can
        // be opened.
        assertTrue(((SettingsPage) page).back());
        click(page, "Lapsed");
        assertTrue(AppStart.settleUntil(5000, () -> shows(page, "Expired (trial)") && shows(page, "0 of 1 in use")));
    }

    @Test
    public void playlistsSwitchRefreshRenameEditAndGo() throws Exception {
        JSONObject first = keep("m3u", "First", "url", m3u());
        JSONObject second = keep("m3u", "Second", "url", m3u());
        StandaloneActivity app = AppStart.launch().get();
        View page = settings(app, app::playlistsPane);
        String id = second.getString("id");
        // Opening Second and taking both actions makes it active and the default for live TV,
        // checked straight in the store.
        click(page, "Second");
        click(page, "Use this playlist");
        click(page, "Always for live TV");
        assertEquals(id, app.store.activeId());
        assertEquals(id, app.store.defaultLive());
        click(page, "Refresh channels");
        // Refresh fills the cache for this playlist id, so the test polls until that cache exists.
        assertTrue(AppStart.settleUntil(5000, () -> app.store.cachedChannels(id) != null));
        click(page, "Rename");
        answer("Renamed");
        assertEquals("Renamed", app.store.playlist(id).optString("name"));
        // The list now shows the new name, so the playlist is opened by it.
        click(page, "Renamed");
        click(page, "Edit");
        // Edit reopens the setup form with URL then name; saving closes setup and stores the new
        // URL.
        fill(app.root, m3u() + "?v=2", "Edited");
        click(app.root, "Save");
        assertTrue(AppStart.settleUntil(5000, () -> !app.setupShowing()));
        assertEquals(m3u() + "?v=2", app.store.playlist(id).optString("url"));
        // A new page is built to read the list again, where the playlist now shows as Edited.
        View again = settings(app, app::playlistsPane);
        click(again, "Edited");
        click(again, "Remove");
        // The Remove confirmation has no text field. Afterwards First is active and default live
        // is cleared, matching the store rule.
        answer(null);
        assertNull(app.store.playlist(id));
        assertNull(app.store.cachedChannels(id));
        assertEquals(first.getString("id"), app.store.activeId());
        assertEquals("", app.store.defaultLive());
    }

    @Test
    public void profilesAreAddedSwitchedAndAskedForAtStart() throws Exception {
        keep("m3u", "List", "url", m3u());
        StandaloneActivity app = AppStart.launch().get();
        app.open(StandaloneActivity.NAV_PROFILE);
        click(app.content, "Add profile");
        // The 33-letter name is kept as its first twenty characters, which is the label clicked
        // next.
        answer("A name longer than twenty letters");
        // Index 0 holds the main profile, so the new profile is at 1.
        String kids = app.store.profiles().get(1).getString("id");
        click(app.content, "A name longer than t");
        click(app.content, "Switch to this profile");
        assertEquals(kids, app.store.profileId());
        assertTrue(shows(app.nav, "A name longer than t"));
        app.open(StandaloneActivity.NAV_PROFILE);
        // This choice is saved as ask_profile in the app's preferences.
        click(app.content, "Ask who's watching at start");
        assertTrue(app.prefs.getBoolean("ask_profile", false));

        // A second launch with ask_profile set keeps its gate closed until someone picks from the
        // dialog; item 0, the main profile, opens it.
        StandaloneActivity next = AppStart.launch().get();
        assertFalse(next.gate.isOpen());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.settle(100);
        assertTrue(next.gate.isOpen());
        assertEquals("", next.store.profileId());
        assertTrue(shows(next.nav, "Main"));
        next.open(StandaloneActivity.NAV_PROFILE);
        click(next.content, "A name longer than t");
        click(next.content, "Remove");
        answer(null);
        // Removing the added profile leaves only the main one.
        assertEquals(1, next.store.profiles().size());
    }
}
