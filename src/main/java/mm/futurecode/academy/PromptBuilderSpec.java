/*
 * The prompt builder's questions, in five sections, and the prompt they make: compose turns the
 * answers into one request to an AI chat for a complete single-file index.html, listing each
 * answer under its question. Easy mode asks only name, audience, style, colors and contact and
 * lets the chosen template's defaults fill the other required answers.
 */
package mm.futurecode.academy;

import java.util.Map;

final class PromptBuilderSpec {
    static final class Field {
        final String id, label, hint, defaultValue; final int section; final boolean required, multiline;
        Field(String id, String label, String hint, int section, boolean required, boolean multiline, String defaultValue) {
            this.id = id; this.label = label; this.hint = hint; this.section = section; this.required = required; this.multiline = multiline; this.defaultValue = defaultValue;
        }
    }
    static final String[] SECTIONS = {"App အကြောင်း", "သုံးမည့်သူ", "Screen နှင့် Feature", "ဒီဇိုင်း", "ဆက်သွယ်ရန်နှင့် အခြား"};
    /**
     * In order of the sections. Required fields other than name are exactly those TemplateCatalog
     * answers fill, so easy mode needs only a name; optional ones carry the suggestion the
     * builder's suggestion button brings back.
     */
    static final Field[] FIELDS = {
            new Field("name", "App နာမည်", "ဥပမာ — မောင်မောင်၏ App", 0, true, false, ""),
            new Field("purpose", "App ရည်ရွယ်ချက်", "ဒီ App က ဘာလုပ်ပေးမလဲ", 0, true, true, ""),
            new Field("audience", "ဘယ်သူတွေ သုံးမလဲ", "ဥပမာ — ကျောင်းသားများ၊ ဆိုင်ဖောက်သည်များ", 1, true, false, ""),
            new Field("language", "App ဘာသာစကား", "မြန်မာ / English / နှစ်မျိုးလုံး", 1, false, false, "မြန်မာ Unicode (လိုအပ်သည့်နေရာတွင် English)"),
            new Field("screens", "လိုချင်သော Screen များ", "ဥပမာ — ပင်မ၊ ပစ္စည်းစာရင်း၊ ဆက်သွယ်ရန်", 2, true, true, ""),
            new Field("features", "အဓိက Feature များ", "ခလုတ်တစ်ခုချင်း နှိပ်လျှင် ဘာဖြစ်ရမလဲ", 2, true, true, ""),
            new Field("style", "လိုချင်သော ပုံစံ", "ရိုးရှင်း / ခေတ်မီ / သင့်တော်တာ ရွေးပေးပါ", 3, true, false, ""),
            new Field("colors", "အရောင်နှင့် Logo", "အရောင်၊ သင်္ကေတ၊ logo ပုံစံ", 3, false, false, "App နှင့် လိုက်ဖက်သော အရောင်နှင့် ရိုးရှင်းသော logo ကို ရွေးပေးပါ"),
            new Field("contact", "ဆက်သွယ်ရန် Link", "Telegram / Facebook / ဖုန်း", 4, false, false, "ဆက်သွယ်ရန် link မရှိသေးပါ။ Contact ခလုတ် မထည့်ပါနှင့်"),
            new Field("extra", "အခြား လိုအပ်ချက်", "ထပ်ထည့်ချင်သည့်အချက်", 4, false, true, "Internet မရှိလည်း အလုပ်လုပ်ပြီး ဖုန်းပေါ်တွင် မြန်ဆန်စေရန်")};

    /** The first required field, in FIELDS order, whose answer is missing or only spaces; null when none is. */
    static Field firstMissing(Map<String, String> answers) {
        for (Field field : FIELDS) if (field.required && blank(answers.get(field.id))) return field;
        return null;
    }

    private static boolean blank(String value) { return value == null || value.trim().isEmpty(); }

    /** Each non-blank answer goes under its field's label, in FIELDS order; blank ones are left out. */
    static String compose(Map<String, String> answers) {
        StringBuilder prompt = new StringBuilder("သင်သည် Senior HTML/CSS/JavaScript Engineer ဖြစ်သည်။ အောက်ပါအချက်များအတိုင်း "
                + "Android ဖုန်းတွင် App အဖြစ် သုံးမည့် index.html ဖိုင်တစ်ခုတည်း အပြည့်အစုံ ရေးပေးပါ။\n\n");
        for (Field field : FIELDS) if (!blank(answers.get(field.id)))
            prompt.append(field.label).append(":\n").append(answers.get(field.id).trim()).append("\n\n");
        return prompt.append("CSS နှင့် JavaScript ကို ဖိုင်ထဲမှာပဲ ထည့်ပါ။ charset UTF-8 နှင့် viewport ပါစေပြီး စာသားအားလုံးကို မြန်မာ Unicode ဖြင့် ရေးပါ။ ")
                .append("ဖုန်း screen အရွယ်အစားအားလုံးတွင် responsive layout ဖြစ်စေပါ။ TODO/ellipsis သို့မဟုတ် ဖြည့်ရန်ကျန်သော စာသား မပါစေရ၊ နမူနာအချက်အလက်များကို အပြည့်ထည့်ပါ။ ")
                .append("Login/payment အတွက် backend မရှိလျှင် မရှိသေးသော success မတီထွင်ပါနှင့်။ ရှင်းလင်းချက် မလိုဘဲ index.html အပြည့်အစုံကို ```html code block တစ်ခုတည်းဖြင့် ပေးပါ။")
                .toString();
    }
}
