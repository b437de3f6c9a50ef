package uk.pelnono.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Shared image cache: a memory LRU in front of files on disk, with separate worker lanes for disk and network. Requests for one URL coalesce; downloads are size-capped; decodes downsample to the display size. */
final class LogoCache {

    /** Logos and titles get dark marks on transparency brightened so they stay visible on a dark background. */
    private final boolean lightenDark;

    /** Cached files of opaque art larger than this are re-saved as JPEG when that comes out smaller. */
    private static final int SHRINK_ABOVE = 48 * 1024;
    private static final long BLOCK_MS = 60_000;
    private static final int HOST_FAILURES = 3;
    private static final long RETRY_MS = 30_000;
    private static final int MAX_QUEUED_WRITES = 8;

    private final OkHttpClient http;
    private final File dir;
    private final boolean opaque, compact;
    private final LruCache<String, Bitmap> memory;
    private final Lane disk = new Lane("images-disk", 2, 0);
    private final Lane net;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** URLs currently being downloaded; touched from several network threads at once. */
    private final Set<String> downloading = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final AtomicInteger queuedWrites = new AtomicInteger();
    private final int maxSide, maxBytes;
    private final long diskBytes;
    private final HostHealth health = new HostHealth(HOST_FAILURES, BLOCK_MS);
    /**
     * Plain maps: finish reads and writes them only on the main thread, so request and
     * forgetFailures must be called on the main thread too.
     */
    private final Map<String, Pending> waiting = new HashMap<>();
    /**
     * Maps a URL to the time it may be tried again; Long.MAX_VALUE means not until forgetFailures.
     */
    private final Map<String, Long> failed = new HashMap<>();

    /**
     * Logo defaults: 128 px longest side, 16 MB memory, 1 MB per download, 64 MB on disk, eight
     * network threads.
     */
    LogoCache(Context context, OkHttpClient http) { this(context, http, "logos", 128, 16, 1, 64, 8); }

    LogoCache(Context context, OkHttpClient http, String use, int maxSide, int memoryMb, int downloadMb, int cacheMb, int times) {
        this.http = http;
        this.maxSide = maxSide;
        this.lightenDark = use.equals("logos") || use.equals("titles");
        this.maxBytes = downloadMb * 1024 * 1024;
        this.diskBytes = cacheMb * 1024L * 1024L;
        this.opaque = use.equals("posters") || use.equals("backdrops");
        this.compact = use.equals("posters");
        this.memory = new LruCache<String, Bitmap>(memoryMb * 1024 * 1024) {
            @Override protected int sizeOf(String key, Bitmap value) {
                // True allocation size, which getByteCount can undercount for reused bitmaps.
                return value.getAllocationByteCount();
            }
        };
        // Network threads run at background priority.
        this.net = new Lane("images-net", times, 10);
        this.dir = new File(context.getCacheDir(), use);
        dir.mkdirs();
        // Trimming runs once per instance, as the first task on the disk lane.
        disk.last(this::trim);
    }

    /** Told on the main thread when an image arrives, or when it is not coming. */
    interface Ready { void ready(String url); default void missing(String url) {} }

    /** Loads art into the view, fetching on miss. A recycled row is skipped because its tag is checked on completion; an image that cannot be had calls onReady.missing on the main thread. */
    void load(String url, String key, ImageView view, Ready onReady) { request(url, key, view, onReady, true); }

    /** Fetches into the cache at low priority without a view. */
    void warm(String url) { request(url, url, null, null, false); }

