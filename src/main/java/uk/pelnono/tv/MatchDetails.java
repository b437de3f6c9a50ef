package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Match-day details parsed from a summary feed: a timeline of match events and the per-team
 * rosters with the formation played. A feed that fails to parse leaves whatever was read before
 * the failure.
 */
final class MatchDetails {
  /**
   * Bucket ids stored in Event.kind; kind() returns one of these, and parse() drops OTHER before
   * it reaches the timeline.
   */
  static final int GOAL = 0;
  static final int YELLOW = 1;
  static final int RED = 2;
  static final int SUBSTITUTION = 3;
  static final int OTHER = 4;

  final List<Event> events = new ArrayList<>();
  final List<Lineup> lineups = new ArrayList<>();
  final List<String[]> stats = new ArrayList<>();
  Table table = new Table();

  private MatchDetails() {}

  /**
   * Only lineups with at least one player count, so a team listed with an empty roster does not
   * make this true.
   */
  boolean hasLineups() {
    for (Lineup lineup : lineups) {
      if (!lineup.empty()) return true;
    }
    return false;
  }

  /** The lineup for a team by id, if the feed carried one. */
  Lineup lineupOf(String teamId) {
    for (Lineup lineup : lineups) {
      if (lineup.teamId.equals(teamId)) return lineup;
    }
    return null;
  }

  /**
   * A null or empty feed reads as an empty object and yields empty lists. Parsing stops at the
   * first exception, keeping events and lineups already added.
   */
  static MatchDetails parse(String json, SportsFeed.Game game) {
    MatchDetails details = new MatchDetails();
    try {
      JSONObject root = new JSONObject(json == null || json.isEmpty() ? "{}" : json);

      JSONArray keyEvents = root.optJSONArray("keyEvents");
      if (keyEvents != null) {
        for (int i = 0; i < keyEvents.length(); i++) {
          JSONObject item = keyEvents.optJSONObject(i);
          if (item == null) continue;
          JSONObject type = item.optJSONObject("type");
          // A missing type reads as empty text, which kind() maps to OTHER, so the incident is
          // skipped.
          int kind = kind(type == null ? "" : type.optString("text"));
          // Incidents outside the known kinds are left out of the timeline.
          if (kind == OTHER) continue;
          JSONObject clock = item.optJSONObject("clock");
          String minute = clock == null ? "" : clock.optString("displayValue");
          JSONObject team = item.optJSONObject("team");
          String teamId = team == null ? "" : team.optString("id");
          List<String> names = names(item);
          // The first named participant is the player. With no names, a substitution keeps an
          // empty player while other kinds fall back to shortText, then text.
          String player =
              names.isEmpty()
                  ? (kind == SUBSTITUTION ? "" : item.optString("shortText", item.optString("text")))
                  : names.get(0);
          // Only substitutions use a second name, e.g. names ["A", "B"] give player "A" and detail
          // "B"; extra names are ignored.
          String detail = kind == SUBSTITUTION && names.size() > 1 ? names.get(1) : "";
          details.events.add(new Event(kind, minute, player, detail, teamId));
        }
      }

      JSONArray rosters = root.optJSONArray("rosters");
      if (rosters != null) {
        for (int i = 0; i < rosters.length(); i++) {
          JSONObject entry = rosters.optJSONObject(i);
          if (entry == null) continue;
          JSONObject team = entry.optJSONObject("team");
          String teamId = team == null ? "" : team.optString("id");
          // The formation is either an object with "name" (preferred) or "summary", or a plain value.
          Object formation = entry.opt("formation");
          // A plain number such as 442 becomes "442"; a missing or JSON-null formation becomes "".
          String formationText =
              formation instanceof JSONObject
                  ? ((JSONObject) formation).optString("name", ((JSONObject) formation).optString("summary"))
                  : formation == null || formation == JSONObject.NULL ? "" : String.valueOf(formation);
          Lineup lineup = new Lineup(teamId, formationText);
          JSONArray roster = entry.optJSONArray("roster");
          if (roster != null) {
            for (int r = 0; r < roster.length(); r++) {
              JSONObject person = roster.optJSONObject(r);
              if (person == null) continue;
              JSONObject athlete = person.optJSONObject("athlete");
              String name = athlete == null ? "" : athlete.optString("displayName", athlete.optString("shortName"));
              // Roster rows without a displayName or shortName are dropped, so every stored Player
              // has a name.
              if (name.isEmpty()) continue;
              JSONObject position = person.optJSONObject("position");
              Player player =
                  new Player(
                      person.optString("jersey"),
                      name,
                      position == null ? "" : position.optString("abbreviation"),
                      person.optBoolean("starter"));
              (player.starter ? lineup.starters : lineup.substitutes).add(player);
            }
          }
          // Teams whose roster yielded no players are not stored, so lineupOf() returns null for
          // them.
          if (!lineup.empty()) details.lineups.add(lineup);
        }
      }
    } catch (JSONException | RuntimeException ignored) {
      // Return whatever parsed before the feed went bad.
    }
    return details;
  }

