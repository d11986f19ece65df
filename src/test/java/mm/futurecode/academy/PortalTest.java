/*
 * The web portals: the app-creator portal, the Professional Android Academy page and the teacher
 * screen behind seven logo taps, driven through MainActivity and TeacherActivity with the stub
 * server serving downloads.
 */
package mm.futurecode.academy;

import static mm.futurecode.academy.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mm.futurecode.stubs.AcademyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets a fresh stub server before it runs, and the server is stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * The alert or toast text shown for links that a portal will not open.
     */
    private static final String REFUSED = "ဒီလင့်ခ်ကို App အတွင်း ဖွင့်၍မရပါ။ HTTPS စာမျက်နှာကို သုံးပါ။";

    @Before public void server() throws Exception { startServer(); }

    @After public void stopServer() { AcademyServer.stop(); }

    /** The portal's visible window. */
    private static WebView page(Activity activity) {
        List<WebView> shown = views(activity, WebView.class);
        // Pop-up windows are added after the root and a hidden root is skipped, so the last shown
        // WebView is the one in front.
        return shown.get(shown.size() - 1);
    }

    /** Opens the page's file chooser and returns what the page will be handed. */
    private static AtomicReference<Uri[]> choose(Activity activity) {
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        // The portal's chooser is called directly with minimal params; the callback stores what
        // the portal hands the page, and it stays null until a result arrives.
        shadowOf(page(activity)).getWebChromeClient().onShowFileChooser(page(activity), callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        return chosen;
    }

    private static void pick(Activity activity, Intent data) {
        // Answers the newest request started for a result with RESULT_OK and the given data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    @Test public void creatorPortalKeepsToHttpsAndStacksPopUps() {
        MainActivity activity = signIn();
        tap(activity, "ကိုယ်ပိုင် app ဖန်တီးရန်");
        WebView root = page(activity);
        assertEquals("https://www.appcreator24.com/", shadowOf(root).getLastLoadedUrl());
        // An http link on the portal's host is taken over and loaded again as https.
        assertTrue(shadowOf(root).getWebViewClient().shouldOverrideUrlLoading(root, "http://www.appcreator24.com/apps"));
        assertEquals("https://www.appcreator24.com/apps", shadowOf(root).getLastLoadedUrl());
        // Returning false leaves another https host for the WebView to load itself.
        assertFalse(shadowOf(root).getWebViewClient().shouldOverrideUrlLoading(root, "https://other.example/"));
        // An intent: link is taken over and refused with the alert.
        assertTrue(shadowOf(root).getWebViewClient().shouldOverrideUrlLoading(root, "intent://scan#Intent;end"));
        assertEquals(REFUSED, alert());

        WebChromeClient chrome = shadowOf(root).getWebChromeClient();
        // Without a user gesture no window is made; with one, a new WebView is stacked in front
        // and the root is hidden.
        assertFalse(chrome.onCreateWindow(root, false, false, Message.obtain(new Handler(Looper.getMainLooper()), 1, root.new WebViewTransport())));
        assertTrue(chrome.onCreateWindow(root, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 1, root.new WebViewTransport())));
        assertNotSame(root, page(activity));
        assertEquals(View.GONE, root.getVisibility());
        // Back closes the pop-up, so the root is in front again and is the only WebView left.
        activity.onBackPressed();
        assertSame(root, page(activity));
        assertEquals(1, views(activity, WebView.class).size());
    }

    @Test public void creatorFileChooserPassesOnlyContentUris() {
        MainActivity activity = signIn();
        tap(activity, "ကိုယ်ပိုင် app ဖန်တီးရန်");
        AtomicReference<Uri[]> chosen = choose(activity);
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/photo.png"));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/secret.txt")));
        data.setClipData(clip);
        pick(activity, data);
        // Of a content URI and a file URI, only the content URI reaches the page.
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/photo.png")}, chosen.get());
    }

    @Test public void creatorSavesAnHttpsDownloadIntoThePickedDocument() throws Exception {
        // The stub server serves files under a folder named for the host, followed by the URL
        // path.
        File file = new File(server.files, "www.appcreator24.com/files/app.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "APK bytes from the creator".getBytes());
        MainActivity activity = signIn();
        tap(activity, "ကိုယ်ပိုင် app ဖန်တီးရန်");
        // An http download is refused with an alert and opens no picker.
        shadowOf(page(activity)).getDownloadListener().onDownloadStart("http://www.appcreator24.com/files/app.apk", "agent", "", "application/vnd.android.package-archive", 26);
        assertEquals("ဒီ download ပုံစံကို မသိမ်းနိုင်ပါ။ Website ရဲ့ HTTPS download ခလုတ်ကို သုံးပါ။", alert());
        // An https download opens a picker; the bytes are written to the document chosen there.
        shadowOf(page(activity)).getDownloadListener().onDownloadStart("https://www.appcreator24.com/files/app.apk", "agent", "", "application/vnd.android.package-archive", 26);
        Uri target = Uri.parse("content://docs/app.apk");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        pick(activity, new Intent().setData(target));
        // The download runs in the background, so the test waits for the alert naming the saved
        // file.
        until(() -> "ဖိုင်သိမ်းပြီးပါပြီ — app.apk".equals(alert()));
        assertEquals("APK bytes from the creator", saved.toString());
    }

    @Test public void professionalPageKeepsToItsHostAndIsRemadeOnReturn() {
        MainActivity activity = signIn();
        tap(activity, "Professional Android Academy");
        WebView first = page(activity);
        assertEquals(MainActivity.DEFAULT_SERVER + "/professional/", shadowOf(first).getLastLoadedUrl());
        // The professional page refuses any host but its own server.
        assertTrue(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, "https://www.appcreator24.com/"));
        assertEquals(REFUSED, alert());
        // A path on its own server is left for the WebView to load.
        assertFalse(shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, MainActivity.DEFAULT_SERVER + "/professional/lesson-2"));
        activity.open("home");
        tap(activity, "Professional Android Academy");
        // Leaving the page and tapping it again builds a new WebView instead of reusing the old
        // one.
        assertNotSame(first, page(activity));
    }

    @Test public void activityResultsReachTheProfessionalPortalOnlyWhileItIsOpen() {
        MainActivity activity = signIn();
        tap(activity, "Professional Android Academy");
        AtomicReference<Uri[]> professional = choose(activity);
        Uri photo = Uri.parse("content://docs/photo.png");
        pick(activity, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, professional.get());
        activity.open("creator");
        AtomicReference<Uri[]> creator = choose(activity);
        // Once the creator portal is open, chooser results go to its callback instead of the
        // professional one.
        pick(activity, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, creator.get());
    }

    @Test public void sevenQuickLogoTapsOpenTheTeacherScreen() {
        MainActivity activity = signIn();
        View logo = null;
        for (ImageView image : views(activity, ImageView.class)) if ("Future Code logo".contentEquals(image.getContentDescription())) logo = image;
        for (int i = 0; i < 6; i++) logo.performClick();
        // 3001 ms, just over three seconds after six taps, starts the count again, so the next tap
        // is a first tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001));
        logo.performClick();
        assertNull("a pause over three seconds starts the count again", shadowOf(activity).getNextStartedActivity());
        // Six more taps 2900 ms apart make seven in a row, about 17 seconds in total, so only the
        // gap between taps is limited.
        for (int i = 0; i < 6; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900)); logo.performClick(); }
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TeacherActivity.class.getName(), started.getComponent().getClassName());

        TeacherActivity teacher = Robolectric.buildActivity(TeacherActivity.class, started).setup().get();
        WebView web = page(teacher);
        assertEquals(MainActivity.DEFAULT_SERVER + "/teacher/", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.appcreator24.com/"));
        // In the teacher screen a refused link gives a toast, not an alert.
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        teacher.onBackPressed();
        // Back in the teacher screen finishes the activity.
        assertTrue(teacher.isFinishing());
    }
}
