/*
 * Drives a remote-controlled overlay for a full-screen player: a horizontal strip of option icons
 * with a caption, plus a pop-up menu of choices above the strip. The host passes raw key events to
 * key(), which routes them to across, upOrDown, activate, choose or back. Those methods change
 * three shared fields: at (the highlighted icon), open (the key of the option whose menu is
 * showing) and choiceAt (the focused menu row). They then call render to rebuild the views or
 * highlight to repaint them. show must run first, because it stores the Source that refresh
 * re-reads, and every key that is handled restarts the idle timer that hides the bar.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The full-screen player overlay: a strip of icons with a caption, idling off after
 * {@link #IDLE_MS}. Back peels one layer at a time (menu before bar). An icon either
 * runs an action or opens a menu of choices above it; the menu fits its choices up
 * to a cap and scrolls beyond it.
 */
final class PlayerBar extends FrameLayout {

    /** A live set of options; the bar re-reads it when shown or refreshed. */
    interface Source {
        /**
         * Called by show and refresh; the returned list replaces the bar's options entirely, and
         * an empty list makes render hide the bar.
         */
        List<Option> options();
    }

    /** One icon in the strip; a null run means the icon opens a menu of choices. */
    static final class Option {
        /**
         * Compared with equals against open and the key passed to show, so keys should be distinct
         * within one list; opened() returns the first option whose key matches.
         */
        final String key;
        final ForgeIcon.Name icon;
        final String name;
        /**
         * Read with isEmpty in the caption, the announcements and the content description, so it
         * must not be null; action options pass an empty string.
         */
        final String value;
        /**
         * May be null: render then hides the note line, and for an empty choice list the
         * announcement reads the note in place of a choice.
         */
        final String note;
        final List<Choice> choices; // null for an action
        final int start;            // when >= 0 opens here instead of the selected row
        final Runnable run;         // the no-menu action

        /**
         * A menu option with no start row, so startChoice falls back to PlayerTracks.firstSelected
         * over the choices' selected flags.
         */
        Option(String key, ForgeIcon.Name icon, String name, String value, String note, List<Choice> choices) {
            this(key, icon, name, value, note, choices, -1, null);
        }

        Option(String key, ForgeIcon.Name icon, String name, String value,
                String note, List<Choice> choices, int start) {
            this(key, icon, name, value, note, choices, start, null);
        }

        /**
         * The result has null choices and an empty value, so activate takes the run branch: it
         * hides the bar first and then runs the action.
         */
        static Option action(String key, ForgeIcon.Name icon, String name, Runnable run) {
            return new Option(key, icon, name, "", null, null, -1, run);
        }

        private Option(String key, ForgeIcon.Name icon, String name, String value,
                String note, List<Choice> choices, int start, Runnable run) {
            this.key = key;
            this.icon = icon;
            this.name = name;
            this.value = value;
            this.note = note;
            this.choices = choices;
            this.start = start;
            this.run = run;
        }
    }

    /** One row in an open menu. A stay choice keeps the menu open. */
    static final class Choice {
        final String name;
        final boolean selected;
        /**
         * When set, choose leaves open unchanged, so the refresh after the choice's run rebuilds
         * the same menu from the fresh options.
         */
        final boolean stay;
        final Runnable run;

        Choice(String name, boolean selected, boolean stay, Runnable run) {
            this.name = name;
            this.selected = selected;
            this.stay = stay;
            this.run = run;
        }
    }

    /** The bar idles off after this many untouched milliseconds. */
    static final long IDLE_MS = 12000L;

    /**
     * Side length of each square icon button; GAP_DP is the space placed before every icon except
     * the first.
     */
    private static final int ICON_DP = 52;
    private static final int GAP_DP = 12;
    /**
     * Preferred menu width; highlight narrows it to the bar width minus a 48dp margin on each
     * side.
     */
    private static final int MENU_DP = 340;
    /**
     * Height cap for the scrolling list of choice rows, applied in rowScroll.onMeasure.
     */
    private static final int MENU_MAX_DP = 300;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so keepAlive and hide can cancel the exact callback they posted.
     */
    private final Runnable idle = this::hide;

