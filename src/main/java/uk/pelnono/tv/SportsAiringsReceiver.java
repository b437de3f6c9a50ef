/*
 * Carries an activity, a revision number, a game and a follow-on callback, and when its Map result
 * arrives, hands all five to StandaloneActivity.sportsLookedUp.
 */
package uk.pelnono.tv;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class SportsAiringsReceiver implements Consumer {
    public final StandaloneActivity app;
    public final int revision;
    public final SportsFeed.Game game;
    public final BiConsumer next;

    public SportsAiringsReceiver(StandaloneActivity app, int revision, SportsFeed.Game game, BiConsumer next) {
        this.app = app;
        this.revision = revision;
        this.game = game;
        this.next = next;
    }

    @Override
    public final void accept(Object obj) {
        // The raw Object is cast to Map, so any other value fails here with ClassCastException.
        StandaloneActivity.sportsLookedUp(this.app, this.revision, this.game, this.next, (Map) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
