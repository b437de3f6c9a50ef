package uk.pelnono.tv;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The sports bar: team rows down the left, optional period columns to their
 * right, and one stat per remaining column. How many columns are shown depends
 * on the width available. Under the stat figures a split bar shows each
 * side's share of that stat.
 *
 * <p>Presentational only. Given the current {@link SportsTracker.State} it
 * shows either the stat table or one message.
 */
final class SportsBar extends LinearLayout {

  /** At most three stat columns are shown. */
  static final int STRIP_MAX = 3;
  /**
   * The most entries pick returns; update shows at most STRIP_MAX of them.
   */
  static final int COLUMNS = 7;

  /** Left block holding the team name. */
  static final int SIDES_DP = 110;
  /** Width of one period column and of one stat column. */
  static final int PERIOD_DP = 38, STAT_DP = 72;

  /** Fallback stat line, in priority order: name fragment and shown label. */
  private static final String[][] PREFERRED = {
      {"possession", "Possession"}, {"shots", "Shots"},
      {"on goal", "On target"}, {"on target", "On target"}, {"corner", "Corners"},
      {"fouls", "Fouls"}, {"yellow", "Yellow"}, {"red cards", "Red"},
      {"offside", "Offsides"}, {"saves", "Saves"},
  };

  /**
   * The sport family's own stat line, in priority order: each entry is the
   * stat names that feed it ({@code "|"}-separated, tried in order) and the
   * label shown for it. A family with no entry here, or whose line matches
   * nothing, falls back to {@link #PREFERRED}.
   */
  private static final Map<String, String[][]> BY_FAMILY = new HashMap<>();
  static {
    BY_FAMILY.put("basketball", new String[][] {
        {"fg|field goals|field goals made-attempted", "FG"},
        {"3pt|three pointers|3-point field goals made-attempted", "3PT"},
        {"ft|free throws|free throws made-attempted", "FT"},
        {"rebounds|total rebounds", "REB"},
        {"assists", "AST"},
        {"total turnovers|turnovers", "TO"},
        {"steals", "STL"},
        {"blocks", "BLK"},
        {"fouls|personal fouls", "PF"},
        {"points in paint", "Paint"},
        {"largest lead", "Lead"}});
    BY_FAMILY.put("american football", new String[][] {
        {"total yards", "Yards"},
        {"passing", "Pass"},
        {"rushing", "Rush"},
        {"turnovers", "TO"},
        {"1st downs|first downs", "1st dn"},
        {"3rd down efficiency", "3rd dn"},
        {"possession|time of possession", "Poss."},
        {"penalties", "Pen."},
        {"sacks-yards lost", "Sacks"}});
    BY_FAMILY.put("hockey", new String[][] {
        {"shots|shots on goal", "Shots"},
        {"faceoffs won", "FO won"},
        {"hits", "Hits"},
        {"power play goals", "PP goals"},
        {"blocked shots", "Blocks"},
        {"penalty minutes", "PIM"},
        {"giveaways", "Give"},
        {"takeaways", "Take"}});
    BY_FAMILY.put("baseball", new String[][] {
        {"hits", "H"},
        {"errors", "E"},
        {"home runs", "HR"},
        {"walks|bases on balls", "BB"},
        {"strikeouts", "K"},
        {"left on base", "LOB"}});
  }

  private final int dpToPx(int dp) { return GuideTokens.dp(getContext(), dp); }

  /** Builds a single-line, ellipsised label. */
  private TextView text(String s, int size, int weight, int color, int gravity) {
    TextView t = new TextView(getContext());
    t.setText(s);
    t.setTextSize(size);
    t.setTextColor(color);
    t.setTypeface(GuideTokens.font(weight));
    t.setIncludeFontPadding(false);
    t.setSingleLine(true);
    t.setEllipsize(TextUtils.TruncateAt.END);
    t.setGravity(gravity);
    return t;
  }

  private SportsTracker.State shown;
  private String shownMessage;

