/*
 * Reads an M3U playlist line by line and turns it into JSON objects for live channels and
 * on-demand movies and episodes, plus the playlist's advertised EPG link. parse checks the #EXTM3U
 * header, then builds an Entry from each #EXTINF line. It folds the following #EXTGRP and
 * #EXTVLCOPT lines and the next URL line into that Entry, then files it as live or on-demand
 * through isVod. channels assigns stable hashed ids and channel numbers, while vodItems derives
 * episode and series records; both drop duplicates.
 */
package uk.pelnono.tv;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure parsing for M3U channel playlists. The caller supplies a reader; this
 * class turns its text into JSON channel and on-demand items without touching
 * the network or Android views.
 *
 * Video-on-demand items are split out so one source can feed both the live guide
 * and browsing.
 */
final class M3uParser {

  /** Everything a parse yields, ready for the library and cache. */
  static final class Result {
    /**
     * Live channel objects in playlist order, one per distinct id, each with a number unique
     * within the list.
     */
    final java.util.List<JSONObject> channels;
    /**
     * On-demand movie and episode objects in entry order, followed by one series parent per
     * distinct series id.
     */
    final java.util.List<JSONObject> vod;
    /** EPG advertised by the playlist, when it names one. */
    final String epgUrl;
    /** Number of entries classified as on-demand. */
    final int skipped;

    Result(
        java.util.List<JSONObject> channels,
        java.util.List<JSONObject> vod,
        String epgUrl,
        int skipped) {
      this.channels = channels;
      this.vod = vod;
      this.epgUrl = epgUrl;
      this.skipped = skipped;
    }
  }

  /**
   * The value lands in group 2 for double quotes or group 3 for single quotes, so a quoted value
   * may contain the other quote character.
   */
  private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
  /**
   * Skips attributes, treating commas inside quotes as part of them, and captures everything after
   * the first unquoted comma: #EXTINF:-1 tvg-name="A, B",News 24 gives News 24.
   */
  private static final Pattern TITLE =
      Pattern.compile("#EXTINF:(?:[^\"',]|\"[^\"]*\"|'[^']*')*,(.*)$");
  private static final Pattern VOD_PATH = Pattern.compile("(?i)/(movie|series)/");
  private static final Pattern EPISODE = Pattern.compile("(?i)\\bS\\d+[ ._-]*E\\d+\\b");
  /**
   * Counts towards on-demand only together with VIDEO_FILE; a group named Movies alone does not
   * make an entry on-demand.
   */
  private static final Pattern VOD_GROUP =
      Pattern.compile("(?i)\\b(movies?|films?|vod|series|tv shows?)\\b");
  private static final Pattern VIDEO_FILE = Pattern.compile("(?i)\\.(mp4|mkv|mov|avi|webm)$");
  /**
   * Maps lowercase header aliases from #EXTVLCOPT lines or a URL pipe suffix to canonical header
   * names; unlisted keys are ignored.
   */
  private static final Map<String, String> HEADERS = new HashMap<>();

  static {
    HEADERS.put("user-agent", "User-Agent");
    HEADERS.put("http-user-agent", "User-Agent");
    HEADERS.put("referer", "Referer");
    HEADERS.put("referrer", "Referer");
    HEADERS.put("http-referrer", "Referer");
    HEADERS.put("http-referer", "Referer");
  }

  /** A mutable accumulator for the entry currently being read. */
  private static final class Entry {
    /**
     * Lowercased attributes from the #EXTINF line; a later #EXTGRP overwrites group-title here.
     */
    java.util.Map<String, String> meta;
    String name = "";
    String url = "";
    final Map<String, String> headers = new LinkedHashMap<>();
  }

  /** Parse attribute pairs like {@code key="value"} out of an EXTINF line. */
  static java.util.Map<String, String> attrs(String line) {
    // Keys are lowercased and later duplicates overwrite earlier ones: tvg-ID="x"
    // group-title='News' yields {tvg-id=x, group-title=News}.
    Map<String, String> out = new HashMap<>();
    Matcher m = ATTR.matcher(line);
    while (m.find()) {
      out.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
    }
    return out;
  }

  static String resolve(String base, String value) {
    String v = value.trim();
    if (base == null || base.isEmpty()) {
      return v;
    }
    try {
      return new java.net.URI(base).resolve(v.replace(" ", "%20")).toString();
    } catch (Exception e) {
      return v;
    }
  }

