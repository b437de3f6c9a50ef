/*
 * Lays out a vertically scrolling stack of horizontal poster rails built from a JSON array of
 * sections, and creates rail views only as they are needed. set queues every section that has
 * items in waiting and builds the first few rails. Scroll and layout changes (fillVisible), tile
 * focus and focusItem then pull more sections off the front of that queue. Each rail keeps its
 * items with duplicate ids removed and leaves tile views to a WindowedRail through Binder, which
 * asks the Host for artwork only once loadArt has marked the rail loaded. Category rails ask the
 * Host to expand them and receive their items back through fill.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Discover shelves: a vertical list of rails, each a horizontally windowed row of tiles.
 */
final class DiscoverRows extends FrameLayout {

    /**
     * Callbacks through which the rows report focus, open, hold and edge movement, and obtain
     * artwork and category items.
     */
    interface Host {
        /** A tile was focused, update the detail pane. */
        void focus(JSONObject item);

        /** (Re)bind art for one item. */
        void artwork(JSONObject item, ImageView image);

        /** Ask the caller to load the items of a category row. */
        default void expand(String id) {
        }

        /** Open one tile. */
        void open(JSONObject item);

        /** Long-press or menu key on one tile. */
        default void hold(JSONObject item) {
        }

        /** Past the top of the first row. */
        void top();

        /** Past the left of any row. */
        void edge();
    }

    /**
     * The strip's left margin is set to minus this many dp, so tiles extend past the rail's left
     * bound.
     */
    private static final int BLEED = 28;
    private static final int INSET = 12;
    /**
     * How many rails beyond the last visible or focused one are built ahead of time.
     */
    private static final int AHEAD = 3;
    private static final int EDGE_RIGHT = 48;
    private static final int POSTER_W = 128;
    private static final int POSTER_H = 192;

    /**
     * Per-tile view holder kept in the tile's R.id.rail_tile tag; position stays -1 until the
     * first bind, and itemOf treats that as no item.
     */
    private static final class Tile {
        ImageView image;
        TextView fallback;
        ProgressBar bar;
        int position = -1;
    }

    /**
     * index equals the rail's place in rails because addRail assigns rails.size() just before
     * appending.
     */
    private final class Rail {
        final int index;
        final String id;
        final LinearLayout view;
        final List<JSONObject> items = new ArrayList<>();
        /**
         * Ids already added, so add drops any later item that repeats an id.
         */
        final Set<String> ids = new HashSet<>();
        WindowedRail strip;
        /**
         * Set by addRail before its single host.expand call; retry calls expand again without
         * checking it.
         */
        boolean expanding;
        /**
         * Once true, bind requests real artwork from the host; only clear discards it, by dropping
         * the rail.
         */
        boolean loaded;

        Rail(int index, String id, LinearLayout view) {
            this.index = index;
            this.id = id;
            this.view = view;
        }

        void add(JSONObject item) {
            if (ids.add(item.optString("id"))) {
                items.add(item);
            }
        }
    }

    private final Host host;
    private final ScrollView scroll;
    private final LinearLayout box;
    private final List<Rail> rails = new ArrayList<>();
    /**
     * Sections not yet built into rails, kept in display order; buildThrough always removes from
     * the front.
     */
    private final List<JSONObject> waiting = new ArrayList<>();
    /**
     * Last focused rail and tile position, which restoreFocus returns to.
     */
    private Rail lastRail;
    private int lastPosition;
    /**
     * Item id still to focus once fill brings it in; any key press on a tile cancels it.
     */
    private String focusWhenFilled;

