package uk.pelnono.tv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes leading or trailing playlist branding tokens (e.g. {@code "EN | CNN"},
 * {@code "US: CNN"}, {@code "HD - CNN"}, {@code "CNN |"}, {@code "|EU| CNN"})
 * from a list of configured words, for display as the cleaned channel name.
 *
 * <p>A configurable word matches only on a boundary with a non-alphanumeric
 * character (whitespace, punctuation, a pipe as in {@code "TL|RO|TV3"},
 * start/end of string), so real words that merely begin with a branding token
 * are untouched: {@code "FR"} does not match {@code "FRANCE 24"}, {@code "GO"}
 * does not match {@code "GOLD"}. A word is stripped each time it matches
 * (e.g. {@code "TL|RO|TV3"} loses both leading {@code "TL"} and {@code "RO"}).
 * This is pure text; the source name is never modified.
 */
final class NameTidy {

    /** Charset for the capturing tag matchers: letters (any script), digits, +. */
    private static final String TAG = "[\\p{L}\\p{N}+]{2,6}";

    private static final Pattern SPACES = Pattern.compile("\\s{2,}");

    /** Active instance. */
    private static volatile NameTidy current = new NameTidy(true, Collections.emptyList());

    /** How many tags are stripped at most from each end. */
    private static final int MAX_PASSES = 3;

    static NameTidy current() {
        return current;
    }

    static void use(NameTidy tidy) {
        current = tidy;
    }

    final boolean on;
    private final Pattern leading;
    private final Pattern trailing;
    final List<String> words;

