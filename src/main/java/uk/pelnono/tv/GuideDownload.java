/*
 * Enforces a size cap and a time limit while streaming a guide: checkLength rejects a declared
 * length up front, and copy moves bytes in 64 KB reads. Before each read, copy checks the thread's
 * interrupt flag and the clock, and after each read it checks the running total. Both limits
 * surface as IOException subclasses whose messages are meant for the viewer.
 */
package uk.pelnono.tv;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class GuideDownload {
    /**
     * 20 × 60 000 = 1 200 000 ms, or twenty minutes.
     */
    static final long DEADLINE_MS = 20L * 60_000L;
    static final long MAX_BYTES = 256L * 1024L * 1024L;
    /**
     * Elapsed realtime is monotonic and keeps counting through deep sleep, so wall-clock changes
     * cannot move a deadline.
     */
    static final Clock SYSTEM = () -> SystemClock.elapsedRealtime();

    private GuideDownload() {
    }

    /**
     * Zero or negative lengths always pass.
     */
    static void checkLength(long length, long maxBytes) throws TooLarge {
        if (length > maxBytes) throw new TooLarge();
    }

    // Copies until end of stream; the deadline is an absolute time on the given clock.
    static long copy(InputStream in, OutputStream out, long maxBytes, long deadline,
            Clock clock) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        while (!Thread.currentThread().isInterrupted()) {
            // The deadline is only checked between reads, so a single blocked read can run past
            // it.
            if (clock.millis() > deadline) throw new TooSlow();
            int read = in.read(buffer);
            if (read < 0) return total;
            total += read;
            // The cap is checked before writing, so the chunk that crosses it is never written;
            // with maxBytes 100 and two 64-byte reads, total reaches 128 and only the first 64
            // bytes reach out.
            if (total > maxBytes) throw new TooLarge();
            out.write(buffer, 0, read);
        }
        // Reached only once the interrupt flag is set, and the flag is left set.
        throw new InterruptedIOException("The guide download was stopped.");
    }

    static final class TooLarge extends IOException {
        TooLarge() {
            super("The guide is larger than 256 MB, more than this TV can read. Use "
                    + "a smaller guide link, such as one for your country.");
        }
    }

    static final class TooSlow extends IOException {
        TooSlow() {
            super("The guide link took too long to send the guide. Try Refresh guide later.");
        }
    }

    interface Clock {
        long millis();
    }
}
