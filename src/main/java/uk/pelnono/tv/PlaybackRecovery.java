package uk.pelnono.tv;

/**
 * What the player does when the stream does not continue on its own: reconnect to the same
 * channel after a backoff, stop doing so when asked to, and never do it twice for one failure.
 *
 * <ul>
 *   <li>A failure reopens exactly once: further failures reported while a retry is owed are
 *       coalesced into it.</li>
 *   <li>A stream that played healthily for long enough before failing starts the backoff
 *       from the beginning again.</li>
 *   <li>A stalled buffer is caught by a watchdog, which fires sooner for live streams that
 *       have not yet progressed.</li>
 * </ul>
 *
 * <p>The player engine sits behind {@link Host}; the clock and the handler behind
 * {@link Clock} and {@link Scheduler}, so the machinery can run with no player.
 */
final class PlaybackRecovery {

    /**
     * A failure after at least this much healthy play in the current attempt restarts the backoff
     * at the first delay.
     */
    static final long HEALTHY_MS = 30_000L;
    static final long STALL_MS = 20_000L;
    /** First stall check for live that has not progressed; doubles per failure up to STALL_MS. */
    static final long START_MS = 8_000L;
    /**
     * Indexed by the failure count and capped at the last entry. The first failure waits 300 ms,
     * and the sixth and later wait 10 s.
     */
    static final long[] RETRY_MS = {300L, 1_000L, 2_000L, 4_000L, 8_000L, 10_000L};

    static final int IDLE = 1;
    static final int BUFFERING = 2;
    static final int READY = 3;
    static final int ENDED = 4;

    /** The engine as seen from here, so recovery runs with no player in scope. */
    interface Host {
        /** Reopens the current stream. */
        void restart();

        /** The stream stalled while buffering: force a reconnect, not a wait. */
        void stalled();
    }

    interface Clock {
        long now();
    }

    interface Scheduler {
        Object post(Runnable task, long delayMs);

        void cancel(Object token);
    }

    interface Log {
        void line(String s);
    }

    /** Reopens an archive programme at a position, or reports that it won't. */
    interface Archive {
        boolean reopenFrom(long positionMs);
    }

    private final Host host;
    private final Clock clock;
    private final Scheduler scheduler;
    private final Log log;

    private boolean active;
    private boolean vod;
    /**
     * Bumped by every select, resume, attempt, stop and release. Scheduled tasks capture it and do
     * nothing once it has moved on, so a callback from an earlier stream cannot restart the
     * current one.
     */
    private long epoch;
    private long resumeAt;
    private int failures;
    private Object retryToken;
    private Object stallToken;

    private boolean progressed;
    private boolean playing;
    private int state = IDLE;
    private boolean playWhenReady = true;
    private float speed = 1f;
    private long healthyMs;
    /**
     * -1 means healthy time is not being counted right now.
     */
    private long playingSince = -1;
    private long retryDue;
    private int session;
    private int attempt;

