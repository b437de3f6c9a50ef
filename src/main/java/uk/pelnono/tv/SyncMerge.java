package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three-way merge of backup documents for sync.
 *
 * <p>Settings and viewing entries are tracked per key under namespaced paths ({@code "s/..."} and
 * {@code "v/..."}), with their modification times kept in the document's {@code sync} section.
 * Progress files are merged entry by entry.
 */
final class SyncMerge {
    static final String BACKUP_FORMAT = "forge-tv-backup";
    static final int BACKUP_VERSION = 1;

    /** The outcome of a merge. */
    static final class Result {
        /** Keys that changed on both sides and needed a tie-break. */
        int conflicts;
        /** The merged document. */
        JSONObject doc;
        /** Whether that copy differs from this side's parsed blob. */
        boolean changesLocal;
        /** Whether that copy differs from the remote blob. */
        boolean changesRemote;
    }

    /** JSON keys used in backup documents. */
    private static final String SET = "set",
            SYNC = "sync", TIMES = "t", CREATED = "created",
            APP = "app", VERSION = "version";

    private SyncMerge() {
    }

    /**
     * Merges {@code local} and {@code remote} against {@code base}, which is {@code null} when
     * there is no merge base.
     */
    static Result merge(JSONObject local, JSONObject remote, JSONObject base, long now)
            throws JSONException {
        // result counts conflicts from the settings, viewing and files merges only; the nested
        // merges in merged() and mergeProgress() count into their own Result, which is then
        // discarded.
        Result result = new Result();
        Map<String, Long> times = new HashMap<>();
        // Remote keys without a stored stamp take the remote's created time, and a missing created
        // gives 0.
        Map<String, Long> remoteTimes = times(remote, remote.optLong(CREATED));
        Map<String, Long> baseTimes = base == null ? null : times(base, base.optLong(CREATED));
        // The merged document is built fresh. created is now, app comes from the local side, and
        // stamps are rebuilt below rather than copied.
        JSONObject doc = new JSONObject()
                .put("format", BACKUP_FORMAT)
                .put(VERSION, BACKUP_VERSION)
                .put(APP, local.optString(APP))
                .put(CREATED, now);
        JSONObject sync = new JSONObject();
        for (String section : new String[]{"settings", "viewing"}) {
            // "settings" gives "s/" and "viewing" gives "v/", the same prefixes times() reads.
            String namespace = section.substring(0, 1) + "/";
            Map<String, Object> localEntries = entries(local, section);
            Map<String, Object> remoteEntries = entries(remote, section);
            // With no base, every key counts as new. Keys from either side are kept, and a value
            // that differs between the sides goes to pickSetting.
            Map<String, Object> baseEntries = base == null ? new HashMap<>() : entries(base, section);
            // Only local keys get a stamp here, so a key only the remote has reads as local stamp
            // 0.
            for (Map.Entry<String, Object> entry : localEntries.entrySet()) {
                // Local stamps: a value unchanged since the base keeps the base stamp, a changed
                // one is stamped now. Without a base every local stamp is 0.
                Object was = baseEntries.get(entry.getKey());
                times.put(namespace + entry.getKey(), base == null ? 0L
                        : same(entry.getValue(), was)
                        ? baseTimes.getOrDefault(namespace + entry.getKey(), 0L)
                        : now);
            }
            // With no base every local stamp is 0, so a plain conflict goes to the remote whenever
            // the remote stamp is 0 or more.
            Map<String, Object> merged = merge3(localEntries, remoteEntries, baseEntries,
                    (key, a, b) -> pickSetting(key, a, b, baseEntries.get(key),
                            times.getOrDefault(namespace + key, 0L),
                            remoteTimes.getOrDefault(namespace + key, 0L)),
                    result);
            for (String key : merged.keySet()) {
                Object value = merged.get(key);
                String at = namespace + key;
                // Each merged value keeps the stamp of the side it came from, or the later of
                // both when it matches both or neither.
                sync.put(at, same(value, localEntries.get(key)) && same(value, remoteEntries.get(key))
                        ? Math.max(times.getOrDefault(at, 0L), remoteTimes.getOrDefault(at, 0L))
                        : same(value, remoteEntries.get(key)) ? remoteTimes.getOrDefault(at, 0L)
                        : same(value, localEntries.get(key)) ? times.getOrDefault(at, 0L)
                        : Math.max(times.getOrDefault(at, 0L), remoteTimes.getOrDefault(at, 0L)));
            }
            doc.put(section, new JSONObject(merged));
        }
        Map<String, Object> localFiles = files(local);
        Map<String, Object> remoteFiles = files(remote);
        Map<String, Object> baseFiles = base == null ? new HashMap<>() : files(base);
        // A file deleted on one side and unchanged on the other is dropped. A file deleted on one
        // side and edited on the other keeps the edit. baseFiles.get(key) is null for a file that
        // is new since the base.
        Map<String, Object> mergedFiles = merge3(localFiles, remoteFiles, baseFiles,
                (key, a, b) -> mergeProgress((JSONObject) a, (JSONObject) b, (JSONObject) baseFiles.get(key)),
                result);
        JSONObject progress = new JSONObject();
        for (Map.Entry<String, Object> entry : mergedFiles.entrySet()) {
            // Files are written back as strings, the same form files() reads.
            progress.put(entry.getKey(), ((JSONObject) entry.getValue()).toString());
        }
        doc.put("files", progress).put(SYNC, new JSONObject().put(TIMES, sync));
        result.doc = doc;
        // Only content is compared, so a run that merely restamps created or sync counts as no
        // change on either side.
        String settled = signature(doc);
        result.changesLocal = !settled.equals(signature(local));
        result.changesRemote = !settled.equals(signature(remote));
        return result;
    }

