/*
 * Builds the detail panes for one match into a caller-supplied LinearLayout. available() works out
 * which pane indices a MatchDetails can fill, and build() clears the layout and draws one pane as
 * rows of TextViews. Each pane walks its own part of the details and lays it out with the shared
 * row, cell and text helpers, while the game's competitors supply side names and pick out the two
 * playing teams in the table. The compact flag, fixed at construction, narrows cells, trims stats,
 * hides substitutes and positions, and shortens names. build() reads details without a null check,
 * so it expects a pane that available() offered.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The four panes you can flip through on a match: timeline, stats, lineups,
 * table. Only the ones the data actually carries are offered.
 */
final class MatchPages {

    /**
     * Pane indices, which also index NAMES, so both must keep the same order.
     */
    static final int TIMELINE = 0;
    static final int STATS = 1;
    static final int LINEUPS = 2;
    static final int TABLE = 3;
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;

    static final String[] NAMES = {"Timeline", "Stats", "Lineups", "Table"};

    private final Context context;
    /**
     * The layout that every build call empties and then refills.
     */
    private final LinearLayout page;
    private final SportsFeed.Game game;
    private final MatchDetails details;
    private final boolean compact;

    MatchPages(Context context, LinearLayout page, SportsFeed.Game game, MatchDetails details,
               boolean compact) {
        this.context = context;
        this.page = page;
        this.game = game;
        this.details = details;
        this.compact = compact;
    }

    /**
     * Which panes to offer for this game. A pane is offered only when it
     * carries something; in the bracketed case only the lineups are offered.
     */
    static List<Integer> available(MatchDetails details, boolean bracketed) {
        List<Integer> offered = new ArrayList<>();
        // Without details no pane is offered, so the caller gets an empty list.
        if (details == null) return offered;
        // The adds run in index order, so the list stays sorted: unbracketed details with events
        // and lineups but no stats or table give [0, 2].
        if (!bracketed) {
            if (!details.events.isEmpty()) offered.add(TIMELINE);
            if (!details.stats.isEmpty()) offered.add(STATS);
        }
        if (details.hasLineups()) offered.add(LINEUPS);
        if (!bracketed && !details.table.empty()) offered.add(TABLE);
        return offered;
    }

    /** Draw the pane in {@code which}, replacing anything already shown. */
    void build(int which) {
        page.removeAllViews();
        // Any value other than the first three, including one out of range, draws the table.
        switch (which) {
            case TIMELINE: timeline(); break;
            case STATS: stats(); break;
            case LINEUPS: lineups(); break;
            default: table();
        }
    }

    private void timeline() {
        for (MatchDetails.Event event : details.events) {
            LinearLayout line = row();
            // The minute sits right-aligned in a fixed 56dp column, so the marks after it line up
            // from row to row.
            line.addView(cell(event.minute, 14, GuideTokens.SECONDARY, dpToPx(56),
                    Gravity.CENTER_VERTICAL | Gravity.END));

            String mark = icon(event.kind);
            // Kind 1 is a yellow card, kind 2 a red card.
            int markColor = event.kind == 1 ? Color.rgb(250, 204, 21)
                    : event.kind == 2 ? Color.rgb(239, 68, 68)
                    : GuideTokens.TEXT;
            // The mark gets a fixed 36dp centred cell whatever glyph it is.
            line.addView(cell(mark, 16, markColor, dpToPx(36),
                    Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));

            // Kind 3 is a substitution; its detail names the player going off.
            String detail = event.kind == 3 && !event.detail.isEmpty()
                    ? event.player + "  (off: " + event.detail + ")" : event.player;
            TextView text = text(detail, compact ? 14 : 16, GuideTokens.TEXT, false);
            // Long player names wrap within the line instead of truncating.
            text.setSingleLine(false);
            text.setMaxLines(3);
            // text() made the view single-line with an end ellipsis, and both must be undone here
            // or the wrapping above would not happen.
            text.setEllipsize(null);
            text.setPadding(0, dpToPx(3), 0, dpToPx(3));
            // With zero width and weight 1, the text takes whatever space the fixed minute, mark
            // and side cells leave; -2 is WRAP_CONTENT.
            line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

            // When no competitor has the event's team id, the side column is left out of that row.
            String side = sideName(event.teamId);
            if (!side.isEmpty()) {
                line.addView(cell(side, 13, GuideTokens.TERTIARY, -2,
                        Gravity.CENTER_VERTICAL | Gravity.END));
            }
            page.addView(line);
        }
    }

    /**
     * The event's mark: a football for goals, a brick for cards and the
     * swap arrows for substitutions.
     */
    private static String icon(int kind) {
        // Kinds 1 and 2 share a glyph and differ only by the colour timeline() gives them; every
        // other kind, unknown ones included, gets the swap arrows.
        if (kind == 0) return "\u26BD";
        if (kind == 1) return "\u25AE";
        if (kind == 2) return "\u25AE";
        return "\u21C4";
    }

