/*
 * Shows web pages in a stack of WebViews under a thin progress bar, starting from a given HTTPS
 * page and optionally kept to that page's host. Each pop-up opened by a user gesture is pushed on
 * top while the pages below stay alive but hidden, and back() first walks the top page's history
 * and then pops windows. The hosting Activity must forward pause, resume, destroy and
 * onActivityResult, because file picks and save locations come back there by request code. A
 * chosen download is fetched on one background thread, and every message goes through Feedback on
 * the UI thread.
 */
package mm.futurecode.academy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class BrowserPortal {
    interface Feedback {
        void show(String message);
    }

    /**
     * Request codes tell apart the two activity results handled here; any other code makes
     * onActivityResult return false, so the Activity can handle it itself.
     */
    private static final int FILE_PICKER = 4101;
    private static final int SAVE_DOWNLOAD = 4102;
    /**
     * Default start page for the two-argument constructor, which also leaves navigation
     * unrestricted.
     */
    private static final String START = "https://www.appcreator24.com/";

    private final Activity host;
    private final Feedback feedback;
    private final String startUrl;
    /**
     * Set to the start URL's host when restriction is on, and to null when it is off; navigate
     * compares it ignoring case.
     */
    private final String restrictedHost;
    /**
     * Window stack whose last element is the visible page; current() would throw on an empty list,
     * which only happens after destroy has cleared it.
     */
    private final ArrayList<WebView> windows = new ArrayList<>();
    /**
     * Runs downloads one at a time; shutdownNow in destroy interrupts the running copy, and the
     * copy loop checks for that.
     */
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();

    private final LinearLayout root;
    private final ProgressBar progress;
    private final FrameLayout pages;

    /**
     * Holds the page's file-chooser callback while a picker is open; every path answers it once,
     * with null on cancel, failure or replacement, and then clears it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A non-null value means a save location is being chosen, and new downloads are refused until
     * the SAVE_DOWNLOAD result clears it.
     */
    private Download pendingDownload;
    /**
     * Set by destroy so that late callbacks from WebViews or the download thread do nothing.
     */
    private boolean destroyed;

    BrowserPortal(Activity activity, Feedback feedback) {
        this(activity, feedback, START, false);
    }

    BrowserPortal(Activity activity, Feedback feedback, String startUrl, boolean restrictToStartHost) {
        host = activity;
        this.feedback = feedback;
        this.startUrl = startUrl;
        this.restrictedHost = restrictToStartHost ? Uri.parse(startUrl).getHost() : null;
        root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        progress = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // -1 is MATCH_PARENT, so the bar spans the full width at 3 dp high.
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
        pages = new FrameLayout(host);
        // Zero height with weight 1 makes the page area fill all the space below the bar.
        root.addView(pages, new LinearLayout.LayoutParams(-1, 0, 1f));
        // The first push creates the root window, which back() and onCloseWindow never remove.
        push().loadUrl(startUrl);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 3 dp at density 2.75 gives 8.25 + 0.5 = 8.75, cast to
        // 8.
        return (int) (value * host.getResources().getDisplayMetrics().density + 0.5f);
    }

    View view() {
        return root;
    }

    private WebView current() {
        return windows.get(windows.size() - 1);
    }

    private boolean navigate(WebView view, String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if ("https".equalsIgnoreCase(scheme)
                && host != null
                && uri.getUserInfo() == null
                && (restrictedHost == null || restrictedHost.equalsIgnoreCase(host))) {
            return false;
        }
        if (restrictedHost == null
                && "http".equalsIgnoreCase(scheme)
                && ("appcreator24.com".equalsIgnoreCase(host) || "www.appcreator24.com".equalsIgnoreCase(host))) {
            view.loadUrl(uri.buildUpon().scheme("https").build().toString());
            return true;
        }
        // Everything else is refused with a message, including other schemes, http links
        // elsewhere, URLs with user info and, when restricted, other hosts.
        feedback.show("ဒီလင့်ခ်ကို App အတွင်း ဖွင့်၍မရပါ။ HTTPS စာမျက်နှာကို သုံးပါ။");
        return true;
    }

    private WebView push() {
        if (!windows.isEmpty()) {
            // The previous top is only hidden, not destroyed, so closing the new window brings it
            // back with its state intact.
            current().setVisibility(View.GONE);
        }
        WebView webView = new WebView(host);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows on, window.open reaches onCreateWindow; with automatic opening
        // off, pop-ups are left to that method's gesture check.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are off for each new view, while first-party cookies stay shared
        // through the global CookieManager that download() also reads.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads go through navigate, so newer and older WebView versions apply
                // the same rule.
                return navigate(view, request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return navigate(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on any certificate error; the page is never shown past
                // it.
                handler.cancel();
                feedback.show("Website လုံခြုံရေးစစ်ဆေးမှု မအောင်မြင်ပါ။ ခဏစောင့်ပြီး ပြန်ဖွင့်ပါ။");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                // Progress from hidden windows is ignored, so the bar only follows the visible
                // page, and it disappears once the value reaches 100.
                if (destroyed || windows.isEmpty() || view != current()) return;
                progress.setProgress(value);
                progress.setVisibility(value == 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture,
                                          Message result) {
                // Returning false refuses the window, so pop-ups without a user gesture never
                // create a view.
                if (!gesture || destroyed) return false;
                WebView child = push();
                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) result.obj;
                // Handing the new view to the transport and sending the message makes the WebView
                // load the pop-up into it.
                transport.setWebView(child);
                result.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView view) {
                // Only the visible window can close itself, and never the root, so the stack
                // always keeps at least one view.
                if (!destroyed && windows.size() > 1 && view == current()) {
                    closeTop();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // An older chooser still waiting is answered with null first, so its page does not
                // hang.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    Intent intent = params.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    host.startActivityForResult(intent, FILE_PICKER);
                } catch (ActivityNotFoundException ignored) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    feedback.show("ဖိုင်ရွေးရန် app မရှိပါ။");
                }
                // Returns true even when no picker exists, because the callback has already been
                // answered on that path.
                return true;
            }
        });
        // The content length is dropped; size is checked only while copying.
        webView.setDownloadListener((url, agent, disposition, mime, length) ->
                startDownload(url, agent, disposition, mime));

        windows.add(webView);
        pages.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        return webView;
    }

    /**
     * Callers must make sure at least two windows exist, because current() is read after the
     * removal.
     */
    private void closeTop() {
        WebView view = windows.remove(windows.size() - 1);
        pages.removeView(view);
        view.stopLoading();
        view.destroy();
        current().setVisibility(View.VISIBLE);
    }

    /**
     * Returns false only when the root window has no history, which leaves the default back action
     * to the Activity.
     */
    boolean back() {
        if (current().canGoBack()) {
            current().goBack();
            return true;
        }
        if (windows.size() > 1) {
            closeTop();
            return true;
        }
        return false;
    }

    void pause() {
        for (WebView view : windows) view.onPause();
    }

    void resume() {
        for (WebView view : windows) view.onResume();
    }

    /**
     * Must be the last call; afterwards the stack is empty and current(), back() or a new download
     * would fail.
     */
    void destroy() {
        destroyed = true;
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        for (WebView view : windows) {
            view.stopLoading();
            pages.removeView(view);
            view.destroy();
        }
        windows.clear();
        downloader.shutdownNow();
    }

    boolean onActivityResult(int request, int result, Intent data) {
        if (request == FILE_PICKER) {
            if (fileCallback != null) {
                Uri[] values = WebChromeClient.FileChooserParams.parseResult(result, data);
                if (values != null) {
                    ArrayList<Uri> allowed = new ArrayList<>();
                    for (Uri value : values) {
                        // Only content: URIs are passed on, and if nothing remains the page gets
                        // null, just as on cancel.
                        if (value != null && ContentResolver.SCHEME_CONTENT.equals(value.getScheme())) {
                            allowed.add(value);
                        }
                    }
                    values = allowed.isEmpty() ? null : allowed.toArray(new Uri[0]);
                }
                fileCallback.onReceiveValue(values);
                fileCallback = null;
            }
            return true;
        }
        if (request == SAVE_DOWNLOAD) {
            Download download = pendingDownload;
            // Cleared on every result, including cancel, so the user can start another download
            // afterwards.
            pendingDownload = null;
            if (result == Activity.RESULT_OK && data != null && data.getData() != null
                    && download != null) {
                Uri target = data.getData();
                // The file is only written when the chosen target is a content: URI.
                if (ContentResolver.SCHEME_CONTENT.equals(target.getScheme())) {
                    downloader.execute(() -> download(download, target));
                }
            }
            return true;
        }
        return false;
    }

    private void startDownload(String url, String agent, String disposition, String mime) {
        Uri uri = Uri.parse(url);
        // Only https download links with a host and no user info are accepted here.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
            feedback.show("ဒီ download ပုံစံကို မသိမ်းနိုင်ပါ။ Website ရဲ့ HTTPS download ခလုတ်ကို သုံးပါ။");
            return;
        }
        if (pendingDownload != null) {
            feedback.show("လက်ရှိဖိုင် သိမ်းမည့်နေရာကို အရင်ရွေးပါ။");
            return;
        }
        String name = URLUtil.guessFileName(url, disposition, mime)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // Keeps the last 120 characters so the extension survives; a 130-character name loses its
        // first 10.
        if (name.length() > 120) name = name.substring(name.length() - 120);
        if (name.isEmpty()) name = "AppCreator24-download.apk";
        // Drops parameters, e.g. application/pdf; charset=x becomes application/pdf; a value
        // without a slash falls back to octet-stream.
        String type = mime != null && mime.contains("/") ? mime.split(";")[0]
                : "application/octet-stream";
        // Stored before the picker starts, because its result is read back from this field in
        // onActivityResult.
        pendingDownload = new Download(url, agent, name, type);
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            host.startActivityForResult(intent, SAVE_DOWNLOAD);
        } catch (ActivityNotFoundException ignored) {
            pendingDownload = null;
            feedback.show("ဖိုင်သိမ်းရန် app မရှိပါ။");
        }
    }

    /**
     * Runs on the downloader thread, streams the final response into the chosen document and
     * reports the result or the failure through announce.
     */
    private void download(Download download, Uri target) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(download.url);
            // Redirects are followed by hand so every hop is checked to be HTTPS.
            for (int i = 0; ; i++) {
                if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
                    throw new IOException("HTTPS download လိုအပ်သည်။");
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(90000);
                connection.setInstanceFollowRedirects(false);
                if (download.userAgent != null) {
                    connection.setRequestProperty("User-Agent", download.userAgent);
                }
                // Sends the WebView's cookies for each hop, so a signed-in session carries over to
                // the download.
                String cookies = CookieManager.getInstance().getCookie(url.toString());
                if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    String next = connection.getHeaderField("Location");
                    // i counts redirects already followed, so five are followed and a sixth
                    // redirect fails.
                    if (next == null || i >= 5) throw new IOException("Download redirect မအောင်မြင်ပါ။");
                    // A relative Location header is resolved against the current hop's URL.
                    url = new URL(url, next);
                    connection.disconnect();
                    connection = null;
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("ဖိုင် download မအောင်မြင်ပါ။ Website မှာ ပြန်စမ်းပါ။");
                }
                String contentType = connection.getContentType();
                // An HTML answer for a name ending in .apk is treated as a failure, since the
                // server returned a page and not the file.
                if (download.name.endsWith(".apk") && contentType != null
                        && contentType.toLowerCase().startsWith("text/html")) {
                    throw new IOException("APK မရသေးပါ။ Website အကောင့်ဝင်ပြီး ပြန် download လုပ်ပါ။");
                }
                try (InputStream input = connection.getInputStream();
                     OutputStream output = host.getContentResolver().openOutputStream(target, "wt")) {
                    if (output == null) throw new IOException("ဖိုင်သိမ်း၍မရပါ။");
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // shutdownNow sets this flag, which ends the copy between reads.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Download ရပ်ထားပါသည်။");
                        }
                        total += read;
                        // The cap is 512 MiB (536,870,912 bytes), checked before each chunk is
                        // written.
                        if (total > 512L * 1024L * 1024L) {
                            throw new IOException("ဖိုင်ပမာဏ အလွန်များပါသည်။");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                announce("ဖိုင်သိမ်းပြီးပါပြီ — " + download.name);
                return;
            }
        } catch (Exception failure) {
            announce(failure.getMessage() == null ? "Download မအောင်မြင်ပါ။" : failure.getMessage());
        } finally {
            // Only the last connection is still open here, because each redirect disconnects and
            // nulls the one before it.
            if (connection != null) connection.disconnect();
        }
    }

    private void announce(String message) {
        // Posts to the UI thread and drops the message if the portal was destroyed or the Activity
        // is finishing.
        host.runOnUiThread(() -> {
            if (!destroyed && !host.isFinishing()) feedback.show(message);
        });
    }

    /**
     * Holds a fixed snapshot of one requested download, taken when the save picker opens and
     * handed to the background thread.
     */
    private static final class Download {
        final String url;
        final String userAgent;
        final String name;
        final String mime;

        Download(String url, String userAgent, String name, String mime) {
            this.url = url;
            this.userAgent = userAgent;
            this.name = name;
            this.mime = mime;
        }
    }
}
