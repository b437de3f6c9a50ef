/*
 * Checks SyncMerge.merge(local, remote, base, now) on small backup documents built by doc() and
 * the value helpers. The tests look at merged values, the conflict count, the change flags and the
 * stamps. They then check SyncCrypto: seal with a created header and data key, and open by
 * passphrase or recovery key, before and after a passphrase change.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** SyncMerge's three-way merge and SyncCrypto's keys. */
public class SyncRulesTest {

    /** A backup document of settings, each a {"type": value} pair, stamped in its sync section. */
    private static JSONObject doc(long created, Object... settings) throws Exception {
        // Arguments come in triples of name, value and stamp. Values go under "settings" by name,
        // and stamps go under sync.t as "s/" plus the name. A count that isn't a multiple of three
        // runs off the end of the array.
        JSONObject values = new JSONObject(), times = new JSONObject();
        for (int i = 0; i < settings.length; i += 3) {
            values.put((String) settings[i], settings[i + 1]);
            times.put("s/" + settings[i], settings[i + 2]);
        }
        // Every top-level section is filled, so documents differ only in settings and stamps.
        return new JSONObject().put("format", "forge-tv-backup").put("version", 1).put("created", created)
                .put("settings", values).put("viewing", new JSONObject()).put("files", new JSONObject())
                .put("sync", new JSONObject().put("t", times));
    }

    private static JSONObject flag(boolean on) throws Exception {
        // Value wrappers: "b" holds a boolean, "s" a string and "set" an array of members.
        return new JSONObject().put("b", on);
    }

    private static JSONObject text(String value) throws Exception {
        return new JSONObject().put("s", value);
    }

    private static JSONObject set(String... members) throws Exception {
        return new JSONObject().put("set", new JSONArray(members));
    }

    @Test
    public void aChangeOnOneSideWinsOverTheBaseAndADeletionHolds() throws Exception {
        // Traced: guide_grid changed only locally (false to true), so true wins. autoplay changed
        // only remotely (true to false, stamp 30), so false wins. tidy_names is missing remotely,
        // so the deletion holds.
        JSONObject base = doc(10, "guide_grid", flag(false), 10L, "autoplay", flag(true), 10L, "tidy_names", flag(false), 10L);
        JSONObject local = doc(20, "guide_grid", flag(true), 0L, "autoplay", flag(true), 0L, "tidy_names", flag(false), 0L);
        JSONObject remote = doc(30, "guide_grid", flag(false), 10L, "autoplay", flag(false), 30L);
        SyncMerge.Result merged = SyncMerge.merge(local, remote, base, 40);
        JSONObject settings = merged.doc.getJSONObject("settings");
        assertEquals(true, settings.getJSONObject("guide_grid").get("b"));
        assertEquals(false, settings.getJSONObject("autoplay").get("b"));
        assertFalse(settings.has("tidy_names"));
        // No setting changed on both sides, so there are no conflicts. Each flag is set because
        // each side lacks something the merge keeps.
        assertEquals(0, merged.conflicts);
        assertTrue(merged.changesLocal);
        assertTrue(merged.changesRemote);
        // The local change is stamped with the merge's time, the remote's keeps its own.
        assertEquals(40, merged.doc.getJSONObject("sync").getJSONObject("t").getLong("s/guide_grid"));
        assertEquals(30, merged.doc.getJSONObject("sync").getJSONObject("t").getLong("s/autoplay"));
        // Merging the result again changes nothing on either side.
        SyncMerge.Result again = SyncMerge.merge(merged.doc, merged.doc, merged.doc, 50);
        assertFalse(again.changesLocal || again.changesRemote);
    }

    @Test
    public void bothSidesChangedSetsByMemberPlaylistsByIdAndTheRestByTheNewerStamp() throws Exception {
        String p1 = "{\"id\":\"p1\",\"type\":\"m3u\",\"url\":\"http://a/1\"}";
        // All three settings change on both sides, which gives three conflicts. Each kind of value
        // is resolved by its own rule.
        JSONObject base = doc(10, "favourites", set("c1", "c2"), 10L, "playlists", text("[" + p1 + "]"), 10L,
                "live_category", text("News"), 10L);
        JSONObject local = doc(20, "favourites", set("c1", "c2", "c3"), 0L,
                "playlists", text("[" + p1 + ",{\"id\":\"p2\",\"type\":\"m3u\",\"url\":\"http://a/2\"}]"), 0L,
                "live_category", text("Sport"), 0L);
        JSONObject remote = doc(30, "favourites", set("c2"), 30L,
                "playlists", text("[{\"id\":\"p1\",\"type\":\"m3u\",\"url\":\"http://a/one\"}]"), 30L,
                "live_category", text("Kids"), 99L);
        SyncMerge.Result merged = SyncMerge.merge(local, remote, base, 40);
        JSONObject settings = merged.doc.getJSONObject("settings");
        assertEquals(3, merged.conflicts);
        // c3 came in here, c1 went there.
        assertEquals("[\"c2\",\"c3\"]", settings.getJSONObject("favourites").getJSONArray("set").toString());
        JSONArray playlists = new JSONArray(settings.getJSONObject("playlists").getString("s"));
        // Playlists merge by id: remote's new URL for p1 is kept, and local's added p2 follows it.
        assertEquals("http://a/one", playlists.getJSONObject(0).getString("url"));
        assertEquals("p2", playlists.getJSONObject(1).getString("id"));
        // Other values go to the newer stamp; a local change carries the merge's own time.
        assertEquals("Kids", settings.getJSONObject("live_category").getString("s"));
        assertEquals("Sport", SyncMerge.merge(local, remote, base, 100).doc.getJSONObject("settings")
                .getJSONObject("live_category").getString("s"));
    }

    @Test
    public void onlyTheRightPassphraseOrTheRecoveryKeyOpensTheFile() throws Exception {
        SyncCrypto.Created created = SyncCrypto.create("first passphrase", 1000);
        byte[] file = SyncCrypto.seal(created.header, created.dataKey, "{\"a\":1}");
        try {
            // Differing only in the case of the last letter is enough to be refused, so
            // passphrases are case-sensitive.
            SyncCrypto.openWithPassphrase(file, "first passphrasE");
            fail();
        } catch (SyncCrypto.BadKey refused) {
            assertEquals("The passphrase is wrong, or the sync file was changed.", refused.getMessage());
        }
        assertEquals("{\"a\":1}", SyncCrypto.openWithPassphrase(file, "first passphrase").plain);

        // A new passphrase: the old one is refused, the recovery key still opens the file.
        byte[] changed = SyncCrypto.seal(SyncCrypto.changePassphrase(created.header, created.dataKey, "second passphrase", 1000),
                created.dataKey, "{\"a\":2}");
        try {
            SyncCrypto.openWithPassphrase(changed, "first passphrase");
            fail();
        } catch (SyncCrypto.BadKey refused) {
            // Expected.
        }
        assertEquals("{\"a\":2}", SyncCrypto.openWithPassphrase(changed, "second passphrase").plain);
        // The recovery key is accepted in lower case.
        assertEquals("{\"a\":2}", SyncCrypto.openWithRecoveryKey(changed, created.recoveryKey.toLowerCase()).plain);
        try {
            // Two groups where the real key has eight.
            SyncCrypto.openWithRecoveryKey(changed, "AAAAA-AAAAA");
            fail();
        } catch (SyncCrypto.BadKey refused) {
            // A key of the wrong shape is a wrong key.
        }
    }
}
