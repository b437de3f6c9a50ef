package uk.pelnono.tv;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The crypto boundary of the sync file. Everything that touches keys or
 * bytes is here and nowhere else: AES-GCM, PBKDF2-HMAC-SHA-256, a random
 * data key, and independent key wraps for the passphrase and the recovery
 * key. Nothing in this file knows files, JSON of app state, or merging.
 *
 * The file, in full: one JSON object,
 *   { format, version, kdf: {name, iterations, salt}, wraps:
 *     {passphrase: {iv, key}, recovery: {iv, key}}, iv, data }
 * The body's GCM associated data binds the format name and version; each
 * wrap's associated data also binds the name of the wrap.
 */
final class SyncCrypto {

  /**
   * The format name and version go into every GCM associated-data string, so changing either makes
   * existing files fail to open.
   */
  static final String FORMAT = "forge-tv-sync";
  static final int VERSION = 1;
  /** Iterations used for new files; anything above the cap is refused. */
  static final int ITERATIONS = 310_000;
  static final int MAX_ITERATIONS = 5_000_000;

  /**
   * Standard base64 alphabet. b64 writes '=' padding and unb64 requires it.
   */
  private static final String B64 =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"; // RFC 4648

  /**
   * One shared generator supplies every key, salt, recovery secret and IV.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private SyncCrypto() {}

  static final class Created {
    final byte[] dataKey;
    final JSONObject header;
    final String recoveryKey;
    Created(byte[] key, JSONObject hdr, String rec) {
      dataKey = key;
      header = hdr;
      recoveryKey = rec;
    }
  }

  static final class Opened {
    final byte[] dataKey;
    final JSONObject header;
    final String plain;
    Opened(byte[] key, JSONObject hdr, String p) {
      dataKey = key;
      header = hdr;
      plain = p;
    }
  }

  static final class BadKey extends Exception {
    BadKey() {
      super("The passphrase is wrong, or the sync file was changed.");
    }
  }

  /** The file exists but this app can't use it. The message is meant for
   * the user, so it must say what to do, not what went wrong in Java. */
  static final class Unreadable extends Exception {
    Unreadable(String msg) {
      super(msg);
    }
  }

  /** Make a fresh file: new data key, new salt, new recovery key. */
  static Created create(String passphrase, int iterations) {
    try {
      // 32 bytes gives AES-256. changePassphrase re-wraps this same key instead of replacing it.
      byte[] dataKey = random(32);
      byte[] salt = random(16);
      byte[] recoverySecret = random(25); // 200 bits of recovery entropy
      JSONObject header = new JSONObject()
          .put("format", FORMAT)
          .put("version", VERSION)
          .put("kdf", new JSONObject()
              .put("name", "pbkdf2-hmac-sha256")
              .put("iterations", iterations)
              .put("salt", b64(salt)));
      header.put("wraps", new JSONObject()
          .put("passphrase", wrap(dataKey, passphraseKey(passphrase, salt, iterations), "passphrase"))
          .put("recovery", wrap(dataKey, recoveryKek(recoverySecret), "recovery")));
      // 25 bytes encode to exactly 40 base32 characters, shown as 8 groups of 5 joined by hyphens
      // (47 characters).
      return new Created(dataKey, header, groups(base32(recoverySecret)));
    } catch (JSONException | GeneralSecurityException e) {
      throw new IllegalStateException("encryption is unavailable", e);
    }
  }

  static byte[] seal(JSONObject header, byte[] dataKey, String plain) {
    try {
      // Each seal draws a fresh 12-byte IV. The same data key seals every sync, and a repeated IV
      // under one key voids GCM's guarantees.
      byte[] iv = random(12);
      byte[] sealed = gcm(Cipher.ENCRYPT_MODE, dataKey, iv, aad(header), plain.getBytes(UTF_8));
      // Works on a copy, so the caller's header never gains iv or data.
      JSONObject out = new JSONObject(header.toString());
      out.put("iv", b64(iv)).put("data", b64(sealed));
      return out.toString().getBytes(UTF_8);
    } catch (JSONException | GeneralSecurityException e) {
      throw new IllegalStateException("encryption is unavailable", e);
    }
  }

