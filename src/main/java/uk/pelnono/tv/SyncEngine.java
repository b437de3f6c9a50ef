package uk.pelnono.tv;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sync, once. Decrypt the remote, merge with the local document w.r.t.
 * the base we last agreed on, and upload the result by compare-and-swap if
 * anything on the remote side has to change. If the remote changed since
 * our read, re-fetch, merge again and retry, a bounded number of times.
 *
 * Stateless on purpose: it takes the remote and returns what to do.
 */
final class SyncEngine {

  /** Everything a caller needs to remember between syncs. */
  static final class Keys {
    /**
     * The data key and header are kept between syncs, so no passphrase derivation runs per sync.
     */
    final byte[] dataKey;
    final JSONObject header;
    Keys(byte[] key, JSONObject hdr) {
      dataKey = key;
      header = hdr;
    }
  }

  static final class Outcome {
    /** Non-null when the local document should be replaced with this JSON. */
    String apply;
    /** The agreed document, for storing as the next base. */
    byte[] base;
    int conflicts;
    boolean uploaded;
    /** The header the remote document was read under. */
    JSONObject header;
  }

  /** Thrown when the remote document no longer opens with our key — the
   * passphrase was changed or the file was replaced from another device.
   * The only honest answer is to stop and ask for the passphrase again. */
  static final class KeyChanged extends IOException {
    KeyChanged() {
      super("The sync file was set up again with a different passphrase. Enter the passphrase to connect again.");
    }
  }

  private static final int TRIES = 4;

  private SyncEngine() {}

  /** The result of connecting: the keys, whether the file already existed,
   * and the recovery key when the file was just created. */
  static final class Connected {
    final Keys keys;
    final boolean existed;
    final String recoveryKey; // non-null only on creation
    Connected(Keys k, boolean ex, String rec) {
      keys = k;
      existed = ex;
      recoveryKey = rec;
    }
  }

  /**
   * Connect to the remote: create it if it doesn't exist, join it if it
   * does, using the recovery key when one is given.
   */
  static Connected connect(SyncRemote remote, String passphrase, String recoveryKey)
      throws IOException {
    SyncRemote.Fetched f = remote.get();
    try {
      if (f == null) {
        // The length rule applies only when creating. Joining accepts any passphrase, and null
        // becomes "".
        if (passphrase == null || passphrase.length() < 8)
          throw new IOException("Choose a passphrase of at least 8 characters.");
        SyncCrypto.Created created = SyncCrypto.create(passphrase, SyncCrypto.ITERATIONS);
        return new Connected(new Keys(created.dataKey, created.header), false, created.recoveryKey);
      }
      // A non-blank recovery key takes precedence over the passphrase, and the error message names
      // whichever was used.
      SyncCrypto.Opened opened = (recoveryKey != null && !recoveryKey.trim().isEmpty())
          ? SyncCrypto.openWithRecoveryKey(f.body, recoveryKey)
          : SyncCrypto.openWithPassphrase(f.body, passphrase == null ? "" : passphrase);
      return new Connected(new Keys(opened.dataKey, opened.header), true, null);
    } catch (SyncCrypto.BadKey e) {
      throw new IOException(
          (recoveryKey != null && !recoveryKey.trim().isEmpty())
              ? "That recovery key doesn't open the sync file." : "That passphrase doesn't open the sync file.");
    } catch (SyncCrypto.Unreadable e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * One pass: download, decrypt, merge, upload if we changed anything.
   * @param localJson what this device has now, en route to the file
   * @param base      the agreed document from last successful sync, or null
   */
  static Outcome sync(
      SyncRemote remote, String localJson, byte[] base, Keys keys, long now)
      throws IOException {
    try {
      JSONObject local = new JSONObject(localJson);
      JSONObject baseDoc = null;
      if (base != null) {
        try {
          // The stored base is a sealed file and is opened with the current key. A BadKey here is
          // swallowed, and only the remote's BadKey becomes KeyChanged.
          baseDoc = new JSONObject(SyncCrypto.openWithKey(base, keys.dataKey).plain);
        } catch (SyncCrypto.BadKey | SyncCrypto.Unreadable | JSONException e) {
          baseDoc = null; // a damaged base is no base at all, not a failed sync
        }
      }

      for (int attempt = 0; attempt < TRIES; attempt++) {
        SyncRemote.Fetched f = remote.get();
        // A fresh Outcome each lap discards apply and conflicts from an attempt whose upload lost
        // the race.
        Outcome out = new Outcome();
        if (f == null) {
          // Nowhere to read from: our document becomes the file, merged
          // against an empty doc.
          SyncMerge.Result merged =
              SyncMerge.merge(local, emptyDoc(local), null, now);
          byte[] sealed = SyncCrypto.seal(keys.header, keys.dataKey, merged.doc.toString());
          if (remote.put(sealed, null)) {
            out.uploaded = true;
            out.base = sealed;
            return out;
          }
          continue; // someone else created it between the two calls
        }
        // A BadKey here means the remote no longer opens with this key, and is reported as
        // KeyChanged.
        SyncCrypto.Opened opened = SyncCrypto.openWithKey(f.body, keys.dataKey);
        SyncMerge.Result merged =
            SyncMerge.merge(local, new JSONObject(opened.plain), baseDoc, now);
        out.conflicts = merged.conflicts;
        out.header = opened.header;
        if (merged.changesLocal) out.apply = merged.doc.toString();
        if (!merged.changesRemote) {
          // The remote bytes are stored as they are. Nothing is re-sealed, so there is no new IV
          // and no upload.
          out.base = f.body; // idempotent: remote already says this
          return out;
        }
        // PUT the remote's exact header back; this header opened with this
        // key, so only the body changes.
        byte[] sealed = SyncCrypto.seal(opened.header, keys.dataKey, merged.doc.toString());
        if (remote.put(sealed, f)) {
          out.uploaded = true;
          out.base = sealed;
          return out;
        }
        // the remote changed since our read: take one more lap
      }
      // Reached only after TRIES (4) uploads in a row lost the race.
      throw new IOException("Another device kept changing the sync file. Try again in a moment.");
    } catch (SyncCrypto.BadKey e) {
      // KeyChanged is an IOException, so generic handlers still catch it. Its own type lets
      // callers ask for the passphrase again.
      throw new KeyChanged();
    } catch (SyncCrypto.Unreadable e) {
      throw new IOException(e.getMessage());
    } catch (JSONException e) {
      throw new IOException("The sync file isn't what this version of Forge TV expects.");
    }
  }

  /** An empty document of the right shape, for merging a fresh remote. */
  private static JSONObject emptyDoc(JSONObject like) throws JSONException {
    return new JSONObject()
        .put("format", "forge-tv-backup")
        .put("version", 1)
        .put("created", 0)
        .put("settings", new JSONObject())
        .put("viewing", new JSONObject())
        .put("files", new JSONObject());
  }
}
