package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's followed leagues and teams. A team is tracked through its
 * league, so the board is every league the choices resolve to in the
 * catalogue.
 */
final class SportsFavourites {

  /** A followed team: identity plus a display name. */
  static final class Team {
    final String league, sport, id, name;
    Team(String league, String sport, String id, String name) {
      this.league = league; this.sport = sport; this.id = id; this.name = name;
    }
  }

  private final LinkedHashSet<String> leagues = new LinkedHashSet<>(); // league paths
  private final List<Team> teams = new ArrayList<>();

  static SportsFavourites parse(String json) {
    SportsFavourites f = new SportsFavourites();
    try {
      // Null or empty settings parse as an empty object.
      JSONObject o = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
      JSONArray ls = o.optJSONArray("leagues");
      if (ls != null) for (int i = 0; i < ls.length(); i++)
        if (!ls.optString(i).isEmpty()) f.leagues.add(ls.optString(i));
      JSONArray ts = o.optJSONArray("teams");
      if (ts != null) for (int i = 0; i < ts.length(); i++) {
        JSONObject t = ts.optJSONObject(i);
        // Teams with no id are skipped, since team() would never match them.
        if (t == null || t.optString("id").isEmpty()) continue;
        f.teams.add(new Team(t.optString("league"), t.optString("sport"),
            t.optString("id"), t.optString("name")));
      }
    } catch (JSONException ignored) {}      // unreadable settings = no favourites, not a crash
    return f;
  }

  String json() {
    try {
      JSONArray ts = new JSONArray();
      for (Team t : teams)
        ts.put(new JSONObject().put("league", t.league).put("sport", t.sport)
            .put("id", t.id).put("name", t.name));
      return new JSONObject().put("leagues", new JSONArray(leagues)).put("teams", ts).toString();
    } catch (JSONException e) { throw new IllegalStateException(e); }
  }

  boolean isEmpty() { return leagues.isEmpty() && teams.isEmpty(); }

  boolean hasLeague(SportsLeagues.League l) { return l != null && leagues.contains(l.path()); }

  /** Team identity is (sport, id). */
  boolean hasTeam(SportsLeagues.League l, SportsFeed.Competitor c) { return team(l, c) != null; }

  private Team team(SportsLeagues.League l, SportsFeed.Competitor c) {
    // An empty id never matches, so such competitors can't be followed.
    if (l == null || c == null || c.id.isEmpty()) return null;
    // Matches on sport and id, not league, so a team followed from one league also counts in that
    // sport's other leagues.
    for (Team t : teams) if (t.sport.equals(l.sport) && t.id.equals(c.id)) return t;
    return null;
  }

  /** Toggle a league; returns whether it is now followed. */
  boolean toggleLeague(SportsLeagues.League l) {
    if (leagues.remove(l.path())) return false;
    leagues.add(l.path());
    return true;
  }

  /** Toggle a team; returns whether it is now followed. */
  boolean toggleTeam(SportsLeagues.League l, SportsFeed.Competitor c) {
    Team t = team(l, c);
    if (t != null) { teams.remove(t); return false; }
    // The league path is stored, which boards() and needsCricket() look up by slug.
    teams.add(new Team(l.path(), l.sport, c.id, c.name));
    return true;
  }

  /**
   * Every catalogue league the current choices pull in, followed leagues
   * first, then the leagues of followed teams. Paths missing from the
   * catalogue are dropped.
   */
  List<SportsLeagues.League> boards() {
    LinkedHashSet<String> paths = new LinkedHashSet<>(leagues);
    // A team whose league is already followed adds no second board.
    for (Team t : teams) paths.add(t.league);
    List<SportsLeagues.League> out = new ArrayList<>();
    for (String p : paths) {
      SportsLeagues.League l = SportsLeagues.bySlug(p);
      if (l != null) out.add(l);
    }
    return out;
  }

  /** Cricket followed but not yet in the catalogue. */
  boolean needsCricket() {
    for (String p : leagues)
      if (p.startsWith("cricket/") && SportsLeagues.bySlug(p) == null) return true;
    for (Team t : teams)
      if (t.league.startsWith("cricket/") && SportsLeagues.bySlug(t.league) == null) return true;
    return false;
  }

  /** Whether this game is wanted: its league is followed, or a followed team plays in it. */
  boolean wants(SportsFeed.Game g) {
    if (g == null) return false;
    if (hasLeague(g.league)) return true;
    return involvesTeam(g);
  }

  /** Whether any competitor in this game is a followed team. */
  boolean involvesTeam(SportsFeed.Game g) {
    // g must be non-null here; wants checks that before calling.
    for (SportsFeed.Competitor c : g.competitors)
      if (team(g.league, c) != null) return true;
    return false;
  }
}