  static Opened openWithPassphrase(byte[] file, String passphrase) throws BadKey, Unreadable {
    JSONObject header = parse(file);
    try {
      JSONObject kdf = header.getJSONObject("kdf");
      byte[] kek = passphraseKey(passphrase, unb64(kdf.getString("salt")), kdf.getInt("iterations"));
      return openWith(header, unwrap(header, "passphrase", kek));
    } catch (JSONException | IllegalArgumentException e) {
      throw new Unreadable("This isn't a Forge TV sync file.");
    } catch (GeneralSecurityException e) {
      throw new BadKey();
    }
  }

  static Opened openWithRecoveryKey(byte[] file, String recoveryKey) throws BadKey, Unreadable {
    JSONObject header = parse(file);
    byte[] secret = unbase32(recoveryKey);
    // A recovery key of the wrong shape is treated as a wrong key, not a bad file. The file is
    // parsed first, so a non-sync file still reports Unreadable.
    if (secret == null || secret.length != 25) throw new BadKey();
    try {
      return openWith(header, unwrap(header, "recovery", recoveryKek(secret)));
    } catch (JSONException | IllegalArgumentException e) {
      throw new Unreadable("This isn't a Forge TV sync file.");
    } catch (GeneralSecurityException e) {
      throw new BadKey();
    }
  }

  /** Open with an already-derived data key — the every-sync path. GCM's tag
   * still authenticates the body, so a wrong or stale key is rejected
   * rather than yielding garbage. */
  static Opened openWithKey(byte[] file, byte[] dataKey) throws BadKey, Unreadable {
    // No key derivation runs on this path, which is what keeps a routine sync cheap.
    JSONObject header = parse(file);
    return openWith(header, dataKey);
  }

  /** Re-wrap the data key for a new passphrase. The recovery wrap is left
   * untouched, so the user's recovery key keeps working after a change. */
  static JSONObject changePassphrase(JSONObject header, byte[] dataKey, String passphrase, int iterations) {
    try {
      JSONObject h = new JSONObject(header.toString());
      // Every passphrase change gets a new salt.
      byte[] salt = random(16);
      JSONObject wraps = h.getJSONObject("wraps");
      // The kdf block feeds only the passphrase wrap. The recovery wrap is keyed by SHA-256, so
      // replacing kdf leaves it openable.
      h.put("kdf", new JSONObject()
          .put("name", "pbkdf2-hmac-sha256")
          .put("iterations", iterations)
          .put("salt", b64(salt)));
      wraps.put("passphrase", wrap(dataKey, passphraseKey(passphrase, salt, iterations), "passphrase"));
      return h;
    } catch (JSONException | GeneralSecurityException e) {
      throw new IllegalStateException("encryption is unavailable", e);
    }
  }

  /** The file's header with the body fields removed — public KDF
   * parameters, salt and wraps. For a status display that must not
   * decrypt. Null when the file can't be read. */
  static JSONObject headerOf(byte[] file) {
    try {
      JSONObject h = parse(file);
      h.remove("iv");
      h.remove("data");
      return h;
    } catch (Unreadable e) {
      return null;
    }
  }

  private static Opened openWith(JSONObject header, byte[] dataKey) throws BadKey, Unreadable {
    try {
      // The returned header has iv and data removed, which is the shape seal copies and extends.
      JSONObject stripped = new JSONObject(header.toString());
      stripped.remove("iv");
      stripped.remove("data");
      byte[] plain = gcm(Cipher.DECRYPT_MODE, dataKey, unb64(header.getString("iv")),
          aad(stripped), unb64(header.getString("data")));
      return new Opened(dataKey, stripped, new String(plain, UTF_8));
    } catch (JSONException | IllegalArgumentException e) {
      throw new Unreadable("This isn't a Forge TV sync file.");
    } catch (GeneralSecurityException e) {
      // wrong key and a tampered body are the same thing here
      throw new BadKey();
    }
  }

