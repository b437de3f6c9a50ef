/*
 * Exposes StandaloneActivity.sportsPanelChannels as a BiConsumer bound to one activity and one
 * SportsFeed.Game. Each accepted pair is passed after those two as a List and a Map.
 */
package uk.pelnono.tv;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class SportsPanelChooser implements BiConsumer {
    public final StandaloneActivity app;
    public final SportsFeed.Game game;

    public SportsPanelChooser(StandaloneActivity app, SportsFeed.Game game) {
        this.app = app;
        this.game = game;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // The argument order is fixed: if the first value is not a List or the second not a Map,
        // ClassCastException is thrown.
        StandaloneActivity.sportsPanelChannels(this.app, this.game, (List) obj, (Map) obj2);
    }

    public BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer.super.andThen(biConsumer);
    }
}