    /** Urgent requests go to the front of the disk and network queues, ahead of background warming. */
    private void request(String url, String key, ImageView view, Ready onReady, boolean focused) {
        // A null or empty URL is dropped without telling onReady.
        if (url == null || url.isEmpty()) return;
        if (!M3uParser.isRemote(url)) {
            if (onReady != null) main.post(() -> onReady.missing(key));
            return;
        }
        // A memory hit sets the view directly and does not call onReady.
        Bitmap hit = memory.get(url);
        if (hit != null) {
            if (view != null) view.setImageBitmap(hit);
            return;
        }
        // Inside the retry window the failure is reported again with no work done; after it the
        // entry is dropped and the load starts over.
        Long retry = failed.get(url);
        if (retry != null) {
            if (System.currentTimeMillis() < retry) {
                if (onReady != null) main.post(() -> onReady.missing(key));
                return;
            }
            failed.remove(url);
        }
        Pending pending = waiting.get(url);
        boolean running = pending != null;
        if (!running) {
            pending = new Pending();
            waiting.put(url, pending);
        }
        if (view != null || onReady != null) {
            // The same view, key and callback are registered only once.
            boolean seen = false;
            for (Waiter w : pending.waiters) if (w.image == view && w.key.equals(key) && w.ready == onReady) { seen = true; break; }
            if (!seen) pending.waiters.add(new Waiter(key, view, onReady));
        }
        // Promotion queues a second fromStorage while the first may still be queued; the
        // downloading set and the memory checks absorb the duplicate.
        if (!running || (focused && !pending.urgent)) {
            // A new load, or a background one that an urgent request now promotes.
            pending.urgent = focused;
            Pending carry = pending;
            Runnable task = () -> fromStorage(url, carry);
            if (focused) disk.first(task);
            else disk.last(task);
        }
    }

    /** Everyone waiting on one URL while it loads. */
    private static final class Pending {
        /** Whether an urgent request is among the waiters; decides queue position. */
        volatile boolean urgent;
        final java.util.List<Waiter> waiters = new java.util.ArrayList<>();
    }

    /** Drops every remembered failure so those images are tried again. */
    void forgetFailures() {
        failed.clear();
        health.clear();
    }

    /** Stops the worker lanes for good and empties the memory cache. */
    void shutdown() {
        disk.stop();
        net.stop();
        memory.evictAll();
    }

    private static final class Waiter {
        final String key;
        final ImageView image;
        final Ready ready;
        Waiter(String key, ImageView image, Ready ready) {
            this.key = key; this.image = image; this.ready = ready;
        }
    }

    private void fromStorage(String url, Pending pending) {
        Bitmap bitmap = memory.get(url);
        if (bitmap == null) {
            File file = fileFor(url);
            // A zero-length file counts as absent, so the image is downloaded again.
            if (file.isFile() && file.length() > 0) {
                byte[] bytes = read(file);
                bitmap = bytes == null ? null : decode(bytes);
                // An undecodable file is deleted so the next miss downloads it. A good file gets a
                // fresh timestamp, which trim uses as its recency.
                if (bitmap == null) file.delete();
                else file.setLastModified(System.currentTimeMillis());
                if (bitmap != null && opaque && bytes.length > SHRINK_ABOVE) keep(file, bitmap, bytes);
            }
        }
        if (bitmap != null) finish(url, bitmap, false);
        else {
            Runnable task = () -> download(url);
            // urgent is read here on a disk thread, which is why it is volatile.
            if (pending.urgent) net.first(task); else net.last(task);
        }
    }

    /** Only one thread downloads a given URL at a time. */
    private void download(String url) {
        // A second task for a URL already in flight returns without finishing. The running
        // download's finish serves every waiter, because finish looks waiters up by URL.
        if (!downloading.add(url)) return;
        try { downloadOnce(url); } finally { downloading.remove(url); }
    }

