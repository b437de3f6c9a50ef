/*
 * Fetches sports scoreboards, multi-day fixtures, match summaries, standings and the current set
 * of cricket leagues as JSON over HTTP, and turns them into Game, Competitor, Goal and Stats
 * values. The instance methods call get, then pass the text to static parsers that work without
 * any network, so they can also be fed stored JSON. Scoreboard and fixture lists are cached per
 * instance under a league-path key, with fetch times in fetchedAt; both maps are touched only
 * under the instance lock, while network calls run outside it. Multi-day fixture requests run on a
 * shared pool of five daemon threads. The parsers catch JSON and runtime errors and return
 * whatever they built before the failure.
 */
package uk.pelnono.tv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caches belong to each instance, but the day-request thread pool is static and shared by
 * every instance.
 */
final class SportsFeed {
    /**
     * The string fields default to empty rather than null, so callers can test isEmpty without
     * null checks; periods holds one display value per line-score period.
     */
    static final class Competitor {
        String id = "";
        String name = "";
        String shortName = "";
        String abbreviation = "";
        String score = "";
        String homeAway = "";
        String record = "";
        String note = "";
        int order;
        boolean winner;
        boolean athlete;
        final List<String> periods = new ArrayList<>();

        /**
         * An abbreviation is used only when it has one to four characters, so "ARS" is returned as
         * is, while a five-character abbreviation falls through to shortName and then name.
         */
        String label() {
            if (!abbreviation.isEmpty() && abbreviation.length() <= 4) return abbreviation;
            if (!shortName.isEmpty()) return shortName;
            return name;
        }
    }

    /** A goal or red card. */
    static final class Goal {
        /**
         * The display clock text, possibly empty; text() omits it and its trailing space in that
         * case.
         */
        final String minute;
        final String player;
        /**
         * The id from the detail's team object, or empty when there is none; goalsOf compares it
         * with Competitor.id.
         */
        final String teamId;
        /**
         * True for red-card entries, which share this type with goals.
         */
        final boolean redCard;

        Goal(String minute, String player, String teamId, boolean redCard) {
            this.minute = minute; this.player = player;
            this.teamId = teamId; this.redCard = redCard;
        }

        /**
         * For example, minute "12'" and player "Smith" give "12' Smith", and an empty minute gives
         * just "Smith".
         */
        String text() {
            return (minute.isEmpty() ? "" : minute + " ") + player;
        }
    }

    /**
     * id is the event id, or "eventId/competitionId" when one event holds several competitions;
     * eventId stays the bare event id and is used for summary requests. start is epoch
     * milliseconds, or 0 when no date could be parsed.
     */
    static final class Game {
        String id = "";
        String eventId = "";
        String name = "";
        SportsLeagues.League league;
        /**
         * The parser sets this from the status type's state; live() and finished() test only "in"
         * and "post", so any other value counts as neither.
         */
        String state = "pre";
        String detail = "";
        String summary = "";
        long start;
        final List<Competitor> competitors = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        final List<Goal> goals = new ArrayList<>();
        /**
         * Set only when the feed supplied a status with a type; otherwise it stays null.
         */
        MatchClock clock;

        boolean live() { return state.equals("in"); }
        boolean finished() { return state.equals("post"); }
        /**
         * A field is any game with more than two competitors; the parser sorts these by their
         * order value.
         */
        boolean field() { return competitors.size() > 2; }

        /**
         * When no competitor is marked "home", the first one is used, so the result is null only
         * for an empty list.
         */
        Competitor home() {
            for (Competitor competitor : competitors)
                if (competitor.homeAway.equals("home")) return competitor;
            return competitors.isEmpty() ? null : competitors.get(0);
        }

        /**
         * The competitor chosen by home() is skipped, so a fallback home never comes back as away
         * too; with a single competitor the result is null.
         */
        Competitor away() {
            Competitor home = home();
            for (Competitor competitor : competitors)
                if (competitor != home && competitor.homeAway.equals("away")) return competitor;
            for (Competitor competitor : competitors)
                if (competitor != home) return competitor;
            return null;
        }
    }

    /**
     * Each row is {label, first team value, second team value}; events and scorers are display
     * lines ready to show.
     */
    static final class Stats {
        final List<String[]> rows = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        final List<String> scorers = new ArrayList<>();
    }

    /**
     * The default API root; the league path and an endpoint name are appended to it.
     */
    static final String BASE = "https://site.api.espn.com/apis/site/v2/sports/";
    /**
     * The cricket header feed, used only to discover which cricket leagues are current.
     */
    static final String CRICKET_NOW =
            "https://site.api.espn.com/apis/personalized/v2/scoreboard/header"
                    + "?sport=cricket&region=in&tz=Asia/Calcutta";

