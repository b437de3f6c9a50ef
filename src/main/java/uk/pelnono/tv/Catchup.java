package uk.pelnono.tv;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Catch-up and timeshift URL building.
 *
 * A channel's archive dialect comes from its "catchup" and "catchup_source" fields:
 *
 *   default   - catchup_source is the archive URL, with tokens to fill.
 *   append    - catchup_source is a suffix appended to the stream URL.
 *   flussonic - the stream URL is rewritten to Flussonic's timeshift form.
 *   xc        - Xtream Codes' /timeshift/ URL.
 *   shift     - utc and lutc query parameters added to the stream URL.
 *
 * Tokens, written {name} or ${name}, optionally {name:arg}: {utc}/{start} the start, {utcend}/{end}
 * the end, {now}/{lutc}/{timestamp} the current time, all in epoch seconds or, with an argument,
 * formatted by date(); {duration:divisor} and {offset:divisor} in seconds divided by the divisor;
 * and the bare date fields {Y} {m} {d} {H} {M} {S} of the start.
 */
final class Catchup {
  private Catchup() {}

  /** How many days back the guide reaches. */
  static final int GUIDE_DAYS = 7;

  /** catchup_days where none was given; the archive is taken to end LIVE_EDGE_SECONDS before
   *  now. */
  static final int DEFAULT_DAYS = 7;
  static final long LIVE_EDGE_SECONDS = 60;

  private static final Pattern XC =
      Pattern.compile("^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/([^/.]+)(\\.(?:ts|m3u8|m3u))?$",
          Pattern.CASE_INSENSITIVE);
  private static final Pattern FLUSSONIC =
      Pattern.compile("^(https?://[^/]+)/(.+)/([^/]*?)(mpegts|\\.m3u8)(\\?.*)?$");
  private static final Pattern FIELD = Pattern.compile("\\$?\\{([A-Za-z]+)(?::([^}]*))?\\}");

  /**
   * Zero for a null channel or one with no dialect. A blank or unreadable catchup_days gives 0 for
   * xc and DEFAULT_DAYS for the others, so xc has an archive only with an explicit count.
   */
  static int days(JSONObject channel) {
    if (channel == null) {
      return 0;
    }
    String archive = mode(channel);
    if (archive == null) {
      return 0;
    }
    String raw = channel.optString("catchup_days").trim();
    if (raw.isEmpty()) {
      return archive.equals("xc") ? 0 : DEFAULT_DAYS;
    }
    try {
      // Clamped to 0..365 and truncated: "2.9" gives 2, "-3" gives 0, "1e3" gives 365, and "NaN"
      // gives 0 because NaN casts to zero.
      return (int) (Math.max(0, Math.min(365, Double.parseDouble(raw))));
    } catch (NumberFormatException e) {
      return archive.equals("xc") ? 0 : DEFAULT_DAYS;
    }
  }

  static boolean has(JSONObject channel) {
    return days(channel) > 0;
  }

  /** The archive's earliest start, seconds. */
  static long archiveStart(JSONObject channel, long now) {
    return now - (long) days(channel) * 86400L;
  }

  /** Whether the archive holds s, given e as the current time. */
  static boolean covers(JSONObject channel, long s, long e) {
    int days = days(channel);
    // Inclusive at both ends. With 7 days and e = 1,000,000, s may run from 395,200 to 999,940.
    return days > 0 && s <= e - LIVE_EDGE_SECONDS && s >= e - (long) days * 86400L;
  }

  /** Holds value at or below now minus LIVE_EDGE_SECONDS and at or above both floors; the floors
   *  win where the two conflict. */
  static long clamp(long value, long floor, long archiveStart, long now) {
    // Value 1000, floors 500 and 400, and now 900 give 840. With floor 900 and now 900 the result
    // is 900, inside the live edge.
    return Math.max(Math.max(floor, archiveStart), Math.min(value, now - LIVE_EDGE_SECONDS));
  }

  /** For xc the start is floored to a whole minute. */
  static long requestStart(JSONObject channel, long start) {
    // 125 becomes 120.
    return "xc".equals(mode(channel)) ? (start / 60) * 60 : start;
  }

