/*
 * Prepares user-supplied HTML for preview and repair. clean strips a surrounding Markdown code
 * fence, and the other helpers run their input through it first. preview wraps the page in a
 * sandboxed iframe under a Content-Security-Policy. checks returns hints from substring and regex
 * tests. repair packs a problem report and the code into one request text.
 */
package mm.futurecode.academy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HtmlTools {
    public static final int MAX_CHARS = 128_000;

    public static String clean(String html) {
        // A null input becomes empty, so the result is never null.
        String text = html == null ? "" : html.trim();
        if (text.startsWith("```")) {
            int first = text.indexOf('\n');
            int last = text.lastIndexOf("```");
            // For "```html\n<p>x</p>\n```" the text between the first newline and the last fence
            // is kept, giving <p>x</p>. A fence with no newline or no closing fence leaves the
            // text unchanged.
            if (first >= 0 && last > first) text = text.substring(first + 1, last).trim();
        }
        return text;
    }

    public static String escape(String html) {
        // The ampersand is replaced first, because doing it later would turn the &lt; made for <
        // into &amp;lt;.
        return html.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    public static String preview(String html, boolean allowRemote) {
        // allowRemote appends https: to the style, image, font and media sources. Without it,
        // images load only from data: and blob: URLs.
        String remote = allowRemote ? " https:" : "";
        String csp = "default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'" + remote
                + "; img-src data: blob:" + remote + "; font-src data:" + remote + "; media-src data:" + remote
                + "; connect-src 'none'; frame-src about:; form-action 'none'; base-uri 'none'; object-src 'none'";
        String source = clean(html);
        // The page is escaped into the double-quoted srcdoc attribute and decoded again by the
        // browser. The sandbox allows scripts but not same-origin, so the framed page gets an
        // opaque origin.
        return "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta http-equiv=\"Content-Security-Policy\" content=\"" + escape(csp) + "\">"
                + "<style>html,body{margin:0;height:100%;overflow:hidden}iframe{width:100%;height:100%;border:0;background:white}</style></head>"
                + "<body><iframe title=\"App Preview\" sandbox=\"allow-scripts\" srcdoc=\"" + escape(source) + "\"></iframe></body></html>";
    }

    public static List<String> checks(String html) {
        // Locale.ROOT keeps lowercasing independent of the device locale, which makes every test
        // case-insensitive.
        String s = clean(html).toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (s.isEmpty()) { out.add("HTML code မထည့်ရသေးပါ။"); return out; }
        out.add(s.contains("<!doctype html") ? "✓ HTML5 declaration ပါသည်။" : "• <!doctype html> ထည့်သင့်ပါသည်။");
        // matches must cover the whole string, so the regex has .* at both ends and (?s) lets them
        // cross newlines. For example charset = 'utf-8' passes.
        out.add(s.matches("(?s).*charset\\s*=\\s*[\"']?utf-8.*") ? "✓ UTF-8 declaration တွေ့သည်။" : "• မြန်မာစာအတွက် charset UTF-8 စစ်ပါ။");
        out.add(s.contains("viewport") ? "✓ ဖုန်း screen အတွက် viewport တွေ့သည်။" : "• viewport meta ထည့်ပါ။");
        // Each conditional hint appears at most once, so a non-empty page gets four to nine
        // entries.
        if (s.contains("http://")) out.add("• HTTP link ပါနေသည်။ HTTPS ပြောင်းနိုင်မနိုင် စစ်ပါ။");
        if (s.matches("(?s).*<script[^>]+src\\s*=.*")) out.add("• ပြင်ပ JavaScript ဖိုင် ပါသည်။ Preview က inline JavaScript သာ စမ်းပေးသည်။");
        if (s.contains("fetch(") || s.contains("xmlhttprequest")) out.add("• API ခေါ်သည့် code ပါသည်။ Preview မှ API/login/payment ကို အမှန်တကယ် မစမ်းနိုင်ပါ။");
        if (s.contains("localstorage")) out.add("• Preview ထဲမှာ ဒေတာအမြဲသိမ်းခြင်း ကန့်သတ်ထားသည်။ ထုတ်ထားသော app မှာ ထပ်စမ်းပါ။");
        if (s.contains("todo") || s.contains("placeholder") || s.contains("{{")) out.add("• ဖြည့်ရန်ကျန်သော စာသား/asset ရှိနိုင်သည်။ မဖြန့်မီ စစ်ပါ။");
        out.add("ခလုတ်၊ မြန်မာစာ၊ link နှင့် screen layout ကို Preview မှာ ကိုယ်တိုင်နှိပ်စမ်းပါ။");
        return out;
    }

    public static String repair(String problem, String expected, String current, String html) {
        // The problem and the expected result must not be blank, while current is only trimmed.
        if (problem.trim().isEmpty() || expected.trim().isEmpty()) {
            throw new IllegalArgumentException("ပြဿနာနှင့် လိုချင်သည့်ရလဒ် ဖြည့်ပါ။");
        }
        return "သင်သည် Senior HTML/CSS/JavaScript Engineer ဖြစ်သည်။ အောက်ပါ app code ကို စစ်ဆေးပြီး ပြဿနာပြင်ပေးပါ။\n\n"
                + "ဖြစ်နေသောပြဿနာ: " + problem.trim() + "\n"
                + "လိုချင်သောရလဒ်: " + expected.trim() + "\n"
                + "ပြန်ဖြစ်အောင် လုပ်ခဲ့သည့်အဆင့်: " + current.trim() + "\n\n"
                + "အရင် အကြောင်းရင်းကို တိုတိုရှင်းပြပါ။ ကျန် feature နှင့် design ကို ထိန်းထားပြီး ပြင်ပြီးသော index.html အပြည့်အစုံ ပေးပါ။ "
                + "TODO/ellipsis မပါစေရ။ မြန်မာ Unicode၊ responsive layout၊ input validation၊ safe DOM handling ကို ထိန်းပါ။ "
                + "Login/payment အတွက် backend လိုလျှင် မရှိသေးသော success မတီထွင်ပါနှင့်။ မရှင်းသောအချက်ရှိလျှင် မေးပါ။ နောက်ဆုံး ပြန်စမ်းသပ်မည့်အဆင့်ကို ပေးပါ။\n\n"
                + "လက်ရှိ HTML:\n```html\n" + clean(html) + "\n```";
    }
}