    private void downloadOnce(String url) {
        // Catches a duplicate task that runs after an earlier one for the same URL has already
        // finished.
        Bitmap bitmap = memory.get(url);
        if (bitmap != null) {
            finish(url, bitmap, false);
            return;
        }
        HttpUrl parsed = HttpUrl.parse(url);
        // An unparsable URL is tracked under the empty host. fetch then returns null, and the
        // failure is permanent.
        String host = parsed == null ? "" : parsed.host();
        if (health.blocked(host, System.currentTimeMillis())) {
            // Short retry rather than none: the host block lapses.
            finish(url, null, true);
            return;
        }
        byte[] bytes;
        try {
            bytes = fetch(url);
            health.ok(host);
        } catch (java.io.IOException network) {
            // Only network errors count against the host; a bad URL or an oversized body does not.
            health.failed(host, System.currentTimeMillis());
            finish(url, null, true);
            return;
        }
        // Null bytes from an HTTP error, a missing body or the size cap end as a permanent
        // failure.
        if (bytes != null) {
            bitmap = decode(bytes);
            if (bitmap != null) keep(fileFor(url), bitmap, bytes);
        }
        finish(url, bitmap, false);
    }

    /** Queues a disk write; past the bound the file is simply not stored. */
    private void keep(File file, Bitmap bitmap, byte[] bytes) {
        // The counter is incremented first and undone on overflow, so concurrent callers never
        // admit more than eight writes.
        if (queuedWrites.incrementAndGet() > MAX_QUEUED_WRITES) {
            queuedWrites.decrementAndGet();
            return;
        }
        // Writes go to the back of the disk lane, behind reads already queued.
        disk.last(() -> {
            try {
                write(file, opaque ? shrunk(bitmap, bytes) : bytes);
            } finally {
                queuedWrites.decrementAndGet();
            }
        });
    }

    private void finish(String url, Bitmap bitmap, boolean retry) {
        main.post(() -> {
            Pending pending = waiting.remove(url);
            if (bitmap == null) {
                // A network failure or a blocked host retries after 30 s. Any other failure waits
                // for forgetFailures.
                failed.put(url, retry ? System.currentTimeMillis() + RETRY_MS : Long.MAX_VALUE);
                // Told only where the view still shows this key.
                if (pending != null) for (Waiter w : pending.waiters) if (w.ready != null && w.image != null && w.key.equals(w.image.getTag())) w.ready.missing(w.key);
                return;
            }
            // The bitmap is cached even when no one waits, so warm and duplicate finishes still
            // fill memory.
            memory.put(url, bitmap);
            if (pending == null) return;
            for (Waiter w : pending.waiters) {
                // The image is set only if the view still shows this key; ready is called either
                // way.
                if (w.image != null && w.key.equals(w.image.getTag())) w.image.setImageBitmap(bitmap);
                if (w.ready != null) w.ready.ready(w.key);
            }
        });
    }

    /**
     * Example: a 40-character URL hashing to 0x1a2b3c4d is stored as 1a2b3c4d-40.img. Its .tmp
     * sibling from write sits in the same directory.
     */
    private File fileFor(String url) {
        // Hash plus length keeps name collisions between URLs rare.
        return new File(dir, Integer.toHexString(url.hashCode()) + "-" + url.length() + ".img");
    }