  SportsBar(Context ctx) {
    super(ctx);
    setOrientation(VERTICAL);
    setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(12));
    setBackground(GuideTokens.flat(() -> GuideTokens.BACKGROUND));
    setGravity(Gravity.CENTER_VERTICAL);
    // The bar is display-only: hidden from accessibility and never focusable.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    setFocusable(false);
  }

  /** Whether there is stat data to show. */
  static boolean hasStats(SportsTracker.State s) {
    // Stats show only when a game is present, its field() is false, and there is at least one stat
    // row.
    return s != null && s.game != null && !s.game.field()
        && s.stats != null && !s.stats.rows.isEmpty();
  }

  /**
   * How many period columns this game has: the most periods any competitor
   * reports, or 0 where the league doesn't break the game into periods.
   */
  static int periodCount(SportsFeed.Game g) {
    if (g == null || !SportsLeagues.periodised(g.league)) return 0;
    int n = 0;
    // Competitors can report different period counts; e.g. 4 and 3 give 4 columns.
    for (SportsFeed.Competitor c : g.competitors) n = Math.max(n, c.periods.size());
    return n;
  }

  /**
   * The stat columns: the sport family's own line ({@link #BY_FAMILY}) in its
   * priority order, under its own labels; else {@link #PREFERRED}; else the
   * first rows under their own names. At most {@link #COLUMNS} entries, each
   * {@code {label, home, away}}.
   */
  static List<String[]> pick(SportsFeed.Stats s) { return pick(s, null); }

  static List<String[]> pick(SportsFeed.Stats s, SportsLeagues.League l) {
    return pick(s, l, new LinkedHashSet<>());
  }

  /**
   * {@code taken} holds rows already used elsewhere; a row in it is skipped,
   * and every row picked here is added to it.
   */
  static List<String[]> pick(SportsFeed.Stats s, SportsLeagues.League l,
      Set<String[]> taken) {
    List<String[]> out = new ArrayList<>();
    if (s == null) return out;
    // Without a league, as in the one-argument pick, the family line is skipped.
    String[][] want = l == null ? null : BY_FAMILY.get(l.family);
    if (want != null) {
      for (String[] w : want) {
        if (out.size() >= COLUMNS) break;
        String[] hit = null;
        // Fragments are tried in order and matched whole, trimmed and in any case; the first
        // unused row matching a fragment wins.
        for (String frag : w[0].split("\\|")) {
          for (String[] r : s.rows)
            if (!taken.contains(r) && r[0].trim().equalsIgnoreCase(frag)) { hit = r; break; }
          if (hit != null) break;
        }
        if (hit != null) { out.add(new String[] {w[1], hit[1], hit[2]}); taken.add(hit); }
      }
      // Any family match returns here, so PREFERRED is tried only when the family line found
      // nothing.
      if (!out.isEmpty()) return out;
    }
    for (String[] p : PREFERRED) {
      if (out.size() >= COLUMNS) break;
      for (String[] r : s.rows) {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String name = r[0].toLowerCase(Locale.ROOT);
        if (taken.contains(r) || !name.contains(p[0])) continue;
        // Rows with a percent sign in their name are never picked here.
        if (name.contains("%")) continue;
        // Keeps "Shots" off rows such as "shots on target", which the later "on target" entry
        // takes.
        if (p[0].equals("shots") && (name.contains("target") || name.contains("goal"))) continue;
        out.add(new String[] {p[1], r[1], r[2]}); taken.add(r);
        // Each PREFERRED entry takes at most one row.
        break;
      }
    }
    if (out.isEmpty()) {
      // Nothing recognised: first rows under their own names.
      for (String[] r : s.rows) { if (out.size() >= COLUMNS) break; out.add(new String[] {r[0], r[1], r[2]}); }
    }
    return out;
  }

  /**
   * What a bar {@code widthDp} wide can carry, as {@code {periods, stats}}.
   * Periods take their columns first from the space right of the team block;
   * stats get what is left.
   */
  static int[] fit(int widthDp, int availablePeriods, int availableStats) {
    int left = SIDES_DP, col = PERIOD_DP;
    // Example: widthDp 400 leaves 290; with 4 periods available all 4 fit (290 / 38 = 7), leaving
    // 138 for 1 stat; with none, 290 / 72 gives 4 stats.
    int stats = Math.max(0, widthDp - left);                 // space right of the team block
    int periods = Math.min(availablePeriods, stats / col);   // first claim on what's left
    stats = Math.min(availableStats, (stats - periods * col) / STAT_DP);
    return new int[]{periods, stats};
  }

  void update(SportsTracker.State s) { update(s, null); }

  void update(SportsTracker.State s, String unavailableMessage) {
    shown = s;
    shownMessage = unavailableMessage;
    removeAllViews();
    if (!hasStats(s)) {
      if (unavailableMessage != null) {
        addView(text(unavailableMessage, 14, 500,
            GuideTokens.SECONDARY, Gravity.CENTER_VERTICAL),
            new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return;
      }
      return; // nothing to show: the bar stays empty
    }
    SportsFeed.Game g = s.game;
    SportsFeed.Competitor home = g.home(), away = g.away();
    // "pre" means before the match: figures are shown but no share bar.
    boolean pre = g.state.equals("pre");
    List<String[]> stats = pick(s.stats, g.league);
    // No period columns are requested; the width decides how many stats fit.
    int[] fitted = fit(widthDp(), 0, stats.size());
    // At most STRIP_MAX stats are shown even when more would fit.
    List<String[]> statsShown = stats.subList(0, Math.min(fitted[1], STRIP_MAX));
    // Period columns run from first up to 0; with none fitted, first is 0 and the period loops add
    // no columns.
    int first = -fitted[0];
    // Column header: period labels, then stat names.
    LinearLayout head = new LinearLayout(getContext());
    head.setGravity(Gravity.CENTER_VERTICAL);
    View gap = new View(getContext());
    // A spacer one pixel high and as wide as the team block keeps header columns over the stat
    // columns.
    head.addView(gap, new LayoutParams(dpToPx(SIDES_DP), 1));
    for (int p = first; p < 0; p++)
      head.addView(text(SportsLeagues.periodLabel(g.league, p), 11, 600,
              GuideTokens.SECONDARY, Gravity.CENTER),
          new LayoutParams(dpToPx(PERIOD_DP), LayoutParams.WRAP_CONTENT));
    // Stat columns split the remaining width equally by weight 1, as in the team rows and share
    // bar, so they line up.
    for (String[] st : statsShown)
      head.addView(text(st[0].toUpperCase(Locale.getDefault()), 13, 600,
              GuideTokens.SECONDARY, Gravity.CENTER),
          new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    addView(teamRow(home, pre, first, 0, statsShown, 1), teamParams());
    addView(teamRow(away, pre, first, 0, statsShown, 2), teamParams());
    // Per-stat share bar beneath the sides (none before the match).
    if (!pre && !statsShown.isEmpty())
      addView(barRow(first, 0, statsShown), barParams());
  }

  private LayoutParams barParams() {
    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dpToPx(6), 0, 0);
    return lp;
  }

  /**
   * Under each stat, a split bar: the home share on the left, the away share
   * on the right, the leading side in the brand colour and the other in grey.
   * Stats with no readable share get an empty cell.
   */
  private View barRow(int first, int last, List<String[]> stats) {
    LinearLayout row = new LinearLayout(getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    // The spacer covers the team block plus any period columns so each bar sits under its stat.
    int leftPx = dpToPx((last - first) * PERIOD_DP + SIDES_DP);
    row.addView(new View(getContext()), new LayoutParams(leftPx, 1));
    for (String[] st : stats) {
      LinearLayout cell = new LinearLayout(getContext());
      cell.setGravity(Gravity.CENTER);
      float share = StatShare.share(st[1], st[2]);
      // >= 0: a share of 0 is a real reading; negative means none.
      if (share >= 0) {
        LinearLayout bar = new LinearLayout(getContext());
        View orange = new View(getContext());
        View grey = new View(getContext());
        // The side with a share of 0.5 or more gets the brand colour, so a tie goes to home.
        orange.setBackgroundColor(share >= 0.5f ? GuideTokens.BRAND : Color.rgb(120, 128, 145));
        grey.setBackgroundColor(share >= 0.5f ? Color.rgb(120, 128, 145) : GuideTokens.BRAND);
        // The 0.02 minimum keeps a sliver of each side visible at shares of 0 or 1; e.g. a share
        // of 0.6 gives weights 0.6 and 0.4.
        bar.addView(orange, new LayoutParams(0, dpToPx(4), Math.max(share, 0.02f)));
        // A small empty gap between the two parts.
        LayoutParams dot = new LayoutParams(dpToPx(2), dpToPx(4));
        bar.addView(new View(getContext()), dot);
        bar.addView(grey, new LayoutParams(0, dpToPx(4), Math.max(1 - share, 0.02f)));
        LayoutParams bp = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(4));
        bp.setMargins(dpToPx(12), 0, dpToPx(12), 0);
        cell.addView(bar, bp);
      }
      // A cell is added even without a share so later bars stay under their own stats.
      row.addView(cell, new LayoutParams(0, dpToPx(4), 1));
    }
    return row;
  }

  /** The width the bar lays periods and stats into, in dp: the view's laid-out
   *  width, else what its layout params ask for, else three quarters of the
   *  display's width; less padding. */
  private int widthDp() {
    float density = getResources().getDisplayMetrics().density;
    // getWidth() is 0 before the first layout, hence the fallbacks.
    int laid = getWidth() > 0 ? getWidth()
        : getLayoutParams() != null && getLayoutParams().width > 0
            ? getLayoutParams().width
            : getResources().getDisplayMetrics().widthPixels * 3 / 4;
    return Math.round((laid - getPaddingLeft() - getPaddingRight()) / density);
  }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    // A width change changes how many columns fit: rebuild from what we hold.
    if (w != ow && shown != null) {
      SportsTracker.State s = shown;
      String message = shownMessage;
      // Posted so the rebuild runs outside the size change; skipped if update has since been given
      // a different state.
      post(() -> { if (shown == s) update(s, message); });
    }
  }

  private LayoutParams teamParams() {
    LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dpToPx(8), 0, 0);
    return lp;
  }

  /** {@code side}: 1 = home, 2 = away (the index into each stat entry). */
  private View teamRow(SportsFeed.Competitor c, boolean pre,
      int first, int last, List<String[]> stats, int side) {
    LinearLayout row = new LinearLayout(getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    // Team name block.
    LinearLayout idBox = new LinearLayout(getContext());
    idBox.setGravity(Gravity.CENTER_VERTICAL);
    idBox.addView(text(c == null ? "" : c.label(),
        17, 700, GuideTokens.TEXT, Gravity.LEFT),
        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    LayoutParams idLp = new LayoutParams(dpToPx(SIDES_DP), LayoutParams.WRAP_CONTENT);
    idLp.rightMargin = 0;
    row.addView(idBox, idLp);

    for (int p = first; p < last; p++) {
      // A competitor without that period shows a dash.
      String v = c != null && p < c.periods.size() ? c.periods.get(p) : "–";
      row.addView(text(v, 15, 600, Color.rgb(222, 227, 236),
              Gravity.CENTER),
          new LayoutParams(dpToPx(PERIOD_DP), LayoutParams.WRAP_CONTENT));
    }
    for (String[] st : stats) {
      // side picks the home (1) or away (2) figure from each {label, home, away} entry.
      row.addView(text(st[side], 18, 700, Color.rgb(222, 227, 236),
              Gravity.CENTER),
          new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
    return row;
  }
}