    /**
     * Freshness windows: 20 seconds for scoreboards, 5 minutes for fixture ranges and 10 minutes
     * for cricket leagues.
     */
    private static final long CACHE_MS = 20_000;
    private static final long FIXTURES_CACHE_MS = 300_000;
    private static final long CRICKET_CACHE_MS = 600_000;
    /**
     * Caps live and upcoming cricket leagues together, not each group on its own.
     */
    private static final int MAX_CRICKET_LEAGUES = 40;

    private final OkHttpClient http;
    private final String base;
    private final String cricketUrl;
    /**
     * Maps a cache key to a one-element array that holds the last fetch time; expire clears only
     * this map, so cached lists remain but are treated as stale.
     */
    private final Map<String, long[]> fetchedAt = new HashMap<>();
    private final Map<String, List<Game>> cache = new HashMap<>();
    /**
     * Starts empty with cricketAt at 0, which forces the first cricketLeagues call to fetch.
     */
    private List<SportsLeagues.League> cricket = Collections.emptyList();
    private long cricketAt;

    /**
     * Five daemon threads, so pending day requests never keep the JVM alive.
     */
    private static final ExecutorService DAY_REQUESTS =
            Executors.newFixedThreadPool(5, runnable -> {
                Thread thread = new Thread(runnable, "sports-days");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Filters game.goals by the competitor's id, red cards included; a null competitor gives an
     * empty list.
     */
    static List<Goal> goalsOf(Game game, Competitor competitor) {
        List<Goal> goals = new ArrayList<>();
        if (competitor == null) return goals;
        for (Goal goal : game.goals)
            if (goal.teamId.equals(competitor.id)) goals.add(goal);
        return goals;
    }

    SportsFeed(OkHttpClient http) { this(http, BASE); }

    SportsFeed(OkHttpClient http, String base) {
        this(http, base, CRICKET_NOW);
    }

    SportsFeed(OkHttpClient http, String base, String cricketUrl) {
        this.http = http;
        this.base = base;
        this.cricketUrl = cricketUrl;
    }

    /**
     * Returns the cached list when it is under 20 seconds old and force is false. The lock is
     * released during the request, so two callers can fetch at the same moment and the later write
     * wins; a failed request throws before the cache is touched.
     */
    List<Game> scoreboard(SportsLeagues.League league, boolean force)
            throws IOException {
        String key = league.path();
        synchronized (this) {
            long[] at = fetchedAt.get(key);
            if (!force && at != null && System.currentTimeMillis() - at[0] < CACHE_MS)
                return cache.get(key);
        }
        String json = get(base + league.path() + "/scoreboard");
        List<Game> games = parseScoreboard(json, league);
        synchronized (this) {
            fetchedAt.put(key, new long[] { System.currentTimeMillis() });
            cache.put(key, games);
        }
        return games;
    }

    /**
     * Only the timestamps are cleared, so the next scoreboard or fixtures call for any key fetches
     * again.
     */
    synchronized void expire() {
        fetchedAt.clear();
    }

    /**
     * Fetches every day in the range in parallel, merges them by game id and caches the sorted
     * result for 5 minutes under "path?firstDay-lastDay".
     */
    List<Game> fixtures(SportsLeagues.League league, long from, int days)
            throws IOException {
        // Cricket has no dated request here and goes straight to the cached scoreboard.
        if (league.cricket()) return scoreboard(league, false);
        // Days are computed in the default time zone, and the key uses the same day range, so two
        // from values on the same local day share one cache entry.
        List<String> dates = dayList(from, days, TimeZone.getDefault());
        String key = league.path() + "?"
                + dates(from, days, TimeZone.getDefault());
        synchronized (this) {
            long[] at = fetchedAt.get(key);
            if (at != null && System.currentTimeMillis() - at[0] < FIXTURES_CACHE_MS)
                return cache.get(key);
        }
        // Keyed by game id and filled in day order, so a game seen on several days keeps its first
        // copy.
        Map<String, Game> games = new LinkedHashMap<>();

        // Fetch the days in parallel.
        List<Future<List<Game>>> requests = new ArrayList<>();
        // Each task calls day(), which retries without the limit parameter if the first request
        // fails.
        for (String date : dates)
            requests.add(DAY_REQUESTS.submit(() -> day(league, date)));
        IOException failure = null;
        int loaded = 0;
        // Waits in submission order. A failed day keeps only the first failure and the loop goes
        // on, so the days that did load still count; a cause that is not an IOException is wrapped
        // in one with its text.
        for (Future<List<Game>> request : requests) {
            try {
                for (Game game : request.get())
                    games.putIfAbsent(game.id, game);
                loaded++;
            } catch (ExecutionException executionFailure) {
                if (failure != null) continue;
                Throwable cause = executionFailure.getCause();
                if (cause instanceof IOException) failure = (IOException) cause;
                else failure = new IOException(String.valueOf(cause));
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before throwing an IOException subtype, so callers
                // that only catch IOException can still detect the interruption.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted");
            }
        }
        List<Game> found = new ArrayList<>(games.values());

        // With no dated fixtures, fall back to the current scoreboard: live
        // games and games starting before the end of the requested range.
        if (found.isEmpty()) {
            try {
                // The end of the range, with zero or negative days counted as one; for example,
                // days = 3 gives from + 259,200,000 ms.
                long after = from + (long) Math.max(1, days) * 86_400_000L;
                // Uses the scoreboard's own 20-second cache, so this fallback may make no request
                // at all.
                for (Game game : scoreboard(league, false))
                    if (game.live() || game.start < after) found.add(game);
            } catch (IOException eventHistoryFailed) {
                // A scoreboard failure only propagates when no day loaded, and even then the first
                // day failure is preferred; if some day loaded, an empty list is returned and
                // cached.
                if (loaded == 0)
                    throw failure != null ? failure : eventHistoryFailed;
            }
        }
        // Games whose date did not parse have start 0 and sort first.
        found.sort((left, right) -> Long.compare(left.start, right.start));
        synchronized (this) {
            fetchedAt.put(key, new long[] { System.currentTimeMillis() });
            cache.put(key, found);
        }
        return found;
    }

    /**
     * The limit query parameter is tried first; if that request fails, the same URL without it is
     * tried, and a second failure reaches the future as its cause.
     */
    private List<Game> day(SportsLeagues.League league, String date)
            throws IOException {
        String url = base + league.path() + "/scoreboard?dates=" + date;
        try {
            return parseScoreboard(get(url + "&limit=300"), league);
        } catch (IOException limitFailed) {
            return parseScoreboard(get(url), league);
        }
    }

    /**
     * Gives "first-last" in yyyyMMdd form; dayList always yields at least one entry, so get(0)
     * cannot fail, and a one-day range repeats the same day on both sides.
     */
    static String dates(long from, int days, TimeZone zone) {
        List<String> dates = dayList(from, days, zone);
        return dates.get(0) + "-" + dates.get(dates.size() - 1);
    }

    /**
     * Steps by calendar day rather than by 86,400,000 ms, so a daylight-saving change neither
     * skips nor repeats a date. Each call makes its own formatter, so concurrent calls share no
     * formatter state.
     */
    static List<String> dayList(long from, int days, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(zone);
        Calendar calendar = Calendar.getInstance(zone, Locale.US);
        calendar.setTimeInMillis(from);
        List<String> dates = new ArrayList<>();
        for (int day = 0; day < Math.max(1, days); day++) {
            dates.add(format.format(calendar.getTime()));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    /**
     * Cricket leagues are discovered from the live match header, not a
     * fixed competition list. Invalid or empty leagues are skipped.
     */
    List<SportsLeagues.League> cricketLeagues() throws IOException {
        // cricketAt > 0 makes the first call fetch even though the empty list is already in place.
        synchronized (this) {
            if (cricketAt > 0
                    && System.currentTimeMillis() - cricketAt < CRICKET_CACHE_MS)
                return cricket;
        }
        // The fetch runs outside the lock; a partial or empty parse result is still cached for the
        // full 10 minutes.
        List<SportsLeagues.League> fresh = parseCricketLeagues(get(cricketUrl));
        synchronized (this) {
            cricket = fresh;
            cricketAt = System.currentTimeMillis();
        }
        SportsLeagues.setCricket(fresh);
        return fresh;
    }

    /**
     * Makes one uncached request per call and returns only the parsed Stats.
     */
    Stats summary(SportsLeagues.League league, Game game) throws IOException {
        String json = get(base + league.path() + "/summary?event=" + game.eventId);
        return parseSummary(json, game);
    }

    /**
     * The full match-centre page. The comparison rows are pulled from the same
     * response so the screen needs only one request.
     */
    MatchDetails details(SportsLeagues.League league, Game game)
            throws IOException {
        String json = get(base + league.path() + "/summary?event=" + game.eventId);
        // The same response text is parsed twice, once for the match page and once for its
        // comparison rows, which are appended to details.stats.
        MatchDetails details = MatchDetails.parse(json, game);
        details.stats.addAll(parseSummary(json, game).rows);
        return details;
    }

    /**
     * Best-effort league table from the v2 standings endpoint; empty on failure.
     */
    MatchDetails.Table table(SportsLeagues.League league, Game game) {
        try {
            // The standings root comes from base by swapping the path segment; if base lacks that
            // segment it is used unchanged.
            String path = base.replace("/apis/site/v2/", "/apis/v2/")
                    + league.path() + "/standings";
            Competitor home = game.home();
            Competitor away = game.away();
            return MatchDetails.parseStandings(get(path),
                    home == null ? "" : home.id, away == null ? "" : away.id);
        } catch (IOException failed) {
            // Only IOException is caught here, and it gives an empty table.
            return new MatchDetails.Table();
        }
    }

    /**
     * A 404 returns "{}", so parsers see an empty object and give empty results instead of an
     * error; any other unsuccessful status, or a missing body, throws "HTTP " plus the code. The
     * response is closed by try-with-resources.
     */
    private String get(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "ForgeTV")
                .build();
        try (Response response = http.newCall(request).execute()) {
            if (response.code() == 404) return "{}";
            if (!response.isSuccessful() || response.body() == null)
                throw new IOException("HTTP " + response.code());
            return response.body().string();
        }
    }

    /**
     * Reads sports[0].leagues. A league must have a name and an all-digit id, and leagues with at
     * least one "in" event come before the rest, each group in feed order. For example, items A
     * (live), B (upcoming) and C (live) give [A, C, B]. A league with no events array counts as
     * upcoming.
     */
    static List<SportsLeagues.League> parseCricketLeagues(String json) {
        List<SportsLeagues.League> leagues = new ArrayList<>();
        List<SportsLeagues.League> upcoming = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(
                    json == null || json.isEmpty() ? "{}" : json);
            JSONArray sports = root.optJSONArray("sports");
            JSONObject sport = sports == null ? null : sports.optJSONObject(0);
            JSONArray items = sport == null ? null : sport.optJSONArray("leagues");
            if (items == null) return leagues;
            for (int index = 0; index < items.length()
                    && leagues.size() + upcoming.size() < MAX_CRICKET_LEAGUES; index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                String id = item.optString("id");
                String name = item.optString("name");
                // "123" passes the check, while an empty id or one like "ipl" is skipped.
                if (id.isEmpty() || name.isEmpty() || !id.matches("\\d+")) continue;
                JSONArray events = item.optJSONArray("events");
                // Leagues with an empty event list are skipped.
                if (events != null && events.length() == 0) continue;
                boolean live = false;
                if (events != null)
                    for (int event = 0; event < events.length(); event++) {
                        JSONObject match = events.optJSONObject(event);
                        if (match != null && "in".equals(match.optString("status")))
                            live = true;
                    }
                (live ? leagues : upcoming).add(new SportsLeagues.League(
                        "cricket", id, name, "cricket", false));
            }
        } catch (JSONException | RuntimeException bad) {
            // Preserve whatever valid leagues were already parsed.
        }
        // Also runs after a parse error, so leagues parsed before the error are returned
        // live-first.
        leagues.addAll(upcoming);
        return leagues;
    }

    /**
     * Competitions come from the event's own list and then from every grouping. For a field
     * league, or an event with at most one competition, only the first competition is tried, even
     * if it yields no game; otherwise each competition can become its own game.
     */
    static List<Game> parseScoreboard(String json, SportsLeagues.League league) {
        List<Game> games = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            JSONArray events = root.optJSONArray("events");
            if (events == null) return games;
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                if (event == null) continue;
                List<JSONObject> competitions = new ArrayList<>();
                JSONArray directCompetitions = event.optJSONArray("competitions");
                if (directCompetitions != null)
                    for (int comp = 0; comp < directCompetitions.length(); comp++)
                        if (directCompetitions.optJSONObject(comp) != null)
                            competitions.add(directCompetitions.optJSONObject(comp));
                JSONArray groupings = event.optJSONArray("groupings");
                if (groupings != null)
                    for (int group = 0; group < groupings.length(); group++) {
                        JSONObject grouping = groupings.optJSONObject(group);
                        JSONArray grouped = grouping == null ? null
                                : grouping.optJSONArray("competitions");
                        if (grouped != null)
                            for (int comp = 0; comp < grouped.length(); comp++)
                                if (grouped.optJSONObject(comp) != null)
                                    competitions.add(grouped.optJSONObject(comp));
                    }
                boolean singleMatch = league.field
                        || competitions.size() <= 1;
                for (JSONObject competition : competitions) {
                    Game game = game(event, competition, league);
                    if (game != null) games.add(game);
                    if (singleMatch) break;
                }
            }
        } catch (JSONException | RuntimeException bad) {
            // Return any already-parsed games.
        }
        return games;
    }

