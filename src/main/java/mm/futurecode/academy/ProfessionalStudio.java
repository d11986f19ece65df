/*
 * The "Professional Android Academy" page: a full workspace frame holding a BrowserPortal that
 * starts on the academy's /professional/ page and is kept to that host. MainActivity forwards
 * pause, resume and activity results, and destroys it on leaving the page, so the next show()
 * makes a new portal.
 */
package mm.futurecode.academy;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

final class ProfessionalStudio {
    private final MainActivity activity;
    /** Null until show() and again after destroy(). */
    private BrowserPortal portal;

    ProfessionalStudio(MainActivity activity) { this.activity = activity; }

    void show() {
        activity.frame("Professional Android Academy", true, true);
        if (portal == null) portal = new BrowserPortal(activity, activity::alert, MainActivity.DEFAULT_SERVER + "/professional/", true);
        View view = portal.view();
        // The kept portal view may still hang in the previous frame, and a view has one parent.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        activity.content.addView(view, new LinearLayout.LayoutParams(-1, -1));
        portal.resume();
    }

    void pause() { if (portal != null) portal.pause(); }

    void resume() { if (portal != null) portal.resume(); }

    void destroy() { if (portal != null) { portal.destroy(); portal = null; } }

    /** False without a live portal, so the creator portal, with the same request codes, gets its own results. */
    boolean onActivityResult(int request, int result, Intent data) {
        return portal != null && portal.onActivityResult(request, result, data);
    }
}