  /** Distinguish "not our file" from "our file, future format", because
   * the fix for the second is to update the app, not to look for the
   * wrong file. Unknown KDF parameters are refused as well. */
  private static JSONObject parse(byte[] file) throws Unreadable {
    JSONObject h;
    try {
      // Any parse failure, including valid JSON that isn't an object, counts as "not our file".
      // trim() tolerates surrounding whitespace.
      h = new JSONObject(new String(file, UTF_8).trim());
    } catch (Exception e) {
      throw new Unreadable("This isn't a Forge TV sync file.");
    }
    if (!FORMAT.equals(h.opt("format"))) throw new Unreadable("This isn't a Forge TV sync file.");
    Object rawVersion = h.opt("version");
    // A value not parsed as an Integer, such as the string "1", is refused. Version is checked
    // before kdf, so a newer file gets the "update the app" message rather than the settings one.
    if (!(rawVersion instanceof Integer)) throw new Unreadable("This isn't a Forge TV sync file.");
    int v = (Integer) rawVersion;
    if (v > VERSION)
      throw new Unreadable(
          "This sync file was made by a newer version of Forge TV. Update the app and try again.");
    if (v != VERSION)
      throw new Unreadable("This sync file's version can't be read by this app.");
    JSONObject kdf = h.optJSONObject("kdf");
    // The cap bounds the derivation work a file can demand. Counts below 1 are refused as well.
    if (kdf == null
        || !"pbkdf2-hmac-sha256".equals(kdf.opt("name"))
        || !(kdf.opt("iterations") instanceof Integer)
        || (Integer) kdf.opt("iterations") < 1
        || (Integer) kdf.opt("iterations") > MAX_ITERATIONS)
      throw new Unreadable("This sync file asks for settings this app won't use.");
    return h;
  }

  private static byte[] aad(JSONObject header) throws JSONException {
    return (FORMAT + "|" + VERSION + "|content").getBytes(UTF_8);
  }

  private static JSONObject wrap(byte[] dataKey, byte[] kek, String name)
      throws GeneralSecurityException, JSONException {
    byte[] iv = random(12);
    // This associated-data string must match unwrap's byte for byte. Including the wrap name means
    // a passphrase wrap copied into the recovery slot fails its tag.
    byte[] key = gcm(Cipher.ENCRYPT_MODE, kek, iv, ("forge-tv-sync|" + VERSION + "|wrap|" + name).getBytes(UTF_8), dataKey);
    return new JSONObject().put("iv", b64(iv)).put("key", b64(key));
  }

  private static byte[] unwrap(JSONObject header, String name, byte[] kek)
      throws GeneralSecurityException, JSONException {
    JSONObject w = header.getJSONObject("wraps").getJSONObject(name);
    return gcm(Cipher.DECRYPT_MODE, kek, unb64(w.getString("iv")),
        ("forge-tv-sync|" + VERSION + "|wrap|" + name).getBytes(UTF_8), unb64(w.getString("key")));
  }