    NameTidy(boolean on, Collection<String> words) {
        this.on = on;
        List<String> clean = new ArrayList<>();
        for (String word : words) {
            // Blanks and repeats are dropped after trimming, and the first spelling is kept. The
            // repeat check is case-sensitive, so "cnn" and "CNN" are both kept even though
            // matching ignores case.
            if (word == null || word.trim().isEmpty() || clean.contains(word.trim())) continue;
            clean.add(word.trim());
        }
        this.words = Collections.unmodifiableList(clean);
        // With no words, name() returns its input unchanged because both patterns stay null.
        if (clean.isEmpty()) {
            leading = null; trailing = null; return;
        }
        // Longest words first so "CNN News" is tried before "CNN".
        List<String> sorted = new ArrayList<>(clean);
        // Regex alternation takes the first alternative that fits, not the longest, so this order
        // decides which word wins.
        sorted.sort((a, b) -> b.length() - a.length());
        StringBuilder alternation = new StringBuilder();
        for (String word : sorted) {
            if (alternation.length() > 0) alternation.append('|');
            alternation.append(Pattern.quote(word));
        }
        String separator = "[\\s|:\\-\u2013\u2014_*\u2022\u00b7\u2503\u2502\u00a6\u258e\u258f\u2605#~>.,]";
        // The lookahead after the word and optional closing bracket rejects a letter or digit
        // next, so "FR" cannot strip the start of "FRANCE 24".
        leading = Pattern.compile("^" + separator + "*[\\[(]?\\s*(?:" + alternation + ")\\s*[\\])]?"
                + "(?![\\p{L}\\p{N}])" + separator + "*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // The lookbehind placed just before the word stops a short word from matching the tail of
        // a longer one, e.g. "GO" inside "ALGO".
        trailing = Pattern.compile(separator + "*[\\[(]?\\s*(?<![\\p{L}\\p{N}])(?:" + alternation + ")"
                + "\\s*[\\])]?" + separator + "*$",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** The cleaned channel name; the original name when tidy-up is off. */
    String name(String original) {
        if (original == null) return "";
        if (!on || leading == null) return original;
        String text = original;
        // Strip at most MAX_PASSES prefixes, then at most MAX_PASSES suffixes.
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            Matcher m = leading.matcher(text);
            // Stops as soon as a pass consumes nothing, so a match can never spin the loop.
            if (m.find() && m.end() > 0) { text = text.substring(m.end()); }
            else break;
        }
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            Matcher m = trailing.matcher(text);
            if (m.find() && m.start() < text.length()) { text = text.substring(0, m.start()); }
            else break;
        }
        String cleaned = SPACES.matcher(text.trim()).replaceAll(" ");
        // Never blank a name: if stripping ate everything, keep the original.
        return HAS_LETTER.matcher(cleaned).find() ? cleaned : original.trim();
    }

    private static final Pattern HAS_LETTER = Pattern.compile("\\p{L}");

    /**
     * The display title: with tidy-up on it is {@link #name} without a leading
     * language prefix such as {@code "EN |"}; with it off we only **trim** the
     * raw title - no case or symbol changes - so disabling it really does mean
     * "show the raw name".
     */
    String title(String original) {
        if (original == null) return "";
        if (!on) return original.trim();
        String cleaned = name(original);
        // Drop a language prefix, but keep the name if nothing else is left.
        Matcher language = LANGUAGE_PREFIX.matcher(cleaned);
        // Any two to four ASCII letters before a pipe count, configured or not: "EN | CNN" gives
        // "CNN".
        String withoutLanguage = language.replaceFirst("").trim();
        return withoutLanguage.isEmpty() ? cleaned.trim() : withoutLanguage;
    }

    /** VOD display title; the preferred title wins when it names the same work. */
    String vod(String original, String year, String preferred) {
        if (original == null) return "";
        if (!on) return original.trim();
        String cleaned = release(title(original), year);
        return preferred != null && !preferred.trim().isEmpty() && same(preferred, cleaned)
                ? preferred.trim() : cleaned;
    }

    /**
     * Cleans a raw VOD name for display: leading channel-style tags are dropped,
     * dotted names become spaced, the text is cut before the first scene token,
     * and trailing bracketed labels or years, trailing labels and at most one
     * release year are removed. The trimmed raw name is kept if nothing is left.
     */
    static String release(String raw, String year) {
        if (raw == null) return "";
        String s = raw.trim();
        boolean indicated = false;
        // Needs at least three dot- or underscore-joined parts and no whitespace:
        // "The.Matrix.1999" becomes "The Matrix 1999". A dotted name also allows a bare trailing
        // year to be cut below.
        if (DOTTED.matcher(s).matches()) { s = s.replaceAll("[._]", " "); indicated = true; }
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            Matcher tag = FRONT_TAG.matcher(s);
            // Stops before a tag would consume the whole string, so a title that is only "HBO"
            // survives.
            if (!tag.find() || tag.end() == 0 || tag.end() >= s.length()) break;
            s = s.substring(tag.end());
        }
        Matcher sceneStart = SCENE_START.matcher(s);
        // Cuts only when a letter precedes the first scene token: "Movie 2019 1080p WEB-DL" leaves
        // "Movie 2019". A name that starts with "1080p" is not emptied.
        if (sceneStart.find() && HAS_LETTER.matcher(s.substring(0, sceneStart.start())).find()) {
            s = s.substring(0, sceneStart.start());
            indicated = true;
        }
        // Only the first four characters of the given year are compared. Fewer than four means the
        // year is unknown.
        String yearWanted = year == null || year.trim().length() < 4 ? "" : year.trim().substring(0, 4);
        boolean yearPossible = true;
        // Each pass removes one trailing group, label or year. The loop ends early once a pass
        // changes nothing.
        for (int pass = 0; pass < 6; pass++) {
            String before = s;
            Matcher scene = TRAILING_GROUP.matcher(s);
            if (scene.find() && scene.start() > 0) {
                // A bracketed year counts as the one removed year, so no bare year is cut later.
                if (scene.group(1).matches("(?:19|20)\\d\\d")) yearPossible = false;
                s = s.substring(0, scene.start());
            } else {
                Matcher label = TRAILING_LABEL.matcher(s);
                if (label.find() && label.start() > 0) s = s.substring(0, label.start());
                else {
                    Matcher releaseYear = TRAILING_YEAR.matcher(s);
                    // A bare year is cut if it equals the wanted year. With no wanted year, it is
                    // cut only when the name was dotted or had scene tokens, or a dash, colon,
                    // pipe or parenthesis introduces it. "Blade Runner 2049" keeps 2049, while
                    // "Dune - 2021" loses it.
                    if (releaseYear.find() && releaseYear.start() > 0 && yearPossible
                            && (releaseYear.group(1).equals(yearWanted)
                            || (yearWanted.isEmpty() && (indicated
                            || s.substring(releaseYear.start()).matches("\\s*[-\u2013:|(].*"))))) {
                        s = s.substring(0, releaseYear.start());
                        yearPossible = false; // only one year is ever cut
                    }
                }
            }
            s = EMPTY_BRACKETS.matcher(s).replaceAll(" ");
            // The trailing set omits '.', so a final dot such as in "Jr." is kept.
            s = ENDS.matcher(s).replaceAll("");
            if (s.equals(before)) break;
        }
        String cleaned = SPACES.matcher(s.trim()).replaceAll(" ");
        // Unlike name(), digits alone are enough here, so a numeric title like "1917" is kept.
        return HAS_WORD.matcher(cleaned).find() ? cleaned : raw.trim();
    }

