package uk.pelnono.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Home screen: a live-preview hero with the current programme, above
 *  rails of continue watching, channels and recommendations.
 *  Pure view — the host feeds it data and routes its actions. */
final class HomeScreen extends FrameLayout {
    /**
     * Callbacks into the owner. VOD answers may be null, and the screen treats null as empty.
     */
    interface Host {
        // Channel actions
        void tune(String channelId);
        void watchLive();
        void openGuide();
        void fetchGuide(String channelId);
        /**
         * May return null; the tile and hero then show no programme title and no bar.
         */
        JSONObject now(String channelId);
        void logo(JSONObject channel, ImageView into, Runnable onMiss);
        List<JSONObject> favourites();
        List<JSONObject> recent();
        // VOD actions — each delivers asynchronously, possibly null
        void continueWatching(VodBrowser.Result result);
        void recommended(VodBrowser.Result result);
        void play(String id, boolean fromStart);
        void open(JSONObject item);
        void clearProgress(String id, Runnable done);
        void markWatched(String id, Runnable done);
        void artwork(JSONObject nodeWithCover, ImageView into);
        // Global nav
        void menu();
    }

    /**
     * Sizes are in dp. Channel and title rails hold 16 tiles and poster rails 20; cards are
     * 200×112 and posters 112×168.
     */
    private static final int INSET = 12, HERO = 232, RAIL_LIMIT = 16, RAIL_BLEED = 28, RAIL_RIGHT = 48,
            CARD_W = 200, CARD_H = 112, POSTER_W = 112, POSTER_H = 168,
            ROWS_WAIT = 1500; // ms before the rails are shown without continue-watching data

    private final Host host;
    final FrameLayout preview;
    private final FrameLayout previewRow;
    private final ImageView heroArt;
    private final ArrayList<ImageView> artViews = new ArrayList<>();
    private final ArrayList<JSONObject> artItems = new ArrayList<>();
    private final ArrayList<ChannelTile> channelTiles = new ArrayList<>();
    // Two-column landscape arrangement, stacked on narrow (phone) widths.
    private boolean narrow;
    private View pictureFade;
    private FrameLayout picture;
    private LinearLayout copy;
    private FrameLayout.LayoutParams wideCopy, wideEmpty, widePicture;
    private ScrollView phoneScroll;
    private LinearLayout phoneContent;
    private ViewTreeObserver.OnGlobalLayoutListener layoutFocusRestore;
    private View layoutFocusTarget;

    private final TextView eyebrow, channel, programme, synopsis, empty;
    private final LinearLayout eyebrowRow, actions;
    private final TextView liveBadge;
    private final ProgressBar heroProgress;
    private final Button watch;
    private final ScrollView railScroll;
    private final LinearLayout railBox;
    private final boolean compact; // short screens: smaller title, tighter actions, no synopsis
    /**
     * "" means no live channel; see previewPlaying().
     */
    private String liveName = "";
    private JSONObject liveNow, featured;
    /**
     * Held in fields so removeCallbacks gets the very Runnable that was posted. A fresh method
     * reference each time would be a different object and would never match.
     */
    private final Runnable showFeatured = this::renderFeatured;
    private final Runnable revealRows = this::revealRows;
    private View lastPoster; // poster focused or opened most recently, for restoreFocus()
    // Last data shown, so an identical answer leaves the rails untouched.
    private int pending, serial;
    private JSONArray shownContinue;
    private JSONObject shownRecommended;

    private int dp(int v) { return GuideTokens.dp(getContext(), v); }

    private String str(int id, Object... args) {
        // Without arguments, the string skips formatting, so a literal '%' in it is not read as a
        // format specifier.
        return args.length == 0 ? getContext().getString(id) : getContext().getString(id, args);
    }

    private TextView text(String value, int sp) {
        TextView t = new TextView(getContext());
        t.setText(value);
        t.setTextSize(sp);
        t.setIncludeFontPadding(false);
        GuideTokens.text(t, GuideTokens.Role.TEXT);
        t.setTypeface(GuideTokens.regular());
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    private Button action(String value, Runnable click) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setPadding(dp(22), 0, dp(22), 0);
        GuideTokens.pill(button, true);
        button.setOnClickListener(v -> click.run());
        return button;
    }