    /** Resolves a key that changed differently on both sides. */
    private interface Pick {
        /** Whichever side wins this field, or {@code null} to drop it. */
        Object pick(String key, Object a, Object b) throws JSONException;
    }

    /**
     * For each key, equal sides keep their value, and a side still equal to the base yields to the
     * other. A side that dropped the key yields to one that changed it. Only two differing
     * non-null values that both moved from the base reach pick. A null winner, from a deletion or
     * from pick, leaves the key out.
     */
    private static Map<String, Object> merge3(Map<String, Object> a, Map<String, Object> b,
                                              Map<String, Object> base, Pick pick, Result result)
            throws JSONException {
        Map<String, Object> out = new LinkedHashMap<>();
        // Keys are visited in sorted order, which becomes the order of the returned map.
        Set<String> keys = new TreeSet<>(a.keySet());
        keys.addAll(b.keySet());
        for (String key : keys) {
            Object x = a.get(key);
            Object y = b.get(key);
            Object was = base.get(key);
            Object winner;
            if (same(x, y)) {
                winner = x;
            } else if (same(x, was)) {
                winner = y;
            } else if (same(y, was)) {
                winner = x;
            } else if (x == null) {
                winner = y;
            } else if (y == null) {
                winner = x;
            } else {
                result.conflicts++;
                winner = pick.pick(key, x, y);
            }
            if (winner != null) {
                out.put(key, winner);
            }
        }
        return out;
    }

