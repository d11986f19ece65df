/*
 * Turns a JSON draft (a theme colour plus a list of screens, each holding typed components) into
 * one self-contained HTML page with inline CSS and script. fresh creates a starter draft with one
 * screen holding one heading. html first runs validateDraft, then re-checks limits while it writes
 * markup, escaping every user string through escape and checking image sources with safeImage.
 * Buttons carry a data-screen index, and the embedded script shows only the section at that index,
 * while input fields keep their values in localStorage under their data-save key. Any broken rule
 * raises an exception, so callers get either a whole page or no output.
 */
package mm.futurecode.academy;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds an interactive HTML/CSS page from a draft of screens and components. */
public final class VisualDocument {
    /**
     * Each call draws a new random UUID for the single screen, so separate fresh drafts get
     * distinct screen ids, which button components later use to look screens up.
     */
    public static JSONObject fresh() throws Exception {
        return new JSONObject().put("theme", "#1964ce").put("screens", new JSONArray().put(new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("title", "ပင်မစာမျက်နှာ")
                .put("components", new JSONArray().put(new JSONObject().put("type", "heading").put("text", "မင်္ဂလာပါ")))));
    }

    /**
     * The ampersand is replaced first, because replacing it later would turn the entities just
     * produced, such as &lt;, into &amp;lt;. Quotes are encoded too, since results are placed
     * inside double-quoted attributes like alt and src.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Checks only shape and size: 1 to 20 screens, titles up to 100 chars, up to 40 components per
     * screen, text up to 4000 and src up to 400000 chars. A missing screens or components array
     * makes getJSONArray throw a JSONException rather than an IllegalArgumentException. Button
     * targets and image formats are checked later, in html.
     */
    public static void validateDraft(JSONObject draft) throws Exception {
        JSONArray screens = draft.getJSONArray("screens");
        if (screens.length() < 1 || screens.length() > 20) throw new IllegalArgumentException("Screen ၁–၂၀ ခု ထားပါ။");
        for (int i = 0; i < screens.length(); i++) {
            JSONObject screen = screens.getJSONObject(i);
            if (screen.optString("title").length() > 100) throw new IllegalArgumentException("Screen နာမည်ရှည်နေပါသည်။");
            JSONArray components = screen.getJSONArray("components");
            if (components.length() > 40) throw new IllegalArgumentException("Component ပမာဏများနေပါသည်။");
            for (int k = 0; k < components.length(); k++) {
                JSONObject c = components.getJSONObject(k);
                // optString gives an empty string for a missing key, so a component without a type
                // fails the list check, while missing text or src counts as length zero.
                if (!Arrays.asList("heading", "text", "button", "image", "input", "list").contains(c.optString("type"))
                        || c.optString("text").length() > 4000 || c.optString("src").length() > 400000) {
                    throw new IllegalArgumentException("Component မမှန်ပါ။");
                }
            }
        }
    }

