/*
 * Keeps a fixed registry of leagues and sport families, and answers text-matching questions about
 * them. Each text test normalises the input through SportsMatcher.normalise, pads it with a space
 * on each side and looks for " word ", so only whole words or phrases match. League keywords are
 * normalised through the cached keyword() helper first, while the comma-separated SPORTS word
 * lists are compared exactly as written. Cricket leagues sit in a separate volatile list that
 * setCricket replaces as a whole, and leagues(...) and bySlug read it alongside the fixed ALL
 * array. The period helpers work out game-clock labels from a league's family.
 */
package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sports registry: families, the key words that name each sport, and the league list.
 *
 * <p>Each entry is {@code {sport, slug, display, family, keywords...}}, where {@code family}
 * groups leagues for {@link #leagues} and {@code keywords} are the words that identify the league
 * for {@link #candidates} and {@link #plausible}. Cricket leagues are not held here; they are
 * supplied at runtime through {@link #setCricket}.
 */
final class SportsLeagues {

    /** One league: feed sport/slug, display name, the family it groups under, and its match keywords. */
    static final class League {
        /**
         * The first segment of path(); together with slug it forms the key that bySlug compares.
         */
        final String sport;
        final String slug;
        final String name;
        final String family;
        /**
         * True only for leagues built through newFieldLeague; it makes hasStats and periodised
         * return false whatever the family.
         */
        final boolean field;
        /**
         * The varargs array is kept as passed; candidates and plausible normalise each entry
         * through keyword() before comparing.
         */
        final String[] keywords;

        League(final String sport, final String slug, final String name, final String family,
                final boolean field, final String... keywords) {
            this.sport = sport;
            this.slug = slug;
            this.name = name;
            this.family = family;
            this.field = field;
            this.keywords = keywords;
        }

        /**
         * For example the Premier League entry gives "soccer/eng.1", and the rugby entries give
         * numeric paths such as "rugby/180659".
         */
        String path() {
            return sport + "/" + slug;
        }

        /** Whether this league belongs to the cricket family. */
        boolean cricket() {
            // Only the literal family "cricket" counts, so a league supplied through setCricket
            // with any other family is neither cricket here nor returned by leagues("cricket").
            return family.equals("cricket");
        }

        /** Whether the league has per-game stats: neither a field sport nor cricket. */
        boolean hasStats() {
            // For example NBA (field false, family basketball) gives true, PGA Tour (field true)
            // gives false, and a runtime cricket league gives false.
            return !field && !cricket();
        }
    }

    /**
     * Builds a head-to-head league; it differs from newFieldLeague only in passing field = false.
     */
    private static League newLeague(final String sport, final String slug, final String name,
            final String family, final String... keywords) {
        return new League(sport, slug, name, family, false, keywords);
    }

    /**
     * Builds a field-event league with field = true, which excludes it from per-game stats and
     * period numbering.
     */
    private static League newFieldLeague(final String sport, final String slug, final String name,
            final String family, final String... keywords) {
        return new League(sport, slug, name, family, true, keywords);
    }

    /** The configured league list. */
    static final League[] ALL = {
        newLeague("soccer", "eng.1", "Premier League", "football", "premier league", "epl"),
        newLeague("soccer", "eng.2", "Championship", "football", "championship"),
        newLeague("soccer", "eng.3", "League One", "football", "league one"),
        newLeague("soccer", "eng.4", "League Two", "football", "league two"),
        newLeague("soccer", "eng.fa", "FA Cup", "football", "fa cup"),
        newLeague("soccer", "eng.league_cup", "EFL Cup", "football", "carabao cup", "efl cup", "league cup"),
        newLeague("soccer", "eng.w.1", "Women's Super League", "football", "women's super league", "wsl"),
        newLeague("soccer", "sco.1", "Scottish Premiership", "football", "scottish premiership", "spfl", "scottish premier"),
        newLeague("soccer", "esp.1", "La Liga", "football", "la liga", "laliga"),
        newLeague("soccer", "ger.1", "Bundesliga", "football", "bundesliga"),
        newLeague("soccer", "ita.1", "Serie A", "football", "serie a"),
        newLeague("soccer", "fra.1", "Ligue 1", "football", "ligue 1"),
        newLeague("soccer", "ned.1", "Eredivisie", "football", "eredivisie"),
        newLeague("soccer", "por.1", "Primeira Liga", "football", "primeira liga", "liga portugal"),
        newLeague("soccer", "usa.1", "MLS", "football", "mls", "major league soccer"),
        newLeague("soccer", "uefa.champions", "Champions League", "football", "champions league"),
        newLeague("soccer", "uefa.europa", "Europa League", "football", "europa league"),
        newLeague("soccer", "uefa.europa.conf", "Conference League", "football", "conference league"),
        newLeague("soccer", "uefa.nations", "Nations League", "football", "nations league"),
        newLeague("soccer", "uefa.euro", "UEFA Euro", "football", "euro", "european championship"),
        newLeague("soccer", "fifa.world", "World Cup", "football", "world cup"),
        newLeague("soccer", "fifa.friendly", "International friendlies", "football", "friendly", "friendlies"),
        newLeague("soccer", "conmebol.libertadores", "Copa Libertadores", "football", "libertadores"),
        newLeague("basketball", "nba", "NBA", "basketball", "nba"),
        newLeague("soccer", "eng.5", "National League", "football", "national league", "vanarama"),
        newLeague("soccer", "sco.2", "Scottish Championship", "football", "scottish championship"),
        newLeague("soccer", "esp.2", "La Liga 2", "football", "la liga 2", "segunda"),
        newLeague("soccer", "ger.2", "2. Bundesliga", "football", "2 bundesliga", "zweite bundesliga"),
        newLeague("soccer", "ita.2", "Serie B", "football", "serie b"),
        newLeague("soccer", "fra.2", "Ligue 2", "football", "ligue 2"),
        newLeague("soccer", "bel.1", "Belgian Pro League", "football", "pro league", "jupiler"),
        newLeague("soccer", "tur.1", "Super Lig", "football", "super lig", "süper lig"),
        newLeague("soccer", "mex.1", "Liga MX", "football", "liga mx"),
        newLeague("soccer", "bra.1", "Brasileirao", "football", "brasileirao", "serie a brazil"),
        newLeague("soccer", "arg.1", "Argentine Primera", "football", "liga profesional", "primera division"),
        newLeague("soccer", "aus.1", "A-League", "football", "a league", "a-league"),
        newLeague("soccer", "usa.nwsl", "NWSL", "football", "nwsl"),
        newLeague("soccer", "uefa.wchampions", "Women's Champions League", "football",
                "women's champions league", "uwcl"),
        newLeague("basketball", "wnba", "WNBA", "basketball", "wnba"),
        newLeague("basketball", "womens-college-basketball", "Women's college basketball", "basketball",
                "ncaa", "women's college basketball", "march madness"),
        newLeague("basketball", "nba-development", "NBA G League", "basketball", "g league", "nba g league"),
        newLeague("basketball", "mens-college-basketball", "College basketball", "basketball",
                "ncaa", "college basketball", "march madness"),
        newLeague("football", "nfl", "NFL", "american football", "nfl"),
        newLeague("football", "college-football", "College football", "american football",
                "ncaa", "college football"),
        newLeague("football", "ufl", "UFL", "american football", "ufl"),
        newLeague("football", "cfl", "CFL", "american football", "cfl", "canadian football"),
        newLeague("baseball", "mlb", "MLB", "baseball", "mlb", "major league baseball"),
        newLeague("hockey", "nhl", "NHL", "hockey", "nhl", "ice hockey"),
        newLeague("hockey", "mens-college-hockey", "College hockey", "hockey",
                "ncaa", "college hockey"),
        newLeague("baseball", "college-baseball", "College baseball", "baseball",
                "ncaa", "college baseball", "college world series"),
        newLeague("lacrosse", "pll", "Premier Lacrosse League", "lacrosse", "pll", "premier lacrosse"),
        newLeague("lacrosse", "nll", "National Lacrosse League", "lacrosse", "nll", "national lacrosse"),
        newLeague("lacrosse", "mens-college-lacrosse", "College lacrosse", "lacrosse",
                "ncaa", "college lacrosse"),
        newLeague("volleyball", "womens-college-volleyball", "Women's college volleyball", "volleyball",
                "ncaa", "college volleyball"),
        newLeague("volleyball", "mens-college-volleyball", "Men's college volleyball", "volleyball",
                "ncaa", "college volleyball"),
        newLeague("rugby", "267979", "Premiership Rugby", "rugby", "premiership rugby", "gallagher premiership"),
        newLeague("rugby", "180659", "Six Nations", "rugby", "six nations"),
        newLeague("rugby", "270557", "United Rugby Championship", "rugby", "urc", "united rugby"),
        newLeague("rugby", "271937", "Champions Cup", "rugby", "champions cup"),
        newLeague("rugby", "164205", "Rugby World Cup", "rugby", "rugby world cup"),
        newLeague("rugby", "244293", "The Rugby Championship", "rugby", "rugby championship"),
        newLeague("rugby-league", "3", "NRL", "rugby league", "nrl"),
        newLeague("australian-football", "afl", "AFL", "aussie rules", "afl"),
        newLeague("tennis", "atp", "ATP Tour", "tennis", "atp", "tennis"),
        newLeague("tennis", "wta", "WTA Tour", "tennis", "wta", "tennis"),
        newLeague("mma", "ufc", "UFC", "mma", "ufc", "mma"),
        // Field sports: entries flagged as field events rather than head-to-head games.
        newFieldLeague("golf", "pga", "PGA Tour", "golf", "pga", "golf",
                "masters", "open championship", "ryder cup"),
        newFieldLeague("golf", "eur", "DP World Tour", "golf",
                "dp world tour", "european tour", "golf"),
        newFieldLeague("golf", "lpga", "LPGA Tour", "golf", "lpga", "golf"),
        newFieldLeague("golf", "liv", "LIV Golf", "golf", "liv golf", "liv"),
        newFieldLeague("racing", "f1", "Formula 1", "racing",
                "formula 1", "formula one", "f1", "grand prix"),
        newFieldLeague("racing", "irl", "IndyCar", "racing", "indycar"),
        newFieldLeague("racing", "nascar-premier", "NASCAR Cup", "racing", "nascar"),
        newFieldLeague("racing", "nascar-secondary", "NASCAR O'Reilly Series", "racing",
                "nascar", "xfinity", "o'reilly"),
    };

    /** Cricket leagues supplied at runtime. */
    private static volatile List<League> cricket = Collections.emptyList();

    static void setCricket(final List<League> leagues) {
        // Copies the argument before wrapping it, so later changes to the caller's list are not
        // seen. The single write to the volatile field means readers get either the whole old list
        // or the whole new one. A null argument makes the ArrayList constructor throw
        // NullPointerException.
        cricket = Collections.unmodifiableList(new ArrayList<>(leagues));
    }

    static List<League> cricket() {
        // Returns the current unmodifiable list; a later setCricket swaps in a new list rather
        // than changing this one.
        return cricket;
    }

    /** Words that identify cricket. */
    private static final String[] CRICKET_WORDS = {"cricket", "t20", "t20i", "odi", "odis",
        "test match", "ipl", "indian premier league", "bbl", "big bash", "psl", "cpl",
        "the hundred", "county championship", "vitality blast", "ashes", "sa20", "ilt20",
        "wpl", "wbbl"};

    /** Whether either string mentions a cricket word. */
    static boolean mentionsCricket(final String sport, final String competition) {
        // The padding lets a word at the very start or end of the text still match the " w "
        // pattern tested below.
        String text = " " + SportsMatcher.normalise(sport + " " + competition) + " ";
        for (String w : CRICKET_WORDS) {
            // Multi-word entries such as "test match" or "big bash" match only as the whole
            // phrase, because their inner space is part of the search string.
            if (text.contains(" " + w + " ")) {
                return true;
            }
        }
        // Reached when no cricket word appears, including when both inputs are empty.
        return false;
    }

    /**
     * The sports the app recognises: a family, what to call it, and the comma-separated words
     * that mean it.
     */
    private static final String[][] SPORTS = {
        {"football", "Football", "football,soccer"},
        {"basketball", "Basketball", "basketball"},
        {"american football", "American football", "nfl,gridiron"},
        {"baseball", "Baseball", "baseball"},
        {"hockey", "Ice hockey", "hockey,ice hockey"},
        {"rugby", "Rugby", "rugby"},
        {"rugby league", "Rugby league", "rugby league,super league"},
        {"aussie rules", "Aussie rules", "afl,aussie rules"},
        {"tennis", "Tennis", "tennis"},
        {"golf", "Golf", "golf"},
        {"racing", "Motor racing", "motor racing,motorsport,formula 1,formula one,nascar,indycar"},
        {"mma", "Mixed martial arts", "mma,ufc"},
        {"cricket", "Cricket", "cricket"},
        {"lacrosse", "Lacrosse", "lacrosse"},
        {"volleyball", "Volleyball", "volleyball"},
        {"darts", "Darts", "darts,pdc"},
        {"snooker", "Snooker", "snooker"},
        {"boxing", "Boxing", "boxing"},
        {"cycling", "Cycling", "cycling,tour de france,giro d italia,vuelta"},
        {"handball", "Handball", "handball"},
        {"esports", "Esports", "esports,league of legends,counter strike,valorant,dota"},
        {"athletics", "Athletics", "athletics,track and field,diamond league"},
        {"badminton", "Badminton", "badminton"},
        {"table tennis", "Table tennis", "table tennis"},
        {"gaelic", "Gaelic games", "gaa,gaelic football,hurling,camogie"},
        {"netball", "Netball", "netball"},
        {"motorbikes", "Motorbike racing", "motogp,superbike,speedway"},
        {"wrestling", "Wrestling", "wwe,wrestling"},
        {"winter", "Winter sports", "skiing,biathlon,ski jumping,bobsleigh,curling"},
        {"horse racing", "Horse racing", "horse racing,racing from"},
        {"sailing", "Sailing and rowing", "sailing,rowing,america s cup"},
    };

    /** Whether a family is a sport this app recognises at all. */
    static boolean knownFamily(final String sport) {
        // An exact, case-sensitive match on the family key in the first column, so the display
        // name "Ice hockey" gives false while "hockey" gives true.
        for (String[] s : SPORTS) {
            if (s[0].equals(sport)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any configured league belongs to the family. */
    private static boolean covered(final String sport) {
        // Scans only ALL, so "cricket" is never covered here, because no ALL entry uses that
        // family.
        for (League league : ALL) {
            if (league.family.equals(sport)) {
                return true;
            }
        }
        return false;
    }

    /** (family, display) pairs for prompts / UI. */
    static List<String[]> sports() {
        // Builds fresh two-element arrays in SPORTS order, so callers cannot alter SPORTS through
        // the result, and the word column is left out.
        List<String[]> out = new ArrayList<>();
        for (String[] s : SPORTS) {
            out.add(new String[] {s[0], s[1]});
        }
        return out;
    }

    /** The leagues in a family; cricket comes from the runtime list. */
    static List<League> leagues(final String family) {
        List<League> out = new ArrayList<>();
        // Cricket reads the runtime list; every other family scans a fixed-size list view of ALL.
        List<League> source = family.equals("cricket") ? cricket : Arrays.asList(ALL);
        for (League l : source) {
            // The family filter also applies to the cricket source, so runtime leagues must carry
            // the family "cricket" to be returned.
            if (l.family.equals(family)) {
                out.add(l);
            }
        }
        // Empty for a family with no leagues, for example "darts", or for an unknown family.
        return out;
    }

    /** Whether text mentions any key word of a family. */
    static boolean mentions(final String family, final String text) {
        // Cricket's many words live in CRICKET_WORDS, while its SPORTS row lists only "cricket",
        // so it is routed to mentionsCricket instead.
        if (family.equals("cricket")) {
            return mentionsCricket(text, "");
        }
        // Strips " boxing day " so that date phrase cannot trigger the boxing family. It also
        // strips the normalised Women's Super League phrase so its "super league" cannot trigger
        // the rugby league row.
        String n = (" " + SportsMatcher.normalise(text) + " ").replace(" boxing day ", " ")
                .replace(" " + keyword("women's super league") + " ", " ");
        for (String[] s : SPORTS) {
            if (s[0].equals(family)) {
                // The words are split on every call and compared as written in SPORTS, without
                // normalising.
                for (String w : s[2].split(",")) {
                    if (n.contains(" " + w + " ")) {
                        return true;
                    }
                }
                // The first row whose key equals the family settles the answer; a family not in
                // SPORTS falls through to the final false.
                return false;
            }
        }
        return false;
    }

    /** The display name of the first sport whose words the text mentions, or null. */
    static String sportName(final String sport, final String home) {
        // Applies the same two strips as mentions, so neither "boxing day" nor a Women's Super
        // League mention names a sport.
        String n = (" " + SportsMatcher.normalise(sport + " " + home) + " ")
                .replace(" boxing day ", " ")
                .replace(" " + keyword("women's super league") + " ", " ");
        // SPORTS order picks the winner. For text normalised to "rugby league nrl", the "rugby"
        // row matches " rugby " first and "Rugby" is returned rather than "Rugby league". Likewise
        // "nfl football" gives "Football".
        for (String[] s : SPORTS) {
            for (String w : s[2].split(",")) {
                if (n.contains(" " + w + " ")) {
                    return s[1];
                }
            }
        }
        return null;
    }

    /**
     * The display name of a mentioned sport that has no configured leagues, or null.
     */
    static String uncoveredSport(final String sport, final String home) {
        // Only "boxing day" is stripped here, unlike sportName, which also removes the Women's
        // Super League phrase.
        String n = (" " + SportsMatcher.normalise(sport + " " + home) + " ")
                .replace(" boxing day ", " ");
        for (String[] s : SPORTS) {
            // Families that have any ALL league are skipped. Since cricket never counts as
            // covered, a cricket mention returns "Cricket" even when runtime cricket leagues are
            // loaded.
            if (covered(s[0])) {
                continue;
            }
            for (String w : s[2].split(",")) {
                if (n.contains(" " + w + " ")) {
                    return s[1];
                }
            }
        }
        return null;
    }

    /** Key word → normalised form, cached. */
    private static final Map<String, String> KEYWORDS = new ConcurrentHashMap<>();

    /**
     * Without a lock, two threads can both miss and normalise the same word; the later put then
     * replaces the earlier one.
     */
    private static String keyword(final String word) {
        String n = KEYWORDS.get(word);
        if (n == null) {
            n = SportsMatcher.normalise(word);
            KEYWORDS.put(word, n);
        }
        return n;
    }

    /**
     * All leagues, ordered: leagues whose key words are mentioned first, then the rest of their
     * families and of any mentioned sport, then every other league.
     */
    static List<League> candidates(final String sport, final String home) {
        // Unlike the sportName family of methods, nothing is stripped here, so "boxing day" still
        // adds the boxing family, though no league has that family.
        String n = " " + SportsMatcher.normalise(sport + " " + home) + " ";
        // Insertion order follows ALL, and the set form keeps each league once.
        LinkedHashSet<League> named = new LinkedHashSet<>();
        LinkedHashSet<League> families = new LinkedHashSet<>();
        for (League l : ALL) {
            for (String w : l.keywords) {
                // Stopping at the first matching keyword adds each league once. For example, text
                // containing "carabao cup" adds EFL Cup on its first keyword.
                if (n.contains(" " + keyword(w) + " ")) {
                    named.add(l);
                    break;
                }
            }
        }
        // Membership is all that matters for this set, so an unordered HashSet is enough; it holds
        // family keys from SPORTS words plus those added below.
        Set<String> fams = new HashSet<>();
        for (String[] s : SPORTS) {
            for (String w : s[2].split(",")) {
                if (n.contains(" " + w + " ")) {
                    fams.add(s[0]);
                }
            }
        }
        // Naming one league pulls in its whole family. For example "epl" selects the Premier
        // League and then makes every football league a second-tier candidate.
        for (League l : named) {
            fams.add(l.family);
        }
        for (League l : ALL) {
            // Leagues already named are left out here so the middle tier holds only their unnamed
            // family mates, in ALL order.
            if (fams.contains(l.family) && !named.contains(l)) {
                families.add(l);
            }
        }
        // The three tiers are named, then family, then everything else; addAll skips leagues
        // already present, so the result holds each ALL league exactly once and no runtime cricket
        // league. For "fa cup", the FA Cup comes first, then the other football leagues, then NBA
        // and the rest.
        LinkedHashSet<League> out = new LinkedHashSet<>(named);
        out.addAll(families);
        out.addAll(Arrays.asList(ALL));
        return new ArrayList<>(out);
    }

    /** Whether the text, or failing that the channel name, is plausibly about sport — cheap pre-gate. */
    static boolean plausible(final String utterance, final String alias, final String home) {
        // The utterance and alias are tried first, with the strongest tests; the channel name gets
        // a looser test set only if these all fail.
        String n = " " + SportsMatcher.normalise(utterance + " " + alias) + " ";
        // A fixture form such as "arsenal v chelsea" passes without any league or sport word.
        if (n.contains(" v ") || n.contains(" vs ") || n.contains(" versus ")) {
            return true;
        }
        for (League l : ALL) {
            for (String w : l.keywords) {
                if (n.contains(" " + keyword(w) + " ")) {
                    return true;
                }
            }
        }
        for (String[] s : SPORTS) {
            for (String w : s[2].split(",")) {
                if (n.contains(" " + w + " ")) {
                    return true;
                }
            }
        }
        // Checked after SPORTS because that table's cricket row holds only "cricket", while format
        // words such as "t20" or "ipl" are in CRICKET_WORDS.
        if (mentionsCricket(utterance + " " + alias, "")) {
            return true;
        }
        // The channel name is checked for fixture markers, channel words, cricket words and league
        // keywords, but not against the SPORTS family words.
        String h = " " + SportsMatcher.normalise(home) + " ";
        if (h.contains(" v ") || h.contains(" vs ") || h.contains(" versus ")) {
            return true;
        }
        // SPORT_CHANNELS is declared below this method, but as a static final field it is set
        // during class initialisation, before any call runs.
        for (String c : SPORT_CHANNELS) {
            if (h.contains(" " + c + " ")) {
                return true;
            }
        }
        if (mentionsCricket("", home)) {
            return true;
        }
        // For example, a channel name containing "nba" or "premier league" passes here even if it
        // holds no channel word.
        for (League l : ALL) {
            for (String w : l.keywords) {
                if (h.contains(" " + keyword(w) + " ")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Words in a channel name that suggest a sports channel. */
    private static final String[] SPORT_CHANNELS = {"sport", "sports", "espn", "dazn", "tnt",
        "eurosport", "supersport", "premier", "arena", "ppv", "event", "fight", "match", "live"};

    /** The configured or cricket league with this sport/slug path, or null. */
    static League bySlug(final String slug) {
        // ALL is searched first, so a runtime cricket league whose path equals a configured one is
        // never returned.
        for (League l : ALL) {
            if (l.path().equals(slug)) {
                return l;
            }
        }
        // The for-each reads the volatile list once, so a setCricket during the loop does not
        // change what this loop iterates.
        for (League l : cricket) {
            if (l.path().equals(slug)) {
                return l;
            }
        }
        return null;
    }

    /** Whether the league's games are played in numbered periods (innings, quarters, halves). */
    static boolean periodised(final League league) {
        // Null and field leagues are excluded first; then only the four families that regulation
        // gives a non-zero count count as periodised.
        if (league == null || league.field) {
            return false;
        }
        String f = league.family;
        return f.equals("baseball") || f.equals("hockey")
                || f.equals("basketball") || f.equals("american football");
    }

    /** Regulation periods per game for the periodised families, 0 otherwise. */
    static int regulation(final League league) {
        if (league == null) {
            return 0;
        }
        // The cases mirror the families accepted by periodised; every other family, including
        // cricket, gives 0.
        switch (league.family) {
            case "baseball":
                return 9;
            case "hockey":
                return 3;
            case "basketball":
                // Men's college basketball plays halves; the rest play quarters.
                return league.slug.equals("mens-college-basketball") ? 2 : 4;
            case "american football":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * The label for a zero-based period: the inning number for baseball, "P", "H" or "Q" plus
     * the number within regulation, then "OT", "2OT" and so on.
     */
    static String periodLabel(final League league, final int current) {
        // Regulation is taken before the null check, and regulation(null) returns 0.
        int regulation = regulation(league);
        // Innings are numbered straight on with no overtime form, so current 9 gives "10" for
        // extra innings.
        if (league != null && league.family.equals("baseball")) {
            return String.valueOf(current + 1);
        }
        if (current < regulation) {
            // Hockey uses "P", a two-period regulation (men's college basketball) uses "H", and
            // the other families use "Q". For example NBA current 3 gives "Q4", and college
            // basketball current 1 gives "H2".
            String abbr = league.family.equals("hockey") ? "P" : regulation == 2 ? "H" : "Q";
            return abbr + (current + 1);
        }
        // Counts periods past regulation from 1. For NBA (regulation 4), current 4 gives "OT" and
        // current 5 gives "2OT"; for hockey (3), current 3 gives "OT".
        int ot = current - regulation + 1;
        return ot == 1 ? "OT" : ot + "OT";
    }

}
