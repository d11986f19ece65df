/*
 * The update check: AppUpdateManager, created by MainActivity, reads the feed that the stub server
 * serves for https://updates.example/apps/, offers a newer build, downloads it through Robolectric's
 * DownloadManager and refuses it when it is not signed by the app's release key.
 */
package mm.futurecode.academy;

import static mm.futurecode.academy.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import mm.futurecode.stubs.AcademyServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts the stub server and stops it afterwards, then steers AppUpdateManager only
 * through MainActivity, its update preferences, Robolectric's DownloadManager and broadcasts.
 * Private state is read by reflection.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** The release key's certificate hash that AppUpdateManager expects in the feed. */
    private static final String RELEASE_CERT = "8250c2dec832ffa15c68a3b649af6bbac4131ecd753b7a48a921ec53ce622771";

    /**
     * Runs before every test, so the feed file that feed() writes is served as soon as the app
     * checks for updates.
     */
    @Before public void server() throws Exception { startServer(); }

    @After public void stopServer() { AcademyServer.stop(); }

    private static void feed(int versionCode, String file, String sha256) throws Exception {
        // The path under the server's files mirrors the host and path of the feed URL.
        File latest = new File(server.files, "updates.example/apps/latest.json");
        // Files.writeString does not create missing directories, so the parent has to exist before
        // the first write.
        latest.getParentFile().mkdirs();
        Files.writeString(latest.toPath(), new JSONObject().put("apps", new JSONArray().put(new JSONObject()
                .put("id", "app-creator").put("packageName", "mm.futurecode.academy").put("versionCode", versionCode)
                .put("versionName", "1.4.0").put("certificateSha256", RELEASE_CERT).put("file", file).put("sha256", sha256))).toString());
    }

    /** Waits for the feed check that resuming started. */
    private static MainActivity checked() {
        // The activity comes back resumed, and resuming is what starts the feed check.
        MainActivity activity = launch().get();
        Object updates = ReflectionHelpers.getField(activity, "updates");
        // Polls the manager's private checking flag, reached through the activity's updates field,
        // until it drops to false.
        until(() -> !(Boolean) ReflectionHelpers.getField(updates, "checking"));
        return activity;
    }

    /**
     * Builds a real 1.4.0 APK signed by a key other than the release key and offers it through the
     * feed. It then walks the offer, the download and the completion broadcast, and expects the
     * refusal alert plus a full cleanup.
     */
    @Test public void aNewerBuildIsDownloadedVerifiedAndRefusedWithoutTheReleaseKey() throws Exception {
        File unsigned = File.createTempFile("update", ".apk"), apk = File.createTempFile("update-signed", ".apk");
        try (InputStream base = RuntimeEnvironment.getApplication().getAssets().open("builder/base.apk")) {
            // Uses the package name and version code 10400 that feed() advertises below, so only
            // the signer sets this build apart from a valid update.
            OfflineApkEngine.assemble(base, unsigned, "mm.futurecode.academy", "Future Code", "1.4.0", 10400, "<p>update</p>", "", null, null);
        }
        // A freshly generated 2048-bit RSA pair, so its certificate cannot match RELEASE_CERT.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair other = generator.generateKeyPair();
        OfflineApkEngine.sign(unsigned, apk, other.getPrivate(), OfflineApkEngine.certificate(other));
        // The digest is taken from the signed file itself, so the only mismatch this test sets up
        // is the signing key.
        feed(10400, "future-code-1.4.0.apk", sha256(Files.readAllBytes(apk.toPath())));

        MainActivity activity = checked();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0 and Android from 1; the app takes an id of 0 for none.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://downloads.example/other.apk")));
        // The latest dialog is the offer, titled with the app name and the feed's versionName.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Future Code 1.4.0 Update", shadowOf(offer).getTitle().toString());
        // In this flow the neutral button is the one that starts the download.
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work posted by the click so the download id is stored before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        // A value of -1 is the default here and means no pending update is stored.
        long id = activity.getSharedPreferences("future_code_updates", Context.MODE_PRIVATE).getLong("update_id", -1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals("https://updates.example/apps/future-code-1.4.0.apk", shadowOf(request).getUri().toString());

        // Robolectric's DownloadManager transfers nothing, so the signed APK is put by hand where
        // the finished download is expected, named after the version code 10400.
        Files.copy(apk.toPath(), new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Future-Code-Update-10400.apk").toPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // This is the same completion broadcast the platform sends, carrying the id the app
        // stored.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        until(() -> "APK လုံခြုံရေး စစ်ဆေးမှုမအောင်မြင်ပါ။ Update မလုပ်ပါ။".equals(alert()));
        // After the refusal the stored id is gone, so reading it gives back the -1 default.
        assertEquals(-1, activity.getSharedPreferences("future_code_updates", Context.MODE_PRIVATE).getLong("update_id", -1));
        assertNull("the refused download is dropped", shadowOf(downloads).getRequest(id));
    }

    /**
     * The feed is rewritten between checks, and each checked() call waits for a check against the
     * feed as it now stands.
     */
    @Test public void noOfferForAnOlderBuildOrAnUntrustedHost() throws Exception {
        // The same 64-character value serves all three feeds, so only the version and the file
        // change between them.
        String sha = "a".repeat(64);
        // Version 10300 is the running build's own code (see the next test), so it is not newer
        // and nothing is offered.
        feed(10300, "future-code-1.3.0.apk", sha);
        checked();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // An absolute URL on a host other than downloads.example gets no offer.
        feed(10400, "https://evil.example/_cdn/static/future-code.apk", sha);
        checked();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The same path on downloads.example is offered, so the host decides the outcome and the
        // feed's file may be an absolute URL.
        feed(10400, "https://downloads.example/_cdn/static/future-code.apk", sha);
        checked();
        assertNotNull("the trusted host is offered", ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Stages an update already installed: a finished download whose stored version equals the
     * running 10300. The app must drop it rather than validate and offer it again.
     */
    @Test public void theInstalledUpdateIsDroppedNotOfferedAgainOnRelaunch() {
        // The app relaunches as 1.3.0 (10300) after installing it, its finished download still stored.
        ActivityController<MainActivity> relaunch = launched = Robolectric.buildActivity(MainActivity.class).create();
        // The activity is only created here, so the preferences and the download can be staged
        // before resume runs the update work.
        MainActivity activity = relaunch.get();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueued first for the same id-0 reason as in the first test, so the update's own id is
        // not 0.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://downloads.example/other.apk")));
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://updates.example/apps/future-code-1.3.0.apk")));
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // update_version matches the running build, which marks this download as already
        // installed.
        activity.getSharedPreferences("future_code_updates", Context.MODE_PRIVATE).edit().putLong("update_id", id).putInt("update_version", 10300).apply();
        // Resuming starts both the check of the stored download and the feed check.
        relaunch.start().postCreate(null).resume().visible();
        Object updates = ReflectionHelpers.getField(activity, "updates");
        // Both flags must be false, or the assertions below could run before validation finishes.
        until(() -> !(Boolean) ReflectionHelpers.getField(updates, "validating") && !(Boolean) ReflectionHelpers.getField(updates, "checking"));
        assertNull(alert());
        assertEquals(-1, activity.getSharedPreferences("future_code_updates", Context.MODE_PRIVATE).getLong("update_id", -1));
        assertNull(shadowOf(downloads).getRequest(id));
    }
}
