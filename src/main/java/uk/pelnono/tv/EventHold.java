package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds back the goals of a live football game that fall after a cut-off,
 * taking them off the score as well as off the list.
 */
final class EventHold {
    private EventHold() {}

    static final long ALL = Long.MAX_VALUE;

    /** Sums the numbers in the minute and returns seconds, or -1 when it has no digits. */
    static long minuteSeconds(String minute) {
        if (minute == null) return -1;
        long total = 0, cur = 0;
        boolean any = false, digits = false;
        // The pass runs one step past the end with a space, so a trailing number is added too.
        for (int i = 0; i <= minute.length(); i++) {
            char c = i < minute.length() ? minute.charAt(i) : ' ';
            if (c >= '0' && c <= '9') { cur = cur * 10 + (c - '0'); digits = true; any = true; }
            else if (digits) { total += cur; cur = 0; digits = false; }
        }
        if (!any) return -1;
        return total * 60;
    }

    static boolean hidden(String minute, long showBelow) {
        long m = minuteSeconds(minute);
        // A goal exactly at the cut-off is shown. A minute with no digits gives -1 and is never
        // held.
        return m >= 0 && m > showBelow;
    }

    /** How far through must be withheld, or {@link #ALL} when nothing is. */
    static long cut(SportsFeed.Game g, long heldSeconds) {
        // Only live football with a clock that counts up is held back. Everything else returns
        // ALL.
        if (g == null || !g.live() || g.clock == null || g.clock.countsDown) return ALL;
        if (g.league == null || !"football".equals(g.league.family)) return ALL;
        // A negative hold becomes 0, which holds every goal after minute 0.
        return Math.max(0, heldSeconds);
    }

    static SportsFeed.Game apply(SportsFeed.Game g, long showBelow) {
        if (g == null || showBelow == ALL) return g;
        List<SportsFeed.Goal> keep = new ArrayList<>();
        Map<String, Integer> held = new HashMap<>();
        for (SportsFeed.Goal x : g.goals) {
            if (hidden(x.minute, showBelow)) {
                // A held goal comes off its team's score; red cards do not count.
                if (!x.redCard) held.merge(x.teamId, 1, Integer::sum);
            } else keep.add(x);
        }
        // When nothing is held, the same object comes back. Otherwise a copy is built, so g itself
        // is never changed.
        if (keep.size() == g.goals.size()) return g;
        SportsFeed.Game c = new SportsFeed.Game();
        c.id = g.id;
        c.eventId = g.eventId;
        c.name = g.name;
        c.state = g.state;
        c.detail = g.detail;
        c.start = g.start;
        c.league = g.league;
        c.summary = g.summary;
        c.clock = g.clock;
        c.events.addAll(g.events);
        c.goals.addAll(keep);
        // Copy each competitor, lowering its score by the goals held back.
        for (SportsFeed.Competitor cp : g.competitors) {
            SportsFeed.Competitor cc = new SportsFeed.Competitor();
            cc.id = cp.id;
            cc.name = cp.name;
            cc.shortName = cp.shortName;
            cc.abbreviation = cp.abbreviation;
            cc.score = cp.score;
            cc.homeAway = cp.homeAway;
            cc.record = cp.record;
            cc.winner = cp.winner;
            cc.athlete = cp.athlete;
            cc.order = cp.order;
            cc.note = cp.note;
            cc.periods.addAll(cp.periods);
            Integer h = held.get(cp.id);
            if (h != null) {
                try {
                    // The score never goes below 0. A score that is not a whole number is left as
                    // it was.
                    cc.score = String.valueOf(Math.max(0,
                            Integer.parseInt(cp.score.trim()) - h));
                } catch (NumberFormatException ignored) { /* leave it */ }
            }
            c.competitors.add(cc);
        }
        return c;
    }

    /**
     * This counts held red cards too, although they are not taken off the score.
     */
    static int heldCount(SportsFeed.Game g, long showBelow) {
        if (g == null || showBelow == ALL) return 0;
        int n = 0;
        for (SportsFeed.Goal x : g.goals) if (hidden(x.minute, showBelow)) n++;
        return n;
    }
}