  /**
   * Stream a playlist and split it into channels and video-on-demand. {@code
   * baseUrl} is used to resolve relative entry and EPG URLs.
   */
  static Result parse(BufferedReader reader, String baseUrl, String accountId) throws IOException {
    String line = reader.readLine();
    while (line != null && line.trim().isEmpty()) {
      line = reader.readLine();
    }
    // A playlist must open with #EXTM3U, tolerating a BOM and stray whitespace.
    if (line == null) {
      throw new IOException("The playlist is empty.");
    }
    // A byte-order mark is stripped before the prefix test; attributes on this header line also
    // supply the EPG link and default catch-up settings.
    String head = line.replace("\ufeff", "").trim();
    if (!head.startsWith("#EXTM3U")) {
      throw new IOException("This link is not an M3U channel playlist.");
    }

    java.util.Map<String, String> header = attrs(head);
    String epgUrl =
        first(header, "x-tvg-url", "url-tvg", "tvg-url");
    if (!epgUrl.isEmpty()) {
      // The attribute may list several guides separated by commas; only the first is kept,
      // resolved against the playlist URL.
      epgUrl = resolve(baseUrl, epgUrl.split(",")[0]);
    }

    java.util.List<Entry> liveEntries = new java.util.ArrayList<>();
    java.util.List<Entry> vodEntries = new java.util.ArrayList<>();
    // Counts every entry classified as on-demand, including ones later dropped for a non-http URL
    // or rejected headers.
    int skippedVod = 0;

    // Holds the entry opened by the last #EXTINF until its URL arrives; while null, URL, #EXTGRP
    // and #EXTVLCOPT lines are ignored, and a second #EXTINF replaces an unfinished entry.
    Entry pending = null;
    String raw;
    while ((raw = reader.readLine()) != null) {
      line = raw.trim();
      // A single video stream is not a channel playlist; say so plainly.
      if (line.startsWith("#EXT-X-TARGETDURATION")
          || line.startsWith("#EXT-X-MEDIA-SEQUENCE")
          || line.startsWith("#EXT-X-STREAM-INF")) {
        throw new IOException("This link is a single video stream, not a channel playlist.");
      }
      if (line.startsWith("#EXTINF:")) {
        pending = new Entry();
        pending.meta = attrs(line);
        Matcher t = TITLE.matcher(line);
        String title = t.matches() ? t.group(1) : pending.meta.getOrDefault("tvg-name", "");
        pending.name = title.trim();
      } else if (line.startsWith("#EXTGRP:") && pending != null) {
        // substring(8) drops the #EXTGRP: prefix; the result overrides any group-title attribute.
        pending.meta.put("group-title", line.substring(8).trim());
      } else if (line.startsWith("#EXTVLCOPT:") && pending != null) {
        // substring(11) drops #EXTVLCOPT:, so http-user-agent=Foo becomes User-Agent Foo.
        String[] kv = line.substring(11).split("=", 2);
        if (kv.length == 2 && HEADERS.containsKey(kv[0].trim().toLowerCase(Locale.ROOT))) {
          pending.headers.put(HEADERS.get(kv[0].trim().toLowerCase(Locale.ROOT)), kv[1].trim());
        }
      } else if (!line.isEmpty() && !line.startsWith("#") && pending != null) {
        // A URL, possibly carrying headers after a pipe.
        int cut = line.indexOf('|');
        String urlPart = cut < 0 ? line : line.substring(0, cut);
        String rest = cut < 0 ? "" : line.substring(cut + 1);
        if (!rest.isEmpty()) {
          for (String part : rest.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2) {
              String key = decode(kv[0]).toLowerCase(Locale.ROOT);
              if (HEADERS.containsKey(key)) {
                pending.headers.put(HEADERS.get(key), decode(kv[1]));
              }
            }
          }
        }
        pending.url = resolve(baseUrl, urlPart);
        // In either branch the entry is dropped unless its URL is http or https and safeHeaders
        // accepts its header values.
        if (isVod(pending)) {
          skippedVod++;
          // Playable on-demand items become browsable; anything else is dropped.
          if (isRemote(pending.url) && safeHeaders(pending.headers)) {
            vodEntries.add(pending);
          }
        } else if (isRemote(pending.url) && safeHeaders(pending.headers)) {
          liveEntries.add(pending);
        }
        // Only the first URL line after an #EXTINF is used.
        pending = null;
      }
    }

