package uk.pelnono.tv;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Follows the sports programme being watched: finds its game on the live scoreboards, keeps
 * re-reading the scoreboard while active, and feeds the overlay through the listener.
 *
 * <p>Network and matching work runs on background threads; results are posted back to the
 * main thread. The overlay's updates are held back by the owner's {@link Delay}, so the
 * scores don't run ahead of a delayed picture.
 */
final class SportsTracker {

    /**
     * Receives every state the overlay should show. release() skips the call when the chosen
     * instance is already the current state, so an unchanged observation is not handed over twice.
     */
    interface Listener {
        /** Fired whenever the overlay state changes. */
        void changed(State state);
    }

    /**
     * How far the picture runs behind live, in milliseconds. Any value above 0 also shortens the
     * poll interval to POLL_DELAYED_MS.
     */
    interface Delay {
        long millis();
    }

    /** Everything the overlay shows for the current programme, plus the status line. */
    static final class State {
        /** The matched game, or null while nothing is matched. */
        SportsFeed.Game game;
        /** The league it was found in. */
        SportsLeagues.League league;
        /**
         * When non-null the programme is a sport with no live scores; this is its name
         * and the state is a generic placeholder rather than a matched game.
         */
        String sport;
        /** The games from the same scoreboard. */
        List<SportsFeed.Game> games = Collections.emptyList();
        /** Match stats for the game, when fetched; null otherwise. */
        SportsFeed.Stats stats;
        /** A human-readable line: why no match, or what was matched. */
        String note = "Not watching a sports programme";
        /** Programme fields shown by a generic state. */
        String title = "";
        String detail = "";
        String channel = "";
        /** When the scoreboard data above was read. */
        long updated;
        /** True when the view delay still holds this observation back. */
        boolean withheld;

        boolean matched() {
            return game != null;
        }

        /**
         * Never true together with matched(): once a game is set, the sport name no longer counts.
         */
        boolean generic() {
            return game == null && sport != null;
        }

        /** A copy with another game in place of this one. */
        State withGame(SportsFeed.Game replacement) {
            // Copies every field by reference, so the games list and stats are shared with this
            // state. A new field must be added here and in withheldView().
            State result = new State();
            result.league = league;
            result.game = replacement;
            result.games = games;
            result.stats = stats;
            result.updated = updated;
            result.note = note;
            result.sport = sport;
            result.title = title;
            result.detail = detail;
            result.channel = channel;
            result.withheld = withheld;
            return result;
        }

        /** A copy with just the withheld flag set. */
        private State withheldView() {
            State result = new State();
            result.league = league;
            result.game = game;
            result.games = games;
            result.stats = stats;
            result.updated = updated;
            result.note = note;
            result.sport = sport;
            result.title = title;
            result.detail = detail;
            result.channel = channel;
            result.withheld = true;
            return result;
        }
    }

    /**
     * 30 s between scoreboard reads when there is no view delay.
     */
    private static final long POLL_MS = 30_000;
    /** How often to re-read the scoreboard while a view delay is in force. */
    private static final long POLL_DELAYED_MS = 12_000;

    /**
     * Read each time a poll is scheduled, so a changed delay takes effect from the next poll.
     */
    private long pollMs() {
        return delay.millis() > 0 ? POLL_DELAYED_MS : POLL_MS;
    }

    /** How long a failed identification suppresses retries of the same programme. */
    private static final long RETRY_MS = 5 * 60_000;

