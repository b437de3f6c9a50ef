// Stand-in HTTPS server for the fixed outside hosts the app calls (titles, synopses, intros, sports, releases).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the fixed https hosts the app calls, with their constants kept: the TMDB API and
 * image host (TitleArt), Wikipedia and TVmaze (SynopsisLookup), theintrodb and TVmaze
 * (SkipIntro), the ESPN-style sports site API (SportsFeed: scoreboard, fixtures by date, summary,
 * standings, cricket header) and the GitHub-style releases feed with its APK download
 * (UpdateFeed). One HttpsServer on 127.0.0.1 answers each request by its Host header, computed
 * per request from web-titles.txt, web-sports.txt and web-releases.txt beside this file; games
 * are placed relative to now, and 404 answers what the data lacks. At start keytool makes a
 * self-signed certificate for every host; the trust store and a hosts file for
 * -Djdk.net.hosts.file / -Djavax.net.ssl.trustStore are written beside it. Run from the project
 * root: java stubs/servers/stubs/WebServices.java [--port 443]
 */
public final class WebServices {
    static final List<String> HOSTS = List.of("api.themoviedb.org", "image.tmdb.org",
            "en.wikipedia.org", "api.tvmaze.com", "api.theintrodb.org", "site.api.espn.com",
            "api.github.com", "github.com");
    private static final String PASSWORD = "stand-in";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String APK = "application/vnd.android.package-archive";
    private static final long MINUTE = 60_000L, DAY = 86_400_000L;

    private final List<Title> titles = new ArrayList<>();
    private final List<String[]> episodes = new ArrayList<>();
    private final List<League> leagues = new ArrayList<>();
    private final List<String[]> releases = new ArrayList<>();
    private final Map<String, byte[]> assets = new HashMap<>();
    private String[] given, family;
    private String repo;

