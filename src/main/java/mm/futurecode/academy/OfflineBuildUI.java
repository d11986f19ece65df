/*
 * Runs the on-device APK build screen. show() builds the form from the current project and checks
 * the input on the UI thread, then queues one job on a single worker thread. That job loads or
 * creates a PKCS12 signing key, assembles an APK from a bundled base, then signs and verifies it.
 * Files sit in a per-account directory named by a SHA-256 of the account name, and each key and
 * APK is named by the hash of its package. The volatile busy flag and the go button block new work
 * while a job runs. Picker results must be passed to onActivityResult, which relies on fields that
 * show() has already set.
 */
package mm.futurecode.academy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.apksig.ApkVerifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class OfflineBuildUI {
    /**
     * Request codes for the three document-picker flows. onActivityResult claims only these three
     * and returns false for any other code, so the caller can handle it.
     */
    private static final int EXPORT = 9501;
    private static final int IMPORT_KEY = 9502;
    private static final int IMPORT_ZIP = 9503;
    private final MainActivity activity;
    /**
     * A single thread runs builds and self-tests in the order they were queued. The busy checks
     * stop the UI from queuing a second job.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Records which account started a ZIP pick. The result is rejected if activity.name differs
     * when it comes back.
     */
    private String zipOwner = "";
    private String pkg = "", owner = "";
    /**
     * pending is the file waiting for the export picker, output is the APK offered for saving,
     * keyFile is the PKCS12 used by key backup and import, and projectZip is the current project's
     * imported assets ZIP.
     */
    private File pending, output, keyFile, projectZip;
    /**
     * When true, a finished export is followed by the install prompt.
     */
    private boolean exportingApk;
    private EditText pass;
    private TextView status;
    private Button go;
    /**
     * Volatile because the worker thread clears it in its finally blocks while the UI thread reads
     * it.
     */
    private volatile boolean busy;
    /**
     * Kept in a field so the install button of the dialog can open the saved document later.
     */
    private Uri savedApk;

    OfflineBuildUI(MainActivity current) {
        activity = current;
    }

    /**
     * Turns account names, project ids and package names into 64-character lowercase hex strings.
     * These are used as file names and preference keys, so they can never contain path separators.
     */
    static String hash(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 255 maps signed bytes into 0..255, so each byte always gives two digits.
        // For example, -1 becomes ff and not a sign-extended value.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    private File root() throws Exception {
        // The directory lives in app-private storage and is made on demand. An IOException is
        // thrown if it neither exists nor can be created.
        File out = new File(activity.getFilesDir(), "offline-builder/" + hash(activity.name));
        if (!out.isDirectory() && !out.mkdirs()) throw new IOException("Storage မရပါ။");
        return out;
    }

    /**
     * Rebuilds the whole screen from the current project. It runs again after a ZIP import so the
     * spinner and hints match the new file. output is cleared here and only restored at the end if
     * an APK already exists for the shown package.
     */
    void show() throws Exception {
        JSONObject pageProject = activity.studio.buildProject();
        owner = activity.name;
        output = null;
        activity.frame("ဖုန်းပေါ်တွင် APK Build", true);
        LinearLayout box = activity.card();
        activity.text(box, "HTML / Website → Signed APK", 21, MainActivity.INK, true);
        activity.text(box, "Build server မလိုပါ။ လက်ရှိ Project ရဲ့ HTML သို့မဟုတ် HTTPS website ကို Android app အဖြစ် ဖုန်းပေါ်မှာပဲ ထုတ်ပေးမည်။ Kotlin/Java source compiler မဟုတ်ပါ။", 14, MainActivity.MUTED, false);
        EditText title = activity.field(box, "App နာမည်", "", pageProject.optString("title", "My App"), 1, 80);
        // Keeps only lowercase letters and digits of the project id and uses at most 16 of them.
        // For example, id "ab-12_CD" gives "ab12", so the default package is
        // mm.futurecode.appab12.
        String idSource = pageProject.optString("id", "app").replaceAll("[^a-z0-9]", "");
        pkg = pageProject.optString("apkPackage", "mm.futurecode.app" + idSource.substring(0, Math.min(idSource.length(), 16)));
        EditText packageName = activity.field(box, "Package name (app တစ်ခုအတွက် မပြောင်းပါနှင့်)", "mm.yourname.myapp", pkg, 1, 100);
        EditText version = activity.field(box, "Version name", "1.0.0", pageProject.optString("apkVersion", "1.0.0"), 1, 30);
        EditText code = activity.field(box, "Version code (update တိုင်း တိုးပါ)", "1", String.valueOf(pageProject.optInt("apkCode", 1)), 1, 10); code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Each project has its own assets ZIP, named by the hash of the project id.
        projectZip = new File(root(), "assets-" + hash(pageProject.optString("id")) + ".zip");
        Spinner source = new Spinner(activity);
        source.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"လက်ရှိ Project HTML (Offline)", "HTTPS Website App", "ZIP / assets project"}));
        box.addView(source);
        // Spinner index 0 is project HTML, 1 is website and 2 is ZIP. A saved "website" source
        // always wins. ZIP is chosen only if the file exists and the saved source is "zip" or
        // missing, because "zip" is the optString default. Otherwise index 0 stays selected.
        if (pageProject.optString("buildSource").equals("website")) source.setSelection(1);
        else if (projectZip.isFile() && pageProject.optString("buildSource", "zip").equals("zip")) source.setSelection(2);
        activity.text(box, projectZip.isFile() ? "ZIP project ရှိသည်။ Build မှာ ZIP mode ရွေးနိုင်သည်။" : "ZIP ထဲမှာ index.html နဲ့ CSS/JS/ပုံ/font ဖိုင်တွေ ထည့်ပါ။", 13, MainActivity.MUTED, false);
        activity.button(box, "Project ZIP ဖိုင်ရွေးရန်", () -> {
            if (busy) return;
            // The account is recorded at pick time, so a ZIP that returns after an account switch
            // can be refused.
            zipOwner = activity.name;
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), IMPORT_ZIP);
        });
        activity.button(box, "Project ZIP backup ထုတ်ရန်", () -> { if (projectZip.isFile()) save(projectZip, "application/zip", "Future-Code-Assets.zip", false); else activity.alert("ZIP ကို အရင်ထည့်ပါ။"); });
        EditText website = activity.field(box, "Website link (Website mode အတွက်သာ)", "https://example.com", pageProject.optString("apkWebsite", ""), 1, 2000);
        pass = activity.field(box, "ဒီ App ရဲ့ signing-key password (အနည်းဆုံး ၁၂ လုံး)", "နောက် update တွေအတွက် သေချာမှတ်ထားပါ", "", 1, 128); pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        activity.text(box, "ပထမ Build မှာ ကိုယ်ပိုင် signing key ဖန်တီးမည်။ App အဟောင်းကို update ထုတ်ရာမှာ package နဲ့ key အတူတူ ပြန်သုံးမည်။ Password ကို app က မသိမ်းပါ။", 13, MainActivity.MUTED, false);
        activity.text(box, "လက်ရှိ HTML: " + pageProject.optString("code").length() + " စာလုံး · Project ထဲ ရွေးထားသည့် logo ကို icon အဖြစ်သုံးမည်။", 13, MainActivity.MUTED, false);
        status = activity.text(box, busy ? "Build လုပ်နေဆဲပါ။" : "Build အသင့်ဖြစ်ပါသည်။", 14, MainActivity.TEAL, true);
        // Every check runs on the UI thread before any state changes, so bad input only produces
        // an alert. The build itself is queued on the worker.
        go = activity.button(box, "Build APK", () -> {
            if (busy) return;
            try {
                String packageValue = packageName.getText().toString().trim();
                String appName = title.getText().toString().trim();
                String versionName = version.getText().toString().trim();
                // The website field is read only in mode 1. In the other modes site stays empty,
                // and the later checks and assemble use that to tell the modes apart.
                String site = source.getSelectedItemPosition() == 1 ? website.getText().toString().trim() : "";
                String password = pass.getText().toString();
                // An empty or non-numeric entry throws NumberFormatException, and the catch turns
                // it into a specific message about the version code.
                int versionCode = Integer.parseInt(code.getText().toString());
                OfflineApkEngine.validate(packageValue, appName, versionCode);
                if (password.length() < 12) throw new IOException("Signing password အနည်းဆုံး ၁၂ လုံး ဖြည့်ပါ။");
                String html = pageProject.optString("code");
                if (site.isEmpty() && source.getSelectedItemPosition() == 1) throw new IOException("HTTPS website link ဖြည့်ပါ။");
                // HTML is needed only in mode 0. Mode 2 uses the ZIP, and by this point mode 1 is
                // known to have a non-empty site.
                if (source.getSelectedItemPosition() != 2 && site.isEmpty() && html.trim().isEmpty()) throw new IOException("Project HTML ကို အရင်ထည့်ပါ။");
                File buildRoot = root();
                String packageHash = hash(packageValue);
                // An update must not go below the version code last built for this package.
                int previousCode = activity.prefs.getInt("built_" + hash(owner) + packageHash, 0);
                // Equal codes pass, so the same version can be rebuilt. The stored minimum is
                // written only after a successful build.
                if (versionCode < previousCode) throw new IOException("Version code သည် ယခင် " + previousCode + " ထက် မငယ်ရပါ။");
                pkg = packageValue;
                // Both file names come from the package hash, so a package always reuses its own
                // signing key. Android accepts an update only when the new APK is signed with the
                // same key.
                keyFile = new File(buildRoot, packageHash + ".p12");
                output = new File(buildRoot, packageHash + ".apk");
                // The package, version and source settings are saved to the project before the job
                // runs, so they stay saved even if the build then fails.
                activity.studio.buildSettings(packageValue, versionName, versionCode, site);
                activity.studio.buildSource(source.getSelectedItemPosition() == 2 ? "zip" : source.getSelectedItemPosition() == 1 ? "website" : "html");
                byte[] iconBytes = icon(pageProject.optString("logo", ""));
                File zip = source.getSelectedItemPosition() == 2 ? projectZip : null;
                // This check runs before busy is set to true, so the button stays usable and the
                // catch below shows the message.
                if (zip != null && !zip.isFile()) { busy = false; go.setEnabled(true); throw new IOException("ZIP ကို အရင်ရွေးပါ။"); }
                // busy and the disabled button are set on the UI thread before the job is queued.
                // Further taps are ignored until build's finally clears them.
                busy = true; go.setEnabled(false); status.setText("၁/၃ · Signing key ပြင်ဆင်နေပါသည်…");
                // The fields are copied to locals because show() and the key buttons can reassign
                // keyFile, output and owner while the worker is still running.
                File buildKey = keyFile, buildApk = output; String buildOwner = owner;
                worker.execute(() -> build(buildRoot, buildKey, buildApk, buildOwner, packageValue, appName, versionName, versionCode, html, site, password, iconBytes, zip));
            } catch (Exception error) {
                activity.alert(error instanceof NumberFormatException ? "Version code ဂဏန်းမှန် ဖြည့်ပါ။" : error.getMessage());
            }
        });
        go.setEnabled(!busy);
        activity.button(box, "ဒီဖုန်းပေါ် Build engine စမ်းသပ်ရန်", () -> {
            if (busy) return;
            try {
                // busy is set before the job is queued. If root() throws, the outer catch resets
                // busy.
                File tempRoot = root(); String owner = activity.name; busy = true; go.setEnabled(false); status.setText("Device self-test လုပ်နေပါသည်…");
                worker.execute(() -> {
                    File unsignedApk = new File(tempRoot, "selftest-unsigned.apk"), signedApk = new File(tempRoot, "selftest.apk");
                    try {
                        // The self-test runs the same pipeline with a throwaway 2048-bit RSA key.
                        // It stores and reloads the key through an in-memory PKCS12, assembles an
                        // APK with fixed test assets, signs and verifies it, and finally parses it
                        // with PackageManager.
                        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA"); keyGen.initialize(2048);
                        KeyPair keyPair = keyGen.generateKeyPair();
                        X509Certificate certificate = OfflineApkEngine.certificate(keyPair);
                        char[] testPassword = "temporary-selftest-only".toCharArray();
                        KeyStore memoryStore = KeyStore.getInstance("PKCS12"); memoryStore.load(null, testPassword);
                        memoryStore.setKeyEntry("app", keyPair.getPrivate(), testPassword, new Certificate[]{certificate});
                        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
                        memoryStore.store(serialized, testPassword);
                        KeyStore restoredStore = KeyStore.getInstance("PKCS12");
                        restoredStore.load(new ByteArrayInputStream(serialized.toByteArray()), testPassword);
                        // Comparing the encoded certificates shows that the keystore round trip
                        // gave back the same identity.
                        if (!Arrays.equals(restoredStore.getCertificate("app").getEncoded(), certificate.getEncoded())) throw new IOException("PKCS12 identity mismatch");
                        Map<String, byte[]> testAssets = new LinkedHashMap<>();
                        testAssets.put("index.html", "<!doctype html><meta charset='utf-8'><meta name='viewport' content='width=device-width'><h1>Build စမ်းသပ်မှု</h1><p id='test'>စတင်ရန်</p><button onclick=\"document.getElementById('test').textContent='အလုပ်လုပ်ပါတယ်'\">နှိပ်ပါ</button><p><input type='file'></p><a download='test.txt' href='data:text/plain;base64,SGVsbG8='>Download စမ်းပါ</a>".getBytes("UTF-8"));
                        try (InputStream base = activity.getAssets().open("builder/base.apk")) {
                            // Passes an empty html and site and no icon, with the test assets map
                            // as the content, under a fixed test package name.
                            OfflineApkEngine.assemble(base, unsignedApk, "mm.futurecode.buildtest", "Future Code Build Test", "1.0.0", 1, "", "", null, testAssets);
                        }
                        OfflineApkEngine.sign(unsignedApk, signedApk, (PrivateKey) restoredStore.getKey("app", testPassword), certificate);
                        // Checks signatures for platforms down to API level 26. A failure is
                        // reported and the APK is not offered.
                        if (!new ApkVerifier.Builder(signedApk).setMinCheckedPlatformVersion(26).build().verify().isVerified()) throw new IOException("Signature verification failed");
                        // Having the device's own PackageManager parse the archive confirms that
                        // it reads and reports the expected package name.
                        PackageInfo parsed = activity.getPackageManager().getPackageArchiveInfo(signedApk.getAbsolutePath(), 0);
                        if (parsed == null || !"mm.futurecode.buildtest".equals(parsed.packageName)) throw new IOException("Android package parse failed");
                        String resultText = "PASS: ဒီဖုန်းပေါ် RSA, PKCS12 backup/restore, APK assemble/sign/verify, Android package parse\n" + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + "\nInstall စမ်းသပ်မှုကို သီးခြား ဆက်လုပ်ရပါမည်။";
                        // The result is stored so that later calls to show() can display it under
                        // the buttons.
                        activity.prefs.edit().putString("builder_device_test", resultText).apply();
                        // output points at the test APK only if the same account is still active.
                        // The finally below deletes only the unsigned file, so the signed test APK
                        // remains available for saving.
                        activity.runOnUiThread(() -> { if (activity.name.equals(owner)) { output = signedApk; update(resultText + "\nAPK သိမ်းရန်မှ စမ်းသပ် APK ကို ထုတ်ပြီး install စမ်းနိုင်ပါသည်။ Self-test တစ်ကြိမ်စီ key အသစ်ဖြစ်လို့ ယခင် test APK ရှိလျှင် test APK ကိုသာ အရင်ဖျက်ပါ။"); } });
                    } catch (Exception error) { update("Device self-test FAILED: " + error.getClass().getSimpleName() + " " + error.getMessage()); }
                    finally { unsignedApk.delete(); busy = false; activity.runOnUiThread(() -> go.setEnabled(true)); }
                });
            } catch (Exception error) { busy = false; activity.alert(error.getMessage()); }
        });
        String persistedTest = activity.prefs.getString("builder_device_test", "");
        if (!persistedTest.isEmpty()) activity.text(box, persistedTest, 12, MainActivity.MUTED, false);
        // This exports whatever output holds: the last build, the self-test APK, or an existing
        // APK found by show().
        activity.button(box, "တည်ဆောက်ပြီး APK သိမ်းရန်", () -> { if (output == null || !output.isFile()) activity.alert("Build ပြီးမှ APK သိမ်းနိုင်ပါမည်။"); else save(output, "application/vnd.android.package-archive", "Future-Code-App.apk", true); });
        activity.button(box, "Signing key backup ထုတ်ရန်", () -> {
            try {
                // Uses the package name currently typed in the field, not the last built one. The
                // backup therefore targets the key that matches that field.
                pkg = packageName.getText().toString().trim(); keyFile = new File(root(), hash(pkg) + ".p12");
                if (!keyFile.isFile()) throw new IOException("ဒီ package အတွက် key မရှိသေးပါ။ Build အရင်လုပ်ပါ။"); save(keyFile, "application/octet-stream", "PRIVATE-App-Signing-Key.p12", false);
            } catch (Exception error) { activity.alert(error.getMessage()); }
        });
        activity.button(box, "မူလ signing key ပြန်ထည့်ရန်", () -> {
            if (busy) return;
            try {
                // validate gets a placeholder name and code 1, so only the package name is really
                // checked. keyFile is fixed now and used when the picker returns.
                pkg = packageName.getText().toString().trim(); OfflineApkEngine.validate(pkg, "key", 1); keyFile = new File(root(), hash(pkg) + ".p12");
                Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(open, IMPORT_KEY);
            } catch (Exception error) { activity.alert(error.getMessage()); }
        });
        activity.text(box, "Key backup နဲ့ password ကို လုံခြုံစွာသိမ်းပါ။ ဖုန်းပြောင်း/ဒေတာရှင်းမီ backup မရှိလျှင် မူလ app ကို update ဆက်ထုတ်နိုင်တော့မည် မဟုတ်ပါ။ HTML ထဲက login/payment/server လုပ်ဆောင်ချက်ကို ဒီ Build က အလိုအလျောက် မဖန်တီးပေးပါ။", 13, MainActivity.MUTED, false);
        activity.button(box, "HTML ပြင်ရန် / Project ရွေးရန်", () -> activity.open("projects"));
        pkg = packageName.getText().toString().trim();
        // After the form is built, an APK already made for the shown package becomes output, so it
        // can be saved without rebuilding.
        File existing = new File(root(), hash(pkg) + ".apk"); if (existing.isFile()) output = existing;
    }

    /**
     * Turns a data-URL logo into a 192x192 PNG. Everything up to the first comma is dropped; with
     * no comma, indexOf returns -1 and the whole string is decoded. Empty input returns null, and
     * image data that cannot be decoded throws.
     */
    private byte[] icon(String dataUrl) throws Exception {
        if (dataUrl.isEmpty()) return null;
        byte[] source = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap original = BitmapFactory.decodeByteArray(source, 0, source.length);
        if (original == null) throw new IOException("Logo ပုံ မမှန်ပါ။");
        Bitmap scaled = Bitmap.createScaledBitmap(original, 192, 192, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
        // createScaledBitmap may return the same object when the size already matches, so the
        // original is recycled only when it is a different bitmap.
        scaled.recycle(); if (original != scaled) original.recycle();
        return out.toByteArray();
    }

    private void update(String text) {
        // Worker threads can call this at any time. The text is dropped if status was never
        // created or the build screen is no longer shown.
        activity.runOnUiThread(() -> { if (status != null && activity.screen.equals("buildapk")) status.setText(text); });
    }

    /**
     * Runs on the worker thread with values captured when the button was tapped. store is the
     * package's PKCS12 file and finalApk is its destination. Failures become status text instead
     * of escaping, and finally always clears the password copy, deletes the temporary files and
     * resets busy.
     */
    private void build(File tempRoot, File store, File finalApk, String finalOwner, String packageName, String appName, String versionName, int versionCode, String html, String site, String password, byte[] iconBytes, File importedZip) {
        File unsignedApk = new File(tempRoot, "work-unsigned.apk"), signedApk = new File(tempRoot, "work-signed.apk");
        char[] pwd = password.toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            X509Certificate certificate;
            // An existing keystore is opened with the typed password. A wrong password fails here,
            // and because store exists, the catch adds a hint to check the password.
            if (store.exists()) try (InputStream in = new FileInputStream(store)) { keyStore.load(in, pwd); }
            else {
                keyStore.load(null, pwd);
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA"); keyGen.initialize(2048);
                KeyPair pair = keyGen.generateKeyPair();
                certificate = OfflineApkEngine.certificate(pair); keyStore.setKeyEntry("app", pair.getPrivate(), pwd, new Certificate[]{certificate});
                // The new keystore is written to a temporary file first and then renamed, so the
                // final name only appears once the keystore is complete.
                File tmp = new File(tempRoot, "key-new.tmp");
                try (OutputStream out = new FileOutputStream(tmp)) { keyStore.store(out, pwd); }
                if (!tmp.renameTo(store)) throw new IOException("Key သိမ်းမရပါ။");
            }
            // Both branches read the key and certificate back from the keystore under the "app"
            // alias. This is why certificate is reassigned for an existing store as well.
            PrivateKey key = (PrivateKey) keyStore.getKey("app", pwd);
            certificate = (X509Certificate) keyStore.getCertificate("app");
            if (key == null || certificate == null) throw new IOException("app alias signing key မတွေ့ပါ။");
            update("၂/၃ · Android package ဖန်တီးနေပါသည်…");
            try (InputStream base = activity.getAssets().open("builder/base.apk")) {
                // In ZIP mode, the imported file is read into an entry map and passed as the
                // assets. Otherwise null is passed.
                OfflineApkEngine.assemble(base, unsignedApk, packageName, appName, versionName, versionCode, html, site, iconBytes, importedZip == null ? null : ProjectAssets.read(new FileInputStream(importedZip)));
            }
            update("၃/၃ · Sign + APK signature စစ်နေပါသည်…");
            OfflineApkEngine.sign(unsignedApk, signedApk, key, certificate);
            if (!new ApkVerifier.Builder(signedApk).setMinCheckedPlatformVersion(26).build().verify().isVerified()) throw new IOException("APK signature verification failed");
            // Only an APK that passed verification reaches finalApk. A failure at any earlier step
            // leaves the file already there untouched.
            if (!signedApk.renameTo(finalApk)) throw new IOException("APK သိမ်းမရပါ။");
            // The SHA-256 of the encoded certificate is shown so that builds signed with the same
            // key can be recognised across updates.
            String signerDigest = hex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
            // Makes this version code the new minimum for this account and package, under the same
            // key that show() checks.
            activity.prefs.edit().putInt("built_" + hash(finalOwner) + hash(packageName), versionCode).apply();
            // The success text appears only if the account has not changed. Failure text in the
            // catch is shown regardless.
            if (activity.name.equals(finalOwner)) update("Build အောင်မြင်ပါသည်။\n" + appName + " · " + versionName + " (" + versionCode + ")\n" + packageName + "\nSigner SHA-256: " + signerDigest + "\nAPK သိမ်းရန် ခလုတ်ကို နှိပ်ပါ။");
        } catch (Exception error) {
            // The password hint is added only for an IOException with an existing store. A null
            // message is replaced with a generic retry text.
            update("Build မအောင်မြင်ပါ။ " + (error instanceof IOException && store.exists() ? "Password၊ input နဲ့ storage ကိုစစ်ပါ။ " : "") + error.getClass().getSimpleName() + ": " + (error.getMessage() == null ? "ပြန်စမ်းပါ။" : error.getMessage()));
        } finally {
            // busy is cleared on the worker thread before the button is re-enabled on the UI
            // thread. go may be null, and that is checked.
            Arrays.fill(pwd, '\0'); unsignedApk.delete(); signedApk.delete(); busy = false; activity.runOnUiThread(() -> { if (go != null) go.setEnabled(true); });
        }
    }

    /**
     * Records the file and its kind, then opens a create-document picker. The actual copy happens
     * in onActivityResult. While a job is running, the export is refused with an alert.
     */
    private void save(File source, String type, String name, boolean apkExport) {
        if (busy) { activity.alert("Build ပြီးသည်အထိ စောင့်ပါ။"); return; }
        pending = source; exportingApk = apkExport;
        try { activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, name), EXPORT); }
        catch (Exception error) { activity.alert("ဖိုင်သိမ်းရန် app မတွေ့ပါ။"); }
    }

    /**
     * Returns false only for request codes it does not own. A cancelled picker or a missing URI is
     * consumed with no action. Any failure in the three branches ends in a single generic alert.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode != EXPORT && requestCode != IMPORT_KEY && requestCode != IMPORT_ZIP) return false;
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return true;
            if (requestCode == IMPORT_ZIP) {
                if (!activity.name.equals(zipOwner)) throw new IOException("Account ပြောင်းထားပါသည်။");
                // The ZIP is copied to a temporary file in the same directory, parsed, and only
                // then renamed to projectZip. A file that fails to read, is too large or cannot be
                // parsed never replaces the current one.
                File temporary = new File(projectZip.getParentFile(), "zip-import.tmp");
                try (InputStream source = activity.getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(temporary)) {
                    byte[] bytes = new byte[8192]; int read, total = 0;
                    // The limit is 16,777,216 bytes (16 MiB). It is checked before each write, so
                    // the chunk that crosses the limit is never written.
                    while ((read = source.read(bytes)) != -1) { total += read; if (total > 16_777_216) throw new IOException("ZIP file 16 MB အောက် ရွေးပါ။"); out.write(bytes, 0, read); }
                }
                Map<String, byte[]> loaded = ProjectAssets.read(new FileInputStream(temporary));
                // Local references that the HTML makes but the ZIP lacks are listed in the
                // confirmation alert.
                List<String> missingRefs = ProjectAssets.missing(loaded);
                // show() is called again so the screen reflects the new ZIP and the saved "zip"
                // source.
                if (temporary.renameTo(projectZip)) { activity.studio.buildSource("zip"); show(); activity.alert("ZIP ထည့်ပြီးပါပြီ။ ဖိုင် " + loaded.size() + " ခု\n" + (missingRefs.isEmpty() ? "HTML local references မပျောက်ပါ။ CSS အတွင်း references နဲ့ လုပ်ဆောင်ချက်တွေကိုလည်း စမ်းပါ။" : "မတွေ့သော local references: " + missingRefs)); }
                else throw new IOException("ZIP သိမ်းမရပါ။");
                return true;
            }
            if (requestCode == IMPORT_KEY) {
                // The password field must hold at least 12 characters. The same text opens both
                // the imported key and any existing key.
                if (pass == null || pass.getText().toString().length() < 12) throw new IOException("ပြန်ထည့်မည့် key ရဲ့ password ကို အရင်ဖြည့်ပါ။");
                // The picked file is read into memory. The running size is checked after each
                // 4096-byte chunk, and more than 100,000 bytes is rejected.
                byte[] imported; try (InputStream in = activity.getContentResolver().openInputStream(data.getData()); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int read; while ((read = in.read(buffer)) != -1) { bytes.write(buffer, 0, read); if (bytes.size() > 100_000) throw new IOException("Key ဖိုင်ပမာဏများနေပါသည်။"); } imported = bytes.toByteArray(); }
                KeyStore check = KeyStore.getInstance("PKCS12"); char[] p = pass.getText().toString().toCharArray();
                check.load(new ByteArrayInputStream(imported), p);
                if (!(check.getKey("app", p) instanceof PrivateKey)) throw new IOException("app alias key မတွေ့ပါ။");
                // If the package already has a key, the existing file must open with the same
                // password and carry the same certificate. An import can therefore restore a key
                // but never swap in a different identity.
                if (keyFile.exists()) {
                    KeyStore current = KeyStore.getInstance("PKCS12");
                    try (InputStream in = new FileInputStream(keyFile)) { current.load(in, p); }
                    if (!Arrays.equals(current.getCertificate("app").getEncoded(), check.getCertificate("app").getEncoded())) throw new IOException("လက်ရှိ key နဲ့ မကိုက်ညီသော key ကို အစားမထိုးပါ။");
                }
                // Overwrites keyFile directly, which show() or the restore button set before the
                // picker opened.
                try (OutputStream out = new FileOutputStream(keyFile)) { out.write(imported); }
                activity.alert("Signing key ပြန်ထည့်ပြီးပါပြီ။"); return true;
            }
            // Only an EXPORT result reaches this point. It copies pending into the chosen
            // document.
            if (pending == null || !pending.isFile()) throw new IOException("ဖိုင်မရှိပါ။");
            // Mode "wt" truncates the document first, so writing over an existing document leaves
            // no old bytes behind.
            try (InputStream in = new FileInputStream(pending); OutputStream out = activity.getContentResolver().openOutputStream(data.getData(), "wt")) {
                if (out == null) throw new IOException("Storage မရပါ။"); byte[] buffer = new byte[8192]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
            Toast.makeText(activity, "ဖိုင်သိမ်းပြီးပါပြီ", Toast.LENGTH_LONG).show();
            // The install prompt is offered only for APK exports. If no app can open the saved
            // URI, an alert tells the user to open the APK from a file manager instead.
            if (exportingApk) { savedApk = data.getData(); new AlertDialog.Builder(activity).setMessage("APK သိမ်းပြီးပါပြီ။ Install ဖွင့်မလား?").setNegativeButton("ပြီးပြီ", null).setPositiveButton("Install", (d,w)->{ try { activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(savedApk, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); } catch(Exception e) { activity.alert("Files app မှ APK ကိုဖွင့်ပြီး install လုပ်ပါ။"); } }).show(); }
        } catch (Exception error) { activity.alert("ဖိုင်လုပ်ဆောင်မှု မအောင်မြင်ပါ။ Password/ဖိုင်ကို စစ်ပါ။ " + error.getClass().getSimpleName()); }
        return true;
    }

    /**
     * shutdownNow interrupts a running job and drops any queued ones.
     */
    void destroy() { worker.shutdownNow(); }

    /**
     * Clears per-account state. keyFile is kept while a build runs, while the running build uses
     * its own captured copies. Because pass becomes null, a key import that returns before the
     * screen is rebuilt fails the password check.
     */
    void clearOwner() { output = null; pending = null; if (!busy) keyFile = null; pass = null; }
}