    PlaybackRecovery(Clock clock, Scheduler scheduler, Host host, Log log) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.host = host;
        this.log = log;
    }

    /** A fresh selection: new epoch, play state reset, nothing counted yet. */
    void select(boolean vod, long startMs) {
        cancelAll();
        epoch++;
        session++;
        attempt = 0;
        active = true;
        this.vod = vod;
        failures = 0;
        resumeAt = Math.max(0, startMs);
        playWhenReady = true;
        speed = 1f;
        note("select", "");
    }

    /** A reconnect: keeps play intent, counts fresh. */
    void resume(boolean vod, long resumeAtMs) {
        // Unlike select, this keeps the session, play intent and speed.
        cancelAll();
        epoch++;
        attempt = 0;
        active = true;
        this.vod = vod;
        failures = 0;
        resumeAt = Math.max(0, resumeAtMs);
        note("resume", "");
    }

    /** A new attempt is starting: its playing time is counted from zero. */
    void attemptStarting() {
        // The failure count is kept, so backoff grows across attempts. It is reset only by select,
        // by resume, or by a failure after healthy play.
        cancelAll();
        epoch++;
        attempt++;
        state = IDLE;
        playing = false;
        progressed = false;
        healthyMs = 0;
        playingSince = -1;
        note("attempt", "");
    }

    /** Nothing should play and nothing should retry. */
    void stop() {
        cancelAll();
        epoch++;
        active = false;
        state = IDLE;
        playing = false;
        playingSince = -1;
        note("stop", "");
    }

    /** The player is being torn down: stop health accounting, keep play intent for next time. */
    void release() {
        cancelAll();
        epoch++;
        state = IDLE;
        playing = false;
        playingSince = -1;
        note("release", "");
    }

    void stateChanged(int next) {
        // Every state change cancels the pending stall check. Only entering BUFFERING while active
        // schedules a new one, so leaving buffering in time prevents the reconnect.
        cancelStall();
        state = next;
        track();
        if (next == BUFFERING && active) {
            long e = epoch;
            long delay = stallDelay();
            stallToken = scheduler.post(() -> stallFired(e), delay);
            note("buffering", "stall check in " + delay + " ms");
        }
    }

    void playingChanged(boolean now) {
        playing = now;
        track();
    }

    /** A frame actually moved - and this is what earns a live stream the full watchdog. */
    void progressed() {
        if (!progressed) {
            progressed = true;
            track();
            note("progress", "");
        }
    }

    /** The stream ended: pending checks and retries are cancelled. */
    void finished() {
        cancelAll();
        note("ended", "");
    }

    /**
     * A failure was seen. Schedules one reopen unless one is already owed, in which case the
     * failure is coalesced away. Returns the delay used, or -1 when rejected.
     *
     * @param resumeAtMs the VOD position to resume at
     * @param archive    where to reopen VOD from, or null
     */
    long failed(String reason, long resumeAtMs, Archive archive) {
        if (!active) {
            note("drop:" + reason, "rejected: nothing selected");
            return -1;
        }
        // A non-null retryToken means a reopen is owed. It is cleared only when that retry fires,
        // when retryNow runs it, or by cancelAll.
        if (retryToken != null) {
            note("drop:" + reason, "coalesced: retry already due in "
                    + Math.max(0, retryDue - clock.now()) + " ms");
            return -1;
        }
        cancelStall();
        // If the archive reopens the programme itself, resumeAt is cleared so the restart does not
        // seek again. If the archive declines, resumeAt takes the new position.
        if (vod && resumeAtMs > 0) {
            resumeAt = archive != null && archive.reopenFrom(resumeAtMs) ? 0 : resumeAtMs;
        }
        // Flushes play time up to now before the healthy check, so the last stretch of playback
        // counts.
        track();
        if (healthyMs >= HEALTHY_MS) failures = 0;
        playing = false;
        playingSince = -1;
        // For example, with two failures already counted this waits 2000 ms, and failures becomes
        // 3.
        long delay = RETRY_MS[Math.min(failures, RETRY_MS.length - 1)];
        failures++;
        long e = epoch;
        retryDue = clock.now() + delay;
        retryToken = scheduler.post(() -> retryFired(e), delay);
        note("drop:" + reason, "retry " + failures + " in " + delay + " ms after "
                + healthyMs + " ms playing");
        return delay;
    }

    /**
     * Runs an owed retry at once, or restarts an idle player. Returns false, reopening
     * nothing, when nothing is selected or no retry is due and the player is not idle.
     */
    boolean retryNow(String reason, boolean engineIdle) {
        if (!active) {
            note("retry:" + reason, "rejected: nothing selected");
            return false;
        }
        // The scheduled retry is cancelled before restarting, so this failure reopens exactly
        // once.
        if (retryToken != null) {
            long early = Math.max(0, retryDue - clock.now());
            scheduler.cancel(retryToken);
            retryToken = null;
            note("retry:" + reason, "executed early, was due in " + early + " ms");
            host.restart();
            return true;
        }
        if (engineIdle) {
            note("retry:" + reason, "executed: player idle");
            host.restart();
            return true;
        }
        note("retry:" + reason, "rejected: no retry due");
        return false;
    }

    void setPlayWhenReady(boolean desired) {
        if (desired != playWhenReady) {
            playWhenReady = desired;
            note(desired ? "play" : "pause", "");
        }
    }

    boolean playWhenReady() {
        return playWhenReady;
    }

    void setSpeed(float value) {
        // Zero, negative and NaN speeds all become 1.
        speed = value > 0 ? value : 1f;
    }

    float speed() {
        return speed;
    }

    long resumeAt() {
        return resumeAt;
    }

    int failures() {
        return failures;
    }

    boolean retryDue() {
        return retryToken != null;
    }

    long healthyMs() {
        // Includes the stretch still being played, without changing the stored total.
        return healthyMs + (playingSince >= 0 ? clock.now() - playingSince : 0);
    }

    long stallDelay() {
        if (vod || progressed) return STALL_MS;
        // Live that has not progressed waits 8 s after no failures, 16 s after one, and 20 s (the
        // cap) after two or more.
        return Math.min(STALL_MS, START_MS << Math.min(failures, 2));
    }

    private void stallFired(long e) {
        if (e != epoch || !active) {
            note("stall", "rejected: stale");
            return;
        }
        // Cleared only after the staleness check, so a stale task never drops the token of a newer
        // check.
        stallToken = null;
        if (state != BUFFERING) {
            note("stall", "rejected: not buffering");
            return;
        }
        note("stall", "reconnecting");
        host.stalled();
    }

    private void retryFired(long e) {
        if (e != epoch || !active) {
            note("retry:scheduled", "rejected: stale");
            return;
        }
        // Cleared before restarting, so a failure reported after the restart schedules a fresh
        // retry instead of being coalesced away.
        retryToken = null;
        note("retry:scheduled", "executed");
        host.restart();
    }

    /** Adds the time played so far and restarts the count only while really playing. */
    private void track() {
        long now = clock.now();
        if (playingSince >= 0) healthyMs += now - playingSince;
        // Time is counted only while active, playing, progressed and READY. Any other combination
        // stops the count.
        playingSince = active && playing && progressed && state == READY ? now : -1;
    }

    private void cancelStall() {
        if (stallToken != null) {
            scheduler.cancel(stallToken);
            stallToken = null;
        }
    }

    private void cancelAll() {
        cancelStall();
        if (retryToken != null) {
            scheduler.cancel(retryToken);
            retryToken = null;
        }
    }

    /**
     * Produces, for example, "Recovery s2/a1 buffering state=buffering want=play stall check in
     * 8000 ms".
     */
    private void note(String event, String detail) {
        log.line("Recovery s" + session + "/a" + attempt + " " + event
                + " state=" + stateName(state)
                + " want=" + (playWhenReady ? "play" : "pause")
                + (detail.isEmpty() ? "" : " " + detail));
    }

    private static String stateName(int s) {
        switch (s) {
            case IDLE:
                return "idle";
            case BUFFERING:
                return "buffering";
            case READY:
                return "ready";
            case ENDED:
                return "ended";
            default:
                return String.valueOf(s);
        }
    }
}
