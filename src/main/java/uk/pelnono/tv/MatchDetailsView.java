/*
 * Shows one match as a header, a row of tabs and a fixed-height scrolling page, starting with a
 * loading message. A caller then either passes parsed details to show or calls failed. show asks
 * MatchPages which pages apply, builds one focusable tab per page and selects the first. Selecting
 * records the tab index, recolours the tabs and rebuilds the page contents through MatchPages. Tab
 * positions map to page ids through shown, so tabViews and shown must stay index-aligned.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** One match's event timeline and rosters; `hideScores` keeps spoiler games score-free. */
final class MatchDetailsView extends LinearLayout {
  private final SportsFeed.Game game;
  private final boolean hideScores;
  private final LinearLayout tabs;
  private final ScrollView scroll;
  private final LinearLayout page;
  private final List<TextView> tabViews = new ArrayList<>();
  /**
   * Page ids from MatchPages.available in tab order; entry i is the page behind tabViews entry i,
   * and current indexes both lists.
   */
  private final List<Integer> shown = new ArrayList<>();
  private MatchDetails details;
  private int current;

  MatchDetailsView(Context context, SportsFeed.Game game, boolean hideScores) {
    super(context);
    this.game = game;
    this.hideScores = hideScores;
    setOrientation(LinearLayout.VERTICAL);
    setPadding(dp(20), dp(8), dp(20), dp(8));

    TextView title = text(SportsGuide.title(game), 20, GuideTokens.TEXT, true);
    title.setSingleLine(false);
    title.setMaxLines(2);
    addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView headline = text(headline(), 14, GuideTokens.SECONDARY, false);
    LinearLayout.LayoutParams headlineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    headlineParams.topMargin = dp(2);
    addView(headline, headlineParams);

    tabs = new LinearLayout(context);
    tabs.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    tabParams.topMargin = dp(12);
    addView(tabs, tabParams);

    scroll = new ScrollView(context);
    scroll.setFocusable(true);
    scroll.setVerticalScrollBarEnabled(false);
    page = new LinearLayout(context);
    page.setOrientation(VERTICAL);
    page.setPadding(0, dp(8), 0, dp(8));
    scroll.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The page scrolls inside a fixed height, so the header and tabs keep their place however long
    // a page is.
    LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(320));
    scrollParams.topMargin = dp(8);
    addView(scroll, scrollParams);

    message("Loading match details\u2026");
  }

  private String headline() {
    // With scores hidden and game.field() false, only the league name is shown (empty with no
    // league), so neither the score nor the detail text can leak.
    if (hideScores && !game.field()) {
      return game.league == null ? "" : game.league.name;
    }
    List<String> parts = new ArrayList<>();
    if (game.league != null) parts.add(game.league.name);
    SportsFeed.Competitor home = game.home();
    SportsFeed.Competitor away = game.away();
    // The score is added only when both sides have one; for example, league name, scores 2 and 1
    // and a detail join as "name · 2–1 · detail".
    if (!game.field() && home != null && away != null && !home.score.isEmpty() && !away.score.isEmpty()) {
      parts.add(home.score + "\u2013" + away.score);
    }
    if (!game.detail.isEmpty()) parts.add(game.detail);
    return TextUtils.join(" · ", parts);
  }

  void show(MatchDetails details) {
    this.details = details;
    // Everything from a previous call is cleared first, so calling show again replaces the tabs
    // instead of stacking them.
    shown.clear();
    tabs.removeAllViews();
    tabViews.clear();
    shown.addAll(MatchPages.available(details, hideScores));
    if (shown.isEmpty()) {
      message(hideScores ? "Lineups aren't available for this game yet." : "No match details are available for this game yet.");
      return;
    }
    for (int i = 0; i < shown.size(); i++) {
      TextView tab = text(MatchPages.NAMES[shown.get(i)], 15, GuideTokens.SECONDARY, true);
      tab.setFocusable(true);
      tab.setPadding(dp(14), dp(8), dp(14), dp(8));
      tab.setGravity(Gravity.CENTER);
      // Captures the tab position, not the page id; select maps it through shown.
      final int page = i;
      tab.setOnClickListener(v -> select(page));
      tab.setOnFocusChangeListener(
          (v, focused) -> {
            if (focused) {
              select(page);
            } else {
              // Losing focus only repaints, so the highlight leaves this tab while the selected
              // page stays put.
              paint();
            }
          });
      tab.setOnKeyListener(
          (v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // D-pad down hands focus to the scroll view so the page can be scrolled; other keys
            // fall through to default navigation.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
              scroll.requestFocus();
              return true;
            }
            return false;
          });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.rightMargin = dp(6);
      tabs.addView(tab, params);
      tabViews.add(tab);
    }
    // Builds the first page, then gives the remote a starting focus; the focus listener selects
    // the same tab again.
    select(0);
    tabViews.get(0).requestFocus();
  }

  void failed() {
    message("Match details couldn't be loaded. Check the connection and try again.");
  }

  private void select(int index) {
    current = index;
    paint();
    build(shown.get(index));
    // Each newly built page starts at the top rather than at the previous page's scroll position.
    scroll.scrollTo(0, 0);
  }

  private void paint() {
    for (int i = 0; i < tabViews.size(); i++) {
      TextView tab = tabViews.get(i);
      boolean selected = i == current;
      boolean focused = tab.isFocused();
      // Focus outranks selection: a focused tab gets background-coloured text on the focus fill, a
      // selected unfocused one the brand colour.
      tab.setTextColor(focused ? GuideTokens.BACKGROUND : (selected ? GuideTokens.BRAND : GuideTokens.SECONDARY));
      tab.setBackground(focused ? GuideTokens.rounded(getContext(), GuideTokens.FOCUS_FILL, 10) : null);
    }
  }

  private void build(int page) {
    // A fresh MatchPages is made on every call and writes the chosen page into the page container.
    new MatchPages(getContext(), this.page, game, details, false).build(page);
  }

  private void message(String value) {
    page.removeAllViews();
    TextView message = text(value, 15, GuideTokens.SECONDARY, false);
    message.setSingleLine(false);
    page.addView(message);
  }

  /**
   * Views start single-line with an end ellipsis; the title and messages turn wrapping back on
   * after this returns.
   */
  private TextView text(String value, int sp, int color, boolean bold) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTypeface(bold ? GuideTokens.bold() : GuideTokens.regular());
    view.setIncludeFontPadding(false);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  private int dp(int value) {
    return GuideTokens.dp(getContext(), value);
  }
}
