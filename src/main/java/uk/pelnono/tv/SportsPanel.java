/*
 * Draws a sports side panel: a header with the league and a LIVE badge, a hairline rule, an
 * optional tab row, a scrolling body and a footer. update() is the entry point, and each call
 * clears and rebuilds the footer and the body from the given state. The body can show programme
 * text, a leaderboard, a list of games or a channel list, and match detail pages can then replace
 * the list. Browsing, the channel list, tabs and the inline controls are fields that last between
 * calls; moveMatch, moveChannel and nextTab only change those fields, so the caller calls update
 * again to redraw. The watched game's clock is refreshed by a self-reposting one-second Runnable,
 * which is stopped when the panel leaves the window.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class SportsPanel extends LinearLayout {
  /**
   * Caps displayGames, counting the watched game, so at most eight other games follow it.
   */
  private static final int MAX_GAMES = 9;
  /**
   * Caps the leaderboard at its first fourteen competitors in feed order.
   */
  private static final int MAX_ROWS = 14;
  /**
   * Limits goal lines per team in gameRow (the last five), goal lines per row in compactRow (the
   * first five), and fallback scorer lines in both.
   */
  private static final int MAX_GOALS = 5;

  /**
   * While true, the highlight follows highlightedId as moved by moveMatch rather than the watched
   * game, and rows are drawn with the browsing surface.
   */
  private boolean browsing;
  private boolean hide;
  /**
   * Key of the content last drawn ("match:" plus an id, or "programme:" plus channel and title);
   * update keeps the scroll offset only while this key is unchanged.
   */
  private String scrollFor = "";
  private String highlightedId = "";
  /**
   * Games in drawn order, with the watched game always first; in the scores list each game has
   * exactly one body child at the same index, which the scroll-into-view code relies on.
   */
  private final List<SportsFeed.Game> displayGames = new ArrayList<>();
  private boolean compactScores;
  private final TextView league;
  private final TextView live;
  private final LinearLayout body;
  private final LinearLayout footer;
  private final LinearLayout inlineControls;
  private final LinearLayout tabRow;
  private final ScrollView scoresScroll;
  private MatchDetails details;
  /**
   * Id of the game that details belongs to; details are ignored for any other game.
   */
  private String detailsFor = "";
  /**
   * Index into tabPages; the value tabPages.size() stands for the trailing "Matches" tab, which
   * keeps the game list instead of a detail page.
   */
  private int tabIndex;
  /**
   * Page numbers returned by MatchPages.available, refilled on each detailsOver; they index
   * MatchPages.NAMES for the tab labels.
   */
  private List<Integer> tabPages = new ArrayList<>();
  private boolean channelsOpen;
  private final List<ChannelRow> channelRows = new ArrayList<>();
  private String channelsFor = "";
  private int channelPosition;

  /**
   * Arrow label at the right end of the tab row; it is null while no tab row is built, which makes
   * updateMore a no-op.
   */
  private TextView moreMarks;

  /**
   * A new game resets the tab to the first page, while fresh details for the same game keep the
   * chosen tab.
   */
  void setDetails(SportsFeed.Game game, MatchDetails next) {
    if (!game.id.equals(detailsFor)) tabIndex = 0;
    detailsFor = game.id;
    details = next;
  }

  /**
   * True when the current details offer page 0; gameRow then leaves goals off the watched row,
   * since this method tests page 0 for that purpose.
   */
  private boolean hasTimeline(SportsFeed.Game game) {
    return details != null && game.id.equals(detailsFor)
        && MatchPages.available(details, hide).contains(0);
  }

  boolean tabsShown() {
    return tabRow.getVisibility() == VISIBLE;
  }

  /**
   * Tab moves use the row's visibility from the last draw. With two detail pages the indices are
   * 0, 1 and 2 (Matches), so from 2 this returns false and the index stays put.
   */
  boolean nextTab() {
    if (!tabsShown() || tabIndex >= tabPages.size()) return false;
    tabIndex++;
    return true;
  }

  boolean previousTab() {
    if (!tabsShown() || tabIndex <= 0) return false;
    tabIndex--;
    return true;
  }

  /**
   * True only on the trailing "Matches" tab, where the body still holds the game list.
   */
  boolean onMatchesTab() {
    return tabsShown() && tabIndex == tabPages.size();
  }

  /**
   * True on any real detail page, when the body holds a MatchPages page instead of games.
   */
  boolean onDetailPage() {
    return tabsShown() && tabIndex < tabPages.size();
  }

  /**
   * Detail pages can be taller than the viewport; this reports whether there is anything to scroll
   * in either direction.
   */
  boolean pageScrolls() {
    return onDetailPage() && (scoresScroll.canScrollVertically(-1) || scoresScroll.canScrollVertically(1));
  }

  /**
   * Scrolls by whole steps of two thirds of the viewport, or at least 60 dp; a 900 px viewport
   * moves 600 px per row, and a negative count scrolls up.
   */
  void scrollPage(int rows) {
    scoresScroll.smoothScrollBy(0, rows * Math.max(toPixels(60), scoresScroll.getHeight() * 2 / 3));
  }

  /**
   * Builds "▲", "▼", "▲ ▼" or an empty string from the scroll extents; it runs after layout
   * through a post and again on every scroll change.
   */
  private void updateMore() {
    if (moreMarks == null) return;
    boolean up = onDetailPage() && scoresScroll.canScrollVertically(-1);
    boolean down = onDetailPage() && scoresScroll.canScrollVertically(1);
    moreMarks.setText((up ? "▲" : "") + (up && down ? " " : "") + (down ? "▼" : ""));
  }

  /**
   * Runs after scores() has filled the body. It rebuilds the tab row and, unless the Matches tab
   * is chosen, swaps the game list for the chosen detail page. It draws nothing while browsing,
   * while the channel list is open, for field games, or when details belong to another game.
   */
  private void detailsOver(SportsTracker.State state) {
    tabRow.removeAllViews();
    tabRow.setVisibility(GONE);
    moreMarks = null;
    SportsFeed.Game game = state.game;
    if (browsing || channelsOpen || game == null || game.field()
        || details == null || !game.id.equals(detailsFor)) return;
    tabPages = MatchPages.available(details, hide);
    if (tabPages.isEmpty()) return;
    // Clamps a tab index left over from a longer page list; going from three pages to two with
    // index 3 gives 2, the Matches tab.
    if (tabIndex > tabPages.size()) tabIndex = tabPages.size();
    tabRow.setVisibility(VISIBLE);
    // Runs one step past the last page to add the "Matches" tab.
    for (int i = 0; i <= tabPages.size(); i++) {
      String label = i < tabPages.size() ? MatchPages.NAMES[tabPages.get(i)] : "Matches";
      boolean on = i == tabIndex;
      TextView tab = text(label, 13, on ? 700 : 600, on ? GuideTokens.BRAND : GuideTokens.SECONDARY);
      if (on) tab.setPaintFlags(tab.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      tab.setSingleLine(true);
      tab.setEllipsize(null);
      // Gaps of 8 dp separate the tabs, with none after the last one.
      tab.setPadding(0, 0, toPixels(i == tabPages.size() ? 0 : 8), 0);
      tabRow.addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
    // A zero-width view with weight 1 takes the spare width and pushes moreMarks to the right
    // edge.
    android.view.View grow = new android.view.View(getContext());
    tabRow.addView(grow, new LayoutParams(0, 1, 1));
    moreMarks = text("", 11, 700, GuideTokens.SECONDARY);
    moreMarks.setEllipsize(null);
    tabRow.addView(moreMarks, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    if (tabIndex == tabPages.size()) return;
    body.removeAllViews();
    android.widget.LinearLayout page = new android.widget.LinearLayout(getContext());
    page.setOrientation(VERTICAL);
    page.setPadding(0, toPixels(8), 0, 0);
    body.addView(page);
    // Builds the page number picked by tabIndex into the fresh container that replaced the game
    // list.
    new MatchPages(getContext(), page, game, details, true).build(tabPages.get(tabIndex));
    // Posted so the scroll extents are measured after the new page is laid out.
    scoresScroll.post(this::updateMore);
  }

  boolean browsing() {
    return browsing;
  }

  /**
   * Browsing only starts for a matched game that is not a field event, and the highlight starts on
   * the watched game.
   */
  void beginBrowsing(SportsTracker.State state) {
    if (state == null || !state.matched() || state.game.field()) return;
    browsing = true;
    highlightedId = state.game.id;
  }

  /**
   * Also closes the channel list, which is only reached from browsing.
   */
  void endBrowsing() {
    browsing = false;
    highlightedId = "";
    closeChannels();
  }

  boolean channelsOpen() {
    return channelsOpen;
  }

  /**
   * Copies the rows so later changes to the caller's list do not affect the panel. The cursor
   * starts on the first row marked as watching, or on row 0 when none is.
   */
  void openChannels(SportsFeed.Game game, List<ChannelRow> showing) {
    channelRows.clear();
    channelRows.addAll(showing);
    channelsFor = game.name;
    channelsOpen = true;
    channelPosition = 0;
    for (int i = 0; i < showing.size(); i++) {
      if (showing.get(i).watching) { channelPosition = i; break; }
    }
  }

  void closeChannels() {
    channelsOpen = false;
    channelRows.clear();
  }

  /**
   * Clamps without wrapping; with three rows at position 2, a step of +1 stays at 2.
   */
  void moveChannel(int delta) {
    if (!channelsOpen || channelRows.isEmpty()) return;
    channelPosition = Math.max(0, Math.min(channelRows.size() - 1, channelPosition + delta));
  }

  /**
   * Returns null when the list is closed or the position has no row, so callers can tell that
   * nothing is chosen.
   */
  String selectedChannel() {
    return channelsOpen && channelPosition < channelRows.size() ? channelRows.get(channelPosition).id : null;
  }

  /**
   * Draws the channel list into the body: two header lines, then one block per row, with the
   * selected block on the selected surface.
   */
  private void channelList() {
    TextView head = text("CHANNELS SHOWING", 12, 700, GuideTokens.BRAND);
    head.setPadding(0, 0, 0, toPixels(2));
    body.addView(head);
    TextView what = text(channelsFor, 15, 650, GuideTokens.TEXT);
    what.setPadding(0, 0, 0, toPixels(8));
    body.addView(what);
    for (int i = 0; i < channelRows.size(); i++) {
      ChannelRow row = channelRows.get(i);
      boolean on = i == channelPosition;
      LinearLayout piece = new LinearLayout(getContext());
      piece.setOrientation(VERTICAL);
      piece.setPadding(toPixels(10), toPixels(7), toPixels(10), toPixels(7));
      piece.setBackground(on ? GuideTokens.surface(getContext(), GuideTokens.SELECTED, true, true)
          : GuideTokens.rounded(getContext(), Color.argb(24, 255, 255, 255), 8));
      piece.addView(text(row.name + (row.watching ? " · Watching" : ""), 15, on ? 700 : 600, GuideTokens.TEXT));
      if (!row.title.isEmpty()) piece.addView(text(row.title, 12, 500, GuideTokens.SECONDARY));
      LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      gap.setMargins(0, 0, 0, toPixels(4));
      piece.setLayoutParams(gap);
      body.addView(piece);
    }
    // The posted check drops a run whose position has changed since it was queued, so only the
    // latest move scrolls.
    final int slot = channelPosition;
    scoresScroll.post(() -> {
      if (!channelsOpen || slot != channelPosition) return;
      // The channel rows follow the two header lines.
      int target = slot + 2;
      if (target >= body.getChildCount()) return;
      android.view.View selected = body.getChildAt(target);
      int top = scoresScroll.getScrollY();
      int bottom = top + scoresScroll.getHeight();
      if (selected.getTop() < top || selected.getBottom() > bottom) {
        // Scrolls only when the row is partly out of view, and leaves 40 dp above it.
        scoresScroll.smoothScrollTo(0, Math.max(0, selected.getTop() - toPixels(40)));
      }
    });
  }

  /**
   * An id missing from the list counts as index 0, and the step is clamped to the list ends rather
   * than wrapping.
   */
  void moveMatch(int delta) {
    if (!browsing || displayGames.isEmpty()) return;
    int at = 0;
    for (int i = 0; i < displayGames.size(); i++) {
      if (displayGames.get(i).id.equals(highlightedId)) { at = i; break; }
    }
    at = Math.max(0, Math.min(displayGames.size() - 1, at + delta));
    highlightedId = displayGames.get(at).id;
  }

  /**
   * While browsing, returns the highlighted game if it is still listed; otherwise, or when not
   * browsing, returns the watched game.
   */
  SportsFeed.Game highlighted(SportsTracker.State state) {
    if (state == null || state.game == null) return null;
    if (browsing) {
      for (SportsFeed.Game game : displayGames) if (game.id.equals(highlightedId)) return game;
    }
    return state.game;
  }

  /**
   * True when the highlight has moved off the watched game onto another listed game.
   */
  boolean isOtherGame(SportsTracker.State state) {
    SportsFeed.Game pick = highlighted(state);
    return pick != null && state != null && state.game != null && !state.game.id.equals(pick.id);
  }

  /**
   * Outside browsing the highlight is the first listed game, which scores() always sets to the
   * watched one.
   */
  private boolean highlightedGame(SportsFeed.Game game) {
    return game != null && (browsing ? game.id.equals(highlightedId)
        : !displayGames.isEmpty() && displayGames.get(0).id.equals(game.id));
  }

  /**
   * Passed to clockSync so the shown match clock can follow a delayed picture; setPictureDelayMs
   * keeps it at zero or above.
   */
  private long pictureDelayMs;

  /**
   * The three lists run in parallel, one entry per grid cell, and are indexed by controlPosition.
   */
  private final java.util.List<TextView> controlButtons = new java.util.ArrayList<>();
  private final java.util.List<Runnable> controlActions = new java.util.ArrayList<>();
  private final java.util.List<Boolean> controlStaysOpen = new java.util.ArrayList<>();
  /**
   * Grid index of the focused inline control: even indices are the left column and odd indices the
   * right, two per row.
   */
  private int controlPosition;
  private boolean controlsOpen;

  /**
   * Builds a clickable footer button with a rounded translucent background that runs the action
   * when tapped.
   */
  private TextView pill(String label, Runnable action) {
    TextView view = text(label, 13, 700, GuideTokens.TEXT);
    view.setGravity(Gravity.CENTER);
    view.setPadding(toPixels(12), toPixels(8), toPixels(12), toPixels(8));
    view.setBackground(GuideTokens.rounded(getContext(), Color.argb(46, 255, 255, 255), 8));
    view.setClickable(true);
    view.setOnClickListener(pressed -> action.run());
    return view;
  }

  /**
   * Base text factory used for every label here: single line, ellipsized at the end, no font
   * padding, size in sp. Callers call setSingleLine(false) for wrapped text.
   */
  private TextView text(String value, int size, int weight, int colour) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(colour);
    view.setTypeface(GuideTokens.font(weight));
    view.setIncludeFontPadding(false);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }

  /**
   * Reposts itself each second only while a clock is bound. update() clears clockView, so the
   * chain ends at the next tick unless bindClock binds a clock again.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (clockView == null || clockGame == null) return;
      showClock();
      postDelayed(this, 1000);
    }
  };

  /**
   * Adds the children in order: header, rule, tab row, scroll area and footer. The scroll area has
   * weight 1 and takes the height that is left. inlineControls is created here but only attached
   * to the footer while the controls are open.
   */
  SportsPanel(Context context) {
    super(context);
    setOrientation(VERTICAL);
    setPadding(toPixels(18), toPixels(20), toPixels(18), toPixels(16));
    setBackground(GuideTokens.flat(() -> GuideTokens.BACKGROUND));
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    setFocusable(false);
    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    league = text("", 12, 700, GuideTokens.SECONDARY);
    league.setLetterSpacing(0.1f);
    header.addView(league, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    live = GuideTokens.badge(context, "LIVE", GuideTokens.LIVE);
    live.setVisibility(GONE);
    header.addView(live);
    addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    android.view.View rule = new android.view.View(context);
    rule.setBackgroundColor(GuideTokens.HAIRLINE);
    LayoutParams ruleSize = new LayoutParams(
        LayoutParams.MATCH_PARENT, Math.max(1, toPixels(1)));
    ruleSize.setMargins(0, toPixels(10), 0, toPixels(6));
    addView(rule, ruleSize);
    tabRow = new LinearLayout(context);
    tabRow.setGravity(Gravity.CENTER_VERTICAL);
    tabRow.setVisibility(GONE);
    tabRow.setPadding(0, 0, 0, toPixels(6));
    addView(tabRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    scoresScroll = new ScrollView(context);
    scoresScroll.setVerticalScrollBarEnabled(false);
    scoresScroll.setFillViewport(false);
    scoresScroll.setClipToPadding(false);
    scoresScroll.setFocusable(false);
    // Treats a touch that moved, and scrolled, less than the touch slop as a click on the panel.
    // It returns false so the ScrollView still scrolls normally.
    scoresScroll.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        touchDownX = event.getX();
        touchDownY = event.getY();
        touchDownScroll = scoresScroll.getScrollY();
      } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        int touch = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (Math.abs(event.getX() - touchDownX) < touch
            && Math.abs(event.getY() - touchDownY) < touch
            && Math.abs(scoresScroll.getScrollY() - touchDownScroll) < touch) {
          performClick();
        }
      }
      return false;
    });
    body = new LinearLayout(context);
    body.setOrientation(VERTICAL);
    scoresScroll.addView(body, new FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    addView(scoresScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    // Keeps the ▲/▼ marks current as the page scrolls.
    scoresScroll.getViewTreeObserver().addOnScrollChangedListener(this::updateMore);
    footer = new LinearLayout(context);
    footer.setOrientation(VERTICAL);
    footer.setVisibility(GONE);
    inlineControls = new LinearLayout(context);
    inlineControls.setOrientation(VERTICAL);
    addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  boolean controlsOpen() { return controlsOpen; }

  /**
   * Only sets state; the buttons are built on the next update, starting at the first one.
   */
  void openControls() { controlsOpen = true; controlPosition = 0; }

  /**
   * Detaches the controls from the footer and empties the grid, so later moves and selections find
   * nothing to act on.
   */
  void closeControls() {
    controlsOpen = false;
    if (inlineControls.getParent() instanceof ViewGroup) {
      ((ViewGroup) inlineControls.getParent()).removeView(inlineControls);
    }
    controlButtons.clear();
    controlActions.clear();
    controlStaysOpen.clear();
  }

  /**
   * Clamps the index so a position past a shorter grid focuses the last button.
   */
  void focusControl() {
    if (controlsOpen && !controlButtons.isEmpty()) {
      controlButtons.get(Math.min(controlPosition, controlButtons.size() - 1)).requestFocus();
    }
  }

  /**
   * Moves within the two-column grid; from index 3, LEFT gives 2, UP gives 1 and DOWN gives 5.
   * Moves to an index outside the grid are ignored, and other keys do nothing.
   */
  void moveControl(int keyCode) {
    int target = controlPosition;
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (target % 2 == 1) target--;
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (target % 2 == 0) target++;
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        target -= 2;
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        target += 2;
        break;
      default:
        return;
    }
    if (target >= 0 && target < controlButtons.size()) {
      controlPosition = target;
      focusControl();
    }
  }

  /**
   * For controls that do not stay open, the grid is closed before the action runs. Controls that
   * stay open are focused again on a post, if the grid is still open after the action.
   */
  void selectControl() {
    if (!controlsOpen || controlPosition >= controlActions.size()) return;
    Runnable action = controlActions.get(controlPosition);
    boolean stay = controlStaysOpen.get(controlPosition);
    if (!stay) closeControls();
    action.run();
    if (stay && controlsOpen) inlineControls.post(this::focusControl);
  }

  /**
   * The slot is the index the new button will take. Even slots get a 6 dp right margin as the left
   * column, and all buttons share row width equally.
   */
  private void control(String label, String help, Runnable action, boolean stay, LinearLayout row) {
    final int slot = controlButtons.size();
    TextView view = text(label, 14, 650, GuideTokens.TEXT);
    view.setContentDescription(help);
    view.setSingleLine(true);
    view.setGravity(Gravity.CENTER);
    view.setFocusable(true);
    view.setClickable(true);
    view.setOnClickListener(pressed -> { controlPosition = slot; selectControl(); });
    view.setOnFocusChangeListener((picked, hasFocus) -> {
      view.setTextColor(hasFocus ? GuideTokens.BACKGROUND : GuideTokens.TEXT);
      view.setBackground(GuideTokens.surface(getContext(), hasFocus ? GuideTokens.FOCUS_FILL : GuideTokens.SELECTED, hasFocus, false));
    });
    view.setBackground(GuideTokens.surface(getContext(), GuideTokens.SELECTED, false, false));
    LayoutParams size = new LayoutParams(0, toPixels(42), 1);
    size.setMargins(0, 0, slot % 2 == 0 ? toPixels(6) : 0, toPixels(6));
    row.addView(view, size);
    controlButtons.add(view);
    controlActions.add(action);
    controlStaysOpen.add(stay);
  }

  private int toPixels(int dp) {
    return GuideTokens.dp(getContext(), dp);
  }

  /**
   * Rebuilds the grid from empty each time, so indices restart at 0. A negative delay is shown as
   * "Auto" in the heading.
   */
  private void buildInlineControls(int delay, boolean showReveal) {
    controlButtons.clear();
    controlActions.clear();
    controlStaysOpen.clear();
    inlineControls.removeAllViews();
    TextView head = text("SCORE TIMING · " + (delay < 0 ? "Auto" : SportsDelay.label(delay)), 12, 700, GuideTokens.BRAND);
    head.setPadding(0, toPixels(10), 0, toPixels(8));
    inlineControls.addView(head);
    LinearLayout scoring = new LinearLayout(getContext());
    scoring.setOrientation(HORIZONTAL);
    control("−5 s", "Show scores five seconds sooner", () -> controls.nudge(-5), true, scoring);
    control("+5 s", "Show scores five seconds later", () -> controls.nudge(5), true, scoring);
    inlineControls.addView(scoring);
    LinearLayout delayMode = new LinearLayout(getContext());
    delayMode.setOrientation(HORIZONTAL);
    control("Auto", "Automatic score delay", () -> controls.automatic(), false, delayMode);
    control("Off", "No score delay", () -> controls.off(), false, delayMode);
    inlineControls.addView(delayMode);
    // With the clock rows the slots are 0–1 nudges, 2–3 modes, 4–5 clock nudges and 6–7 sync.
    // Without the padding entry when unsynced, "Show scores" would land on odd slot 7 instead of
    // 8.
    if (hasClock) {
      LinearLayout clock = new LinearLayout(getContext());
      clock.setOrientation(HORIZONTAL);
      control("Clock − 1 s", "Show the match clock one second earlier", () -> controls.nudgeClock(-1), true, clock);
      control("Clock + 1 s", "Show the match clock one second later", () -> controls.nudgeClock(1), true, clock);
      inlineControls.addView(clock);
      LinearLayout lock = new LinearLayout(getContext());
      lock.setOrientation(HORIZONTAL);
      control(clockSync.synced() ? "Re-sync clock" : "Sync clock", "Type the match clock you see on screen",
          () -> controls.syncClock(), false, lock);
      if (clockSync.synced()) control("Unlock clock", "Follow the score delay again", () -> controls.clearClock(), false, lock);
      else {
        // The single sync button also fills the right-column position, so later rows keep their
        // column order.
        controlButtons.add(controlButtons.get(controlButtons.size() - 1));
        controlActions.add(controlActions.get(controlActions.size() - 1));
        controlStaysOpen.add(false);
      }
      inlineControls.addView(lock);
    }
    LinearLayout priority = new LinearLayout(getContext());
    priority.setOrientation(HORIZONTAL);
    // Without the reveal button, "Hide sports" takes the next even slot and sits in the left
    // column.
    if (showReveal) control("Show scores", "Reveal hidden scores", () -> controls.reveal(), false, priority);
    control("Hide sports", "Hide the sports screen", () -> controls.hide(), false, priority);
    inlineControls.addView(priority);
    // Keeps a position carried over from a larger grid inside the new one.
    controlPosition = Math.min(controlPosition, Math.max(0, controlButtons.size() - 1));
  }

  /**
   * Callbacks for the panel's buttons. The footer buttons and the inline grid are only offered
   * once an implementation is set through setControls.
   */
  interface Controls {
    void nudge(int seconds);

    void automatic();

    void off();

    void reveal();

    void hide();

    void syncClock();

    void nudgeClock(int seconds);

    void clearClock();
  }

  private Controls controls;
  /**
   * Default used until setClockSync supplies the shared instance.
   */
  private ClockSync clockSync = new ClockSync();
  /**
   * The last derived clock and its game id. bindClock uses them to reuse a clock for the same
   * sample and to chain following() for the same game.
   */
  private MatchClock lastClock;
  private String lastClockGame = "";
  /**
   * Recomputed on each update; it decides whether the grid gets the clock rows.
   */
  private boolean hasClock;

  void setClockSync(ClockSync next) { clockSync = next; }

  void setControls(Controls next) { controls = next; }

  void setPictureDelayMs(long delayMs) {
    pictureDelayMs = Math.max(0L, delayMs);
  }

  private TextView clockView;
  private SportsFeed.Game clockGame;

  /**
   * Only live games with a clock are bound. The same game with the same sample time reuses the
   * stored clock instead of deriving it again. A new sample is derived with following(), passing
   * the old clock only when the game is the same. The result is written back into game.clock.
   */
  private void bindClock(TextView view, SportsFeed.Game game) {
    removeCallbacks(tick);
    if (!game.live() || game.clock == null) return;
    if (lastClock != null && game.id.equals(lastClockGame)
        && game.clock.sampledAtMs == lastClock.sampledAtMs) {
      game.clock = lastClock;
    } else {
      game.clock = game.clock.following(game.id.equals(lastClockGame) ? lastClock : null);
      lastClock = game.clock;
      lastClockGame = game.id;
    }
    clockView = view;
    clockGame = game;
    showClock();
    postDelayed(tick, 1_000);
  }

  /**
   * A negative result leaves the previous text in place. Text is only written when it differs, so
   * an unchanged second does not relayout the row.
   */
  private void showClock() {
    long seconds = clockSync.seconds(clockGame.clock, System.currentTimeMillis(), pictureDelayMs);
    String value = seconds < 0 ? null : ClockSync.format(seconds);
    if (value != null && !value.contentEquals(clockView.getText())) clockView.setText(value);
  }

  private int touchDownScroll;

  private float touchDownX;

  private float touchDownY;

  /**
   * Stops the tick so no callback runs on a detached panel.
   */
  @Override
  protected void onDetachedFromWindow() {
    removeCallbacks(tick);
    super.onDetachedFromWindow();
  }

  /**
   * Short form: scores are hidden per state.withheld, with no status line, no delay value (-1) and
   * no reveal button.
   */
  void update(SportsTracker.State state) {
    update(state, state.withheld, "", -1, false);
  }

  void update(SportsTracker.State state, boolean hide, String status, int delaySeconds, boolean revealable) {
    update(state, hide, status, delaySeconds, revealable, null, false);
  }

  /**
   * Rebuilds the footer first, then the body; the body is cleared and the tab row hidden before
   * the new content is drawn.
   */
  void update(SportsTracker.State state, boolean hide, String status, int delaySeconds,
              boolean revealable, SportsFeed.Stats stats, boolean scoreOnly) {
    this.hide = hide;
    this.highlightedStats = stats;
    this.compactScores = scoreOnly;
    clockView = null;
    hasClock = state.game != null && !state.game.field() && state.game.live()
        && state.game.clock != null;
    // Read before the footer is cleared, since removing the views drops their focus.
    boolean hadControlFocus = inlineControls.hasFocus();
    footer.removeAllViews();
    footer.setVisibility(GONE);
    boolean hasStatus = status != null && !status.isEmpty();
    // The quick footer buttons need pointer mode, a Controls implementation, a closed grid, and a
    // delay value or something to reveal; while the grid is open it replaces them.
    boolean canAdjust = GuideTokens.pointer && controls != null && !controlsOpen
        && (delaySeconds >= 0 || revealable);
    if (hasStatus || canAdjust || controlsOpen) {
      footer.setVisibility(VISIBLE);
    if (hasStatus) {
      TextView info = text(status, 12, 500, GuideTokens.SECONDARY);
      info.setSingleLine(false);
      // The status is held to two lines while the grid is open, leaving room for the buttons.
      info.setMaxLines(controlsOpen ? 2 : 3);
      info.setPadding(0, toPixels(12), 0, 0);
      footer.addView(info);
    }
    if (canAdjust) {
      LinearLayout actions = new LinearLayout(getContext());
      actions.setGravity(Gravity.CENTER_VERTICAL);
      actions.setPadding(0, toPixels(8), 0, 0);
      if (delaySeconds >= 0) {
        TextView earlier = pill("− 5 s", () -> controls.nudge(-5));
        earlier.setContentDescription("Scores 5 seconds sooner, now " + delaySeconds + " seconds behind");
        actions.addView(earlier);
        TextView amount = text(delaySeconds + " s", 13, 700, GuideTokens.TEXT);
        amount.setGravity(Gravity.CENTER);
        amount.setPadding(toPixels(8), 0, toPixels(8), 0);
        actions.addView(amount);
        TextView later = pill("+ 5 s", () -> controls.nudge(5));
        later.setContentDescription("Scores 5 seconds later, now " + delaySeconds + " seconds behind");
        actions.addView(later);
      }
      if (revealable) {
        // An 8 dp spacer separates the reveal button from the delay buttons.
        actions.addView(new android.view.View(getContext()), new LayoutParams(toPixels(8), 1));
        actions.addView(pill("Show scores", () -> controls.reveal()));
      }
      footer.addView(actions);
    }
    if (controlsOpen && controls != null) {
      buildInlineControls(delaySeconds, revealable);
      footer.addView(inlineControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      if (hadControlFocus) inlineControls.post(this::focusControl);
    }
    }
    // Redrawing the same match, or the same channel and title, restores the old offset after
    // layout. Any other content starts at the top, and a posted restore is skipped if the content
    // changed before it ran.
    String context = state.game == null ? "programme:" + state.channel + "|" + state.title : "match:" + state.game.id;
    int offset = context.equals(scrollFor) ? scoresScroll.getScrollY() : 0;
    scrollFor = context;
    body.removeAllViews();
    tabRow.setVisibility(GONE);
    scoresScroll.post(() -> {
      if (context.equals(scrollFor)) scoresScroll.scrollTo(0, offset);
    });

    // Programmes without a matched game show their title and description instead of scores.
    if (state.generic()) {
      displayGames.clear();
      programme(state);
      return;
    }
    SportsFeed.Game game = state.game;
    if (game == null) { displayGames.clear(); return; }
    league.setText(state.league.name.toUpperCase(Locale.getDefault()));
    live.setVisibility(game.live() ? VISIBLE : GONE);
    // Field events show a leaderboard, or only a notice when hidden, and never get tabs.
    if (game.field()) {
      if (this.hide) { hiddenLeaderboard(game); return; }
      leaderboard(game);
      return;
    }
    // Order matters: detailsOver may replace the list that scores() just drew with a detail page.
    scores(state);
    detailsOver(state);
  }

  /**
   * Shows the sport in the header and stacks the title, channel, description and a no-scores
   * notice.
   */
  private void programme(SportsTracker.State state) {
    league.setText(state.sport.toUpperCase(Locale.getDefault()));
    live.setVisibility(GONE);
    TextView title = text(state.title, 17, 700, GuideTokens.TEXT);
    title.setSingleLine(false);
    title.setMaxLines(3);
    body.addView(title);
    if (!state.channel.isEmpty()) {
      TextView channel = text(state.channel, 12, 500, GuideTokens.SECONDARY);
      channel.setPadding(0, toPixels(4), 0, 0);
      body.addView(channel);
    }
    String description = state.detail == null ? "" : state.detail.trim();
    if (!description.isEmpty()) {
      TextView used = text(description, 13, 400, Color.rgb(197, 203, 215));
      used.setSingleLine(false);
      used.setMaxLines(9);
      used.setLineSpacing(0, 1.15f);
      used.setPadding(0, toPixels(12), 0, 0);
      body.addView(used);
    }
    TextView none = text("No live scores for " + state.sport.toLowerCase(Locale.getDefault()) + " yet", 12, 500, GuideTokens.SECONDARY);
    none.setPadding(0, toPixels(14), 0, 0);
    body.addView(none);
  }

  /**
   * Sorts the other games live, then upcoming, then finished, each by start time, and puts the
   * watched game first. If the highlighted game is no longer listed, browsing and the channel list
   * end.
   */
  private void scores(SportsTracker.State state) {
    List<SportsFeed.Game> others = new ArrayList<>(state.games);
    others.sort((first, second) -> {
      int rank = Integer.compare(rank(first), rank(second));
      return rank != 0 ? rank : Long.compare(first.start, second.start);
    });
    others.removeIf(item -> item.id.equals(state.game.id));
    displayGames.clear();
    displayGames.add(state.game);
    for (SportsFeed.Game item : others) {
      if (displayGames.size() >= MAX_GAMES) break;
      displayGames.add(item);
    }
    boolean held = false;
    for (SportsFeed.Game game : displayGames) if (game.id.equals(highlightedId)) held = true;
    if (!held) {
      browsing = false;
      highlightedId = state.game.id;
      closeChannels();
    }
    if (channelsOpen) { channelList(); return; }
    for (SportsFeed.Game game : displayGames) {
      boolean showing = game.id.equals(state.game.id);
      boolean highlight = browsing ? game.id.equals(highlightedId) : showing;
      // Outside browsing the watched game is drawn as a status note, since its details appear in
      // the tabs; while browsing it gets a full row.
      if (showing && !browsing) body.addView(watchedNote(game));
      else body.addView(compactScores ? compactRow(game, showing, highlight) : gameRow(game, showing, highlight));
    }
    if (browsing) {
      final String target = highlightedId;
      // After layout, scrolls the highlighted row into view using its index in displayGames as the
      // body child index, and leaves 8 dp above it.
      scoresScroll.post(() -> {
        if (!browsing || !target.equals(highlightedId)) return;
        for (int i = 0; i < displayGames.size(); i++) {
          if (!displayGames.get(i).id.equals(target) || i >= body.getChildCount()) continue;
          android.view.View selected = body.getChildAt(i);
          int top = scoresScroll.getScrollY();
          int bottom = top + scoresScroll.getHeight();
          if (selected.getTop() < top || selected.getBottom() > bottom) {
            scoresScroll.smoothScrollTo(0, Math.max(0, selected.getTop() - toPixels(8)));
          }
          return;
        }
      });
    }
  }

  /**
   * Sort key: 0 live, 1 not yet finished or started, 2 finished.
   */
  private static int rank(SportsFeed.Game game) {
    if (game.live()) return 0;
    if (game.finished()) return 2;
    return 1;
  }

  /**
   * Chooses the note: a not-started message for "pre" games, a loading message until details for
   * this game arrive, then a message based on whether any detail page exists.
   */
  private android.view.View watchedNote(SportsFeed.Game game) {
    String text;
    if (game.state.equals("pre")) text = "Not started yet · details appear closer to kick-off";
    else if (details != null && game.id.equals(detailsFor)) {
      text = MatchPages.available(details, hide).isEmpty()
          ? "No match details for this game yet"
          : "Now watching · other games below";
    } else {
      text = "Loading match details…";
    }
    TextView view = text(text, 13, 500, GuideTokens.SECONDARY);
    view.setSingleLine(false);
    view.setMaxLines(2);
    view.setPadding(toPixels(8), toPixels(6), toPixels(8), toPixels(10));
    return view;
  }

  private SportsFeed.Stats highlightedStats;

  /**
   * One row with both teams stacked on the left and the status on the right. The picked row may
   * add goal lines, fallback scorers from highlightedStats when the game has no goals, and the
   * summary; none of these appear while scores are hidden.
   */
  private android.view.View gameRow(SportsFeed.Game game, boolean watched, boolean picked) {
    LinearLayout row = new LinearLayout(getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(toPixels(8), toPixels(6), toPixels(8), toPixels(6));
    if (picked) row.setBackground(GuideTokens.surface(getContext(), GuideTokens.SELECTED, browsing, true));
    else if (watched) row.setBackground(GuideTokens.rounded(getContext(), Color.argb(46, 255, 255, 255), 8));
    LinearLayout scores = new LinearLayout(getContext());
    scores.setOrientation(VERTICAL);
    SportsFeed.Competitor home = game.home();
    SportsFeed.Competitor away = game.away();
    for (SportsFeed.Competitor team : new SportsFeed.Competitor[] { home, away }) {
      scores.addView(side(team, game, watched));
      // Goals are skipped for rows that are not picked, while hidden, and for the watched row when
      // its timeline page exists.
      if (!picked || hide || watched && hasTimeline(game)) continue;
      java.util.List<SportsFeed.Goal> shown = SportsFeed.goalsOf(game, team);
      // Shows the last five goals; with seven goals, indices 2 to 6 are shown.
      int start = Math.max(0, shown.size() - MAX_GOALS);
      for (SportsFeed.Goal goal : shown.subList(start, shown.size())) {
        TextView moment = text((goal.redCard ? "🟥 " : "⚽ ") + goal.text(), 12, 500, Color.rgb(197, 203, 215));
        moment.setPadding(toPixels(8), 0, 0, toPixels(2));
        scores.addView(moment);
      }
    }
    if (picked && !hide && game.goals.isEmpty() && highlightedStats != null) {
      int shown = 0;
      for (String scorer : highlightedStats.scorers) {
        if (shown++ >= MAX_GOALS) break;
        TextView line = text(scorer, 12, 500, GuideTokens.SECONDARY);
        line.setPadding(toPixels(8), 0, 0, toPixels(2));
        scores.addView(line);
      }
    }
    if (picked && !hide && !game.summary.isEmpty()) {
      TextView summary = text(game.summary, 12, 500, Color.rgb(197, 203, 215));
      summary.setSingleLine(false);
      summary.setMaxLines(2);
      summary.setPadding(toPixels(8), toPixels(2), 0, toPixels(2));
      scores.addView(summary);
    }
    row.addView(scores, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    TextView phase = text(statusText(game), 12, 700, game.live() ? GuideTokens.BRAND : GuideTokens.SECONDARY);
    phase.setGravity(Gravity.CENTER);
    phase.setPadding(toPixels(8), 0, 0, 0);
    // Only the watched row's status follows the live clock.
    if (watched) bindClock(phase, game);
    phase.setMinWidth(toPixels(58));
    phase.setMaxWidth(toPixels(104));
    row.addView(phase, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    LayoutParams size = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // The watched row has no top margin and a 6 dp gap below it; other rows get 2 dp above.
    size.setMargins(0, toPixels(watched ? 0 : 2), 0, toPixels(watched ? 6 : 0));
    row.setLayoutParams(size);
    // The spoken label drops the scores while hidden.
    row.setContentDescription(hide
        ? name(home) + " against " + name(away) + ", scores hidden"
        : name(home) + " " + score(home) + ", " + name(away) + " " + score(away) + ", "
            + statusText(game));
    return row;
  }

  /**
   * Lays out home, score and away in one line, then the status. The center shows "vs" before the
   * start, dashes while hidden, or the score. The picked row lists up to five goals, each tagged
   * with its team.
   */
  private android.view.View compactRow(SportsFeed.Game game, boolean watched, boolean picked) {
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(VERTICAL);
    row.setPadding(toPixels(8), toPixels(7), toPixels(8), toPixels(7));
    if (picked) row.setBackground(GuideTokens.surface(getContext(), GuideTokens.SELECTED, browsing, true));
    else if (watched) row.setBackground(GuideTokens.rounded(getContext(), GuideTokens.SURFACE, 8));
    LinearLayout line = new LinearLayout(getContext());
    line.setGravity(Gravity.CENTER_VERTICAL);
    SportsFeed.Competitor home = game.home();
    SportsFeed.Competitor away = game.away();
    TextView homeTeam = text(abbrev(home), 14, picked ? 700 : 600, GuideTokens.TEXT);
    TextView center = text(game.state.equals("pre") ? "vs"
        : hide ? "–  –" : score(home) + " – " + score(away), 16, 700, GuideTokens.TEXT);
    TextView awayTeam = text(abbrev(away), 14, picked ? 700 : 600, GuideTokens.TEXT);
    TextView phase = text(statusText(game), 12, 700, game.live() ? GuideTokens.BRAND : GuideTokens.SECONDARY);
    if (watched) bindClock(phase, game);
    homeTeam.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    homeTeam.setPadding(0, 0, toPixels(7), 0);
    center.setGravity(Gravity.CENTER);
    awayTeam.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    awayTeam.setPadding(toPixels(7), 0, 0, 0);
    phase.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    phase.setPadding(toPixels(4), 0, 0, 0);
    line.addView(homeTeam, new LayoutParams(0, toPixels(32), 1));
    center.setMinWidth(toPixels(74));
    phase.setMinWidth(toPixels(51));
    phase.setMaxWidth(toPixels(104));
    line.addView(center, new LayoutParams(LayoutParams.WRAP_CONTENT, toPixels(32)));
    line.addView(awayTeam, new LayoutParams(0, toPixels(32), 1));
    line.addView(phase, new LayoutParams(LayoutParams.WRAP_CONTENT, toPixels(32)));
    row.addView(line);
    if (picked && !hide) {
      int done = 0;
      for (SportsFeed.Goal goal : game.goals) {
        if (done++ >= MAX_GOALS) break;
        // A goal whose team id matches neither side gets no tag; a missing competitor compares as
        // an empty id.
        String side = goal.teamId.equals(home == null ? "" : home.id) ? " · " + abbrev(home)
            : goal.teamId.equals(away == null ? "" : away.id) ? " · " + abbrev(away) : "";
        TextView moment = text((goal.redCard ? "🟥 " : "⚽ ") + goal.text() + side, 12, 500, GuideTokens.SECONDARY);
        moment.setPadding(toPixels(6), 0, 0, toPixels(3));
        row.addView(moment);
      }
      // Scorers from highlightedStats are shown only when no goal line was drawn.
      if (done == 0 && highlightedStats != null) {
        for (String scorer : highlightedStats.scorers) {
          if (done++ >= MAX_GOALS) break;
          TextView line2 = text(scorer, 12, 500, GuideTokens.SECONDARY);
          line2.setPadding(toPixels(6), 0, 0, toPixels(3));
          row.addView(line2);
        }
      }
      if (!game.summary.isEmpty()) {
        TextView summary = text(game.summary, 12, 500, GuideTokens.SECONDARY);
        summary.setSingleLine(false);
        summary.setMaxLines(2);
        summary.setPadding(toPixels(6), toPixels(2), 0, 0);
        row.addView(summary);
      }
    }
    row.setContentDescription(hide
        ? name(home) + " against " + name(away) + ", scores hidden"
        : name(home) + " " + score(home) + ", " + name(away) + " " + score(away) + ", "
            + statusText(game));
    return row;
  }

  private static String score(SportsFeed.Competitor team) {
    return team == null ? "" : team.score;
  }

  /**
   * Uses the trimmed abbreviation if it is 1–4 characters long. Otherwise it falls back to the
   * short name, then the full name, cutting anything over four characters to three: "Rovers" gives
   * "ROV". A missing team gives a dash.
   */
  static String abbrev(SportsFeed.Competitor team) {
    if (team == null) return "—";
    String value = team.abbreviation == null ? "" : team.abbreviation.trim();
    if (value.isEmpty() || value.length() > 4) {
      value = team.shortName == null ? "" : team.shortName.trim();
      if (value.isEmpty()) value = team.name == null ? "" : team.name.trim();
      if (value.length() > 4) value = value.substring(0, 3);
    }
    return value.toUpperCase(Locale.ROOT);
  }

  /**
   * One team line with its name and score. Losing teams in finished games are greyed unless scores
   * are hidden. A live team's note is stacked under the line in an extra wrapper.
   */
  private android.view.View side(SportsFeed.Competitor team, SportsFeed.Game game, boolean large) {
    LinearLayout row = new LinearLayout(getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, toPixels(2), 0, toPixels(2));
    if (team != null) {
      boolean scheduled = game.state.equals("pre");
      TextView teamName = text(name(team), large ? 16 : 14, large ? 650 : 500,
          !scheduled && !hide && game.finished() && !team.winner ? GuideTokens.SECONDARY : GuideTokens.TEXT);
      row.addView(teamName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      TextView value = text(scheduled ? "" : hide ? "–" : team.score, large ? 17 : 15, 700, GuideTokens.TEXT);
      value.setGravity(Gravity.END);
      row.addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      if (!hide && !team.note.isEmpty() && game.live() && !scheduled) {
        LinearLayout stacked = new LinearLayout(getContext());
        stacked.setOrientation(VERTICAL);
        stacked.addView(row);
        TextView note = text(team.note, 12, 500, Color.rgb(197, 203, 215));
        note.setPadding(toPixels(8), 0, 0, toPixels(2));
        stacked.addView(note);
        return stacked;
      }
    }
    return row;
  }

  /**
   * Prefers the short name and falls back to the full name when it is empty.
   */
  private static String name(SportsFeed.Competitor team) {
    if (team == null) return "";
    return team.shortName.isEmpty() ? team.name : team.shortName;
  }

  /**
   * Games not yet started with a known start time show it in the device's 12/24-hour format;
   * otherwise the feed's detail text is shown.
   */
  private String statusText(SportsFeed.Game game) {
    if (game.state.equals("pre")) {
      if (game.start > 0) return DateFormat.getTimeFormat(getContext())
          .format(new Date(game.start));
      return game.detail;
    }
    return game.detail;
  }

  private void hiddenLeaderboard(SportsFeed.Game game) {
    TextView title = text(game.name, 14, 650, GuideTokens.TEXT);
    title.setPadding(0, 0, 0, toPixels(6));
    body.addView(title);
    TextView none = text("The leaderboard is hidden", 12, 500, GuideTokens.SECONDARY);
    body.addView(none);
  }

  /**
   * Shows the event name and status, then a row per competitor: position from competitor.order,
   * name and score, in feed order.
   */
  private void leaderboard(SportsFeed.Game game) {
    TextView title = text(game.name, 14, 650, GuideTokens.TEXT);
    title.setPadding(0, 0, 0, toPixels(6));
    body.addView(title);
    TextView status = text(game.detail, 12, 700, game.live() ? GuideTokens.BRAND : GuideTokens.SECONDARY);
    status.setPadding(0, 0, 0, toPixels(8));
    body.addView(status);
    for (int i = 0; i < game.competitors.size() && i < MAX_ROWS; i++) {
      SportsFeed.Competitor competitor = game.competitors.get(i);
      LinearLayout row = new LinearLayout(getContext());
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(0, toPixels(4), 0, toPixels(4));
      TextView position = text(String.valueOf(competitor.order), 13, 700, GuideTokens.SECONDARY);
      TextView person = text(competitor.name, 14, 500, GuideTokens.TEXT);
      TextView value = text(competitor.score, 14, 700, GuideTokens.TEXT);
      value.setGravity(Gravity.END);
      row.addView(position, new LayoutParams(toPixels(28), LayoutParams.WRAP_CONTENT));
      row.addView(person, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      row.addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      body.addView(row);
    }
  }

  /** A channel the programme is on, offered as a place to watch it. */
  static final class ChannelRow {
    /**
     * Returned by selectedChannel for the row under the cursor.
     */
    final String id;
    final String name;
    final String title;

    /**
     * Marks the channel already tuned; it sets the starting cursor and adds " · Watching" to the
     * label.
     */
    final boolean watching;

    ChannelRow(String id, String name, String title, boolean watching) {
      this.id = id;
      this.name = name;
      this.title = title;
      this.watching = watching;
    }
  }
}
