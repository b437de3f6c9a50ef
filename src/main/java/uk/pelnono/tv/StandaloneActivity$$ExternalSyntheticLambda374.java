package uk.pelnono.tv;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Bound to one activity and one game, so every list-and-map pair it receives is handled for that
 * game.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda374 implements BiConsumer {
    public final StandaloneActivity f$0;
    public final SportsFeed.Game f$1;

    public StandaloneActivity$$ExternalSyntheticLambda374(StandaloneActivity standaloneActivity, SportsFeed.Game game) {
        this.f$0 = standaloneActivity;
        this.f$1 = game;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        // Only the raw List and Map types are checked here.
        StandaloneActivity.sportsGuideChoose(this.f$0, this.f$1, (List) obj, (Map) obj2);
    }

    public BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer.super.andThen(biConsumer);
    }
}
