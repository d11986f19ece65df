/*
 * Stand-in for Android's "AndroidKeyStore" provider, which Robolectric lacks. Its RSA
 * KeyPairGenerator, initialized with a KeyGenParameterSpec, keeps a pair of the spec's key size
 * under the spec's alias in memory; its KeyStore answers load, containsAlias, getKey and
 * getCertificate for those aliases, the certificate carrying the pair's public key. Tests and the
 * start call register() before MainActivity signs its first request.
 */
package mm.futurecode.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends java.security.Provider {
    /** The device keys by alias, for the life of the test JVM. */
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static void register() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Forgets every device key, as a new phone would have none. */
    public static void newDevice() { KEYS.clear(); }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec needed"); }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Only the key size is read from the spec; its purposes and digests go unenforced,
                // unlike Android, which refuses uses the spec does not allow.
                rsa.initialize(spec.getKeySize());
                KeyPair pair = rsa.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception error) { throw new IllegalStateException(error); }
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Returns an ordinary software key whose getEncoded gives its bytes, unlike Android's key
         * store, whose private keys export no material.
         */
        @Override public Key engineGetKey(String alias, char[] password) { KeyPair pair = KEYS.get(alias); return pair == null ? null : pair.getPrivate(); }
        @Override public Certificate engineGetCertificate(String alias) { KeyPair pair = KEYS.get(alias); return pair == null ? null : new PublicKeyCertificate(pair.getPublic()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate one = engineGetCertificate(alias); return one == null ? null : new Certificate[]{one}; }
        /**
         * Null in this stub, unlike Android, which gives the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** Only what the app reads of a key's certificate: its public key. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;
        PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        /**
         * The bare public key's encoding, not the DER certificate that Android's key store
         * returns.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey publicKey) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey publicKey, String provider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "Stand-in certificate for " + key.getAlgorithm() + " key"; }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
