/*
 * Implements a search screen that takes typed or spoken text, waits for a pause in typing, and
 * fills a vertically scrolling column of horizontal rails with matching live channels, programmes,
 * movies and shows. Each text change goes through changed, which clears all result state, bumps
 * the revision counter and schedules requestSearch. requestSearch starts two library lookups
 * through the Host and scans a snapshot of the channel list on a single background thread, then
 * hands results back to the main thread. Each search callback compares the revision it captured
 * with the current one and drops results from an older query. Every arrival calls render, which
 * rebuilds all rails from the shared lists and puts focus back on the tile with the same tag;
 * logoReady, artworkReady and artworkMissing let the host push images into tiles that already
 * exist.
 */
package uk.pelnono.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search screen combining live channels, programmes, movies and shows
 * into one list of horizontal rails.
 */
final class UnifiedSearch extends LinearLayout {
    /**
     * Everything the screen needs from outside: hasPlaylist gates searching and the status text,
     * channels is read on the main thread and scanned on the worker, programmes and library answer
     * asynchronously through Matches and Results, and saved and toggleSaved are keyed by the list
     * names "favourites" and "later" used in hold.
     */
    interface Host {
        boolean hasPlaylist();
        List<JSONObject> channels();
        void programmes(String query, Matches done);
        void library(String type, String query, Results done);
        void logo(JSONObject channel, ImageView target);
        void artwork(JSONObject item, ImageView target);
        void channel(String id);
        void programme(String channelId, long start);
        void movie(JSONObject item);
        void show(String id);
        void browseAll(String type, String query);
        boolean saved(String listType, String sourceId);
        boolean toggleSaved(String listType, JSONObject item);
        void channelMenu(JSONObject channel);
        void programmeMenu(String channelId, String title, long start, long stop);
    }

    /**
     * Matches receives programme rows, from which this class reads channel, title, start_timestamp
     * and stop_timestamp.
     */
    interface Matches { void done(JSONArray rows); }
    /**
     * Results receives a page with items and total; requestVod treats a null page as a failed
     * lookup.
     */
    interface Results { void done(JSONObject page); }

    /**
     * Row type codes: HEADER starts a new rail in render, and the ALL_ types are the "see all"
     * tiles that lead to browseAll.
     */
    private static final int HEADER = 0, CHANNEL = 1, PROGRAMME = 2, MOVIE = 3, SHOW = 4;
    private static final int ALL_LIVE = 5, ALL_MOVIES = 6, ALL_SHOWS = 7;
    /**
     * LIVE_LIMIT caps channel tiles before an ALL_LIVE tile is appended, PROGRAMME_LIMIT stops
     * collecting programme rows, and VOD_LIMIT caps tiles in each movie or show rail.
     */
    private static final int LIVE_LIMIT = 25, PROGRAMME_LIMIT = 15, VOD_LIMIT = 24;
    /**
     * Layout sizes in dp; BLEED and ROW_RIGHT are applied as negative margins on the results area
     * and rails and paired with matching padding, so content lines up with the header while the
     * scroll area reaches into the side margins.
     */
    private static final int INSET = 12, BLEED = 28, ROW_TOP = 6, ROW_RIGHT = 48, HEADER_H = 34;

    private final Host host;
    private final EditText input;
    private final FrameLayout hero;
    final FrameLayout preview;
    private final TextView status;
    private final ScrollView scroll;
    private final LinearLayout body;
    /**
     * tileImages and tileItems are parallel lists: the same index pairs a poster ImageView with
     * its item. Both are cleared in render and appended together only in posterTile, so
     * artworkReady can re-request artwork by index.
     */
    private final ArrayList<ImageView> tileImages = new ArrayList<>();
    private final ArrayList<JSONObject> tileItems = new ArrayList<>();
    /**
     * rows is rebuilt from scratch by each render; live and programmes hold the current query's
     * channel and programme matches and are cleared only by changed.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    private final ArrayList<Row> live = new ArrayList<>();
    private final ArrayList<Row> programmes = new ArrayList<>();
    /**
     * Filled from the worker's channel scan; supplies the channel object for programme rows and
     * for re-binding logos in bindLogos.
     */
    private final HashMap<String, JSONObject> channelsById = new HashMap<>();
    private JSONArray movies = new JSONArray(), shows = new JSONArray();
    private int movieTotal, showTotal;
    /**
     * The pending flags stay true while a library lookup is outstanding, and the failed flags
     * record a null page; together they choose the status text in render.
     */
    private boolean movieFailed, showFailed, moviePending, showPending;
    private String query = "";
    private VoiceSearch voice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in changed can cancel a search still waiting
     * out the typing pause.
     */
    private final Runnable searchLater = () -> requestSearch();
    /**
     * One daemon thread for the channel scan; a daemon thread does not keep the process alive.
     */
    private final ExecutorService worker = Pools.single(r -> { Thread t = new Thread(r, "search"); t.setDaemon(true); return t; });
    /**
     * Incremented on the main thread by changed and shutdown and read by the worker loop, so a
     * long scan can notice a newer query part way through.
     */
    private volatile int revision;
    /**
     * Kept as fields so setNarrow can resize the preview and the copy block's right margin in
     * place.
     */
    private FrameLayout.LayoutParams copyParams, previewParams;
    private boolean narrow;

