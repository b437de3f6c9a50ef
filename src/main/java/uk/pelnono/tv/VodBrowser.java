/*
 * Builds the Movies, Shows and Continue pages as one vertical view: a hero strip with backdrop,
 * copy and a preview box, a status line that toggles a sliding browse panel, a season bar, and a
 * frame where either the discover rows or the poster grid is visible. Every catalogue load goes
 * through Host.request, and each answer is checked against the revision counter, so a reply that
 * arrives after a newer reload, drill-in or Back is dropped. The items list is the shared state:
 * fetch, renderEpisodes and back fill it, while the grid adapter, progress and artworkReady read
 * it. A non-empty seriesId switches the page into episode mode, and the library page it came from
 * is snapshotted so Back can restore it without a request. Details open in a full-screen dialog
 * built on each open, and its views are kept in fields so artwork that arrives late can still be
 * bound to them.
 */
package uk.pelnono.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Movies" and "Shows" destinations. Poster grid, search and filters, series
 * season drill-down, watched marks and resume, with details in a full-screen dialog.
 */
public class VodBrowser extends LinearLayout {
    /**
     * Everything the page needs from its owner. request issues a call and hands the JSON answer to
     * a Result, artwork binds an image into a view, and play starts playback. The default methods
     * let an owner skip saved lists, trailers, hiding categories and rating country: savedItems
     * returns an empty array, saved and toggleSaved return false, and ratingCountry returns an
     * empty string.
     */
    interface Host {
        void request(String path, JSONObject body, Result result);
        void menu();
        void artwork(JSONObject item, ImageView target);
        void play(String id, boolean fromStart);
        void prefetch(JSONObject item);
        default void warm(JSONObject item) {}
        default JSONArray savedItems(String list, String kind) { return new JSONArray(); }
        default boolean saved(String list, String id) { return false; }
        default boolean toggleSaved(String list, JSONObject item) { return false; }
        default String ratingCountry() { return ""; }
        default void trailer(String url) {}

        default void hideCategory(String kind, String category) {}
    }

    /**
     * Receives the answer to a request; every reader here uses opt* getters, so missing keys fall
     * back to empty strings, zero, false or null rather than throwing.
     */
    interface Result { void done(JSONObject response); }

    private static final int FONT_WEIGHT_MEDIUM = 500;
    private static final int FONT_WEIGHT_SEMI_BOLD = 600;
    private static final int FONT_WEIGHT_BOLD = 700;

    /**
     * The only route to the network, to images and to playback; no other way out of this class is
     * used.
     */
    private final Host host;
    /** Reports whether the top bar currently holds focus. */
    BooleanSupplier barFocused = () -> false;

    /** The page backdrop behind the hero copy, loaded shortly after focus settles. */
    private final ImageView backdrop;
    /**
     * Milliseconds focus must rest on a tile before its backdrop loads; focus() reposts
     * showBackdrop on every move, so skimming across ten tiles loads one backdrop, not ten.
     */
    private static final long BACKDROP_DELAY = 240;
    private final Runnable showBackdrop = this::loadBackdrop;
    private FrameLayout hero;
    private LinearLayout heroCopy;
    /**
     * The item last passed to focus(); loadBackdrop, lookAheadNow and artworkReady all read it, so
     * it always names the hero's current item.
     */
    private JSONObject backdropItem;
    /** Warms the focused item shortly after focus rests on it. */
    private static final long LOOK_AHEAD = 450;
    private final Runnable lookAhead = this::lookAheadNow;
    /**
     * Runs LOOK_AHEAD ms after focus settles; an item with no id is not warmed.
     */
    private void lookAheadNow() {
        if (backdropItem == null || backdropItem.optString("id").isEmpty()) return;
        host.warm(backdropItem);
    }
    /**
     * The views of the open details dialog, set at the end of details() and cleared on dismiss, so
     * artworkReady can bind images that arrive after the dialog is already showing.
     */
    private ImageView detailArt;
    private ImageView detailPoster;
    private TextView detailTitle;
    /** The title logo, shown in place of the title once its image is available. */
    private ImageView detailLogo;
    private JSONObject detailItem;

    private final TextView heading;
    private final TextView metadata;
    private final TextView description;
    /**
     * A black rounded box in the hero's top-right corner; setNarrow shrinks it from 176 by 99 dp
     * to 112 by 63 dp, both near 16:9.
     */
    final FrameLayout preview;
    /** The browse panel with the filter rows. */
    final FrameLayout browsePanel;
    private LinearLayout panelBody;
    private final LinearLayout mainControls;
    private final TextView panelTitle;
    private final EditText search;
    private final Button playlistRow;
    private final Button categoryRow;
    private Button unwatchedRow;
    /** Drill-down pickers, one list at a time. */
    private final LinearLayout pickerBox;
    private final TextView pickerTitle;
    /**
     * Lists pickerNames through PickerAdapter; only one of it and the menu rows is visible inside
     * the panel at a time.
     */
    private final ListView picker;
    // 0 = none, 1 = playlist, 2 = category.
    private int pickerMode;
    /**
     * The picker last opened (1 or 2), kept after pickerMode is reset so closePicker knows which
     * row to return focus to.
     */
    private int lastPicker;
    /**
     * Index in pickerNames of the active filter; 0 means the leading "all" entry.
     */
    private int pickerCurrent;
    /**
     * Entry 0 is always the "all" label, so picker positions are one higher than their index in
     * sources or categoryOptions.
     */
    private final ArrayList<String> pickerNames = new ArrayList<>();
    private final TextView status;
    /**
     * Holds one button per season; filled by buildSeasonBar and shown only in episode mode.
     */
    private final LinearLayout seasonBar;

    private final HorizontalScrollView seasonScroll;
    private final GridView grid;
    private final Posters adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DiscoverRows rows;
    /**
     * True while the discover rows are shown instead of the grid; only showRowsView writes it,
     * keeping it in step with the two views' visibility.
     */
    private boolean rowsMode;
    /**
     * The last discover rows without the saved lists, kept so withSaved can rebuild the combined
     * rows after a saved-list change.
     */
    private JSONArray discover;
    /** Bumped for every new request; answers from older requests are dropped. */
    private int revision;

    /**
     * Sent as the kind parameter of every library, discover and rail request; show() treats
     * "series" as Shows and anything else as Movies.
     */
    private String kind = "movie";
    /**
     * The Continue feed: disables the rows, adds continue=1 to library requests and makes watched
     * or cleared items trigger a reload.
     */
    private boolean continuing;
    /**
     * The playlist id sent with library requests; an empty string means all playlists.
     */
    private String selectedSource = "";
    private String selectedCategory = "";
    private boolean unwatchedOnly;
    /**
     * Non-empty while drilled into a show: reload then renders episodes, more() stops paging, and
     * the grid switches to episode columns and 16:9 tiles.
     */
    private String seriesId = "";
    /**
     * The whole episode list of the open show; renderEpisodes filters it locally by season, search
     * text and the unwatched switch without asking the server again.
     */
    private JSONArray episodeItems;
    /**
     * The season shown in episode mode; -1 means none chosen yet, and renderEpisodes then picks
     * one with defaultSeason.
     */
    private int season = -1;
    private final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Cleared when the discover call returns no rows, so wantRows falls back to the grid; only
     * connectionChanged sets it again.
     */
    private boolean rowsAvailable = true;
    /**
     * Set when a show was opened from the rows, so back() returns to the rows instead of restoring
     * a library page.
     */
    private boolean returnToRows;
    private String sourceSignature = "";
    private String categorySignature = "";

    /** Drill-in remembers the library page it came from so Back is instant. */
    private ArrayList<JSONObject> libraryItems;
    /**
     * The total, page and selected position of the library page saved with libraryItems, put back
     * by back().
     */
    private int libraryTotal;
    private int libraryPage;
    private int librarySelection;

    private JSONArray sources = new JSONArray();
    private JSONArray categoryOptions = new JSONArray();
    /**
     * The server's total match count; more() stops asking once items holds that many.
     */
    private int total;
    /**
     * Zero-based library page last requested; error() steps it back after a failed page.
     */
    private int page;
    /**
     * True while a library page is in flight, so scrolling does not start a second request for the
     * same page.
     */
    private boolean loading;
    /**
     * Set by any filter, search or category change; closeBrowsePanel then restores a position
     * without the old scroll offset.
     */
    private boolean filterChanged;
    /**
     * Remembers that a search was still waiting when work was cancelled, so resumePending reloads
     * from the start instead of re-fetching the current page.
     */
    private boolean refilterOnResume;
    /**
     * Remembers that a load or search was interrupted by cancelPending and must be redone by
     * resumePending.
     */
    private boolean reloadOnResume;
    /**
     * True between a keystroke and the debounced reload; cancelPending reads it to decide what to
     * redo.
     */
    private boolean searchPending;
    /**
     * True from openBrowsePanel until dismissBrowsePanel, including while suspendBrowsePanel has
     * the panel hidden.
     */
    private boolean panelOpen;
    /**
     * Grid position captured when the panel opens: selected index, first visible position, that
     * row's top and the selected tile's top, plus the selected item's id.
     */
    private int bookmarkIndex;
    private int bookmarkFirst;
    private int bookmarkTop;
    private int bookmarkSelectedTop;
    private String bookmarkId = "";
    /**
     * Runs 450 ms after the last keystroke; each keystroke removes and reposts it, so typing
     * "drama" sends one search, not five.
     */
    private final Runnable searchLater = () -> { searchPending = false; reload(); };
    /**
     * The grid tile currently raised by liftSelected; getView rests it again when that view is
     * recycled for another position.
     */
    private View lifted;