    public static String html(JSONObject draft, String title) throws Exception {
        validateDraft(draft);
        JSONArray screens = draft.getJSONArray("screens");
        if (screens.length() < 1 || screens.length() > 20) throw new IllegalArgumentException("Screen ၁–၂၀ ခု ထားပါ။");
        // The theme is pasted raw into the CSS :root rule, so only a six-digit hex colour is
        // accepted; for example #1964ce passes, but red or #fff throws.
        String theme = draft.optString("theme", "#1964ce");
        if (!theme.matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException("Theme ကို #1964ce ပုံစံဖြည့်ပါ။");
        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html lang=\"my\"><head><meta charset=\"UTF-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
                .append("<title>").append(escape(title)).append("</title><style>")
                .append(":root{--primary:").append(theme).append("}*{box-sizing:border-box}body{margin:0;background:#f2f6fa;color:#183048;font:17px/1.85 system-ui,sans-serif}")
                .append("header{padding:22px;background:var(--primary);color:white}main{max-width:800px;margin:auto;padding:18px}")
                .append(".screen{background:white;padding:20px;border-radius:18px}button,input{font:inherit;width:100%;min-height:48px;border-radius:10px;padding:12px;margin:8px 0}")
                .append("button{border:0;background:var(--primary);color:white}input{border:1px solid #9eafc2}img{max-width:100%;height:auto;border-radius:12px}")
                .append("nav{display:flex;gap:8px;overflow:auto;padding:12px}nav button{width:auto;white-space:nowrap}h1,h2,p{overflow-wrap:anywhere}")
                .append("label{display:block}button:focus-visible,input:focus-visible{outline:3px solid #e7b738}pre{white-space:pre-wrap}</style></head><body>")
                .append("<header>").append(escape(title)).append("</header><nav aria-label=\"Screens\">");
        // Navigation buttons use the screen position i, not its id, as data-screen, because the
        // script compares that value with each section's index.
        for (int i = 0; i < screens.length(); i++) {
            html.append("<button data-screen=\"").append(i).append("\">")
                    .append(escape(screens.getJSONObject(i).optString("title", "Screen"))).append("</button>");
        }
        html.append("</nav><main>");
        for (int i = 0; i < screens.length(); i++) {
            JSONObject screen = screens.getJSONObject(i);
            JSONArray components = screen.getJSONArray("components");
            if (components.length() > 40) throw new IllegalArgumentException("Screen တစ်ခု component ၄၀ အောက် ထားပါ။");
            // Only the first section starts visible; every other one carries the hidden attribute
            // until show switches them.
            html.append("<section class=\"screen\" id=\"screen-").append(i).append("\"")
                    .append(i == 0 ? "" : " hidden").append("><h1>")
                    .append(escape(screen.optString("title", "Screen"))).append("</h1>");
            for (int k = 0; k < components.length(); k++) {
                JSONObject c = components.getJSONObject(k);
                String text = c.optString("text", "");
                if (text.length() > 4000) throw new IllegalArgumentException("Component text ပမာဏများနေပါသည်။");
                String safe = escape(text);
                switch (c.optString("type")) {
                    case "heading" -> html.append("<h2>").append(safe).append("</h2>");
                    // Newlines become <br> after escaping, so the inserted tags stay live while
                    // any markup the user typed stays inert text.
                    case "text" -> html.append("<p>").append(safe.replace("\n", "<br>")).append("</p>");
                    case "button" -> {
                        // The last screen whose id matches the target wins.
                        String targetId = c.optString("target", "");
                        // target stays -1 when no id matches. An empty or missing target matches a
                        // screen whose id is empty or missing, since optString yields an empty
                        // string for both.
                        int target = -1;
                        for (int s = 0; s < screens.length(); s++) {
                            if (screens.getJSONObject(s).optString("id").equals(targetId)) target = s;
                        }
                        if (target < 0) throw new IllegalArgumentException("Button ရဲ့ သွားမည့် screen ကို ပြန်ရွေးပါ။");
                        html.append("<button data-screen=\"").append(target).append("\">").append(safe).append("</button>");
                    }
                    case "image" -> {
                        String src = c.optString("src", "");
                        if (!safeImage(src)) throw new IllegalArgumentException("ပုံအတွက် HTTPS, PNG/JPEG/WebP data သို့မဟုတ် relative asset path သုံးပါ။");
                        // The alt text reuses the component text. src is escaped as well as
                        // checked, because it sits inside a quoted attribute.
                        html.append("<img loading=\"lazy\" alt=\"").append(safe).append("\" src=\"").append(escape(src)).append("\">");
                    }
                    case "input" -> {
                        // The DOM id always comes from the position, e.g. field-2-5 for screen 2,
                        // component 5. The storage key uses the component id if it has 1 to 80
                        // letters, digits, underscores or hyphens, else the same position pair. An
                        // id keeps saved values attached after reordering, and two inputs with the
                        // same id share one stored value.
                        String key = c.optString("id", i + "-" + k);
                        if (!key.matches("[a-zA-Z0-9_-]{1,80}")) key = i + "-" + k;
                        html.append("<label for=\"field-").append(i).append('-').append(k).append("\">").append(safe)
                                .append("</label><input maxlength=\"2000\" id=\"field-").append(i).append('-').append(k)
                                .append("\" data-save=\"field-").append(key).append("\"><small>ဒီဖုန်းထဲ အလိုအလျောက်သိမ်းသည်</small>");
                    }
                    case "list" -> {
                        html.append("<ul>");
                        // Each non-blank line becomes one escaped list item; text with no
                        // non-blank lines yields an empty list.
                        for (String line : text.split("\n")) if (!line.trim().isEmpty()) html.append("<li>").append(escape(line)).append("</li>");
                        html.append("</ul>");
                    }
                    default -> throw new IllegalArgumentException("Unknown component type");
                }
            }
            html.append("</section>");
        }
        // show hides every .screen whose index differs from n, using Number to convert the dataset
        // string, and both nav and component buttons call it. Storage calls sit in try/catch, so
        // where localStorage throws, fields just start empty and are not saved.
        html.append("</main><script>function show(n){document.querySelectorAll('.screen').forEach((s,i)=>s.hidden=i!==Number(n));window.scrollTo(0,0)}")
                .append("document.querySelectorAll('[data-screen]').forEach(b=>b.onclick=()=>show(b.dataset.screen));")
                .append("document.querySelectorAll('[data-save]').forEach(e=>{try{e.value=localStorage.getItem(e.dataset.save)||''}catch(x){}e.oninput=()=>{try{localStorage.setItem(e.dataset.save,e.value)}catch(x){}}});</script></body></html>");
        // The cap applies to the finished output, so a draft within every per-field limit can
        // still be rejected, e.g. many screens holding large data images.
        if (html.length() > 400_000) throw new IllegalArgumentException("Generated HTML ပမာဏများနေပါသည်။");
        return html.toString();
    }

    /**
     * Accepts three forms: a base64 data URL for PNG, JPEG or WebP, an https URL with a host and
     * no user info, or a relative path.
     */
    public static boolean safeImage(String value) {
        if (value.isEmpty() || value.length() > 400_000) return false;
        // The pattern allows CR and LF inside the base64 body. Any other character, such as a
        // space, falls through to URI parsing, where the data scheme is rejected.
        if (value.matches("data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=\\r\\n]+")) return true;
        try {
            URI uri = new URI(value);
            if ("https".equals(uri.getScheme())) return uri.getHost() != null && uri.getUserInfo() == null;
            // Relative paths only: no scheme, no protocol-relative URL, no backslashes or parent traversal.
            return uri.getScheme() == null && !value.startsWith("//") && !value.contains("\\") && !value.contains("..");
        } catch (Exception e) {
            // A URISyntaxException from malformed input, such as a raw space, ends here as a
            // rejection.
            return false;
        }
    }
}
