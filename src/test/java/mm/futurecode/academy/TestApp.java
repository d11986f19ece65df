/*
 * Shared steps of the tests: the stub academy server and key store, MainActivity launched the way
 * a phone launches it, waiting for background work while idling the paused main looper, and
 * finding and tapping views by their text.
 */
package mm.futurecode.academy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mm.futurecode.stubs.AcademyServer;
import mm.futurecode.stubs.AndroidKeyStoreStandIn;
import mm.futurecode.stubs.WebViewStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

final class TestApp {
    static final String NAME = "student", PASSWORD = "course-pass-1", TELEGRAM = "https://t.me/+futureCodeClass";
    static AcademyServer server;
    /** The controller of the activity that launch() or signIn() started last. */
    static ActivityController<MainActivity> launched;

    /** A fresh server with the one test account, trusted, and the key store and WebView stand-ins in place. */
    static AcademyServer startServer() throws Exception {
        AndroidKeyStoreStandIn.register();
        WebViewStandIn.install();
        File files = Files.createTempDirectory("stub-files").toFile();
        server = AcademyServer.start(Map.of(NAME, PASSWORD), TELEGRAM, files);
        return server;
    }

    static ActivityController<MainActivity> launch() { return launched = Robolectric.buildActivity(MainActivity.class).setup(); }

    /** Signs in through the form of a newly launched MainActivity and waits for home. */
    static MainActivity signIn() {
        MainActivity activity = submit(launch().get(), NAME, PASSWORD);
        until(() -> shows(activity, "မင်္ဂလာပါ၊ " + NAME));
        return activity;
    }

    /** Fills the sign-in form and taps its button. */
    static MainActivity submit(MainActivity activity, String name, String password) {
        List<EditText> fields = views(activity, EditText.class);
        fields.get(0).setText(name);
        fields.get(1).setText(password);
        tap(activity, "အကောင့်ဝင်မည်");
        return activity;
    }

    /** Idles the main looper until the condition holds, failing after 20 seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting; alert " + alert() + (launched == null ? "" : ", screen " + texts(launched.get())));
            try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity, TextView.class)) if (!(view instanceof EditText)) texts.add(view.getText().toString());
        return texts;
    }

    static boolean shows(Activity activity, String text) {
        for (String shown : texts(activity)) if (shown.contains(text)) return true;
        return false;
    }

    /** Taps the shown view whose text is exactly the given one, or its nearest clickable parent. */
    static void tap(Activity activity, String text) {
        for (TextView view : views(activity, TextView.class)) {
            if (!view.getText().toString().equals(text)) continue;
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View parent) target = parent;
            target.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        fail("No view shows " + text + " in " + texts(activity));
    }

    /** The SHA-256 of the data as lowercase hex. */
    static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    /** The message of the newest alert, or null. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
