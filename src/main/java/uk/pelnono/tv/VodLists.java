package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One profile's saved VOD lists, "favourites" and "later", each holding item snapshots in the
 * order they were saved, so a list can be shown as a rail without the catalogue. Kept as JSON
 * object text: {"favourites":[{item}…],"later":[…]}.
 */
final class VodLists {

    private final Map<String, List<JSONObject>> lists = new LinkedHashMap<>();

    /** Empty or unreadable text gives empty lists. Items with no id, and repeats, are skipped. */
    static VodLists parse(String json) {
        VodLists out = new VodLists();
        try {
            JSONObject o = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            for (Iterator<String> names = o.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONArray items = o.optJSONArray(name);
                if (items == null) continue;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && !item.optString("id").isEmpty() && !out.has(name, item.optString("id"))) {
                        out.list(name).add(item);
                    }
                }
            }
        } catch (JSONException ignored) { }   // unreadable settings = nothing saved, not a crash
        return out;
    }

    String json() {
        try {
            JSONObject out = new JSONObject();
            for (Map.Entry<String, List<JSONObject>> list : lists.entrySet()) {
                if (!list.getValue().isEmpty()) out.put(list.getKey(), new JSONArray(list.getValue()));
            }
            return out.toString();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Movies and shows with an id can be saved; episodes cannot. */
    static boolean saveable(JSONObject item) {
        String kind = item.optString("kind");
        return (kind.equals("movie") || kind.equals("series")) && !item.optString("id").isEmpty();
    }

    private List<JSONObject> list(String name) {
        List<JSONObject> list = lists.get(name);
        if (list == null) lists.put(name, list = new ArrayList<>());
        return list;
    }

    /** The list's items of that kind ("movie" or "series"), in saved order. */
    JSONArray items(String list, String kind) {
        JSONArray out = new JSONArray();
        for (JSONObject item : list(list)) if (item.optString("kind").equals(kind)) out.put(item);
        return out;
    }

    boolean has(String list, String id) {
        for (JSONObject item : list(list)) if (item.optString("id").equals(id)) return true;
        return false;
    }

    /** Takes a saved item out, or saves a saveable one at the end; says whether it is now saved. */
    boolean toggle(String list, JSONObject item) {
        String id = item.optString("id");
        if (list(list).removeIf(saved -> saved.optString("id").equals(id))) return false;
        if (!saveable(item)) return false;
        list(list).add(item);
        return true;
    }
}
