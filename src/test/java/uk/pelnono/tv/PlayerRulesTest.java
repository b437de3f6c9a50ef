/*
 * Unit-tests the rules under the player with no activity: PlaybackRecovery's back-off, watchdog
 * and stale-retry handling; PlayerTracks' labels, clamps and per-title memory; PictureSize cycling
 * and per-channel overrides; RemoteButtons' stored map; and FrameRateMatch's mode choice and
 * switch limit. Rig drives recovery with a clock the test sets and a scheduler that only queues
 * tasks, so a retry runs only when fire is called.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The rules the player rests on: recovery, track names and values, picture size, remote map, frame rates. */
public class PlayerRulesTest {

    /** A recovery on a hand-moved clock whose scheduled tasks run when told. */
    static final class Rig implements PlaybackRecovery.Host {
        /**
         * The recovery reads this field as its clock, and tests move it by hand.
         */
        long now;
        /**
         * Count the Host calls the recovery makes: restarts asked for and stalls reported.
         */
        int restarts, stalls;
        final List<Runnable> due = new ArrayList<>();
        /**
         * post keeps the task itself as its cancel token, so cancel removes exactly that task from
         * due.
         */
        final PlaybackRecovery recovery = new PlaybackRecovery(() -> now, new PlaybackRecovery.Scheduler() {
            @Override public Object post(Runnable task, long delayMs) {
                due.add(task);
                return task;
            }

            @Override public void cancel(Object token) {
                due.remove(token);
            }
        }, this, line -> { });

        @Override public void restart() {
            restarts++;
        }

        @Override public void stalled() {
            stalls++;
        }

        void fire() {
            // Copies and clears first, so any task posted while these run waits in due for the
            // next fire instead of running now.
            List<Runnable> tasks = new ArrayList<>(due);
            due.clear();
            for (Runnable task : tasks) task.run();
        }
    }

    @Test
    public void recoveryBacksOffAndReopensOncePerFailure() {
        Rig rig = new Rig();
        // Recovery accepts failures only while a stream is selected, as the stop case at the end
        // shows.
        rig.recovery.select(false, 0);
        long[] delays = new long[8];
        for (int i = 0; i < delays.length; i++) {
            rig.recovery.attemptStarting();
            // Each failure returns the delay of the retry it schedules, and firing that retry
            // calls restart, once per failure.
            delays[i] = rig.recovery.failed("error", 0, null);
            // A second report of the same failure is folded into the retry already owed.
            assertEquals(-1, rig.recovery.failed("stall", 0, null));
            rig.fire();
        }
        // Delays start at 300, then go 1000 doubling to 8000, and are capped at 10000 from the
        // sixth failure on.
        assertEquals("[300, 1000, 2000, 4000, 8000, 10000, 10000, 10000]", java.util.Arrays.toString(delays));
        assertEquals(8, rig.restarts);
        // Healthy play for HEALTHY_MS starts the back-off over.
        rig.recovery.attemptStarting();
        rig.recovery.stateChanged(PlaybackRecovery.READY);
        rig.recovery.playingChanged(true);
        rig.recovery.progressed();
        rig.now += PlaybackRecovery.HEALTHY_MS;
        assertEquals(300, rig.recovery.failed("error", 0, null));
        // Retry now runs the owed retry at once, and only once.
        assertTrue(rig.recovery.retryNow("viewer", false));
        assertTrue(rig.due.isEmpty());
        assertFalse(rig.recovery.retryNow("viewer", false));
        assertEquals(9, rig.restarts);
        // A retry scheduled for an earlier stream does nothing for the next one.
        rig.recovery.failed("error", 0, null);
        // Holds the queued task before select starts a new stream; running it afterwards leaves
        // restarts at 9.
        List<Runnable> stale = new ArrayList<>(rig.due);
        rig.recovery.select(false, 0);
        stale.get(0).run();
        assertEquals(9, rig.restarts);
        // Nothing selected: failures are refused.
        rig.recovery.stop();
        assertEquals(-1, rig.recovery.failed("error", 0, null));
    }

    @Test
    public void aRetryTheArchiveDeclinesResumesWhereTheFilmFailed() {
        Rig rig = new Rig();
        rig.recovery.select(true, 0);
        // The failure comes at position 5000 on an on-demand item, and the callback given that
        // position returns false, so resumeAt reports 5000.
        rig.recovery.failed("error", 5000, position -> false);
        assertEquals(5000, rig.recovery.resumeAt());
    }

