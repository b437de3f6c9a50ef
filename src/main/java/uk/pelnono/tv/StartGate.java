package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-way gate that other work can queue behind: queued actions run once it opens, and
 * later ones run straight away.
 */
final class StartGate {

    /**
     * The latch serves both as the open flag seen across threads and as the thing await() blocks
     * on.
     */
    private final CountDownLatch opened = new CountDownLatch(1);
    private final List<Runnable> pending = new ArrayList<>();

    /** True once the gate has opened. */
    boolean isOpen() {
        return opened.getCount() == 0;
    }

    /**
     * Runs {@code action} once the gate opens, on whichever thread opens it, or immediately
     * if it already has. An action already queued is not queued twice.
     */
    void then(Runnable action) {
        // The check and the add share one lock with open(), so an action cannot be queued just
        // after the queue is drained and then never run.
        synchronized (pending) {
            if (!isOpen()) {
                if (!pending.contains(action)) {
                    pending.add(action);
                }
                return;
            }
        }
        // Runs on the caller's thread, outside the lock.
        action.run();
    }

    /** Opens the gate and runs the queued actions in the order they were queued. */
    void open() {
        List<Runnable> released;
        synchronized (pending) {
            if (isOpen()) {
                return;
            }
            // From here on, then() runs its action at once on its caller's thread, possibly before
            // the queued actions below have finished.
            opened.countDown();
            released = new ArrayList<>(pending);
            pending.clear();
        }
        // Run outside the lock, so other threads calling then() are not held up while these run.
        for (Runnable action : released) {
            action.run();
        }
    }

    /** Blocks until the gate opens or the timeout passes. */
    void await(long backstopMs) {
        // Returns on timeout as well as on opening; callers tell the two apart with isOpen().
        try {
            opened.await(backstopMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller to see.
            Thread.currentThread().interrupt();
        }
    }
}
