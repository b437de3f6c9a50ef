/*
 * Maps remote key codes to named actions, stored as a JSON object keyed by the decimal key code.
 * `read` keeps only assignable keys with known actions, and `write` serialises the map back.
 * `action` gives the override for a pressed key, treating an absent entry or `USUAL` as none.
 * `ACTIONS` and `ACTION_NAMES` are parallel arrays, as are `COLOURS`, `COLOUR_NAMES` and
 * `COLOUR_USUAL`. The lookups here use the index of one array to read the other, so their order
 * must stay in step.
 */
package uk.pelnono.tv;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Pure reader and writer for the configurable remote button map. */
final class RemoteButtons {
    /**
     * `action()` returns null for `USUAL` so the key keeps its default role. `NOTHING` is a real
     * action and is returned to callers.
     */
    static final String USUAL = "usual";
    static final String NOTHING = "nothing";
    static final int RED = 183;
    static final int GREEN = 184;
    static final int YELLOW = 185;
    static final int BLUE = 186;
    /**
     * Order must match `COLOUR_NAMES` and `COLOUR_USUAL`; `keyName` maps by index.
     */
    static final int[] COLOURS = {RED, GREEN, YELLOW, BLUE};
    static final String[] COLOUR_NAMES = {"Red", "Green", "Yellow", "Blue"};
    /**
     * Text for each colour button's default role, by index in `COLOURS`.
     */
    static final String[] COLOUR_USUAL = {
        "Changes the picture size",
        "Takes 5 s off the score delay while scores show",
        "Adds 5 s to the score delay while scores show",
        "Shows or hides the sports screen",
    };
    /**
     * `USUAL` sits at index 0, which is also the fallback in `actionName`. `read` drops any stored
     * value not listed here.
     */
    static final String[] ACTIONS = {
        USUAL, "guide", "favourites", "recent", "last", "banner",
        "synopsis", "audio", "subtitles", "picture", "sports", "sleep",
        "external", "options", "search", "settings", NOTHING,
    };
    /**
     * Same length and order as `ACTIONS`.
     */
    static final String[] ACTION_NAMES = {
        "Usual", "Open the guide", "Open Favourites", "Open Recently watched",
        "Last channel", "Show the channel banner", "Programme details",
        "Choose the audio track", "Choose subtitles", "Change the picture size",
        "Show or hide the sports screen", "Sleep timer",
        "Open in another app", "Channel options", "Search", "Settings",
        "Nothing",
    };

    private RemoteButtons() { }

    /** Read the stored assignments, keeping only known keys and actions. */
    static Map<Integer, String> read(String json) {
        // A `LinkedHashMap` keeps keys in stored order, so `write` reproduces that order.
        Map<Integer, String> map = new LinkedHashMap<>();
        if (json == null || json.isEmpty()) return map;
        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> names = root.keys();
            while (names.hasNext()) {
                String name = names.next();
                int code;
                try {
                    // Keys that are not decimal integers, such as "abc", are skipped.
                    code = Integer.parseInt(name);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                // A missing value gives "", which is not in `ACTIONS` and so is dropped.
                String action = root.optString(name);
                // Both checks must pass. For example, {"7":"guide"} is ignored when 7 is a digit
                // key, and {"20":"dance"} is ignored because "dance" is not a known action.
                if (assignable(code) && Arrays.asList(ACTIONS).contains(action))
                    map.put(code, action);
            }
        } catch (JSONException ignored) {
            // A corrupt cached map must not take the app down.
        }
        return map;
    }

    /** Persist the assignments; every key is written, even when usual. */
    static String write(Map<Integer, String> map) {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<Integer, String> entry : map.entrySet())
                root.put(String.valueOf(entry.getKey()), entry.getValue());
        } catch (JSONException ignored) {
            // Returns whatever was written before the failure.
            return root.toString();
        }
        return root.toString();
    }

    /** The actions that are also available during on-demand playback. */
    static boolean inVod(String action) {
        // Only these four actions pass; every other action, including null, gives false.
        return ("audio".equals(action)
            || "subtitles".equals(action) || "picture".equals(action)
            || "sleep".equals(action));
    }

    /** The remote action for a button, or null when it keeps its usual role. */
    static String action(Map<Integer, String> map, int keyCode) {
        String action = map.get(keyCode);
        // Null tells the caller to handle the key in its default way.
        return action == null || USUAL.equals(action) ? null : action;
    }

    static String actionName(String action) {
        // An unknown or null action gives index -1 and is named "Usual".
        int index = Arrays.asList(ACTIONS).indexOf(action);
        return index < 0 ? ACTION_NAMES[0] : ACTION_NAMES[index];
    }

    /** The name shown for a button. The colour buttons keep their colour. */
    static String keyName(int keyCode, String androidName) {
        // Colour buttons are named by colour, whatever Android name is passed.
        for (int i = 0; i < COLOURS.length; i++)
            if (COLOURS[i] == keyCode) return COLOUR_NAMES[i];
        // Example: "KEYCODE_MEDIA_PLAY" becomes "media play" and then "Media play".
        String name = androidName != null
            ? androidName.replaceFirst("^KEYCODE_", "")
            .replace('_', ' ').toLowerCase(Locale.ROOT).trim()
            : "";
        // A null, empty or all-digit name falls back to the code, such as "Button 42".
        if (name.isEmpty() || name.matches("\\d+")) return "Button " + keyCode;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The buttons left for the user to assign; digit keys stay digits. */
    static boolean assignable(int keyCode) {
        // Digit keys are rejected by range, since `KEYCODE_0` to `KEYCODE_9` are consecutive
        // codes.
        if (keyCode >= KeyEvent.KEYCODE_0
            && keyCode <= KeyEvent.KEYCODE_9) return false;
        // Navigation, system, volume, modifier and dedicated-function keys are excluded. Every
        // other code, including ones not listed, is assignable.
        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
            case KeyEvent.KEYCODE_CAPS_LOCK:
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_TV:
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_CAPTIONS:
            case KeyEvent.KEYCODE_SETTINGS:
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
            case KeyEvent.KEYCODE_SLEEP:
            case KeyEvent.KEYCODE_WAKEUP:
                return false;
            default:
                return true;
        }
    }
}