    /**
     * Builds the whole view tree once; later methods only change visibility, text and layout
     * params of these views.
     */
    VodBrowser(Context context, Host host) {
        super(context);
        this.host = host;
        setOrientation(VERTICAL);
        setPadding(0, dpToPixels(4), 0, 0);
        // Let lifted tiles and shadows draw past the page bounds.
        setClipChildren(false);
        setClipToPadding(false);

        adapter = new Posters();
        // Adapts DiscoverRows callbacks to this page: focus and open use the same paths as grid
        // tiles, edge opens the browse panel, top goes to the host menu, and expand fills a
        // category row.
        rows = new DiscoverRows(context, new DiscoverRows.Host() {
            @Override public void artwork(JSONObject item, ImageView target) {
                VodBrowser.this.host.artwork(item, target);
            }
            @Override public void focus(JSONObject item) { VodBrowser.this.focus(item); }
            @Override public void open(JSONObject item) { VodBrowser.this.open(item); }
            @Override public void edge() { openBrowsePanel(); }
            @Override public void top() { VodBrowser.this.host.menu(); }
            @Override public void expand(String rowId) { expandRow(rowId, 0); }
            @Override public void hold(JSONObject item) { VodBrowser.this.hold(item); }
        });

        hero = new FrameLayout(context);
        hero.setClipChildren(false);
        // Hero height follows the font scale, rounded up to a multiple of 4 dp.
        int cell = GuideTokens.dp(context,
                (int) Math.ceil(132 * Math.max(1f, getResources().getConfiguration().fontScale) / 4)
                * 4);
        // Kept so setNarrow can return to it. The expression above gives ceil(132 × max(1,
        // fontScale) / 4) × 4 dp: a scale of 1.0 or below gives 132 dp, and 1.3 gives ceil(42.9) ×
        // 4 = 172 dp.
        wideHeroHeight = cell;

        backdrop = new ImageView(context);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout heroArt = new FrameLayout(context);
        heroArt.addView(backdrop, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Shades keep the hero copy readable over the art.
        View sideShade = new View(context);
        sideShade.setBackground(GuideTokens.fadeIn());
        heroArt.addView(sideShade, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        View bottomShade = new View(context);
        bottomShade.setBackground(GuideTokens.fadeDown());
        heroArt.addView(bottomShade, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Width cell×32/9 and height cell×2 keep the backdrop at 16:9 and twice the hero's height,
        // so it extends below the hero behind the status line and grid.
        FrameLayout.LayoutParams heroArtParams = new FrameLayout.LayoutParams(
                cell * 32 / 9, cell * 2, Gravity.TOP | Gravity.RIGHT);
        // The negative right margin pushes the art 48 dp past the right edge; the page turns off
        // child clipping so this still draws.
        heroArtParams.setMargins(0, 0, -dpToPixels(48), 0);
        hero.addView(heroArt, heroArtParams);

        // Title, metadata and plot of the focused item.
        heroCopy = new LinearLayout(context);
        heroCopy.setOrientation(VERTICAL);
        heroCopy.setGravity(Gravity.CENTER_VERTICAL);
        heading = text(resourceText(R.string.vod_movies), 30);
        heading.setTypeface(GuideTokens.bold());
        heading.setPadding(0, 0, 0, dpToPixels(6));
        heading.setMaxLines(1);
        heading.setEllipsize(android.text.TextUtils.TruncateAt.END);
        heroCopy.addView(heading);
        metadata = text(resourceText(R.string.vod_choose), 14);
        metadata.setTypeface(GuideTokens.font(FONT_WEIGHT_MEDIUM));
        metadata.setTextColor(Color.rgb(197, 203, 215));
        metadata.setPadding(0, 0, 0, dpToPixels(6));
        metadata.setSingleLine(true);
        metadata.setEllipsize(android.text.TextUtils.TruncateAt.END);
        heroCopy.addView(metadata);
        description = text("", 14);
        description.setTextColor(Color.rgb(197, 203, 215));
        description.setPadding(0, 0, 0, 0);
        description.setLineSpacing(0, 1.15f);
        description.setMaxLines(2);
        description.setEllipsize(android.text.TextUtils.TruncateAt.END);
        heroCopy.addView(description);
        // The copy takes the full hero height and is centred vertically within it by the gravity
        // set above.
        FrameLayout.LayoutParams heroCopyParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, cell);
        // Keep the copy clear of the preview.
        heroCopyParams.rightMargin = dpToPixels(208);
        hero.addView(heroCopy, heroCopyParams);

        // The preview box in the hero's top right corner.
        preview = new FrameLayout(context);
        // Rounded and clipped to its outline so anything placed inside gets the same corners.
        preview.setBackground(GuideTokens.rounded(context, Color.BLACK, 8));
        preview.setClipToOutline(true);
        preview.setElevation(dpToPixels(8));
        hero.addView(preview, new FrameLayout.LayoutParams(dpToPixels(176), dpToPixels(99), Gravity.TOP | Gravity.RIGHT));
        addView(hero, new LayoutParams(LayoutParams.MATCH_PARENT, cell));

        // A full-page scrim holding panelBody on its left; hidden until openBrowsePanel.
        browsePanel = new FrameLayout(context);
        browsePanel.setBackground(GuideTokens.scrim());
        browsePanel.setVisibility(GONE);
        panelBody = new LinearLayout(context);
        panelBody.setOrientation(VERTICAL);
        panelBody.setPadding(dpToPixels(32), dpToPixels(20), dpToPixels(32), dpToPixels(20));
        FrameLayout.LayoutParams panelParams =
                new FrameLayout.LayoutParams(dpToPixels(440), LayoutParams.MATCH_PARENT, Gravity.LEFT);
        panelParams.setMargins(0, dpToPixels(8), 0, dpToPixels(8));
        browsePanel.addView(panelBody, panelParams);
        // Tapping the scrim outside the panel closes it.
        browsePanel.setOnClickListener(v -> closeBrowsePanel());
        // The scrim and body take clicks but not D-pad focus, so focus stays on the rows and
        // picker inside.
        browsePanel.setFocusable(false);
        panelBody.setClickable(true);
        panelBody.setFocusable(false);

        // The panel is a vertical menu: a row per filter, refresh, and Main Menu at the foot.
        mainControls = new LinearLayout(context);
        // Holds the title and the filter, refresh and Main Menu rows; openPicker hides it and
        // closePicker shows it again.
        mainControls.setOrientation(VERTICAL);
        panelBody.addView(mainControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        panelTitle = text(resourceText(R.string.vod_browse_movies), 13);
        GuideTokens.text(panelTitle, GuideTokens.Role.SECONDARY);
        panelTitle.setTypeface(GuideTokens.font(FONT_WEIGHT_BOLD));
        panelTitle.setLetterSpacing(0.1f);
        panelTitle.setPadding(dpToPixels(4), 0, 0, dpToPixels(12));
        mainControls.addView(panelTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        search = new EditText(context);
        search.setSingleLine(true);
        search.setTextColor(Color.WHITE);
        search.setHintTextColor(GuideTokens.SECONDARY);
        search.setHint(resourceText(R.string.vod_search_hint));
        search.setTextSize(18);
        search.setTypeface(GuideTokens.regular());
        search.setPadding(dpToPixels(20), 0, dpToPixels(20), 0);
        search.setContentDescription(resourceText(R.string.vod_search_description));
        search.setFocusable(false);
        // Each row's label shows the current value and is rewritten by updateRowLabels; activating
        // it opens the matching picker.
        playlistRow = row(resourceText(R.string.vod_playlist_row, resourceText(R.string.vod_all_playlists)),
                () -> openPicker(1));
        mainControls.addView(playlistRow, rowParams());
        categoryRow = row(resourceText(R.string.vod_category_row, resourceText(R.string.vod_all_categories)),
                () -> openPicker(2));
        mainControls.addView(categoryRow, rowParams());
        // Flips unwatchedOnly and reloads; the label shows the on or off state.
        unwatchedRow = row(resourceText(R.string.vod_unwatched_row, resourceText(R.string.vod_state_off)),
                this::toggleUnwatched);
        mainControls.addView(unwatchedRow, rowParams());
        Button refreshButton = row(resourceText(R.string.vod_refresh), this::refresh);
        mainControls.addView(refreshButton, rowParams());
        // A weighted spacer pushes Main Menu to the panel's foot.
        mainControls.addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Main Menu simply hands control back to the host.
        String mainMenuTitle = resourceText(R.string.vod_main_menu);
        Button menuButton = row(mainMenuTitle, () -> host.menu());
        mainControls.addView(menuButton, rowParams());
        // The picker replaces the menu rows inside the panel while it is open.
        pickerBox = new LinearLayout(context);
        pickerBox.setOrientation(VERTICAL);
        pickerBox.setVisibility(GONE);
        panelBody.addView(pickerBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pickerTitle = text(resourceText(R.string.vod_picker_category), 13);
        GuideTokens.text(pickerTitle, GuideTokens.Role.SECONDARY);
        pickerTitle.setTypeface(GuideTokens.font(FONT_WEIGHT_BOLD));
        pickerTitle.setLetterSpacing(0.1f);
        pickerTitle.setPadding(dpToPixels(4), 0, 0, dpToPixels(12));
        pickerBox.addView(pickerTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        picker = new ListView(context);
        picker.setDivider(null);
        picker.setCacheColorHint(Color.TRANSPARENT);
        picker.setSelector(GuideTokens.roundedLive(context,
                () -> GuideTokens.FOCUS_FILL, 8));
        picker.setAdapter(new PickerAdapter());
        // A touch long-press that hid a category returns true and consumes itself, but a held
        // Enter's release still fires a click; holdHandled suppresses that one click.
        picker.setOnItemClickListener((p, v, position, id) -> {
            // A held Enter that already hid a category must not also select.
            if (holdHandled) {
                holdHandled = false;
                return;
            }
            choose(position);
        });
        // Touch arms the long-press hide; any key press disarms it.
        picker.setOnTouchListener((v, event) -> {
            // Only marks that a touch started; returning false lets the list scroll and click as
            // usual.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pickerTouched = true;
            return false;
        });
        // Long-press hides only when the press came from touch; for keys the listener below
        // handles Menu and held Enter, so both paths never hide twice.
        picker.setOnItemLongClickListener(
                (p, v, position, id) -> pickerTouched && hideCategoryAt(position));
        picker.setOnKeyListener((v, keyCode, event) -> {
            // Any key press disarms the touch long-press.
            pickerTouched = false;
            // Left and Right close the picker; Up and Down stop at the ends.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Only the press closes the picker; the release is still consumed so it reaches
                // nothing else.
                if (event.getAction() == KeyEvent.ACTION_DOWN) closePicker();
                return true;
            }
            // Consuming Up on the first row and Down on the last keeps focus from leaving the list
            // for another view.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    && picker.getSelectedItemPosition() <= 0) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    && picker.getSelectedItemPosition() >= picker.getCount() - 1) return true;
            // Centre and Enter both count as select for the hold logic below.
            boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER;
            // A fresh press clears any earlier hold, so a normal click after a hold is not
            // swallowed.
            if (event.getAction() == KeyEvent.ACTION_DOWN && ok
                    && event.getRepeatCount() == 0) holdHandled = false;
            // Once a held Enter has hidden a category, later repeats of the same hold are eaten,
            // so one hold hides one category.
            if (event.getAction() == KeyEvent.ACTION_DOWN && ok
                    && event.getRepeatCount() > 0 && holdHandled) return true;
            // Menu hides on its first press, and Enter hides on its first repeat (the key is
            // held); hideSelectedCategory returns false outside the category picker or on the
            // "all" row, so those keys fall through.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && ((keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0)
                    || (ok && event.getRepeatCount() > 0))
                    && hideSelectedCategory()) {
                // Menu or a held Enter hides; a held Enter's release must not select.
                holdHandled = ok;
                // The key is consumed once the category was hidden.
                return true;
            }
            return false;
        });
        pickerBox.addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Up and Down move between the menu rows and stop at the ends; Left and
        // Right close the panel.
        final View[] navRows = {playlistRow, categoryRow, unwatchedRow, refreshButton, menuButton};
        // Shared by the five panel rows: it consumes all four directions so focus never leaves the
        // panel by D-pad alone.
        final android.view.View.OnKeyListener nav = (v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                    && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
                return false;
            // While the search field holds text, Left and Right move its cursor.
            if (v == search && search.length() > 0
                    && ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            && search.getSelectionStart() > 0)
                    || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                            && search.getSelectionStart() < search.length())))
                return false;
            // Acting only on the press keeps one move per key; the release is still consumed
            // below.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    closeBrowsePanel();
                else {
                    // Finds the row's place in navRows and moves one step, clamped: Up on the
                    // playlist row (index 0) stays at 0, Down on Refresh (index 3) goes to Main
                    // Menu (index 4), Down on Main Menu stays at 4.
                    int index = 0;
                    while (index < navRows.length && navRows[index] != v) index++;
                    int target = Math.max(0, Math.min(navRows.length - 1,
                            index + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
                    if (v == search && target != index) hideKeyboard();
                    navRows[target].requestFocus();
                }
            }
            // Returning true for release events too stops the framework's own focus search from
            // moving out of the panel.
            return true;
        };
        // The listener must be set on each row because focus sits on the buttons, not on the
        // container.
        for (View designedRow : navRows) designedRow.setOnKeyListener(nav);
        // The status line doubles as the toggle for the browse panel.
        status = text(resourceText(R.string.vod_loading_library), 14);
        // Tapping the status line opens the panel when closed and closes it when open; it is not
        // focusable, so D-pad users reach the panel through the grid or rows edge instead.
        GuideTokens.text(status, GuideTokens.Role.SECONDARY);
        status.setTypeface(GuideTokens.font(FONT_WEIGHT_SEMI_BOLD));
        status.setPadding(0, dpToPixels(4), dpToPixels(8), dpToPixels(4));
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setCompoundDrawablesRelative(chevron(), null, null, null);
        status.setCompoundDrawablePadding(dpToPixels(6));
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(32)));
        status.setOnClickListener(v -> { if (panelOpen) closeBrowsePanel(); else openBrowsePanel(); });
        status.setFocusable(false);