    /**
     * Returns null when the competition lists fewer than two competitors, or fewer than two named
     * competitors remain after parsing.
     */
    private static Game game(JSONObject event,
                             JSONObject competition,
                             SportsLeagues.League league) throws JSONException {
        JSONArray competitors = competition.optJSONArray("competitors");
        if (competitors == null || competitors.length() < 2) return null;
        Game game = new Game();
        game.league = league;
        game.eventId = event.optString("id");
        game.id = game.eventId;
        game.name = event.optString("name");
        String competitionId = competition.optString("id");
        // For example, event "401" with competition "7" gets id "401/7", so separate competitions
        // of one event don't merge in fixtures' putIfAbsent; eventId stays "401".
        if (!competitionId.isEmpty() && !competitionId.equals(game.id)
                && !league.field) {
            game.id = event.optString("id") + "/" + competitionId;
        }
        // Uses the competition's date, then its startDate, then the event's date; text that
        // doesn't parse gives 0.
        game.start = parseDate(competition.optString("date",
                competition.optString("startDate",
                        event.optString("date"))));

        JSONObject status = competition.optJSONObject("status");
        // Falls back to the event's status when the competition has no status or its status has no
        // type.
        if (status == null || status.optJSONObject("type") == null)
            status = event.optJSONObject("status");
        JSONObject type = status == null
                ? null : status.optJSONObject("type");
        if (type != null) {
            game.state = type.optString("state", "pre");
            String clock = status.optString("displayClock");
            String detail = type.optString("detail");
            String shortDetail = type.optString("shortDetail");
            // Live non-cricket games prefer shortDetail, then the display clock, then detail; for
            // example, an empty shortDetail with clock "67'" gives "67'". All other games prefer
            // shortDetail, then detail, then "Live" when the game is live.
            game.detail = game.state.equals("in") && !league.cricket()
                    ? firstNonEmpty(shortDetail, clock, detail)
                    : firstNonEmpty(shortDetail, detail,
                    game.state.equals("in") ? "Live" : "");
        }
        if (status != null && type != null) {
            // has("clock") is passed along with the value, so a missing clock is not confused with
            // a real 0.
            game.clock = MatchClock.of(status.optDouble("clock", 0),
                    status.has("clock"), type.optString("name"), game.state,
                    league.family, System.currentTimeMillis());
        }
        // For cricket, the status summary is preferred and the competition note is the fallback.
        if (league.cricket() && status != null)
            game.summary = firstNonEmpty(status.optString("summary"),
                    competition.optString("note"));

        for (int index = 0; index < competitors.length(); index++) {
            JSONObject item = competitors.optJSONObject(index);
            if (item == null) continue;
            Competitor competitor = new Competitor();
            // A team object takes precedence over an athlete object, and athlete is true whenever
            // there is no team, even if the athlete object is also absent.
            JSONObject team = item.optJSONObject("team");
            JSONObject identity = item.optJSONObject("athlete");
            if (team != null) identity = team;
            competitor.athlete = team == null;
            if (identity != null) {
                competitor.id = identity.optString("id");
                competitor.name = firstNonEmpty(identity.optString("displayName"),
                        identity.optString("fullName"),
                        identity.optString("name"));
                competitor.shortName = firstNonEmpty(
                        identity.optString("shortDisplayName"),
                        identity.optString("shortName"),
                        identity.optString("lastName"),
                        competitor.name);
                competitor.abbreviation = identity.optString("abbreviation");
            }
            // Fall back to fields on the competitor itself.
            if (competitor.id.isEmpty()) competitor.id = item.optString("id");
            if (competitor.name.isEmpty())
                competitor.name = firstNonEmpty(item.optString("displayName"),
                        item.optString("name"));
            competitor.homeAway = item.optString("homeAway");
            competitor.winner = item.optBoolean("winner");
            // Defaults to the one-based position in the feed when order is missing.
            competitor.order = item.optInt("order", index + 1);
            competitor.score = score(item);
            // Cricket builds its innings score and note; other leagues get per-period scores only
            // for teams in leagues that SportsLeagues.periodised accepts.
            if (league.cricket()) cricketScore(competitor, item);
            else if (team != null && SportsLeagues.periodised(league)) periods(competitor, item);
            JSONArray records = item.optJSONArray("records");
            if (records != null && records.length() > 0 && records.optJSONObject(0) != null)
                competitor.record = records.optJSONObject(0).optString("summary");
            // Competitors without a name are dropped, so the size check below counts only named
            // ones.
            if (!competitor.name.isEmpty()) game.competitors.add(competitor);
        }
        if (game.competitors.size() < 2) return null;
        if (game.field()) game.competitors.sort(
                (left, right) -> Integer.compare(left.order, right.order));

        // Scoring plays and red cards from the competition details.
        JSONArray details = competition.optJSONArray("details");
        // A detail is kept when it is flagged as a scoring play, or its type text contains "goal",
        // "try" or "red card"; each kept detail adds an events line and a Goal.
        if (details != null) for (int index = 0; index < details.length(); index++) {
            JSONObject detail = details.optJSONObject(index);
            if (detail == null) continue;
            JSONObject detailType = detail.optJSONObject("type");
            String text = detailType == null ? "" : detailType.optString("text");
            boolean goal = detail.optBoolean("scoringPlay")
                    || text.toLowerCase(Locale.ROOT).contains("goal")
                    || text.toLowerCase(Locale.ROOT).contains("try");
            boolean red = text.toLowerCase(Locale.ROOT).contains("red card");
            if (!goal && !red) continue;
            JSONObject clock = detail.optJSONObject("clock");
            String minute = clock == null ? ""
                    : clock.optString("displayValue");
            JSONArray involved = detail.optJSONArray("athletesInvolved");
            String player = involved != null && involved.length() > 0
                    && involved.optJSONObject(0) != null
                    ? involved.optJSONObject(0).optString("displayName")
                    : "";
            JSONObject teamObject = detail.optJSONObject("team");
            String team = "";
            // The team label is the shortName of the competitor whose id matches; it stays empty
            // when none matches.
            if (teamObject != null) for (Competitor competitor : game.competitors)
                if (competitor.id.equals(teamObject.optString("id")))
                    team = competitor.shortName;
            // For example, minute "23'", a red card, player "Smith" and team "ARS" give "23' Red
            // card · Smith (ARS)"; with no player, the type text is used instead.
            game.events.add((minute.isEmpty() ? "" : minute + " ")
                    + (red ? "Red card · " : "")
                    + (player.isEmpty() ? text : player)
                    + (team.isEmpty() ? "" : " (" + team + ")"));
            String scorerText = text.toLowerCase(Locale.ROOT);
            // "own goal" is checked before "penalty", so type text with "Penalty" gives "Smith
            // (pen)" and text with "Own Goal" gives "Smith (OG)".
            String scorerLabel = (player.isEmpty() ? text : player)
                    + (scorerText.contains("own goal") ? " (OG)"
                    : scorerText.contains("penalty") ? " (pen)" : "");
            // Red cards are stored here as well, with redCard set, so goalsOf returns both kinds.
            game.goals.add(new Goal(minute, scorerLabel,
                    teamObject == null ? "" : teamObject.optString("id"), red));
        }
        return game;
    }