    /** Serves on 127.0.0.1:port from the data folder, writing the TLS files and hosts file to out. */
    public static HttpsServer start(int port, Path data, Path out) throws Exception {
        WebServices web = new WebServices(data);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(out)));
        server.createContext("/", web::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "web-services");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.out.println("https on 127.0.0.1:" + server.getAddress().getPort() + " for " + HOSTS
                + "\nhosts file:  " + out.resolve("hosts").toAbsolutePath()
                + "\ntrust store: " + out.resolve("truststore.jks").toAbsolutePath()
                + " (password " + PASSWORD + ")");
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 443;
        start(port, Path.of("stubs/servers/stubs"), Path.of("target/web-services"));
    }

    private WebServices(Path data) throws IOException {
        for (String[] row : rows(data.resolve("web-titles.txt")))
            if (row[0].equals("episode")) episodes.add(row);
            else titles.add(new Title(row));
        for (String[] row : rows(data.resolve("web-sports.txt"))) {
            String[] rest = Arrays.copyOfRange(row, 1, row.length);
            if (row[0].equals("given")) given = rest;
            else if (row[0].equals("family")) family = rest;
            else if (row[0].equals("league")) leagues.add(new League(rest, leagues.size()));
            else leagues.get(leagues.size() - 1).teams.add(rest);
        }
        for (String[] row : rows(data.resolve("web-releases.txt"))) {
            if (row[0].equals("repo")) repo = row[1];
            else { releases.add(row); assets.put(row[1], apk(row)); }
        }
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim().split("\\s*\\|\\s*", -1));
        return rows;
    }

    /** One film or show of web-titles.txt; a show's id is its TMDB and its TVmaze id. */
    private static final class Title {
        final String kind, id, name, date, imdb, overview;
        final String[] ratings;
        final double vote;
        final int votes, seasons, episodes, introStart, introLength;

        Title(String[] f) {
            kind = f[0]; id = f[1]; name = f[2]; date = f[3]; imdb = f[4];
            vote = Double.parseDouble(f[5]); votes = number(f[6]); ratings = f[7].split(",");
            seasons = number(f[8]); episodes = number(f[9]);
            introStart = number(f[10]); introLength = number(f[11]); overview = f[12];
        }

        boolean movie() { return kind.equals("movie"); }
        String year() { return date.substring(0, 4); }
    }

    /** One league of web-sports.txt: how its games are played and scheduled, and its teams. */
    private static final class League {
        final int index, periods, minutes, pause, every, subs;
        final double rate;
        final String path, name, model, formation;
        final String[] positions, labels;
        final double[] chances;
        final List<String[]> teams = new ArrayList<>();

        League(String[] f, int index) {
            this.index = index; path = f[0]; name = f[1]; model = f[2];
            rate = Double.parseDouble(f[3]); periods = number(f[4]); minutes = number(f[5]);
            pause = number(f[6]); every = number(f[7]); formation = f[8];
            positions = f[9].split(" "); subs = number(f[10]);
            String[] stats = f[11].isEmpty() ? new String[0] : f[11].split(",");
            labels = new String[stats.length]; chances = new double[stats.length];
            for (int k = 0; k < stats.length; k++) {
                labels[k] = stats[k].split(":")[0];
                chances[k] = Double.parseDouble(stats[k].split(":")[1]);
            }
        }

        int slots() { return 1440 / every; }
        boolean football() { return model.equals("football"); }
    }

    /** A goal, card, substitution or marker at a minute; side -1 is neither team. */
    private static final class Incident {
        final int minute, side;
        final String type;
        final String[] players;

        Incident(int minute, int side, String type, String... players) {
            this.minute = minute; this.side = side; this.type = type; this.players = players;
        }
    }

    /** One game of a league, its state computed for a moment from its day, slot and the rules. */
    private final class Game {
        final League league;
        final long key, start;
        final String id;
        final String[][] teams;
        final int[] score = new int[2];
        final String[] shown = {"", ""};
        final List<List<Integer>> lines = List.of(new ArrayList<>(), new ArrayList<>());
        final List<Incident> incidents = new ArrayList<>();
        final int[][] stats;
        String state = "pre", status = "STATUS_SCHEDULED", detail, display = "0'", summary;
        int period, winner = -1;
        long clock;

        Game(League league, long day, int slot, long now) {
            this.league = league;
            key = (league.index + 1) * 10_000_000L + day * 100 + slot;
            id = String.valueOf(key);
            start = day * DAY + slot * league.every * MINUTE;
            // Each round of slots plays every team once. The rounds of a day turn a shuffle of the
            // day round its first team, so no two teams meet twice in a day.
            int half = league.teams.size() / 2;
            List<String[]> order = new ArrayList<>(league.teams);
            order.sort(Comparator.comparingDouble(team -> rnd(key / 100, Long.parseLong(team[0]))));
            Collections.rotate(order.subList(1, half * 2), slot / half);
            teams = new String[][] {order.get(slot % half), order.get(half * 2 - 1 - slot % half)};
            stats = new int[2][league.labels.length];
            detail = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm 'UTC'", Locale.UK)
                    .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(start));
            long seconds = Math.floorDiv(now - start, 1000);
            if (league.model.equals("cricket")) cricket(seconds);
            else if (seconds >= 0) play(seconds);
        }

        /** Periods of play with breaks; events fall at the end of each game minute. */
        private void play(long t) {
            long length = league.minutes * 60L, cycle = length + league.pause * 60L, played;
            boolean pause = false;
            if (t >= league.periods * cycle - league.pause * 60L) {
                state = "post"; period = league.periods; played = period * length;
            } else {
                state = "in"; period = (int) (t / cycle) + 1; pause = t % cycle >= length;
                played = (period - 1) * length + Math.min(t % cycle, length);
            }
            for (int p = 0; p < period; p++) { lines.get(0).add(0); lines.get(1).add(0); }
            for (int minute = 1; minute * 60L <= played; minute++) minute(minute);
            shown[0] = String.valueOf(score[0]);
            shown[1] = String.valueOf(score[1]);
            boolean down = !league.football();
            clock = down ? (state.equals("in") && !pause ? period * length - played : 0) : played;
            display = down ? clock / 60 + ":" + String.format("%02d", clock % 60)
                    : (state.equals("in") && !pause ? played / 60 + 1 : played / 60) + "'";
            if (state.equals("post")) {
                status = league.football() ? "STATUS_FULL_TIME" : "STATUS_FINAL";
                detail = league.football() ? "FT" : "Final";
                winner = score[0] > score[1] ? 0 : score[1] > score[0] ? 1 : -1;
            } else if (pause) {
                boolean half = period * 2 == league.periods;
                status = half ? "STATUS_HALFTIME" : "STATUS_END_PERIOD";
                detail = half ? "Halftime" : "End of " + ordinal(period);
            } else {
                status = "STATUS_IN_PROGRESS";
                detail = down ? display + " - " + ordinal(period) : display;
            }
        }

        private void minute(int m) {
            int p = (m - 1) / league.minutes;
            if (league.football() && m == 1) incidents.add(new Incident(m, -1, "Kickoff"));
            for (int side = 0; side < 2; side++) {
                double r = rnd(key, side, m);
                if (league.model.equals("points")) add(side, p, (int) (r * league.rate));
                else if (r < league.rate) {
                    add(side, p, 1);
                    boolean penalty = league.football() && rnd(key, side, m, 1) < 0.12;
                    incidents.add(new Incident(m, side, penalty ? "Penalty - Scored" : "Goal", outfield(side, m, 2)));
                }
                if (league.football()) {
                    double card = rnd(key, side, m, 3);
                    if (card < 0.02) incidents.add(new Incident(m, side,
                            card < 0.0008 ? "Red Card" : "Yellow Card", outfield(side, m, 4)));
                    for (int j = 0; j < 3; j++) if (m == 55 + pick(30, key, side, j, 5))
                        incidents.add(new Incident(m, side, "Substitution",
                                player(teams[side], league.positions.length + j),
                                player(teams[side], 1 + (pick(10, key, side, 6) + 3 * j) % 10)));
                }
                for (int k = 0; k < league.chances.length; k++)
                    if (rnd(key, side, m, 10 + k) < league.chances[k]) stats[side][k]++;
            }
            if (league.football() && m == league.minutes) incidents.add(new Incident(m, -1, "Halftime"));
        }

        private void add(int side, int period, int points) {
            score[side] += points;
            lines.get(side).set(period, lines.get(side).get(period) + points);
        }

        private String outfield(int side, int minute, int salt) {
            return player(teams[side], 1 + pick(league.positions.length - 1, key, side, minute, salt));
        }

        /** Two innings of rate overs, a ball every innings length / balls; the chase may end early. */
        private void cricket(long t) {
            int balls = (int) league.rate * 6, first = pick(2, key, 3), second = 1 - first;
            long per = league.minutes * 60L / balls, gap = (league.minutes + league.pause) * 60L;
            int[] wickets = new int[2], bowled = new int[2];
            boolean over = false;
            for (int innings = 0; innings < 2 && t >= innings * gap; innings++) {
                int side = innings == 0 ? first : second, b = 0;
                while (b < balls && wickets[side] < 10 && (innings == 0 || score[side] <= score[first])
                        && t >= innings * gap + (b + 1) * per) {
                    double r = rnd(key, innings, b++);
                    if (r < 0.04) wickets[side]++;
                    else score[side] += r < .38 ? 0 : r < .70 ? 1 : r < .80 ? 2 : r < .81 ? 3 : r < .93 ? 4 : 6;
                }
                bowled[side] = b;
                shown[side] = score[side] + (wickets[side] < 10 ? "/" + wickets[side] : "")
                        + " (" + b / 6 + (b % 6 == 0 ? "" : "." + b % 6) + " ov)";
                over = innings == 1 && (b == balls || wickets[side] == 10 || score[side] > score[first]);
            }
            String batting = teams[first][3], chasing = teams[second][3];
            int need = score[first] + 1 - score[second];
            if (t < 0) summary = "Match starts " + detail;
            else if (over) {
                winner = score[second] > score[first] ? second : score[second] < score[first] ? first : -1;
                summary = winner == second ? chasing + " won by " + (10 - wickets[second]) + " wickets"
                        : winner == first ? batting + " won by " + (score[first] - score[second]) + " runs"
                        : "Match tied";
            } else if (t >= gap) summary = chasing + " need " + need + " runs from " + (balls - bowled[second]) + " balls";
            else if (bowled[first] == balls || wickets[first] == 10) summary = "Innings break: " + chasing + " need " + need + " runs";
            else summary = batting + " elected to bat";
            if (t >= 0) {
                state = over ? "post" : "in";
                status = over ? "STATUS_FINAL" : "STATUS_IN_PROGRESS";
            }
            detail = summary;
        }
    }

    private String player(String[] team, int number) {
        long id = Long.parseLong(team[0]);
        return given[pick(given.length, id, number, 1)] + " " + family[pick(family.length, id, number, 2)];
    }

    // ---- Requests ----

    private record Reply(int status, String type, byte[] body) { }

    private static Reply reply(int status, Object json) {
        return new Reply(status, JSON, json(json).getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            Reply reply;
            try {
                reply = serve(host, uri.getRawPath(), query, System.currentTimeMillis());
            } catch (RuntimeException bad) {
                reply = reply(400, o("message", String.valueOf(bad)));
            }
            if (reply == null) reply = reply(404, o("message", "Not Found"));
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(reply.status(), head ? -1 : reply.body().length);
            if (!head) exchange.getResponseBody().write(reply.body());
        } finally {
            exchange.close();
        }
    }

    /** The answer for one request, or null for 404. */
    private Reply serve(String host, String path, Map<String, String> q, long now) throws IOException {
        switch (host) {
            case "api.themoviedb.org": return tmdb(path, q);
            case "image.tmdb.org": return image(path);
            case "en.wikipedia.org": return wikipedia(path, q);
            case "api.tvmaze.com": return tvmaze(path, q);
            case "api.theintrodb.org": return introdb(path, q);
            case "site.api.espn.com": return sports(path, q, now);
            case "api.github.com": return releases(path, q);
            case "github.com": return download(path);
            default: return null;
        }
    }

    // ---- TMDB ----

    private Reply tmdb(String path, Map<String, String> q) {
        // Any non-empty api_key is accepted here, whereas TMDB checks the key itself and answers
        // this 401 for a wrong key as well as a missing one.
        if (q.getOrDefault("api_key", "").isEmpty()) return reply(401, o("status_code", 7,
                "status_message", "Invalid API key: You must be granted a valid key.", "success", false));
        String[] m = match("/3/search/(movie|tv)", path);
        if (m != null) {
            boolean movie = m[1].equals("movie");
            String year = q.getOrDefault(movie ? "year" : "first_air_date_year", "");
            List<Object> results = new ArrayList<>();
            for (Title t : found(m[1], q.get("query")))
                if (year.isEmpty() || t.year().equals(year)) results.add(o("id", Long.parseLong(t.id),
                        movie ? "title" : "name", t.name, movie ? "release_date" : "first_air_date", t.date,
                        "overview", t.overview));
            // The page query parameter is ignored and every match comes back on page 1 with
            // total_pages 1, whereas TMDB search splits results into pages of 20 and honours page.
            return reply(200, o("page", 1, "results", results, "total_results", results.size(), "total_pages", 1));
        }
        m = match("/3/(movie|tv)/(\\d+)", path);
        Title t = m == null ? null : title(m[1], m[2]);
        if (t == null) return null;
        boolean movie = t.movie();
        Map<String, Object> out = o("id", Long.parseLong(t.id), movie ? "title" : "name", t.name,
                movie ? "original_title" : "original_name", t.name,
                movie ? "release_date" : "first_air_date", t.date, "overview", t.overview,
                "vote_average", t.vote, "vote_count", t.votes);
        List<String> extra = Arrays.asList(q.getOrDefault("append_to_response", "").split(","));
        if (extra.contains("images")) out.put("images", o(
                "logos", List.of(o("file_path", "/l" + t.id + ".png", "iso_639_1", "en")),
                "backdrops", List.of(o("file_path", "/b" + t.id + ".png", "iso_639_1", null))));
        List<Object> ratings = new ArrayList<>();
        for (String pair : t.ratings) {
            String[] rating = pair.split(":");
            ratings.add(movie ? o("iso_3166_1", rating[0], "release_dates", List.of(o("certification",
                    rating[1], "type", 3, "release_date", t.date + "T00:00:00.000Z")))
                    : o("iso_3166_1", rating[0], "rating", rating[1]));
        }
        String block = movie ? "release_dates" : "content_ratings";
        if (extra.contains(block)) out.put(block, o("results", ratings));
        return reply(200, out);
    }

    /** A logo (a bar on clear ground) or backdrop (a plain fill) in the title's own colour. */
    private Reply image(String path) throws IOException {
        // Any two-to-four-digit width after "w" is drawn at that size, whereas image.tmdb.org
        // serves only its fixed size names (such as w500 or original). The file name is built from
        // the title id, not taken from TMDB's own image paths.
        String[] m = match("/t/p/(?:w(\\d{2,4})|original)/([lb])(\\d+)\\.png", path);
        Title t = m == null ? null : title(null, m[3]);
        if (t == null) return null;
        int width = m[1] == null ? 1280 : Integer.parseInt(m[1]);
        boolean logo = m[2].equals("l");
        int height = logo ? width * 2 / 5 : width * 9 / 16;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(Color.getHSBColor((float) rnd(Long.parseLong(t.id)), 0.6f, 0.8f));
        if (logo) canvas.fillRoundRect(0, height / 4, width, height / 2, height / 4, height / 4);
        else canvas.fillRect(0, 0, width, height);
        canvas.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---- Wikipedia ----

    private Reply wikipedia(String path, Map<String, String> q) {
        Map<String, List<Title>> pages = new LinkedHashMap<>();
        for (Title t : titles)
            for (String page : t.movie() ? List.of(t.name + " (" + t.year() + " film)", t.name + " (film)", t.name)
                    : List.of(t.name + " (TV series)", t.name))
                pages.computeIfAbsent(page, name -> new ArrayList<>()).add(t);
        if (path.equals("/w/api.php") && "opensearch".equals(q.get("action"))) {
            Set<String> asked = words(q.get("search"));
            List<String> hits = new ArrayList<>(), blanks = new ArrayList<>(), links = new ArrayList<>();
            int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
            // Wikipedia opensearch matches the search text as a prefix of page titles; here each
            // asked word, in any order, only has to occur in the page name or its short
            // description, so a search for "2019 film" finds every film of that year.
            for (Map.Entry<String, List<Title>> page : pages.entrySet())
                if (hits.size() < limit && !asked.isEmpty()
                        && words(page.getKey() + " " + about(page.getValue())).containsAll(asked)) {
                    hits.add(page.getKey());
                    blanks.add("");
                    links.add("https://en.wikipedia.org/wiki/" + page.getKey().replace(' ', '_'));
                }
            return reply(200, List.of(q.getOrDefault("search", ""), hits, blanks, links));
        }
        String[] m = match("/api/rest_v1/page/summary/([^/]+)", path);
        if (m == null) return null;
        String asked = decode(m[1]).replace('_', ' ');
        for (Map.Entry<String, List<Title>> page : pages.entrySet()) {
            if (!page.getKey().equalsIgnoreCase(asked)) continue;
            List<Title> meant = page.getValue();
            if (meant.size() == 1) return reply(200, o("type", "standard", "title", page.getKey(),
                    "description", about(meant), "extract", meant.get(0).overview));
            StringBuilder list = new StringBuilder(page.getKey() + " may refer to:");
            for (Title t : meant) list.append(' ').append(t.name).append(" (").append(t.year()).append(" film).");
            return reply(200, o("type", "disambiguation", "title", page.getKey(),
                    "description", about(meant), "extract", list.toString()));
        }
        return null;
    }

    /** A page's short description: "2019 film", "2016 television series", or a list page's. */
    private static String about(List<Title> meant) {
        if (meant.size() > 1) return "Topics referred to by the same term";
        Title t = meant.get(0);
        return t.year() + (t.movie() ? " film" : " television series");
    }

    // ---- TVmaze and theintrodb ----

    private Reply tvmaze(String path, Map<String, String> q) {
        if (path.equals("/search/shows")) {
            List<Object> out = new ArrayList<>();
            // The score is fixed at 1.0 for every hit, whereas TVmaze gives each result its own
            // relevance score. The order comes from found(), which puts names with the fewest
            // words first.
            for (Title t : found("tv", q.get("q"))) out.add(o("score", 1.0, "show", show(t)));
            return reply(200, out);
        }
        if (path.equals("/singlesearch/shows")) {
            List<Title> hits = found("tv", q.get("q"));
            return hits.isEmpty() ? null : reply(200, show(hits.get(0)));
        }
        String[] m = match("/shows/(\\d+)/episodes", path);
        Title t = m == null ? null : title("tv", m[1]);
        if (t == null) return null;
        List<Object> out = new ArrayList<>();
        for (String[] e : episodes)
            if (e[1].equals(t.id))
                out.add(o("id", Long.parseLong(t.id) * 1000 + number(e[2]) * 100 + number(e[3]),
                        "name", e[4], "season", number(e[2]), "number", number(e[3]),
                        "summary", e[5].isEmpty() ? null : "<p>" + e[5] + "</p>"));
        return reply(200, out);
    }

    private static Map<String, Object> show(Title t) {
        return o("id", Long.parseLong(t.id), "name", t.name, "premiered", t.date,
                "summary", "<p>" + t.overview + "</p>", "externals", o("imdb", t.imdb, "thetvdb", null));
    }

    /** The intro of an episode, shifted a little per episode; none when it overruns the duration. */
    private Reply introdb(String path, Map<String, String> q) {
        if (!path.equals("/v4/media")) return null;
        Title show = null;
        for (Title t : titles)
            if (!t.movie() && (t.id.equals(q.get("tmdb_id")) || t.imdb.equals(q.get("imdb_id")))) show = t;
        int season = number(q.get("season")), episode = number(q.get("episode"));
        if (show == null || season < 1 || season > show.seasons || episode < 1 || episode > show.episodes)
            return null;
        long start = show.introStart == 0 ? 0
                : (show.introStart + pick(20, Long.parseLong(show.id), season, episode)) * 1000L;
        long end = start + show.introLength * 1000L, duration = Long.parseLong(q.getOrDefault("duration_ms", "0"));
        return reply(200, o("tmdb_id", Long.parseLong(show.id), "imdb_id", show.imdb, "season", season,
                "episode", episode, "intro", duration > 0 && end > duration ? List.of()
                        : List.of(o("start_ms", start == 0 ? null : start, "end_ms", end))));
    }

    /** Titles of a kind (null for any) whose names hold every word asked, closest first. */
    private List<Title> found(String kind, String query) {
        Set<String> asked = words(query);
        List<Title> hits = new ArrayList<>();
        for (Title t : titles)
            if ((kind == null || t.kind.equals(kind)) && !asked.isEmpty() && words(t.name).containsAll(asked))
                hits.add(t);
        hits.sort(Comparator.comparingInt(t -> words(t.name).size()));
        return hits;
    }

    private Title title(String kind, String id) {
        for (Title t : titles) if (t.id.equals(id) && (kind == null || t.kind.equals(kind))) return t;
        return null;
    }

    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>(Arrays.asList(
                String.valueOf(text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    // ---- Sports ----

    private Reply sports(String path, Map<String, String> q, long now) {
        long today = Math.floorDiv(now, DAY);
        if (path.equals("/apis/personalized/v2/scoreboard/header")) {
            if (!"cricket".equals(q.get("sport"))) return null;
            List<Object> list = new ArrayList<>();
            for (League league : leagues) {
                if (!league.model.equals("cricket")) continue;
                List<Object> events = new ArrayList<>();
                for (int slot = 0; slot < league.slots(); slot++) {
                    Game game = new Game(league, today, slot, now);
                    events.add(o("id", game.id, "date", iso(game.start), "status", game.state,
                            "summary", game.summary));
                }
                list.add(o("id", league.path.substring(league.path.indexOf('/') + 1),
                        "name", league.name, "events", events));
            }
            return reply(200, o("sports", List.of(o("name", "Cricket", "slug", "cricket", "leagues", list))));
        }
        String[] m = match("/apis/(site/)?v2/sports/([^/]+/[^/]+)/(scoreboard|summary|standings)", path);
        League league = null;
        if (m != null) for (League each : leagues) if (each.path.equals(m[2])) league = each;
        if (league == null || (m[1] == null) != m[3].equals("standings")) return null;
        if (m[3].equals("standings")) return reply(200, standings(league, now));
        if (m[3].equals("summary")) {
            String event = q.getOrDefault("event", "");
            long key = event.matches("\\d{8,10}") ? Long.parseLong(event) : 0;
            if (key / 10_000_000 != league.index + 1 || key % 100 >= league.slots()) return null;
            return reply(200, summary(new Game(league, key / 100 % 100_000, (int) (key % 100), now)));
        }
        long day = q.containsKey("dates")
                ? LocalDate.parse(q.get("dates"), DateTimeFormatter.BASIC_ISO_DATE).toEpochDay() : today;
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        List<Object> events = new ArrayList<>();
        for (int slot = 0; slot < league.slots() && events.size() < limit; slot++) {
            Game game = new Game(league, day, slot, now);
            Map<String, Object> status = status(game);
            events.add(o("id", game.id, "date", iso(game.start),
                    "name", game.teams[1][3] + " at " + game.teams[0][3],
                    "shortName", game.teams[1][1] + " @ " + game.teams[0][1],
                    "status", status, "competitions", List.of(competition(game, status))));
        }
        return reply(200, o("leagues", List.of(o("name", league.name, "slug", league.path)),
                "day", o("date", LocalDate.ofEpochDay(day).toString()), "events", events));
    }

    private static Map<String, Object> status(Game game) {
        return o("clock", game.clock, "displayClock", game.display, "period", game.period,
                "summary", game.summary, "type", o("name", game.status, "state", game.state,
                        "completed", game.state.equals("post"), "detail", game.detail,
                        "shortDetail", game.detail));
    }

    private static Map<String, Object> competition(Game game, Map<String, Object> status) {
        List<Object> competitors = new ArrayList<>(), details = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            List<Object> lines = new ArrayList<>();
            for (int value : game.lines.get(side)) lines.add(o("value", value));
            competitors.add(o("id", game.teams[side][0], "homeAway", side == 0 ? "home" : "away",
                    "order", side + 1, "winner", game.winner == side,
                    "score", game.state.equals("pre") ? null : game.shown[side],
                    "linescores", lines, "team", team(game.teams[side])));
        }
        for (Incident incident : game.incidents) {
            boolean red = incident.type.equals("Red Card");
            if (incident.side >= 0 && (red || incident.type.contains("Goal") || incident.type.contains("Scored")))
                details.add(o("type", o("text", incident.type), "clock", clock(incident),
                        "team", o("id", game.teams[incident.side][0]), "scoringPlay", !red, "redCard", red,
                        "athletesInvolved", List.of(o("displayName", incident.players[0]))));
        }
        return o("id", game.id, "date", iso(game.start), "status", status,
                "competitors", competitors, "details", details);
    }

    /** Stats once under way, the timeline so far, and both squads with the starters flagged. */
    private Map<String, Object> summary(Game game) {
        League league = game.league;
        List<Object> box = new ArrayList<>(), events = new ArrayList<>(), rosters = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            String[] team = game.teams[side];
            List<Object> stats = new ArrayList<>(), roster = new ArrayList<>();
            for (int k = 0; k < league.labels.length; k++)
                stats.add(o("name", league.labels[k], "label", league.labels[k],
                        "displayValue", String.valueOf(game.stats[side][k])));
            if (!game.state.equals("pre") && !stats.isEmpty()) box.add(o("team", team(team), "statistics", stats));
            for (int n = 0; n < league.positions.length + league.subs; n++) {
                boolean starter = n < league.positions.length;
                roster.add(o("jersey", String.valueOf(n + 1), "starter", starter,
                        "position", o("abbreviation", starter ? league.positions[n] : "SUB"),
                        "athlete", o("displayName", player(team, n))));
            }
            rosters.add(o("homeAway", side == 0 ? "home" : "away", "team", team(team),
                    "formation", league.formation.isEmpty() ? null : o("name", league.formation),
                    "roster", roster));
        }
        for (Incident incident : game.incidents) {
            List<Object> people = new ArrayList<>();
            for (String name : incident.players) people.add(o("displayName", name));
            String text = incident.type + (incident.players.length == 0 ? ""
                    : ": " + String.join(" for ", incident.players));
            events.add(o("type", o("text", incident.type), "clock", clock(incident),
                    "team", incident.side < 0 ? null : team(game.teams[incident.side]),
                    "athletesInvolved", people, "shortText", text,
                    "text", incident.side < 0 ? text : text + " (" + game.teams[incident.side][3] + ")"));
        }
        return o("header", o("id", game.id, "competitions", List.of(competition(game, status(game)))),
                "boxscore", o("teams", box), "keyEvents", events, "rosters", rosters);
    }

    /** The table from the league's finished games of the last 14 days. */
    private Map<String, Object> standings(League league, long now) {
        Map<String, int[]> table = new LinkedHashMap<>();
        for (String[] team : league.teams) table.put(team[0], new int[6]);
        long today = Math.floorDiv(now, DAY);
        for (long day = today - 13; day <= today; day++)
            for (int slot = 0; slot < league.slots(); slot++) {
                Game game = new Game(league, day, slot, now);
                if (!game.state.equals("post")) continue;
                for (int side = 0; side < 2; side++) {
                    int[] row = table.get(game.teams[side][0]);
                    row[0]++;
                    row[game.winner == side ? 1 : game.winner < 0 ? 2 : 3]++;
                    row[4] += game.score[side];
                    row[5] += game.score[1 - side];
                }
            }
        boolean points = league.model.contains("goals") || league.football();
        List<String[]> order = new ArrayList<>(league.teams);
        order.sort(Comparator.comparingDouble((String[] team) -> {
            int[] row = table.get(team[0]);
            return -(points ? 3 * row[1] + row[2] : row[1] / Math.max(1.0, row[0])) * 1e4 - (row[4] - row[5]);
        }));
        List<Object> entries = new ArrayList<>();
        for (String[] team : order) {
            int[] row = table.get(team[0]);
            String pct = String.format(Locale.US, "%.3f", row[1] / Math.max(1.0, row[0])).replaceFirst("^0", "");
            entries.add(o("team", team(team), "stats", points
                    ? List.of(stat("rank", entries.size() + 1), stat("gamesPlayed", row[0]), stat("wins", row[1]),
                            stat("ties", row[2]), stat("losses", row[3]), stat("pointDifferential", row[4] - row[5]),
                            stat("points", 3 * row[1] + row[2]))
                    : List.of(stat("playoffSeed", entries.size() + 1), stat("gamesPlayed", row[0]),
                            stat("wins", row[1]), stat("losses", row[3]), stat("winPercent", pct))));
        }
        return o("name", league.name, "children",
                List.of(o("name", league.name, "standings", o("entries", entries))));
    }

    private static Map<String, Object> stat(String name, Object value) {
        return o("name", name, "displayValue", String.valueOf(value));
    }

    private static Map<String, Object> team(String[] team) {
        return o("id", team[0], "abbreviation", team[1], "shortDisplayName", team[2],
                "displayName", team[3], "name", team[2]);
    }

    private static Map<String, Object> clock(Incident incident) {
        return o("value", incident.minute * 60, "displayValue", incident.minute + "'");
    }

    private static String ordinal(int n) {
        return n + (n == 1 ? "st" : n == 2 ? "nd" : n == 3 ? "rd" : "th");
    }

    private static String iso(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(millis));
    }

    // ---- Releases ----

    private Reply releases(String path, Map<String, String> q) {
        if (!path.equals("/repos/" + repo + "/releases")) return null;
        int per = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("per_page", "30"))));
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * per; i < Math.min(releases.size(), page * per); i++) {
            String[] release = releases.get(i);
            String tag = release[1], name = asset(tag);
            byte[] apk = assets.get(tag);
            // Drafts are listed, with draft true, to any caller, whereas GitHub lists draft
            // releases only to callers with push access to the repository. The ids count down from
            // the number of releases instead of being GitHub's own ids.
            out.add(o("id", releases.size() - i, "tag_name", tag, "name", tag.replaceFirst("^v", ""),
                    "draft", release[2].equals("draft"), "prerelease", release[2].equals("beta"),
                    "body", release[3].replace("\\n", "\n"),
                    "html_url", "https://github.com/" + repo + "/releases/tag/" + tag,
                    "assets", List.of(o("name", name, "content_type", APK, "size", apk.length,
                            "digest", "sha256:" + sha256(apk),
                            "browser_download_url", "https://github.com/" + repo + "/releases/download/" + tag + "/" + name))));
        }
        return reply(200, out);
    }

    private Reply download(String path) {
        for (String[] release : releases)
            if (path.equals("/" + repo + "/releases/download/" + release[1] + "/" + asset(release[1])))
                return new Reply(200, APK, assets.get(release[1]));
        return null;
    }

    private static String asset(String tag) {
        return "forge-tv-standalone-" + tag.replaceFirst("^v", "") + ".apk";
    }

    /** A stand-in APK: a zip holding the release's tag and notes. */
    private static byte[] apk(String[] release) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip holds only assets/release.txt, with no manifest, code or signature, so unlike a
        // real APK it cannot be installed. Only its size and SHA-256 digest match what the
        // releases listing reports.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/release.txt"));
            zip.write((release[1] + "\n" + release[3].replace("\\n", "\n")).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    // ---- TLS ----

    /** A key store made by keytool for every host, its certificate in a trust store, and a hosts file. */
    private static SSLContext tls(Path out) throws Exception {
        Files.createDirectories(out);
        Path keys = out.resolve("server.p12"), cert = out.resolve("server.pem"), trust = out.resolve("truststore.jks");
        for (Path file : List.of(keys, cert, trust)) Files.deleteIfExists(file);
        StringBuilder names = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : HOSTS) {
            names.append(",dns:").append(host);
            hosts.append("127.0.0.1 ").append(host).append('\n');
        }
        keytool("-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=web-services stand-in", "-ext", names.toString(),
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "web", "-keystore", keys.toString(),
                "-storepass", PASSWORD, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "web", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", "JKS", "-storepass", PASSWORD);
        Files.writeString(out.resolve("hosts"), hosts);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    // ---- Helpers ----

    /** A map of the key/value pairs, kept in order, for json(). */
    static Map<String, Object> o(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.charAt(out.length() - 1) != '{') out.append(',');
                write(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                if (out.charAt(out.length() - 1) != '[') out.append(',');
                write(out, item);
            }
            out.append(']');
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray())
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            out.append('"');
        }
    }

    /** The groups of a whole-path match, or null. */
    private static String[] match(String regex, String path) {
        Matcher matcher = Pattern.compile(regex).matcher(path);
        if (!matcher.matches()) return null;
        String[] groups = new String[matcher.groupCount() + 1];
        for (int i = 0; i < groups.length; i++) groups[i] = matcher.group(i);
        return groups;
    }

    /** A percent-decoded path segment, where "+" stays itself. */
    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static int number(String text) {
        return text == null || text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    /** A stable number in [0, 1) for the keys (SplitMix64 steps), so each game plays the same way every time. */
    private static double rnd(long... keys) {
        long x = 0;
        for (long key : keys) {
            x = x ^ key + 0x9E3779B97F4A7C15L;
            x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
            x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
            x ^= x >>> 31;
        }
        return (x >>> 11) * 0x1.0p-53;
    }

    private static int pick(int count, long... keys) {
        return (int) (rnd(keys) * count);
    }
}