    /** The background thread detection and polling run on. */
    private final ExecutorService work = Pools.single(runnable -> {
        // A daemon thread, so it never keeps the process alive on its own.
        Thread thread = new Thread(runnable, "sports");
        thread.setDaemon(true);
        return thread;
    });
    /** Parallel fetchers for scoreboard scans and picked stats. Separate from {@link #work}
     *  so the worker thread can block collecting results without stalling itself. */
    private final ExecutorService fetchers = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "sports-fetch");
        thread.setDaemon(true);
        return thread;
    });
    private final SportsFeed feed;
    private final Handler main;
    private final Listener listener;
    /** Normalised title -> league path, so a repeated title tries its league first. */
    private final Map<String, String> remembered = new HashMap<>();

    // Main-thread state.
    /** Last state handed to the listener: what the overlay currently shows. */
    private volatile State state = new State();
    /** Timestamped observations awaiting display behind the view delay. */
    private final SportsDelay<State> held = new SportsDelay<>(60);
    /** The view delay; none by default. */
    private volatile Delay delay = () -> 0;
    /**
     * Kept as one instance so removeCallbacks cancels exactly what was posted; the same holds for
     * poll and selectedTask.
     */
    private final Runnable releaseTask = this::release;
    private String key = "";
    private String title = "";
    private String description = "";
    private String channel = "";
    private String detail = "";
    /** Set while detection runs for the current programme; suppresses a repeat attempt. */
    private volatile boolean detecting;
    /** When this title's identification last failed (0 = untried); retries only after RETRY_MS. */
    private volatile long failedAt;
    /** Whether match stats are fetched. */
    private boolean wantStats = true;
    /**
     * Programme generation. Background work captures it and drops its result if it has changed by
     * the time the result is ready.
     */
    private int token;
    private boolean active;
    private final Runnable poll = this::pollNow;

    /** Main-thread holding area for the picked game's stats, released once the view delay
     *  allows, so they don't show ahead of the picture. */
    private final SportsHold<Delivery> selected = new SportsHold<>();
    private final Runnable selectedTask = this::releaseSelected;

    /** A resolved stats pick: the payload and the sink that renders it. */
    private static final class Delivery {
        final SportsFeed.Stats stats;
        final Consumer<SportsFeed.Stats> ready;
        Delivery(SportsFeed.Stats stats, Consumer<SportsFeed.Stats> ready) {
            this.stats = stats;
            this.ready = ready;
        }
    }

    SportsTracker(SportsFeed feed, Handler main, Listener listener) {
        this.feed = feed;
        this.main = main;
        this.listener = listener;
    }

    /** The state the overlay currently shows. */
    State state() {
        return state;
    }

    /** The owner's delay source. */
    void setDelay(Delay delay) {
        this.delay = delay;
    }

    /** The delay changed: re-check what is due for display now. */
    void delayChanged() {
        release();
        releaseSelected();
    }

    /** Watches a programme, using its description as the detail line. */
    void watch(String key, String title, String description, String channel) {
        watch(key, title, description, channel, description);
    }

    /**
     * Starts following a programme. A repeat of the current key is ignored while it is
     * matched, generic, being detected, or within RETRY_MS of a failed attempt. Clears the
     * previous state otherwise.
     */
    void watch(String key, String title, String description, String channel, String detail) {
        // A failedAt of 0 makes the elapsed time huge, so an untried key never counts as within
        // RETRY_MS.
        if (key.equals(this.key)
                && (state.matched() || state.generic() || detecting
                    || System.currentTimeMillis() - failedAt < RETRY_MS)) {
            return;
        }
        this.key = key;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.channel = channel == null ? "" : channel;
        this.detail = detail == null ? "" : detail;
        // Bumping the token turns any in-flight results for the old programme stale.
        token++;
        // Cancel every pending callback and empty both holding areas before the blank state goes
        // out, so nothing from the old programme can appear after it.
        main.removeCallbacks(poll);
        main.removeCallbacks(releaseTask);
        main.removeCallbacks(selectedTask);
        selected.clear();
        held.clear();
        // Keeps the next poll from working off the old programme's game.
        latest = null;
        state = new State();
        // The blank state is shown at once, even when the title is empty and nothing more happens.
        listener.changed(state);
        if (this.title.isEmpty()) {
            return;
        }
        if (!SportsLeagues.plausible(this.title, this.description, this.channel)) {
            // Marks this key as failed, so watching it again within RETRY_MS keeps this note
            // instead of re-checking.
            failedAt = System.currentTimeMillis();
            state.note = "Not a sports programme";
            return;
        }
        String uncovered = SportsLeagues.uncoveredSport(this.title + " " + this.description, "");
        if (uncovered != null) {
            // A real sport with no live feed: say so instead of showing nothing.
            generic(state, uncovered);
            listener.changed(state);
            return;
        }
        // Captured before the task is queued. The task compares it with token to tell whether it
        // is still current.
        int generation = token;
        detecting = true;
        work.execute(() -> {
            try {
                detect(generation);
            } finally {
                // Only the current generation clears the flag, so an older detection finishing
                // late cannot clear a newer one's flag.
                main.post(() -> {
                    if (generation == token) {
                        detecting = false;
                    }
                });
            }
        });
    }

    /** Turns polling on or off. Polling only starts while something is matched. */
    void setActive(boolean active) {
        // Repeating the same value returns early, so the poll timer is not restarted.
        if (this.active == active) {
            return;
        }
        this.active = active;
        main.removeCallbacks(poll);
        if (active && state.matched()) {
            // Polls straight away on activation rather than after one interval.
            main.post(poll);
        }
    }

    /** Turns match-stat fetching on or off. */
    void setStats(boolean wanted) {
        wantStats = wanted;
        if (active && state.matched()) {
            // Poll now rather than waiting out the poll interval.
            main.removeCallbacks(poll);
            main.post(poll);
        }
    }

    /**
     * Fetches the stats for one game picked in the overlay. {@code ready} receives the stats
     * (or null on failure) on the main thread, no earlier than the view delay allows. A newer
     * pick or a programme change voids a pending one.
     */
    void requestMatchStats(SportsFeed.Game game, Consumer<SportsFeed.Stats> ready) {
        // A snapshot, so the league checks and the fetch all use the same state.
        State current = state;
        main.removeCallbacks(selectedTask);
        int generation = selected.begin();
        if (game == null || current.league == null || !current.league.hasStats()) {
            // Posted rather than called directly, so ready always runs on the main thread and
            // never from inside this call.
            main.post(() -> { if (selected.current(generation)) ready.accept(null); });
            return;
        }
        int token = this.token;
        fetchers.execute(() -> {
            SportsFeed.Stats stats;
            try {
                stats = feed.summary(current.league, game);
            } catch (IOException e) {
                stats = null;
            }
            // A final copy that the lambda can capture.
            SportsFeed.Stats fetched = stats;
            main.post(() -> {
                // Dropped if the programme changed or a newer pick began.
                if (token != this.token || !selected.current(generation)) return;
                if (fetched == null) {
                    // A failed fetch is reported at once instead of waiting out the view delay.
                    ready.accept(null);
                    return;
                }
                selected.arrive(generation, new Delivery(fetched, ready),
                        System.currentTimeMillis());
                releaseSelected();
            });
        });
    }

    private void releaseSelected() {
        main.removeCallbacks(selectedTask);
        SportsHold.Due<Delivery> due =
                selected.take(System.currentTimeMillis(), delay.millis());
        if (due == null) return;
        if (due.ready()) {
            due.value.ready.accept(due.value.stats);
        } else {
            // Rechecks 20 ms after the due time, and never sooner than 50 ms. For example, waitMs
            // 1000 gives 1020 ms, and waitMs 0 gives 50 ms.
            main.postDelayed(selectedTask, Math.max(50, due.waitMs + 20));
        }
    }

    /** Stops polling and the background threads. Irreversible. */
    void shutdown() {
        // Bumping the token voids anything already posted. shutdownNow interrupts a worker blocked
        // in scan(), which ends detect() without publishing.
        token++;
        main.removeCallbacks(poll);
        main.removeCallbacks(releaseTask);
        main.removeCallbacks(selectedTask);
        work.shutdownNow();
        fetchers.shutdownNow();
    }

    /** Turns a state into a placeholder for a sport with no live scores. */
    private State generic(State result, String sportName) {
        result.sport = sportName;
        result.title = title;
        result.detail = detail;
        result.channel = channel;
        result.note = "No live scores for " + sportName.toLowerCase(Locale.ROOT)
                + " yet \u00b7 showing the programme";
        return result;
    }

    /** Finds the programme's league and game, then publishes the result. Worker thread. */
    private void detect(int generation) {
        State result = new State();
        try {
            List<SportsLeagues.League> specific =
                    new ArrayList<>(SportsLeagues.candidates(title + " " + description, channel));
            boolean cricketProgramme = SportsLeagues.mentionsCricket(
                    title + " " + description, channel)
                    || (known() != null && known().cricket());
            // Tiers, tried in order: the current cricket events when the programme looks like
            // cricket, the programme's candidate leagues, and otherwise cricket as a fallback
            // (null, fetched when reached).
            List<List<SportsLeagues.League>> tiers = new ArrayList<>();
            if (cricketProgramme) {
                List<SportsLeagues.League> cricket = cricketNow();
                if (!cricket.isEmpty()) tiers.add(cricket);
            }
            tiers.add(specific);
            if (!cricketProgramme) tiers.add(null);
            // An array, so scan() can add to the counts across several calls.
            int[] requests = {0, 0};   // failures, successes
            // Stops at the first tier that yields a game, or once the programme has changed.
            for (int i = 0; i < tiers.size() && result.game == null && generation == token; i++) {
                List<SportsLeagues.League> tier = tiers.get(i);
                // The fallback cricket list is fetched only when this tier is reached.
                if (tier == null) tier = cricketNow();
                if (tier.isEmpty()) continue;
                List<SportsLeagues.League> ordered = new ArrayList<>(tier);
                SportsLeagues.League known = known();
                // The league remembered for this title is scanned first.
                if (known != null && ordered.remove(known)) ordered.add(0, known);
                scan(ordered, generation, result, requests);
            }
            if (result.game == null) {
                // "Couldn't be reached" appears only when every request failed. For example, 3
                // failures and 0 successes give it; 3 failures and 1 success give "No live match
                // found".
                result.note = requests[0] > 0 && requests[1] == 0
                        ? "Live scores couldn't be reached"
                        : "No live match found for \"" + title + "\"";
            }
            // No match although scoreboards answered: show the programme as a generic sport.
            String sport = result.game == null ? SportsLeagues.sportName(
                    title + " " + description, "") : null;
            // Only when at least one scoreboard answered, so an outage is not shown as a generic
            // sport.
            if (sport != null && requests[1] > 0) {
                generic(result, sport).note = "No live match found for \"" + title
                        + "\" \u00b7 showing the programme";
            }
        } catch (InterruptedException | ExecutionException e) {
            return;
        }
        // The stale check comes before failedAt, so an old programme's failure cannot block
        // retries of the new one.
        if (generation != token) return;
        if (result.game == null) failedAt = System.currentTimeMillis();
        // Stats are fetched before publishing, so the game and its stats arrive together.
        if (result.game != null && wantStats && result.league.hasStats()) {
            try {
                result.stats = feed.summary(result.league, result.game);
            } catch (IOException e) {
                // Published without stats; the next poll tries again.
            }
        }
        publish(generation, result);
        // The poll starts only once something matched.
        if (result.game != null) {
            // Scheduled on the main thread, where token and active are checked again.
            main.post(() -> {
                if (generation == token) {
                    main.removeCallbacks(poll);
                    if (active) main.postDelayed(poll, pollMs());
                }
            });
        }
    }

    /** The league remembered for this title, if any. */
    private SportsLeagues.League known() {
        String slug = remembered.get(SportsMatcher.normalise(title));
        return slug == null ? null : SportsLeagues.bySlug(slug);
    }

    /** The current cricket events as leagues; empty on failure. */
    private List<SportsLeagues.League> cricketNow() {
        try {
            return feed.cricketLeagues();
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Scans leagues up to four at a time, one scoreboard request each. Once a game is found,
     * only leagues of its family are still fetched; a live or field match settles the scan,
     * otherwise a later live match may replace it. Counts failed and successful requests
     * into {@code requests}.
     */
    private void scan(List<SportsLeagues.League> leagues, int generation, State result,
                      int[] requests)
            throws InterruptedException, ExecutionException {
        // Results are taken in the order the fetches finish, not the order they were submitted.
        CompletionService<Object[]> done = new ExecutorCompletionService<>(fetchers);
        int next = 0;
        int inFlight = 0;
        SportsFeed.Game report = null;
        SportsLeagues.League reportLeague = null;
        List<SportsFeed.Game> reportGames = null;
        while ((next < leagues.size() || inFlight > 0) && generation == token) {
            while (next < leagues.size() && inFlight < 4) {
                SportsLeagues.League league = leagues.get(next++);
                // Once a game is found, only its own family is still worth fetching.
                if (report != null && !league.family.equals(reportLeague.family)) continue;
                inFlight++;
                done.submit(() -> {
                    try {
                        return new Object[]{league, feed.scoreboard(league, false)};
                    } catch (IOException e) {
                        // A failed request comes back as a value, so one bad league does not end
                        // the scan.
                        return new Object[]{league, e};
                    }
                });
            }
            // Reached when every remaining league was skipped as another family.
            if (inFlight == 0) break;
            // Blocks the worker until a fetcher finishes; the fetchers run on their own pool.
            Object[] outcome = done.take().get();
            inFlight--;
            if (outcome[1] instanceof IOException) {
                requests[0]++;
                continue;
            }
            requests[1]++;
            @SuppressWarnings("unchecked")
            List<SportsFeed.Game> games = (List<SportsFeed.Game>) outcome[1];
            SportsLeagues.League league = (SportsLeagues.League) outcome[0];
            SportsFeed.Game found = SportsMatcher.find(games, title, description);
            // Falls back to a field match only when no ordinary match is found.
            if (found == null) found = SportsMatcher.findField(games, title, description);
            if (found == null) continue;
            // A later find replaces an earlier one only when it is live and the earlier one was
            // not.
            if (report != null && (!found.live() || report.live())) continue;
            if (found.live() || found.field()) {
                reportLeague = league;
                reportGames = games;
                report = found;
                // Fetches still in flight carry on in the pool, but their results are never taken.
                break;   // settled
            }
            reportLeague = league;
            reportGames = games;
            report = found;   // keep scanning for a live match
        }
        // Nothing is written if the programme changed during the scan.
        if (report != null && generation == token) {
            result.league = reportLeague;
            result.game = report;
            result.games = reportGames;
            result.updated = System.currentTimeMillis();
            result.note = "Matched " + report.name + " \u00b7 " + reportLeague.name;
            // Stores the league's path; known() looks it up again with bySlug().
            remembered.put(SportsMatcher.normalise(title), reportLeague.path());
        }
    }

    /** Re-reads the scoreboard for the matched game. Main thread; the fetch runs on the worker. */
    private void pollNow() {
        int generation = token;
        // Poll from the freshest observation, shown or not.
        State base = latest != null ? latest : state;
        if (!active || !base.matched()) return;
        // Read on the main thread before the hand-off, so the worker uses the value current when
        // the poll began.
        boolean wantStats = this.wantStats;
        work.execute(() -> {
            // Skips the fetch entirely if the programme changed while this was queued.
            if (generation != token) return;
            State result = new State();
            result.league = base.league;
            result.game = base.game;
            result.games = base.games;
            // Keep the last stats if the summary refresh fails below.
            result.stats = base.stats;
            result.note = base.note;
            try {
                List<SportsFeed.Game> games = feed.scoreboard(base.league, true);
                SportsFeed.Game refreshed = null;
                for (SportsFeed.Game game : games) {
                    // If several games share the id, the last one wins.
                    if (game.id.equals(base.game.id)) refreshed = game;
                }
                if (refreshed != null) {
                    result.game = refreshed;
                    result.games = games;
                    result.updated = System.currentTimeMillis();
                    result.note = "Matched " + refreshed.name + " \u00b7 " + base.league.name;
                } else {
                    result.note = "The game is no longer on the scoreboard";
                }
            } catch (IOException e) {
                result.note = "Live scores couldn't be refreshed";
            }
            if (generation != token) return;
            if (wantStats && result.league.hasStats()) {
                try {
                    result.stats = feed.summary(result.league, result.game);
                } catch (IOException e) {
                    // Keep the previous stats rather than blanking the panel on a blip.
                }
            }
            publish(generation, result);
            // The next poll is scheduled only after this one finishes, so polls never overlap and
            // each interval counts from the end of the previous poll.
            main.post(() -> {
                if (generation == token && active) {
                    main.removeCallbacks(poll);
                    main.postDelayed(poll, pollMs());
                }
            });
        });
    }

    /** The freshest matched observation, whether or not shown yet; the poll works from it. */
    private volatile State latest;

    /**
     * Hands a fresh observation to the display gate on the main thread. A no-match state is
     * shown at once and drops pending observations; matched states wait out the view delay
     * in {@link #release()}.
     */
    private void publish(int generation, State result) {
        // All display changes happen on the main thread, where token, held and latest are kept.
        main.post(() -> {
            if (generation != token) return;
            if (result.game == null) {
                held.clear();
                latest = null;
                main.removeCallbacks(releaseTask);
                state = result;
                listener.changed(state);
                return;
            }
            // Recorded even while the delay still holds this observation back.
            latest = result;
            held.add(result, System.currentTimeMillis());
            release();
        });
    }

    /** Shows the newest observation the view delay allows and schedules the next check. */
    private void release() {
        main.removeCallbacks(releaseTask);
        SportsDelay.Pick<State> pick =
                held.pick(System.currentTimeMillis(), delay.millis());
        if (pick == null) return;
        State shown = pick.value;
        if (pick.withheld) {
            // Memoised, so repeated releases hand the listener the same instance.
            if (withheldFrom != shown) {
                withheldFrom = shown;
                withheldOf = shown.withheldView();
            }
            shown = withheldOf;
        }
        // Compared by identity; the memoised withheld view makes repeat calls here match.
        if (shown != state) {
            state = shown;
            listener.changed(shown);
        }
        // A negative nextInMs schedules nothing further. Otherwise the next check uses the same
        // +20 ms, minimum 50 ms rule as releaseSelected().
        if (pick.nextInMs >= 0) {
            main.postDelayed(releaseTask, Math.max(50, pick.nextInMs + 20));
        }
    }

    /** The state the memoised withheld view was built from, and that view. */
    private State withheldFrom, withheldOf;
}
