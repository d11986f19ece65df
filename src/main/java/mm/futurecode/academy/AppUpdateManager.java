/*
 * Checks a remote JSON feed for a newer build of this app, downloads the APK through the system
 * DownloadManager, verifies it and hands it to the package installer. The host activity drives it
 * through onResume, onStop and onDestroy. onResume registers the completion receiver, resumes any
 * pending download or install, and starts a feed check at most every five minutes. Network and
 * hashing work runs on one background thread, and its results come back on the UI thread, which is
 * where the checking, validating and closed flags are read and written. The download id, target
 * version and release JSON are kept in SharedPreferences, so a download survives a process restart
 * and is checked again before install.
 */
package mm.futurecode.academy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdateManager {
    /**
     * Bare file names from the feed are resolved against this prefix by downloadUrl.
     */
    private static final String BASE =
        "https://updates.example/apps/";
    private static final String FEED = BASE + "latest.json";
    private static final String PACKAGE = "mm.futurecode.academy";
    /**
     * Expected SHA-256 of the signing certificate, as hex. It is compared case-insensitively with
     * the feed's certificateSha256 and with the hash of the downloaded APK's single signer.
     */
    private static final String CERT =
        "8250c2dec832ffa15c68a3b649af6bbac4131ecd753b7a48a921ec53ce622771";
    private final Activity activity;
    private final SharedPreferences prefs;
    private final DownloadManager manager;
    /**
     * A single thread runs feed checks and APK validations one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean receiverRegistered;
    private boolean checking;
    private boolean closed;
    private boolean validating;
    /**
     * These two are held only in memory, so they stop repeat prompts for a version only for the
     * life of this instance.
     */
    private int lastPromptVersion;
    private int lastInstallPromptVersion;
    /**
     * Holds an elapsedRealtime value in milliseconds, and 0 means no check has run yet.
     */
    private long lastCheck;

    AppUpdateManager(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("future_code_updates", Context.MODE_PRIVATE);
        manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    void onResume() {
        if (closed) return;
        if (!receiverRegistered) {
            IntentFilter filter =
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(
                    receiver, filter, Context.RECEIVER_EXPORTED
                );
            } else {
                activity.registerReceiver(receiver, filter);
            }
            receiverRegistered = true;
        }
        // If the user comes back from the unknown-sources settings with permission now granted,
        // the install goes ahead at once. Otherwise the download status is polled, because a
        // completion broadcast may have arrived while the receiver was unregistered.
        if (prefs.getBoolean("waiting_install_permission", false) &&
            activity.getPackageManager().canRequestPackageInstalls()) {
            prefs.edit().putBoolean("waiting_install_permission", false).apply();
            installDownloaded();
        } else {
            resumeDownload();
        }
        // Throttle example: with the last check at 1,000,000 ms, a resume at 1,250,000 gives
        // 250,000, which is not over 300,000, so the check is skipped. A resume at 1,300,001
        // starts a new one.
        if (!checking &&
            (lastCheck == 0L || SystemClock.elapsedRealtime() - lastCheck > 300_000)) {
            checkForUpdate();
        }
    }

    void onStop() {
        if (receiverRegistered) {
            // Exceptions are swallowed so that a receiver the system has already dropped does not
            // crash onStop.
            try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiverRegistered = false;
        }
    }

    void onDestroy() {
        // closed is set first so that UI-thread callbacks still queued see it and show no dialog.
        // shutdownNow then interrupts background work already running.
        closed = true;
        onStop();
        executor.shutdownNow();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            // Only the download whose id matches the stored update_id is acted on. If both the
            // extra and the preference are absent, both values are -1 and match, but
            // resumeDownload then returns early because the id is not positive.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) &&
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ==
                    prefs.getLong("update_id", -1)) {
                resumeDownload();
            }
        }
    };

    private void checkForUpdate() {
        // Both flags are set before the request is queued, so a quick second onResume cannot start
        // a parallel check.
        checking = true;
        lastCheck = SystemClock.elapsedRealtime();
        executor.execute(() -> {
            JSONObject release = null;
            try {
                HttpURLConnection connection =
                    (HttpURLConnection) new URL(FEED).openConnection();
                try {
                    connection.setConnectTimeout(12_000);
                    connection.setReadTimeout(15_000);
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    // Any status other than 200 leaves release null, so nothing happens on the UI
                    // thread.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream input = connection.getInputStream()) {
                            // Caps the feed body at 64 KiB, and anything larger throws and is
                            // treated as no release.
                            byte[] response = readLimited(input, 65_536);
                            JSONArray apps = new JSONObject(
                                new String(response, "UTF-8")
                            ).getJSONArray("apps");
                            for (int i = 0; i < apps.length(); i++) {
                                JSONObject app = apps.getJSONObject(i);
                                // Takes the first entry whose id is "app-creator". If there is
                                // none, release stays null.
                                if ("app-creator".equals(app.optString("id"))) {
                                    release = app;
                                    break;
                                }
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            } finally {
                // Copied into a final local so that the UI-thread lambda can capture it.
                JSONObject found = release;
                activity.runOnUiThread(() -> {
                    // checking is cleared on every outcome, so a failed check can be retried after
                    // the throttle interval.
                    checking = false;
                    if (!closed && !activity.isFinishing() && found != null) {
                        handleRelease(found);
                    }
                });
            }
        });
    }

    private void handleRelease(JSONObject release) {
        try {
            int version = release.getInt("versionCode");
            // A release is ignored unless the package name matches, its version is strictly newer
            // than the installed one and the certificate hash matches.
            if (!PACKAGE.equals(release.getString("packageName")) ||
                version <= currentVersion() ||
                !CERT.equalsIgnoreCase(release.getString("certificateSha256"))) {
                return;
            }
            String file = release.getString("file");
            String sha = release.getString("sha256");
            // The expected APK hash must be exactly 64 hex characters before anything is
            // downloaded.
            if (!sha.matches("[a-fA-F0-9]{64}")) return;
            // Throws for an untrusted download location
            downloadUrl(file);
            // A version that was already offered, or already offered for install, during this
            // instance gets no new prompt.
            if (version == lastPromptVersion || version == lastInstallPromptVersion) return;
            // When a download for this same version is already queued, its status is checked
            // instead of offering it again.
            if (prefs.getLong("update_id", -1) > 0 &&
                version == prefs.getInt("update_version", 0)) {
                resumeDownload();
                return;
            }
            // The version is recorded before the dialog appears, so answering with the negative
            // button still suppresses later prompts for it in this instance.
            lastPromptVersion = version;
            if (prefs.getBoolean("auto_download_opted_in", false)) {
                startDownload(release);
                return;
            }
            // The positive button saves the auto-download opt-in and then downloads, the neutral
            // button downloads just this once, and the negative button does nothing.
            new AlertDialog.Builder(activity)
                .setTitle("Future Code " + release.getString("versionName") + " Update")
                .setMessage(
                    "Version အသစ် ရရှိပါပြီ။ APK ကို Download ပြီး Android က Install " +
                    "အတည်ပြုချက်တောင်းပါမယ်။ နောင် Update များကိုလည်း အလိုအလျောက် " +
                    "Download လုပ်နိုင်ပါတယ်။"
                )
                .setPositiveButton("အမြဲ Auto Download", (d, w) -> {
                    prefs.edit().putBoolean("auto_download_opted_in", true).apply();
                    startDownload(release);
                })
                .setNeutralButton("ယခု Download", (d, w) -> startDownload(release))
                .setNegativeButton("နောက်မှ", null)
                .show();
        } catch (Exception ignored) {}
    }

    /**
     * Two forms are accepted. A bare name such as "app-2.apk" becomes BASE plus the name. A full
     * https URL is returned unchanged only if its host is downloads.example, its path is
     * /_cdn/static/ followed by an .apk name, and it has no query or fragment. For example,
     * "a/b.apk" fails the bare-name pattern because of the slash, and it then parses with no
     * scheme, so the method throws.
     */
    private static String downloadUrl(String file) {
        if (file.matches("[A-Za-z0-9._-]+\\.apk")) {
            return BASE + file;
        }
        Uri uri = Uri.parse(file);
        String path = uri.getPath();
        if (!"https".equals(uri.getScheme()) ||
            !"downloads.example".equals(uri.getHost()) ||
            path == null ||
            !path.matches("/_cdn/static/[A-Za-z0-9._-]+\\.apk") ||
            uri.getQuery() != null ||
            uri.getFragment() != null) {
            throw new IllegalArgumentException("Untrusted APK download host");
        }
        return file;
    }

    private int currentVersion() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(PACKAGE, 0);
        // On API 28 and later the long version code is narrowed to int for comparison.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? (int) info.getLongVersionCode() : info.versionCode;
    }

    private String targetName(int version) {
        // The name depends only on the version, so validateDownload can rebuild the path from the
        // stored update_version.
        return "Future-Code-Update-" + version + ".apk";
    }

    private File targetFile(int version) {
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Returns null when external app storage is unavailable, and callers treat that as a
        // failure.
        return directory == null ? null : new File(directory, targetName(version));
    }

    private void startDownload(JSONObject release) {
        try {
            int version = release.getInt("versionCode");
            File target = targetFile(version);
            if (target == null) throw new IllegalStateException("Download directory unavailable");
            // Any earlier update download is replaced. Its DownloadManager entry is removed and a
            // leftover file is deleted so the destination name is free.
            long oldId = prefs.getLong("update_id", -1);
            if (oldId > 0) manager.remove(oldId);
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException("Old download could not be cleared");
            }
            DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(downloadUrl(release.getString("file")))
            );
            request.setTitle("Future Code " + release.getString("versionName"));
            request.setDescription("Future Code APK Update");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            // This writes to the same directory and name that targetFile computes, which
            // validateDownload relies on.
            request.setDestinationInExternalFilesDir(
                activity, Environment.DIRECTORY_DOWNLOADS, targetName(version)
            );
            long id = manager.enqueue(request);
            // The full release JSON is stored because validateDownload later reads the expected
            // sha256 from it.
            prefs.edit()
                .putLong("update_id", id)
                .putInt("update_version", version)
                .putString("update_release", release.toString())
                .apply();
            new AlertDialog.Builder(activity)
                .setTitle("Update Download")
                .setMessage(
                    "APK အသစ်ကို Download စတင်ပါပြီ။ Download ပြီးသွားလျှင် Install " +
                    "လုပ်ဖို့ အတည်ပြုနိုင်ပါတယ်။"
                )
                .setPositiveButton("OK", null)
                .show();
        } catch (Exception e) {
            // Every failure, including a rejected download URL, ends in this same message.
            showError(
                "Update Download မအောင်မြင်ပါ။ အင်တာနက်ချိတ်ဆက်မှုကို စစ်ပါ။"
            );
        }
    }

    private void resumeDownload() {
        long id = prefs.getLong("update_id", -1);
        // Does nothing while a validation is in flight, so one finished download is not hashed
        // twice.
        if (id <= 0 || validating || closed) return;
        try {
            // A stored download of the version now installed is dropped, so the update that was
            // just installed is not validated and offered again after the relaunch.
            if (prefs.getInt("update_version", 0) <= currentVersion()) {
                manager.remove(id);
                prefs.edit().remove("update_id").apply();
                return;
            }
            Cursor cursor = manager.query(
                new DownloadManager.Query().setFilterById(id)
            );
            if (cursor == null) return;
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    );
                    // A successful download goes on to validation. A failed one has its id
                    // forgotten so that a later check can offer it again. Pending, running or
                    // paused downloads are left for the receiver or the next resume.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) validateDownload();
                    else if (status == DownloadManager.STATUS_FAILED) {
                        prefs.edit().remove("update_id").apply();
                        showError(
                            "Update Download မအောင်မြင်ပါ။ App ကို ပြန်ဖွင့်ပြီး ထပ်စမ်းပါ။"
                        );
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ignored) {}
    }

    /**
     * An APK passes only if every check holds: the archive's package name, its version equal to
     * the stored update_version, the file's SHA-256 equal to the release's sha256, exactly one
     * signer, and that signer's certificate hash equal to CERT.
     */
    private void validateDownload() {
        if (validating) return;
        validating = true;
        executor.execute(() -> {
            boolean ok = false;
            int version = prefs.getInt("update_version", 0);
            try {
                JSONObject release = new JSONObject(
                    prefs.getString("update_release", "{}")
                );
                File file = targetFile(version);
                // A missing or empty file skips all checks, so ok stays false.
                if (file != null && file.isFile() && file.length() > 0) {
                    MessageDigest sha = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            sha.update(buffer, 0, read);
                        }
                    }
                    PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(
                        file.getAbsolutePath(),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES
                    );
                    Signature[] signers = null;
                    if (info != null) {
                        // API 28 and later report signers through signingInfo, while earlier
                        // versions fall back to the signatures array.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                            info.signingInfo != null) {
                            signers = info.signingInfo.getApkContentsSigners();
                        } else {
                            signers = info.signatures;
                        }
                    }
                    ok = info != null &&
                        PACKAGE.equals(info.packageName) &&
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? info.getLongVersionCode() : info.versionCode) == version &&
                        release.getString("sha256").equalsIgnoreCase(hex(sha.digest())) &&
                        signers != null &&
                        signers.length == 1 &&
                        CERT.equalsIgnoreCase(hex(MessageDigest
                            .getInstance("SHA-256")
                            .digest(signers[0].toByteArray())));
                }
            } catch (Exception ignored) {}
            boolean validResult = ok;
            activity.runOnUiThread(() -> {
                validating = false;
                if (closed || activity.isFinishing()) return;
                // On failure the download entry and stored id are dropped so that the rejected
                // file is never offered for install. A later feed check can start a fresh
                // download.
                if (!validResult) {
                    long id = prefs.getLong("update_id", -1);
                    if (id > 0) manager.remove(id);
                    prefs.edit().remove("update_id").apply();
                    showError(
                        "APK လုံခြုံရေး စစ်ဆေးမှုမအောင်မြင်ပါ။ Update မလုပ်ပါ။"
                    );
                    return;
                }
                // The install prompt appears at most once per version for this instance.
                if (version == lastInstallPromptVersion) return;
                lastInstallPromptVersion = version;
                new AlertDialog.Builder(activity)
                    .setTitle("Update Download ပြီးပါပြီ")
                    .setMessage(
                        "APK Version အသစ်ကို စစ်ဆေးပြီးပါပြီ။ Android က Install " +
                        "အတည်ပြုချက် တောင်းပါမယ်။"
                    )
                    .setPositiveButton("Install Update", (d, w) -> installDownloaded())
                    .setNegativeButton("နောက်မှ", null)
                    .show();
            });
        });
    }

    private void installDownloaded() {
        try {
            // Without install permission, a flag is saved and the settings screen opens. onResume
            // clears the flag and comes back here once permission has been granted.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                prefs.edit().putBoolean("waiting_install_permission", true).apply();
                Intent allow = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
                );
                activity.startActivity(allow);
                return;
            }
            long id = prefs.getLong("update_id", -1);
            // A null URI means DownloadManager no longer has a finished file for the stored id, so
            // the method shows the install error.
            Uri uri = manager.getUriForDownloadedFile(id);
            if (uri == null) throw new IllegalStateException("Downloaded file missing");
            prefs.edit().putBoolean("waiting_install_permission", false).apply();
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(
                uri, "application/vnd.android.package-archive"
            );
            // The installer gets read access to the DownloadManager content URI only through this
            // grant.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception e) {
            showError(
                "Android Install စတင်မရပါ။ App ကို ပြန်ဖွင့်ပြီး Install ထပ်လုပ်ပါ။"
            );
        }
    }

    /**
     * The check runs before each chunk is written, so a body of exactly the limit is accepted. For
     * example, with 65,000 bytes buffered and 4,096 more read, the total is 69,096, which is over
     * 65,536, so it throws.
     */
    private static byte[] readLimited(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > limit) {
                throw new IllegalStateException("Manifest too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 255 turns a signed byte such as -1 into 255, so it prints as "ff" and
            // not as a sign-extended value. The output is lowercase, and callers compare it
            // case-insensitively.
            s.append(String.format(Locale.US, "%02x", b & 255));
        }
        return s.toString();
    }

    private void showError(String message) {
        // The method stays silent once the manager is closed or the activity is finishing, because
        // a dialog needs a live window.
        if (closed || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("ပိတ်မည်", null)
            .show();
    }
}
