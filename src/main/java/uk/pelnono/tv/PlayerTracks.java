package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pure helpers for the player's audio and subtitle chooser: plain names from language/role metadata,
 * valid sync and speed values, remembered selections, and trigger hints. They have no Android types,
 * so they are tested directly.
 */
final class PlayerTracks {

    /** Sync offsets are kept within this range. */
    static final int SYNC_MAX_MS = 2000;
    /**
     * Offsets are rounded to multiples of this, which gives 80 steps on each side of zero within
     * SYNC_MAX_MS.
     */
    static final int SYNC_STEP_MS = 25;

    /**
     * speedIndex starts its search at index 2, so the 1× entry must stay at that position.
     */
    static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};

    /** Common languages offered after the device languages. */
    static final String[] LANGUAGES = {
            "en", "es", "fr", "de", "it", "pt", "nl", "pl", "tr", "ar", "hi", "ur", "pa", "bn", "el",
            "ro", "sv", "da", "no", "fi", "ru", "uk", "zh", "ja", "ko"};
    /** The remembered subtitle choice meaning subtitles are switched off. */
    static final String OFF = "off";

    /** Keeps remembered title choices from growing without bound. */
    static final int MAX_TITLES = 300;

    /** The accessibility role bits (0x400 and 0x1000) that mark a track for deaf and hard-of-hearing viewers. */
    static final int DEAF_ROLES = 5120;

    private PlayerTracks() {
    }

    /** The hint that appears with the controls after setup. */
    static String vodHint(boolean resuming, boolean tvHost) {
        // The resuming hint takes priority over the host-specific one.
        if (resuming) return "OK skip intro  ·  ▼ Audio and subtitles";
        return (tvHost ? "OK to play" : "◀ 10 s  ▶ 30 s") + "  ·  ▼ Audio and subtitles";
    }

    /** Returns the option after moving, keeping an empty chooser at a valid position. */
    static int step(int index, int delta, int count) {
        // An empty chooser reports position 0. Other moves stop at either end without wrapping, so
        // step(4, 1, 5) is 4 and step(0, -1, 5) is 0.
        if (count <= 0) return 0;
        return Math.max(0, Math.min(count - 1, index + delta));
    }

    /** Returns the selected option or the automatic default. */
    static int firstSelected(boolean[] selected) {
        // No selection gives 0, the same as the first option being selected.
        for (int i = 0; i < selected.length; i++) if (selected[i]) return i;
        return 0;
    }

    /** Converts an IETF language code into a readable language name. */
    static String languageName(String tag) {
        String code = normalise(tag);
        // "mul", "zxx" and undetermined tags give an empty name, so callers fall back to a
        // numbered track.
        if (code.isEmpty() || code.equals("mul") || code.equals("zxx")) return "";
        String name = new Locale(code).getDisplayLanguage(Locale.getDefault());
        // When the runtime has no display name, the code comes back unchanged and is shown
        // upper-cased, so "xyz" becomes "XYZ".
        if (name.isEmpty() || name.equalsIgnoreCase(code)) return code.toUpperCase(Locale.ROOT);
        return name;
    }

    /** Spells out channel layouts only where the everyday term is unambiguous. */
    static String channels(int count) {
        switch (count) {
            case 1: return "Mono";
            case 2: return "Stereo";
            case 3: return "2.1";
            case 6: return "5.1";
            case 8: return "7.1";
            // Zero and negative counts give an empty string, so no layout part is added.
            default: return count > 2 ? count + " channels" : "";
        }
    }

    /** Names only codecs whose spelling is familiar outside engineering documentation. */
    static String codec(String mime) {
        if (mime == null) return "";
        switch (mime) {
            case "audio/ac3": return "Dolby Digital";
            case "audio/eac3": return "Dolby Digital Plus";
            case "audio/true-hd": return "Dolby TrueHD";
            case "audio/eac3-joc": return "Dolby Atmos";
            case "audio/ac4": return "Dolby AC-4";
            case "audio/vnd.dts":
            case "audio/vnd.dts.hd;profile=lbr": return "DTS";
            case "audio/vnd.dts.hd": return "DTS-HD";
            default: return "";
        }
    }

    private static String usefulLabel(String label, String language) {
        if (label == null) return "";
        String text = label.trim();
        // A label that only repeats the language name is dropped, which avoids names like "English
        // · English".
        if (text.isEmpty() || text.equalsIgnoreCase(language)) return "";
        return text;
    }

    /**
     * A full audio-track name built from language, label, channel layout, codec and the
     * audio-description role.
     */
    static String audioName(String language, String label, int channelCount, String sampleMime,
            int roles, int index) {
        String name = languageName(language);
        List<String> parts = new ArrayList<>();
        parts.add(name.isEmpty() ? "Track " + index : name);
        String variant = usefulLabel(label, name);
        if (!variant.isEmpty()) parts.add(variant);
        String layout = channels(channelCount);
        if (!layout.isEmpty()) parts.add(layout);
        String format = codec(sampleMime);
        if (!format.isEmpty()) parts.add(format);
        // "descri" matches "description", "described" and "descriptive", so a label that already
        // says this does not get a second tag.
        if (describesVideo(roles) && !variant.toLowerCase(Locale.ROOT).contains("descri"))
            parts.add("Audio description");
        return String.join(" · ", parts);
    }

    /**
     * A full subtitle name. Accessibility and forced flags are added as words unless the label
     * already says so.
     */
    static String subtitleName(String language, String label, int roles, int selectionFlags, int index) {
        String name = languageName(language);
        List<String> parts = new ArrayList<>();
        parts.add(name.isEmpty() ? "Subtitles " + index : name);
        String variant = usefulLabel(label, name);
        if (!variant.isEmpty()) parts.add(variant);
        // The variant is "" when there is no useful label, so every flag word is added.
        String lower = variant.toLowerCase(Locale.ROOT);
        if (forDeaf(roles) && !lower.contains("sdh") && !lower.contains("deaf")
                && !lower.contains("hearing")) parts.add("SDH");
        if (forced(selectionFlags) && !lower.contains("forced")) parts.add("Forced");
        return String.join(" · ", parts);
    }

    /** Expands the normal abbreviation when Android is speaking the option. */
    static String spokenSubtitleName(String text) {
        // Every occurrence is replaced, including one inside the track's own label.
        return text.replace("SDH", "for the deaf and hard of hearing");
    }

    /** Rounds to a 25 ms step and keeps the value within the supported range. */
    static int clampSync(int offsetMs) {
        // Rounding is to the nearest step: 37 becomes 25, 38 becomes 50 and -38 becomes -50.
        // Integer input never falls exactly halfway.
        int rounded = Math.round(offsetMs / (float) SYNC_STEP_MS) * SYNC_STEP_MS;
        // Clamping happens after rounding, so 2012 and 3000 both give 2000.
        return Math.max(-SYNC_MAX_MS, Math.min(SYNC_MAX_MS, rounded));
    }

    static String syncLabel(int offsetMs) {
        // The label shows the clamped value, so it matches the offset that is applied. Positive
        // values mean later.
        int v = clampSync(offsetMs);
        if (v == 0) return "In sync";
        return Math.abs(v) + " ms " + (v > 0 ? "later" : "earlier");
    }

    static String speedLabel(float speed) {
        // Exact float equality is avoided because the speed may come back from the player slightly
        // off 1.
        if (Math.abs(speed - 1f) < 0.001f) return "Normal";
        // Locale.US guarantees the '.' that the regexes below strip. For example 1.5 becomes
        // "1.50" then "1.5×", and 2 becomes "2.00" then "2×".
        String text = String.format(Locale.US, "%.2f", speed);
        text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text + "×";
    }

    /** Rounds the current speed to the nearest discrete selection menu position. */
    static int speedIndex(float speed) {
        // Because the comparison is strict, ties keep the earlier best, and NaN stays at normal
        // speed.
        int best = 2;
        for (int i = 0; i < SPEEDS.length; i++)
            if (Math.abs(SPEEDS[i] - speed) < Math.abs(SPEEDS[best] - speed)) best = i;
        return best;
    }

    /**
     * The selection options for one chooser: a default, the given languages, then the common ones.
     * Duplicates are removed by normalised code.
     */
    static List<String> languageChoices(String primary, String secondary) {
        List<String> out = new ArrayList<>();
        // The empty entry is the automatic default and is always first.
        out.add("");
        for (String tag : new String[] {normalise(primary), normalise(secondary)}) {
            if (!tag.isEmpty() && !out.contains(tag)) out.add(tag);
        }
        // The device languages keep their place ahead of the common list, and a common code
        // already present is not repeated.
        for (String tag : LANGUAGES) if (!out.contains(tag)) out.add(tag);
        return out;
    }

    /**
     * Normalises the several forms a stream can use for a language: an IETF tag in either case
     * and a three-letter ISO 639 code, so that "eng" and "en-GB" both become "en".
     */
    static String normalise(String tag) {
        if (tag == null) return "";
        String value = tag.trim();
        int cut = value.indexOf('-');
        if (cut < 0) cut = value.indexOf('_');
        // A cut at position 0 is ignored, so a tag starting with '-' is kept whole. '_' is only
        // looked for when there is no '-'.
        if (cut > 0) value = value.substring(0, cut);
        value = value.toLowerCase(Locale.ROOT);
        // "und" (undetermined) is treated the same as no language.
        if (value.equals("und")) return "";
        if (value.length() == 3) {
            for (String code : Locale.getISOLanguages()) {
                try {
                    // For example "eng" matches "en" here. This is a linear scan of every ISO
                    // language on each call.
                    if (new Locale(code).getISO3Language().equals(value)) return code;
                } catch (MissingResourceException ignored) {
                    // No three-letter code is known for this language.
                }
            }
            // ISO 639-2 bibliographic aliases that getISO3Language does not return.
            switch (value) {
                case "chi": return "zh";
                case "fre": return "fr";
                case "ger": return "de";
                case "gre": return "el";
                case "rum": return "ro";
                case "dut": return "nl";
                // Unrecognised three-letter codes are returned lowercased as they are.
                default: return value;
            }
        }
        return value;
    }

    /**
     * The key a user's tracks are remembered under: a series rather than the episode, so a
     * preference chosen once follows the whole run of it.
     */
    static String titleKey(String name, JSONObject detail) {
        // Non-episodes, and episodes without a series id, are keyed by name.
        if (detail != null && detail.optString("kind").equals("episode")) {
            String series = detail.optString("series_id");
            if (!series.isEmpty()) return "series:" + series;
        }
        // A null name gives the empty key, which recall and remember both treat as nothing to
        // store.
        return name == null ? "" : "title:" + name;
    }

    /** The remembered choices for a title; empty fields mean nothing to restore. */
    static Choice recall(JSONObject memory, String key) {
        JSONObject entry = (memory != null && !key.isEmpty()) ? memory.optJSONObject(key) : null;
        if (entry == null) return new Choice("", "");
        // Missing role fields read as 0. The Choice constructor then turns them to -1 where the
        // language is empty.
        return new Choice(entry.optString("audio"), entry.optInt("audio_roles", 0),
                entry.optString("subtitles"), entry.optInt("subtitle_roles", 0));
    }

    /**
     * Records a choice, carrying forward any field not supplied so a language pick made on the
     * audio menu does not erase the subtitle choice, or the reverse. Old entries are evicted once
     * the memory grows past {@link #MAX_TITLES}.
     */
    static void remember(JSONObject memory, String key, String audio, String subtitles, long now) {
        // Any field supplied through this overload is recorded with roles 0.
        remember(memory, key, audio, 0, subtitles, 0, now);
    }

    static void remember(JSONObject memory, String key, String audio, int audioRoles,
            String subtitles, int subtitleRoles, long now) {
        // The memory object must not be null past this point.
        if (key.isEmpty()) return;
        Choice current = recall(memory, key);
        try {
            memory.put(key, new JSONObject()
                    .put("audio", audio == null ? current.audio : audio)
                    .put("audio_roles", audio == null ? Math.max(0, current.audioRoles) : audioRoles)
                    .put("subtitles", subtitles == null ? current.subtitles : subtitles)
                    .put("subtitle_roles", subtitles == null ? Math.max(0, current.subtitleRoles) : subtitleRoles)
                    .put("at", now));
            // The oldest entry is removed one at a time. Entries that are not objects count as
            // time 0 and go first.
            while (memory.length() > MAX_TITLES) {
                String oldest = null;
                long oldestAt = Long.MAX_VALUE;
                Iterator<String> keys = memory.keys();
                while (keys.hasNext()) {
                    String candidate = keys.next();
                    JSONObject entry = memory.optJSONObject(candidate);
                    long at = entry == null ? 0 : entry.optLong("at");
                    if (at < oldestAt) {
                        oldestAt = at;
                        oldest = candidate;
                    }
                }
                // This is reached only if every entry is at Long.MAX_VALUE, and it stops the loop
                // from spinning.
                if (oldest == null) return;
                memory.remove(oldest);
            }
        } catch (JSONException ignored) {
            // A value that will not encode cannot be remembered, which does not affect playback.
        }
    }

    /** Whether the track is a visual description for viewers who cannot see the screen. */
    static boolean describesVideo(int roles) {
        return (roles & 0x200) != 0;
    }

    /** Whether the track is intended for deaf and hard-of-hearing viewers. */
    static boolean forDeaf(int roles) {
        // Either of the two role bits is enough.
        return (roles & DEAF_ROLES) != 0;
    }

    /** Whether the subtitle stream is marked as forced. */
    static boolean forced(int selectionFlags) {
        return (selectionFlags & 2) != 0;
    }

    /**
     * A previous selection in terms of language rather than track index, because a resumed
     * playback builds a new player whose track indices need not match the old one's.
     */
    static final class Choice {
        final String audio;
        final String subtitles;
        final int audioRoles;
        final int subtitleRoles;

        Choice(String audio, String subtitles) {
            // -1 marks that no role was recorded.
            this(audio, -1, subtitles, -1);
        }

        Choice(String audio, int audioRoles, String subtitles, int subtitleRoles) {
            this.audio = audio == null ? "" : audio;
            this.subtitles = subtitles == null ? "" : subtitles;
            // Roles are forced to -1 whenever the language field is empty.
            this.audioRoles = this.audio.isEmpty() ? -1 : audioRoles;
            this.subtitleRoles = this.subtitles.isEmpty() ? -1 : subtitleRoles;
        }

        boolean subtitlesOff() {
            // OFF is different from "": "" means nothing was remembered, while OFF means the user
            // turned subtitles off.
            return subtitles.equals(OFF);
        }

        boolean empty() {
            // A subtitle choice of OFF counts as something to restore.
            return audio.isEmpty() && subtitles.isEmpty();
        }
    }
}
