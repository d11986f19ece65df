/*
 * Runs a single-activity app that signs a student in through a signed JSON API, checks access each
 * time it returns to the foreground, and builds each screen in code from the page key held in
 * screen. Every request goes through api on one background thread, started by task or
 * verifyAccess. Results reach the UI thread only if the generation counter, the foreground flag
 * and the token still match, so callbacks from a stopped or signed-out session are dropped. frame
 * builds the shell and points content at the new body, which card, text, button and section then
 * fill. Helper screens are created lazily, paused on stop and destroyed on sign-out.
 */
package mm.futurecode.academy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Base address for every api call; base starts with this value and is never reassigned in this
     * class.
     */
    static final String DEFAULT_SERVER =
            "https://academy-api.example";
    /**
     * Fallback invite used when the access response has no telegram_url, and in openTelegram also
     * when that value is empty.
     */
    static final String TELEGRAM_GROUP = "https://t.me/+exampleGroupInvite";
    /**
     * Package-visible palette used by the view builders below.
     */
    static final int NAVY = Color.rgb(17, 36, 68);
    static final int INK = Color.rgb(26, 42, 68);
    static final int BLUE = Color.rgb(32, 91, 211);
    static final int MUTED = Color.rgb(91, 111, 139);
    static final int BG = Color.rgb(244, 247, 251);
    static final int TEAL = Color.rgb(14, 133, 124);

    /**
     * Holds token, name and last_screen under the "academy" store.
     */
    SharedPreferences prefs;
    WorkspaceUI studio;
    private OfflineBuildUI offlineBuild;
    private ProfessionalStudio professional;
    private BrowserPortal portal;
    private AppUpdateManager updates;
    LinearLayout content;
    private LinearLayout shell;
    /**
     * Display name returned at login; render passes it to studio.ensureOwner, and clearSession
     * leaves it in prefs so the login form can prefill it.
     */
    String name = "";
    /**
     * Current page key: render dispatches on it, and open persists it as last_screen.
     */
    String screen = "home";
    private String base = DEFAULT_SERVER;
    private String token = "";
    private String telegram = "";
    /**
     * Status line in the current frame's header; tapping it retries verifyAccess, and each frame
     * call replaces it.
     */
    private TextView connection;
    private Button loginGo;
    /**
     * Overlay belonging to the current frame; see frame for when it covers the page.
     */
    private View blocker;
    /**
     * True while an access check is in flight, so calls from onResume, open or a tap do not queue
     * duplicate checks; the check's callback or onStop clears it.
     */
    private boolean verifying;
    private boolean accessReady;
    /**
     * True when the current frame is a workspace (withHome); it decides whether confirmed access
     * re-renders or only resumes, and whether the blocker may show.
     */
    private boolean visibleWorkspace;
    /**
     * Set by open when a page is requested before access is confirmed; the next successful check
     * renders that page.
     */
    private boolean pendingRender;
    /**
     * Incremented by onStop, clearSession and every task; background callbacks capture it at start
     * and do nothing if it changed, so only the newest work of the current session reaches the UI.
     */
    private int generation;
    private int logoTaps;
    private long lastLogoTap;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs = getSharedPreferences("academy", MODE_PRIVATE);
        prefs.edit().remove("server").apply();
        // Official endpoint is embedded and cannot be changed by end users.
        token = prefs.getString("token", "");
        name = prefs.getString("name", "");
        studio = new WorkspaceUI(this);
        updates = new AppUpdateManager(this);
        // With no token the login form is shown. Otherwise the saved page is restored, with
        // retired keys remapped, and a loading screen waits for onResume's verifyAccess; loading
        // leaves visibleWorkspace false, so a successful check renders the page.
        if (token.isEmpty()) {
            login();
        } else {
            screen = prefs.getString("last_screen", "home");
            if (screen.equals("sample")) screen = "templates";
            if (screen.equals("visual")) screen = "home";
            loading("အကောင့်အတည်ပြုနေပါသည်…");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before verifyAccess, which returns early while foreground is false.
        foreground = true;
        if (updates != null) updates.onResume();
        // With a token, every return re-checks access because onStop cleared accessReady; without
        // one, the login button is re-enabled in case its request result was dropped when the
        // activity stopped.
        if (!token.isEmpty()) verifyAccess(); else if (loginGo != null) loginGo.setEnabled(true);
    }

    @Override public void onStop() {
        if (professional != null) professional.pause();
        if (updates != null) updates.onStop();
        if (studio != null) { studio.flush(); studio.pausePreview(); }
        if (portal != null) portal.pause();
        // Bumping generation makes in-flight callbacks ignore their results; clearing verifying
        // and accessReady forces a fresh check on the next onResume.
        foreground = false; generation++; verifying = false; accessReady = false; super.onStop();
    }

    /**
     * shutdownNow interrupts a running request and discards queued ones, so no callback runs after
     * this.
     */
    @Override public void onDestroy() { if (updates != null) updates.onDestroy(); if (offlineBuild != null) offlineBuild.destroy(); if (portal != null) portal.destroy(); if (professional != null) professional.destroy(); if (studio != null) studio.destroy(); worker.shutdownNow(); super.onDestroy(); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each component is offered the result in turn and the first that returns true consumes
        // it; the base class sees it only if none claims it.
        if (offlineBuild != null && offlineBuild.onActivityResult(requestCode, resultCode, data)) return;
        if (professional != null && professional.onActivityResult(requestCode, resultCode, data)) return;
        if (studio != null && studio.onActivityResult(requestCode, resultCode, data)) return;
        if (portal != null && portal.onActivityResult(requestCode, resultCode, data)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }
    private boolean foreground;

    /**
     * Work runs on the worker thread and returns the parsed response; Done runs on the UI thread
     * and may throw, which task turns into an alert.
     */
    private interface Work { JSONObject run() throws Exception; }
    private interface Done { void run(JSONObject response) throws Exception; }

    /**
     * Converts dp to pixels, rounding to nearest: at density 1.5, dp(5) = 7.5 + 0.5 = 8.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }

    GradientDrawable bg(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    /**
     * Appends a full-width label with a 12dp bottom margin; size is in sp.
     */
    TextView text(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setLineSpacing(dp(4), 1.08f);
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        parent.addView(label, params);
        return label;
    }

    Button button(LinearLayout parent, String label, Runnable action) {
        Button btn = new Button(this);
        btn.setText(label);
        btn.setTextSize(15);
        btn.setTextColor(Color.WHITE);
        btn.setAllCaps(false);
        btn.setBackground(bg(BLUE, 12));
        btn.setPadding(dp(12), dp(12), dp(12), dp(12));
        btn.setMinHeight(dp(52));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        parent.addView(btn, params);
        btn.setOnClickListener(view -> action.run());
        return btn;
    }

    /**
     * Always appends to content, so it must be called after frame has set content for the current
     * screen.
     */
    LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(20), dp(20), dp(12));
        card.setBackground(bg(Color.WHITE, 20));
        card.setElevation(dp(1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(16);
        content.addView(card, params);
        return card;
    }

    void frame(String title, boolean withHome) { frame(title, withHome, false); }

    /**
     * Throws away the previous view tree and builds a new one. full=true puts content straight
     * into the body to fill the height without scrolling or padding; otherwise content sits in a
     * padded ScrollView.
     */
    void frame(String title, boolean withHome, boolean full) {
        // Saves studio edits before the old views are discarded.
        if (studio != null) studio.flush();
        hideKeyboard();
        shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(NAVY);
        // Pads the shell by the system window insets so the header and body stay clear of the
        // status and navigation bars; requestApplyInsets at the end triggers this for the new
        // shell.
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(20), dp(10), dp(20), dp(10));
        shell.addView(header);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Future Code logo");
        logo.setOnClickListener(view -> logoTap());
        row.addView(logo, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView brand = new TextView(this);
        brand.setText("FUTURE CODE");
        brand.setTextSize(12);
        brand.setTextColor(Color.rgb(78, 222, 194));
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        brand.setPadding(dp(12), 0, 0, 0);
        row.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        if (withHome && !screen.equals("home")) {
            TextView homeButton = new TextView(this);
            homeButton.setText("⌂ ပင်မ");
            homeButton.setTextSize(14);
            homeButton.setTextColor(Color.WHITE);
            homeButton.setGravity(Gravity.CENTER);
            homeButton.setMinHeight(dp(48));
            homeButton.setPadding(dp(8), 0, dp(8), 0);
            homeButton.setContentDescription("ပင်မစာမျက်နှာသို့");
            homeButton.setOnClickListener(view -> open("home"));
            row.addView(homeButton);
        }
        header.addView(row);
        text(header, title, full ? 20 : 24, Color.WHITE, true);
        connection = new TextView(this);
        connection.setTextColor(Color.rgb(255, 225, 161));
        connection.setTextSize(12);
        connection.setOnClickListener(view -> verifyAccess());
        header.addView(connection);
        // Visible only while a signed-in session is still unverified; status later sets its text.
        connection.setVisibility(!token.isEmpty() && !accessReady ? View.VISIBLE : View.GONE);

        FrameLayout body = new FrameLayout(this);
        shell.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(BG);
        if (full) {
            body.addView(content, new FrameLayout.LayoutParams(-1, -1));
        } else {
            ScrollView scroll = new ScrollView(this);
            scroll.setFillViewport(true);
            content.setPadding(dp(18), dp(22), dp(18), dp(24));
            scroll.addView(content);
            body.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        }
        // Translucent clickable layer above the body; because it is clickable it takes the
        // touches, so the page cannot be used until access is confirmed. It shows only on
        // workspace frames while access is not ready.
        blocker = new View(this);
        blocker.setBackgroundColor(0x10FFFFFF);
        blocker.setClickable(true);
        blocker.setVisibility(withHome && !accessReady ? View.VISIBLE : View.GONE);
        body.addView(blocker, new FrameLayout.LayoutParams(-1, -1));
        visibleWorkspace = withHome;
        setContentView(shell);
        shell.requestApplyInsets();
    }

    /**
     * Adds a bold label and an input capped at length characters. Single-line fields may grow to 2
     * lines; multi-line fields show at least lines and up to max(lines, 8): lines=3 gives 3 to 8,
     * lines=10 gives 10.
     */
    EditText field(LinearLayout parent, String label, String hint, String value, int lines, int length) {
        text(parent, label, 15, INK, true);
        EditText edit = new EditText(this);
        edit.setTextSize(16);
        edit.setTextColor(INK);
        edit.setHint(hint);
        edit.setHintTextColor(MUTED);
        edit.setPadding(dp(12), dp(12), dp(12), dp(12));
        edit.setBackground(bg(Color.rgb(237, 243, 249), 12));
        edit.setInputType(InputType.TYPE_CLASS_TEXT | (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        edit.setMinLines(lines);
        edit.setMaxLines(lines > 1 ? Math.max(lines, 8) : 2);
        edit.setGravity(Gravity.TOP);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        edit.setText(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(18);
        parent.addView(edit, params);
        return edit;
    }

    /**
     * Adds a tappable row card with icon, title, optional body and a chevron in the accent colour;
     * icon is passed unchanged to FeatureIcon.
     */
    void section(String title, String body, int icon, int accent, Runnable action) {
        LinearLayout card = card();
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(16), dp(18), dp(14), dp(18));

        FeatureIcon iconView = new FeatureIcon(this, icon, accent);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        iconParams.rightMargin = dp(14);
        card.addView(iconView, iconParams);

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        card.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        TextView heading = text(copy, title, 18, INK, true);
        ((LinearLayout.LayoutParams) heading.getLayoutParams()).bottomMargin = dp(body.isEmpty() ? 0 : 5);
        if (!body.isEmpty()) text(copy, body, 13, MUTED, false).setLineSpacing(dp(3), 1.06f);

        TextView chevron = new TextView(this);
        chevron.setText("›");
        chevron.setTextSize(28);
        chevron.setTextColor(accent);
        chevron.setPadding(dp(8), 0, 0, 0);
        card.addView(chevron);

        card.setClickable(true);
        card.setFocusable(true);
        // The ripple is masked by a rounded white shape, so the press effect follows the 20dp
        // corners.
        card.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x18325AD5), null, bg(Color.WHITE, 20)));
        card.setOnClickListener(view -> action.run());
    }

    /**
     * Seven taps, each within 3 s of the previous one, open TeacherActivity. Taps at 0, 1 and 2 s
     * followed by one at 6 s: the fourth tap resets the count and counts as 1.
     */
    private void logoTap() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastLogoTap > 3000) logoTaps = 0;
        lastLogoTap = now;
        if (++logoTaps < 7) return;
        logoTaps = 0;
        startActivity(new Intent(this, TeacherActivity.class));
    }

    private void login() {
        visibleWorkspace = false;
        frame("သင်တန်းသား အကောင့်ဝင်ရန်", false);
        LinearLayout card = card();
        text(card, "ဆရာပေးထားတဲ့ အကောင့်နဲ့ ဝင်ပါ။", 17, INK, true);
        text(card, "ပထမဆုံးဝင်သော ဖုန်းနဲ့ ချည်ထားပါမည်။", 14, MUTED, false);
        EditText name = field(card, "အကောင့်အမည်", "", this.name, 1, 80);
        EditText password = field(card, "စကားဝှက်", "", "", 1, 200);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Created with an empty action, then the listener is replaced so the handler can use
        // loginGo and the two fields.
        loginGo = button(card, "အကောင့်ဝင်မည်", () -> { });
        loginGo.setOnClickListener(view -> {
            String user = name.getText().toString().trim();
            String pass = password.getText().toString();
            if (user.isEmpty() || pass.isEmpty()) { alert("အကောင့်နဲ့ စကားဝှက် ဖြည့်ပါ။"); return; }
            // Stays disabled until the request ends; the fail callback or onResume re-enables it.
            loginGo.setEnabled(false);
            // A 401 from /v1/login becomes a plain IOException in api, so the server's message is
            // shown and the button re-enabled. On success the token and name are stored, the
            // password is cleared and verifyAccess renders home, since the login frame is not a
            // workspace.
            task(() -> api("/v1/login", new JSONObject().put("name", user).put("password", pass)), response -> {
                token = response.getString("token");
                this.name = response.getString("name");
                prefs.edit().putString("token", token).putString("name", this.name).apply();
                password.setText("");
                screen = "home";
                verifyAccess();
            }, () -> loginGo.setEnabled(true));
        });
        button(content, "အကူအညီ", () -> studio.loginHelp());
    }

    private void loading(String message) {
        frame("Future Code", false);
        text(content, message, 18, INK, false);
    }

    /**
     * An empty message hides the status line; the blocker is toggled only on workspace frames.
     */
    private void status(String message, boolean blockWorkspace) {
        if (connection != null) { connection.setText(message); connection.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE); }
        if (blocker != null && visibleWorkspace) blocker.setVisibility(blockWorkspace ? View.VISIBLE : View.GONE);
    }

    private void verifyAccess() {
        if (token.isEmpty() || verifying || !foreground) return;
        verifying = true;
        status("အကောင့် စစ်နေပါသည်…", true);
        // The generation and token are captured so the result can be matched against the session
        // that asked.
        int currentGeneration = generation;
        String currentToken = token;
        worker.execute(() -> {
            try {
                // Skips the request if the activity stopped or signed out while this waited in the
                // queue.
                if (currentGeneration != generation) return;
                JSONObject response = api("/v1/access", new JSONObject().put("token", currentToken));
                runOnUiThread(() -> {
                    // Discarded if the activity stopped, signed out or switched token meanwhile.
                    if (currentGeneration != generation || !foreground || !currentToken.equals(token)) return;
                    verifying = false;
                    accessReady = true;
                    telegram = response.optString("telegram_url", TELEGRAM_GROUP);
                    status("", false);
                    // Renders fully when no workspace is showing yet or open deferred a page;
                    // otherwise the existing workspace stays and only its paused parts resume.
                    if (!visibleWorkspace || pendingRender) { pendingRender = false; render(); }
                    else { if (screen.equals("creator") && portal != null) portal.resume(); if (professional != null) professional.resume(); if (studio != null) studio.resumePreview(); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (currentGeneration != generation || !foreground) return;
                    verifying = false;
                    // An AuthError means the server rejected the token, so the session is dropped
                    // and the login form shows the message.
                    if (error instanceof AuthError) {
                        clearSession();
                        login();
                        alert(error.getMessage());
                    } else if (!visibleWorkspace) {
                        frame("ချိတ်ဆက်မှု စစ်ဆေးရန်", false);
                        text(content, "အင်တာနက်ချိတ်ဆက်မှုကို စစ်ပြီး ပြန်စမ်းပါ။", 16, INK, false);
                        button(content, "ပြန်စမ်းရန်", this::verifyAccess);
                        button(content, "အကူအညီ", () -> studio.loginHelp());
                    } else status("ချိတ်ဆက်မရပါ။ ဒီစာကို နှိပ်ပြီး ပြန်စမ်းပါ။", true);
                });
            }
        });
    }

    void open(String next) {
        if ("visual".equals(next)) next = "home";
        // The professional screen is destroyed on leaving it and kept only when reopening it.
        if (professional != null && !next.equals("professional")) professional.destroy();
        if (studio != null) { studio.flush(); }
        if (portal != null) portal.pause();
        if (studio != null) studio.pausePreview();
        screen = next;
        prefs.edit().putString("last_screen", screen).apply();
        // Without confirmed access the render is postponed; the successful check sees
        // pendingRender and renders the saved page.
        if (!accessReady) { pendingRender = true; verifyAccess(); }
        else render();
    }

    /**
     * Page keys not matched here fall through to studio.page.
     */
    private void render() {
        try {
            studio.ensureOwner(name);
            if (screen.equals("home")) home();
            else if (screen.equals("buildapk")) { if (offlineBuild == null) offlineBuild = new OfflineBuildUI(this); offlineBuild.show(); }
            else if (screen.equals("professional")) { if (professional == null) professional = new ProfessionalStudio(this); professional.show(); }
            else if (screen.equals("creator")) creator();
            else studio.page(screen);
        } catch (Exception error) {
            // Any exception from a page builder replaces the screen with a recovery page and
            // resets screen to home.
            screen = "home"; frame("ပြန်စမ်းရန်", true);
            text(content, "Project ဖွင့်၍မရပါ။ " + error.getMessage(), 15, INK, false);
            button(content, "ပင်မသို့", () -> open("home"));
        }
    }

    private void home() throws Exception {
        frame("သင့် App စတင်ဖန်တီးပါ", true);
        LinearLayout guide = card();
        guide.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff123c66, 0xff087c7b}));
        text(guide, "မင်္ဂလာပါ၊ " + name, 20, Color.WHITE, true);
        text(guide, "စိတ်ကူးကနေ ကိုယ်ပိုင် App ဆီ", 16, Color.rgb(197, 238, 231), false);
        text(guide, studio.progressLabel(), 13, Color.WHITE, false);
        button(guide, "ပထမဆုံး App စလုပ်မယ်", () -> open("start"));

        section("Professional Android Academy",
                "အခြေခံမှ Release အထိ · သင်ခန်းစာ၊ လက်တွေ့ Lab၊ Project",
                2, TEAL, () -> open("professional"));
        section("ဖုန်းပေါ်မှာ APK Build",
                "HTML / Website → ကိုယ်ပိုင် signed APK",
                9, BLUE, () -> open("buildapk"));
        text(content, "ဖန်တီးရန် ကိရိယာများ", 16, MUTED, true);
        section("App Prompt Builder", "အလွယ်မုဒ် သို့မဟုတ် အသေးစိတ်မုဒ်", 1, TEAL, () -> open("builder"));
        section("နမူနာ App များ", "Professional Ready-to-Customize Templates ၆၂ မျိုး", 2, 0xff7855b8, () -> open("templates"));
        section("AI နဲ့ HTML ထုတ်ရန်", "Prompt ကူးပြီး AI တစ်ခုကို ရွေးပါ", 7, 0xff1878b6, () -> open("ai"));
        section("HTML ထည့်ပြီး စမ်းကြည့်ရန်", "Code ထည့်၊ ဖိုင်ရွေး၊ Preview ကြည့်", 3, 0xffd46a36, () -> open("editor"));
        section("ကိုယ့် Project များ", "ပြန်ဆက်လုပ်၊ logo ထည့်၊ backup သိမ်း", 4, 0xff435dd7, () -> open("projects"));
        section("အမှားပြင်ရန် Prompt", "မရသည့်အရာကို AI နဲ့ ပြင်ခိုင်းပါ", 5, 0xffb54667, () -> open("repair"));
        section("မဖြန့်ခင် စစ်ရန်", "ခလုတ်၊ မြန်မာစာနှင့် screen စစ်ပါ", 6, 0xff278551, () -> open("checklist"));
        section("ကိုယ်ပိုင် app ဖန်တီးရန်", "", 9, BLUE, () -> open("creator"));
        text(content, "လေ့လာရန်နှင့် အကူအညီ", 16, MUTED, true);
        section("သင်ခန်းစာ Telegram Group", "သင်ခန်းစာများကို group မှာ လေ့လာပါ", 8, 0xff2395b5, this::openTelegram);
        section("အကူအညီနှင့် ဖြေရှင်းနည်း", "အကောင့်၊ ဖိုင်၊ AI နှင့် APK အကြောင်း", 10, 0xff967236, () -> open("help"));
        // The session is cleared only after the server logout succeeds, or on an AuthError through
        // task; other failures just show an alert.
        button(content, "အကောင့်ထွက်ရန်", () -> new AlertDialog.Builder(this)
                .setMessage("အကောင့်ထွက်မလား? Project များနှင့် ဖုန်းချည်ထားမှု ကျန်ရှိပါမည်။")
                .setNegativeButton("မထွက်ပါ", null)
                .setPositiveButton("ထွက်မည်", (dialog, which) -> task(
                        () -> api("/v1/logout", new JSONObject().put("token", token)),
                        response -> { clearSession(); login(); }, null)).show());
    }

    /**
     * Fetches the link again from /v1/access rather than reusing the cached telegram value.
     */
    void openTelegram() {
        task(() -> api("/v1/access", new JSONObject().put("token", token)), response -> {
            telegram = response.optString("telegram_url", TELEGRAM_GROUP);
            if (telegram.isEmpty()) telegram = TELEGRAM_GROUP;
            Uri uri = Uri.parse(telegram);
            // Only https links on host t.me are opened; anything else throws, and task shows the
            // message as an alert.
            if (!"https".equals(uri.getScheme()) || !"t.me".equals(uri.getHost()))
                throw new IOException("Telegram link မမှန်ပါ။");
            Intent view = new Intent(Intent.ACTION_VIEW, uri);
            // Tries the Telegram app first and falls back to any handler for the link if it is not
            // installed.
            try { startActivity(new Intent(view).setPackage("org.telegram.messenger")); }
            catch (ActivityNotFoundException missing) { startActivity(view); }
        }, null);
    }

    private void creator() {
        frame("App လုပ်ရန်", true, true);
        if (portal == null) portal = new BrowserPortal(this, this::alert);
        View portalView = portal.view();
        // A View can have only one parent, and the reused portal view may still be attached to the
        // previous frame's content; without detaching it, addView would throw
        // IllegalStateException.
        if (portalView.getParent() != null) ((ViewGroup) portalView.getParent()).removeView(portalView);
        content.addView(portalView, new LinearLayout.LayoutParams(-1, -1));
        portal.resume();
    }

    /**
     * The generation bump drops pending callbacks. Only token and last_screen are removed from
     * prefs, so name survives and the device key in the keystore is untouched.
     */
    private void clearSession() {
        generation++;
        if (offlineBuild != null) offlineBuild.clearOwner();
        token = ""; telegram = ""; accessReady = false; visibleWorkspace = false;
        if (professional != null) { professional.destroy(); professional = null; }
        if (portal != null) { portal.destroy(); portal = null; }
        if (studio != null) studio.clearOwner();
        prefs.edit().remove("token").remove("last_screen").apply();
    }

    /**
     * Shows no dialog while the activity is finishing.
     */
    void alert(String message) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("ပိတ်မည်", null).show();
    }

    @Override
    public void onBackPressed() {
        // Back is offered first to studio, then to the portal's own navigation once access is
        // ready, then returns to home from other workspace pages, and otherwise leaves.
        if (studio != null && studio.back(screen)) return;
        if (screen.equals("creator") && portal != null && accessReady && portal.back()) return;
        if (visibleWorkspace && !screen.equals("home")) { open("home"); return; }
        super.onBackPressed();
    }

    void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    void copy(String label, String value) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        Toast.makeText(this, "ကူးပြီးပါပြီ", Toast.LENGTH_SHORT).show();
    }

    /**
     * A single thread, so api calls run one at a time in submission order; a queued access check
     * can wait behind a slow request.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private void task(Work work, Done done, Runnable fail) {
        // Pre-incrementing makes this the newest work, so results of any earlier task or access
        // check still pending are ignored.
        int currentGeneration = ++generation;
        worker.execute(() -> {
            try {
                JSONObject result = work.run();
                runOnUiThread(() -> {
                    if (isFinishing() || currentGeneration != generation || !foreground) return;
                    try { done.run(result); }
                    catch (Exception error) {
                        // Exceptions thrown by done, such as a missing JSON key, become an alert
                        // and also run fail.
                        alert(error.getMessage() == null ? "အချက်အလက် ဖတ်၍မရပါ။" : error.getMessage());
                        if (fail != null) fail.run();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isFinishing() || currentGeneration != generation || !foreground) return;
                    // On AuthError the session is cleared and the login form shown before the
                    // alert; fail is not run in that case.
                    if (error instanceof AuthError) {
                        clearSession();
                        login();
                    } else if (fail != null) fail.run();
                    alert(error.getMessage() == null ? "ချိတ်ဆက်၍မရပါ။" : error.getMessage());
                });
            }
        });
    }

    private static final String KEY_ALIAS = "future_code_device_v1";

    /**
     * Creates an RSA 2048 signing key in AndroidKeyStore on first use, then reuses it for every
     * request. The body is wrapped and signed, sent as a POST, and the JSON response is returned
     * or turned into an exception.
     */
    private JSONObject api(String path, JSONObject body) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
            generator.generateKeyPair();
        }
        // Adds a timestamp in seconds and a random nonce; the exact string signed is the one sent
        // as payload, so verification works on identical bytes.
        String signedBody = new JSONObject()
                .put("timestamp", System.currentTimeMillis() / 1000)
                .put("nonce", UUID.randomUUID().toString())
                .put("body", body).toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) store.getKey(KEY_ALIAS, null));
        // The signed text joins a fixed prefix, the method, the path and the payload with
        // newlines, tying each signature to its endpoint.
        signer.update(("FC1\nPOST\n" + path + "\n" + signedBody)
                .getBytes(StandardCharsets.UTF_8));
        // The envelope carries the payload, the Base64 encoded public key from the key's
        // certificate, and the Base64 signature.
        JSONObject envelope = new JSONObject()
                .put("payload", signedBody)
                .put("public_key", Base64.encodeToString(
                        store.getCertificate(KEY_ALIAS).getPublicKey().getEncoded(), Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(90000);
        // Redirects are not followed; a 3xx response is read and then fails the status check.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try {
            byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
            // Sends a known Content-Length instead of buffering or chunking the body.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream, which is null when the server sent no
            // body.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new IOException("Server က အချက်အလက် မပို့ပါ။");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream source = input) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = source.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    // Checked after each chunk of at most 4096 bytes, so reading stops at the
                    // first chunk that passes 2,000,000 bytes buffered.
                    if (output.size() > 2_000_000) throw new IOException("အချက်အလက် ပမာဏများနေပါသည်။");
                }
            }
            JSONObject response;
            try { response = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)); }
            catch (JSONException invalid) { throw new IOException("Server လိပ်စာနဲ့ ချိတ်ဆက်မှုကို စစ်ပါ။"); }
            // A 401 on any path except login becomes AuthError; on login it stays an ordinary
            // failure, so a wrong password does not clear the session.
            if (status == 401 && !path.equals("/v1/login"))
                throw new AuthError(response.optString("error", "ပြန်လည်အကောင့်ဝင်ပါ။"));
            // Any other status but 200 fails with the server's error text, or a default message.
            if (status != 200)
                throw new IOException(response.optString("error", "ချိတ်ဆက်၍မရပါ။"));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Marks a rejected session; task and verifyAccess test for it to sign out instead of only
     * reporting the error.
     */
    private static class AuthError extends IOException {
        AuthError(String message) { super(message); }
    }
}
