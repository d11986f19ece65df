/*
 * The APK build engine behind OfflineBuildUI. validate checks the form's package, name and version
 * code; certificate makes a self-signed certificate for a new signing key; assemble copies the
 * bundled base APK and puts in the given package, label, versions, icon and content (ZIP assets,
 * a website link or the project's HTML); sign signs the result with apksig's ApkSigner.
 */
package mm.futurecode.academy;

import com.android.apksig.ApkSigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

final class OfflineApkEngine {
    /** The values that src/builder/AndroidManifest.xml holds for assemble to replace. */
    private static final String BASE_PACKAGE = "mm.futurecode.placeholder", BASE_LABEL = "Future Code placeholder label", BASE_VERSION = "0.0.0-placeholder";
    /** Resource id of android:versionCode in the compiled manifest's resource map. */
    private static final int VERSION_CODE_ATTR = 0x0101021b;

    /**
     * A package needs two or more dot-separated parts, each a letter followed by letters, digits or
     * underscores.
     */
    static void validate(String packageName, String appName, int versionCode) throws Exception {
        if (packageName == null || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) throw new IOException("Package name မမှန်ပါ။ ဥပမာ mm.yourname.myapp (အစိတ်အပိုင်း ၂ ခုနှင့်အထက်၊ တစ်ခုစီ စာလုံးနဲ့စ)");
        if (appName == null || appName.trim().isEmpty()) throw new IOException("App နာမည် ဖြည့်ပါ။");
        if (versionCode < 1) throw new IOException("Version code သည် ၁ နှင့်အထက် ဖြစ်ရပါမည်။");
    }