  /** Maps the feed's free-text incident type onto our buckets. */
  static int kind(String text) {
    // The first match wins, so text holding both "yellow" and "red card" counts as YELLOW. A bare
    // "penalty" is a goal only on an exact match.
    String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
    if (lower.contains("yellow")) return YELLOW;
    if (lower.contains("red card")) return RED;
    if (lower.contains("substitution")) return SUBSTITUTION;
    if (lower.contains("goal")
        || lower.contains("penalty - scored")
        || lower.equals("penalty")
        || lower.contains("own goal")) {
      return GOAL;
    }
    return OTHER;
  }

  /** The names involved in an incident, in feed order. */
  private static List<String> names(JSONObject event) {
    List<String> names = new ArrayList<>();
    // Names come from "participants" (nested under "athlete"); "athletesInvolved" (flat) is read
    // only when participants gave none, so the two are never merged.
    JSONArray participants = event.optJSONArray("participants");
    if (participants != null) {
      for (int p = 0; p < participants.length(); p++) {
        JSONObject person = participants.optJSONObject(p) == null ? null : participants.optJSONObject(p).optJSONObject("athlete");
        if (person != null && !person.optString("displayName").isEmpty()) names.add(person.optString("displayName"));
      }
    }
    if (names.isEmpty()) {
      JSONArray athletes = event.optJSONArray("athletesInvolved");
      if (athletes != null) {
        for (int a = 0; a < athletes.length(); a++) {
          JSONObject person = athletes.optJSONObject(a);
          if (person != null && !person.optString("displayName").isEmpty()) {
            names.add(person.optString("displayName"));
          }
        }
      }
    }
    return names;
  }

  /** One match-timeline incident. */
  static final class Event {
    final int kind;
    final String minute;
    final String player;
    final String detail;
    final String teamId;

    Event(int kind, String minute, String player, String detail, String teamId) {
      this.kind = kind;
      this.minute = minute;
      this.player = player;
      this.detail = detail;
      this.teamId = teamId;
    }
  }

  /** One team's match-day squad and play shape. */
  static final class Lineup {
    final String teamId;
    final String formation;
    final List<Player> starters = new ArrayList<>();
    final List<Player> substitutes = new ArrayList<>();

    Lineup(String teamId, String formation) {
      this.teamId = teamId;
      this.formation = formation;
    }

    boolean empty() {
      return starters.isEmpty() && substitutes.isEmpty();
    }
  }

  /** One listed player. */
  static final class Player {
    final String number;
    final String name;
    final String position;
    final boolean starter;

    Player(String number, String name, String position, boolean starter) {
      this.number = number;
      this.name = name;
      this.position = position;
      this.starter = starter;
    }
  }

  // ---- Standings ----
  // Parsed the same shape-tolerant way: a missing stat becomes a dash, a missing group an empty table.

