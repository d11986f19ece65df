/*
 * The one screen of every APK built on the phone: a WebView with JavaScript and DOM storage on.
 * It opens the site link that a website build put in assets/site.txt, and otherwise the bundled
 * file:///android_asset/index.html. The back key walks the WebView history before it leaves, and
 * a page's file input opens the system picker.
 */
package mm.futurecode.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebAppActivity extends Activity {
    private static final int PICK_FILE = 1;
    private WebView web;
    /** The page's waiting file input; it is answered once, with null on cancel. */
    private ValueCallback<Uri[]> upload;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (upload != null) upload.onReceiveValue(null);
                upload = callback;
                try { startActivityForResult(params.createIntent(), PICK_FILE); }
                catch (ActivityNotFoundException missing) { upload = null; return false; }
                return true;
            }
        });
        setContentView(web);
        String site = "";
        try (InputStream input = getAssets().open("site.txt")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            site = bytes.toString("UTF-8").trim();
        } catch (IOException none) { }
        web.loadUrl(site.isEmpty() ? "file:///android_asset/index.html" : site);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == PICK_FILE && upload != null) {
            upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            upload = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
