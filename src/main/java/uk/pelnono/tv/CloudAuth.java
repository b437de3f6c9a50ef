package uk.pelnono.tv;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to each cloud provider: the addresses and keys, and the
 * exchange that trades a one-time sign-in for a long-lived refresh token.
 *
 * <p>The short-lived access token is fetched on demand from the refresh token and
 * remembered only in memory.
 */
final class CloudAuth {

    /**
     * Provider id compared in label(); any other value gets an empty label.
     */
    static final String DROPBOX = "dropbox";

    /** Redirects are not followed. */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final String dropboxKey;
    private final String dropboxToken;
    private final String dropboxRevoke;

    CloudAuth(String dropboxKey) {
        this(dropboxKey, "https://api.dropboxapi.com");
    }

    /** The root is the base address of the Dropbox API. */
    CloudAuth(String dropboxKey, String root) {
        // A null key is stored as empty, so dropboxConfigured() reports false instead of the later
        // calls failing on null.
        this.dropboxKey = dropboxKey == null ? "" : dropboxKey;
        this.dropboxToken = root + "/oauth2/token";
        this.dropboxRevoke = root + "/2/auth/token/revoke";
    }

    boolean dropboxConfigured() {
        return !dropboxKey.isEmpty();
    }

    static String label(String provider) {
        return DROPBOX.equals(provider) ? "Dropbox" : "";
    }

    /** Where to send the viewer to approve access. */
    String dropboxUrl(String challenge) {
        // token_access_type=offline asks for a refresh token. The challenge must be the S256 hash
        // of the verifier later passed to dropboxExchange, or the exchange is refused.
        return "https://www.dropbox.com/oauth2/authorize?client_id=" + enc(dropboxKey)
                + "&response_type=code&token_access_type=offline&code_challenge=" + enc(challenge)
                + "&code_challenge_method=S256";
    }

    /** Trade the code the provider displays for a refresh token. */
    String dropboxExchange(String code, String verifier) throws IOException {
        String value = code == null ? "" : code.trim();
        // The code is trimmed and then checked locally before any request: 8 to 200 characters
        // from letters, digits and "_-.~+/=". Anything else fails without reaching the network.
        if (!value.matches("[A-Za-z0-9_\\-.~+/=]{8,200}")) {
            throw new IOException("That doesn't look like the access code Dropbox shows. "
                    + "Check it and try again.");
        }
        FormBody body = new FormBody.Builder()
                .add("code", value)
                .add("grant_type", "authorization_code")
                .add("client_id", dropboxKey)
                .add("code_verifier", verifier)
                .build();
        Answer answer = post(dropboxToken, body);
        if (answer.code == 200) {
            String refresh = field(answer.body, "refresh_token");
            if (refresh.isEmpty()) {
                throw new IOException("Dropbox signed in but gave no lasting access. Try again.");
            }
            return refresh;
        }
        // Code 0 is post()'s marker for an unknown host, a timeout or a refused connection.
        if (answer.code == 0) {
            throw new IOException("Couldn't reach Dropbox. Check this TV's internet connection.");
        }
        throw new IOException(answer.code == 400
                ? "Dropbox didn't accept that code. It may have been typed wrongly or already used; "
                        + "open the link again for a new one."
                : "Dropbox refused the sign-in (HTTP " + answer.code + ").");
    }

    Tokens tokens(String provider, String refresh) {
        return new Tokens(provider, refresh);
    }

    /** Asks the provider to revoke the grant; any failure is ignored. */
    void revoke(String provider, String refresh) {
        try {
            // Revoking needs a current access token, so this may first make a refresh request. Its
            // failure is swallowed along with the rest.
            String access = tokens(provider, refresh).access();
            Request request = new Request.Builder().url(dropboxRevoke)
                    .header("Authorization", "Bearer " + access)
                    .post(RequestBody.create(new byte[0], null)).build();
            Response response = CLIENT.newCall(request).execute();
            if (response != null) {
                response.close();
            }
        } catch (RuntimeException | IOException ignored) {
            // Revocation is best effort.
        }
    }

    /** Fetches and keeps one provider's access token in memory. */
    final class Tokens {
        private final String kind;
        private final String refresh;
        private String access;
        private long until;

        Tokens(String provider, String refreshToken) {
            kind = provider;
            refresh = refreshToken;
        }

        /**
         * Synchronized so that concurrent callers share one refresh rather than each posting their
         * own.
         */
        synchronized String access() throws IOException {
            if (access != null && System.currentTimeMillis() < until) {
                return access;
            }
            FormBody.Builder fields = new FormBody.Builder()
                    .add("grant_type", "refresh_token")
                    .add("refresh_token", refresh);
                fields.add("client_id", dropboxKey);
            Answer answer = post(dropboxToken, fields.build());
            // A non-200 reply is treated the same as a 200 with no access_token.
            String token = answer.code == 200 ? field(answer.body, "access_token") : "";
            if (token.isEmpty()) {
                String oauth = errorName(answer.body);
                if (answer.code == 0) {
                    throw new IOException("Couldn't reach " + label(kind)
                            + ". Check this TV's internet connection.");
                }
                // Only invalid_grant or 401 means the refresh token itself is unusable and setup
                // must be repeated. Other codes are reported as temporary.
                if (oauth.equals("invalid_grant") || answer.code == 401) {
                    throw new IOException(label(kind) + " access was removed or has expired. "
                            + "Turn sync off and set it up again.");
                }
                throw new IOException(label(kind) + " refused the sign-in (HTTP "
                        + answer.code + "). Try again later.");
            }
            long lifetime = 3600;
            try {
                lifetime = new JSONObject(answer.body).optLong("expires_in", 3600);
            } catch (JSONException ignored) {
                // An unreadable lifetime keeps the default of one hour.
            }
            access = token;
            // Expires 60 s early so a token is not used right at its end. For example, expires_in
            // 14400 is reused for 14340 s. A lifetime of 60 or less gives until = now, so the next
            // call refreshes again.
            until = System.currentTimeMillis() + Math.max(0, lifetime - 60) * 1000L;
            return access;
        }
    }

    private static final class Answer {
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** One POST; the client refuses redirects and the reply body is capped at 64 KiB. */
    private static Answer post(String endpoint, FormBody body) throws IOException {
        Request request = new Request.Builder().url(endpoint)
                .header("User-Agent", "ForgeTV-Sync")
                .post(body).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            // The cap is 65536 characters. A truncated JSON body fails to parse, and field() then
            // returns empty.
            return new Answer(response.code(), text.length() > 65536 ? text.substring(0, 65536) : text);
        } catch (UnknownHostException | SocketTimeoutException | ConnectException e) {
            // An unknown host, a timeout or a refused connection reads as code 0;
            // other failures propagate to the caller.
            return new Answer(0, "");
        }
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name, "");
        } catch (JSONException e) {
            return "";
        }
    }

    /** The OAuth error name of a reply, or empty when it is missing or malformed. */
    static String errorName(String json) {
        String name = field(json, "error");
        // Only 1 to 40 lowercase letters or underscores count as an error name. Anything else
        // reads as empty.
        return name.matches("[a-z_]{1,40}") ? name : "";
    }

    private static String enc(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so this catch does not fire in
            // practice.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
