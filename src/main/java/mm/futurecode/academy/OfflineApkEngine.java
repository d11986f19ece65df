/* SKELETON: to be written. */
package mm.futurecode.academy;

import java.io.File;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

final class OfflineApkEngine {
    static void validate(String packageName, String appName, int versionCode) throws Exception { throw new UnsupportedOperationException(); }
    static X509Certificate certificate(KeyPair pair) throws Exception { throw new UnsupportedOperationException(); }
    static void assemble(InputStream base, File out, String packageName, String appName, String versionName, int versionCode,
                         String html, String site, byte[] icon, Map<String, byte[]> assets) throws Exception { throw new UnsupportedOperationException(); }
    static void sign(File in, File out, PrivateKey key, X509Certificate certificate) throws Exception { throw new UnsupportedOperationException(); }
}
