/*
 * Reads an XMLTV guide as a byte stream, plain or gzipped, drops the programme elements of
 * unwanted channels before SAX parsing, binds guide channels to playlist channels and keeps only
 * programmes inside a window around a given now. parse wires the stream through Limited and
 * ProgrammeFilter into Handler. Handler indexes the playlist in its constructor, collects the
 * channel blocks and runs resolveNames once at the first programme; from then on its wants answer
 * feeds the filter, and it builds a Guide at the end or for periodic partial snapshots. A Guide
 * can then be shifted in time, merged with others under key prefixes, saved to a binary file with
 * a description sidecar and loaded back, or written and read as compact JSON. Small static helpers
 * build name keys, parse XMLTV times and handle the user-chosen timing offset.
 */
package uk.pelnono.tv;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Reads an XMLTV guide as a stream and matches its channels to playlist channels, best first:
//   1. guide channel id = the playlist's explicit tvg-id;
//   2. display-name equality, only when the name belongs to exactly one playlist channel and
//      exactly one guide channel;
//   3. loose name keys: diacritics, bracketed parts, a country-code prefix ("uk | "),
//      quality/tech tags and punctuation dropped; the guide channel with most programmes wins.
final class Xmltv {
    // Window kept around now: up to 4 days ahead, at least 6 hours back.
    static final long FUTURE_SECONDS = 4 * 24 * 60 * 60;
    /**
     * 21,600 seconds. It is the floor for pastSeconds, the cut-off that makes a programme
     * archive-only in Handler.programme, the span used in the live-window recount, and the history
     * span that read applies.
     */
    static final long PAST_SECONDS = 6 * 60 * 60;
    // Upper bound on guide bytes read (after decompression).
    static final long MAX_BYTES = 256L << 20;
    // Default cap on live-window programmes kept in total; over it the forward window shrinks.
    static final int MAX_PROGRAMMES = 200_000;
    // Cap on programmes kept only for catch-up, on top of the live-window cap.
    static final int MAX_ARCHIVE = 50_000;
    static final int MATCHING = 3;
    // First partial guide after 3 s, then at most one every 20 s.
    static long firstPartialMs = 3_000, partialEveryMs = 20_000;

    // A two-letter country code prefix with its separator: "uk | ", "de: ".
    private static final Pattern PREFIX = Pattern.compile(
        "^[\\W_]*([a-z]{2})\\s*[|:┃│¦][\\W_]*");
    /**
     * Lowercase two-letter country codes that looseKey may strip as a prefix. Two letters outside
     * this set stay in the key even when a bar follows them.
     */
    private static final Set<String> COUNTRIES = new HashSet<>();

    static {
        // Locale returns upper-case ISO 3166 codes, so they are lowered to match the lowered key.
        // "uk" is added by hand because the ISO list carries "gb" for that country.
        for (String cc : Locale.getISOCountries()) COUNTRIES.add(cc.toLowerCase(Locale.ROOT));
        COUNTRIES.add("uk"); COUNTRIES.add("eu");
    }
    // Quality and technical tags dropped from loose keys.
    private static final Pattern TAGS = Pattern.compile(
        "\\b(hd|fhd|uhd|sd|4k|hevc|h265|h264|raw|hq|lq|1080p|1080i|720p|backup|50fps|60fps)\\b");
    /**
     * Combining marks left after NFKD decomposition; removing them turns "é" into "e", so accented
     * and plain spellings share a key.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * One bracketed span, square or round and not nested, so "Sports (Backup)" loses "(backup)"
     * before the key is built.
     */
    private static final Pattern BRACKETS = Pattern.compile("\\[[^\\]]*\\]|\\([^)]*\\)");
    /**
     * Runs of anything but letters, digits and '+'. Keeping '+' means "Movies +1" keys as
     * "movies+1" and stays apart from "movies".
     */
    private static final Pattern NOT_WORD = Pattern.compile("[^\\p{L}\\p{N}+]+");
    // XMLTV times: YYYY[MM[DD[hh[mm[ss]]]]] with an optional zone.
    private static final Pattern TIME = Pattern.compile(
        "(\\d{4}(?:\\d{2}){0,5})(?:\\s*([+-]\\d{4}|UTC|GMT|BST|Z))?");

    private Xmltv() {}

    // Seconds of past EPG to keep: the 6-hour minimum, widened by the deepest catch-up window
    // (at most a week).
    static long pastSeconds(int catchupDays) {
        // Worked values: 0 catch-up days gives 21,600; 3 days gives 259,200; 10 days is capped at
        // 7 and gives 604,800. A negative count falls to the 6-hour floor.
        return Math.max(PAST_SECONDS, Math.min(catchupDays, 7) * 86_400L);
    }

    // Timing offsets for guides that run early or late.
    static final int OFFSET_MAX_MINUTES = 12 * 60;
    static final int OFFSET_STEP_MINUTES = 15;

    /** Snaps a stored offset to the selectable grid so a hand-edited value can't skew look-ups. */
    static int clampOffset(int minutes) {
        // Clamps to ±720 minutes first, so 1000 becomes 720 and -999 becomes -720.
        int clamped = Math.max(-OFFSET_MAX_MINUTES, Math.min(OFFSET_MAX_MINUTES, minutes));
        // Integer division truncates toward zero, so 37 snaps to 30 and -37 to -30, never away
        // from zero.
        return clamped / OFFSET_STEP_MINUTES * OFFSET_STEP_MINUTES;
    }

    /** The values the offset picker offers: -12h to +12h in 15 minute steps. */
    static java.util.List<Integer> offsetChoices() {
        java.util.List<Integer> values = new java.util.ArrayList<>();
        // Inclusive loop: 1,440 minutes in 15-minute steps give 97 values, from -720 through 0 to
        // 720.
        for (int offset = -OFFSET_MAX_MINUTES; offset <= OFFSET_MAX_MINUTES; offset += OFFSET_STEP_MINUTES) {
            values.add(offset);
        }
        return values;
    }

    /** "−1 h 15 min" style caption for a minute offset. */
    static String offsetLabel(int minutes) {
        // Zero is spelled out instead of producing an empty, sign-only string.
        if (minutes == 0) return "None";
        int magnitude = Math.abs(minutes);
        int hours = magnitude / 60;
        int mins = magnitude % 60;
        // Negative offsets use the Unicode minus sign, not a hyphen. Worked: -75 gives hours 1 and
        // mins 15, so "−1 h 15 min"; 30 gives "+30 min"; 120 gives "+2 h".
        StringBuilder out = new StringBuilder(minutes < 0 ? "\u2212" : "+");
        if (hours > 0) out.append(hours).append(" h");
        if (hours > 0 && mins > 0) out.append(' ');
        if (mins > 0) out.append(mins).append(" min");
        return out.toString();
    }

    /** Returns the guide shifted by seconds; zero returns the original untouched. */
    static JSONArray shift(JSONArray guide, long seconds) {
        // Returns the same array instance for a zero shift or for null, so a new array comes back
        // only when something moves.
        if (seconds == 0 || guide == null) return guide;
        JSONArray out = new JSONArray();
        for (int i = 0; i < guide.length(); i++) {
            JSONObject entry = guide.optJSONObject(i);
            // Entries that are not objects are left out of the shifted copy.
            if (entry == null) continue;
            try {
                // Round-tripping through toString copies every other field of the entry. A missing
                // timestamp reads as 0, so it comes out equal to the shift itself.
                JSONObject shifted = new JSONObject(entry.toString())
                    .put("start_timestamp", entry.optLong("start_timestamp") + seconds)
                    .put("stop_timestamp", entry.optLong("stop_timestamp") + seconds);
                out.put(shifted);
            } catch (JSONException ignored) {}
        }
        return out;
    }

    /**
     * Exact-match key: trims, collapses every whitespace run to one space and lowercases, so "
     * News   One " and "news one" meet as "news one". null gives "".
     */
    static String nameKey(String name) {
        if (name == null) return "";
        return String.join(" ", name.trim().split("\\s+")).toLowerCase(Locale.ROOT);
    }

