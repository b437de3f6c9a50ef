package uk.pelnono.tv;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Receives a map and hands it, with the captured activity, int, game and two-argument callback, to
 * a static handler.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda380 implements Consumer {
    public final StandaloneActivity f$0;
    public final int f$1;
    public final SportsFeed.Game f$2;
    public final BiConsumer f$3;

    public StandaloneActivity$$ExternalSyntheticLambda380(StandaloneActivity standaloneActivity, int i, SportsFeed.Game game, BiConsumer biConsumer) {
        this.f$0 = standaloneActivity;
        this.f$1 = i;
        this.f$2 = game;
        this.f$3 = biConsumer;
    }

    @Override
    public final void accept(Object obj) {
        // The callback is only passed on, not invoked here.
        StandaloneActivity.sportsLookedUp(this.f$0, this.f$1, this.f$2, this.f$3, (Map) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
