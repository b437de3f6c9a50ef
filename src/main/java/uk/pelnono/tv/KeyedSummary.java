/*
 * Caches one value with the key it was computed for, and holds one in-progress key so begin admits
 * work only for a key neither cached nor underway; put or abandon clears that key.
 */
package uk.pelnono.tv;

final class KeyedSummary<T> {
    private String key = "";
    private T value;
    private String working = "";

    synchronized T get(String expected) {
        return expected.equals(key) ? value : null;
    }

    synchronized boolean begin(String expected) {
        if (expected.equals(key) || expected.equals(working)) return false;
        working = expected;
        return true;
    }

    synchronized void put(String source, T next) {
        key = source;
        value = next;
        if (source.equals(working)) working = "";
    }

    synchronized void abandon(String source) {
        if (source.equals(working)) working = "";
    }
}