    // Fails only when both lists are empty; a playlist of only movies still succeeds with no
    // channels.
    if (liveEntries.isEmpty() && vodEntries.isEmpty()) {
      throw new IOException("No channels, movies or series were found in this playlist.");
    }
    return new Result(
        channels(liveEntries, accountId, header),
        vodItems(vodEntries, accountId),
        epgUrl,
        skippedVod);
  }

  private static java.util.List<JSONObject> channels(java.util.List<Entry> entries,
      String accountId, java.util.Map<String, String> header) {
    try {
      // Counted across all live entries first, so whether a tvg-id is unique is decided over the
      // whole playlist.
      java.util.Map<String, Integer> idCounts = new HashMap<>();
      for (Entry e : entries) {
        idCounts.merge(e.meta.getOrDefault("tvg-id", ""), 1, Integer::sum);
      }
      java.util.List<JSONObject> channels = new java.util.ArrayList<>();
      java.util.Set<String> seen = new HashSet<>();
      java.util.Set<Integer> explicitNumbers = new HashSet<>();
      for (Entry e : entries) {
        String group = e.meta.getOrDefault("group-title", "Channels");
        if (group.trim().isEmpty()) {
          group = "Channels";
        }
        // Falls back to the title, tvg-name, tvg-id, then a placeholder counted from channels
        // built so far, e.g. Channel 3 after two channels.
        String name = !e.name.isEmpty()
            ? e.name
            : (!e.meta.getOrDefault("tvg-name", "").isEmpty() ? e.meta.get("tvg-name")
                : (!e.meta.getOrDefault("tvg-id", "").isEmpty() ? e.meta.get("tvg-id")
                    : "Channel " + (channels.size() + 1)));
        String tvgId = e.meta.getOrDefault("tvg-id", "");
        // A tvg-id identifies a channel on its own only when it is unique in the
        // playlist; otherwise fall back to the id+name+group identity.
        String identity =
            !tvgId.isEmpty() && idCounts.get(tvgId) == 1
                ? "id\0" + tvgId
                : "name\0" + tvgId + "\0" + name + "\0" + group;
        // The id is the account id, a dash and the first 20 hex characters of the identity's
        // SHA-256, so it is stable across reloads; a repeated identity keeps only its first entry.
        String id = accountId + "-" + M3uParser.sha256(identity).substring(0, 20);
        if (!seen.add(id)) {
          continue;
        }
        // tvg-chno is preferred over channel-number; a missing or non-integer value becomes 0.
        int number = 0;
        try {
          number =
              Integer.parseInt(first(e.meta, "tvg-chno", "channel-number").trim());
        } catch (NumberFormatException ignored) {
          number = 0;
        }
        // Only the first channel to claim a number from 1 to 99999 keeps it; later claims and
        // out-of-range numbers reset to 0 and are filled in below.
        if (number > 0 && number < 100000 && explicitNumbers.add(number)) {
          // Keep the playlist's own number when it is valid and unused.
        } else {
          number = 0;
        }
        JSONObject c = new JSONObject()
            .put("id", id)
            .put("name", name)
            .put("group", group)
            .put("number", number)
            .put("logo", e.meta.containsKey("tvg-logo") && !e.meta.get("tvg-logo").trim().isEmpty()
                ? resolve(e.url, e.meta.get("tvg-logo")) : "")
            .put("tvg_id", tvgId)
            .put("tvg_name", e.meta.getOrDefault("tvg-name", name))
            .put("url", e.url);
        if (e.headers.containsKey("User-Agent")) {
          c.put("user_agent", e.headers.get("User-Agent"));
        }
        if (e.headers.containsKey("Referer")) {
          c.put("referer", e.headers.get("Referer"));
        }
        // A per-entry catch-up attribute wins over the #EXTM3U one, and the key is stored with
        // underscores, e.g. catchup_days.
        for (String key : new String[] {"catchup", "catchup-source", "catchup-days"}) {
          if (e.meta.containsKey(key)) {
            c.put(key.replace('-', '_'), e.meta.get(key));
          } else if (header.containsKey(key)) {
            c.put(key.replace('-', '_'), header.get(key));
          }
        }
        channels.add(c);
      }
      // Unnumbered channels take the lowest unclaimed numbers in playlist order: with explicit 1
      // and 3, three unnumbered channels get 2, 4 and 5.
      int nextNumber = 1;
      for (JSONObject c : channels) {
        if (c.optInt("number") != 0) {
          continue;
        }
        while (explicitNumbers.contains(nextNumber)) {
          nextNumber++;
        }
        c.put("number", nextNumber);
        explicitNumbers.add(nextNumber);
      }
      return channels;
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Convert on-demand entries into a flat list: movies become one item each,
   * episodes become items under a derived series parent.
   */
  private static java.util.List<JSONObject> vodItems(
      java.util.List<Entry> entries, String accountId) {
    try {
      java.util.List<JSONObject> out = new java.util.ArrayList<>();
      java.util.Map<String, JSONObject> series = new java.util.LinkedHashMap<>();
      java.util.Set<String> seen = new HashSet<>();
      for (Entry e : entries) {
        String display = e.name.isEmpty() ? e.meta.getOrDefault("tvg-name", "Untitled") : e.name;
        String group = e.meta.getOrDefault("group-title", "").trim();
        // Hashes the URL alone, so entries sharing a URL collapse to the first even when their
        // titles differ.
        String id = accountId + ":" + M3uParser.sha256(e.url).substring(0, 20);
        if (!seen.add(id)) {
          continue;
        }
        // SxxExx is tried first, then forms like 1x05; ep is null when neither appears in the
        // title.
        Matcher ep = SXE.matcher(display);
        if (!ep.find()) {
          ep = NXN.matcher(display);
          ep = ep.find() ? ep : null;
        }
        // Attributes make an entry an episode without a title marker only when series-title,
        // season and episode are all non-empty.
        boolean explicit = !e.meta.getOrDefault("series-title", "").isEmpty()
            && (!e.meta.getOrDefault("season", "").isEmpty())
            && (!e.meta.getOrDefault("episode", "").isEmpty());

        String poster = e.meta.getOrDefault("tvg-logo", "").trim();
        // Resolved against the entry's own URL and later kept only when the result is http or
        // https.
        poster = poster.isEmpty() ? "" : resolve(e.url, poster);
        JSONObject item = new JSONObject()
            .put("id", id)
            .put("kind", "movie")
            .put("title", display)
            .put("url", e.url)
            .put("category", group.isEmpty() ? "Uncategorised" : group)
            .put("plot", e.meta.getOrDefault("plot", ""));
        if (!poster.isEmpty() && M3uParser.isRemote(poster)) {
          item.put("poster", poster);
        }
        if (e.headers.containsKey("User-Agent")) {
          item.put("user_agent", e.headers.get("User-Agent"));
        }
        if (e.headers.containsKey("Referer")) {
          item.put("referer", e.headers.get("Referer"));
        }
        if (ep != null || explicit) {
          String title = e.meta.getOrDefault("series-title", "");
          if (title.isEmpty() && ep != null) {
            // Show Name S01E02 - Pilot gives the series name Show Name, with surrounding spaces,
            // dashes, dots and underscores stripped.
            title = display.substring(0, ep.start())
                .replaceAll("^[\\s\\-._]+|[\\s\\-._]+$", "");
          }
          if (title.isEmpty()) {
            title = group.isEmpty() ? "TV Show" : group;
          }
          // Hashing the lowercased title lets episodes whose titles differ only in case share one
          // parent.
          String seriesId = accountId + ":series:"
              + M3uParser.sha256(title.toLowerCase(Locale.ROOT)).substring(0, 20);
          // Marker numbers take precedence over the season and episode attributes.
          int season = ep != null ? Integer.parseInt(ep.group(1))
              : M3uParser.number(e.meta.get("season"));
          int episode = ep != null ? Integer.parseInt(ep.group(2))
              : M3uParser.number(e.meta.get("episode"));
          if (ep != null) {
            // What follows the marker becomes the episode title: Show Name S01E02 - Pilot leaves
            // Pilot. If nothing is left, or the rest equals the series title, the title becomes
            // Episode 2.
            display = display.substring(ep.end()).replaceAll("^[\\s\\-:|.]+|[\\s\\-:|.]+$", "");
          }
          item.put("kind", "episode")
              .put("series_id", seriesId)
              .put("series", title)
              .put("season", season)
              .put("episode", episode)
              .put("title", display.isEmpty() || display.equalsIgnoreCase(title)
                  ? "Episode " + episode : display);
          // The first episode seen for a series fixes its parent's category and poster.
          if (!series.containsKey(seriesId)) {
            JSONObject s = new JSONObject()
                .put("id", seriesId)
                .put("kind", "series")
                .put("title", title)
                .put("category", group.isEmpty() ? "Uncategorised" : group)
                .put("plot", "");
            if (item.has("poster")) {
              s.put("poster", item.getString("poster"));
            }
            series.put(seriesId, s);
          }
        }
        out.add(item);
      }
      // Series parents come after all movies and episodes, in the order their first episode
      // appeared.
      out.addAll(series.values());
      return out;
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }


  private static final Pattern SXE = Pattern.compile("(?i)\\bS(\\d+)[ ._-]*E(\\d+)\\b");
  private static final Pattern NXN = Pattern.compile("(?i)\\b(\\d{1,2})x(\\d{1,3})\\b");
  private static final Pattern DRIVE_FILE =
      Pattern.compile("(?i)^https?://(?:drive|docs)\\.google\\.com/(?:.*?/)?(?:file/d/([\\w-]+)|(?:open|uc)\\?(?:.*&)?id=([\\w-]+))");

  /**
   * Parses a decimal and truncates, so 3.9 gives 3; null, unparseable or negative input gives 0.
   */
  private static int number(String value) {
    try {
      return Math.max(0, (int) Double.parseDouble(value == null ? "0" : value.trim()));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** Decide whether an entry is on-demand rather than a live channel. */
  private static boolean isVod(Entry e) {
    // An explicit type decides first; otherwise a movie or series path segment, an episode marker
    // in the name, or an on-demand group with a video extension marks it. Group Films with
    // /x/a.mkv is on-demand; with a .m3u8 path it stays live.
    String type = first(e.meta, "type", "media-type").toLowerCase(Locale.ROOT);
    String path = path(e.url);
    return type.equals("movie") || type.equals("series") || type.equals("episode")
        || type.equals("vod")
        || VOD_PATH.matcher(path).find()
        || EPISODE.matcher(e.name).find()
        || (VOD_GROUP.matcher(e.meta.getOrDefault("group-title", "")).find()
            && VIDEO_FILE.matcher(path).find());
  }

  /**
   * Returns only the path, so query strings do not affect the extension checks; an unparseable URL
   * is matched whole.
   */
  private static String path(String url) {
    try {
      String p = new java.net.URI(url).getPath();
      return p == null ? "" : p;
    } catch (Exception e) {
      return url;
    }
  }

  /**
   * Rebuilds a DRIVE_FILE match around the id from either its file/d/ path or its id parameter. A
   * Dropbox link gets dl=0 switched to dl=1, or dl=1 appended; other values return unchanged.
   */
  static String downloadLink(String value) {
    Matcher d = DRIVE_FILE.matcher(value.trim());
    if (d.find()) {
      String id = d.group(1) != null ? d.group(1) : d.group(2);
      return "https://drive.usercontent.google.com/download?id=" + id + "&export=download&confirm=t";
    }
    if (value.matches("(?i)^https?://(www\\.)?dropbox\\.com/.*")) {
      String converted = value.replaceAll("([?&])dl=0", "$1dl=1");
      return converted.contains("dl=1") ? converted
          : converted + (converted.contains("?") ? "&" : "?") + "dl=1";
    }
    return value;
  }

  static boolean isGoogle(String url) {
    return url.matches("(?i)^https?://[^/]*google(usercontent)?\\.com/.*");
  }

  static boolean isRemote(String url) {
    String l = url.toLowerCase(Locale.ROOT);
    return l.startsWith("http://") || l.startsWith("https://");
  }

  /**
   * Rejects any value containing a carriage return or line feed or longer than 2048 characters.
   */
  private static boolean safeHeaders(java.util.Map<String, String> headers) {
    for (String v : headers.values()) {
      if (v.indexOf('\r') >= 0 || v.indexOf('\n') >= 0 || v.length() > 2048) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the first key present even if its value is empty, so an empty earlier key hides a
   * later one.
   */
  private static String first(java.util.Map<String, String> meta, String... keys) {
    for (String key : keys) {
      String v = meta.get(key);
      if (v != null) {
        return v;
      }
    }
    return "";
  }

  /**
   * Percent-decodes and turns + into a space; a malformed escape falls back to the raw text.
   */
  private static String decode(String value) {
    try {
      return java.net.URLDecoder.decode(value, "UTF-8");
    } catch (Exception e) {
      return value;
    }
  }

  /**
   * Returns 64 lowercase hex characters; callers use 20-character prefixes as ids.
   */
  static String sha256(String value) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (byte b : hash) {
        out.append(String.format(Locale.ROOT, "%02x", b));
      }
      return out.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