    private byte[] fetch(String url) throws java.io.IOException {
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            // contentLength is -1 when unknown, which passes this check, and the loop below then
            // enforces the cap. With downloadMb 1 the cap is 1,048,576 bytes.
            if (response.body().contentLength() > maxBytes) return null;
            java.io.InputStream input = response.body().byteStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (out.size() + read > maxBytes) return null;
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** Re-encodes large art as JPEG, keeping the original bytes unless the result is smaller. */
    private static byte[] shrunk(Bitmap bitmap, byte[] original) {
        if (original.length <= SHRINK_ABOVE) return original;
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(original.length, 256 * 1024));
        try {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out) && out.size() < original.length) return out.toByteArray();
        } catch (RuntimeException weird) { /* keep the bytes */ }
        return original;
    }

    /** Largest power-of-two downsample that keeps the longer side at or above maxSide. */
    static int sampleSize(int width, int height, int maxSide) {
        // Example: 1000×600 with maxSide 128 gives 4, because 1000/8 = 125 is below 128; it
        // decodes to 250×150.
        int size = 1;
        int longest = Math.max(width, height);
        while (longest / (size * 2) >= maxSide) size *= 2;
        return size;
    }

    private Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // This bounds-only pass rejects non-images and anything over 8192 px on a side before any
        // pixel memory is allocated.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 8192 || bounds.outHeight > 8192) return null;
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxSide);
        // The brightening pass below writes into this bitmap in place.
        if (lightenDark) bounds.inMutable = true;
        // RGB_565 uses 2 bytes per pixel and has no alpha; only posters use it.
        if (compact) bounds.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (decoded != null && opaque) {
            // The sample step can leave up to twice the display size; scale the rest down and free the intermediate.
            int longest = Math.max(decoded.getWidth(), decoded.getHeight());
            // Up to 25% oversize is kept. With maxSide 128 anything above 160 is scaled, so
            // 250×150 becomes 128×77.
            if (longest > maxSide * 5 / 4) {
                float ratio = (float) maxSide / longest;
                int width = Math.max(1, Math.round(decoded.getWidth() * ratio));
                int height = Math.max(1, Math.round(decoded.getHeight() * ratio));
                Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
                // createScaledBitmap can return the source itself when the size is unchanged, and
                // that bitmap must not be recycled.
                if (scaled != decoded) decoded.recycle();
                decoded = scaled;
            }
        }
        // hasAlpha skips images without transparency, which cannot be dark-on-transparent.
        if (decoded != null && lightenDark && decoded.hasAlpha() && decoded.isMutable()) {
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            int[] pixels = new int[width * height];
            decoded.getPixels(pixels, 0, width, 0, 0, width, height);
            if (LogoTone.lighten(pixels)) decoded.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return decoded;
    }

    private static byte[] read(File file) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // The initial buffer matches the file size, capped at 1 MiB; larger files grow it.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(file.length(), 1024 * 1024));
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toByteArray();
        } catch (java.io.IOException broken) {
            return null;
        }
    }

    private static void write(File file, byte[] bytes) {
        File temp = new File(file.getPath() + ".tmp");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(temp)) {
            out.write(bytes);
        } catch (java.io.IOException full) {
            temp.delete();
            return;
        }
        // Written aside and renamed, so a failed write never replaces the previous file with a partial one.
        if (!temp.renameTo(file)) temp.delete();
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        // Example: with cacheMb 64, trimming starts above 64 MiB and deletes the oldest files
        // until at most 48 MiB remain. The .tmp files count toward the total.
        if (total <= diskBytes) return;
        // Least recently used first.
        Map<File, Long> stamps = new HashMap<>();
        for (File file : files) stamps.put(file, file.lastModified());
        Arrays.sort(files, (left, right) -> Long.compare(stamps.get(left), stamps.get(right)));
        for (File file : files) {
            if (total <= diskBytes * 3 / 4) break;
            total -= file.length();
            file.delete();
        }
    }

    private static final class Lane {
        private final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
        private final java.util.List<Thread> threads = new java.util.ArrayList<>();

        Lane(String name, int times, int priority) {
            for (int i = 0; i < times; i++) {
                Thread thread = new Thread(() -> {
                    // The disk lane runs at 0, the default; the network lane runs at 10, Android's
                    // background priority.
                    android.os.Process.setThreadPriority(priority);
                    // stop's interrupt ends a thread blocked in take, or ends it once its current
                    // task returns.
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            queue.take().run();
                        } catch (InterruptedException done) {
                            break;
                        } catch (RuntimeException boom) {
                            // One bad task must not retire the lane.
                        }
                    }
                }, name + "-" + i);
                thread.setDaemon(true);
                thread.start();
                threads.add(thread);
            }
        }

        void first(Runnable task) { queue.addFirst(task); }
        void last(Runnable task) { queue.addLast(task); }

        /** Interrupts the threads and drops queued work; a task already running finishes first. */
        void stop() {
            for (Thread thread : threads) thread.interrupt();
            queue.clear();
        }
    }
}
