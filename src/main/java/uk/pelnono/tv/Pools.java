package uk.pelnono.tv;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Worker pools for background tasks; rejected work is discarded silently. */
final class Pools {

    private Pools() {}

    /** One worker for serialised background work. */
    static ThreadPoolExecutor single() {
        // With a single worker, tasks run one at a time in submission order.
        return fixed(1);
    }

    static ThreadPoolExecutor single(ThreadFactory threads) {
        return fixed(1, threads);
    }

    /** A fixed worker set with an unbounded queue. */
    static ThreadPoolExecutor fixed(int workers) {
        return fixed(workers, Executors.defaultThreadFactory());
    }

    /** A fixed worker set with an unbounded queue. */
    static ThreadPoolExecutor fixed(int workers, ThreadFactory threads) {
        // Because the queue is unbounded, rejection only happens after shutdown. Those tasks are
        // dropped without an exception, and a Future from submit then never completes.
        return new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), threads,
                new ThreadPoolExecutor.DiscardPolicy());
    }

    /** An expandable pool whose idle threads end after a minute. */
    static ThreadPoolExecutor cached(ThreadFactory threads) {
        // SynchronousQueue hands each task to an idle thread or a new one. With core size 0, every
        // thread ends after 60 seconds idle, and rejection again only follows shutdown.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), threads,
                new ThreadPoolExecutor.DiscardPolicy());
    }
}
