/*
 * Plays live channels of each playlist type against a local ProviderServer and checks URLs,
 * headers, player states, recovery and zapping; it also holds the helpers the other player tests
 * import. The server starts once per class, and each test's activity is torn down after it; Served
 * lets other classes share this lifecycle. launch saves a playlist into PlaylistStore before
 * AppStart.launch, so the app finds it on start. run and press drive the main looper so that
 * posted work takes place.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.ProviderServer;

/** Live channels from the stand-in provider: the three kinds of source, recovery and zapping. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class PlayerLiveTest {
    /**
     * Started on port 0 once per class and shared by every test in it; its url() prefixes every
     * expected stream address.
     */
    static ProviderServer provider;
    /**
     * The activity under test. close tears it down after each test and nulls it, and tests that
     * destroy it themselves set it to null first.
     */
    static ActivityController<StandaloneActivity> started;

    @BeforeClass
    public static void start() throws Exception {
        provider = ProviderServer.start(0);
    }

    @AfterClass
    public static void stop() {
        provider.stop();
    }

    @After
    public void close() {
        // Pause, stop and destroy in lifecycle order release the player and its callbacks before
        // the next test launches a new activity.
        if (started != null) started.pause().stop().destroy();
        started = null;
    }

    /** The other player tests start, stop and close as this class does. */
    abstract static class Served {
        @BeforeClass
        public static void start() throws Exception {
            PlayerLiveTest.start();
        }

        @AfterClass
        public static void stop() {
            PlayerLiveTest.stop();
        }

        @After
        public void close() {
            // Uses a throwaway instance because close only touches the static started field.
            new PlayerLiveTest().close();
        }
    }

    /** Saves a playlist and its channels, then starts the app. */
    static StandaloneActivity launch(JSONObject playlist, JSONObject... channels) throws Exception {
        // Writes through a separate PlaylistStore on the application context before launch, so the
        // activity reads the playlist at startup.
        PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
        // Every launched playlist is named Demo.
        store.save(playlist.put("name", "Demo"));
        store.saveChannels(playlist.getString("id"), Arrays.asList(channels));
        // Kept in started so that close can tear it down.
        started = AppStart.launch();
        return started.get();
    }

    /** The stand-in's Xtream account, with its first two channels. */
    static StandaloneActivity xtream(String format) throws Exception {
        // live_format picks the container: "ts" gives URLs ending .ts and "hls" gives .m3u8, under
        // /live/username/password/stream_id.
        return launch(new JSONObject().put("id", "px").put("type", "xtream").put("server", provider.url())
                .put("username", "demo").put("password", "secret").put("live_format", format),
                channel("px-101", "101", 1, "Pelnono News"), channel("px-102", "102", 2, "World Report"));
    }

    /**
     * stream_id is the number used in the Xtream URL, and number is the channel number shown in
     * the banner.
     */
    static JSONObject channel(String id, String streamId, int number, String name) throws Exception {
        return new JSONObject().put("id", id).put("stream_id", streamId).put("number", number).put("name", name);
    }

    /**
     * Runs the main looper with the app's clock moving pace times as fast as real time, so the
     * player's thread, the bar's idling and the recovery's delays move on, until the check holds.
     */
    static boolean run(long ms, int pace, BooleanSupplier check) throws InterruptedException {
        // The deadline is wall-clock time, not app time, so the wait is bounded in real seconds.
        long end = System.currentTimeMillis() + ms;
        while (!check.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass advances the looper clock by 20 ms × pace while sleeping 20 ms of real
            // time. For example, pace 10 moves app time 200 ms per real 20 ms, so a watchdog delay
            // runs out ten times faster.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L * pace));
            Thread.sleep(20);
        }
        // Checks once more, so a condition met on the last pass still counts.
        return check.getAsBoolean();
    }

    /** A press and release, as a remote sends them. */
    static void press(StandaloneActivity app, int key) {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // Runs what the key handlers posted, so the test sees the result at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean logged(String text) {
        // Searches every message logged so far under the app's tag.
        return ShadowLog.getLogsForTag("ForgeStandalone").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void anXtreamChannelPlaysFullScreenAndShowsItsState() throws Exception {
        StandaloneActivity app = xtream("ts");
        app.tune("px-101");
        assertTrue(app.playerFull);
        // playerState starts as starting, then reaches buffering, then reconnecting once the
        // packets fail to parse.
        assertEquals("starting", app.playerState);
        assertEquals(provider.url() + "/live/demo/secret/101.ts", app.playback.stream().url);
        assertTrue(run(20_000, 1, () -> app.playerState.equals("buffering")));
        assertTrue(run(20_000, 1, () -> app.playerState.equals("reconnecting")));
        // The stand-in's few packets were read and judged: the provider was reached.
        assertTrue(logged("ERROR_CODE_PARSING_CONTAINER_MALFORMED"));
        // The parse failure is reported to the viewer as an interruption and shown on the player
        // together with Reconnecting….
        assertEquals("The stream was interrupted", app.playerReason);
        assertTrue(AppStart.texts(app.playerView).contains("The stream was interrupted\nReconnecting…"));
    }

    @Test
    public void thePictureMovesBetweenAScreensPreviewAndFullScreen() throws Exception {
        StandaloneActivity app = xtream("ts");
        // A frame added to the root serves as a preview area; preview(frame) makes tuning play
        // there instead of full screen.
        FrameLayout frame = new FrameLayout(app);
        app.root.addView(frame);
        app.preview(frame);
        app.tune("px-101");
        assertFalse(app.playerFull);
        assertSame(frame, app.playerView.getParent());
        // The channel in the preview, chosen again, goes full screen; Back brings it back.
        app.tune("px-101");
        assertTrue(app.playerFull);
        assertSame(app.root, app.playerView.getParent());
        press(app, KeyEvent.KEYCODE_BACK);
        // Back from full screen returns the view to the preview frame and keeps the channel
        // playing.
        assertSame(frame, app.playerView.getParent());
        assertEquals("px-101", app.playing());
    }

    @Test
    public void anM3uChannelCarriesItsUserAgentAndReferer() throws Exception {
        String url = provider.url() + "/live/demo/secret/102.ts";
        // The channel's user_agent and referer are carried onto the stream it opens.
        StandaloneActivity app = launch(new JSONObject().put("id", "pm").put("type", "m3u")
                .put("url", provider.url() + "/playlist.m3u"), new JSONObject().put("id", "pm-1").put("name", "World")
                .put("url", url).put("user_agent", "Box/1.0").put("referer", provider.url() + "/"));
        app.tune("pm-1");
        assertEquals(url, app.playback.stream().url);
        assertEquals("Box/1.0", app.playback.stream().userAgent);
        assertEquals(provider.url() + "/", app.playback.stream().referer);
        assertTrue(run(20_000, 1, () -> app.playerState.equals("reconnecting")));
        assertTrue(logged("ERROR_CODE_PARSING_CONTAINER_MALFORMED"));
    }

    @Test
    public void aStalkerChannelAsksThePortalForItsAddressWhenPlayed() throws Exception {
        StandaloneActivity app = launch(new JSONObject().put("id", "ps").put("type", "stalker")
                .put("portal", provider.url() + "/stalker_portal/c/").put("mac", "00:1A:79:00:00:01"),
                new JSONObject().put("id", "ps-201").put("name", "Sport One").put("stalker_cmd", "ffrt http://localhost/ch/201"));
        app.tune("ps-201");
        // The stream gets a link from the portal instead of a fixed URL.
        assertTrue(app.playback.stream().link != null);
        assertTrue(run(20_000, 1, () -> app.playerState.equals("reconnecting")));
        // The link was resolved: the failure is the stream's, not the portal's.
        assertEquals("The stream was interrupted", app.playerReason);
        assertTrue(logged("ERROR_CODE_PARSING_CONTAINER_MALFORMED"));
    }

    @Test
    public void recoveryFallsBackToHlsOnceAndRetriesNowWhenAskedOrWhenTheNetworkReturns() throws Exception {
        StandaloneActivity app = xtream("ts");
        app.tune("px-101");
        assertTrue(run(20_000, 1, () -> app.playerState.equals("reconnecting")));
        // After the first failure, recovery switches the stream to HLS, and the parse error is
        // logged only once.
        assertTrue(app.playback.stream().hls);
        assertEquals(1, ShadowLog.getLogsForTag("ForgeStandalone").stream()
                .filter(item -> item.msg.contains("ERROR_CODE_PARSING_CONTAINER_MALFORMED")).count());
        // The next attempt is logged as retry 2, due in 1000 ms.
        assertTrue(logged("retry 2 in 1000 ms"));
        // While reconnecting, the first bar option is Retry now; running it logs a retry with
        // reason viewer.
        PlayerBar.Option retry = app.playerOptions().get(0);
        assertEquals("Retry now", retry.name);
        retry.run.run();
        assertTrue(run(5_000, 1, () -> logged("retry:viewer")));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Calls onAvailable on every registered callback as if the network came back, which
        // triggers a retry logged with reason network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        assertTrue(run(5_000, 1, () -> logged("retry:network")));
    }

    @Test
    public void aStalledStreamIsReconnectedByTheWatchdog() throws Exception {
        StandaloneActivity app = xtream("hls");
        app.tune("px-101");
        assertEquals(provider.url() + "/live/demo/secret/101.m3u8", app.playback.stream().url);
        // Pace 10 speeds up the watchdog, which logs that it saw buffering while play was wanted
        // and reconnected.
        assertTrue(run(20_000, 10, () -> logged("stall state=buffering want=play reconnecting")));
        assertTrue(app.playback.reconnects() >= 1);
    }

    @Test
    public void channelKeysZapAndShowTheBanner() throws Exception {
        StandaloneActivity app = xtream("ts");
        app.tune("px-101");
        // Channel Up moves from 101 to 102, and the banner shows the number, two spaces and the
        // name. A second Channel Up wraps from the last channel back to the first.
        press(app, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("px-102", app.playing());
        assertEquals(provider.url() + "/live/demo/secret/102.ts", app.playback.stream().url);
        assertTrue(AppStart.texts(app.playerView).stream().anyMatch(text -> text.startsWith("2  World Report")));
        press(app, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("px-101", app.playing());
        // Back peels the banner, then leaves full screen.
        press(app, KeyEvent.KEYCODE_BACK);
        assertTrue(app.playerFull);
        assertFalse(AppStart.texts(app.playerView).stream().anyMatch(text -> text.startsWith("1  Pelnono News")));
        press(app, KeyEvent.KEYCODE_BACK);
        assertFalse(app.playerFull);
    }
}
