/*
 * Keeps a per-playlist video-on-demand catalogue: it reads the saved library or downloads it from
 * an Xtream server, derives row, index and per-category files from it, answers the app's
 * `/api/...` requests, and records each profile's watch progress. Every public entry point first
 * binds a Scope (a frozen copy of a playlist's config, hidden categories and layout) to a Session
 * holding the in-memory entries and caches. Reads, downloads and network lookups run outside the
 * instance lock. Their results are applied only if the session, the generation counter and the
 * scope's epoch are still current, so older work cannot overwrite newer state. Derived files are
 * stamped with the library file's length and modification time and are rejected once that stamp
 * changes.
 */
package uk.pelnono.tv;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most mutable state, including the session flags, items and progress, is guarded by the monitor
 * of this instance. File commits use `saving`, binding order uses `binding`, and row writes use
 * `rowsLock`; category files are written on a single background thread.
 */
final class VodCatalogue {
    /**
     * Page size for `browse` and `categoryPage`: page n covers indices n*24 up to (n+1)*24-1, so
     * page 2 shows items 48 to 71.
     */
    static final int PAGE = 24;
    /**
     * Caps how many entries a rail returns and how many of one saved category are offered to
     * recommendations; the rail's "total" still reports the full count.
     */
    static final int RAIL_MAX = 5000;
    /**
     * Message carried by every IOException raised when a scope is outdated or its session was
     * replaced mid-request.
     */
    static final String CHANGED = "The library changed. Try again.";
    /**
     * Result of `start`: the playable stream, the public item (null if it could not be built), a
     * Watch snapshot for progress, and the resume point in milliseconds.
     */
    static final class Start {
        final DirectPlayback.Stream stream; final JSONObject title; final Watch watch; final long resumeMs;
        private Start(DirectPlayback.Stream stream, JSONObject title, Watch watch, long resume) {
            this.stream = stream; this.title = title; this.watch = watch; resumeMs = resume;
        }
    }
    /**
     * Snapshot of one title at play time: the profile, the playlist id and a copy of the item.
     * Progress can then be saved even after the session has moved to another playlist.
     */
    static final class Watch {
        final String profile, playlist, id; final JSONObject item;
        private Watch(String profile, String playlist, String id, JSONObject item) {
            this.profile = profile; this.playlist = playlist; this.id = id; this.item = item;
        }
        /**
         * Returns a copy for another profile; null becomes the empty profile, which maps to the
         * default progress file.
         */
        Watch as(String selectedProfile) { return new Watch(selectedProfile == null ? "" : selectedProfile, playlist, id, item); }
    }
    /**
     * Immutable view of one playlist as one request saw it. `address` holds the connection fields
     * and `view` holds the hidden set plus layout; the view feeds cache keys but not session
     * identity.
     */
    static final class Scope {
        final String id; private final String address;
        final long epoch;
        private final Set<String> hidden; private final JSONObject layout;
        private final JSONObject config;
        private final String view;
        private Scope(JSONObject config, long epoch, Set<String> hidden, JSONObject layout) {
            this.config = config; id = config.optString("id"); this.epoch = epoch; address = address(config);
            // The TreeSet sorts the hidden keys so the same set always gives the same view string.
            // For example, {"movie|B","movie|A"} becomes "[movie|A, movie|B]|" followed by the
            // layout JSON.
            this.hidden = hidden; this.layout = layout; view = new TreeSet<>(hidden) + "|" + layout;
        }
        /**
         * Identity ignores epoch, hidden categories and layout. A scope that differs only in
         * workspace state therefore reuses the existing session and keeps its loaded entries.
         */
        boolean same(Scope other) { return other != null && id.equals(other.id) && address.equals(other.address); }
        /**
         * Joins eleven connection fields with newlines. Changing any one of them, such as the
         * password, makes the scopes differ, and `current` compares this string with the live
         * config.
         */
        static String address(JSONObject config) { return config.optString("type") + "\n" + config.optString("server") + "\n" +
            config.optString("username") + "\n" + config.optString("password") + "\n" + config.optString("url") + "\n" +
            config.optString("path") + "\n" + config.optString("portal") + "\n" + config.optString("mac") + "\n" +
            config.optString("serial") + "\n" + config.optString("device_id") + "\n" + config.optString("device_id2"); }
        private String get(String field) { return config.optString(field); }
        private String name() { return config.optString("name", "Playlist"); }
        private boolean xtream() { return get("type").equals("xtream"); }
        /**
         * Keys have the form "kind|category", for example "series|Drama"; the emptiness check
         * skips the hash lookup when nothing is hidden.
         */
        private boolean hidden(String kind, String category) { return !hidden.isEmpty() && hidden.contains(kind + "|" + category); }
    }
    /**
     * Volatile so `bind` can take its fast path without the lock; it is replaced only inside
     * synchronized blocks.
     */
    private volatile Session session;
    /**
     * Scope built by `use` and refreshed by `hide`/`layout`; the overloads without a scope
     * argument fall back to it.
     */
    private volatile Scope chosen;