    /**
     * With no score, innings runs are joined with " & " and "/wickets" is added only below ten
     * wickets. For example, {250 runs, 10 wickets} and {120, 4} give "250 & 120/4". Otherwise, a
     * parenthesised part moves to note: "245/6 (50 ov)" gives score "245/6" and note "50 ov".
     */
    private static void cricketScore(Competitor competitor, JSONObject item) {
        if (competitor.score.isEmpty()) {
            JSONArray innings = item.optJSONArray("linescores");
            StringBuilder score = new StringBuilder();
            if (innings != null) for (int index = 0; index < innings.length(); index++) {
                JSONObject inning = innings.optJSONObject(index);
                if (inning == null || !inning.has("runs")) continue;
                if (score.length() > 0) score.append(" & ");
                score.append(inning.optInt("runs"));
                int wickets = inning.optInt("wickets");
                if (inning.has("wickets") && wickets < 10)
                    score.append('/').append(wickets);
            }
            competitor.score = score.toString();
        } else {
            int open = competitor.score.indexOf('(');
            // open > 0 leaves a score that starts with "(" unsplit, and a missing ")" takes the
            // rest of the string as the note.
            if (open > 0) {
                int close = competitor.score.indexOf(')', open);
                competitor.note = competitor.score.substring(open + 1,
                        close < 0 ? competitor.score.length() : close).trim();
                competitor.score = competitor.score.substring(0, open).trim();
            }
        }
    }