    /** The quality word implied by a raw VOD label, most demanding first. */
    static String quality(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        String s = raw.replace('.', ' ').replace('_', ' ');
        // Most demanding quality wins when several appear: "1080p 4K" gives "4K".
        String base = Q_4K.matcher(s).find() ? "4K"
                : Q_1080.matcher(s).find() ? "1080p"
                : Q_720.matcher(s).find() ? "720p"
                : Q_HD.matcher(s).find() ? "HD"
                : Q_SD.matcher(s).find() ? "SD" : "";
        // HDR is added on top of the base quality: "Movie.2160p.HDR" gives "4K HDR".
        if (Q_HDR.matcher(s).find()) return base.isEmpty() ? "HDR" : base + " HDR";
        return base;
    }

    /**
     * Whether two titles name the same work, ignoring case, accents,
     * punctuation, spacing and a leading "the".
     */
    static boolean same(String a, String b) {
        String ka = key(a), kb = key(b);
        // Empty keys never match, so two punctuation-only titles are not the same work.
        return !ka.isEmpty() && ka.equals(kb);
    }

    private static String key(String s) {
        // Accents are stripped after NFD decomposition and "&" reads as "and": "Amélie & Co" gives
        // "amelie and co" before spaces are removed.
        String plain = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT)
                .replace("&", " and ")
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        if (plain.startsWith("the ")) plain = plain.substring(4);
        // Spaces are dropped so "Spider Man" and "Spider-Man" both give "spiderman".
        return plain.replace(" ", "");
    }

    /**
     * Suggests channel-naming tags worth configuring, from stream names.
     * Mines two shapes: a leading token framed as a tag ({@code EN |},
     * {@code [HD]}) and a trailing bracketed token or quality word such as
     * {@code HD}. A tag is suggested only once it recurs across at least three
     * names; at most {@code limit} tags are returned, most frequent first.
     * Case-exact: a token that is not all upper case is part of a name.
     */
    static List<Tag> tags(Collection<String> names, int limit) {
        Map<String, Integer> counts = new HashMap<>();
        for (String name : names) {
            if (name == null) continue;
            // A set per name, so a token found at both ends counts once for that name.
            Set<String> found = new HashSet<>();
            Matcher lead = LEADING_TAG.matcher(name);
            if (lead.find()) found.add(lead.group(1) != null ? lead.group(1) : lead.group(2));
            Matcher trail = TRAILING_TAG.matcher(name);
            if (trail.find()) found.add(trail.group(1) != null ? trail.group(1) : trail.group(2));
            for (String token : found) {
                // TRAILING_TAG ignores case, but only tokens already all upper case are counted,
                // so "hd" found at the end is discarded.
                if (token != null && token.equals(token.toUpperCase(Locale.ROOT)))
                    counts.merge(token.toUpperCase(Locale.ROOT), 1, (a, b) -> a + b);
            }
        }
        List<Tag> out = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet())
            if (entry.getValue() >= 3) out.add(new Tag(entry.getKey(), entry.getValue()));
        // Ties sort alphabetically so the output order does not depend on map order.
        out.sort((a, b) -> a.count != b.count ? b.count - a.count : a.word.compareTo(b.word));
        // limit must not be negative, or subList throws.
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    /** A candidate tag and how many names carried it. */
    static final class Tag {
        final String word;
        final int count;
        Tag(String word, int count) { this.word = word; this.count = count; }
    }

    /** Leading tag shapes mined by {@link #tags}: a tag frame, or a short token before a separator. */
    private static final Pattern LEADING_TAG = Pattern.compile(
            "^[\\s|:\\-\u2013\u2014_*\u2022\u00b7\u2503\u2502\u00a6\u258e\u258f\u2605#~>.,]*(?:"
            + "[\\[(\u2503|]\\s*(" + TAG + ")\\s*[\\])\u2503|]|"
            + "(" + TAG + ")\\s*(?:[|:\u2503\u2502\u00a6\u258e]|\\s[-\u2013]\\s))");
    private static final Pattern TRAILING_TAG = Pattern.compile(
            "(?:[\\[(]\\s*(" + TAG + ")\\s*[\\])]|\\s(HD|FHD|UHD|SD|4K|HEVC|H265|RAW|VIP|50FPS|60FPS))"
            + "[\\s|:\\-\u2013\u2014_*\u2022\u00b7\u2503\u2502\u00a6\u258e\u258f\u2605#~>.,]*$",
            Pattern.CASE_INSENSITIVE);

    private static final String FRONT =
            "EN|ENG|FR|FRE|DE|GER|ES|SPA|NL|PT|BR|PL|TR|AR|RU|UK|US|CA|AU|IE|MULTI"
            + "|VOD|4K|UHD|FHD|HD|SD|HDR|D\\+|DSNP|DSNY|DISNEY\\+|NF|NFLX|AMZN|AMZ|PRIME"
            + "|ATV\\+?|ATVP|APTV|HMAX|MAX|HBO|HULU|PCOK|PMTP|PRMT|P\\+|PARAMOUNT\\+"
            + "|SKY|NOW|STAN|CRAV|BBC|ITV";
    /**
     * Codes may be joined by "-", "/", "+" or a space, e.g. "EN/FR" or "4K HDR". A letter or digit
     * right after the run rejects it.
     */
    private static final String FRONT_RUN = "(?:" + FRONT + ")"
            + "(?:[-/+ ](?:" + FRONT + "))*(?![\\p{L}\\p{N}])";

    private static final Pattern LANGUAGE_PREFIX = Pattern.compile("^\\s*[A-Za-z]{2,4}\\s*\\|\\s*");
    /**
     * A bare run needs a pipe, colon or spaced dash after it, so "NOW Showing" keeps its "NOW".
     */
    private static final Pattern FRONT_TAG = Pattern.compile("^\\s*(?:[\\[(]\\s*" + FRONT_RUN + "\\s*[\\])]\\s*(?:[-:|]\\s*)?|"
            + FRONT_RUN + "\\s*(?:[|:]|\\s[-\u2013]\\s))\\s*");
    /**
     * Language codes and PROPER-style words are case-sensitive, so a lower-case "es" ending a
     * title is not treated as a label.
     */
    private static final String LABEL =
            "(?i:4K|UHD|FHD|HD|SD)|EN|ENG|FR|DE|ES|NL|PT|PL|TR|AR|RU|MULTI|SUBS?"
            + "|(?i:2160p|1080p|1080i|720p|576p|480p|HDR10\\+?|HDR|DoVi|HEVC"
            + "|x26[45]|H\\.?26[45]|AVC|10bit|WEB-?DL|WEB-?Rip|Blu-?Ray|BRRip|BDRip"
            + "|DVDRip|HDRip|HDTV|REMUX|MULTI[- ]?SUBS?|DUAL[- ]?AUDIO|VOSTFR|AAC"
            + "|E?AC3|DDP?5\\.1|AMZN|DSNP|HMAX|ATVP)"
            + "|PROPER|REPACK|SUBBED|DUBBED|DTS|ATMOS";
    /** Exact scene and delivery tokens only; unlike LABEL, no language codes. */
    private static final String SCENE =
            "(?i:2160p|1080p|1080i|720p|576p|480p|HDR10\\+?|HDR|DoVi|HEVC"
            + "|x26[45]|H\\.?26[45]|AVC|10bit|WEB-?DL|WEB-?Rip|Blu-?Ray|BRRip|BDRip"
            + "|DVDRip|HDRip|HDTV|REMUX|MULTI[- ]?SUBS?|DUAL[- ]?AUDIO|VOSTFR|AAC"
            + "|E?AC3|DDP?5\\.1|AMZN|DSNP|HMAX|ATVP)"
            + "|PROPER|REPACK|SUBBED|DUBBED|DTS|ATMOS";
    private static final Pattern SCENE_START =
            Pattern.compile("[\\s(\\[](?:" + SCENE + ")(?![\\p{L}\\p{N}])");
    private static final Pattern TRAILING_LABEL =
            Pattern.compile("(?:\\s|^)(?:" + LABEL + ")[\\s\\-:|.,]*$");
    /**
     * Matches a bracketed year or a bracketed list of labels such as "[1080p, HEVC]".
     */
    private static final Pattern TRAILING_GROUP =
            Pattern.compile("[\\[(]\\s*((?:19|20)\\d\\d|(?:(?:" + LABEL
                    + ")[\\s,/+\\-]*)+)\\s*[\\])][\\s\\-:|.,]*$");
    /**
     * The year must follow at least one separator, so a year glued to a word is never taken.
     */
    private static final Pattern TRAILING_YEAR =
            Pattern.compile("[\\s\\-:|.,(]+((?:19|20)\\d\\d)[\\s)\\-:|.,]*$");
    private static final Pattern HAS_WORD =
            Pattern.compile("[\\p{L}\\p{N}]");
    private static final Pattern EMPTY_BRACKETS =
            Pattern.compile("[\\[(]\\s*[\\])]");
    private static final Pattern DOTTED =
            Pattern.compile("^[^\\s]+(?:[._][^\\s._]+){2,}$");
    private static final Pattern ENDS =
            Pattern.compile("^[\\s\\-:|.,_]+|[\\s\\-:|,_]+$");
    private static final Pattern Q_4K =
            Pattern.compile("(?<![\\p{L}\\p{N}])(?:2160p|4K|UHD)(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern Q_1080 =
            Pattern.compile("(?<![\\p{L}\\p{N}])(?:1080[pi]|FHD)(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern Q_720 =
            Pattern.compile("(?<![\\p{L}\\p{N}])720p(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Unlike Q_4K, only upper-case "HD" counts.
     */
    private static final Pattern Q_HD = Pattern.compile("(?<![\\p{L}\\p{N}])HD(?![\\p{L}\\p{N}])");
    private static final Pattern Q_SD = Pattern.compile("(?<![\\p{L}\\p{N}])(?:SD|480p|576p)(?![\\p{L}\\p{N}])");
    private static final Pattern Q_HDR = Pattern.compile("(?<![\\p{L}\\p{N}])(?:HDR(?:10\\+?)?|DoVi|DV)(?![\\p{L}\\p{N}])");
}