  private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] aad, byte[] in)
      throws GeneralSecurityException {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // doFinal appends a 128-bit tag on encrypt. A 32-byte data key therefore wraps to 48 bytes,
    // which is 64 base64 characters. On decrypt, a tag mismatch throws a GeneralSecurityException,
    // which the callers map to BadKey.
    c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    c.updateAAD(aad);
    return c.doFinal(in);
  }

  private static byte[] recoveryKek(byte[] secret) throws GeneralSecurityException {
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    // The domain prefix keeps this digest distinct from any other SHA-256 over the same secret.
    // The 32-byte result is an AES-256 key.
    sha.update("forge-tv-sync-recovery".getBytes(UTF_8));
    return sha.digest(secret);
  }

  private static byte[] passphraseKey(String passphrase, byte[] salt, int iterations)
      throws GeneralSecurityException {
    return pbkdf2(passphrase.getBytes(UTF_8), salt, iterations);
  }

  // PBKDF2-HMAC-SHA-256 in pure Java, producing a single 32-byte block.
  static byte[] pbkdf2(byte[] password, byte[] salt, int iterations) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    // HMAC zero-pads short keys, so a single zero byte keys HMAC exactly as an empty password
    // would. SecretKeySpec refuses an empty key array.
    mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, "HmacSHA256"));
    mac.update(salt);
    // Big-endian block index 1. One block is enough because SHA-256 output is exactly the 32 bytes
    // needed.
    mac.update(new byte[] {0, 0, 0, 1});
    byte[] u = mac.doFinal();
    byte[] out = u.clone();
    // The count includes U1, so the loop runs iterations − 1 times. With iterations = 1 the result
    // is U1 alone.
    for (int i = 1; i < iterations; i++) {
      u = mac.doFinal(u);
      for (int j = 0; j < out.length; j++) out[j] ^= u[j];
    }
    return out;
  }

  private static byte[] random(int n) {
    byte[] out = new byte[n];
    RANDOM.nextBytes(out);
    return out;
  }

  private static String b64(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < bytes.length; i += 3) {
      // Each 3 bytes become 4 characters. Example: 32 bytes → 10 full groups + 2 leftover → 44
      // characters ending in one '='.
      int n = (bytes[i] & 0xff) << 16
          | (i + 1 < bytes.length ? (bytes[i + 1] & 0xff) << 8 : 0)
          | (i + 2 < bytes.length ? (bytes[i + 2] & 0xff) : 0);
      out.append(B64.charAt((n >> 18) & 63))
          .append(B64.charAt((n >> 12) & 63))
          .append(i + 1 < bytes.length ? B64.charAt((n >> 6) & 63) : '=')
          .append(i + 2 < bytes.length ? B64.charAt(n & 63) : '=');
    }
    return out.toString();
  }

  private static byte[] unb64(String s) {
    if (s.length() % 4 != 0) throw new IllegalArgumentException("base64");
    int pad = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
    // Example: 44 characters with one '=' → 44/4*3 − 1 = 32 bytes. The o < out.length guards drop
    // the bytes that come from padding.
    byte[] out = new byte[s.length() / 4 * 3 - pad];
    int o = 0;
    for (int i = 0; i < s.length(); i += 4) {
      int n = 0;
      for (int j = 0; j < 4; j++) {
        char c = s.charAt(i + j);
        // A character outside the alphabet throws IllegalArgumentException, which openWith turns
        // into Unreadable.
        int v = c == '=' ? 0 : B64.indexOf(c);
        if (v < 0) throw new IllegalArgumentException("base64");
        n = (n << 6) | v;
      }
      if (o < out.length) out[o++] = (byte) (n >> 16);
      if (o < out.length) out[o++] = (byte) (n >> 8);
      if (o < out.length) out[o++] = (byte) n;
    }
    return out;
  }

  private static String base32(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    int bits = 0;
    int value = 0;
    for (byte b : bytes) {
      // value is never masked. Bits that overflow the int lie above the at most 12 low bits ever
      // read.
      value = (value << 8) | (b & 0xff);
      bits += 8;
      for (; bits >= 5; bits -= 5) out.append(B32.charAt((value >> (bits - 5)) & 31));
    }
    // Writes a final partial group zero-filled on the right. For 25 bytes (200 bits) this never
    // fires.
    if (bits > 0) out.append(B32.charAt((value << (5 - bits)) & 31));
    return out.toString();
  }

  private static byte[] unbase32(String s) {
    // Case, spaces and hyphens are ignored, so the grouped form from create and lowercase typing
    // both parse.
    String clean = s.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
    if (clean.length() != 40) return null; // 25 bytes is exactly 40 chars
    byte[] out = new byte[25];
    int bits = 0, value = 0, o = 0;
    for (int i = 0; i < clean.length(); i++) {
      int v = B32.indexOf(clean.charAt(i));
      if (v < 0) return null;
      value = (value << 5) | v;
      // 40 characters × 5 bits = 200 bits, so o ends at exactly 25.
      if ((bits += 5) >= 8) {
        out[o++] = (byte) (value >> (bits - 8));
        bits -= 8;
      }
    }
    return out;
  }

  private static String groups(String key) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < key.length(); i += 5) {
      if (i > 0) out.append('-');
      out.append(key, i, Math.min(key.length(), i + 5));
    }
    return out.toString();
  }
}
