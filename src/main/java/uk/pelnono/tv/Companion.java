/*
 * Runs a small HTTP/1.1 server on background threads and answers one request per connection:
 * pairing links, a web app manifest, the root page, and a JSON API that it hands on to the Host.
 * start opens the listening socket, an accept thread, a fixed pool of four workers with a queue of
 * sixteen, and a single timer thread that closes each connection once its lifetime runs out. stop
 * tears all of these down and closes every socket still tracked in the open set. Pairing turns a
 * short one-time code into a device entry stored through Persist, which keeps a hash of a random
 * secret, while the phone keeps id.secret in a cookie. Later requests are checked against the
 * device list, which is reloaded from Persist on every call; pairing state and device-list changes
 * go through synchronized methods.
 */
package uk.pelnono.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Wi-Fi side of managing the TV from another device: a small HTTP server
 * that serves a phone-sized page and a JSON API. Any request it does not
 * recognise is refused.
 *
 * A phone pairs by reading a QR code that names a one-time code the TV is
 * showing; that code becomes a long-lived device credential in a cookie.
 */
final class Companion {

    /** What the companion asks of the app. */
    interface Host {
        /**
         * Returns the HTML served for GET / once the cookie authenticates.
         */
        String page();
        /**
         * Handles every authenticated /api/ request except POST /unpair. path arrives without the
         * /api prefix, so /api/status comes in as /status. body is the parsed POST JSON, the
         * restore upload wrapped as a backup field, or the GET query decoded into string fields. A
         * RuntimeException thrown here becomes a generic failure reply.
         */
        JSONObject api(String method, String path, JSONObject body);

        /** The name the web app manifest gives the companion. */
        default String name() { return "Forge TV"; }

        /** A phone has just been paired; the TV should say so. */
        void paired(String device);
    }

    /** Stores the registered-device list as JSON. */
    interface Persist {
        /**
         * Returns the text last saved; anything that does not parse as a JSON array, or that
         * throws, is read as no devices.
         */
        String load();
        /**
         * Called with the whole device array after each change, never with a partial update.
         */
        void save(String json);
    }

    /**
     * Only a preference: start falls back to any free port when this one is taken.
     */
    static final int PORT = 8765;
    /**
     * After this long the timer closes the socket, even in the middle of a request.
     */
    static final long LIFETIME_MS = 60_000;
    static final String COOKIE = "forge_phone";

    /**
     * Head bytes allowed before the closing blank line; going over it gets a 400.
     */
    private static final int MAX_HEAD = 16_384;

    /** The largest backup body accepted by /api/restore. */
    static final int MAX_RESTORE = 8_388_608;
    /** The largest body accepted by any other POST. */
    private static final int MAX_BODY = 16_384;
    /**
     * Per-read socket timeout; a read stalled this long throws an IOException, which serve
     * swallows, so the connection simply closes.
     */
    private static final int TIMEOUT_MS = 5_000;
    /**
     * Misses allowed before claim locks pairing for LOCKOUT_MS.
     */
    private static final int PAIR_TRIES = 20;
    private static final long LOCKOUT_MS = 60_000;
    private static final long PAIRING_MS = 10 * 60_000;
    /**
     * authenticate rewrites a device's used time only when it is older than this, so the registry
     * is saved at most once an hour per device.
     */
    private static final long LAST_USED_SAVE_MS = 60 * 60_000;

    /**
     * Worker threads; with all four busy and WAITING connections queued, the next connection is
     * rejected and closed at once.
     */
    static final int SERVING = 4;
    static final int WAITING = 16;

    private final Host host;
    private final Persist persist;
    private final SecureRandom random = new SecureRandom();