    DiscoverRows(Context context, Host host) {
        super(context);
        this.host = host;
        setClipChildren(false);
        setClipToPadding(false);

        // Top fading edge strength is forced to 0, so only the bottom edge of the enabled vertical
        // fade shows.
        scroll = new ScrollView(context) {
            // No fade at the top edge.
            @Override
            protected float getTopFadingEdgeStrength() {
                return 0;
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false);
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(dpToPx(24));
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setClipChildren(false);
        // Adds 120dp of scrollable space below the last rail.
        box.setPadding(0, 0, 0, dpToPx(120));
        scroll.addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> fillVisible());
        // Only a change in the box's height re-runs fillVisible, which happens as rails are added
        // or re-measured; pure moves are ignored.
        box.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if ((b - t) != (ob - ot)) fillVisible();
        });
    }

    /**
     * Finds the first and last rails that overlap the viewport [scrollY, scrollY + height), builds
     * AHEAD rails past the last, and loads art for the visible range. Example: with rails 0 to 2
     * visible it builds through index 5, and loadArt also marks each row's next rail, so rails 0
     * to 3 get art.
     */
    private void fillVisible() {
        int height = scroll.getHeight();
        if (height <= 0 || rails.isEmpty()) return;
        int y = scroll.getScrollY();
        int lastVisible = -1;
        int firstVisible = -1;
        for (Rail r : rails) {
            int top = r.view.getTop();
            int bottom = r.view.getBottom();
            // Rails not yet laid out (zero height) and rails fully above or below the viewport are
            // skipped.
            if (bottom <= top || bottom <= y || top >= y + height) continue;
            if (firstVisible < 0) firstVisible = r.index;
            lastVisible = r.index;
        }
        if (lastVisible < 0) return;
        buildThrough(lastVisible + AHEAD);
        for (int i = firstVisible; i <= lastVisible; i++) loadArt(i);
    }

    private int dpToPx(int dp) {
        return GuideTokens.dp(getContext(), dp);
    }

    boolean isEmpty() {
        return rails.isEmpty();
    }

    void clear() {
        box.removeAllViews();
        rails.clear();
        waiting.clear();
        lastRail = null;
        lastPosition = 0;
        focusWhenFilled = null;
    }

    /**
     * Replaces all content; null sections and sections whose items are missing or empty are
     * dropped, so rail indexes count only the kept sections.
     */
    void set(org.json.JSONArray sections) {
        clear();
        for (int r = 0; r < sections.length(); r++) {
            JSONObject section = sections.optJSONObject(r);
            if (section == null) continue;
            org.json.JSONArray items = section.optJSONArray("items");
            if (items != null && items.length() != 0) waiting.add(section);
        }
        // Build the first rails up front; fillVisible builds deeper ones
        // as the user scrolls towards them.
        final int INITIAL_RAILS = 4;
        // buildThrough loops while rails.size() <= count, so this builds indexes 0 to 4, five
        // rails.
        buildThrough(INITIAL_RAILS);
        scroll.scrollTo(0, 0);
        // Only the first rail (and, via loadArt, the second) starts with real artwork.
        if (!rails.isEmpty()) loadArt(0);
    }

    /**
     * Builds rails from waiting until index count exists or waiting runs out; a count already
     * reached does nothing.
     */
    private void buildThrough(int count) {
        while (rails.size() <= count && !waiting.isEmpty()) {
            JSONObject section = waiting.remove(0);
            addRail(section.optString("id"), section.optString("title"),
                    section.optJSONArray("items"));
        }
    }

    private void addRail(String id, String label, org.json.JSONArray initial) {
        // Taken before the rail is appended, so it matches the rail's place in rails.
        int index = rails.size();

        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setClipChildren(false);
        TextView header = new TextView(getContext());
        header.setText(label);
        header.setTextSize(16);
        GuideTokens.text(header, GuideTokens.Role.TEXT);
        header.setTypeface(GuideTokens.bold());
        header.setIncludeFontPadding(false);
        header.setPadding(dpToPx(INSET), dpToPx(10), 0, dpToPx(6));
        view.addView(header, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Rail rail = new Rail(index, id, view);
        // Null entries are skipped and repeated ids are dropped by Rail.add.
        for (int i = 0; i < initial.length(); i++) {
            JSONObject item = initial.optJSONObject(i);
            if (item != null) rail.add(item);
        }

        int tileW = dpToPx(POSTER_W);
        int tileH = dpToPx(POSTER_H);
        int gap = dpToPx(14);
        int edge = dpToPx(40);
        rail.strip = new WindowedRail(getContext(), new Binder(rail),
                tileW, tileH, gap, edge, dpToPx(EDGE_RIGHT));
        rail.strip.setPadding(edge, dpToPx(8), dpToPx(EDGE_RIGHT), dpToPx(10));

        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = -dpToPx(BLEED);

        view.addView(rail.strip, lp);
        // Called after the initial items are added, so the strip starts with the right count.
        rail.strip.setCount(rail.items.size());
        rails.add(rail);
        box.addView(view, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Category rails ask the host for their items; the host answers through fill with the same
        // id.
        if (id.startsWith("category:") && !rail.expanding) {
            rail.expanding = true;
            host.expand(id);
        }
    }

    /**
     * Maps a tile view to its item through the Tile tag; returns null for an unbound tile
     * (position -1) or a position past the rail's items.
     */
    private JSONObject itemOf(Rail rail, View tile) {
        Object tag = tile.getTag(R.id.rail_tile);
        if (!(tag instanceof Tile)) return null;
        int pos = ((Tile) tag).position;
        return pos >= 0 && pos < rail.items.size() ? rail.items.get(pos) : null;
    }

    /**
     * Marks rowIndex and the rail after it as loaded and rebinds their strips, so bind begins
     * asking the host for art. Rails already loaded are skipped, so each rail is rebound at most
     * once here; for rowIndex 2 with three rails only rail 2 is touched.
     */
    private void loadArt(int rowIndex) {
        for (int i = rowIndex; i <= rowIndex + 1 && i < rails.size(); i++) {
            Rail rail = rails.get(i);
            if (rail.loaded) continue;
            rail.loaded = true;
            rail.strip.rebind();
        }
    }

    /**
     * Rebinds artwork on every shown tile whose ImageView tag equals url, across all rails, and
     * marks its poster arrived; positions past the items are skipped.
     */
    void artworkReady(String url) {
        for (Rail rail : rails) {
            rail.strip.forEachTile((position, tile) -> {
                Tile cell = (Tile) tile.getTag(R.id.rail_tile);
                if (position >= rail.items.size() || !url.equals(cell.image.getTag())) return;
                host.artwork(rail.items.get(position), cell.image);
                GuideTokens.posterArrived(cell.image, cell.fallback);
            });
        }
    }

    /**
     * Marks the poster missing on every shown tile whose ImageView tag equals url.
     */
    void artworkMissing(String url) {
        for (Rail rail : rails) {
            rail.strip.forEachTile((position, tile) -> {
                Tile cell = (Tile) tile.getTag(R.id.rail_tile);
                if (url.equals(cell.image.getTag())) GuideTokens.posterMissing(cell.image, cell.fallback);
            });
        }
    }

    /**
     * Appends items to every rail with this id, dropping repeated ids, and resizes each strip;
     * null items arrays are ignored.
     */
    void fill(String id, org.json.JSONArray items) {
        if (items == null) return;
        for (Rail rail : rails) {
            if (!rail.id.equals(id)) continue;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) rail.add(item);
            }
            rail.strip.setCount(rail.items.size());
        }
        // Retry a pending focus request now that more items exist.
        if (focusWhenFilled != null && focusBuilt(focusWhenFilled)) focusWhenFilled = null;
    }

    /**
     * Focuses now if possible; otherwise remembers the id so a later fill can retry.
     */
    void focusItemWhenFilled(String itemId) {
        if (!focusItem(itemId)) focusWhenFilled = itemId;
    }

    /**
     * Calls host.expand once for each rail with this id, regardless of the expanding flag.
     */
    void retry(String id) {
        for (Rail rail : rails) {
            if (rail.id.equals(id)) host.expand(id);
        }
    }

    /**
     * Climbs from the tile to its rail view, the box's direct child; tiles not inside the box are
     * ignored.
     */
    private void snapTo(View tile) {
        View row = tile;
        while (row.getParent() != box && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        if (row.getParent() != box) return;

        View movedRow = row;
        // Posted so the offsets below are read after the current layout pass.
        post(() -> {
            // The tile or its rail may have been detached, for example by clear, before this runs.
            if (tile.getParent() == null || movedRow.getParent() != box) return;
            Rect rect = new Rect(0, 0, tile.getWidth(), tile.getHeight());
            box.offsetDescendantRectToMyCoords(tile, rect);
            int viewport = scroll.getHeight();
            int maximumY = rect.bottom - viewport;
            int minimumY = movedRow.getTop();
            // Scrolls the rail's top to the viewport top unless that leaves the tile's bottom
            // below the viewport. Example: viewport 1000, rail top 1900, tile bottom 3200 gives
            // maximumY 2200 > 1900, so with a 288px tile the target is 2200 + round(288 × 0.035) =
            // 2210.
            int targetY = maximumY > minimumY
                    // Leave room for the focused tile's 1.07x lift.
                    ? maximumY + Math.round(tile.getHeight() * (1.07f - 1f) / 2f) : minimumY;
            scroll.smoothScrollTo(0, targetY);
        });
    }

    /**
     * Posted so it runs after pending layout; falls back to the first tile of the first rail when
     * the remembered rail was cleared.
     */
    void restoreFocus() {
        post(() -> {
            if (lastRail != null && rails.contains(lastRail)) {
                lastRail.strip.focusPosition(lastPosition, false);
            } else if (!rails.isEmpty()) {
                rails.get(0).strip.focusPosition(0, true);
            }
        });
    }

    /**
     * Searches built rails first, then scans waiting in order. Waiting entry i will become rail
     * index rails.size() + i, so with 5 rails and the item in waiting[2], buildThrough(7) builds
     * rails 5 to 7 and the item is then found. Returns false if no rail or waiting section holds
     * it.
     */
    boolean focusItem(String itemId) {
        if (focusBuilt(itemId)) return true;
        for (int i = 0; i < waiting.size(); i++) {
            org.json.JSONArray items = waiting.get(i).optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                if (item != null && item.optString("id").equals(itemId)) {
                    // Build through the waiting rail that holds the item.
                    buildThrough(rails.size() + i);
                    return focusBuilt(itemId);
                }
            }
        }
        return false;
    }

    /**
     * Focuses the first match in rail order, loading that rail's art first.
     */
    private boolean focusBuilt(String itemId) {
        for (Rail rail : rails) {
            for (int j = 0; j < rail.items.size(); j++) {
                if (rail.items.get(j).optString("id").equals(itemId)) {
                    loadArt(rail.index);
                    rail.strip.focusPosition(j, true);
                    return true;
                }
            }
        }
        return false;
    }

    int railCount() {
        return rails.size();
    }

    /**
     * Copies the five playback fields from saved into every item with the same id in any rail,
     * leaving fields saved lacks untouched, then rebinds only rails that changed so their progress
     * bars update.
     */
    void progress(JSONObject saved) {
        if (saved == null) return;
        for (Rail rail : rails) {
            boolean touched = false;
            for (int i = 0; i < rail.items.size(); i++) {
                JSONObject item = rail.items.get(i);
                if (!item.optString("id").equals(saved.optString("id"))) continue;
                touched = true;
                String[] fields = {"position", "duration", "percent", "completed", "updated"};
                for (String field : fields) {
                    try {
                        if (saved.has(field)) item.put(field, saved.get(field));
                    } catch (org.json.JSONException e) {}
                }
            }
            if (touched) rail.strip.rebind();
        }
    }

    /**
     * Per-rail adapter for WindowedRail: create builds a reusable tile view, bind fills it for a
     * position, and unbind resets it.
     */
    private final class Binder implements WindowedRail.Binder {
        private final Rail rail;

        Binder(Rail rail) {
            this.rail = rail;
        }

        @Override
        public View create() {
            // Tile layers are the fallback title at the back, the poster image over it and a 4dp
            // progress bar along the bottom; the ring foreground only shows in the focused state.
            FrameLayout tile = new FrameLayout(getContext());
            GuideTokens.clipRounded(tile);
            tile.setFocusable(true);
            tile.setClickable(true);
            Drawable ring = GuideTokens.ring(getContext());
            StateListDrawable foreground = new StateListDrawable();
            foreground.addState(new int[]{android.R.attr.state_focused}, ring);
            tile.setForeground(foreground);
            Tile cell = new Tile();
            TextView fallback = new TextView(getContext());
            fallback.setTextSize(13);
            fallback.setGravity(Gravity.CENTER);
            fallback.setMaxLines(4);
            fallback.setEllipsize(TextUtils.TruncateAt.END);
            GuideTokens.text(fallback, GuideTokens.Role.SECONDARY);
            fallback.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            fallback.setIncludeFontPadding(false);
            // TextViews (unlike ImageViews) shrink to their text and hug
            // top-start, so an explicit full-size frame centres them at any
            // text length and wrapping.
            tile.addView(fallback, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The image carries its fallback TextView in the R.id.poster_fallback tag.
            image.setTag(R.id.poster_fallback, fallback);
            tile.addView(image, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ProgressBar bar = new ProgressBar(getContext(), null,
                    android.R.attr.progressBarStyleHorizontal);
            // A max of 100 matches the item's percent field set in bind.
            bar.setMax(100);
            bar.setProgressTintList(ColorStateList.valueOf(GuideTokens.BRAND));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(150, 0, 0, 0)));
            tile.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(4), Gravity.BOTTOM));
            cell.image = image;
            cell.fallback = fallback;
            cell.bar = bar;
            // itemOf, bind and the artwork callbacks all read the Tile holder from this tag.
            tile.setTag(R.id.rail_tile, cell);
            tile.setOnClickListener(view -> {
                JSONObject item = itemOf(rail, view);
                if (item != null) host.open(item);
            });
            tile.setOnLongClickListener(view -> {
                JSONObject item = itemOf(rail, view);
                if (item == null) return false;
                host.hold(item);
                return true;
            });
            // On focus, records the tile as the remembered focus and clears the previous rail's
            // focus memory so only one rail keeps it. It then tells the host, builds ahead, loads
            // art and scrolls the rail into view.
            tile.setOnFocusChangeListener((view, focused) -> {
                GuideTokens.lift(view, focused);
                if (!focused) return;
                Tile c = (Tile) view.getTag(R.id.rail_tile);
                JSONObject item = itemOf(rail, view);
                if (item == null) return;
                if (lastRail != null && lastRail != rail) lastRail.strip.clearFocusMemory();
                lastRail = rail;
                lastPosition = c.position;
                rail.strip.noteFocus(c.position);
                host.focus(item);
                // Build rails ahead of this one and load this rail's art.
                buildThrough(rail.index + AHEAD);
                loadArt(rail.index);
                snapTo(view);
            });
            tile.setOnKeyListener((view, key, event) -> {
                // Only key-down events are handled; any handled key cancels a pending
                // focusWhenFilled so a later fill does not pull focus away from the user.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                focusWhenFilled = null;
                Tile c = (Tile) view.getTag(R.id.rail_tile);
                if (key == KeyEvent.KEYCODE_MENU) {
                    // Repeats are consumed but ignored, so holding the menu key calls hold once.
                    if (event.getRepeatCount() == 0) {
                        JSONObject item = itemOf(rail, view);
                        if (item != null) host.hold(item);
                    }
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // At the start of a rail hand focus to the host.
                    if (c.position <= 0) {
                        host.edge();
                    } else {
                        rail.strip.focusPosition(c.position - 1, false);
                    }
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // RailWindow.after picks the next position; a wrap back
                    // to the start is flagged to the strip.
                    int next = RailWindow.after(c.position, rail.items.size());
                    rail.strip.focusPosition(next,
                            next == 0 && c.position != 0);
                    return true;
                }
                // Up from the first rail leaves the rows through host.top.
                if (key == KeyEvent.KEYCODE_DPAD_UP && rail.index == 0) {
                    host.top();
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_UP) {
                    int target = rail.index + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                    // Move to the first tile of the neighbouring rail.
                    if (target >= 0 && target < rails.size()) {
                        rails.get(target).strip.focusPosition(0, true);
                    }
                    // Consumed even with no neighbouring rail, so focus stays put on the last
                    // rail.
                    return true;
                }
                return false;
            });
            return tile;
        }

        @Override
        public void bind(View tile, int position) {
            Tile cell = (Tile) tile.getTag(R.id.rail_tile);
            cell.position = position;
            JSONObject item = position < rail.items.size() ? rail.items.get(position) : null;
            if (item == null) return;
            String title = GuideTokens.vodTitle(item);
            cell.fallback.setText(title);
            tile.setContentDescription(title);
            int percent = item.optInt("percent");
            cell.bar.setProgress(percent);
            // optInt yields 0 for a missing percent, so the bar stays hidden until playback
            // progress exists.
            cell.bar.setVisibility(percent > 0 ? View.VISIBLE : View.GONE);
            // Rails not yet loaded get a cleared image tag and drawable, so a reused view shows no
            // stale poster and artworkReady cannot match its old url.
            if (rail.loaded) {
                host.artwork(item, cell.image);
            } else {
                cell.image.setTag(null);
                cell.image.setImageDrawable(null);
            }
            GuideTokens.posterBound(cell.image, cell.fallback, VodBrowser.hasArt(item));
        }

        @Override
        public void unbind(View tile) {
            GuideTokens.rest(tile);
        }
    }
}
