package uk.pelnono.tv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The guide's channel list, the guide ids chosen for channels ({@code guide_ids}), and matching
 * channel names against guide channels.
 */
final class GuideChannels {

    private GuideChannels() {}

    /**
     * Written as tab-separated lines, one entry per line, to a temporary file that is then
     * renamed over the real one, so a failed write leaves the previous file in place.
     */
    static void save(File file, Map<String, String> clean) throws IOException {
        // The temporary file sits beside the real one, so the rename stays within one directory.
        File partial = new File(file.getPath() + ".tmp");
        try (Writer out = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(partial), StandardCharsets.UTF_8))) {
            for (Map.Entry<String, String> entry : clean.entrySet()) {
                // Both fields are cleaned, so each entry is exactly one line with one tab. A null
                // key or value is written as empty.
                out.write(clean(entry.getKey()) + "\t" + clean(entry.getValue()) + "\n");
            }
        }
        if (!partial.renameTo(file)) {
            // The temporary file is removed when the rename fails, so no stray copy stays beside
            // the list.
            partial.delete();
            throw new IOException("The guide's channel list wasn't saved.");
        }
    }

    /** Replaces tabs and line breaks so a field can never break a line in two. */
    private static String clean(String field) {
        if (field == null) return "";
        return field.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    /** A missing or unreadable file reads as empty. */
    static Map<String, String> load(File file) {
        // Line order from the file is kept. A key that appears twice keeps its last value.
        Map<String, String> ticks = new LinkedHashMap<>();
        if (!file.isFile()) return ticks;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Requiring tab > 0 skips lines with no tab or an empty key, so an entry saved
                // with an empty or null key does not load back. The value is everything after the
                // first tab.
                if (tab > 0) ticks.put(line.substring(0, tab), line.substring(tab + 1));
            }
        } catch (IOException unreadable) {
            // A read error partway discards the lines already read, so the result is all or
            // nothing.
            ticks.clear();
        }
        return ticks;
    }

    /**
     * The chosen guide id for every channel, read from the {@code guide_ids} object as a map of
     * channel id to guide id. Empty ids are skipped; empty when nothing is chosen.
     */
    static Map<String, String> chosen(JSONObject favorites) {
        Map<String, String> gids = new HashMap<>();
        JSONObject map = favorites == null ? null : favorites.optJSONObject("guide_ids");
        if (map == null) return gids;
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) {
            String channelId = keys.next();
            // A missing value reads as an empty string and is skipped.
            String gid = map.optString(channelId);
            if (!gid.isEmpty()) gids.put(channelId, gid);
        }
        return gids;
    }

    /**
     * Records a channel's chosen guide id, or removes it when the id is null or empty. The
     * {@code guide_ids} object is dropped once it is empty.
     */
    static void choose(JSONObject favorites, String channelId, String tvgId) {
        try {
            JSONObject map = favorites.optJSONObject("guide_ids");
            if (map == null) {
                map = new JSONObject();
                favorites.put("guide_ids", map);
            }
            if (tvgId == null || tvgId.isEmpty()) {
                map.remove(channelId);
            } else {
                map.put(channelId, tvgId);
            }
            // This keeps an empty guide_ids object from staying in favorites.
            if (map.length() == 0) favorites.remove("guide_ids");
        } catch (JSONException ignored) {}
    }

    /**
     * A copy of the list with each chosen guide id set as {@code tvg_id}. Channels with a choice
     * are copied rather than changed in place.
     */
    static List<JSONObject> forMatching(List<JSONObject> cache,
                                        Map<String, String> ticks) {
        // The result is always a new list, so the caller may change it without touching the cache,
        // though unchanged entries are the same objects.
        if (ticks.isEmpty()) return new ArrayList<>(cache);
        List<JSONObject> copy = new ArrayList<>(cache.size());
        for (JSONObject favorite : cache) {
            String tvgId = ticks.get(favorite.optString("id"));
            if (tvgId == null) {
                copy.add(favorite);
                continue;
            }
            try {
                // Only the top-level names are copied, and nested values are shared with the
                // original. So tvg_id is set only on the copy.
                JSONObject marked = new JSONObject(favorite, names(favorite));
                marked.put("tvg_id", tvgId);
                copy.add(marked);
            } catch (JSONException ignored) {
                // If copying fails, the entry is added unchanged, without the chosen id.
                copy.add(favorite);
            }
        }
        return copy;
    }

    private static String[] names(JSONObject json) {
        List<String> keys = new ArrayList<>();
        Iterator<String> all = json.keys();
        while (all.hasNext()) keys.add(all.next());
        return keys.toArray(new String[0]);
    }

    /**
     * Guide channels matching a name, best first. Both the key and the value of each entry are
     * compared, and the better of the two counts:
     * <p>
     * 1. The loose keys are equal.<br>
     * 2. The entry's loose key begins with the name's.<br>
     * 3. The entry's loose key contains the name's, or its name key contains the name's.<br>
     * 4. The entry's name key contains every word of the name's.
     *
     * @param sources  every guide channel
     * @param name    the name to match
     * @param limit   how many are worth returning
     * @return keys of at most {@code limit} candidates, best matches first.
     */
    static List<String> find(Map<String, String> sources,
                             String name, int limit) {
        String query = Xmltv.looseKey(name);
        String anchored = Xmltv.nameKey(name);
        String[] words = anchored.isEmpty() ? new String[0] : anchored.split(" ");
        List<List<String>> tiers = new ArrayList<>();
        for (int i = 0; i < 4; i++) tiers.add(new ArrayList<>());
        if (words.length == 0) return new ArrayList<>();
        for (Map.Entry<String, String> candidate : sources.entrySet()) {
            // Tier 4 means no match. Each of the two texts can only lower the tier.
            int tier = 4;
            for (String text : new String[]{candidate.getValue(), candidate.getKey()}) {
                String loose = Xmltv.looseKey(text);
                String plain = Xmltv.nameKey(text);
                if (!query.isEmpty() && loose.equals(query)) {
                    tier = Math.min(tier, 0);
                } else if (!query.isEmpty() && loose.startsWith(query)) {
                    tier = Math.min(tier, 1);
                } else if (!query.isEmpty() && loose.contains(query)
                        || plain.contains(anchored)) {
                    tier = Math.min(tier, 2);
                } else {
                    boolean all = true;
                    for (String word : words) all &= plain.contains(word);
                    if (all) tier = Math.min(tier, 3);
                }
            }
            if (tier < 4) tiers.get(tier).add(candidate.getKey());
        }
        List<String> results = new ArrayList<>();
        // Within a tier, entries keep the map's iteration order. A limit of zero or less returns
        // an empty list.
        for (List<String> tier : tiers) {
            for (String id : tier) {
                if (results.size() >= limit) return results;
                results.add(id);
            }
        }
        return results;
    }
}
