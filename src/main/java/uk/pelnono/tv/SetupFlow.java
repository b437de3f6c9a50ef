/*
 * Builds the setup screens entirely from views inside one frame: a row or column of source cards,
 * a first-run empty screen, a two-column form screen and a phone-pairing screen with a QR code.
 * Each show method resets the screen flags (empty, inForm, inPhone, formOnly) and the saved layout
 * pieces, rebuilds the children of page, then calls fitPage to apply padding and orientation for
 * the narrow or wide mode. User actions go out through Host; Back goes through back(), which reads
 * those flags to decide between idling a busy form, returning to the choice, or handing off to the
 * host. A Form is filled in a set order: showForm, then field for each input, then done; the
 * Submit callback then receives it and answers with error, problem or busy.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * First-run and Add-playlist flow, built entirely from views.
 *
 * <p>The per-key dispatcher keeps directional focus moves inside this view.
 */
final class SetupFlow extends FrameLayout {

    /**
     * Callbacks to the owner; choose receives a source index taken from the card's position in the
     * options table of showChoice.
     */
    interface Host {
        void choose(int source);
        void skip();
        void cancel();
        void phoneClosed();
        void add();
    }

    /**
     * These values match the row order of the options table in showChoice, because card i passes i
     * to Host.choose; reordering either one changes which source a card opens.
     */
    static final int XTREAM = 0, M3U = 1, FILE = 2, PHONE = 3, STALKER = 4;

    /**
     * Used for every choice, skip, add, cancel and phone-closed notification; the local variable
     * named host in showPhone shadows it only inside that block.
     */
    private final Host host;
    /**
     * Non-null only while narrow is true; it wraps page so the phone layout can scroll.
     */
    private ScrollView phoneScroll;
    private boolean narrow;
    /**
     * The single vertical container every screen rebuilds; setNarrow moves it between this frame
     * and phoneScroll.
     */
    private final LinearLayout page;
    /**
     * Right-hand column of the form or phone screen, resized by fitPage and dropped by
     * clearLayout.
     */
    private View right;

    /** First run (no playlist yet) vs the channel guide's Add-playlist button. */
    private boolean firstRun;
    /** Showing the first-run emptiness screen, not the source choice. */
    private boolean empty;
    /** A source form is on screen. Back from here may return to the choice. */
    private boolean inForm;
    /**
     * Set when a form or phone screen was opened without the choice behind it, so Back cancels to
     * the host instead of returning to the choice.
     */
    private boolean formOnly;
    /**
     * The form on screen; null on the choice, empty and phone screens, which back() and fitPage
     * both check.
     */
    private Form form;
    /** Layout pieces, kept so fitPage can re-arrange them. */
    private LinearLayout choiceCards, columns, intro;

    /** The phone-pairing QR is on screen. Back from here returns to the choice unless formOnly. */
    private boolean inPhone;
    /**
     * Back button of the phone screen and its default focus target.
     */
    private View phoneBack;
    /**
     * Status line under the QR; created only when a QR bitmap was made, so phoneStatus(String)
     * does nothing while it is null.
     */
    private TextView phoneStatus;
    /**
     * QR image view, kept so fitPage can resize it.
     */
    private View qr;

