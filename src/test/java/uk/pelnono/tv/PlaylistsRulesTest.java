/*
 * Checks the rules behind adding a playlist, run under Robolectric so the store has a real
 * Context. It covers how Xtream addresses and links are reduced, how provider refusals turn into
 * messages, and how M3U lines become channel JSON. It also covers how a Stalker entry gets a MAC
 * and how PlaylistStore adds and removes profiles and playlists. Tests build stores through
 * store(), and what one store saves is read back through another.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the ways of adding a playlist, and the profiles, rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsRulesTest {

    /**
     * Builds a new store on each call; comparing results across two stores shows a value was saved
     * rather than held in one instance.
     */
    private static PlaylistStore store() {
        return new PlaylistStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void xtreamServersComeDownToTheirBaseAndLinksCarryTheLogin() {
        assertEquals("http://panel.example:8080", Xtream.normaliseServer(" Panel.example:8080/ "));
        assertEquals("https://panel.example/iptv", Xtream.normaliseServer("https://panel.example:443/iptv/get.php?a=1"));
        assertEquals("", Xtream.normaliseServer("http://"));
        // A get.php link gives server, username and password, with %20 decoded to a space. A link
        // with no password, or one whose path is not get.php, gives null.
        assertArrayEquals(new String[] {"http://panel.example:8080", "me", "p q"},
                Xtream.loginFromLink("http://panel.example:8080/get.php?username=me&password=p%20q&type=m3u_plus"));
        assertNull(Xtream.loginFromLink("http://panel.example/get.php?username=me"));
        assertNull(Xtream.loginFromLink("http://panel.example/list.m3u?username=me&password=p"));
        // An "output" with no value names no stream format.
        assertNull(LiveFormat.hint("http://panel.example/get.php?username=me&password=p&output"));
    }

    @Test
    public void xtreamRefusalsReadAsTheProvidersWords() throws Exception {
        // Answers as a provider would for each password: a locked door, an expired plan, a web page.
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> {
            // The interceptor answers by password alone: locked gets HTTP 403, expired gets a 200
            // whose user_info status is Expired, and anything else gets a 200 HTML page.
            String password = chain.request().url().queryParameter("password");
            int code = password.equals("locked") ? 403 : 200;
            String body = password.equals("expired") ? "{\"user_info\":{\"auth\":1,\"status\":\"Expired\"}}" : "<html>";
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                    .body(ResponseBody.create(body, MediaType.get("text/plain"))).build();
        }).build();
        // Each row pairs a password with the exact IOException message that checkLogin must throw
        // for it.
        String[][] cases = {
                {"locked", Xtream.REFUSED},
                {"expired", "The provider says this subscription is expired."},
                {"html", "That address is not an Xtream Codes server."}};
        for (String[] c : cases) {
            try {
                Xtream.checkLogin(http, "http://panel.example", "me", c[0]);
                fail(c[0]);
            } catch (IOException refused) {
                assertEquals(c[1], refused.getMessage());
            }
        }
        try {
            // An auth of 0 in user_info is refused with the same message as an HTTP 403.
            Xtream.accountInfo(com.google.gson.JsonParser.parseString("{\"user_info\":{\"auth\":0}}"));
            fail();
        } catch (IOException refused) {
            assertEquals(Xtream.REFUSED, refused.getMessage());
        }
    }

    @Test
    public void m3uAttributesBecomeChannelFields() throws Exception {
        // The list opens with a byte-order mark ahead of #EXTM3U, and its header names two guides
        // and catch-up defaults. Alpha mixes quote styles and adds an #EXTVLCOPT user agent and a
        // piped Referer. Beta has a relative URL and an #EXTGRP group. Film is a /movie/ link.
        String list = "\ufeff#EXTM3U url-tvg=\"guide.xml,other.xml\" catchup=\"shift\" catchup-days=\"3\"\n"
                + "#EXTINF:-1 tvg-id=\"a.id\" tvg-name='Alpha' tvg-logo=\"logos/a.png\" tvg-chno=\"5\""
                + " group-title=\"News, Daily\",Alpha HD\n"
                + "#EXTVLCOPT:http-user-agent=Box/1.0\n"
                + "http://tv.example/live/a.ts|Referer=http%3A%2F%2Fr.example%2F\n"
                + "#EXTINF:-1 tvg-id=\"b.id\" tvg-chno=5 catchup=\"append\" catchup-source=\"?utc={utc}\",Beta\n"
                + "#EXTGRP:Sport\n"
                + "b.ts\n"
                + "#EXTINF:-1 group-title=\"Movies\",Film\n"
                + "http://tv.example/movie/me/pw/9.mp4\n";
        M3uParser.Result parsed = M3uParser.parse(new BufferedReader(new StringReader(list)),
                "http://tv.example/lists/all.m3u", "p1");
        // Only the first of the comma-separated guides is kept, resolved against the playlist's
        // directory; the movie goes into vod, leaving two channels.
        assertEquals("http://tv.example/lists/guide.xml", parsed.epgUrl);
        assertEquals(1, parsed.vod.size());
        JSONObject alpha = parsed.channels.get(0), beta = parsed.channels.get(1);
        // Alpha keeps the name after the comma apart from tvg-name, and the comma inside the
        // quoted group stays. Its number comes from tvg-chno. The logo is resolved against the
        // stream's directory, /live/, not the list's. The Referer is URL-decoded from the pipe
        // suffix. Catch-up values come from the header.
        assertEquals(Arrays.asList("Alpha HD", "Alpha", "News, Daily", 5, "http://tv.example/live/logos/a.png",
                        "Box/1.0", "http://r.example/", "shift", "3"),
                Arrays.asList(alpha.get("name"), alpha.get("tvg_name"), alpha.get("group"), alpha.get("number"),
                        alpha.get("logo"), alpha.get("user_agent"), alpha.get("referer"), alpha.get("catchup"),
                        alpha.get("catchup_days")));
        // An unquoted tvg-chno is not read, so Beta is numbered after the taken 5 is skipped.
        assertEquals(Arrays.asList("http://tv.example/lists/b.ts", "Sport", 1, "append", "?utc={utc}", "3"),
                Arrays.asList(beta.get("url"), beta.get("group"), beta.get("number"), beta.get("catchup"),
                        beta.get("catchup_source"), beta.get("catchup_days")));
        for (String[] c : new String[][] {
                {"<html>", "This link is not an M3U channel playlist."},
                {"#EXTM3U\n#EXT-X-TARGETDURATION:6\n", "This link is a single video stream, not a channel playlist."},
                {"#EXTM3U\n#EXTINF:-1,Local\nfile:///a.ts\n", "No channels, movies or series were found in this playlist."}}) {
            try {
                M3uParser.parse(new BufferedReader(new StringReader(c[0])), "", "p1");
                fail(c[0]);
            } catch (IOException refused) {
                assertEquals(c[1], refused.getMessage());
            }
        }
    }

    @Test
    public void aPortalLoginWithoutAMacTakesTheTvsOwnAndKeepsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A stored value that is not a MAC must be replaced rather than returned.
        context.getSharedPreferences("standalone", 0).edit().putString("stalker_mac", "not a mac").commit();
        String mac = store().defaultMac();
        // The generated MAC keeps a fixed first three pairs plus three uppercase hex pairs, and a
        // second store returns the same one, so it was saved.
        assertTrue(mac, mac.matches("00:1A:79(:[0-9A-F]{2}){3}"));
        assertEquals(mac, store().defaultMac());
        JSONObject p = PhoneSetup.playlistFrom(new JSONObject().put("type", "stalker")
                .put("portal", "portal.example/stalker_portal/c/").put("mac", mac.toLowerCase()));
        assertEquals(Arrays.asList("http://portal.example/stalker_portal", mac, "Stalker portal"),
                Arrays.asList(p.get("portal"), p.get("mac"), p.get("name")));
        // An empty portal is refused even with a valid MAC, and a MAC of only three pairs is
        // refused; both throw IllegalArgumentException carrying the text shown to the user.
        for (String[] c : new String[][] {
                {"", mac, "Enter the portal address from your provider."},
                {"portal.example", "00:1A:79", "Enter a MAC address such as 00:1A:79:12:34:56."}}) {
            try {
                PhoneSetup.playlistFrom(new JSONObject().put("type", "stalker").put("portal", c[0]).put("mac", c[1]));
                fail(c[2]);
            } catch (IllegalArgumentException refused) {
                assertEquals(c[2], refused.getMessage());
            }
        }
    }

    @Test
    public void profilesStopAtEightAndTakeWhatTheyKeptWithThem() {
        PlaylistStore store = store();
        // A blank name adds nothing and returns an empty id.
        assertEquals("", store.addProfile("  "));
        String kept = store.addProfile("Someone with a very long name");
        // The main profile and the kept one already count, so starting at 2 fills up to
        // MAX_PROFILES: with eight, six more are added here and the next is refused.
        for (int i = 2; i < PlaylistStore.MAX_PROFILES; i++) assertFalse(store.addProfile("P" + i).isEmpty());
        assertEquals("", store.addProfile("One too many"));
        // Names are cut to their first twenty characters.
        assertEquals("Someone with a very ", store.profile(kept).optString("name"));
        // The main profile, whose id is empty, cannot be removed.
        assertFalse(store.removeProfile(""));
        store.setProfile(kept);
        store.toggleFavourite("p1-101");
        // Per-profile keys end in this suffix. The favourite order written while the kept profile
        // is active must be deleted with it, and the active profile falls back to main.
        String tag = PlaylistStore.suffix(kept);
        assertTrue(store.preferences().contains("favourite_order" + tag));
        assertTrue(store.removeProfile(kept));
        assertEquals("", store.profileId());
        assertFalse(store.preferences().contains("favourite_order" + tag));
        assertEquals(PlaylistStore.MAX_PROFILES - 1, store.profiles().size());
        // Removing the same id a second time reports false.
        assertFalse(store.removeProfile(kept));
    }

    @Test
    public void aRemovedPlaylistTakesItsDataAndHandsOnTheActivePlace() throws Exception {
        PlaylistStore store = store();
        JSONObject channel = new JSONObject().put("id", "p2-1").put("name", "One");
        // p2 is given every per-playlist record (active, default live, custom settings, home
        // channels, cached channels and a My Groups entry), while p1 is the default for VOD.
        store.save(new JSONObject().put("id", "p1").put("type", "m3u").put("url", "http://tv.example/1.m3u"));
        store.save(new JSONObject().put("id", "p2").put("type", "m3u").put("url", "http://tv.example/2.m3u"));
        store.setActive("p2");
        store.setDefaultLive("p2");
        store.setDefaultVod("p1");
        store.saveCustom("p2", new JSONObject().put("hidden", "x"));
        store.saveHomeChannels("p2", List.of(channel));
        store.saveChannels("p2", List.of(channel));
        store.editMyGroups(groups -> groups.create("Mine") && groups.add("Mine", "p2", channel));
        // Removing p2 makes the remaining p1 active and clears default live rather than passing it
        // on. p1 stays the default for VOD and p2's records are deleted, while the group Mine
        // itself survives.
        store.remove("p2");
        assertEquals("p1", store.activeId());
        assertEquals("", store.defaultLive());
        assertEquals("p1", store.defaultVod());
        assertEquals(0, store.custom("p2").length());
        assertTrue(store.homeChannels("p2").isEmpty());
        assertNull(store.cachedChannels("p2"));
        assertTrue(store.myGroupIds("p2").isEmpty());
        assertTrue(store.myGroups().json().contains("Mine"));
    }
}