    /**
     * Returns the label of the first competitor whose id equals teamId, or an empty string when
     * none does.
     */
    private String sideName(String teamId) {
        for (SportsFeed.Competitor c : game.competitors) {
            if (c.id.equals(teamId)) return c.label();
        }
        return "";
    }

    private void stats() {
        SportsFeed.Competitor home = game.home();
        SportsFeed.Competitor away = game.away();
        LinearLayout head = row();
        // A width of 0 makes cell() set no layout params, so these weight-1 params apply and the
        // two names split the header evenly.
        head.addView(cell(home == null ? "" : home.label(), 14, GuideTokens.BRAND, 0,
                Gravity.CENTER_VERTICAL | Gravity.START), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(cell(away == null ? "" : away.label(), 14, GuideTokens.BRAND, 0,
                Gravity.CENTER_VERTICAL | Gravity.END), new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(head);

        // The compact page keeps only a handful of stats beyond those the
        // bar already picks.
        List<String[]> shown = details.stats;
        if (compact) {
            // SportsBar.pick runs on this separate Stats copy rather than on details.stats;
            // priority starts empty and goes with the full list and a count of 3 to
            // StatsTrim.remaining.
            SportsFeed.Stats triaged = new SportsFeed.Stats();
            triaged.rows.addAll(details.stats);
            LinkedHashSet<String[]> priority = new LinkedHashSet<>();
            SportsBar.pick(triaged, game.league, priority);
            shown = StatsTrim.remaining(details.stats, priority, 3);
        }
        // Each stat is read as {label, home value, away value}: index 1 on the left, 0 in the
        // centre and 2 on the right.
        for (String[] stat : shown) {
            LinearLayout line = row();
            line.addView(cell(stat[1], 16, GuideTokens.TEXT, compact ? dpToPx(48) : dpToPx(72),
                    Gravity.CENTER_VERTICAL | Gravity.START));
            TextView label = text(stat[0], 13, GuideTokens.SECONDARY, false);
            label.setGravity(Gravity.CENTER);
            line.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            line.addView(cell(stat[2], 16, GuideTokens.TEXT, compact ? dpToPx(48) : dpToPx(72),
                    Gravity.CENTER_VERTICAL | Gravity.END));
            page.addView(line);

            // A bar splitting the stat between the two sides.
            float share = StatShare.share(stat[1], stat[2]);
            // A negative share means the values give no split, so the row is drawn without a bar.
            if (share >= 0) {
                LinearLayout bar = new LinearLayout(context);
                bar.setOrientation(LinearLayout.HORIZONTAL);
                View homeBar = new View(context);
                View awayBar = new View(context);
                homeBar.setBackground(GuideTokens.rounded(context, GuideTokens.BRAND, 2));
                awayBar.setBackground(GuideTokens.rounded(context, GuideTokens.TERTIARY, 2));
                // Both weights are floored at 0.02 so a side with nothing still shows a sliver:
                // share 0 gives weights 0.02 and 1, share 1 gives 1 and 0.02.
                bar.addView(homeBar, new LinearLayout.LayoutParams(0, dpToPx(3),
                        Math.max(share, 0.02f)));
                LinearLayout.LayoutParams awayShare = new LinearLayout.LayoutParams(
                        0, dpToPx(3), Math.max(1 - share, 0.02f));
                // A 2dp gap keeps the two rounded segments apart.
                awayShare.leftMargin = dpToPx(2);
                bar.addView(awayBar, awayShare);
                page.addView(bar, new LinearLayout.LayoutParams(-1, dpToPx(3)));
            }
        }
    }

    private void lineups() {
        // Either side may be null; its column then shows an empty name and the not-announced line.
        SportsFeed.Competitor[] sides = {game.home(), game.away()};
        LinearLayout columns = new LinearLayout(context);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 2; i++) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            // Only the inner edges are padded, 12dp on the right of the home column and 12dp on
            // the left of the away one, which leaves a 24dp gutter.
            column.setPadding(i == 0 ? 0 : dpToPx(12), 0, i == 0 ? dpToPx(12) : 0, 0);
            SportsFeed.Competitor side = sides[i];
            // A null lineup, from a missing side or from lineupOf, is shown as not announced.
            MatchDetails.Lineup lineup = side == null ? null : details.lineupOf(side.id);

            column.addView(text(side == null ? "" : side.name, 15, GuideTokens.BRAND, true));
            if (lineup == null) {
                column.addView(text("Not announced yet", 14, GuideTokens.SECONDARY, false));
            } else {
                if (!lineup.formation.isEmpty()) {
                    column.addView(text(lineup.formation, 13, GuideTokens.SECONDARY, false));
                }
                for (MatchDetails.Player player : lineup.starters) {
                    column.addView(player(player));
                }
                // The compact page shows only the starters.
                if (!compact && !lineup.substitutes.isEmpty()) {
                    TextView head = text("SUBSTITUTES", 12, GuideTokens.TERTIARY, true);
                    head.setPadding(0, dpToPx(10), 0, dpToPx(2));
                    column.addView(head);
                    for (MatchDetails.Player player : lineup.substitutes) {
                        column.addView(player(player));
                    }
                }
            }
            // Equal weights give the two columns half the width each.
            columns.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        }
        page.addView(columns);
    }