    /**
     * a and b must be JSONObjects, since the casts throw ClassCastException otherwise. ma is the
     * local stamp and mb the remote one.
     */
    private static Object pickSetting(String key, Object a, Object b, Object base,
                                      long ma, long mb) throws JSONException {
        JSONObject x = (JSONObject) a;
        JSONObject y = (JSONObject) b;
        if (x.has(SET) && y.has(SET)) {
            Set<String> sx = strings(x.getJSONArray(SET));
            Set<String> sy = strings(y.getJSONArray(SET));
            // With no set in the base every element counts as new, so the result is the union of
            // both sides.
            Set<String> sb = base instanceof JSONObject && ((JSONObject) base).has(SET)
                    ? strings(((JSONObject) base).getJSONArray(SET)) : new HashSet<>();
            // Elements new on either side are added; a base element that either side dropped
            // is removed.
            Set<String> set = new TreeSet<>(sb);
            // For example, base [1,2], local [1,2,3] and remote [2] give [2,3]: 3 is new locally
            // and 1 was dropped remotely.
            for (String s : sx)
                if (!sb.contains(s)) set.add(s);
            for (String s : sy)
                if (!sb.contains(s)) set.add(s);
            for (String s : sb)
                if (!sx.contains(s) || !sy.contains(s)) set.remove(s);
            return new JSONObject().put(SET, new JSONArray(set));
        }
        // Settings whose value is JSON embedded in a string get merged one level down.
        // playlists and profiles are lists of entries with an id, merged by id.
        if (("playlists".equals(key) || "profiles".equals(key))
                && x.has("s") && y.has("s")) {
            // If either list can't be merged by id, inner is null and the stamps decide below.
            Object inner = merged(x.optString("s"), y.optString("s"),
                    base instanceof JSONObject ? ((JSONObject) base).optString("s") : "",
                    ma, mb);
            if (inner != null) {
                return new JSONObject().put("s", inner.toString());
            }
        }
        // Otherwise the newer stamp wins; ties go to the remote side.
        return ma > mb ? a : b;
    }

    /**
     * Merges two embedded JSON arrays of objects by id against their base, or returns
     * {@code null} when any of them isn't an array of objects with an id.
     */
    private static Object merged(String a, String b, String base, long ma, long mb)
            throws JSONException {
        Map<String, Object> x = byId(a);
        Map<String, Object> y = byId(b);
        // A missing or empty base reads as an empty list, so every id on either side counts as
        // added.
        Map<String, Object> z = byId(base == null || base.isEmpty() ? "[]" : base);
        if (x == null || y == null || z == null) {
            return null;
        }
        Result attempt = new Result();
        // A conflict on one id goes to the side with the newer stamp, and ties go to the second
        // side. These conflicts are counted in attempt only.
        Map<String, Object> combined = merge3(x, y, z,
                (id, p, q) -> ma > mb ? p : q, attempt);
        // Order follows the first side, then entries only the second side has.
        JSONArray out = new JSONArray();
        Set<String> placed = new HashSet<>();
        for (String id : x.keySet()) {
            if (combined.containsKey(id)) {
                out.put(combined.get(id));
                placed.add(id);
            }
        }
        for (String id : y.keySet()) {
            if (combined.containsKey(id) && placed.add(id)) {
                out.put(combined.get(id));
            }
        }
        return out;
    }

