package uk.pelnono.tv;

import java.util.EnumSet;
import java.util.Set;

/**
 * The one place that decides what the app will let you use.
 *
 * The edition is fixed in the build. Keep every lock funnelled through
 * {@link #allows}.
 */
final class Entitlements {

    enum Edition { LITE, PRO }

    /**
     * liteLimit is how many items Lite keeps for a feature it otherwise locks. 0 means none.
     */
    enum Feature {
        SPORTS_SCREEN("Live sports screen",
                "Scores and statistics around the picture when a game is on.", 0),
        PHONE_COMPANION("Phone companion",
                "Control the app from your phone: settings, categories, favourites and playlists.", 0),
        PROFILES("More profiles",
                "A profile for each person, with their own favourites and Continue watching.", 1),
        PLAYLISTS("More playlists",
                "Keep more than one provider's playlist on this TV and switch between them.", 1),
        CATCHUP("Catch-up and Start over",
                "Watch programmes that have already been on, or start the one on now from the beginning.", 0),
        REMINDERS("Programme reminders",
                "A prompt on the TV when a programme you picked in the guide is about to start.", 0);

        final String title;
        final String description;
        final int liteLimit;

        Feature(String title, String description, int liteLimit) {
            this.title = title;
            this.description = description;
            this.liteLimit = liteLimit;
        }
    }

    /** Allowed on Lite. */
    private static final Set<Feature> LITE = EnumSet.of(
            Feature.CATCHUP,
            Feature.REMINDERS);

    /** Fixed at build time. */
    private static final Entitlements CURRENT = new Entitlements(Edition.PRO);

    static Entitlements current() { return CURRENT; }

    final Edition edition;

    Entitlements(Edition edition) { this.edition = edition; }

    /**
     * Pro allows every feature. Lite allows only the LITE set.
     */
    boolean allows(Feature feature) {
        return edition == Edition.PRO || LITE.contains(feature);
    }

    /** For the limited ones, which keep the first N and lock the rest. */
    boolean allowsAnother(Feature feature, int alreadyHave) {
        // On Lite, PROFILES has limit 1: with 0 profiles this is true, with 1 it is false. A
        // feature Lite already allows is never limited.
        return allows(feature) || alreadyHave < feature.liteLimit;
    }
}