    /**
     * Adds one entry per non-null line score, using displayValue or else value, so "3.0" becomes
     * "3".
     */
    private static void periods(Competitor competitor, JSONObject item) {
        JSONArray periods = item.optJSONArray("linescores");
        if (periods == null) return;
        for (int index = 0; index < periods.length(); index++) {
            JSONObject period = periods.optJSONObject(index);
            if (period != null) {
                String display = firstNonEmpty(period.optString("displayValue"),
                        period.optString("value"));
                // Drop a trailing ".0" from whole-number values.
                if (display.endsWith(".0"))
                    display = display.substring(0, display.length() - 2);
                competitor.periods.add(display);
            }
        }
    }

    /**
     * An object score uses displayValue, then value. A scalar is turned to text with a trailing
     * ".0" dropped (2.0 gives "2"). With neither, the line scores are joined with spaces, for
     * example "6 4 7", and with no line scores either the result is "".
     */
    private static String score(JSONObject item) {
        Object object = item.opt("score");
        if (object instanceof JSONObject) {
            JSONObject score = (JSONObject) object;
            return score.optString("displayValue", score.optString("value"));
        }
        String scalar = object == null || object == JSONObject.NULL
                ? "" : String.valueOf(object);
        if (!scalar.isEmpty()) {
            if (scalar.endsWith(".0"))
                scalar = scalar.substring(0, scalar.length() - 2);
            return scalar;
        }
        JSONArray linescores = item.optJSONArray("linescores");
        if (linescores != null && linescores.length() > 0) {
            StringBuilder joined = new StringBuilder();
            for (int index = 0; index < linescores.length(); index++) {
                JSONObject line = linescores.optJSONObject(index);
                if (line == null) continue;
                if (joined.length() > 0) joined.append(' ');
                String value = line.optString("displayValue", line.optString("value"));
                if (value.endsWith(".0")) value = value.substring(0, value.length() - 2);
                joined.append(value);
            }
            return joined.toString();
        }
        return "";
    }