    /** Loose comparison key for display-name matching (never for tvg-id). */
    static String looseKey(String name) {
        if (name == null) return "";
        // Normalize (and strip diacritics) only for non-ASCII names.
        boolean ascii = true;
        // The ASCII test stops at the first non-ASCII char, and pure ASCII names skip
        // normalisation entirely.
        for (int i = 0; i < name.length() && ascii; i++) ascii = name.charAt(i) < 0x80;
        String key = ascii ? name
            : MARKS.matcher(Normalizer.normalize(name, Normalizer.Form.NFKD)).replaceAll("");
        // Mapping "&" to " and " lets "Arts & Crafts" and "Arts and Crafts" both reach
        // "artsandcrafts".
        key = key.toLowerCase(Locale.ROOT).replace("&", " and ");
        key = BRACKETS.matcher(key).replaceAll(" ");
        java.util.regex.Matcher prefix = PREFIX.matcher(key);
        // Worked: in "uk | news one hd (backup)" the brackets are blanked first. The prefix "uk |
        // " then matches with "uk" in COUNTRIES and is cut, leaving "news one hd  ".
        if (prefix.find() && COUNTRIES.contains(prefix.group(1))) key = key.substring(prefix.end());
        // Punctuation becomes spaces first because TAGS relies on word boundaries. The tags are
        // then blanked, and a last pass deletes every separator. Continuing the example, "news one
        // hd" loses "hd" and collapses to "newsone".
        key = NOT_WORD.matcher(TAGS.matcher(NOT_WORD.matcher(key).replaceAll(" "))
            .replaceAll(" ")).replaceAll("");
        // Callers skip empty keys, so an empty key never matches anything.
        return key.length() < 3 ? "" : key;   // too short to match reliably
    }

