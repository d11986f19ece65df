/*
 * The on-phone APK build page ("buildapk") after sign-in: builds from the project's HTML, a website
 * link and a ZIP of assets, the engine self-test, saving the APK, signing-key backup and restore;
 * then the rules they rest on: the package check, reading a ZIP and finding missing references.
 */
package mm.futurecode.academy;

import static mm.futurecode.academy.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.apksig.ApkVerifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ApkBuildTest {
    private static final String HTML = "<!doctype html><h1>မင်္ဂလာပါ</h1>", PASS = "signing-pass-123", SAVE = "တည်ဆောက်ပြီး APK သိမ်းရန်";
    private MainActivity activity;

    @Before public void server() throws Exception { startServer(); }

    /**
     * Covers the project-HTML path end to end: refused input first, then two builds that must
     * share one signer, then a lower version code and a wrong password.
     */
    @Test public void buildsFromProjectHtml() throws Exception {
        activity = signIn();
        // The editor saves HTML as the project's code, and the build must pack those exact bytes
        // as assets/index.html, which is checked further down.
        typeCode();
        // The project's logo, a 96x96 PNG, becomes the APK's 192x192 launcher icon.
        activity.open("projects");
        picker("Logo ပုံ ရွေးရန်", Files.readAllBytes(new File("src/builder/res/drawable/icon.png").toPath()));
        activity.open("home");
        // Tapping this home button opens the build page; fields 0 and 2 are the app name and
        // version name that the manifest checks below read back.
        tap(activity, "ဖုန်းပေါ်မှာ APK Build");
        field(0).setText("ကျွန်ုပ်၏ App"); field(2).setText("1.2.0");
        // Each refused() call fails on one input: a package with no dot, a version code that is
        // not a number, then a password too short while PASS passes.
        assertTrue(refused("myapp", "1", PASS).startsWith("Package name မမှန်ပါ။"));
        assertEquals("Version code ဂဏန်းမှန် ဖြည့်ပါ။", refused("mm.student.myapp", "x", PASS));
        assertEquals("Signing password အနည်းဆုံး ၁၂ လုံး ဖြည့်ပါ။", refused("mm.student.myapp", "3", "short"));
        // The signer hash of the first build is kept so the rebuild below can prove the package's
        // signing key is stored and reused, not made anew.
        String first = signer(build("mm.student.myapp", "3", PASS));
        File apk = apk();
        // The exported file is parsed as Android would parse it, so package, version name, version
        // code and label are checked as the manifest really holds them.
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        assertEquals("mm.student.myapp", info.packageName);
        assertEquals("1.2.0", info.versionName);
        assertEquals(3, info.getLongVersionCode());
        assertEquals("ကျွန်ုပ်၏ App", info.applicationInfo.nonLocalizedLabel.toString());
        // The signature must verify for platform 26 and up, the version set as the lowest checked.
        assertTrue(new ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(26).build().verify().isVerified());
        assertEquals(HTML, entry(apk, "assets/index.html"));
        // The icon entry is decoded as an image, and its height of 192 shows the 96-pixel logo was
        // scaled up.
        try (ZipFile zip = new ZipFile(apk)) { assertEquals(192, ImageIO.read(zip.getInputStream(zip.getEntry("res/drawable/icon.png"))).getHeight()); }
        assertEquals(first, signer(build("mm.student.myapp", "3", PASS)));
        // After a build with version code 3, code 2 is refused before any job starts, because
        // refused() asserts that the button stays enabled.
        assertEquals("Version code သည် ယခင် 3 ထက် မငယ်ရပါ။", refused("mm.student.myapp", "2", PASS));
        // With a different password the job does start, because build() asserts the button was
        // disabled, and it ends with the failure text.
        assertTrue(build("mm.student.myapp", "4", "wrong-password-99").contains("Build မအောင်မြင်ပါ။ Password၊ input နဲ့ storage ကိုစစ်ပါ။"));
    }

    /**
     * Covers website mode: the link is required, must start with https, and is packed in place of
     * the HTML page.
     */
    @Test public void buildsWebsiteApp() throws Exception {
        open();
        // Spinner position 1 selects website mode; field 4 then holds the link.
        views(activity, Spinner.class).get(0).setSelection(1);
        // An empty link is refused before any job starts.
        assertEquals("HTTPS website link ဖြည့်ပါ။", refused("mm.student.site", "1", PASS));
        field(4).setText("http://example.com");
        // An http link is not refused up front; the build job starts and reports the https rule.
        assertTrue(build("mm.student.site", "1", PASS).contains("Website link သည် https:// ဖြင့် စရပါမည်။"));
        field(4).setText("https://example.com/app");
        assertTrue(build("mm.student.site", "1", PASS).contains("Build အောင်မြင်ပါသည်။"));
        File apk = apk();
        // A website APK carries the link as assets/site.txt and carries no index.html at all.
        assertEquals("https://example.com/app", entry(apk, "assets/site.txt"));
        assertNull(entry(apk, "assets/index.html"));
    }

    @Test public void importsBuildsAndBacksUpZip() throws Exception {
        open();
        // The ZIP's index.html refers to css/app.css, which the ZIP holds, and to img/logo.png,
        // which it lacks.
        byte[] zip = zip("index.html", "<link href='css/app.css'><img src='img/logo.png'>", "css/app.css", "h1{color:red}");
        picker("Project ZIP ဖိုင်ရွေးရန်", zip);
        // The import alert counts 2 files and lists the one reference that no entry satisfies.
        assertTrue(alert().startsWith("ZIP ထည့်ပြီးပါပြီ။ ဖိုင် 2 ခု\nမတွေ့သော local references: [img/logo.png]"));
        // A ZIP without a top-level index.html fails to import.
        picker("Project ZIP ဖိုင်ရွေးရန်", zip("page.html", "<p>"));
        assertTrue(alert().startsWith("ဖိုင်လုပ်ဆောင်မှု မအောင်မြင်ပါ။"));
        // Position 2, the ZIP mode chosen by the first import, stays selected after the failed
        // second import.
        assertEquals(2, views(activity, Spinner.class).get(0).getSelectedItemPosition());
        // This build uses the first ZIP's files, so the failed import replaced nothing.
        assertTrue(build("mm.student.zip", "1", PASS).contains("Build အောင်မြင်ပါသည်။"));
        File apk = apk();
        assertEquals("<link href='css/app.css'><img src='img/logo.png'>", entry(apk, "assets/index.html"));
        assertEquals("h1{color:red}", entry(apk, "assets/css/app.css"));
        // The backup export gives back the exact bytes of the imported ZIP.
        assertArrayEquals(zip, picker("Project ZIP backup ထုတ်ရန်", new byte[0]));
    }

    @Test public void selfTestPasses() throws Exception {
        open();
        tap(activity, "ဒီဖုန်းပေါ် Build engine စမ်းသပ်ရန်");
        // The self-test runs as a job; the test waits until Build APK is enabled again and takes
        // that as the end of the job.
        until(() -> go().isEnabled());
        // The joined page texts are the failure message, so a failed self-test shows what the page
        // reported.
        assertTrue(String.join("\n", texts(activity)), shows(activity, "PASS: ဒီဖုန်းပေါ် RSA, PKCS12 backup/restore"));
    }

    @Test public void savesApkAndOffersInstall() throws Exception {
        open();
        // Before any build, tapping save gives an alert and opens no picker.
        tap(activity, SAVE);
        assertEquals("Build ပြီးမှ APK သိမ်းနိုင်ပါမည်။", alert());
        build("mm.student.save", "1", PASS);
        byte[] saved = picker(SAVE, new byte[0]);
        assertEquals("APK သိမ်းပြီးပါပြီ။ Install ဖွင့်မလား?", alert());
        // Accepting the install question must start a view of the saved document as an APK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        // lastDocument is the URI that picker() handed back for the save.
        assertEquals(lastDocument, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A page opened later offers the APK already built for its package.
        activity.open("home");
        activity.open("buildapk");
        // The reopened page saves the same bytes as the first save, so the built APK is kept for
        // its package.
        assertArrayEquals(saved, picker(SAVE, new byte[0]));
    }

    @Test public void backsUpAndRestoresSigningKey() throws Exception {
        open();
        // Package one has no build yet, so there is no key to export.
        field(1).setText("mm.student.one");
        tap(activity, "Signing key backup ထုတ်ရန်");
        assertEquals("ဒီ package အတွက် key မရှိသေးပါ။ Build အရင်လုပ်ပါ။", alert());
        String signer = signer(build("mm.student.one", "1", PASS));
        byte[] one = picker("Signing key backup ထုတ်ရန်", new byte[0]);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The backup is a PKCS12 store opened with the signing password; the certificate under
        // alias "app" must hash to the signer the build page showed.
        store.load(new ByteArrayInputStream(one), PASS.toCharArray());
        assertEquals(signer, sha256(store.getCertificate("app").getEncoded()));
        // Building a second package makes a second key, whose backup is used to test a refused
        // restore.
        build("mm.student.two", "1", PASS);
        byte[] two = picker("Signing key backup ထုတ်ရန်", new byte[0]);
        field(1).setText("mm.student.one");
        picker("မူလ signing key ပြန်ထည့်ရန်", one);
        assertEquals("Signing key ပြန်ထည့်ပြီးပါပြီ။", alert());
        // Package two's key is refused as a restore for package one, which is still in field 1.
        picker("မူလ signing key ပြန်ထည့်ရန်", two);
        assertTrue(alert().startsWith("ဖိုင်လုပ်ဆောင်မှု မအောင်မြင်ပါ။"));
        // Package one still signs with its first key, so the refused restore changed nothing.
        assertEquals(signer, signer(build("mm.student.one", "1", PASS)));
    }

    @Test public void validateChecksPackageNameAndCode() throws Exception {
        // Accepted names have at least two dot-separated parts; uppercase letters, underscores and
        // digits are allowed after a part's first character.
        OfflineApkEngine.validate("mm.app", "App", 1);
        OfflineApkEngine.validate("Com.Example_1.x9", "App", 1);
        // Refused, in order: no dot, an empty part, a trailing dot, a leading dot, a part starting
        // with a digit, a part starting with an underscore, a hyphen, a space, a non-ASCII letter,
        // and an empty string.
        for (String bad : new String[]{"myapp", "mm..app", "mm.app.", ".mm.app", "1mm.app", "mm._app", "mm.my-app", "mm.my app", "mm.ဖုန်း", ""})
            assertTrue(bad, refusal(() -> OfflineApkEngine.validate(bad, "App", 1)).startsWith("Package name မမှန်ပါ။"));
        // An app name of only a space counts as blank.
        assertEquals("App နာမည် ဖြည့်ပါ။", refusal(() -> OfflineApkEngine.validate("mm.app", " ", 1)));
        // Version code 0 is refused; 1 is the lowest that passes.
        assertEquals("Version code သည် ၁ နှင့်အထက် ဖြစ်ရပါမည်။", refusal(() -> OfflineApkEngine.validate("mm.app", "App", 0)));
    }

    @Test public void readRefusesUnsafeNamesAndMissingIndex() throws Exception {
        Map<String, byte[]> read = ProjectAssets.read(new ByteArrayInputStream(zip("index.html", "<p>", "css/a..b.css", "p{}")));
        // Entries keep their ZIP order, and ".." inside a single name part, as in a..b.css, is
        // allowed.
        assertEquals(List.of("index.html", "css/a..b.css"), List.copyOf(read.keySet()));
        // Refused names: a leading ".." part, a ".." part that climbs out of a folder, an absolute
        // path, and a backslash path.
        for (String bad : new String[]{"../evil.js", "css/../../evil.js", "/etc/evil.js", "..\\evil.js"})
            assertTrue(bad, refusal(() -> ProjectAssets.read(new ByteArrayInputStream(zip("index.html", "<p>", bad, "x")))).startsWith("ZIP ထဲက ဖိုင်နာမည် မမှန်ပါ"));
        // index.html found only in a subfolder does not count.
        assertEquals("ZIP ရဲ့ အပေါ်ဆုံးအဆင့်မှာ index.html မရှိပါ။", refusal(() -> ProjectAssets.read(new ByteArrayInputStream(zip("site/index.html", "<p>")))));
    }

    @Test public void missingResolvesLocalReferencesPerFolder() {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("index.html", bytes("<script src=./app.js></script><a href=\"pages/about.html#team\">a</a><img data-src='lazy.png'>"
                + "<a href='https://x.org/a.png'><a href='mailto:a@b.c'><a href='tel:09'><a href='javascript:go()'><a href='#top'>"
                + "<img src='data:image/png;base64,AA'><link href='//cdn.example/x.css'><img src=\"my%20pic.png\"><img src='img/b.png'>"));
        entries.put("app.js", bytes("image.src='ghost.png'"));
        entries.put("my pic.png", new byte[1]);
        entries.put("pages/about.html", bytes("<img SRC='../img/b.png?v=2'><link href=\"style.css\"><a href='../index.html'><img src='/abs.png'><a href='../../out.html'>"));
        // Trace: ./app.js, pages/about.html#team, ../index.html and my%20pic.png, which is decoded
        // to "my pic.png", all resolve to entries; https, protocol-relative, mailto, tel,
        // javascript, #top and data links are skipped, and lazy.png and ghost.png are not
        // reported; ../img/b.png?v=2 from pages drops its query and matches img/b.png, reported
        // once; style.css resolves against pages/; /abs.png and ../../out.html are reported as
        // written; the list comes out sorted.
        assertEquals(List.of("../../out.html", "/abs.png", "img/b.png", "pages/style.css"), ProjectAssets.missing(entries));
    }

    private void open() throws Exception {
        activity = signIn();
        typeCode();
        // "buildapk" is the page id that the build page opens under.
        activity.open("buildapk");
    }

    /** Types the project's HTML into the editor, which saves it. */
    private void typeCode() {
        activity.open("editor");
        field(0).setText(HTML);
    }

    /**
     * Only shown EditTexts count, in view-tree order, so an index names a field only while the
     * fields before it stay shown.
     */
    private EditText field(int index) { return views(activity, EditText.class).get(index); }

    /**
     * Found by exact text; whether it is enabled is how the tests tell whether a build job is
     * running.
     */
    private Button go() {
        for (Button button : views(activity, Button.class)) if (button.getText().toString().equals("Build APK")) return button;
        throw new AssertionError("No Build APK button");
    }

    private void fill(String packageName, String code, String password) { field(1).setText(packageName); field(3).setText(code); field(5).setText(password); }

    /** The alert that a tap of Build APK gives for this input. */
    private String refused(String packageName, String code, String password) {
        // Clearing old dialogs first means alert() cannot return a message left by an earlier
        // step.
        ShadowAlertDialog.reset();
        fill(packageName, code, password);
        tap(activity, "Build APK");
        // An enabled button right after the tap shows the input was refused before any job began.
        assertTrue(go().isEnabled());
        return alert();
    }

    /** Builds with this input, waits until the job ends and returns the page's texts. */
    private String build(String packageName, String code, String password) {
        fill(packageName, code, password);
        tap(activity, "Build APK");
        // A disabled button right after the tap proves a job started, so the returned text comes
        // from the job.
        assertFalse(go().isEnabled());
        until(() -> go().isEnabled());
        return String.join("\n", texts(activity));
    }

    private static String signer(String page) {
        assertTrue(page, page.contains("Build အောင်မြင်ပါသည်။"));
        // (?s) lets .* span lines, so the whole page text is replaced by the 64 lowercase hex
        // digits after "Signer SHA-256: "; a page without that line would come back unchanged.
        return page.replaceAll("(?s).*Signer SHA-256: ([0-9a-f]{64}).*", "$1");
    }

    /**
     * The URI of the latest picker answer, read by the install check.
     */
    private Uri lastDocument;

    /**
     * Taps a button that opens a document picker and answers it with a new content URI that reads
     * input and keeps what is written to it, which it returns.
     */
    private byte[] picker(String button, byte[] input) {
        tap(activity, button);
        // The request is taken so the result can be delivered as the answer to this very request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // nanoTime makes each URI distinct, so streams registered for an earlier picker never
        // answer a later one.
        lastDocument = Uri.parse("content://documents.test/" + System.nanoTime());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerInputStream(lastDocument, new ByteArrayInputStream(input));
        resolver.registerOutputStream(lastDocument, written);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(lastDocument));
        // Idling the main looper lets work posted there run before the written bytes are read.
        shadowOf(Looper.getMainLooper()).idle();
        return written.toByteArray();
    }

    /** The APK that the save button exports, as a file. */
    private File apk() throws IOException {
        // A real file is needed because the package parser, ZipFile and ApkVerifier all read from
        // a path.
        File file = File.createTempFile("saved", ".apk");
        Files.write(file.toPath(), picker(SAVE, new byte[0]));
        return file;
    }

    private static String entry(File apk, String name) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry entry = zip.getEntry(name);
            // Returns null for an absent entry, which the website test relies on.
            return entry == null ? null : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate between entry name and text; each text is written as UTF-8.
            for (int i = 0; i < namesAndTexts.length; i += 2) { zip.putNextEntry(new ZipEntry(namesAndTexts[i])); zip.write(bytes(namesAndTexts[i + 1])); }
        }
        return bytes.toByteArray();
    }

    private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }


    /**
     * Lets refusal() take lambdas that throw checked exceptions.
     */
    private interface Call { void run() throws Exception; }

    /** The message of the exception that the call throws. */
    private static String refusal(Call call) {
        // Any Exception counts as a refusal and its message is returned; the message may be null.
        try { call.run(); } catch (Exception error) { return error.getMessage(); }
        throw new AssertionError("Not refused");
    }
}
