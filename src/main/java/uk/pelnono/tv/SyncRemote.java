package uk.pelnono.tv;

import java.io.IOException;

/** Remote storage for the sealed sync blob. */
interface SyncRemote {
    /** Fetches the current blob and its etag. */
    Fetched get() throws IOException;

    /**
     * Writes the blob.
     *
     * @param expecting what the caller last fetched
     * @return whether the write was accepted
     */
    boolean put(byte[] body, Fetched expecting) throws IOException;

    /** A blob and the opaque token that identifies it. */
    final class Fetched {
        final byte[] body;
        /**
         * Kept with the body so a later put can name, through expecting, the version it means to
         * replace.
         */
        final String etag;

        Fetched(byte[] body, String etag) {
            this.body = body;
            this.etag = etag;
        }
    }
}