  /** The channel's archive dialect, or null when it has none. Without a catchup type, a
   *  catchup_source that is itself a URL is "default" and any other is "append". */
  static String mode(JSONObject channel) {
    // channel must not be null here; days() checks before calling. The type is matched
    // case-insensitively, while catchup_source keeps its case.
    String type = channel.optString("catchup").trim().toLowerCase(Locale.ROOT);
    String source = channel.optString("catchup_source").trim();
    if (type.isEmpty()) {
      return source.isEmpty() ? null : source.matches("(?i)^https?://.*") ? "default" : "append";
    }
    switch (type) {
      case "append":
        return source.isEmpty() ? null : "append";
      case "default":
        return source.isEmpty() ? null : "default";
      case "shift":
      case "timeshift":
        return "shift";
      case "flussonic":
      case "fs":
      case "flussonic-hls":
      case "flussonic-ts":
        return "flussonic";
      case "xc":
        return "xc";
      default:
        return null;
    }
  }

  /** start in epoch seconds, duration in seconds, now in epoch seconds; null when no archive
   *  URL can be built. For xc, an Xtream account's credentials are used when the channel has a
   *  stream_id, otherwise they are taken from the stream URL. */
  static String url(JSONObject channel, JSONObject account, long start, long duration,
                    long now, TimeZone tz, boolean hls) {
    String archive = mode(channel);
    // A non-positive duration gives null for every dialect.
    if (archive == null || duration <= 0) {
      return null;
    }
    String stream = channel.optString("url");
    String source = channel.optString("catchup_source").trim();
    switch (archive) {
      case "default":
        return fill(source, start, duration, now);
      case "shift": {
        // Joined with "&" when the stream URL already has a query.
        if (stream.isEmpty()) {
          return null;
        }
        return fill(stream + (stream.contains("?") ? "&" : "?") + "utc={utc}&lutc={lutc}", start, duration, now);
      }
      case "flussonic": {
        Matcher fs = FLUSSONIC.matcher(stream);
        // The stream needs at least one directory before the file and must end in "mpegts" or
        // ".m3u8", optionally followed by a query. Anything else gives null.
        if (!fs.matches()) {
          return null;
        }
        String host = fs.group(1);
        String path = fs.group(2);
        String file = fs.group(3);
        String ext = fs.group(4);
        String query = fs.group(5) == null ? "" : fs.group(5);
        // MPEG-TS takes the absolute start, and HLS takes the seconds back from now. A file name
        // other than empty or "index" is kept as a prefix: ".../ch/mono.m3u8" becomes
        // ".../ch/mono-timeshift_rel-{offset:1}.m3u8", and ".../ch/mpegts" becomes
        // ".../ch/timeshift_abs-{utc}.ts".
        String shift = ext.equals("mpegts")
            ? "timeshift_abs-{utc}.ts"
            : (file.isEmpty() || file.equals("index") ? "" : file + "-") + "timeshift_rel-{offset:1}.m3u8";
        return fill(host + "/" + path + "/" + shift + query, start, duration, now);
      }
      case "append": {
        if (stream.isEmpty()) {
          return null;
        }
        return fill(stream + source, start, duration, now);
      }
      case "xc": {
        if (account != null && account.optString("type").equals("xtream")
            && !channel.optString("stream_id").isEmpty()) {
          return xtream(account.optString("server"), account.optString("username"),
              account.optString("password"), channel.optString("stream_id"), start, duration, tz,
              hls ? ".m3u8" : ".ts");
        }
        Matcher xc = XC.matcher(stream);
        if (!xc.matches()) {
          // If the stream is not Xtream-shaped, an http(s) catchup_source is used whole and any
          // other source is appended to the stream. A blank source gives null.
          return source.isEmpty() ? null : fill(source.matches("(?i)^https?://.*") ? source
              : stream + source, start, duration, now);
        }
        return xtream(xc.group(1), decode(xc.group(2)), decode(xc.group(3)), decode(xc.group(4)),
            start, duration, tz, xc.group(5) == null || xc.group(5).equalsIgnoreCase(".m3u") ? ".ts" : xc.group(5));
      }
      default:
        return null;
    }
  }

