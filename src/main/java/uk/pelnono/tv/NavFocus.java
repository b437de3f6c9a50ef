package uk.pelnono.tv;

/** Pure clamped stepping used by the shared remote/D-pad list navigation. */
final class NavFocus {

    private NavFocus() {}

    /** Content may take focus back only when not running on a television. */
    static boolean mayRefocusContent(boolean television) {
        return !television;
    }

    /** The next position, clamped to the first and last row; -1 when there are no rows. */
    static int step(int current, int rows, boolean down) {
        if (rows <= 0) return -1;
        // An out-of-range position is pulled back to the nearest row: current 10, rows 3, down
        // gives 2.
        return Math.max(0, Math.min(rows - 1, current + (down ? 1 : -1)));
    }
}