        // Filled by buildSeasonBar; wrapped in a horizontal scroll so many seasons fit.
        seasonBar = new LinearLayout(context);
        seasonBar.setPadding(0, 0, dpToPixels(4), dpToPixels(6));
        seasonScroll = new HorizontalScrollView(context);
        seasonScroll.setHorizontalScrollBarEnabled(false);
        seasonScroll.setClipToPadding(false);
        seasonScroll.addView(seasonBar);
        seasonScroll.setVisibility(GONE);
        addView(seasonScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Six columns is only the start; Posters.notifyDataSetChanged sets the count for library
        // or episode mode and for narrow layouts.
        grid = new GridView(context);
        grid.setNumColumns(6);
        grid.setHorizontalSpacing(dpToPixels(16));
        grid.setVerticalSpacing(dpToPixels(18));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setPadding(dpToPixels(14), dpToPixels(10), dpToPixels(14), dpToPixels(16));
        grid.setClipToPadding(false);
        grid.setClipChildren(false);
        // Tiles show their own selection ring, so the selector stays transparent.
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Tiles draw their own ring through their foreground, so the list selector stays
        // invisible.
        grid.setDrawSelectorOnTop(false);
        grid.setAdapter(adapter);
        grid.setVerticalFadingEdgeEnabled(true);
        grid.setFadingEdgeLength(dpToPixels(16));
        // Clips to the area under the hero and status line, so a raised tile does not draw over
        // the hero.
        FrameLayout gridHost = new FrameLayout(context);
        gridHost.setClipChildren(true);
        gridHost.addView(grid, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(gridHost, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        // Rows and grid share the same frame; showRowsView makes exactly one of them visible.
        gridHost.addView(rows, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rows.setVisibility(GONE);

        // Lifts the selected tile when the grid gains focus and lowers it when focus leaves.
        grid.setOnFocusChangeListener((v, focused) -> liftSelected());
        // The adapter binds items by position, so a click position indexes items directly.
        grid.setOnItemClickListener((parent, view, position, id) -> open(items.get(position)));
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            // A position past the list's end opens nothing and lets the long press fall through.
            if (position >= items.size()) return false;
            hold(items.get(position));
            return true;
        });
        // Menu opens the hold menu for the selected tile; Left from the first
        // column opens the browse panel.
        grid.setOnKeyListener((v, keyCode, event) -> {
            // Menu is always consumed in the grid; the hold menu opens only on the first press
            // with a real tile selected.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                int selected = grid.getSelectedItemPosition();
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                        && selected >= 0 && selected < items.size())
                    hold(items.get(selected));
                return true;
            }
            // Only Left needs special handling; other keys move within the grid as usual.
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
            int selected = grid.getSelectedItemPosition();
            // A tile not in the first column moves left as usual. With six columns position 13
            // moves left, while position 12 (12 % 6 = 0) or no selection (-1) opens the panel.
            if (selected >= 0 && selected % grid.getNumColumns() != 0) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) openBrowsePanel();
            return true;
        });
        // Selection drives the hero, so moving with the D-pad updates title, facts and backdrop.
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                liftSelected();
                if (position < items.size()) focus(items.get(position));
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Endless paging plus image prefetching for the grid.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int totalItems) {
                // Asks for the next page once the last visible tile is within ten of the end;
                // more() itself ignores the call while loading, in a show, or when everything is
                // loaded.
                if (totalItems > 0 && first + visible >= totalItems - 10) more();
                // Prefetch artwork for the tiles just below the visible ones.
                int start = first + visible;
                // At most 36 items, six rows of the default six columns, are prefetched past the
                // last visible tile.
                for (int i = start; i < Math.min(items.size(), start + 36); i++)
                    host.prefetch(items.get(i));
            }
        });

        // Every edit marks the filter changed and restarts the 450 ms debounce; the reload happens
        // only once typing pauses.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int before, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                filterChanged = true;
                searchPending = true;
                handler.removeCallbacks(searchLater);
                handler.postDelayed(searchLater, 450);
            }
            @Override public void afterTextChanged(Editable text) { }
        });
    }

    /**
     * Defers to NavFocus whether the page may take focus, given whether the top bar currently
     * holds it.
     */
    private boolean mayRefocus() {
        return NavFocus.mayRefocusContent(barFocused.getAsBoolean());
    }

    /**
     * All sizes in this class are written in dp and converted here through GuideTokens.
     */
    private int dpToPixels(int dp) {
        return GuideTokens.dp(getContext(), dp);
    }
    /** The hero height used when the layout is not narrow. */
    private int wideHeroHeight;

    /**
     * Switches every size-dependent view between the narrow and the wide layout; returns at once
     * when the mode does not change, so repeated calls are cheap.
     */
    void setNarrow(boolean value) {
        if (narrow == value) return;
        narrow = value;
        // The narrow hero is ceil(max(1, fontScale) × 164) dp, e.g. 164 dp at scale 1.0 and 214 dp
        // at 1.3; wide restores the height worked out in the constructor.
        int height = value
                ? dpToPixels((int) Math.ceil(Math.max(1f, getResources().getConfiguration().fontScale) * 164))
                : wideHeroHeight;
        hero.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        FrameLayout.LayoutParams copyParams = (FrameLayout.LayoutParams) heroCopy.getLayoutParams();
        copyParams.height = height;
        // The right margin tracks the preview box width (112 or 176 dp) plus a gap, so the copy
        // never runs under it.
        copyParams.rightMargin = dpToPixels(value ? 124 : 208);
        heroCopy.setLayoutParams(copyParams);
        FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) preview.getLayoutParams();
        previewParams.width = dpToPixels(value ? 112 : 176);
        previewParams.height = dpToPixels(value ? 63 : 99);
        preview.setLayoutParams(previewParams);
        heading.setTextSize(value ? 24 : 30);
        heading.setMaxLines(value ? 2 : 1);
        // Narrow layouts let the facts line wrap onto a second line instead of being cut off.
        metadata.setSingleLine(!value);
        metadata.setMaxLines(value ? 2 : 1);

        panelBody.setPadding(dpToPixels(value ? 16 : 32), dpToPixels(20),
                dpToPixels(value ? 16 : 32), dpToPixels(20));
        // The narrow panel width depends on the page width, which fitPanel reads.
        fitPanel();
        status.getLayoutParams().height = dpToPixels(value ? 48 : 32);
        status.requestLayout();
        // notifyDataSetChanged below also resets the column count for the new mode.
        grid.setHorizontalSpacing(dpToPixels(value ? 12 : 16));
        adapter.notifyDataSetChanged();
    }

    /** Narrow layouts let the panel span the page less a small gutter; wide ones use 440 dp. */
    private void fitPanel() {
        // May run before panelBody exists; the null check covers that.
        LinearLayout body = panelBody;
        if (body == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) body.getLayoutParams();
        // Narrow: page width less 16 dp, e.g. 360 px wide at density 1 gives 344 px; the max keeps
        // the width at least 1 dp when the page has not been laid out and getWidth is 0.
        params.width = narrow ? Math.max(dpToPixels(1), getWidth() - dpToPixels(16))
                : dpToPixels(440);
        body.setLayoutParams(params);
    }

    /**
     * The page width is known only after layout, so the narrow panel width is recomputed whenever
     * the size changes.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (narrow) fitPanel();
    }

    /**
     * Lets the owner tell whether a newer request has been issued since it last looked.
     */
    int requestRevision() {
        return revision;
    }

    /** Cancel pending work and remember whether it has to be redone on resume. */
    void cancelPending() {
        // Drops every delayed task: backdrop load, warm-up, debounced search and rail retries.
        handler.removeCallbacksAndMessages(null);
        // The |= keeps a flag from an earlier cancel that was not yet resumed.
        reloadOnResume |= loading || searchPending;
        refilterOnResume |= searchPending;
        searchPending = false;
        // Cleared so more() and the resume path do not think a page is still on its way.
        loading = false;
    }

    /** Redo any work that cancelPending interrupted. */
    void resumePending() {
        // Rebinds visible tiles, so progress or artwork that changed while away shows at once.
        adapter.notifyDataSetChanged();
        if (!reloadOnResume) return;
        reloadOnResume = false;
        boolean queryPending = refilterOnResume;
        refilterOnResume = false;
        // A show is re-requested in full, since episode mode has no pages.
        if (!seriesId.isEmpty()) {
            openSeries(seriesId);
            return;
        }
        // With no search pending and items already shown, the current page is fetched again and
        // appended; otherwise the list is rebuilt from page 0.
        if (!queryPending && !items.isEmpty()) {
            fetch(true);
            return;
        }
        reload();
    }

    /** Drop all catalogue state after the connection changed. */
    void connectionChanged() {
        // cancelPending sets the resume flags, which are cleared next, because nothing from the
        // old connection should be redone.
        cancelPending();
        refilterOnResume = false;
        reloadOnResume = false;
        // Cached discover rows belong to the old connection too.
        forgetRows();

        items.clear();
        libraryItems = null;
        episodeItems = null;
        selectedCategory = "";
        selectedSource = "";
        seriesId = "";
        rows.clear();
        // Rows are hidden until the next show or reload decides what to display.
        showRowsView(false);
        rowsAvailable = true;
        returnToRows = false;
        categorySignature = "";
        sourceSignature = "";
        total = 0;
        page = 0;
        adapter.notifyDataSetChanged();
    }

    /** Lift the grid's selected tile while the grid has focus and rest the previous one. */
    private void liftSelected() {
        // Only a focused grid shows a lifted tile; when it loses focus the previous tile is
        // lowered and nothing is raised.
        View selectedView = grid.hasFocus() ? grid.getSelectedView() : null;
        if (lifted != null && lifted != selectedView) GuideTokens.lift(lifted, false);
        if (selectedView != null) GuideTokens.lift(selectedView, true);
        lifted = selectedView;
    }

    /**
     * A left-pointing chevron drawn as two lines in a 12 dp square for the status line. The colour
     * is read at draw time, so a theme colour change applies on the next draw; alpha and colour
     * filters are ignored.
     */
    private Drawable chevron() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPixels(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        Drawable drawable = new Drawable() {
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                float w = b.width(), h = b.height();
                paint.setColor(GuideTokens.SECONDARY);
                canvas.drawLine(b.left + w * .65f, b.top + h * .2f,
                        b.left + w * .3f, b.top + h * .5f, paint);
                canvas.drawLine(b.left + w * .3f, b.top + h * .5f,
                        b.left + w * .65f, b.top + h * .8f, paint);
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter colorFilter) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        drawable.setBounds(0, 0, dpToPixels(12), dpToPixels(12));
        return drawable;
    }

    /**
     * Without arguments plain getString is used, so a percent sign in the text is never treated as
     * a format code.
     */
    private String resourceText(int resourceId, Object... formatArgs) {
        return formatArgs.length == 0 ? getContext().getString(resourceId)
                : getContext().getString(resourceId, formatArgs);
    }

    /**
     * Base text style for the page; callers override size, weight, colour and padding as needed.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(getContext());
        view.setText(value);
        GuideTokens.text(view, GuideTokens.Role.TEXT);
        view.setTextSize(size);
        view.setTypeface(GuideTokens.regular());
        view.setIncludeFontPadding(false);
        view.setPadding(dpToPixels(8), dpToPixels(4), dpToPixels(8), dpToPixels(4));
        return view;
    }

    /**
     * A general button with GuideTokens' interactive styling that runs the given action when
     * clicked.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        GuideTokens.interactive(button);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /** Show the Movies, Shows or Continue feed. */
    void show(String newKind, boolean newContinuing) {
        // Any open panel is dropped first, since it belongs to the previous feed.
        dismissBrowsePanel();
        // Returning to the same feed with content already shown keeps list and scroll; only the
        // saved lists are refreshed and focus is restored.
        if (kind.equals(newKind) && continuing == newContinuing && (!items.isEmpty() || rowsMode)) {
            refreshSaved();
            restoreFocus();
            return;
        }
        // Switching between Movies and Shows empties the rows view; rowsByKind keeps its cache, so
        // loadRows can show the other kind's rows at once.
        if (!kind.equals(newKind)) rows.clear();
        kind = newKind;
        continuing = newContinuing;
        selectedCategory = "";
        updateRowLabels();
        seriesId = "";
        episodeItems = null;
        heading.setText(resourceText(newContinuing ? R.string.vod_continue : (newKind.equals("series") ? R.string.vod_shows : R.string.vod_movies)));
        panelTitle.setText(resourceText(newContinuing ? R.string.vod_browse_continue : (newKind.equals("series") ? R.string.vod_browse_shows : R.string.vod_browse_movies)));
        search.clearFocus();
        // Clearing the text fires the watcher, which posts searchLater; removing it next leaves
        // the single reload below.
        search.setText("");
        handler.removeCallbacks(searchLater);
        reload();
    }

    /** Search the library for the given text, clearing the category. */
    void searchFor(String query) {
        dismissBrowsePanel();
        seriesId = "";
        selectedCategory = "";
        search.setText(query);
        // setText above posted the debounced search; it is removed so only the immediate reload
        // runs.
        handler.removeCallbacks(searchLater);
        filterChanged = true;
        reload();
    }

    /**
     * Sends focus to the rows or the grid, whichever is visible.
     */
    void restoreFocus() {
        if (rowsMode) {
            rows.restoreFocus();
            return;
        }
        // Posted so the request runs after any pending layout of the grid.
        grid.post(() -> grid.requestFocus());
    }

    /** Rows and the library grid are mutually exclusive. */
    private void showRowsView(boolean rowsVisible) {
        // The only writer of rowsMode.
        rowsMode = rowsVisible;
        rows.setVisibility(rowsVisible ? VISIBLE : GONE);
        grid.setVisibility(rowsVisible ? GONE : VISIBLE);
    }

    /**
     * Rows appear only on the plain Movies or Shows root: not in Continue, not in a show, and with
     * no category, search text or unwatched filter; once the server returned no rows they stay
     * off.
     */
    private boolean wantRows() {
        return !continuing && rowsAvailable && seriesId.isEmpty()
                && selectedCategory.isEmpty() && search.length() == 0
                && !unwatchedOnly;
    }

    /**
     * The status text shown while rows are visible.
     */
    private String rowsStatus() {
        return resourceText(R.string.vod_rows_status);
    }

    /**
     * Shows cached rows for this kind at once if there are any, then refreshes them from the
     * server in the background.
     */
    private void loadRows() {
        // Raising the revision drops any grid page or episode list still on its way.
        final int revision = ++this.revision;
        page = 0;
        total = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        final String requestedKind = kind;
        final JSONObject cached = rowsByKind.get(requestedKind);
        // With cached rows already on screen no loading message appears and loading stays false.
        boolean shownNow = cached != null && showRows(cached);
        loading = !shownNow;
        if (!shownNow) status.setText(resourceText(R.string.vod_loading));
        // The kind is captured, because by the time the answer arrives the user may have switched
        // kinds.
        host.request("/api/discover?kind=" + requestedKind, null, fresh -> {
            // A reload, drill-in or Back since this request makes the answer stale.
            if (revision != this.revision) return;
            loading = false;
            JSONArray freshRows = fresh.optJSONArray("rows");
            // No rows for this kind: the cache entry goes, rows are switched off, and reload falls
            // through to the library grid.
            if (freshRows == null || freshRows.length() == 0) {
                rowsByKind.remove(requestedKind);
                rowsAvailable = false;
                reload();
                return;
            }
            // Caching the whole response keeps its key for the next comparison.
            rowsByKind.put(requestedKind, fresh);
            // Repaint only when the cached rows were missing or are out of date.
            if (cached == null || fresh.optString("key").isEmpty()
                    || !fresh.optString("key").equals(cached.optString("key")))
                showRows(fresh);
        });
    }

    /**
     * Lets the owner seed the cache before the page is shown; a null response or one without rows
     * is ignored.
     */
    void preloadRows(String requestedKind, JSONObject response) {
        JSONArray freshRows = response == null ? null : response.optJSONArray("rows");
        if (freshRows != null && freshRows.length() > 0) rowsByKind.put(requestedKind, response);
    }

    /**
     * Returns false and changes nothing when the response has no rows, so loadRows then shows its
     * loading status.
     */
    private boolean showRows(JSONObject response) {
        JSONArray nextRows = response.optJSONArray("rows");
        if (nextRows == null || nextRows.length() == 0) return false;
        JSONArray categories = response.optJSONArray("categories");
        // An empty or missing category list keeps the previous categories for the picker.
        if (categories != null && categories.length() > 0) categoryOptions = categories;
        updateRowLabels();
        // The plain rows are kept so saved lists can later be prepended again without a request.
        discover = nextRows;
        showRowsView(true);
        rows.set(withSaved(nextRows));
        status.setText(rowsStatus());
        // Focus moves into the rows only when the panel and search are not in use and NavFocus
        // allows it.
        if (!panelOpen && !search.hasFocus() && mayRefocus()) rows.restoreFocus();
        return true;
    }

    /**
     * Discover responses by kind; cleared by forgetRows.
     */
    private final Map<String, JSONObject> rowsByKind = new HashMap<>();

    /** Signature of the saved lists currently shown in the rows. */
    private String savedShown = "";

    /**
     * A compact fingerprint of one saved list: name "later" with ids a and b gives "later:a,b,|",
     * an empty list gives "later:|"; entries that are not objects are skipped.
     */
    private static String savedIds(String name, JSONArray list) {
        StringBuilder signature = new StringBuilder(name).append(':');
        for (int index = 0; index < list.length(); index++) {
            JSONObject saved = list.optJSONObject(index);
            if (saved != null) signature.append(saved.optString("id")).append(',');
        }
        return signature.append('|').toString();
    }

    /** Prepend the non-empty saved lists to the discover rows. */
    private JSONArray withSaved(JSONArray base) {
        // Builds a new array, so the discover rows held in discover are left unchanged.
        JSONArray combined = new JSONArray();
        String[] lists = {"favourites", "later"};
        int[] titles = {R.string.vod_row_favourites, R.string.vod_row_later};
        StringBuilder signature = new StringBuilder();
        // Favourites come before Watch Later, and both come before every discover row.
        for (int groupIndex = 0; groupIndex < 2; groupIndex++) {
            JSONArray savedItems = host.savedItems(lists[groupIndex], kind);
            // The signature includes both lists even when empty, matching the string refreshSaved
            // builds, so the two compare equal when nothing changed.
            signature.append(savedIds(lists[groupIndex], savedItems));
            // An empty saved list gets no row.
            if (savedItems.length() == 0) continue;
            try {
                combined.put(new JSONObject().put("id", "saved:" + lists[groupIndex])
                        .put("title", resourceText(titles[groupIndex]))
                        .put("items", savedItems));
            } catch (JSONException ignored) { }
        }
        // Discover rows are copied as they are, after the saved rows.
        for (int index = 0; index < base.length(); index++) combined.put(base.opt(index));
        // Recording what is now displayed lets refreshSaved skip rebuilding when nothing changed.
        savedShown = signature.toString();
        return combined;
    }

    /** Rebuild the rows when the saved lists changed; true when anything was rebuilt. */
    private boolean refreshSaved() {
        // Only relevant while rows are shown and have been loaded at least once.
        if (!rowsMode || discover == null) return false;
        String signature = savedIds("favourites", host.savedItems("favourites", kind))
                + savedIds("later", host.savedItems("later", kind));
        // Same ids in the same order in both lists means the rows stay untouched.
        if (signature.equals(savedShown)) return false;
        rows.set(withSaved(discover));
        return true;
    }

    /** Hold menu: saved-list toggles for saveable titles, a watched mark for movies
     *  and episodes. Episodes get only the watched mark. */
    private void hold(JSONObject item) {
        // Episodes are never saveable but still get a watched mark, so they pass the check below.
        boolean episode = item.optString("kind").equals("episode");
        // Items that are neither saveable nor episodes get no menu at all.
        if (!VodLists.saveable(item) && !episode) return;
        String id = item.optString("id");
        boolean favourite = host.saved("favourites", id);
        boolean later = host.saved("later", id);
        boolean done = item.optBoolean("completed");
        String progress = resourceText(done ? R.string.vod_mark_unwatched
                : R.string.vod_mark_watched);
        boolean movie = item.optString("kind").equals("movie");

        // The choices are built in order: favourites and later for saveable titles, the watched
        // mark for movies and episodes, then Cancel.
        boolean rows = !episode; // the two saved-list choices come first
        ArrayList<String> choices = new ArrayList<>();
        if (rows) {
            choices.add(resourceText(favourite ? R.string.vod_remove_favourites : R.string.vod_add_favourites));
            choices.add(resourceText(later ? R.string.vod_remove_later : R.string.vod_add_later));
        }
        // Shows get no watched mark here; it applies only to movies and episodes.
        if (movie || episode) choices.add(progress);
        choices.add(resourceText(R.string.cancel));
        // The menu is a plain list dialog titled with the item's name.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(GuideTokens.vodTitle(item))
                .setItems(choices.toArray(new String[0]), (chooser, which) -> {
                    // Maps the tapped index back to an action. A movie has 0 favourites, 1 later,
                    // 2 watched mark, 3 Cancel; a show has 0, 1 and Cancel at 2, which matches no
                    // action; an episode has 0 watched mark, 1 Cancel.
                    int rowsBase = rows ? 2 : 0;
                    // After a saved-list toggle the rows are rebuilt around the same item.
                    if (rows && which < 2) {
                        host.toggleSaved(which == 0 ? "favourites" : "later", item);
                        savedChanged(id);
                        return;
                    }
                    // Flips the watched state relative to the completed flag read when the menu
                    // opened.
                    if ((movie || episode) && which == rowsBase) markWatched(item, !done);
                }).create();
        dialog.show();
        // Applied after show(), once the dialog window exists.
        GuideTokens.dialog(dialog);
    }

    /** Rebuild the rows after a saved-list change and keep focus on the item if it survived. */
    private void savedChanged(String anchor) {
        // Saved rows exist only in rows mode, so the grid needs no rebuild.
        if (!rowsMode || discover == null) return;
        rows.set(withSaved(discover));
        // If the item is no longer in any row (e.g. removed from its only saved list), focus is
        // restored and the rows are asked to focus the item if it turns up once a row is filled.
        if (!rows.focusItem(anchor)) {
            rows.restoreFocus();
            rows.focusItemWhenFilled(anchor);
        }
    }

    /** Fill a category row; while the server reports it pending, retry a few times. */
    private void expandRow(String rowId, int attempt) {
        // Only category rows are filled lazily; other row ids are ignored.
        if (!rowId.startsWith("category:")) return;
        // The revision at request time; the answer and every retry are dropped once a reload or
        // drill-in moved it on.
        int request = revision;
        String category = rowId.substring("category:".length());
        // The category name is URI-encoded, so names with spaces or ampersands reach the server
        // intact.
        host.request("/api/rail?kind=" + kind + "&category=" + Uri.encode(category),
                null, payload -> {
            // Ignored if the page moved on or switched to the grid meanwhile.
            if (request != revision || !rowsMode) return;
            if (payload.optBoolean("pending")) {
                // Retries come 6 s apart, and attempt 4 is the last: at most five requests
                // spanning 24 s, after which the row stays unfilled.
                if (attempt >= 4) return;
                // The delayed retry checks the revision and rows mode again, since either can
                // change during the wait.
                handler.postDelayed(() -> {
                    if (request == revision && rowsMode) expandRow(rowId, attempt + 1);
                }, 6000);
                return;
            }
            // A missing items array is passed through as null; how it is shown is up to the rows
            // view.
            rows.fill(rowId, payload.optJSONArray("items"));
        });
    }

    /**
     * True from open until close or dismiss, including while suspended.
     */
    boolean browsePanelOpen() {
        return panelOpen;
    }

    /** Open the browse panel, bookmarking the grid position to return to. */
    void openBrowsePanel() {
        // Opening twice would overwrite the bookmark with positions taken while the grid cannot
        // focus.
        if (panelOpen) return;
        // With no selection (-1) the bookmark falls back to the first tile.
        bookmarkIndex = Math.max(0, grid.getSelectedItemPosition());
        // The id lets closeBrowsePanel find the same title even after the list was reloaded and
        // reordered.
        bookmarkId = bookmarkIndex < items.size()
                ? items.get(bookmarkIndex).optString("id") : "";
        bookmarkFirst = grid.getFirstVisiblePosition();
        // Top of the first visible row, used when the selected tile is off screen.
        bookmarkTop = grid.getChildCount() > 0 ? grid.getChildAt(0).getTop() : 0;
        int selectedChild = bookmarkIndex - bookmarkFirst;
        // The selected tile's top is kept so closeBrowsePanel can put it back at the same height;
        // if the tile is not laid out, the first row's top stands in.
        bookmarkSelectedTop = selectedChild >= 0 && selectedChild < grid.getChildCount()
                ? grid.getChildAt(selectedChild).getTop() : bookmarkTop;
        // Only filter changes made while this panel is open count.
        filterChanged = false;
        panelOpen = true;
        // The grid must not take focus while the panel is up.
        grid.setFocusable(false);
        browsePanel.setVisibility(VISIBLE);
        browsePanel.bringToFront();
        // Slides the panel in from 48 dp away.
        GuideTokens.slideIn(browsePanel, dpToPixels(48));
        // Focus starts on the first menu row.
        playlistRow.requestFocus();
    }

    private void hideKeyboard() {
        InputMethodManager keyboard =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when no input method service is available.
        if (keyboard != null) keyboard.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /** Hide the panel without closing it, for another full-screen view. */
    void suspendBrowsePanel() {
        // Keeps panelOpen set, so resumeBrowsePanel can bring the panel back.
        hideKeyboard();
        browsePanel.setVisibility(GONE);
    }

    /** Show a suspended panel again. */
    void resumeBrowsePanel() {
        // Does nothing if the panel was closed while hidden.
        if (!panelOpen) return;
        browsePanel.setVisibility(VISIBLE);
        browsePanel.bringToFront();
        playlistRow.requestFocus();
    }

    /** Take the panel down without moving focus anywhere else. */
    void dismissBrowsePanel() {
        // The keyboard is hidden only when a panel was actually open.
        if (panelOpen) hideKeyboard();
        panelOpen = false;
        // Resetting the picker here means the next open starts on the menu rows.
        pickerMode = 0;
        pickerBox.setVisibility(GONE);
        mainControls.setVisibility(VISIBLE);
        // Settles any running slide before the panel is hidden.
        GuideTokens.settle(browsePanel);
        browsePanel.setVisibility(GONE);
        // Undoes openBrowsePanel's block, so the grid can take focus again.
        grid.setFocusable(true);
    }

    /**
     * Builds one menu row: left-aligned single-line label with an ellipsis and GuideTokens' quiet
     * style.
     */
    private Button row(String label, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextSize(17);
        button.setAllCaps(false);
        button.setTypeface(GuideTokens.font(FONT_WEIGHT_MEDIUM));
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setPadding(dpToPixels(20), 0, dpToPixels(20), 0);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        GuideTokens.quiet(button);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Menu rows are 52 dp tall with an 8 dp gap above each.
     */
    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(52));
        params.setMargins(0, dpToPixels(8), 0, 0);
        return params;
    }

    private void updateRowLabels() {
        // If the selected playlist is not in the latest list (or none is selected), the label
        // stays "All playlists".
        String sourceName = resourceText(R.string.vod_all_playlists);
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.optJSONObject(index);
            if (source != null && source.optString("id").equals(selectedSource))
                sourceName = source.optString("name");
        }
        // Playlist, category and unwatched labels are all rebuilt together from current state.
        playlistRow.setText(resourceText(R.string.vod_playlist_row, sourceName));
        categoryRow.setText(resourceText(R.string.vod_category_row, selectedCategory.isEmpty()
                ? resourceText(R.string.vod_all_categories) : selectedCategory));
        unwatchedRow.setText(resourceText(R.string.vod_unwatched_row, resourceText(unwatchedOnly
                ? R.string.vod_state_on : R.string.vod_state_off)));
    }

    /**
     * Value 1 lists playlists; any other value lists categories.
     */
    private void openPicker(int renderer) {
        lastPicker = renderer;
        pickerMode = renderer;
        pickerNames.clear();
        // The "all" entry is current unless a match is found below.
        pickerCurrent = 0;
        // With sources A and B and B selected, the names become All, A, B and pickerCurrent is 2.
        if (renderer == 1) {
            pickerNames.add(resourceText(R.string.vod_all_playlists));
            for (int index = 0; index < sources.length(); index++) {
                JSONObject source = sources.optJSONObject(index);
                if (source != null) {
                    pickerNames.add(source.optString("name"));
                    // Null playlist entries are skipped here, so names no longer line up
                    // one-to-one with sources; choose() reads sources by index - 1.
                    if (source.optString("id").equals(selectedSource)) pickerCurrent = pickerNames.size() - 1;
                }
            }
        } else {
            // Categories are plain strings; entries are added as they come.
            pickerNames.add(resourceText(R.string.vod_all_categories));
            for (int index = 0; index < categoryOptions.length(); index++) {
                String category = categoryOptions.optString(index);
                pickerNames.add(category);
                // Category matching ignores case, unlike playlist ids.
                if (category.equalsIgnoreCase(selectedCategory)) pickerCurrent = pickerNames.size() - 1;
            }
        }
        // The category picker uses a title variant distinct from the playlist one.
        pickerTitle.setText(resourceText(renderer == 1 ? R.string.vod_picker_playlist : R.string.vod_picker_category_hide));
        ((BaseAdapter) picker.getAdapter()).notifyDataSetChanged();
        // The picker replaces the menu rows inside the same panel body.
        mainControls.setVisibility(GONE);
        pickerBox.setVisibility(VISIBLE);
        GuideTokens.fadeIn(pickerBox);
        // Starts on the current choice, so one press of Enter keeps it.
        picker.setSelection(pickerCurrent);
        picker.requestFocus();
    }

    /** Set by a touch on the picker; a key press clears it. */
    private boolean pickerTouched;
    /**
     * Set when Menu or a held Enter hid a category; the next item click clears it and is dropped.
     */
    private boolean holdHandled;

    /**
     * Maps a picker position to a category and asks the host to hide it. Position 0 is "all" and
     * cannot be hidden; with categories Drama and News, position 2 hides News. Returns false
     * outside the category picker or out of range.
     */
    private boolean hideCategoryAt(int position) {
        if (pickerMode != 2 || position <= 0 || position > categoryOptions.length()) return false;
        host.hideCategory(kind, categoryOptions.optString(position - 1));
        return true;
    }

    /** Drop a hidden category locally, keep the picker on the row that took its
     *  place, and reload the catalogue. */
    void categoryHidden(String category) {
        // Drops every exact match of the hidden name from the category list; the host decides when
        // to call this.
        JSONArray kept = new JSONArray();
        for (int i = 0; i < categoryOptions.length(); i++)
            if (!categoryOptions.optString(i).equals(category)) kept.put(categoryOptions.optString(i));
        categoryOptions = kept;
        // If the category picker is open it is rebuilt in place, since its names changed.
        if (pickerMode == 2) {
            // Keeps the picker on the same position, which now holds the next category: hiding the
            // one at position 3 leaves position 3 selected, unless it was the last row, when the
            // new last row is selected.
            int anchor = Math.max(0, picker.getSelectedItemPosition() - 1);
            openPicker(2);
            picker.setSelection(Math.min(anchor + 1, pickerNames.size() - 1));
        }
        // If the hidden category was the active filter, the filter falls back to all categories.
        if (category.equalsIgnoreCase(selectedCategory)) selectedCategory = "";
        updateRowLabels();
        filterChanged = true;
        // Inside a show the episode list stays; the catalogue reloads only at library level.
        if (seriesId.isEmpty()) reload();
    }

    /**
     * Used by the Menu and held-Enter path, where the selected row is the target.
     */
    private boolean hideSelectedCategory() { return hideCategoryAt(picker.getSelectedItemPosition()); }

    /**
     * Returns to the menu rows without changing any filter.
     */
    private void closePicker() {
        pickerMode = 0;
        pickerBox.setVisibility(GONE);
        mainControls.setVisibility(VISIBLE);
        (lastPicker == 1 ? playlistRow : categoryRow).requestFocus();
    }

    /**
     * Applies the picked entry, then closes the whole panel.
     */
    private void choose(int index) {
        // pickerMode is read and reset first, since the choose methods and closeBrowsePanel all
        // run after this.
        int mode = pickerMode;
        pickerMode = 0;
        // Index 0, or a playlist slot that holds no object, means all playlists; other indexes are
        // shifted by one for the "all" entry.
        if (mode == 1) choosePlaylist(index == 0 ? "" : sources.optJSONObject(index - 1) == null ? ""
                : sources.optJSONObject(index - 1).optString("id"));
        else chooseCategory(index == 0 ? "" : categoryOptions.optString(index - 1));
        // By now the choose methods have set filterChanged, so closeBrowsePanel jumps to the top
        // of the new results.
        closeBrowsePanel();
    }

    /**
     * Also callable from outside; picking the current category again only refreshes the labels and
     * does not reload.
     */
    void chooseCategory(String category) {
        // Choosing a category also leaves any show, so the result is a library list.
        if (!category.equals(selectedCategory)) {
            filterChanged = true;
            selectedCategory = category;
            seriesId = "";
            reload();
        }
        updateRowLabels();
    }

    /**
     * Turning the filter on disables the rows, so reload switches to the grid; episode mode
     * filters locally in renderEpisodes.
     */
    private void toggleUnwatched() {
        unwatchedOnly = !unwatchedOnly;
        filterChanged = true;
        updateRowLabels();
        reload();
    }

    /**
     * Picking the current playlist again changes nothing except the labels.
     */
    private void choosePlaylist(String source) {
        if (!source.equals(selectedSource)) {
            filterChanged = true;
            selectedSource = source;
            // A new playlist clears the category and leaves any show, so the next list starts
            // unfiltered.
            selectedCategory = "";
            seriesId = "";
            reload();
        }
        updateRowLabels();
    }


    /**
     * Back inside the panel steps out of an open picker first, then closes the panel.
     */
    void panelBack() {
        if (pickerMode != 0) closePicker();
        else closeBrowsePanel();
    }

    /** Close the panel and return focus to the rows or to the bookmarked grid tile. */
    void closeBrowsePanel() {
        // Closing a closed panel would move focus for no reason.
        if (!panelOpen) return;
        dismissBrowsePanel();
        // Rows restore their own focus; the grid bookmark applies only to the grid.
        if (rowsMode) {
            rows.restoreFocus();
            return;
        }
        // With no items there is nothing to select, so the grid just takes focus.
        if (items.isEmpty()) {
            grid.requestFocus();
            return;
        }

        // Without a filter change the old index is clamped to the list: bookmark 40 with 25 items
        // gives 24. After a filter change it starts at 0, and a matching id below overrides both.
        int keptIndex = filterChanged ? 0 : Math.min(bookmarkIndex, items.size() - 1);
        if (!bookmarkId.isEmpty()) {
            for (int i = 0; i < items.size(); i++) if (bookmarkId.equals(items.get(i).optString("id"))) {
                keptIndex = i;
                break;
            }
        }
        // The scroll offset is restored only when the list is the same one the bookmark came from.
        boolean restoreOffset = !filterChanged;
        int index = keptIndex;
        // Posted so selection and focus run after the grid lays out the restored list.
        grid.post(() -> {
            if (restoreOffset) grid.setSelectionFromTop(index, bookmarkSelectedTop);
            else grid.setSelection(index);
            grid.requestFocus();
            focus(items.get(index));
        });
    }

    /** Drill-up; true when Back was consumed here. */
    boolean back() {
        // First level: leave a show, back to the rows or the saved library page.
        if (!seriesId.isEmpty()) {
            seriesId = "";
            episodeItems = null;
            season = -1;
            seasonScroll.setVisibility(GONE);
            // A late episode answer must not land after walking back.
            ++revision;
            // The dropped episode request no longer counts as in flight.
            loading = false;
            // Shows opened from the rows go back to the rows, with saved lists refreshed in case
            // they changed while away.
            if (returnToRows) {
                returnToRows = false;
                showRowsView(true);
                status.setText(rowsStatus());
                refreshSaved();
                rows.restoreFocus();
                return true;
            }
            // Restores the saved library page without a request; when there is none (the show was
            // opened from outside), the library reloads.
            if (libraryItems != null) {
                items.clear();
                items.addAll(libraryItems);
                total = libraryTotal;
                page = libraryPage;
                adapter.notifyDataSetChanged();
                grid.setSelection(librarySelection);
                restoreFocus();
            } else reload();
            return true;
        }
        // Second level: in the grid with a category or search set, Back clears both and returns to
        // the rows; with rows unavailable or in Continue this level is skipped and Back is not
        // consumed.
        if (!continuing && !rowsMode && rowsAvailable && (!selectedCategory.isEmpty() || search.length() > 0)) {
            selectedCategory = "";
            search.setText("");
            updateRowLabels();
            reload();
            return true;
        }
        return false;
    }

    /**
     * Sends the new watched state and applies the server's updated item to tiles, rows and hero.
     */
    private void markWatched(JSONObject item, boolean watched) {
        try {
            host.request("/api/vod/watched", new JSONObject().put("id", item.optString("id"))
                    .put("watched", watched), response -> {
                JSONObject updated = response.optJSONObject("item");
                if (updated != null) progress(updated);
                // The Continue feed, or the unwatched filter after marking watched, would still
                // show an item that no longer belongs, so the list is rebuilt; otherwise a status
                // message confirms.
                if (continuing || (unwatchedOnly && watched)) {
                    if (seriesId.isEmpty()) reload();
                    else renderEpisodes();
                } else status.setText(resourceText(watched ? R.string.vod_marked_watched : R.string.vod_marked_unwatched));
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * In a show this re-requests its episodes; otherwise it asks the server to refresh the
     * selected playlist (all when the id is empty) and reloads once that answers.
     */
    private void refresh() {
        if (!seriesId.isEmpty()) {
            openSeries(seriesId);
            return;
        }
        try {
            // JSONException can come only from put; the request is then skipped.
            host.request("/api/playlists/refresh", new JSONObject().put("id", selectedSource), response -> reload());
        } catch (JSONException ignored) {
        }
    }

    /**
     * The central reload: episodes when inside a show, the rows when wantRows allows them,
     * otherwise page 0 of the library.
     */
    private void reload() {
        searchPending = false;
        handler.removeCallbacks(searchLater);
        // Inside a show only the local episode filter reruns; no request is made.
        if (!seriesId.isEmpty()) {
            renderEpisodes();
            return;
        }
        // Leaving episode mode hides the season bar and forgets the season.
        season = -1;
        seasonScroll.setVisibility(GONE);

        if (wantRows()) {
            loadRows();
            return;
        }
        // From here on the grid is shown, so the rows are hidden.
        showRowsView(false);
        // Any library page still on its way is dropped.
        revision++;
        loading = false;
        page = 0;
        total = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        status.setText(resourceText(R.string.vod_loading_library));
        fetch(false);
    }

    /**
     * Loads the next page: not while one is loading, not in a show, and not once every match is in
     * the list.
     */
    private void more() {
        if (loading || !seriesId.isEmpty() || items.size() >= total) return;
        page++;
        fetch(true);
    }

    /** Fetch the current library page; append adds it to the items already shown. */
    private void fetch(boolean append) {
        // Set before the request so the scroll listener does not ask again while it runs.
        loading = true;
        // Captures the revision; a reload or drill-in before the answer makes it stale.
        int generation = revision;
        // Builds the library query with every filter encoded; with no filters, kind movie and page
        // 2 it reads /api/library?kind=movie&playlist=&category=&q=&page=2, and the Continue and
        // unwatched flags are appended only when set.
        String query = new StringBuilder("/api/library?kind=").append(kind)
                .append("&playlist=").append(Uri.encode(selectedSource))
                .append("&category=").append(Uri.encode(selectedCategory))
                .append("&q=").append(Uri.encode(search.getText().toString()))
                .append("&page=").append(page).append(continuing ? "&continue=1" : "")
                .append(unwatchedOnly ? "&unwatched=1" : "")
                .toString();
        host.request(query, null, response -> {
            if (generation != revision) return;
            // Read before the list changes, so an appended page can keep the user's selection.
            int anchor = grid.getSelectedItemPosition();
            boolean wasFocused = grid.hasFocus();
            loading = false;
            JSONArray returned = response.optJSONArray("items");
            if (returned == null) returned = new JSONArray();
            // A fresh load replaces the list; an appended page adds to it, skipping entries that
            // are not objects.
            if (!append) items.clear();
            for (int index = 0; index < returned.length(); index++)
                if (returned.optJSONObject(index) != null) items.add(returned.optJSONObject(index));
            // The total from each answer replaces the last one, and more() compares against it.
            total = response.optInt("total");
            // Playlists and categories come with every page and replace the previous lists.
            sources = response.optJSONArray("playlists");
            if (sources == null) sources = new JSONArray();
            categoryOptions = response.optJSONArray("categories");
            if (categoryOptions == null) categoryOptions = new JSONArray();
            updateRowLabels();
            adapter.notifyDataSetChanged();
            status.setText(total == 0 ? resourceText(R.string.vod_no_titles)
                    : resourceText(R.string.vod_titles, total));
            // Appending while the grid had focus re-selects the same tile, so the grid does not
            // jump.
            if (append && wasFocused && anchor >= 0) {
                grid.setSelection(anchor);
                grid.requestFocus();
            } else if (!append && !items.isEmpty()) {
                // Do not take focus from the panel or the search field.
                if (!panelOpen && !search.hasFocus()) {
                    grid.setSelection(0);
                    if (mayRefocus()) restoreFocus();
                }
                // The hero shows the first result even when focus stays in the panel or search.
                focus(items.get(0));
            } else if (!append && items.isEmpty() && !panelOpen)
                openBrowsePanel();
        });
    }

    /**
     * The owner reports a failed request here; the status shows the message.
     */
    void error(String message) {
        loading = false;
        // Undoes more()'s page step, so the next scroll asks for the same page again: a failed
        // page 3 leaves page at 2.
        if (page > 0) page--;
        status.setText(resourceText(R.string.vod_error, message));
    }

    /**
     * Leaves any show and empties the rows cache, so the reload asks the server again.
     */
    void refreshCatalogue() {
        seriesId = "";
        episodeItems = null;
        forgetRows();
        reload();
    }

    /**
     * Empties the per-kind discover cache only; what is on screen stays until the next load.
     */
    void forgetRows() {
        rowsByKind.clear();
    }

    /**
     * Hero and tiles use the badged form.
     */
    private String meta(JSONObject item) {
        return meta(getContext(), item);
    }

    static String meta(Context context, JSONObject item) {
        return meta(context, item, true);
    }

    /**
     * Joins the available facts with " · ". For year "2019-05-01" and duration 5400 s it gives
     * "2019", then 90 min shown as 1 h 30; badge false leaves out the quality label.
     */
    static String meta(Context context, JSONObject item, boolean badge) {
        ArrayList<String> facts = new ArrayList<>();
        String year = item.optString("year");
        // Only the first four characters of a longer year are kept.
        if (!year.isEmpty()) facts.add(year.length() > 4 ? year.substring(0, 4) : year);
        if (!item.optString("genre").isEmpty()) facts.add(item.optString("genre"));
        if (item.optDouble("duration") > 0) {
            // Rounds up to whole minutes: 61 s gives 2 min, 1500 s gives 25 min; from 60 minutes
            // on it shows hours and minutes.
            int minutes = (int) Math.ceil(item.optDouble("duration") / 60);
            facts.add(minutes >= 60
                    ? context.getString(R.string.hours_minutes_short, minutes / 60, minutes % 60)
                    : context.getString(R.string.minutes_short, minutes));
        }
        // The TMDB rating when present, otherwise the provider's rating.
        if (!item.optString("tmdb_rating").isEmpty())
            facts.add(context.getString(R.string.vod_rating_tmdb, item.optString("tmdb_rating")));
        else if (!TitleArt.oneDecimal(item.optString("rating")).isEmpty())
            facts.add(context.getString(R.string.vod_rating, TitleArt.oneDecimal(item.optString("rating"))));
        // Episodes get their season and episode code, which details() later strips from this line.
        if (item.optString("kind").equals("episode"))
            facts.add(context.getString(R.string.vod_season_episode,
                    item.optInt("season"), item.optInt("episode")));
        if (badge && !GuideTokens.vodQuality(item).isEmpty()) facts.add(GuideTokens.vodQuality(item));
        // An item with no facts gives an empty string.
        return TextUtils.join(" · ", facts);
    }

    /**
     * Minutes and seconds only, with no hour field: 3725 s gives "62:05", and negative input gives
     * "0:00".
     */
    private String clock(double seconds) {
        int total = (int) Math.max(0, seconds);
        return String.format(Locale.getDefault(), "%d:%02d", total / 60, total % 60);
    }

    /**
     * Completed wins over partial progress; an untouched item gives an empty string.
     */
    private String history(JSONObject item) {
        if (item.optBoolean("completed")) return resourceText(R.string.vod_watched);
        if (item.optDouble("position") > 0) return resourceText(R.string.vod_resume_percent, item.optInt("percent"));
        return "";
    }

    /**
     * Text updates at once, while backdrop and warm-up wait for focus to settle, so fast skimming
     * stays cheap.
     */
    private void focus(JSONObject item) {
        heading.setText(GuideTokens.vodTitle(item));
        metadata.setText(meta(item) + (history(item).isEmpty() ? "" : " · " + history(item)));
        description.setText(item.optString("plot"));
        // Replacing the item makes any pending backdrop or warm-up act on the newest focus.
        backdropItem = item;
        handler.removeCallbacks(showBackdrop);
        handler.postDelayed(showBackdrop, BACKDROP_DELAY);
        handler.removeCallbacks(lookAhead);
        handler.postDelayed(lookAhead, LOOK_AHEAD);
    }

    /**
     * Runs BACKDROP_DELAY after focus settles, for whatever item is focused by then.
     */
    private void loadBackdrop() {
        if (backdropItem == null) return;
        JSONObject request = GuideTokens.withArt(backdropItem, "backdrop");
        // When the view's tag already equals the requested image, the same backdrop is showing and
        // nothing is rebound or faded.
        if (request.optString("poster").equals(backdrop.getTag())) return;
        host.artwork(request, backdrop);
        // Fades only when an image was bound right away; otherwise artworkReady fades it in when
        // the image arrives.
        if (backdrop.getDrawable() != null) GuideTokens.fadeIn(backdrop);
    }

    /** Apply playback progress to the matching item, its visible tile, its discover row tiles and,
     *  when selected, the hero. */
    void progress(JSONObject update) {
        // Rows get the update even when no grid item matches.
        if (update == null) return;
        rows.progress(update);
        for (JSONObject item : items) {
            if (!item.optString("id").equals(update.optString("id"))) continue;
            // Fields are copied into the shared item object, so every view bound to it sees the
            // new values on its next rebind.
            for (String field : new String[] { "position", "duration", "percent", "completed", "updated" })
                try { if (update.has(field)) item.put(field, update.get(field)); }
                catch (JSONException ignored) { }
            // Visible tiles are matched by object identity with the item and updated in place,
            // without a full rebind.
            for (int slot = 0; slot < grid.getChildCount(); slot++) {
                View tile = grid.getChildAt(slot);
                if (!(tile.getTag() instanceof Poster)) continue;
                Poster poster = (Poster) tile.getTag();
                if (poster.item != item) continue;
                poster.history.setText(history(item));
                poster.progress.setProgress(item.optInt("percent"));
                // INVISIBLE rather than GONE keeps the bar's space, so tiles do not change height.
                poster.progress.setVisibility(item.optDouble("position") > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            // If the updated item is the selected one, the hero text is redrawn with the new
            // progress.
            if (grid.getSelectedItemPosition() >= 0
                    && grid.getSelectedItemPosition() < items.size()
                    && items.get(grid.getSelectedItemPosition()) == item) focus(item);
        }
    }

    /** Artwork finished loading for this key; rebind every view waiting on it. */
    void artworkReady(String imageKey) {
        // Rows get every key first; the views below each check their own tag.
        rows.artworkReady(imageKey);
        // Only while a details dialog is open; its views are compared by tag with the key.
        if (detailItem != null) {
            if (imageKey.equals(detailArt.getTag())) {
                host.artwork(GuideTokens.withArt(detailItem, "backdrop"), detailArt);
                GuideTokens.fadeIn(detailArt);
            }
            if (imageKey.equals(detailPoster.getTag())) {
                host.artwork(detailItem, detailPoster);
                GuideTokens.fadeIn(detailPoster);
            }
            if (imageKey.equals(detailLogo.getTag())) {
                host.artwork(GuideTokens.withArt(detailItem, "logo"), detailLogo);
                // The logo replaces the title text once its image has arrived.
                showLogo();
                GuideTokens.fadeIn(detailLogo);
            }
        }
        // Rebinds the hero backdrop if it was waiting for this key.
        if (imageKey.equals(backdrop.getTag())) {
            host.artwork(GuideTokens.withArt(backdropItem, "backdrop"), backdrop);
            GuideTokens.fadeIn(backdrop);
        }
        // Only tiles currently laid out are checked; recycled tiles are bound again in getView.
        for (int slot = 0; slot < grid.getChildCount(); slot++) {
            View tile = grid.getChildAt(slot);
            if (!(tile.getTag() instanceof Poster))
                continue;
            Poster poster = (Poster) tile.getTag();
            if (imageKey.equals(poster.image.getTag())) {
                host.artwork(tileArt(poster.item), poster.image);
                GuideTokens.posterArrived(poster.image, poster.fallback);
            }
        }
    }

    /**
     * Every waiting tile with this key switches to its title fallback through
     * GuideTokens.posterMissing.
     */
    void artworkMissing(String imageKey) {
        rows.artworkMissing(imageKey);
        for (int slot = 0; slot < grid.getChildCount(); slot++) {
            View tile = grid.getChildAt(slot);
            if (tile.getTag() instanceof Poster && imageKey.equals(((Poster)tile.getTag()).image.getTag()))
                GuideTokens.posterMissing(((Poster)tile.getTag()).image, ((Poster)tile.getTag()).fallback);
        }
    }

    /**
     * An item counts as having art only when M3uParser.isRemote accepts its poster value.
     */
    static boolean hasArt(JSONObject item) {
        return M3uParser.isRemote(item.optString("poster"));
    }

    /** Episodes show their still, or the backdrop when they have none. */
    private static JSONObject tileArt(JSONObject item) {
        // Non-episodes use their own poster.
        if (!item.optString("kind").equals("episode")) return item;
        return GuideTokens.withArt(item, item.optString("still").isEmpty()
                ? "backdrop" : "still");
    }

    /**
     * Shows open a show page whose Episodes action drills in; everything else fetches its title
     * and opens the details dialog.
     */
    private void open(JSONObject item) {
        String id = item.optString("id");
        // From the rows no library snapshot is kept; returnToRows brings Back to the rows instead.
        if (item.optString("kind").equals("series") && rowsMode) {
            openShowPage(id, () -> {
                libraryItems = null;
                returnToRows = true;
                showRowsView(false);
                openSeries(id);
            });
            return;
        }
        if (item.optString("kind").equals("series")) {
            // The selection is read now, while the grid still shows the library.
            final int anchor = grid.getSelectedItemPosition();
            // The library page is snapshotted only when the user chooses Episodes, so closing the
            // show page leaves everything as it was.
            openShowPage(id, () -> {
                librarySelection = anchor;
                libraryItems = new ArrayList<>(items);
                libraryTotal = total;
                libraryPage = page;
                openSeries(id);
            });
            return;
        }
        // Details come from a fresh title request; on close focus returns to the rows or grid.
        host.request("/api/title/" + Uri.encode(id), null,
                response -> details(response.optJSONObject("item"), null, () -> restoreFocus(), null));
    }

    /**
     * Like opening a movie tile, but the caller decides what happens when the dialog closes.
     */
    void openMovie(JSONObject item, Runnable onClose) {
        host.request("/api/title/" + Uri.encode(item.optString("id")), null,
                response -> details(response.optJSONObject("item"), null, onClose, null));
    }

    /**
     * Opened from outside the library, so Back has no page to restore and reloads instead.
     */
    void openShow(String id) {
        openShowPage(id, () -> {
            libraryItems = null; // there was never a library page to return to
            showRowsView(false);
            openSeries(id);
        });
    }
    /**
     * The bundle passed to details() is the whole show response, which puts the dialog in show
     * mode with its next episode and counts.
     */
    void openShowOver(String id, Runnable onClose, Runnable onEpisodes) {
        // The answer is dropped if any reload or drill-in happened while it was on its way.
        int request = this.revision;
        host.request("/api/show/" + Uri.encode(id), null, response -> {
            if (request != this.revision) return;
            details(response.optJSONObject("item"), response, onClose, onEpisodes);
        });
    }

    /**
     * Goes straight to the episode list, with no show page and no library snapshot.
     */
    void openEpisodes(String id) {
        libraryItems = null;
        showRowsView(false);
        openSeries(id);
    }
    /**
     * Show page whose close returns focus to this page.
     */
    private void openShowPage(String id, Runnable episodes) {
        openShowOver(id, () -> restoreFocus(), episodes);
    }

    private void openSeries(String id) {
        // A different show does not inherit the selected season.
        if (!id.equals(seriesId)) season = -1;
        // Set before the request, so reload, back and more() already treat the page as inside this
        // show.
        seriesId = id;
        // Any library page in flight is given up; the revision bump below drops its answer.
        loading = false;
        // A newer openSeries or any reload makes this answer stale.
        final int request = ++revision;
        status.setText(resourceText(R.string.vod_loading_episodes));
        host.request("/api/series/" + Uri.encode(id), null, response -> {
            // A missing items array counts as a show with no episodes.
            if (request != revision) return;
            episodeItems = response.optJSONArray("items");
            if (episodeItems == null) episodeItems = new JSONArray();
            renderEpisodes();
        });
    }

    /**
     * Season 0 is labelled Specials; every other number uses the season label.
     */
    private String seasonLabel(int number) {
        if (number == 0) return resourceText(R.string.vod_specials);
        return resourceText(R.string.vod_season, number);
    }

    /** The season of the most recently watched episode, else the first season. */
    private int defaultSeason(TreeSet<Integer> numbers) {
        // Falls back to the lowest season number, or 0 when there are no episodes.
        int fallback = numbers.isEmpty() ? 0 : numbers.first();
        double newest = 0;
        // Picks the season of the episode with progress and the latest "updated" value: S1E5 at
        // 100 and S2E1 at 200 gives season 2; with no progress anywhere the first season stays.
        for (int index = 0; index < episodeItems.length(); index++) {
            JSONObject episode = episodeItems.optJSONObject(index);
            if (episode != null && episode.optDouble("position") > 0
                    && episode.optDouble("updated") > newest) {
                newest = episode.optDouble("updated");
                fallback = episode.optInt("season");
            }
        }
        return fallback;
    }

    /**
     * Rebuilds every season button; called on each render so the active one stays marked.
     */
    private void buildSeasonBar(TreeSet<Integer> numbers) {
        seasonBar.removeAllViews();
        // A show with one season or none gets no bar.
        if (numbers.size() < 2) {
            seasonScroll.setVisibility(GONE);
            return;
        }
        for (int number : numbers) {
            Button button = new Button(getContext());
            button.setText(seasonLabel(number));
            button.setAllCaps(false);
            button.setTextSize(16);
            button.setSingleLine(true);
            button.setPadding(dpToPixels(20), 0, dpToPixels(20), 0);
            GuideTokens.pill(button, true);
            // The activated state marks the season being shown.
            button.setActivated(number == season);
            // Each button captures its own season number; a click re-renders locally without a
            // request.
            button.setOnClickListener(v -> {
                season = number;
                renderEpisodes();
            });
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPixels(44));
            params.setMargins(0, 0, dpToPixels(8), 0);
            seasonBar.addView(button, params);
        }
        seasonScroll.setVisibility(VISIBLE);
    }

    private void renderEpisodes() {
        // Nothing to render until the series answer has arrived.
        if (episodeItems == null) return;
        final TreeSet<Integer> numbers = new TreeSet<>();
        for (int index = 0; index < episodeItems.length(); index++) {
            JSONObject episode = episodeItems.optJSONObject(index);
            if (episode != null) numbers.add(episode.optInt("season"));
        }
        // A season missing from this show (or none yet) is replaced by the default season.
        if (season < 0 || !numbers.contains(season)) season = defaultSeason(numbers);
        buildSeasonBar(numbers);
        // A search filters across the whole show; without one, only the selected season shows.
        String query = search.getText().toString().toLowerCase(Locale.ROOT);
        items.clear();
        for (int index = 0; index < episodeItems.length(); index++) {
            JSONObject episode = episodeItems.optJSONObject(index);
            if (episode == null) continue;
            // The unwatched switch hides completed episodes here, since episodes are filtered
            // locally.
            if (unwatchedOnly && episode.optBoolean("completed")) continue;
            // Without search text only the chosen season passes; with text every season is
            // searched.
            if (query.isEmpty() && episode.optInt("season") != season) continue;
            // Matches against title plus "s<season> e<episode>": query "s2 e3" finds season 2
            // episode 3, while "s2" also matches seasons 20 to 29. An empty query matches
            // everything.
            String haystack = (episode.optString("title") + " s"
                    + episode.optInt("season") + " e" + episode.optInt("episode")).toLowerCase(Locale.ROOT);
            if (haystack.contains(query)) items.add(episode);
        }
        // total equals the local count, so more() never pages in a show.
        total = items.size();
        adapter.notifyDataSetChanged();
        // The status names the season when the bar is visible and no search is active, else just
        // the episode count.
        status.setText(resourceText(R.string.vod_episodes_hint,
                numbers.size() > 1 && query.isEmpty()
                        ? resourceText(R.string.joined, resourceText(R.string.vod_episodes, total),
                        seasonLabel(season))
                        : resourceText(R.string.vod_episodes, total)));
        // Focus is not taken from the search field while the user is typing.
        if (!search.hasFocus()) { grid.setSelection(0); restoreFocus(); }
        if (!items.isEmpty()) focus(items.get(0));
    }

    /**
     * Asks the server to forget the item's progress and applies the returned item.
     */
    private void clearProgress(JSONObject item) {
        try {
            host.request("/api/vod/clear", new JSONObject().put("id", item.optString("id")), response -> {
                JSONObject update = response.optJSONObject("item");
                if (update != null) progress(update);
                // In Continue a cleared item should leave the list, so the list is rebuilt.
                if (continuing) {
                    reload();
                    return;
                }
                status.setText(resourceText(R.string.vod_progress_cleared));
            });
        } catch (JSONException ignored) {
        }
    }

    /** Details: poster beside the facts and actions; narrow layouts stack them
     *  and scroll. */
    private boolean narrow;

    /**
     * Builds and shows the full-screen details dialog. A non-null bundle means a show: its "next"
     * episode drives progress and the play action, and its season and episode counts join the
     * facts line.
     */
    void details(JSONObject item, JSONObject bundle, Runnable onClose, Runnable onEpisodes) {
        if (item == null) return;
        // A null bundle means a movie or episode.
        final JSONObject engagement = bundle;
        final boolean showMode = engagement != null;
        final JSONObject target = showMode ? engagement.optJSONObject("next") : null;
        // A show's progress is that of its next episode.
        final JSONObject progressItem = showMode ? target : item;
        // Resume needs progress that is not yet complete; a show with no next episode never
        // resumes.
        final boolean resume = progressItem != null
                && progressItem.optDouble("position") > 0 && !progressItem.optBoolean("completed");
        // A new dialog is built on every call; nothing is reused from earlier ones.
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Material_NoActionBar_Fullscreen);

        FrameLayout dialogRoot = new FrameLayout(getContext());
        dialogRoot.setBackground(GuideTokens.flat(() -> GuideTokens.BACKGROUND));

        // Backdrop art under a left and a bottom fade.
        ImageView backdrop = new ImageView(getContext());
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        dialogRoot.addView(backdrop, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The backdrop request is derived from the item through GuideTokens.withArt.
        host.artwork(GuideTokens.withArt(item, "backdrop"), backdrop);

        View leftFade = new View(getContext());
        // The left fade goes from near-opaque to light, keeping the facts readable over the art.
        leftFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
                GuideTokens.ink(248), GuideTokens.ink(225),
                GuideTokens.ink(64) }));
        dialogRoot.addView(leftFade, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        View bottomFade = new View(getContext());
        bottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                Color.TRANSPARENT, Color.TRANSPARENT, GuideTokens.ink(230) }));
        dialogRoot.addView(bottomFade, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Wide layouts put poster and facts side by side; narrow ones stack them and scroll.
        LinearLayout content = new LinearLayout(getContext());
        content.setPadding(dpToPixels(narrow ? 16 : 48), dpToPixels(48),
                dpToPixels(narrow ? 16 : 48), dpToPixels(24));
        if (narrow) content.setOrientation(VERTICAL);

        FrameLayout posterFrame = new FrameLayout(getContext());
        posterFrame.setBackground(GuideTokens.rounded(getContext(), Color.rgb(17, 24, 39), 10));
        posterFrame.setClipToOutline(true);
        posterFrame.setElevation(dpToPixels(16));
        ImageView poster = new ImageView(getContext());
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        posterFrame.addView(poster, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        host.artwork(item, poster);
        // The poster is 110 by 165 dp narrow or 170 by 255 dp wide, both 2:3, with the gap below
        // or to the right.
        LinearLayout.LayoutParams posterLayout = narrow
                ? new LinearLayout.LayoutParams(dpToPixels(110), dpToPixels(165))
                : new LinearLayout.LayoutParams(dpToPixels(170), dpToPixels(255));
        if (narrow) posterLayout.setMargins(0, 0, 0, dpToPixels(16));
        else posterLayout.setMargins(0, 0, dpToPixels(32), 0);
        content.addView(posterFrame, posterLayout);

        LinearLayout facts = new LinearLayout(getContext());
        facts.setOrientation(VERTICAL);
        String kindText = item.optString("kind");
        String showTitle = GuideTokens.vodTitle(item.optString("series"));
        // The small line above the title: an episode shows its show's name (or a generic episode
        // label) joined with its episode code; otherwise show or movie, with the genre added for
        // non-episodes.
        String detailKind = kindText.equals("episode")
                ? resourceText(R.string.joined, showTitle.isEmpty()
                ? resourceText(R.string.home_episode) : showTitle,
                resourceText(R.string.episode_code,
                        item.optInt("season"), item.optInt("episode")))
                : resourceText(showMode ? R.string.vod_show : R.string.home_movie);
        if (!item.optString("genre").isEmpty() && !kindText.equals("episode"))
            detailKind = resourceText(R.string.joined, detailKind, item.optString("genre"));
        // Upper-cased in the viewer's locale.
        TextView kind = text(detailKind.toUpperCase(Locale.getDefault()), 12);
        kind.setTypeface(GuideTokens.font(FONT_WEIGHT_BOLD));
        kind.setLetterSpacing(0.1f);
        GuideTokens.text(kind, GuideTokens.Role.SECONDARY);
        kind.setPadding(0, 0, 0, dpToPixels(10));
        facts.addView(kind);
        // The title slot holds the title text and the logo image; showLogo picks one.
        FrameLayout titleSlot = new FrameLayout(getContext());
        // The title text also serves as the logo's spoken description.
        String detailTitleText = GuideTokens.vodTitle(item);
        TextView title = text(detailTitleText, narrow ? 28 : 38);
        title.setTypeface(GuideTokens.bold());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, 0, 0, dpToPixels(10));
        titleSlot.addView(title, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ImageView titleLogo = new ImageView(getContext());
        titleLogo.setScaleType(ImageView.ScaleType.FIT_START);
        titleLogo.setAdjustViewBounds(true);
        // Caps a very tall or wide logo at 96 by 420 dp.
        titleLogo.setMaxHeight(dpToPixels(96));
        titleLogo.setMaxWidth(dpToPixels(420));
        titleLogo.setContentDescription(detailTitleText);
        // Hidden until the image arrives.
        titleLogo.setVisibility(GONE);
        FrameLayout.LayoutParams logoPlace = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoPlace.bottomMargin = dpToPixels(14);
        titleSlot.addView(titleLogo, logoPlace);
        facts.addView(titleSlot, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout meta = new LinearLayout(getContext());
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.setPadding(0, 0, 0, dpToPixels(12));
        // The episode code is already in the kind line, so it is dropped here.
        String metaText = meta(getContext(), item, false)
                .replace(resourceText(R.string.vod_season_episode, item.optInt("season"),
                item.optInt("episode")), "").replaceAll("( · )+$", "");
        // Show mode appends the season and episode counts with plural forms; an empty line gets no
        // leading separator.
        if (showMode)
            metaText = (metaText.isEmpty()
                    ? "" : metaText + " · ")
                    + getResources().getQuantityString(R.plurals.vod_season_count,
                    engagement.optInt("seasons"), engagement.optInt("seasons"))
                    + " · " + getResources().getQuantityString(R.plurals.vod_episode_count,
                    engagement.optInt("episodes"), engagement.optInt("episodes"));
        TextView metaLine = text(metaText, 15);
        metaLine.setTypeface(GuideTokens.font(FONT_WEIGHT_MEDIUM));
        metaLine.setTextColor(Color.rgb(197, 203, 215));
        metaLine.setPadding(0, 0, 0, 0);
        metaLine.setSingleLine(true);
        metaLine.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(metaLine, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Age rating for the configured country, else the provider's age unless the country is "-".
        String country = host.ratingCountry();
        // AgeRating.pick chooses a rating from the item's ratings for the configured country.
        String ratingBadge = AgeRating.pick(item.optJSONObject("ratings"), country);
        // Without a pick the provider's age is used, unless the country is set to "-", which
        // leaves no age badge.
        if (ratingBadge.isEmpty() && !country.equals("-")) ratingBadge = item.optString("age");
        // Rating first, then quality; blank entries get no badge.
        String[] technicalBadges = { ratingBadge, GuideTokens.vodQuality(item) };
        for (String technicalBadge : technicalBadges) {
            if (technicalBadge.trim().isEmpty()) continue;
            meta.addView(badge(technicalBadge.trim()), badgeGap());
        }
        facts.addView(meta, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The plot view is hidden when empty, and then its source credit is left out too.
        String synopsis = item.optString("plot").trim();
        TextView plot = text(synopsis, 16);
        plot.setTextColor(Color.rgb(215, 220, 229));
        if (synopsis.isEmpty()) plot.setVisibility(GONE);
        plot.setLineSpacing(0, 1.25f);
        plot.setMaxLines(4);
        plot.setEllipsize(TextUtils.TruncateAt.END);
        plot.setPadding(0, 0, 0, dpToPixels(12));
        facts.addView(plot);
        if (!synopsis.isEmpty())
            credit(facts, R.string.vod_synopsis_from, item.optString("plot_source"), 1);
        credit(facts, R.string.vod_starring, item.optString("cast"), 2);
        credit(facts, R.string.vod_director, item.optString("director"), 1);
        // released() turns a full date into a long local date and passes anything else through.
        String releaseText = released(item.optString("released"));
        String productionCountry = item.optString("country").trim();
        // Episodes get no release or country line; others get the release date with the country
        // joined, or the country alone when there is no date.
        if (!kindText.equals("episode")) {
            if (!releaseText.isEmpty())
                credit(facts, R.string.vod_released, productionCountry.isEmpty() ? releaseText
                        : resourceText(R.string.joined, releaseText, productionCountry), 1);
            else credit(facts, R.string.vod_country, productionCountry, 1);
        }

        // Progress shows only when there is something to resume; completed items show nothing
        // here.
        if (resume) {
            LinearLayout progressRow = new LinearLayout(getContext());
            progressRow.setGravity(Gravity.CENTER_VERTICAL);
            progressRow.setPadding(0, dpToPixels(6), 0, 0);
            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            // The bar is out of 100, the same scale as the tiles.
            progressBar.setProgress(progressItem.optInt("percent"));
            progressBar.setProgressTintList(ColorStateList.valueOf(GuideTokens.BRAND));
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(56, 255, 255, 255)));
            progressRow.addView(progressBar, new LinearLayout.LayoutParams(dpToPixels(160), dpToPixels(4)));
            String progressText = history(progressItem) + " · " + clock(progressItem.optDouble("position"));
            // For a show the next episode's code leads the text, so it is clear which episode the
            // progress belongs to.
            progressText = showMode
                    ? resourceText(R.string.joined, resourceText(R.string.episode_code,
                    progressItem.optInt("season"), progressItem.optInt("episode")), progressText)
                    : progressText;
            TextView progressLabel = text(progressText, 13);
            progressLabel.setTypeface(GuideTokens.font(FONT_WEIGHT_SEMI_BOLD));
            GuideTokens.text(progressLabel, GuideTokens.Role.SECONDARY);
            progressLabel.setPadding(dpToPixels(12), 0, 0, 0);
            progressRow.addView(progressLabel);
            facts.addView(progressRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        LinearLayout actions = new LinearLayout(getContext());
        actions.setPadding(0, dpToPixels(20), 0, 0);
        // Every branch below sets it, and it takes focus when the dialog opens.
        final Button initialAction;
        // A show with a next episode offers play or resume for it, plus Episodes when a handler
        // was given; a show without one offers only Episodes.
        if (showMode) {
            String episodeCode = target == null ? "" : resourceText(R.string.episode_code,
                    target.optInt("season"), target.optInt("episode"));
            if (target != null) {
                initialAction = detailAction(resourceText(resume ? R.string.vod_resume_episode : R.string.vod_play_episode, episodeCode), () -> {
                            dialog.dismiss();
                            host.play(target.optString("id"), false);
                        });
                actions.addView(initialAction, detailGap());
                if (onEpisodes != null)
                    actions.addView(detailAction(resourceText(R.string.vod_episodes_button), () -> {
                        dialog.dismiss();
                        onEpisodes.run();
                    }), detailGap());
            } else {
                // This button still closes the dialog even when no Episodes handler was given.
                initialAction = detailAction(resourceText(R.string.vod_episodes_button), () -> {
                    dialog.dismiss();
                    if (onEpisodes != null) onEpisodes.run();
                });
                actions.addView(initialAction, detailGap());
            }
        } else {
            // Movies and episodes start with Watch, or Resume when there is progress; Start over
            // appears only alongside Resume.
            initialAction = detailAction(resourceText(resume
                    ? R.string.vod_resume : R.string.vod_watch), () -> {
                dialog.dismiss();
                host.play(item.optString("id"), false);
            });
            actions.addView(initialAction, detailGap());
            if (resume) {
                actions.addView(detailAction(resourceText(R.string.vod_start_over), () -> {
                    dialog.dismiss();
                    host.play(item.optString("id"), true);
                }), detailGap());
            }
        }
        // Shown only when the item has a trailer value, which is handed to the host as is.
        String trailer = item.optString("trailer");
        if (!trailer.isEmpty()) {
            actions.addView(detailAction(resourceText(R.string.vod_trailer),
                    () -> host.trailer(trailer)), detailGap());
        }
        // A show page has no watched mark of its own; movies and episodes do.
        if (!showMode) {
            boolean watched = item.optBoolean("completed");
            actions.addView(detailAction(resourceText(watched ? R.string.vod_mark_unwatched : R.string.vod_mark_watched),
                    () -> {
                dialog.dismiss();
                markWatched(item, !watched);
            }), detailGap());
        }
        // Clear progress appears only when there is progress or a completed mark to clear.
        if (!showMode && (resume || item.optBoolean("completed"))) {
            actions.addView(detailAction(resourceText(R.string.vod_clear_progress), () -> {
                dialog.dismiss();
                clearProgress(item);
            }), detailGap());
        }
        // Narrow layouts let the action row scroll sideways instead of squeezing the buttons.
        if (narrow) {
            HorizontalScrollView actionScroll = new HorizontalScrollView(getContext());
            actionScroll.setHorizontalScrollBarEnabled(false);
            actionScroll.addView(actions);
            facts.addView(actionScroll);
        } else facts.addView(actions);
        content.addView(facts, narrow
                ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // Narrow content scrolls as a whole; wide content sits at the top with a 140 dp right
        // margin.
        if (narrow) {
            ScrollView narrowScroll = new ScrollView(getContext());
            narrowScroll.setVerticalScrollBarEnabled(false);
            narrowScroll.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            dialogRoot.addView(narrowScroll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            FrameLayout.LayoutParams contentLayout =
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
            contentLayout.rightMargin = dpToPixels(140);
            dialogRoot.addView(content, contentLayout);
        }

        // The content is attached before the views are recorded, so artwork binding has real views
        // to reach.
        dialog.setContentView(dialogRoot);
        // Remember the open dialog's views so late artwork can reach them.
        detailArt = backdrop;
        // These fields let artworkReady bind images arriving after the dialog opened; a newer
        // dialog simply replaces them.
        detailPoster = poster;
        detailLogo = titleLogo;
        detailTitle = title;
        detailItem = item;
        // The logo is requested only when the item names one; showLogo runs at once in case the
        // image came straight from cache.
        if (!item.optString("logo").isEmpty()) {
            host.artwork(GuideTokens.withArt(item, "logo"), titleLogo);
            showLogo(); // the logo may already be cached
        }
        // onClose runs on every dismissal, whether or not the fields were cleared.
        dialog.setOnDismissListener(d -> {
            // Only clear when no newer dialog has replaced this one.
            if (detailItem == item) {
                detailArt = null;
                detailPoster = null;
                detailLogo = null;
                detailTitle = null;
                detailItem = null;
            }
            onClose.run();
        });
        // Guarded because getWindow can return null.
        if (dialog.getWindow() != null) {
            // The window animation is turned off; fadeIn on the root below supplies the entrance
            // instead.
            dialog.getWindow().setWindowAnimations(0);
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        GuideTokens.fadeIn(dialogRoot);
        // Focus lands on the main action, so Enter plays or opens episodes.
        initialAction.requestFocus();
    }

    /** Show the logo and hide the title once the logo has an image, or the reverse. */
    private void showLogo() {
        // Does nothing when no dialog views are recorded.
        if (detailLogo == null || detailTitle == null) return;
        boolean hasMark = detailLogo.getDrawable() != null;
        detailLogo.setVisibility(hasMark ? VISIBLE : GONE);
        detailTitle.setVisibility(hasMark ? GONE : VISIBLE);
    }

    /**
     * Adds one "Label  value" line to the facts; empty or null values add nothing. The label is
     * bold and secondary, the value plain, cut to the given number of lines.
     */
    private void credit(LinearLayout facts, int labelId, String value, int maximumLines) {
        String credit = value == null ? "" : value.trim();
        if (credit.isEmpty()) return;
        // The two spaces separate the styled label from the value; the spans cover only the label.
        SpannableStringBuilder line = new SpannableStringBuilder(resourceText(labelId) + "  ");
        line.setSpan(new ForegroundColorSpan(GuideTokens.SECONDARY), 0, line.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.append(credit);

        TextView credits = text("", 14);
        credits.setText(line);
        credits.setTextColor(Color.rgb(215, 220, 229));
        credits.setMaxLines(maximumLines);
        credits.setEllipsize(TextUtils.TruncateAt.END);
        credits.setPadding(0, 0, 0, dpToPixels(6));
        facts.addView(credits, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** A full date is formatted in the viewer's locale long form; anything else
     *  is returned as provided. */
    private static String released(String raw) {
        // Null becomes an empty string.
        String trimmed = raw == null ? "" : raw.trim();
        // The whole string must start with yyyy-MM-dd; "2019-05-01T20:00" qualifies, "2019" does
        // not and is returned unchanged.
        if (trimmed.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            try {
                // Only the first ten characters are parsed, as a root-locale date, then formatted
                // in the default locale's long form; a parse failure leaves the trimmed text as
                // is.
                java.util.Date date = new java.text.SimpleDateFormat(
                        "yyyy-MM-dd", java.util.Locale.ROOT).parse(trimmed.substring(0, 10));
                if (date != null) trimmed = java.text.DateFormat.getDateInstance(
                        java.text.DateFormat.LONG, java.util.Locale.getDefault()).format(date);
            } catch (java.text.ParseException ignored) { }
        }
        return trimmed;
    }

    /**
     * An outlined small label used for the age rating and quality.
     */
    private TextView badge(String value) {
        TextView badge = text(value, 12);
        badge.setTypeface(GuideTokens.font(FONT_WEIGHT_BOLD));
        badge.setTextColor(Color.rgb(215, 220, 229));
        badge.setPadding(dpToPixels(8), dpToPixels(3), dpToPixels(8), dpToPixels(3));
        badge.setSingleLine(true);
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(dpToPixels(4));
        outline.setStroke(dpToPixels(1), Color.argb(150, 215, 220, 229));
        badge.setBackground(outline);
        return badge;
    }

    /**
     * Each badge sits 10 dp right of what precedes it.
     */
    private LinearLayout.LayoutParams badgeGap() {
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dpToPixels(10), 0, 0, 0);
        return layoutParams;
    }

    /**
     * A pill button for the details actions that runs its action on click.
     */
    private Button detailAction(String value, Runnable action) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setSingleLine(true);
        button.setPadding(dpToPixels(24), 0, dpToPixels(24), 0);
        GuideTokens.pill(button, true);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Action buttons are 46 dp tall with 12 dp between them.
     */
    private LinearLayout.LayoutParams detailGap() {
        LinearLayout.LayoutParams buttonLayout =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPixels(46));
        buttonLayout.setMargins(0, 0, dpToPixels(12), 0);
        return buttonLayout;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Delayed tasks would otherwise run against a view that is no longer attached.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Binds items to poster tiles and picks the column count for the current mode.
     */
    private class Posters extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * Ids come from hashing the item's id string, which with hasStableIds lets the grid keep
         * selection across refreshes.
         */
        @Override public long getItemId(int position) { return items.get(position).optString("id").hashCode(); }

        @Override
        public void notifyDataSetChanged() {
            // Library mode asks PhoneLayout.columns with 6 and 3, episode mode with 4 and 2,
            // choosing by the narrow flag.
            int columns = PhoneLayout.columns(narrow, seriesId.isEmpty() ? 6 : 4, seriesId.isEmpty() ? 3 : 2);
            // The column count is set only when it changes, avoiding a needless relayout.
            if (grid.getNumColumns() != columns) grid.setNumColumns(columns);
            super.notifyDataSetChanged();
        }

        /**
         * Creates a tile once and then only rebinds it; the Poster holder sits in the layout's
         * tag, which artworkReady and progress also use to find tiles.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Poster poster;
            if (convertView == null) {
                poster = new Poster();
                poster.layout = new LinearLayout(getContext());
                poster.layout.setOrientation(VERTICAL);
                poster.layout.setTag(poster);
                poster.art = new ArtFrame(getContext());
                GuideTokens.clipRounded(poster.art);
                // The selection ring follows the tile's selected state.
                poster.art.setDuplicateParentStateEnabled(true);
                // The ring is the art frame's foreground and shows only in the selected state it
                // copies from the tile.
                StateListDrawable onRing = new StateListDrawable();
                onRing.addState(new int[] { android.R.attr.state_selected }, GuideTokens.ring(getContext()));
                poster.art.setForeground(onRing);
                poster.fallback = text("", 14);
                poster.fallback.setGravity(Gravity.CENTER);
                poster.fallback.setPadding(dpToPixels(10), dpToPixels(10), dpToPixels(10), dpToPixels(10));
                poster.fallback.setMaxLines(4);
                poster.fallback.setEllipsize(TextUtils.TruncateAt.END);
                GuideTokens.text(poster.fallback, GuideTokens.Role.SECONDARY);
                poster.fallback.setTypeface(GuideTokens.font(FONT_WEIGHT_SEMI_BOLD));
                poster.art.addView(poster.fallback, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                poster.image = new ImageView(getContext());
                poster.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                poster.image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                poster.art.addView(poster.image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                poster.progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
                poster.progress.setProgressTintList(ColorStateList.valueOf(GuideTokens.BRAND));
                poster.progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(150, 0, 0, 0)));
                poster.progress.setMax(100);
                poster.art.addView(poster.progress, new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, dpToPixels(4), Gravity.BOTTOM));
                // Quality badge in the tile's top corner.
                poster.quality = text("", 11);
                poster.quality.setTypeface(GuideTokens.font(FONT_WEIGHT_BOLD));
                poster.quality.setTextColor(Color.WHITE);
                poster.quality.setSingleLine(true);
                poster.quality.setPadding(dpToPixels(6), dpToPixels(2), dpToPixels(6), dpToPixels(2));
                poster.quality.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                poster.quality.setBackground(GuideTokens.rounded(getContext(), GuideTokens.ink(200), 4));
                FrameLayout.LayoutParams qualityPlace = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
                qualityPlace.setMargins(0, dpToPixels(6), dpToPixels(6), 0);
                poster.art.addView(poster.quality, qualityPlace);
                // The art is 196 dp tall, or 150 dp when fontScale exceeds 1.15; in episode mode
                // ArtFrame's ratio overrides this height.
                poster.layout.addView(poster.art, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPixels(getResources().getConfiguration().fontScale > 1.15f ? 150 : 196)));
                poster.title = text("", 14);
                // Title and history stay hidden under the art, but their text is still kept
                // current.
                poster.title.setVisibility(GONE);
                poster.history = text("", 13);
                poster.history.setVisibility(GONE);
                poster.layout.addView(poster.title);
                poster.layout.addView(poster.history);
            } else {
                poster = (Poster) convertView.getTag();
            }
            // The holder records which item it shows, so artwork and progress callbacks can match
            // it.
            poster.item = items.get(position);
            // Episode tiles are 16:9; library tiles keep the fixed height.
            poster.art.ratio(seriesId.isEmpty() ? 0f : 0.5625f);
            poster.title.setText(GuideTokens.vodTitle(poster.item));
            poster.history.setText(history(poster.item).isEmpty()
                    ? meta(poster.item) : history(poster.item));
            // Progress 0 to 100, matching setMax above.
            poster.progress.setProgress(poster.item.optInt("percent"));
            String quality = GuideTokens.vodQuality(poster.item);
            poster.quality.setText(quality);
            poster.quality.setVisibility(quality.isEmpty() ? GONE : View.VISIBLE);
            poster.progress.setVisibility(poster.item.optDouble("position") > 0 ? View.VISIBLE : View.INVISIBLE);
            poster.layout.setContentDescription(resourceText(R.string.vod_poster_description,
                    GuideTokens.vodTitle(poster.item), meta(poster.item), history(poster.item)));
            poster.fallback.setText(GuideTokens.vodTitle(poster.item));
            // Episodes request their still or backdrop through tileArt; everything else its
            // poster.
            host.artwork(tileArt(poster.item), poster.image);
            // hasArt tells GuideTokens.posterBound whether an image can be expected or the
            // fallback title should show.
            GuideTokens.posterBound(poster.image, poster.fallback,
                    hasArt(tileArt(poster.item)));
            // A recycled view that was lifted is lowered when it now holds another position, and
            // lifted is cleared so liftSelected starts afresh.
            if (poster.layout != lifted) GuideTokens.rest(poster.layout);
            else if (position != grid.getSelectedItemPosition()) {
                GuideTokens.rest(poster.layout);
                lifted = null;
            }
            return poster.layout;
        }

        /**
         * Ids come from item ids, so they are stable across refreshes.
         */
        @Override public boolean hasStableIds() { return true; }
    }

    /**
     * View holder for one tile, kept in the tile layout's tag.
     */
    private class Poster {
        LinearLayout layout;
        ArtFrame art;
        TextView quality;
        TextView fallback;
        ImageView image;
        ProgressBar progress;
        TextView title;
        TextView history;
        JSONObject item;
    }

    /** A frame whose height follows its width by a ratio; 0 keeps the given height. */
    private static class ArtFrame extends FrameLayout {
        /**
         * Height over width; 0 uses the height the parent asked for.
         */
        private float ratio;
        ArtFrame(Context context) { super(context); }
        /**
         * Relayout only when the ratio actually changes, since getView calls this on every bind.
         */
        void ratio(float value) { if (value != ratio) { ratio = value; requestLayout(); } }
        /**
         * Forces an exact height of width × ratio: 320 px wide at 0.5625 gives 180 px, i.e. 16:9.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, ratio > 0 ? View.MeasureSpec.makeMeasureSpec(
                    Math.round(View.MeasureSpec.getSize(widthSpec) * ratio),
                    View.MeasureSpec.EXACTLY) : heightSpec);
        }
    }

    /**
     * Draws one row per picker name, marking the current choice.
     */
    private final class PickerAdapter extends BaseAdapter {
        @Override public int getCount() { return pickerNames.size(); }
        @Override public Object getItem(int position) { return pickerNames.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView == null ? text("", 18) : (TextView) convertView;
            // Only the current entry gets the bar prefix and bold type.
            boolean current = position == pickerCurrent;
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setPadding(dpToPixels(20), dpToPixels(4), dpToPixels(16), dpToPixels(4));
            view.setGravity(Gravity.CENTER_VERTICAL);
            // Rows are fixed at 48 dp.
            view.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, dpToPixels(48)));
            view.setText((current ? "▎ " : "   ") + pickerNames.get(position));
            view.setTypeface(current ? GuideTokens.bold() : GuideTokens.font(FONT_WEIGHT_MEDIUM));
            // Dark ink on the selected row; the current choice is highlighted otherwise.
            int[][] states = { { android.R.attr.state_selected }, new int[0] };
            // The selected row uses the background colour as its text colour over the focus fill;
            // otherwise the current choice is brand-coloured and the rest light grey.
            int[] colors = { GuideTokens.BACKGROUND, current ? GuideTokens.BRAND : Color.rgb(197, 203, 215) };
            view.setTextColor(new ColorStateList(states, colors));
            return view;
        }
    }
}