    /** A self-signed SHA256withRSA certificate for the pair, valid from yesterday for 30 years. */
    static X509Certificate certificate(KeyPair pair) throws Exception {
        X500Name name = new X500Name("CN=Future Code App, O=Future Code");
        long now = System.currentTimeMillis(), day = 86_400_000L;
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE),
                new Date(now - day), new Date(now + 30 * 365 * day), name, pair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    /**
     * Writes an unsigned APK from the base: its manifest edited, the icon replaced when given, old
     * signature entries dropped and the content added. Stored entries stay stored (resources.arsc
     * must be), and the content is, in this order, the ZIP assets, the site link or the HTML.
     */
    static void assemble(InputStream base, File out, String packageName, String appName, String versionName, int versionCode,
                         String html, String site, byte[] icon, Map<String, byte[]> assets) throws Exception {
        if (assets == null && !site.isEmpty() && !site.matches("(?i)https://[^\\s/?#]+\\S*")) throw new IOException("Website link သည် https:// ဖြင့် စရပါမည်။");
        boolean manifest = false;
        try (ZipInputStream in = new ZipInputStream(base); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory() || name.matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC))")) continue;
                byte[] data = in.readAllBytes();
                if (name.equals("AndroidManifest.xml")) { data = manifest(data, packageName, appName, versionName, versionCode); manifest = true; }
                else if (name.equals("res/drawable/icon.png") && icon != null) data = icon;
                put(zip, name, data, entry.getMethod() == ZipEntry.STORED || name.equals("resources.arsc"));
            }
            if (!manifest) throw new IOException("Base APK ထဲမှာ AndroidManifest.xml မတွေ့ပါ။");
            if (assets != null) for (Map.Entry<String, byte[]> asset : assets.entrySet()) put(zip, "assets/" + asset.getKey(), asset.getValue(), false);
            else if (!site.isEmpty()) put(zip, "assets/site.txt", site.getBytes(StandardCharsets.UTF_8), false);
            else put(zip, "assets/index.html", html.getBytes(StandardCharsets.UTF_8), false);
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data, boolean stored) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        if (stored) {
            CRC32 crc = new CRC32(); crc.update(data);
            entry.setMethod(ZipEntry.STORED); entry.setSize(data.length); entry.setCompressedSize(data.length); entry.setCrc(crc.getValue());
        }
        zip.putNextEntry(entry); zip.write(data); zip.closeEntry();
    }

    /**
     * Edits a compiled (Android binary XML) manifest. The string pool, the first chunk after the
     * 8-byte file header, is rebuilt with the placeholder strings replaced, in its own UTF-8 or
     * UTF-16 form; the chunks after it refer to strings by index, so they are copied as they are
     * except for the integer of the android:versionCode attribute.
     */
    private static byte[] manifest(byte[] xml, String packageName, String appName, String versionName, int versionCode) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        int pool = 8, headerSize = in.getShort(pool + 2) & 0xffff, poolSize = in.getInt(pool + 4);
        int count = in.getInt(pool + 8), styles = in.getInt(pool + 12), flags = in.getInt(pool + 16), stringsStart = in.getInt(pool + 20), stylesStart = in.getInt(pool + 24);
        if (in.getShort(0) != 0x0003 || in.getShort(pool) != 0x0001) throw new IOException("Base manifest format မမှန်ပါ။");
        boolean utf8 = (flags & 0x100) != 0;
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        int[] offsets = new int[count];
        int replaced = 0;
        for (int i = 0; i < count; i++) {
            int at = pool + stringsStart + in.getInt(pool + headerSize + 4 * i);
            String value;
            if (utf8) {
                at += (xml[at] & 0x80) != 0 ? 2 : 1;
                int length = xml[at] & 0xff; at++;
                if ((length & 0x80) != 0) length = ((length & 0x7f) << 8) | (xml[at++] & 0xff);
                value = new String(xml, at, length, StandardCharsets.UTF_8);
            } else {
                int length = in.getShort(at) & 0xffff; at += 2;
                if ((length & 0x8000) != 0) { length = ((length & 0x7fff) << 16) | (in.getShort(at) & 0xffff); at += 2; }
                value = new String(xml, at, length * 2, StandardCharsets.UTF_16LE);
            }
            String now = value.equals(BASE_PACKAGE) ? packageName : value.equals(BASE_LABEL) ? appName : value.equals(BASE_VERSION) ? versionName : value;
            if (value.equals(BASE_PACKAGE) || value.equals(BASE_LABEL) || value.equals(BASE_VERSION)) replaced++;
            offsets[i] = strings.size();
            if (utf8) {
                byte[] bytes = now.getBytes(StandardCharsets.UTF_8);
                length8(strings, now.length()); length8(strings, bytes.length); strings.write(bytes); strings.write(0);
            } else {
                if (now.length() > 0x7fff) { short16(strings, 0x8000 | (now.length() >>> 16)); short16(strings, now.length() & 0xffff); }
                else short16(strings, now.length());
                strings.write(now.getBytes(StandardCharsets.UTF_16LE)); short16(strings, 0);
            }
        }
        while (strings.size() % 4 != 0) strings.write(0);
        if (replaced < 3) throw new IOException("Base manifest ထဲမှာ placeholder များ မတွေ့ပါ။");
        // Style offsets are relative to the styles block, and the block itself is copied as it is.
        int styleData = styles == 0 ? 0 : poolSize - stylesStart, newStringsStart = headerSize + 4 * count + 4 * styles;
        int newPoolSize = newStringsStart + strings.size() + styleData, rest = xml.length - pool - poolSize;
        ByteBuffer out = ByteBuffer.allocate(pool + newPoolSize + rest).order(ByteOrder.LITTLE_ENDIAN);
        out.put(xml, 0, pool + headerSize);
        out.putInt(4, pool + newPoolSize + rest).putInt(pool + 4, newPoolSize).putInt(pool + 16, flags & ~1)
                .putInt(pool + 20, newStringsStart).putInt(pool + 24, styles == 0 ? 0 : newStringsStart + strings.size());
        for (int offset : offsets) out.putInt(offset);
        out.put(xml, pool + headerSize + 4 * count, 4 * styles).put(strings.toByteArray());
        out.put(xml, pool + stylesStart, styleData);
        int chunks = out.position();
        out.put(xml, pool + poolSize, rest);
        // Attribute names index both the string pool and the resource map (chunk 0x0180) of ids.
        int[] ids = new int[0];
        boolean found = false;
        for (int chunk = chunks; chunk + 8 <= out.capacity(); chunk += out.getInt(chunk + 4)) {
            int type = out.getShort(chunk) & 0xffff, header = out.getShort(chunk + 2) & 0xffff;
            if (type == 0x0180) { ids = new int[(out.getInt(chunk + 4) - header) / 4]; for (int i = 0; i < ids.length; i++) ids[i] = out.getInt(chunk + header + 4 * i); }
            if (type != 0x0102) continue;
            int attributes = chunk + header + (out.getShort(chunk + header + 8) & 0xffff), size = out.getShort(chunk + header + 10) & 0xffff;
            for (int i = 0, n = out.getShort(chunk + header + 12) & 0xffff; i < n; i++) {
                int attribute = attributes + i * size, name = out.getInt(attribute + 4);
                if (name >= 0 && name < ids.length && ids[name] == VERSION_CODE_ATTR) { out.put(attribute + 15, (byte) 0x10).putInt(attribute + 16, versionCode); found = true; }
            }
        }
        if (!found) throw new IOException("Base manifest ထဲမှာ versionCode မတွေ့ပါ။");
        return out.array();
    }

    /** A UTF-8 pool length: one byte up to 0x7f, else two with the high bit set. */
    private static void length8(ByteArrayOutputStream out, int length) {
        if (length > 0x7f) out.write(0x80 | (length >> 8));
        out.write(length & 0xff);
    }

    private static void short16(ByteArrayOutputStream out, int value) { out.write(value & 0xff); out.write((value >> 8) & 0xff); }

    /** Signs with v1, v2 and v3 schemes as apksig chooses for minimum SDK 26. */
    static void sign(File in, File out, PrivateKey key, X509Certificate certificate) throws Exception {
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT", key, List.of(certificate)).build();
        new ApkSigner.Builder(List.of(signer)).setInputApk(in).setOutputApk(out).setMinSdkVersion(26).build().sign();
    }
}
