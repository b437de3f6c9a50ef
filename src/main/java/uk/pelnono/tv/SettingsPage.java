/*
 * Builds a settings screen driven by D-pad or pointer: a column of section buttons beside a pane
 * whose rows are rebuilt from a Builder callback whenever the section, the sub-page stack or the
 * grab state changes. section() registers a button with its Builder; show(), push() and back()
 * choose which Builder runs, and rebuild() clears the pane and hands a fresh Pane to it. The Pane
 * methods append views and call wire(), which records each focusable row in rows with its Mover at
 * the same index, so focus movement, refresh and grabbing all work by row index. A grab marks one
 * movable row whose Mover reorders the caller's data while the page swaps views or rebuilds to
 * match. setNarrow() moves the sidebar into a horizontal strip above the pane.
 */
package uk.pelnono.tv;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class SettingsPage extends LinearLayout {
  /**
   * Receives the exit upward: top() runs when Up is pressed on the first section button, on any
   * button of the narrow strip, or on the first pane row.
   */
  interface Host {
    void top();
  }

  /**
   * Fills a Pane with rows; rebuild() removes every view and clears the row lists before each
   * call, so the builder must add all of its rows again every time.
   */
  interface Builder {
    void build(SettingsPage.Pane pane);
  }

  /**
   * Receives a choice row's new option index: the next one with wrap-around on OK, a neighbour on
   * Left or Right, or the tapped segment.
   */
  interface Pick {
    void pick(int index);
  }
  /**
   * Receives the new on/off state from a toggle row.
   */
  interface Flip {
    void set(boolean on);
  }
  /**
   * Reorders the caller's data and reports whether it did; delta is -1 or 1 for one step and -2 or
   * 2 from jump() for the top or the bottom. Views are rearranged only when this returns true.
   */
  interface Mover {
    boolean move(int delta);
  }
  /**
   * Handles Left (-1) or Right (1) on a row; returning false lets the key fall through to the
   * default Left and Right handling.
   */
  private interface Stepper {
    boolean step(int delta);
  }

  /**
   * One pushed sub-page: its title, the builder that fills it, and two saved row indexes used to
   * restore focus.
   */
  private static final class Page {
    final String title;
    final Builder builder;
    /**
     * Index of the row that was focused on the page below when this one was pushed; back()
     * refocuses it, treating -1 (nothing focused) as 0.
     */
    int origin;
    /**
     * This page's own focused row, saved by push() when another page goes on top; -1 until then,
     * and focusDefault() clamps it to 0.
     */
    int focus = -1;

    Page(String title, Builder builder, int origin) {
      this.title = title;
      this.builder = builder;
      this.origin = origin;
    }
  }
  /**
   * Toggle drawn as a rounded track with a circular knob; it never takes focus itself, and its
   * focused flag only changes colours, set by the owning row's focus listener.
   */
  private static final class Switch extends View {
    private boolean on;
    private boolean focused;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    Switch(android.content.Context context, boolean on) {
      super(context);
      this.on = on;
      setFocusable(false);
      // Kept out of accessibility because the owning row's content description already carries the
      // on/off state.
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setFocused(boolean focused) {
      this.focused = focused;
      invalidate();
    }

    void setOn(boolean on) {
      this.on = on;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float width = getWidth();
      float height = getHeight();
      // Half the height makes the track ends fully round; the knob is inset by 14% of the height,
      // so for a 22dp track the knob radius is 11 - 3.08 = 7.92dp.
      float radius = height / 2f;
      float inset = height * .14f;
      track.set(0, 0, width, height);
      // On wins over focused, so a switched-on track keeps the brand colour whatever the focus.
      paint.setColor(on ? GuideTokens.BRAND : focused ? GuideTokens.ink(40) : Color.argb(46, 255, 255, 255));
      canvas.drawRoundRect(track, radius, radius, paint);
      paint.setColor(on ? GuideTokens.BACKGROUND : focused ? ON_FOCUS_SECONDARY : GuideTokens.SECONDARY);
      // The knob centre sits one radius in from the right end when on and from the left end when
      // off.
      canvas.drawCircle(on ? width - radius : radius, radius, radius - inset, paint);
    }
  }

  static final int WARN = Color.rgb(255, 138, 150);

  static final int OK = Color.rgb(91, 192, 138);

  // Colour for SECONDARY-dimmed text while its row is focused.
  static final int ON_FOCUS_SECONDARY = Color.rgb(58, 66, 86);

  private final Host host;
  private final LinearLayout sidebar;
  private ScrollView sideScroll;
  private View rule;
  private final LinearLayout pane;
  private final TextView paneEyebrow;
  private final TextView paneTitle;
  private final Button backButton;
  private final ScrollView paneScroll;
  private final LinearLayout paneList;
  private final List<Button> sectionButtons = new ArrayList<>();
  private final List<Builder> sectionBuilders = new ArrayList<>();
  /**
   * Sub-pages pushed over the current section, the last one shown; empty means the section's own
   * Builder fills the pane.
   */
  private final ArrayList<Page> stack = new ArrayList<>();
  /**
   * Focusable rows of the current pane in order, refilled by every rebuild; positions in this list
   * are the indexes used by focus moves, grab and Page.origin.
   */
  private final ArrayList<View> rows = new ArrayList<>();
  /**
   * Parallel to rows: the Mover of the row at the same index, or null for rows that cannot be
   * moved.
   */
  private final ArrayList<Mover> movers = new ArrayList<>();
  /**
   * Note, detail and picture views; if a sub-page ends up with no wired rows, rebuild wires these
   * so the page can still take focus.
   */
  private final ArrayList<View> readOnly = new ArrayList<>();
  private int section;
  /**
   * Index into rows of the grabbed row, or -1 when nothing is grabbed.
   */
  private int grab = -1;
  /**
   * Set when a held confirm key starts a grab, so the rest of that press, its key-up included,
   * neither clicks nor puts the row down again.
   */
  private boolean heldConfirm;
  /**
   * Exists only while narrow; setNarrow(false) removes it and sets it back to null.
   */
  private android.widget.HorizontalScrollView phoneSections;
  private boolean narrow;

  /**
   * Builds the wide layout: a 248dp sidebar scroller, a hairline rule, and the pane taking the
   * remaining width by weight.
   */
  SettingsPage(android.content.Context context, Host host) {
    super(context);
    this.host = host;
    setOrientation(HORIZONTAL);
    setBackground(GuideTokens.backdrop());
    setPadding(0, dp(20), 0, 0);

    sidebar = new LinearLayout(context);
    sidebar.setOrientation(VERTICAL);
    sideScroll = new ScrollView(context);
    sideScroll.setVerticalScrollBarEnabled(false);
    sideScroll.setFocusable(false);
    sideScroll.addView(sidebar, new android.widget.FrameLayout.LayoutParams(-1, -2));
    addView(sideScroll, new LayoutParams(dp(248), -1));

    rule = new View(context);
    rule.setBackgroundColor(GuideTokens.HAIRLINE);
    // Math.max keeps the rule at least one pixel wide on low-density screens where dp(1) could
    // round to zero.
    LayoutParams ruleParams = new LayoutParams(Math.max(1, dp(1)), -1);
    ruleParams.setMargins(dp(16), 0, dp(24), dp(8));
    addView(rule, ruleParams);

    pane = new LinearLayout(context);
    pane.setOrientation(VERTICAL);
    paneEyebrow = text("", 12, 700, GuideTokens.SECONDARY);
    paneEyebrow.setLetterSpacing(.12f);
    paneEyebrow.setAllCaps(true);
    paneEyebrow.setPadding(dp(16), 0, 0, dp(2));
    paneTitle = text("", 22, 700, GuideTokens.TEXT);
    paneTitle.setPadding(dp(16), 0, 0, dp(10));
    paneTitle.setSingleLine(true);
    paneTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
    pane.addView(paneEyebrow);
    android.widget.LinearLayout titleRow = new android.widget.LinearLayout(context);
    titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
    backButton = new Button(context);
    backButton.setText("‹  Back");
    backButton.setAllCaps(false);
    backButton.setTextSize(14);
    backButton.setSingleLine(true);
    backButton.setPadding(dp(14), 0, dp(16), 0);
    GuideTokens.pill(backButton, false);
    // Not focusable, so D-pad navigation never lands on it; it serves pointer input only.
    backButton.setFocusable(false);
    backButton.setOnClickListener(v -> back());
    android.widget.LinearLayout.LayoutParams backParams =
        new android.widget.LinearLayout.LayoutParams(-2, dp(36));
    backParams.setMargins(dp(12), 0, 0, dp(10));
    titleRow.addView(backButton, backParams);
    backButton.setVisibility(GONE);
    // Weight 1 lets the title take what the back button leaves and end in an ellipsis.
    titleRow.addView(paneTitle, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
    pane.addView(titleRow);
    paneScroll = new ScrollView(context);
    paneScroll.setFillViewport(true);
    paneScroll.setVerticalScrollBarEnabled(false);
    paneScroll.setClipToPadding(false);
    paneScroll.setPadding(0, 0, 0, dp(40));
    paneList = new LinearLayout(context);
    paneList.setOrientation(VERTICAL);
    paneScroll.addView(paneList, new android.widget.FrameLayout.LayoutParams(-1, -2));
    // Zero height with weight 1 makes the row list fill the space below the title row.
    pane.addView(paneScroll, new LayoutParams(-1, 0, 1));
    addView(pane, new LayoutParams(0, -1, 1));
  }

  // On a narrow screen the sidebar collapses to a horizontal strip of
  // sections above the pane.
  void setNarrow(boolean narrow) {
    // Returning early on an unchanged value matters: the else branch dereferences phoneSections,
    // which is null until narrow has been set once.
    if (this.narrow == narrow) return;
    this.narrow = narrow;
    if (narrow) {
      // The sidebar must leave sideScroll before joining the horizontal strip, because an Android
      // view can have only one parent.
      sideScroll.removeView(sidebar);
      sideScroll.setVisibility(GONE);
      rule.setVisibility(GONE);
      setOrientation(VERTICAL);
      sidebar.setOrientation(HORIZONTAL);
      phoneSections = new android.widget.HorizontalScrollView(getContext());
      phoneSections.setHorizontalScrollBarEnabled(false);
      phoneSections.addView(sidebar, new android.widget.FrameLayout.LayoutParams(-2, -1));
      // Index 0 places the strip above the pane now that this layout is vertical.
      addView(phoneSections, 0, new LayoutParams(-1, dp(52)));
      pane.setLayoutParams(new LayoutParams(-1, 0, 1));
    } else {
      phoneSections.removeView(sidebar);
      removeView(phoneSections);
      phoneSections = null;
      sidebar.setOrientation(VERTICAL);
      sideScroll.addView(sidebar, new android.widget.FrameLayout.LayoutParams(-1, -2));
      sideScroll.setVisibility(VISIBLE);
      rule.setVisibility(VISIBLE);
      setOrientation(HORIZONTAL);
      pane.setLayoutParams(new LayoutParams(0, -1, 1));
    }
    // Restyles the existing section buttons: narrow gives wrap-content width, 48dp height and a
    // 4dp gap to the right; wide gives full width, 44dp height and 2dp below.
    for (Button s : sectionButtons) {
      s.setTextSize(narrow ? 15 : 16);
      s.setPadding(dp(16), 0, dp(16), 0);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          narrow ? -2 : -1, dp(narrow ? 48 : 44));
      lp.setMargins(0, 0, dp(narrow ? 4 : 0), dp(narrow ? 0 : 2));
      s.setLayoutParams(lp);
    }
    // Rows such as cards lay out differently when narrow, so a visible page rebuilds them in
    // place.
    if (isShown()) refresh();
  }

  private int dp(int value) {
    return GuideTokens.dp(getContext(), value);
  }

  private TextView text(String value, int size, int weight, int color) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextSize(size);
    view.setTypeface(GuideTokens.font(weight));
    view.setTextColor(color);
    view.setIncludeFontPadding(true);
    return view;
  }

  /**
   * The button's index is its position at registration, and sectionBuilders grows in step so both
   * lists share indexes.
   */
  void section(String title, Builder builder) {
    final int index = sectionButtons.size();
    Button button = new Button(getContext());
    button.setText(title);
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setSingleLine(true);
    button.setEllipsize(android.text.TextUtils.TruncateAt.END);
    button.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.START);
    button.setPadding(dp(16), 0, dp(16), 0);
    button.setTypeface(GuideTokens.medium());
    GuideTokens.quiet(button);
    button.setStateListAnimator(null);
    // Merely moving focus onto a section button shows that section, and also drops any sub-pages
    // when the same section is re-entered.
    button.setOnFocusChangeListener((view, focused) -> {
      if (!focused) return;
      if (section != index || !stack.isEmpty()) {
        show(index);
      }
    });
    button.setOnClickListener(view -> {
      if (section != index || !stack.isEmpty()) {
        show(index);
      }
      // A click also moves focus into the pane's first row, or back to the button when the pane
      // has no rows.
      focusPane(0);
    });
    button.setOnKeyListener((view, key, event) -> {
      // In the narrow strip all four arrows are handled here: Down enters the pane, Up exits, and
      // Left and Right move along the strip.
      if (narrow && (key == KeyEvent.KEYCODE_DPAD_LEFT
          || key == KeyEvent.KEYCODE_DPAD_RIGHT
          || key == KeyEvent.KEYCODE_DPAD_DOWN
          || key == KeyEvent.KEYCODE_DPAD_UP)) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
            focusPane(0);
          } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
            host.top();
          } else {
            // Clamped to the strip's ends, so Left on index 0 computes max(0, -1) = 0 and stays
            // put.
            int next = Math.max(0, Math.min(sectionButtons.size() - 1,
                index + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)));
            sectionButtons.get(next).requestFocus();
          }
        }
        // Both key-down and key-up of an arrow are consumed so the system focus search never runs
        // in the strip.
        return true;
      }
      // Key-ups of Left and Right are consumed to match their key-downs; other key-ups pass on.
      if (event.getAction() != KeyEvent.ACTION_DOWN) return key == KeyEvent.KEYCODE_DPAD_RIGHT
          || key == KeyEvent.KEYCODE_DPAD_LEFT;
      if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
        focusPane(0);
        return true;
      }
      // Nothing lies left of the sidebar, so Left is swallowed.
      if (key == KeyEvent.KEYCODE_DPAD_LEFT) return true;
      if (key == KeyEvent.KEYCODE_DPAD_UP) {
        if (index == 0) {
          host.top();
        } else {
          sectionButtons.get(index - 1).requestFocus();
        }
        return true;
      }
      if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
        // Down on the last button is consumed without moving.
        if (index < sectionButtons.size() - 1) {
          sectionButtons.get(index + 1).requestFocus();
        }
        return true;
      }
      return false;
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(44));
    params.setMargins(0, 0, 0, dp(2));
    sidebar.addView(button, params);
    sectionButtons.add(button);
    sectionBuilders.add(builder);
  }

  /**
   * Clamps the index, so show(5) with three sections shows section 2, then clears sub-pages and
   * any grab and rebuilds with no row focused.
   */
  void show(int index) {
    section = Math.max(0, Math.min(sectionBuilders.size() - 1, index));
    stack.clear();
    grab = -1;
    // Activated state marks the shown section's button in the sidebar.
    for (int i = 0; i < sectionButtons.size(); i++) sectionButtons.get(i).setActivated(i == section);
    rebuild(-1);
    paneScroll.scrollTo(0, 0);
  }

  /**
   * Focus is requested in a posted runnable so it lands after the freshly built rows are attached
   * and laid out.
   */
  void open(int index, boolean pane) {
    show(index);
    post(() -> {
      if (pane) {
        focusPane(0);
      } else {
        sectionButtons.get(section).requestFocus();
      }
    });
  }

  /**
   * Puts focus back where a return to this page expects it: the section button at the section
   * root, else the saved row of the top sub-page.
   */
  void focusDefault() {
    if (stack.isEmpty()) {
      sectionButtons.get(section).requestFocus();
    } else {
      focusPane(Math.max(0, top().focus));
    }
  }

  int currentSection() {
    return section;
  }

  /**
   * Returns an empty string at the section root.
   */
  String currentPage() {
    return stack.isEmpty() ? "" : top().title;
  }

  /**
   * Rebuilds the current pane while keeping the focused row's index and the scroll offset.
   */
  void refresh() {
    if (sectionBuilders.isEmpty()) return;
    int focused = rows.indexOf(findFocus());
    // If focus sits on a child inside a row rather than the row itself, the row is found through
    // its ancestors.
    if (focused < 0) focused = rows.indexOf(focusedRow());
    int scroll = paneScroll.getScrollY();
    rebuild(focused);
    paneScroll.scrollTo(0, scroll);
  }

  /**
   * Walks up the parents of the focused view until it reaches a row or this page; returns null
   * when focus is outside the rows, for example in the sidebar.
   */
  private View focusedRow() {
    View view = findFocus();
    while (view != null && view != this) {
      if (rows.contains(view)) return view;
      view = view.getParent() instanceof View ? (View) view.getParent() : null;
    }
    return null;
  }

  /**
   * Opens a sub-page over the current pane, starting at its first row and scrolled to the top.
   */
  void push(String title, Builder builder) {
    grab = -1;
    int focused = rows.indexOf(focusedRow());
    // Only a pushed page has a Page to store its focus in; the section root's focus survives only
    // as the new page's origin.
    if (!stack.isEmpty()) top().focus = focused;
    stack.add(new Page(title, builder, focused));
    rebuild(-1);
    paneScroll.scrollTo(0, 0);
    post(() -> focusPane(0));
  }

  private Page top() {
    return stack.get(stack.size() - 1);
  }

  /**
   * Undoes one level in order: put down a grab, else pop a sub-page, else move focus from the pane
   * to the sidebar; false means nothing was done, so the caller may handle the key.
   */
  boolean back() {
    if (grab >= 0) {
      putDown();
      return true;
    }
    if (!stack.isEmpty()) {
      Page page = stack.remove(stack.size() - 1);
      rebuild(-1);
      post(() -> focusPane(Math.max(0, page.origin)));
      return true;
    }
    if (rows.contains(focusedRow())) {
      sectionButtons.get(section).requestFocus();
      return true;
    }
    return false;
  }

  private static final String MOVING = "Moving. Up and Down move it, Right sends it to the top and Left to the bottom, OK puts it down.";

  /**
   * Posted, so the index is checked only after any pending rebuild; unlike beginGrabNow it does
   * not restore the scroll offset.
   */
  void beginGrab(int index) {
    post(() -> {
      if (index < 0 || index >= rows.size()) return;
      if (movers.get(index) == null) return;
      grab = index;
      rebuild(index);
      GuideTokens.announce(this, MOVING);
    });
  }

  /**
   * The view is looked up after the post; a view no longer in rows gives -1 and nothing happens.
   */
  void beginGrab(View row) {
    post(() -> beginGrabNow(rows.indexOf(row)));
  }

  /**
   * Rebuilds with focus on the grabbed row so its item is redrawn with the brand ring and move
   * hint, keeping the scroll offset.
   */
  private void beginGrabNow(int index) {
    if (index < 0 || index >= rows.size() || movers.get(index) == null) return;
    int scroll = paneScroll.getScrollY();
    grab = index;
    rebuild(index);
    paneScroll.scrollTo(0, scroll);
    GuideTokens.announce(this, MOVING);
  }

  /**
   * Called after the Mover succeeded; swaps the two row views in place. Moving index 3 up: other
   * is 2, second (row 2) sits at child 4 and first at 5; removing second shifts first to 4, and
   * re-adding second at 5 puts it below first.
   */
  private void moved(int index, int delta) {
    int other = index + delta;
    View first = rows.get(index);
    View second = rows.get(other);
    int firstAt = paneList.indexOfChild(first);
    int secondAt = paneList.indexOfChild(second);
    // Rows are adjacent children only when no heading, note or other unwired view sits between
    // them; otherwise a full rebuild redraws the new order.
    if (firstAt < 0 || secondAt < 0 || Math.abs(firstAt - secondAt) != 1) {
      // Unexpected structure — fall back to a rebuild and keep the mark.
      grab = other;
      int scroll = paneScroll.getScrollY();
      rebuild(other);
      paneScroll.scrollTo(0, scroll);
      return;
    }
    paneList.removeView(second);
    paneList.addView(second, firstAt);

    // Swap the two rows in place instead of rebuilding, so the moved row
    // keeps its focus.
    rows.set(index, second);
    rows.set(other, first);
    // Movers are swapped too, so each Mover stays at the same index as its view.
    Mover mover = movers.get(index);
    movers.set(index, movers.get(other));
    movers.set(other, mover);
    grab = other;
    // Focus is re-requested in case removing and re-adding the neighbour left the grabbed row
    // unfocused.
    if (!first.hasFocus()) first.requestFocus();
    // Posted so the row is scrolled into view after the new layout has given it its position.
    first.post(() -> first.requestRectangleOnScreen(
        new Rect(0, 0, first.getWidth(), first.getHeight())));
  }

  // Sends the grabbed row to the first or the last movable slot.
  private void jump(int index, boolean toTop) {
    // Finds the first movable index for the top or the last for the bottom: with movers [null, A,
    // B, null, C], top is 1 and bottom is 4.
    Mover mover = movers.get(index);
    if (mover == null) return;
    int target = -1;
    for (int i = 0; i < movers.size(); i++) {
      if (movers.get(i) != null) {
        target = i;
        if (toTop) break;
      }
    }
    // A row already at the target, or no movable row at all, only gets an announcement.
    if (target < 0 || target == index) {
      GuideTokens.announce(this, toTop ? "Already at the top" : "Already at the bottom");
      return;
    }
    // The ±2 delta asks the Mover for a full move; since many rows shift, the pane is rebuilt
    // rather than swapped.
    if (!mover.move(toTop ? -2 : 2)) return;
    grab = target;
    rebuild(target);
    // Clamped in case the rebuilt pane has fewer rows than the target index.
    View view = rows.get(Math.min(rows.size() - 1, target));
    view.post(() -> view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight())));
    GuideTokens.announce(this, toTop ? "Moved to the top" : "Moved to the bottom");
  }

  /**
   * Pulls focus back onto the grabbed row when it has strayed, but only while that row is on
   * screen.
   */
  void keepGrabFocus() {
    if (grab < 0 || grab >= rows.size()) return;
    View row = rows.get(grab);
    if (!row.hasFocus() && row.isShown()) row.requestFocus();
  }

  boolean grabbing() {
    return grab >= 0;
  }

  /**
   * A change of input mode changes the back button and the grabbed row's hint and buttons, so only
   * a sub-page or a grab needs a refresh.
   */
  void pointerChanged() {
    if (grab < 0 && stack.isEmpty()) return;
    refresh();
  }

  /**
   * Used by the pointer arrow buttons; only the grabbed row may move, and views change only if its
   * Mover accepted the step.
   */
  private void step(View row, int delta) {
    int index = rows.indexOf(row);
    if (index < 0 || index != grab) return;
    Mover mover = movers.get(index);
    if (mover != null && mover.move(delta)) {
      moved(index, delta);
    }
  }

  /**
   * Rebuilds with focus on the row's final index, restoring its normal tint and focus colours.
   */
  private void putDown() {
    int index = grab;
    int scroll = paneScroll.getScrollY();
    grab = -1;
    rebuild(index);
    paneScroll.scrollTo(0, scroll);
    GuideTokens.announce(this, "Put down");
  }

  /**
   * Clamps the index, so focusPane(7) with three rows focuses row 2; an empty pane at the section
   * root sends focus to the section button, and an empty sub-page leaves focus alone.
   */
  private void focusPane(int index) {
    if (rows.isEmpty()) {
      if (stack.isEmpty()) sectionButtons.get(section).requestFocus();
      return;
    }
    rows.get(Math.max(0, Math.min(rows.size() - 1, index))).requestFocus();
  }

  /**
   * Clears the pane and all row lists before building, so wire() appends from index 0 and Pane
   * methods can use rows.size() as the index a row is about to get.
   */
  private void rebuild(int focus) {
    paneList.removeAllViews();
    rows.clear();
    movers.clear();
    readOnly.clear();
    String sectionTitle = sectionButtons.isEmpty()
        ? "" : sectionButtons.get(section).getText().toString();
    // The back button only shows for pointer input.
    backButton.setVisibility(
        GuideTokens.pointer && (!stack.isEmpty() || grab >= 0) ? VISIBLE : GONE);
    if (stack.isEmpty()) {
      paneEyebrow.setVisibility(GONE);
      paneTitle.setText(sectionTitle);
    } else {
      // The eyebrow lists the section and every page but the top one: section "Guide" with stack
      // [A, B] shows "Guide  ›  A" above the title "B".
      StringBuilder eyebrow = new StringBuilder(sectionTitle);
      for (int i = 0; i < stack.size() - 1; i++) {
        eyebrow.append("  ›  ").append(stack.get(i).title);
      }
      paneEyebrow.setText(eyebrow);
      paneEyebrow.setVisibility(VISIBLE);
      paneTitle.setText(top().title);
    }
    Pane pane = new Pane();
    Builder builder = stack.isEmpty() ? sectionBuilders.get(section) : top().builder;
    builder.build(pane);
    // A sub-page with no actionable row makes its read-only rows focusable
    // so the pane stays navigable.
    if (rows.isEmpty() && !stack.isEmpty()) {
      for (View link : readOnly) {
        wire(link, null);
        readable(link);
      }
    }
    // The requested focus is clamped to the last row when the new pane is shorter.
    if (focus >= 0 && !rows.isEmpty()) {
      rows.get(Math.min(rows.size() - 1, focus)).requestFocus();
    }
  }

  private void wire(View row, Runnable action) {
    wire(row, action, null);
  }

  private void wire(View row, Runnable action, Mover mover) {
    wire(row, action, mover, null);
  }

  /**
   * Registers a row at index rows.size(), makes it focusable and clickable, and attaches its
   * click, long-click and key handling.
   */
  private void wire(View row, Runnable action, Mover mover, Stepper stepper) {
    rows.add(row);
    movers.add(mover);
    row.setFocusable(true);
    row.setClickable(true);
    row.setOnClickListener(view -> {
      // While anything is grabbed, a click on any row puts it down instead of running the row's
      // action.
      if (grab >= 0) {
        putDown();
      } else if (action != null) {
        action.run();
      }
    });
    if (mover != null) {
      row.setOnLongClickListener(view -> {
        // Long-press grabbing applies only to pointer input and only when nothing is already
        // grabbed; returning false leaves the long press unhandled.
        if (!GuideTokens.pointer || grab >= 0) return false;
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        beginGrabNow(rows.indexOf(row));
        return true;
      });
    }
    row.setOnKeyListener((view, key, event) -> {
      // The index is looked up at event time, because moved() swaps rows after this listener was
      // attached.
      int index = rows.indexOf(view);
      // After a held confirm has started a grab, the rest of that hold,
      // up included, is swallowed.
      boolean confirm = key == KeyEvent.KEYCODE_DPAD_CENTER
          || key == KeyEvent.KEYCODE_ENTER;
      if (confirm && heldConfirm) {
        if (event.getAction() == KeyEvent.ACTION_UP) heldConfirm = false;
        return true;
      }
      // On the grabbed row the arrows move it; other keys, confirm among them, fall through, so
      // OK's click puts the row down.
      if (grab == index && mover != null) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
          if (mover.move(key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)) {
            moved(index, key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
          }
          return true;
        }
        // Right sends the grabbed row to the top, Left to the bottom.
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && (key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
          // Only the first key-down of a held Left or Right jumps, not its repeats.
          if (event.getRepeatCount() == 0) {
            jump(index, key == KeyEvent.KEYCODE_DPAD_RIGHT);
          }
          return true;
        }
        return key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
            || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
      }
      // Holding confirm on a movable row starts a grab.
      if (mover != null && confirm
          && grab < 0 && event.getAction() == KeyEvent.ACTION_DOWN
          && event.getRepeatCount() > 0) {
        heldConfirm = true;
        beginGrabNow(index);
        return true;
      }
      // Key-ups of Left and Right are consumed to match their key-downs.
      if (event.getAction() != KeyEvent.ACTION_DOWN) return key == KeyEvent.KEYCODE_DPAD_LEFT
          || key == KeyEvent.KEYCODE_DPAD_RIGHT;
      // Rows with a stepper take Left and Right first.
      if (stepper != null
          && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)
          && stepper.step(key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)) {
        return true;
      }
      // Left leaves the pane for the current section's button.
      if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
        sectionButtons.get(section).requestFocus();
        return true;
      }
      // Nothing lies to the right of the pane, so Right is swallowed.
      if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
        return true;
      }
      if (key == KeyEvent.KEYCODE_DPAD_UP) {
        // Up from the first row exits through the host, in narrow mode too.
        if (index == 0) host.top(); else rows.get(index - 1).requestFocus();
        return true;
      }
      if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
        // Down on the last row is consumed without moving.
        if (index < rows.size() - 1) rows.get(index + 1).requestFocus();
        return true;
      }
      return false;
    });
  }

  /**
   * The pressed state is listed first because a StateListDrawable uses the first matching state,
   * so a pressed focused row shows the pressed look.
   */
  private void rowBackground(View view) {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(
        new int[] {android.R.attr.state_pressed},
        GuideTokens.roundedLive(getContext(), () -> GuideTokens.SECONDARY, 8));
    drawable.addState(
        new int[] {android.R.attr.state_focused},
        GuideTokens.roundedLive(getContext(), () -> GuideTokens.FOCUS_FILL, 8));
    drawable.addState(new int[] {}, GuideTokens.rounded(getContext(), Color.TRANSPARENT, 8));
    view.setBackground(drawable);
  }

  // Focus highlight for read-only rows.
  private void readable(View view) {
    StateListDrawable drawable = new StateListDrawable();
    drawable.addState(
        new int[] {android.R.attr.state_focused},
        GuideTokens.rounded(getContext(), GuideTokens.SELECTED, 8));
    drawable.addState(new int[] {}, GuideTokens.rounded(getContext(), Color.TRANSPARENT, 8));
    view.setBackground(drawable);
  }

  /**
   * Handle passed to a Builder; each method appends to the enclosing page's paneList, and
   * focusable rows register through wire(), so rows keep the order of the Builder's calls.
   */
  final class Pane {
    android.content.Context context() {
      return getContext();
    }

    /**
     * Not wired, so it takes focus only through the readOnly fallback of an otherwise empty
     * sub-page; text is capped at 600dp wide.
     */
    TextView note(String value) {
      TextView view = text(value, 14, 400, GuideTokens.SECONDARY);
      view.setLineSpacing(0, 1.2f);
      view.setPadding(dp(16), dp(4), dp(16), dp(10));
      view.setMaxWidth(dp(600));
      paneList.addView(view, new LinearLayout.LayoutParams(-1, -2));
      readOnly.add(view);
      return view;
    }

    /**
     * Never wired or kept in readOnly, so it can never take focus, and it breaks row adjacency for
     * moved().
     */
    void heading(String value) {
      TextView view = text(value, 12, 700, GuideTokens.SECONDARY);
      view.setLetterSpacing(.12f);
      view.setAllCaps(true);
      view.setPadding(dp(16), dp(18), dp(16), dp(6));
      paneList.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }

    void detail(String label, CharSequence value) {
      detail(label, value, GuideTokens.TEXT);
    }

    /**
     * Wired with no action so the row can be focused and read; the label column is a fixed 200dp.
     */
    void detail(String label, CharSequence value, int color) {
      LinearLayout row = new LinearLayout(getContext());
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(16), dp(7), dp(16), dp(7));
      row.addView(text(label, 14, 500, GuideTokens.SECONDARY),
          new LinearLayout.LayoutParams(dp(200), -2));
      TextView dim = text(value.toString(), 14, 600, color);
      // Setting the CharSequence itself keeps any spans that toString() dropped.
      dim.setText(value);
      row.addView(dim, new LinearLayout.LayoutParams(0, -2, 1));
      paneList.addView(row, new LinearLayout.LayoutParams(-1, -2));
      readOnly.add(row);
      wire(row, null);
      readable(row);
    }

    /**
     * Builds the shared row frame; the label comes back through titleView because the row is the
     * return value, and a subtitle, when present, is added to dimViews for tinting.
     */
    private LinearLayout base(String title, String subtitle,
        List<TextView> dimViews, TextView[] titleView) {
      LinearLayout row = new LinearLayout(getContext());
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setMinimumHeight(dp(56));
      row.setPadding(dp(16), dp(8), dp(16), dp(8));
      rowBackground(row);
      LinearLayout labels = new LinearLayout(getContext());
      labels.setOrientation(VERTICAL);
      TextView label = text(title, 16, 500, GuideTokens.TEXT);
      label.setSingleLine(true);
      label.setEllipsize(android.text.TextUtils.TruncateAt.END);
      labels.addView(label);
      titleView[0] = label;
      // A null or empty subtitle adds no second line.
      if (subtitle != null && !subtitle.isEmpty()) {
        TextView sub = text(subtitle, 13, 400, GuideTokens.SECONDARY);
        sub.setLineSpacing(0, 1.15f);
        sub.setPadding(0, dp(2), dp(12), 0);
        labels.addView(sub);
        dimViews.add(sub);
      }
      row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.setMargins(0, 0, 0, dp(2));
      paneList.addView(row, params);
      return row;
    }

    private void tint(View row, TextView label, List<TextView> dimViews, Runnable more) {
      tint(row, label, dimViews, more, false);
    }

    // Muted rows paint every label TERTIARY until focused.
    private void tint(View row, TextView label, List<TextView> dimViews, Runnable more,
        boolean muted) {
      // Normal rows show TEXT and SECONDARY until focused; muted rows show TERTIARY for both.
      int lit = muted ? GuideTokens.TERTIARY : GuideTokens.TEXT;
      int dim = muted ? GuideTokens.TERTIARY : GuideTokens.SECONDARY;
      label.setTextColor(lit);
      for (TextView view : dimViews) view.setTextColor(dim);
      row.setOnFocusChangeListener((v, focused) -> {
        // Focused labels switch to BACKGROUND, or ON_FOCUS_SECONDARY for muted rows, to read
        // against the focus fill.
        label.setTextColor(focused ? (muted ? ON_FOCUS_SECONDARY : GuideTokens.BACKGROUND)
            : lit);
        for (TextView dimView : dimViews) {
          dimView.setTextColor(focused ? ON_FOCUS_SECONDARY : dim);
        }
        scrollText(label, focused);
        for (TextView view : dimViews) scrollText(view, focused);
        // The extra callback runs after the colours change: choice repaints its strip, toggle
        // updates its knob, card repaints its badge and stamp.
        if (more != null) more.run();
      });
    }

    // Single-line labels scroll as a marquee while focused and end in an
    // ellipsis otherwise.
    private void scrollText(TextView view, boolean focused) {
      // Only single-line views are touched; a multi-line subtitle keeps its wrapping.
      if (view.getMaxLines() != 1) return;
      view.setEllipsize(focused ? android.text.TextUtils.TruncateAt.MARQUEE
          : android.text.TextUtils.TruncateAt.END);
      view.setMarqueeRepeatLimit(-1);
      // A marquee runs only while the TextView is selected, so selection follows focus.
      view.setSelected(focused);
    }

    View link(String label, String subtitle, String value, Runnable action) {
      return link(label, subtitle, value, action, true);
    }

    // An action, not a destination: no value, no chevron.
    View action(String label, String subtitle, Runnable action) {
      return link(label, subtitle, null, action, false);
    }

    /**
     * The trailing text joins the value and the chevron: "Off" with a chevron shows "Off  ›", a
     * null value with a chevron shows only "  ›", and neither adds nothing.
     */
    View link(String label, String subtitle, String value, Runnable action,
        boolean chevron) {
      List<TextView> dimViews = new ArrayList<>();
      TextView[] labelView = new TextView[1];
      LinearLayout row = base(label, subtitle, dimViews, labelView);
      if (value != null || chevron) {
        TextView right = text((value == null ? "" : value) + (chevron ? "  ›" : ""),
            15, 600, GuideTokens.SECONDARY);
        right.setSingleLine(true);
        row.addView(right);
        dimViews.add(right);
      }
      tint(row, labelView[0], dimViews, null);
      wire(row, action);
      return row;
    }

    /**
     * A movable row with an optional value; when grabbed, the value is replaced by a move hint and
     * the row skips focus tinting.
     */
    View item(String name, String positionText, String value, Runnable peek,
        Mover mover, boolean muted) {
      List<TextView> dimViews = new ArrayList<>();
      TextView[] labelView = new TextView[1];
      LinearLayout row = base(name, positionText, dimViews, labelView);
      // Tested before wire(), since this row will take index rows.size(): with two rows already
      // wired and grab 2, this row is the grabbed one.
      boolean grabbed = mover != null && grab == rows.size();
      if (grabbed) {
        value = GuideTokens.pointer
            ? "Moving" : ("▲ ▼  Moving · ► top · ◄ bottom · OK to put down");
      }
      if (value != null) {
        TextView state = text(value, 15, 600, grabbed ? GuideTokens.BRAND : GuideTokens.SECONDARY);
        state.setSingleLine(true);
        row.addView(state);
        // A grabbed row's hint stays out of dimViews so it keeps the brand colour.
        if (!grabbed) dimViews.add(state);
      }
      if (grabbed) arrows(row);
      if (grabbed) {
        // A grabbed row keeps its brand ring whatever the focus does.
        android.graphics.drawable.GradientDrawable marked =
            GuideTokens.rounded(getContext(), GuideTokens.SELECTED, 8);
        marked.setStroke(dp(2), GuideTokens.BRAND);
        row.setBackground(marked);
      } else {
        tint(row, labelView[0], dimViews, null, muted);
      }
      wire(row, peek, mover);
      return row;
    }

    // Move buttons on the grabbed row, for pointer input only.
    private void arrows(LinearLayout row) {
      if (!GuideTokens.pointer) return;
      String[] glyphs = {"▲", "▼", "Done"};
      String[] descriptions = {"Move up", "Move down", "Done moving"};
      for (int i = 0; i < 3; i++) {
        Button button = new Button(getContext());
        button.setText(glyphs[i]);
        button.setContentDescription(descriptions[i]);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setSingleLine(true);
        button.setPadding(dp(14), 0, dp(14), 0);
        GuideTokens.pill(button, i == 2);
        button.setFocusable(false);
        int index = i;
        button.setOnClickListener(view -> {
          if (index == 2) {
            if (grab >= 0) putDown();
          } else {
            step(row, index == 0 ? -1 : 1);
          }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(40));
        params.setMargins(dp(8), 0, 0, 0);
        row.addView(button, params);
      }
    }

    // Whether a segmented picker is too long for the row's trailing column;
    // the budget is smaller on narrow screens.
    private boolean crowded(String[] options) {
      int glyphs = 0;
      for (String value : options) {
        glyphs += value.length();
      }
      return narrow
          ? options.length > 2 || glyphs > 14
          : options.length > 3 || glyphs > 28;
    }

    /**
     * chosen must be a valid index, since segments[chosen] and options[chosen] are read; tapping a
     * segment picks it only when nothing is grabbed and it differs from chosen.
     */
    View choice(String name, String positionText, String[] options, int chosen, Pick pick) {
      List<TextView> dimViews = new ArrayList<>();
      TextView[] labelView = new TextView[1];
      LinearLayout row = base(name, positionText, dimViews, labelView);
      LinearLayout strip = new LinearLayout(getContext());
      strip.setGravity(Gravity.CENTER_VERTICAL);
      strip.setPadding(dp(3), dp(3), dp(3), dp(3));
      TextView[] segments = new TextView[options.length];
      for (int i = 0; i < options.length; i++) {
        TextView segment = text(options[i], 13, 650, GuideTokens.SECONDARY);
        segment.setPadding(dp(12), dp(5), dp(12), dp(5));
        segment.setSingleLine(true);
        int index = i;
        segment.setOnClickListener(view -> {
          if (grab < 0 && index != chosen) pick.pick(index);
        });
        segments[i] = segment;
        strip.addView(segment);
      }
      if (crowded(options)) {
        row.setOrientation(VERTICAL);
        row.setGravity(Gravity.START);
        // Child 0 is the labels column built by base(), stretched to full width above the picker.
        row.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(8), 0, 0);
        // A crowded picker gets its own line below the title and scrolls
        // sideways, centred on the chosen option.
        android.widget.HorizontalScrollView track =
            new android.widget.HorizontalScrollView(getContext());
        track.setHorizontalScrollBarEnabled(false);
        track.setFocusable(false);
        track.setOverScrollMode(View.OVER_SCROLL_NEVER);
        track.addView(strip);
        row.addView(track, lp);
        TextView current = segments[chosen];
        // Recentres after every layout: with the option's left at 200px, strip padding 9px, track
        // 300px and option 80px, it scrolls to 209 - 110 = 99, floored at 0.
        track.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, oR, oB) ->
            track.post(() -> track.scrollTo(Math.max(0,
                current.getLeft() + strip.getPaddingLeft()
                    - (track.getWidth() - current.getWidth()) / 2), 0)));
      } else {
        row.addView(strip);
      }
      // The chosen option is a filled pill; focus darkens the strip and inverts the pill and text
      // colours.
      Runnable paint = () -> {
        boolean focused = row.isFocused();
        strip.setBackground(
            GuideTokens.rounded(getContext(), focused ? GuideTokens.ink(20) : Color.argb(18, 255, 255, 255), 999));
        for (int i = 0; i < segments.length; i++) {
          boolean pip = i == chosen;
          segments[i].setBackground(pip
              ? GuideTokens.rounded(getContext(),
                  focused ? GuideTokens.BACKGROUND : GuideTokens.SECONDARY, 999)
              : null);
          segments[i].setTextColor(pip
              ? (focused ? GuideTokens.TEXT : GuideTokens.BACKGROUND)
              : (focused ? ON_FOCUS_SECONDARY : GuideTokens.SECONDARY));
        }
      };
      paint.run();
      tint(row, labelView[0], dimViews, paint);
      row.setContentDescription(name + ", " + options[chosen]);
      // OK cycles through the options with wrap-around; Left and Right step
      // without wrapping.
      wire(row, () -> pick.pick((chosen + 1) % options.length),
          null, delta -> {
            int next = chosen + delta;
            if (next < 0 || next >= options.length) return false;
            pick.pick(next);
            return true;
          });
      return row;
    }

    /**
     * Only reports !on to flip; the switch and description here keep the old state until a rebuild
     * recreates the row.
     */
    View toggle(String name, String positionText, boolean on, Flip flip) {
      List<TextView> dimViews = new ArrayList<>();
      TextView[] labelView = new TextView[1];
      LinearLayout row = base(name, positionText, dimViews, labelView);
      Switch knob = new Switch(getContext(), on);
      row.addView(knob, new LinearLayout.LayoutParams(dp(40), dp(22)));
      tint(row, labelView[0], dimViews, () -> knob.setFocused(row.isFocused()));
      row.setContentDescription(name + ", " + (on ? "on" : "off"));
      wire(row, () -> flip.set(!on));
      return row;
    }

    View liveToggle(String name, boolean on, Flip flip) {
      return liveToggle(name, on, flip, null);
    }

    // Unlike toggle(), this row flips its own switch in place, and it can be
    // a movable row.
    View liveToggle(String name, boolean on, Flip flip, Mover mover) {
      List<TextView> dimViews = new ArrayList<>();
      TextView[] labelView = new TextView[1];
      LinearLayout row = base(name, null, dimViews, labelView);
      // A one-element array lets the click lambda flip the state each time, so repeated clicks
      // alternate without a rebuild.
      final boolean[] state = {on};
      // Same grab test as item(): the row is grabbed when grab equals the index it is about to
      // take.
      boolean grabbed = mover != null && grab == rows.size();
      if (grabbed) {
        row.addView(text(GuideTokens.pointer ? "Moving" : ("▲ ▼  Moving · ► top · ◄ bottom · OK to put down"), 15, 600, GuideTokens.BRAND));
        arrows(row);
      }
      Switch knob = new Switch(getContext(), on);
      row.addView(knob, new LinearLayout.LayoutParams(dp(40), dp(22)));
      if (grabbed) {
        android.graphics.drawable.GradientDrawable marked =
            GuideTokens.rounded(getContext(), GuideTokens.SELECTED, 8);
        marked.setStroke(dp(2), GuideTokens.BRAND);
        row.setBackground(marked);
      } else {
        tint(row, labelView[0], dimViews, () -> knob.setFocused(row.isFocused()));
      }
      row.setContentDescription(name + ", " + (on ? "on" : "off"));
      wire(row, () -> {
        state[0] = !state[0];
        knob.setOn(state[0]);
        row.setContentDescription(name + ", " + (state[0] ? "on" : "off"));
        flip.set(state[0]);
      }, mover);
      return row;
    }

    /**
     * dot 0 draws no coloured disc.
     */
    View card(String badge, String name, String stamp, int color, String detailText,
        String adjustText, Runnable peek) {
      return card(badge, name, stamp, color, detailText, adjustText, peek, 0);
    }

    // A non-zero dot puts a small disc of that colour before the name.
    View card(String badge, String name, String stamp, int color, String detailText,
        String adjustText, Runnable peek, int dot) {
      List<TextView> dimViews = new ArrayList<>();
      LinearLayout row = new LinearLayout(getContext());
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(dp(14), dp(12), dp(16), dp(12));
      // Focused cards use the focus fill and others the surface colour, both with 12dp corners.
      StateListDrawable background = new StateListDrawable();
      background.addState(new int[] {android.R.attr.state_focused},
          GuideTokens.roundedLive(getContext(), () -> GuideTokens.FOCUS_FILL, 12));
      background.addState(new int[] {}, GuideTokens.rounded(getContext(), GuideTokens.SURFACE, 12));
      row.setBackground(background);
      TextView mark = text(badge, 13, 800, GuideTokens.BRAND);
      mark.setGravity(Gravity.CENTER);
      mark.setLetterSpacing(.04f);
      row.addView(mark, new LinearLayout.LayoutParams(dp(48), dp(44)));
      LinearLayout labels = new LinearLayout(getContext());
      labels.setOrientation(VERTICAL);
      labels.setPadding(dp(14), 0, dp(12), 0);
      LinearLayout identityRow = new LinearLayout(getContext());
      identityRow.setGravity(Gravity.CENTER_VERTICAL);
      TextView label = text(name, 16, 650, GuideTokens.TEXT);
      label.setSingleLine(true);
      if (dot != 0) {
        android.text.SpannableStringBuilder styled =
            new android.text.SpannableStringBuilder("● " + name);
        // The span covers just the first character, the disc, leaving the name in the label
        // colour.
        styled.setSpan(new android.text.style.ForegroundColorSpan(dot), 0, 1,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(styled);
      }
      label.setEllipsize(android.text.TextUtils.TruncateAt.END);
      identityRow.addView(label, new LinearLayout.LayoutParams(-2, -2));
      // With no stamp there is no pill, and the name row holds only the name.
      TextView stampView = stamp == null ? null : text(stamp, 12, 700, color);
      if (stampView != null) {
        stampView.setPadding(dp(10), dp(3), dp(10), dp(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(10), 0, 0, 0);
        identityRow.addView(stampView, lp);
      }
      if (narrow && stampView != null) {
        // On narrow screens the pill gets its own line under the name.
        identityRow.removeView(label);
        identityRow.removeView(stampView);
        labels.addView(label, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(0, dp(4), 0, 0);
        labels.addView(stampView, lp);
      } else {
        labels.addView(identityRow);
      }
      TextView detail = text(detailText, 13, 400, GuideTokens.SECONDARY);
      // Narrow screens allow the detail a second line.
      detail.setSingleLine(!narrow);
      if (narrow) detail.setMaxLines(2);
      detail.setEllipsize(android.text.TextUtils.TruncateAt.END);
      detail.setPadding(0, dp(3), 0, 0);
      labels.addView(detail);
      dimViews.add(detail);
      row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
      // On narrow screens the trailing text is dropped and only the chevron
      // stays.
      String shown = adjustText != null && narrow ? "" : adjustText;
      if (shown != null) {
        TextView trailing = text(shown + "  ›", 15, 600, GuideTokens.SECONDARY);
        row.addView(trailing);
        dimViews.add(trailing);
      }
      Runnable paint = () -> {
        boolean focused = row.isFocused();
        mark.setBackground(GuideTokens.rounded(getContext(), focused ? GuideTokens.BACKGROUND : Color.argb(36, 232, 194, 110), 10));
        // Unfocused, the stamp pill is its own text colour at alpha 30 of 255, a faint tint of
        // that colour.
        if (stampView != null) stampView.setBackground(GuideTokens.rounded(getContext(), focused ? GuideTokens.BACKGROUND : Color.argb(30, Color.red(color), Color.green(color), Color.blue(color)), 999));
      };
      paint.run();
      tint(row, label, dimViews, paint);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.setMargins(0, 0, 0, dp(8));
      paneList.addView(row, params);
      wire(row, peek);
      return row;
    }

    // Blank lines split paragraphs; line breaks inside a paragraph are joined
    // so the text reflows to the pane width.
    void longText(String value) {
      // Splits on blank lines, even ones holding spaces, and joins the remaining line breaks:
      // "A\nB\n\nC" gives the paragraphs "A B" and "C".
      String[] paragraphs = value.split("\\n\\s*\\n");
      for (String raw : paragraphs) {
        String paragraph = raw.trim().replaceAll("\\s*\\n\\s*", " ");
        if (paragraph.isEmpty()) continue;
        TextView view = text(paragraph, 14, 400, Color.rgb(215, 220, 229));
        view.setLineSpacing(0, 1.25f);
        view.setPadding(dp(16), dp(6), dp(16), dp(6));
        view.setFocusable(true);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_focused},
            GuideTokens.rounded(getContext(), GuideTokens.SELECTED, 8));
        background.addState(new int[] {}, GuideTokens.rounded(getContext(), Color.TRANSPARENT, 8));
        view.setBackground(background);
        paneList.addView(view, new LinearLayout.LayoutParams(-1, -2));
        // Each paragraph is wired as its own row so D-pad Up and Down can step through long text.
        wire(view, null);
      }
    }

    // An image at its own aspect ratio, kept as a read-only row.
    void picture(Drawable art, int heightDp, String description) {
      ImageView view = new ImageView(getContext());
      view.setImageDrawable(art);
      view.setAdjustViewBounds(true);
      view.setScaleType(ImageView.ScaleType.FIT_START);
      view.setContentDescription(description);
      view.setPadding(dp(16), dp(2), dp(16), dp(8));
      // The height adds 10dp for the 2dp top and 8dp bottom padding, so the image itself gets
      // heightDp.
      paneList.addView(view, new LinearLayout.LayoutParams(-2, dp(heightDp + 10)));
      readOnly.add(view);
    }

    // Header: an image beside a title and a subtitle.
    void hero(Drawable mark, String name, String versionText) {
      LinearLayout header = new LinearLayout(getContext());
      header.setGravity(Gravity.CENTER_VERTICAL);
      header.setPadding(dp(16), dp(4), dp(16), dp(12));
      ImageView badge = new ImageView(getContext());
      badge.setImageDrawable(mark);
      badge.setScaleType(ImageView.ScaleType.CENTER);
      android.graphics.drawable.GradientDrawable markBackground =
          GuideTokens.rounded(getContext(), GuideTokens.BACKGROUND, 14);
      markBackground.setStroke(Math.max(1, dp(1)), GuideTokens.HAIRLINE);
      badge.setBackground(markBackground);
      header.addView(badge, new LinearLayout.LayoutParams(dp(64), dp(64)));
      LinearLayout titles = new LinearLayout(getContext());
      titles.setOrientation(VERTICAL);
      titles.setPadding(dp(16), 0, 0, 0);
      titles.addView(text(name, 22, 700, GuideTokens.TEXT));
      titles.addView(text(versionText, 14, 400, GuideTokens.SECONDARY));
      header.addView(titles);
      paneList.addView(header, new LinearLayout.LayoutParams(-1, -2));
    }
  }
}
