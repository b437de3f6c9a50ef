/*
 * Recall applies only to a non-empty last channel unlike the current one, outside surfing and
 * parental control.
 */
package uk.pelnono.tv;

final class LastChannelRecall {
    private LastChannelRecall() {
    }

    static boolean applies(String last, String current, boolean surfingChannels,
            boolean parentControlled) {
        return last != null && !last.isEmpty() && !last.equals(current)
                && !surfingChannels && !parentControlled;
    }
}
