package uk.pelnono.tv;

/** The user's subtitle look: size, colour, background and position, plus named presets. */
final class SubtitleStyle {

    /** Base fraction of the stage height for the cue text. */
    static final float DEFAULT_TEXT_FRACTION = 0.0533f;

    /** Text scale over the base cue size, per choice. */
    static final String[] SIZES = {"Normal", "Small", "Large", "Extra large"};
    /**
     * Parallel to SIZES. For example, "Large" gives 0.0533 × 1.3 ≈ 0.069 of the stage height.
     */
    private static final float[] SCALES = {1.0f, 0.75f, 1.3f, 1.65f};

    /** Foreground per choice. */
    static final String[] COLOURS = {"White", "Yellow", "Cyan", "Green"};
    /**
     * Opaque ARGB values, parallel to COLOURS.
     */
    private static final int[] COLOUR_VALUES = {
            0xFFFFFFFF, 0xFFFFE14D, 0xFF4DE8F0, 0xFF6CE07A};

    /** Background treatment: two boxes, or an edge with no box. */
    static final String[] BACKGROUNDS = {"Black box", "See-through box", "Outline", "Drop shadow"};

    /** Distance of the cue block from the bottom edge, per choice. */
    static final String[] POSITIONS = {"Bottom", "Raised", "High"};
    /** Fraction of stage height reserved below the lowest cue, per choice. */
    private static final float[] BOTTOM = {0.08f, 0.18f, 0.3f};

    /** The settings' stored keys, in the order size, colour, background, position. */
    static final String[] KEYS = {
            "subtitle_size", "subtitle_colour",
            "subtitle_background", "subtitle_position"};

    /** The presets. Picking one applies its four settings. */
    static final String[] PRESETS = {"Standard", "High contrast", "Large print", "Outline only"};

    /** One-line descriptions of the presets. */
    static final String[] PRESET_HELP = {
            "White on a black box, with the stream's own styling where it has some.",
            "Large yellow words on a solid black box: the easiest to read against any picture.",
            "Extra large white words on a solid black box, raised clear of the bottom edge.",
            "White words with a black edge and no box, hiding less of the picture."};
    /** The values behind each preset, parallel to PRESETS: size, colour, background,
     *  position. */
    private static final int[][] PRESET_VALUES = {
            {0, 0, 0, 0},
            {2, 1, 0, 0},
            {3, 0, 0, 1},
            {0, 0, 2, 0},
    };

    final int size;
    final int colour;
    final int background;
    final int position;

    SubtitleStyle(int size, int colour, int background, int position) {
        // Out-of-range values fall back to 0, the first choice, rather than to the nearest bound.
        this.size = clamp(size, SIZES.length);
        this.colour = clamp(colour, COLOURS.length);
        this.background = clamp(background, BACKGROUNDS.length);
        this.position = clamp(position, POSITIONS.length);
    }

    /** The choice names for one setting, by its position in {@link #KEYS}. */
    static String[] names(int which) {
        // A which outside 0–3 throws ArrayIndexOutOfBoundsException; so do value() and with().
        return new String[][]{SIZES, COLOURS, BACKGROUNDS, POSITIONS}[which];
    }

    int value(int which) {
        return new int[]{size, colour, background, position}[which];
    }

    SubtitleStyle with(int which, int value) {
        int[] v = {size, colour, background, position};
        v[which] = value;
        // Goes through the constructor, so an out-of-range value becomes 0.
        return new SubtitleStyle(v[0], v[1], v[2], v[3]);
    }

    /** Fraction of the stage height for the cue text: the base size, scaled. */
    float textFraction() {
        return DEFAULT_TEXT_FRACTION * SCALES[size];
    }

    float bottomFraction() {
        return BOTTOM[position];
    }

    int foreground() {
        return COLOUR_VALUES[colour];
    }

    /** The ARGB box colour; 0 when there is no box. */
    int backgroundColour() {
        if (background == 0) return 0xFF000000;
        if (background == 1) return 0x99000000;   // ~60% black lets the picture through
        return 0;
    }

    /** Text edge types for the outline and drop-shadow backgrounds. */
    static final int EDGE_NONE = 0;
    static final int EDGE_OUTLINE = 1;
    static final int EDGE_DROP_SHADOW = 2;

    int edgeType() {
        // Indices 0 and 1 are boxes with no edge; 2 and 3 are edges with no box.
        if (background == 2) return EDGE_OUTLINE;
        if (background == 3) return EDGE_DROP_SHADOW;
        return EDGE_NONE;
    }

    /** Whether the stream's own styling is kept: at the default colour and background. */
    boolean streamStyles() {
        return colour == 0 && background == 0;
    }

    /** Whether the stream's own cue size is kept: at the default "Normal" size. */
    boolean streamSizes() {
        return size == 0;
    }

    /** The index of the preset this style matches exactly, or -1. */
    int preset() {
        // The presets are all distinct, so at most one can match.
        for (int i = 0; i < PRESET_VALUES.length; i++) {
            int[] preset = PRESET_VALUES[i];
            if (preset[0] == size && preset[1] == colour
                    && preset[2] == background && preset[3] == position) return i;
        }
        return -1;
    }

    static SubtitleStyle preset(int which) {
        // An invalid index gives the first preset, "Standard".
        int[] values = PRESET_VALUES[clamp(which, PRESETS.length)];
        return new SubtitleStyle(values[0], values[1], values[2], values[3]);
    }

    /** A one-line summary of size, colour and background. */
    String summary() {
        return SIZES[size] + " \u00b7 " + COLOURS[colour] + " \u00b7 " + BACKGROUNDS[background];
    }

    private static int clamp(int value, int bound) {
        // For example, clamp(4, 4) and clamp(-1, 4) are both 0.
        return value < 0 || value >= bound ? 0 : value;
    }
}