    /** Parses "YYYYMMDDHHMMSS +ZZZZ" (or UTC) to epoch seconds; 0 when unparsable. */
    static long time(String raw) {
        if (raw == null) return 0;
        java.util.regex.Matcher matcher = TIME.matcher(raw.trim());
        // The whole trimmed string must match, so trailing text after a zone gives 0.
        if (!matcher.matches()) return 0;
        String digits = matcher.group(1);
        // Pads the missing fields: the shorter the digits, the longer the suffix taken. "2024"
        // gains "0101000000", "202403" gains "01000000" and reads 1 March at midnight, and a full
        // 14-digit stamp gains nothing.
        digits += "0101000000".substring(Math.max(0, digits.length() - 4));
        // No zone means UTC. Named zones become numeric offsets so one path handles both, and BST
        // is taken as a fixed +0100.
        String zone = matcher.group(2) == null ? "+0000" : matcher.group(2);
        if (zone.equals("UTC") || zone.equals("GMT") || zone.equals("Z")) zone = "+0000";
        else if (zone.equals("BST")) zone = "+0100";
        try {
            int year = Integer.parseInt(digits.substring(0, 4));
            int month = Integer.parseInt(digits.substring(4, 6));
            int day = Integer.parseInt(digits.substring(6, 8));
            int hour = Integer.parseInt(digits.substring(8, 10));
            int minute = Integer.parseInt(digits.substring(10, 12));
            int second = Integer.parseInt(digits.substring(12, 14));
            // Coarse range checks only. A day inside the range but not in the month, such as 30
            // February, is left to the non-lenient calendar, whose exception lands in the catch
            // below.
            if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 23
                    || minute > 59 || second > 60) return 0;
            Calendar calendar = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
            calendar.setLenient(false);   // impossible dates fail instead of rolling over
            calendar.clear();
            calendar.set(year, month - 1, day, hour, minute, second);
            // base reads the wall-clock fields as if they were UTC, and subtracting the zone
            // offset gives real UTC. Worked: "20240101120000 +0100" gives base 12:00 UTC and
            // offset 3,600, so the result is 11:00 UTC.
            long base = calendar.getTimeInMillis() / 1000;
            int sign = zone.charAt(0) == '-' ? -1 : 1;
            int offset = sign * (Integer.parseInt(zone.substring(1, 3)) * 3600
                + Integer.parseInt(zone.substring(3, 5)) * 60);
            return base - offset;
        } catch (RuntimeException bad) {
            return 0;
        }
    }

    /**
     * Convenience overload with the default MAX_PROGRAMMES cap, no progress callback and no
     * partial snapshots.
     */
    static Guide parse(InputStream input, List<JSONObject> channels, long now) throws IOException {
        return parse(input, channels, now, MAX_PROGRAMMES);
    }

    /**
     * Same, with a caller-chosen cap on live-window programmes.
     */
    static Guide parse(InputStream input, List<JSONObject> channels, long now, int maxProgrammes)
            throws IOException {
        return parse(input, channels, now, maxProgrammes, null);
    }

    /**
     * Same, adding a callback that receives short phase captions while the guide is read.
     */
    static Guide parse(InputStream input, List<JSONObject> channels, long now, int maxProgrammes,
            Consumer<String> phase) throws IOException {
        return parse(input, channels, now, maxProgrammes, phase, null);
    }

    /** Reads an XMLTV guide (plain or gzipped) and matches it to the playlist channels. */
    static Guide parse(InputStream input, List<JSONObject> channels, long now, int maxProgrammes,
            Consumer<String> phase, Consumer<Guide> partial) throws IOException {
        // Handler indexes the playlist channels now. The partial callback is set afterwards
        // because it is not a constructor argument.
        Handler handler = new Handler(channels, now, maxProgrammes, phase);
        handler.partial = partial;
        if (phase != null) phase.accept("Reading the guide");
        BufferedInputStream buffered = new BufferedInputStream(input, 65536);
        InputStream stream = buffered;
        // gzip magic bytes 1f 8b
        buffered.mark(2);
        int first = buffered.read();
        int second = buffered.read();
        buffered.reset();
        if (first == 0x1f && second == 0x8b) stream = new GZIPInputStream(stream, 65536);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is off, so element names reach the handler exactly as written,
            // which is what its string switches compare against.
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            // no external entities or DTDs
            for (String feature : new String[]{"http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities",
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
                // A parser that does not know a feature throws; each such failure is swallowed on
                // its own, so the remaining features still get set.
                try {
                    factory.setFeature(feature, false);
                } catch (Exception unsupported) {}
            }
            // Bytes flow from the source through the optional gunzip, then Limited, which counts
            // decompressed bytes, then ProgrammeFilter, which asks handler.wants for each
            // programme tag, and finally the SAX parser with the handler callbacks.
            factory.newSAXParser().parse(new InputSource(new ProgrammeFilter(
                new Limited(stream, MAX_BYTES), handler::wants)), handler);
        } catch (SAXException e) {
            // The "Not XMLTV" message thrown by startElement for a wrong root gets its own
            // wording. Every other SAX error, including a truncated document, gets the generic
            // one.
            throw new IOException(e.getMessage() != null && e.getMessage().startsWith("Not XMLTV")
                ? "The guide link did not return an XMLTV guide."
                : "The guide is not valid XMLTV, or its download was cut short.");
        } catch (ParserConfigurationException e) {
            throw new IOException("This TV can't read XMLTV guides.");
        } catch (EOFException e) {
            // EOFException can come from the gzip layer when compressed input ends early.
            throw new IOException("The guide download was cut short.");
        }
        // Guards input that reached its end without any element being handed to the handler.
        if (!handler.sawRoot) throw new IOException("The guide link did not return an XMLTV guide.");
        // finish binds names even when no programme appeared, and it adds the channel names.
        return handler.finish();
    }

    /**
     * Immutable programme record. A description lives either in memory or as a byte range in the
     * sidecar file that the owning Guide points at.
     */
    static final class Programme {
        final long start;          // epoch seconds, UTC
        /**
         * 0 while the guide gave no stop. build replaces it with the next start or drops the
         * programme, so built guides carry real stops.
         */
        final long stop;
        final String title;        // "Programme" when the guide gave none
        final String description; // null when read on demand from the description file
        /**
         * Byte offset into the sidecar, or -1 for an in-memory description.
         */
        final long descriptionAt;
        /**
         * Length in bytes of the UTF-8 description in the sidecar; 0 means there is nothing to
         * read.
         */
        final int descriptionLength;
        /**
         * Path for parsed and JSON-read programmes: the description is held in memory and no
         * sidecar range applies.
         */
        Programme(long start, long stop, String title, String description) {
            this.start = start; this.stop = stop; this.title = title; this.description = description;
            descriptionAt = -1; descriptionLength = 0;
        }
        /**
         * Used by Guide.load: the description stays in the sidecar until describe reads it.
         */
        private Programme(long start, long stop, String title,
                long descriptionAt, int descriptionLength) {
            this(start, stop, title, null, descriptionAt, descriptionLength);
        }
        private Programme(long start, long stop, String title, String description,
                long descriptionAt, int descriptionLength) {
            this.start = start; this.stop = stop; this.title = title; this.description = description;
            this.descriptionAt = descriptionAt; this.descriptionLength = descriptionLength;
        }
        /**
         * Only the times move. The title, the description and its sidecar range carry over, so a
         * shifted copy can still read its text.
         */
        Programme shifted(long seconds) {
            return new Programme(start + seconds, stop + seconds, title,
                description, descriptionAt, descriptionLength);
        }
        /**
         * The description key is written only when the text is held in memory; a sidecar-backed
         * programme yields title and times only.
         */
        JSONObject json() {
            try {
                JSONObject object = new JSONObject()
                    .put("title", title)
                    .put("start_timestamp", start)
                    .put("stop_timestamp", stop);
                if (description != null) object.put("description", description);
                return object;
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);   // String/long only
            }
        }
    }

    /**
     * SAX callbacks that collect the channel blocks, bind them to playlist channels in three tiers
     * and accumulate programmes inside the keep window. The handler also serves as the filter's
     * predicate through wants.
     */
    static final class Handler extends DefaultHandler {
        private final List<JSONObject> channels;
        private final long now;
        private final int maxProgrammes;
        /**
         * Starts at now plus FUTURE_SECONDS and is only ever halved; it is never widened again
         * within one parse.
         */
        private long horizon;   // shrinks while the programme cap is exceeded
        private final Consumer<String> phase;

        // playlist index: explicit tvg-id -> channel ids; channel display names -> channel ids
        private final Map<String, List<String>> ids = new HashMap<>();
        /**
         * Exact name key to the playlist ids that carry it as name or tvg_name. It is a set, so a
         * channel whose two names share a key is listed once.
         */
        private final Map<String, Set<String>> names = new HashMap<>();
        // XMLTV channel id -> display names; then a confident 1+1 map
        private final Map<String, List<String>> aliases = new LinkedHashMap<>();
        /**
         * Exact display-name key to the guide channel ids that list it. resolveNames uses its size
         * to require a name that is unique on the guide side.
         */
        private final Map<String, Set<String>> xmlNames = new HashMap<>();
        /**
         * Guide channel id to the single playlist id bound by the exact-name tier.
         */
        private final Map<String, List<String>> matched = new HashMap<>();
        /**
         * Loose key to playlist ids. prepareLoose fills it only for channels whose tvg-id the
         * guide doesn't declare.
         */
        private final Map<String, List<String>> looseNames = new HashMap<>();
        /**
         * Playlist id to its loose keys. Insertion order fixes the order in which build tries
         * unbound channels.
         */
        private final Map<String, Set<String>> channelKeys = new LinkedHashMap<>();
        /**
         * Playlist id to its non-empty tvg-id, so build can tell when a declared tvg-id must not
         * be overridden by a loose name.
         */
        private final Map<String, String> channelTvg = new HashMap<>();
        /**
         * Guide channel id to the loose keys it shares with the playlist. Being present here makes
         * the channel wanted.
         */
        private final Map<String, Set<String>> looseXml = new HashMap<>();
        /**
         * Reverse of looseXml, from loose key to guide channel ids; build walks it to find the
         * busiest candidate.
         */
        private final Map<String, List<String>> xmlByLoose = new HashMap<>();

        // accumulation, keyed by XMLTV channel id
        private final Map<String, List<Programme>> schedules = new HashMap<>();

        // catch-up days per playlist channel, the history span per guide channel,
        // and loose keys per name
        private final Map<String, Integer> catchupDays = new HashMap<>();
        /**
         * Memo of past per guide channel id, filled only once the names are ready.
         */
        private final Map<String, Long> pastByKey = new HashMap<>();
        /**
         * looseKey results per raw name, since the same names are keyed for both playlist and
         * guide.
         */
        private final Map<String, String> keyCache = new HashMap<>();
        /**
         * Receiver of mid-stream snapshots; null disables them.
         */
        Consumer<Guide> partial;
        /**
         * Long.MAX_VALUE keeps snapshots off until resolveNames arms the first deadline.
         */
        private long nextPartial = Long.MAX_VALUE;
        /**
         * Programmes added since the last snapshot; a snapshot waits for at least 200.
         */
        private int sincePartial;
        /**
         * Set on the first element of any kind, which is the only one startElement checks as the
         * root.
         */
        private boolean sawRoot;

        // current element state
        private String channelId, programmeChannel, start, stop;
        /**
         * Three slots each, filled by keep and read by best, and reset at every programme start.
         */
        private String[] title, subtitle, description;
        /**
         * Buffer of the element being captured. While it is null, characters are ignored and the
         * matching end tags store nothing.
         */
        private StringBuilder text;
        private int[] rank;
        /**
         * Display-name keys of the channel block being read; null outside a channel block.
         */
        private List<String> displayNames;
        /**
         * namesReady turns true in resolveNames and then stays true. limited records that the
         * programme cap cut the guide.
         */
        private boolean namesReady, limited;
        // programmes kept only for catch-up (ended before the live window), capped at MAX_ARCHIVE
        private int archived;
        // first display name per guide channel, at most 100 characters
        private final Map<String, String> firstNames = new java.util.LinkedHashMap<>();

        /**
         * Builds the tvg-id and exact-name indexes from the playlist. optString yields "" for a
         * missing field, so channels without a tvg-id or a name add nothing to those indexes.
         */
        Handler(List<JSONObject> channels, long now, int maxProgrammes, Consumer<String> phase) {
            this.phase = phase;
            this.now = now;
            this.maxProgrammes = maxProgrammes;
            horizon = now + FUTURE_SECONDS;
            for (JSONObject channel : channels) {
                String id = channel.optString("id");
                String tvg = channel.optString("tvg_id");
                if (!tvg.isEmpty()) {
                    // Several playlist channels may share one tvg-id, so each tvg-id maps to a
                    // list.
                    ids.computeIfAbsent(tvg, (k) -> new ArrayList<>()).add(id);
                    channelTvg.put(id, tvg);
                }
                int daysAvailable = Catchup.days(channel);
                // Only channels with catch-up are recorded; past treats a missing entry as 0 days.
                if (daysAvailable > 0) catchupDays.put(id, daysAvailable);
                // exact names here; loose keys are built in prepareLoose
                Set<String> exact = new HashSet<>(Arrays.asList(
                    nameKey(channel.optString("name")), nameKey(channel.optString("tvg_name"))));
                // The set collapses name and tvg_name when they give the same key, and the empty
                // key is skipped.
                for (String key : exact) {
                    if (key.isEmpty()) continue;
                    names.computeIfAbsent(key, (k) -> new HashSet<>()).add(id);
                }
            }
            this.channels = channels;
        }

        /** False for guide channels no playlist channel matches, once the channel blocks are read. */
        boolean wants(String channelId) {
            // Before the channel blocks are complete every programme passes, since nothing is
            // bound yet. Afterwards only guide channels bound by tvg-id, exact name or a shared
            // loose key pass. A tvg-id listed in the playlist counts even if the guide never
            // declared it as a channel.
            return !namesReady || ids.containsKey(channelId)
                || matched.containsKey(channelId) || looseXml.containsKey(channelId);
        }

        /** Seconds of history to keep for one guide channel; the minimum when it has no catch-up. */
        private long past(String key) {
            if (catchupDays.isEmpty()) return PAST_SECONDS;   // no catch-up anywhere: skip the lookups
            Long cached = pastByKey.get(key);
            if (cached != null) return cached;
            int deepest = 0;
            // Takes the deepest catch-up across every playlist channel this guide channel could
            // serve: by tvg-id, by exact name, and by each loose key it shares, even where build
            // later binds that channel elsewhere. Worked: one candidate with 3 days gives
            // pastSeconds(3) = 259,200.
            for (String id : ids.getOrDefault(key, java.util.Collections.emptyList())) {
                deepest = Math.max(deepest, catchupDays.getOrDefault(id, 0));
            }
            for (String id : matched.getOrDefault(key, java.util.Collections.emptyList())) {
                deepest = Math.max(deepest, catchupDays.getOrDefault(id, 0));
            }
            for (String guide : looseXml.getOrDefault(key, java.util.Collections.emptySet())) {
                for (String id : looseNames.getOrDefault(guide, java.util.Collections.emptyList())) {
                    deepest = Math.max(deepest, catchupDays.getOrDefault(id, 0));
                }
            }
            long kept = pastSeconds(deepest);
            if (namesReady) pastByKey.put(key, kept);   // while channel blocks are still coming, a
            return kept;                                // match may not be known yet
        }

        private String cachedKey(String name) {
            // computeIfAbsent also stores empty results, so short or unusable names are keyed only
            // once.
            return keyCache.computeIfAbsent(name, Xmltv::looseKey);
        }

        /**
         * Called from resolveNames once aliases holds every guide channel, because the skip below
         * depends on which tvg-ids the guide declares.
         */
        private void prepareLoose() {
            // loose keys for playlist channels whose tvg-id the guide doesn't declare
            for (JSONObject ch : channels) {
                String id = ch.optString("id");
                String tvg = ch.optString("tvg_id");
                // A channel whose tvg-id the guide declares is bound by that id alone and gets no
                // loose keys.
                if (!tvg.isEmpty() && aliases.containsKey(tvg)) continue;
                for (String nm : new String[]{ch.optString("name"), ch.optString("tvg_name")}) {
                    String key = cachedKey(nm);
                    if (key.isEmpty()) continue;
                    looseNames.computeIfAbsent(key, (k) -> new ArrayList<>()).add(id);
                    channelKeys.computeIfAbsent(id, (k) -> new LinkedHashSet<>()).add(key);
                }
            }
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Every external entity or DTD resolves to empty input, so the parser fetches nothing
            // outside the guide itself.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String local, String name, Attributes atts) throws SAXException {
            if (!sawRoot) {   // wrong download (HTML error page etc.): fail fast
                sawRoot = true;
                // Only the first element is checked, by its raw name, which must be "tv".
                if (!name.equals("tv")) throw new SAXException("Not XMLTV");
                return;
            }
            switch (name) {
                case "programme":
                    resolveNames();   // the channel blocks are complete once programmes start
                    programmeChannel = atts.getValue("channel");
                    // Checked again here because the filter reads ahead of the parser and may pass
                    // programme tags while wants still answers yes. Clearing programmeChannel
                    // makes the title, desc and programme ends ignore this element.
                    if (programmeChannel != null && !ids.containsKey(programmeChannel)
                            && !matched.containsKey(programmeChannel)
                            && !looseXml.containsKey(programmeChannel)) programmeChannel = null;
                    start = atts.getValue("start");
                    stop = atts.getValue("stop");
                    // Fresh slots for each programme, so text never carries over from the previous
                    // one.
                    title = new String[3];
                    subtitle = new String[3];
                    description = new String[3];
                    break;
                case "title":
                case "sub-title":
                case "desc":
                    // Text is captured only for programmes that may be kept, which saves work on
                    // skipped ones.
                    if (programmeChannel != null) capture(atts.getValue("lang"));
                    break;
                case "channel":
                    channelId = atts.getValue("id");
                    displayNames = new ArrayList<>();
                    break;
                case "display-name":
                    // Display names outside a channel block, or in a block with no id, are not
                    // captured.
                    if (channelId != null) capture(null);
                    break;
            }
        }

        private void capture(String lang) {
            text = new StringBuilder();
            // The language is lowercased once, so keep can test the "en" prefix regardless of
            // case.
            textLang = lang == null ? "" : lang.toLowerCase(Locale.ROOT);
        }

        /**
         * Language of the captured text, or "" when untagged; read by keep.
         */
        private String textLang;

        @Override
        public void characters(char[] chars, int offset, int length) {
            // SAX may deliver one element's text over several calls. Appending stops at 4,000
            // chars per element, so one huge element can't grow memory without bound.
            if (text != null && text.length() < 4000) text.append(chars, offset, Math.min(length, 4000 - text.length()));
        }

        @Override
        public void endElement(String uri, String local, String name) {
            switch (name) {
                case "display-name":
                    if (text != null && displayNames != null) {
                        // every name counts for matching; the first one names the channel
                        String value = text.toString().trim();
                        displayNames.add(nameKey(value));
                        // The raw trimmed text of the first non-empty name is kept for display,
                        // cut to 100 chars.
                        if (channelId != null && !value.isEmpty()
                                && !firstNames.containsKey(channelId))
                            firstNames.put(channelId, value.length() > 100
                                ? value.substring(0, 100) : value);
                    }
                    // Clearing text stops characters from appending until the next capture.
                    text = null;
                    break;
                case "channel":
                    if (channelId != null) {
                        // aliases keeps document order, so resolveNames offers a contested
                        // playlist channel to the earliest guide channel first.
                        aliases.put(channelId, displayNames);
                        for (String dn : displayNames)
                            xmlNames.computeIfAbsent(dn, (k) -> new HashSet<>()).add(channelId);
                    }
                    channelId = null;
                    displayNames = null;
                    break;
                case "title":
                    keep(title);
                    break;
                case "desc":
                    keep(description);
                    break;
                case "sub-title":
                    keep(subtitle);
                    break;
                case "programme":
                    programme();
                    // Reset so that stray title or desc elements after this programme are not
                    // captured.
                    programmeChannel = null;
                    break;
            }
        }

        // One slot per language class: English, untagged, other. The first text in each slot
        // is kept; best() then picks in that order.
        private void keep(String[] slots) {
            // There is nothing to store when text is null, as for a programme the handler skipped.
            if (text == null || programmeChannel == null) return;
            // Worked: <title lang="de">A</title><title lang="en-GB">B</title><title>C</title>
            // fills the slots as [B, C, A], and best later returns B.
            int slot = textLang.startsWith("en") ? 0 : textLang.isEmpty() ? 1 : 2;
            if (slots[slot] == null) slots[slot] = text.toString().trim();
            text = null;
        }

        /**
         * Returns the first non-empty slot in the order English, untagged, other, or "" when all
         * are empty or missing.
         */
        private static String best(String[] slots) {
            for (String candidate : slots)
                if (candidate != null && !candidate.isEmpty()) return candidate;
            return "";
        }

        // Runs once, at the first <programme> (or the end), when the <channel> blocks are complete.
        private void resolveNames() {
            // startElement, programme and finish all call this, but only the first call does any
            // work.
            if (namesReady) return;
            namesReady = true;
            if (phase != null) phase.accept("Matching channels");
            prepareLoose();
            // Every playlist channel that has a tvg-id starts out bound, whether the guide
            // declares it or not, so the exact-name tier only reaches channels without one.
            Set<String> bound = new HashSet<>();
            for (List<String> owners : ids.values()) bound.addAll(owners);
            for (Map.Entry<String, List<String>> entry : aliases.entrySet()) {
                // Guide channels already claimed through a tvg-id take no part in name matching.
                if (ids.containsKey(entry.getKey())) continue;
                // collect every candidate before deciding; only a single one binds
                Set<String> candidates = new HashSet<>();
                for (String display : entry.getValue()) {
                    Set<String> owners = names.get(display);
                    // A name counts only when exactly one playlist channel and one guide channel
                    // carry it. A name shared by two guide channels, such as two regional feeds,
                    // binds nothing.
                    if (owners == null || owners.size() != 1
                            || xmlNames.getOrDefault(display, java.util.Collections.emptySet()).size() != 1)
                        continue;
                    for (String id : owners) { if (!bound.contains(id)) candidates.add(id); }
                }
                // Worked: a guide channel listing "News One" and "News 1", each unique but owned
                // by different playlist channels, yields two candidates and binds neither.
                if (candidates.size() == 1) {
                    matched.put(entry.getKey(), new ArrayList<>(candidates));
                    bound.addAll(candidates);   // two guides must not claim one channel
                }
            }
            // Loose keys are recorded for every guide channel, including those already bound by
            // tvg-id or name; build decides which playlist channels they actually serve.
            for (Map.Entry<String, List<String>> entry : aliases.entrySet()) {
                Set<String> guideKeys = new HashSet<>();
                for (String display : entry.getValue()) {
                    String key = cachedKey(display);
                    if (looseNames.containsKey(key)) guideKeys.add(key);
                }
                if (guideKeys.isEmpty()) continue;
                looseXml.put(entry.getKey(), guideKeys);
                for (String guideKey : guideKeys)
                    xmlByLoose.computeIfAbsent(guideKey, (k) -> new ArrayList<>()).add(entry.getKey());
            }
            // Arms the first snapshot relative to the moment matching finished, in milliseconds
            // taken from nanoTime.
            if (partial != null) nextPartial = System.nanoTime() / 1_000_000 + firstPartialMs;
            if (phase != null) phase.accept("Reading programmes");
        }

        private void programme() {
            // Normally does nothing here, since the programme's start tag already ran it.
            resolveNames();
            String id = programmeChannel != null ? programmeChannel : "";
            if (!ids.containsKey(id) && !matched.containsKey(id) && !looseXml.containsKey(id))
                return;
            long begin = time(start);
            // A missing or blank stop leaves end at 0, meaning open-ended; build infers the stop
            // from the next start.
            long end = stop == null || stop.trim().isEmpty() ? 0 : time(stop);
            // Drops unparsable starts, and stops that are present but unparsable or not after the
            // start, such as a start of 10:00 with a stop of 09:00.
            if (begin <= 0 || (!(stop == null || stop.trim().isEmpty()) && end <= begin)) return;
            // Ignore anything outside the keep window.
            if (begin > horizon) return;
            // A finished programme is kept as long as it ended within this channel's history span.
            if (end > 0 && end < now - past(id)) return;
            // Open-ended programmes have no end to test, so they are kept only if they started
            // within 48 hours or the history span, whichever is longer.
            if (end == 0 && begin < now - Math.max(48 * 60 * 60, past(id))) return;
            // A programme that ended more than 6 hours ago is worth keeping only for catch-up. It
            // is counted in archived and is exempt from the live cap.
            boolean archive = end > 0 && end < now - PAST_SECONDS;
            if (archive && archived >= MAX_ARCHIVE) return;
            // Over the cap: halve the forward window (down to 3 hours) and prune.
            while (total >= maxProgrammes && horizon - now > 3 * 60 * 60) {
                limited = true;
                horizon = now + (horizon - now) / 2;
                total = 0;
                for (List<Programme> entries : schedules.values()) {
                    entries.removeIf((item) -> item.start > horizon);
                    for (Programme entry : entries)
                        if (entry.stop == 0 || entry.stop >= now - PAST_SECONDS) total++;
                }
            }
            // The shrink may have moved the horizon below this programme's start.
            if (begin > horizon) return;
            // Still over the cap at the smallest window: the live programme is dropped and the
            // guide is marked limited.
            if (!archive && total >= maxProgrammes) { limited = true; return; }
            String title = best(this.title);
            String subtitle = best(this.subtitle);
            if (title.isEmpty()) title = "Programme";
            if (title.length() > 500) title = title.substring(0, 500);   // bound the heap either way
            // The subtitle joins the title after " · " and is itself cut to 200 chars.
            String full = subtitle.isEmpty() ? title
                : title + " \u00b7 " + (subtitle.length() > 200 ? subtitle.substring(0, 200) : subtitle);
            String body = best(description);
            // Descriptions are capped at 1,000 chars.
            if (body.length() > 1000) body = body.substring(0, 1000);
            schedules.computeIfAbsent(id, (k) -> new ArrayList<>())
                .add(new Programme(begin, end, full, body));
            // Exactly one counter moves, matching the archive test above.
            if (archive) archived++; else total++;
            // Partial guides: after at least 200 programmes, first at firstPartialMs,
            // then every partialEveryMs.
            if (partial != null && ++sincePartial >= 200
                    && System.nanoTime() / 1_000_000 >= nextPartial) {
                sincePartial = 0;
                Guide current = build();
                nextPartial = System.nanoTime() / 1_000_000 + partialEveryMs;
                if (current.channelCount() > 0) partial.accept(current);
            }
        }

        /**
         * Programmes counted against maxProgrammes: open-ended ones and those ending no more than
         * 6 hours ago. Archived ones are counted separately.
         */
        private int total;

        /**
         * Unlike the snapshots, the final guide also carries channelNames for every guide channel
         * read, bound or not.
         */
        Guide finish() {
            resolveNames();   // a guide without a single programme must still bind names
            Guide guide = build();
            // every guide channel is named by its first display name, or else its id
            for (String id : aliases.keySet())
                guide.channelNames.put(id, firstNames.getOrDefault(id, id));
            return guide;
        }

        /** Snapshot for a rate-limited mid-stream refresh; shares the final pruning code. */
        private Guide build() {
            // Sorts a copy of each schedule, so building a snapshot leaves the accumulated lists
            // untouched for later programmes.
            Guide out = new Guide();
            out.limited = limited;
            for (Map.Entry<String, List<Programme>> item : schedules.entrySet()) {
                // History span for this guide channel, recorded in past only when catch-up widened
                // it beyond 6 hours.
                long keptSeconds = past(item.getKey());
                if (keptSeconds > PAST_SECONDS) out.past.put(item.getKey(), keptSeconds);
                List<Programme> sorted = new ArrayList<>(item.getValue());
                // sorted by start so a missing stop can be taken from the next programme
                sorted.sort((a, b) -> Long.compare(a.start, b.start));
                List<Programme> kept = new ArrayList<>();
                java.util.Set<String> seen = new java.util.HashSet<>();
                for (int i = 0; i < sorted.size(); i++) {
                    Programme programme = sorted.get(i);
                    long end = programme.stop;
                    if (end == 0) {
                        long inferred = 0;
                        // Takes the next programme with a strictly later start and passes over
                        // equal starts. Worked: A at 10:00 with no stop, B at 10:00 and C at 11:00
                        // give A a stop of 11:00. The last open-ended programme has nothing to
                        // borrow from and is dropped.
                        for (int j = i + 1; j < sorted.size(); j++) {
                            if (sorted.get(j).start > programme.start) { inferred = sorted.get(j).start; break; }
                        }
                        if (inferred == 0) continue;
                        programme = new Programme(programme.start, inferred, programme.title, programme.description);
                        end = inferred;
                    }
                    // The history cut is applied here to inferred stops as well.
                    if (end < now - keptSeconds) continue;
                    // Duplicates by start, stop and title are kept once. The NUL separators keep
                    // "a"+"bc" from colliding with "ab"+"c".
                    if (!seen.add(programme.start + "\0" + programme.stop + "\0" + programme.title)) continue;
                    kept.add(programme);
                }
                // A guide channel with nothing left gets no schedule and no bindings, so the loose
                // tier below can't pick it either.
                if (kept.isEmpty()) continue;
                out.schedules.put(item.getKey(), kept);
                // Exact bindings come from ids when the guide channel's id is a playlist tvg-id,
                // and from the exact-name tier otherwise; loose bindings follow below.
                Map<String, List<String>> room = ids.containsKey(item.getKey()) ? ids : matched;
                for (String id : room.getOrDefault(item.getKey(), java.util.Collections.emptyList()))
                    out.bindings.put(id, item.getKey());
            }
            // channels still unbound: the loosely matched guide channel with most programmes
            for (Map.Entry<String, Set<String>> entry : channelKeys.entrySet()) {
                if (out.bindings.containsKey(entry.getKey())) continue;
                // a tvg-id the guide declares is not overridden by names
                String declared = channelTvg.get(entry.getKey());
                if (declared != null && aliases.containsKey(declared)) continue;
                String bestXml = null;
                int bestCount = 0;
                for (String looseKey : entry.getValue()) {
                    for (String xmlId : xmlByLoose.getOrDefault(looseKey, java.util.Collections.emptyList())) {
                        List<Programme> count = out.schedules.get(xmlId);
                        if (count != null && count.size() > bestCount) {
                            bestCount = count.size();
                            bestXml = xmlId;
                        }
                    }
                }
                if (bestXml != null) out.bindings.put(entry.getKey(), bestXml);
            }
            return out;
        }
    }

    /**
     * Result of a parse, merge, shift or load. Schedules are keyed by guide channel id, or by a
     * prefixed id after add, and bindings map playlist channel ids to those keys.
     */
    static final class Guide {
        /** Schedules by XMLTV channel id; bindings: channel id -> xml id. */
        final Map<String, List<Programme>> schedules = new HashMap<>();
        /**
         * Several playlist channels may point at one schedule key.
         */
        final Map<String, String> bindings = new HashMap<>();
        // seconds of history kept per binding group, and guide channel display names
        final Map<String, Long> past = new HashMap<>();
        /**
         * Guide channel id to display name, filled by finish and merged by add; the first name
         * stored for an id wins.
         */
        final Map<String, String> channelNames = new java.util.LinkedHashMap<>();
        /** True when the guide stayed over its programme limit and the window had to shrink. */
        boolean limited;
        /**
         * Sidecar holding the descriptions of programmes read by load. Shifted copies share it,
         * because their byte ranges don't change.
         */
        private java.io.File descriptionFile;

        /** Seconds of EPG history kept for a binding group (6 hours unless catch-up widened it). */
        long pastFor(String xmlId) {
            Long kept = past.get(xmlId);
            return kept == null ? PAST_SECONDS : kept;
        }

        /** Programmes bound to a channel; null means no guide binding exists. */
        List<Programme> programmes(String channelId) {
            String binding = bindings.get(channelId);
            // Also null when the bound key has no schedule.
            return binding == null ? null : schedules.get(binding);
        }

        /** JSONArray of the channel's programmes, or null if no binding exists. */
        JSONArray json(String channelId) {
            List<Programme> programmes = programmes(channelId);
            if (programmes == null) return null;
            JSONArray array = new JSONArray();
            for (Programme programme : programmes) array.put(programme.json());
            return array;
        }

        /**
         * Counts bound playlist channels, not guide channels; the handler withholds a snapshot
         * while it is 0.
         */
        int channelCount() { return bindings.size(); }

        /** Merges another guide, re-keying its schedules under the given prefix. */
        void add(Guide other, String prefix, Map<String, String> tvgIds) {
            // Worked: a channel with tvg-id "news1.uk" that is already bound to "g0:news-one" by
            // name moves when the other guide binds it to "news1.uk", becoming prefix +
            // "news1.uk". A current binding of "news1.uk", or of g, digits, a colon and
            // "news1.uk", is left alone. In all other cases the first guide to bind a channel
            // keeps it.
            for (Map.Entry<String, String> binding : other.bindings.entrySet()) {
                String channel = binding.getKey();
                String explicit = tvgIds.get(channel);
                String existing = bindings.get(channel);
                if (existing == null || (explicit != null && binding.getValue().equals(explicit)
                        && !existing.equals(explicit)
                        && !existing.matches("g\\d+:" + java.util.regex.Pattern.quote(explicit)))) {
                    String key = prefix + binding.getValue();
                    bindings.put(channel, key);
                    // The prefix keeps two guides' identical channel ids apart. The schedule list
                    // itself is shared with other, not copied.
                    schedules.put(key, other.schedules.get(binding.getValue()));
                    Long kept = other.past.get(binding.getValue());
                    if (kept != null) past.put(key, kept);
                }
            }
            // Names keep their unprefixed guide ids and never replace an existing entry.
            for (Map.Entry<String, String> channel : other.channelNames.entrySet())
                channelNames.putIfAbsent(channel.getKey(), channel.getValue());
        }

        /** Every time in the guide moved by a flat number of seconds. */
        Guide shifted(long seconds) {
            // Zero returns this instance itself rather than a copy.
            if (seconds == 0) return this;
            Guide out = new Guide();
            out.limited = limited;
            out.descriptionFile = descriptionFile;
            // Keys, bindings and history spans are copied as they are; only the programme times
            // are rebuilt.
            out.bindings.putAll(bindings);
            out.past.putAll(past);
            out.channelNames.putAll(channelNames);
            for (Map.Entry<String, List<Programme>> entry : schedules.entrySet()) {
                List<Programme> moved = new ArrayList<>(entry.getValue().size());
                for (Programme item : entry.getValue()) moved.add(item.shifted(seconds));
                out.schedules.put(entry.getKey(), moved);
            }
            return out;
        }

        /** Description for a programme, looked up by channel and start; empty when unknown. */
        String describe(String channelId, long start) {
            List<Programme> programmes = programmes(channelId);
            if (programmes == null) return "";
            // Linear scan in which the first programme with that exact start wins.
            for (Programme programme : programmes) if (programme.start == start) return describe(programme);
            return "";
        }

        String describe(Programme found) {
            if (found.description != null) return found.description;
            // Nothing to read: there is no recorded range or no sidecar known.
            if (found.descriptionLength <= 0 || found.descriptionAt < 0 || descriptionFile == null) return "";
            // The sidecar is opened on each call and read at the stored offset for the stored
            // length, then decoded as UTF-8. Any read failure counts as no description.
            try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(descriptionFile, "r")) {
                byte[] bytes = new byte[found.descriptionLength];
                file.seek(found.descriptionAt);
                file.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            } catch (IOException unreadable) { return ""; }
        }

        // binary cache: titles inline, descriptions in a sidecar file read on demand
        private static final int MAGIC = 0x46474432;            // "FGD2"
        /**
         * save writes only this marker. load still accepts MAGIC, whose groups carry no span and
         * fall back to 6 hours.
         */
        private static final int MAGIC_PAST = 0x46474433;       // same layout, plus per-group history span

        /** Writes the guide; if the file cannot be committed, partial files are removed. */
        void save(java.io.File file) throws IOException {
            // Writes the main file to a ".tmp" scratch file and renames it into place.
            // Descriptions go to a sidecar whose name carries a nanoTime hex suffix, so a new save
            // never overwrites the sidecar the current guide still reads.
            java.io.File directory = file.getAbsoluteFile().getParentFile();
            String sidecarName = file.getName() + '.' + Long.toHexString(System.nanoTime()) + ".desc";
            java.io.File sidecarFile = new java.io.File(directory, sidecarName);
            java.io.File scratch = new java.io.File(file.getPath() + ".tmp");
            try {
                try (java.io.DataOutputStream output = new java.io.DataOutputStream(
                        new java.io.BufferedOutputStream(new java.io.FileOutputStream(scratch), 65536))) {
                    try (java.io.OutputStream sidecar = new java.io.BufferedOutputStream(
                            new java.io.FileOutputStream(sidecarFile), 65536)) {
                        // Layout: marker, limited flag and sidecar name; then the binding pairs;
                        // then, per schedule, its key, history span and programmes as start, stop,
                        // title, description length and offset; and finally the sidecar's total
                        // size, which load verifies.
                        output.writeInt(MAGIC_PAST);
                        output.writeBoolean(limited);
                        output.writeUTF(sidecarName);
                        output.writeInt(bindings.size());
                        for (Map.Entry<String, String> binding : bindings.entrySet()) {
                            output.writeUTF(binding.getKey());
                            output.writeUTF(binding.getValue());
                        }
                        output.writeInt(schedules.size());
                        long descriptionAt = 0;
                        for (Map.Entry<String, List<Programme>> entry : schedules.entrySet()) {
                            output.writeUTF(entry.getKey());
                            output.writeLong(pastFor(entry.getKey()));
                            output.writeInt(entry.getValue().size());
                            for (Programme programme : entry.getValue()) {
                                // describe pulls sidecar-backed text from the old sidecar, so that
                                // text is copied into the new one.
                                byte[] bytes = describe(programme).getBytes(StandardCharsets.UTF_8);
                                output.writeLong(programme.start);
                                output.writeLong(programme.stop);
                                output.writeUTF(programme.title);
                                output.writeInt(bytes.length);
                                output.writeLong(descriptionAt);
                                sidecar.write(bytes);
                                // Offsets accumulate in write order, so each programme's range is
                                // the bytes just appended.
                                descriptionAt += bytes.length;
                            }
                        }
                        output.writeLong(descriptionAt);
                    }
                    // The sidecar block has already closed. Closing the main stream before the
                    // rename flushes every byte and releases the handle, and the second close at
                    // the end of the block is harmless.
                    output.close();
                    // renameTo may refuse to replace an existing file on some platforms, so the
                    // old file is deleted and the rename is tried once more.
                    if (!scratch.renameTo(file)) {
                        file.delete();
                        if (!scratch.renameTo(file)) throw new IOException("Could not save the guide.");
                    }
                }
            } catch (Throwable failure) {
                // Any failure, checked or not, removes the scratch file and the new sidecar before
                // it is rethrown.
                scratch.delete();
                sidecarFile.delete();
                throw failure;
            }
            scratch.delete();
            // Removes every other sidecar for this file name once the new one is committed, except
            // the one this guide still reads its descriptions from.
            java.io.File[] old = directory.listFiles((folder, name) -> name.startsWith(file.getName()
                + '.') && name.endsWith(".desc") && !name.equals(sidecarName)
                && (descriptionFile == null || !new java.io.File(folder, name).getAbsoluteFile()
                    .equals(descriptionFile.getAbsoluteFile())));
            // listFiles returns null when the directory can't be listed, and then nothing is
            // removed.
            if (old != null) for (java.io.File stale : old) stale.delete();
        }

        /** Reads the binary form; IOException when it is unreadable or damaged. */
        static Guide load(java.io.File file, long now) throws IOException { return load(file, now, null); }

        /** Reads only the bindings of the given channel ids (all when null) and the schedules they use. */
        static Guide load(java.io.File file, long now, java.util.Set<String> wantedIds) throws IOException {
            // Reading follows the save layout. Unwanted bindings and schedules are still read
            // through, because the stream only moves forward.
            Guide guide = new Guide();
            int magic;
            java.io.File sidecarFile;
            try (java.io.DataInputStream input = new java.io.DataInputStream(
                    new java.io.BufferedInputStream(new java.io.FileInputStream(file), 65536))) {
                magic = input.readInt();
                if (magic != MAGIC && magic != MAGIC_PAST) throw new IOException("The saved guide is damaged.");
                guide.limited = input.readBoolean();
                String sidecar = input.readUTF();
                // The sidecar name must be a bare file name, and it is resolved next to the main
                // file.
                if (sidecar.indexOf('/') >= 0 || sidecar.indexOf('\\') >= 0)
                    throw new IOException("The saved guide is damaged.");
                sidecarFile = new java.io.File(file.getAbsoluteFile().getParentFile(), sidecar);
                int count = input.readInt();
                // A negative count can only come from damage.
                if (count < 0) throw new IOException("The saved guide is damaged.");
                for (int i = 0; i < count; i++) {
                    String channel = input.readUTF();
                    String binding = input.readUTF();
                    if (wantedIds == null || wantedIds.contains(channel)) guide.bindings.put(channel, binding);
                }
                // Schedule keys that the kept bindings use; null means every schedule is wanted.
                java.util.Set<String> wantedBindings = wantedIds == null ? null
                    : new java.util.HashSet<>(guide.bindings.values());
                int groups = input.readInt();
                if (groups < 0) throw new IOException("The saved guide is damaged.");
                java.util.Map<String, String> interned = new java.util.HashMap<>();
                for (int group = 0; group < groups; group++) {
                    String key = input.readUTF();
                    // Spans below 6 hours are raised to it. Files with the older marker carry no
                    // span and use 6 hours.
                    long span = magic == MAGIC_PAST ? Math.max(PAST_SECONDS, input.readLong()) : PAST_SECONDS;
                    int programmeCount = input.readInt();
                    if (programmeCount < 0) throw new IOException("The saved guide is damaged.");
                    boolean wanted = wantedBindings == null || wantedBindings.contains(key);
                    if (wanted && span > PAST_SECONDS) guide.past.put(key, span);
                    // The initial capacity is capped at 512, so a large stored count doesn't
                    // reserve memory up front.
                    List<Programme> programmes = new ArrayList<>(wanted ? Math.min(programmeCount, 512) : 0);
                    for (int i = 0; i < programmeCount; i++) {
                        long start = input.readLong();
                        long stop = input.readLong();
                        String title = input.readUTF();
                        int descriptionLength = input.readInt();
                        long descriptionAt = input.readLong();
                        // Every field is read before this test, which keeps the stream aligned.
                        if (!wanted || stop < now - span) continue;
                        // Identical titles across schedules share one String.
                        String shared = interned.putIfAbsent(title, title);
                        if (shared != null) title = shared;
                        programmes.add(new Programme(start, stop, title, descriptionAt, descriptionLength));
                    }
                    if (wanted) guide.schedules.put(key, programmes);
                }
                long descriptionSize = input.readLong();
                // A missing sidecar, or one whose size differs from the recorded total, means the
                // two files don't belong together.
                if (!sidecarFile.isFile() || sidecarFile.length() != descriptionSize)
                    throw new IOException("The saved guide is damaged.");
            } catch (EOFException | java.io.UTFDataFormatException ended) {
                throw new IOException("The saved guide is damaged.");
            }
            // Set only after the whole file has checked out.
            guide.descriptionFile = sidecarFile;
            return guide;
        }

        /** Streams the guide out as JSON. */
        void write(java.io.Writer target) throws java.io.IOException {
            // Shape:
            // {"version":1,"schedules":{id:[[start,stop,title,description],…]},"bindings":{channel:id}}.
            // History spans, channel names and the limited flag are not part of this form.
            JsonWriter json = new JsonWriter(target);
            json.beginObject().name("version").value(1L).name("schedules").beginObject();
            for (Map.Entry<String, List<Programme>> entry : schedules.entrySet()) {
                json.name(entry.getKey()).beginArray();
                // compact 4-tuple instead of an object per programme
                for (Programme p : entry.getValue())
                    json.beginArray().value(p.start).value(p.stop).value(p.title).value(describe(p)).endArray();
                json.endArray();
            }
            json.endObject().name("bindings").beginObject();
            for (Map.Entry<String, String> entry : bindings.entrySet()) json.name(entry.getKey()).value(entry.getValue());
            json.endObject().endObject();
            // Flushed but not closed; the caller owns target.
            json.flush();
        }

        /** Reads the JSON form written by write(). */
        static Guide read(java.io.Reader source, long now) throws java.io.IOException {
            Guide out = new Guide();
            JsonReader reader = new JsonReader(source);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String field = reader.nextName();
                    if (field.equals("schedules")) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String xmlId = reader.nextName();
                            List<Programme> programmes = new ArrayList<>();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginArray();
                                long start = reader.nextLong();
                                long stop = reader.nextLong();
                                String title = reader.nextString();
                                String description = reader.nextString();
                                while (reader.hasNext()) reader.skipValue();
                                reader.endArray();
                                // drop what ended before the kept history window
                                if (stop >= now - PAST_SECONDS)
                                    programmes.add(new Programme(start, stop, title, description));
                            }
                            reader.endArray();
                            out.schedules.put(xmlId, programmes);
                        }
                        reader.endObject();
                    } else if (field.equals("bindings")) {
                        reader.beginObject();
                        while (reader.hasNext()) out.bindings.put(reader.nextName(), reader.nextString());
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }   // version: not checked; unknown fields are ignored
                }
                reader.endObject();
            } catch (IllegalStateException | NumberFormatException damaged) {
                throw new java.io.IOException("The saved guide is damaged.");
            }
            return out;
        }
    }

    /**
     * Counts the bytes handed out by both read methods and throws GuideDownload.TooLarge once the
     * running total passes the limit. parse wraps it around the decompressed stream, so the limit
     * is 256 MiB of XML whatever the transfer size.
     */
    private static final class Limited extends FilterInputStream {
        private final long limit;
        private long read;
        Limited(java.io.InputStream input, long limit) { super(input); this.limit = limit; }
        private void count(long bytes) throws java.io.IOException {
            // End of stream (-1) and empty reads add nothing.
            if (bytes <= 0) return;
            read += bytes;
            if (read > limit) throw new GuideDownload.TooLarge();
        }
        @Override public int read() throws java.io.IOException { int value = super.read(); if (value >= 0) count(1); return value; }
        @Override public int read(byte[] buffer, int offset, int length) throws java.io.IOException { int bytes = super.read(buffer, offset, length); count(bytes); return bytes; }
    }

    // Drops <programme> elements of channels the handler doesn't want before the XML parser
    // sees them; everything else passes through unchanged.
    static final class ProgrammeFilter extends java.io.InputStream {
        /**
         * PASS copies bytes. MATCH holds back a possible "<programme", with matched counting the
         * bytes matched so far. TAG buffers the rest of the start tag, up to TAG_LIMIT bytes. SKIP
         * drops bytes until "</programme>". MATCH and TAG also serve as the raw-mode markers for
         * comments and CDATA.
         */
        private static final int PASS = 0, MATCH = 1, TAG = 2, SKIP = 3, TAG_LIMIT = 8192;
        private static final byte[] OPEN = "<programme".getBytes(StandardCharsets.US_ASCII);
        private static final byte[] CLOSE = "</programme>".getBytes(StandardCharsets.US_ASCII);
        private final java.io.InputStream source;
        private final java.util.function.Predicate<String> wanted;
        /**
         * One read from the source per fill.
         */
        private final byte[] chunk = new byte[65536];
        /**
         * Room for a whole chunk plus a replayed tag; put doubles the buffer if that is ever
         * exceeded.
         */
        private byte[] out = new byte[65536 + TAG_LIMIT + 16];
        private final byte[] tag = new byte[TAG_LIMIT];
        private int outPos;
        private int outLimit;
        private int state = PASS, matched, tagLength;
        /**
         * The last eight bytes seen, newest in the low byte, used to spot comment and CDATA
         * openers and closers even across chunk boundaries.
         */
        private long history;
        /**
         * The byte shifted out of history, needed for the nine-byte CDATA opener.
         */
        private byte oldest;
        /**
         * ended means the source reached its end; rawKeep says whether the current comment or
         * CDATA is forwarded.
         */
        private boolean ended, rawKeep;
        /**
         * PASS outside raw text, MATCH inside a comment, TAG inside CDATA.
         */
        private int raw;

        ProgrammeFilter(java.io.InputStream source, java.util.function.Predicate<String> wanted) {
            this.source = source;
            this.wanted = wanted;
        }

        @Override public int read() throws java.io.IOException {
            // A fill can yield no output, for instance when the whole chunk lies inside a skipped
            // programme, so this loops until bytes appear or input ends.
            while (outPos >= outLimit) { if (ended) return -1; fill(); }
            return out[outPos++] & 0xff;
        }

        @Override public int read(byte[] target, int offset, int requested) throws java.io.IOException {
            if (requested == 0) return 0;
            while (outPos >= outLimit) { if (ended) return -1; fill(); }
            int bytes = Math.min(requested, outLimit - outPos);
            System.arraycopy(out, outPos, target, offset, bytes);
            outPos += bytes;
            return bytes;
        }

        @Override public void close() throws java.io.IOException { source.close(); }

        /**
         * Counts only bytes already filtered; held-back bytes and unread source bytes don't count.
         */
        @Override public int available() { return outLimit - outPos; }

        private void put(byte value) {
            if (outLimit == out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
            out[outLimit++] = value;
        }

        private void fill() throws java.io.IOException {
            // Each fill starts from an empty output buffer, which is safe because read calls it
            // only once the previous output has been consumed.
            outPos = outLimit = 0;
            int count = source.read(chunk, 0, chunk.length);
            if (count < 0) {   // end of input: hand back anything still held
                ended = true;
                flushPending();
                return;
            }
            for (int i = 0; i < count; i++) {
                byte value = chunk[i];
                // Shift register: the new byte enters at the bottom, and the byte leaving the top
                // is kept in oldest.
                oldest = (byte) (history >>> 56);
                history = (history << 8) | (value & 0xff);
                // The opener's own bytes were already forwarded or dropped by the normal states,
                // so raw mode handles only the body and the closer.
                if (raw != PASS) {
                    // inside a comment or CDATA section: no tag matching until its terminator
                    if (rawKeep) put(value);
                    if (raw == MATCH ? (history & 0xffffff) == 0x2d2d3e : (history & 0xffffff) == 0x5d5d3e) {
                        raw = PASS;   // "-->" or "]]>"
                        // history is cleared so the closer's bytes can't also count toward a new
                        // opener.
                        matched = 0;
                        history = 0;
                    }
                    continue;
                } else if (state == PASS) {
                    // '<' is held back rather than written, because it may start a programme tag.
                    if (value == '<') {
                        state = MATCH;
                        matched = 1;
                    } else {
                        put(value);
                    }
                } else if (state == MATCH) {
                    if (matched < OPEN.length) {
                        if (value == OPEN[matched]) {
                            matched++;
                        } else {
                            // Replays the held prefix. A fresh '<' restarts matching at one byte;
                            // any other byte is written and matching ends. E.g. "<pre" replays
                            // "<pr" and then writes "e".
                            for (int j = 0; j < matched; j++) put(OPEN[j]);
                            if (value == '<') matched = 1;
                            else { put(value); matched = 0; state = PASS; }
                        }
                    } else if (value == ' ' || value == '\t' || value == '\r' || value == '\n' || value == '/') {
                        // The separator is buffered too, so a kept tag is replayed byte for byte.
                        tag[0] = value;
                        tagLength = 1;
                        state = TAG;
                    } else if (value == '>') {   // a bare <programme> with no attributes
                        // A bare <programme> has no channel attribute, so endTag keeps it.
                        tagLength = 0;
                        endTag();
                    } else {
                        // Not a <programme tag: replay the bytes we held back; a new '<'
                        // may start the real tag right here.
                        for (int j = 0; j < OPEN.length; j++) put(OPEN[j]);
                        matched = 0;
                        if (value == '<') matched = 1;
                        else { put(value); state = PASS; }
                    }
                } else if (state == TAG) {
                    if (value == '>') {
                        endTag();
                    } else if (tagLength == TAG_LIMIT) {
                        // Tag too long to buffer: replay what was held back and pass it through.
                        for (int j = 0; j < OPEN.length; j++) put(OPEN[j]);
                        for (int j = 0; j < tagLength; j++) put(tag[j]);
                        put(value);
                        tagLength = 0;
                        // An over-long tag passes through unjudged, and the handler still checks
                        // its channel.
                        state = PASS;
                    } else {
                        tag[tagLength++] = value;
                    }
                } else {   // SKIP: drop bytes up to the unwanted programme's close tag
                    // Worked: the bytes "</programme>" advance matched to 12 and return to PASS. A
                    // '<' that breaks a partial match restarts at 1, so "<</programme>" still
                    // closes.
                    if (value == CLOSE[matched]) {
                        if (++matched == CLOSE.length) {
                            matched = 0;
                            state = PASS;
                        }
                    } else {
                        matched = value == '<' ? 1 : 0;
                    }
                }
                // A comment or CDATA section starts raw mode, kept only when passing through.
                if ((state == PASS || state == SKIP)
                        && ((history & 0xffffffffL) == 0x3c212d2dL        // <!--
                            || (history == 0x215b43444154415bL && oldest == '<'))) {   // <![CDATA[
                    // "<!--" sets raw to MATCH for a comment; otherwise raw becomes TAG for CDATA.
                    raw = (history & 0xffffffffL) == 0x3c212d2dL ? MATCH : TAG;
                    rawKeep = state == PASS;
                    history = 0;
                }
            }
        }

        private void endTag() throws java.io.IOException {
            // A tag such as <programme channel="x"/> ends with '/', so nothing follows it to skip.
            boolean selfClosing = tagLength > 0 && tag[tagLength - 1] == '/';
            String channel = attribute(tag, tagLength, "channel");
            // A tag without a readable channel value is kept and left for the handler to judge.
            if (channel == null || wanted.test(channel)) {
                for (int j = 0; j < OPEN.length; j++) put(OPEN[j]);
                for (int j = 0; j < tagLength; j++) put(tag[j]);
                put((byte) '>');
                state = PASS;
            } else {
                // Unwanted channel: drop the tag and, unless self-closing, everything up to its close tag.
                state = selfClosing ? PASS : SKIP;
            }
            // Both counters restart for the next tag or close-tag search.
            matched = tagLength = 0;
        }

        private void flushPending() {
            // At end of input the held bytes go out unchanged, so the parser sees where the
            // document really ends.
            if (state == MATCH) for (int j = 0; j < matched; j++) put(OPEN[j]);
            else if (state == TAG) {
                for (int j = 0; j < OPEN.length; j++) put(OPEN[j]);
                for (int j = 0; j < tagLength; j++) put(tag[j]);
            }
            state = PASS;
            matched = tagLength = 0;
        }

        // Quoted attribute value by name, with flexible whitespace around '='; values holding
        // entities or non-ASCII bytes return null.
        static String attribute(byte[] data, int length, String name) {
            byte[] wanted = name.getBytes(StandardCharsets.US_ASCII);
            // The loop bound leaves room for at least '=' and a quote after the name.
            for (int i = 0; i + wanted.length + 2 <= length; i++) {
                // The name must start the buffer or follow whitespace, so "xchannel" is never
                // taken for "channel".
                if (!(i == 0 || data[i - 1] == ' ' || data[i - 1] == '\t'
                        || data[i - 1] == '\r' || data[i - 1] == '\n')) continue;
                int j = 0;
                while (j < wanted.length && data[i + j] == wanted[j]) j++;
                if (j < wanted.length) continue;
                int p = i + j;
                while (p < length && (data[p] == ' ' || data[p] == '\t')) p++;
                if (p >= length || data[p] != '=') continue;
                p++;
                while (p < length && (data[p] == ' ' || data[p] == '\t')) p++;
                if (p >= length || (data[p] != '"' && data[p] != '\'')) continue;
                byte quote = data[p++];
                int start = p;
                while (p < length && data[p] != quote) {
                    // Java bytes are signed, so every byte of a multi-byte UTF-8 sequence is
                    // negative here.
                    if (data[p] == '&' || data[p] < 0) return null;
                    p++;
                }
                // An unterminated quote yields null. Worked: a buffer holding ` start="x" channel
                // = 'news1.uk'` returns "news1.uk".
                return p < length ? new String(data, start, p - start, StandardCharsets.US_ASCII) : null;
            }
            return null;
        }
    }
}
