/*
 * Connects one playlist at a time to Trakt and keeps that playlist's sign-in token, outbox queue,
 * retry time, last-sync time and flags in one SharedPreferences file, under keys that end in the
 * playlist's suffix. Sign-in runs either as a pasted browser redirect (begin() and then finish()
 * with the same Pending) or as a device code (beginDevice() and then pollDevice()). Scrobbles are
 * sent from the worker through send(), which refreshes the token when it is due. A watched stop
 * that fails is queued, and drain() sends the queue later with persisted backoff. Every request
 * goes through the synchronized post(), and every listener is called on the main thread.
 */
package uk.pelnono.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Everything that talks to Trakt.
 *
 * Anything offline or rejected is queued and counted, never crashed.
 * The parsing lives in TraktAuth, TraktScrobble and TraktQueue; this
 * class wires them to HTTP and to storage.
 *
 * Requests are serialized through a single ExecutorService, calls are
 * spaced at least MIN_GAP_MS apart, and a device poll that has been
 * superseded never answers.
 */
final class Trakt {
  static final String API = "https://api.trakt.tv";
  /**
   * post() sleeps until lastCallAt plus this gap: if the last call ended at t=10000 and the next
   * starts at t=10400, it sleeps 700 ms.
   */
  private static final long MIN_GAP_MS = 1100;
  /**
   * The window TraktScrobble.duplicate() uses to decide that a repeated action on the same item is
   * a repeat.
   */
  private static final long DUPLICATE_GAP_MS = 3000;
  private static final MediaType JSON =
      MediaType.parse("application/json; charset=utf-8");

  private final SharedPreferences prefs;
  private final OkHttpClient http;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The daemon flag keeps this worker thread from holding the process open; tasks on it include
   * the scrobble bookkeeping below.
   */
  private final ExecutorService work =
      Pools.single(r -> { Thread t = new Thread(r, "trakt"); t.setDaemon(true); return t; });
  private final String agent;
  /**
   * Read and written only inside the synchronized post(), so the spacing holds across both the
   * worker thread and the device-poll thread.
   */
  private long lastCallAt;
  private boolean retryScheduled;
  /**
   * Last scrobble action, item id and time; they are touched only inside worker tasks and are
   * compared to filter repeats.
   */
  private String lastAction = "";
  private String lastKey = "";
  private long lastActionAt;
  /** Bumped by each poll and by cancelDevice(); a poll that lost the race must not answer. */
  private volatile int deviceRun;
  private final SecureRandom random = new SecureRandom();

  Trakt(Context context, OkHttpClient http, String versionName) {
    // The application context keeps the preferences from holding on to an activity.
    this.prefs = context.getApplicationContext()
      .getSharedPreferences("standalone", Context.MODE_PRIVATE);
    this.http = http;
    this.agent = "ForgeTV/" + versionName;
  }

  /** Trakt is switched off in this build. */
  static boolean configured() {
    return false;
  }

  // ---- per-playlist storage ---------------------------------------------

  private static String sfx(String playlistId) { return PlaylistStore.suffix(playlistId); }

  boolean connected(String playlistId) {
    if (!configured()) return false;
    // Connected means the feature is configured and the stored token still parses; a missing key
    // reads as "" and gives no token.
    return TraktAuth.Token.fromJson(
      prefs.getString("trakt_token" + sfx(playlistId), "")) != null;
  }

  boolean flag(String playlistId, String name, boolean def) {
    // Keys look like "trakt_" + name + suffix, for example the "scrobble" flag that scrobble()
    // checks with a default of true.
    return prefs.getBoolean("trakt_" + name + sfx(playlistId), def);
  }

  void setFlag(String playlistId, String name, boolean value) {
    prefs.edit().putBoolean("trakt_" + name + sfx(playlistId), value).apply();
  }

  long lastSync(String playlistId) {
    return prefs.getLong("trakt_last" + sfx(playlistId), 0);
  }

  int pending(String playlistId) {
    // The number of queued entries still waiting for drain().
    return TraktQueue.fromJson(
      prefs.getString("trakt_queue" + sfx(playlistId), "")).size();
  }

  // ---- the browser handshake --------------------------------------------

  /** What the screen shows: a link to open and the state it must echo. */
  static final class Pending {
    final String verifier, state, url;
    Pending(String v, String s, String u) { verifier = v; state = s; url = u; }
  }

  Pending begin() {
    // Each call makes a fresh verifier and state; the returned Pending must be kept and passed to
    // finish(), which checks the pasted text against its state.
    String verifier = TraktAuth.randomToken(random);
    String state = TraktAuth.randomToken(random);
    return new Pending(verifier, state,
      TraktAuth.authorizeUrl("", TraktAuth.challenge(verifier), state));
  }

