// Stand-in for Android's desugaring runtime: its backport of java.util.concurrent's map,
// which is the platform's own here.
package j$.util.concurrent;

public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
}