    /**
     * page starts as a direct full-size child of this frame; setNarrow later re-parents it if
     * needed.
     */
    SetupFlow(Context context, Host host) {
        super(context);
        this.host = host;
        setBackground(GuideTokens.backdrop());
        page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Switches between the phone layout (page scrolls from the top) and the
     * big-screen layout.
     */
    void setNarrow(boolean narrow) {
        // Returning early on no change also keeps the wide branch from running while phoneScroll
        // is null: narrow starts false, so setNarrow(false) does nothing until a setNarrow(true)
        // has created phoneScroll.
        if (this.narrow == narrow)
            return;
        this.narrow = narrow;
        if (narrow) {
            // page must leave this frame before the scroll view can take it, since a view has only
            // one parent.
            removeView(page);
            phoneScroll = new ScrollView(getContext());
            phoneScroll.setFillViewport(true);
            phoneScroll.setVerticalScrollBarEnabled(false);
            // Wrap-content height lets page grow past the screen so it can scroll; setFillViewport
            // stretches it to at least the viewport when content is short.
            phoneScroll.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            addView(phoneScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            phoneScroll.removeView(page);
            removeView(phoneScroll);
            phoneScroll = null;
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The current screen's pieces are re-arranged for the new width without rebuilding them.
        fitPage();
    }

    /**
     * Re-applies padding and the side-by-side or stacked arrangement for the
     * current width and screen.
     */
    private void fitPage() {
        // Choice and empty screens get a small top and larger bottom inset; forms and phone get 16
        // top and none at the bottom. For example a wide choice screen gets 64, 8, 64, 24 dp and a
        // narrow form gets 16, 16, 16, 0 dp.
        page.setPadding(dp(narrow ? 16 : 64), dp(!inForm && !inPhone ? 8 : 16),
                dp(narrow ? 16 : 64), dp(!inForm && !inPhone ? 24 : 0));
        // Only the wide choice screen is centred vertically; forms, the phone screen and narrow
        // pages start at the top so content begins at the head of the page.
        page.setGravity(!narrow && !inForm && !inPhone ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        if (choiceCards != null) {
            choiceCards.setOrientation(narrow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (int i = 0; i < choiceCards.getChildCount(); i++) {
                View card = choiceCards.getChildAt(i);
                card.setMinimumHeight(dp(narrow ? 96 : 150));
                // Wide: zero width with weight 1 splits the row evenly across the five cards.
                // Narrow: full width, content height and no weight, so cards stack.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        narrow ? LayoutParams.MATCH_PARENT : 0,
                        narrow ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                        narrow ? 0 : 1f);
                // Only cards after the first get a gap, 16 dp to the left on wide or 12 dp above
                // on narrow, so the first card lines up with the page padding.
                if (i > 0)
                    p.setMargins(dp(narrow ? 0 : 16), dp(narrow ? 12 : 0), 0, 0);
                card.setLayoutParams(p);
            }
        }
        // showForm and showPhone set columns, intro and right together, so a non-null columns
        // means intro and right exist too.
        if (columns != null) {
            columns.setOrientation(narrow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            columns.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    narrow ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT));
            intro.setPadding(0, dp(8), dp(narrow ? 0 : 40), dp(narrow ? 20 : 0));
            // Intro weight is 0.42 on forms and 0.5 on the phone screen; right takes the rest,
            // 0.58 or 0.5. Narrow drops the weights so each column takes full width and they
            // stack.
            intro.setLayoutParams(new LinearLayout.LayoutParams(
                    narrow ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT,
                    narrow ? 0 : (inPhone ? 0.5f : 0.42f)));
            // Only a wide form gives the right column full height, so the field scroll view fills
            // the page; the phone side and narrow columns wrap their content.
            right.setLayoutParams(new LinearLayout.LayoutParams(
                    narrow ? LayoutParams.MATCH_PARENT : 0,
                    !narrow && !inPhone ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                    !narrow ? (inPhone ? 0.5f : 0.58f) : 0));
        }
        // The QR box shrinks from 304 to 240 dp on narrow; the bitmap is made at 280 dp and
        // FIT_CENTER scales it inside the 12 dp padding.
        if (qr != null)
            qr.setLayoutParams(new LinearLayout.LayoutParams(
                    dp(narrow ? 240 : 304), dp(narrow ? 240 : 304)));
        if (form != null) {
            // Action buttons stack at full width and 48 dp tall on narrow, or sit in a row at 44
            // dp on wide with 12 dp gaps.
            form.actions.setOrientation(narrow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (int i = 0; i < form.actions.getChildCount(); i++) {
                View b = form.actions.getChildAt(i);
                LinearLayout.LayoutParams p =
                        new LinearLayout.LayoutParams(narrow ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, dp(narrow ? 48 : 44));
                if (i > 0)
                    p.setMargins(dp(narrow ? 0 : 12), dp(narrow ? 8 : 0), 0, 0);
                b.setLayoutParams(p);
            }
        }
    }

    /**
     * Drops references to the previous screen's pieces so fitPage never re-arranges detached
     * views; every show method calls it before rebuilding. inForm, inPhone and form are left for
     * the caller to set.
     */
    private void clearLayout() {
        empty = false;
        choiceCards = columns = intro = null;
        right = null;
        qr = null;
    }

    private int dp(int dp) {
        return GuideTokens.dp(getContext(), dp);
    }

    /**
     * The format overload is used only when arguments are given; with none, the resource string is
     * returned as is.
     */
    private String s(int res, Object... args) {
        return args.length == 0 ? getContext().getString(res) : getContext().getString(res, args);
    }

    /**
     * Size is in scaled pixels, the unit TextView.setTextSize(float) uses; weight is passed to
     * GuideTokens.font to pick the typeface.
     */
    private TextView text(String value, int size, int weight, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTypeface(GuideTokens.font(weight));
        view.setTextColor(color);
        return view;
    }

    boolean inForm() {
        return inForm;
    }

    boolean isEmpty() {
        return empty;
    }

    boolean inPhone() {
        return inPhone;
    }

    /**
     * Clears the phone state and notifies the host once; a second call finds inPhone false and
     * does nothing.
     */
    private void leavePhone() {
        if (inPhone) {
            inPhone = false;
            phoneBack = null;
            phoneStatus = null;
            host.phoneClosed();
        }
    }

    /**
     * Leaving the phone screen first makes sure host.phoneClosed fires whenever the choice
     * replaces the pairing screen.
     */
    void showChoice(boolean firstRun) {
        if (inPhone) { inPhone = false; phoneBack = null; phoneStatus = null; host.phoneClosed(); }
        clearLayout();
        this.firstRun = firstRun;
        inForm = false;
        formOnly = false;
        form = null;
        page.removeAllViews();
        page.setGravity(Gravity.CENTER_VERTICAL);
        // Wide values; fitPage at the end of this method replaces them when narrow.
        page.setPadding(dp(64), dp(8), dp(64), dp(24));

        TextView eyebrow = text(s(firstRun ? R.string.setup_welcome : R.string.setup_add_playlist), 13, 700, GuideTokens.BRAND);
        eyebrow.setAllCaps(true);
        eyebrow.setLetterSpacing(0.14f);
        page.addView(eyebrow);

        TextView title = text(s(firstRun ? R.string.setup_title_first : R.string.setup_title), 30, 700, GuideTokens.TEXT);
        title.setPadding(0, dp(6), 0, dp(8));
        page.addView(title);

        TextView body = text(s(firstRun ? R.string.setup_body_first : R.string.setup_body), 16, 400, GuideTokens.SECONDARY);
        body.setLineSpacing(0, 1.2f);
        body.setMaxWidth(dp(640));
        page.addView(body);

        LinearLayout cards = new LinearLayout(getContext());
        choiceCards = cards;
        cards.setBaselineAligned(false);
        cards.setPadding(0, dp(28), 0, dp(20));
        // Each row is heading, body, badge; a null badge means no badge. A row's index is the
        // source constant it opens.
        String[][] options = {
                {s(R.string.setup_xtream), s(R.string.setup_xtream_body), s(R.string.setup_recommended)},
                {s(R.string.setup_m3u), s(R.string.setup_m3u_body), null},
                {s(R.string.setup_file), s(R.string.setup_file_body), null},
                {s(R.string.setup_phone), s(R.string.setup_phone_body), null},
                {s(R.string.setup_stalker), s(R.string.setup_stalker_body), null},
        };
        for (int i = 0; i < options.length; i++) {
            String[] option = options[i];
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            int source = i;
            View card = card(option[0], option[1], option[2], () -> host.choose(source));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                    LayoutParams.MATCH_PARENT, 1f);
            if (i > 0) p.setMargins(dp(16), 0, 0, 0);
            cards.addView(card, p);
        }
        page.addView(cards, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        TextView foot = text(s(R.string.setup_foot), 14, 400, GuideTokens.TERTIARY);
        page.addView(foot);

        // Skip is appended after foot, so it never shifts the cards from child 3, where
        // focusDefault looks for them.
        if (firstRun) {
            Button skip = button(s(R.string.setup_skip), false, host::skip);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, dp(44));
            p.setMargins(0, dp(16), 0, 0);
            page.addView(skip, p);
        }
        fitPage();
        focusDefault();
    }

    /** First run with nothing to play: a title, a short body and an Add-playlist button. */
    void showEmpty() {
        // Setting empty below makes back() return false and dispatchKeyEvent use plain dispatch
        // for this screen.
        if (inPhone) { inPhone = false; phoneBack = null; phoneStatus = null; host.phoneClosed(); }
        clearLayout();
        empty = true;
        firstRun = true;
        inForm = false;
        formOnly = false;
        form = null;
        page.removeAllViews();
        page.setGravity(Gravity.CENTER_VERTICAL);
        // Unlike the other screens, the padding is picked for narrow here directly.
        page.setPadding(dp(narrow ? 16 : 64), dp(8), dp(narrow ? 16 : 64), dp(24));

        TextView title = text(s(R.string.setup_empty_title), 30, 700, GuideTokens.TEXT);
        title.setPadding(0, 0, 0, dp(8));
        page.addView(title);

        TextView body = text(s(R.string.setup_empty_body), 16, 400, GuideTokens.SECONDARY);
        body.setLineSpacing(0, 1.2f);
        body.setMaxWidth(dp(640));
        page.addView(body);

        Button add = button(s(R.string.setup_add_playlist), true, host::add);
        add.setId(generateViewId());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(44));
        p.setMargins(0, dp(24), 0, 0);
        // The add button lands as child 2 of page, the index focusDefault focuses on the empty
        // screen.
        page.addView(add, p);
    }

    /**
     * Builds one focusable, clickable source card whose background and text colours change with
     * focus.
     */
    private View card(String heading, String body, String badge, Runnable action) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(18), dp(20), dp(16));
        card.setMinimumHeight(dp(150));
        card.setFocusable(true);
        card.setClickable(true);
        card.setOnClickListener(v -> action.run());

        StateListDrawable background = new StateListDrawable();
        // The focused state is added first because a StateListDrawable uses the first matching
        // entry; the empty state set after it matches every other state.
        background.addState(new int[]{android.R.attr.state_focused},
                GuideTokens.roundedLive(getContext(), () -> GuideTokens.FOCUS_FILL, 10));
        background.addState(new int[]{}, GuideTokens.rounded(getContext(), GuideTokens.SURFACE, 10));
        card.setBackground(background);

        // The badge row is always added and only made invisible when absent, so it still takes
        // space and headings line up across cards.
        TextView badgeView = text(badge == null ? "" : badge, 12, 700, GuideTokens.BRAND);
        badgeView.setVisibility(badge == null ? View.INVISIBLE : View.VISIBLE);
        badgeView.setAllCaps(true);
        badgeView.setLetterSpacing(0.08f);
        card.addView(badgeView);

        TextView title = text(heading, 19, 700, GuideTokens.TEXT);
        title.setPadding(0, dp(6), 0, dp(6));
        card.addView(title);

        TextView bodyView = text(body, 14, 400, GuideTokens.SECONDARY);
        bodyView.setLineSpacing(0, 1.15f);
        card.addView(bodyView);

        // On focus the text colours switch to contrast with the focus fill and the card grows by 3
        // percent over 200 ms; losing focus reverses both.
        card.setOnFocusChangeListener((v, focused) -> {
            title.setTextColor(focused ? GuideTokens.BACKGROUND : GuideTokens.TEXT);
            bodyView.setTextColor(focused ? SettingsPage.ON_FOCUS_SECONDARY : GuideTokens.SECONDARY);
            badgeView.setTextColor(focused ? Color.rgb(140, 100, 20) : GuideTokens.BRAND);
            v.animate().scaleX(focused ? 1.03f : 1f).scaleY(focused ? 1.03f : 1f)
                    .setDuration(200).start();
        });
        // Screen readers hear the heading and body as one phrase.
        card.setContentDescription(heading + ". " + body);
        return card;
    }

