/*
 * Reads and writes a single JSON sync file in Dropbox through its content API, sending the
 * caller's bearer token on each request. get downloads the file with its revision, or returns null
 * when Dropbox reports not_found. put uploads the file, and when a revision was read it asks
 * Dropbox to update only that revision, so a change made in between yields false instead of being
 * overwritten. Callers should hand put the Fetched that get returned.
 */
package uk.pelnono.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the sync file in Dropbox.
 *
 * Conflicts use a revision check (`update` with the revision we read).
 */
final class DropboxRemote implements SyncRemote {
    private static final String PATH = "/forge-tv-sync.json";
    /**
     * Download is a POST whose arguments travel in the Dropbox-API-Arg header, and OkHttp requires
     * a body for POST, so this zero-length one is sent.
     */
    private static final RequestBody EMPTY = RequestBody.create(new byte[0], null);
    /**
     * Redirects are not followed, so any 3xx answer reaches check and fails as an error.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    private final CloudAuth.Tokens tokens;
    private final String content;

    DropboxRemote(CloudAuth.Tokens tokens) {
        this(tokens, "https://content.dropboxapi.com");
    }

    /** @param content web root of the content API. */
    DropboxRemote(CloudAuth.Tokens tokens, String content) {
        this.tokens = tokens;
        this.content = content;
    }

    @Override public Fetched get() throws IOException {
        try (Response resp = CLIENT.newCall(request("/2/files/download",
                new JSONObject().put("path", PATH)).post(EMPTY).build()).execute()) {
            if (resp.code() == 409) { // not_found: no copy yet
                // A 409 means the file is missing only when the error text says not_found; any
                // other 409 is a failure.
                if (text(resp).contains("not_found")) return null;
                throw new IOException("Dropbox couldn't open the sync file.");
            }
            check(resp.code());
            String rev = null;
            // The revision comes from the JSON in the Dropbox-API-Result header. A missing or
            // malformed header leaves rev null, which makes a later put use overwrite.
            try { rev = new JSONObject(resp.header("Dropbox-API-Result", "{}")).optString("rev", null); }
            catch (JSONException ignored) { /* no revision */ }
            return new Fetched(read(resp.body().byteStream()), rev);
        } catch (JSONException e) {
            throw new IOException("Couldn't ask Dropbox for the sync file.");
        }
    }

    @Override public boolean put(byte[] json, Fetched base) throws IOException {
        try {
            // The mode depends on base. With a revision it becomes {".tag":"update","update":rev}.
            // A null base, meaning no file was found, gives "add". A base without a revision gives
            // "overwrite".
            Object mode = (base != null && base.etag != null)
                    ? new JSONObject().put(".tag", "update").put("update", base.etag)
                    : (base == null ? "add" : "overwrite");
            JSONObject arg = new JSONObject()
                    .put("path", PATH).put("mode", mode)
                    .put("autorename", false).put("mute", true);
            try (Response resp = CLIENT.newCall(request("/2/files/upload", arg)
                    .post(RequestBody.create(json, MediaType.parse("application/octet-stream"))).build())
                    .execute()) {
                if (resp.code() == 409) { // update conflict: the file changed after our read
                    if (text(resp).contains("conflict")) return false;
                    throw new IOException("Dropbox didn't accept the sync file.");
                }
                check(resp.code());
                return true;
            }
        } catch (JSONException e) {
            throw new IOException("Couldn't prepare the sync file.");
        }
    }

    private Request.Builder request(String path, JSONObject arg) throws IOException {
        return new Request.Builder().url(content + path)
                .header("Authorization", "Bearer " + tokens.access())
                .header("Dropbox-API-Arg", arg.toString())
                .header("User-Agent", "ForgeTV-Sync");
    }

    /**
     * A 409 is handled by the callers before this runs. Every code below 300 passes, and every
     * other code throws.
     */
    private static void check(int code) throws IOException {
        if (code == 401) {
            throw new IOException("Dropbox refused the sign-in. Turn sync off and set it up again.");
        }
        if (code == 403 || code == 429) {
            throw new IOException(code == 403 ? "Dropbox refused access (403)."
                    : "Dropbox asked to slow down. Try again in a minute.");
        }
        if (code >= 300) throw new IOException("Dropbox answered with an error (" + code + ").");
    }

    private static String text(Response resp) throws IOException {
        return new String(read(resp.body().byteStream()), "UTF-8");
    }

    /**
     * The stream is closed here. The size limit is checked after each chunk, so up to one 64 KiB
     * chunk beyond 16 MiB is buffered before the read fails; a body of exactly 16 MiB passes.
     */
    static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int read;
            while ((read = stream.read(buf)) != -1) {
                out.write(buf, 0, read);
                if (out.size() > 16 * 1024 * 1024) throw new IOException("The sync file is too large.");
            }
            return out.toByteArray();
        }
    }
}