    /**
     * Null whenever the server is stopped; running and start test it.
     */
    private ServerSocket server;
    private ThreadPoolExecutor pool;
    private ScheduledExecutorService closer;
    /**
     * Every accepted socket, added before its timer is scheduled so stop can always close it;
     * close removes it again.
     */
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    /** The per-connection lifetime; a field so a test can shorten it. */
    long lifetimeMs = LIFETIME_MS;
    /**
     * Empty means no pairing is open, and claim refuses every code.
     */
    private String pairingCode = "";
    private long pairingUntil;
    /**
     * Read by each newPairingCode, so a change applies to the next code only.
     */
    long pairingMs = PAIRING_MS;
    /**
     * Misses since the last new code or the last lockout.
     */
    private int failedPairs;
    private long lockedUntil;

    Companion(Host host, Persist persist) {
        this.host = host;
        this.persist = persist;
    }

    /**
     * Start on the preferred port, or on any free one if that is taken.
     * Idempotent. Returns the port actually in use.
     */
    synchronized int start(int preferred) throws IOException {
        // A second start leaves the running server alone and reports its port.
        if (server != null) return server.getLocalPort();
        try {
            // Backlog of 8 pending connections before the OS refuses more.
            server = new ServerSocket(preferred, 8);
        } catch (IOException taken) {
            // The preferred port is only a preference; fall back to any free one.
            server = new ServerSocket(0, 8);
        }
        // Core size equals maximum size, and the bounded queue makes execute throw
        // RejectedExecutionException rather than grow without limit.
        pool = new ThreadPoolExecutor(SERVING, SERVING, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(WAITING), r -> {
                    Thread t = new Thread(r, "companion");
                    t.setDaemon(true);
                    return t;
                });
        // One daemon thread runs every connection's deadline.
        ScheduledThreadPoolExecutor timers = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "companion-closer");
            t.setDaemon(true);
            return t;
        });
        /*
         * Each connection carries a lifetime timer of its own, cancelled once
         * the work is done; with the removal policy a cancelled timer leaves
         * the queue on the spot.
         */
        timers.setRemoveOnCancelPolicy(true);
        closer = timers;
        // Local copies tie the accept thread to this server and pool, so a later stop and start,
        // which replace the fields, cannot mix them up.
        ServerSocket accepting = server;
        ThreadPoolExecutor work = pool;
        long lifetime = lifetimeMs;
        Thread accept = new Thread(() -> {
            while (!accepting.isClosed()) {
                Socket client;
                try {
                    client = accepting.accept();
                } catch (IOException closing) {
                    // stop closes the server, which makes accept throw; that ends the loop, while
                    // any other failure just retries.
                    if (accepting.isClosed()) return;
                    continue;
                } catch (RuntimeException gone) {
                    // A failed accept must never take the listener down.
                    if (accepting.isClosed()) return;
                    continue;
                }
                open.add(client);
                ScheduledFuture<?> deadline = null;
                try {
                    // The timeout covers each single read; the timer below bounds the connection
                    // as a whole.
                    client.setSoTimeout(TIMEOUT_MS);
                    // Closing the socket from the timer makes any blocked read in serve fail,
                    // which ends the worker's task.
                    deadline = timers.schedule(() -> close(client),
                            lifetime, TimeUnit.MILLISECONDS);
                    ScheduledFuture<?> kill = deadline;
                    work.execute(() -> {
                        try {
                            serve(client);
                        } finally {
                            // With the removal policy set, cancelling drops the timer from the
                            // queue at once, so pendingDeadlines falls as soon as the work ends.
                            kill.cancel(false);
                            // serve's own try-with-resources has already closed the socket; this
                            // call is what removes it from the open set.
                            close(client);
                        }
                    });
                } catch (IOException | RejectedExecutionException cannot) {
                    // Not accepted is not open: drop it from the set and close it.
                    if (deadline != null) deadline.cancel(false);
                    // This is also the path after stop, because the shut-down pool rejects every
                    // new task.
                    close(client);
                }
            }
        }, "companion-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    synchronized void stop() {
        if (server != null) {
            try {
                // Closing the server ends the accept thread's loop.
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
        if (pool != null) {
            // Interrupting workers does not unblock a classic socket read; closing the drained
            // sockets below is what ends those reads.
            pool.shutdownNow();
            pool = null;
        }
        if (closer != null) {
            closer.shutdownNow();
            closer = null;
        }
        Socket[] drained;
        // Iterating a synchronized set needs its lock, and close changes the set, so the sockets
        // are copied first and closed outside the lock.
        synchronized (open) {
            drained = open.toArray(new Socket[0]);
        }
        for (Socket s : drained) close(s);
        // Only the code is cleared; failedPairs and lockedUntil carry over to the next start.
        pairingCode = "";
    }

    synchronized boolean running() {
        return server != null && !server.isClosed();
    }

    /** Connections open right now. */
    int openConnections() {
        return open.size();
    }

    /** Deadlines still queued: one per connection, gone the moment it is done. */
    int pendingDeadlines() {
        // The field is read once; after stop it is null, so the count is 0.
        ScheduledExecutorService timers = closer;
        return timers instanceof ScheduledThreadPoolExecutor
                ? ((ScheduledThreadPoolExecutor) timers).getQueue().size() : 0;
    }

    private void close(Socket client) {
        // Removed first, so the set shrinks even if closing throws.
        open.remove(client);
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }

    /** Where a phone on this network reaches the TV. */
    static String address(String ip, int port) {
        return "http://" + ip + ":" + port + "/";
    }

    // --- Pairing ---

    /** Start a fresh pairing: a new eight-character code, valid for pairingMs. */
    synchronized String newPairingCode() {
        StringBuilder code = new StringBuilder();
        // Thirty-two characters, so nextInt(32) picks each one evenly; eight picks give 32^8 =
        // 2^40 possible codes.
        String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        for (int i = 0; i < 8; i++) code.append(alphabet.charAt(random.nextInt(32)));
        pairingCode = code.toString();
        // The window starts now; claim refuses this code once pairingUntil has passed.
        pairingUntil = System.currentTimeMillis() + pairingMs;
        // A new code starts a fresh count of misses, but a lockout already running still holds
        // until lockedUntil.
        failedPairs = 0;
        return pairingCode;
    }

    synchronized void closePairing() {
        // claim treats an empty code as closed, whatever pairingUntil says.
        pairingCode = "";
    }

    /** The address the QR code carries; the code rides in the path. */
    static String pairAddress(String ip, int port, String code) {
        return address(ip, port) + "pair/" + code;
    }

    /**
     * Twenty bad tries, then a minute locked. Once locked, a correct code is
     * refused as well.
     */
    private synchronized boolean claim(String given) {
        long now = System.currentTimeMillis();
        // The lockout check comes first, so while it lasts even the right code fails and no misses
        // are counted.
        if (now < lockedUntil) return false;
        // An empty, expired or different code all fall through and count as a miss.
        if (!pairingCode.isEmpty() && now < pairingUntil && pairingCode.equals(given)) return true;
        // For example, nineteen misses leave the count at 19; the twentieth sets lockedUntil to
        // now plus a minute and resets the count to 0.
        if (++failedPairs >= PAIR_TRIES) {
            lockedUntil = now + LOCKOUT_MS;
            failedPairs = 0;
        }
        return false;
    }

    // --- Registered devices ---

    synchronized List<JSONObject> devices() {
        // A fresh list on every call: changing an entry reaches storage only if saveDevices is
        // called with that list.
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(persist.load());
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not objects are skipped.
                if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
            }
        } catch (JSONException | RuntimeException ignored) {
            // A broken registry is treated as empty.
        }
        return list;
    }

    private void saveDevices(List<JSONObject> devices) {
        // Called only from synchronized methods, so each load-change-save sequence runs without
        // another one interleaving.
        persist.save(new JSONArray(devices).toString());
    }

    /** Forgets one phone. */
    synchronized boolean remove(String id) {
        List<JSONObject> list = devices();
        // Removes every entry with that id, and saves only if at least one was removed.
        boolean gone = list.removeIf(d -> d.optString("id").equals(id));
        if (gone) saveDevices(list);
        return gone;
    }

    synchronized void removeAll() {
        saveDevices(new ArrayList<>());
    }

    private synchronized String addDevice(String name) {
        // The id has 6 characters and the secret 24, each drawn from 36 characters.
        String id = token(6);
        String secret = token(24);
        long now = System.currentTimeMillis();
        List<JSONObject> list = devices();
        try {
            // Added at the front, so the newest device comes first; only a hash of the secret is
            // stored.
            list.add(0, new JSONObject()
                    .put("id", id).put("name", name).put("hash", M3uParser.sha256(secret))
                    .put("added", now).put("used", now));
        } catch (JSONException ignored) {
        }
        saveDevices(list);
        // The id has no dot, so authenticate can split the credential at its first dot.
        return id + "." + secret;
    }

    private String token(int length) {
        StringBuilder out = new StringBuilder();
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(random.nextInt(36)));
        return out.toString();
    }

    /** The device a good credential names, or null. */
    private synchronized String authenticate(String credential) {
        if (credential == null) return null;
        int dot = credential.indexOf('.');
        // A missing dot, or a dot at the start, means there is no id, so the credential is
        // refused.
        if (dot <= 0) return null;
        String id = credential.substring(0, dot);
        String hash = M3uParser.sha256(credential.substring(dot + 1));
        List<JSONObject> list = devices();
        // Only the first entry with a matching id is checked; a hash mismatch returns null without
        // trying any later entries.
        for (JSONObject d : list) {
            if (!d.optString("id").equals(id)) continue;
            // Constant-time comparison of the stored hash.
            if (!MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                    d.optString("hash").getBytes(StandardCharsets.UTF_8))) return null;
            // Record the use, but at most once an hour.
            long now = System.currentTimeMillis();
            // For example, a device last recorded 30 minutes ago is not saved again; one recorded
            // 61 minutes ago is.
            if (now - d.optLong("used") > LAST_USED_SAVE_MS) {
                try {
                    d.put("used", now);
                } catch (JSONException ignored) {
                }
                saveDevices(list);
            }
            return id;
        }
        return null;
    }

    /** Name a device by what its user agent claims it to be. */
    static String deviceName(String userAgent) {
        String ua = userAgent == null ? "" : userAgent;
        // iPhone is checked before iPad, and Android is split on Mobile: an Android user agent
        // without Mobile is named a tablet.
        if (ua.contains("iPhone")) return "iPhone";
        if (ua.contains("iPad")) return "iPad";
        if (ua.contains("Android")) return ua.contains("Mobile") ? "Android phone" : "Android tablet";
        return "Phone";
    }

    // --- The protocol ---

    private void serve(Socket client) {
        // Each connection carries exactly one request and is closed when this block ends.
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            // Null means the stream ended, or the head grew past MAX_HEAD, before the blank line
            // arrived.
            String head = readHead(in);
            if (head == null) {
                reply(out, 400, "text/plain", "Bad request", null);
                return;
            }
            String[] lines = head.split("\r\n");
            // The request line needs at least a method and a target; the HTTP version is ignored.
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length < 2) {
                reply(out, 400, "text/plain", "Bad request", null);
                return;
            }
            String method = requestLine[0];
            String target = requestLine[1];
            String query = "";
            // The query is cut off the target before routing, so /pair/code?x matches the code
            // alone.
            int q = target.indexOf('?');
            if (q >= 0) {
                query = target.substring(q + 1);
                target = target.substring(0, q);
            }

            String credential = null;
            String userAgent = null;
            String forgeHeader = null;
            int contentLength = -1;
            // A later duplicate header overwrites an earlier one; among several forge_phone
            // cookies, the last one is used.
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon <= 0) continue;
                String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = lines[i].substring(colon + 1).trim();
                if (name.equals("cookie")) {
                    for (String part : value.split(";")) {
                        String[] kv = part.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals(COOKIE)) credential = kv[1];
                    }
                } else if (name.equals("user-agent")) {
                    userAgent = value;
                } else if (name.equals("x-forge")) {
                    forgeHeader = value;
                } else if (name.equals("content-length")) {
                    try {
                        // An unparseable length stays -1, which the POST check below refuses with
                        // a 413.
                        contentLength = Integer.parseInt(value);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            boolean pairing = target.startsWith("/pair/");
            // The page a visitor who is not paired sees.
            String unpaired = UNPAIRED;

            // Pairing works only by GET; a POST to /pair/ reaches none of the routes below and
            // gets the 404.
            if (pairing && method.equals("GET")) {
                if (claim(target.substring("/pair/".length()))) {
                    String name = deviceName(userAgent);
                    // The device is stored before the reply is sent; the cookie's Max-Age of
                    // 31536000 seconds is 365 days.
                    String secret = addDevice(name);
                    host.paired(name);
                    reply(out, 200, "text/html; charset=utf-8", PAIRED,
                            COOKIE + "=" + secret + "; Path=/; Max-Age=31536000; HttpOnly; SameSite=Lax");
                } else {
                    // A wrong, expired or locked-out code gets the unpaired page, with status 404.
                    reply(out, 404, "text/html; charset=utf-8", unpaired, null);
                }
                return;
            }

            if (target.equals("/manifest.webmanifest") && method.equals("GET")) {
                // Served before authentication: it holds only a name and colours.
                reply(out, 200, "application/manifest+json", manifest(host.name()), null);
                return;
            }

            // Runs for every remaining request, which reloads the device list from Persist each
            // time.
            String device = authenticate(credential);
            if (target.equals("/") && method.equals("GET")) {
                // An unpaired visitor to the root gets the unpaired page with status 200, not 401.
                reply(out, 200, "text/html; charset=utf-8", device != null ? host.page() : unpaired, null);
                return;
            }
            // Anything else outside /api/ is a 404, paired or not.
            if (!target.startsWith("/api/")) {
                reply(out, 404, "text/plain", "Not found", null);
                return;
            }
            if (device == null) {
                reply(out, 401, "application/json; charset=utf-8",
                        failure("This phone isn't paired with the TV. Scan the code in Settings \u203a Phone companion on the TV.").toString(), null);
                return;
            }

            JSONObject body = new JSONObject();
            if (method.equals("POST")) {
                // Only the companion page's own script sends "X-Forge: 1".
                if (!"1".equals(forgeHeader)) {
                    // The check comes before the body is read, so a refused POST never has its
                    // body read.
                    reply(out, 403, "text/plain", "Forbidden", null);
                    return;
                }
                boolean upload = target.equals("/api/restore");
                // A missing length is refused as well; for example, a 20,000-byte POST to another
                // API path goes over 16,384 and gets a 413, while /api/restore accepts up to
                // 8,388,608 bytes.
                if (contentLength < 0 || contentLength > (upload ? MAX_RESTORE : MAX_BODY)) {
                    reply(out, 413, "application/json; charset=utf-8",
                            failure(upload ? "That file is too large to be a Forge TV backup."
                                    : "That is too much for the TV to take.").toString(), null);
                    return;
                }
                // The array is only created after the bounds check above.
                byte[] raw = new byte[contentLength];
                int read = 0;
                // readHead stopped right at the blank line, so the body starts at the next byte;
                // this loop reads exactly contentLength bytes.
                while (read < contentLength) {
                    int got = in.read(raw, read, contentLength - read);
                    if (got < 0) break;
                    read += got;
                }
                // The peer closed the connection before sending the whole body.
                if (read < contentLength) {
                    reply(out, 400, "application/json; charset=utf-8",
                            failure("The details weren't sent properly. Reload the page and try again.").toString(), null);
                    return;
                }
                try {
                    String text = new String(raw, 0, read, StandardCharsets.UTF_8);
                    // A backup uploads as plain text and is passed on as one field.
                    body = upload ? new JSONObject().put("backup", text) : new JSONObject(text);
                } catch (JSONException e) {
                    // Malformed JSON still gets status 200, with ok false, so the page's script
                    // reads the message.
                    reply(out, 200, "application/json; charset=utf-8",
                            failure("The details weren't sent properly. Reload the page and try again.").toString(), null);
                    return;
                }
            } else if (!method.equals("GET")) {
                // Methods other than GET and POST get a 404.
                reply(out, 404, "text/plain", "Not found", null);
                return;
            } else {
                // For GET, the query string takes the place of a body.
                body = query(query);
            }
            // For example, /api/status becomes /status.
            String path = target.substring("/api".length());
            // Unpairing is handled here rather than by the Host; a GET to /api/unpair goes to the
            // Host instead.
            if (path.equals("/unpair") && method.equals("POST")) {
                // remove is given the device id that authenticate returned.
                remove(device);
                // An expired cookie makes the phone forget the credential too.
                reply(out, 200, "application/json; charset=utf-8", success().toString(),
                        COOKIE + "=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax");
                return;
            }
            JSONObject result;
            try {
                result = host.api(method, path, body);
            } catch (RuntimeException broken) {
                result = failure("Something went wrong on the TV. Try again.");
            }
            reply(out, 200, "application/json; charset=utf-8", result.toString(), null);
        } catch (IOException ignored) {
        }
    }

    private static JSONObject query(String raw) {
        JSONObject out = new JSONObject();
        // An empty query gives an empty object rather than one empty key.
        if (raw.isEmpty()) return out;
        // For example, a=1&b=x%20y&c gives a as 1, b as "x y" and c as an empty string; a repeated
        // key keeps its last value.
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                // URLDecoder also turns + into a space; a pair that fails to decode is skipped.
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                out.put(URLDecoder.decode(kv[0], "UTF-8"), value);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Reads through the blank line that ends the request head, and no further,
     * so that the body stays in the stream. Bytes are read one at a time.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // state counts how much of CR LF CR LF has been seen so far: 1 after CR, 2 after CR LF, 3
        // after CR LF CR, 4 at the end.
        int state = 0;
        while (true) {
            int b = in.read();
            if (b < 0) return null;
            head.write(b);
            // The size check comes before the end check, so a head of more than MAX_HEAD bytes is
            // refused even if its blank line is its last byte.
            if (head.size() > MAX_HEAD) return null;
            // Count a run of CR LF CR LF.
            if ((b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3))) {
                // Any byte out of sequence resets state to 0, so a bare LF LF never ends the head.
                state++;
            } else {
                state = 0;
            }
            if (state == 4) break;
        }
        // ISO_8859_1 maps each byte to exactly one character, so no byte is lost or rejected.
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void reply(OutputStream out, int status, String type, String body, String setCookie)
            throws IOException {
        // Content-Length counts the UTF-8 bytes, not the characters.
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Every status not listed here is given Not Found as its reason.
        String reason = status == 200 ? "OK" : status == 400 ? "Bad Request"
                : status == 401 ? "Unauthorized" : status == 403 ? "Forbidden"
                : status == 413 ? "Payload Too Large" : "Not Found";
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(data.length).append("\r\n");
        head.append("Cache-Control: no-store\r\n");
        if (setCookie != null) head.append("Set-Cookie: ").append(setCookie).append("\r\n");
        // Matches serve's one request per connection: the client is told not to reuse the socket.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    /** What a visitor with no pairing is shown: the one thing they can do. */
    static final String UNPAIRED = "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Forge TV</title><style>:root{color-scheme:dark}body{margin:0;font:16px/1.5 system-ui,-apple-system,Segoe UI,Roboto,sans-serif;background:#0e1218;color:#f2f4f8}main{max-width:460px;margin:0 auto;padding:40px 20px}h1{font-size:22px;margin:0 0 10px}p,li{color:#aab3c2}ol{padding-left:20px}form{display:flex;gap:8px;margin:12px 0}input{flex:1;min-width:0;padding:12px;border-radius:10px;border:1px solid #39424f;background:#161c25;color:#f2f4f8;font:inherit;letter-spacing:.12em}button{padding:12px 18px;border:0;border-radius:10px;background:#7c5cff;color:#fff;font:inherit;font-weight:600}</style></head><body><main><h1>This browser isn\u2019t linked to the TV yet</h1><ol><li>On the TV, open <b>Settings \u203a Phone companion</b> and choose <b>Pair a phone</b>.</li><li>Scan the code with this phone\u2019s camera, or type the code shown on the TV below.</li></ol><form onsubmit=\"var c=this.code.value.trim().toLowerCase().replace(/[^a-z0-9]/g,'');if(c)location.href='/pair/'+c+location.hash;return false\"><input name=\"code\" placeholder=\"Code from the TV\" autocapitalize=\"none\" autocomplete=\"off\" autocorrect=\"off\" spellcheck=\"false\"><button>Pair</button></form><p>Already paired? Pairing belongs to one browser, so open this address in the same browser you paired with, or pair again here. A code lasts 10 minutes and only while the pairing screen is open on the TV.</p></main></body></html>";

    /** The success page flashes briefly and then opens the companion. */
    static final String PAIRED = "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Forge TV</title><meta http-equiv=\"refresh\" content=\"2;url=/\"><style>:root{color-scheme:dark}body{margin:0;font:16px/1.5 system-ui,-apple-system,Segoe UI,Roboto,sans-serif;background:#0e1218;color:#f2f4f8}main{max-width:460px;margin:0 auto;padding:40px 20px}h1{font-size:22px;margin:0 0 10px}p{color:#aab3c2}a{display:inline-block;margin-top:12px;padding:12px 20px;border-radius:10px;background:#7c5cff;color:#fff;text-decoration:none;font-weight:600}</style></head><body><main><h1>Paired with your TV</h1><p>Opening the companion now. Next time, open this same page in this browser whenever the Forge TV app is open on the TV, and bookmark it or add it to your home screen.</p><a href=\"/\">Open the companion</a><script>try{var m=/tvs=([^&]*)/.exec(location.hash);if(m)localStorage.setItem('forge_tvs_in',decodeURIComponent(m[1]))}catch(e){}setTimeout(function(){location.replace('/')},1200)</script></main></body></html>";

    // --- JSON replies the page's script reads ---
    static JSONObject failure(String message) {
        try {
            // The page's script checks ok to tell this apart from a normal result.
            return new JSONObject().put("ok", false).put("error", message);
        } catch (JSONException e) {
            // Gives an empty object rather than throwing.
            return new JSONObject();
        }
    }

    static JSONObject success() {
        try {
            // Gives an empty object if building it fails.
            return new JSONObject().put("ok", true);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * What "Add to Home Screen" reads. {@code start_url} is the root, so that
     * the icon opens the companion.
     */
    static String manifest(String name) {
        try {
            // The background and theme colours match the page's background colour.
            return new JSONObject()
                    .put("name", name).put("short_name", name)
                    .put("start_url", "/")
                    .put("display", "standalone")
                    .put("background_color", "#0e1218")
                    .put("theme_color", "#0e1218")
                    .toString();
        } catch (JSONException e) {
            // Empty JSON object if building it fails, so the manifest is always valid JSON.
            return "{}";
        }
    }
}
