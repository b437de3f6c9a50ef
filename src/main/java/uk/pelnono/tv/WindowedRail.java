package uk.pelnono.tv;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A horizontal strip of equal tiles where only the tiles in and near view exist. Tiles come from
 * the Binder, are bound to positions as they enter the window and go back to a spare pool as they
 * leave it. A RailScroller does the scrolling, so a focused tile is kept inside the keep margins.
 */
final class WindowedRail extends FrameLayout {
    /** Makes, fills and releases tiles; bind runs each time a tile takes a position. */
    interface Binder {
        View create();
        void bind(View tile, int position);
        void unbind(View tile);
    }

    interface TileVisitor { void visit(int position, View tile); }

    /** Tiles bound past each side of the visible span. */
    private static final int WINDOW = 2;

    private final Binder binder;
    private final int tileWidth, tileHeight, step, keepLeft, keepRight;
    private final RailScroller scroller;
    private final FrameLayout track;
    private final TreeMap<Integer, View> bound = new TreeMap<>();
    private final ArrayDeque<View> spare = new ArrayDeque<>();
    private int count;
    /** The position last focused, -1 for none; its tile is never released. */
    private int remembered = -1;

    WindowedRail(Context context, Binder binder, int tileWidthPx, int tileHeightPx, int gapPx,
                 int keepLeftPx, int keepRightPx) {
        super(context);
        this.binder = binder;
        tileWidth = tileWidthPx; tileHeight = tileHeightPx; step = tileWidthPx + gapPx;
        keepLeft = keepLeftPx; keepRight = keepRightPx;
        // Focused tiles grow past their box, so nothing here clips them.
        setClipChildren(false);
        setClipToPadding(false);
        scroller = new RailScroller(context, keepLeftPx, keepRightPx);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(OVER_SCROLL_NEVER);
        scroller.setClipChildren(false);
        scroller.setClipToPadding(false);
        track = new FrameLayout(context);
        track.setClipChildren(false);
        track.setMinimumHeight(tileHeightPx);
        scroller.addView(track, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scroller.setOnScrollChangeListener((view, x, y, oldX, oldY) -> window());
    }

    /** The padding goes to the scroller, so tiles scroll through it and the keep margins match it. */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        scroller.setPadding(left, top, right, bottom);
    }

    /** Positions at or past count are released; new ones in view are bound. */
    void setCount(int count) {
        this.count = count;
        if (remembered >= count) remembered = -1;
        track.setMinimumWidth(count > 0 ? count * step - (step - tileWidth) : 0);
        window();
    }

    /** Binds every bound tile again, in place. */
    void rebind() {
        for (Map.Entry<Integer, View> entry : bound.entrySet()) binder.bind(entry.getValue(), entry.getKey());
    }

    void forEachTile(TileVisitor visitor) {
        for (Map.Entry<Integer, View> entry : bound.entrySet()) visitor.visit(entry.getKey(), entry.getValue());
    }

    /**
     * A jump scrolls at once and moves the window to the position before focusing it, as for a far
     * or wrapped move; a step focuses the tile and the scroller brings it inside the keep margins.
     * Positions outside the count are ignored.
     */
    void focusPosition(int position, boolean jump) {
        if (position < 0 || position >= count) return;
        if (jump) {
            int left = scroller.getPaddingLeft() + position * step;
            int room = track.getWidth() - (scroller.getWidth() - scroller.getPaddingLeft() - scroller.getPaddingRight());
            scroller.scrollBy(RailWindow.scrollDelta(left, left + tileWidth, scroller.getScrollX(),
                    scroller.getWidth(), room, keepLeft, keepRight), 0);
            window();
        }
        show(position).requestFocus();
    }

    void noteFocus(int position) { remembered = position; }

    /** Lets the last focused tile be released like any other. */
    void clearFocusMemory() {
        remembered = -1;
        window();
    }

    /**
     * Binds the positions in view, widened by WINDOW tiles each side, and releases the rest. Before
     * the first layout the screen's width stands in for the strip's.
     */
    private void window() {
        int width = scroller.getWidth() > 0 ? scroller.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int[] range = RailWindow.range(scroller.getScrollX() - scroller.getPaddingLeft(), width, step, count, WINDOW);
        for (Iterator<Map.Entry<Integer, View>> it = bound.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, View> entry = it.next(); int position = entry.getKey();
            if (position < count && (position == remembered || position >= range[0] && position <= range[1])) continue;
            binder.unbind(entry.getValue());
            track.removeView(entry.getValue());
            spare.push(entry.getValue());
            it.remove();
        }
        for (int position = range[0]; position <= range[1]; position++) show(position);
    }

    /** The tile at position, taken from the spare pool or created and then bound when it has none. */
    private View show(int position) {
        View tile = bound.get(position);
        if (tile != null) return tile;
        tile = spare.isEmpty() ? binder.create() : spare.pop();
        LayoutParams params = new LayoutParams(tileWidth, tileHeight);
        params.leftMargin = position * step;
        track.addView(tile, params);
        bound.put(position, tile);
        binder.bind(tile, position);
        return tile;
    }
}
