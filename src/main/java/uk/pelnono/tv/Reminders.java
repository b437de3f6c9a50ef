/*
 * Keeps programme reminders loaded from a stored JSON array, one per channel and start time,
 * sorted by start and then by channel. The constructor parses and sorts the array, `add`, `remove`
 * and `prune` change the list, and `json` writes it back out. A reminder's lead is its own value
 * or `SETTING`. `SETTING` stands for the default that callers pass to `due` and `nextDue`, which
 * choose the reminders to show now and the time of the next one. `shown` is set here only when
 * loading, and both of those methods skip reminders that have it set.
 */
package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Configured future programme reminders. */
final class Reminders {
    /**
     * `add` trims the sorted list to this size by dropping the reminders that start last.
     */
    static final int MAX = 200;
    /**
     * Lead value meaning "use the setting passed to `dueAt`". Every negative lead is stored as
     * this value.
     */
    static final long SETTING = -1;
    private final List<Reminder> items = new ArrayList<>();

    static final class Reminder {
        final String channel;
        final String channelName;
        final String title;
        final long start;
        final long stop;
        final long lead;
        boolean shown;

        Reminder(String channel, String channelName, String title,
                long start, long stop, long lead) {
            this.channel = channel;
            this.channelName = channelName;
            this.title = title;
            this.start = start;
            this.stop = stop;
            // Any negative lead becomes `SETTING`, so the `lead >= 0` test in `dueAt` falls back
            // to the caller's setting. For example, a lead of -5 is stored as -1.
            this.lead = lead < 0 ? SETTING : lead;
        }

        /**
         * Channel and start form the identity used for duplicate checks and lookups; the title and
         * names play no part.
         */
        boolean is(String channel, long start) {
            return this.channel.equals(channel) && this.start == start;
        }

        long dueAt(long setting) {
            // Example: start 10000 with lead 300 is due at 9700. With lead `SETTING` and setting
            // 600 it is due at 9400.
            return start - (lead >= 0 ? lead : setting);
        }

        JSONObject json() {
            try {
                return new JSONObject()
                    .put("channel", channel)
                    .put("channel_name", channelName)
                    .put("title", title)
                    .put("start", start)
                    .put("stop", stop)
                    .put("shown", shown)
                    .put("lead", lead);
            } catch (JSONException e) {
                // Wraps the checked exception so callers of `json()` need no handler.
                throw new IllegalStateException(e);
            }
        }
    }

    Reminders(String settings) {
        try {
            // Null or blank input parses as an empty array. Text that is not a JSON array throws
            // and leaves the list empty.
            JSONArray loaded = new JSONArray(
                settings == null || settings.trim().isEmpty() ? "[]" : settings);
            for (int i = 0; i < loaded.length(); i++) {
                JSONObject item = loaded.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (item == null) continue;
                String channel = item.optString("channel");
                long start = item.optLong("start");
                // A missing start reads as 0, so entries without a channel or without a positive
                // start are dropped.
                if (channel.isEmpty() || start <= 0) continue;
                // Stop is clamped to at least start. For example, stop 0 with start 500 becomes
                // 500.
                long stop = Math.max(item.optLong("stop"), start);
                Reminder reminder = new Reminder(channel,
                    item.optString("channel_name"), item.optString("title"),
                    start, stop, item.optLong("lead", SETTING));
                reminder.shown = item.optBoolean("shown");
                // For a duplicate channel and start, the first stored entry wins.
                if (find(reminder.channel, reminder.start) == null)
                    items.add(reminder);
            }
        } catch (JSONException ignored) {
            // A corrupt stored list keeps whatever was read before the error.
        }
        // Runs even after a parse error, so a partly read list is still ordered.
        sort();
    }

    String json() {
        JSONArray array = new JSONArray();
        for (Reminder reminder : items) array.put(reminder.json());
        return array.toString();
    }

    private void sort() {
        Collections.sort(items, (left, right) -> {
            if (left.start != right.start)
                return Long.compare(left.start, right.start);
            // Breaks ties on start by channel string order, so the order and any trimming are
            // deterministic.
            return left.channel.compareTo(right.channel);
        });
    }

    List<Reminder> all() {
        // Returns a fresh list, so changes to it leave the stored list alone. The Reminder objects
        // themselves are shared.
        return new ArrayList<>(items);
    }

    Reminder find(String channel, long start) {
        for (Reminder reminder : items)
            if (reminder.is(channel, start)) return reminder;
        return null;
    }

    boolean has(String channel, long start) {
        return find(channel, start) != null;
    }

    boolean add(String channel, String channelName, String title,
            long start, long stop, long now) {
        return add(channel, channelName, title, start, stop, now, SETTING);
    }

    boolean add(String channel, String channelName, String title,
            long start, long stop, long now, long lead) {
        // Rejects a null or empty channel, a non-positive start, a programme already over, or a
        // duplicate. For example, start 100, stop 200 and now 200 is rejected.
        if (channel == null || channel.isEmpty() || start <= 0
            || Math.max(start, stop) <= now || has(channel, start)) {
            return false;
        }
        items.add(new Reminder(channel, channelName == null ? "" : channelName,
            title == null ? "" : title,
            start, Math.max(start, stop), lead));
        sort();
        while (items.size() > MAX) items.remove(items.size() - 1);
        // True only if the new reminder survived trimming. When the list is full and it starts
        // last, it is added, trimmed away, and the result is false.
        return has(channel, start);
    }

    boolean remove(String channel, long start) {
        Reminder reminder = find(channel, start);
        return reminder != null && items.remove(reminder);
    }

    boolean prune(long now) {
        // Removes reminders whose later of start and stop is at or before now, and reports whether
        // any were removed.
        return items.removeIf(reminder -> Math.max(reminder.start, reminder.stop) <= now);
    }

    List<Reminder> due(long now, long setting) {
        List<Reminder> selected = new ArrayList<>();
        for (Reminder reminder : items) {
            // Skips reminders already shown and those whose due time is still after now.
            if (reminder.shown || reminder.dueAt(setting) > now) continue;
            // Skips programmes that have already ended but were not yet pruned.
            if (Math.max(reminder.start, reminder.stop) <= now) continue;
            selected.add(reminder);
        }
        return selected;
    }

    long nextDue(long setting) {
        long next = Long.MAX_VALUE;
        for (Reminder reminder : items)
            if (!reminder.shown) next = Math.min(next, reminder.dueAt(setting));
        return next;
    }
}
