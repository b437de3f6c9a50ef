/*
 * Strings are encrypted and decrypted with a 256-bit AES-GCM key held in the Android keystore
 * under one alias. Both seal and open get that key from key(), which loads it if present and
 * otherwise generates it, so the first call of either creates it. seal joins the IV and ciphertext
 * with a colon, and open splits them apart again. Every failure reaches the caller as a
 * GeneralSecurityException.
 */
package uk.pelnono.tv;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeping sync credentials readable by this app on this TV and nothing else.
 *
 * <p>Values are sealed with an AES-GCM key kept in the Android keystore, and
 * every sealed value carries its own IV.
 */
final class DeviceSecret {

    private static final String ALIAS = "forge_sync_secret";

    private DeviceSecret() {
    }

    /** Returns {@code iv:ciphertext}, both Base64. */
    static String seal(String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks one, which getIV then reads back for storage.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Throws when the value was not produced here: wrong device or tampered. */
    static String open(String sealed) throws GeneralSecurityException {
        // The NO_WRAP Base64 alphabet has no colon, so the first colon always separates the IV
        // from the ciphertext.
        int split = sealed.indexOf(':');
        if (split < 0) {
            throw new GeneralSecurityException("not sealed");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal checks the 128-bit GCM tag, so a changed byte or a different key throws
        // AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(sealed.substring(0, split),
                        Base64.NO_WRAP)));
        byte[] out = cipher.doFinal(Base64.decode(sealed.substring(split + 1),
                Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static SecretKey key() throws GeneralSecurityException {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // Sealed values can only be opened with this one stored key, so replacing it would
            // leave every earlier value unreadable.
            if (store.containsAlias(ALIAS)) {
                return (SecretKey) store.getKey(ALIAS, null);
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        } catch (IOException e) {
            // Wrapping the IOException from store.load keeps seal and open to a single checked
            // exception type.
            throw new GeneralSecurityException(e);
        }
    }
}
