/*
 * Picks the update to offer from a GitHub releases listing. codeOf turns a tag into an ordered
 * integer, and parse keeps a release only if it has a matching APK asset on an https URL. newest
 * takes the highest code after skipping drafts and, unless asked, betas. changes then gathers the
 * notes of releases between the running build and that one, newest first, with a warning when a
 * full page may have cut older releases off. Malformed input ends in null rather than an
 * exception.
 */
package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure release selection from the GitHub releases feed. */
final class UpdateFeed {
    static final String RELEASES =
            "https://api.github.com/repos/example-dev/forge-standalone-releases/releases?per_page=30";
    // Releases requested per page. A full page may have cut older releases
    // off, so its changes list is flagged as partial.
    static final int PAGE = 30;

    /**
     * Holds what parse reads from one release and its asset. sha256 stays null without a
     * well-formed digest, and newest fills in changes afterwards.
     */
    static final class Release {
        int code;
        String tag = "";
        String version = "";
        String url = "";
        String sha256;
        long size;
        String notes = "";
        String changes = "";
        String page = "";
        boolean beta;
    }

    // Code suffix of a final release; betas use 1..98 and sort below it.
    static final int FINAL = 99;

    /**
     * A tag is an optional 'v', three dot-separated numbers and an optional "-beta.N", so a suffix
     * like "-rc.1" does not match.
     */
    private static final Pattern TAG =
            Pattern.compile("^v?(\\d+)\\.(\\d+)\\.(\\d+)(?:-beta\\.(\\d+))?$");
    private static final Pattern ASSET =
            Pattern.compile("^forge-tv-standalone-.*\\.apk$");

    static int codeOf(String tag) {
        Matcher m = TAG.matcher(tag == null ? "" : tag.trim());
        if (!m.matches()) return -1;
        long beta;
        long code;
        try {
            // "v1.2.3" gives (1·10000 + 2·100 + 3)·100 + 99 = 1,020,399, and "1.2.3-beta.4" gives
            // 1,020,304, so a beta sorts below the final release of the same version.
            beta = m.group(4) == null ? FINAL : Long.parseLong(m.group(4));
            // Tag grammar admits any number of digits; an overflowing one is
            // a bad tag, not a crash.
            if (m.group(4) != null && (beta < 1 || beta >= FINAL)) return -1;
            code = (Long.parseLong(m.group(1)) * 10000L
                    + Long.parseLong(m.group(2)) * 100L
                    + Long.parseLong(m.group(3))) * 100L + beta;
        } catch (NumberFormatException e) {
            return -1;
        }
        // Codes beyond the int range are rejected.
        if (code > Integer.MAX_VALUE) return -1;
        return (int) code;
    }

    static Release newest(String json) {
        // With Integer.MAX_VALUE as the current code, no release counts as missing and the
        // partial-list warning is suppressed.
        return newest(json, Integer.MAX_VALUE);
    }

    /** Newest final release, with changes listed since the given code. */
    static Release newest(String json, int currentCode) {
        return newest(json, currentCode, false);
    }

