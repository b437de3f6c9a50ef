/*
 * Builds the pieces of Trakt sign-in without any network I/O: PKCE verifier and challenge strings,
 * the browser authorize URL, JSON bodies for device-code, token exchange, refresh and revoke
 * calls, and parsers for the replies. The verifier passed to challenge for authorizeUrl must be
 * the same one later sent in exchangeRequest. extractCode reads the code back from what the user
 * pastes. The device flow pairs deviceCodeRequest and parseDevice, and polls with
 * deviceTokenRequest while deviceEnd returns null. parseToken, Token.toJson and Token.fromJson
 * carry tokens in and out. failure and idHint turn HTTP results and configuration into on-screen
 * text.
 */
package uk.pelnono.tv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/** Pure Trakt OAuth PKCE logic: payloads, URLs, parsing and health copy. */
final class TraktAuth {
    /**
     * Exchange and refresh bodies send REDIRECT as is, while authorizeUrl carries the same value
     * percent-encoded by hand, so the two must change together.
     */
    static final String REDIRECT = "http://localhost";
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final char[] B64URL =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private TraktAuth() {
    }

    /**
     * Writes lower-case hex, two characters per byte, high nibble first. Masking with 0xff turns
     * the signed byte -1 into 255, giving "ff" rather than a negative array index.
     */
    static String hex(byte[] raw) {
        char[] out = new char[raw.length * 2];
        for (int i = 0; i < raw.length; i++) {
            int value = raw[i] & 0xff;
            out[i * 2] = HEX[value >>> 4];
            out[i * 2 + 1] = HEX[value & 0x0f];
        }
        return new String(out);
    }

    static String randomToken(SecureRandom random) {
        // 32 random bytes give a 64-character hex string, inside the 43 to 128 character range
        // PKCE allows for a verifier and made only of unreserved characters.
        byte[] raw = new byte[32];
        random.nextBytes(raw);
        return hex(raw);
    }

    /**
     * Builds the S256 challenge: SHA-256 of the verifier's ASCII bytes, written as unpadded
     * base64url.
     */
    static String challenge(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            StringBuilder out = new StringBuilder();
            // Each group of three digest bytes becomes four characters, and a trailing group of
            // one or two bytes yields two or three characters with no '=' padding. A 32-byte
            // digest is ten full groups plus two bytes, so the result is always 43 characters.
            for (int i = 0; i < digest.length; i += 3) {
                int count = Math.min(3, digest.length - i);
                int value = (digest[i] & 0xff) << 16
                        | (count > 1 ? (digest[i + 1] & 0xff) << 8 : 0)
                        | (count > 2 ? digest[i + 2] & 0xff : 0);
                out.append(B64URL[(value >> 18) & 0x3f]);
                out.append(B64URL[(value >> 12) & 0x3f]);
                if (count > 1) out.append(B64URL[(value >> 6) & 0x3f]);
                if (count > 2) out.append(B64URL[value & 0x3f]);
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch only rethrows the checked
            // exception unchecked.
            throw new IllegalStateException(impossible);
        }
    }

    static String authorizeUrl(String clientId, String challenge, String state) {
        // Client ID, state and challenge are appended without URL-encoding. A state from
        // randomToken is hex and the challenge is base64url, and both are already URL-safe.
        return "https://auth.trakt.tv/oauth/authorize?response_type=code"
                + "&client_id=" + clientId
                + "&redirect_uri=http%3A%2F%2Flocalhost"
                + "&state=" + state
                + "&code_challenge=" + challenge
                + "&code_challenge_method=S256";
    }

    /** Accepts a bare code or a pasted http://localhost?code=...&state=... URL. */
    static String extractCode(String input, String state) {
        if (input == null) return null;
        String value = input.trim();
        if (value.isEmpty()) return null;
        int query = value.indexOf('?');
        // Any text containing '?' or '=' is read as a query string. With no '?', query is -1 and
        // substring(0) keeps the whole text, so "code=abc&state=xyz" works as well as a full URL.
        if (query >= 0 || value.contains("=")) {
            String rest = value.substring(query + 1);
            // A fragment after '#' is cut off before the text is split on '&'.
            int fragment = rest.indexOf('#');
            if (fragment >= 0) rest = rest.substring(0, fragment);
            String code = null;
            String returnedState = null;
            for (String part : rest.split("&")) {
                int split = part.indexOf('=');
                if (split < 0) continue;
                String key = part.substring(0, split);
                String parameter = part.substring(split + 1);
                if (key.equals("code")) code = parameter;
                else if (key.equals("state")) returnedState = parameter;
            }
            // The code must be non-empty and use only letters, digits, '_' and '-'. A returned
            // state that differs from the expected one rejects the input, but a query with no
            // state parameter is accepted.
            if (code == null || code.isEmpty() || !code.matches("[A-Za-z0-9_-]+")) return null;
            if (returnedState != null && !returnedState.equals(state)) return null;
            return code;
        }
        // A bare code needs at least eight such characters, so short stray input such as "ok"
        // returns null.
        return value.matches("[A-Za-z0-9_-]{8,}") ? value : null;
    }