    /**
     * One catalogue row in one of two forms. Flat fields are used for Xtream and simple M3U
     * titles. `full` keeps the whole JSON object for M3U items with a url, for episodes and for
     * items with series_id.
     */
    private static final class Entry {
        final String id, kind, title, category, stream, extension, poster, year, rating, plot, genre; final double duration;
        final JSONObject full; final long added;
        Entry(String id, String kind, String title, String category, String stream, String extension, String poster,
              String year, String rating, String plot, double duration, long added) {
            // Delegates with a null genre.
            this(id, kind, title, category, stream, extension, poster, year, rating, plot, null, duration, added);
        }
        Entry(String id, String kind, String title, String category, String stream, String extension, String poster,
              String year, String rating, String plot, String genre, double duration, long added) {
            this.id = id; this.kind = kind; this.title = title; this.category = category;
            this.stream = stream; this.extension = extension; this.poster = poster; this.year = year; this.rating = rating;
            this.plot = plot; this.genre = genre; this.duration = duration; full = null; this.added = added;
        }
        /**
         * Full form: all flat fields stay null and duration is 0. The category is passed in
         * separately, already pooled, and is "Uncategorised" when the JSON has none.
         */
        Entry(JSONObject full, String category) {
            id = full.optString("id"); kind = full.optString("kind"); title = full.optString("title"); this.category = category; this.full = full;
            genre = plot = rating = year = poster = extension = stream = null; duration = 0; added = full.optLong("added");
        }
        JSONObject json() throws JSONException {
            // Returns the stored object itself, not a copy. Details later put into the session's
            // items map are therefore also seen through this entry.
            if (full != null) return full;
            // With org.json, putting a null value removes the key, so a null stream id leaves no
            // "stream_id" field.
            JSONObject out = new JSONObject().put("id", id).put("kind", kind).put("stream_id", stream)
                    .put("title", title).put("category", category);
            if (extension != null) out.put("extension", extension);
            if (poster != null) out.put("poster", poster);
            if (year != null) out.put("year", year);
            if (rating != null) out.put("rating", rating);
            if (plot != null) out.put("plot", plot);
            if (genre != null) out.put("genre", genre);
            // Zero durations and timestamps are left out, so readers see a missing field rather
            // than 0.
            if (duration > 0) out.put("duration", duration);
            if (added > 0) out.put("added", added);
            return out;
        }
    }
    /**
     * All state for one bound scope. `loaded`, `stale`, `refreshing`, `stamp` and `sorted` are
     * read and written under the VodCatalogue lock. `staleHint` is volatile because `discover`
     * sets it without that lock.
     */
    private static final class Session {
        final Scope scope;
        /**
         * The catalogue read from disk or downloaded, keyed by entry id such as "p1:movie:123".
         */
        final Map<String, Entry> entries = new HashMap<>();
        /**
         * JSON views of entries, created on first lookup and then enriched with details, art,
         * plots and next_id for the rest of the session.
         */
        final Map<String, JSONObject> items = new HashMap<>();
        /**
         * Held by `loadQuietly` so that only one thread at a time reads or downloads the library
         * for this session.
         */
        final Object reading = new Object();
        /**
         * `stamp` is the library file stamp at load time, and `sorted` caches the non-episode
         * entries ordered by title; both are reset whenever entries are replaced.
         */
        boolean loaded, stale, refreshing; volatile boolean staleHint; String stamp = ""; List<Entry> sorted;
        /**
         * Access-ordered LRU of `get_series_info` answers holding at most 24 shows; a `get`
         * refreshes an entry's place, so recently opened shows survive.
         */
        final Map<String, SeriesInfo> seriesInfo = new LinkedHashMap<String, SeriesInfo>(32, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, SeriesInfo> eldest) { return size() > 24; }
        };
        /**
         * Items seen in discover rows, kept for lookups after the rows were served. It is an LRU
         * capped at 30,000 and wrapped for synchronisation because `discoverAnswer` fills it
         * without the instance lock.
         */
        final Map<String, JSONObject> discoverItems = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>(1024, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) { return size() > 30_000; }
        });
        /**
         * Entries shown by rails, category pages and recommendations, capped at 12,000 in LRU
         * order; `loadedItem` consults it last.
         */
        final Map<String, Entry> railEntries = Collections.synchronizedMap(new LinkedHashMap<String, Entry>(1024, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) { return size() > 12_000; }
        });
        /**
         * Per-kind discover answers, valid only while `discoverResponseKey` equals the key
         * computed for the current files and view.
         */
        final Map<String, JSONObject> discoverResponses = new HashMap<>();
        /**
         * `recommended` is reused while `recommendedKey` still matches the watch history, library
         * and hour.
         */
        String discoverResponseKey = "", recommendedKey = ""; JSONObject recommended;
        Session(Scope scope) { this.scope = scope; }
}

    /**
     * Outcome of a read or download. `stale` flags an Xtream file older than a day, `downloaded`
     * flags fresh server data that still needs derived files, and `stamp` is the library file's
     * stamp.
     */
    private static final class Loaded {
        final Map<String, Entry> entries; final boolean stale, downloaded; final String stamp;
        Loaded(Map<String, Entry> entries, boolean stale, boolean downloaded, String stamp) {
            this.entries = entries; this.stale = stale; this.downloaded = downloaded; this.stamp = stamp;
        }
    }
    /**
     * Cached `get_series_info` answer together with its fetch time in milliseconds.
     */
    private static final class SeriesInfo { final JsonObject root; final long at;
        SeriesInfo(JsonObject root, long at) { this.root = root; this.at = at; }
    }
    /**
     * Captures the 11-character video id after "v=", "youtu.be/", "embed/" or "shorts/".
     */
    private static final Pattern YOUTUBE = Pattern.compile(
            "(?:v=|youtu\\.be/|embed/|shorts/)([A-Za-z0-9_-]{11})");
    /**
     * Raised by `read` for an unparseable library; `readOrDownload` deletes the file when it sees
     * this.
     */
    private static final class Damaged extends IOException {
        Damaged() { super("The saved library is damaged."); }
    }
    /**
     * Looks up the live configuration of a playlist by id so `current` can detect edits; a null
     * implementation skips that check.
     */
    interface Playlists { JSONObject find(String id); }
    /**
     * Callback that receives the discover rows of one kind as they are built.
     */
    interface RowsReady { void ready(String kind, JSONObject rows); }
    /**
     * Thirty minutes, that is 1,800,000 ms, before a cached series answer is fetched again.
     */
    private static final long SERIES_TTL_MS = 30 * 60 * 1000L;
    /**
     * 2 MiB, or 2,097,152 bytes: discover answers built from a larger rows file are not kept in
     * memory.
     */
    private static final long DISCOVER_CACHE_LIMIT = 2 * 1024 * 1024L;
    /**
     * Version number written into the rows and index files; a file carrying another "v" is treated
     * as missing and rebuilt.
     */
    private static final int DISCOVER_VERSION = 3;
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private final File dir;
    private final OkHttpClient http;
    private final SynopsisLookup synopses; private final TitleArt titleArt; private final Playlists playlists;
    VodCatalogue(File root, OkHttpClient client) { this(root, client, ""); }
    VodCatalogue(File root, OkHttpClient client, String artKey) { this(root, client, artKey, null); }
    /**
     * Everything is stored under a "vod" folder inside root; the result of mkdirs is not checked
     * here.
     */
    VodCatalogue(File root, OkHttpClient client, String artKey, Playlists playlists) {
        dir = new File(root, "vod"); dir.mkdirs(); http = client; synopses = new SynopsisLookup(dir, client);
        titleArt = new TitleArt(dir, client, artKey); this.playlists = playlists;
    }
    /**
     * Source of epochs for scopes, downloads and M3U saves. Each call to incrementAndGet gives a
     * larger number, so epochs order work by when it started.
     */
    private final AtomicLong serial = new AtomicLong();
    /**
     * Bumped on every session switch, load or clear. Background writes remember the value they
     * started with and skip their work once it has moved.
     */
    private volatile long generation;
    /**
     * Highest epoch that has already used a session; `bind` refuses to switch to any scope with a
     * smaller epoch. Guarded by `binding`.
     */
    private long bound = -1; private final Object binding = new Object();
    /**
     * Generation whose rows were last written, guarded by `rowsLock`, so the same snapshot is not
     * written twice.
     */
    private long rowsSaved = -1;
    private final Object rowsLock = new Object();
    /**
     * Holds at most two category lists, evicting the least recently used, keyed by file path,
     * modification time and length; it is cleared on every session switch.
     */
    private final Map<String, List<Entry>> categoryCache = new LinkedHashMap<String, List<Entry>>(4, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<Entry>> eldest) { return size() > 2; }
    };
    /**
     * One daemon thread at minimum priority, so category files are written one task at a time in
     * submission order, including the deletion queued by `forget`.
     */
    private final ExecutorService categoryWriter = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vod-categories");
        thread.setDaemon(true); thread.setPriority(Thread.MIN_PRIORITY); return thread;
    });
    /**
     * Keys "id|stamp|epoch" already queued; a failed task removes its key so a later call can
     * queue it again.
     */
    private final Set<String> categoriesQueued = Collections.synchronizedSet(new HashSet<>());
    /**
     * `saving` guards library commits, the derived-file writes and both maps below. `retired` maps
     * a playlist id to the highest epoch that may no longer save or bind.
     */
    private final Object saving = new Object(); private final Map<String, Long> retired = new HashMap<>();
    /**
     * Epoch of the last committed library per playlist id; a commit carrying a lower epoch is
     * rejected.
     */
    private final Map<String, Long> savedTicket = new HashMap<>();
    /**
     * Workspace state copied into every scope built by `use`, `rechoose` and `watch`.
     */
    private volatile Set<String> chosenHidden = Collections.emptySet();
    private volatile JSONObject chosenLayout = new JSONObject();
    /**
     * Single-entry cache for `savedIndex`, keyed by the library and index file stamps and guarded
     * by `indexLock`.
     */
    private final Object indexLock = new Object(); private String indexKey = ""; private JSONObject index;
    /**
     * `progress` caches the watch records of exactly one profile, `progressFor`; asking for
     * another profile reloads from disk.
     */
    private volatile String profile = ""; private String progressFor = ""; private JSONObject progress;
    /**
     * Profiles removed by `forgetProfile`; progress writes for them are ignored for the life of
     * this instance.
     */
    private final Set<String> forgotten = Collections.synchronizedSet(new HashSet<>());
    /**
     * While true, progress is neither changed nor saved; guarded by the instance lock.
     */
    private boolean sealed;

    /** Freeze server and credentials together with one workspace state. */
    Scope scope(JSONObject config, Set<String> hidden, JSONObject layout) {
        if (config == null) return null;
        try { return new Scope(new JSONObject(config.toString()), serial.incrementAndGet(),
                hidden == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(hidden)),
                layout == null ? new JSONObject() : new JSONObject(layout.toString()));
        } catch (JSONException ignored) { return null; }
    }
    /**
     * Changes whenever the library or the discover file changes length or modification time, so
     * cached answers built from older files stop matching.
     */
    private String discoverStamp(String id) {
        File source = file(id), saved = discoverFile(id);
        return id + "|" + stamp(source) + "|" + stamp(saved);
    }

    /**
     * Returns the session for this scope, switching to a new one when the connection differs. The
     * fast path needs no lock; the slow path repeats the check under the lock, then refuses an
     * epoch older than one already used, a retired epoch, or a changed live config. For example, a
     * scope with epoch 5 arriving after epoch 7 was used fails with CHANGED.
     */
    private Session bind(Scope requested) throws IOException {
        if (requested == null) throw new IOException("Add a playlist first.");
        Session current = session;
        // Even on the fast path the scope's epoch raises `bound`, so a later switch request with a
        // smaller epoch is refused.
        if (current != null && current.scope.same(requested)) { ran(requested); return current; }
        synchronized (this) {
            current = session;
            if (current != null && current.scope.same(requested)) { ran(requested); return current; }
            // Once a newer work began on any playlist, older completions must not
            // reclaim the selection. Equal epochs permit two synchronised reads
            // of the same chosen Scope.
            synchronized (binding) { if (requested.epoch < bound) throw new IOException(CHANGED); }
            if (!current(requested)) throw new IOException(CHANGED);
            switchTo(requested); ran(requested); return session;
        }
    }
    /**
     * Only ever raises `bound`, never lowers it.
     */
    private void ran(Scope requested) {
        synchronized (binding) { if (requested.epoch > bound) bound = requested.epoch; }
    }
    /**
     * Installs an empty session for the next scope, clears the category cache and bumps the
     * generation, which voids every write that is already queued.
     */
    private void switchTo(Scope next) {
        Session previous = session;
        Session created = new Session(next);
        // The same playlist id with a new address, for example after a password edit: every epoch
        // below the new one is retired. Older downloads and saves then fail in `commitLibrary`,
        // and an Xtream session starts stale so the next refresh downloads again.
        if (previous != null && previous.scope.id.equals(next.id)) {
            // Older scopes of the same playlist may no longer save.
            retire(next.id, next.epoch - 1);
            created.stale = next.xtream();
        }
        session = created;
        synchronized (categoryCache) { categoryCache.clear(); }
        generation++;
    }
    /** Fails when another session has replaced this one. */
    private void live(Session active) throws IOException { if (active != session) throw new IOException(CHANGED); }
    /**
     * False for a retired epoch. True when there is no lookup or the lookup throws; otherwise the
     * live config must exist and have the same address.
     */
    private boolean current(Scope requested) {
        synchronized (saving) {
            Long limit = retired.get(requested.id);
            if (limit != null && requested.epoch <= limit) return false;
        }
        if (playlists == null) return true;
        JSONObject live; try { live = playlists.find(requested.id); } catch (RuntimeException ignored) { return true; }
        return live != null && Scope.address(live).equals(requested.address);
    }
    /**
     * Raises the limit only, so a smaller epoch never reopens saving.
     */
    private void retire(String id, long epoch) { synchronized (saving) {
        Long limit = retired.get(id); if (limit == null || limit < epoch) retired.put(id, epoch);
    }}
    /**
     * Under `saving`, rejects the new file when the scope is no longer current or a newer epoch
     * already committed, deleting the temp file. Otherwise it renames the file into place, records
     * the epoch and returns the new stamp. A download with epoch 12 finishing after a save with
     * epoch 14 is therefore discarded. A null scope skips the currency check.
     */
    private String commitLibrary(String id, Scope scope, long epoch, File next) throws IOException {
        File target = file(id);
        synchronized (saving) {
            Long saved = savedTicket.get(id);
            if (((scope != null && !current(scope)) || saved != null && saved > epoch)) {
                next.delete(); throw new IOException(CHANGED);
            }
            commit(next, target); savedTicket.put(id, epoch); return stamp(target);
        }
    }
    /**
     * A null config clears the session. A bind failure is ignored, and `chosen` stays set so the
     * next request tries to bind again.
     */
    void use(JSONObject config) {
        chosen = scope(config, chosenHidden, chosenLayout);
        if (chosen == null) { synchronized (this) { session = null; generation++; } return; }
        try { bind(chosen); } catch (IOException ignored) {}
    }
    /**
     * Copies the keys and rebuilds the chosen scope; no new session is needed because hidden keys
     * are not part of scope identity.
     */
    void hide(Set<String> keys) { chosenHidden = keys == null ? Collections.emptySet() : new HashSet<>(keys); rechoose(); }
    void layout(JSONObject value) {
        // Invalid layout JSON falls back to an empty layout rather than keeping the old one.
        JSONObject copy; try { copy = value == null ? new JSONObject() : new JSONObject(value.toString()); }
        catch (JSONException invalid) { copy = new JSONObject(); }
        chosenLayout = copy; rechoose();
    }
    /**
     * Keeps the chosen scope's config and epoch, so `same` still holds and the session survives.
     * Only `view` changes, which invalidates caches keyed on it.
     */
    private void rechoose() {
        Scope current = chosen; if (current != null) chosen = new Scope(current.config, current.epoch,
                Collections.unmodifiableSet(new HashSet<>(chosenHidden)), chosenLayout);
    }

    /**
     * Characters outside letters, digits, '_' and '-' become '_', so "my list/1" is stored as
     * "my_list_1.json".
     */
    private File file(String id) { return new File(dir, id.replaceAll("[^A-Za-z0-9_-]", "_") + ".json"); }
    /**
     * Takes a fresh epoch and no scope, so only a newer committed epoch can reject this save.
     */
    void saveM3u(String id, List<JSONObject> items) throws IOException {
        saveLibrary(id, null, serial.incrementAndGet(), items);
    }
    /**
     * Uses the scope's own epoch, so the save fails if that scope was retired or the playlist was
     * edited since.
     */
    void saveM3u(Scope requested, List<JSONObject> items) throws IOException {
        saveLibrary(requested.id, requested, requested.epoch, items);
    }
    /**
     * Streams the items as one JSON array into a uniquely named temp file, then commits it. On any
     * failure the temp file is deleted and the error rethrown. A successful save of the active
     * playlist empties the session so the next request rereads the file.
     */
    private void saveLibrary(String id, Scope requested, long epoch, List<JSONObject> items) throws IOException {
        File tmp = new File(file(id).getPath() + "." + Long.toHexString(System.nanoTime()) + ".m3u.tmp");
        try { try (JsonWriter out = writer(tmp)) { out.beginArray();
            for (JSONObject item : items) out.jsonValue(item.toString()); out.endArray(); }
            commitLibrary(id, requested, epoch, tmp);
        } catch (IOException | RuntimeException e) { tmp.delete(); throw e; }
        // Bumping the generation also drops queued row and category writes built from the old
        // entries.
        synchronized (this) { Session active = session; if (active != null && active.scope.id.equals(id)) {
            active.entries.clear(); active.items.clear(); active.sorted = null;
            active.loaded = false; generation++;
        }}
    }
    boolean saved(String id) { return file(id).isFile(); }
    /**
     * Retires every epoch issued so far and deletes the library, rows and index under `saving`, so
     * no running download can commit afterwards. The category folder is removed on the writer
     * thread, after any write already queued there.
     */
    void forget(String id) {
        synchronized (saving) { retire(id, serial.get()); file(id).delete(); discoverFile(id).delete(); indexFile(id).delete(); }
        try { categoryWriter.execute(() -> { File[] cached = categoryDir(id).listFiles();
            if (cached != null) for (File part : cached) part.delete();
            // After `close` the executor rejects the task, and the category files stay on disk.
            categoryDir(id).delete(); }); } catch (java.util.concurrent.RejectedExecutionException ignored) {}
        synchronized (this) { Session active = session;
            if (active != null && active.scope.id.equals(id)) { session = null; generation++; } }
    }

    JSONObject request(String path, JSONObject body) throws IOException {
        return request(chosen, path, body);
    }
    /**
     * Routes by path. `/api/library` first tries the saved per-category page; otherwise it loads
     * the catalogue before taking the lock, so the slow read does not block other synchronized
     * callers, and falls through. A JSONException anywhere becomes the generic damaged-library
     * error.
     */
    JSONObject request(Scope scope, String path, JSONObject body) throws IOException {
        Session active = bind(scope);
        try {
            // When no kind is given, "movie" is used.
            if (path.startsWith("/api/discover")) return discover(active, scope, query(path).getOrDefault("kind", "movie"));
            if (path.startsWith("/api/rail")) return rail(active, scope, query(path));
            if (path.startsWith("/api/library")) {
                JSONObject page = categoryPage(active, scope, query(path));
                if (page != null) return page;
                loadQuietly(active);
            }
            if (path.startsWith("/api/title/")) return titleDetails(active, scope, decode(path.substring("/api/title/".length())));
            if (path.startsWith("/api/series/")) return seriesEpisodes(active, scope, decode(path.substring("/api/series/".length())));
            if (path.startsWith("/api/show/")) return showDetails(active, scope, decode(path.substring("/api/show/".length())));
            // Reloads M3U from disk or downloads Xtream again, then answers only {"ok":true}.
            if (path.equals("/api/playlists/refresh")) { fetch(active); return new JSONObject().put("ok", true); }
            synchronized (this) {
                if (path.startsWith("/api/library")) return browse(active, scope, query(path));
                if (path.equals("/api/vod/clear")) {
                    // The request body may name another profile; otherwise the current profile is
                    // used. A missing body clears the empty id.
                    String id = body == null ? "" : body.optString("id");
                    forgetProgress(body != null && body.has("profile")
                            ? body.optString("profile") : profile, id);
                    JSONObject item = item(active, id);
                    return new JSONObject().put("ok", true)
                            .put("item", item == null ? null : publicItem(item, scope));
                }
                if (path.equals("/api/vod/watched")) {
                    String id = body == null ? "" : body.optString("id");
                    // "watched" defaults to true, so a body without it marks the title as
                    // finished.
                    markWatched(body != null && body.has("profile") ? body.optString("profile") : profile,
                            active.scope.id, id, body == null || body.optBoolean("watched", true));
                    JSONObject item = item(active, id);
                    return new JSONObject().put("ok", true).put("item", item == null ? null : publicItem(item, scope));
                }
                // Any other path, including an unknown `/api/library` variant already answered by
                // `browse`, never reaches this line except for unsupported endpoints.
                throw new IOException("Not available in Forge TV.");
            }
        } catch (JSONException ignored) { throw new IOException("The library data is damaged."); }
    }
    /** Loads the details of one title ahead of time. */
    void prefetch(String id) { prefetch(chosen, id); }
    /**
     * Fills title or show details in advance and swallows every failure. On non-Xtream playlists,
     * series are skipped.
     */
    void prefetch(Scope scope, String id) {
        try {
            Session active = bind(scope); boolean series;
            synchronized (this) {
                JSONObject item = item(active, id);
                if (item == null) return;
                series = item.optString("kind").equals("series");
                if (!active.scope.xtream() && series) return;
            }
            try { if (series) showDetails(active, scope, id);
                  else titleDetails(active, scope, id); }
            catch (IOException | JSONException | RuntimeException ignored) {}
        } catch (IOException ignored) {}
    }

    /** Refreshes a stale Xtream library. The active snapshot is replaced only
     *  after the complete server download has been parsed. */
    void refreshInBackground() { refreshInBackground(chosen); }
    /**
     * Downloads an Xtream library again when the session is stale. A stale hint is promoted only
     * while nothing is loaded. `refreshing` stops a second concurrent download. On failure a
     * loaded current session is marked stale again so a later call retries.
     */
    void refreshInBackground(Scope scope) {
        Session active; try { active = bind(scope); } catch (IOException ignored) { return; }
        synchronized (this) {
            if (active.staleHint && active.scope.xtream() && !active.loaded) {
                active.stale = true; active.staleHint = false;
            }
            if (active != session || !active.stale || active.refreshing || !active.scope.xtream())
                return;
            // Clearing `stale` before the download makes concurrent callers return at the check
            // above.
            active.refreshing = true; active.stale = false;
        }
        try { install(active, download(active.scope)); }
        catch (IOException | RuntimeException ignored) {
            synchronized (this) { if (active.loaded && active == session) active.stale = true; }
        } finally { synchronized (this) { active.refreshing = false; } }
    }

    /**
     * Splits the query string into decoded pairs; a key without '=' maps to "" and a repeated key
     * keeps its last value. For example, "?kind=series&q=star%20wars&unwatched" gives kind=series,
     * q="star wars", unwatched="".
     */
    private static Map<String, String> query(String path) {
        Map<String, String> values = new HashMap<>();
        int start = path.indexOf('?');
        if (start < 0) return values;
        for (String part : path.substring(start + 1).split("&")) {
            String[] pair = part.split("=", 2);
            values.put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
        }
        return values;
    }
    /**
     * URLDecoder also turns '+' into a space; text that fails to decode is returned unchanged.
     */
    private static String decode(String value) {
        try { return URLDecoder.decode(value, "UTF-8"); }
        catch (Exception ignored) { return value; }
    }

    /**
     * No locking of its own: callers hold the instance lock, so a cold load blocks other
     * synchronized calls until it ends.
     */
    private void ensureLoaded(Session active) throws IOException {
        if (!active.loaded) loadNow(active);
    }
    /**
     * Serialised per session by `reading`. The read or download runs without the instance lock,
     * and its result is dropped if another thread loaded first, the session was replaced, or the
     * generation moved meanwhile, for example because `saveLibrary` cleared it. Derived files are
     * queued only for downloaded data.
     */
    private void loadQuietly(Session active) throws IOException {
        synchronized (active.reading) {
            long startedGeneration; synchronized (this) {
                if (active.loaded) return; live(active); startedGeneration = generation; }
            Loaded result = readOrDownload(active.scope); long epoch;
            synchronized (this) { if (active.loaded || active != session
                    || generation != startedGeneration) return;
                epoch = take(active, result); }
            if (result.downloaded) saveRows(active.scope, result.entries, epoch, result.stamp);
        }
    }
    /**
     * Runs entirely under the caller's lock, unlike `loadQuietly`.
     */
    private void loadNow(Session active) throws IOException {
        live(active); Loaded result = readOrDownload(active.scope); long epoch = take(active, result);
        if (result.downloaded) saveRows(active.scope, result.entries, epoch, result.stamp);
    }
    /**
     * Replaces the entries and marks the session loaded. Downloaded data clears both stale flags.
     * The new generation is returned as the epoch that row and category writes for this snapshot
     * must still match.
     */
    private long take(Session active, Loaded result) {
        active.entries.clear(); active.items.clear(); active.sorted = null; active.entries.putAll(result.entries); active.loaded = true;
        active.stamp = result.stamp; if (result.stale) active.stale = true;
        if (result.downloaded) {
            active.stale = false; active.staleHint = false;
        }
        return ++generation;
    }
    /**
     * Xtream files count as fresh for 24 hours (86,400,000 ms); M3U libraries are never
     * downloaded. A readable Xtream file that is 30 hours old is returned with stale=true so the
     * caller can refresh later. A damaged file is deleted: Xtream then downloads, and M3U returns
     * an empty catalogue.
     */
    private Loaded readOrDownload(Scope requested) throws IOException {
        File path = file(requested.id); boolean remote = requested.xtream();
        boolean fresh = path.isFile() && (!remote || System.currentTimeMillis() - path.lastModified() < 24 * HOUR_MS);
        String stamp = stamp(path);
        Map<String, Entry> entries = null;
        if (path.isFile()) try { entries = read(path, remote); } catch (Damaged ignored) { path.delete(); fresh = false; }
        if (fresh || !remote) return new Loaded(entries == null ? new HashMap<>() : entries, false, false, stamp);
        if (entries != null) return new Loaded(entries, true, false, stamp);
        return download(requested);
    }

    /**
     * When billions is true, each element goes through the streaming flat reader. Otherwise each
     * element is parsed as a tree so arbitrary M3U fields survive. `pool` makes entries that share
     * a category or genre share one string instance. Any parse failure becomes Damaged.
     */
    private static Map<String, Entry> read(File file, boolean billions) throws IOException {
        Map<String, Entry> entries = new HashMap<>();
        Map<String, String> pool = new HashMap<>();
        try (JsonReader in = new JsonReader(new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8), 65536))) {
            in.beginArray(); while (in.hasNext()) {
                Entry entry = billions ? readFlatEntry(in, pool)
                        : entryFrom(JsonParser.parseReader(in), pool);
                // A repeated id keeps the entry read last.
                if (entry != null) entries.put(entry.id, entry);
            } in.endArray();
        } catch (IllegalStateException | JsonParseException | JSONException | MalformedJsonException | EOFException ignored) { throw new Damaged(); }
        return entries;
    }
    /**
     * Reads one object field by field. Only string and number values are taken, and numbers arrive
     * as text; other values are skipped. A bad number leaves the default. A missing id drops the
     * entry, and an empty category becomes "Uncategorised".
     */
    private static Entry readFlatEntry(JsonReader in, Map<String, String> pool) throws IOException {
        String id = "", kind = "", title = "", category = "", extension = null, stream = null, poster = null, rating = null, year = null, plot = null, genre = null;
        double duration = 0; long added = 0; in.beginObject();
        while (in.hasNext()) { String name = in.nextName(); JsonToken token = in.peek();
            if (token != JsonToken.STRING && token != JsonToken.NUMBER) { in.skipValue(); continue; }
            String value = in.nextString();
            try { switch (name) {
                case "id" -> id = value; case "kind" -> kind = value; case "title" -> title = value;
                case "category" -> category = value; case "stream_id" -> stream = value;
                case "extension" -> extension = value; case "poster" -> poster = value;
                case "rating" -> rating = value; case "year" -> year = value;
                case "plot" -> plot = value; case "genre" -> genre = value;
                case "duration" -> duration = Double.parseDouble(value);
                // Parsed as a double first, so "1.7E9" is accepted and truncated to 1700000000.
                case "added" -> added = (long) Double.parseDouble(value);
            } } catch (NumberFormatException ignored) {}
        } in.endObject();
        return id.isEmpty() ? null : new Entry(id, kind, title, pool(pool, category.isEmpty() ? "Uncategorised" : category),
                blank(stream), blank(extension), blank(poster), blank(year), blank(rating), blank(plot),
                genre == null || genre.isEmpty() ? null : pool(pool, genre), duration, added);
    }
    /**
     * Items with a url, an "episode" kind or a series_id keep their whole JSON in `full`; the rest
     * are reduced to flat fields. Non-objects and items without an id give null.
     */
    private static Entry entryFrom(JsonElement parsed, Map<String, String> pool) throws JSONException {
        if (!parsed.isJsonObject()) return null; JsonObject o = parsed.getAsJsonObject();
        String id = string(o, "id"), kind = string(o, "kind"); if (id.isEmpty()) return null;
        String group = pool(pool, string(o, "category").isEmpty() ? "Uncategorised" : string(o, "category"));
        if (o.has("url") || kind.equals("episode") || o.has("series_id")) return new Entry(new JSONObject(o.toString()), group);
        return new Entry(id, kind, string(o, "title"), group, blank(string(o, "stream_id")), blank(string(o, "extension")),
                blank(string(o, "poster")), blank(string(o, "year")), blank(string(o, "rating")), blank(string(o, "plot")),
                string(o, "genre").isEmpty() ? null : pool(pool, string(o, "genre")), number(o, "duration"), (long) number(o, "added"));
    }
    /**
     * Missing keys, nulls, objects and arrays all read as "".
     */
    private static String string(JsonObject o, String name) { return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : ""; }
    private static double number(JsonObject o, String name) { try { return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsDouble() : 0; } catch (NumberFormatException ignored) { return 0; } }
    /**
     * Trims and cuts to `limit` characters; blank text gives null. For example, a 450-character
     * plot with limit 300 keeps its first 300 characters.
     */
    private static String brief(String value, int limit) { value = value == null ? "" : value.trim(); return value.isEmpty() ? null : value.length() > limit ? value.substring(0, limit) : value; }
    /**
     * Accepts 9 to 13 digits; anything above 100,000,000,000 is taken as milliseconds.
     * "1700000000000" gives 1700000000, "1700000000" stays as is, and "12345" gives 0.
     */
    private static long epoch(String value) {
        if (value == null || !value.matches("\\d{9,13}")) return 0;
        long seconds = Long.parseLong(value); return seconds > 100_000_000_000L ? seconds / 1000L : seconds;
    }
    private static String blank(String value) { return value == null || value.isEmpty() ? null : value; }
    /**
     * Trimmed, cut to 80 characters and pooled; blank or missing genres give null.
     */
    private static String genre(Map<String, String> values, Map<String, String> pool) {
        String value = values.get("genre"); if (value == null || value.trim().isEmpty()) return null;
        String trimmed = value.trim(); return pool(pool, trimmed.length() > 80 ? trimmed.substring(0, 80) : trimmed);
    }
    /**
     * Interns within one read: the first instance stored for a value is returned for every equal
     * value.
     */
    private static String pool(Map<String, String> pool, String value) { String old = pool.putIfAbsent(value, value); return old == null ? value : old; }
    private static JsonWriter writer(File file) throws IOException {
        return new JsonWriter(new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file), StandardCharsets.UTF_8)));
    }
    /**
     * A failed rename deletes the new file and reports a save failure; the old target is left as
     * it was.
     */
    private static void commit(File next, File path) throws IOException {
        if (!next.renameTo(path)) { next.delete(); throw new IOException("Could not save the library."); }
    }

    /**
     * For M3U, rereads the saved file under the lock. For Xtream, downloads even when a background
     * refresh is running. In that case `already` is true, so this call leaves `refreshing` for the
     * other refresher to clear.
     */
    private void fetch(Session active) throws IOException {
        boolean already; synchronized (this) {
            live(active);
            if (!active.scope.xtream()) { active.loaded = false; ensureM3u(active); return; }
            already = active.refreshing; active.refreshing = true;
        }
        try {
            Loaded result = download(active.scope); long epoch; synchronized (this) {
                live(active);
                epoch = take(active, result); }
            saveRows(active.scope, result.entries, epoch, result.stamp);
        } finally { if (!already) synchronized (this) { active.refreshing = false; } }
    }

    /**
     * Drops the result if the session was replaced while downloading.
     */
    private void install(Session active, Loaded result) {
        long epoch; synchronized (this) { if (active != session) return;
            epoch = take(active, result); }
        saveRows(active.scope, result.entries, epoch, result.stamp);
    }

    /**
     * If writing rows fails, the rows file is deleted so `savedDiscover` reports it missing and
     * `discover` rebuilds it. Category files are queued in either case, from a copy of the
     * entries.
     */
    private void saveRows(Scope scope, Map<String, Entry> entries, long epoch, String stamp) {
        try { writeDiscover(scope, entries.values(), epoch, stamp); }
        catch (IOException | RuntimeException ignored) { discoverFile(scope.id).delete(); }
        queueCategories(scope, stamp, new ArrayList<>(entries.values()), epoch);
    }

    /** The server address, login, and playlist id come from one configuration
     *  snapshot and one allocated epoch. */
    private Loaded download(Scope scope) throws IOException {
        long epoch = serial.incrementAndGet();
        String server = scope.get("server"), user = scope.get("username"), pass = scope.get("password"), id = scope.id;
        // The outcome of the login check is ignored; failures are reported by the catalogue
        // requests below.
        try { Xtream.checkLogin(http, server, user, pass); } catch (IOException | RuntimeException ignored) {}
        File path = file(id);
        String token = Long.toHexString(System.nanoTime());
        // All three temp files share one nanoTime token, so parallel downloads of the same
        // playlist use different names.
        File movies = new File(path.getPath() + "." + token + ".movies.tmp"),
                series = new File(path.getPath() + "." + token + ".series.tmp");
        File next = new File(path.getPath() + "." + token + ".tmp");
        // Download the two Xtream catalogues concurrently. Each part writes to
        // its own temporary file, then the parts are joined.
        FutureTask<Map<String, Entry>> seriesCatalogue = new FutureTask<>(
                () -> part(server, user, pass, id, "series", series));
        // Series are fetched on their own daemon thread while movies are fetched on the calling
        // thread.
        Thread seriesDownload = new Thread(seriesCatalogue, "vod-series");
        seriesDownload.setDaemon(true); seriesDownload.start();
        Map<String, Entry> entries = new HashMap<>();
        try {
            IOException first = null;
            try { entries.putAll(part(server, user, pass, id, "movie", movies)); }
            catch (IOException e) { first = e; }
            // Blocks until the series part ends. A RuntimeException or Error from it is rethrown
            // as is; an IOException is kept only if movies did not fail first.
            try { entries.putAll(seriesCatalogue.get()); }
            catch (ExecutionException e) { Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error r) throw r;
                if (first == null) first = cause instanceof IOException io ? io : new IOException(cause); }
            catch (InterruptedException e) { Thread.currentThread().interrupt();
                throw new IOException("The download was stopped."); }
            // One failed half fails the whole download, so a partial catalogue is never committed.
            if (first != null) throw first;
            if (entries.isEmpty()) throw new IOException("The provider has no movies or series for this login.");
            join(movies, series, next);
        } catch (IOException | RuntimeException e) { next.delete(); throw e; } finally {
            // If this thread failed early, it waits for the series thread to finish before the
            // temp files are deleted.
            if (!seriesCatalogue.isDone()) try { seriesCatalogue.get(); }
            catch (Exception ignored) {}
            movies.delete(); series.delete();
        }
        // Movie and series ids cannot collide because their ids contain ":movie:" and ":series:".
        return new Loaded(entries, false, true, commitLibrary(id, scope, epoch, next));
    }
    /**
     * Fetches the category names first; if that fails the map is empty and every title is
     * "Uncategorised". It then streams the catalogue, turning each valid row into an Entry kept in
     * memory and also written to the part file.
     */
    private Map<String, Entry> part(String server, String user, String pass,
                                    String playlistId, String kind, File partFile) throws IOException {
        boolean movies = kind.equals("movie");
        Map<String, String> categoryNames = categories(server, user, pass,
                movies ? "get_vod_categories" : "get_series_categories");
        Map<String, Entry> entries = new HashMap<>(); Map<String, String> pool = new HashMap<>();
        try (JsonWriter out = writer(partFile)) { out.beginArray(); list(server, user, pass,
                movies ? "get_vod_streams" : "get_series", values -> {
            if (movies) {
                String numericId = values.get("stream_id");
                // Rows without a purely numeric stream id are skipped.
                if (numericId == null || !numericId.matches("\\d+")) return;
                String extension = values.getOrDefault("container_extension", "mp4");
                // The extension must be 1 to 8 letters or digits, otherwise "mp4" is used: "mkv"
                // is kept, "m p4" is replaced.
                if (extension == null || !extension.matches("[A-Za-z0-9]{1,8}")) extension = "mp4";
                // Ids take the form "<playlist>:movie:<stream id>", for example "p1:movie:123".
                Entry entry = new Entry(playlistId + ":movie:" + numericId, "movie",
                        text(values, "name", numericId), pool(pool, label(categoryNames, values.get("category_id"))),
                        numericId, extension, poster(values, server), first(values, "year", "releaseDate", "release_date", "releasedate"),
                        first(values, "rating", "rating_5based"), brief(values.get("plot"), 300),
                        genre(values, pool),
                        seconds(values.get("duration_secs"), values.get("duration")), epoch(values.get("added")));
                entries.put(entry.id, entry); out.jsonValue(entry.json().toString());
            } else {
                String seriesId = values.get("series_id");
                if (seriesId == null || !seriesId.matches("\\d+")) return;
                Entry entry = new Entry(playlistId + ":series:" + seriesId, "series", text(values, "name", seriesId),
                        pool(pool, label(categoryNames, values.get("category_id"))), seriesId, null,
                        poster(values, server), first(values, "year", "releaseDate", "release_date", "releasedate"),
                        first(values, "rating", "rating_5based"), brief(values.get("plot"), 600),
                        genre(values, pool), 0, epoch(values.get("last_modified")));
                entries.put(entry.id, entry); out.jsonValue(entry.json().toString());
            }
        }); out.endArray(); }
        return entries;
    }
    /**
     * Builds one JSON array from the bodies of both part files. Given "[{a}]" and "[{b}]", the
     * result is "[{a},{b}]"; an empty movie part leaves no leading comma.
     */
    static void join(File movies, File series, File next) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(next), 65536)) {
            out.write('['); boolean written = copyInside(movies, out, false);
            copyInside(series, out, written); out.write(']');
        }
    }
    /**
     * Copies everything between the outer brackets, which relies on the part file starting with
     * '[' and ending with ']' and containing no extra whitespace. A file of length 2, "[]", writes
     * nothing and returns false, so no comma is added.
     */
    private static boolean copyInside(File source, OutputStream out, boolean comma) throws IOException {
        long remaining = source.length() - 2; if (remaining <= 0) return false;
        try (InputStream in = new BufferedInputStream(new FileInputStream(source), 65536)) {
            if (in.read() != '[') throw new IOException("Could not save the library.");
            if (comma) out.write(',');
            byte[] buffer = new byte[65536];
            while (remaining > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) throw new IOException("Could not save the library.");
                out.write(buffer, 0, read); remaining -= read;
            }
            if (in.read() != ']') throw new IOException("Could not save the library.");
        }
        return true;
    }

    /**
     * Rereads the saved M3U file under the caller's lock. A read error leaves an empty catalogue,
     * and a missing file still counts as loaded.
     */
    private void ensureM3u(Session active) {
        File path = file(active.scope.id); active.entries.clear(); active.items.clear(); active.sorted = null;
        active.stamp = stamp(path);
        if (path.isFile()) try { active.entries.putAll(read(path, false)); } catch (IOException ignored) { active.entries.clear(); }
        active.loaded = true; generation++;
    }

    /**
     * Streams one Xtream list action. A JSON null body means an empty list. Anything other than an
     * array is an error, and an empty or malformed body is also reported as missing. Objects that
     * Xtream.object cannot read are skipped.
     */
    private void list(String server, String user, String pass, String action, Row row) throws IOException {
        try (Response response = http.newCall(new okhttp3.Request.Builder().url(
                Xtream.api(server, user, pass, action)).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null)
                throw new IOException("The provider did not send its movies and series (" + response.code() + ").");
            JsonReader in = new JsonReader(response.body().charStream());
            JsonToken first = null; try { first = in.peek(); }
            catch (MalformedJsonException | EOFException e) {}
            if (first == JsonToken.NULL) return;
            if (first != JsonToken.BEGIN_ARRAY)
                throw new IOException("The provider didn't send its list of movies and series. Try again later.");
            in.beginArray(); while (in.hasNext()) { Map<String, String> values = Xtream.object(in);
                if (values != null) row.take(values); } in.endArray();
        } catch (JSONException | IllegalStateException | NumberFormatException e) {
            throw new IOException("The provider sent a catalogue this app can't read.");
        }
    }
    private interface Row { void take(Map<String, String> values) throws JSONException, IOException; }
    /**
     * Any failure gives an empty map, so titles fall back to "Uncategorised" instead of failing
     * the download.
     */
    private Map<String, String> categories(String server, String user, String pass, String action) {
        try (Response response = http.newCall(new okhttp3.Request.Builder().url(
                Xtream.api(server, user, pass, action)).build()).execute()) {
            return response.isSuccessful() && response.body() != null ? Xtream.categories(response.body().charStream()) : new HashMap<>();
        } catch (IOException | RuntimeException ignored) { return new HashMap<>(); }
    }
    /**
     * An unknown id or a blank name gives "Uncategorised".
     */
    private static String label(Map<String, String> names, String id) {
        String name = id == null ? null : names.get(id); return name == null || name.trim().isEmpty() ? "Uncategorised" : name.trim();
    }
    private static String text(Map<String, String> values, String key, String fallback) {
        String value = values.get(key); return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
    /**
     * Returns the first positive value among the arguments. Colon forms are read in base 60:
     * "01:30:15" gives (1*60+30)*60+15 = 5415. A value of "0" moves on to the next argument; no
     * usable value gives 0.
     */
    private static double seconds(String... values) {
        for (String value : values) if (value != null && !value.isEmpty()) try {
            if (value.contains(":")) { double total = 0; for (String part : value.split(":")) total = total * 60 + Double.parseDouble(part);
                if (total > 0) return total; } else { double seconds = Double.parseDouble(value); if (seconds > 0) return seconds; }
        } catch (NumberFormatException ignored) {}
        return 0;
    }
    /**
     * Tries the image keys in order, resolving relative paths against the server, and accepts only
     * a result that M3uParser reports as remote.
     */
    private static String poster(Map<String, String> values, String server) {
        for (String key : new String[] { "cover_big", "cover", "stream_icon", "movie_image", "poster" }) {
            String value = values.get(key); if (value == null || value.isEmpty()) continue;
            value = M3uParser.resolve(server + "/", value); if (M3uParser.isRemote(value)) return value;
        }
        return null;
    }
    private static String first(Map<String, String> values, String... keys) {
        for (String key : keys) { String value = values.get(key); if (value != null && !value.trim().isEmpty() && !value.equals("0")) return value.trim().length() > 1000 ? value.trim().substring(0, 1000) : value.trim(); }
        return null;
    }
    /**
     * Adds provider artwork and facts to `out`. Poster and backdrop come first, with the backdrop
     * upsized by TitleArt. Each other field takes the first non-blank source that is not "0",
     * trimmed to at most 1000 characters. A trailer id is added when one is found.
     */
    private static void art(JSONObject out, Map<String, String> values, String server) throws JSONException {
        String poster = poster(values, server);
        if (poster != null) out.put("poster", poster);
        for (String field : new String[] { "backdrop_path", "backdrop" }) {
            String value = values.get(field); if (value == null || value.isEmpty()) continue;
            value = M3uParser.resolve(server + "/", value);
            if (M3uParser.isRemote(value)) {
                out.put("backdrop", TitleArt.largeBackdrop(value));
                break;
            }
        }
        // Each array names the output key first, then its sources in priority order; for example
        // "age" is filled from mpaa_rating before age or certification.
        for (String[] field : new String[][] { { "year", "year", "releaseDate", "release_date", "releasedate" },
                { "genre", "genre" }, { "rating", "rating", "rating_5based" },
                { "cast", "cast", "actors" }, { "director", "director" },
                { "released", "releasedate", "release_date", "releaseDate", "air_date" },
                { "age", "mpaa_rating", "age", "certification" }, { "country", "country" } }) {
            for (int index = 1; index < field.length; index++) {
                String value = values.get(field[index]);
                if (value == null || value.trim().isEmpty() || value.equals("0")) continue;
                out.put(field[0], value.trim().length() > 1000 ? value.trim().substring(0, 1000) : value.trim());
                break;
            }
        }
        String trailer = trailer(values.get("youtube_trailer"));
        if (!trailer.isEmpty()) out.put("trailer", trailer);
    }
    static String trailer(String value) {
        value = value == null ? "" : value.trim();
        if (value.matches("[A-Za-z0-9_-]{11}")) return value;
        Matcher matcher = YOUTUBE.matcher(value);
        return matcher.find() ? matcher.group(1) : "";
    }
    /** Quality label from the reported video height and width. */
    static String quality(JsonObject info) {
        JsonElement video = info.get("video");
        if (video == null || !video.isJsonObject()) return "";
        try { JsonElement heightValue = video.getAsJsonObject().get("height");
            JsonElement widthValue = video.getAsJsonObject().get("width");
            int height = heightValue != null && heightValue.isJsonPrimitive() ? heightValue.getAsInt() : 0;
            int width = widthValue != null && widthValue.isJsonPrimitive() ? widthValue.getAsInt() : 0;
            if (height >= 2000 || width >= 3800) return "4K";
            if (height >= 1000 || width >= 1900) return "1080p";
            return height >= 700 || width >= 1260 ? "720p" : "";
        } catch (RuntimeException ignored) { return ""; }
    }
    /**
     * Reads what to search for under the lock, calls TitleArt without the lock, then looks the
     * item up again before writing, since it may have been replaced meanwhile. The checked flag is
     * set only when art came back, so a null result is retried next time.
     */
    private void lookUpArt(Session active, String id) throws JSONException {
        String kind, tmdb, title, year;
        if (!titleArt.enabled()) return;
        synchronized (this) {
            JSONObject item = item(active, id);
            if (item == null || item.optBoolean("art_checked_v5")) return;
            kind = item.optString("kind");
            if (!kind.equals("movie") && !kind.equals("series")) return;
            tmdb = item.optString("tmdb"); title = item.optString("title"); year = item.optString("year");
        }
        JSONObject art = titleArt.find(kind, tmdb, title, year);
        synchronized (this) { JSONObject item = item(active, id); if (item == null || art == null) return;
            if (art.has("logo")) item.put("logo", art.getString("logo"));
            if (art.has("backdrop")) item.put("backdrop", art.getString("backdrop"));
            if (art.has("name")) item.put("tmdb_title", art.getString("name"));
            if (art.has("ratings")) item.put("ratings", art.getJSONObject("ratings"));
            if (art.has("rating")) item.put("tmdb_rating", art.getString("rating"));
            if (art.has("overview")) item.put("tmdb_plot", art.getString("overview"));
            item.put("art_checked_v5", true);
        }
    }
    /**
     * Replaces the plot with a non-blank TMDB plot and tags its source; returns whether that
     * happened.
     */
    static boolean preferTmdbPlot(JSONObject item) throws JSONException {
        String plot = item.optString("tmdb_plot").trim();
        return !plot.isEmpty() && item.put("plot", plot).put("plot_source", "TMDB") != null;
    }
    /**
     * Keeps primitive values as strings and takes the first non-empty primitive of an array;
     * nested objects are dropped. {"genre":["","Drama"]} gives genre=Drama.
     */
    private static Map<String, String> flatten(JsonObject object) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) values.put(entry.getKey(), value.getAsString());
            else if (value.isJsonArray()) for (JsonElement item : value.getAsJsonArray())
                if (item.isJsonPrimitive() && !item.getAsString().isEmpty()) { values.put(entry.getKey(), item.getAsString()); break; }
        }
        return values;
    }
    /**
     * One Xtream call with an extra parameter. An unparsable body, or any other runtime failure,
     * is reported as unreadable details; non-object answers mean the provider has no details.
     */
    private JsonObject api(Scope scope, String action, String parameter, String value) throws IOException {
        try (Response response = http.newCall(new okhttp3.Request.Builder().url(Xtream.api(
                scope.get("server"), scope.get("username"), scope.get("password"), action, parameter, value)).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null)
                throw new IOException("The provider answered with an error (" + response.code() + ").");
            JsonElement parsed = JsonParser.parseReader(response.body().charStream());
            if (!parsed.isJsonObject()) throw new IOException("The provider has no details for this title.");
            return parsed.getAsJsonObject();
        } catch (RuntimeException ignored) { throw new IOException("The provider sent details this app can't read."); }
    }

    private synchronized JSONObject known(Session active, String id) { return item(active, id); }
    /**
     * Falls back to the item copy saved in the current profile's progress, so titles watched
     * earlier still open when the catalogue lacks them. Callers hold the instance lock.
     */
    private JSONObject item(Session active, String id) {
        JSONObject item = loadedItem(active, id); if (item != null) return item;
        JSONObject saved = progress().optJSONObject(id);
        return saved == null ? null : saved.optJSONObject("item");
    }
    /**
     * Searches items, then catalogue entries, then discover items, then rail entries. Every hit is
     * stored in items, so later enrichment stays attached for the session.
     */
    private JSONObject loadedItem(Session active, String id) {
        JSONObject item = active.items.get(id); if (item != null) return item;
        Entry entry = active.entries.get(id);
        if (entry != null) try { item = entry.json(); active.items.put(id, item); return item; }
            catch (JSONException ignored) {}
        item = active.discoverItems.get(id); if (item != null) { active.items.put(id, item); return item; }
        entry = active.railEntries.get(id);
        if (entry != null) try { item = entry.json(); active.items.put(id, item); } catch (JSONException ignored) { item = null; }
        return item;
    }

    /**
     * Works in locked phases with network calls between them. First it finds the item and decides
     * whether an Xtream movie needs `get_vod_info`. Next it applies that answer. Then it looks up
     * art and prefers a TMDB plot. Last, it fetches an outside synopsis only for a movie or
     * episode that still has no plot.
     */
    private JSONObject titleDetails(Session active, Scope scope, String id) throws IOException, JSONException {
        // The catalogue is loaded only if the id is unknown everywhere, for example when it was
        // not seen in any discover row or rail.
        if (known(active, id) == null) loadQuietly(active);
        JsonObject detail = null; Scope fetch = null; String streamId = null;
        synchronized (this) {
            JSONObject item = item(active, id); if (item == null) { ensureLoaded(active); item = item(active, id); }
            if (item == null) throw new IOException("This title is no longer in the playlist. Refresh the library.");
            if (active.scope.xtream() && item.optString("kind").equals("movie")
                    && !item.optBoolean("detail_loaded")) { fetch = active.scope;
                streamId = item.optString("stream_id"); }
        }
        // A failed detail call leaves detail null; detail_loaded stays unset then, so the next
        // visit tries again.
        if (fetch != null) { try { detail = api(fetch, "get_vod_info", "vod_id", streamId); }
            catch (IOException ignored) {} synchronized (this) {
                JSONObject item = item(active, id);
                if (item == null) throw new IOException("This title is no longer in the playlist. Refresh the library.");
                if (detail != null) { if (detail.has("info") && detail.get("info").isJsonObject()) {
                        JsonObject info = detail.getAsJsonObject("info"); Map<String, String> values = flatten(info);
                        if (values.containsKey("plot") || values.containsKey("description")) {
                            // "plot" wins over "description", and the source tag is removed
                            // because the text now comes from the provider.
                            item.put("plot", values.get(values.containsKey("plot") ? "plot" : "description"));
                            item.remove("plot_source");
                        }
                        double duration = seconds(values.get("duration_secs"), values.get("duration"));
                        if (duration > 0) item.put("duration", duration);
                        art(item, values, fetch.get("server"));
                        // TMDB ids here must be 1 to 10 digits without a leading zero.
                        String tmdb = showId(values, "[1-9]\\d{0,9}", "tmdb_id", "tmdb");
                        if (!tmdb.isEmpty()) item.put("tmdb", tmdb);
                        String quality = quality(info);
                        if (!quality.isEmpty()) item.put("quality", quality);
                    } item.put("detail_loaded", true); }
            }
        }
        lookUpArt(active, id); String kind, title, year; int season, number; synchronized (this) {
            JSONObject item = item(active, id);
            if (item == null) throw new IOException("This title is no longer in the playlist. Refresh the library.");
            preferTmdbPlot(item);
            kind = item.optString("kind");
            // Returns early when a plot exists or the item is neither a movie nor an episode, such
            // as a series.
            if (!item.optString("plot").trim().isEmpty() || (!kind.equals("movie") && !kind.equals("episode")))
                return new JSONObject().put("item", publicItem(item, scope));
            // For an episode, the year is taken from its show's item, which may be unknown.
            if (kind.equals("episode")) { JSONObject series = item(active, item.optString("series_id"));
                title = item.optString("series"); year = series == null ? "" : series.optString("year");
                season = item.optInt("season"); number = item.optInt("episode"); }
            else { title = item.optString("title"); year = item.optString("year"); season = 0; number = 0; }
        }
        String synopsis = kind.equals("episode") ? synopses.episode(title, year, season, number)
                : synopses.movie(title, year);
        synchronized (this) { JSONObject item = item(active, id);
            if (item == null) throw new IOException("This title is no longer in the playlist. Refresh the library.");
            // Checks again that the plot is still empty, since another request may have filled it
            // during the lookup.
            if (!synopsis.isEmpty() && item.optString("plot").trim().isEmpty()) item.put("plot", synopsis)
                    .put("plot_source", kind.equals("episode") ? "TVmaze · CC BY-SA 4.0" : "Wikipedia · CC BY-SA 4.0");
            return new JSONObject().put("item", publicItem(item, scope));
        }
    }

    /** The episode list of one show. */
    private JSONObject seriesEpisodes(Session active, Scope scope, String seriesId) throws IOException, JSONException {
        JsonObject root = seriesRoot(active, seriesId);
        // The root is null only for non-Xtream playlists; their episodes come from the catalogue,
        // which is loaded first.
        if (root == null) loadQuietly(active); synchronized (this) {
            return new JSONObject().put("items", new JSONArray(episodes(active, scope, seriesId, root))); }
    }

    /**
     * The episode list also refreshes the show item from the provider info, so it is built before
     * art and plot are checked. The answer counts distinct seasons and episodes and names the
     * episode to play next.
     */
    private JSONObject showDetails(Session active, Scope scope, String seriesId) throws IOException, JSONException {
        JsonObject root = seriesRoot(active, seriesId);
        if (root == null) loadQuietly(active);
        List<JSONObject> episodes; synchronized (this) {
            episodes = episodes(active, scope, seriesId, root);
            if (item(active, seriesId) == null) throw new IOException("This show is no longer in the playlist. Refresh the library.");
        } lookUpArt(active, seriesId); String title, year; boolean missingPlot;
        synchronized (this) { JSONObject show = item(active, seriesId);
            if (show == null) throw new IOException("This show is no longer in the playlist. Refresh the library.");
            preferTmdbPlot(show); title = show.optString("title"); year = show.optString("year"); missingPlot = show.optString("plot").trim().isEmpty(); }
        String synopsis = missingPlot ? synopses.show(title, year) : "";
        synchronized (this) { JSONObject show = item(active, seriesId);
            if (show == null) throw new IOException("This show is no longer in the playlist. Refresh the library.");
            if (!synopsis.isEmpty() && show.optString("plot").trim().isEmpty()) show.put("plot", synopsis).put("plot_source", "TVmaze · CC BY-SA 4.0");
            // Counts distinct season numbers; episodes without one all count as season 0.
            TreeSet<Integer> seasons = new TreeSet<>(); for (JSONObject episode : episodes) seasons.add(episode.optInt("season"));
            JSONObject next = nextUp(episodes);
            return new JSONObject().put("item", publicItem(show, scope)).put("seasons", seasons.size())
                    .put("episodes", episodes.size()).put("next", next == null ? JSONObject.NULL : next);
        }
    }

    /**
     * Picks the most recently updated unfinished episode unless a completed one is newer.
     * Otherwise it picks the episode after the latest completed one, or that one itself if it is
     * last, and the first episode when none were watched. With E1 completed at 100 and E3 in
     * progress at 50, it returns E2.
     */
    static JSONObject nextUp(List<JSONObject> episodes) {
        JSONObject active = null, finished = null; int finishedAt = -1;
        for (int index = 0; index < episodes.size(); index++) {
            JSONObject episode = episodes.get(index);
            if (episode.optDouble("position") > 0 && !episode.optBoolean("completed")
                    && (active == null || episode.optDouble("updated") > active.optDouble("updated"))) active = episode;
            // With equal update times, the later completed episode in list order wins, while an
            // unfinished one must be strictly newer to win.
            if (episode.optBoolean("completed") && (finished == null
                    || episode.optDouble("updated") >= finished.optDouble("updated"))) { finished = episode; finishedAt = index; }
        }
        if (active != null && (finished == null || active.optDouble("updated") > finished.optDouble("updated"))) return active;
        if (finished != null) return finishedAt + 1 < episodes.size() ? episodes.get(finishedAt + 1) : finished;
        return episodes.isEmpty() ? null : episodes.get(0);
    }

    /**
     * Returns null for non-Xtream playlists and a cached answer younger than 30 minutes. Otherwise
     * it fetches without the lock and caches the answer only if the session is still live,
     * throwing CHANGED otherwise.
     */
    private JsonObject seriesRoot(Session active, String seriesId) throws IOException {
        JsonObject root; if (known(active, seriesId) == null) loadQuietly(active);
        String streamId; synchronized (this) { JSONObject series = item(active, seriesId);
            if (series == null) { ensureLoaded(active); series = item(active, seriesId); }
            if (series == null) throw new IOException("This show is no longer in the playlist. Refresh the library.");
            if (!active.scope.xtream()) return null; SeriesInfo cached = active.seriesInfo.get(seriesId);
            if (cached != null && System.currentTimeMillis() - cached.at < SERIES_TTL_MS) return cached.root;
            streamId = series.optString("stream_id");
        }
        root = api(active.scope, "get_series_info", "series_id", streamId);
        synchronized (this) { live(active); active.seriesInfo.put(seriesId, new SeriesInfo(root, System.currentTimeMillis())); }
        return root;
    }

    /**
     * Runs under the instance lock. Without provider data, the episodes are the catalogue's full
     * entries carrying this series_id. With data, the show item is first updated from "info", then
     * each numeric episode in each season array becomes an item. Either way they are sorted by
     * season, episode and id, linked through next_id, and stored in items.
     */
    private List<JSONObject> episodes(Session active, Scope scope, String seriesId, JsonObject root)
            throws IOException, JSONException {
        JSONObject series = item(active, seriesId);
        // Non-Xtream playlists always need the loaded catalogue, since their episodes come from
        // it.
        if (series == null || !active.scope.xtream()) ensureLoaded(active); if (series == null) series = item(active, seriesId);
        if (series == null) throw new IOException("This show is no longer in the playlist. Refresh the library.");
        List<JSONObject> episodes = new ArrayList<>();
        if (!active.scope.xtream() || root == null) {
            for (Entry entry : active.entries.values())
                if (entry.full != null && entry.full.optString("series_id").equals(seriesId)) episodes.add(entry.full);
        } else { String server = active.scope.get("server");
        String tmdb = ""; String imdb = ""; if (root.has("info") && root.get("info").isJsonObject()) {
                Map<String, String> values = flatten(root.getAsJsonObject("info")); art(series, values, server);
                if (!values.getOrDefault("plot", "").isEmpty()) { series.put("plot", values.get("plot"));
                    series.remove("plot_source"); }
                // For shows the TMDB id may have at most 9 digits, and the IMDb id must look like
                // "tt" followed by 5 to 10 digits.
                tmdb = showId(values, "[1-9]\\d{0,8}", "tmdb", "tmdb_id");
                imdb = showId(values, "tt\\d{5,10}", "imdb", "imdb_id");
                if (!tmdb.isEmpty()) series.put("tmdb", tmdb);
            }
        JsonElement videos = root.get("episodes"); if (videos != null && videos.isJsonObject()) for (Map.Entry<String, JsonElement> season : videos.getAsJsonObject().entrySet())
            if (season.getValue().isJsonArray()) for (JsonElement element : season.getValue().getAsJsonArray()) {
                if (!element.isJsonObject()) continue; JsonObject object = element.getAsJsonObject();
                Map<String, String> values = flatten(object); String streamId = values.get("id");
                if (streamId == null) continue;
                if (!streamId.matches("\\d+")) continue;
                Map<String, String> info = object.has("info") && object.get("info").isJsonObject()
                        ? flatten(object.getAsJsonObject("info")) : new HashMap<>();
                String extension = values.getOrDefault("container_extension", "mp4");
                if (extension == null || !extension.matches("[A-Za-z0-9]{1,8}")) extension = "mp4";
                // Season numbers come from the map key, so "3" gives 3 and a non-numeric key gives
                // 0.
                int seasonNumber = (int) seconds(season.getKey());
                int episodeNumber = (int) seconds(values.get("episode_num"));
                // Episode ids take the form "<playlist>:episode:<stream id>", and the show's
                // category is copied so category filters apply.
                JSONObject out = new JSONObject().put("id", active.scope.id + ":episode:" + streamId).put("kind", "episode")
                        .put("stream_id", streamId).put("extension", extension).put("series_id", seriesId)
                        .put("series", series.optString("title")).put("season", seasonNumber)
                        .put("episode", episodeNumber).put("title", episodeTitle(values.getOrDefault("title", ""), series.optString("title"), episodeNumber))
                        .put("category", series.optString("category")).put("plot", info.getOrDefault("plot", ""))
                        .put("duration", seconds(info.get("duration_secs"), info.get("duration")));
                if (out.optString("plot").trim().isEmpty()) {
                    // Without a provider plot, falls back to a synopsis from
                    // `synopses.savedEpisode`; the source is tagged only when text was found.
                    String synopsis = synopses.savedEpisode(series.optString("title"), series.optString("year"),
                            seasonNumber, episodeNumber);
                    out.put("plot", synopsis); if (!synopsis.isEmpty()) out.put("plot_source", "TVmaze · CC BY-SA 4.0");
                }
                if (!tmdb.isEmpty()) out.put("tmdb", tmdb);
                if (!imdb.isEmpty()) out.put("imdb", imdb);
                art(out, info, server);
                // An episode's own image is kept as "still" and its poster becomes the show
                // poster, so an episode list shows the show's artwork.
                if (out.has("poster")) { out.put("still", out.optString("poster"));
                    if (series.has("poster")) out.put("poster", series.optString("poster")); }
                else if (series.has("poster")) out.put("poster", series.optString("poster"));
                if (!out.has("backdrop") && series.has("backdrop")) out.put("backdrop", series.optString("backdrop"));
                episodes.add(out);
            }
        }
        Collections.sort(episodes, (a, b) -> a.optInt("season") != b.optInt("season")
                ? Integer.compare(a.optInt("season"), b.optInt("season"))
                : a.optInt("episode") != b.optInt("episode") ? Integer.compare(a.optInt("episode"), b.optInt("episode"))
                : a.optString("id").compareTo(b.optString("id")));
        // Each episode points to the one after it, and the last points to "".
        List<JSONObject> out = new ArrayList<>(); for (int index = 0; index < episodes.size();) {
            JSONObject episode = episodes.get(index); index++;
            episode.put("next_id", index < episodes.size() ? episodes.get(index).optString("id") : "");
            active.items.put(episode.optString("id"), episode); out.add(publicItem(episode, scope));
        }
        return out;
    }
    /**
     * Returns the first listed key whose trimmed value matches; " 1399 " gives "1399", while "0"
     * fails the digit patterns used by callers.
     */
    static String showId(Map<String, String> values, String pattern, String... keys) {
        for (String key : keys) {
            String value = values.get(key); if (value != null && value.trim().matches(pattern)) return value.trim();
        }
        return "";
    }
    /**
     * Removes a leading show name, SxxEyy or NxM markers, and separators at either end; empty or
     * bare "Episode 4"/"Ep. 4" titles become "Episode n". "Show - S01E02 - Pilot" with series
     * "Show" gives "Pilot".
     */
    static String episodeTitle(String original, String series, int number) {
        String title = original == null ? "" : original.trim();
        if (!series.isEmpty() && title.toLowerCase(Locale.ROOT).startsWith(series.toLowerCase(Locale.ROOT)))
            title = title.substring(series.length());
        title = title.replaceAll("(?i)S\\d{1,3}\\s*E\\d{1,4}|\\b\\d{1,2}x\\d{1,3}\\b", "")
                .replaceAll("^[\\s\\-:|.]+|[\\s\\-:|.]+$", "");
        return title.isEmpty() || title.matches("(?i)(episode|ep\\.?)\\s*\\d+") ? "Episode " + number : title;
    }

    private File discoverFile(String id) { return new File(dir, id.replaceAll("[^A-Za-z0-9_-]", "_") + ".discover.json"); }
    private File indexFile(String id) { return new File(dir, id.replaceAll("[^A-Za-z0-9_-]", "_") + ".rows.json"); }
    /**
     * Length and modification time joined by ':'. A missing file yields 0 for both, so it gives
     * "0:0".
     */
    private static String stamp(File file) { return file.length() + ":" + file.lastModified(); }
    /** Serve built rows from a validated local file, building them when missing. */
    private JSONObject discover(Session active, Scope scope, String kind) throws IOException, JSONException {
        String id = active.scope.id, key = discoverStamp(id) + "|" + scope.view;
        synchronized (this) {
            if (key.equals(active.discoverResponseKey)) {
                JSONObject cached = active.discoverResponses.get(kind);
                if (cached != null) return cached;
            }
        }
        JSONObject rows = savedDiscover(id);
        for (int attempt = 0; rows == null && attempt < 3; attempt++) {
            synchronized (this) {
                live(active);
                // If the library file changed on disk since it was loaded, the session must read
                // it again before rows are built from it.
                if (active.loaded && !active.stamp.equals(stamp(file(id)))) active.loaded = false;
            }
            loadQuietly(active); List<Entry> entries; long epoch; String stamp;
            synchronized (this) {
                live(active); ensureLoaded(active);
                if (active.entries.isEmpty())
                    throw new IOException(scope.name() + " has no movies or series on this TV.");
                entries = new ArrayList<>(active.entries.values()); epoch = generation;
                stamp = active.stamp;
            }
            // `writeDiscover` returns without writing when the generation moved or the scope is no
            // longer current; rows then stays null and the loop tries again.
            writeDiscover(active.scope, entries, epoch, stamp);
            // The key is recomputed because writing changed the rows file's stamp.
            key = discoverStamp(id) + "|" + scope.view; rows = savedDiscover(id);
        }
        if (rows == null) throw new IOException("The library's rows couldn't be built.");
        if (active.scope.xtream() && System.currentTimeMillis() - file(id).lastModified() >= 24 * HOUR_MS) active.staleHint = true;
        JSONObject full = discoverAnswer(active, scope, rows, kind).put("key", key);
        // Answers from a rows file above 2 MiB are rebuilt on every request instead of being held
        // in memory.
        if (discoverFile(id).length() > DISCOVER_CACHE_LIMIT) return full;
        synchronized (this) { if (active == session) {
            if (!key.equals(active.discoverResponseKey)) {
                active.discoverResponses.clear(); active.discoverResponseKey = key; }
            active.discoverResponses.put(kind, full); } }
        return full;
    }
    /**
     * Rereads the rows file on each call; it is valid only with version 3 and the current library
     * stamp, otherwise null.
     */
    private JSONObject savedDiscover(String id) {
        File source = file(id), saved = discoverFile(id);
        if (!source.isFile() || !saved.isFile()) return null;
        try { JSONObject rows = new JSONObject(new String(read(saved), StandardCharsets.UTF_8));
            return rows.optInt("v") == DISCOVER_VERSION && rows.optString("stamp").equals(stamp(source))
                    ? rows : null;
        } catch (IOException | JSONException | RuntimeException ignored) { return null; }
    }
    /**
     * Same validity rule as the rows file, but the parsed index is cached by both stamps,
     * including a null result for an outdated index. A read error returns null without touching
     * the cache.
     */
    private JSONObject savedIndex(String id) {
        File source = file(id), saved = indexFile(id);
        if (!source.isFile() || !saved.isFile()) return null;
        String key = id + "|" + stamp(source) + "|" + stamp(saved);
        synchronized (indexLock) { if (key.equals(indexKey)) return index; }
        JSONObject value = null;
        try { JSONObject candidate = new JSONObject(new String(read(saved), StandardCharsets.UTF_8));
            if (candidate.optInt("v") == DISCOVER_VERSION && candidate.optString("stamp").equals(stamp(source)))
                value = candidate;
        } catch (IOException | JSONException | RuntimeException ignored) { return null; }
        synchronized (indexLock) { indexKey = key; index = value; }
        return value;
    }
    /**
     * Gives an empty list when no valid index exists for the kind.
     */
    List<String> categoryNames(String id, String kind) {
        List<String> values = new ArrayList<>(); JSONObject saved = savedIndex(id);
        JSONObject selected = saved == null ? null : saved.optJSONObject(kind);
        JSONArray array = selected == null ? null : selected.optJSONArray("categories");
        for (int index = 0; array != null && index < array.length(); index++)
            values.add(array.optString(index));
        return values;
    }
    boolean categoriesListed(String id) { return savedIndex(id) != null; }
    String libraryStamp(String id) {
        File source = file(id); return source.isFile() ? stamp(source) : "";
    }
    /**
     * Each row is reduced to an [id, title] pair for the kind.
     */
    List<String[]> rowList(String id, String kind) {
        List<String[]> values = new ArrayList<>(); JSONObject saved = savedIndex(id);
        JSONObject selected = saved == null ? null : saved.optJSONObject(kind);
        JSONArray array = selected == null ? null : selected.optJSONArray("rows");
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject row = array.optJSONObject(index);
            if (row != null) values.add(new String[] { row.optString("id"), row.optString("title") });
        }
        return values;
    }
    /**
     * Applies the layout of one kind: row ids listed in "off" are dropped, and the rest are sorted
     * by their rank from VodDiscover.place using "order". A repeated id keeps its first rank, and
     * the stable sort keeps rows of equal rank in their built order.
     */
    private static List<JSONObject> arranged(Scope scope, String kind, List<JSONObject> built) {
        JSONObject value = scope.layout.optJSONObject(kind);
        if (value == null) return built;
        Set<String> off = new HashSet<>(); HashMap<String, Integer> order = new HashMap<>();
        JSONArray blocked = value.optJSONArray("off"), ranked = value.optJSONArray("order");
        for (int index = 0; blocked != null && index < blocked.length(); index++)
            off.add(blocked.optString(index));
        for (int index = 0; ranked != null && index < ranked.length(); index++)
            order.putIfAbsent(ranked.optString(index), index);
        List<JSONObject> visible = new ArrayList<>(); Map<String, Integer> place = new HashMap<>();
        for (JSONObject row : built) if (!off.contains(row.optString("id")))
            { visible.add(row); place.put(row.optString("id"), VodDiscover.place(order, row.optString("id"))); }
        Collections.sort(visible, (a, b) -> Integer.compare(place.get(a.optString("id")), place.get(b.optString("id"))));
        return visible;
    }

    /**
     * Filters the saved rows by the scope's hidden categories, both whole category rows and single
     * items in hidden categories. Rows left with fewer than four items are dropped. The rest are
     * ordered by layout, and the category list is filtered and ordered the same way. Items are
     * remembered in discoverItems so later detail requests find them.
     */
    private JSONObject discoverAnswer(Session active, Scope scope, JSONObject built, String kind) throws JSONException {
        JSONObject wrapper = built.optJSONObject(kind); JSONArray rows = new JSONArray(); JSONArray names = new JSONArray();
        if (wrapper != null) {
            List<JSONObject> visible = new ArrayList<>(); JSONArray in = wrapper.optJSONArray("rows");
            for (int index = 0; in != null && index < in.length(); index++) {
                JSONObject row = in.getJSONObject(index); JSONArray items = row.optJSONArray("items"), hydrated = new JSONArray();
                // "category:Drama" gives "Drama"; other rows give "", so only the item-level
                // filter applies to them.
                String category = row.optString("id").startsWith("category:") ? row.optString("id").substring(9) : "";
                if (scope.hidden(kind, category)) continue;
                for (int item = 0; items != null && item < items.length(); item++) {
                    JSONObject value = items.getJSONObject(item);
                    if (scope.hidden(kind, value.optString("category", "Uncategorised"))) continue;
                    active.discoverItems.putIfAbsent(value.optString("id"), value);
                    hydrated.put(publicItemUnlocked(value, scope));
                }
                // A six-item row with three hidden items has three left and is dropped.
                if (hydrated.length() >= 4)
                    visible.add(new JSONObject().put("id", row.optString("id")).put("title", row.optString("title")).put("items", hydrated));
            }
            for (JSONObject row : arranged(scope, kind, visible)) rows.put(row);
            JSONArray categories = wrapper.optJSONArray("categories"); List<String> visibleNames = new ArrayList<>();
            for (int index = 0; categories != null && index < categories.length(); index++)
                if (!scope.hidden(kind, categories.optString(index))) visibleNames.add(categories.optString(index));
            JSONObject order = scope.layout.optJSONObject(kind); JSONArray layoutOrder = order == null ? null : order.optJSONArray("order");
            if (layoutOrder != null && layoutOrder.length() > 0) {
                HashMap<String, Integer> ranks = new HashMap<>();
                for (int index = 0; index < layoutOrder.length(); index++) ranks.putIfAbsent(layoutOrder.optString(index), index);
                Map<String, Integer> place = new HashMap<>();
                // Category names are ranked by their row id, "category:" plus the name, so one
                // "order" list sorts both rows and names.
                for (String name : visibleNames) place.put(name, VodDiscover.place(ranks, "category:" + name));
                Collections.sort(visibleNames, (a, b) -> Integer.compare(place.get(a), place.get(b)));
            }
            for (String name : visibleNames) names.put(name);
        }
        JSONArray lists = new JSONArray().put(new JSONObject().put("id", scope.id)
                .put("name", scope.name()).put("loaded", true));
        return new JSONObject().put("rows", rows).put("categories", names).put("playlists", lists);
    }
    /**
     * Public form used for rails and recommendations. Source headers, urls and "stalker_" fields
     * are removed, image links carry "#backdrop"/"#logo" suffixes, and progress fields are zero.
     */
    private static JSONObject listed(JSONObject item, Scope scope) throws JSONException {
        JSONObject out = new JSONObject(); Iterator<String> keys = item.keys();
        while (keys.hasNext()) { String key = keys.next();
            if (!key.equals("url") && !key.startsWith("stalker_") && !key.equals("user_agent")
                    && !key.equals("referer") && !key.equals("backdrop") && !key.equals("logo")) out.put(key, item.get(key)); }
        if (item.has("backdrop")) out.put("backdrop", item.optString("backdrop") + "#backdrop");
        if (item.has("logo")) out.put("logo", item.optString("logo") + "#logo");
        return out.put("playlist_id", scope.id).put("playlist", scope.name()).put("category_name", item.optString("category", "Uncategorised"))
                .put("duration", item.optDouble("duration", 0)).put("position", 0).put("percent", 0).put("completed", false).put("updated", 0);
    }

    private File categoryDir(String id) { return new File(dir, id.replaceAll("[^A-Za-z0-9_-]", "_") + ".categories"); }
    private File categoryFile(String id, String kind, String category) {
        // A name-based UUID of "kind|category" gives a fixed, file-name-safe name for any category
        // text, such as "movie|Action & Adventure".
        return new File(categoryDir(id), UUID.nameUUIDFromBytes((kind + "|" + category).getBytes(StandardCharsets.UTF_8)) + ".json");
    }
    /**
     * Sort score year*100 + rating*10, so 2021 rated 7.5 gives 202100+75 = 202175. Years outside
     * 1900–2100 and ratings outside (0, 10] count as 0, so a rating is worth at most one year.
     */
    private static double newness(Entry entry) {
        String raw = entry.full == null ? entry.year : entry.full.optString("year");
        String score = entry.full == null ? entry.rating : entry.full.optString("rating");
        int year = 0; if (raw != null && raw.length() >= 4) try { int parsed = Integer.parseInt(raw.substring(0, 4)); if (parsed >= 1900 && parsed <= 2100) year = parsed; } catch (NumberFormatException ignored) {}
        double rating = 0; if (score != null && !score.isEmpty()) try { double parsed = Double.parseDouble(score.trim()); if (!(parsed <= 0) && !(parsed > 10)) rating = parsed; } catch (NumberFormatException ignored) {}
        return year * 100 + rating * 10;
    }
    /**
     * Interrupts the writer and drops queued category writes; later queueing is rejected.
     */
    void close() { categoryWriter.shutdownNow(); }
    /**
     * Waits for every earlier task, since the single writer thread runs tasks in order.
     */
    void awaitCategories() throws Exception { categoryWriter.submit(() -> {}).get(); }
    /**
     * Queues each id, stamp and epoch at most once. The task runs only if that epoch still equals
     * the generation and the scope is still current when the writer reaches it.
     */
    private void queueCategories(Scope scope, String stamp, Collection<Entry> entries, long epoch) {
        String id = scope.id, key = id + "|" + stamp + "|" + epoch;
        if (!categoriesQueued.add(key)) return;
        try { categoryWriter.execute(() -> { try {
            if (epoch == generation && current(scope)) writeCategories(id, stamp, entries);
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) { categoriesQueued.remove(key); } });
        } catch (java.util.concurrent.RejectedExecutionException closed) { categoriesQueued.remove(key); }
    }
    /**
     * Writes nothing unless the library still has the given stamp. Old files, including the "done"
     * marker, are deleted first. Non-episode entries are grouped by kind and category, sorted
     * newest first then by title, and each group is written to a temp file and renamed. The "done"
     * marker with the stamp comes last, so an interrupted run counts as unsaved.
     */
    private void writeCategories(String id, String stamp, Collection<Entry> entries) throws IOException {
        File source = file(id); if (!source.isFile() || !stamp(source).equals(stamp)) return;
        File directory = categoryDir(id); File[] previous = directory.listFiles();
        if (previous != null) for (File old : previous) old.delete();
        directory.mkdirs(); Map<String, List<Entry>> groups = new HashMap<>();
        for (Entry entry : entries) if (!entry.kind.equals("episode"))
            groups.computeIfAbsent(entry.kind + "|" + entry.category, ignored -> new ArrayList<>()).add(entry);
        for (Map.Entry<String, List<Entry>> group : groups.entrySet()) {
            List<Entry> values = group.getValue();
            Collections.sort(values, (a, b) -> {
                int more = Double.compare(newness(b), newness(a));
                return more != 0 ? more : a.title.compareToIgnoreCase(b.title); });
            int divider = group.getKey().indexOf('|');
            // Split at the first '|'; kinds contain none, so a category name may itself contain
            // '|'.
            String kind = group.getKey().substring(0, divider), category = group.getKey().substring(divider + 1);
            File partFile = categoryFile(id, kind, category), temp = new File(partFile.getPath() + ".tmp");
            try (JsonWriter out = writer(temp)) {
                out.beginObject().name("v").value(1).name("stamp").value(stamp)
                        .name("kind").value(kind).name("category").value(category).name("items").beginArray();
                for (Entry entry : values) try { out.jsonValue(entry.json().toString()); }
                catch (JSONException ignored) { throw new IOException("A title couldn't be saved."); }
                out.endArray().endObject();
            }
            commit(temp, partFile);
        }
        write(new File(directory, "done"), stamp);
    }
    /**
     * True only when the "done" marker holds the current library stamp.
     */
    private boolean categoriesSaved(String id) {
        File source = file(id), marker = new File(categoryDir(id), "done");
        try { return source.isFile() && marker.isFile() && new String(read(marker), StandardCharsets.UTF_8).equals(stamp(source)); }
        catch (IOException ignored) { return false; }
    }
    /**
     * Reads one saved category, reusing an in-memory copy while the file is unchanged. The
     * version, stamp and category name are checked before the items. This works because
     * `writeCategories` writes those fields ahead of "items". Any mismatch or read error gives
     * null.
     */
    private List<Entry> savedCategory(Scope scope, String kind, String category) {
        String id = scope.id; File source = file(id), values = categoryFile(id, kind, category);
        if (!source.isFile() || !values.isFile()) return null;
        String cacheKey = values.getPath() + "@" + values.lastModified() + "@" + values.length();
        synchronized (categoryCache) { List<Entry> cached = categoryCache.get(cacheKey); if (cached != null) return cached; }
        boolean remote = scope.xtream();
        try (JsonReader in = new JsonReader(new BufferedReader(new InputStreamReader(
                new FileInputStream(values), StandardCharsets.UTF_8)))) {
            int version = 0; String saved = "", savedCategory = ""; List<Entry> entries = null;
            Map<String, String> pool = new HashMap<>(); in.beginObject();
            while (in.hasNext()) { String name = in.nextName();
                if (name.equals("v")) version = in.nextInt();
                else if (name.equals("stamp")) saved = in.nextString();
                else if (name.equals("category")) savedCategory = in.nextString();
                else if (name.equals("items")) {
                    // The stored category must equal the requested name exactly, not only map to
                    // the same file.
                    if (version != 1 || !saved.equals(stamp(source)) || !savedCategory.equals(category)) return null;
                    entries = new ArrayList<>(); in.beginArray();
                    while (in.hasNext()) { Entry entry = remote ? readFlatEntry(in, pool)
                            : entryFrom(JsonParser.parseReader(in), pool); if (entry != null) entries.add(entry); }
                    in.endArray();
                } else in.skipValue();
            } in.endObject(); if (entries == null) return null;
            synchronized (categoryCache) { categoryCache.put(cacheKey, entries); }
            return entries;
        } catch (IOException | JSONException | JsonParseException | IllegalStateException ignored) { return null; }
    }
    /**
     * A hidden category gives an empty rail. A missing file gives "pending", so the caller can ask
     * again after the writer finishes. At most RAIL_MAX items are returned, while "total" is the
     * full size.
     */
    private JSONObject rail(Session active, Scope scope, Map<String, String> values) throws IOException, JSONException {
        String kind = values.getOrDefault("kind", "movie"), category = values.getOrDefault("category", "");
        if (scope.hidden(kind, category))
            return new JSONObject().put("items", new JSONArray()).put("total", 0);
        List<Entry> entries = savedCategory(active.scope, kind, category);
        if (entries == null) return new JSONObject().put("items", new JSONArray()).put("total", 0).put("pending", true);
        JSONArray items = new JSONArray();
        for (int index = 0; index < entries.size() && index < RAIL_MAX; index++) {
            Entry entry = entries.get(index); active.railEntries.put(entry.id, entry); items.put(listed(entry.json(), scope));
        }
        return new JSONObject().put("items", items).put("total", entries.size());
    }
    /**
     * Serves only plain category browsing of movies or series from saved files. Search, unwatched,
     * continue-watching or an unknown category return null so the caller uses the full catalogue.
     * The category is matched case-insensitively against the index, and pages are ordered by
     * title.
     */
    private JSONObject categoryPage(Session active, Scope scope, Map<String, String> values) throws JSONException {
        String kind = values.getOrDefault("kind", "movie"), category = values.getOrDefault("category", "");
        if (category.isEmpty() || values.containsKey("unwatched") || !values.getOrDefault("q", "").isEmpty()
                || !values.getOrDefault("continue", "").isEmpty() || (!kind.equals("movie") && !kind.equals("series"))) return null;
        JSONObject saved = savedIndex(active.scope.id), selected = saved == null ? null : saved.optJSONObject(kind);
        JSONArray names = selected == null ? null : selected.optJSONArray("categories"); if (names == null) return null;
        String name = null; for (int index = 0; index < names.length(); index++)
            if (names.optString(index).equalsIgnoreCase(category)) { name = names.optString(index); break; }
        if (name == null || scope.hidden(kind, name)) return null;
        List<Entry> entries = savedCategory(active.scope, kind, name); if (entries == null) return null;
        // A negative page becomes 0, and text that is not a number also gives page 0.
        int page = 0; try { page = Math.max(0, Integer.parseInt(values.getOrDefault("page", "0"))); }
        catch (NumberFormatException ignored) {}
        List<Entry> sorted = new ArrayList<>(entries);
        // The index already contains only entries from this playlist and kind.
        Collections.sort(sorted, (a, b) -> a.title.compareToIgnoreCase(b.title));
        JSONArray items = new JSONArray(); for (int index = page * PAGE; index < Math.min(sorted.size(), (page + 1) * PAGE); index++) {
            Entry entry = sorted.get(index); active.railEntries.put(entry.id, entry);
            items.put(publicItemUnlocked(entry.json(), scope));
        }
        // Lower-cased keys merge names differing only in case, keeping the first spelling, and the
        // TreeMap sorts them alphabetically.
        TreeMap<String, String> shown = new TreeMap<>();
        for (int index = 0; index < names.length(); index++) if (!scope.hidden(kind, names.optString(index)))
            shown.putIfAbsent(names.optString(index).toLowerCase(Locale.ROOT), names.optString(index));
        JSONArray playlists = new JSONArray().put(new JSONObject().put("id", scope.id).put("name", scope.name())
                .put("type", scope.get("type")).put("count", entries.size()).put("loaded", true));
        return new JSONObject().put("items", items).put("total", sorted.size()).put("page", page)
                .put("categories", new JSONArray(shown.values())).put("playlists", playlists);
    }

    /**
     * Callers need not hold this lock; it is taken here. A runtime failure in publicItem falls back
     * to listed, which has no progress.
     */
    private synchronized JSONObject publicItemUnlocked(JSONObject value, Scope scope) throws JSONException {
        // The lock is needed because `publicItem` reads the shared progress cache.
        try { return publicItem(value, scope); } catch (RuntimeException formatProblem) { return listed(value, scope); }
    }

    /**
     * Skips the write when the epoch is no longer the generation, when this epoch already wrote
     * both files and they are still valid, or when the scope is not current.
     */
    private void writeDiscover(Scope scope, Collection<Entry> entries, long epoch, String stamp) throws IOException {
        synchronized (rowsLock) { if (epoch != generation || (epoch == rowsSaved && savedDiscover(scope.id) != null
                && savedIndex(scope.id) != null) || !current(scope)) return; writeRows(scope, entries, stamp); rowsSaved = epoch; }
    }
    /**
     * Feeds every non-episode entry to a VodDiscover builder seeded with the current year. It
     * writes a full rows file with items and a light index with only ids, titles and categories.
     * Both are written under `saving` after checking again that the scope and library stamp have
     * not changed.
     */
    private void writeRows(Scope scope, Collection<Entry> catalogue, String stamp) throws IOException {
        String id = scope.id; File source = file(id); if (!source.isFile() || !stamp(source).equals(stamp)) return;
        VodDiscover<Entry> builder = new VodDiscover<>(Calendar.getInstance().get(Calendar.YEAR));
        for (Entry entry : catalogue) if (!entry.kind.equals("episode")) {
            String poster = entry.full == null ? entry.poster : entry.full.optString("poster");
            builder.add(entry.kind, entry, entry.category, entry.full == null ? entry.year : entry.full.optString("year"),
                    entry.full == null ? entry.rating : entry.full.optString("rating"), entry.added,
                    poster != null && !poster.isEmpty());
        }
        try {
            JSONObject rows = new JSONObject().put("v", DISCOVER_VERSION).put("stamp", stamp(source));
            JSONObject lightweight = new JSONObject().put("v", DISCOVER_VERSION).put("stamp", stamp(source));
            for (String kind : new String[] { "movie", "series" }) {
                JSONArray out = new JSONArray();
                for (VodDiscover.Row row : builder.rows(kind)) {
                    JSONArray items = new JSONArray(); for (Object item : row.items) items.put(((Entry) item).json());
                    out.put(new JSONObject().put("id", row.id).put("title", row.title).put("items", items));
                }
                rows.put(kind, new JSONObject().put("rows", out).put("categories", new JSONArray(builder.categories(kind))));
                JSONArray small = new JSONArray();
                for (int index = 0; index < out.length(); index++) small.put(new JSONObject()
                        .put("id", out.getJSONObject(index).getString("id")).put("title", out.getJSONObject(index).getString("title")));
                lightweight.put(kind, new JSONObject().put("rows", small).put("categories", rows.getJSONObject(kind).getJSONArray("categories")));
            }
            String built = rows.toString(), index = lightweight.toString();
            synchronized (saving) { if (current(scope) && stamp(source).equals(stamp)) {
                // The index is written before the rows file.
                write(indexFile(id), index); write(discoverFile(id), built); } }
        } catch (JSONException ignored) { throw new IOException("The library's rows couldn't be built."); }
    }
    void prepare() { prepare(chosen); }
    void prepare(Scope scope) { prepare(scope, null); }
    /**
     * Sends rows built from saved data first, then fills in missing files and refreshes a stale
     * Xtream library. If the refresh changed the library stamp, the rows are sent again. An M3U
     * playlist with no saved file is skipped.
     */
    void prepare(Scope scope, RowsReady rows) {
        Session active; try { active = bind(scope); } catch (IOException ignored) { return; }
        String id = active.scope.id; if (!active.scope.xtream() && !file(id).isFile()) return;
        if (rows != null) buildRows(scope, rows);
        warmLibrary(scope); String before = libraryStamp(id); refreshInBackground(scope);
        if (rows != null && !before.equals(libraryStamp(id))) buildRows(scope, rows);
    }
    /**
     * Each kind is attempted separately; any failure, including running out of memory, only skips
     * that kind.
     */
    private void buildRows(Scope scope, RowsReady rows) {
        for (String kind : new String[] { "movie", "series" }) {
            try { rows.ready(kind, request(scope, "/api/discover?kind=" + kind, null)); }
            catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
        }
    }
    /** Loads the library and writes any missing rows or category files. */
    void warmLibrary() { warmLibrary(chosen); }
    /**
     * Loads the catalogue, then writes rows or queues category files only if they are missing or
     * outdated for the current library. Every failure is swallowed.
     */
    void warmLibrary(Scope scope) {
        try {
            Session active = bind(scope); loadQuietly(active);
            List<Entry> entries; long epoch; String stamp;
            boolean missingRows, missingCategories;
            synchronized (this) {
                if (active != session || !active.loaded || active.entries.isEmpty()) return;
                String id = active.scope.id; JSONObject rows = savedDiscover(id);
                missingRows = rows == null || savedIndex(id) == null;
                missingCategories = file(id).isFile() && !categoriesSaved(id);
                if (!missingRows && !missingCategories) return;
                entries = new ArrayList<>(active.entries.values()); epoch = generation; stamp = active.stamp;
            }
            if (missingRows) writeDiscover(active.scope, entries, epoch, stamp);
            if (missingCategories) queueCategories(active.scope, stamp, entries, epoch);
        } catch (IOException | RuntimeException | OutOfMemoryError ignored) {}
    }
    /**
     * Browses the full catalogue under the instance lock. Search text, category, unwatched and
     * continue-watching filters apply in that order, followed by paging.
     */
    private JSONObject browse(Session active, Scope scope, Map<String, String> values) throws IOException, JSONException {
        ensureLoaded(active);
        if (active.entries.isEmpty())
            throw new IOException(scope.config.optString("name", "This playlist") + " has no movies or series on this TV.");
        String kind = values.getOrDefault("kind", "movie"), category = values.getOrDefault("category", "");
        String search = values.getOrDefault("q", ""); boolean continueWatching = !values.getOrDefault("continue", "").isEmpty();
        int page = 0; try { page = Math.max(0, Integer.parseInt(values.getOrDefault("page", "0"))); }
        catch (NumberFormatException ignored) {}
        List<Entry> source = new ArrayList<>();
        // Continue-watching lists this playlist's unfinished progress records, newest first. Each
        // uses the enriched loaded item, then the catalogue entry, then the saved copy.
        if (continueWatching) {
            List<JSONObject> saved = new ArrayList<>(); JSONObject all = progress();
            for (Iterator<String> keys = all.keys(); keys.hasNext();) { JSONObject value = all.optJSONObject(keys.next());
                if (value != null && value.optDouble("position") > 0 && !value.optBoolean("completed")
                        && value.optJSONObject("item") != null && value.optString("playlist").equals(active.scope.id)) saved.add(value); }
            Collections.sort(saved, (a, b) -> Double.compare(b.optDouble("updated"), a.optDouble("updated")));
            for (JSONObject value : saved) {
                JSONObject item = value.optJSONObject("item"); String itemId = item.optString("id");
                JSONObject loaded = active.items.get(itemId); Entry entry = active.entries.get(itemId);
                if (loaded != null) entry = new Entry(loaded, loaded.optString("category", "Uncategorised"));
                else if (entry == null) entry = new Entry(item, item.optString("category", "Uncategorised"));
                source.add(entry);
            }
        } else {
            // The title-sorted list is kept until the entries are replaced.
            if (active.sorted == null) { List<Entry> all = new ArrayList<>();
                for (Entry entry : active.entries.values()) if (!entry.kind.equals("episode")) all.add(entry);
                Collections.sort(all, (a, b) -> a.title.compareToIgnoreCase(b.title)); active.sorted = all; }
            for (Entry entry : active.sorted) if (entry.kind.equals(kind) && !scope.hidden(kind, entry.category)) source.add(entry);
        }
        TreeMap<String, String> names = new TreeMap<>();
        // Category names come from the list before filtering, so every category remains selectable
        // while one is chosen.
        for (Entry entry : source) names.putIfAbsent(entry.category.toLowerCase(Locale.ROOT), entry.category);
        List<Entry> filtered = new ArrayList<>(); boolean unwatched = values.containsKey("unwatched");
        JSONObject watched = unwatched ? progress() : null;
        for (Entry entry : source) {
            if (!(search.isEmpty() || SearchMatch.matches(entry.title, search))
                    || !(category.isEmpty() || entry.category.equalsIgnoreCase(category))) continue;
            // Unwatched hides completed movies and episodes; series are never hidden by it.
            if (unwatched && !entry.kind.equals("series") && watched.optJSONObject(entry.id) != null
                    && watched.optJSONObject(entry.id).optBoolean("completed")) continue;
            filtered.add(entry);
        }
        JSONArray items = new JSONArray();
        for (int index = page * PAGE; index < Math.min(filtered.size(), (page + 1) * PAGE); index++) {
            Entry entry = filtered.get(index);
            items.put(publicItem(active.items.containsKey(entry.id)
                    ? active.items.get(entry.id) : entry.json(), scope));
        }
        JSONArray playlists = new JSONArray().put(new JSONObject().put("id", scope.id)
                .put("name", scope.name()).put("type", scope.get("type"))
                .put("count", active.entries.size()).put("loaded", true));
        return new JSONObject().put("items", items).put("total", filtered.size()).put("page", page)
                .put("categories", new JSONArray(names.values())).put("playlists", playlists);
    }

    /** Unfinished titles of this playlist, most recently watched first. */
    JSONArray continueWatching(int max) { return continueWatching(chosen, max); }
    /**
     * Same selection as the continue-watching browse, but it reads the progress of the current
     * profile directly and stops after max items.
     */
    JSONArray continueWatching(Scope scope, int max) {
        JSONArray out = new JSONArray(); Session active; try { active = bind(scope); } catch (IOException ignored) { return out; }
        synchronized (this) {
            List<JSONObject> saved = new ArrayList<>(); JSONObject all = progressOf(profile);
            for (Iterator<String> keys = all.keys(); keys.hasNext();) { JSONObject value = all.optJSONObject(keys.next()); if (value != null
                    && value.optDouble("position") > 0 && !value.optBoolean("completed")
                    && value.optJSONObject("item") != null && value.optString("playlist").equals(active.scope.id)) saved.add(value); }
            Collections.sort(saved, (a, b) -> Double.compare(b.optDouble("updated"), a.optDouble("updated")));
            for (JSONObject value : saved) { if (out.length() >= max) break;
                try { JSONObject item = active.items.get(value.optJSONObject("item").optString("id"));
                    out.put(publicItem(item == null ? value.optJSONObject("item") : item, scope)); }
                catch (JSONException ignored) {}
            }
        }
        return out;
    }
    /** Recommended series and movies built from the profile's watch history. */
    JSONObject recommended() { return recommended(chosen); }
    /**
     * Reuses the cached answer while the key matches. Otherwise it builds a model from watch
     * history and, if the history is enough, offers either every loaded entry or, when nothing is
     * loaded, the saved files of up to four favourite categories per kind. Files are read outside
     * the lock, and the picks are cached.
     */
    JSONObject recommended(Scope scope) {
        JSONObject empty = new JSONObject(); try { empty.put("series", new JSONArray()).put("movie", new JSONArray()); }
        catch (JSONException ignored) {} Session active; try { active = bind(scope); } catch (IOException ignored) { return empty; }
        List<String[]> unloaded = new ArrayList<>(); String key; Recommendations<Entry> model;
        synchronized (this) { key = recommendedKey(active, scope);
            if (key.equals(active.recommendedKey) && active.recommended != null) return active.recommended;
            model = watched(active);
            if (model.enough()) {
                if (active.loaded && !active.entries.isEmpty()) for (Entry entry : active.entries.values()) {
                    if (!entry.kind.equals("episode") && !scope.hidden(entry.kind, entry.category)) offer(model, entry);
                } else for (String kind : new String[] { "series", "movie" })
                    for (String category : model.favouriteCategories(kind, 4))
                        if (!scope.hidden(kind, category)) unloaded.add(new String[] { kind, category });
            }
        }
        for (String[] category : unloaded) {
            List<Entry> entries = savedCategory(active.scope, category[0], category[1]);
            if (entries == null) continue;
            for (int index = 0; index < entries.size() && index < RAIL_MAX; index++) offer(model, entries.get(index));
        }
        synchronized (this) { JSONObject out = new JSONObject(); try {
            for (String kind : new String[] { "series", "movie" }) { JSONArray items = new JSONArray();
                for (Entry entry : model.best(kind)) { active.railEntries.put(entry.id, entry); items.put(listed(entry.json(), scope)); }
                out.put(kind, items);
            } } catch (JSONException ignored) { return empty; }
            active.recommendedKey = key; active.recommended = out; return out;
        }
    }
    /**
     * The key changes when the profile, number or latest time of watched records, load state,
     * catalogue size, library stamp, view or clock hour changes, so a cached answer lasts at most
     * until the hour turns.
     */
    private String recommendedKey(Session active, Scope scope) {
        String id = active.scope.id; JSONObject value = progress(); int count = 0; double newest = 0;
        for (Iterator<String> keys = value.keys(); keys.hasNext();) { JSONObject watch = value.optJSONObject(keys.next());
            if (watch != null && watch.optJSONObject("item") != null && watch.optString("playlist").equals(id)
                    && (watch.optDouble("position") > 0 || watch.optBoolean("completed"))) { count++; newest = Math.max(newest, watch.optDouble("updated")); } }
        return profile + "|" + id + "|" + count + "|" + newest + "|" + active.loaded + "|" + active.entries.size()
                + "|" + stamp(file(id)) + "|" + scope.view + "|" + (System.currentTimeMillis() / HOUR_MS);
    }
    /**
     * Each record counts with a progress fraction: 1 when completed, position/duration when the
     * duration is known, else 0.2. Position 1800 of 3600 gives 0.5. Episodes count toward their
     * show.
     */
    private Recommendations<Entry> watched(Session active) {
        String id = active.scope.id; JSONObject value = progress(); long now = System.currentTimeMillis() / 1000L;
        Recommendations<Entry> model = new Recommendations<>(Calendar.getInstance().get(Calendar.YEAR), now);
        for (Iterator<String> keys = value.keys(); keys.hasNext();) { JSONObject watch = value.optJSONObject(keys.next());
            if (watch == null || watch.optJSONObject("item") == null || !watch.optString("playlist").equals(id)
                    || !(watch.optDouble("position") > 0) && !watch.optBoolean("completed")) continue;
            JSONObject item = watch.optJSONObject("item"); double duration = watch.optDouble("duration", 0);
            double progress = watch.optBoolean("completed") ? 1 : duration > 0 ? watch.optDouble("position") / duration : .2;
            long time = (long) watch.optDouble("updated", now);
            if (item.optString("kind").equals("episode")) {
                String seriesId = item.optString("series_id"); JSONObject series = seriesId.isEmpty() ? null : item(active, seriesId);
                model.watched("series", seriesId, item.optString("series", series == null ? "" : series.optString("title")),
                        series == null ? item.optString("category") : series.optString("category", item.optString("category")),
                        series == null ? item.optString("genre") : series.optString("genre"), progress, time);
            } else if (item.optString("kind").equals("movie")) model.watched("movie", item.optString("id"),
                    item.optString("title"), item.optString("category"), item.optString("genre"), progress, time);
        } return model;
    }
    /**
     * Only titles with a poster are offered.
     */
    private static void offer(Recommendations<Entry> model, Entry entry) {
        String poster = entry.full == null ? entry.poster : entry.full.optString("poster");
        if (poster != null && !poster.isEmpty()) model.offer(entry.kind, entry.id, entry, entry.title, entry.category,
                entry.full == null ? entry.genre : entry.full.optString("genre"),
                entry.full == null ? entry.year : entry.full.optString("year"),
                entry.full == null ? entry.rating : entry.full.optString("rating"));
    }

    synchronized void forgetProgress(String id) { forgetProgress(profile, id); }
    synchronized void forgetProgress(String owner, String id) {
        // A null owner, a sealed store or a forgotten profile leaves progress untouched.
        if (owner == null || sealed || forgotten.contains(owner)) return;
        progressOf(owner).remove(id); saveProgress(owner);
    }

    /**
     * Public copy of an item without urls or headers, merged with the current profile's progress.
     * The duration comes from the item, else from the progress record. Percent is rounded and
     * capped at 100, so position 1200 of 4800 gives 25.
     */
    private JSONObject publicItem(JSONObject item, Scope scope) throws JSONException {
        JSONObject out = new JSONObject(); Iterator<String> keys = item.keys();
        while (keys.hasNext()) { String key = keys.next();
            if (!key.equals("url") && !key.equals("user_agent") && !key.equals("referer")
                    && !key.equals("backdrop") && !key.equals("logo")) out.put(key, item.get(key)); }
        if (item.has("backdrop")) out.put("backdrop", item.optString("backdrop") + "#backdrop");
        if (item.has("logo")) out.put("logo", item.optString("logo") + "#logo");
        out.put("playlist_id", scope.id).put("playlist", scope.name())
                .put("category_name", item.optString("category", "Uncategorised"));
        JSONObject watch = progress().optJSONObject(item.optString("id"));
        double duration = item.optDouble("duration", 0) > 0 ? item.optDouble("duration")
                : watch == null ? 0 : watch.optDouble("duration", 0);
        double position = watch == null ? 0 : watch.optDouble("position", 0);
        out.put("duration", duration).put("position", position)
                .put("percent", duration > 0 ? Math.min(100, (int) Math.round(position * 100 / duration)) : 0)
                .put("completed", watch != null && watch.optBoolean("completed"))
                .put("updated", watch == null ? 0 : watch.optDouble("updated", 0));
        return out;
    }

    DirectPlayback.Stream stream(String id) { return stream(chosen, id); }
    DirectPlayback.Stream stream(Scope scope, String id) {
        Session active; try { active = bind(scope); } catch (IOException ignored) { return null; }
        synchronized (this) { return stream(active, id); }
    }
    /**
     * Items with a Stalker command get a stream whose link is fetched only when played. Otherwise
     * the item's url is used, or for Xtream a path built from server, kind, encoded login and
     * stream id, such as "<server>/movie/<user>/<pass>/123.mkv". Null when no url can be formed.
     */
    private DirectPlayback.Stream stream(Session active, String id) {
        JSONObject item = item(active, id); if (item == null) return null;
        Scope scope = active.scope;
        String url = item.optString("url");
        if (!item.optString("stalker_cmd").isEmpty()) {
            Stalker.Client client = Stalker.client(http, scope.config);
            String command = item.optString("stalker_cmd"); int episode = item.optInt("stalker_episode");
            return DirectPlayback.Stream.linked(id, Stalker.referer(scope.get("portal")),
                    client.config.userAgent, "", true, () -> client.link("vod", command, episode));
        }
        if (url.isEmpty() && scope.xtream()) url = scope.get("server") + "/"
                + (item.optString("kind").equals("episode") ? "series" : "movie")
                + "/" + Xtream.segment(scope.get("username"))
                    + "/" + Xtream.segment(scope.get("password")) + "/" + item.optString("stream_id") + "." + item.optString("extension", "mp4");
        if (url.isEmpty()) return null;
        return DirectPlayback.Stream.vod(id, url, item.optString("user_agent"), item.optString("referer"));
    }
    Start start(String owner, String id) { return start(chosen, owner, id); }
    /**
     * Builds the stream, public item, Watch snapshot and resume point under one lock, so all four
     * describe the same item.
     */
    Start start(Scope scope, String owner, String id) {
        Session active; try { active = bind(scope); } catch (IOException ignored) { return null; }
        synchronized (this) { DirectPlayback.Stream stream = stream(active, id); if (stream == null) return null;
            JSONObject item = item(active, id); JSONObject out = null;
            if (item != null) try { out = publicItem(item, scope); } catch (JSONException ignored) {}
            return new Start(stream, out, watch(active, owner, id), resumeMs(id)); }
    }
    JSONObject title(String id) { return title(chosen, id); }
    JSONObject title(Scope scope, String id) {
        Session active; try { active = bind(scope); } catch (IOException ignored) { return null; }
        synchronized (this) { try {
            JSONObject item = item(active, id); return item == null ? null : publicItem(item, scope);
        } catch (JSONException ignored) { return null; } }
    }
    /** Resume point in milliseconds; 0 when finished or within the last minute. */
    synchronized long resumeMs(String id) {
        JSONObject value = progressOf(profile).optJSONObject(id); if (value == null || value.optBoolean("completed")) return 0;
        double position = value.optDouble("position", 0), duration = value.optDouble("duration", 0);
        return duration > 0 && position > duration - 60 ? 0 : (long) (position * 1000);
    }
    /**
     * A request config builds a new scope with its own epoch; without one, the chosen scope is
     * used.
     */
    Watch watch(JSONObject request, String profile, String id) {
        return watch(request == null ? chosen : scope(request, chosenHidden, chosenLayout), profile, id);
    }
    Watch watch(Scope scope, String profile, String id) {
        Session active; try { active = bind(scope); } catch (IOException ignored) { return null; }
        synchronized (this) { return watch(active, profile, id); }
    }
    private Watch watch(Session active, String profile, String id) {
        JSONObject item = active == null ? null : item(active, id); if (item == null) return null;
        try { JSONObject copy = new JSONObject(item.toString());
            // `next_id` is removed from the copy so saved progress does not carry episode links.
            copy.remove("next_id"); return new Watch(profile == null ? "" : profile, active.scope.id, id, copy);
        } catch (JSONException ignored) { return null; }
    }
    synchronized void progress(String id, long positionMs, long durationMs) {
        progress(watch(session, profile, id), positionMs, durationMs);
    }
    /**
     * Prefers the live loaded item when it belongs to this playlist. Progress counts as completed
     * at 95% or within the last 90 seconds, and then the position is saved as 0. A 1000-second
     * film stopped at 920 seconds is completed because 80 is below 90. A public item is returned
     * only for the current profile and playlist.
     */
    synchronized JSONObject progress(Watch request, long positionMs, long durationMs) {
        if (request == null || sealed || forgotten.contains(request.profile)) return null;
        Session active = session; JSONObject loaded = active != null && request.playlist.equals(active.scope.id)
                ? loadedItem(active, request.id) : null; JSONObject item = loaded != null ? loaded : request.item;
        double position = Math.max(0, positionMs / 1000d), duration = durationMs > 0 ? durationMs / 1000d
                : item.optDouble("duration", 0);
        boolean completed = duration > 0 && (position >= duration * .95 || duration - position < 90);
        try { JSONObject copy = new JSONObject(item.toString());
            copy.remove("next_id"); progressOf(request.profile).put(request.id, new JSONObject()
                    .put("position", completed ? 0 : position).put("duration", duration).put("completed", completed)
                    .put("updated", System.currentTimeMillis() / 1000d).put("playlist", request.playlist).put("item", copy));
            // A duration learned from the player is copied into a loaded item that had none.
            if (loaded != null && duration > 0 && loaded.optDouble("duration", 0) <= 0)
                loaded.put("duration", duration);
        } catch (JSONException ignored) {}
        saveProgress(request.profile);
        if (request.profile.equals(profile) && active != null && request.playlist.equals(active.scope.id))
            try { JSONObject value = item(active, request.id); return value == null ? null : publicItem(value, active.scope); }
            catch (JSONException ignored) { return null; }
        return null;
    }
    /**
     * Unwatching deletes the record. Watching stores a completed record with position 0 and the
     * larger known duration; series items, and items that cannot be found, are left unchanged.
     */
    synchronized void markWatched(String owner, String playlistId, String id, boolean watched) {
        if (owner == null || sealed || forgotten.contains(owner)) return;
        if (!watched) { forgetProgress(owner, id); return; }
        Session active = session; JSONObject loaded = active != null && playlistId.equals(active.scope.id)
                ? loadedItem(active, id) : null; JSONObject saved = progressOf(owner).optJSONObject(id);
        if (loaded == null && saved != null) loaded = saved.optJSONObject("item");
        if (loaded == null || loaded.optString("kind").equals("series")) return;
        try { JSONObject copy = new JSONObject(loaded.toString());
            copy.remove("next_id"); double duration = Math.max(loaded.optDouble("duration", 0),
                    saved == null ? 0 : saved.optDouble("duration", 0));
            progressOf(owner).put(id, new JSONObject().put("position", 0).put("duration", duration)
                    .put("completed", true).put("updated", System.currentTimeMillis() / 1000d)
                    .put("playlist", playlistId).put("item", copy));
        } catch (JSONException ignored) { return; }
        saveProgress(owner);
    }
    /** The id of the episode after this one, or empty when unknown. */
    synchronized String nextEpisode(String id) {
        Session active = session;
        JSONObject item = active == null ? null : item(active, id);
        return item == null ? "" : item.optString("next_id");
    }
    String upNext(String id) { return upNext(chosen, id); }
    /**
     * When the episode has no next_id yet, builds its show's episode list, which sets next_id on
     * every episode, and reads it again.
     */
    String upNext(Scope scope, String id) {
        Session active; try { active = bind(scope); } catch (IOException ignored) { return ""; }
        String series;
        synchronized (this) { JSONObject item = item(active, id);
            if (item == null || !item.optString("kind").equals("episode")) return "";
            if (item.has("next_id")) return item.optString("next_id");
            series = item.optString("series_id"); }
        if (series.isEmpty()) return "";
        try { seriesEpisodes(active, scope, series); }
        catch (IOException | JSONException | RuntimeException ignored) { return ""; }
        synchronized (this) { JSONObject item = item(active, id);
            return item == null ? "" : item.optString("next_id"); }
    }
    /**
     * Not synchronized: the progress cache switches to the new profile on its next use.
     */
    void useProfile(String value) { profile = value == null ? "" : value; }
    /**
     * Also drops the cached progress so it is read from disk again later.
     */
    synchronized void seal(boolean value) { sealed = value; progress = null; progressFor = ""; }
    /** File holding a profile's watch progress. */
    private File progressFile(String profile) {
        // The empty profile uses "progress.json"; other profiles add PlaylistStore's suffix.
        return new File(dir, profile.isEmpty() ? "progress.json" : "progress" + PlaylistStore.suffix(profile) + ".json");
    }
    /**
     * The empty profile cannot be forgotten. A forgotten profile stays blocked for writes for the
     * life of this instance.
     */
    synchronized void forgetProfile(String profile) {
        if (profile == null || profile.isEmpty() || sealed) return;
        forgotten.add(profile); progressFile(profile).delete();
        if (profile.equals(progressFor)) { progress = null; progressFor = ""; }
    }
    private JSONObject progress() { return progressOf(profile); }
    /**
     * Only one profile's records are cached. Asking for another profile rereads its file, and a
     * missing or unreadable file gives an empty object.
     */
    private JSONObject progressOf(String target) {
        if (progress == null || !target.equals(progressFor)) {
            File file = progressFile(target); progressFor = target;
            try { progress = file.isFile() ? new JSONObject(new String(read(file), StandardCharsets.UTF_8)) : new JSONObject(); }
            catch (IOException | JSONException ignored) { progress = new JSONObject(); }
        } return progress;
    }
    /**
     * Writes the whole record set of the profile on every change.
     */
    private void saveProgress(String target) {
        if (sealed || forgotten.contains(target)) return;
        try { String text = progressOf(target).toString(); write(progressFile(target), text); }
        catch (IOException ignored) {}
    }
    /**
     * Reads the whole file into memory.
     */
    private static byte[] read(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) bytes.write(buffer, 0, read);
            return bytes.toByteArray();
        }
    }
    /**
     * Writes to a ".tmp" file beside the target and renames it over the target. A failed rename
     * deletes the temp file and raises an error.
     */
    private static void write(File file, String text) throws IOException {
        File next = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(next)) { out.write(text.getBytes(StandardCharsets.UTF_8)); }
        if (!next.renameTo(file)) { next.delete(); throw new IOException("Could not save the library."); }
    }
}
