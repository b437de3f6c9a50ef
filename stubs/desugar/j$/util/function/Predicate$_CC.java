// Stand-in for Android's desugaring runtime: the default methods of Predicate as the
// desugared lambda classes of this project call them.
package j$.util.function;

import java.util.function.Predicate;

public final class Predicate$_CC {
    private Predicate$_CC() {}

    public static Predicate $default$and(Predicate self, Predicate other) {
        return self.and(other);
    }

    public static Predicate $default$negate(Predicate self) {
        return self.negate();
    }

    public static Predicate $default$or(Predicate self, Predicate other) {
        return self.or(other);
    }
}
