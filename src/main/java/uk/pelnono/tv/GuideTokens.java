package uk.pelnono.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface's named constants: palette, type and motion.
 * <p>
 * The palette is live. {@link Theme} supplies the colours and {@link #use}
 * swaps them by writing the fields below. Text colours set through
 * {@link #bind} are repainted by {@link #retint}; {@link LiveGradient} and
 * {@link LiveShape} read the fields through suppliers at paint time.
 */
final class GuideTokens {

    // Type, grid and layout metrics.
    static final int BODY = 16;
    static final int GRID = 4;
    static final int MARGIN_X = 48;
    static final int MARGIN_Y = 24;
    static final int PILL = 999;
    static final int RADIUS = 8;
    static final int ROW = 40;
    static final int SECONDARY_TYPE = 14;
    static final int SHEET_RADIUS = 16;
    static final int TITLE = 28;
    static boolean pointer;

    static final float LIFT = 1.07f;    // focus scale: one constant everywhere.

    // The ground colours; a theme writes all three with its background.
    static int BACKDROP_TOP = Color.rgb(7, 10, 18);
    static int BACKDROP_BOTTOM = Color.rgb(7, 10, 18);
    static int BACKGROUND = Color.rgb(7, 10, 18);
    static final int SURFACE     = Color.argb(0x12, 0xFF, 0xFF, 0xFF); // +7%
    static final int ALT         = Color.argb(0x0A, 0xFF, 0xFF, 0xFF); // +4%
    static final int SELECTED    = Color.argb(0x24, 0xFF, 0xFF, 0xFF); // +14%
    static final int FOCUS       = Color.argb(0x28, 0xFF, 0xFF, 0xFF); // focus wash on any surface (+16%)
    static final int LIVE        = Color.rgb(0xD9, 0x38, 0x48);        // crimson "live now" cursor
    // The 1dp hairline colour. Stays structural white — never theme-tinted.
    static final int HAIRLINE    = Color.argb(0x14, 0xFF, 0xFF, 0xFF); // faint divider
    // A solid opaque panel for content-heavy surfaces, unlike the translucent
    // SURFACE/ALT tiles. Follows the theme background.
    static int PANEL = Color.rgb(18, 24, 38);
    static int TEXT = Color.rgb(244, 246, 250);         // primary  (#F4F6FA)
    static int SECONDARY = Color.rgb(169, 177, 194);    // on-panel secondary
    static int TERTIARY = Color.rgb(110, 119, 138);     // on-panel tertiary
    static int BRAND = Color.rgb(232, 194, 110);        // accent
    static int FOCUS_FILL = Color.rgb(244, 246, 250);
    // The dark ink that sits ON a bright focus fill (the focused button's label / chevron).
    // Tracks the theme's BACKGROUND.
    static int INK = Color.rgb(7, 10, 18);
    static final int FOCUS_RADIUS= 10;           // soft focus-ring corner, the armed/selected halo
    // Menu-sheet opacity level, turned into an alpha by MenuOpacity.alpha() at paint time.
    static volatile int menuOpacity = MenuOpacity.DEFAULT;
    // A choice still offered: quieter than a header, readable on the wash.
    static final int CHOICE     = Color.rgb(222, 227, 236);
    /**
     * Weak keys let a bound TextView be collected once nothing else holds it, and its entry then
     * disappears without any unbind. Binding the same view again replaces its entry.
     */
    private static final WeakHashMap<TextView, Bound> BOUND = new WeakHashMap<>();
    private static final HashMap<Integer, Typeface> FONTS = new HashMap<>();
    private static final DecelerateInterpolator EASE_OUT = new DecelerateInterpolator(1.6f);

    /** Repaint every palette-bound TextView from the current fields, once. */
    static void retint() {
        ArrayList<Map.Entry<TextView, Bound>> live;
        // The entries are copied under the lock and repainted outside it, so a bind() on another
        // thread cannot change the map mid-loop, and setTextColor never runs while the lock is
        // held.
        synchronized (BOUND) { live = new ArrayList<>(BOUND.entrySet()); }
        for (Map.Entry<TextView, Bound> e : live) {
            TextView view = e.getKey();
            Bound spec = e.getValue();
            if (view == null) continue;
            // Skip a view whose colour was set elsewhere since it was bound.
            if (view.getTextColors() != spec.applied) continue;
            // The new list is built once and remembered, so the next retint still recognises this
            // view as wearing themed ink.
            spec.applied = spec.make.get();
            view.setTextColor(spec.applied);
        }
    }

    static final int    NAV         = 40;

    // Motion: medium and short.
    static final int MEDIUM_MS = 200;   // entrances, large state changes
    static final int SHORT_MS  = 100;   // hovers, taps, small feedback
    /** Minimum touch / focus target height, in dp. */
    static final int       HIT   = 44;
    private static Context appContext;

    /** Install the user's theme, resolved through {@link Theme}. */
    static void use(int pack, int accent, int background, int textColor) {
        int accentResolved    = Theme.colour(pack, 0, accent);
        int backgroundResolved= Theme.colour(pack, 1, background);
        int textResolved      = Theme.colour(pack, 2, textColor);
        BRAND      = accentResolved;
        INK        = backgroundResolved;
        BACKGROUND = backgroundResolved;
        BACKDROP_TOP = BACKDROP_BOTTOM = backgroundResolved;
        TEXT        = textResolved;
        FOCUS_FILL = textResolved;
        // SECONDARY, TERTIARY and PANEL derive from the resolved background and text, never from
        // the raw arguments.
        SECONDARY  = Theme.secondary(backgroundResolved, textResolved);
        TERTIARY   = Theme.tertiary(backgroundResolved, textResolved);
        PANEL      = Theme.panel(backgroundResolved);
    }

    /** A TextView whose ink sits on the theme palette. */
    enum Role {
        TEXT, SECONDARY, TERTIARY, BRAND, BACKGROUND;

        /** The current value of this palette role. */
        int colour() {
            switch (this) {
                case TEXT:       return GuideTokens.TEXT;
                case SECONDARY:  return GuideTokens.SECONDARY;
                case TERTIARY:   return GuideTokens.TERTIARY;
                case BRAND:      return GuideTokens.BRAND;
                // The default branch covers BACKGROUND.
                default:         return GuideTokens.BACKGROUND;
            }
        }
    }

    /** A palette-bound colour remembering what it last wrote, so a theme
     *  switch repaints only views still wearing themed ink. */
    private static final class Bound {
        final Supplier<ColorStateList> make;
        ColorStateList applied;
        Bound(Supplier<ColorStateList> m) { make = m; }
    }

    /** Draw a token's ink, live. */
    static void text(TextView v, Role r) {
        bind(v, () -> ColorStateList.valueOf(r.colour()));
    }

    /** Colour a TextView from a supplier and keep it in step with the
     *  palette via {@link #retint}. */
    static void bind(TextView v, Supplier<ColorStateList> make) {
        Bound spec = new Bound(make);
        // The view is painted at once, so it is right before any retint. The same list object is
        // stored for retint's identity check.
        spec.applied = make.get();
        v.setTextColor(spec.applied);
        synchronized (BOUND) { BOUND.put(v, spec); }
    }

    /** An ink at the palette's hue and an explicit strength — veils and
     *  fades that tint with the chosen theme. Reads the live ink. */
    static int ink(int alpha) {
        // Example: with INK at rgb(7, 10, 18), ink(0xDC) is argb(220, 7, 10, 18). INK is read on
        // every call, so a theme switch changes later results.
        return Color.argb(alpha, Color.red(INK), Color.green(INK), Color.blue(INK));
    }

    static int dp(Context c, int v) {
        // This rounds to the nearest pixel: at density 1.5, 3dp is 4.5px and becomes 5.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** A copy of the row with its `poster` taken from the given field, when
     *  that field is set; otherwise the row itself. */
    static JSONObject withArt(JSONObject r, String improved) {
        // optString gives "" for a missing key, so a missing or empty field returns the row
        // unchanged.
        String a = r.optString(improved);
        if (a.isEmpty()) return r;
        // The copy is a round trip through text, so the caller's row is never modified. On a parse
        // failure the row itself comes back.
        try { JSONObject c = new JSONObject(r.toString()); c.put("poster", a); return c; }
        catch (JSONException e) { return r; }
    }

    /** The one place raw provider names become shown titles (see NameTidy). */
    static String cleanTitle(String raw) { return NameTidy.current().title(raw); }

    /** The show-or-movie name a row should lead with, tidied by NameTidy from
     *  the row's title, year and TMDB title. */
    static String vodTitle(JSONObject it) {
        if (it == null) return "";
        return NameTidy.current().vod(
                it.optString("title"), it.optString("year"), it.optString("tmdb_title"));
    }

    /** The provider's quality tag for a row ("HD", "4K"), or a tag found in
     *  the title when the payload's field is empty. */
    static String vodQuality(JSONObject it) {
        if (it == null) return "";
        // A quality field holding only whitespace counts as empty.
        String q = it.optString("quality").trim();
        return q.isEmpty() ? NameTidy.quality(it.optString("title")) : q;
    }

    static String vodTitle(String raw) {
        return NameTidy.current().vod(raw, "", "");
    }

    /**
     * Only the application context is kept, so an activity passed in is not held by this static
     * field.
     */
    static void init(Context c) { appContext = c.getApplicationContext(); }

    /** The shipped sans (Figtree), by its variable axis at any weight. Cached.
     *  Falls back to system sans where the asset does not resolve. */
    static synchronized Typeface font(int weight) {
        // The cache holds whatever is built below, fallback included, so a weight first asked for
        // before init() keeps the system face afterwards.
        Typeface cached = FONTS.get(weight);
        if (cached != null) return cached;
        Typeface built = null;
        if (appContext != null) {
            try {
                // API 26+ sets the variable font's weight axis directly.
                if (Build.VERSION.SDK_INT >= 26) {
                    built = new Typeface.Builder(appContext.getAssets(), "fonts/figtree.ttf")
                            .setFontVariationSettings("'wght' " + weight)
                            .build();
                } else {
                    // Older releases: the default cut, made bold from 600 up.
                    built = Typeface.createFromAsset(appContext.getAssets(),
                            "fonts/figtree.ttf");
                    // On this path 650 and 750 both render as the same bold cut, and 500 stays
                    // regular.
                    if (built != null && weight >= 600) {
                        built = Typeface.create(built, Typeface.BOLD);
                    }
                }
            } catch (Exception e) { built = null; }
        }
        // Reached with no context, a failed load or a null result. Example: weight 300 gets
        // sans-serif-light, 500 plain sans-serif, and 650 sans-serif-medium.
        if (built == null) {
            built = Typeface.create(
                    weight <= 300 ? "sans-serif-light"
                  : weight >= 600 ? "sans-serif-medium" : "sans-serif",
                    Typeface.NORMAL);
        }
        FONTS.put(weight, built);
        return built;
    }

    /** Preset weights. */
    static Typeface light()   { return font(300); }
    static Typeface regular() { return font(400); }
    static Typeface medium()  { return font(500); }
    /** The weight a large title wants (650). */
    static Typeface bold()    { return font(650); }

    /** The screen ground: a vertical gradient read live from the backdrop fields. */
    static Drawable backdrop() {
        return new LiveGradient(GradientDrawable.Orientation.TOP_BOTTOM,
                () -> new int[]{ BACKDROP_TOP, BACKDROP_BOTTOM });
    }

    /** Left-anchored readability fade for text panes sitting on artwork.
     *  Samples `ink(...)` per paint, so a theme change carries the whole layer. */
    static Drawable fadeIn() {
        // Stops from the left: the opaque ground at the text edge, then ink at alpha 220 and 60,
        // then clear over the artwork.
        return new LiveGradient(GradientDrawable.Orientation.LEFT_RIGHT, () -> new int[]{
                BACKGROUND, ink(0xDC), ink(0x3C), Color.TRANSPARENT });
    }
    static Drawable fadeDown() {
        // Top to bottom: ink at alpha 140, clear, alpha 40, then the opaque ground.
        return new LiveGradient(GradientDrawable.Orientation.TOP_BOTTOM, () -> new int[]{
                ink(0x8C), Color.TRANSPARENT, ink(0x28), BACKGROUND });
    }

    /** Player-chrome gradient over the video, for the transport strip. */
    static GradientDrawable playerScrim() {
        // These are fixed near-black stops, not the theme ink, so this chrome looks the same under
        // every theme. Alpha climbs 0, 0x96, 0xEC, 0xF6 toward the bottom.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x00000000, 0x9604060C, 0xEC04060C, 0xF604060C });
    }
    /** Top player-chrome scrim: dark at the top, clear over the picture. */
    static GradientDrawable topScrim() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xA004060C, 0x00000000 });
    }

    static Drawable scrim() {
        // Darker than fadeIn: alpha 250, 240, 140, then clear, with no opaque stop.
        return new LiveGradient(GradientDrawable.Orientation.LEFT_RIGHT, () -> new int[]{
                ink(0xFA), ink(0xF0), ink(0x8C), Color.TRANSPARENT });
    }

    /** Slide-in entrance from the left with a fade. panelPx = the distance travelled. */
    static void slideIn(View v, int panelPx) {
        // Cancelling first stops an earlier animation from writing over the start values set next.
        v.animate().cancel();
        v.setAlpha(0f);
        v.setTranslationX(-panelPx);
        v.animate().alpha(1f).translationX(0f).setDuration(190)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /** Put a view in place with no entrance motion, cancelling any in-flight
     *  entrance. */
    static void settle(View v) {
        v.animate().cancel();
        v.setAlpha(1f);
        v.setTranslationX(0f);
    }

    /** Fade-only entrance for views whose layout position is authoritative,
     *  so no translation disturbs it the way {@link #slideIn} can. */
    static void fadeIn(View v) {
        v.animate().cancel();
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(170).start();
    }

    /** Bind a poster over its show name. The name stays hidden while a fetch
     *  runs; the reveal is driven by {@link #posterArrived} on success or
     *  {@link #posterMissing} when there is no art. The poster_revealed tag
     *  detects recycling. */
    static void posterBound(ImageView iv, View named, boolean loadingStarted) {
        Object k = iv.getTag();                                       // this row's pending URL
        boolean hasDrawable = iv.getDrawable() != null;
        if (hasDrawable && k != null && k.equals(iv.getTag(R.id.poster_revealed))) {
            return;                                                       // already revealed; rebind is a no-op
        }
        iv.animate().cancel();                                           // stop any in-flight fade
        // This undoes a half-run reveal from posterArrived, so a recycled view never keeps a faded
        // or enlarged poster.
        iv.setAlpha(1f);
        iv.setScaleX(1f);
        iv.setScaleY(1f);
        iv.setTag(R.id.poster_revealed, hasDrawable ? k : null);       // record, or forget, the revealed post
        // The name shows only when there is no drawable and no fetch in flight.
        posterName(iv, named, !hasDrawable && !loadingStarted);
    }

    /** No poster for this binding: show the name. */
    static void posterMissing(ImageView iv, View named) {
        // A poster already drawn keeps the name hidden, even if a later fetch reports no art.
        if (iv.getDrawable() == null) posterName(iv, named, true);
    }

    private static void posterName(ImageView iv, View named, boolean asTile) {
        named.setVisibility(asTile ? View.VISIBLE : View.GONE);
        // While the name shows, the poster's parent gets a rounded dark plate.
        if (iv.getParent() instanceof View) {
            View tile = (View) iv.getParent();
            // This is a fixed dark plate, not theme-tinted, and it is cleared once the poster
            // shows.
            tile.setBackground(asTile ? rounded(tile.getContext(), 0xFF111827, 8) : null);
        }
    }

    /** The artwork arrived: fade in with a settle from a slightly larger scale
     *  (1.05 → 1), then hide the name. Fires once per post (the
     *  {@code poster_revealed} tag). */
    static void posterArrived(ImageView iv, View named) {
        Object k = iv.getTag();
        // There is nothing to reveal without both a key and a drawable.
        if (k == null || iv.getDrawable() == null) return;
        if (k.equals(iv.getTag(R.id.poster_revealed))) return;       // already shown for this post
        // The key is recorded before the animation starts, so a second call during the fade
        // returns early.
        iv.setTag(R.id.poster_revealed, k);
        iv.animate().cancel();
        iv.setAlpha(0f);
        iv.setScaleX(1.05f);
        iv.setScaleY(1.05f);
        iv.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260)
                .setInterpolator(EASE_OUT).withEndAction(() -> {
                    // The view may have been rebound to another post during the 260ms fade. The
                    // name is hidden only if the tag still names this post.
                    if (k.equals(iv.getTag(R.id.poster_revealed)))
                        posterName(iv, named, false);
                }).start();
    }

    /** Scale a card about its centre and raise it on focus. */
    static void lift(View v, boolean on) {
        // Cancelling leaves the scale where it stopped, so a half-finished lift compares unequal
        // and eases on from that point.
        v.animate().cancel();
        float s = on ? LIFT : 1f;
        if (v.getScaleX() == s) return;   // already there: re-arming must not restart the ease
        v.animate().scaleX(s).scaleY(s).translationZ(on ? dp(v.getContext(), 12) : 0f)
                .setDuration(on ? 140 : 100).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * An instant reset with no ease and no elevation.
     */
    static void rest(View v) { v.animate().cancel(); v.setScaleX(1f); v.setScaleY(1f); v.setTranslationZ(0f); }

    /** A flat live fill with square corners. */
    static Drawable flat(IntSupplier fillArgb) { return live(null, fillArgb, null, 0, 0); }

    /** A rounded live fill. */
    static Drawable roundedLive(Context c, IntSupplier fillArgb, int radiusDp) {
        return live(c, fillArgb, null, 0, radiusDp);
    }

    /** A rounded rectangle of a fixed colour for a view's own background. */
    static GradientDrawable rounded(Context c, int argb, int radiusDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(argb);
        gd.setCornerRadius(dp(c, radiusDp));
        return gd;
    }

    /** Fill + optional stroke + optional rounded corners, the colours read
     *  live through the suppliers. A null context draws square corners. */
    static Drawable live(Context c, IntSupplier fillArgb, IntSupplier strokeArgb,
                         int strokeDp, int radiusDp) {
        // Stroke width is 0 without a stroke colour, and at least 1px with one, even when strokeDp
        // rounds to 0. A stroke goes through dp(c, …), so it needs a non-null context; only
        // fill-only shapes may pass null.
        return new LiveShape(fillArgb, strokeArgb,
                strokeArgb == null ? 0 : Math.max(1, dp(c, strokeDp)),
                c == null ? 0f : dp(c, radiusDp));
    }

    /** A rounded surface of a fixed fill: `outlined` adds a 3dp TEXT ring at
     *  radius 10, `strong` a 1dp BRAND ring at radius 8, neither no ring. */
    static Drawable surface(Context c, int fillArgb, boolean outlined, boolean strong) {
        // outlined wins over strong when both are set. The ring reads TEXT or BRAND at paint time.
        return live(c, () -> fillArgb,
                outlined ? (IntSupplier) () -> TEXT
                        : strong ? () -> BRAND : null,
                outlined ? 3 : 1, outlined ? 10 : 8);
    }

    /** Clip a view to an 8dp rounded-rectangle outline. */
    static void clipRounded(View v) {
        // The radius is fixed here, but the outline takes the view's size each time it is asked,
        // so it follows resizes.
        final float r = dp(v.getContext(), 8);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline o) {
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        v.setClipToOutline(true);
    }

    /** A hollow rounded white ring. */
    static GradientDrawable ring(Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.TRANSPARENT);
        d.setCornerRadius(dp(c, 8));
        d.setStroke(dp(c, 3), Color.WHITE);
        return d;
    }

    /** A sheet: the live panel tone with a hairline, 16dp corners. */
    static Drawable sheet(Context c) {
        return live(c, () -> PANEL, () -> HAIRLINE, 1, 16);
    }

    /** A translucent menu wash whose alpha follows {@link MenuOpacity}'s dial;
     *  {@link #ink} supplies the live theme tone under the alpha. */
    static Drawable glass(Context c) {
        // The wash alpha follows menuOpacity at each paint, so changing the level needs only a
        // redraw.
        return live(c, () -> ink(MenuOpacity.alpha(menuOpacity)), () -> HAIRLINE, 1, 16);
    }

    /** Make a label legible over busy video: a soft dark shadow under the glyphs. */
    static void legible(TextView v) {
        v.setShadowLayer(4f, 0f, 1f, Color.argb(170, 0, 0, 0));
    }

    /** A small letterspaced badge (HDR, SDR, ...). The label passes through as given. */
    static TextView badge(Context c, String label, int bg) {
        TextView t = new TextView(c);
        t.setText(label);
        t.setTextColor(Color.WHITE);
        t.setTextSize(11f);
        t.setTypeface(font(750));
        t.setLetterSpacing(0.08f);
        t.setIncludeFontPadding(false);
        t.setPadding(dp(c, 6), dp(c, 3), dp(c, 6), dp(c, 3));
        t.setBackground(rounded(c, bg, 4));
        return t;
    }

    /** A fully rounded live plate. */
    private static Drawable pillShape(Context c, IntSupplier fill) {
        // 999dp is more than half of any control's height, so the ends draw as semicircles.
        return live(c, fill, null, 0, 999);
    }

    /** A label that scrolls: one line, marquee, looping forever. Unless
     *  {@code always}, only applied when the label already ellipsizes or is
     *  limited to one line. */
    static void scrollWhenFocused(TextView v, boolean always) {
        // With always false, a label that neither ellipsizes nor is capped at one line keeps its
        // wrapping.
        if (!always && v.getEllipsize() == null && v.getMaxLines() != 1) return;
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        v.setMarqueeRepeatLimit(-1);           // forever
        v.setHorizontallyScrolling(true);
    }

    /** Paint {@code v}'s ink from its own state: dark on a bright focus
     *  fill, bright otherwise. Bound so the ink follows the live theme too. */
    static void focusInk(TextView v) {
        // The first matching state wins: pressed and focused take the dark ground over the bright
        // FOCUS_FILL plate. The empty set must stay last.
        bind(v, () -> new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{}},
                new int[]{BACKGROUND, BACKGROUND, TEXT}));
    }

    /** A chip/row: SURFACE fill at rest, bright fill + dark ink on focus. */
    static void interactive(View v) {
        // Clear any background tint first, or it would apply over our fill.
        v.setBackgroundTintList(null);
        Context c = v.getContext();
        StateListDrawable bg = new StateListDrawable();
        // Order matters: the StateListDrawable uses the first entry that matches, so pressed beats
        // focused and the empty catch-all must be added last.
        bg.addState(new int[]{android.R.attr.state_pressed}, live(c, () -> SECONDARY, null, 0, 8));
        bg.addState(new int[]{android.R.attr.state_focused}, live(c, () -> FOCUS_FILL, null, 0, 8));
        bg.addState(new int[]{}, live(c, () -> SURFACE, null, 0, 8));
        v.setBackground(bg);

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            focusInk(tv);
            scrollWhenFocused(tv, false);
        }
        v.setFocusable(true);
        v.setMinimumHeight(dp(c, HIT));
    }

    /** A quiet control: no fill at rest, the token fill on press, focus and
     *  activated, plus a touch-target floor. */
    static void quiet(View v) {
        v.setBackgroundTintList(null);                 // a leftover tint must not leak over ours
        Context c = v.getContext();
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, live(c, () -> SECONDARY, null, 0, 8));
        // Focused is listed before activated, so a focused current choice shows the focus fill,
        // not SELECTED.
        bg.addState(new int[]{android.R.attr.state_focused}, live(c, () -> FOCUS_FILL, null, 0, 8));
        // A persistent "current choice" marker, independent of focus.
        bg.addState(new int[]{android.R.attr.state_activated}, live(c, () -> SELECTED, null, 0, 8));
        // A zero fill is fully transparent, so the control shows no plate at rest.
        bg.addState(new int[]{}, live(c, () -> 0, null, 0, 8));
        v.setBackground(bg);
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            focusInk(tv);
            scrollWhenFocused(tv, false);
        }
        v.setFocusable(true);
        v.setMinimumHeight(dp(c, HIT));
    }

    /** A text field box: a faint tint with a hairline at rest, a lighter tint
     *  and a TEXT stroke on focus, bound ink, muted hint, side padding. */
    static void field(EditText et) {
        // Clear any background tint first, or it would apply over our fill.
        et.setBackgroundTintList(null);
        Context c = et.getContext();
        StateListDrawable bg = new StateListDrawable();
        Drawable focused = live(c, () -> SELECTED, () -> TEXT, 2, 8);
        Drawable rest = live(c, () -> SURFACE, () -> HAIRLINE, 1, 8);
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        bg.addState(new int[]{}, rest);
        et.setBackground(bg);
        // Colour bound, not one-shot: a theme change repaints this field too.
        text(et, Role.TEXT);
        // The hint colour is read once and is not bound, so it keeps the palette current at this
        // call.
        et.setHintTextColor(SECONDARY);
        et.setTextSize(18f);
        et.setTypeface(regular());
        et.setGravity(Gravity.CENTER_VERTICAL);
        et.setPadding(dp(c, 16), 0, dp(c, 16), 0);
        et.setCompoundDrawablePadding(dp(c, 12));
        et.setMinimumHeight(dp(c, HIT));
    }

    /** A fully rounded button plate with bound state ink: dark on the bright
     *  press/focus fills. {@code titleRole} gives the rest state a faint white
     *  plate and TEXT ink; otherwise the rest is transparent with a muted ink. */
    static void pill(TextView b, boolean titleRole) {
        b.setBackgroundTintList(null);                 // see quiet(): no leftover tint
        Context c = b.getContext();
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, pillShape(c, () -> SECONDARY));
        bg.addState(new int[]{android.R.attr.state_focused}, pillShape(c, () -> FOCUS_FILL));
        bg.addState(new int[]{android.R.attr.state_activated}, pillShape(c, () -> SELECTED));
        bg.addState(new int[]{}, pillShape(c, () ->
                titleRole ? Color.argb(0x1F, 0xFF, 0xFF, 0xFF) : Color.TRANSPARENT));
        b.setBackground(bg);
        // The order matches the plates above: dark ink on the bright press and focus fills, and
        // TEXT on the SELECTED plate when activated.
        bind(b, () -> new ColorStateList(new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_activated}, new int[]{}},
                new int[]{BACKGROUND, BACKGROUND, TEXT,
                        titleRole ? TEXT : Color.rgb(197, 203, 215)}));
        b.setTypeface(font(600));
        b.setFocusable(true);
        b.setMinimumHeight(dp(c, HIT));
        b.setMinHeight(dp(c, HIT));
        b.setMinWidth(0);                               // padding-driven width, no stock floor
        b.setMinimumWidth(0);
        b.setStateListAnimator(null);                   // no stock elevation under the plate
    }

    /** Is a screen reader on? */
    static boolean screenReader(Context c) {
        AccessibilityManager am =
                (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration must also be on; an enabled manager without it does not count.
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    /** Speak a changed value, on a device that speaks. */
    static void announce(View anchor, CharSequence text) {
        // Null or empty text is never announced.
        if (text != null && text.length() > 0 && screenReader(anchor.getContext()))
            anchor.announceForAccessibility(text);
    }

    /** Mark a view whose content changes in place, so the reader
     *  announces the new value without moving focus. */
    static void spoken(View v) {
        v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    /** A circular icon button: state plates, a tinted glyph and a min touch target. */
    static void roundButton(ImageButton b, int diameterDp) {
        Context c = b.getContext();
        StateListDrawable bg = new StateListDrawable();
        int m = dp(c, diameterDp);
        bg.addState(new int[]{android.R.attr.state_pressed}, pillShape(c, () -> SECONDARY));
        bg.addState(new int[]{android.R.attr.state_focused}, pillShape(c, () -> FOCUS_FILL));
        // Faint white plate at rest.
        bg.addState(new int[]{}, pillShape(c, () -> Color.argb(0x1F, 0xFF, 0xFF, 0xFF)));
        b.setBackground(bg);
        // Bright glyph at rest, dark on the bright press/focus fill.
        b.setImageTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[]{}},
                new int[]{BACKGROUND, BACKGROUND, TEXT}));
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setFocusable(true);
        b.setMinimumWidth(m);
        b.setMinimumHeight(m);
        b.setStateListAnimator(null);                   // see pill(): no elevation on the plate
    }

    /** Whether dialogs use compact metrics; portrait layouts never do. */
    static boolean compactDialogs;

    static boolean compact(Context c) {
        return compactDialogs && !PhoneLayout.portrait(c);
    }

    /** Style a dialog's chrome: a glass panel, a letterspaced caps title in
     *  the brand colour, a bright body message, pill buttons, and styled list
     *  rows. Styles only — listeners and focus stay with the screen. */
    static void dialog(AlertDialog d) {
        Context c = d.getContext();
        boolean phone = PhoneLayout.portrait(c);
        boolean compactMetrics = compact(c);
        Window win = d.getWindow();
        if (win != null) {
            // No window animation.
            win.setWindowAnimations(0);
            win.setBackgroundDrawable(glass(c));
            win.setDimAmount(0.55f);
            DisplayMetrics m = c.getResources().getDisplayMetrics();
            if (phone) {
                // Example: a 360dp-wide portrait screen at density 2 is 720px. 720 - 64 = 656 is
                // under 880, so the dialog is 656px wide with 16dp on each side.
                int w = Math.min(dp(c, 440), m.widthPixels - dp(c, 32));
                win.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else if (compactMetrics) {
                // Example: a 1920px-wide screen at density 2 gives min(880, 768) = 768px.
                win.setLayout(Math.min(dp(c, 440), m.widthPixels * 2 / 5),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Cap the height once the dialog has laid out taller than the sheet limit.
            int cap = MenuSheet.maxHeight(m.heightPixels, m.density);
            // The listener runs on every layout, and bo - t is the new height. The lp.height check
            // stops a capped window from calling setLayout again on each pass.
            win.getDecorView().addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, or, ob) -> {
                WindowManager.LayoutParams lp = win.getAttributes();
                if (bo - t > cap && lp.height != cap)
                    win.setLayout(lp.width, cap);
            });
        }

        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = d.getButton(which);
            if (b == null) continue;
            b.setAllCaps(false);
            b.setTextSize(compactMetrics ? 14f : 16f);
            int px = dp(c, compactMetrics ? 16 : 20), py = dp(c, compactMetrics ? 16 : 20);
            // Both branches give equal left and right padding: 16dp when compact, 20dp otherwise.
            b.setPadding(px, 0, compactMetrics ? py : dp(c, 20), 0);
            pill(b, true);
            // This must follow pill(), which sets a 44dp floor; the compact 36dp floor replaces
            // it.
            if (compactMetrics) {
                b.setMinHeight(dp(c, 36));
                b.setMinimumHeight(dp(c, 36));
            }
        }

        TextView title = (TextView) d.findViewById(
                c.getResources().getIdentifier("alertTitle", "id", "android"));
        // Without the platform title id, take the first plain text in the window.
        if (title == null && win != null) title = firstText(win.getDecorView());
        if (title != null) {
            title.setTypeface(font(700));
            title.setTextSize(compactMetrics ? 13f : 15f);
            // The title is bound, so it follows a theme change; the message below keeps a fixed
            // colour.
            text(title, Role.BRAND);
            title.setAllCaps(true);
            title.setLetterSpacing(0.08f);
            legible(title);
        }
        TextView msg = (TextView) d.findViewById(android.R.id.message);
        if (msg != null) {
            msg.setTypeface(regular());
            msg.setTextSize(compactMetrics ? 14f : 16f);
            msg.setTextColor(Color.rgb(232, 236, 243));
            msg.setLineSpacing(0, 1.2f);
            legible(msg);
        }

        // List rows: a focus fill selector, no dividers, and every row styled
        // as the adapter adds it.
        ListView lv = d.getListView();
        if (lv != null) {
            lv.setSelector(live(c, () -> FOCUS_FILL, null, 0, 8));
            lv.setDrawSelectorOnTop(false);
            lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
            lv.setDividerHeight(dp(c, 2));
            lv.setVerticalScrollBarEnabled(false);
            lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            lv.setPadding(dp(c, 12), 0, dp(c, 12), dp(c, 8));
            lv.setClipToPadding(false);
            // Rows are styled as they are added, so rows the list creates later get the same
            // treatment. This listener replaces any hierarchy listener the list already had.
            lv.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(View p, View ch) {
                    // compactMetrics is passed as adopted, which gives the 40dp centred rows.
                    if (ch instanceof TextView) styleListRow((TextView) ch, compactMetrics);
                }
                @Override public void onChildViewRemoved(View p, View ch) {}
            });
            // style any rows already attached at this point.
            for (int i = 0; i < lv.getChildCount(); i++)
                if (lv.getChildAt(i) instanceof TextView)
                    styleListRow((TextView) lv.getChildAt(i), compactMetrics);
        }
    }

    /** The first TextView that is not a Button, depth-first, skipping lists. */
    private static TextView firstText(View v) {
        if (v instanceof TextView && !(v instanceof Button)) return (TextView) v;
        if (v instanceof AbsListView) return null; // avoid hunting the list's rows
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView hit = firstText(g.getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** A passive note row in a dropdown: plain instruction text that
     *  styleListRow leaves alone. */
    static void menuNote(TextView row) {
        Context c = row.getContext();
        // The NOTE tag makes styleListRow return early, so later restyling never turns the note
        // into a choice.
        row.setTag(NOTE);
        row.setTypeface(regular());
        row.setTextSize(14f);
        row.setTextColor(Color.rgb(196, 203, 217));
        legible(row);
        row.setLineSpacing(0, 1.2f);
        row.setPadding(dp(c, 12), dp(c, 2), dp(c, 12), dp(c, 8));
    }

    /** Mark a menu row as in use (or not) and style it. */
    static void menuRow(TextView row, boolean inUse, boolean adopted) {
        // This replaces any other tag on the row. IN_USE and NOTE are compared by identity.
        row.setTag(inUse ? IN_USE : null);
        styleListRow(row, adopted);
    }

    private static void styleListRow(TextView tv, boolean adopted) {
        if (tv.getTag() == NOTE) return;
        boolean inUse = tv.getTag() == IN_USE;
        // The row in use is heavier and brighter than the other choices.
        tv.setTypeface(font(inUse ? 650 : 500));
        legible(tv);
        scrollWhenFocused(tv, true); // always marquee
        // The resting ink is fixed at call time: TEXT for the row in use, CHOICE otherwise.
        focusInkSelected(tv, inUse ? TEXT : CHOICE);
        if (adopted) {
            // Compact metrics: larger text, a 40dp row, vertically centred.
            Context c = tv.getContext();
            tv.setTextSize(17f);
            tv.setMinHeight(dp(c, 40));
            tv.setMinimumHeight(dp(c, 40));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(dp(c, 12), dp(c, 4), dp(c, 12), dp(c, 4));
        }
    }

    /** Tag marking the menu row currently in use. */
    static final Object IN_USE = new Object();
    /** An explanatory note in a dropdown (menuNote) — never a pickable row. */
    private static final Object NOTE = new Object();

    /** Dark ink on press, selection and focus over the given resting ink. */
    private static void focusInkSelected(TextView tv, int rest) {
        // The dark states read BACKGROUND now. This list is not bound, so a theme switch leaves it
        // as is until the row is styled again.
        tv.setTextColor(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_focused}, new int[]{}},
                new int[]{BACKGROUND, BACKGROUND, BACKGROUND, rest}));
    }
}