  interface Listener { void done(boolean ok, String message); }

  void finish(String playlistId, Pending pending, String pasted, Listener cb) {
    if (!configured()) return;
    String code = TraktAuth.extractCode(pasted, pending.state);
    // When no code is found, the answer goes to the main thread without any network call.
    if (code == null) {
      main.post(() -> cb.done(false,
        "That doesn't hold a code for this sign-in. Paste the whole address from the page that failed to open, then try again."));
      return;
    }
    work.execute(() -> {
      try {
        Result r = post("/oauth/token", TraktAuth.exchangeRequest(
          code, "", pending.verifier).toString(), null);
        if (r.status != 200) {
          end(cb, false, TraktAuth.failure(r.status, r.body)
            + (r.status == 0 ? "" : " (" + TraktAuth.idHint("") + ")"));
          return;
        }
        prefs.edit().putString("trakt_token" + sfx(playlistId),
          TraktAuth.parseToken(r.body, System.currentTimeMillis()).toJson().toString()).apply();
        end(cb, true, "");
      } catch (InterruptedException ignored) {
        // Restores the interrupt flag so the worker thread still sees the shutdown request.
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        end(cb, false, "Trakt sent an answer this TV couldn't read. Try again in a moment.");
      }
    });
  }

  // ---- the device flow ---------------------------------------------------

  static interface DeviceListener { void code(TraktAuth.Device d, String error); }

  void beginDevice(DeviceListener cb) {
    if (!configured()) return;
    work.execute(() -> {
      try {
        Result r = post("/oauth/device/code",
          TraktAuth.deviceCodeRequest("").toString(), null);
        // A 200 whose body does not parse is reported to failure() as a 500.
        TraktAuth.Device d = r.status == 200 ? TraktAuth.parseDevice(r.body) : null;
        if (d == null) {
          String err = TraktAuth.failure(r.status == 200 ? 500 : r.status, r.body)
            + " (" + TraktAuth.idHint("") + ")";
          main.post(() -> cb.code(null, err));
          return;
        }
        main.post(() -> cb.code(d, null));
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        main.post(() -> cb.code(null,
          "Trakt sent an answer this TV couldn't read. Try again in a moment."));
      }
    });
  }

