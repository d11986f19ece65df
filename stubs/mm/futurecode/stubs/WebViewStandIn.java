/*
 * Stand-in for the WebView engine's provider, which Robolectric lacks: WebViewFactory refuses every
 * call that reaches it. Only the part the app reaches is answered: FileChooserParams.parseResult,
 * which hands a picker's result to the page, as the clip's URIs or else the data URI, and nothing
 * on cancel. Tests and the start call install().
 */
package mm.futurecode.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

public final class WebViewStandIn {
    private WebViewStandIn() { }

    public static void install() {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult") ? parse((Integer) args[0], (Intent) args[1]) : null);
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    private static Uri[] parse(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip == null) return data.getData() == null ? null : new Uri[]{data.getData()};
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
        return uris;
    }
}
