// Stand-in for Android's desugaring runtime: the default method of Consumer as the
// desugared lambda classes of this project call it.
package j$.util.function;

import java.util.function.Consumer;

public final class Consumer$_CC {
    private Consumer$_CC() {}

    public static Consumer $default$andThen(Consumer self, Consumer after) {
        return self.andThen(after);
    }
}
