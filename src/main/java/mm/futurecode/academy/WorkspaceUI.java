/*
 * Drives the workspace screens of the app-building course inside MainActivity: the step tracker,
 * the prompt builder, the template gallery, the AI hand-off, the HTML editor, a locked-down
 * WebView preview, project management, the repair prompt, the checklist and help. Every screen
 * rebuilds its views from `store.current`, a JSON project held by ProjectStore. Edits are written
 * back with `put`/`changed`, which marks the project dirty and schedules a debounced `flush` on
 * the main looper. File import and export leave through system document pickers and come back in
 * `onActivityResult`, routed by request code. Screen switches go through `page`, which also
 * releases the preview WebView when leaving it.
 */
package mm.futurecode.academy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkspaceUI {
    /**
     * Lets handlers throw checked exceptions; `safe` turns an Action into a plain Runnable for
     * button and listener callbacks.
     */
    private interface Action { void run() throws Exception; }
    /**
     * Request codes for the document pickers. `onActivityResult` claims a result by range
     * (IMPORT_HTML through IMPORT_LOGO), so these codes must stay contiguous, and any code added
     * here must fall inside that range and not clash with codes used elsewhere by the activity.
     */
    private static final int IMPORT_HTML = 5201, EXPORT_HTML = 5202, IMPORT_PROJECT = 5203,
            EXPORT_PROJECT = 5204, IMPORT_LOGO = 5205;
    /**
     * Manual checklist labels. Each label's array index becomes its stored key ("check_" + index).
     * Reordering or inserting entries therefore moves saved ticks onto different labels. Index 7
     * is also mirrored into progress "apk" by `checklist`.
     */
    private static final String[] CHECKS = {"\u1019\u103c\u1014\u103a\u1019\u102c\u1005\u102c\u1014\u103e\u1004\u1037\u103a \u1005\u102c\u101c\u102f\u1036\u1038\u1021\u101b\u103d\u101a\u103a \u1016\u1010\u103a\u101b\u101c\u103d\u101a\u103a\u101e\u100a\u103a",
            "\u1001\u101c\u102f\u1010\u103a\u104a menu \u1014\u103e\u1004\u1037\u103a Back \u1021\u101c\u102f\u1015\u103a\u101c\u102f\u1015\u103a\u101e\u100a\u103a",
            "\u1016\u103c\u100a\u1037\u103a\u101b\u1014\u103a\u1021\u1001\u103b\u1000\u103a\u1014\u103e\u1004\u1037\u103a \u1021\u1019\u103e\u102c\u1038\u1015\u103c\u1005\u102c \u1019\u103e\u1014\u103a\u101e\u100a\u103a",
            "Contact / link \u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1000\u102d\u102f\u101a\u103a\u1010\u102d\u102f\u1004\u103a\u1005\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u103c\u102e",
            "\u1015\u102f\u1036\u1014\u103e\u1004\u1037\u103a logo \u1019\u1015\u103b\u1000\u103a\u104a \u1014\u1019\u1030\u1014\u102c\u1021\u1001\u103b\u1000\u103a\u1019\u103b\u102c\u1038 \u1015\u103c\u1004\u103a\u1015\u103c\u102e\u1038\u1015\u103c\u102e",
            "\u1016\u102f\u1014\u103a\u1038\u101e\u1031\u1038\u101e\u1031\u1038\u1010\u103d\u1004\u103a \u1018\u1031\u1038\u101c\u103d\u1014\u103a\u104d \u1019\u1016\u103c\u1005\u103a\u1015\u102b",
            "\u1021\u1004\u103a\u1010\u102c\u1014\u1000\u103a\u1015\u103c\u1010\u103a\u1001\u103b\u102d\u1014\u103a / error \u1021\u1001\u103c\u1031\u1021\u1014\u1031 \u1005\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u103c\u102e",
            "APK \u1011\u102f\u1010\u103a\u1015\u103c\u102e\u1038 \u1016\u102f\u1014\u103a\u1038\u1019\u103e\u102c install \u101c\u102f\u1015\u103a\u1005\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u103c\u102e"};
    /**
     * Help entries as {title, body} pairs. `help` shows them as sections, and `loginHelp` lists
     * only the titles, then shows the body of the tapped row by the same index.
     */
    private static final String[][] FAQ = {{"\u1021\u1000\u1031\u102c\u1004\u1037\u103a \u101d\u1004\u103a\u1019\u101b\u101c\u103b\u103e\u1004\u103a",
            "\u1006\u101b\u102c\u1015\u1031\u1038\u1011\u102c\u1038\u101e\u1031\u102c \u101e\u1004\u103a\u1010\u1014\u103a\u1038\u101e\u102c\u1038\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1014\u1032\u1037 \u101d\u1004\u103a\u1015\u102b\u104b \u1005\u102c\u101c\u102f\u1036\u1038\u1021\u1000\u103c\u102e\u1038\u1021\u101e\u1031\u1038\u1014\u103e\u1004\u1037\u103a \u1005\u1000\u102c\u1038\u101d\u103e\u1000\u103a\u1005\u1005\u103a\u1015\u102b\u104b \u1006\u101b\u102c admin account \u1014\u1032\u1037 \u101e\u1004\u103a\u1010\u1014\u103a\u1038\u101e\u102c\u1038\u1014\u1031\u101b\u102c\u1010\u103d\u1004\u103a \u101d\u1004\u103a\u1019\u101b\u1015\u102b\u104b \u1021\u1004\u103a\u1010\u102c\u1014\u1000\u103a\u1005\u1005\u103a\u1015\u103c\u102e\u1038 \u1001\u100f\u1005\u1031\u102c\u1004\u1037\u103a\u1000\u102c \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1015\u102b\u104b"},
            {"\u1016\u102f\u1014\u103a\u1038\u1015\u103c\u1031\u102c\u1004\u103a\u1038 / App \u1016\u103b\u1000\u103a\u1015\u103c\u102e\u1038 \u1015\u103c\u1014\u103a\u1010\u1004\u103a\u101c\u103b\u103e\u1004\u103a",
            "\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1015\u1031\u1038\u1011\u102c\u1038\u101e\u1031\u102c \u1006\u101b\u102c\u1000\u102d\u102f \u1016\u102f\u1014\u103a\u1038\u1015\u103c\u1031\u102c\u1004\u103a\u1038\u1001\u103d\u1004\u1037\u103a/reset \u1010\u1031\u102c\u1004\u103a\u1038\u1015\u102b\u104b Update \u1021\u1010\u103d\u1000\u103a APK \u1021\u101f\u1031\u102c\u1004\u103a\u1038\u1000\u102d\u102f \u1019\u1016\u103b\u1000\u103a\u1018\u1032 \u1021\u101e\u1005\u103a\u1010\u1004\u103a\u1015\u102b\u104b Project \u1019\u103b\u102c\u1038\u1000\u102d\u102f backup \u1021\u101b\u1004\u103a\u101e\u102d\u1019\u103a\u1038\u1015\u102b\u104b"},
            {"Prompt \u101a\u1030\u1015\u103c\u102e\u1038 \u1018\u102c\u101c\u102f\u1015\u103a\u101b\u1019\u101c\u1032",
            "AI \u1014\u1032\u1037 HTML \u1011\u102f\u1010\u103a\u101b\u1014\u103a \u1019\u103e\u102c AI \u1010\u1005\u103a\u1001\u102f\u101b\u103d\u1031\u1038\u1015\u102b\u104b Prompt \u1000\u102d\u102f paste \u101c\u102f\u1015\u103a\u1015\u103c\u102e\u1038 index.html \u1021\u1015\u103c\u100a\u1037\u103a\u1021\u1005\u102f\u1036 \u1010\u1031\u102c\u1004\u103a\u1038\u1015\u102b\u104b \u101b\u101c\u102c\u101e\u100a\u1037\u103a code \u1000\u102d\u102f HTML \u1011\u100a\u1037\u103a\u101e\u1031\u102c\u1014\u1031\u101b\u102c\u1019\u103e\u102c \u1015\u103c\u1014\u103a\u1011\u100a\u1037\u103a\u1015\u103c\u102e\u1038 Preview \u1000\u103c\u100a\u1037\u103a\u1015\u102b\u104b AI \u1006\u102e\u101e\u102d\u102f\u1037 \u1021\u101c\u102d\u102f\u1021\u101c\u103b\u1031\u102c\u1000\u103a \u1019\u1015\u102d\u102f\u1037\u1015\u102b\u104b"},
            {"AI \u1021\u1001\u1019\u1032\u1037\u1001\u103d\u1004\u1037\u103a\u1015\u103c\u102f\u1001\u103b\u1000\u103a \u1015\u103c\u100a\u1037\u103a\u101c\u103b\u103e\u1004\u103a",
            "\u1001\u103d\u1004\u1037\u103a\u1015\u103c\u102f\u1001\u103b\u1000\u103a \u1015\u103c\u1014\u103a\u101b\u101e\u100a\u1037\u103a\u1021\u1001\u103b\u102d\u1014\u103a\u1011\u102d \u1005\u1031\u102c\u1004\u1037\u103a\u1015\u102b\u104a \u101e\u102d\u102f\u1037\u1019\u101f\u102f\u1010\u103a \u1021\u1001\u103c\u102c\u1038\u101b\u101b\u103e\u102d\u1014\u102d\u102f\u1004\u103a\u101e\u1031\u102c AI \u1000\u102d\u102f \u101b\u103d\u1031\u1038\u1015\u102b\u104b \u1021\u101e\u102f\u1036\u1038\u1015\u103c\u102f\u1001\u103d\u1004\u1037\u103a\u101e\u100a\u103a \u1019\u102d\u1019\u102d AI account\u104a \u1014\u102d\u102f\u1004\u103a\u1004\u1036\u1014\u103e\u1004\u1037\u103a provider \u1015\u1031\u102b\u103a\u1019\u1030\u1010\u100a\u103a\u101e\u100a\u103a\u104b Paid plan \u101d\u101a\u103a\u1005\u101b\u102c\u1019\u101c\u102d\u102f\u1015\u102b\u104b"},
            {"HTML \u1016\u102d\u102f\u1004\u103a \u1018\u101a\u103a\u101c\u102d\u102f\u101e\u102d\u1019\u103a\u1038\u1019\u101c\u1032",
            "HTML \u1011\u100a\u1037\u103a\u101e\u1031\u102c\u1014\u1031\u101b\u102c\u1019\u103e index.html \u101e\u102d\u1019\u103a\u1038\u101b\u1014\u103a \u1000\u102d\u102f\u1014\u103e\u102d\u1015\u103a\u1015\u103c\u102e\u1038 \u1016\u102d\u102f\u1004\u103a\u1011\u102c\u1038\u1019\u100a\u1037\u103a\u1014\u1031\u101b\u102c \u101b\u103d\u1031\u1038\u1015\u102b\u104b \u1019\u103c\u1014\u103a\u1019\u102c\u1005\u102c\u1021\u1010\u103d\u1000\u103a UTF-8 HTML \u1016\u102d\u102f\u1004\u103a\u1000\u102d\u102f \u101e\u102f\u1036\u1038\u1015\u102b\u104b AI \u1015\u1031\u1038\u101e\u100a\u1037\u103a code \u1021\u1005\u1019\u103e\u1021\u1006\u102f\u1036\u1038 \u1015\u103c\u100a\u1037\u103a\u1021\u1031\u102c\u1004\u103a \u1000\u1030\u1038\u1015\u102b\u104b"},
            {"Preview \u1019\u103e\u102c \u1015\u102f\u1036 / Login \u1019\u101b\u101c\u103b\u103e\u1004\u103a",
            "\u1015\u103c\u1004\u103a\u1015 HTTPS \u1015\u102f\u1036\u104a font\u104a CSS \u1021\u1010\u103d\u1000\u103a online assets \u1000\u102d\u102f \u1016\u103d\u1004\u1037\u103a\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b Preview \u1019\u103e API login/payment\u104a external JavaScript \u1014\u103e\u1004\u1037\u103a \u1012\u1031\u1010\u102c\u1021\u1019\u103c\u1032\u101e\u102d\u1019\u103a\u1038\u1001\u103c\u1004\u103a\u1038\u1000\u102d\u102f \u1019\u1005\u1019\u103a\u1038\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u104b \u1010\u1000\u101a\u1037\u103a\u1011\u102f\u1010\u103a\u1011\u102c\u1038\u101e\u1031\u102c App \u1019\u103e\u102c \u1011\u1015\u103a\u1005\u1019\u103a\u1038\u1015\u102b\u104b"},
            {"App \u1016\u1014\u103a\u1010\u102e\u1038\u101e\u100a\u1037\u103a Account",
            "\u101e\u1004\u103a\u1010\u1014\u103a\u1038\u101e\u102c\u1038\u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1014\u1032\u1037 App \u1016\u1014\u103a\u1010\u102e\u1038\u101e\u100a\u1037\u103a \u101d\u1014\u103a\u1006\u1031\u102c\u1004\u103a\u1019\u103e\u102f account \u101e\u100a\u103a \u101e\u102e\u1038\u1001\u103c\u102c\u1038\u1016\u103c\u1005\u103a\u101e\u100a\u103a\u104b App \u101c\u102f\u1015\u103a\u101b\u1014\u103a\u1014\u1031\u101b\u102c\u1019\u103e\u102c \u1019\u102d\u1019\u102d account \u1014\u1032\u1037 \u101d\u1004\u103a\u1015\u102b\u104b HTML \u1016\u102d\u102f\u1004\u103a\u104a icon \u1014\u103e\u1004\u1037\u103a app \u1014\u102c\u1019\u100a\u103a\u1010\u102d\u102f\u1037\u1000\u102d\u102f \u101e\u1010\u103a\u1019\u103e\u1010\u103a\u1015\u103c\u102e\u1038 provider \u104f \u101c\u1000\u103a\u101b\u103e\u102d\u1021\u1006\u1004\u1037\u103a\u1019\u103b\u102c\u1038\u1021\u1010\u102d\u102f\u1004\u103a\u1038 APK \u1011\u102f\u1010\u103a\u1015\u102b\u104b"},
            {"Telegram \u101d\u1004\u103a\u1019\u101b\u101c\u103b\u103e\u1004\u103a",
            "Telegram app \u1014\u103e\u1004\u1037\u103a \u1021\u1004\u103a\u1010\u102c\u1014\u1000\u103a \u1005\u1005\u103a\u1015\u102b\u104b Group invite / \u101d\u1004\u103a\u1001\u103d\u1004\u1037\u103a\u1021\u1010\u103d\u1000\u103a \u1021\u1000\u1031\u102c\u1004\u1037\u103a\u1015\u1031\u1038\u1011\u102c\u1038\u101e\u1031\u102c\u1006\u101b\u102c\u1000\u102d\u102f \u1019\u1031\u1038\u1015\u102b\u104b App account \u101d\u1004\u103a\u1001\u103d\u1004\u1037\u103a\u1014\u1032\u1037 Telegram membership \u101e\u100a\u103a \u101e\u102e\u1038\u1001\u103c\u102c\u1038\u1016\u103c\u1005\u103a\u101e\u100a\u103a\u104b"},
            {"APK install \u1019\u101b\u101c\u103b\u103e\u1004\u103a",
            "Download \u1015\u103c\u100a\u1037\u103a\u1019\u1015\u103c\u100a\u1037\u103a\u1014\u103e\u1004\u1037\u103a \u1016\u102f\u1014\u103a\u1038\u101c\u103d\u1010\u103a\u1014\u1031\u101b\u102c \u1005\u1005\u103a\u1015\u102b\u104b \u101a\u102f\u1036\u1000\u103c\u100a\u103a\u101b\u101e\u1031\u102c APK \u1016\u102d\u102f\u1004\u103a\u101e\u102c \u101e\u102f\u1036\u1038\u1015\u102b\u104b Android 8.0 \u1014\u103e\u1004\u1037\u103a\u1021\u1011\u1000\u103a \u101c\u102d\u102f\u101e\u100a\u103a\u104b App \u1021\u101f\u1031\u102c\u1004\u103a\u1038\u1014\u103e\u1004\u1037\u103a signing key \u1019\u1010\u1030\u101c\u103b\u103e\u1004\u103a update \u1019\u1010\u1004\u103a\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u104b \u1012\u1031\u1010\u102c\u1019\u1016\u103b\u1000\u103a\u1019\u102e \u1006\u101b\u102c\u1000\u102d\u102f \u1019\u1031\u1038\u1015\u102b\u104b"}};

    /**
     * Owner of all views. Every screen appends to `activity.content` after `activity.frame` has
     * set up the page.
     */
    private final MainActivity activity;
    /**
     * The current preview WebView, or null when no preview screen is built. It is created in
     * `preview` and released only through `destroyPreview`.
     */
    private WebView preview;
    /**
     * Main-looper handler that runs the debounced autosave, so `flush` always executes on the UI
     * thread with the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so `removeCallbacks(saveLater)` can cancel the exact save that
     * `changed` posted earlier.
     */
    private final Runnable saveLater = this::flush;
    /**
     * Null until `ensureOwner` runs and again after `clearOwner`. Every screen except help reads
     * it without a null check, so screens must only be opened while an owner is set.
     */
    private ProjectStore store;
    /**
     * `sampleHtml` carries rendered template HTML from the gallery to the "sample" preview.
     * `pendingExport` holds the text waiting for the user to pick a save location. `previewCode`
     * is the HTML the preview WebView reloads when the online toggle changes.
     */
    private String owner = "", sampleHtml = "", pendingExport = "", previewCode = "";
    /**
     * Volatile because `shouldInterceptRequest` reads it on a WebView background thread, while
     * `loadPreview` writes it on the UI thread.
     */
    private volatile boolean onlineAssets;
    /**
     * True while `store.current` holds changes not yet saved. It is cleared only after
     * `store.save()` succeeds, so a failed save is retried on the next flush.
     */
    private boolean dirty;
    /**
     * Gallery filter state lives on this object rather than in views, so the search text, the
     * chosen category and the expanded categories survive when the templates page is rebuilt.
     */
    private String gallerySearch = "";
    private int galleryCategory = 0;
    private final Set<String> galleryExpanded = new HashSet<>();

    WorkspaceUI(MainActivity activity) { this.activity = activity; }
    /**
     * Any exception from the action becomes an alert showing its message. When the message is
     * null, a fixed fallback text is shown instead, so a failure never crashes the callback.
     */
    private Runnable safe(Action action) { return () -> {
        try { action.run(); } catch (Exception error) {
            activity.alert(error.getMessage() == null ? "\u101c\u102f\u1015\u103a\u1006\u1031\u102c\u1004\u103a\u104d\u1019\u101b\u1015\u102b\u104b" : error.getMessage());
        }
    }; }

    /**
     * Switches project storage to another owner. Calling it again with the same owner does
     * nothing. Pending edits are flushed first, while `store` still points at the old owner;
     * replacing the store before flushing would leave those dirty changes to be saved against the
     * new owner's store.
     */
    void ensureOwner(String value) throws Exception {
        if (store != null && owner.equals(value)) return;
        flush();
        store = new ProjectStore(activity, activity.prefs, value);
        owner = value;
    }
    /**
     * Saves anything pending, then forgets the store, the owner and the cached sample HTML, and
     * releases any preview WebView.
     */
    void clearOwner() { flush(); store = null; owner = ""; sampleHtml = ""; destroyPreview(); }
    /**
     * Cancels the scheduled autosave first, so a save already done here is not repeated 400 ms
     * later. Nothing is written when the project is clean or there is no store.
     */
    void flush() {
        handler.removeCallbacks(saveLater);
        if (!dirty || store == null) return;
        try { store.save(); dirty = false; } catch (Exception error) {
            activity.alert("Project \u101e\u102d\u1019\u103a\u1038\u104d\u1019\u101b\u1015\u102b\u104b " + error.getMessage());
        }
    }
    /**
     * Debounced autosave. Each change restarts a 400 ms timer. When a user types five characters
     * 100 ms apart, only one save runs, 400 ms after the last keystroke.
     */
    private void changed() { dirty = true; handler.removeCallbacks(saveLater); handler.postDelayed(saveLater, 400); }
    /**
     * Shorthand for every project edit: write the key into the live project JSON, then schedule a
     * save. It needs a non-null `store`.
     */
    private void put(String key, Object value) throws Exception { store.current.put(key, value); changed(); }
    /**
     * Only `onTextChanged` is used, so the callback gets the full text after every edit. That
     * includes programmatic `setText` calls such as the clipboard paste in `editor`.
     */
    private void watch(EditText field, Consumer<String> callback) {
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) { callback.accept(text.toString()); }
            public void afterTextChanged(Editable editable) {}
        });
    }
    /**
     * Falls back to a fixed default title when the project has none.
     */
    private String title() { return store.current.optString("title", "\u1000\u103b\u103d\u1014\u103a\u102f\u1015\u103a\u104f App"); }
    /**
     * Returns a copy made by serialising and reparsing, so a visual editor can change it freely
     * without touching `store.current` until it calls `saveVisual`. A project with no "visual"
     * entry gets `VisualDocument.fresh()`.
     */
    JSONObject visualDocument() throws Exception {
        JSONObject value = store.current.optJSONObject("visual");
        return value == null ? VisualDocument.fresh() : new JSONObject(value.toString());
    }
    /**
     * These setters flush at once instead of waiting for the debounce, so the data is on disk
     * before the caller moves on.
     */
    void saveVisual(JSONObject visual) throws Exception { put("visual", visual); flush(); }
    void buildSource(String source) throws Exception { put("buildSource", source); flush(); }
    /**
     * Takes a snapshot before overwriting "code", so the HTML it replaces can be brought back from
     * `history`. It then switches the build source to "html".
     */
    void visualToCode(String html) throws Exception { store.snapshot(); put("code", html); put("buildSource", "html"); flush(); }
    /**
     * Flushes first so the copy matches what is saved. The copy is independent of later edits.
     */
    JSONObject buildProject() throws Exception { flush(); return new JSONObject(store.current.toString()); }
    void buildSettings(String packageName, String version, int code, String website) throws Exception {
        put("apkPackage", packageName); put("apkVersion", version); put("apkCode", code);
        put("apkWebsite", website); flush();
    }

    /**
     * Counts how many of the five progress keys are true. For example, with "template" and "html"
     * marked and the rest unset, the label shows 2 / 5. Keys that are missing count as false.
     */
    String progressLabel() throws Exception {
        JSONObject progress = store.object("progress");
        String[] keys = {"template", "prompt", "html", "preview", "apk"};
        int done = 0; for (String key : keys) if (progress.optBoolean(key)) done++;
        return "\u101e\u1004\u1037\u103a\u1015\u1011\u1019 App \u00b7 " + done + " / 5 \u1021\u1006\u1004\u1037\u103a \u1019\u103e\u1010\u103a\u1011\u102c\u1038\u101e\u100a\u103a";
    }
    /**
     * Marks a progress step done. The "progress" object is written through `store.object` and then
     * scheduled for saving.
     */
    private void mark(String key) throws Exception { store.object("progress").put(key, true); changed(); }

    /**
     * Every screen switch except to a preview screen destroys the WebView, so a hidden preview
     * never keeps running. A preview screen replaces its own WebView inside `preview`. Unknown
     * names fall back to the home screen.
     */
    void page(String name) throws Exception {
        if (!name.equals("preview") && !name.equals("sample")) destroyPreview();
        switch (name) {
            case "start": start(); break;
            case "builder": builder(); break;
            case "templates": templates(); break;
            case "ai": ai(); break;
            case "editor": editor(); break;
            case "preview": preview(false); break;
            case "sample": preview(true); break;
            case "projects": projects(); break;
            case "repair": repair(); break;
            case "checklist": checklist(); break;
            case "help": help(); break;
            default: activity.open("home");
        }
    }

    private void intro(String title, String body) {
        activity.text(activity.content, title, 18, MainActivity.INK, true);
        activity.text(activity.content, body, 14, MainActivity.MUTED, false);
    }

    /**
     * Five step cards built from parallel arrays. Index i links the card title `names[i]`, its
     * hint `help[i]`, its progress key `done[i]` and the page its button opens, `pages[i]`. The
     * arrays must stay the same length and in the same order.
     */
    private void start() throws Exception {
        activity.frame("\u1015\u1011\u1019\u1006\u102f\u1036\u1038 App \u1005\u101c\u102f\u1015\u103a\u1019\u101a\u103a", true);
        intro(progressLabel(), "\u1010\u1005\u103a\u1006\u1004\u1037\u103a\u1001\u103b\u1004\u103a\u1038 \u101c\u102f\u1015\u103a\u1015\u102b\u104b \u1014\u102c\u1038\u1019\u101c\u100a\u103a\u101e\u100a\u1037\u103a\u1014\u1031\u101b\u102c\u1019\u103e\u102c \u1014\u1019\u1030\u1014\u102c\u101b\u103d\u1031\u1038\u1015\u103c\u102e\u1038 \u1005\u1019\u103a\u1038\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b");
        String[] pages = {"templates", "builder", "ai", "editor", "checklist"};
        String[] done = {"template", "prompt", "html", "preview", "apk"};
        String[] names = {
                "\u1041\u104b \u1014\u1019\u1030\u1014\u102c\u1010\u1005\u103a\u1001\u102f \u101b\u103d\u1031\u1038\u1015\u102b", "\u1042\u104b \u1019\u102d\u1019\u102d App \u1021\u1010\u103d\u1000\u103a Prompt \u101a\u1030\u1015\u102b",
                "\u1043\u104b AI \u1006\u102e\u1000 HTML code \u101a\u1030\u1015\u102b", "\u1044\u104b HTML \u1000\u102d\u102f Preview \u1019\u103e\u102c \u1005\u1019\u103a\u1038\u1015\u102b",
                "\u1045\u104b \u1015\u103c\u1014\u103a\u1005\u1005\u103a\u1015\u103c\u102e\u1038 APK \u1016\u1014\u103a\u1010\u102e\u1038\u1015\u102b"};
        String[] help = {"\u1005\u101e\u1030\u1021\u1010\u103d\u1000\u103a \u1000\u102d\u102f\u101a\u103a\u101b\u1031\u1038\u1021\u1000\u103b\u1009\u103a\u1038 App \u1000\u1014\u1031 \u1005\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b",
                "\u1014\u102c\u1019\u100a\u103a\u1014\u103e\u1004\u1037\u103a \u1021\u1001\u103c\u1031\u1001\u1036\u1021\u1001\u103b\u1000\u103a\u1019\u103b\u102c\u1038 \u1016\u103c\u100a\u1037\u103a\u1015\u102b\u104b", "Prompt \u1000\u1030\u1038 \u2192 AI \u1019\u103e\u102c paste \u2192 HTML code \u1021\u1015\u103c\u100a\u1037\u103a\u1021\u1005\u102f\u1036 \u1000\u1030\u1038\u1015\u102b\u104b",
                "HTML \u1011\u100a\u1037\u103a\u104a \u1001\u101c\u102f\u1010\u103a\u1014\u103e\u1004\u1037\u103a \u1019\u103c\u1014\u103a\u1019\u102c\u1005\u102c\u1000\u102d\u102f \u1014\u103e\u102d\u1015\u103a\u1005\u1019\u103a\u1038\u1015\u102b\u104b", "\u1019\u1016\u103c\u1014\u1037\u103a\u1001\u1004\u103a \u1005\u1005\u103a\u101b\u1014\u103a\u1005\u102c\u101b\u1004\u103a\u1038 \u1015\u103c\u102e\u1038\u1019\u103e App \u101c\u102f\u1015\u103a\u101b\u1014\u103a\u1000\u102d\u102f \u101e\u102f\u1036\u1038\u1015\u102b\u104b"};
        for (int i = 0; i < names.length; i++) {
            LinearLayout card = activity.card();
            activity.text(card, names[i], 18, MainActivity.INK, true);
            activity.text(card, help[i], 14, MainActivity.MUTED, false);
            CheckBox check = new CheckBox(activity); check.setText("\u1012\u102e\u1021\u1006\u1004\u1037\u103a \u101c\u102f\u1015\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e"); check.setTextColor(MainActivity.INK);
            // The saved state is applied before the listener is attached, so building the card
            // does not fire a write and mark the project dirty.
            check.setChecked(store.object("progress").optBoolean(done[i])); card.addView(check);
            int index = i;
            // Ticking or unticking writes the matching progress key directly. The last card shares
            // key "apk" with checklist item 7, so either screen updates the other.
            check.setOnCheckedChangeListener((button, value) -> safe(() -> {
                store.object("progress").put(done[index], value); changed();
            }).run());
            activity.button(card, "\u1012\u102e\u1021\u1006\u1004\u1037\u103a \u101c\u102f\u1015\u103a\u1019\u101a\u103a", () -> activity.open(pages[index]));
        }
        activity.button(activity.content, "\u1016\u102f\u1014\u103a\u1038\u1015\u1031\u102b\u103a\u1019\u103e\u102c APK Build \u101c\u102f\u1015\u103a\u101b\u1014\u103a", () -> activity.open("buildapk"));
    }

    /**
     * Two modes chosen by the "easy" flag, which defaults to true. Easy mode shows a template
     * spinner plus five fixed questions. Advanced mode pages through the five PromptBuilderSpec
     * sections one at a time.
     */
    private void builder() throws Exception {
        activity.frame("App Prompt Builder", true);
        boolean easy = store.current.optBoolean("easy", true);
        intro(title(), easy ? "\u1021\u1001\u103c\u1031\u1001\u1036\u1019\u1031\u1038\u1001\u103d\u1014\u103a\u1038 \u1046 \u1001\u102f\u1014\u1032\u1037 \u1005\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b \u1019\u101e\u102d\u101e\u1031\u1038\u1010\u102c\u1000\u102d\u102f \u1014\u1019\u1030\u1014\u102c\u1021\u1000\u103c\u1036\u1015\u103c\u102f\u1001\u103b\u1000\u103a\u1021\u1010\u102d\u102f\u1004\u103a\u1038 \u101e\u102f\u1036\u1038\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b" : "\u101c\u102d\u102f\u1021\u1015\u103a\u101e\u1031\u102c\u1021\u1001\u103b\u1000\u103a\u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1021\u101e\u1031\u1038\u1005\u102d\u1010\u103a \u1016\u103c\u100a\u1037\u103a\u1015\u102b\u104b * \u1015\u102b\u101e\u1031\u102c\u1021\u1001\u103b\u1000\u103a\u1019\u103b\u102c\u1038 \u101c\u102d\u102f\u1021\u1015\u103a\u101e\u100a\u103a\u104b");
        activity.button(activity.content, easy ? "\u1021\u101e\u1031\u1038\u1005\u102d\u1010\u103a\u1019\u102f\u1012\u103a \u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a" : "\u1021\u101c\u103d\u101a\u103a\u1019\u102f\u1012\u103a \u1015\u103c\u1014\u103a\u101e\u102f\u1036\u1038\u101b\u1014\u103a",
                safe(() -> { put("easy", !easy); activity.open("builder"); }));
        LinearLayout card = activity.card();
        if (easy) {
            activity.text(card, "\u1041\u104b \u1018\u101a\u103a\u101c\u102d\u102f App \u1016\u1014\u103a\u1010\u102e\u1038\u1019\u101c\u1032", 15, MainActivity.INK, true);
            Spinner templates = new Spinner(activity);
            templates.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, TemplateCatalog.TITLES));
            // The selected position is stored directly as the "template" value. `generate` later
            // uses it to look up default answers for blank fields.
            templates.setSelection(store.current.optInt("template", 0)); card.addView(templates,
                    new LinearLayout.LayoutParams(-1, activity.dp(54)));
            templates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { safe(() -> put("template", position)).run(); }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            answerField(card, "name", "\u1042\u104b App \u1014\u102c\u1019\u100a\u103a *", "\u1025\u1015\u1019\u102c \u2014 \u1019\u1031\u102c\u1004\u103a\u1019\u1031\u102c\u1004\u103a\u104f App", 1, "");
            answerField(card, "audience", "\u1043\u104b \u1018\u101a\u103a\u101e\u1030\u1010\u103d\u1031 \u101e\u102f\u1036\u1038\u1019\u101c\u1032", "\u1019\u101e\u102d\u101e\u1031\u1038\u101c\u103b\u103e\u1004\u103a \u1014\u1019\u1030\u1014\u102c\u1021\u1010\u102d\u102f\u1004\u103a\u1038 \u101e\u102f\u1036\u1038\u1015\u1031\u1038\u1019\u100a\u103a", 2, "");
            answerField(card, "style", "\u1044\u104b \u101c\u102d\u102f\u1001\u103b\u1004\u103a\u101e\u1031\u102c \u1015\u102f\u1036\u1005\u1036", "\u101b\u102d\u102f\u1038\u101b\u103e\u1004\u103a\u1038 / \u1001\u1031\u1010\u103a\u1019\u102e / \u101e\u1004\u1037\u103a\u1010\u1031\u102c\u103a\u1010\u102c \u101b\u103d\u1031\u1038\u1015\u1031\u1038\u1015\u102b", 2, "\u1001\u1031\u1010\u103a\u1019\u102e\u104a \u101b\u102d\u102f\u1038\u101b\u103e\u1004\u103a\u1038\u1015\u103c\u102e\u1038 \u1016\u1010\u103a\u101b\u101c\u103d\u101a\u103a\u101b\u1014\u103a");
            answerField(card, "colors", "\u1045\u104b \u1021\u101b\u1031\u102c\u1004\u103a\u1014\u103e\u1004\u1037\u103a Logo", "\u1021\u101b\u1031\u102c\u1004\u103a\u104a \u101e\u1004\u103a\u1039\u1000\u1031\u1010\u104a logo \u1015\u102f\u1036\u1005\u1036\u104b \u1019\u101b\u103e\u102d\u101e\u1031\u1038\u101c\u103b\u103e\u1004\u103a \u101b\u103d\u1031\u1038\u1015\u1031\u1038\u1015\u102b", 2, "");
            answerField(card, "contact", "\u1046\u104b \u1006\u1000\u103a\u101e\u103d\u101a\u103a\u101b\u1014\u103a Link", "\u1019\u102d\u1019\u102d\u101b\u103e\u102d\u1015\u103c\u102e\u1038\u101e\u102c\u1038 Telegram / Facebook / \u1016\u102f\u1014\u103a\u1038\u104b \u1019\u101b\u103e\u102d\u101c\u103b\u103e\u1004\u103a \u1001\u103b\u1014\u103a\u1011\u102c\u1038\u1015\u102b", 2, "");
        } else {
            // Clamps the stored step to 0–4 so a bad or out-of-range value cannot index past
            // SECTIONS. For example, a stored 7 shows the last section, and -1 shows the first.
            int step = Math.max(0, Math.min(4, store.current.optInt("step", 0)));
            activity.text(card, "\u1021\u1006\u1004\u1037\u103a " + (step + 1) + " / 5 \u00b7 " + PromptBuilderSpec.SECTIONS[step], 17, MainActivity.INK, true);
            for (PromptBuilderSpec.Field field : PromptBuilderSpec.FIELDS) if (field.section == step) {
                answerField(card, field.id, field.label + (field.required ? " *" : ""), field.hint, field.multiline ? 3 : 1, field.defaultValue);
                // Only optional fields get this button. It stores an empty answer and rebuilds the
                // page, so the field is redrawn from what `store.getAnswer` returns for it.
                if (!field.required) activity.button(card, "\u1019\u101e\u102d\u101e\u1031\u1038\u1015\u102b \u2014 \u1021\u1000\u103c\u1036\u1015\u103c\u102f\u1001\u103b\u1000\u103a\u101e\u102f\u1036\u1038\u101b\u1014\u103a", safe(() -> {
                    store.setAnswer(field.id, ""); changed(); activity.open("builder");
                }));
            }
            // Back and next only change the stored step and rebuild. The system back key does the
            // same through `back`.
            if (step > 0) activity.button(card, "\u1014\u1031\u102c\u1000\u103a\u101e\u102d\u102f\u1037", safe(() -> { put("step", step - 1); activity.open("builder"); }));
            if (step < 4) activity.button(card, "\u1006\u1000\u103a\u101e\u103d\u102c\u1038\u101b\u1014\u103a", safe(() -> { put("step", step + 1); activity.open("builder"); }));
        }
        activity.button(activity.content, "Prompt \u101a\u1030\u1019\u101a\u103a", safe(this::generate));
        activity.button(activity.content, "Project \u1021\u101e\u1005\u103a\u1005\u1019\u100a\u103a", this::newProject);
        activity.button(activity.content, "\u1016\u103c\u100a\u1037\u103a\u1011\u102c\u1038\u101e\u1031\u102c \u1021\u1016\u103c\u1031\u1019\u103b\u102c\u1038 \u101b\u103e\u1004\u103a\u1038\u101b\u1014\u103a", () -> new AlertDialog.Builder(activity)
                .setMessage("\u1012\u102e Project \u104f \u1021\u1016\u103c\u1031\u1019\u103b\u102c\u1038\u1014\u103e\u1004\u1037\u103a Prompt \u1000\u102d\u102f \u101b\u103e\u1004\u103a\u1038\u1019\u101c\u102c\u1038? HTML \u1014\u103e\u1004\u1037\u103a logo \u1000\u102d\u102f \u1006\u1000\u103a\u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u1019\u100a\u103a\u104b")
                .setNegativeButton("\u1019\u101b\u103e\u1004\u103a\u1038\u1015\u102b", null).setPositiveButton("\u101b\u103e\u1004\u103a\u1038\u1019\u100a\u103a", (d, w) -> safe(() -> {
                    put("answers", new JSONObject()); put("prompt", ""); store.object("progress").put("prompt", false);
                    put("step", 0); activity.open("builder"); }).run()).show());
    }
    /**
     * Shows the stored answer, or `fallback` when there is none, and saves every keystroke back
     * through `store.setAnswer`.
     */
    private void answerField(LinearLayout parent, String id, String title, String hint, int lines, String fallback) throws Exception {
        watch(activity.field(parent, title, hint, store.getAnswer(id, fallback), lines, 2000),
                value -> safe(() -> { store.setAnswer(id, value); changed(); }).run());
    }
    /**
     * Collects an answer for every spec field in FIELDS order; the LinkedHashMap keeps that order
     * for `compose`. In easy mode, blank answers are then filled from the chosen template's
     * defaults, so a user who only named the app can still get a prompt.
     */
    private void generate() throws Exception {
        Map<String, String> answers = new LinkedHashMap<>();
        for (PromptBuilderSpec.Field field : PromptBuilderSpec.FIELDS) answers.put(field.id, store.getAnswer(field.id, field.defaultValue));
        if (store.current.optBoolean("easy", true)) for (Map.Entry<String, String> item : TemplateCatalog.answers(store.current.optInt("template")).entrySet())
            if (answers.get(item.getKey()) == null || answers.get(item.getKey()).trim().isEmpty()) answers.put(item.getKey(), item.getValue());
        PromptBuilderSpec.Field missing = PromptBuilderSpec.firstMissing(answers);
        // On a missing required field, the step is moved to that field's section. Advanced mode
        // reopens the builder on that section. Easy mode only alerts, because all its questions
        // are already on one page.
        if (missing != null) {
            put("step", missing.section);
            if (!store.current.optBoolean("easy", true)) activity.open("builder");
            activity.alert(missing.label + " \u1000\u102d\u102f \u1016\u103c\u100a\u1037\u103a\u1015\u1031\u1038\u1015\u102b\u104b");
            return;
        }
        String prompt = PromptBuilderSpec.compose(answers);
        // Saves the prompt and marks the step, then flushes before the dialog opens, so the prompt
        // persists even if the app is left from the dialog.
        put("prompt", prompt); mark("prompt"); flush(); showPrompt(prompt);
    }
    /**
     * Closes the keyboard, then shows the prompt as selectable text in a scrolling dialog, with
     * buttons to copy it, go to the AI page, or close.
     */
    private void showPrompt(String prompt) {
        activity.hideKeyboard();
        ScrollView scroll = new ScrollView(activity);
        TextView text = new TextView(activity); text.setText(prompt); text.setTextSize(15); text.setTextColor(MainActivity.INK);
        text.setPadding(activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(18)); text.setTextIsSelectable(true);
        scroll.addView(text);
        new AlertDialog.Builder(activity).setTitle("\u101e\u1004\u1037\u103a App \u1021\u1010\u103d\u1000\u103a Prompt").setView(scroll)
                .setPositiveButton("Prompt \u1000\u1030\u1038\u101b\u1014\u103a", (d, w) -> activity.copy("App Prompt", prompt))
                .setNeutralButton("AI \u101b\u103d\u1031\u1038\u101b\u1014\u103a", (d, w) -> activity.open("ai"))
                .setNegativeButton("\u1015\u103c\u1014\u103a\u1015\u103c\u1004\u103a\u101b\u1014\u103a", null).show();
    }
    /**
     * Loads the item's asset file (read up to 512 KB) and fills in its placeholders. An index
     * outside GALLERY_ITEMS throws before any array access.
     */
    private String templateHtml(int index, String title) throws Exception {
        if (index < 0 || index >= TemplateCatalog.GALLERY_ITEMS.length) throw new IllegalArgumentException("Unknown sample");
        TemplateCatalog.GalleryItem item = TemplateCatalog.GALLERY_ITEMS[index];
        try (InputStream stream = activity.getAssets().open("templates/" + item.file + ".html")) {
            String html = ProjectStore.readText(stream, 512 * 1024);
            // The shared "gallery" asset is configured per item: the item's metadata goes into a
            // JSON object that replaces {{CONFIG_JSON}}.
            if ("gallery".equals(item.file)) {
                JSONObject config = new JSONObject();
                config.put("category", item.category); config.put("description", item.description);
                config.put("kind", item.kind); config.put("accent", item.accent);
                JSONArray samples = new JSONArray();
                // Samples are "~"-separated, and each holds label, detail and icon separated by
                // "::". The -1 limit keeps trailing empty fields, so "A::B::" splits to three
                // parts with an empty icon instead of two. Any count other than three rejects the
                // whole template.
                for (String spec : item.samples.split("~")) {
                    String[] fields = spec.split("::", -1);
                    if (fields.length != 3) throw new IllegalArgumentException("Invalid sample metadata");
                    JSONObject sample = new JSONObject();
                    sample.put("label", fields[0]); sample.put("detail", fields[1]); sample.put("icon", fields[2]);
                    samples.put(sample);
                }
                config.put("samples", samples);
                html = html.replace("{{CONFIG_JSON}}", config.toString()
                        .replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026"));
            }
            // The title is HTML-escaped. The logo is inserted as the exact string `logo()`
            // returns, which lets later logo changes find and replace it inside the code.
            return html.replace("{{APP_NAME}}", HtmlTools.escape(title)).replace("{{APP_LOGO}}", logo());
        }
    }
    /**
     * Returns the saved logo data URI, or a built-in SVG encoded as a base64 data URI when none is
     * saved. Callers compare this exact string against the HTML to swap logos, so the default must
     * stay byte-for-byte stable.
     */
    private String logo() {
        String saved = store.current.optString("logo");
        if (!saved.isEmpty()) return saved;
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='80' height='80' viewBox='0 0 80 80'><rect width='80' height='80' rx='22' fill='#124b69'/><path d='M25 24h31M25 24v34M25 39h24' stroke='#66edcb' stroke-width='7' fill='none' stroke-linecap='round'/></svg>";
        return "data:image/svg+xml;base64," + Base64.encodeToString(svg.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private void templates() throws Exception {
        activity.frame("\u1014\u1019\u1030\u1014\u102c App \u1019\u103b\u102c\u1038", true);
        intro("HTML App \u1014\u1019\u1030\u1014\u102c " + TemplateCatalog.GALLERY_ITEMS.length + " \u1019\u103b\u102d\u102f\u1038",
                "\u1021\u1019\u103b\u102d\u102f\u1038\u1021\u1005\u102c\u1038\u101b\u103d\u1031\u1038\u104a \u101b\u103e\u102c\u1016\u103d\u1031\u104a \u101c\u1000\u103a\u1010\u103d\u1031\u1037 Preview \u1000\u103c\u100a\u1037\u103a\u1015\u103c\u102e\u1038 Project \u1021\u101e\u1005\u103a\u1005\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b \u1019\u1030\u101c Project \u1014\u103e\u1004\u1037\u103a \u1014\u1019\u1030\u1014\u102c \u1045 \u1019\u103b\u102d\u102f\u1038\u1000\u102d\u102f \u1019\u1016\u103b\u1000\u103a\u1015\u102b\u104b");
        LinearLayout filters = activity.card();
        EditText search = activity.field(filters, "\u1014\u1019\u1030\u1014\u102c\u101b\u103e\u102c\u101b\u1014\u103a", "\u1025\u1015\u1019\u102c \u2014 Calculator, \u101e\u1004\u103a\u1010\u1014\u103a\u1038, Shop", gallerySearch, 1, 100);
        activity.text(filters, "\u1021\u1019\u103b\u102d\u102f\u1038\u1021\u1005\u102c\u1038 \u101b\u103d\u1031\u1038\u101b\u1014\u103a", 15, MainActivity.INK, true);
        Spinner category = new Spinner(activity); category.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, TemplateCatalog.GALLERY_CATEGORIES));
        category.setSelection(Math.max(0, Math.min(TemplateCatalog.GALLERY_CATEGORIES.length - 1, galleryCategory)));
        filters.addView(category, new LinearLayout.LayoutParams(-1, activity.dp(54)));
        activity.text(activity.content, "\u1014\u1019\u1030\u1014\u102c\u1019\u103b\u102c\u1038\u101e\u100a\u103a \u1005\u1019\u103a\u1038\u101e\u1015\u103a\u101b\u1014\u103a\u101e\u102c\u1016\u103c\u1005\u103a\u101e\u100a\u103a\u104b Payment, online booking, account \u1014\u103e\u1004\u1037\u103a database \u1021\u1005\u1005\u103a \u1019\u1015\u102b\u1015\u102b\u104b", 13, MainActivity.MUTED, false);
        // Parallel lists with one entry per category card actually built: the card, its
        // collapsible body, its item cards, the GALLERY_ITEMS index behind each item card, and its
        // GALLERY_CATEGORIES position.
        ArrayList<LinearLayout> allCategoryCards = new ArrayList<>(), allCategoryBodies = new ArrayList<>();
        ArrayList<Integer> categoryPositions = new ArrayList<>();
        ArrayList<ArrayList<LinearLayout>> allItemCards = new ArrayList<>();
        ArrayList<ArrayList<Integer>> categoryItemIndexes = new ArrayList<>();
        // On first use, one fixed category title is expanded, so the gallery does not open fully
        // collapsed.
        if (galleryExpanded.isEmpty()) galleryExpanded.add("\u1019\u1030\u101b\u1004\u103a\u1038 \u1014\u1019\u1030\u1014\u102c");
        // One-slot holder so the toggle buttons built in the loop can call the filter Runnable
        // that is only assigned after the loop. A local variable would have to be final before it
        // was assigned.
        Runnable[] applyFilter = new Runnable[1];
        // Starts at category position 1. Position 0 of GALLERY_CATEGORIES is treated as "no
        // category filter" by `applyFilter` and the spinner. Categories with no items get no card.
        for (int categoryPosition = 1; categoryPosition < TemplateCatalog.GALLERY_CATEGORIES.length; categoryPosition++) {
            String categoryTitle = TemplateCatalog.GALLERY_CATEGORIES[categoryPosition];
            ArrayList<Integer> itemIndexes = new ArrayList<>();
            for (int i = 0; i < TemplateCatalog.GALLERY_ITEMS.length; i++) if (categoryTitle.equals(TemplateCatalog.GALLERY_ITEMS[i].category)) itemIndexes.add(i);
            if (itemIndexes.isEmpty()) continue;
            LinearLayout categoryCard = activity.card();
            allCategoryCards.add(categoryCard); categoryPositions.add(categoryPosition);
            activity.text(categoryCard, categoryTitle + " \u00b7 " + itemIndexes.size() + " \u1019\u103b\u102d\u102f\u1038", 18, MainActivity.INK, true);
            // Toggles this category's membership in `galleryExpanded` and reapplies the filter.
            // The null check covers a tap before `applyFilter[0]` is set.
            activity.button(categoryCard, "\u1012\u102e\u1021\u1019\u103b\u102d\u102f\u1038\u1021\u1005\u102c\u1038 \u1016\u103d\u1004\u1037\u103a / \u1015\u102d\u1010\u103a", () -> {
                if (galleryExpanded.contains(categoryTitle)) galleryExpanded.remove(categoryTitle);
                else galleryExpanded.add(categoryTitle); if (applyFilter[0] != null) applyFilter[0].run(); });
            LinearLayout grid = new LinearLayout(activity); grid.setOrientation(LinearLayout.VERTICAL); categoryCard.addView(grid);
            allCategoryBodies.add(grid);
            ArrayList<LinearLayout> itemCards = new ArrayList<>(); allItemCards.add(itemCards);
            categoryItemIndexes.add(itemIndexes);
            for (int itemIndex : itemIndexes) {
                TemplateCatalog.GalleryItem item = TemplateCatalog.GALLERY_ITEMS[itemIndex];
                LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(6));
                GradientDrawable cardBg = new GradientDrawable(); cardBg.setColor(0xfff3f7fc);
                cardBg.setCornerRadius(activity.dp(15)); cardBg.setStroke(activity.dp(1), 0xffdee7f1);
                card.setBackground(cardBg);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = activity.dp(12); grid.addView(card, params);
                itemCards.add(card);
                activity.text(card, item.icon + "  " + item.title, 17, MainActivity.INK, true);
                activity.text(card, item.description, 13, MainActivity.MUTED, false);
                // Renders the template under its own title and opens it in the sample preview,
                // without creating a project.
                activity.button(card, "\u1014\u1019\u1030\u1014\u102c\u1000\u102d\u102f \u1005\u1019\u103a\u1038\u1000\u103c\u100a\u1037\u103a\u101b\u1014\u103a", safe(() -> {
                    sampleHtml = templateHtml(itemIndex, item.title); activity.open("sample"); }));
                activity.button(card, "\u1012\u102e\u1014\u1019\u1030\u1014\u102c\u1016\u103c\u1004\u1037\u103a Project \u1005\u1019\u101a\u103a", () -> chooseTemplate(itemIndex));
            }
        }
        // Recomputes visibility without rebuilding views. An item shows when the lower-cased query
        // appears anywhere in its title, description, category or kind. An empty query matches
        // everything, because every string contains "". A category card shows only if it is
        // selected and has a match. Its body is forced open while searching, so a search for
        // "shop" reveals matches inside collapsed categories.
        applyFilter[0] = () -> {
            String query = gallerySearch.trim().toLowerCase(Locale.ROOT);
            for (int categoryIndex = 0; categoryIndex < allCategoryCards.size(); categoryIndex++) {
                String categoryTitle = TemplateCatalog.GALLERY_CATEGORIES[categoryPositions.get(categoryIndex)];
                boolean categorySelected = galleryCategory == 0 || galleryCategory == categoryPositions.get(categoryIndex);
                boolean visibleAny = false;
                for (int item = 0; item < allItemCards.get(categoryIndex).size(); item++) {
                    int realIndex = categoryItemIndexes.get(categoryIndex).get(item);
                    TemplateCatalog.GalleryItem data = TemplateCatalog.GALLERY_ITEMS[realIndex];
                    boolean matches = (data.title + " " + data.description + " " + data.category + " " + data.kind).toLowerCase(Locale.ROOT).contains(query);
                    allItemCards.get(categoryIndex).get(item).setVisibility(matches ? View.VISIBLE : View.GONE);
                    visibleAny = visibleAny || matches;
                }
                allCategoryCards.get(categoryIndex).setVisibility(categorySelected && visibleAny ? View.VISIBLE : View.GONE);
                allCategoryBodies.get(categoryIndex).setVisibility(query.isEmpty() && !galleryExpanded.contains(categoryTitle) ? View.GONE : View.VISIBLE);
            }
        };
        watch(search, value -> { gallerySearch = value; applyFilter[0].run(); });
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a specific category also expands it, so its items are visible right
                // away. Position 0 leaves the expanded set unchanged.
                galleryCategory = position; if (position > 0) galleryExpanded.add(TemplateCatalog.GALLERY_CATEGORIES[position]);
                applyFilter[0].run();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Applies the saved search and category once, so a rebuilt page keeps its earlier
        // filtering.
        applyFilter[0].run();
    }
    /**
     * Creates a new project from a gallery item. A blank name falls back to the item title.
     */
    private void chooseTemplate(int index) {
        TemplateCatalog.GalleryItem item = TemplateCatalog.GALLERY_ITEMS[index];
        EditText name = new EditText(activity); name.setSingleLine(true); name.setHint("\u1019\u102d\u1019\u102d App \u1014\u102c\u1019\u100a\u103a");
        new AlertDialog.Builder(activity).setTitle(item.title).setView(name)
                .setPositiveButton("Project \u1016\u1014\u103a\u1010\u102e\u1038\u101b\u1014\u103a", (d, w) -> safe(() -> {
                    String value = name.getText().toString().trim(); if (value.isEmpty()) value = item.title;
                    store.create(value);
                    for (Map.Entry<String, String> entry : TemplateCatalog.galleryAnswers(index).entrySet())
                        store.setAnswer(entry.getKey(), entry.getValue());
                    // "template" must be a valid FILES index, so gallery positions beyond it store
                    // 0. The real gallery index goes into "gallery_template".
                    store.setAnswer("name", value); put("template", index < TemplateCatalog.FILES.length ? index : 0);
                    put("gallery_template", index); put("code", templateHtml(index, value));
                    // Marks both the template and HTML steps done, since the project starts with
                    // working code. It then flushes and opens the editor.
                    mark("template"); mark("html"); flush(); activity.open("editor");
                }).run()).setNegativeButton("\u1019\u101b\u103d\u1031\u1038\u1010\u1031\u102c\u1037\u1015\u102b", null).show();
    }

    /**
     * Hand-off to outside AI chat sites. `prompt` is read once here, so buttons built on this page
     * use the prompt as it was when the page was drawn.
     */
    private void ai() throws Exception {
        activity.frame("AI \u1014\u1032\u1037 HTML \u1011\u102f\u1010\u103a\u101b\u1014\u103a", true);
        intro("Prompt \u2192 AI \u2192 HTML \u2192 Preview", "\u1041\u104b Prompt \u1000\u1030\u1038\u1015\u102b\u104b \u1042\u104b AI chat \u1019\u103e\u102c paste \u101c\u102f\u1015\u103a\u1015\u102b\u104b \u1043\u104b HTML code \u1021\u1015\u103c\u100a\u1037\u103a\u1021\u1005\u102f\u1036\u1000\u102d\u102f \u1000\u1030\u1038\u1015\u103c\u102e\u1038 \u1012\u102e App \u1011\u1032 \u1015\u103c\u1014\u103a\u1011\u100a\u1037\u103a\u1015\u102b\u104b");
        String prompt = store.current.optString("prompt");
        LinearLayout prompts = activity.card();
        activity.text(prompts, prompt.isEmpty() ? "Prompt \u1019\u1011\u102f\u1010\u103a\u101b\u101e\u1031\u1038\u1015\u102b" : "\u101c\u1000\u103a\u101b\u103e\u102d Project \u101b\u1032\u1037 Prompt \u1021\u101e\u1004\u1037\u103a\u101b\u103e\u102d\u101e\u100a\u103a", 17, MainActivity.INK, true);
        activity.button(prompts, prompt.isEmpty() ? "Prompt Builder \u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a" : "Prompt \u1015\u103c\u1014\u103a\u1000\u103c\u100a\u1037\u103a\u101b\u1014\u103a",
                () -> { if (prompt.isEmpty()) activity.open("builder"); else showPrompt(prompt); });
        // Shares the prompt as plain text through the system chooser.
        if (!prompt.isEmpty()) activity.button(prompts, "Prompt \u1019\u103b\u103e\u101d\u1031\u101b\u1014\u103a", () -> {
            Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, prompt); activity.startActivity(Intent.createChooser(intent, "Prompt \u1019\u103b\u103e\u101d\u1031\u101b\u1014\u103a"));
        });
        String[] names = {"\u1041\u104b ChatGPT", "\u1042\u104b Claude", "\u1043\u104b Gemini"}, urls = {
                "https://chatgpt.com/", "https://claude.ai/", "https://gemini.google.com/"};
        String[] advice = {"\u1015\u1011\u1019\u1006\u102f\u1036\u1038 HTML code \u1010\u1031\u102c\u1004\u103a\u1038\u101b\u1014\u103a \u1005\u1019\u103a\u1038\u101e\u102f\u1036\u1038\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b", "\u1010\u1030\u100a\u102e\u101e\u1031\u102c Prompt \u1014\u1032\u1037 code \u101b\u1031\u1038/\u1015\u103c\u1004\u103a\u1001\u102d\u102f\u1004\u103a\u1038\u101b\u1014\u103a \u101b\u103d\u1031\u1038\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b", "\u1021\u1001\u103c\u102c\u1038\u101b\u103d\u1031\u1038\u1001\u103b\u101a\u103a\u1019\u103e\u102f\u1021\u1016\u103c\u1005\u103a HTML code \u1010\u1031\u102c\u1004\u103a\u1038\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b"};
        for (int i = 0; i < names.length; i++) {
            LinearLayout card = activity.card();
            activity.text(card, names[i], 20, MainActivity.INK, true);
            activity.text(card, advice[i], 14, MainActivity.MUTED, false);
            int index = i;
            // Copies the prompt to the clipboard before opening the site, so the user can paste it
            // straight into the chat. With no browser able to open the link, an alert is shown
            // instead.
            activity.button(card, prompt.isEmpty() ? "AI \u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a" : "Prompt \u1000\u1030\u1038\u1015\u103c\u102e\u1038 AI \u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a", () -> {
                if (!prompt.isEmpty()) activity.copy("HTML Prompt", prompt);
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[index]))); }
                catch (ActivityNotFoundException error) {
                    activity.alert("\u1012\u102e AI \u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a browser \u101e\u102d\u102f\u1037\u1019\u101f\u102f\u1010\u103a \u101e\u1000\u103a\u1006\u102d\u102f\u1004\u103a\u101b\u102c App \u101c\u102d\u102f\u1015\u102b\u101e\u100a\u103a\u104b");
                }
            });
        }
        activity.text(activity.content, "\u1024\u1021\u1005\u1009\u103a\u101e\u100a\u103a \u1005\u1019\u103a\u1038\u101e\u102f\u1036\u1038\u101b\u1014\u103a \u1021\u1000\u103c\u1036\u1015\u103c\u102f\u1011\u102c\u1038\u101e\u1031\u102c\u1021\u1005\u1009\u103a\u101e\u102c \u1016\u103c\u1005\u103a\u101e\u100a\u103a\u104b \u1021\u1001\u1019\u1032\u1037 account \u1019\u103b\u102c\u1038\u1010\u103d\u1004\u103a \u1021\u101e\u102f\u1036\u1038\u1015\u103c\u102f\u1001\u103d\u1004\u1037\u103a \u1000\u1014\u1037\u103a\u101e\u1010\u103a\u1001\u103b\u1000\u103a\u1014\u103e\u1004\u1037\u103a \u1014\u102d\u102f\u1004\u103a\u1004\u1036\u1021\u101c\u102d\u102f\u1000\u103a\u101b\u101b\u103e\u102d\u1019\u103e\u102f \u101b\u103e\u102d\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b \u1019\u102d\u1019\u102d AI account \u1014\u1032\u1037 \u101d\u1004\u103a\u1015\u102b\u104b Paid plan \u101d\u101a\u103a\u101b\u1014\u103a \u1019\u101c\u102d\u102f\u1021\u1015\u103a\u1015\u102b\u104b AI App \u101e\u102d\u102f\u1037\u1019\u101f\u102f\u1010\u103a browser \u1010\u103d\u1004\u103a \u1016\u103d\u1004\u1037\u103a\u1015\u1031\u1038\u101e\u100a\u103a\u104b", 13, MainActivity.MUTED, false);
        activity.button(activity.content, "\u101b\u101c\u102c\u1010\u1032\u1037 HTML \u1000\u102d\u102f \u1011\u100a\u1037\u103a\u1019\u101a\u103a", () -> activity.open("editor"));
    }

    /**
     * Editor for the project HTML. The field is bound to "code", and the same 128000 figure is
     * enforced again by paste and import.
     */
    private void editor() throws Exception {
        activity.frame("HTML \u1011\u100a\u1037\u103a\u1015\u103c\u102e\u1038 \u1005\u1019\u103a\u1038\u1000\u103c\u100a\u1037\u103a\u101b\u1014\u103a", true);
        intro(title(), "AI \u1015\u1031\u1038\u101e\u1031\u102c HTML \u1000\u102d\u102f \u1000\u1030\u1038\u1011\u100a\u1037\u103a\u1015\u102b\u104a \u101e\u102d\u102f\u1037\u1019\u101f\u102f\u1010\u103a UTF-8 index.html \u1016\u102d\u102f\u1004\u103a\u101b\u103d\u1031\u1038\u1015\u102b\u104b \u1016\u103c\u100a\u1037\u103a\u101c\u1000\u103a\u1005\u1000\u102d\u102f \u1021\u101c\u102d\u102f\u1021\u101c\u103b\u1031\u102c\u1000\u103a \u101e\u102d\u1019\u103a\u1038\u101e\u100a\u103a\u104b");
        LinearLayout card = activity.card();
        EditText code = activity.field(card, "HTML code", "<!doctype html>\u2026", store.current.optString("code"), 8, HtmlTools.MAX_CHARS);
        code.setTypeface(Typeface.MONOSPACE); code.setTextSize(13);
        // Every edit is stored. The HTML step is marked only once the text is non-blank, and
        // clearing the field does not unmark it.
        watch(code, value -> safe(() -> { put("code", value); if (!value.trim().isEmpty()) mark("html"); }).run());
        activity.button(card, "Clipboard \u1019\u103e \u1011\u100a\u1037\u103a\u101b\u1014\u103a", () -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clipboard.hasPrimaryClip() || clipboard.getPrimaryClip() == null) {
                activity.alert("\u1000\u1030\u1038\u1011\u102c\u1038\u101e\u1031\u102c code \u1019\u101b\u103e\u102d\u1015\u102b\u104b"); return;
            }
            // Takes only the first clip item, coerced to text, and runs it through
            // `HtmlTools.clean` before the size check. The `setText` then fires the watcher above,
            // which saves the code.
            CharSequence value = clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity);
            String cleaned = HtmlTools.clean(value == null ? "" : value.toString());
            if (cleaned.length() > HtmlTools.MAX_CHARS) activity.alert("Code \u1015\u1019\u102c\u100f\u1019\u103b\u102c\u1038\u1014\u1031\u1015\u102b\u101e\u100a\u103a\u104b"); else code.setText(cleaned);
        });
        activity.button(card, "HTML \u1016\u102d\u102f\u1004\u103a \u101b\u103d\u1031\u1038\u101b\u1014\u103a", () -> pick(IMPORT_HTML, "*/*"));
        activity.button(card, "Preview \u1000\u103c\u100a\u1037\u103a\u1019\u101a\u103a", safe(() -> {
            // The same check the preview screen relies on: the cleaned code must be non-empty.
            // Flushing before opening ensures the preview screen reads the latest code.
            if (HtmlTools.clean(store.current.optString("code")).isEmpty()) { activity.alert("HTML code \u1021\u101b\u1004\u103a\u1011\u100a\u1037\u103a\u1015\u102b\u104b"); return; }
            mark("preview"); flush(); activity.open("preview"); }));
        // Exports the cleaned code. The text waits in `pendingExport` until the save-location
        // picker returns.
        activity.button(activity.content, "index.html \u101e\u102d\u1019\u103a\u1038\u101b\u1014\u103a", safe(() -> export(
                EXPORT_HTML, "text/html", HtmlTools.clean(store.current.optString("code")), "index.html")));
        activity.button(activity.content, "\u1012\u102e version \u1000\u102d\u102f \u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101b\u1014\u103a", safe(() -> {
            // Flushes pending edits first, so the snapshot is taken after the latest save.
            flush(); store.snapshot(); activity.alert("Version \u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e\u104b Project \u1011\u1032\u1019\u103e\u102c \u1015\u103c\u1014\u103a\u101a\u1030\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b"); }));
        activity.button(activity.content, "AI \u1014\u1032\u1037 \u1021\u1019\u103e\u102c\u1038\u1015\u103c\u1004\u103a\u1019\u101a\u103a", () -> activity.open("repair"));
        activity.button(activity.content, "\u1019\u1016\u103c\u1014\u1037\u103a\u1001\u1004\u103a \u1005\u1005\u103a\u101b\u1014\u103a", () -> activity.open("checklist"));
    }

    /**
     * Builds a fresh preview of either the gallery sample or the project's cleaned code. The
     * online toggle sits above a WebView that fills the rest of the page.
     */
    private void preview(boolean sample) throws Exception {
        activity.frame(sample ? "\u1014\u1019\u1030\u1014\u102c App Preview" : "\u101e\u1004\u1037\u103a App Preview", true, true);
        previewCode = sample ? sampleHtml : HtmlTools.clean(store.current.optString("code"));
        LinearLayout controls = new LinearLayout(activity); controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(2));
        activity.content.addView(controls);
        CheckBox internet = new CheckBox(activity); internet.setText("Online \u1015\u102f\u1036 / font / CSS \u1000\u102d\u102f \u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a");
        internet.setTextColor(MainActivity.INK); internet.setTextSize(13); controls.addView(internet);
        activity.text(controls, "Preview \u1010\u103d\u1004\u103a login\u104a API\u104a \u1004\u103d\u1031\u1015\u1031\u1038\u1001\u103b\u1031\u1019\u103e\u102f\u1014\u103e\u1004\u1037\u103a \u1012\u1031\u1010\u102c\u1021\u1019\u103c\u1032\u101e\u102d\u1019\u103a\u1038\u1001\u103c\u1004\u103a\u1038\u1000\u102d\u102f \u1019\u1005\u1019\u103a\u1038\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u104b", 11, MainActivity.MUTED, false);
        // Drops any older WebView before making a new one, since `page` does not destroy it when
        // moving between preview screens.
        destroyPreview();
        preview = new WebView(activity);
        WebSettings settings = preview.getSettings();
        // Scripts may run, but the page gets no DOM storage, no file or content URI access, no
        // mixed content, no extra windows and no third-party cookies. Safe Browsing checks stay
        // on.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(preview, false);
        preview.setWebViewClient(new WebViewClient() {
            // Runs for every subresource request. about:, data: and blob: URLs load normally, and
            // https loads only while online assets are allowed. Every other request, including
            // http, gets an empty text/plain response instead of a network fetch.
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                if ("about".equals(scheme) || "data".equals(scheme) || "blob".equals(scheme)) return null;
                if (onlineAssets && "https".equals(scheme)) return null;
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            // Returning true cancels navigation, so link clicks and redirects cannot leave the
            // previewed page. Only about: URLs are allowed through. The String overload covers the
            // same check for older WebView versions.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !"about".equals(request.getUrl().getScheme()); }
            @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) { return !url.startsWith("about:"); }
        });
        preview.setWebChromeClient(new WebChromeClient() {
            // Refuses to open new windows, so window.open and target links do nothing.
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg) { return false; }
        });
        activity.content.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        internet.setOnCheckedChangeListener((button, value) -> loadPreview(value));
        // Every preview starts offline. Ticking the checkbox reloads the same code with online
        // assets allowed.
        loadPreview(false);
    }
    /**
     * The flag is set before loading, so the interceptor sees the new setting for every request of
     * this load. The page gets a fixed https base URL, so relative URLs resolve as https.
     * `HtmlTools.preview` prepares the code for the chosen mode.
     */
    private void loadPreview(boolean allowOnline) {
        onlineAssets = allowOnline;
        if (preview != null) preview.loadDataWithBaseURL("https://preview.futurecode.invalid/",
                HtmlTools.preview(previewCode, allowOnline), "text/html", "UTF-8", null);
    }
    void pausePreview() { if (preview != null) preview.onPause(); }
    /**
     * Resumes only while a preview screen is the active one, so a leftover WebView is never
     * restarted behind another screen.
     */
    void resumePreview() {
        if (preview != null && ("preview".equals(activity.screen) || "sample".equals(activity.screen))) preview.onResume();
    }
    /**
     * Stops loading and detaches the WebView from its parent before calling `destroy`, then drops
     * the reference so later pause and resume calls are skipped.
     */
    private void destroyPreview() {
        if (preview == null) return;
        preview.stopLoading();
        ViewGroup parent = (ViewGroup) preview.getParent();
        if (parent != null) parent.removeView(preview);
        preview.destroy(); preview = null;
    }

    /**
     * Flushes first so the current project's edits are saved before `store.create` switches to the
     * new one. The builder's name answer is then seeded from the title the store actually
     * assigned, which may differ from the text typed.
     */
    private void newProject() {
        EditText name = new EditText(activity); name.setSingleLine(true); name.setHint("App \u1021\u101e\u1005\u103a\u104f\u1014\u102c\u1019\u100a\u103a");
        new AlertDialog.Builder(activity).setTitle("Project \u1021\u101e\u1005\u103a").setView(name)
                .setPositiveButton("\u1005\u1019\u100a\u103a", (d, w) -> safe(() -> {
                    flush(); store.create(name.getText().toString()); store.setAnswer("name", store.current.optString("title"));
                    activity.open("builder"); }).run()).setNegativeButton("\u1019\u1005\u1010\u1031\u102c\u1037\u1015\u102b", null).show();
    }
    private void projects() throws Exception {
        activity.frame("\u1000\u102d\u102f\u101a\u1037\u103a Project \u1019\u103b\u102c\u1038", true);
        intro("\u101c\u1000\u103a\u101b\u103e\u102d \u2014 " + title(), "Project \u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1012\u102e\u1016\u102f\u1014\u103a\u1038\u1019\u103e\u102c \u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101e\u100a\u103a\u104b \u1016\u102f\u1014\u103a\u1038\u1015\u103c\u1031\u102c\u1004\u103a\u1038\u1019\u102e backup \u1016\u102d\u102f\u1004\u103a \u1011\u102f\u1010\u103a\u1011\u102c\u1038\u1015\u102b\u104b");
        activity.button(activity.content, "Project \u1021\u101e\u1005\u103a\u1005\u1019\u100a\u103a", this::newProject);
        activity.button(activity.content, "\u101c\u1000\u103a\u101b\u103e\u102d Project \u1000\u102d\u102f copy \u101c\u102f\u1015\u103a\u1019\u100a\u103a", safe(() -> {
            flush(); store.duplicate(); activity.open("projects"); }));
        activity.button(activity.content, "Logo \u1015\u102f\u1036 \u101b\u103d\u1031\u1038\u101b\u1014\u103a", () -> pick(IMPORT_LOGO, "image/*"));
        // The preview image decodes the base64 part after the first comma of the data URI. A
        // malformed value is ignored and leaves a blank 80 dp image instead of failing the page.
        if (!store.current.optString("logo").isEmpty()) {
            ImageView image = new ImageView(activity);
            try { byte[] bytes = Base64.decode(store.current.getString("logo").split(",", 2)[1], Base64.DEFAULT);
                image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)); } catch (Exception ignored) {}
            activity.content.addView(image, new LinearLayout.LayoutParams(activity.dp(80), activity.dp(80)));
            activity.button(activity.content, "Logo HTML code \u1000\u1030\u1038\u101b\u1014\u103a", () -> activity.copy("Logo HTML",
                    "<img src=\"" + HtmlTools.escape(store.current.optString("logo"))
                            + "\" alt=\"App logo\" width=\"80\" height=\"80\">"));
            // Captures the current logo string, clears the saved logo so `logo()` now returns the
            // built-in SVG, and swaps the old string for the default wherever it appears in the
            // code. When the swap would exceed 128000 characters, the code is left as it is but
            // the logo stays cleared.
            activity.button(activity.content, "Logo \u1016\u101a\u103a\u101b\u1014\u103a", safe(() -> {
                String previous = logo();
                put("logo", "");
                String html = store.current.optString("code");
                if (html.contains(previous)) {
                    String replacement = html.replace(previous, logo());
                    if (replacement.length() <= HtmlTools.MAX_CHARS) put("code", replacement);
                    else activity.alert("Logo \u1000\u102d\u102f \u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101e\u100a\u103a\u104b HTML \u1011\u1032 \u1011\u100a\u1037\u103a\u101c\u103b\u103e\u1004\u103a code limit \u1000\u103b\u1031\u102c\u103a\u101e\u1016\u103c\u1004\u1037\u103a HTML \u1000\u102d\u102f \u1021\u101b\u1004\u103a\u101c\u103b\u103e\u1031\u102c\u1037\u1015\u102b\u104b");
                }
                activity.open("projects"); }));
        }
        activity.button(activity.content, "Project backup \u101e\u102d\u1019\u103a\u1038\u101b\u1014\u103a", safe(() -> {
            // Flushes first so the exported backup includes the latest edits.
            flush(); export(EXPORT_PROJECT, "application/json", store.exportProject(), "Future-Code-project.json"); }));
        activity.button(activity.content, "Project backup \u1015\u103c\u1014\u103a\u1011\u100a\u1037\u103a\u101b\u1014\u103a", () -> pick(IMPORT_PROJECT, "*/*"));
        activity.button(activity.content, "\u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101e\u1031\u102c version \u1015\u103c\u1014\u103a\u101a\u1030\u101b\u1014\u103a", this::history);
        activity.text(activity.content, "\u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101e\u1031\u102c Project \u1019\u103b\u102c\u1038", 17, MainActivity.MUTED, true);
        // One card per stored project, with its title and last update time. The current project's
        // open button only changes its label; opening either kind flushes, selects and goes to the
        // editor.
        for (JSONObject project : store.list()) {
            String id = project.getString("id");
            LinearLayout card = activity.card();
            activity.text(card, project.optString("title"), 19, MainActivity.INK, true);
            activity.text(card, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(project.optLong("updated"))), 12, MainActivity.MUTED, false);
            activity.button(card, id.equals(store.current.optString("id")) ? "\u101c\u1000\u103a\u101b\u103e\u102d Project \u1006\u1000\u103a\u101c\u102f\u1015\u103a\u101b\u1014\u103a" : "\u1012\u102e Project \u1016\u103d\u1004\u1037\u103a\u101b\u1014\u103a",
                    safe(() -> { flush(); store.select(id); activity.open("editor"); }));
            activity.button(card, "Project \u1016\u103b\u1000\u103a\u101b\u1014\u103a", () -> new AlertDialog.Builder(activity)
                    .setMessage("\u1012\u102e Project \u1000\u102d\u102f \u1005\u102c\u101b\u1004\u103a\u1038\u1019\u103e \u1016\u101a\u103a\u1019\u101c\u102c\u1038? \u1021\u101b\u1031\u1038\u1000\u103c\u102e\u1038\u101c\u103b\u103e\u1004\u103a backup \u1021\u101b\u1004\u103a\u101e\u102d\u1019\u103a\u1038\u1015\u102b\u104b")
                    .setNegativeButton("\u1019\u1016\u103b\u1000\u103a\u1015\u102b", null).setPositiveButton("\u1016\u101a\u103a\u1019\u100a\u103a", (d, w) -> safe(() -> {
                        flush(); store.delete(id); activity.open("projects"); }).run()).show());
        }
    }
    /**
     * Wrapped in `safe` because listing versions can throw. Each version is labelled by its file's
     * modification time. Picking one asks for confirmation, then flushes and restores it.
     */
    private void history() {
        safe(() -> {
            List<File> versions = store.history();
            if (versions.isEmpty()) {
                activity.alert("Version \u1019\u101e\u102d\u1019\u103a\u1038\u101b\u101e\u1031\u1038\u1015\u102b\u104b HTML \u1011\u100a\u1037\u103a\u101e\u1031\u102c\u1014\u1031\u101b\u102c\u1019\u103e version \u101e\u102d\u1019\u103a\u1038\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\u104b"); return;
            }
            String[] labels = new String[versions.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = DateFormat.getDateTimeInstance()
                    .format(new Date(versions.get(i).lastModified()));
            new AlertDialog.Builder(activity).setTitle("Version \u1015\u103c\u1014\u103a\u101a\u1030\u101b\u1014\u103a").setItems(labels,
                    (d, which) -> new AlertDialog.Builder(activity)
                            .setMessage("\u1012\u102e version \u1000\u102d\u102f \u1015\u103c\u1014\u103a\u101a\u1030\u1019\u101c\u102c\u1038? \u101c\u1000\u103a\u101b\u103e\u102d version \u1000\u102d\u102f\u101c\u100a\u103a\u1038 \u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u1019\u100a\u103a\u104b")
                            .setNegativeButton("\u1019\u101a\u1030\u1015\u102b", null).setPositiveButton("\u1015\u103c\u1014\u103a\u101a\u1030\u1019\u100a\u103a", (d2, w) -> safe(() -> {
                                flush(); store.restore(versions.get(which)); activity.open("editor"); }).run()).show()).show();
        }).run();
    }

    /**
     * Builds a repair prompt from three descriptions plus the current HTML.
     */
    private void repair() throws Exception {
        activity.frame("\u1021\u1019\u103e\u102c\u1038\u1015\u103c\u1004\u103a\u101b\u1014\u103a Prompt", true);
        intro(title(), "\u1019\u101b\u101e\u100a\u1037\u103a\u1021\u101b\u102c\u1014\u1032\u1037 \u101c\u102d\u102f\u1001\u103b\u1004\u103a\u101e\u100a\u1037\u103a\u101b\u101c\u1012\u103a\u1000\u102d\u102f \u1016\u103c\u100a\u1037\u103a\u1015\u102b\u104b \u101c\u1000\u103a\u101b\u103e\u102d Project \u104f HTML code \u1000\u102d\u102f Prompt \u1011\u1032 \u1011\u100a\u1037\u103a\u1015\u1031\u1038\u1019\u100a\u103a\u104b Password / API secret \u101b\u103e\u102d\u101c\u103b\u103e\u1004\u103a \u1021\u101b\u1004\u103a\u1016\u101a\u103a\u1015\u102b\u104b");
        LinearLayout card = activity.card();
        // The three answers are written into the object `store.object("fix")` returns, under
        // "problem", "expected" and "steps", and then scheduled for saving.
        JSONObject repair = store.object("fix");
        String[][] fields = {{"problem", "\u1018\u102c\u1015\u103c\u103f\u1014\u102c\u1016\u103c\u1005\u103a\u1014\u1031\u101e\u101c\u1032 *", "\u1018\u101a\u103a\u1001\u101c\u102f\u1010\u103a\u104a \u1018\u101a\u103a\u1005\u102c\u1019\u103b\u1000\u103a\u1014\u103e\u102c \u1019\u101b\u101c\u1032"},
                {"expected", "\u1018\u101a\u103a\u101c\u102d\u102f \u1016\u103c\u1005\u103a\u1001\u103b\u1004\u103a\u101e\u101c\u1032 *", "\u101c\u102d\u102f\u1001\u103b\u1004\u103a\u101e\u100a\u1037\u103a \u1019\u103e\u1014\u103a\u1000\u1014\u103a\u101e\u1031\u102c\u101b\u101c\u1012\u103a"},
                {"steps", "\u1018\u102c\u1010\u103d\u1031\u101c\u102f\u1015\u103a\u1015\u103c\u102e\u1038\u1019\u103e \u1016\u103c\u1005\u103a\u101e\u101c\u1032", "\u1010\u1005\u103a\u1006\u1004\u1037\u103a\u1001\u103b\u1004\u103a\u1038 \u1015\u103c\u1014\u103a\u1016\u103c\u1005\u103a\u1021\u1031\u102c\u1004\u103a \u101c\u102f\u1015\u103a\u1015\u102f\u1036"}};
        for (String[] field : fields) watch(activity.field(card, field[1], field[2], repair.optString(field[0]), 3, 2000),
                value -> safe(() -> { repair.put(field[0], value); changed(); }).run());
        activity.button(card, "\u1021\u1019\u103e\u102c\u1038\u1015\u103c\u1004\u103a Prompt \u101a\u1030\u1019\u101a\u103a", safe(() -> {
            // Refuses to build a prompt without code, since the code is part of the prompt.
            if (store.current.optString("code").trim().isEmpty()) { activity.alert("HTML code \u1000\u102d\u102f \u1021\u101b\u1004\u103a\u1011\u100a\u1037\u103a\u1015\u102b\u104b"); return; }
            String prompt = HtmlTools.repair(repair.optString("problem"), repair.optString("expected"),
                    repair.optString("steps"), store.current.optString("code"));
            // Stores the result under "prompt", replacing any builder prompt, so the AI page then
            // offers this repair prompt.
            put("prompt", prompt); flush(); showPrompt(prompt); }));
        activity.button(activity.content, "HTML code \u1015\u103c\u1014\u103a\u1000\u103c\u100a\u1037\u103a\u1019\u101a\u103a", () -> activity.open("editor"));
    }

    /**
     * Two cards: automatic findings from `HtmlTools.checks` on the raw code, and manual checkboxes
     * stored under "checks".
     */
    private void checklist() throws Exception {
        activity.frame("\u1019\u1016\u103c\u1014\u1037\u103a\u1001\u1004\u103a \u1005\u1005\u103a\u101b\u1014\u103a", true);
        intro(title(), "\u1000\u102d\u102f\u101a\u103a\u1010\u102d\u102f\u1004\u103a\u1005\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1019\u103e \u1021\u1019\u103e\u1010\u103a\u1021\u101e\u102c\u1038\u101c\u102f\u1015\u103a\u1015\u102b\u104b Code \u1011\u1032 \u1010\u103d\u1031\u1037\u101b\u101e\u100a\u1037\u103a\u1021\u1001\u103b\u1000\u103a\u1019\u103b\u102c\u1038\u101e\u100a\u103a \u1021\u101c\u102f\u1015\u103a\u101c\u102f\u1015\u103a\u1000\u103c\u1031\u102c\u1004\u103a\u1038 \u1021\u102c\u1019\u1001\u1036\u1001\u103b\u1000\u103a \u1019\u101f\u102f\u1010\u103a\u1015\u102b\u104b");
        LinearLayout automatic = activity.card();
        activity.text(automatic, "Code \u1011\u1032 \u1010\u103d\u1031\u1037\u101b\u103e\u102d\u101e\u100a\u1037\u103a\u1021\u1001\u103b\u1000\u103a", 17, MainActivity.INK, true);
        for (String check : HtmlTools.checks(store.current.optString("code")))
            activity.text(automatic, check, 14, MainActivity.MUTED, false);
        LinearLayout manual = activity.card();
        JSONObject checks = store.object("checks");
        for (int i = 0; i < CHECKS.length; i++) {
            String key = "check_" + i;
            CheckBox check = new CheckBox(activity); check.setText(CHECKS[i]);
            check.setTextColor(MainActivity.INK); check.setTextSize(15); check.setPadding(0, activity.dp(8), 0, activity.dp(8));
            check.setChecked(checks.optBoolean(key)); manual.addView(check);
            check.setOnCheckedChangeListener((button, value) -> safe(() -> {
                // Item 7 also sets progress "apk", which keeps it in step with the last card on
                // the start page.
                checks.put(key, value); if (key.equals("check_7")) store.object("progress").put("apk", value);
                changed(); }).run());
        }
        activity.button(activity.content, "Preview \u1015\u103c\u1014\u103a\u1005\u1019\u103a\u1038\u1019\u101a\u103a", () -> activity.open("preview"));
        activity.button(activity.content, "\u1016\u102f\u1014\u103a\u1038\u1015\u1031\u102b\u103a\u1019\u103e\u102c APK Build \u101c\u102f\u1015\u103a\u101b\u1014\u103a", () -> activity.open("buildapk"));
    }

    private void help() {
        activity.frame("\u1021\u1000\u1030\u1021\u100a\u102e\u1014\u103e\u1004\u1037\u103a \u1016\u103c\u1031\u101b\u103e\u1004\u103a\u1038\u1014\u100a\u103a\u1038", true);
        intro("\u1018\u101a\u103a\u1014\u1031\u101b\u102c\u1019\u103e\u102c \u1021\u1001\u1000\u103a\u1021\u1001\u1032\u101b\u103e\u102d\u101c\u1032", "\u1001\u1031\u102b\u1004\u103a\u1038\u1005\u1009\u103a\u1010\u1005\u103a\u1001\u102f \u101b\u103d\u1031\u1038\u1015\u103c\u102e\u1038 \u1016\u103c\u1031\u101b\u103e\u1004\u103a\u1038\u1014\u100a\u103a\u1038 \u1000\u103c\u100a\u1037\u103a\u1015\u102b\u104b \u101e\u1004\u103a\u1001\u1014\u103a\u1038\u1005\u102c video \u1019\u103b\u102c\u1038\u1000\u102d\u102f Telegram group \u1019\u103e\u102c \u1006\u1000\u103a\u101c\u1031\u1037\u101c\u102c\u1015\u102b\u104b");
        // Each FAQ title becomes a section. Tapping it shows that entry's body in an alert.
        for (String[] item : FAQ) activity.section(item[0], "\u1016\u103c\u1031\u101b\u103e\u1004\u103a\u1038\u1014\u100a\u103a\u1038 \u1000\u103c\u100a\u1037\u103a\u101b\u1014\u103a", 10, MainActivity.TEAL, () -> activity.alert(item[1]));
        activity.button(activity.content, "\u1006\u101b\u102c\u1000\u102d\u102f \u1019\u1031\u1038\u101b\u1014\u103a \u2014 Telegram Group", activity::openTelegram);
        // Copies a fill-in-the-blanks report template to the clipboard for pasting into the help
        // group.
        activity.button(activity.content, "\u1015\u103c\u103f\u1014\u102c\u1016\u1031\u102c\u103a\u1015\u103c\u1001\u103b\u1000\u103a \u1000\u1030\u1038\u101b\u1014\u103a", () -> activity.copy("\u1021\u1000\u1030\u1021\u100a\u102e\u1010\u1031\u102c\u1004\u103a\u1038\u101b\u1014\u103a", "Future Code 1.3.0\n\u1016\u102f\u1014\u103a\u1038 / Android version: \n\u1016\u103c\u1005\u103a\u1014\u1031\u101e\u100a\u1037\u103a\u1015\u103c\u103f\u1014\u102c: \n\u101c\u102f\u1015\u103a\u1001\u1032\u1037\u101e\u100a\u1037\u103a\u1021\u1006\u1004\u1037\u103a: \n\u101c\u102d\u102f\u1001\u103b\u1004\u103a\u101e\u100a\u1037\u103a\u101b\u101c\u1012\u103a: \nScreenshot \u101b\u103e\u102d\u101c\u103b\u103e\u1004\u103a \u1015\u1030\u1038\u1010\u103d\u1032\u1015\u102b\u104b\nPassword / account secret \u1019\u1011\u100a\u1037\u103a\u1015\u102b\u1014\u103e\u1004\u1037\u103a\u104b"));
    }
    /**
     * Uses only the static FAQ table and never touches `store`, so it also works before an owner
     * is set.
     */
    void loginHelp() {
        String[] titles = new String[FAQ.length];
        for (int i = 0; i < FAQ.length; i++) titles[i] = FAQ[i][0];
        new AlertDialog.Builder(activity).setTitle("\u1021\u1000\u1030\u1021\u100a\u102e").setItems(titles, (d, which) -> activity.alert(FAQ[which][1]))
                .setNegativeButton("\u1015\u102d\u1010\u103a\u1019\u100a\u103a", null).show();
    }

    /**
     * Opens the system document picker with read permission. The request code decides how
     * `onActivityResult` handles the chosen file.
     */
    private void pick(int code, String type) {
        try { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivityForResult(intent, code);
        } catch (ActivityNotFoundException error) { activity.alert("\u1016\u102d\u102f\u1004\u103a\u101b\u103d\u1031\u1038\u101b\u1014\u103a App \u1019\u101b\u103e\u102d\u1015\u102b\u104b"); }
    }
    /**
     * Blank content is refused before the picker opens. The content is parked in `pendingExport`
     * until the result arrives, and cleared if no app can create documents.
     */
    private void export(int code, String type, String value, String name) {
        if (value.trim().isEmpty()) { activity.alert("\u101e\u102d\u1019\u103a\u1038\u101b\u1014\u103a \u1021\u1001\u103b\u1000\u103a\u1021\u101c\u1000\u103a \u1019\u101b\u103e\u102d\u101e\u1031\u1038\u1015\u102b\u104b"); return; }
        pendingExport = value;
        try { Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type); intent.putExtra(Intent.EXTRA_TITLE, name); activity.startActivityForResult(intent, code);
        } catch (ActivityNotFoundException error) { pendingExport = ""; activity.alert("\u1016\u102d\u102f\u1004\u103a\u101e\u102d\u1019\u103a\u1038\u101b\u1014\u103a App \u1019\u101b\u103e\u102d\u1015\u102b\u104b"); }
    }
    /**
     * Returns false for request codes outside the workspace range so the caller can route them
     * elsewhere. A cancelled or empty result is consumed and discards any parked export. Only
     * content: URIs are accepted.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode < IMPORT_HTML || requestCode > IMPORT_LOGO) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) { pendingExport = ""; return true; }
        Uri uri = data.getData();
        if (!"content".equals(uri.getScheme())) { activity.alert("\u1016\u102d\u102f\u1004\u103a\u1000\u102d\u102f \u1019\u103e\u1014\u103a\u1000\u1014\u103a\u1005\u103d\u102c \u101b\u103d\u1031\u1038\u1015\u102b\u104b"); return true; }
        safe(() -> {
            if (requestCode == EXPORT_HTML || requestCode == EXPORT_PROJECT) {
                // Mode "wt" truncates the target, so writing shorter text over an existing file
                // leaves none of the old bytes behind.
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("\u1016\u102d\u102f\u1004\u103a\u101e\u102d\u1019\u103a\u1038\u104d\u1019\u101b\u1015\u102b\u104b");
                    out.write(pendingExport.getBytes(StandardCharsets.UTF_8));
                }
                pendingExport = ""; activity.alert("\u1016\u102d\u102f\u1004\u103a\u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e\u104b"); return;
            }
            if (requestCode == IMPORT_LOGO) {
                // The first pass reads only the image size. Images with a zero or negative size,
                // or wider or taller than 16000 pixels, are rejected before any pixels are
                // decoded.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 16000 || bounds.outHeight > 16000) throw new IOException("\u101e\u1004\u1037\u103a\u1010\u1031\u102c\u103a\u101e\u1031\u102c logo \u1015\u102f\u1036\u1016\u102d\u102f\u1004\u103a\u1000\u102d\u102f \u101b\u103d\u1031\u1038\u1015\u102b\u104b");
                bounds.inJustDecodeBounds = false;
                // Subsamples by the larger side divided by 128. A 4000×3000 image gives 31, which
                // the decoder rounds down to 16 and decodes at about 250×187. Images under 256
                // pixels on their larger side get 1.
                bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 128);
                Bitmap decoded; try (InputStream input = activity.getContentResolver().openInputStream(uri)) { decoded = BitmapFactory.decodeStream(input, null, bounds); }
                if (decoded == null) throw new IOException("\u1015\u102f\u1036\u1016\u1010\u103a\u104d\u1019\u101b\u1015\u102b\u104b");
                // Scales so the larger side is exactly 128, enlarging small images too. 250×187
                // becomes 128×95, and 100×50 becomes 128×64. Each side is kept at least 1 pixel.
                float ratio = 128f / Math.max(decoded.getWidth(), decoded.getHeight());
                Bitmap resized = Bitmap.createScaledBitmap(decoded, Math.max(1, (int) (decoded.getWidth() * ratio)),
                        Math.max(1, (int) (decoded.getHeight() * ratio)), true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                resized.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                // Captures the previous logo string, either saved or default, before replacing it,
                // so the same string can be swapped out of the code.
                String oldLogo = logo();
                put("logo", "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
                String html = store.current.optString("code");
                if (html.contains(oldLogo)) {
                    String replacement = html.replace(oldLogo, logo());
                    if (replacement.length() <= HtmlTools.MAX_CHARS) put("code", replacement);
                    else activity.alert("Logo \u1000\u102d\u102f \u101e\u102d\u1019\u103a\u1038\u1011\u102c\u1038\u101e\u100a\u103a\u104b HTML \u1011\u1032 \u1011\u100a\u1037\u103a\u101c\u103b\u103e\u1004\u103a code limit \u1000\u103b\u1031\u102c\u103a\u101e\u1016\u103c\u1004\u1037\u103a HTML \u1000\u102d\u102f \u1021\u101b\u1004\u103a\u101c\u103b\u103e\u1031\u102c\u1037\u1015\u102b\u104b");
                }
                // `createScaledBitmap` can return the same bitmap when no scaling is needed, so
                // `decoded` is recycled only when it is a different object.
                if (resized != decoded) decoded.recycle(); resized.recycle(); flush(); activity.open("projects"); return;
            }
            // Project backups may be up to 2 MB and HTML files up to 512 KB. The HTML is then
            // cleaned and capped at 128000 characters.
            String content; try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("\u1016\u102d\u102f\u1004\u103a\u1016\u1010\u103a\u104d\u1019\u101b\u1015\u102b\u104b");
                content = ProjectStore.readText(input, requestCode == IMPORT_PROJECT ? 2 * 1024 * 1024 : 512 * 1024);
            }
            // Flushes before importing so the current project's pending edits are not lost.
            if (requestCode == IMPORT_PROJECT) { flush(); store.importProject(content); activity.open("projects"); }
            else {
                String cleaned = HtmlTools.clean(content);
                if (cleaned.length() > HtmlTools.MAX_CHARS) throw new IOException("HTML \u1015\u1019\u102c\u100f\u1019\u103b\u102c\u1038\u1014\u1031\u1015\u102b\u101e\u100a\u103a\u104b");
                put("code", cleaned); mark("html"); flush(); activity.open("editor");
            }
        }).run(); return true;
    }
    /**
     * Screen-specific back handling. Preview returns to the editor, the sample returns to the
     * gallery, and advanced builder steps after the first go back one step. Returns false when the
     * caller should apply its default back behaviour.
     */
    boolean back(String screen) {
        if (screen.equals("preview")) { activity.open("editor"); return true; }
        if (screen.equals("sample")) { activity.open("templates"); return true; }
        if (screen.equals("builder") && store != null && !store.current.optBoolean("easy", true) && store.current.optInt("step") > 0) {
            safe(() -> { put("step", store.current.optInt("step") - 1); activity.open("builder"); }).run(); return true;
        }
        return false;
    }
    /**
     * Saves pending edits, releases the WebView, then clears every remaining callback from the
     * handler, including the debounced save.
     */
    void destroy() { flush(); destroyPreview(); handler.removeCallbacksAndMessages(null); }
}
