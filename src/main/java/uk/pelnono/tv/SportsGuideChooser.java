/*
 * Exposes StandaloneActivity.sportsGuideChoose as a BiConsumer bound to one activity and one
 * SportsFeed.Game. The two accepted values become its List and Map arguments.
 */
package uk.pelnono.tv;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class SportsGuideChooser implements BiConsumer {
    public final StandaloneActivity app;
    public final SportsFeed.Game game;

    public SportsGuideChooser(StandaloneActivity app, SportsFeed.Game game) {
        this.app = app;
        this.game = game;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // The first value must be a List and the second a Map, or ClassCastException is thrown.
        StandaloneActivity.sportsGuideChoose(this.app, this.game, (List) obj, (Map) obj2);
    }

    public BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer.super.andThen(biConsumer);
    }
}
