package uk.pelnono.tv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import uk.pelnono.tv.SportsFeed.Competitor;
import uk.pelnono.tv.SportsFeed.Game;

/** Matches feed events to a scoreboard by name. */
final class SportsMatcher {

    private static final Set<String> NOISE = new HashSet<>(Arrays.asList(
            "fc", "afc", "cf", "sc", "ac", "the", "club", "de", "la", "le", "el",
            "of", "and", "v", "vs", "at", "live", "hd"));

    /** Tokens too common across clubs/leagues to identify a team from a single word. */
    private static final Set<String> GENERIC = new HashSet<>(Arrays.asList(
            "city", "united", "town", "rovers", "wanderers", "athletic", "sporting", "real",
            "county", "albion", "rangers", "north", "south", "east", "west", "new", "los", "san",
            "st", "fc"));

    /** Trailing gender/age words stripped for cricket matching ("... W" == "... women"). */
    private static final Set<String> CRICKET_SUFFIX = new HashSet<>(Arrays.asList(
            "women", "womens", "men", "mens", "w", "u19", "u23"));

    /** Short forms that expand to full team names, so either phrasing matches. */
    private static final String[][] ALIASES = {
            {"man utd", "manchester united"}, {"man united", "manchester united"},
            {"manchester utd", "manchester united"}, {"man city", "manchester city"},
            {"spurs", "tottenham hotspur"}, {"wolves", "wolverhampton wanderers"},
            {"palace", "crystal palace"}, {"newcastle utd", "newcastle united"},
            {"west ham utd", "west ham united"}, {"leeds utd", "leeds united"},
            {"sheff utd", "sheffield united"}, {"sheffield utd", "sheffield united"},
            {"sheff wed", "sheffield wednesday"}, {"forest", "nottingham forest"},
            {"brum", "birmingham city"}, {"qpr", "queens park rangers"},
            {"wba", "west bromwich albion"}, {"west brom", "west bromwich albion"},
            {"inter", "inter milan"}, {"atletico", "atletico madrid"},
            {"psg", "paris saint germain"}, {"bayern", "bayern munich"},
            {"dortmund", "borussia dortmund"}, {"gladbach", "borussia monchengladbach"},
            {"leverkusen", "bayer leverkusen"},
    };

