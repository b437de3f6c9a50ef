package uk.pelnono.tv;

/** Pure text for the icon-only menu mode. */
final class NavIcons {
    static final String KEY = "nav_icons";
    private NavIcons() {}

    static String description(String label) {
        // A null label yields an empty description rather than "null".
        return label == null ? "" : label;
    }

    /** Complete contextual text for the icon-only profile button. */
    static String profileDescription(String name) {
        // A null name still yields the full sentence with an empty name.
        return "Profile, " + (name == null ? "" : name) + ". OK switches profile";
    }
}