    static JSONObject deviceCodeRequest(String clientId) throws JSONException {
        return new JSONObject().put("client_id", clientId);
    }

    /**
     * Builds the device-token poll body. As with refresh and revoke, client_secret is added only
     * when a secret is configured.
     */
    static JSONObject deviceTokenRequest(String deviceCode, String clientId, String clientSecret)
            throws JSONException {
        return withSecret(new JSONObject().put("code", deviceCode).put("client_id", clientId),
                clientSecret);
    }

    /** One device-flow grant: the five values the sign-in screen needs. */
    static final class Device {
        final String deviceCode;
        final String userCode;
        final String url;
        /**
         * interval and expiresIn are in seconds. parseDevice defaults them to 5 and 600 and raises
         * them to at least 1 and 30.
         */
        final int interval;
        final int expiresIn;

        Device(String deviceCode, String userCode, String url, int interval, int expiresIn) {
            this.deviceCode = deviceCode;
            this.userCode = userCode;
            this.url = url;
            this.interval = interval;
            this.expiresIn = expiresIn;
        }
    }

    /** Parses a device-code response; null when the two required fields are missing. */
    static Device parseDevice(String body) {
        try {
            // A missing verification_url falls back to the default activation page. An unparseable
            // body returns null through the catch instead of throwing.
            JSONObject o = new JSONObject(body);
            String device = o.optString("device_code", "");
            String code = o.optString("user_code", "");
            if (device.isEmpty() || code.isEmpty()) return null;
            String url = o.optString("verification_url", "");
            return new Device(device, code,
                    url.isEmpty() ? "https://trakt.tv/activate" : url,
                    // Clamped so a zero or garbage interval cannot turn
                    // the poll into a hot loop.
                    Math.max(1, o.optInt("interval", 5)),
                    Math.max(30, o.optInt("expires_in", 600)));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The outcomes that end a device poll, keyed by status. Null means keep
     * polling.
     */
    static String deviceEnd(int status) {
        // Only the listed statuses end the poll. Any other status, including 2xx, 400 and 429,
        // returns null.
        switch (status) {
            case 404:
                return "Trakt didn't recognise that code. Start again.";
            case 409:
                return "That code was already used. Start again.";
            case 410:
                return "The code ran out. Start again.";
            case 401:
            case 403:
                return "Trakt refused this app's sign-in.";
            default:
                return null;
        }
    }

    /**
     * The authorization-code exchange carries the PKCE verifier and never a client secret, unlike
     * the device, refresh and revoke bodies.
     */
    static JSONObject exchangeRequest(String code, String clientId, String codeVerifier)
            throws JSONException {
        return new JSONObject()
                .put("code", code)
                .put("client_id", clientId)
                .put("redirect_uri", REDIRECT)
                .put("grant_type", "authorization_code")
                .put("code_verifier", codeVerifier);
    }

    private static JSONObject withSecret(JSONObject payload, String clientSecret)
            throws JSONException {
        // A null or empty secret leaves the payload untouched, so the body then holds only the
        // fields the caller put in.
        if (clientSecret != null && !clientSecret.isEmpty()) {
            payload.put("client_secret", clientSecret);
        }
        return payload;
    }

    static JSONObject refreshRequest(String refreshToken, String clientId, String clientSecret)
            throws JSONException {
        return withSecret(new JSONObject()
                .put("refresh_token", refreshToken)
                .put("client_id", clientId)
                .put("redirect_uri", REDIRECT)
                .put("grant_type", "refresh_token"), clientSecret);
    }

    static JSONObject revokeRequest(String accessToken, String clientId, String clientSecret)
            throws JSONException {
        return withSecret(new JSONObject()
                .put("token", accessToken)
                .put("client_id", clientId), clientSecret);
    }

    /**
     * Holds an access token, a refresh token and expiresAt in epoch milliseconds.
     */
    static final class Token {
        final String access;
        final String refresh;
        final long expiresAt;

        Token(String access, String refresh, long expiresAt) {
            this.access = access;
            this.refresh = refresh;
            this.expiresAt = expiresAt;
        }

        boolean needsRefresh(long nowMs) {
            // A refresh is due from one day (86,400,000 ms) before expiry. With expiresAt
            // 100,000,000, any nowMs from 13,600,000 on returns true.
            return nowMs >= expiresAt - 86_400_000L;
        }

        JSONObject toJson() throws JSONException {
            // Stores the token under the short keys a, r and e, and fromJson reads the same keys
            // back.
            return new JSONObject().put("a", access).put("r", refresh).put("e", expiresAt);
        }

        static Token fromJson(String raw) {
            // Null, empty or unparseable input, or either token missing, gives null. A missing "e"
            // reads as 0, which makes needsRefresh true at once.
            if (raw == null || raw.isEmpty()) return null;
            try {
                JSONObject o = new JSONObject(raw);
                String access = o.optString("a");
                String refresh = o.optString("r");
                if (access.isEmpty() || refresh.isEmpty()) return null;
                return new Token(access, refresh, o.optLong("e"));
            } catch (JSONException e) {
                return null;
            }
        }
    }

    static Token parseToken(String body, long nowMs) throws JSONException {
        JSONObject o = new JSONObject(body);
        // getString throws JSONException when either token is absent, and an empty one throws too.
        // The result is therefore a Token with both strings set, or an exception.
        String access = o.getString("access_token");
        String refresh = o.getString("refresh_token");
        if (access.isEmpty() || refresh.isEmpty()) throw new JSONException("empty token");
        // created_at and expires_in are in seconds and default to now and 90 days. For created_at
        // 1,700,000 and expires_in 86,400, expiresAt is (1,700,000 + 86,400) × 1000 =
        // 1,786,400,000 ms.
        long created = o.optLong("created_at", nowMs / 1000L);
        long ttl = o.optLong("expires_in", 90L * 86_400L);
        return new Token(access, refresh, (created + ttl) * 1000L);
    }

    static String failure(int status, String body) {
        // Status 0 is reported as a connection failure, and the body is not read.
        if (status == 0) {
            return "Couldn't connect to Trakt. Check this TV's internet connection and try again.";
        }
        String detail;
        try {
            JSONObject o = new JSONObject(body == null ? "" : body);
            // error_description wins over error. An empty or null body fails to parse as JSON and
            // falls to the catch, which leaves the detail empty.
            detail = o.optString("error_description", o.optString("error", ""));
        } catch (JSONException e) {
            // For non-JSON bodies such as HTML error pages, tags become spaces and whitespace runs
            // collapse to one space.
            detail = body == null ? "" : body.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }
        if (detail.length() > 120) detail = detail.substring(0, 120) + "\u2026";
        String hint = "";
        // 401 and 403 point at the client ID, 429 asks for a wait and 5xx blames the server. For
        // example, 503 with body {"error":"down"} gives "Trakt refused the request (HTTP 503:
        // down). Trakt is having trouble; try again later."
        if (status == 401 || status == 403) {
            hint = " Check the Trakt client ID in this build.";
        } else if (status == 429) {
            hint = " Too many tries; wait a minute.";
        } else if (status >= 500) {
            hint = " Trakt is having trouble; try again later.";
        }
        return "Trakt refused the request (HTTP " + status
                + (detail.isEmpty() ? "" : ": " + detail) + ")." + hint;
    }

    /** What plumbing is present, never its value. */
    static String idHint(String clientId) {
        if (clientId == null || clientId.isEmpty()) return "no client ID in this build";
        // An ID of eight characters or fewer shows only its length, since four characters from
        // each end would reveal all of it. Longer IDs show their first and last four characters
        // around an ellipsis.
        if (clientId.length() <= 8) {
            return "client ID of " + clientId.length() + " characters";
        }
        return "client ID of " + clientId.length() + " characters, "
                + clientId.substring(0, 4) + "\u2026" + clientId.substring(clientId.length() - 4);
    }
}