    private View player(MatchDetails.Player player) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // Shirt numbers sit right-aligned in a fixed 28dp cell so the names start at the same x.
        line.addView(cell(player.number, 13, GuideTokens.SECONDARY, dpToPx(28),
                Gravity.CENTER_VERTICAL | Gravity.END));
        // The name wraps over up to two lines instead of truncating; the
        // compact page shows only the surname.
        TextView name = text(compact ? surname(player.name) : player.name,
                compact ? 13 : 15, GuideTokens.TEXT, false);
        name.setSingleLine(false);
        name.setMaxLines(2);
        name.setEllipsize(null);
        name.setPadding(dpToPx(compact ? 6 : 8), dpToPx(2), 0, dpToPx(2));
        line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        // The position column appears only on the full page and only when the position text is not
        // empty.
        if (!compact && !player.position.isEmpty()) {
            line.addView(cell(player.position, 12, GuideTokens.TERTIARY, dpToPx(34),
                    Gravity.CENTER_VERTICAL | Gravity.END));
        }
        return line;
    }

    /**
     * The surname of a player's listed name: the last space-separated token,
     * or the whole name when it has no space.
     */
    static String surname(String name) {
        // Splits at the last space: "Kevin De Bruyne" gives "Bruyne", and a trailing space yields
        // an empty string.
        int last = name.lastIndexOf(' ');
        return last < 0 ? name : name.substring(last + 1);
    }

    private void table() {
        MatchDetails.Table standings = details.table;
        if (!standings.title.isEmpty()) {
            TextView title = text(standings.title.toUpperCase(), 12, GuideTokens.TERTIARY, true);
            title.setPadding(0, 0, 0, dpToPx(4));
            page.addView(title);
        }
        LinearLayout head = row();
        head.addView(cell("#", 12, GuideTokens.TERTIARY, dpToPx(28),
                Gravity.CENTER_VERTICAL | Gravity.END));
        head.addView(text("Team", 12, GuideTokens.TERTIARY, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // The compact page shows only the trailing columns, in narrower cells.
        int first = compact ? MatchDetails.Table.compactFrom(standings.headers.length) : 0;
        // Header and value cells share this width, which keeps each value under its heading.
        int w = dpToPx(compact ? 30 : 44);
        for (int i = first; i < standings.headers.length; i++) {
            head.addView(cell(standings.headers[i], 12, GuideTokens.TERTIARY, w,
                    Gravity.CENTER_VERTICAL | Gravity.END));
        }
        page.addView(head);

        // The two sides in the game stand out.
        SportsFeed.Competitor home = game.home();
        SportsFeed.Competitor away = game.away();
        // Positions count from 1 in the order the rows are stored, not from a rank field.
        int place = 0;
        for (MatchDetails.Row standing : standings.rows) {
            place++;
            // A row matches when its team id equals the home or the away id, and that row is drawn
            // bold in the brand colour.
            boolean live = (home != null && standing.teamId.equals(home.id))
                    || (away != null && standing.teamId.equals(away.id));
            int color = live ? GuideTokens.BRAND : GuideTokens.TEXT;
            LinearLayout line = row();
            line.addView(cell(String.valueOf(place), 14, GuideTokens.SECONDARY, dpToPx(28),
                    Gravity.CENTER_VERTICAL | Gravity.END));
            TextView name = text(standing.name, 15, color, live);
            name.setPadding(dpToPx(8), 0, 0, 0);
            line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            for (int i = first; i < standing.cells.length; i++) {
                line.addView(cell(standing.cells[i], 14, color, w,
                        Gravity.CENTER_VERTICAL | Gravity.END));
            }
            page.addView(line);
        }
    }

    private LinearLayout row() {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // The 32dp minimum keeps rows the same height even when their text is small.
        line.setMinimumHeight(dpToPx(32));
        line.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return line;
    }

    private TextView cell(String text, int sizeSp, int color, int widthPx, int gravity) {
        TextView view = text(text, sizeSp, color, false);
        view.setGravity(gravity);
        // A width of zero or less leaves the params unset, so the caller can pass its own, such as
        // weights, to addView; otherwise the view wraps its content.
        if (widthPx > 0) view.setLayoutParams(new LinearLayout.LayoutParams(widthPx, -2));
        return view;
    }

    /**
     * Every view starts single-line with an end ellipsis and no font padding; callers that want
     * wrapping must undo these, as timeline() and player() do.
     */
    private TextView text(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(bold ? GuideTokens.bold() : GuideTokens.regular());
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private int dpToPx(int value) {
        // Converts dp to pixels for this context through GuideTokens.dp.
        return GuideTokens.dp(context, value);
    }
}