    @Test
    public void recoveryWatchdogIsQuickerForLiveThatNeverMoved() {
        Rig rig = new Rig();
        rig.recovery.select(false, 0);
        // A fresh live stream that has not yet progressed uses START_MS for its stall check.
        assertEquals(PlaybackRecovery.START_MS, rig.recovery.stallDelay());
        rig.recovery.attemptStarting();
        // Entering buffering posts the watchdog, and firing it reports one stall.
        rig.recovery.stateChanged(PlaybackRecovery.BUFFERING);
        rig.fire();
        assertEquals(1, rig.stalls);
        rig.recovery.failed("stall", 0, null);
        // After a stall failure the delay doubles to 2 × START_MS; once progress is seen it
        // becomes STALL_MS.
        assertEquals(2 * PlaybackRecovery.START_MS, rig.recovery.stallDelay());
        rig.recovery.progressed();
        assertEquals(PlaybackRecovery.STALL_MS, rig.recovery.stallDelay());
        // Leaving buffering in time cancels the check.
        rig.fire();
        rig.recovery.attemptStarting();
        rig.recovery.stateChanged(PlaybackRecovery.BUFFERING);
        // Reaching READY before the watchdog fires cancels it, so stalls stays at 1.
        rig.recovery.stateChanged(PlaybackRecovery.READY);
        rig.fire();
        assertEquals(1, rig.stalls);
    }

    @Test
    public void trackNamesAndValues() throws Exception {
        // Sets the default locale to UK so that language names come out in English.
        java.util.Locale.setDefault(java.util.Locale.UK);
        assertEquals("English · 5.1 · Dolby Digital Plus · Audio description",
                PlayerTracks.audioName("eng", "English", 6, "audio/eac3", 0x200, 1));
        // An undetermined language falls back to Track followed by the index, and 2 channels read
        // as Stereo.
        assertEquals("Track 2 · Director · Stereo", PlayerTracks.audioName("und", "Director", 2, "audio/mp4a-latm", 0, 2));
        assertEquals("English · SDH · Forced", PlayerTracks.subtitleName("en-GB", "", PlayerTracks.DEAF_ROLES, 2, 1));
        assertEquals("French · Forced narrative · SDH", PlayerTracks.subtitleName("fre", "Forced narrative", 0x400, 2, 1));
        // With no language, label or flags, the name is Subtitles followed by the index.
        assertEquals("Subtitles 3", PlayerTracks.subtitleName(null, null, 0, 0, 3));
        // The examples fit 25 ms steps: 38 is 1.52 steps, rounded to 2 and giving 50; -3000 is
        // held at -2000; -130 becomes 125 earlier; and 10 rounds to zero, which reads In sync.
        assertEquals(50, PlayerTracks.clampSync(38));
        assertEquals(-2000, PlayerTracks.clampSync(-3000));
        assertEquals("125 ms earlier", PlayerTracks.syncLabel(-130));
        assertEquals("In sync", PlayerTracks.syncLabel(10));
        assertEquals("1.25×", PlayerTracks.speedLabel(1.25f));
        // A speed within a hair of 1 reads Normal, and speedIndex gives 2 for NaN.
        assertEquals("Normal", PlayerTracks.speedLabel(1.0004f));
        assertEquals(5, PlayerTracks.speedIndex(3f));
        assertEquals(2, PlayerTracks.speedIndex(Float.NaN));
        JSONObject memory = new JSONObject();
        // Two remember calls for the same title merge: audio de from the first, subtitles OFF from
        // the second.
        PlayerTracks.remember(memory, "title:Film", "de", 0, null, 0, 1);
        PlayerTracks.remember(memory, "title:Film", null, 0, PlayerTracks.OFF, 0, 2);
        PlayerTracks.Choice choice = PlayerTracks.recall(memory, "title:Film");
        assertEquals("de", choice.audio);
        assertTrue(choice.subtitlesOff());
        // Filling MAX_TITLES other titles, each with a larger last argument (10+i), pushes Film
        // out, so memory stays at MAX_TITLES entries.
        for (int i = 0; i < PlayerTracks.MAX_TITLES; i++) PlayerTracks.remember(memory, "title:" + i, "en", null, 10 + i);
        assertEquals(PlayerTracks.MAX_TITLES, memory.length());
        assertTrue(PlayerTracks.recall(memory, "title:Film").empty());
        // Episodes are keyed by their series, so every episode of s1 shares one memory.
        assertEquals("series:s1", PlayerTracks.titleKey("Episode 1",
                new JSONObject().put("kind", "episode").put("series_id", "s1")));
    }