    static Release newest(String json, int currentCode, boolean includeBeta) {
        try {
            JSONArray array = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
            List<JSONObject> eligible = new ArrayList<>();
            Release best = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null || item.optBoolean("draft")) continue;
                if (!includeBeta && isBeta(item.optString("tag_name"))) continue;
                // Every non-draft release that passes the beta filter feeds the changes list even
                // without a usable asset, but only those parse accepts can become best.
                eligible.add(item);
                Release parsed = parse(item);
                if (parsed != null && (best == null || parsed.code > best.code)) {
                    best = parsed;
                }
            }
            if (best != null) {
                // Whether the page counts as full is judged by the raw array length, which
                // includes drafts and filtered betas.
                best.changes = changes(eligible, best, currentCode, array.length() >= PAGE);
            }
            return best;
        } catch (JSONException | RuntimeException e) {
            // Any malformed body means no update, never a crashed check.
            return null;
        }
    }

    private static boolean isBeta(String tag) {
        return tag != null && tag.contains("-beta.");
    }

    private static String changes(List<JSONObject> eligible, Release release,
            int currentCode, boolean mayBeTruncated) {
        String current = ReleaseNotes.plain(release.notes);
        List<JSONObject> missing = new ArrayList<>();
        int lowestCode = Integer.MAX_VALUE;
        for (JSONObject item : eligible) {
            int code = codeOf(item.optString("tag_name"));
            if (code < 0) continue;
            // lowestCode stays Integer.MAX_VALUE when no tag parses, which is still above any real
            // current code.
            lowestCode = Math.min(lowestCode, code);
            // Only releases strictly newer than the running build and strictly older than the
            // offered one are listed. With current 1,020,399 and best 1,040,099, "1.3.0"
            // (1,030,099) is listed but "1.2.3" is not.
            if (code > currentCode && code < release.code) missing.add(item);
        }
        // A full page may have cut older releases off; when every listed
        // release is newer than this build, say the list may be incomplete.
        String note = mayBeTruncated && lowestCode > currentCode
                && currentCode != Integer.MAX_VALUE
                ? "\n\nChanges in older releases aren't listed here." : "";
        if (missing.isEmpty()) {
            // With nothing missing, the offered release's own notes are returned without a version
            // heading.
            return current.isEmpty() ? "" : ReleaseNotes.cap(current, ReleaseNotes.MAX_CHARS, ReleaseNotes.MAX_LINES) + note;
        }
        // Sorts newest first, running codeOf again on each comparison because the list holds raw
        // JSON.
        missing.sort((a, b) -> Integer.compare(codeOf(b.optString("tag_name")),
                codeOf(a.optString("tag_name"))));
        StringBuilder changes = new StringBuilder();
        if (!current.isEmpty()) {
            changes.append("Version ").append(release.version).append('\n').append(current);
        }
        for (JSONObject item : missing) {
            String text = ReleaseNotes.plain(item.optString("body"));
            // Releases with empty notes are skipped, so no bare version heading appears.
            if (text.isEmpty()) continue;
            String version = item.optString("tag_name").trim();
            if (version.startsWith("v")) version = version.substring(1);
            if (changes.length() > 0) changes.append("\n\n");
            changes.append("Version ").append(version).append('\n').append(text);
        }
        return changes.length() == 0 ? ""
                : ReleaseNotes.cap(changes.toString(), ReleaseNotes.MAX_CHARS, ReleaseNotes.MAX_LINES) + note;
    }

    private static Release parse(JSONObject root) {
        String tag = root.optString("tag_name");
        int code = codeOf(tag);
        if (code < 0) return null;
        JSONArray assets = root.optJSONArray("assets");
        if (assets == null) return null;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            // The first asset whose name matches and whose download URL is https wins, and any
            // later match is ignored.
            if (asset == null || !ASSET.matcher(asset.optString("name")).matches()) continue;
            String url = asset.optString("browser_download_url");
            if (!url.startsWith("https://")) continue;
            Release release = new Release();
            release.tag = tag;
            release.code = code;
            release.beta = isBeta(tag);
            release.version = tag.startsWith("v") ? tag.substring(1) : tag;
            release.url = url;
            release.size = asset.optLong("size");
            release.notes = root.optString("body");
            release.page = root.optString("html_url");
            String digest = asset.optString("digest");
            // A digest is kept only in the form "sha256:" plus 64 characters (71 in all),
            // lowercased and with the prefix stripped. Any other form leaves sha256 null.
            if (digest.toLowerCase(Locale.ROOT).startsWith("sha256:")
                    && digest.length() == 71) {
                release.sha256 = digest.substring(7).toLowerCase(Locale.ROOT);
            }
            return release;
        }
        return null;
    }
}