    UnifiedSearch(Context context, Host host) {
        super(context);
        this.host = host;
        setOrientation(VERTICAL);
        setPadding(0, dp(INSET), 0, 0);
        setClipChildren(false);
        setClipToPadding(false);

        hero = new FrameLayout(context);
        addView(hero, new LayoutParams(LayoutParams.MATCH_PARENT, dp(74)));

        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(VERTICAL);
        LinearLayout title = new LinearLayout(context);
        title.setOrientation(HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = text(context.getString(R.string.nav_search), 20);
        heading.setTypeface(GuideTokens.bold());
        title.addView(heading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        status = text(context.getString(R.string.unified_search_start), 13);
        GuideTokens.text(status, GuideTokens.Role.SECONDARY);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams statusParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        statusParams.leftMargin = dp(16);
        title.addView(status, statusParams);
        copy.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, dp(24)));

        LinearLayout searchRow = new LinearLayout(context);
        searchRow.setOrientation(HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(44));
        rowParams.topMargin = dp(6);
        copy.addView(searchRow, rowParams);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint(R.string.unified_search_hint);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setCompoundDrawablesRelative(new ForgeIcon(context, ForgeIcon.Name.SEARCH,
                () -> GuideTokens.SECONDARY, 20), null, null, null);
        GuideTokens.field(input);
        searchRow.addView(input, new LayoutParams(0, dp(44), 1));
        ImageButton voiceButton = new ImageButton(context);
        voiceButton.setImageDrawable(new ForgeIcon(context, ForgeIcon.Name.MIC,
                () -> GuideTokens.TEXT, 22));
        GuideTokens.roundButton(voiceButton, 44);
        voiceButton.setContentDescription(context.getString(R.string.voice_search));
        LayoutParams voiceParams = new LayoutParams(dp(44), dp(44));
        voiceParams.leftMargin = dp(10);
        searchRow.addView(voiceButton, voiceParams);
        voiceButton.setVisibility(VoiceSearch.available(context) ? VISIBLE : GONE);
        voiceButton.setOnClickListener(v -> listen());
        copyParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        copyParams.rightMargin = dp(148);
        hero.addView(copy, copyParams);

        preview = new FrameLayout(context);
        preview.setBackground(GuideTokens.rounded(context, Color.BLACK, 8));
        preview.setClipToOutline(true);
        previewParams = new FrameLayout.LayoutParams(dp(132), dp(74),
                Gravity.TOP | Gravity.RIGHT);
        hero.addView(preview, previewParams);

        // Scrolls so the focused rect sits 40 dp below the top. Example with 1 px per dp: content
        // 2000, viewport 800, so maxScroll 1200; a rect at top 900 gives desired 860, and with
        // scrollY 300 the delta is 560. A rect at top 20 gives desired 0, and one at top 1500 is
        // clamped to 1200.
        scroll = new ScrollView(context) {
            @Override
            protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
                if (getChildCount() == 0) return 0;
                int viewport = getHeight() - getPaddingTop() - getPaddingBottom();
                int maxScroll = Math.max(0, getChildAt(0).getHeight() - viewport);
                // Keep 40 dp above the focused rect visible, clamped to the
                // scrollable range.
                int desired = Math.max(0, Math.min(maxScroll, rect.top - dp(40)));
                return desired - getScrollY();
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        // The left padding undoes the viewport's -BLEED margin, so rails start level with the
        // header while the scroll area itself reaches BLEED further left.
        scroll.setPadding(dp(BLEED), 0, 0, 0);
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setClipChildren(false);
        body.setPadding(0, 0, 0, dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The results viewport clips its content so scaled cards do not draw
        // over the header while scrolling.
        FrameLayout resultsViewport = new FrameLayout(context);
        resultsViewport.setClipChildren(true);
        resultsViewport.addView(scroll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        LayoutParams resultsParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        resultsParams.topMargin = dp(4);
        resultsParams.leftMargin = -dp(BLEED);
        resultsParams.rightMargin = -dp(ROW_RIGHT);
        addView(resultsViewport, resultsParams);
        // Inset every child except the results viewport by 12 dp on both sides.
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child == resultsViewport) continue;
            // Adds to the margins set above rather than replacing them, so the 6 dp top margin and
            // any earlier side margins are kept.
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.leftMargin += dp(INSET);
            lp.rightMargin += dp(INSET);
            child.setLayoutParams(lp);
        }

        // DPAD_DOWN is consumed on both down and up whenever a tile exists, but only the down
        // event moves focus; with no tiles the key falls through to normal focus search.
        input.setOnKeyListener((view, key, event) -> {
            if (key == KeyEvent.KEYCODE_DPAD_DOWN && firstTile() != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) focusResults();
                return true;
            }
            return false;
        });
        // The IME search action hides the keyboard and moves focus into the results; it still
        // returns true when there are no tiles, leaving focus on the field.
        input.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            hideKeyboard();
            focusResults();
            return true;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            // Every text change, including setText from voice input, funnels into changed.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { changed(s.toString()); }
            @Override public void afterTextChanged(Editable e) { }
        });
    }

    /**
     * No-op when the value is unchanged. Otherwise it resizes the preview and copy margin, then
     * re-renders because the tile builders read narrow for their sizes.
     */
    void setNarrow(boolean value) {
        if (narrow == value) return;
        narrow = value;
        previewParams.width = dp(value ? 112 : 132);
        previewParams.height = dp(value ? 63 : 74);
        preview.setLayoutParams(previewParams);
        copyParams.rightMargin = dp(value ? 124 : 148);
        hero.requestLayout();
        render();
    }

    private int dp(int value) { return GuideTokens.dp(getContext(), value); }

    private TextView text(String value, int sp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        GuideTokens.text(view, GuideTokens.Role.TEXT);
        view.setTypeface(GuideTokens.regular());
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Moves the cursor to the end of the current text.
     */
    void focusInput() { input.requestFocus(); input.setSelection(input.length()); }

    /**
     * Falls back to the input when no result tile exists yet.
     */
    void restoreResultsFocus() {
        if (firstTile() != null) focusResults();
        else focusInput();
    }

    private View firstTile() { return findTile(body); }

    /**
     * Depth-first search that returns the first tile in layout order. Logo ImageViews also carry
     * String tags, so the focusable check is what stops them from matching.
     */
    private static View findTile(ViewGroup parent) {
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            // Tiles carry a String tag and are focusable.
            if (child.getTag() instanceof String && child.isFocusable()) return child;
            if (child instanceof ViewGroup) {
                View nested = findTile((ViewGroup) child);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /** Depth-first lookup by stable tile tag within this view hierarchy. */
    private static View findTile(ViewGroup parent, String tag) {
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            if (tag.equals(child.getTag()) && child.isFocusable()) return child;
            if (child instanceof ViewGroup) {
                View nested = findTile((ViewGroup) child, tag);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Focuses the first tile of the first rail, if any.
     */
    private void focusResults() { View row = firstTile(); if (row != null) row.requestFocus(); }
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }
    /**
     * Re-runs the whole search for the current text, clearing all previous results.
     */
    void refresh() { changed(input.getText().toString()); }

    /**
     * Resets every result list and flag. A query shorter than two characters after trimming, or a
     * missing playlist, renders an empty screen with no search. Otherwise both pending flags are
     * set before render, so the status reads as loading during the 450 ms wait.
     */
    private void changed(String raw) {
        // Bumping revision makes every callback still running for an earlier query discard its
        // results.
        query = raw.trim(); revision++;
        handler.removeCallbacks(searchLater);
        live.clear(); programmes.clear(); channelsById.clear();
        movies = new JSONArray(); shows = new JSONArray();
        movieTotal = showTotal = 0; movieFailed = showFailed = false;
        showPending = moviePending = false;
        if (query.length() < 2 || !host.hasPlaylist()) { render(); return; }
        showPending = moviePending = true;
        render();
        // Wait for a short typing pause before searching.
        handler.postDelayed(searchLater, 450);
    }

    /**
     * Runs after the typing pause. It starts the library lookups, then scans the channel snapshot
     * on the worker, and only once that scan is applied asks the host for programmes, because the
     * name map built by the scan filters and labels the programme rows.
     */
    private void requestSearch() {
        final String captured = query;
        // Lower-casing with Locale.ROOT keeps the folded query independent of the device language.
        final String folded = captured.toLowerCase(java.util.Locale.ROOT);
        if (folded.length() < 2) return;
        final int token = revision;
        // The channel list is fetched on the main thread; the worker only reads this snapshot.
        final List<JSONObject> snapshot = host.channels();
        final String label = getContext().getString(R.string.nav_live);
        // Library lookups start before the shutdown check, so they still run if the channel scan
        // is skipped.
        requestVod();
        if (worker.isShutdown()) return;
        worker.execute(() -> {
            ArrayList<Row> channelMatches = new ArrayList<>();
            HashMap<String,String> names = new HashMap<>();
            HashMap<String,JSONObject> byId = new HashMap<>();
            // Every 256 channels, stop if a newer query has replaced this one.
            for (int index = 0; index < snapshot.size(); index++) {
                // The check also fires at index 0, so a scan that is already stale exits before
                // doing any work.
                if ((index & 255) == 0 && token != revision) return;
                JSONObject channel = snapshot.get(index);
                String channelId = channel.optString("id"); String name = channel.optString("name");
                names.put(channelId, name); byId.put(channelId, channel);
                int number = channel.optInt("number");
                // A channel numbered 7 is matched as "7 " plus its name, so queries including the
                // number can match; unnumbered channels get no prefix. When numbers are shown, the
                // subtitle becomes the live label, " · " and the number.
                String channelNumber = number > 0 ? number + " " : "";
                if (SearchMatch.matches(channelNumber + name, folded)
                        || SearchMatch.matches(channel.optString("source_name"), folded))
                    channelMatches.add(new Row(CHANNEL, name,
                            ChannelNumbers.shown() && !channelNumber.isEmpty()
                                    ? label + " · " + channelNumber.trim() : label, channelId, 0, channel));
            }
            // Results are applied on the main thread, and the token is checked again because a
            // newer query may have arrived while this post was queued.
            handler.post(() -> {
                if (token != revision) return;
                channelsById.putAll(byId); live.addAll(channelMatches); render();
                host.programmes(captured, rows -> {
                    if (token != revision) return;
                    // Keys have the form channel|title|start, so the same title at the same start
                    // time on the same channel is kept once, while another channel or start time
                    // makes a new row.
                    HashSet<String> seen = new HashSet<>();
                    for (int index = 0; index < rows.length(); index++) {
                        JSONObject item = rows.optJSONObject(index); if (item == null) continue;
                        String channelId = item.optString("channel"), title = item.optString("title");
                        long start = item.optLong("start_timestamp");
                        // Skip unknown channels and repeated listings of the
                        // same programme on the same channel.
                        if (!names.containsKey(channelId) || !seen.add(channelId+"|"+title+"|"+start)) continue;
                        programmes.add(new Row(PROGRAMME, title, names.get(channelId), channelId,
                                start, item.optLong("stop_timestamp"), channelsById.get(channelId)));
                        // Collection stops at 15 programme rows; any later rows are never
                        // examined.
                        if (programmes.size() >= PROGRAMME_LIMIT) break;
                    }
                    render();
                });
            });
        });
    }

    /**
     * Movie and series lookups run independently. Each one clears its own pending flag, marks
     * failure on a null page, replaces a missing items array with an empty one, takes total (0 on
     * failure) and re-renders, so either rail can appear first.
     */
    private void requestVod() {
        final int token = revision;
        final String captured = query;
        if (captured.length() < 2) return;
        host.library("movie", captured, page -> {
            if (token != revision) return;
            moviePending = false;
            movieFailed = page == null;
            movies = page == null ? new JSONArray() : page.optJSONArray("items");
            if (movies == null) movies = new JSONArray();
            movieTotal = page == null ? 0 : page.optInt("total");
            render();
        });
        host.library("series", captured, page -> {
            if (token != revision) return;
            showPending = false;
            showFailed = page == null;
            shows = page == null ? new JSONArray() : page.optJSONArray("items");
            if (shows == null) shows = new JSONArray();
            showTotal = page == null ? 0 : page.optInt("total");
            render();
        });
    }

    /**
     * Skips empty lists, so no header or rail appears for a category without results.
     */
    private void group(String label, List<Row> source) {
        if (source.isEmpty()) return;
        rows.add(new Row(HEADER, label, "", "", 0, null)); rows.addAll(source);
    }

    /**
     * Builds up to VOD_LIMIT tiles and skips null entries. When total is greater than the tiles
     * built, it appends an all tile whose subtitle carries the total; for example, total 60 with
     * 24 tiles adds a tile reading 60 followed by the titles label.
     */
    private void vodGroup(String label, JSONArray source, int total, int type, int allType) {
        ArrayList<Row> items = new ArrayList<>();
        for (int index = 0; index < Math.min(VOD_LIMIT, source.length()); index++) {
            JSONObject item = source.optJSONObject(index); if (item == null) continue;
            items.add(new Row(type, GuideTokens.vodTitle(item),
                    VodBrowser.meta(getContext(), item), item.optString("id"), 0, item));
        }
        if (total > items.size()) items.add(new Row(allType,
                getContext().getString(R.string.unified_search_all, label),
                total + " " + getContext().getString(R.string.vod_titles_label), "", 0, null));
        group(label, items);
    }

    /**
     * Rebuilds the whole results area in the fixed order live, programmes, movies, shows. Before
     * clearing, it records the tag of the focused tile; focus is restored only if something inside
     * the results had focus, so typing in the input is never interrupted. The status text is
     * chosen last.
     */
    private void render() {
        View focused = body.findFocus();
        String focusedTag = focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag() : null;
        rows.clear();
        tileImages.clear(); tileItems.clear();
        body.removeAllViews();
        if (!live.isEmpty()) {
            // For example, 30 channel matches show 25 tiles followed by an ALL_LIVE tile.
            List<Row> liveRows = live.subList(0, Math.min(LIVE_LIMIT, live.size()));
            ArrayList<Row> card = new ArrayList<>(liveRows);
            if (live.size() > LIVE_LIMIT) card.add(new Row(ALL_LIVE, getContext().getString(R.string.unified_search_all,
                    getContext().getString(R.string.nav_live)), "", "", 0, null));
            group(getContext().getString(R.string.nav_live), card);
        }
        group(getContext().getString(R.string.unified_search_programmes), programmes);
        vodGroup(getContext().getString(R.string.nav_movies), movies, movieTotal, MOVIE, ALL_MOVIES);
        vodGroup(getContext().getString(R.string.nav_shows), shows, showTotal, SHOW, ALL_SHOWS);
        // Every rail is preceded by a HEADER row from group, so by the time a tile row is reached,
        // tiles already points at that header's rail.
        LinearLayout tiles = null;
        for (Row row : rows) {
            if (row.type == HEADER) {
                TextView heading = text(row.title, 13); heading.setTypeface(GuideTokens.bold());
                GuideTokens.text(heading, GuideTokens.Role.BRAND); heading.setAllCaps(true);
                heading.setLetterSpacing(0.08f); heading.setGravity(Gravity.BOTTOM);
                heading.setPadding(dp(INSET), 0, 0, dp(4));
                body.addView(heading, new LayoutParams(LayoutParams.MATCH_PARENT, dp(HEADER_H)));
                // One horizontal rail per category.
                tiles = rowOfTiles();
                continue;
            }
            if (tiles != null) tiles.addView(tile(row));
        }
        // Prefers the tile with the same type, id and start; if that tile is gone, focus moves to
        // the first tile instead of being lost.
        if (focusedTag != null) {
            View target = findTile(body, focusedTag);
            if (target == null) target = firstTile();
            if (target != null) target.requestFocus();
        }
        // Checked in priority order: the status reports loading until both library lookups return,
        // even if channel or programme rails are already showing.
        if (!host.hasPlaylist()) status.setText(R.string.unified_search_no_playlist);
        else if (query.length() < 2) status.setText(R.string.unified_search_start);
        else if (moviePending || showPending) status.setText(R.string.unified_search_loading);
        else if (movieFailed || showFailed) status.setText(R.string.unified_search_partial);
        else if (rows.isEmpty()) status.setText(R.string.unified_search_empty);
        else status.setText(R.string.unified_search_results);
    }

    /**
     * Adds a horizontal scroller to body straight away and returns its inner row for the tiles.
     * The -BLEED left margin combined with 40 dp of left padding lets the rail scroll out to the
     * edge.
     */
    private LinearLayout rowOfTiles() {
        RailScroller scroller = new RailScroller(getContext(), dp(40), dp(ROW_RIGHT));
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false); scroller.setClipChildren(false);
        scroller.setOverScrollMode(OVER_SCROLL_NEVER);
        scroller.setPadding(dp(40), dp(ROW_TOP), dp(48), dp(8));
        LinearLayout tiles = new LinearLayout(getContext());
        tiles.setOrientation(HORIZONTAL); tiles.setClipChildren(false);
        tiles.setBaselineAligned(false); scroller.addView(tiles);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = -dp(BLEED); body.addView(scroller, lp);
        return tiles;
    }

    /**
     * Poster and card sizes follow the narrow flag, so setNarrow must re-render to apply them.
     */
    private int posterWidth() { return dp(narrow ? 100 : 132); }
    private int posterHeight() { return dp(narrow ? 150 : 198); }
    private int cardWidth() { return dp(narrow ? 156 : 200); }
    private int cardHeight() { return dp(narrow ? 88 : 112); }

    /**
     * CHANNEL and PROGRAMME rows become cards, MOVIE and SHOW rows become posters, and the ALL_
     * rows become "more" tiles. The tag set here is what findTile and the focus restore in render
     * match on. Each builder sets layout params with its width, which is read back here before the
     * 14 dp right margin is added.
     */
    private View tile(Row row) {
        View view = row.type == CHANNEL || row.type == PROGRAMME ? cardTile(row)
                : row.type == MOVIE || row.type == SHOW ? posterTile(row) : moreTile(row);
        view.setTag(row.key()); view.setFocusable(true); view.setClickable(true);
        LayoutParams params = new LayoutParams(view.getLayoutParams().width, LayoutParams.WRAP_CONTENT);
        params.rightMargin = dp(14); view.setLayoutParams(params);
        view.setOnClickListener(v -> select(row));
        view.setOnFocusChangeListener((v, focused) -> GuideTokens.lift(v, focused));
        view.setOnLongClickListener(v -> hold(row));
        view.setOnKeyListener((v, key, event) -> {
            // The menu key opens the same actions as a long press, only on the first down event;
            // repeats and the key-up are consumed so nothing else reacts to them.
            if (key == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) hold(row);
                return true;
            }
            return RailScroller.wrap(v, key, event);
        });
        return view;
    }

    /**
     * The frame copies its drawable state from the tile, so the focus ring drawn as its foreground
     * appears while the enclosing tile has focus.
     */
    private FrameLayout frame() {
        FrameLayout frame = new FrameLayout(getContext());
        GuideTokens.clipRounded(frame);
        frame.setDuplicateParentStateEnabled(true);
        StateListDrawable ring = new StateListDrawable();
        ring.addState(new int[] { android.R.attr.state_focused },
                GuideTokens.ring(getContext()));
        frame.setForeground(ring);
        return frame;
    }

    /**
     * The title wraps to at most lines lines. The subtitle is added only when non-empty and wraps
     * to at most two lines; both use the tile width so text wraps inside the card.
     */
    private void captions(LinearLayout tile, int width, String title, String subtitle, int lines) {
        TextView name = text(title, 14);
        name.setTypeface(GuideTokens.font(600));
        name.setPadding(dp(2), dp(8), dp(2), 0);
        name.setSingleLine(false);
        name.setMaxLines(lines);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.TOP);
        tile.addView(name, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
        if (subtitle.isEmpty()) return;
        TextView detail = text(subtitle, 12);
        GuideTokens.text(detail, GuideTokens.Role.SECONDARY);
        detail.setPadding(dp(2), dp(3), dp(2), 0);
        detail.setSingleLine(false);
        detail.setMaxLines(2);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        detail.setGravity(Gravity.TOP);
        tile.addView(detail, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
    }

    // A logo card: a fixed thumbnail frame with the channel name as the
    // caption beneath, not inside. Centre-fit preserves the logo's aspect
    // instead of stretching it to the frame.
    private View cardTile(Row row) {
        int width = cardWidth();
        JSONObject channel = row.item;
        LinearLayout tile = new LinearLayout(getContext());
        tile.setOrientation(VERTICAL); tile.setClipChildren(false);
        FrameLayout thumb = frame();
        thumb.setBackground(GuideTokens.rounded(getContext(), 0xFF111827, 8));
        ImageView logo = new ImageView(getContext());
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(dp(6), dp(6), dp(6), dp(6));
        logo.setContentDescription(getContext().getString(R.string.channel_logo));
        // The monogram uses the channel's own name when a channel object is present, otherwise the
        // row title. The logo is tagged with the row's channel id so logoReady can find it later.
        String shown = channel == null ? row.title : channel.optString("name");
        logo.setImageDrawable(new Monogram(shown)); logo.setTag(row.id);
        thumb.addView(logo, new FrameLayout.LayoutParams(dp(narrow ? 96 : 112),
                dp(narrow ? 52 : 60), Gravity.CENTER));
        if (channel != null) host.logo(channel, logo);
        tile.addView(thumb, new LayoutParams(width, cardHeight()));
        // Programme cards add the start time after the channel name, such as the channel name, " ·
        // " and the on-now text or a time.
        if (row.type == CHANNEL) captions(tile, width, GuideTokens.cleanTitle(row.title), row.subtitle, 2);
        else captions(tile, width, GuideTokens.cleanTitle(row.title),
                row.subtitle + " · " + when(row.start), 2);
        tile.setContentDescription(GuideTokens.cleanTitle(row.title)); tile.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tile;
    }

    /**
     * start is in Unix seconds. Any start at or before now shows the on-now string. A later start
     * on today's date shows only the device's time format, while one on another day is prefixed
     * with the short weekday name in the default locale.
     */
    private String when(long start) {
        if (start <= System.currentTimeMillis() / 1000) return getContext().getString(R.string.unified_search_on_now);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        Calendar eventDay = Calendar.getInstance(), today = Calendar.getInstance();
        eventDay.setTimeInMillis(start * 1000); boolean now = eventDay.get(Calendar.YEAR) == today.get(Calendar.YEAR) && eventDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
        return (now ? "" : new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(start * 1000)) + " ")
                + timeFormat.format(new Date(start * 1000));
    }

    /**
     * A text fallback sits under the image, and the image keeps a reference to it under
     * R.id.poster_fallback. Only tiles with an item are registered for later artworkReady or
     * artworkMissing updates.
     */
    private View posterTile(Row row) {
        int width = posterWidth();
        JSONObject item = row.item;
        LinearLayout tile = new LinearLayout(getContext());
        tile.setOrientation(VERTICAL); tile.setClipChildren(false);
        FrameLayout poster = frame();
        TextView fallback = text(row.title, 13); fallback.setSingleLine(false);
        fallback.setMaxLines(4); fallback.setGravity(Gravity.CENTER);
        GuideTokens.text(fallback, GuideTokens.Role.SECONDARY);
        fallback.setPadding(dp(8), dp(8), dp(8), dp(8));
        poster.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image.setTag(R.id.poster_fallback, fallback);
        poster.addView(image, new FrameLayout.LayoutParams(-1, -1));
        tile.addView(poster, new LayoutParams(width, posterHeight()));
        captions(tile, width, row.title, row.subtitle, 2);
        tile.setContentDescription(row.title); tile.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (item != null) {
            tileImages.add(image); tileItems.add(item); host.artwork(item, image);
            GuideTokens.posterBound(image, fallback, VodBrowser.hasArt(item));
        }
        return tile;
    }

    /**
     * The label fills the card. A non-empty subtitle, such as the total for movies or shows,
     * becomes a one-line caption; ALL_LIVE tiles have an empty subtitle and get no caption.
     */
    private View moreTile(Row row) {
        int width = cardWidth();
        LinearLayout tile = new LinearLayout(getContext());
        tile.setOrientation(VERTICAL); tile.setClipChildren(false);
        FrameLayout more = frame();
        more.setBackground(GuideTokens.rounded(getContext(), 0xFF111827, 8));
        TextView label = text(row.title, 14); label.setGravity(Gravity.CENTER);
        label.setTypeface(GuideTokens.font(600));
        GuideTokens.text(label, GuideTokens.Role.BRAND);
        label.setSingleLine(false);
        label.setPadding(dp(10), dp(10), dp(10), dp(10));
        more.addView(label, new FrameLayout.LayoutParams(-1, -1));
        tile.addView(more, new LayoutParams(width, cardHeight()));
        if (!row.subtitle.isEmpty()) captions(tile, width, row.subtitle, "", 1);
        tile.setContentDescription(row.title); tile.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tile;
    }

    /**
     * Handles long press and the menu key. Channels open the host's channel menu, programmes open
     * the programme menu, and saveable movies or shows get a three-item dialog whose labels
     * reflect the saved state at the moment it opens. Position 0 toggles favourites, 1 toggles
     * later and 2 (cancel) does nothing. Returning false leaves other long presses unconsumed.
     */
    private boolean hold(Row row) {
        if (row.type == CHANNEL) {
            if (row.item == null) return false;
            host.channelMenu(row.item); return true;
        }
        if (row.type == PROGRAMME) { host.programmeMenu(row.id, row.title, row.start, row.stop); return true; }
        boolean show = row.type == SHOW;
        if ((row.type != MOVIE && !show) || row.item == null || !VodLists.saveable(row.item)) return false;
        JSONObject item = row.item; String id = item.optString("id");
        boolean favourite = host.saved("favourites", id), later = host.saved("later", id);
        Context context = getContext();
        String[] labels = {
                context.getString(favourite ? R.string.vod_remove_favourites : R.string.vod_add_favourites),
                context.getString(later ? R.string.vod_remove_later : R.string.vod_add_later),
                context.getString(R.string.cancel)
        };
        AlertDialog menu = new AlertDialog.Builder(context).setTitle(row.title)
                .setItems(labels, (d, which) -> {
                    if (which < 2) host.toggleSaved(which == 0 ? "favourites" : "later", item);
                }).create();
        menu.show();
        GuideTokens.dialog(menu);
        return true;
    }

    /**
     * Walks the whole results tree, so a channel shown in both the live and programme rails gets
     * both logos rebound.
     */
    void logoReady(String channelId) {
        for (int index = 0; index < body.getChildCount(); index++) bindLogos(body.getChildAt(index), channelId);
    }

    /**
     * Matches ImageViews by their plain tag against the channel id and re-requests the logo only
     * if the channel is in channelsById.
     */
    private void bindLogos(View view, String channelId) {
        if (view instanceof ImageView && channelId.equals(view.getTag())) {
            JSONObject channel = channelsById.get(channelId);
            if (channel != null) host.logo(channel, (ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) bindLogos(group.getChildAt(i), channelId);
        }
    }

    /**
     * Compares each registered poster image's plain tag with itemId, re-requests artwork with the
     * paired item from tileItems, then lets GuideTokens swap out the fallback text.
     */
    void artworkReady(String itemId) {
        for (int index = 0; index < tileImages.size(); index++) {
            ImageView image = tileImages.get(index); if (!itemId.equals(image.getTag())) continue;
            host.artwork(tileItems.get(index), image);
            Object fallback = image.getTag(R.id.poster_fallback);
            if (fallback instanceof View)
                GuideTokens.posterArrived(image, (View) fallback);
        }
    }

    /**
     * Same tag match as artworkReady, but hands the image and fallback to
     * GuideTokens.posterMissing without requesting artwork.
     */
    void artworkMissing(String itemId) {
        for (ImageView image : tileImages) {
            if (!itemId.equals(image.getTag())) continue;
            Object fallback = image.getTag(R.id.poster_fallback);
            if (fallback instanceof View)
                GuideTokens.posterMissing(image, (View) fallback);
        }
    }

    /**
     * HEADER rows never become tiles, so they never reach here. The ALL_ tiles pass the current
     * query with the same type strings used for library lookups, plus "live".
     */
    private void select(Row row) {
        switch (row.type) {
            case CHANNEL: host.channel(row.id); break;
            case PROGRAMME: host.programme(row.id, row.start); break;
            case MOVIE: host.movie(row.item); break;
            case SHOW: host.show(row.id); break;
            case ALL_LIVE: host.browseAll("live", query); break;
            case ALL_MOVIES: host.browseAll("movie", query); break;
            case ALL_SHOWS: host.browseAll("series", query); break;
        }
    }

    void startVoice() { listen(); }

    /**
     * Tapping while listening stops recognition. Partial and final results are written into the
     * input, which goes through changed, so each partial restarts the typing pause. An empty
     * status makes render put back the normal status text.
     */
    private void listen() {
        if (voice == null) voice = new VoiceSearch(getContext());
        if (voice.listening()) { voice.stop(); return; }
        voice.listen(new VoiceSearch.Listener() {
            @Override public void partial(String value) { input.setText(value); input.setSelection(input.length()); }
            // Focus moves only if tiles already exist; results for the new text arrive after the
            // typing pause.
            @Override public void done(String value) { input.setText(value); input.setSelection(input.length()); hideKeyboard(); focusResults(); }
            @Override public void status(String value, boolean idle) {
                if (value == null || value.isEmpty()) render(); else status.setText(value);
            }
        });
    }

    void voicePermission(boolean granted) { if (voice != null) voice.permissionResult(granted); }
    void stopVoice() { if (voice != null) voice.stop(); }

    /**
     * Bumping revision makes any running scan or pending callback drop its results, removing all
     * callbacks cancels the typing pause and queued posts, and shutdownNow stops the worker from
     * taking new scans.
     */
    void shutdown() {
        revision++; handler.removeCallbacksAndMessages(null); worker.shutdownNow();
    }

    /**
     * Stops voice input and clears the debounced search and queued result posts on detach; the
     * worker is left running.
     */
    @Override protected void onDetachedFromWindow() {
        stopVoice(); handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * An immutable tile description; stop is 0 for every row except programmes.
     */
    private static final class Row {
        final int type; final String title, subtitle, id; final long start, stop; final JSONObject item;
        Row(int type, String title, String subtitle, String id, long start, JSONObject item) {
            this(type, title, subtitle, id, start, 0, item);
        }
        Row(int type, String title, String subtitle, String id, long start, long stop, JSONObject item) {
            this.type = type; this.title = title; this.subtitle = subtitle; this.id = id;
            this.start = start; this.stop = stop; this.item = item;
        }
        /**
         * The key combines type, id and start, so the same channel as a live tile ("1|id|0") and
         * as a programme tile ("2|id|start") gets distinct keys, and headers and all tiles differ
         * by type.
         */
        String key() { return type + "|" + id + "|" + start; }
    }
}