    /**
     * Boxscore teams are matched to home and away by id; if either side is unmatched, the first
     * two array entries are used in order. Rows are the union of stat labels, in the order first
     * seen.
     */
    static Stats parseSummary(String json, Game game) {
        Stats stats = new Stats();
        try {
            JSONObject root = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            // Prefer matching team IDs; fall back to order.
            JSONObject box = root.optJSONObject("boxscore");
            JSONArray teams = box == null ? null : box.optJSONArray("teams");
            if (teams != null && teams.length() >= 2) {
                JSONObject first = null;
                JSONObject second = null;
                Competitor home = game.home();
                Competitor away = game.away();
                for (int index = 0; index < teams.length(); index++) {
                    JSONObject team = teams.optJSONObject(index);
                    if (team == null) continue;
                    String identity = team.optJSONObject("team") == null
                            ? "" : team.optJSONObject("team").optString("id");
                    // else-if stops a team that matched home from also being taken as the second
                    // team.
                    if (home != null && identity.equals(home.id)) first = team;
                    else if (away != null && identity.equals(away.id)) second = team;
                }
                if (first == null || second == null) {
                    first = teams.optJSONObject(0);
                    second = teams.optJSONObject(1);
                }
                LinkedHashMap<String, String[]> rows = new LinkedHashMap<>();
                collect(rows, first, 0);
                collect(rows, second, 1);
                for (Map.Entry<String, String[]> row : rows.entrySet())
                    stats.rows.add(new String[] {
                            row.getKey(), row.getValue()[0], row.getValue()[1] });
            }
            JSONArray events = root.optJSONArray("keyEvents");
            if (events != null) for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                if (event == null) continue;
                JSONObject type = event.optJSONObject("type");
                String typeText = type == null ? "" : type.optString("text");
                // Skips marker entries with empty type text, kickoff, halftime, or any type text
                // starting with "start" or "end", ignoring case.
                if (typeText.isEmpty() || typeText.equalsIgnoreCase("Kickoff")
                        || typeText.equalsIgnoreCase("Halftime")
                        || typeText.toLowerCase(Locale.ROOT).startsWith("start")
                        || typeText.toLowerCase(Locale.ROOT).startsWith("end"))
                    continue;
                JSONObject clock = event.optJSONObject("clock");
                String minute = clock == null ? ""
                        : clock.optString("displayValue");
                // Uses shortText, then text, then the type text.
                String text = event.optString("shortText",
                        event.optString("text"));
                if (text.isEmpty()) text = typeText;
                stats.events.add((minute.isEmpty() ? "" : minute + " ") + text);
            }
            // keyEvents is scanned again for scorers, then scoringPlays are added; identical lines
            // from the two sources appear only once.
            collectScorers(stats, events, game);
            collectScorers(stats, root.optJSONArray("scoringPlays"), game);
        } catch (JSONException | RuntimeException bad) {
            // Return whatever was parsed.
        }
        return stats;
    }

    /**
     * An entry counts when it is flagged as a scoring play, or its type text contains goal,
     * penalty, touchdown, try or red card. The scorer falls back to the entry's shortText, text or
     * type text, and the team label prefers the abbreviation over shortName. Each line is added
     * only if an identical one isn't already present.
     */
    private static void collectScorers(Stats stats, JSONArray plays,
                                       Game game) {
        if (plays == null) return;
        for (int index = 0; index < plays.length(); index++) {
            JSONObject play = plays.optJSONObject(index);
            if (play == null) continue;
            JSONObject type = play.optJSONObject("type");
            String typeText = type == null ? "" : type.optString("text");
            String lower = typeText.toLowerCase(Locale.ROOT);
            boolean red = lower.contains("red card");
            boolean score = play.optBoolean("scoringPlay")
                    || lower.contains("goal") || lower.contains("penalty")
                    || lower.contains("touchdown") || lower.contains("try")
                    || red;
            if (!score) continue;
            JSONObject clock = play.optJSONObject("clock");
            String minute = clock == null ? ""
                    : clock.optString("displayValue");
            JSONArray athletes = play.optJSONArray("athletesInvolved");
            JSONObject athlete = athletes == null ? null
                    : athletes.optJSONObject(0);
            String scorer = athlete == null ? ""
                    : athlete.optString("displayName");
            if (scorer.isEmpty())
                scorer = firstNonEmpty(play.optString("shortText"),
                        play.optString("text"), typeText);
            JSONObject team = play.optJSONObject("team");
            String teamId = team == null ? "" : team.optString("id");
            String teamLabel = "";
            if (game != null) for (Competitor competitor : game.competitors)
                if (competitor.id.equals(teamId)) {
                    teamLabel = competitor.abbreviation.isEmpty()
                            ? competitor.shortName : competitor.abbreviation;
                    break;
                }
            // A missing game or league is treated as football for the choice of prefix.
            boolean football = game == null || game.league == null
                    || game.league.family.equals("football");
            String prefix = red ? "🟥 "
                    : football ? "⚽ " : "• ";
            String line = prefix
                    + (minute.isEmpty() ? "" : minute + " ")
                    + scorer
                    + (teamLabel.isEmpty() ? "" : " · " + teamLabel);
            if (!stats.scorers.contains(line)) stats.scorers.add(line);
        }
    }

    /**
     * The label falls back from label to readable(name) to abbreviation, and the value from
     * displayValue to value; stats missing either are skipped. A new row starts as {"–", "–"}, so
     * a stat reported by only one team shows "–" for the other. A repeated label overwrites that
     * side's value.
     */
    private static void collect(LinkedHashMap<String, String[]> rows,
                                JSONObject team, int side) {
        JSONArray statistics = team == null ? null : team.optJSONArray("statistics");
        if (statistics == null) return;
        for (int index = 0; index < statistics.length(); index++) {
            JSONObject stat = statistics.optJSONObject(index);
            if (stat == null) continue;
            String label = firstNonEmpty(stat.optString("label"),
                    readable(stat.optString("name")), stat.optString("abbreviation"));
            String value = firstNonEmpty(stat.optString("displayValue"),
                    stat.optString("value"));
            if (label.isEmpty() || value.isEmpty()) continue;
            String[] pair = rows.get(label);
            if (pair == null) {
                pair = new String[] { "–", "–" };
                rows.put(label, pair);
            }
            pair[side] = value;
        }
    }

    /**
     * Capitalises the first character and puts a space before each later uppercase letter, so
     * "possessionPct" becomes "Possession Pct".
     */
    static String readable(String name) {
        if (name == null || name.isEmpty()) return "";
        StringBuilder label = new StringBuilder();
        for (int index = 0; index < name.length(); index++) {
            char character = name.charAt(index);
            if (index == 0) character = Character.toUpperCase(character);
            else if (Character.isUpperCase(character)) label.append(' ');
            label.append(character);
        }
        return label.toString();
    }

    /**
     * Tries UTC timestamps with minute, second and millisecond precision in turn, each with a new
     * formatter; empty or unmatched text gives 0.
     */
    private static long parseDate(String value) {
        if (value == null || value.isEmpty()) return 0;
        String[] patterns = { "yyyy-MM-dd'T'HH:mm'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" };
        for (String pattern : patterns)
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return format.parse(value).getTime();
            } catch (ParseException ignored) { }
        return 0;
    }

    /**
     * Skips null, empty and the literal text "null", and returns "" when every value is skipped.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values)
            if (value != null && !value.isEmpty() && !value.equals("null"))
                return value;
        return "";
    }
}
