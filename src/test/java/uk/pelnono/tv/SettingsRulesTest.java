/*
 * Plain JUnit tests, with no Android runner, of the pure rules beneath Settings. They cover
 * reading and refusing backup JSON, the backup size limit, release version codes and the choice of
 * release, release-note cleanup, which remote keys may be remapped, and theme colour lookups and
 * contrast. Backups are built by hand with backup and text, so each refusal message can be matched
 * exactly, since read throws IllegalArgumentException carrying the text the user sees. Release
 * feeds are built with release, newest first.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** The rules the settings rest on: backup refusals, release choice and notes, remote buttons, colours. */
public class SettingsRulesTest {

    /** A backup whose settings section holds these typed values. */
    private static String backup(Object... keysAndValues) throws Exception {
        JSONObject settings = new JSONObject();
        // Entries are taken two at a time, so the count must be even, since an odd one reads past
        // the end. Values go in as given, which lets a test store raw or badly typed entries.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject().put("format", Backup.FORMAT).put("version", Backup.VERSION)
                .put("settings", settings).toString();
    }

    private static JSONObject text(Object value) throws Exception {
        // A stored setting is an object with one tag: b for Boolean, i for Integer and s for
        // anything else, so text("yes") is a string under s.
        return new JSONObject().put(value instanceof Boolean ? "b" : value instanceof Integer ? "i" : "s", value);
    }

    private static String playlists(JSONObject... entries) throws Exception {
        return new JSONArray(Arrays.asList(entries)).toString();
    }

