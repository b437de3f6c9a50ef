/*
 * Plain JUnit checks of four rules. SportsDelay releases timestamped readings by age. ClockSync
 * lines a match clock up with the picture and parses typed clock times. EventHold drops goals that
 * lie past the picture's clock. SportsLeagues names a sport from a title. The football helper
 * builds the fixed game that the goal test works on.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the live scores rest on: the score delay, the match clock, the goal hold and the sport named. */
public class SportsRulesTest {

    @Test
    public void readingsAreReleasedOnceOldEnoughAndNeverGoBack() {
        SportsDelay<String> held = new SportsDelay<>(3);
        held.add("a", 1000);
        held.add("b", 2000);
        held.add("c", 3000);
        // Times are in ms: at 1500 with a 1000 ms delay only readings from 500 or earlier qualify,
        // so none does; the oldest, a, is returned withheld, and the next is due in 1000 + 1000 −
        // 1500 = 500 ms.
        SportsDelay.Pick<String> pick = held.pick(1500, 1000);
        assertTrue(pick.withheld);
        assertEquals("a", pick.value);
        assertEquals(500, pick.nextInMs);
        // The cutoff is 3100 − 1000 = 2100, so b at 2000 is released and c at 3000 is due in 3000
        // + 1000 − 3100 = 900 ms.
        pick = held.pick(3100, 1000);
        assertEquals("b", pick.value);
        assertFalse(pick.withheld);
        assertEquals(900, pick.nextInMs);
        // With no delay the newest reading, c, is released at once.
        assertEquals("c", held.pick(3100, 0).value);
        // A longer delay holds the newest shown rather than going back to an older reading.
        pick = held.pick(3100, 60_000);
        assertTrue(pick.withheld);
        assertEquals("c", pick.value);
        held.add("d", 4000);
        held.add("e", 5000);
        held.add("f", 6000);
        // At 6000 no reading is 60 s old, yet after three newer readings the pick moves on to d,
        // the oldest of them, rather than staying at c.
        assertEquals("d", held.pick(6000, 60_000).value);

        // A current value of −1 starts from the default, so one step of −5 gives 55.
        assertEquals(55, SportsDelay.nudged(-1, SportsDelay.DEFAULT_SECONDS, -5));
        // 298 + 5 would pass MAX_SECONDS, so the result is clamped to it.
        assertEquals(SportsDelay.MAX_SECONDS, SportsDelay.nudged(298, 60, 5));
        // 3 − 5 would go below zero, so the result is clamped to 0.
        assertEquals(0, SportsDelay.nudged(3, 60, -5));
    }

    @Test
    public void aSyncedClockFollowsThePictureAndItsNudges() {
        MatchClock clock = new MatchClock(600, false, true, 0);
        ClockSync sync = new ClockSync();
        // Before any sync the third argument counts: 600 plus 5000 ms gives 605.
        assertEquals(605, sync.seconds(clock, 10_000, 5000));
        // The picture shows 10:00 while the feed's clock reads 10:10: ten seconds behind.
        sync.sync(clock, 10_000, 600);
        assertTrue(sync.synced());
        // The feed's clock reads 610 at time 10 000 while the picture shows 600, so the delay is
        // 10 000 ms.
        assertEquals(10_000, sync.delayMs());
        // Once synced, the second argument minus the delay counts: 12 000 − 10 000 = 2000 ms on
        // from 600 gives 602, and 99 000 is ignored.
        assertEquals(602, sync.seconds(clock, 12_000, 99_000));
        sync.nudge(1, 0);
        // This nudge takes 1000 ms off the delay.
        assertEquals(9000, sync.delayMs());
        // 12 000 − 9000 = 3000 ms on from 600 gives 603.
        assertEquals(603, sync.seconds(clock, 12_000, 0));
        sync.clear();
        assertFalse(sync.synced());
        // After clear, this clock gives −1, while lastSeconds still returns 603, the last value
        // worked out.
        assertEquals(-1, sync.seconds(new MatchClock(600, false, false, 0), 12_000, 0));
        assertEquals(603, sync.lastSeconds());

        // A bare number is minutes: 45 × 60 = 2700; both ':' and '.' separate minutes from
        // seconds, so 12 × 60 + 30 = 750.
        assertEquals(2700, ClockSync.parse("45"));
        assertEquals(750, ClockSync.parse("12:30"));
        assertEquals(750, ClockSync.parse("12.30"));
        // Digits without a separator end in two-digit seconds: 4530 gives 45 × 60 + 30 = 2730, and
        // 401 gives 4 × 60 + 1 = 241.
        assertEquals(2730, ClockSync.parse("4530"));
        // One-digit seconds, a 401-minute reading with a separator and words are all rejected with
        // −1.
        assertEquals(-1, ClockSync.parse("5:7"));
        assertEquals(241, ClockSync.parse("401"));
        assertEquals(-1, ClockSync.parse("401:00"));
        assertEquals(-1, ClockSync.parse("half"));
        assertEquals("10:05", ClockSync.format(605));
    }

