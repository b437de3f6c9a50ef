package uk.pelnono.tv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Recording and retrieving an uncaught-crash note.
 *
 * <p>Both calls swallow every failure. A note that cannot be written is lost
 * rather than causing a second crash inside the crash handler.
 */
final class CrashNote {

    /** Frames kept per cause. */
    static final int FRAMES = 8;

    private CrashNote() {
    }

    /** Up to four causes of the error, each with its first frames. */
    static String describe(String thread, Throwable error) {
        StringBuilder out = new StringBuilder("Thread ").append(thread).append('\n');
        Throwable cause = error;
        // At most four causes are written. The depth cap also ends the loop if a cause chain
        // refers back to itself.
        for (int depth = 0; cause != null && depth < 4; depth++, cause = cause.getCause()) {
            // Only the first entry lacks "Caused by ". A null message is appended as the text
            // "null".
            out.append(depth == 0 ? "" : "Caused by ").append(cause.getClass().getName())
                    .append(": ").append(cause.getMessage()).append('\n');
            StackTraceElement[] frames = cause.getStackTrace();
            for (int i = 0; i < Math.min(FRAMES, frames.length); i++) {
                out.append("  at ").append(frames[i]).append('\n');
            }
        }
        return out.toString();
    }

    static void save(File file, String note) {
        // FileOutputStream replaces any existing note, so only the latest crash is kept.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(note.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException ignored) {
            // See the class note: losing the report must not become a second crash.
        }
    }

    /** Reads the note and deletes the file. Null when there is none, it is empty or unreadable. */
    static String take(File file) {
        try {
            if (!file.isFile()) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                }
            }
            String note = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            // Deleted after reading so that each note is returned once. The result of delete is
            // not checked.
            file.delete();
            // An empty file gives null, but it is still deleted.
            return note.isEmpty() ? null : note;
        } catch (RuntimeException | IOException ignored) {
            return null;
        }
    }
}