    /**
     * Null or empty input gives "". Example: "Atlético & Co." becomes "atletico and co". Only a-z
     * and 0-9 survive; any run of other characters becomes a single space, never leading or
     * trailing.
     */
    static String normalise(String value) {
        if (value == null || value.isEmpty()) return "";
        // Only text with a non-ASCII character can contain diacritics — accents arrive as one
        // precomposed char or as a base plus combining marks, so drop any mark after NFD.
        // Pure-ASCII names skip the normalisation.
        for (int i = 0; i < value.length(); i++) {
            // A single non-ASCII character is enough to decompose the whole string, so its accents
            // split off as marks the loop below can drop.
            if (value.charAt(i) >= 0x80) {
                value = Normalizer.normalize(value, Normalizer.Form.NFD);
                break;
            }
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        boolean pendingSpace = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 0x80) { // non-ASCII: skip combining marks, keep case-folded base letter
                int type = Character.getType(c);
                if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                        || type == Character.ENCLOSING_MARK) continue;
                c = Character.toLowerCase(c);
            } else if (c >= 'A' && c <= 'Z') {
                c += 32; // ASCII lowercase
            }
            // A non-ASCII letter that does not decompose to an ASCII base is not kept and acts as
            // a separator, like punctuation.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                if (pendingSpace && sb.length() > 0) sb.append(' ');
                sb.append(c);
                pendingSpace = false;
            } else {
                // "&" is written as the word "and", so "A & B" and "A and B" give the same tokens.
                // NOISE then drops "and" in tokens().
                if (c == '&') {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append("and");
                }
                pendingSpace = true;
            }
        }
        return sb.toString();
    }

    /** Apply {@link #ALIASES} synonym expansion (once, at the full-string level). */
    private static String expand(String norm) {
        // Padding with spaces makes replacements match whole words, including at either end, so
        // "inter" inside "winter" is left alone. Pairs apply in array order, each on the result of
        // the one before.
        String s = " " + norm + " ";
        for (String[] a : ALIASES) s = s.replace(" " + a[0] + " ", " " + a[1] + " ");
        return s.trim();
    }

    private static List<String> tokens(String norm) {
        List<String> out = new ArrayList<>();
        // The empty check covers "".split(" "), which yields one empty token.
        for (String t : norm.split(" ")) {
            if (!t.isEmpty() && !NOISE.contains(t)) out.add(t);
        }
        return out;
    }

    /** Best game in {@code candidates} for a pair of names from the feed. */
    static Game find(List<Game> candidates, String a, String b) {
        return new Board(candidates).find(a, b);
    }

    /**
     * A candidate set pre-processed once for repeated lookups. The per-competitor {@link #aliases}
     * work (occurrence counting, alias-set building) is done here and shared across every lookup —
     * only {@link #score} runs per (name pair, game).
     */
    static final class Board {
        private final List<Game> games = new ArrayList<>();
        private final List<List<List<String>>> homeAliases = new ArrayList<>();
        private final List<List<List<String>>> awayAliases = new ArrayList<>();
        private final Map<String, Set<String>> wordsByGame = new HashMap<>();
        private final Set<String> anyWords = new HashSet<>();

        /**
         * Occurrences are counted per competitor over all candidates, including games that are
         * skipped below. A club listed in two candidate fixtures therefore counts 2 and gets no
         * lead-word alias.
         */
        Board(List<Game> candidates) {
            // First-token occurrence counts (for single-unique-token aliases), computed once.
            Map<String, Integer> firstTokenOccurrences = new HashMap<>();
            for (Game g : candidates) {
                for (Competitor c : g.competitors) {
                    List<String> t = tokens(normalise(c.name));
                    if (!t.isEmpty()) firstTokenOccurrences.merge(t.get(0), 1, Integer::sum);
                }
            }
            for (Game g : candidates) {
                // Only two-sided games are indexed. games, homeAliases and awayAliases stay
                // index-aligned; field events go through findField instead.
                if (g.field() || g.competitors.size() != 2) continue;
                boolean cricket = g.league != null && g.league.cricket();
                List<List<String>> home = aliases(g.competitors.get(0), firstTokenOccurrences, cricket);
                List<List<String>> away = aliases(g.competitors.get(1), firstTokenOccurrences, cricket);
                games.add(g);
                homeAliases.add(home);
                awayAliases.add(away);
                // Distinct words of both sides' aliases.
                Set<String> words = new HashSet<>();
                for (List<String> a : home) words.addAll(a);
                for (List<String> a : away) words.addAll(a);
                // Keyed by id, so a repeated id keeps only the last game's words.
                wordsByGame.put(g.id, words);
                for (String w : words) if (!GENERIC.contains(w)) anyWords.add(w);
            }
        }

        Game find(String a, String b) { return find(a, b, null); }

        Game find(String a, String b, java.util.function.Predicate<Game> accept) {
            // aa holds the first name's words and both holds the union. Either side may be found
            // in either name, and a side found in the first name alone gets a bonus.
            Set<String> aa = new HashSet<>(tokens(expand(normalise(a))));
            Set<String> both = new HashSet<>(aa);
            both.addAll(tokens(expand(normalise(b))));
            Game best = null;
            int bestScore = 0;
            for (int i = 0; i < games.size(); i++) {
                if (accept != null && !accept.test(games.get(i))) continue;
                // Both competitors must match.
                int s1 = score(homeAliases.get(i), aa, both);
                // Away is scored only when home matched, because a zero on either side rules the
                // game out.
                if (s1 == 0) continue;
                int s2 = score(awayAliases.get(i), aa, both);
                if (s2 == 0) continue;
                int sum = s1 + s2;
                // Every accepted sum is at least 6 (3 per side), so the first matching game is
                // always taken. Equal sums after that go to beats().
                if (sum > bestScore || (sum == bestScore && best != null && beats(games.get(i), best))) {
                    best = games.get(i);
                    bestScore = sum;
                }
            }
            return best;
        }

        /** Tie-break for identically-scoring fixtures: live beats not live, unfinished beats
         *  finished, then the sooner known start. */
        private static boolean beats(Game challenger, Game current) {
            if (challenger.live() != current.live()) return challenger.live();
            if (challenger.finished() != current.finished()) return !challenger.finished();
            // A start of 0 or less counts as unknown. A known start beats an unknown one, and two
            // unknown starts keep the current game.
            return challenger.start > 0L && (current.start <= 0L || challenger.start < current.start);
        }

        /** True when a word of the name appears among {@code candidate}'s team words. */
        boolean mightName(Game candidate, String name) {
            return mightName(candidate, wordsOf(name));
        }

        /** Normalised, expanded tokens of a name, for {@link #mightName}. */
        List<String> wordsOf(String name) {
            return tokens(expand(normalise(name)));
        }

        boolean mightName(Game candidate, List<String> nameWords) {
            Set<String> words = wordsByGame.get(candidate.id);
            // Null for a game never indexed (a field event or not two competitors). Unlike
            // mightNameAny, generic words count here.
            if (words == null) return false;
            for (String w : nameWords) if (words.contains(w)) return true;
            return false;
        }

        /** Whether the text contains any non-generic team word of any candidate game. */
        boolean mightNameAny(String text) {
            for (String w : tokens(expand(normalise(text)))) if (anyWords.contains(w)) return true;
            return false;
        }
    }

    /**
     * Token lists that can identify a competitor: its name and short name, cricket names without
     * trailing gender/age suffixes, a long unique first word, and an athlete's surname.
     */
    private static List<List<String>> aliases(Competitor c, Map<String, Integer> firstTokenOccurrences,
                                              boolean cricket) {
        List<List<String>> out = new ArrayList<>();
        for (String name : new String[]{ c.name, c.shortName }) {
            if (name != null && !name.isEmpty()) out.add(tokens(expand(normalise(name))));
        }
        if (cricket) {
            // Strip trailing suffix tokens for a second alias list, always leaving at least one
            // token, so "Women" alone never becomes an empty alias.
            for (String name : new String[]{ c.name, c.shortName }) {
                List<String> core = tokens(normalise(name));
                // Stop at one token, so a name made only of a suffix is never stripped to nothing.
                while (core.size() > 1
                        && CRICKET_SUFFIX.contains(core.get(core.size() - 1))) {
                    core = core.subList(0, core.size() - 1);
                }
                // A null or empty name gives no tokens and is skipped. The core is added only when
                // a suffix was removed, so it never duplicates the full-name alias.
                if (!core.isEmpty() && core.size() < tokens(normalise(name)).size()) {
                    out.add(new ArrayList<>(core));
                }
            }
        }

        // Multi-word name: a long, non-generic first word that no other competitor among the
        // candidates starts with also names the club on its own.
        List<String> words = tokens(normalise(c.name));
        if (words.size() >= 2) {
            String lead = words.get(0);
            // Example: "Arsenal Women" gives the alias ["arsenal"] only when no other candidate
            // competitor's name starts with "arsenal".
            if (lead.length() >= 5 && !GENERIC.contains(lead)
                    && firstTokenOccurrences.getOrDefault(lead, 0) == 1) {
                out.add(Collections.singletonList(lead));
            }
        }

        if (c.athlete && words.size() >= 2) {
            // Individual athletes are also known by their surname alone.
            String surname = words.get(words.size() - 1);
            if (surname.length() >= 4) out.add(Collections.singletonList(surname));
        }
        return out;
    }

    /** Best score from any of the competitor's aliases (already including cricket variants). */
    private static int score(List<List<String>> aliases, Set<String> aa, Set<String> both) {
        int best = 0;
        for (List<String> t : aliases) {
            if (t.isEmpty()) continue;
            // A lone generic word such as "city" never identifies a team.
            if (t.size() == 1 && GENERIC.contains(t.get(0))) continue;
            if (!both.containsAll(t)) continue;
            // An alias found entirely in the first name scores higher than one that needs both.
            best = Math.max(best, t.size() * 2 + (aa.containsAll(t) ? 2 : 0) + 1);
        }
        return best;
    }

    /**
     * Matches feed text to a field-event listing: the longest-named field event (at least two
     * words) whose every word appears in the feed title and caption.
     */
    static Game findField(List<Game> games, String feedTitle, String caption) {
        Set<String> words = new HashSet<>(tokens(normalise(feedTitle + " " + caption)));
        Game best = null;
        int bestLen = 0;
        for (Game g : games) {
            if (!g.field()) continue;
            List<String> t = tokens(normalise(g.name));
            if (t.size() < 2 || !words.containsAll(t)) continue;
            // Strictly longer wins, so among equal lengths the earliest listed game is kept.
            if (t.size() > bestLen) {
                bestLen = t.size();
                best = g;
            }
        }
        return best;
    }

}
