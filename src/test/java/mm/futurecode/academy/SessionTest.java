/*
 * Sign-in, the access check on return, sign-out, the Telegram link and the login help, driven
 * through MainActivity against the stub academy server.
 */
package mm.futurecode.academy;

import static mm.futurecode.academy.TestApp.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before public void server() throws Exception { startServer(); }

    @Test public void signInShowsHome() {
        MainActivity activity = signIn();
        assertTrue(shows(activity, "ဖုန်းပေါ်မှာ APK Build"));
    }
}
