/*
 * Sign-in, the access check on return, sign-out, the Telegram link and the login help, driven
 * through MainActivity against the stub academy server.
 */
package mm.futurecode.academy;

import static mm.futurecode.academy.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import java.nio.file.Files;
import java.util.Map;

import mm.futurecode.stubs.AcademyServer;
import mm.futurecode.stubs.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test gets a fresh stub server with one account, and the server is stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String LOGIN = "သင်တန်းသား အကောင့်ဝင်ရန်";

    @Before public void server() throws Exception { startServer(); }

    @After public void stopServer() { AcademyServer.stop(); }

    /**
     * The saved session lives in the private "academy" preferences: name and token.
     */
    private static SharedPreferences prefs(MainActivity activity) { return activity.getSharedPreferences("academy", Context.MODE_PRIVATE); }

    @Test public void signInSavesTheSessionAndShowsHome() {
        MainActivity activity = signIn();
        assertEquals(NAME, prefs(activity).getString("name", ""));
        // The saved token must be one the server still counts as live.
        assertTrue(server.live(prefs(activity).getString("token", "")));
        assertTrue(shows(activity, "ဖုန်းပေါ်မှာ APK Build"));
    }

    @Test public void signInRefusesBlankWrongAndOtherPhones() {
        // A blank password is refused on the phone itself.
        MainActivity activity = submit(launch().get(), NAME, "");
        assertEquals("အကောင့်နဲ့ စကားဝှက် ဖြည့်ပါ။", alert());
        Button go = (Button) views(activity, Button.class).get(0);
        // The enabled button shows no request went out.
        assertTrue("nothing was sent", go.isEnabled());
        submit(activity, NAME, "wrong-password");
        // The wrong-password answer comes from the server, and the button is enabled again
        // afterwards.
        until(() -> "အကောင့် သို့မဟုတ် စကားဝှက် မမှန်ပါ။".equals(alert()) && go.isEnabled());
        signIn();
        // A new key store identity plus cleared preferences makes this sign-in look like a second
        // phone.
        AndroidKeyStoreStandIn.newDevice();
        prefs(activity).edit().clear().apply();
        MainActivity other = submit(launch().get(), NAME, PASSWORD);
        until(() -> "ဒီအကောင့်ကို အခြားဖုန်းနဲ့ ချည်ထားပြီးပါပြီ။".equals(alert()));
        // The second phone stays on the sign-in form.
        assertTrue(shows(other, LOGIN));
    }

    @Test public void returningChecksAccessAndOpensTheSavedPage() {
        signIn().open("help");
        MainActivity again = launch().get();
        // A new launch checks access first, then opens the page saved by the last session, here
        // help.
        until(() -> shows(again, "ဖြေရှင်းနည်း ကြည့်ရန်"));
    }

    @Test public void aTokenTheServerForgotSignsOut() throws Exception {
        MainActivity activity = signIn();
        // A new server knows no tokens, so the saved token is now unknown.
        startServer();
        // Pausing and resuming the same activity triggers the access check again.
        launched.pause().stop().start().resume();
        until(() -> shows(activity, LOGIN) && "ပြန်လည်အကောင့်ဝင်ပါ။".equals(alert()));
        assertEquals("", prefs(activity).getString("token", ""));
        // Only the token is cleared; the name is kept for the sign-in form.
        assertEquals(NAME, prefs(activity).getString("name", ""));
    }

    @Test public void anUnreachableServerGivesTheRetryPage() {
        signIn();
        AcademyServer.stop();
        MainActivity again = launch().get();
        // With the server stopped, the access check ends on the retry page.
        until(() -> shows(again, "ချိတ်ဆက်မှု စစ်ဆေးရန်"));
        assertTrue(shows(again, "ပြန်စမ်းရန်"));
    }

    @Test public void signOutEndsTheTokenOnTheServer() {
        MainActivity activity = signIn();
        String token = prefs(activity).getString("token", "");
        tap(activity, "အကောင့်ထွက်ရန်");
        // Sign-out asks first; only the positive button ends the session.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shows(activity, LOGIN));
        // The old token is no longer live on the server.
        assertFalse(server.live(token));
    }

    @Test public void telegramOpensTheServersGroupInTheTelegramApp() {
        MainActivity activity = signIn();
        tap(activity, "သင်ခန်းစာ Telegram Group");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TELEGRAM, view.getDataString());
        // The group link from the server opens in the Telegram app by package.
        assertEquals("org.telegram.messenger", view.getPackage());
    }

    @Test public void aTelegramLinkOffTMeIsRefused() throws Exception {
        // "t.me" appears only in the path of this link, not as its host, and that link is refused.
        AcademyServer.start(Map.of(NAME, PASSWORD), "https://example.com/t.me/group", Files.createTempDirectory("files").toFile());
        MainActivity activity = signIn();
        tap(activity, "သင်ခန်းစာ Telegram Group");
        until(() -> "Telegram link မမှန်ပါ။".equals(alert()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void loginHelpShowsTheTappedAnswer() {
        MainActivity activity = launch().get();
        tap(activity, "အကူအညီ");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] titles = shadowOf(list).getItems();
        // The help list has 9 entries.
        assertEquals(9, titles.length);
        shadowOf(list).clickOnItem(1);
        String answer = alert();
        assertNotNull(answer);
        assertNotEquals(titles[1].toString(), answer);
        // The answer is shown in a new dialog whose text is not the tapped title and is longer
        // than 40 characters.
        assertTrue(answer.length() > 40);
    }
}