    /**
     * Builds a single-line pill button, primary or secondary style, that runs action on click.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setSingleLine(true);
        button.setPadding(dp(28), 0, dp(28), 0);
        GuideTokens.pill(button, primary);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Opens a source screen: fixed intro copy on the left, fields on the
     * right. Returns the form so the host can seed values and post messages
     * back to it.
     */
    Form showForm(String eyebrowText, String titleText, String bodyText, String note,
                  String cta, boolean formOnly, Submit submit) {
        // No focus is set here: Form.done posts focus to the first input once the host has added
        // its fields, so done must follow the field calls.
        if (inPhone) { inPhone = false; phoneBack = null; phoneStatus = null; host.phoneClosed(); }
        clearLayout();
        inForm = true;
        this.formOnly = formOnly;
        page.removeAllViews();
        page.setGravity(Gravity.TOP);
        page.setPadding(dp(64), dp(16), dp(64), 0);

        columns = new LinearLayout(getContext());
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 0.42f);
        intro = new LinearLayout(getContext());
        intro.setOrientation(LinearLayout.VERTICAL);
        intro.setPadding(0, dp(8), dp(40), 0);
        columns.addView(intro, leftParams);
        TextView eyebrow = text(eyebrowText, 13, 700, GuideTokens.BRAND);
        eyebrow.setAllCaps(true);
        eyebrow.setLetterSpacing(0.14f);
        intro.addView(eyebrow);
        TextView heading = text(titleText, 28, 700, GuideTokens.TEXT);
        heading.setPadding(0, dp(6), 0, dp(10));
        intro.addView(heading);
        TextView lead = text(bodyText, 16, 400, GuideTokens.SECONDARY);
        lead.setLineSpacing(0, 1.2f);
        intro.addView(lead);
        // The optional note sits in a tinted box under the lead text.
        if (note != null) {
            TextView fallback = text(note, 14, 400, GuideTokens.SECONDARY);
            fallback.setLineSpacing(0, 1.2f);
            fallback.setPadding(dp(16), dp(14), dp(16), dp(14));
            fallback.setBackground(GuideTokens.rounded(getContext(), GuideTokens.ALT, 8));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p.setMargins(0, dp(20), 0, 0);
            intro.addView(fallback, p);
        }

