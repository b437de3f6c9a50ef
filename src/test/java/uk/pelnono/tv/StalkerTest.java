/*
 * Tests the Stalker portal client against a ProviderServer stub that the class starts once and
 * stops after every test has run. Portal and MAC normalisation are checked as plain functions. The
 * other tests log in with a MAC, list channels and turn a channel command into a playable address.
 * They also load the video list into a VodCatalogue and check the readable error messages. All
 * tests share the static stub and one OkHttpClient, and each test gets its own TemporaryFolder.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ProviderServer;

public class StalkerTest {
    private static ProviderServer provider;
    /**
     * One client for all tests, used both by the Stalker client and to fetch the resolved stream,
     * so both go through the same connection pool.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void up() throws IOException { provider = ProviderServer.start(0); }

    @AfterClass
    public static void down() { provider.stop(); }

    private static Stalker.Client client(String portal, String mac) throws Exception {
        // A minimal login with only type, portal and MAC and no id; the playlist id is passed to
        // each call instead.
        return Stalker.client(HTTP, new JSONObject().put("type", "stalker").put("portal", portal).put("mac", mac));
    }

    @Test
    public void portalsComeDownToTheirBase() {
        assertEquals("http://portal.example", Stalker.normalisePortal(" portal.example/c/ "));
        // The host is lowercased and "/c/index.html" is stripped, but the port and the
        // "/stalker_portal" prefix stay.
        assertEquals("http://portal.example:8080/stalker_portal",
            Stalker.normalisePortal("http://Portal.example:8080/stalker_portal/c/index.html"));
        // The default port 443 of https is dropped along with the "portal.php" page.
        assertEquals("https://portal.example", Stalker.normalisePortal("https://portal.example:443/portal.php"));
        assertEquals("http://portal.example/stalker_portal", Stalker.normalisePortal("portal.example/stalker_portal/server/load.php"));
        assertEquals("http://portal.example/tv", Stalker.normalisePortal("http://portal.example/tv/"));
        // A missing host, a blank string and null all give an empty string rather than an
        // exception.
        assertEquals("", Stalker.normalisePortal("http://"));
        assertEquals("", Stalker.normalisePortal("   "));
        assertEquals("", Stalker.normalisePortal(null));
    }

    @Test
    public void macsAreSixHexPairsWritenOneWay() {
        // Dashes or no separators are accepted, and the output is upper case with colons.
        assertEquals("00:1A:79:AB:CD:EF", Stalker.normaliseMac("00-1a-79-ab-cd-ef"));
        assertEquals("00:1A:79:AB:CD:EF", Stalker.normaliseMac(" 001a79abcdef "));
        // Mixed separators, five pairs, a non-hex digit and an empty string each give null.
        assertNull(Stalker.normaliseMac("00:1A-79:AB:CD:EF"));
        assertNull(Stalker.normaliseMac("00:1A:79:AB:CD"));
        assertNull(Stalker.normaliseMac("00:1A:79:AB:CD:EG"));
        assertNull(Stalker.normaliseMac(""));
        // A generated MAC is kept as it is, so the TV's default is made once.
        String made = Stalker.generateMac(new Random(7));
        assertTrue(made.startsWith("00:1A:79:"));
        assertEquals(made, Stalker.normaliseMac(made));
    }

    @Test
    public void logsInListsChannelsAndLinksOne() throws Exception {
        // The portal is given with its "/c/" suffix, so the client must normalise it before
        // logging in.
        Stalker.Client client = client(provider.url() + "/stalker_portal/c/", "00:1a:79:00:00:01");
        List<JSONObject> channels = client.channels("p1");
        assertEquals(4, channels.size());
        JSONObject news = channels.get(0);
        // Channel ids carry the playlist id as a prefix, so "p1" and stub channel 101 give
        // "p1-101".
        assertEquals("p1-101", news.getString("id"));
        assertEquals("News", news.getString("group"));
        assertEquals(1, news.getInt("number"));
        assertEquals("news.pel", news.getString("tvg_id"));
        // The stub's logo path comes back resolved against the stub's base address.
        assertEquals(provider.url() + "/art/ch101.png", news.getString("logo"));
        String url = client.link("itv", news.getString("stalker_cmd"), 0);
        assertEquals(provider.url() + "/live/demo/secret/101.ts", url);
        // The request carries the client's configured User-Agent, as a player given this link
        // would.
        try (Response stream = HTTP.newCall(new Request.Builder().url(url).header("User-Agent", client.config.userAgent).build()).execute()) {
            // A .ts stream starts with the transport-stream sync byte 0x47, so a real stream body
            // came back.
            assertEquals(0x47, stream.body().bytes()[0]);
        }
    }

    @Test
    public void moviesAndEpisodesPlayThroughTheCatalogue() throws Exception {
        // A bare host finds the portal at /portal.php.
        JSONObject config = new JSONObject().put("id", "p1").put("type", "stalker").put("portal", provider.url())
            .put("mac", "00:1A:79:00:00:01");
        VodCatalogue vod = new VodCatalogue(folder.newFolder(), HTTP);
        // The video list is saved under the playlist id first, and use(config) then lets the
        // catalogue reach the portal when links are resolved.
        vod.saveM3u("p1", Stalker.client(HTTP, config).vod("p1"));
        vod.use(config);
        // The second Action title sits on the portal's second page.
        assertEquals("Action", vod.request("/api/title/p1:movie:1003", null).getJSONObject("item").getString("category"));
        // The address is only fetched from the portal when resolve() is called.
        assertEquals(provider.url() + "/movie/demo/secret/1003.mp4", vod.stream("p1:movie:1003").link.resolve());
        JSONArray episodes = vod.request("/api/series/p1:series:2001", null).getJSONArray("items");
        // The stub's series has three episodes, and the third one resolves to 3003.mkv.
        assertEquals(3, episodes.length());
        assertEquals(provider.url() + "/series/demo/secret/3003.mkv",
            vod.stream(episodes.getJSONObject(2).getString("id")).link.resolve());
    }

    @Test
    public void refusalsAndMissingAddressesAreReadableErrors() throws Exception {
        try {
            // An unknown MAC fails at login with a message meant for the user.
            client(provider.url() + "/stalker_portal", "00:1A:79:99:99:99").channels("p1");
            fail();
        } catch (IOException refused) {
            assertEquals("The portal did not accept this MAC address.", refused.getMessage());
        }
        try {
            // A video command for which the stub gives no address becomes its own readable error.
            client(provider.url() + "/stalker_portal", "00:1A:79:00:00:01").link("vod", "/media/9.mpg", 0);
            fail();
        } catch (IOException nothing) {
            assertEquals("The portal didn't give an address for this.", nothing.getMessage());
        }
        try {
            // An empty MAC is refused with its own message, even on a link call.
            client(provider.url() + "/stalker_portal", "").link("itv", "ffrt http://localhost/ch/101", 0);
            fail();
        } catch (IOException noMac) {
            assertEquals("This portal login has no MAC address.", noMac.getMessage());
        }
    }
}
