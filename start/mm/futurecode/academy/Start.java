/*
 * The start: launches the app the way a phone does, under Robolectric, against the stub academy
 * server, and prints the texts on screen. With -Daccount=NAME:PASSWORD the server knows that
 * account, and the start signs in through the sign-in form first and prints the home screen.
 * Run by the Maven profile "start" (see README); the normal test run leaves it out.
 */
package mm.futurecode.academy;

import java.nio.file.Files;
import java.util.Map;

import mm.futurecode.stubs.AcademyServer;
import mm.futurecode.stubs.AndroidKeyStoreStandIn;
import mm.futurecode.stubs.WebViewStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        String[] account = System.getProperty("account", "").split(":", 2);
        AndroidKeyStoreStandIn.register();
        WebViewStandIn.install();
        AcademyServer.start(account.length == 2 ? Map.of(account[0], account[1]) : Map.of(),
                "https://t.me/+futureCodeClass", Files.createTempDirectory("academy-files").toFile());
        MainActivity activity = TestApp.launch().get();
        if (account.length == 2) {
            TestApp.submit(activity, account[0], account[1]);
            TestApp.until(() -> TestApp.shows(activity, "မင်္ဂလာပါ၊ ") || TestApp.alert() != null);
        }
        for (String text : TestApp.texts(activity)) System.out.println(text);
        if (TestApp.alert() != null) System.out.println("[alert] " + TestApp.alert());
        AcademyServer.stop();
    }
}