        // The fields scroll as one column.
        ScrollView scroll = new ScrollView(getContext());
        // Kept as right so fitPage can resize the scrolling field column.
        right = scroll;
        scroll.setVerticalScrollBarEnabled(false);
        // With clipToPadding off, the 24 dp bottom padding lets the last row scroll clear of the
        // bottom edge.
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, dp(24));
        LinearLayout fields = new LinearLayout(getContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(fields, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        columns.addView(scroll, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,
                0.58f));
        page.addView(columns, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // The form owns the fields container; its failure, action and wait rows are added later by
        // done.
        form = new Form(fields, cta, submit);
        // fitPage now also lays out the form's actions row, which already holds the call-to-action
        // button.
        fitPage();
        return form;
    }

    /**
     * Phone-pairing screen: steps and a manual fallback on the left, the QR
     * for {@code target} on the right. A null target shows the no-network
     * message instead.
     */
    void showPhone(String target, String url, boolean formOnly) {
        if (inPhone) { inPhone = false; phoneBack = null; phoneStatus = null; host.phoneClosed(); }
        clearLayout();
        inPhone = true;
        inForm = false;
        this.formOnly = formOnly;
        form = null;
        page.removeAllViews();
        page.setGravity(Gravity.TOP);
        page.setPadding(dp(64), dp(16), dp(64), 0);

        columns = new LinearLayout(getContext());
        intro = new LinearLayout(getContext());
        intro.setOrientation(LinearLayout.VERTICAL);
        intro.setPadding(0, dp(8), dp(40), 0);
        TextView eyebrow = text(s(R.string.phone_eyebrow), 13, 700, GuideTokens.BRAND);
        eyebrow.setAllCaps(true);
        eyebrow.setLetterSpacing(0.14f);
        intro.addView(eyebrow);
        TextView titleText = text(s(target == null
                ? R.string.phone_no_network : R.string.phone_pair), 28, 700, GuideTokens.TEXT);
        titleText.setPadding(0, dp(6), 0, dp(10));
        intro.addView(titleText);
        TextView steps = text(target == null
                ? s(R.string.phone_no_network_body)
                : s(R.string.phone_steps, url.replaceFirst("^http://", "").replaceFirst("/$", "")),
                16, 400, GuideTokens.SECONDARY);
        steps.setLineSpacing(0, 1.3f);
        intro.addView(steps);
        if (target != null) {
            String host = url.replaceFirst("^http://", "").replaceFirst("/$", "");
            // Everything after the last slash of target, upper-cased; with no slash, lastIndexOf
            // gives -1 and the whole target is used, so a target ending in /ab shows AB.
            String tail = target.substring(target.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
            TextView manual = text(s(R.string.phone_cant_scan, host, tail), 14, 400, GuideTokens.SECONDARY);
            manual.setLineSpacing(0, 1.2f);
            manual.setPadding(dp(16), dp(14), dp(16), dp(14));
            manual.setBackground(GuideTokens.rounded(getContext(), GuideTokens.ALT, 8));
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            mp.setMargins(0, dp(20), 0, 0);
            intro.addView(manual, mp);
        }
        // This button runs back(), which with inPhone set returns to the choice or, when formOnly,
        // cancels to the host.
        phoneBack = button(s(R.string.back), false, this::back);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(44));
        bp.setMargins(0, dp(24), 0, 0);
        intro.addView(phoneBack, bp);
        columns.addView(intro, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));

        right = new LinearLayout(getContext());
        LinearLayout side = (LinearLayout) right;
        side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.CENTER_HORIZONTAL);
        // A null target, or a null result from Qr.bitmap, skips the QR and the status line, so
        // phoneStatus stays null.
        Bitmap bitmap = target == null ? null : Qr.bitmap(target, dp(280));
        if (bitmap != null) {
            ImageView view = new ImageView(getContext());
            qr = view;
            view.setImageBitmap(bitmap);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setPadding(dp(12), dp(12), dp(12), dp(12));
            view.setBackground(GuideTokens.rounded(getContext(), Color.WHITE, 8));
            view.setContentDescription(s(R.string.phone_qr));
            // The 304 dp box is the 280 dp bitmap plus 12 dp padding on each side.
            side.addView(view, new LinearLayout.LayoutParams(dp(304), dp(304)));

            phoneStatus = text(s(R.string.phone_waiting), 16, 500, GuideTokens.SECONDARY);
            phoneStatus.setPadding(0, dp(14), 0, 0);
            phoneStatus.setGravity(Gravity.CENTER_HORIZONTAL);
            side.addView(phoneStatus);
        }
        columns.addView(side, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f));

        page.addView(columns, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        fitPage();
        focusDefault();
    }

    /** Leaves the phone screen the same way Back would. */
    void leavePhoneScreen() {
        // Goes through back() so the same formOnly rule decides where the user ends up.
        if (inPhone)
            back();
    }

    /** Shows the pairing status under the QR. */
    void phoneStatus(String text) {
        if (phoneStatus != null)
            phoneStatus.setText(text);
    }

    /** Handles Back; false means nothing here consumed it. */
    boolean back() {
        // The empty screen does not handle Back.
        if (empty)
            return false;
        // While busy, Back only brings the actions row back and stays on the form.
        if (form != null && form.isBusy()) {
            form.idle();
            return true;
        }
        // Phone screen: formOnly closes pairing and cancels to the host; otherwise showChoice,
        // which itself runs the phone-closed notice.
        if (inPhone) {
            if (formOnly) {
                leavePhone();
                host.cancel();
            } else
                showChoice(firstRun);
            return true;
        }
        // A form reached from the choice goes back to it.
        if (inForm && !formOnly) {
            showChoice(firstRun);
            return true;
        }
        // On the first-run choice Back is not consumed, so the owner decides. Anything left, such
        // as the Add-playlist choice or a formOnly form, cancels to the host.
        if (firstRun && !inForm)
            return false;
        host.cancel();
        return true;
    }

    /** Puts focus on something sensible when a screen appears. */
    void focusDefault() {
        // The phone check comes first because inForm is false there and the page children differ
        // from the choice layout.
        if (inPhone) {
            if (phoneBack != null)
                phoneBack.requestFocus();
            return;
        }
        if (empty) {
            // page = [title, body, add]; [2] = add.
            if (page.getChildCount() > 2)
                page.getChildAt(2).requestFocus();
            return;
        }
        if (inForm && form != null) {
            if (!form.inputs.isEmpty())
                form.inputs.get(0).requestFocus();
            return;
        }
        // page = [eyebrow, title, body, cards, foot(, skip)]; [3] = the cards.
        View cards = page.getChildCount() > 3 ? page.getChildAt(3) : null;
        if (cards instanceof LinearLayout && ((LinearLayout) cards).getChildCount() > 0) {
            post(() -> ((LinearLayout) cards).getChildAt(0).requestFocus());
        }
    }

    /**
     * Arrow keys are delivered first; if nothing takes them, focus is moved
     * in that direction here, but only to a view inside this one.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The empty screen uses plain dispatch, so arrows may leave this view.
        if (empty)
            return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        // Only the key-down of the four arrows is handled here; key-ups and other keys follow
        // normal dispatch.
        if (direction == 0 || event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        // Children get the first chance, so an EditText can still move its cursor.
        if (super.dispatchKeyEvent(event))
            return true;
        // If no view inside this one lies in that direction, focus stays put; the key is consumed
        // either way, so arrows never move focus out of this view.
        View focused = findFocus();
        View target = focused == null ? null : focused.focusSearch(direction);
        if (target != null && isAncestorOf(target))
            target.requestFocus(direction);
        return true;
    }

    /**
     * Walks up the parent chain and is true only for views strictly inside this frame.
     */
    private boolean isAncestorOf(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == this)
                return true;
        }
        return false;
    }

    /**
     * Called by Form.submit after errors are cleared; the host reads values and answers with
     * error, problem or busy.
     */
    interface Submit {
        void submit(Form form);
    }

    /** The source screens' fields, error rows and action row. */
    final class Form {
        private final LinearLayout fields;
        /**
         * inputs and errors are parallel lists: the index field() returns addresses the same entry
         * in both.
         */
        private final ArrayList<EditText> inputs = new ArrayList<>();
        private final ArrayList<TextView> errors = new ArrayList<>();
        private final LinearLayout actions;
        private final Submit submit;
        /**
         * Set by busy() and cleared by idle(); while set, submit is ignored and Back only idles.
         */
        private boolean busy;
        private final LinearLayout progress;
        private final TextView progressText;
        private final TextView problemText;

        Form(LinearLayout fields, String cta, Submit submit) {
            this.fields = fields;
            this.submit = submit;
            actions = new LinearLayout(getContext());
            actions.setPadding(0, dp(12), 0, 0);
            // The call-to-action is child 0 of actions, which problem() focuses.
            actions.addView(button(cta, true, this::submit),
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(44)));

            // Wait row, shown in place of the actions while busy.
            progress = new LinearLayout(getContext());
            progress.setGravity(Gravity.CENTER_VERTICAL);
            progress.setPadding(0, dp(12), 0, 0);
            progress.setVisibility(View.GONE);
            ProgressBar spinner = new ProgressBar(getContext());
            spinner.setIndeterminateTintList(ColorStateList.valueOf(GuideTokens.BRAND));
            progress.addView(spinner, new LinearLayout.LayoutParams(dp(28), dp(28)));
            progressText = text("", 16, 500, GuideTokens.TEXT);
            progressText.setPadding(dp(14), 0, 0, 0);
            progress.addView(progressText);

            // Form-wide failure line, shown above the actions.
            problemText = text("", 15, 500, SettingsPage.WARN);
            problemText.setPadding(dp(4), dp(10), 0, 0);
            problemText.setLineSpacing(0, 1.15f);
            problemText.setVisibility(View.GONE);
            GuideTokens.spoken(problemText);

            GuideTokens.spoken(progressText);
        }

        /** Adds a labelled field and returns its index; Done or Go on it submits the form. */
        int field(String label, String hint, String value, int inputType, boolean optional) {
            TextView tag = text(optional ? s(R.string.field_optional, label) : label, 14, 600,
                    GuideTokens.SECONDARY);
            // Every label but the first gets 12 dp above it to space it from the previous field's
            // error row.
            tag.setPadding(dp(4), inputs.isEmpty() ? 0 : dp(12), 0, dp(6));
            fields.addView(tag);
            EditText input = new EditText(getContext());
            input.setSingleLine(true);
            input.setHint(hint);
            input.setText(value);
            input.setInputType(inputType);
            input.setTextSize(17);
            input.setTypeface(GuideTokens.font(500));
            GuideTokens.text(input, GuideTokens.Role.TEXT);
            input.setHintTextColor(GuideTokens.TERTIARY);
            // Fields ask for Next by default; done() turns the last one into Go.
            input.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            input.setPadding(dp(16), 0, dp(16), 0);
            StateListDrawable fb = new StateListDrawable();
            GradientDrawable focused = GuideTokens.rounded(getContext(), GuideTokens.SELECTED, 8);
            focused.setStroke(dp(2), GuideTokens.FOCUS_FILL);
            fb.addState(new int[]{android.R.attr.state_focused}, focused);
            fb.addState(new int[]{}, GuideTokens.rounded(getContext(), GuideTokens.SURFACE, 8));
            input.setBackground(fb);
            // The size before adding is the new field's position in both lists.
            int index = inputs.size();
            // The label brightens while its field has focus.
            input.setOnFocusChangeListener((view, focus) -> tag.setTextColor(
                    focus ? GuideTokens.TEXT : GuideTokens.SECONDARY));
            input.setOnEditorActionListener((view, id, event) -> {
                // Next is left to the system, which moves focus to the following field.
                if (id != EditorInfo.IME_ACTION_DONE && id != EditorInfo.IME_ACTION_GO)
                    return false;
                submit();
                return true;
            });
            fields.addView(input, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, dp(48)));
            // An id is needed so setLabelFor can tie the label to its input for accessibility.
            input.setId(generateViewId());
            tag.setLabelFor(input.getId());
            // Per-field error row, hidden until error() names this index.
            TextView problem = text("", 14, 500, SettingsPage.WARN);
            problem.setPadding(dp(4), dp(4), 0, 0);
            problem.setVisibility(View.GONE);
            GuideTokens.spoken(problem);
            fields.addView(problem);
            inputs.add(input);
            errors.add(problem);
            return index;
        }

        /** Adds the failure row, the actions and the wait row after the fields. */
        void done() {
            // The last field submits with Go; fields then ends with the failure line, the actions
            // and the wait row, in that order.
            if (!inputs.isEmpty())
                inputs.get(inputs.size() - 1).setImeOptions(
                        EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            fields.addView(problemText);
            fields.addView(actions);
            fields.addView(progress);
            if (!inputs.isEmpty())
                post(() -> inputs.get(0).requestFocus());
        }

        /**
         * Returns the raw text of the field at index, untrimmed.
         */
        String value(int index) {
            return inputs.get(index).getText().toString();
        }

        /**
         * Idles the form, hides every other message, shows only this field's error and moves focus
         * to that field.
         */
        void error(int index, String message) {
            idle();
            clearErrors();
            problemText.setVisibility(View.GONE);
            TextView problem = errors.get(index);
            problem.setText(message);
            problem.setVisibility(View.VISIBLE);
            inputs.get(index).requestFocus();
        }

        /** A failure not tied to one field, shown above the actions. */
        void problem(String message) {
            idle();
            clearErrors();
            problemText.setText(message);
            problemText.setVisibility(View.VISIBLE);
            actions.getChildAt(0).requestFocus();
        }

        /** Shows the wait row in place of the actions. */
        void busy(String message) {
            // Hides the failure line and swaps the actions for the wait row until idle() is
            // called.
            busy = true;
            problemText.setVisibility(View.GONE);
            progressText.setText(message);
            actions.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            // With the actions hidden, the wait row has to hold focus.
            progress.setFocusable(true);
            progress.requestFocus();
        }

        /**
         * Restores the actions row; any message text and focus are left as they are.
         */
        void idle() {
            busy = false;
            progress.setVisibility(View.GONE);
            actions.setVisibility(View.VISIBLE);
        }

        boolean isBusy() {
            return busy;
        }

        /**
         * True only while this is still the outer form and the view is shown, so a late callback
         * can check before writing to a form that was replaced.
         */
        boolean current() {
            return form == this && isShown();
        }

        private void clearErrors() {
            for (TextView error : errors)
                error.setVisibility(View.GONE);
        }

        /**
         * A second submit while busy is dropped; otherwise old messages are hidden before the
         * callback runs.
         */
        private void submit() {
            if (busy) return;
            clearErrors();
            problemText.setVisibility(View.GONE);
            submit.submit(this);
        }
    }
}
