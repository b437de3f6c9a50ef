package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Deciding whether a display's refresh rate suits a stream's frame rate, which of the display's
 * modes would suit it better, and measuring the frame rate from presentation timestamps.
 */
final class FrameRateMatch {

    private FrameRateMatch() {}

    /** A display mode: its id, resolution and refresh rate. */
    static final class Mode {
        final int id;
        final int width, height;
        final float refresh;
        Mode(int id, int width, int height, float refresh) {
            this.id = id; this.width = width; this.height = height; this.refresh = refresh;
        }
    }

    /**
     * The relative tolerance within which a refresh rate counts as a whole multiple of a frame
     * rate, so that nominally identical rates that measure slightly differently still match.
     */
    private static final float MATCH_TOLERANCE = 0.002f;

    /**
     * How close, relatively, a measured rate must be to a standard rate to be snapped to it.
     * Looser than {@link #MATCH_TOLERANCE} because a measured rate can be somewhat off while the
     * stream is still at a standard rate.
     */
    private static final float SNAP_TOLERANCE = 0.02f;

    /** The standard frame rates. */
    static final float[] STANDARD = {23.976f, 24f, 25f, 29.97f, 30f, 50f, 59.94f, 60f};

    /**
     * The standard rate nearest to a measured one, or {@code 0} when the reading is not positive
     * or is too far from every standard rate.
     */
    static float snap(float rate) {
        // The negated test also rejects NaN, which fails every comparison.
        if (!(rate > 0)) return 0;
        float best = 0, error = Float.MAX_VALUE;
        for (float standard : STANDARD) {
            // The error is relative. 24.3 is 1.25% from 24 and snaps to 24. 27 is 8% from 25 and
            // gives 0.
            float e = Math.abs(rate - standard) / standard;
            // Strict less-than keeps the earlier standard rate on a tie.
            if (e < error) {
                best = standard;
                error = e;
            }
        }
        return error <= SNAP_TOLERANCE ? best : 0;
    }

    /**
     * Whether {@code frameRate} is a whole multiple, from one to five, of {@code refreshRate}
     * within {@link #MATCH_TOLERANCE}.
     */
    static boolean suits(float frameRate, float refreshRate) {
        if (!(frameRate > 0) || !(refreshRate > 0)) return false;
        // suits(59.94, 29.97) gives multiple 2 and matches exactly. suits(60, 59.94) gives 1 and
        // is 0.1% off, so it suits. For suits(60, 23.976) the ratio rounds to 3, and 71.93 is 17%
        // off, so it does not.
        long multiple = Math.round(frameRate / refreshRate);
        // A multiple of zero is not a match.
        if (multiple < 1 || multiple > 5) return false;
        float expected = multiple * refreshRate;
        return Math.abs(frameRate - expected) / expected <= MATCH_TOLERANCE;
    }

    /**
     * The id of the mode to switch to for {@code frameRate}, given the display's current mode, or
     * {@code -1} when there is no current mode, no positive rate, the current refresh rate already
     * suits, or no mode of the same resolution suits.
     */
    static int pick(List<Mode> modes, Mode low, float frameRate) {
        // The refresh rate is the first argument, so a mode suits when its refresh rate is a whole
        // multiple of the frame rate.
        if (low == null || !(frameRate > 0) || suits(low.refresh, frameRate)) {
            return -1;
        }
        Mode best = null;
        for (Mode mode : modes) {
            // Only modes of exactly the current resolution are ever picked.
            if (mode.width != low.width || mode.height != low.height
                    || !suits(mode.refresh, frameRate)) {
                continue;
            }
            // Prefer the refresh rate nearest the current one.
            if (best == null || Math.abs(mode.refresh - low.refresh) < Math.abs(best.refresh - low.refresh)) {
                best = mode;
            }
        }
        return best == null ? -1 : best.id;
    }

    /**
     * The refresh rates available at the current mode's resolution, rounded to whole numbers,
     * without duplicates and in ascending order.
     */
    static List<Integer> rates(List<Mode> modes, Mode low) {
        List<Integer> rates = new ArrayList<>();
        if (low == null) {
            return rates;
        }
        for (Mode mode : modes) {
            // Rates are rounded before the duplicate check, so 59.94 and 60 yield a single 60.
            int rate = Math.round(mode.refresh);
            if (mode.width != low.width || mode.height != low.height || rates.contains(rate)) {
                continue;
            }
            rates.add(rate);
        }
        Collections.sort(rates);
        return rates;
    }

    /**
     * Whether {@link #MAX_SWITCHES} or more of the given switch times fall within
     * {@link #SWITCH_WINDOW_MS} before {@code now}.
     */
    static final long SWITCH_WINDOW_MS = 120_000L;
    static final int MAX_SWITCHES = 6;

    static boolean tooMany(List<Long> times, long now) {
        int recent = 0;
        for (long at : times) {
            // A time after now counts as recent, since the difference is negative. Nothing is
            // removed from the list here.
            if (now - at < SWITCH_WINDOW_MS) recent++;
        }
        return recent >= MAX_SWITCHES;
    }

    /**
     * Measures a frame rate from successive presentation timestamps, in microseconds, using the
     * median gap over a fixed window of frames.
     */
    static final class Probe {

        private static final int FRAMES = 40;

        private final long[] gaps = new long[FRAMES];
        private int count;
        private float result = -1f;
        private long last = -1;

        /**
         * Adds a timestamp and returns the measured rate once a whole window of gaps exists, or
         * {@code -1} until then. Once measured, the result is returned unchanged.
         */
        float add(long presentationTimeUs) {
            // A result of 0, where no standard rate is near, also ends the probe, so a failed
            // measurement is not retried.
            if (result >= 0) return result;
            long gap = last == -1 ? 0 : presentationTimeUs - last;
            // This is updated even when the gap is rejected, so the next gap is measured from the
            // rejected timestamp.
            last = presentationTimeUs;
            // A gap that is not positive or is over 200ms is not counted.
            if (gap <= 0 || gap > 200_000) return -1;
            // count never passes FRAMES, because the fortieth gap sets a result of at least zero
            // and later calls return early.
            gaps[count++] = gap;
            if (count < FRAMES) return -1;
            long[] sorted = Arrays.copyOf(gaps, FRAMES);
            Arrays.sort(sorted);
            // Index 20 is the upper of the two middle gaps, so a few outlying gaps leave the
            // result unchanged. Forty gaps of 41,708us give 23.976 per second, which snaps to
            // 23.976.
            return result = snap(1_000_000f / sorted[FRAMES / 2]);
        }

        boolean done() { return result >= 0; }
    }
}
