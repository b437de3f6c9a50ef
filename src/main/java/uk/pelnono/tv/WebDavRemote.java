package uk.pelnono.tv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the sync file in a WebDAV folder.
 *
 * Conflicts use the file's ETag: a put names the version it replaces with If-Match, and a first
 * put only creates the file with If-None-Match.
 */
final class WebDavRemote implements SyncRemote {
    /** The file's name inside the folder; the same one as in Dropbox. */
    private static final String NAME = "forge-tv-sync.json";
    /**
     * Redirects are not followed, so a 3xx answer reaches check() and is reported as an error,
     * and the password is never sent on to another address.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    private final HttpUrl file;
    private final String user;
    private final String password;

    /** @param url the folder, already accepted by {@link #problem}. */
    WebDavRemote(String url, String user, String password) {
        file = HttpUrl.get(url).newBuilder().addPathSegment(NAME).build();
        this.user = user;
        this.password = password;
    }

    /** Why the folder address can't be used, for the user, or null when it can. */
    static String problem(String url) {
        if (url == null || url.trim().isEmpty()) return "Enter the address of your WebDAV folder.";
        // HttpUrl takes only http and https addresses with a host.
        if (HttpUrl.parse(url.trim()) == null) {
            return "That isn't a WebDAV folder address. It starts with https:// or http://.";
        }
        return null;
    }

    @Override public Fetched get() throws IOException {
        Fetched fetched = fetch();
        // A server may mark the ETag weak for a moment after a change (Apache does for a second),
        // and If-Match never matches a weak one, so the file is read again once it has settled.
        if (fetched != null && fetched.etag != null && fetched.etag.startsWith("W/")) {
            try {
                Thread.sleep(1100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            fetched = fetch();
        }
        return fetched;
    }

    private Fetched fetch() throws IOException {
        try (Response resp = CLIENT.newCall(request().get().build()).execute()) {
            if (resp.code() == 404) return null; // no copy yet
            check(resp.code());
            return new Fetched(DropboxRemote.read(resp.body().byteStream()), resp.header("ETag"));
        }
    }

    @Override public boolean put(byte[] body, Fetched expecting) throws IOException {
        Request.Builder request = request()
                .put(RequestBody.create(body, MediaType.parse("application/octet-stream")));
        // With no base the put only creates the file, with a known ETag it only replaces that
        // version, and a base without an ETag overwrites.
        if (expecting == null) request.header("If-None-Match", "*");
        else if (expecting.etag != null) request.header("If-Match", expecting.etag);
        try (Response resp = CLIENT.newCall(request.build()).execute()) {
            if (resp.code() == 412) return false; // the file changed, or appeared, after our read
            if (resp.code() == 404 || resp.code() == 409) {
                throw new IOException("The WebDAV folder wasn't found. Check its address.");
            }
            check(resp.code());
            return true;
        }
    }

    /** Basic sign-in goes with every request; an empty user name sends none. */
    private Request.Builder request() {
        Request.Builder request = new Request.Builder().url(file).header("User-Agent", "ForgeTV-Sync");
        if (!user.isEmpty()) {
            request.header("Authorization", Credentials.basic(user, password, StandardCharsets.UTF_8));
        }
        return request;
    }

    /** 401 and 403 get their own messages; anything else from 300 up is an error. */
    private static void check(int code) throws IOException {
        if (code == 401) {
            throw new IOException("The WebDAV server refused the user name or password.");
        }
        if (code == 403) throw new IOException("The WebDAV server refused access to the folder (403).");
        if (code >= 300) throw new IOException("The WebDAV server answered with an error (" + code + ").");
    }
}