    /**
     * Builds an in-play Premier League game with the given clock seconds. Home h leads 3–1 over
     * away a, and the goals run 10', 45'+2, 50', 51' and 52'; the last is from a and has its flag
     * set.
     */
    static SportsFeed.Game football(long clockSeconds) {
        SportsFeed.Game game = new SportsFeed.Game();
        game.id = "g";
        game.state = "in";
        game.league = SportsLeagues.bySlug("soccer/eng.1");
        game.clock = new MatchClock(clockSeconds, false, true, 0);
        for (String side : new String[] {"h", "a"}) {
            SportsFeed.Competitor team = new SportsFeed.Competitor();
            team.id = side;
            team.score = side.equals("h") ? "3" : "1";
            game.competitors.add(team);
        }
        game.goals.add(new SportsFeed.Goal("10'", "One", "h", false));
        game.goals.add(new SportsFeed.Goal("45'+2", "Two", "a", false));
        game.goals.add(new SportsFeed.Goal("50'", "Three", "h", false));
        game.goals.add(new SportsFeed.Goal("51'", "Four", "h", false));
        game.goals.add(new SportsFeed.Goal("52'", "Five", "a", true));
        return game;
    }

    @Test
    public void goalsPastThePicturesClockComeOffTheListAndTheScore() {
        SportsFeed.Game game = football(3100);
        // With the picture at 50 × 60 = 3000 s, the goals at 10', 45'+2 and 50' stay, and 51' and
        // 52' are held. The home score drops from 3 to 2 and away stays at 1.
        long cut = EventHold.cut(game, 50 * 60);
        SportsFeed.Game shown = EventHold.apply(game, cut);
        assertEquals(3, shown.goals.size());
        assertEquals("50' Three", shown.goals.get(2).text());
        assertEquals("2", shown.home().score);
        assertEquals("1", shown.away().score);
        assertEquals(2, EventHold.heldCount(game, cut));
        // apply returns a changed copy, so the original game keeps its full score.
        assertEquals("3", game.home().score);

        // A picture time of −1 gives a cut of 0.
        assertEquals(0, EventHold.cut(game, -1));
        game.league = SportsLeagues.bySlug("basketball/nba");
        // A basketball league gets ALL for the same picture time, and so does a football clock
        // built with its second flag set.
        assertEquals(EventHold.ALL, EventHold.cut(game, 50 * 60));
        game = football(3100);
        game.clock = new MatchClock(600, true, true, 0);
        assertEquals(EventHold.ALL, EventHold.cut(game, 50 * 60));
        game.state = "post";
        // For a finished game, apply hands back the very same object.
        assertSame(game, EventHold.apply(game, EventHold.cut(game, 0)));
    }

    @Test
    public void horseRacingIsNotTakenForMotorRacing() {
        assertEquals("Horse racing", SportsLeagues.sportName("Horse racing from Ascot", ""));
        assertEquals("Motor racing", SportsLeagues.sportName("Formula 1: the Monaco Grand Prix", ""));
        // A horse-racing title gives the same first candidate as an empty title, so no racing
        // league is guessed from it.
        assertEquals(SportsLeagues.candidates("", "").get(0),
                SportsLeagues.candidates("Horse racing from Ascot", "").get(0));
        // The word racing is not taken as mentioned when it forms part of horse racing.
        assertFalse(SportsLeagues.mentions("racing", "Horse racing from Ascot"));
    }
}