    private final LinearLayout bottom;
    private final HorizontalScrollView iconScroll;
    private final LinearLayout icons;
    private final TextView captionName;
    private final TextView captionValue;
    private final LinearLayout menu;
    private final TextView menuName;
    private final TextView menuValue;
    private final TextView menuNote;
    private final ScrollView rowScroll;
    private final LinearLayout rows;

    /**
     * Kept by show so that refresh can ask the same source again after outside changes.
     */
    private Source source;
    private List<Option> options = new ArrayList<>();
    /**
     * Holds an option key, not an index, so the menu stays open across a refresh that rebuilds the
     * options list; null means no menu is open.
     */
    private String open;
    /**
     * Index of the highlighted icon; render clamps it into range whenever it rebuilds.
     */
    private int at;
    /**
     * Index of the focused row in the open menu; render clamps it and startChoice sets it whenever
     * a menu opens.
     */
    private int choiceAt;
    // The key currently held; repeats and its release follow the press.
    private int pressed = 0;

    PlayerBar(Context context) {
        super(context);
        // Hidden until show; showing() reports visibility, and refresh and choose rely on it.
        setVisibility(GONE);
        // The bar never takes focus; the host feeds it keys through key().
        setFocusable(false);
        setClipChildren(false);

        bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dpToPx(48), dpToPx(64), dpToPx(48), dpToPx(32));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x00000000, 0x7804060C, 0xC804060C}));

        iconScroll = new HorizontalScrollView(context);
        iconScroll.setHorizontalScrollBarEnabled(false);
        iconScroll.setFocusable(false);
        iconScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        // Icons can never receive focus, so the only visible selection is the one highlight paints
        // with setSelected and setActivated.
        iconScroll.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        iconScroll.setClipToPadding(false);
        icons = new LinearLayout(context);
        icons.setGravity(Gravity.CENTER_VERTICAL);
        iconScroll.addView(icons);
        bottom.addView(iconScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout caption = new LinearLayout(context);
        caption.setOrientation(LinearLayout.VERTICAL);
        captionName = text(12, 700, GuideTokens.BRAND);
        captionName.setLetterSpacing(0.08f);
        captionValue = text(16, 500, GuideTokens.TEXT);
        caption.addView(captionName, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams capValue = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        capValue.setMargins(0, dpToPx(4), 0, 0);
        caption.addView(captionValue, capValue);
        // Zero width with weight 1 lets the caption take whatever width the icon strip leaves, and
        // its single-line text is ellipsized at the end.
        LinearLayout.LayoutParams capParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        capParams.setMargins(dpToPx(20), 0, 0, 0);
        bottom.addView(caption, capParams);

        addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dpToPx(8), dpToPx(14), dpToPx(8), dpToPx(8));
        menu.setBackground(GuideTokens.glass(context));
        // A clickable view consumes the touches it receives, so taps on the menu's padding are
        // handled by the menu itself rather than passed to the views behind it.
        menu.setClickable(true);

        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.BOTTOM);
        head.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        menuName = text(12, 700, GuideTokens.BRAND);
        menuName.setLetterSpacing(0.08f);
        menuValue = text(13, 500, GuideTokens.SECONDARY);
        menuValue.setGravity(Gravity.END);
        head.addView(menuName, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams valParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        valParams.setMargins(dpToPx(12), 0, 0, 0);
        head.addView(menuValue, valParams);
        menu.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        menuNote = text(13, 400, GuideTokens.SECONDARY);
        menuNote.setSingleLine(false);
        menuNote.setMaxLines(3);
        menuNote.setPadding(dpToPx(12), dpToPx(6), dpToPx(12), 0);
        menu.addView(menuNote, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The menu fits its choices; only beyond the cap does it scroll, and then
        // the focused row follows.
        rowScroll = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The list is measured AT_MOST the smaller of the cap and the parent's offer, so
                // short lists wrap their rows. For example, three 40dp rows with two 2dp gaps
                // measure 124dp; with a 300dp cap and a 500dp offer, a long list stops at 300dp
                // and scrolls.
                int cap = dpToPx(MENU_MAX_DP);
                int height = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                        ? cap : Math.min(cap, View.MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            }
        };
        rowScroll.setVerticalScrollBarEnabled(false);
        rowScroll.setFocusable(false);
        rowScroll.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        rowScroll.setOverScrollMode(OVER_SCROLL_NEVER);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rowScroll.addView(rows);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, dpToPx(8), 0, 0);
        menu.addView(rowScroll, rowParams);

        // Starting position only; once the icon has been laid out, highlight recomputes
        // leftMargin, bottomMargin and width to sit the menu over the selected icon.
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                dpToPx(MENU_DP), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT);
        menuParams.leftMargin = dpToPx(48);
        menuParams.bottomMargin = dpToPx(88);
        addView(menu, menuParams);
        menu.setVisibility(GONE);
    }

    private int dpToPx(int dp) {
        return GuideTokens.dp(getContext(), dp);
    }

    /**
     * Shared label factory: single line, ellipsized at the end and without font padding. The note
     * view turns single-line mode back off, and choiceRow replaces the colour it passes here.
     */
    private TextView text(int sizeSp, int weight, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(sizeSp);
        view.setTypeface(GuideTokens.font(weight));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    boolean showing() {
        return getVisibility() == View.VISIBLE;
    }

    /** Shows the bar; a matching key highlights that icon and opens its menu if it has one. */
    void show(Source source, String openKey) {
        this.source = source;
        options = source.options();
        open = null;
        at = 0;
        // Clearing the held key means the release of whatever key summoned the bar does not count
        // as a confirming release in key().
        pressed = 0;
        // The loop does not break, so if keys repeat, the last match wins; if nothing matches, at
        // stays 0 and no menu opens.
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).key.equals(openKey)) {
                at = i;
                // Only a menu option opens on show; a matching action is just highlighted.
                if (options.get(i).run == null) {
                    open = openKey;
                }
            }
        }
        if (open != null) {
            choiceAt = startChoice(options.get(at));
        }
        setVisibility(View.VISIBLE);
        bringToFront();
        GuideTokens.fadeIn(this);
        // render runs before the announcement, because the announcement reads menuName, which
        // render has just filled with the opened option's uppercased name.
        render();
        keepAlive();
        GuideTokens.announce(this, open != null
                ? menuName.getText() + ", " + spokenChoice()
                : spokenOption());
    }

    void hide() {
        // Cancels the idle timer even when the bar is already hidden, so a pending hide cannot
        // fire after the bar has been shown again.
        main.removeCallbacks(idle);
        if (!showing()) {
            return;
        }
        setVisibility(View.GONE);
        open = null;
        pressed = 0;
    }

    /** Rebuild icons and caption after something else changed them under our feet. */
    void refresh() {
        if (!showing() || source == null) {
            return;
        }
        options = source.options();
        render();
    }

    /** Routes one key while the bar is up; returns whether it was consumed. */
    boolean key(int key, KeyEvent event, boolean ok) {
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        boolean vertical = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean horizontal = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean back = key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_MENU;
        if (!ok && !vertical && !horizontal && !back) {
            return false;
        }
        keepAlive();
        // Only the first down of a press is recorded, so auto-repeats keep the same pressed key.
        // For example, OK down sets pressed to OK, and OK up then gives release true and clears
        // pressed.
        if (down && event.getRepeatCount() == 0) {
            pressed = key;
        }
        // Moves fire on press; a release only confirms a key whose press this bar
        // saw, so the OK that opened a menu cannot also act on it on lift.
        boolean release = up && pressed == key;
        if (up) {
            pressed = 0;
        }
        if (horizontal) {
            // Fires on every down, repeats included, so holding left or right keeps stepping
            // across the icons.
            if (down) {
                across(key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            }
            return true;
        }
        if (vertical) {
            if (open != null) {
                if (down) {
                    // Repeats are passed as held, so holding down stops at the last row instead of
                    // closing the menu.
                    upOrDown(key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1,
                            event.getRepeatCount() > 0);
                    if (open == null) {
                        pressed = 0; // the menu closed mid hold; its release is not ours
                    }
                }
            } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
                // Up opens the highlighted option; down dismisses the bar.
                if (release) {
                    activate();
                }
            } else if (release) {
                hide();
            }
            return true;
        }
        // With no menu open, the first OK press and release opens the highlighted option's menu; a
        // second press and release confirms the focused row through choose.
        if (ok) {
            if (release) {
                if (open != null) {
                    choose();
                } else {
                    activate();
                }
            }
            return true;
        }
        // Back and menu keys peel one layer on release: an open menu closes first, and with no
        // menu open the bar hides.
        if (release) {
            back();
        }
        return true;
    }

    private void keepAlive() {
        main.removeCallbacks(idle);
        main.postDelayed(idle, IDLE_MS);
    }

    private Option highlighted() {
        // Returns null when the options list is empty or at is out of range, and the callers treat
        // null as nothing to act on.
        return at >= 0 && at < options.size() ? options.get(at) : null;
    }

    private Option opened() {
        if (open == null) {
            return null;
        }
        // Looked up by key in the current list, so a refresh that drops the open option makes this
        // return null, and render then clears open.
        for (Option option : options) {
            if (option.key.equals(open)) {
                return option;
            }
        }
        return null;
    }

    private static int startChoice(Option option) {
        // An empty or null choice list starts at row 0. A start of 5 with three choices is clamped
        // to row 2.
        if (option.choices == null || option.choices.isEmpty()) {
            return 0;
        }
        if (option.start >= 0) {
            return Math.min(option.start, option.choices.size() - 1);
        }
        boolean[] selected = new boolean[option.choices.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = option.choices.get(i).selected;
        }
        return PlayerTracks.firstSelected(selected);
    }

    private void across(int step) {
        // When PlayerTracks.step returns the current index, nothing changes and nothing is
        // announced.
        int next = PlayerTracks.step(at, step, options.size());
        if (next == at) {
            return;
        }
        at = next;
        Option option = options.get(at);
        // Moving across with a menu open swaps straight to the next icon's menu; landing on an
        // action icon closes the menu instead, which needs a full render to hide it.
        if (open != null && option.run == null) {
            open = option.key; // moving across with a menu open opens the next icon's menu
            choiceAt = startChoice(option);
            render();
            GuideTokens.announce(this, option.name + ", "
                    + (option.choices.isEmpty() ? option.note : spokenChoice()));
            return;
        }
        if (open != null) {
            open = null;
            render();
        } else {
            highlight();
        }
        GuideTokens.announce(this, spokenOption());
    }

    private void upOrDown(int step, boolean held) {
        Option option = opened();
        if (option == null) {
            return;
        }
        // At an edge where the index does not move, a fresh down press closes the menu through
        // back, while up and held presses do nothing.
        int next = PlayerTracks.step(choiceAt, step, option.choices.size());
        if (next != choiceAt) {
            choiceAt = next;
            highlight();
            GuideTokens.announce(this, spokenChoice());
            return;
        }
        if (step > 0 && !held) {
            back();
        }
    }

    private void activate() {
        Option option = highlighted();
        if (option == null) {
            return;
        }
        if (option.run != null) {
            // The bar hides before the action runs, so the action sees the bar gone and is free to
            // show it again.
            hide();
            option.run.run();
            return;
        }
        open = option.key;
        choiceAt = startChoice(option);
        render();
        GuideTokens.announce(this, option.name + ", "
                + (option.choices.isEmpty() ? option.note : spokenChoice()));
    }

    private void choose() {
        Option option = opened();
        // An empty menu holds only a header and note, so confirming it just closes it.
        if (option == null || option.choices.isEmpty()) {
            back();
            return;
        }
        Choice choice = option.choices.get(Math.min(choiceAt, option.choices.size() - 1));
        // open is cleared before run so that the refresh afterwards renders with the menu shut; if
        // the choice hid the bar, showing() is false and the refresh is skipped.
        if (!choice.stay) {
            open = null;
        }
        choice.run.run();
        if (showing()) {
            refresh();
        }
    }

    private void back() {
        // Closing a menu re-renders the strip, so the icon it belonged to returns to the plain
        // highlighted state.
        if (open != null) {
            open = null;
            render();
            GuideTokens.announce(this, spokenOption());
        } else {
            hide();
        }
    }

    /** The sentence announced for the highlighted option. */
    private String spokenOption() {
        Option option = highlighted();
        if (option == null) {
            return "";
        }
        return option.value.isEmpty() ? option.name : option.name + ", " + option.value;
    }

    private String spokenChoice() {
        Option option = opened();
        if (option == null || option.choices.isEmpty()) {
            return "";
        }
        // choiceAt is clamped again here, because a refresh may have shortened the list since it
        // was last set.
        Choice choice = option.choices.get(Math.min(choiceAt, option.choices.size() - 1));
        return choice.name + (choice.selected ? ", selected" : "");
    }

    private void render() {
        // With nothing to show, the bar hides rather than draw an empty strip.
        if (options.isEmpty()) {
            hide();
            return;
        }
        at = Math.max(0, Math.min(at, options.size() - 1));
        icons.removeAllViews();
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            View icon = iconButton(option);
            int index = i;
            // Each listener captures its own index and option when it is built. Tapping the icon
            // whose menu is open closes that menu; any other icon goes through activate, which
            // opens a menu or runs an action.
            icon.setOnClickListener(v -> {
                keepAlive();
                at = index;
                if (option.key.equals(open)) {
                    back();
                } else {
                    activate();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dpToPx(ICON_DP), dpToPx(ICON_DP));
            params.setMargins(i == 0 ? 0 : dpToPx(GAP_DP), 0, 0, 0);
            icons.addView(icon, params);
        }

        Option option = opened();
        // A stale key whose option has disappeared is cleared here, so later announcements and
        // highlight calls see no menu.
        if (option == null) {
            open = null;
            menu.setVisibility(View.GONE);
        } else {
            menuName.setText(option.name.toUpperCase(Locale.getDefault()));
            menuValue.setText(option.value);
            menuNote.setText(option.note == null ? "" : option.note);
            menuNote.setVisibility(option.note == null ? View.GONE : View.VISIBLE);
            rows.removeAllViews();
            // Clamped because the choices may have changed length since choiceAt was set; an empty
            // list forces 0.
            choiceAt = option.choices.isEmpty() ? 0
                    : Math.max(0, Math.min(choiceAt, option.choices.size() - 1));
            for (int i = 0; i < option.choices.size(); i++) {
                View row = choiceRow(option.choices.get(i));
                int index = i;
                row.setOnClickListener(v -> {
                    keepAlive();
                    choiceAt = index;
                    choose();
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(40));
                params.setMargins(0, i == 0 ? 0 : dpToPx(2), 0, 0);
                rows.addView(row, params);
            }
            // With no choices, only the header and the note remain visible in the menu.
            rowScroll.setVisibility(option.choices.isEmpty() ? View.GONE : View.VISIBLE);
            menu.setVisibility(View.VISIBLE);
        }
        highlight();
    }

    /** Repaints selection, caption and scroll positions without rebuilding the views. */
    private void highlight() {
        for (int i = 0; i < icons.getChildCount(); i++) {
            View icon = icons.getChildAt(i);
            Option option = options.get(i);
            // Selected and activated drive different backgrounds in iconButton's state list, so an
            // icon with an open menu shows a ring instead of the fill.
            icon.setSelected(open == null && i == at); // highlighted while no menu is open
            icon.setActivated(option.key.equals(open)); // ringed while its menu is open
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).setSelected(open != null && i == choiceAt);
        }
        Option option = highlighted();
        // The caption follows the highlighted option even while a menu is open over it.
        captionName.setText(option == null ? "" : option.name.toUpperCase(Locale.getDefault()));
        captionValue.setText(option == null ? "" : option.value);
        captionValue.setVisibility(option == null || option.value.isEmpty()
                ? View.GONE : View.VISIBLE);
        // Posted so the positions read below come from a finished layout rather than from views
        // that have just been added.
        post(() -> {
            if (at >= icons.getChildCount()) {
                return;
            }
            View icon = icons.getChildAt(at);
            // Scroll just enough to keep the highlighted icon in view.
            int scroll = iconScroll.getScrollX();
            int visible = iconScroll.getWidth();
            // Scrolls the strip by the smallest amount that brings the icon into view. For
            // example, with scroll 0, a 300px viewport and an icon whose right edge is at 380, it
            // scrolls to 80.
            if (icon.getLeft() < scroll) {
                iconScroll.scrollTo(icon.getLeft(), 0);
            } else if (icon.getRight() > scroll + visible) {
                iconScroll.scrollTo(icon.getRight() - visible, 0);
            }
            if (open == null) {
                return;
            }
            // The open menu pops above the selected icon, and the focused choice
            // follows the selection through a long list.
            int[] iconAt = new int[2];
            int[] barAt = new int[2];
            icon.getLocationInWindow(iconAt);
            getLocationInWindow(barAt);
            int width = Math.min(dpToPx(MENU_DP), getWidth() - dpToPx(48) * 2);
            // Centres the menu over the icon, then clamps it 48dp inside each edge. In dp with an
            // icon at 48, the centre is 74 and left would be -96, so it is clamped to 48.
            int left = iconAt[0] - barAt[0] + icon.getWidth() / 2 - width / 2;
            left = Math.max(dpToPx(48), Math.min(left, getWidth() - dpToPx(48) - width));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menu.getLayoutParams();
            // Sit just above the bar's content, below its top padding.
            int lift = bottom.getHeight() - bottom.getPaddingTop() + dpToPx(4);
            // setLayoutParams requests a new layout, so it is only called when a value has
            // actually changed.
            if (params.leftMargin != left || params.bottomMargin != lift || params.width != width) {
                params.leftMargin = left;
                params.bottomMargin = lift;
                params.width = width;
                menu.setLayoutParams(params);
            }
            if (choiceAt >= rows.getChildCount()) {
                return;
            }
            View row = rows.getChildAt(choiceAt);
            int top = rowScroll.getScrollY();
            int shown = rowScroll.getHeight();
            // Same minimal-scroll rule as the icon strip, applied to the focused row, but
            // animated.
            if (row.getTop() < top) {
                rowScroll.smoothScrollTo(0, row.getTop());
            } else if (row.getBottom() > top + shown) {
                rowScroll.smoothScrollTo(0, row.getBottom() - shown);
            }
        });
    }

    private View iconButton(Option option) {
        Context context = getContext();
        ImageView view = new ImageView(context);
        view.setImageDrawable(new ForgeIcon(context, option.icon, () -> GuideTokens.TEXT, 26));
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setClickable(true);
        view.setFocusable(false); // keys are routed through key()
        // A state list uses the first entry that matches, so this order makes pressed beat
        // selected, selected beat activated, and the empty state the default.
        StateListDrawable states = new StateListDrawable();
        GradientDrawable ring = circle(GuideTokens.SELECTED);
        ring.setStroke(dpToPx(2), GuideTokens.BRAND);
        states.addState(new int[] {android.R.attr.state_pressed}, circle(GuideTokens.SECONDARY));
        states.addState(new int[] {android.R.attr.state_selected}, circle(GuideTokens.FOCUS_FILL));
        states.addState(new int[] {android.R.attr.state_activated}, ring);
        states.addState(new int[] {}, circle(0x2EFFFFFF));
        view.setBackground(states);
        view.setImageTintList(inked(GuideTokens.BACKGROUND, GuideTokens.TEXT));
        view.setContentDescription(option.value.isEmpty()
                ? option.name : option.name + ", " + option.value);
        return view;
    }

    private TextView choiceRow(Choice choice) {
        Context context = getContext();
        // The colour passed here is replaced by setTextColor below; selected choices get a heavier
        // weight and a leading check mark.
        TextView row = text(16, choice.selected ? 600 : 400, 0);
        row.setText(choice.selected ? "\u2713  " + choice.name : choice.name);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        row.setClickable(true);
        row.setFocusable(false);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed},
                GuideTokens.roundedLive(context, () -> GuideTokens.SECONDARY, 8));
        states.addState(new int[] {android.R.attr.state_selected},
                GuideTokens.roundedLive(context, () -> GuideTokens.FOCUS_FILL, 8));
        states.addState(new int[] {}, GuideTokens.rounded(context, 0x00000000, 8));
        row.setBackground(states);
        row.setTextColor(inked(GuideTokens.BACKGROUND,
                choice.selected ? GuideTokens.TEXT : GuideTokens.CHOICE));
        // The spoken description leaves out the check mark and says "selected" instead, matching
        // spokenChoice.
        row.setContentDescription(choice.name + (choice.selected ? ", selected" : ""));
        return row;
    }

    private GradientDrawable circle(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        return shape;
    }

    /**
     * The icon or text takes the fill colour while pressed or selected, so it stands out on the
     * filled background; otherwise it uses the rest colour from the final empty state entry.
     */
    private static ColorStateList inked(int fill, int rest) {
        return new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}},
                new int[] {fill, fill, rest});
    }
}
