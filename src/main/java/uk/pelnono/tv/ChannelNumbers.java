package uk.pelnono.tv;

import org.json.JSONObject;

/**
 * Whether a channel's number is shown, and the one place it is rendered.
 *
 * The default is on.
 */
final class ChannelNumbers {
  static final String PREF = "channel_numbers";

  /** Written by set(), read from any thread. */
  private static volatile boolean shown = true;

  private ChannelNumbers() {}

  static boolean shown() {
    return shown;
  }

  static void set(boolean on) {
    shown = on;
  }

  /** The number itself, or "" when numbers are hidden or the channel has no positive number. */
  static String of(JSONObject item) {
    // optInt gives 0 for a missing or non-numeric number, and 0 counts as no number.
    int number = item.optInt("number");
    return shown && number > 0 ? String.valueOf(number) : "";
  }

  /** The number followed by gap, or "" when there is no number to show. */
  static String lead(JSONObject item, String gap) {
    String n = of(item);
    // Number 12 with gap " " gives "12 ".
    return n.isEmpty() ? "" : n + gap;
  }
}
