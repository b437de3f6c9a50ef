/*
 * Turns touch, pinch and pointer-scroll input on a player view into calls on a Host. onTouch must
 * receive every touch event: it feeds the scale and gesture detectors, which call back into this
 * class, and then ends any drag on up or cancel. The first scroll that moves past the slop sets a
 * mode (brightness, volume, channel, scrub or swipe) from the drag direction, the third of the
 * screen where it started, and whether the Host is playing on demand. That mode stays fixed until
 * finish resets it. Values captured in onDown are the baseline for every step of the drag.
 */
package uk.pelnono.tv;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.Locale;

final class TouchInput
        implements GestureDetector.OnGestureListener,
                GestureDetector.OnDoubleTapListener,
                ScaleGestureDetector.OnScaleGestureListener {
    interface Host {
        boolean vod();
        void scrub(long targetMs, boolean commit);
        void seekBy(long deltaMs);
        void togglePause();
        void toggleOverlay();
        void zap(int direction);
        void hold();
        void info();
        void zoom(boolean inward);
        void level(String text);   // null dismisses the indicator
        void back();
    }

    /** Full screen width is this much media time. */
    static final long SCRUB_SPAN_MS = 180_000L;
    /** Vertical swipe past this fraction of the screen height switches channel. */
    static final float ZAP_SHARE = 0.12f;

    /**
     * Drag modes; onScroll chooses one once per gesture and finish acts on it and returns to NONE.
     */
    private static final int NONE = 0, BRIGHTNESS = 1, VOLUME = 2, CHANNEL = 3, SCRUB = 4, SWIPE = 5;

    private final Activity activity;
    private final View view;
    private final Host host;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scale;
    private final AudioManager audio;
    private final int slop;

    private float downX, downY;
    private int mode = NONE;
    private float startBrightness;
    private int startVolume;
    private boolean scaling;
    private float pinch = 1f;
    private long lastScroll;

    TouchInput(Activity activity, View view, Host host) {
        this.activity = activity;
        this.view = view;
        this.host = host;
        gestures = new GestureDetector(activity, this);
        gestures.setOnDoubleTapListener(this);
        gestures.setIsLongpressEnabled(true);
        scale = new ScaleGestureDetector(activity, this);
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Twice the platform slop, so small wobbles during taps do not start a drag.
        slop = ViewConfiguration.get(activity).getScaledTouchSlop() * 2;
    }

    /** Maps a horizontal drag linearly to media time, a full width being SCRUB_SPAN_MS. */
    static long scrubMs(float dragPixels, float widthPixels) {
        if (widthPixels <= 0) return 0;
        // For example a 540 px drag on a 1080 px screen gives 90,000 ms; a leftward drag gives a
        // negative value.
        return Math.round(dragPixels / widthPixels * SCRUB_SPAN_MS);
    }

    /** Dragging up raises the level; a full screen height moves 1.4 times the range. */
    static int level(int startLevel, int max, float dragY, float heightPixels) {
        if (heightPixels <= 0 || max <= 0) return startLevel;
        // For example start 5, max 15 and a 540 px upward drag on 1080 px gives 5 + 10.5 rounded,
        // which is 16, clamped to 15.
        int next = startLevel + Math.round(-dragY / heightPixels * max * 1.4f);
        return Math.max(0, Math.min(max, next));
    }

    static float brightness(float start, float dragY, float heightPixels) {
        if (heightPixels <= 0) return start;
        // For example start 0.5 and a 270 px downward drag on 1080 px gives 0.15; the result never
        // goes below 0.02.
        float next = start - dragY / heightPixels * 1.4f;
        return Math.max(0.02f, Math.min(1f, next));
    }

    /**
     * Formats a signed offset, for example -75,000 ms as "-1:15" and 3,725,000 ms as "+1:02:05";
     * zero shows as "+0:00".
     */
    static String offset(long ms) {
        long seconds = Math.abs(ms) / 1000;
        String value = seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d",
                        seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
        return (ms < 0 ? "-" : "+") + value;
    }

    boolean onTouch(MotionEvent event) {
        // The scale detector sees each event first, so onScaleBegin can set scaling before the
        // gesture detector reports a scroll.
        scale.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            finish(event, action == MotionEvent.ACTION_UP);
        return true;
    }

    /** Mouse wheels and touchpads deliver scroll as generic motion, not touch. */
    boolean onGenericMotion(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_SCROLL
                || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return false;
        float horizontal = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
        float vertical = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        // The axis with the larger movement wins; positive values seek forward 30 s or zap to
        // channel +1, negative ones go back 10 s or to -1.
        float rolled = Math.abs(vertical) >= Math.abs(horizontal) ? vertical : horizontal;
        if (rolled == 0) return false;
        // Scroll events within 250 ms of the last handled one are swallowed.
        long now = event.getEventTime();
        if (now - lastScroll < 250) return true;
        lastScroll = now;
        if (host.vod()) host.seekBy(rolled > 0 ? 30_000 : -10_000);
        else host.zap(rolled > 0 ? 1 : -1);
        return true;
    }

    private void finish(MotionEvent event, boolean completed) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        // mode is cleared before any Host call so the delayed check for brightness and volume can
        // tell whether a new drag has started.
        int given = mode;
        mode = NONE;
        switch (given) {
            case SCRUB:
                if (completed) {
                    host.level(null);
                    host.scrub(scrubMs(dx, view.getWidth()), true);
                } else host.level(null);
                break;
            case CHANNEL:
                // Upward swipes (negative dy) zap +1; on a 1080 px view the swipe must cover at
                // least 129.6 px.
                if (completed && Math.abs(dy) >= view.getHeight() * ZAP_SHARE)
                    host.zap(dy < 0 ? 1 : -1);
                break;
            case SWIPE:
                // Only a leftward swipe longer than 15% of the width opens info.
                if (completed && dx < -view.getWidth() * 0.15f) host.info();
                break;
            case BRIGHTNESS:
            case VOLUME:
                view.postDelayed(() -> {
                    // The level indicator is hidden after 700 ms unless another drag has set a
                    // mode by then.
                    if (mode == NONE) host.level(null);
                }, 700);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        mode = NONE;
        scaling = false;
        // Volume and brightness at touch-down are the baselines that the level and brightness
        // helpers offset from during the drag.
        startVolume = audio != null ? audio.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
        float current = activity.getWindow().getAttributes().screenBrightness;
        // A negative window brightness means the window follows the system setting, so the system
        // value is read instead.
        startBrightness = current >= 0 ? current : systemBrightness();
        return true;
    }

    private float systemBrightness() {
        try {
            int value = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            // The system setting runs 0 to 255, so 128 maps to about 0.5; if it cannot be read,
            // 0.5 is used.
            return value / 255f;
        } catch (Settings.SettingNotFoundException | RuntimeException missing) {
            return 0.5f;
        }
    }

    @Override
    public boolean onScroll(MotionEvent first, MotionEvent current, float ignoredX, float ignoredY) {
        // Multi-finger movement and pinches never start or continue a drag mode.
        if (scaling || current.getPointerCount() > 1) return false;
        float dx = current.getX() - downX;
        float dy = current.getY() - downY;
        if (mode == NONE) {
            if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) {
                int z = zone(downX, view.getWidth());
                // Left third controls brightness and right third controls volume when audio is
                // available. Otherwise a vertical drag zaps channels, but only when not playing on
                // demand.
                mode = z < 0 ? BRIGHTNESS : z > 0 && audio != null ? VOLUME
                        : host.vod() ? NONE : CHANNEL;
                // With mode still NONE, later scroll events re-run this choice.
                if (mode == NONE) return false;   // let it fall through to nothing
            } else if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                // Horizontal drags scrub when playing on demand; otherwise they become a swipe,
                // which is judged only when the finger lifts.
                mode = host.vod() ? SCRUB : SWIPE;
            } else {
                return false;
            }
        }
        switch (mode) {
            case BRIGHTNESS: {
                float value = brightness(startBrightness, dy, view.getHeight());
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.screenBrightness = value;
                activity.getWindow().setAttributes(params);
                host.level("Brightness " + Math.round(value * 100) + "%");
                break;
            }
            case VOLUME: {
                int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int step = level(startVolume, max, dy, view.getHeight());
                // The volume is set only when the step changes, not on every move event.
                if (step != audio.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                    try {
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, step, 0);
                    } catch (SecurityException ignored) {
                        // The change may be refused; the indicator still shows.
                    }
                }
                // Percent is of the stream maximum, for example step 7 of 15 shows 47%.
                host.level(step == 0 ? "Muted" : "Volume " + Math.round(step * 100f / Math.max(1, max)) + "%");
                break;
            }
            case SCRUB:
                host.scrub(scrubMs(dx, view.getWidth()), false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        host.toggleOverlay();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (!host.vod()) {
            host.toggleOverlay();
            return true;
        }
        // On demand, a double tap in the left third goes back 10 s, in the right third goes
        // forward 30 s, and in the middle toggles pause.
        switch (zone(event.getX(), view.getWidth())) {
            case -1:
                host.seekBy(-10_000);
                break;
            case 1:
                host.seekBy(30_000);
                break;
            default:
                host.togglePause();
                break;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // A long press during a drag or pinch is ignored.
        if (scaling || mode != NONE) return;
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        host.hold();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        pinch = 1f;
        mode = NONE;   // a squeeze is not a brightness drag
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // pinch is the product of every step's scale factor since onScaleBegin, so it measures the
        // whole pinch.
        pinch *= detector.getScaleFactor();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Only the total counts: above 1.15 zooms in, below 0.87 zooms out, and anything between
        // does nothing.
        if (pinch > 1.15f) host.zoom(true);
        else if (pinch < 0.87f) host.zoom(false);
    }

    /** -1 for the left third, 1 for the right third, 0 between. */
    static int zone(float x, float width) {
        // For example on a 1080 px width, x below 360 gives -1 and x above 720 gives 1.
        if (width <= 0) return 0;
        if (x < width / 3) return -1;
        if (x > width * 2 / 3) return 1;
        return 0;
    }

    @Override public void onShowPress(MotionEvent event) { }
    @Override public boolean onSingleTapUp(MotionEvent event) { return false; }
    @Override public boolean onDoubleTapEvent(MotionEvent event) { return false; }
    @Override public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) { return false; }
}
