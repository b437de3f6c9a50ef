/*
 * Registers a JCA provider named AndroidKeyStore that offers a KeyStore and an AES KeyGenerator.
 * Both are backed by one static map, so a key made by the generator is found by the store under
 * the same alias. install() must run before code asks for that keystore. It empties the map and
 * replaces any provider of that name already registered.
 */
package uk.pelnono.tv;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the TV's Android keystore, which Robolectric lacks, so that DeviceSecret can seal
 * the sync credentials: AES keys made and kept in memory under their alias.
 */
public final class SyncKeystore extends Provider {
    /**
     * Static and shared, because JCA creates Store and Generator instances itself by class name,
     * and a static map is how they reach the same keys.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    /** Puts a fresh, empty keystore in place. */
    static void install() {
        // Clearing first keeps keys made in an earlier test from opening this test's data.
        KEYS.clear();
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so the old one is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new SyncKeystore());
    }

    SyncKeystore() {
        // The name must be exactly "AndroidKeyStore" for lookups by that name to land here.
        super("AndroidKeyStore", "1", "A stand-in for the device's keystore");
        // The values are class names that JCA instantiates by reflection, which is why both
        // classes are public with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        /**
         * Set by engineInit and read by engineGenerateKey. Generating without init would put a
         * null key into the ConcurrentHashMap, which throws.
         */
        private String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only a KeyGenParameterSpec is accepted, and any other spec fails the cast. Only its
            // alias is kept; its other settings are ignored.
            alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override protected void engineInit(SecureRandom random) {
            // Without a spec there is no alias to store the key under, so the size and random-only
            // forms are refused.
            throw new UnsupportedOperationException();
        }

        @Override protected void engineInit(int size, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override protected SecretKey engineGenerateKey() {
            // 32 random bytes give a 256-bit AES key from a fresh SecureRandom; the random passed
            // to init is not used.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            SecretKey made = new SecretKeySpec(key, "AES");
            // Generating again under the same alias replaces the earlier key.
            KEYS.put(alias, made);
            return made;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias gives null.
            return KEYS.get(alias);
        }

        @Override public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        /**
         * The map is the store, so loading reads nothing and load(null) before use works.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override public int engineSize() {
            return KEYS.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            // Every entry is a key entry, so this matches containsAlias.
            return KEYS.containsKey(alias);
        }

        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            // Keys given as encoded bytes are refused.
            throw new UnsupportedOperationException();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            // No certificates are kept, so every certificate query gives null or false.
            return null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
        }
    }
}
