/*
 * Drives the phone companion end to end: each test launches the activity under Robolectric, pairs
 * a CompanionKit.Phone over loopback, reads /api endpoints with GET and changes them with POST,
 * then checks both the JSON answer and what the TV's store, prefs or screens now hold. Pairing
 * from Settings and from first-run setup, settings, categories, favourites, groups, playlists and
 * restore are each covered. AppStart.settle and settleUntil let the main looper run posted work
 * before the TV side is checked. Tests that load a real playlist start a ProviderServer on a free
 * port and stop it in a finally block.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ProviderServer;

/** The phone companion, driven over loopback as the phone's page drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class CompanionTest {

    /**
     * Collects each item's "name" in order; optString gives an empty string to an item that has no
     * name.
     */
    private static List<String> names(JSONArray items) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.optJSONObject(i).optString("name"));
        return out;
    }

    /**
     * Builds a JSON object from alternating keys and values, e.g. body("key", "reminder_lead",
     * "value", 3) gives {"key":"reminder_lead","value":3}; keys must be Strings for the cast, and
     * an odd count throws on the last index.
     */
    private static JSONObject body(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    @Test
    public void pairsFromSettingsKeepsThePhoneAndUnpairs() throws Exception {
        // With a saved playlist the app opens on its main screen, so Settings can be reached.
        CompanionKit.seed();
        ActivityController<StandaloneActivity> first = AppStart.launch();
        StandaloneActivity app = first.get();
        SettingsPage page = SettingsKit.settings(app, "Phone companion");
        SettingsKit.click(page, "Pair a phone");
        assertEquals("Pair a phone", page.currentPage());
        CompanionKit.Phone phone = new CompanionKit.Phone(app);
        // The phone's cookie is still empty, so the API answers 401.
        phone.get("/settings");
        assertEquals(401, phone.status);
        // A code the TV never issued is refused.
        assertFalse(phone.pair("abcdefgh"));
        // The code the pairing page shows; the Phone sends an iPhone User-Agent, and the toast and
        // list below name the device iPhone.
        assertTrue(phone.pair(app.companionCode));
        // Lets the main looper run the TV's response to the pairing before the toast and page are
        // read.
        AppStart.settle(100);
        assertEquals("iPhone is paired with this TV.", ShadowToast.getTextOfLatestToast());
        // The TV goes back to its list, which now holds the phone, and the code it showed is closed.
        assertEquals("", page.currentPage());
        // A second phone trying the same code is refused.
        assertFalse(new CompanionKit.Phone(app).pair(app.companionCode));
        assertTrue(AppStart.texts(page).contains("iPhone"));
        // The cookie set during pairing now opens the phone's page.
        assertTrue(phone.page().contains("Add playlist"));

        // The list outlives the app: a new start still knows the phone's cookie.
        first.pause().stop().destroy();
        StandaloneActivity again = AppStart.launch().get();
        CompanionKit.Phone same = new CompanionKit.Phone(again);
        // Only the cookie is carried over, which is all the TV checks.
        same.cookie = phone.cookie;
        assertTrue(same.get("/settings").getBoolean("ok"));
        // Unpairing from the phone removes that phone itself, so its cookie gets 401 afterwards.
        same.ok("/unpair", "{}");
        same.get("/settings");
        assertEquals(401, same.status);

        // Unpaired from the TV: one phone, then every phone.
        CompanionKit.Phone one = CompanionKit.paired(again), two = CompanionKit.paired(again);
        page = SettingsKit.settings(again, "Phone companion");
        assertEquals(2, Collections.frequency(AppStart.texts(page), "iPhone"));
        // Clicking one phone's entry unpairs just that one.
        SettingsKit.click(page, "iPhone");
        assertEquals(1, again.companion.devices().size());
        // Unpairing every phone makes both remaining cookies fail with 401.
        SettingsKit.click(page, "Unpair every phone");
        one.get("/settings");
        two.get("/settings");
        assertEquals(Arrays.asList(401, 401), Arrays.asList(one.status, two.status));
    }

    @Test
    public void settingsChangedFromThePhoneApplyOnTheTv() throws Exception {
        StandaloneActivity app = AppStart.launch().get();
        CompanionKit.Phone phone = CompanionKit.paired(app);
        JSONArray settings = phone.get("/settings").getJSONArray("settings");
        Map<String, Object> values = new HashMap<>();
        // Flattens the offered settings into key and value; values keep their JSON types, so
        // reminder_lead compares as the Integer 1.
        for (int i = 0; i < settings.length(); i++) values.put(settings.getJSONObject(i).getString("key"), settings.getJSONObject(i).get("value"));
        assertEquals(true, values.get(ChannelNumbers.PREF));
        assertEquals(1, values.get("reminder_lead"));

        // A boolean and an int are changed; settle lets the TV apply them before ChannelNumbers
        // and the prefs are read.
        phone.ok("/settings", body("key", ChannelNumbers.PREF, "value", false));
        phone.ok("/settings", body("key", "reminder_lead", "value", 3));
        AppStart.settle(50);
        assertFalse(ChannelNumbers.shown());
        assertEquals(3, app.prefs.getInt("reminder_lead", 1));
        // Out of its range, of the wrong type, or not offered: refused, as a restore would refuse it.
        assertFalse(phone.post("/settings", body("key", "reminder_lead", "value", 9)).getBoolean("ok"));
        assertFalse(phone.post("/settings", body("key", "guide_grid", "value", "yes")).getBoolean("ok"));
        assertFalse(phone.post("/settings", body("key", "sync_url", "value", "http://x/")).getBoolean("ok"));
        // The refused posts left the earlier value of 3 in place.
        assertEquals(3, app.prefs.getInt("reminder_lead", 1));
    }

    @Test
    public void categoriesAndFavouritesFromThePhone() throws Exception {
        // The seed holds News (c1, c2) and Sport (c3), so categories come back as News then Sport,
        // and News lists two channels.
        PlaylistStore store = CompanionKit.seed();
        StandaloneActivity app = AppStart.launch().get();
        int[] told = {0};
        // Counts every channelsChanged call made on the TV.
        app.channelsChanged.add(() -> told[0]++);
        CompanionKit.Phone phone = CompanionKit.paired(app);
        assertEquals(Arrays.asList("News", "Sport"), names(phone.get("/categories").getJSONArray("categories")));
        assertEquals(Arrays.asList("News One", "News Two"), names(phone.get("/channels?category=News").getJSONArray("channels")));

        phone.ok("/categories", body("name", "Sport", "hidden", true));
        assertEquals("[\"Sport\"]", store.custom("p1").getJSONArray("hidden_categories").toString());
        // Index 1 is Sport, still listed but now marked hidden.
        assertTrue(phone.get("/categories").getJSONArray("categories").getJSONObject(1).getBoolean("hidden"));

        phone.ok("/favourites", body("id", "c1", "action", "add"));
        phone.ok("/favourites", body("id", "c3", "action", "add"));
        // "up" moves c3 ahead of c1, giving c3, c1.
        phone.ok("/favourites", body("id", "c3", "action", "up"));
        assertEquals(Arrays.asList("c3", "c1"), store.favourites());
        phone.ok("/favourites", body("id", "c1", "action", "remove"));
        // Only the page's POST changes anything; a plain link can't.
        assertFalse(phone.get("/favourites?id=c2&action=add").getBoolean("ok"));
        // c9 is not in the playlist, so it cannot be added.
        assertFalse(phone.post("/favourites", body("id", "c9", "action", "add")).getBoolean("ok"));
        // With c1 removed, c3 (Sport One) is the only favourite left.
        assertEquals(Arrays.asList("Sport One"), names(phone.get("/categories").getJSONArray("favourites")));
        AppStart.settle(50);
        // Five matches the five POSTs that succeeded: hiding Sport plus add, add, up and remove;
        // the refused GET and c9 post changed nothing.
        assertEquals(5, told[0]);
    }

    @Test
    public void myGroupsFromThePhone() throws Exception {
        PlaylistStore store = CompanionKit.seed();
        StandaloneActivity app = AppStart.launch().get();
        CompanionKit.Phone phone = CompanionKit.paired(app);
        // Trace: Kids and Evening are created, Evening gets c1 and c3, is renamed Night, moves one
        // place up, and loses c1; a second Kids and the unknown c9 are refused; deleting Kids
        // leaves Night holding only c3.
        phone.ok("/groups", body("action", "create", "name", "Kids"));
        phone.ok("/groups", body("action", "create", "name", "Evening"));
        phone.ok("/groups", body("action", "add", "name", "Evening", "channel", "c1"));
        phone.ok("/groups", body("action", "add", "name", "Evening", "channel", "c3"));
        phone.ok("/groups", body("action", "rename", "name", "Evening", "to", "Night"));
        phone.ok("/groups", body("action", "move", "name", "Night", "delta", -1));
        phone.ok("/groups", body("action", "remove", "name", "Night", "channel", "c1"));
        assertFalse(phone.post("/groups", body("action", "create", "name", "Kids")).getBoolean("ok"));
        assertFalse(phone.post("/groups", body("action", "add", "name", "Night", "channel", "c9")).getBoolean("ok"));
        phone.ok("/groups", body("action", "delete", "name", "Kids"));

        JSONArray groups = phone.get("/groups").getJSONArray("groups");
        assertEquals(Arrays.asList("Night"), names(groups));
        assertEquals(Arrays.asList("Sport One"), names(groups.getJSONObject(0).getJSONArray("channels")));
        assertEquals(Arrays.asList("Night"), store.myGroups().names());
        // c3 sits at position 0 in Night once c1 is gone.
        assertEquals(0, store.myGroups().order("Night", "c3"));
    }

    @Test
    public void playlistsFromThePhone() throws Exception {
        ProviderServer provider = ProviderServer.start(0);
        try {
            PlaylistStore store = CompanionKit.seed();
            StandaloneActivity app = AppStart.launch().get();
            CompanionKit.Phone phone = CompanionKit.paired(app);
            // An Xtream add with an empty server comes back with the error text and retry set to
            // true.
            JSONObject refused = phone.post("/playlists", body("action", "add", "type", "xtream", "server", "",
                    "username", "demo", "password", "secret"));
            assertEquals("Enter the server address from your provider.", refused.getString("error"));
            assertTrue(refused.getBoolean("retry"));

            phone.ok("/playlists", body("action", "add", "type", "m3u", "url", provider.url() + "/playlist.m3u", "name", "Stand-in"));
            JSONArray listed = phone.get("/playlists").getJSONArray("playlists");
            assertEquals(Arrays.asList("Home", "Stand-in"), names(listed));
            // The seeded Home stays active after the add; the new playlist's id is read from the
            // list because the TV assigns it.
            assertTrue(listed.getJSONObject(0).getBoolean("active"));
            String added = listed.getJSONObject(1).getString("id");
            // Switching makes it active and loads its channels, four from the provider's list.
            phone.ok("/playlists", body("action", "switch", "id", added));
            assertEquals(added, store.activeId());
            assertEquals(4, app.channels().size());
            // Removing p1 leaves only the added playlist.
            phone.ok("/playlists", body("action", "remove", "id", "p1"));
            assertEquals(Arrays.asList("Stand-in"), names(phone.get("/playlists").getJSONArray("playlists")));
        } finally {
            provider.stop();
        }
    }

    @Test
    public void restoresABackupFromThePhone() throws Exception {
        // The controller is kept because a restore replaces the activity, and controller.get()
        // then returns the new one.
        ActivityController<StandaloneActivity> controller = AppStart.launch();
        StandaloneActivity app = controller.get();
        CompanionKit.Phone phone = CompanionKit.paired(app);
        // A backup whose version is 2 is refused as coming from a newer app.
        assertEquals("This backup was made by a newer version of Forge TV. Update the app and try again.",
                phone.post("/restore", "{\"format\":\"forge-tv-backup\",\"version\":2,\"settings\":{}}").getString("error"));

        // Two playlists and one setting, plus a progress.json file to restore under the app's
        // files.
        Map<String, Object> settings = new HashMap<>();
        settings.put("playlists", "[{\"id\":\"p9\",\"type\":\"m3u\",\"name\":\"Restored\",\"url\":\"http://127.0.0.1:9/x.m3u\"},"
                + "{\"id\":\"f1\",\"type\":\"file\",\"name\":\"Elsewhere\",\"path\":\"file:///nowhere/list.m3u\"}]");
        settings.put("guide_grid", true);
        String backup = Backup.create(settings, new HashMap<>(),
                Collections.singletonMap("progress.json", "{\"m1\":{\"position\":60000}}"), "1", 0);
        // With a PIN set, the restore waits for it.
        app.store.setPin("1234");
        // The file playlist's file isn't on this TV, so it stays out.
        assertEquals(1, phone.ok("/restore", backup).getInt("playlists"));
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("standalone", 0);
        // As the TV's own restore does, the TV asks for its PIN before the backup replaces anything.
        assertTrue(AppStart.settleUntil(2000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Until the PIN is entered nothing is replaced, so guide_grid is still false.
        assertFalse(saved.getBoolean("guide_grid", false));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("1234");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.settleUntil(2000, () -> controller.get() != app));
        assertTrue(saved.getBoolean("guide_grid", false));
        assertEquals(Arrays.asList("Restored"), names(new JSONArray(saved.getString("playlists", ""))));
        assertNotSame(app, controller.get());
        // The backup's progress.json lands in the vod folder of the app's files.
        assertTrue(new java.io.File(app.getFilesDir(), "vod/progress.json").isFile());
    }

    @Test
    public void setsUpAPlaylistFromThePhone() throws Exception {
        ProviderServer provider = ProviderServer.start(0);
        try {
            StandaloneActivity app = AppStart.launch().get();
            // With no saved playlist the app opens on its setup screen.
            assertTrue(app.setupShowing());
            // Choosing the phone route shows a pairing code, held in app.companionCode.
            SettingsKit.click(app.setup, app.getString(R.string.setup_phone));
            assertTrue(app.setup.inPhone());
            CompanionKit.Phone phone = new CompanionKit.Phone(app);
            assertTrue(phone.pair(app.companionCode));
            AppStart.settle(100);
            // With no network address the TV shows its no-network page, which has no status line.
            if (PhoneSetup.localAddress() != null) {
                assertTrue(AppStart.texts(app.setup).contains("iPhone is paired. Enter your playlist on the phone."));
            }
            // A wrong password makes the provider refuse, and that message reaches both the
            // phone's answer and the TV's status line.
            JSONObject refused = phone.post("/playlists", body("action", "add", "type", "xtream",
                    "server", provider.url(), "username", "demo", "password", "wrong"));
            assertEquals(Xtream.REFUSED, refused.getString("error"));
            AppStart.settle(50);
            if (PhoneSetup.localAddress() != null) assertTrue(AppStart.texts(app.setup).contains(Xtream.REFUSED));

            // The right credentials finish setup: the screen closes and the playlist becomes
            // active under the given name with four channels.
            phone.ok("/playlists", body("action", "add", "type", "xtream", "server", provider.url(),
                    "username", "demo", "password", "secret", "name", "From the phone"));
            assertTrue(AppStart.settleUntil(2000, () -> !app.setupShowing()));
            assertEquals("From the phone", app.store.active().getString("name"));
            assertEquals(4, app.channels().size());
        } finally {
            provider.stop();
        }
    }
}