  void pollDevice(String playlistId, TraktAuth.Device d, Listener cb) {
    // The poll keeps this number; any later pollDevice() or cancelDevice() changes deviceRun, so
    // this loop returns at its next check and never calls cb.
    int gen = ++deviceRun;
    Thread t = new Thread(() -> {
      // expiresIn is in seconds: 600 gives a deadline 600000 ms from now.
      long deadline = System.currentTimeMillis() + d.expiresIn * 1000L;
      int wait = d.interval;
      int lastStatus = 0;
      try {
        while (gen == deviceRun && System.currentTimeMillis() < deadline) {
          // The loop sleeps before each request, so the first poll waits a full interval.
          Thread.sleep(wait * 1000L);
          if (gen != deviceRun) return;
          Result r = post("/oauth/device/token", TraktAuth.deviceTokenRequest(
            d.deviceCode, "", "").toString(), null);
          // Checked again after the request, because a cancel during a slow request must still
          // drop the answer.
          if (gen != deviceRun) return;
          if (r.status == 200) {
            prefs.edit().putString("trakt_token" + sfx(playlistId),
              TraktAuth.parseToken(r.body, System.currentTimeMillis()).toJson().toString()).apply();
            end(cb, true, "");
            return;
          }
          lastStatus = r.status;
          // Each 429 slows polling by five seconds: an interval of 5 becomes 10, then 15.
          if (r.status == 429) wait += 5;
          else {
            // A null from deviceEnd() means keep polling; a message ends the flow.
            String hard = TraktAuth.deviceEnd(r.status);
            if (hard != null) {
              end(cb, false, hard + " " + TraktAuth.failure(r.status, r.body));
              return;
            }
          }
        }
        // A final status of 0 or 400 adds no HTTP note to the timeout message.
        if (gen == deviceRun) end(cb, false, "The code ran out. Start again."
          + (lastStatus == 0 || lastStatus == 400 ? "" : " Trakt's last answer was HTTP " + lastStatus + "."));
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        if (gen == deviceRun)
          end(cb, false, "Trakt sent an answer this TV couldn't read. Try again in a moment.");
      }
    }, "trakt-device");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Nothing is interrupted; the poll thread notices once its current sleep or request returns.
   */
  void cancelDevice() { deviceRun++; }

  private void end(Listener cb, boolean ok, String message) {
    // Sign-in listeners always run on the main thread.
    main.post(() -> cb.done(ok, message));
  }

  // ---- disconnect --------------------------------------------------------

  /** Forgets everything on this TV, then revokes the token at Trakt. */
  void disconnect(String playlistId) {
    TraktAuth.Token held = TraktAuth.Token.fromJson(
      prefs.getString("trakt_token" + sfx(playlistId), ""));
    // Local keys go first, so the TV forgets the account even when the revoke below never reaches
    // Trakt.
    prefs.edit()
      .remove("trakt_token" + sfx(playlistId))
      .remove("trakt_queue" + sfx(playlistId))
      .remove("trakt_last" + sfx(playlistId))
      .remove("trakt_retry" + sfx(playlistId))
      .apply();
    // Without a stored token there is nothing to revoke.
    if (held == null) return;
    work.execute(() -> {
      try {
        // The local token is already gone, so a failed revoke is ignored.
        post("/oauth/revoke", TraktAuth.revokeRequest(
          held.access, "", "").toString(), null);
      } catch (Exception ignored) {
      }
    });
  }

  // ---- scrobbling ---------------------------------------------------------

  void scrobble(String playlistId, JSONObject item, String action,
                long positionMs, long durationMs) {
    if (!connected(playlistId) || !flag(playlistId, "scrobble", true) || item == null) return;
    double percent = TraktScrobble.percent(positionMs, durationMs);
    // A negative percent is kept only for a stop; any other action sends 0.
    if (percent < 0 && !action.equals("stop")) percent = 0;
    String key = item.optString("id");
    // The time is taken on the caller's thread, so the duplicate check and the history timestamp
    // reflect the event, not when the worker ran it.
    long now = System.currentTimeMillis();
    double pct = percent;
    work.execute(() -> {
      try {
        // Runs on the worker, which is the only place the last-action fields change.
        if (TraktScrobble.duplicate(lastAction, lastKey, lastActionAt,
            action, key, now, DUPLICATE_GAP_MS)) return;
        lastAction = action;
        lastKey = key;
        lastActionAt = now;
        JSONObject body = TraktScrobble.body(item, pct);
        if (body == null) return;
        // send() returns 401 without a request when no token is stored, and 0 when the network
        // failed.
        int status = send(playlistId, "/scrobble/" + action, body.toString());
        // A watched-enough stop that could not reach the scrobble
        // endpoint keeps its history copy in the queue.
        if (action.equals("stop") && TraktScrobble.watched(pct)
            && TraktQueue.outcome(status) == TraktQueue.Outcome.RETRY) {
          // The history copy is stamped with the time of the stop, not the time of a later retry.
          JSONObject hist = TraktScrobble.history(item, iso(now));
          if (hist != null) {
            TraktQueue q = queue(playlistId);
            q.add("/sync/history", hist.toString(), now);
            saveQueue(playlistId, q);
          }
        }
        // A successful scrobble shows Trakt is reachable, so the queue gets a turn.
        if (TraktQueue.outcome(status) == TraktQueue.Outcome.DONE) drain(playlistId);
      } catch (Exception e) {
        // A scrobble is never worth an error: the player goes on.
      }
    });
  }

  /** Gives the queue a chance without cheating the backoff. */
  void flush(String playlistId) {
    if (!connected(playlistId)) return;
    work.execute(() -> { try { drain(playlistId); } catch (Exception ignored) {} });
  }

  private void drain(String playlistId) throws Exception {
    // The retry time is stored in preferences, so the backoff also holds after a restart.
    if (System.currentTimeMillis() < prefs.getLong("trakt_retry" + sfx(playlistId), 0)) return;
    TraktQueue q = queue(playlistId);
    // Entries old enough for expire() are dropped before anything is sent.
    q.expire(System.currentTimeMillis());
    while (q.size() > 0) {
      TraktQueue.Entry next = q.peek();
      int status = send(playlistId, next.path, next.body);
      switch (TraktQueue.outcome(status)) {
        case DONE:
        case DROP:
          // Both delivered and dropped entries leave the head of the queue, and sending continues.
          q.sent();
          continue;
        case RETRY:
          // The failure is counted and saved, so the backoff grows with each failure of this
          // entry.
          q.failed();
          saveQueue(playlistId, q);
          long wait = TraktQueue.backoffMs(next.failures, 0);
          prefs.edit().putLong("trakt_retry" + sfx(playlistId),
            System.currentTimeMillis() + wait).apply();
          // The flag keeps repeated failures from stacking delayed flushes; the retry fires a
          // second after the backoff ends, so the time check in drain() passes.
          if (!retryScheduled) {
            retryScheduled = true;
            main.postDelayed(() -> { retryScheduled = false; flush(playlistId); },
              wait + 1000);
          }
          return;
        default:
          // Any other outcome saves the queue and stops, leaving the entry at the head with no
          // retry time set.
          saveQueue(playlistId, q);
          return;
      }
    }
    // Saves the empty queue, so pending() reads 0.
    saveQueue(playlistId, q);
  }

  private TraktQueue queue(String playlistId) {
    return TraktQueue.fromJson(prefs.getString("trakt_queue" + sfx(playlistId), ""));
  }

  private void saveQueue(String playlistId, TraktQueue q) {
    prefs.edit().putString("trakt_queue" + sfx(playlistId), q.toJson()).apply();
  }

  // ---- the HTTP ------------------------------------------------------------

  /** Sends with the stored token, refreshing once on a 401. */
  private int send(String playlistId, String path, String body) throws Exception {
    TraktAuth.Token held = TraktAuth.Token.fromJson(
      prefs.getString("trakt_token" + sfx(playlistId), ""));
    if (held == null) return 401;
    // The token is refreshed before it expires; if the refresh fails, the old access token is
    // still tried.
    if (held.needsRefresh(System.currentTimeMillis())) {
      TraktAuth.Token r = refresh(playlistId, held);
      if (r != null) held = r;
    }
    Result r = post(path, body, held.access);
    // Only one refresh per send: a second 401 is returned to the caller.
    if (r.status == 401) {
      TraktAuth.Token fresh = refresh(playlistId, held);
      if (fresh == null) return 401;
      r = post(path, body, fresh.access);
    }
    if (r.status >= 200 && r.status < 300) {
      // Any 2xx updates the time that lastSync() reports.
      prefs.edit().putLong("trakt_last" + sfx(playlistId), System.currentTimeMillis()).apply();
    }
    return r.status;
  }

  private TraktAuth.Token refresh(String playlistId, TraktAuth.Token held) throws Exception {
    Result r = post("/oauth/token", TraktAuth.refreshRequest(held.refresh,
      "", "").toString(), null);
    if (r.status != 200) {
      // Only 400 or 401 deletes the token, which makes connected() false; other failures keep it
      // for a later try.
      if (r.status == 400 || r.status == 401)
        prefs.edit().remove("trakt_token" + sfx(playlistId)).apply();
      return null;
    }
    TraktAuth.Token t = TraktAuth.parseToken(r.body, System.currentTimeMillis());
    prefs.edit().putString("trakt_token" + sfx(playlistId), t.toJson().toString()).apply();
    return t;
  }

  private static final class Result {
    final int status; final String body;
    Result(int s, String b) { status = s; body = b; }
  }

  /**
   * Synchronized so that the worker and the device thread share one spacing clock.
   */
  private synchronized Result post(String path, String body, String token)
      throws InterruptedException {
    // Negative or zero means the gap has already passed and the request goes out at once.
    long wait = lastCallAt + MIN_GAP_MS - System.currentTimeMillis();
    if (wait > 0) Thread.sleep(wait);
    Request.Builder b = new Request.Builder().url(API + path)
      .post(RequestBody.create(JSON, body))
      .header("User-Agent", agent)
      .header("trakt-api-version", "2")
      .header("trakt-api-key", "");
    if (token != null) b.header("Authorization", "Bearer " + token);
    try (Response resp = http.newCall(b.build()).execute()) {
      lastCallAt = System.currentTimeMillis();
      if (resp.code() == 429) {
        long seconds = parseLong(resp.header("Retry-After"), 30);
        // Retry-After is in seconds, clamped to 1 to 300: "120" moves lastCallAt 120 s ahead, so
        // the next call waits about 121.1 s; a missing or bad header counts as 30.
        lastCallAt += Math.min(Math.max(seconds, 1) * 1000L, 300_000L);
      }
      // The body is read inside the try, before the response closes.
      return new Result(resp.code(), resp.body() == null ? "" : resp.body().string());
    } catch (IOException e) {
      lastCallAt = System.currentTimeMillis();
      // A network failure becomes status 0 and still stamps the time, so retries stay spaced.
      return new Result(0, "");
    }
  }

  private static long parseLong(String s, long def) {
    // A null header throws inside the try and returns the default.
    try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
  }

  /** UTC time in the millisecond form Trakt's history accepts. */
  static String iso(long ms) {
    // A new formatter each call, because SimpleDateFormat must not be shared between threads;
    // Locale.ROOT keeps the digits ASCII.
    SimpleDateFormat f = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(ms));
  }
}