  /** URL-decodes a path segment, keeping '+' as a literal plus rather than a space; the input is
   *  returned as it was when it cannot be decoded. */
  static String decode(String s) {
    try {
      // "a+b%20c" gives "a+b c". A stray "%" makes the decoder throw, and the segment is kept as
      // it was.
      return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    } catch (IllegalArgumentException | UnsupportedEncodingException e) {
      return s;
    }
  }

  static String xtream(String server, String user, String pass, String streamId,
                       long start, long duration, TimeZone tz, String ext) {
    // Rounded up with a floor of one: 60 s gives 1, 61 s gives 2, and 0 gives 1.
    long minutes = Math.max(1, (duration + 59) / 60);
    // A new formatter per call, since SimpleDateFormat instances are not thread-safe. The pattern
    // has no seconds, so those in start are dropped.
    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
    dt.setTimeZone(tz == null ? TimeZone.getTimeZone("UTC") : tz);
    return server + "/timeshift/" + Xtream.segment(user) + "/" + Xtream.segment(pass) + "/"
        + minutes + "/" + dt.format(new Date(start * 1000)) + "/" + Xtream.segment(streamId) + ext;
  }

  /** Replaces the tokens in template; unknown tokens are left as written. */
  static String fill(String template, long start, long duration, long now) {
    // Names are letters only and case-sensitive, so {UTC} stays as written. "m" is the month and
    // "M" the minute.
    Matcher m = FIELD.matcher(template);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String field = m.group(1);
      String arg = m.group(2);
      String value;
      switch (field) {
        case "utc":
        case "start":
          value = arg == null ? String.valueOf(start) : date(start, arg);
          break;
        case "utcend":
        case "end":
          long end = start + duration;
          value = arg == null ? String.valueOf(end) : date(end, arg);
          break;
        case "lutc":
        case "now":
        case "timestamp":
          value = arg == null ? String.valueOf(now) : date(now, arg);
          break;
        case "offset":
          // Zero when start is in the future. With now 1000, start 400 and {offset:60} the result
          // is 10, and the remainder is dropped.
          value = String.valueOf(Math.max(0, now - start) / divisor(arg));
          break;
        case "duration":
          value = String.valueOf(duration / divisor(arg));
          break;
        case "Y":
        case "m":
        case "d":
        case "H":
        case "M":
        case "S":
          // Date fields take no argument, so {Y:x} is left as written.
          value = arg == null ? date(start, field) : null;
          break;
        default:
          value = null;
      }
      // quoteReplacement keeps a '$' or '\' in a value, which date() may copy from an argument,
      // from being read as a group reference.
      m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(out);
    return out.toString();
  }

  /**
   * A missing, non-numeric, zero or negative divisor becomes 1, so there is never a division by
   * zero.
   */
  private static long divisor(String arg) {
    if (arg == null) {
      return 1;
    }
    try {
      long n = Long.parseLong(arg.trim());
      return n > 0 ? n : 1;
    } catch (NumberFormatException e) {
      return 1;
    }
  }

  /** Formats seconds in UTC: Y m d H M S become the zero-padded field, other characters are
   *  copied. */
  private static String date(long seconds, String format) {
    // Always UTC, whatever tz was passed to url().
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
    c.setTimeInMillis(seconds * 1000);
    StringBuilder b = new StringBuilder();
    for (char ch : format.toCharArray()) {
      switch (ch) {
        case 'Y': b.append(String.format(Locale.ROOT, "%04d", c.get(Calendar.YEAR))); break;
        // Calendar months are zero-based.
        case 'm': b.append(String.format(Locale.ROOT, "%02d", c.get(Calendar.MONTH) + 1)); break;
        case 'd': b.append(String.format(Locale.ROOT, "%02d", c.get(Calendar.DAY_OF_MONTH))); break;
        case 'H': b.append(String.format(Locale.ROOT, "%02d", c.get(Calendar.HOUR_OF_DAY))); break;
        case 'M': b.append(String.format(Locale.ROOT, "%02d", c.get(Calendar.MINUTE))); break;
        case 'S': b.append(String.format(Locale.ROOT, "%02d", c.get(Calendar.SECOND))); break;
        default:  b.append(ch); break;
      }
    }
    return b.toString();
  }
}
