/*
 * The hidden teacher screen that seven quick taps on the logo open: a BrowserPortal started on the
 * academy's /teacher/ page and kept to that host, with its messages shown as toasts. The portal
 * gets the activity's pause, resume, destroy and results, and the back key goes back in it before
 * the screen closes.
 */
package mm.futurecode.academy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class TeacherActivity extends Activity {
    private BrowserPortal portal;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        portal = new BrowserPortal(this, message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show(),
                MainActivity.DEFAULT_SERVER + "/teacher/", true);
        setContentView(portal.view());
    }

    @Override protected void onPause() { portal.pause(); super.onPause(); }

    @Override protected void onResume() { super.onResume(); portal.resume(); }

    @Override protected void onDestroy() { portal.destroy(); super.onDestroy(); }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (!portal.onActivityResult(request, result, data)) super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() { if (!portal.back()) super.onBackPressed(); }
}