    /**
     * An empty string gives an empty list, not a failure. A repeated id keeps its first position
     * but takes the later object.
     */
    private static Map<String, Object> byId(String source) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (source.isEmpty()) {
            return map;
        }
        try {
            JSONArray items = new JSONArray(source);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Any entry that isn't an object with an id makes the list unmergeable by id.
                if (item == null || item.optString("id").isEmpty()) {
                    return null;
                }
                map.put(item.optString("id"), item);
            }
        } catch (JSONException e) {
            return null;
        }
        return map;
    }

    /**
     * Merges progress entry by entry; a conflicting entry goes to the newer {@code updated}, and
     * equal times tie-break toward the further position.
     */
    private static Object mergeProgress(JSONObject a, JSONObject b, JSONObject base)
            throws JSONException {
        Map<String, Object> x = asMap(a), y = asMap(b);
        // base is null for a file that is new since the base, or when there is no base, and then
        // every key counts as new.
        Map<String, Object> z = base == null ? new HashMap<>() : asMap(base);
        Result ignored = new Result();
        return new JSONObject(merge3(x, y, z, (key, p, q) -> {
            JSONObject ja = (JSONObject) p, jb = (JSONObject) q;
            // A missing updated or position counts as 0. When both updated and position are equal,
            // the second side wins.
            double ta = ja.optDouble("updated", 0), tb = jb.optDouble("updated", 0);
            return ta != tb ? ta > tb ? ja : jb
                    : ja.optDouble("position", 0) > jb.optDouble("position", 0) ? ja : jb;
        }, ignored));
    }

    /** Parses a backup's stamps, defaulting anything the file didn't carry to its creation time. */
    private static Map<String, Long> times(JSONObject doc, long created) {
        // Only keys present in the document's own sections get a stamp, so stamps for keys it no
        // longer holds are dropped.
        Map<String, Long> out = new HashMap<>();
        JSONObject sync = doc.optJSONObject(SYNC);
        JSONObject map = sync == null ? null : sync.optJSONObject(TIMES);
        for (String namespace : new String[]{"s/", "v/"}) {
            JSONObject section = doc.optJSONObject(namespace.equals("s/") ? "settings" : "viewing");
            if (section == null) continue;
            for (Iterator<String> it = section.keys(); it.hasNext(); ) {
                String key = it.next();
                out.put(namespace + key, map != null && map.has(namespace + key)
                        ? map.optLong(namespace + key) : created);
            }
        }
        return out;
    }

    private static Map<String, Object> entries(JSONObject blob, String section) {
        Map<String, Object> out = new HashMap<>();
        JSONObject in = blob.optJSONObject(section);
        if (in != null) {
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String key = it.next();
                out.put(key, in.opt(key));
            }
        }
        return out;
    }

    private static Map<String, Object> files(JSONObject blob) throws JSONException {
        Map<String, Object> out = new HashMap<>();
        JSONObject in = blob.optJSONObject("files");
        if (in != null) {
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String name = it.next();
                // A value that doesn't hold a JSON object, including a missing one read as an
                // empty string, throws JSONException out of the merge.
                out.put(name, new JSONObject(in.optString(name)));
            }
        }
        return out;
    }

    private static Map<String, Object> asMap(JSONObject obj) {
        Map<String, Object> out = new HashMap<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            out.put(key, obj.opt(key));
        }
        return out;
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    /**
     * null equals only null. Other values are compared by canonical form, so member order never
     * matters.
     */
    private static boolean same(Object a, Object b) {
        if (a == null) return b == null;
        if (b == null) return false;
        return canon(a).equals(canon(b));
    }

    /** A deterministic serialization, since value equality needs one. */
    private static String canon(Object value) {
        // Keys are sorted so two objects with the same members in a different order serialize
        // alike.
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                // A "set" array is compared as a sorted set, ignoring element order and
                // duplicates. Every other array stays order-sensitive.
                out.append(JSONObject.quote(key)).append(':')
                        .append(key.equals(SET) && obj.opt(key) instanceof JSONArray
                                ? canonSet((JSONArray) obj.opt(key))
                                : canon(obj.opt(key)))
                        .append(',');
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                out.append(canon(array.opt(i))).append(',');
            }
            return out.append(']').toString();
        }
        // Strings are quoted, so the string "1" and the number 1 differ.
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /**
     * Elements go through optString, so non-string elements compare by their string form.
     */
    private static String canonSet(JSONArray array) {
        ArrayList<String> items = new ArrayList<>(strings(array));
        Collections.sort(items);
        return items.toString();
    }

    /** What "has anything changed" is measured against: the content, not the stamps around it. */
    private static String signature(JSONObject doc) throws JSONException {
        // A missing settings or viewing section reads as empty. Files are parsed first, so only
        // their content is compared, not the layout of their strings.
        return canon(new JSONObject()
                .put("settings", doc.optJSONObject("settings") == null
                        ? new JSONObject() : doc.optJSONObject("settings"))
                .put("viewing", doc.optJSONObject("viewing") == null
                        ? new JSONObject() : doc.optJSONObject("viewing")))
                + canon(new JSONObject(files(doc)));
    }
}