    HomeScreen(Context context, Host host) {
        super(context);
        this.host = host;
        // Focused cards scale up past their bounds; clipping would cut them off.
        setClipChildren(false);
        setClipToPadding(false);

        // Hero height from the screen height (less 120dp for the other rows),
        // kept between 140dp and the 232dp design height; the picture is 16:9.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Example: 1080 px tall at density 2 is 540dp, less 120 gives 420, and 420 × 0.55 = 231dp,
        // under the 232 cap, so not compact. A 720 px screen at density 2 gives 132, raised to
        // 140, which sets compact because 140 < 200.
        float usableDp = displayMetrics.heightPixels / displayMetrics.density - 120;
        int heroDp = (int) Math.max(140, Math.min(HERO, usableDp * 0.55f));
        compact = heroDp < 200;
        // Integer 16:9: a 464 px hero is 464 × 16 / 9 = 824 px wide, with the remainder dropped.
        int heroH = dp(heroDp), heroW = heroH * 16 / 9;

        // Hero: the live picture fills the frame.
        previewRow = new FrameLayout(context);
        preview = new FrameLayout(context);   // the live player is inserted here
        preview.setBackgroundColor(Color.BLACK);
        preview.setContentDescription(str(R.string.home_preview));
        previewRow.addView(preview, new FrameLayout.LayoutParams(-1, -1));

        // VOD preview: artwork filling the hero. While live TV plays,
        // renderFeatured leaves this GONE — the player layer shows through.
        heroArt = new ImageView(context);
        heroArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroArt.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Flat fill while artwork loads.
        heroArt.setBackground(GuideTokens.flat(() -> GuideTokens.BACKGROUND));
        heroArt.setVisibility(GONE);
        // Fade from the background into the picture under the copy column.
        View fade = new View(context);
        pictureFade = fade;
        fade.setBackground(GuideTokens.fadeIn());
        fade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Fade toward the bottom edge of the picture.
        View fadeDown = new View(context);
        fadeDown.setBackground(GuideTokens.fadeDown());
        fadeDown.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        picture = new FrameLayout(context);
        picture.addView(previewRow, new FrameLayout.LayoutParams(-1, -1));
        picture.addView(heroArt, new FrameLayout.LayoutParams(-1, -1));
        picture.addView(fade, new FrameLayout.LayoutParams(-1, -1));
        picture.addView(fadeDown, new FrameLayout.LayoutParams(-1, -1));
        // Pinned top-right and running past the right edge.
        FrameLayout.LayoutParams pictureParams =
                new FrameLayout.LayoutParams(heroW + dp(RAIL_RIGHT), heroH, Gravity.TOP | Gravity.RIGHT);
        // The frame is RAIL_RIGHT wider than the picture and pulled right by the same amount.
        // heroW stays on screen and the extra width runs past the edge.
        pictureParams.rightMargin = -dp(RAIL_RIGHT);
        addView(picture, pictureParams);

        // Copy stack — eyebrow, title, detail, actions — over the picture's left side.
        copy = new LinearLayout(context);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
        eyebrowRow = new LinearLayout(context);
        eyebrowRow.setGravity(Gravity.CENTER_VERTICAL);
        // LIVE badge, shown while previewing the current channel.
        liveBadge = GuideTokens.badge(context, str(R.string.live_badge), GuideTokens.LIVE);
        eyebrowRow.addView(liveBadge);

        eyebrow = text(str(R.string.home_eyebrow), 12);
        eyebrow.setTypeface(GuideTokens.font(700));
        eyebrow.setLetterSpacing(0.1f);
        GuideTokens.text(eyebrow, GuideTokens.Role.SECONDARY);
        // Gap after the LIVE badge.
        eyebrow.setPadding(dp(10), 0, 0, 0);
        eyebrowRow.addView(eyebrow, new LinearLayout.LayoutParams(0, -2, 1));
        copy.addView(eyebrowRow, new LinearLayout.LayoutParams(-1, dp(22)));

        channel = text(str(R.string.home_welcome), compact ? 26 : 34);
        channel.setTypeface(GuideTokens.bold());
        channel.setPadding(0, dp(6), 0, dp(6));
        channel.setSingleLine(false);
        channel.setMaxLines(2);
        copy.addView(channel, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout detailRow = new LinearLayout(context);
        detailRow.setGravity(Gravity.CENTER_VERTICAL);
        programme = text("", 14);
        GuideTokens.text(programme, GuideTokens.Role.SECONDARY);
        programme.setTypeface(GuideTokens.font(500));
        programme.setSingleLine(false);
        programme.setMaxLines(2);
        detailRow.addView(programme, new LinearLayout.LayoutParams(-2, -2));
        // Programme progress sits inline with the detail text.
        heroProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        heroProgress.setMax(1000);
        heroProgress.setProgressTintList(ColorStateList.valueOf(GuideTokens.BRAND));
        heroProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(46, 255, 255, 255)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(110), dp(3));
        progressParams.setMargins(dp(12), 0, 0, 0);
        detailRow.addView(heroProgress, progressParams);
        copy.addView(detailRow, new LinearLayout.LayoutParams(-1, -2));

        synopsis = text("", 14);
        synopsis.setSingleLine(false);
        synopsis.setMaxLines(2);
        synopsis.setLineSpacing(0, 1.2f);
        synopsis.setTextColor(Color.rgb(197, 203, 215));
        synopsis.setPadding(0, dp(6), 0, 0);
        synopsis.setGravity(Gravity.TOP);
        synopsis.setVisibility(GONE);
        copy.addView(synopsis, new LinearLayout.LayoutParams(-1, -2));

        actions = new LinearLayout(context);
        actions.setPadding(0, dp(compact ? 8 : 14), 0, 0);
        actions.setClipChildren(false);
        watch = action(str(R.string.watch_live), host::watchLive);
        actions.addView(watch, new LinearLayout.LayoutParams(-2, dp(44)));
        Button guide = action(str(R.string.home_open_guide), host::openGuide);
        View.OnKeyListener heroKeys = (v, code, e) -> {
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                // The key is consumed on both down and up, so Up never moves focus. The menu opens
                // once, on the down event.
                if (e.getAction() == KeyEvent.ACTION_DOWN) host.menu(); // Up from the actions opens the menu
                return true;
            }
            // Left on Watch is swallowed so focus cannot leave the row. Left on Guide and all
            // other keys get default handling.
            return code == KeyEvent.KEYCODE_DPAD_LEFT && v == watch; // nothing left of the primary action
        };
        watch.setOnKeyListener(heroKeys);
        guide.setOnKeyListener(heroKeys);
        LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(-2, dp(44));
        guideParams.setMargins(dp(12), 0, 0, 0);
        actions.addView(guide, guideParams);
        copy.addView(actions);
        for (View actionView : new View[]{watch, guide}) {
            actionView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    showActions(true);
                    featured = null; // back to the live preview
                    removeCallbacks(showFeatured); // drop a pending featured render from the card just left
                    renderLive();
                    scrollToTop();
                }
            });
        }
        FrameLayout.LayoutParams copyParams = new FrameLayout.LayoutParams(-1, heroH);
        // The copy ends halfway across the picture. For example, an 824 px picture keeps its right
        // 412 px free of text.
        copyParams.rightMargin = heroW / 2; // copy stays off the picture's right half
        copyParams.leftMargin = dp(INSET);
        addView(copy, copyParams);

        // Rail column below the hero; snapTo() does its vertical scrolling.
        railScroll = new ScrollView(context) {
            @Override
            protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
                // Returning 0 stops the ScrollView from jumping on focus changes, so snapTo()
                // alone scrolls the rails in the wide layout.
                return 0; // no automatic scroll on focus changes
            }

            @Override
            protected float getTopFadingEdgeStrength() {
                return 0; // only the bottom edge fades
            }
        };
        railScroll.setClipToPadding(false);
        railScroll.setClipChildren(false);
        railScroll.setVerticalScrollBarEnabled(false);
        railScroll.setPadding(dp(RAIL_BLEED), 0, 0, 0);
        railScroll.setVerticalFadingEdgeEnabled(true);
        railScroll.setFadingEdgeLength(dp(32));
        railBox = new LinearLayout(context);
        railBox.setOrientation(LinearLayout.VERTICAL);
        railBox.setClipChildren(false); // focused cards scale past their rail
        railBox.setPadding(0, 0, 0, dp(16));
        railScroll.addView(railBox, new FrameLayout.LayoutParams(-1, -2));
        // The clip starts 8dp below the hero and runs past the left and right edges.
        FrameLayout.LayoutParams railClipParams = new FrameLayout.LayoutParams(-1, -1);
        // Rails start 8dp under the hero; heroH is already in pixels.
        railClipParams.topMargin = dp(8) + heroH;
        // The -RAIL_BLEED margin and railScroll's RAIL_BLEED left padding cancel out. railBox
        // starts at x = 0 while lifted cards may still draw into the padding.
        railClipParams.leftMargin = -dp(RAIL_BLEED); // offsets railScroll's left padding
        railClipParams.rightMargin = -dp(RAIL_RIGHT);
        railClip = new FrameLayout(context);
        railClip.setClipChildren(true);
        railClip.addView(railScroll, new FrameLayout.LayoutParams(-1, -1));
        addView(railClip, railClipParams);

        empty = text(str(R.string.home_empty), 15);
        GuideTokens.text(empty, GuideTokens.Role.SECONDARY);
        empty.setSingleLine(false);
        empty.setVisibility(GONE);
        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        emptyParams.topMargin = heroH + dp(18);
        emptyParams.leftMargin = dp(INSET);
        addView(empty, emptyParams);
    }
    private FrameLayout railClip;

    /** Arrange for narrow phones: stack the picture, the copy, the rails and
     *  the empty line in one vertical ScrollView; switching back restores the
     *  saved wide layout params. Focus is restored after the next layout. */
    void setNarrow(boolean on) {
        // Returning early also keeps a second setNarrow(true) from overwriting the saved wide
        // params with the phone ones.
        if (narrow == on) return;
        // Remember the focused view (or the one already waiting to be restored)
        // so it can be focused again once the moved views are laid out.
        View layoutFocusTarget = layoutFocusRestore != null ? this.layoutFocusTarget : findFocus();
        // One restoration at a time.
        if (layoutFocusRestore != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutFocusRestore);
            layoutFocusRestore = null;
        }
        narrow = on;
        if (on) {
            // Keep the exact wide layout params before moving anything.
            widePicture = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) picture.getLayoutParams());
            wideCopy = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) copy.getLayoutParams());
            wideEmpty = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) empty.getLayoutParams());
            // A view can have only one parent, so picture, copy, empty and railBox are detached
            // before phoneContent takes them.
            removeView(picture);
            removeView(copy);
            removeView(empty);
            railScroll.removeView(railBox);
            railClip.setVisibility(GONE);
            phoneScroll = new ScrollView(getContext());
            phoneScroll.setFillViewport(true);
            phoneScroll.setVerticalScrollBarEnabled(false);
            phoneContent = new LinearLayout(getContext());
            phoneContent.setOrientation(LinearLayout.VERTICAL);
            phoneScroll.addView(phoneContent, new FrameLayout.LayoutParams(-1, -2));
            // Before the first layout getWidth() is 0, so the height falls back to the 120dp
            // floor; onSizeChanged later sets the real 16:9 height.
            phoneContent.addView(picture, new LinearLayout.LayoutParams(-1, phonePictureHeight(getWidth())));
            copy.setPadding(dp(INSET), 0, dp(INSET), dp(16));
            // Minimum copy height of 224dp, grown with the font scale.
            copy.setMinimumHeight(dp((int) Math.ceil(Math.max(1f, getResources().getConfiguration().fontScale) * 224)));
            phoneContent.addView(copy, new LinearLayout.LayoutParams(-1, -2));
            phoneContent.addView(railBox, new LinearLayout.LayoutParams(-1, -2));
            empty.setPadding(dp(INSET), dp(8), dp(INSET), dp(16));
            phoneContent.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            addView(phoneScroll, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // Empties phoneContent first so picture, copy, railBox and empty are free to go back
            // to their wide parents.
            phoneContent.removeAllViews();
            removeView(phoneScroll);
            phoneScroll = null;
            phoneContent = null;
            copy.setPadding(0, 0, 0, 0);
            copy.setMinimumHeight(0);
            empty.setPadding(0, 0, 0, 0);
            // Indexes 0 and 1 put picture and copy back beneath railClip, so the copy draws over
            // the picture and empty ends up last, as in the constructor.
            addView(picture, 0, widePicture);
            addView(copy, 1, wideCopy);
            addView(empty, wideEmpty);
            railScroll.addView(railBox, new FrameLayout.LayoutParams(-1, -2));
            railClip.setVisibility(VISIBLE);
        }
        // The side fade only applies to the wide two-column layout.
        pictureFade.setVisibility(on ? GONE : VISIBLE);
        channel.setTextSize(on || compact ? 26 : 34);
        eyebrowRow.getLayoutParams().height = on ? -2 : dp(22);
        eyebrowRow.requestLayout();
        LinearLayout.LayoutParams programmeParams = (LinearLayout.LayoutParams) programme.getLayoutParams();
        programmeParams.width = on ? 0 : -2;
        programmeParams.weight = on ? 1 : 0;
        programme.setLayoutParams(programmeParams);
        LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) heroProgress.getLayoutParams();
        progressParams.width = dp(on ? 64 : 110);
        heroProgress.setLayoutParams(progressParams);
        // Phone action row: buttons share the width equally, with 48dp touch targets.
        for (int i = 0; i < actions.getChildCount(); i++) {
            Button button = (Button) actions.getChildAt(i);
            LinearLayout.LayoutParams actionParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            actionParams.width = on ? 0 : -2;
            actionParams.weight = on ? 1 : 0;
            actionParams.height = on ? -2 : dp(44);
            button.setLayoutParams(actionParams);
            button.setPadding(dp(on ? 8 : 22), 0, dp(on ? 8 : 22), 0);
            button.setMinimumHeight(dp(on ? 48 : 44));
            // Both the View minimum and the TextView minimum are set, so neither keeps the other
            // layout's value.
            button.setMinHeight(dp(on ? 48 : 44));
        }
        // Give focus back after the next layout pass, if the view is still here.
        if (layoutFocusTarget != null) {
            this.layoutFocusTarget = layoutFocusTarget;
            View focused = this.layoutFocusTarget;
            layoutFocusRestore = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // One-shot: the listener removes itself on the first layout pass.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    layoutFocusRestore = null;
                    HomeScreen.this.layoutFocusTarget = null;
                    // The target may have been hidden or removed by then; in that case focus is
                    // left where it is.
                    if (focused.isShown() && isDescendant(focused)) {
                        focused.requestFocus();
                        focused.requestRectangleOnScreen(new Rect(0, 0, focused.getWidth(), focused.getHeight()), true);
                    }
                }
            };
            getViewTreeObserver().addOnGlobalLayoutListener(layoutFocusRestore);
        }
    }

    private boolean isDescendant(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == this) return true;
        }
        return false;
    }

    /**
     * Example: 1080 px wide gives 1080 × 9 / 16 = 607 px, and never less than 120dp.
     */
    private int phonePictureHeight(int cssWidth) {
        return Math.max(dp(120), cssWidth * 9 / 16);
    }

    @Override
    protected void onSizeChanged(int cssWidth, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(cssWidth, h, oldWidth, oldHeight);
        // Only the phone layout ties the picture's height to the width. The null check covers a
        // size change before any params are set.
        if (narrow && picture.getLayoutParams() != null) {
            ViewGroup.LayoutParams pictureParams = picture.getLayoutParams();
            pictureParams.height = phonePictureHeight(cssWidth);
            picture.setLayoutParams(pictureParams);
        }
    }

    // Alpha fades, not visibility changes, so the layout does not move.
    private void showActions(boolean on) {
        // Cancelled first so a quick focus move does not leave an older fade finishing after the
        // new one.
        actions.animate().cancel();
        actions.animate().alpha(on ? 1 : 0).setDuration(120).start();
    }

    void focusPrimary() {
        watch.requestFocus();
    }

    private void scrollToTop() {
        if (narrow && phoneScroll != null)
            phoneScroll.smoothScrollTo(0, 0);
        else
            railScroll.smoothScrollTo(0, 0);
    }

    /** Rebuild the rails: channel rails from the host's lists, VOD rails from
     *  the last shown data at once and again when the host answers. Before any
     *  continue-watching data the rails stay hidden for up to ROWS_WAIT ms. */
    void refresh() {
        railBox.removeAllViews();
        artViews.clear();
        artItems.clear();
        channelTiles.clear();
        lastPoster = null;
        // Two answers are outstanding: continue watching and recommended. The empty line stays
        // hidden until both have come back.
        pending = 2;
        // Each refresh takes a new token. An answer whose token no longer equals serial belongs to
        // an older refresh, or arrived after forgetRows, and is dropped so it cannot write into
        // rails that were rebuilt since.
        final int token = ++serial; // answers from an older refresh are ignored
        List<JSONObject> favourites = host.favourites();
        List<JSONObject> recent = host.recent();
        Set<String> favouriteIds = new HashSet<>();
        // Ids of the favourites, used to keep them out of the recently watched rail.
        for (JSONObject favourite : favourites) favouriteIds.add(favourite.optString("id"));
        List<JSONObject> lastWatched = new ArrayList<>();
        for (JSONObject item : recent)
            if (!favouriteIds.contains(item.optString("id"))) lastWatched.add(item); // favourites are not repeated in the recent rail
        // Rails are added in call order: continue watching, favourite channels, series, movies,
        // recently watched. The VOD rails start hidden and are filled later.
        LinearLayout continueRail = rail(str(R.string.home_continue_watching));
        channelRail(str(R.string.home_favourite_channels), favourites);
        LinearLayout tv = rail(str(R.string.home_recommended_series));
        LinearLayout movies = rail(str(R.string.home_recommended_movies));
        channelRail(str(R.string.home_recently_watched), lastWatched);
        // Paint the last shown data now; fresh data replaces it if it differs.
        if (shownContinue != null)
            titleRail(continueRail, shownContinue);
        if (shownRecommended != null) {
            posterRail(tv, shownRecommended.optJSONArray("series"));
            posterRail(movies, shownRecommended.optJSONArray("movie"));
        }
        removeCallbacks(revealRows);
        // With nothing cached, the rails are held INVISIBLE rather than GONE, so the column keeps
        // its place. They are revealed after 1500 ms at most.
        if (shownContinue == null) {
            railBox.setVisibility(INVISIBLE); // occupies the column but paints nothing
            postDelayed(revealRows, ROWS_WAIT); // show the rails even if no answer arrives
        } else railBox.setVisibility(VISIBLE);
        host.continueWatching(result -> {
            if (token != serial) return;
            pending--;
            JSONArray items = result == null ? null : result.optJSONArray("items");
            // A null result or missing items counts as an empty list. Storing it non-null means
            // the next refresh shows the rails at once instead of waiting ROWS_WAIT.
            if (items == null) items = new JSONArray();
            // Compares the serialised text with what is already painted. Only a difference
            // rebuilds the rail, so an identical answer keeps focus, scroll position and loaded
            // artwork.
            boolean changed = shownContinue == null || !shownContinue.toString().equals(items.toString());
            if (changed) titleRail(continueRail, items);
            shownContinue = items;
            // The first continue answer, changed or not, ends the wait and cancels the ROWS_WAIT
            // timer.
            revealRows();
            updateEmpty();
        });
        host.recommended(result -> {
            if (token != serial) return;
            pending--;
            if (result == null) result = new JSONObject();
            boolean changed = shownRecommended == null || !shownRecommended.toString().equals(result.toString());
            if (changed) {
                posterRail(tv, result.optJSONArray("series"));
                posterRail(movies, result.optJSONArray("movie"));
            }
            shownRecommended = result;
            updateEmpty();
        });
        updateEmpty();
    }

    /** Show the held rails, fading them in. */
    private void revealRows() {
        // Also clears the pending timer when the continue answer arrives before it fires.
        removeCallbacks(revealRows);
        if (railBox.getVisibility() != VISIBLE) {
            railBox.setVisibility(VISIBLE);
            GuideTokens.fadeIn(railBox);
        }
    }

    /** Forget the shown VOD data; serial++ also orphans any refresh answer
     *  still in flight. */
    void forgetRows() {
        shownContinue = null;
        shownRecommended = null;
        serial++;
    }

    /** Refill a continue-watching rail in place, keeping its focused slot. */
    private void titleRail(LinearLayout section, JSONArray items) {
        LinearLayout content = tilesOf(section);
        int focused = focusedTile(content);
        clearRail(content);
        // Up to RAIL_LIMIT (16) titles; null entries are skipped.
        for (int index = 0; index < items.length() && index < RAIL_LIMIT; index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) content.addView(titleTile(item));
        }
        showRail(section, content, focused);
    }

    private void posterRail(LinearLayout section, JSONArray items) {
        LinearLayout content = tilesOf(section);
        int focused = focusedTile(content);
        clearRail(content);
        // Poster rails take up to RAIL_LIMIT + 4 = 20 items. A missing array leaves the rail empty
        // and hidden.
        for (int index = 0; items != null && index < items.length() && index < RAIL_LIMIT + 4; index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) content.addView(posterTile(item));
        }
        showRail(section, content, focused);
    }

    private int focusedTile(LinearLayout content) {
        for (int tile = 0; tile < content.getChildCount(); tile++)
            if (content.getChildAt(tile).hasFocus()) return tile;
        return -1;
    }

    /** A rail's tile row: the only child of the HorizontalScrollView under its caption. */
    private static LinearLayout tilesOf(LinearLayout section) {
        // Child 0 is the caption and child 1 the HorizontalScrollView built in rail().
        return (LinearLayout) ((HorizontalScrollView) section.getChildAt(1)).getChildAt(0);
    }

    private void clearRail(LinearLayout content) {
        if (content.getChildCount() == 0) return; // first build: nothing to drop
        // Stop tracking the artwork of the tiles being removed.
        for (int tag = artViews.size() - 1; tag >= 0; tag--)
            if (within(artViews.get(tag), content)) { artViews.remove(tag); artItems.remove(tag); }
        content.removeAllViews();
    }

    private static boolean within(View view, View root) {
        for (ViewParent at = view.getParent(); at != null; at = at.getParent())
            if (at == root) return true;
        return false;
    }

    private void showRail(LinearLayout section, LinearLayout content, int focusTile) {
        // A rail with no tiles is hidden rather than shown as a bare caption.
        section.setVisibility(content.getChildCount() > 0 ? VISIBLE : GONE);
        if (focusTile < 0) return; // the rail did not hold focus
        if (content.getChildCount() > 0)
            content.getChildAt(Math.min(focusTile, content.getChildCount() - 1)).requestFocus();
        else focusPrimary(); // the emptied rail held focus
    }

    /** Focus the last poster used before leaving Home, if it still exists. */
    void restoreFocus() {
        post(() -> {
            // A refresh may have replaced the tiles. A detached poster cannot take focus, so Watch
            // is focused instead.
            if (lastPoster != null && lastPoster.isAttachedToWindow()) lastPoster.requestFocus();
            else focusPrimary();
        });
    }

    /** Show the empty line once no rail is visible and no answer is pending. */
    private void updateEmpty() {
        boolean any = false;
        for (int child = 0; child < railBox.getChildCount(); child++)
            if (railBox.getChildAt(child).getVisibility() == VISIBLE) any = true;
        // The empty line waits for pending to reach 0, so it does not flash before the answers
        // arrive.
        empty.setVisibility(any || pending > 0 ? GONE : VISIBLE);
    }

    private LinearLayout rail(String title) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);
        section.setVisibility(GONE);
        section.setClipChildren(false);
        TextView caption = text(title, 16);
        caption.setTypeface(GuideTokens.bold());
        caption.setPadding(dp(INSET), dp(10), 0, dp(8));
        section.addView(caption, new LinearLayout.LayoutParams(-1, -2));
        HorizontalScrollView scroll = new RailScroller(getContext(), dp(40), dp(RAIL_RIGHT));
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false); // focused tiles grow past the box
        scroll.setPadding(dp(40), dp(6), dp(RAIL_RIGHT), dp(8));
        LinearLayout content = new LinearLayout(getContext());
        content.setClipChildren(false);
        scroll.addView(content);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // Tiles start 12dp in: the scroll is pulled left by RAIL_BLEED (28dp) and padded by 40dp,
        // and 40 − 28 = 12 = INSET, in line with the caption.
        params.leftMargin = -dp(RAIL_BLEED);
        section.addView(scroll, params);
        railBox.addView(section, new LinearLayout.LayoutParams(-1, -2));
        return section;
    }

    private void channelRail(String title, List<JSONObject> channels) {
        // An empty list creates no section at all.
        if (channels.isEmpty()) return;
        LinearLayout section = rail(title);
        LinearLayout content = (LinearLayout) ((HorizontalScrollView) section.getChildAt(1)).getChildAt(0);
        for (int index = 0; index < channels.size() && index < RAIL_LIMIT; index++)
            content.addView(channelTile(channels.get(index)));
        section.setVisibility(VISIBLE);
    }

    /** A channel card: the channel logo on a dark frame with a programme bar,
     *  the channel name and the current programme underneath. */
    private View channelTile(JSONObject channel) {
        int cardW = dp(CARD_W), cardH = dp(CARD_H);
        String id = channel.optString("id");
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClipChildren(false);
        card.setClickable(true);
        card.setFocusable(true);

        // The frame mirrors the card's state, so the focus ring shows on it.
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackground(GuideTokens.rounded(getContext(), Color.rgb(17, 24, 39), 8));
        frame.setClipToOutline(true);
        // The frame takes the card's focused state, so its ring drawable shows whenever the card
        // has focus.
        frame.setDuplicateParentStateEnabled(true);
        StateListDrawable at = new StateListDrawable();
        at.addState(new int[]{android.R.attr.state_focused}, GuideTokens.ring(getContext()));
        frame.setForeground(at);
        ImageView logo = new ImageView(getContext());
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(dp(6), dp(6), dp(6), dp(6));
        logo.setContentDescription(str(R.string.channel_logo));
        logo.setImageDrawable(new Monogram(channel.optString("name"))); // shown until the real logo loads
        logo.setTag(id);
        frame.addView(logo, new FrameLayout.LayoutParams(dp(112), dp(60), Gravity.CENTER));
        ProgressBar nowBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        nowBar.setMax(1000);
        nowBar.setProgressTintList(ColorStateList.valueOf(GuideTokens.BRAND));
        nowBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(70, 255, 255, 255)));
        FrameLayout.LayoutParams barParams =
                new FrameLayout.LayoutParams(-1, dp(3), Gravity.BOTTOM);
        barParams.setMargins(dp(10), 0, dp(10), dp(8));
        frame.addView(nowBar, barParams);
        card.addView(frame, new LinearLayout.LayoutParams(cardW, cardH));
        TextView name = text(GuideTokens.cleanTitle(channel.optString("name")), 14);
        name.setTypeface(GuideTokens.font(600));
        name.setPadding(dp(2), dp(8), dp(2), 0);
        card.addView(name, new LinearLayout.LayoutParams(cardW, -2));

        TextView now = text("", 12);
        GuideTokens.text(now, GuideTokens.Role.SECONDARY);
        now.setPadding(dp(2), dp(3), dp(2), 0);
        card.addView(now, new LinearLayout.LayoutParams(cardW, -2));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardW, -2);
        cardParams.setMargins(0, 0, dp(16), 0);
        card.setLayoutParams(cardParams);
        card.setContentDescription(GuideTokens.cleanTitle(channel.optString("name")));

        ChannelTile tile = new ChannelTile(channel, now, nowBar, logo);
        channelTiles.add(tile);
        // The miss callback does nothing, so the monogram stays in place.
        host.logo(channel, logo, () -> {}); // a miss keeps the monogram; logoReady() repaints on arrival
        card.setOnClickListener(v -> host.tune(id));
        card.setOnFocusChangeListener((v, hasFocus) -> {
            GuideTokens.lift(v, hasFocus);
            if (hasFocus) {
                showActions(false);
                featured = null; // channel cards show the live preview
                removeCallbacks(showFeatured);
                renderLive();
                snapTo(v);
            }
        });
        card.setOnKeyListener((v, code, e) -> RailScroller.wrap(card, code, e));
        // Each tile asks for its guide. update() paints whatever the host holds now, and
        // guideChanged repaints later.
        host.fetchGuide(id);
        tile.update();
        return card;
    }

    /** A movie/episode card: artwork with a progress bar once started, the
     *  title and the time left underneath. Tap resumes; long-press / Menu
     *  opens the choices. */
    private View titleTile(JSONObject item) {
        int cardW = dp(CARD_W), cardH = dp(CARD_H);
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClipChildren(false);
        card.setClickable(true);
        card.setFocusable(true);

        FrameLayout frame = new FrameLayout(getContext());
        GuideTokens.clipRounded(frame);
        frame.setDuplicateParentStateEnabled(true);
        StateListDrawable at = new StateListDrawable();
        at.addState(new int[]{android.R.attr.state_focused}, GuideTokens.ring(getContext()));
        frame.setForeground(at);
        // Title shown on the frame until the artwork arrives.
        TextView ov = text(GuideTokens.vodTitle(item), 13);
        ov.setSingleLine(false);
        ov.setMaxLines(4);
        ov.setGravity(Gravity.CENTER);
        GuideTokens.text(ov, GuideTokens.Role.SECONDARY);
        ov.setPadding(dp(8), dp(8), dp(8), dp(8));
        frame.addView(ov, new FrameLayout.LayoutParams(-1, -1));
        ImageView poster = new ImageView(getContext());
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        // A percent of 0 or none at all gives no band and no bar.
        float fraction = item.optInt("percent") / 100f;
        if (fraction > 0) {
            // Dark band under the progress bar.
            View band = new View(getContext());
            band.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0xAA000000}));
            frame.addView(band, new FrameLayout.LayoutParams(-1, dp(36), Gravity.BOTTOM));
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgress(item.optInt("percent"));
            // Same look as the channel tile's bar.
            bar.setProgressTintList(ColorStateList.valueOf(GuideTokens.BRAND));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(70, 255, 255, 255)));
            FrameLayout.LayoutParams barParams =
                    new FrameLayout.LayoutParams(-1, dp(3), Gravity.BOTTOM);
            barParams.setMargins(dp(10), 0, dp(10), dp(8));
            frame.addView(bar, barParams);
        }
        card.addView(frame, new LinearLayout.LayoutParams(cardW, cardH));

        // Caption rows: name (with the episode code) over the remaining time.
        String norm = GuideTokens.vodTitle(item);
        // The episode code is added only when a season above 0 is present.
        if (item.optString("kind").equals("episode") && item.optInt("season") > 0)
            norm = str(R.string.joined, str(R.string.episode_code, item.optInt("season"), item.optInt("episode")), norm);
        TextView name = text(norm, 14);
        name.setTypeface(GuideTokens.font(600));
        name.setPadding(dp(2), dp(8), dp(2), 0);
        card.addView(name, new LinearLayout.LayoutParams(cardW, -2));
        TextView left = text(remaining(item), 12);
        GuideTokens.text(left, GuideTokens.Role.SECONDARY);
        left.setPadding(dp(2), dp(3), dp(2), 0);
        card.addView(left, new LinearLayout.LayoutParams(cardW, -2));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardW, -2);
        cardParams.setMargins(0, 0, dp(16), 0);
        card.setLayoutParams(cardParams);
        card.setContentDescription(norm);

        card.setOnClickListener(v -> host.play(item.optString("id"), false));
        card.setOnFocusChangeListener((v, hasFocus) -> {
            GuideTokens.lift(v, hasFocus);
            if (hasFocus) { showActions(false); feature(item); snapTo(v); }
        });
        card.setOnLongClickListener(v -> { options(item, card); return true; });
        card.setOnKeyListener((v, code, e) -> {
            if (code == KeyEvent.KEYCODE_MENU && e.getAction() == KeyEvent.ACTION_UP) {
                options(item, card);
                return true;
            }
            return RailScroller.wrap(card, code, e);
        });

        // Request the still, or the backdrop when there is none.
        JSONObject sized = GuideTokens.withArt(item, item.optString("still").isEmpty() ? "backdrop" : "still");
        // Links the image to its title text, so artworkReady and artworkMissing can swap the
        // caption for the art or keep it.
        poster.setTag(R.id.poster_fallback, ov);
        // artViews and artItems must stay index-aligned, because artworkReady re-requests
        // artItems[i] for artViews[i].
        artViews.add(poster);
        artItems.add(sized);
        host.artwork(sized, poster);
        GuideTokens.posterBound(poster, ov, VodBrowser.hasArt(sized));
        return card;
    }

    /** Portrait rail tile: the poster, with its title shown until the artwork arrives. */
    private View posterTile(JSONObject item) {
        int cardW = dp(POSTER_W), cardH = dp(POSTER_H);
        FrameLayout poster = new FrameLayout(getContext());
        GuideTokens.clipRounded(poster);
        poster.setClickable(true);
        poster.setFocusable(true);
        StateListDrawable at = new StateListDrawable();
        at.addState(new int[]{android.R.attr.state_focused}, GuideTokens.ring(getContext()));
        poster.setForeground(at);
        String norm = GuideTokens.vodTitle(item);
        TextView ov = text(norm, 13);
        ov.setSingleLine(false);
        ov.setMaxLines(4);
        ov.setGravity(Gravity.CENTER);
        GuideTokens.text(ov, GuideTokens.Role.SECONDARY);
        ov.setPadding(dp(8), dp(8), dp(8), dp(8));
        poster.addView(ov, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        poster.addView(image, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(cardW, cardH);
        columnParams.setMargins(0, 0, dp(14), 0);
        poster.setLayoutParams(columnParams);
        poster.setContentDescription(norm);
        poster.setOnClickListener(v -> { lastPoster = v; host.open(item); });
        poster.setOnFocusChangeListener((v, hasFocus) -> {
            GuideTokens.lift(v, hasFocus);
            if (hasFocus) { showActions(false); lastPoster = v; feature(item); snapTo(v); }
        });
        poster.setOnKeyListener((v, code, e) -> RailScroller.wrap(poster, code, e));
        image.setTag(R.id.poster_fallback, ov);
        artViews.add(image);
        artItems.add(item);
        host.artwork(item, image);
        GuideTokens.posterBound(image, ov, VodBrowser.hasArt(item));
        return poster;
    }

    private String remaining(JSONObject item) {
        double duration = item.optDouble("duration", 0);
        double position = item.optDouble("position", 0);
        if (duration > 0 && position > 0) {
            // Dividing by 60 yields minutes, so duration and position are seconds. Example: 5400 −
            // 1200 = 4200 s gives 70 minutes, shown as hours and minutes. Twenty seconds left
            // rounds to 0 and is raised to 1.
            int left = (int) Math.max(1, Math.round((duration - position) / 60));
            return str(R.string.time_left,
                    left >= 60 ? str(R.string.hours_minutes_short, left / 60, left % 60)
                            : str(R.string.minutes_short, left));
        }
        // Without durations, fall back to the watched percentage.
        if (item.optInt("percent") > 0)
            return str(R.string.percent_watched, item.optInt("percent"));
        return "";
    }

    private void options(JSONObject item, View card) {
        String[] choices = {str(R.string.home_resume), str(R.string.home_start_over),
                str(R.string.vod_mark_watched), str(R.string.home_remove_progress), str(R.string.cancel)};
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(GuideTokens.vodTitle(item))
                .setItems(choices, (d, which) -> {
                    // Indexes follow choices: 0 resume, 1 start over, 2 mark watched, 3 remove
                    // progress. 4 (Cancel) does nothing.
                    if (which == 0) host.play(item.optString("id"), false);
                    else if (which == 1) host.play(item.optString("id"), true);
                    else if (which == 2 || which == 3) {
                        // Remove the card locally right away; an emptied rail
                        // hides and hands focus to the primary action.
                        if (card.getParent() instanceof LinearLayout) {
                            LinearLayout content = (LinearLayout) card.getParent();
                            int slot = content.indexOfChild(card);
                            content.removeView(card);
                            if (content.getChildCount() == 0) {
                                ((View) content.getParent().getParent()).setVisibility(GONE);
                                focusPrimary();
                                updateEmpty();
                            } else
                                content.getChildAt(Math.min(slot, content.getChildCount() - 1))
                                        .requestFocus();
                        }
                        // Forget the title too, so the next refresh does not
                        // repaint it from the cached rows.
                        if (shownContinue != null) {
                            // Filters by id, so the removed title is not painted again from the
                            // cache on the next refresh.
                            JSONArray kept = new JSONArray();
                            for (int slot = 0; slot < shownContinue.length(); slot++) {
                                JSONObject other = shownContinue.optJSONObject(slot);
                                if (other != null && !other.optString("id").equals(item.optString("id")))
                                    kept.put(other);
                            }
                            shownContinue = kept;
                        }
                        String playing = item.optString("id");
                        if (which == 2) host.markWatched(playing, () -> {});
                        else host.clearProgress(playing, () -> {});
                    }
                }).create();
        dialog.show();
        GuideTokens.dialog(dialog);
    }

    private void snapTo(View card) {
        // Find the rail section (the direct child of railBox) holding the card.
        View at = card;
        while (at.getParent() != railBox && at.getParent() instanceof View) at = (View) at.getParent();
        // A card no longer under railBox has no rail to scroll to.
        if (at.getParent() != railBox) return;
        View row = at;
        // Runs after the focus change has settled.
        post(() -> {
            // A refresh may have removed the card or its rail before this runs.
            if (card.getParent() == null || row.getParent() != railBox) return;
            if (narrow && phoneScroll != null) {
                // On phones the outer ScrollView brings the card on screen.
                card.requestRectangleOnScreen(
                        new Rect(0, 0, card.getWidth(), card.getHeight()));
                return;
            }
            Rect bounds = new Rect(0, 0, card.getWidth(), card.getHeight());
            railBox.offsetDescendantRectToMyCoords(card, bounds);
            int top = row.getTop();
            int eye = bounds.bottom - railScroll.getHeight();
            // Scroll to the rail's top, or further if the lifted (about 7% larger) card would still end below the view.
            int target = eye > top ? eye + Math.round(card.getHeight() * 0.07000005f / 2) : top;
            railScroll.smoothScrollTo(0, target);
        });
    }

    /** Artwork for `key` landed — repaint every rail tile waiting on it and
     *  the hero if it shows that item. */
    void artworkReady(String key) {
        for (int slot = 0; slot < artViews.size(); slot++) {
            ImageView poster = artViews.get(slot);
            if (!key.equals(poster.getTag())) continue;
            host.artwork(artItems.get(slot), poster);
            // Swap the title caption for the art.
            Object ov = poster.getTag(R.id.poster_fallback);
            if (ov instanceof View) GuideTokens.posterArrived(poster, (View) ov);
        }
        // The hero is repainted only while a VOD item is featured and the key matches the hero's
        // tag.
        if (featured != null && key.equals(heroArt.getTag())) {
            host.artwork(GuideTokens.withArt(featured, "backdrop"), heroArt);
            GuideTokens.fadeIn(heroArt);
        }
    }

    /** No artwork exists for `key`: keep the title caption on those tiles. */
    void artworkMissing(String key) {
        for (ImageView poster : artViews) {
            if (!key.equals(poster.getTag())) continue;
            Object ov = poster.getTag(R.id.poster_fallback);
            if (ov instanceof View) GuideTokens.posterMissing(poster, (View) ov);
        }
    }

    /** The logo for channel `key` landed — repaint every tile for that channel. */
    void logoReady(String key) {
        for (ChannelTile tile : channelTiles)
            if (key.equals(tile.channel.optString("id")))
                host.logo(tile.channel, tile.logo, () -> {});
    }

    /** Guide data changed: repaint the channel tiles. */
    void guideChanged() {
        for (ChannelTile tile : channelTiles) tile.update();
    }

    /** Request the guide again for every channel tile and repaint them. */
    void refetch() {
        for (ChannelTile tile : channelTiles) {
            host.fetchGuide(tile.channel.optString("id"));
            tile.update();
        }
    }

    /** Show `item` in the hero after a short dwell, so moving along the
     *  rail doesn't repaint the hero on every step. */
    private void feature(JSONObject item) {
        featured = item;
        removeCallbacks(showFeatured);
        // A 220 ms dwell: each step along a rail cancels the previous render, so only the card
        // rested on paints the hero.
        postDelayed(showFeatured, 220);
    }

    /** Paint the featured VOD item in the hero. */
    private void renderFeatured() {
        // Nothing is painted if focus left Home during the 220 ms dwell, or if a channel card
        // cleared featured.
        if (featured == null || !hasFocus()) return;
        JSONObject item = featured;
        boolean episode = item.optString("kind").equals("episode");
        // No LIVE badge or programme bar for VOD.
        liveBadge.setVisibility(GONE);
        heroProgress.setVisibility(GONE);
        eyebrow.setPadding(0, 0, 0, 0);
        String series = GuideTokens.vodTitle(item.optString("series"));
        // Any kind other than "series" is labelled a movie.
        String kindLabel = item.optString("kind").equals("series") ? str(R.string.home_series) : str(R.string.home_movie);
        String eyebrowText = episode
                ? str(R.string.joined, series.isEmpty() ? str(R.string.home_episode) : series,
                str(R.string.episode_code, item.optInt("season"), item.optInt("episode")))
                : item.optString("genre").isEmpty() ? kindLabel
                : str(R.string.joined, kindLabel, item.optString("genre"));
        eyebrow.setText(eyebrowText.toUpperCase(Locale.getDefault()));

        channel.setText(GuideTokens.vodTitle(item));
        String meta = VodBrowser.meta(getContext(), item);
        String status = remaining(item);

        programme.setText(status.isEmpty() ? meta : meta.isEmpty() ? status : meta + " · " + status);

        String plot = item.optString("plot");
        synopsis.setText(plot);
        // Short screens never show the synopsis.
        synopsis.setVisibility(plot.isEmpty() || compact ? GONE : VISIBLE);

        // The tag and picture are cleared before each request, so art for a previously featured
        // item does not stay in the hero.
        heroArt.setTag(null);
        heroArt.setImageDrawable(null);
        if (previewPlaying()) { heroArt.setVisibility(GONE); return; } // the live player keeps the picture
        host.artwork(GuideTokens.withArt(item, "backdrop"), heroArt);
        heroArt.setVisibility(VISIBLE);
        // A picture already present after the request fades in now; one still loading fades in
        // from artworkReady.
        if (heroArt.getDrawable() != null) GuideTokens.fadeIn(heroArt);
    }

    /**
     * A non-empty live channel name means the live player is showing in the hero.
     */
    private boolean previewPlaying() { return !liveName.isEmpty(); }

    /** Back to the live preview. */
    private void renderLive() {
        heroArt.setVisibility(GONE);
        synopsis.setVisibility(GONE);
        update(liveName, liveNow);
    }

    /** Set the live channel and its current programme, and repaint the hero
     *  unless a focused VOD item holds it. */
    void update(String channel, JSONObject now) {
        // A null channel is stored as "", which previewPlaying reads as nothing playing.
        liveName = channel == null ? "" : channel;
        liveNow = now;
        // A focused, featured VOD item keeps the hero text. The live data is only stored, for
        // renderLive to use later.
        boolean vodKeepsHero = featured != null && hasFocus();
        if (vodKeepsHero) {
            // Keep the VOD text, but let a playing preview show through.
            if (previewPlaying()) {
                heroArt.setVisibility(GONE);
                heroArt.setTag(null);
                previewRow.setVisibility(VISIBLE);
            }
        } else {
            if (liveName.isEmpty()) {
                liveBadge.setVisibility(GONE);
                eyebrow.setPadding(0, 0, 0, 0);
                eyebrow.setText(str(R.string.home_eyebrow));
                this.channel.setText(str(R.string.home_nothing_playing));
                programme.setText(str(R.string.home_nothing_playing_hint));
                heroProgress.setVisibility(GONE);
                previewRow.setVisibility(GONE); // nothing playing: hide the live layer
            } else {
                liveBadge.setVisibility(VISIBLE);
                eyebrow.setPadding(dp(10), 0, 0, 0);
                eyebrow.setText(liveName.toUpperCase(Locale.getDefault()));
                // Falls back to the channel name when there is no programme or it has no title.
                this.channel.setText(now == null ? liveName : now.optString("title", liveName));

                // Timestamps are in seconds; × 1000 matches currentTimeMillis. A missing programme
                // gives 0 and 0, so stop > start is false.
                long start = now == null ? 0 : now.optLong("start_timestamp") * 1000;
                long stop = now == null ? 0 : now.optLong("stop_timestamp") * 1000;
                long cap = System.currentTimeMillis(); // read once for both the text and the bar
                if (stop > start) {
                    DateFormat fmt = android.text.format.DateFormat.getTimeFormat(getContext());
                    // Rounded up to whole minutes: 90,001 ms left gives (90,001 + 59,999) / 60,000
                    // = 2. A stop time already passed still reads 1.
                    long remaining = Math.max(1, (stop - cap + 59_999) / 60_000); // minutes left, rounded up
                    programme.setText(str(R.string.home_programme_times,
                            fmt.format(new Date(start)),
                            fmt.format(new Date(stop)),
                            remaining));
                    heroProgress.setVisibility(VISIBLE);
                    // Scale of 0..1000: starting at 10:00, ending at 11:00, with now at 10:15,
                    // gives 250. It is clamped when the clock lies outside the slot.
                    heroProgress.setProgress((int) Math.max(0, Math.min(1000,
                            (cap - start) * 1000 / (stop - start))));
                } else {
                    programme.setText(str(R.string.home_no_programme));
                    heroProgress.setVisibility(GONE);
                }
                previewRow.setVisibility(VISIBLE);
            }
        }
    }

    // ─── channel tile: live guide data in place, no rebuild ─────────────────

    /** One channel card's live parts, repainted in place by update(). */
    private final class ChannelTile {
        final JSONObject channel;
        final TextView now;
        final ProgressBar bar;
        final ImageView logo;

        ChannelTile(JSONObject channel, TextView now, ProgressBar bar, ImageView logo) {
            this.channel = channel;
            this.now = now;
            this.bar = bar;
            this.logo = logo;
        }

        /**
         * Repaints the text and bar from host.now; a null programme clears the text.
         */
        void update() {
            JSONObject item = host.now(channel.optString("id"));
            now.setText(item == null ? "" : GuideTokens.cleanTitle(item.optString("title")));
            long start = item == null ? 0 : item.optLong("start_timestamp") * 1000;
            long stop = item == null ? 0 : item.optLong("stop_timestamp") * 1000;
            // INVISIBLE, not GONE: the bar keeps its space without a schedule.
            bar.setVisibility(stop > start ? VISIBLE : INVISIBLE);
            // Same 0..1000 scale as the hero bar; the check above keeps the division away from
            // zero.
            if (stop > start)
                bar.setProgress((int) Math.max(0, Math.min(1000,
                        (System.currentTimeMillis() - start) * 1000 / (stop - start))));
        }
    }
}
