// Stand-in for Android's desugaring runtime: the default method of BiConsumer as the
// desugared lambda classes of this project call it.
package j$.util.function;

import java.util.function.BiConsumer;

public final class BiConsumer$_CC {
    private BiConsumer$_CC() {}

    public static BiConsumer $default$andThen(BiConsumer self, BiConsumer after) {
        return self.andThen(after);
    }
}
