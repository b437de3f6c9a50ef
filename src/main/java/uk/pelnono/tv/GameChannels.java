package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which channels carry a game or a sport, read from the loaded guide: a programme carries a game
 * when its title names the game (SportsMatcher) while the game is on, an event channel when its
 * own name does, and a sport's programmes are those that mention its words (SportsLeagues).
 *
 * Channels are the playlist's JSON objects ("id", "name"). A channel's schedule is its array of
 * programmes ("title", "description", "start_timestamp", "stop_timestamp" in epoch seconds), or
 * null when the guide has none for it.
 */
final class GameChannels {

    private GameChannels() {}

    /** One channel showing a game or a sport programme. Times are epoch seconds. */
    static final class Airing {
        final String channelId;
        final String channelName;
        /** Empty for a channel without a schedule; the channel name is shown instead. */
        final String title;
        final long start;
        final long stop;

        Airing(String channelId, String channelName, String title, long start, long stop) {
            this.channelId = channelId;
            this.channelName = channelName;
            this.title = title;
            this.start = start;
            this.stop = stop;
        }

        /** Start and stop both zero means no schedule, which counts as on now. */
        boolean onNow(long now) {
            return start == 0 && stop == 0 || start <= now && now < stop;
        }
    }

    /**
     * The airings of each game, keyed by game id: channels in list order, one airing per channel
     * and game. Games without an airing have no key.
     *
     * @param now epoch seconds; a live game counts as on until GAME_SECONDS past it
     */
    static Map<String, List<Airing>> games(List<SportsFeed.Game> games, List<JSONObject> channels,
                                           Function<String, JSONArray> schedule, long now) {
        SportsMatcher.Board board = new SportsMatcher.Board(games);
        List<SportsFeed.Game> field = new ArrayList<>();
        for (SportsFeed.Game game : games) if (game.field()) field.add(game);
        Map<String, List<Airing>> out = new HashMap<>();
        for (JSONObject channel : channels) {
            String id = channel.optString("id");
            String name = channel.optString("name");
            Map<String, Airing> found = new LinkedHashMap<>();
            JSONArray programmes = schedule.apply(id);
            for (int i = 0; programmes != null && i < programmes.length(); i++) {
                JSONObject programme = programmes.optJSONObject(i);
                if (programme == null) continue;
                long start = programme.optLong("start_timestamp");
                long stop = programme.optLong("stop_timestamp");
                String title = programme.optString("title");
                SportsFeed.Game game = match(board, field, title, programme.optString("description"),
                        candidate -> start < end(candidate, now) && stop > candidate.start / 1000);
                if (game == null) continue;
                Airing airing = new Airing(id, name, title, start, stop);
                // A build-up or a replay on the same channel gives way to the programme on at
                // kick-off, or at now while the game is live.
                long at = game.live() ? now : game.start / 1000;
                Airing seen = found.get(game.id);
                if (seen == null || !covers(seen, at) && covers(airing, at)) found.put(game.id, airing);
            }
            // An event channel names its game in its own name and has no schedule for it.
            SportsFeed.Game named = match(board, field, name, "", candidate -> true);
            if (named != null && !found.containsKey(named.id)) {
                found.put(named.id, new Airing(id, name, "", 0, 0));
            }
            for (Map.Entry<String, Airing> entry : found.entrySet()) {
                out.computeIfAbsent(entry.getKey(), key -> new ArrayList<>()).add(entry.getValue());
            }
        }
        return out;
    }

    /**
     * The guide's programmes of a sport family that haven't ended, on now first then by start,
     * together with the channels without a schedule whose name mentions the sport.
     *
     * @param now epoch seconds
     */
    static List<Airing> sport(String family, List<JSONObject> channels,
                              Function<String, JSONArray> schedule, long now) {
        List<Airing> out = new ArrayList<>();
        for (JSONObject channel : channels) {
            String id = channel.optString("id");
            String name = channel.optString("name");
            JSONArray programmes = schedule.apply(id);
            if (programmes == null || programmes.length() == 0) {
                if (SportsLeagues.mentions(family, name)) out.add(new Airing(id, name, "", 0, 0));
                continue;
            }
            for (int i = 0; i < programmes.length(); i++) {
                JSONObject programme = programmes.optJSONObject(i);
                if (programme == null || programme.optLong("stop_timestamp") <= now) continue;
                String title = programme.optString("title");
                if (SportsLeagues.mentions(family, title + " " + programme.optString("description"))) {
                    out.add(new Airing(id, name, title, programme.optLong("start_timestamp"),
                            programme.optLong("stop_timestamp")));
                }
            }
        }
        // Whatever is on now started before everything still to come, so sorting by start puts it
        // first; unscheduled channels (start 0) lead.
        out.sort(Comparator.comparingLong(airing -> airing.start));
        return out;
    }

    /** The game a text names, two-sided games first, then field events; null when none. */
    private static SportsFeed.Game match(SportsMatcher.Board board, List<SportsFeed.Game> field,
                                         String text, String detail, Predicate<SportsFeed.Game> accept) {
        SportsFeed.Game game = board.mightNameAny(text + " " + detail)
                ? board.find(text, detail, accept) : null;
        if (game == null && !field.isEmpty()) {
            game = SportsMatcher.findField(field, text, detail);
            if (game != null && !accept.test(game)) game = null;
        }
        return game;
    }

    /**
     * A game is taken to run GAME_SECONDS from its start; a live one, such as a Test match in its
     * third day, until GAME_SECONDS past now.
     */
    private static long end(SportsFeed.Game game, long now) {
        long start = game.start / 1000;
        return (game.live() ? Math.max(start, now) : start) + SportsGuide.GAME_SECONDS;
    }

    private static boolean covers(Airing airing, long at) {
        return airing.start <= at && at < airing.stop;
    }
}