    @Test
    public void pictureSizeCyclesAndIsRememberedPerChannel() {
        // next goes FIT to ZOOM and STRETCH back to FIT, and an unknown value such as 7 restarts
        // at ZOOM.
        assertEquals(PictureSize.ZOOM, PictureSize.next(PictureSize.FIT));
        assertEquals(PictureSize.FIT, PictureSize.next(PictureSize.STRETCH));
        assertEquals(PictureSize.ZOOM, PictureSize.next(7));
        JSONObject channels = new JSONObject();
        PictureSize.remember(channels, "px-101", PictureSize.STRETCH, PictureSize.FIT);
        assertEquals(PictureSize.STRETCH, PictureSize.forChannel(channels, "px-101", PictureSize.FIT));
        assertEquals(PictureSize.ZOOM, PictureSize.forChannel(channels, "px-102", PictureSize.ZOOM));
        // Back to the default keeps no override.
        PictureSize.remember(channels, "px-101", 9, PictureSize.FIT);
        assertEquals(0, channels.length());
    }

    @Test
    public void remoteMapKeepsAssignableKeysAndKnownActions() {
        // USUAL restores the key's normal role, so Bookmark reads back as null, as does the
        // unmapped Blue.
        String stored = RemoteButtons.write(Map.of(RemoteButtons.RED, "sports", KeyEvent.KEYCODE_BOOKMARK,
                RemoteButtons.USUAL));
        Map<Integer, String> map = RemoteButtons.read(stored);
        assertEquals("sports", RemoteButtons.action(map, RemoteButtons.RED));
        assertNull(RemoteButtons.action(map, KeyEvent.KEYCODE_BOOKMARK));
        assertNull(RemoteButtons.action(map, RemoteButtons.BLUE));
        // Only 184 → last survives as GREEN: 19 and 8 are not assignable keys, 183 carries an
        // unknown action, and x is not a number.
        Map<Integer, String> read = RemoteButtons.read("{\"19\":\"guide\",\"8\":\"guide\",\"183\":\"dance\",\"x\":\"guide\","
                + "\"184\":\"last\"}");
        assertEquals(Map.of(RemoteButtons.GREEN, "last"), read);
        // Text that cannot be parsed gives an empty map.
        assertTrue(RemoteButtons.read("{broken").isEmpty());
        assertTrue(RemoteButtons.inVod("subtitles"));
        assertFalse(RemoteButtons.inVod("guide"));
    }

    @Test
    public void frameRatePicksAModeOfTheSameSizeAndLimitsSwitches() {
        FrameRateMatch.Mode now = new FrameRateMatch.Mode(1, 1920, 1080, 60f);
        List<FrameRateMatch.Mode> modes = List.of(now, new FrameRateMatch.Mode(2, 1920, 1080, 50f),
                new FrameRateMatch.Mode(3, 1920, 1080, 24f), new FrameRateMatch.Mode(4, 3840, 2160, 23.976f),
                new FrameRateMatch.Mode(5, 1920, 1080, 23.976f), new FrameRateMatch.Mode(6, 1920, 1080, 25f));
        // Of the modes that suit, the one nearest the current refresh rate; 24 is within 0.2% of 23.976.
        assertEquals(2, FrameRateMatch.pick(modes, now, 25f));
        // For 23.976 both mode 3 at 24 Hz and mode 5 suit, and 24 is nearer the current 60 Hz;
        // mode 4 is the wrong size.
        assertEquals(3, FrameRateMatch.pick(modes, now, 23.976f));
        // No 1080p mode suits 30 fps, and a rate of 0 or a missing current mode also gives -1.
        assertEquals(-1, FrameRateMatch.pick(modes, now, 30f));
        assertEquals(-1, FrameRateMatch.pick(modes, now, 0f));
        assertEquals(-1, FrameRateMatch.pick(modes, null, 25f));
        // MAX_SWITCHES − 1 switches at 1000 stay under the limit. One more reaches the limit
        // within the window at 2000, and by 1000 + SWITCH_WINDOW_MS the earlier switches have aged
        // out.
        List<Long> times = new ArrayList<>(Collections.nCopies(FrameRateMatch.MAX_SWITCHES - 1, 1_000L));
        assertFalse(FrameRateMatch.tooMany(times, 2_000));
        times.add(1_500L);
        assertTrue(FrameRateMatch.tooMany(times, 2_000));
        assertFalse(FrameRateMatch.tooMany(times, 1_000 + FrameRateMatch.SWITCH_WINDOW_MS));
    }
}
