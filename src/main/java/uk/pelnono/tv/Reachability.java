package uk.pelnono.tv;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Remembers, per URL and in memory only, whether the last probe of that address got an answer and
 * when it finished, so that a probe is not repeated while a verdict is fresher than FRESH_MILLIS or
 * while one is already running.
 */
final class Reachability {
  /** No verdict for this URL yet. */
  static final int UNKNOWN = 0;
  /**
   * The last probe of this URL got an HTTP answer of any status.
   */
  static final int ONLINE = 1;
  /** The last probe of this URL got no answer. */
  static final int OFFLINE = 2;

  /** How long a verdict stays fresh before the URL may be probed again. */
  static final long FRESH_MILLIS = 5 * 60_000L;

  private final Map<String, Integer> state = new HashMap<>();
  private final Map<String, Long> checked = new HashMap<>();
  private final Set<String> running = new HashSet<>();

  /** UNKNOWN for a URL never measured (or forgotten). */
  synchronized int state(String url) {
    Integer s = state.get(url);
    return s == null ? UNKNOWN : s;
  }

  /**
   * true when a probe should run now: nothing in flight, no verdict fresher than FRESH_MILLIS.
   * The URL is marked as running before returning true.
   */
  synchronized boolean begin(String url, long nowMillis) {
    Long at = checked.get(url);
    // Either a probe in flight or a fresh verdict blocks a new one. A verdict from time 0 blocks
    // until now reaches 300000.
    if (running.contains(url) || (at != null && nowMillis - at < FRESH_MILLIS)) return false;
    // Only finish or forget clear this mark. A caller that gets true must end with one of them, or
    // the URL is never probed again.
    running.add(url);
    return true;
  }

  synchronized void finish(String url, boolean reachable, long nowMillis) {
    running.remove(url);
    state.put(url, reachable ? ONLINE : OFFLINE);
    // Freshness is counted from when the probe finished, not when it began.
    checked.put(url, nowMillis);
  }

  /** Drops everything known about a URL. */
  synchronized void forget(String url) {
    state.remove(url);
    checked.remove(url);
    running.remove(url);
  }

  /**
   * The URL's root: scheme, host and port kept; path, query, fragment and credentials removed.
   * null when the URL is null or cannot be parsed.
   */
  static String probeUrl(String url) {
    if (url == null) return null;
    HttpUrl parsed = HttpUrl.parse(url.trim());
    if (parsed == null) return null;
    return parsed
        .newBuilder()
        .encodedPath("/")
        .query(null)
        .fragment(null)
        .username("")
        .password("")
        .build()
        .toString();
  }

  /**
   * One HEAD request through a copy of {@code client} with a six-second call timeout and
   * redirects not followed. Any HTTP answer counts as reachable.
   */
  static boolean probe(OkHttpClient client, String url) {
    // The copy carries the caps, so the caller's client keeps its own settings.
    OkHttpClient cap =
        client
            .newBuilder()
            .callTimeout(6, TimeUnit.SECONDS)
            .followRedirects(false)
            .build();
    try {
      Response response =
          cap.newCall(new Request.Builder().url(url).head().build()).execute();
      // Closing releases the connection. Any status counts as reachable here, including 3xx, 4xx
      // and 5xx.
      if (response != null) response.close();
      return true;
    } catch (IOException | RuntimeException e) {
      // No answer: the address counts as unreachable.
      return false;
    }
  }
}
