/*
 * Checks how GameChannels finds sports on channels: games() maps each game id to the airings found
 * for it, and sport() lists channels and programmes for one sport. Each test builds channels and a
 * guide around a fixed NOW, with guide times in seconds, and passes the guide as guide::get, so a
 * channel without a schedule looks up null. describe() flattens airings into "channel|title|start"
 * strings, so one assertEquals checks both which airings were picked and their order.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class GameChannelsTest {
    /**
     * A fixed clock in epoch seconds, so the results never depend on when the tests run.
     */
    private static final long NOW = 1_700_000_000L;
    private static final long HOUR = 3600;

    private final List<JSONObject> channels = new java.util.ArrayList<>();
    private final Map<String, JSONArray> guide = new HashMap<>();

    /**
     * Programmes come as triples of title, start and stop in seconds; a channel given none gets no
     * guide entry at all.
     */
    private void channel(String id, String name, Object... programmes) throws JSONException {
        channels.add(new JSONObject().put("id", id).put("name", name));
        if (programmes.length == 0) return;
        JSONArray schedule = new JSONArray();
        for (int i = 0; i < programmes.length; i += 3) {
            schedule.put(new JSONObject().put("title", programmes[i])
                    .put("start_timestamp", programmes[i + 1]).put("stop_timestamp", programmes[i + 2]));
        }
        guide.put(id, schedule);
    }

    /**
     * The game's start is kept in milliseconds (seconds times 1000) while guide times stay in
     * seconds; its name joins the sides with " v ".
     */
    private static SportsFeed.Game game(String id, long startSeconds, String state, String... names) {
        SportsFeed.Game game = new SportsFeed.Game();
        game.id = id;
        game.start = startSeconds * 1000;
        game.state = state;
        game.name = String.join(" v ", names);
        for (String name : names) {
            SportsFeed.Competitor competitor = new SportsFeed.Competitor();
            competitor.name = name;
            game.competitors.add(competitor);
        }
        return game;
    }

    /**
     * An airing found through the channel name alone has no programme, so it shows an empty title
     * and start 0, as in "c3||0".
     */
    private static String describe(List<GameChannels.Airing> airings) {
        StringBuilder out = new StringBuilder();
        for (GameChannels.Airing a : airings) {
            out.append(a.channelId).append('|').append(a.title).append('|').append(a.start).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void gamesGoToTheChannelsWhoseProgrammesNameThemWhileOn() throws JSONException {
        long kickoff = NOW + 2 * HOUR;
        SportsFeed.Game derby = game("g1", kickoff, "pre", "Arsenal", "Chelsea");
        // With three competitors and its name replaced by the tournament's, this game can only be
        // found through that name; c2's golf programme is the one picked.
        SportsFeed.Game golf = game("g2", kickoff, "pre", "A", "B", "C");
        golf.name = "Masters Tournament";
        // The build-up gives way to the programme on at kick-off.
        channel("c1", "Sports 1", "Live Premier League: Arsenal v Chelsea", kickoff - HOUR, kickoff,
                "Arsenal v Chelsea", kickoff, kickoff + 2 * HOUR);
        // Only one side named, and the highlights the day after, carry nothing.
        channel("c2", "Sports 2", "Arsenal v Liverpool", kickoff, kickoff + 2 * HOUR,
                "Arsenal v Chelsea Highlights", kickoff + 24 * HOUR, kickoff + 25 * HOUR,
                "Live Masters Tournament Golf", kickoff, kickoff + 4 * HOUR);
        // An event channel names the game itself.
        channel("c3", "PPV 1: Arsenal vs Chelsea");
        // "Chelsea" alone names one side, so Movies carries nothing.
        channel("c4", "Movies", "Chelsea", kickoff, kickoff + HOUR);

        Map<String, List<GameChannels.Airing>> airings = GameChannels.games(
                Arrays.asList(derby, golf), channels, guide::get, NOW);

        // For g1, c1's programme from kick-off wins over the build-up ending at kick-off, and c3
        // follows with no programme; c2 and c4 add nothing.
        assertEquals("c1|Arsenal v Chelsea|" + kickoff + " c3||0", describe(airings.get("g1")));
        assertEquals("c2|Live Masters Tournament Golf|" + kickoff, describe(airings.get("g2")));
        // Only the two games appear as keys.
        assertEquals(2, airings.size());
    }

    @Test
    public void aLiveGameRunsOnPastItsStartAndPrefersWhatIsOnNow() throws JSONException {
        // The game began 50 hours ago and its state is "in", so programmes long after its start
        // still count.
        SportsFeed.Game test = game("t", NOW - 50 * HOUR, "in", "England", "India");
        channel("c1", "Cricket", "Test Cricket: England v India", NOW - 50 * HOUR, NOW - 42 * HOUR,
                "Test Cricket: England v India day 3", NOW - 2 * HOUR, NOW + 6 * HOUR);

        List<GameChannels.Airing> airings = GameChannels.games(
                Arrays.asList(test), channels, guide::get, NOW).get("t");

        // The day-3 programme, on from NOW minus 2 hours to NOW plus 6, is picked over day one,
        // which ended 42 hours ago.
        assertEquals("c1|Test Cricket: England v India day 3|" + (NOW - 2 * HOUR), describe(airings));
    }

    @Test
    public void sportListsWhatIsOnAndToComeWithUnscheduledChannelsFirst() throws JSONException {
        // c1 has one tennis programme that ended a second before NOW, one on now and later news;
        // c2 has two future tennis programmes listed out of order.
        channel("c1", "Sports 1", "Tennis: the final", NOW - HOUR, NOW - 1,
                "Live Tennis", NOW - HOUR, NOW + HOUR,
                "News", NOW + HOUR, NOW + 2 * HOUR);
        channel("c2", "Sports 2", "ATP Tennis", NOW + 3 * HOUR, NOW + 4 * HOUR,
                "More tennis", NOW + 2 * HOUR, NOW + 3 * HOUR);
        channel("c3", "Tennis Channel");
        channel("c4", "Movies");

        List<GameChannels.Airing> airings = GameChannels.sport("tennis", channels, guide::get, NOW);

        // Expected order: c3, found only by its name, then the programme on now, then the rest by
        // start, NOW+2h before NOW+3h; the finished final, News and Movies are left out.
        assertEquals("c3||0 c1|Live Tennis|" + (NOW - HOUR) + " c2|More tennis|" + (NOW + 2 * HOUR)
                + " c2|ATP Tennis|" + (NOW + 3 * HOUR), describe(airings));
        // The unscheduled channel counts as on now, as does Live Tennis; More tennis starts two
        // hours later.
        assertTrue(airings.get(0).onNow(NOW));
        assertTrue(airings.get(1).onNow(NOW));
        assertTrue(!airings.get(2).onNow(NOW));
    }
}