  /**
   * One group's table, laid out for rendering. Prefers the group holding the home or away team,
   * else the first group with entries, else the standings at the root.
   */
  static Table parseStandings(String json, String homeId, String awayId) {
    Table table = new Table();
    try {
      JSONObject root = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
      String groupName = "";
      JSONObject group = null;

      // Groups under `children` each carry their own standings and name; the first group either
      // team appears in wins, otherwise the first group with entries.
      JSONArray children = root.optJSONArray("children");
      if (children != null) {
        for (int i = 0; i < children.length(); i++) {
          JSONObject child = children.optJSONObject(i);
          // Groups without a standings entries array are skipped even if they would hold either
          // team.
          if (child == null || entries(child) == null) continue;
          // Remember the first usable group as the fallback in case neither team is found.
          if (group == null) {
            group = child;
            groupName = child.optString("name");
          }
          if (holds(entries(child), homeId) || holds(entries(child), awayId)) {
            group = child;
            groupName = child.optString("name");
            break;
          }
        }
      }
      // Only fall back to the root's own standings when no group was found.
      if (group == null && entries(root) != null) {
        group = root;
        groupName = root.optString("name");
      }
      // No usable group leaves the table with empty title, headers and rows.
      if (group == null) return table;

      JSONArray entries = entries(group);
      // Without a points stat the table is a win-loss one.
      boolean hasPoints = false;
      // One row with a points stat switches the whole table to the points layout.
      for (int i = 0; i < entries.length(); i++) {
        if (stat(entries.optJSONObject(i), "points") != null) hasPoints = true;
      }
      table.title = groupName;
      // The headers match the cells built below: six for points tables, three otherwise.
      table.headers =
          hasPoints ? new String[] {"P", "W", "D", "L", "GD", "Pts"} : new String[] {"W", "L", "Pct"};

      // Rows without a rank sort last; ties keep the feed's order.
      List<Object[]> keyed = new ArrayList<>();
      for (int i = 0; i < entries.length(); i++) {
        JSONObject entry = entries.optJSONObject(i);
        if (entry == null) continue;
        JSONObject team = entry.optJSONObject("team");
        if (team == null) continue;
        String rankText = stat(entry, "rank");
        if (rankText == null) rankText = stat(entry, "playoffSeed");
        // Unranked rows get the largest int so they sort after every parsed rank.
        int rank = Integer.MAX_VALUE;
        if (rankText != null) {
          try {
            rank = Integer.parseInt(rankText.trim());
          } catch (NumberFormatException ignored) {
            // A rank that is not a number sorts as unranked.
          }
        }
        String[] cells =
            hasPoints
                ? new String[] {
                  cell(entry, "gamesPlayed"),
                  cell(entry, "wins"),
                  firstCell(entry, "ties", "draws"),
                  cell(entry, "losses"),
                  firstCell(entry, "pointDifferential", "goalDifferential"),
                  cell(entry, "points")
                }
                : new String[] {cell(entry, "wins"), cell(entry, "losses"), cell(entry, "winPercent")};
        String name =
            team.optString("shortDisplayName",
                team.optString("displayName", team.optString("name")));
        if (name.isEmpty()) name = team.optString("abbreviation");
        // Each key is {rank, feed position, row}; the position breaks ties so equal ranks keep
        // feed order.
        keyed.add(new Object[] {rank, keyed.size(), new Row(team.optString("id"), name, cells)});
      }
      // Integer.compare is used because subtraction could overflow against MAX_VALUE. Ranks 2,
      // none, 1 come out as 1, 2, none.
      keyed.sort(
          (a, b) ->
              (int) a[0] != (int) b[0]
                  ? Integer.compare((int) a[0], (int) b[0])
                  : Integer.compare((int) a[1], (int) b[1]));
      for (Object[] row : keyed) table.rows.add((Row) row[2]);
    } catch (JSONException | RuntimeException ignored) {
      // Return whatever parsed before the feed went bad, like the rest of this class.
    }
    return table;
  }

  private static JSONArray entries(JSONObject group) {
    JSONObject standings = group.optJSONObject("standings");
    return standings == null ? null : standings.optJSONArray("entries");
  }

  /**
   * Whether any of an entry list's rows is this team. A null or empty id matches nothing.
   */
  private static boolean holds(JSONArray entries, String teamId) {
    // Without this, an empty id would match rows whose team has no id.
    if (teamId == null || teamId.isEmpty()) return false;
    for (int i = 0; i < entries.length(); i++) {
      JSONObject team = entries.optJSONObject(i) == null ? null : entries.optJSONObject(i).optJSONObject("team");
      if (team != null && teamId.equals(team.optString("id"))) return true;
    }
    return false;
  }

  private static String stat(JSONObject entry, String name) {
    JSONArray stats = entry == null ? null : entry.optJSONArray("stats");
    if (stats == null) return null;
    for (int i = 0; i < stats.length(); i++) {
      JSONObject stat = stats.optJSONObject(i);
      if (stat != null && name.equals(stat.optString("name"))) {
        // displayValue is preferred over value; an empty result counts as absent, so the cell
        // shows a dash and an empty points stat does not select the points layout.
        String value = stat.optString("displayValue", stat.optString("value"));
        return value.isEmpty() ? null : value;
      }
    }
    return null;
  }

  private static String cell(JSONObject entry, String name) {
    String value = stat(entry, name);
    return value == null ? "\u2013" : value;
  }

  /**
   * The first of two stat names present, for a column whose stat name varies by feed; a dash when
   * neither is present.
   */
  private static String firstCell(JSONObject entry, String first, String second) {
    String value = stat(entry, first);
    if (value == null) value = stat(entry, second);
    return value == null ? "\u2013" : value;
  }

  /** One group's table. Empty headers and rows mean the feed had nothing for this selection. */
  static final class Table {
    /** Number of trailing stats columns the compact table keeps. */
    static final int COMPACT_COLUMNS = 5;

    String title = "";
    String[] headers = new String[0];
    final List<Row> rows = new ArrayList<>();

    /**
     * The first stats column the compact table keeps, counting back from the end of the headers.
     * Zero when there's nothing to drop.
     */
    static int compactFrom(int headerCount) {
      // With 6 headers this returns 1, dropping the first column; 3 headers return 0.
      return Math.max(0, headerCount - COMPACT_COLUMNS);
    }

    boolean empty() {
      return rows.isEmpty();
    }
  }

  /** One team's line in the table. */
  static final class Row {
    final String teamId;
    final String name;
    final String[] cells;

    Row(String teamId, String name, String[] cells) {
      this.teamId = teamId;
      this.name = name;
      this.cells = cells;
    }
  }
}
