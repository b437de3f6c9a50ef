package uk.pelnono.tv;

/**
 * The supported multiview layouts: 2, 3 or 4 screens carved out of the one
 * player view. Each tile is {x y width height} as fractions of the player
 * bounds.
 */
enum MultiLayout {
    /**
     * Each tile is half the height and sits 0.25 down, so the pair is centred vertically.
     */
    TWO("2 screens \u00b7 side by side", new float[][]{
            {0.00f, 0.25f, 0.50f, 0.50f},
            {0.50f, 0.25f, 0.50f, 0.50f}
    }),
    THREE("3 screens \u00b7 1 large and 2", new float[][]{
            {0.00f, 0.00f, 0.75f, 0.75f},
            {0.75f, 0.00f, 0.25f, 0.25f},
            {0.75f, 0.25f, 0.25f, 0.25f}
    }),
    FOUR("4 screens \u00b7 2 by 2", new float[][]{
            {0.00f, 0.00f, 0.50f, 0.50f},
            {0.50f, 0.00f, 0.50f, 0.50f},
            {0.00f, 0.50f, 0.50f, 0.50f},
            {0.50f, 0.50f, 0.50f, 0.50f}
    }),
    FOUR_BIG("4 screens \u00b7 1 large and 3", new float[][]{
            {0.00f, 0.00f, 0.75f, 0.75f},
            {0.75f, 0.00f, 0.25f, 0.25f},
            {0.75f, 0.25f, 0.25f, 0.25f},
            {0.75f, 0.50f, 0.25f, 0.25f}
    });

    static final int LEFT = 0;
    static final int RIGHT = 1;
    static final int UP = 2;
    static final int DOWN = 3;

    final String label;
    private final float[][] tiles;

    MultiLayout(String label, float[][] tiles) {
        this.label = label;
        this.tiles = tiles;
    }

    int count() {
        return tiles.length;
    }

    /**
     * The index must be below count().
     */
    float[] tile(int index) {
        return tiles[index];
    }

    /**
     * Focus movement: the nearest tile that lies along the arrow, with the
     * offset on the other axis weighted double. Stays put when no tile lies
     * that way.
     */
    int move(int current, int direction) {
        float[] from = tiles[current];
        // Distances are measured between tile centres.
        float cx = from[0] + from[2] / 2, cy = from[1] + from[3] / 2;
        int best = current;
        float bestScore = Float.MAX_VALUE;
        for (int i = 0; i < tiles.length; i++) {
            if (i == current) continue;
            float[] c = tiles[i];
            float dx = c[0] + c[2] / 2 - cx, dy = c[1] + c[3] / 2 - cy;
            float along, across;
            switch (direction) {
                case LEFT: along = -dx; across = Math.abs(dy); break;
                case RIGHT: along = dx; across = Math.abs(dy); break;
                case UP: along = -dy; across = Math.abs(dx); break;
                default: along = dy; across = Math.abs(dx); break;
            }
            // A tile must lie more than 0.001 ahead; tiles level with or behind the current one
            // are skipped.
            if (along <= 0.001f) continue;
            // In THREE, moving down from tile 1 scores tile 2 at 0.25 and tile 0 at 0.25 + 2 * 0.5
            // = 1.25, so tile 2 wins.
            float score = along + 2f * across;
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        // Still current when no tile lies in that direction.
        return best;
    }
}
