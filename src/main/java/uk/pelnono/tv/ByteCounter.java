package uk.pelnono.tv;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Passes a download through unchanged and tells its listener how many bytes have been read. */
final class ByteCounter extends FilterInputStream {

    /** Hears the running total after each read that got bytes, on the reading thread. */
    interface Listener {
        void counted(long totalBytes);
    }

    private final Listener listener;
    private long total;

    /** A null listener counts for nobody. */
    ByteCounter(InputStream in, Listener listener) {
        super(in);
        this.listener = listener;
    }

    private void count(long bytes) {
        // End of stream (-1) and empty reads report nothing.
        if (bytes <= 0) return;
        total += bytes;
        if (listener != null) listener.counted(total);
    }

    @Override public int read() throws IOException {
        int value = super.read();
        if (value >= 0) count(1);
        return value;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        int bytes = super.read(buffer, offset, length);
        count(bytes);
        return bytes;
    }
}