    /**
     * fail sits inside the try but throws AssertionError, which the IllegalArgumentException catch
     * doesn't take, so a read that succeeds still fails the test.
     */
    private static void refused(String raw, String message) {
        try {
            Backup.read(raw);
            fail("read " + raw);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void backupRefusesOtherFilesVersionsAndWrongTypes() throws Exception {
        // Text that isn't JSON and JSON with another format name get the same not-a-backup
        // message.
        refused("not json", "This file isn't a Forge TV backup.");
        refused(new JSONObject().put("format", "other").put("version", 1).toString(), "This file isn't a Forge TV backup.");
        // Version 2 is above what this app reads; 1.5 isn't a whole number and gets its own
        // message.
        refused(new JSONObject().put("format", Backup.FORMAT).put("version", 2).put("settings", new JSONObject()).toString(),
                "This backup was made by a newer version of Forge TV. Update the app and try again.");
        refused("{\"format\": \"" + Backup.FORMAT + "\", \"version\": 1.5}",
                "This backup's version can't be restored by this app.");
        // guide_grid expects a boolean, so a string is the wrong type; tidy_words expects a string
        // that holds a JSON list.
        refused(backup("guide_grid", text("yes")),
                "This backup is damaged: the setting guide_grid has the wrong type. Nothing was changed.");
        refused(backup("tidy_words", text("not a list")),
                "This backup is damaged: the setting tidy_words has the wrong type. Nothing was changed.");
        // Two tags in one setting object counts as malformed rather than as a type error.
        refused(backup("autoplay", new JSONObject().put("b", true).put("s", "x")),
                "This backup is damaged: the setting autoplay isn't stored properly. Nothing was changed.");
        // Excluded and unknown keys are dropped, never refused.
        Backup.Contents read = Backup.read(backup("tv_name", "junk", "unknown_key", text("x"), "autoplay", text(false)));
        // tv_name and unknown_key are dropped without a refusal, even though tv_name's value isn't
        // a tagged object; only autoplay survives, as false, and ignored counts 1.
        assertEquals(Collections.singletonMap("autoplay", (Object) false), read.settings);
        assertEquals(1, read.ignored);
    }

    @Test
    public void backupRefusesNumbersOutOfTheirRange() throws Exception {
        // -2000 is inside audio_sync_ms's range and is kept as an integer; 2001 is outside it.
        assertEquals(-2000, Backup.read(backup("audio_sync_ms", text(-2000))).settings.get("audio_sync_ms"));
        refused(backup("audio_sync_ms", text(2001)),
                "This backup is damaged: the setting audio_sync_ms is out of range. Nothing was changed.");
        // An index equal to its array's length is one past the last choice.
        refused(backup("theme", text(Theme.NAMES.length)),
                "This backup is damaged: the setting theme is out of range. Nothing was changed.");
        refused(backup("subtitle_colour", text(SubtitleStyle.COLOURS.length)),
                "This backup is damaged: the setting subtitle_colour is out of range. Nothing was changed.");
    }

    @Test
    public void backupRefusesDamagedPlaylistsAndKeepsOnlyTheirSettings() throws Exception {
        JSONObject m3u = new JSONObject().put("id", "a.b").put("type", "m3u").put("url", "http://x/list.m3u");
        // "a.b" and "a_b" count as the same ID, so the second copy clashes with the first.
        refused(backup("playlists", text(playlists(m3u, new JSONObject(m3u.toString()).put("id", "a_b")))),
                "This backup is damaged: two playlists have the same ID. Nothing was changed.");
        // ftp isn't a known playlist type.
        refused(backup("playlists", text(playlists(new JSONObject().put("id", "p").put("type", "ftp")))),
                "This backup is damaged: a playlist has an unknown type. Nothing was changed.");
        // An xtream playlist with an empty server is refused.
        refused(backup("playlists", text(playlists(new JSONObject().put("id", "x").put("type", "xtream")
                        .put("server", "").put("username", "u").put("password", "")))),
                "This backup is damaged: a playlist is missing its server. Nothing was changed.");
        JSONObject file = new JSONObject().put("id", "f").put("type", "file").put("path", "content://x/1");
        // custom_gone names no playlist in the backup and is dropped at read; custom_f and
        // vod_rows_a.b belong to playlists that are there.
        Backup.Contents read = Backup.read(backup("playlists", text(playlists(m3u, file)),
                "custom_f", text("{}"), "custom_gone", text("{}"), "vod_rows_a.b", text("{}")));
        assertFalse(read.settings.containsKey("custom_gone"));
        // without leaves out playlist f and lists it in omitted under a fallback label, since it
        // has no name. It also drops its custom setting, while keeping the other playlist and that
        // playlist's settings.
        Backup.Contents without = read.without(Collections.singleton("f"));
        assertEquals(Collections.singletonList("Playlist file"), without.omitted);
        assertFalse(without.settings.containsKey("custom_f"));
        assertTrue(without.settings.containsKey("vod_rows_a.b"));
        // The playlists setting is still a JSON string, now with one entry.
        assertEquals(1, new JSONArray((String) without.settings.get("playlists")).length());
    }

    @Test
    public void backupRefusesDamagedProfilesAndDropsSettingsOfProfilesItLacks() throws Exception {
        JSONObject kid = new JSONObject().put("id", "k.1").put("name", "Kid");
        // Profile IDs k.1 and k_1 clash in the same way.
        refused(backup("profiles", text(new JSONArray(Arrays.asList(kid, new JSONObject().put("id", "k_1")
                        .put("name", "Other"))).toString())),
                "This backup is damaged: two profiles have the same ID. Nothing was changed.");
        refused(backup("profiles", text(new JSONArray(Collections.singletonList(new JSONObject().put("id", "k"))).toString())),
                "This backup is damaged: a profile has no name. Nothing was changed.");
        // theme@k_1 is kept because it names the backed-up profile k.1; theme@gone has no profile
        // and is dropped.
        Backup.Contents read = Backup.read(backup("profiles", text(new JSONArray(Collections.singletonList(kid)).toString()),
                "theme@k_1", text(2), "theme@gone", text(2)));
        assertEquals(2, read.profiles());
        assertTrue(read.settings.containsKey("theme@k_1"));
        assertFalse(read.settings.containsKey("theme@gone"));
    }

    @Test
    public void aBackupOverTheSizeARestoreTakesIsNotMade() throws Exception {
        // One ASCII char past MAX_BYTES, at one byte each, is over the limit, and the message
        // rounds the size to 8.0 MB.
        char[] big = new char[Backup.MAX_BYTES + 1];
        Arrays.fill(big, 'x');
        try {
            Backup.checkSize(new String(big));
            fail();
        } catch (Backup.NotMade refused) {
            assertTrue(refused.getMessage(), refused.getMessage().startsWith("This backup would be 8.0 MB, more than the 8 MB"));
        }
        // Exactly MAX_BYTES passes.
        Backup.checkSize(new String(big, 0, Backup.MAX_BYTES));
        // Counted in UTF-8 bytes: half as many two-byte letters are enough.
        char[] wide = new char[Backup.MAX_BYTES / 2 + 1];
        // 'é' takes two bytes in UTF-8, so MAX_BYTES / 2 + 1 of them go over the limit.
        Arrays.fill(wide, 'é');
        try {
            Backup.checkSize(new String(wide));
            fail();
        } catch (Backup.NotMade expected) {
            // Refused.
        }
    }

    /**
     * One release with one asset of size 10, whose digest is "sha256:" followed by 64 hex
     * characters.
     */
    private static JSONObject release(String tag, boolean draft, String body, String asset) throws Exception {
        return new JSONObject().put("tag_name", tag).put("draft", draft).put("body", body)
                .put("assets", new JSONArray().put(new JSONObject().put("name", asset)
                        .put("browser_download_url", "https://example.invalid/" + asset).put("size", 10)
                        .put("digest", "sha256:" + "AB".repeat(32))));
    }

    @Test
    public void releasesAreOrderedByVersionWithBetasBelowTheirRelease() {
        // The code is major × 1000000 + minor × 10000 + patch × 100 + a final pair, which is 99
        // for a release and the beta number for a beta: v1.2.3 gives 1020399, and beta.4 gives
        // 1020304.
        assertEquals(1020399, UpdateFeed.codeOf("v1.2.3"));
        assertEquals(1020304, UpdateFeed.codeOf("1.2.3-beta.4"));
        // A beta therefore sorts below its own release and above the patch before it.
        assertTrue(UpdateFeed.codeOf("1.2.3-beta.98") < UpdateFeed.codeOf("1.2.3"));
        assertTrue(UpdateFeed.codeOf("1.2.3") < UpdateFeed.codeOf("1.2.4-beta.1"));
        assertTrue(UpdateFeed.codeOf("1.9.99") < UpdateFeed.codeOf("2.0.0"));
        // beta.99 would equal the release's code, so it gives -1, as do a two-part version, a
        // major too large and null.
        assertEquals(-1, UpdateFeed.codeOf("1.2.3-beta.99"));
        assertEquals(-1, UpdateFeed.codeOf("1.2"));
        assertEquals(-1, UpdateFeed.codeOf("99999.0.0"));
        assertEquals(-1, UpdateFeed.codeOf(null));
    }

    @Test
    public void theNewestFinalReleaseWithAnApkIsChosenWithTheNotesSinceTheInstalledOne() throws Exception {
        JSONArray feed = new JSONArray()
                .put(release("v2.0.0", true, "- draft", "forge-tv-standalone-2.0.0.apk"))
                .put(release("v1.5.0-beta.1", false, "- beta", "forge-tv-standalone-1.5.0-beta.1.apk"))
                .put(release("v1.4.0", false, "- no apk", "notes.txt"))
                .put(release("v1.3.0", false, "- three", "forge-tv-standalone-1.3.0.apk"))
                .put(release("v1.2.0", false, "- two", "forge-tv-standalone-1.2.0.apk"))
                .put(release("v1.1.0", false, "- one", "forge-tv-standalone-1.1.0.apk"));
        // The feed is newest first. The 2.0.0 draft, the 1.5.0 beta and 1.4.0, which has no .apk
        // asset, are passed over, so 1.3.0 is chosen.
        UpdateFeed.Release newest = UpdateFeed.newest(feed.toString(), UpdateFeed.codeOf("1.1.0"));
        assertEquals("1.3.0", newest.version);
        // The digest is lower-cased, with its prefix removed.
        assertEquals("ab".repeat(32), newest.sha256);
        // The notes of each release above the installed 1.1.0, up to the chosen one, each under a
        // Version heading, with dashes turned to bullets and a blank line between.
        assertEquals("Version 1.3.0\n• three\n\nVersion 1.2.0\n• two", newest.changes);
        // With the third argument true, betas count, so the 1.5.0 beta wins; the draft still
        // doesn't.
        assertEquals("1.5.0-beta.1", UpdateFeed.newest(feed.toString(), 0, true).version);
        // Anything but a JSON array gives null.
        assertNull(UpdateFeed.newest("{\"not\":\"a list\"}", 0));
        JSONObject plain = release("v1.6.0", false, "", "forge-tv-standalone-1.6.0.apk");
        plain.getJSONArray("assets").getJSONObject(0).put("browser_download_url", "http://example.invalid/a.apk");
        // A release whose apk link is plain http, and whose notes are empty, gives null.
        assertNull(UpdateFeed.newest(new JSONArray().put(plain).toString(), 0));
    }

    @Test
    public void releaseNotesArePlainTextForTheTv() {
        // Headings go, bold and link markup keep only their text, and "by @user in link" and (#n)
        // references go. &amp; is decoded, a trailing double space becomes a line break and HTML
        // comments go. The Install and New Contributors sections and the Full Changelog line are
        // dropped.
        String notes = ReleaseNotes.plain("## What's Changed\n"
                + "* **Faster** [guide](https://x.invalid/g) by @dev in https://github.com/o/r/pull/12\n"
                + "* Fixes (#3, #4)\n\nThanks &amp; enjoy  \nmore <!-- hidden -->\n\n### Install\nDownload the APK\n\n"
                + "## New Contributors\n* @a made it\n\n**Full Changelog**: https://x.invalid");
        assertEquals("• Faster guide\n• Fixes\n\nThanks & enjoy\nmore", notes);
        // Notes made only of an Install section become empty.
        assertEquals("", ReleaseNotes.plain("## Install\n- adb install"));
        // The second argument of cap is the total length, ellipsis included. With 9, "one\ntwo\n"
        // (8 characters) plus … fits, cut after a line break; with 5 and no break, four letters
        // plus … fit.
        assertEquals("one\ntwo\n…", ReleaseNotes.cap("one\ntwo\nthree", 9, 48));
        assertEquals("abcd…", ReleaseNotes.cap("abcdefgh", 5, 48));
    }

    @Test
    public void remoteButtonsKeepReservedKeysToThemselves() throws Exception {
        // Digits, centre, back, menu, channel up and guide are kept for the app's own use.
        for (int code : new int[] {KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_GUIDE}) {
            assertFalse(String.valueOf(code), RemoteButtons.assignable(code));
        }
        for (int code : new int[] {RemoteButtons.RED, RemoteButtons.BLUE, KeyEvent.KEYCODE_BOOKMARK,
                KeyEvent.KEYCODE_MEDIA_PLAY}) {
            assertTrue(String.valueOf(code), RemoteButtons.assignable(code));
        }
        // Keys are key codes as strings, and 183 maps to red; back (4) is reserved and the
        // non-numeric x is dropped, so the read keeps two entries.
        Map<Integer, String> read = RemoteButtons.read(new JSONObject().put("183", "guide").put("4", "guide")
                .put("184", "fly").put("x", "guide").put("185", RemoteButtons.USUAL).toString());
        assertEquals(2, read.size());
        assertEquals("guide", RemoteButtons.action(read, RemoteButtons.RED));
        // Yellow, stored as USUAL, has no action.
        assertNull(RemoteButtons.action(read, RemoteButtons.YELLOW));
        assertEquals("Yellow", RemoteButtons.keyName(RemoteButtons.YELLOW, "KEYCODE_PROG_YELLOW"));
        // keyName drops the KEYCODE_ and PROG_ parts, turns underscores into spaces and
        // lower-cases all but the first letter; a bare number becomes "Button 300".
        assertEquals("Media play", RemoteButtons.keyName(126, "KEYCODE_MEDIA_PLAY"));
        assertEquals("Button 300", RemoteButtons.keyName(300, "300"));
    }

    @Test
    public void themeColoursFallBackToThePresetAndStayReadable() {
        // Swatch 99 is out of range and falls back to swatch 0.
        assertEquals(Theme.colour(1, Theme.ACCENT, 0), Theme.colour(1, Theme.ACCENT, 99));
        assertEquals(Theme.rgb(120, 190, 255), Theme.colour(1, Theme.ACCENT, 0));
        // A theme index past the end still gives a background colour.
        assertEquals(Theme.rgb(7, 10, 18), Theme.colour(Theme.NAMES.length, Theme.BACKGROUND, 0));
        assertEquals(Theme.rgb(255, 255, 255), Theme.colour(0, Theme.TEXT, 2));
        // Contrast is the luminance ratio, so black against white gives the top value, 21.
        assertEquals(21.0, Theme.contrast(Theme.rgb(0, 0, 0), Theme.rgb(255, 255, 255)), 1e-9);
        // blend moves 70% of the way from white to black: 255 × 0.3 = 76.5, which rounds to 77.
        assertEquals(Theme.rgb(77, 77, 77), Theme.blend(Theme.rgb(255, 255, 255), Theme.rgb(0, 0, 0), 0.70));
        // Every theme, with every background swatch, keeps every accent and text swatch at or
        // above MIN_CONTRAST.
        for (int theme = 0; theme < Theme.NAMES.length; theme++) {
            for (int ground = 0; ground < Theme.SWATCH_NAMES[Theme.BACKGROUND].length; ground++) {
                int background = Theme.colour(theme, Theme.BACKGROUND, ground);
                for (int slot : new int[] {Theme.ACCENT, Theme.TEXT}) {
                    for (int swatch = 0; swatch < Theme.SWATCH_NAMES[slot].length; swatch++) {
                        assertTrue(theme + "/" + ground + "/" + slot + "/" + swatch,
                                Theme.contrast(Theme.colour(theme, slot, swatch), background) >= Theme.MIN_CONTRAST);
                    }
                }
            }
        }
    }

    @Test
    public void aProfileUsesItsOwnColourWhenItHasOne() {
        Map<String, Object> stored = new java.util.HashMap<>();
        stored.put("theme_accent", 3);
        // StoredKey gets its own copy of the map, so it is rebuilt after the profile key is added.
        java.util.function.Predicate<String> used = new StoredKey(
                new java.util.HashMap<>(stored));
        // With only the main key stored, profile @kid reads theme_accent.
        assertEquals("theme_accent", Theme.keyFor("theme_accent", "@kid", used));
        stored.put("theme_accent@kid", 4);
        used = new StoredKey(new java.util.HashMap<>(stored));
        // Once theme_accent@kid exists it wins; an empty suffix still reads the main key.
        assertEquals("theme_accent@kid", Theme.keyFor("theme_accent", "@kid", used));
        assertEquals("theme_accent", Theme.keyFor("theme_accent", "", used));
    }
}
