/*
 * Runs a wall of video panes placed by a MultiLayout, each pane a frame holding an optional
 * PlayerView driven by its own DirectPlayback, plus a caption strip along the bottom. show()
 * rebuilds every pane for a layout, then set() and clear() start or stop playback in one pane. A
 * timed selection cue draws a ring around the selected pane and reveals captions: cueNow()
 * restarts the cue and posts refresh() to hide it again when it expires. refresh() also turns
 * sound on only for the pane whose index equals sound. onLayout() scales each relative layout rect
 * to the view's pixel size.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import okhttp3.OkHttpClient;

/**
 * The multi-screen wall: each tile is a {@link PlayerView} with its own
 * playback. Sound is routed to one tile at a time via {@link #setSound}.
 *
 * <p>Layout-agnostic: it lays out whatever relative rects {@link MultiLayout}
 * computes.
 */
final class MultiScreenView extends FrameLayout {

    /** What a pane shows. */
    static final class Pick {
        /**
         * Copied into each pane by set(); name and playlistName form the caption, and stream is
         * what the pane plays.
         */
        final String playlistId;
        final String playlistName;
        final String name;
        final DirectPlayback.Stream stream;

        Pick(String playlistId, String playlistName, String name,
             DirectPlayback.Stream stream) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
            this.name = name;
            this.stream = stream;
        }
    }

    private final Context context;
    private final OkHttpClient http;
    private final DnsCache dns;
    private final String userAgent;
    private final int startBufferMs;
    /**
     * Passed unchanged, with startBufferMs, to createSecondary for every pane's player.
     */
    private final int passthrough;

    private final SelectionCue cue = new SelectionCue();
    /**
     * Reuses refresh(), so when posted after the cue expires it redraws with the cue no longer
     * visible. It is held in a field so removeCallbacks can cancel the same instance.
     */
    private final Runnable hideCue = this::refresh;

    /**
     * Starts empty, so releaseAll() and refresh() before the first show() loop over nothing.
     */
    private Tile[] tiles = new Tile[0];
    private MultiLayout layout = MultiLayout.FOUR;
    /**
     * Indices into tiles; show() resets both to the first pane.
     */
    private int selected;
    private int sound;

    MultiScreenView(Context context, OkHttpClient http, DnsCache dns,
                    String userAgent, int startBufferMs, int passthrough) {
        super(context);
        this.context = context;
        this.http = http;
        this.dns = dns;
        this.userAgent = userAgent;
        this.startBufferMs = startBufferMs;
        this.passthrough = passthrough;
        setBackgroundColor(0xFF000000);
        // Never takes focus itself.
        setFocusable(false);
        setVisibility(GONE);
    }

    MultiLayout layout() {
        return layout;
    }

    int selected() {
        return selected;
    }

    int sound() {
        return sound;
    }

    int count() {
        return tiles.length;
    }

    /**
     * Returns null for an empty pane.
     */
    Pick pick(int index) {
        return tiles[index].pick;
    }

    void show(MultiLayout wanted) {
        // Carry over the picks of the panes that fit in the new layout.
        int keep = wanted.count();
        // carry is sized by the new layout, and only indices below keep are copied. Going from 4
        // panes to 2 keeps the picks of panes 0 and 1. Going from 2 to 4 leaves carry[2] and
        // carry[3] null, so those panes show a prompt. The picks must be read before releaseAll()
        // discards the old tiles.
        Pick[] carry = new Pick[keep];
        for (int i = 0; i < tiles.length; i++) {
            if (i < keep) carry[i] = tiles[i].pick;
        }
        releaseAll();
        layout = wanted;
        tiles = new Tile[wanted.count()];
        selected = 0;
        sound = 0;
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Tile(context);
            addView(tiles[i].frame);
        }
        // releaseAll() hid the view, so it is shown again before the panes start.
        setVisibility(VISIBLE);
        for (int i = 0; i < tiles.length; i++) {
            tiles[i].pick = null;
            if (carry[i] != null) set(i, carry[i]);
            else prompt(i);
        }
        cueNow();
        requestLayout();
    }

    void set(int index, Pick pick) {
        Tile tile = tiles[index];
        stop(tile);
        tile.pick = pick;
        // The listener captures this tile and index. After clear() nulls pick, later state
        // callbacks return early.
        tile.playback = new DirectPlayback(context, http, dns, userAgent,
                (state, reason) -> {
                    if (tile.pick == null) return;
                    // A reconnect shows the cue so the "Reconnecting…" caption becomes visible.
                    // It comes first, as the cue's refresh puts back the plain caption.
                    if (state.equals("reconnecting")) cueNow();
                    tile.label.setText(caption(index, tile.pick)
                            + (state.equals("reconnecting") ? " · Reconnecting…"
                            : ""));
                });
        ExoPlayer player = tile.playback.createSecondary(startBufferMs,
                passthrough);
        tile.view = new PlayerView(context);
        tile.view.setUseController(false);
        tile.view.setFocusable(false);
        tile.view.setBackgroundColor(0xFF000000);
        tile.view.setShutterBackgroundColor(0xFF000000);
        tile.view.setPlayer(player);
        View surface = tile.view.getVideoSurfaceView();
        // Only a SurfaceView gets the overlay ordering; any other surface type is left as it is.
        if (surface instanceof SurfaceView) {
            // Stack the video surface as a media overlay.
            ((SurfaceView) surface).setZOrderMediaOverlay(true);
        }
        // Inserting at index 0 puts the video beneath the label, so the caption draws on top of
        // it.
        tile.frame.addView(tile.view, 0,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tile.playback.play(pick.stream);
        refresh();
    }

    void clear(int index) {
        stop(tiles[index]);
        tiles[index].pick = null;
        prompt(index);
        refresh();
    }

    private void prompt(int index) {
        tiles[index].label.setText("Screen " + (index + 1)
                + " · press OK to choose a channel");
    }

    /**
     * Each step is guarded and then nulled, so stopping an empty or already stopped pane does
     * nothing.
     */
    private void stop(Tile tile) {
        if (tile.playback != null) {
            tile.playback.release();
            tile.playback = null;
        }
        if (tile.view != null) {
            tile.view.setPlayer(null);
            tile.frame.removeView(tile.view);
            tile.view = null;
        }
    }

    void releaseAll() {
        // Cancels any pending cue expiry before the panes are discarded.
        removeCallbacks(hideCue);
        for (Tile tile : tiles) {
            stop(tile);
            removeView(tile.frame);
        }
        tiles = new Tile[0];
        setVisibility(GONE);
    }

    void move(int direction) {
        // The layout maps the current index and direction to the new one; restarting the cue makes
        // the ring follow the selection.
        selected = layout.move(selected, direction);
        cueNow();
    }

    /** Shows the selection cue now and schedules a refresh for when it expires. */
    private void cueNow() {
        cue.touch(SystemClock.uptimeMillis());
        refresh();
        // Removing first keeps at most one pending hide. Repeated moves therefore extend the cue
        // instead of hiding it at the earlier deadline.
        removeCallbacks(hideCue);
        postDelayed(hideCue, cue.remaining(SystemClock.uptimeMillis()));
    }

    void setSound(int index) {
        // The index is not range-checked; a value matching no pane leaves every pane muted at the
        // next refresh().
        sound = index;
        cueNow();
    }

    private String caption(int index, Pick pick) {
        // For the sound pane, a pick named "News" from playlist "Home" gives "Sound · News ·
        // Home".
        return (index == sound ? "Sound · " : "") + pick.name + " · " + pick.playlistName;
    }

    private void refresh() {
        boolean cued = cue.visible(SystemClock.uptimeMillis());
        for (int i = 0; i < tiles.length; i++) {
            Tile tile = tiles[i];
            boolean filled = tile.pick != null;
            if (cued && i == selected) {
                // Black fill with a 3 dp white stroke. Padding equal to the stroke keeps the
                // player inside the ring instead of covering it.
                GradientDrawable ring = new GradientDrawable();
                ring.setColor(0xFF000000);
                ring.setStroke(GuideTokens.dp(context, 3), 0xFFFFFFFF);
                tile.frame.setBackground(ring);
                int stroke = GuideTokens.dp(context, 3);
                tile.frame.setPadding(stroke, stroke, stroke, stroke);
            } else {
                tile.frame.setBackgroundColor(0xFF000000);
                tile.frame.setPadding(0, 0, 0, 0);
            }
            // Only panes that are playing have a playback to switch.
            if (tile.playback != null) tile.playback.setSound(i == sound);
            // Rewrites the caption so the "Sound · " prefix follows the sound pane and any
            // reconnect suffix is dropped.
            if (filled) tile.label.setText(caption(i, tile.pick));
            // Filled panes show their caption only while the cue is visible;
            // empty panes always show their prompt.
            tile.label.setVisibility(!filled || cued ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < tiles.length; i++) {
            float[] rect = layout.tile(i);
            // Each relative rect is scaled separately. For example, {0.5, 0, 0.5, 0.5} in a
            // 1920×1080 view gives l=960, t=0, w=960, h=540.
            int l = Math.round(rect[0] * width);
            int t = Math.round(rect[1] * height);
            int w = Math.round(rect[2] * width);
            int h = Math.round(rect[3] * height);
            // Each frame is measured at exactly its rect's size before layout, so its children
            // fill that size.
            tiles[i].frame.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            tiles[i].frame.layout(l, t, l + w, t + h);
        }
    }

    /**
     * The frame and label live as long as the pane; playback, view and pick are null while the
     * pane is empty.
     */
    private final class Tile {
        final FrameLayout frame;
        final TextView label;
        DirectPlayback playback;
        PlayerView view;
        Pick pick;

        Tile(Context context) {
            frame = new FrameLayout(context);
            label = new TextView(context);
            label.setTextColor(0xFFFFFFFF);
            label.setTextSize(13f);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            int pad = GuideTokens.dp(context, 8);
            label.setPadding(pad, GuideTokens.dp(context, 3), pad,
                    GuideTokens.dp(context, 3));
            // A translucent black strip (alpha 150 of 255) keeps the white text readable over
            // video.
            label.setBackgroundColor(Color.argb(150, 0, 0, 0));
            // Hidden at first; refresh() decides when it is visible.
            label.setVisibility(GONE);
            frame.addView(label, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }
}
