/*
 * The workspace jobs driven through MainActivity after sign-in (home, start steps, prompt builder,
 * gallery, AI hand-off, editor, preview, projects, repair, checklist, help, back key), then the
 * rules they rest on: PromptBuilderSpec's missing field and prompt, the template catalog the
 * gallery reads, ProjectStore's projects, versions, import and size limit, and VisualDocument's
 * refusals.
 */
package mm.futurecode.academy;

import static mm.futurecode.academy.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each UI test signs in, stores the activity in the activity field that the helpers below read,
 * then drives MainActivity by tapping views found by their visible text. The last tests call
 * PromptBuilderSpec, TemplateCatalog, ProjectStore and VisualDocument directly.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    /**
     * These are exact label and button texts. field() matches labels on the whole text, so any
     * change to the UI wording has to be mirrored here.
     */
    private static final String EASY_NAME = "၂။ App နာမည် *", CODE = "HTML code", SHOW = "Preview ကြည့်မယ်";
    /**
     * Set by every UI test before it calls field(), saved(), clipboard(), give(), take() or
     * back().
     */
    private MainActivity activity;

    @Before public void server() throws Exception { startServer(); }

    @Test public void homeOpensEachSectionAndCountsTheStepsTickedOnTheStartPage() throws Exception {
        activity = signIn();
        // Each row holds the home button text, the screen key it must open, and a text that must
        // then appear on that screen.
        String[][] sections = {{"App Prompt Builder", "builder", "Prompt ယူမယ်"}, {"နမူနာ App များ", "templates", "HTML App နမူနာ 62 မျိုး"},
                {"AI နဲ့ HTML ထုတ်ရန်", "ai", "Prompt → AI → HTML → Preview"}, {"HTML ထည့်ပြီး စမ်းကြည့်ရန်", "editor", "index.html သိမ်းရန်"},
                {"ကိုယ့် Project များ", "projects", "Project backup သိမ်းရန်"}, {"အမှားပြင်ရန် Prompt", "repair", "အမှားပြင် Prompt ယူမယ်"},
                {"မဖြန့်ခင် စစ်ရန်", "checklist", "Code ထဲ တွေ့ရှိသည့်အချက်"}, {"အကူအညီနှင့် ဖြေရှင်းနည်း", "help", "ပြဿနာဖော်ပြချက် ကူးရန်"},
                {"ပထမဆုံး App စလုပ်မယ်", "start", "၁။ နမူနာတစ်ခု ရွေးပါ"}};
        for (String[] section : sections) {
            tap(activity, section[0]);
            assertEquals(section[1], activity.screen);
            assertTrue(section[1], shows(activity, section[2]));
            // Returns home before the next row, so every row taps from the home page.
            tap(activity, "⌂ ပင်မ");
        }
        // No step is ticked yet, so the count is 0 of 5.
        assertTrue(shows(activity, "0 / 5"));
        activity.open("start");
        views(activity, CheckBox.class).get(0).setChecked(true);
        views(activity, CheckBox.class).get(2).setChecked(true);
        tap(activity, "⌂ ပင်မ");
        assertTrue(shows(activity, "သင့်ပထမ App · 2 / 5"));
        // The two ticked boxes are saved as the template and html progress keys, while prompt
        // stays false.
        JSONObject progress = saved().current.optJSONObject("progress");
        assertTrue(progress.optBoolean("template") && progress.optBoolean("html") && !progress.optBoolean("prompt"));
    }

    @Test public void easyBuilderMakesThePromptFromTheTemplateDefaultsAndNeedsAName() throws Exception {
        activity = signIn();
        activity.open("builder");
        // Picks template 2, whose default answers fill every field not typed in, as the purpose
        // check below shows.
        choose(views(activity, Spinner.class).get(0), 2);
        field(EASY_NAME).setText("ရွှေ သင်တန်း");
        tap(activity, "Prompt ယူမယ်");
        String prompt = promptShown();
        assertTrue(prompt.contains("App နာမည်:\nရွှေ သင်တန်း") && prompt.contains(TemplateCatalog.answers(2).get("purpose")));
        // The shown prompt is also stored on the current project.
        assertEquals(prompt, saved().current.getString("prompt"));
        // A name made only of a space counts as missing.
        field(EASY_NAME).setText(" ");
        tap(activity, "Prompt ယူမယ်");
        assertEquals("App နာမည် ကို ဖြည့်ပေးပါ။", alert());
    }

    @Test public void advancedBuilderMovesBetweenSectionsReopensAMissingOneRestoresSuggestionsAndClears() throws Exception {
        activity = signIn();
        activity.open("builder");
        tap(activity, "အသေးစိတ်မုဒ် ဖွင့်ရန်");
        // The advanced mode starts at step 1 of 5, headed by the first section name.
        assertTrue(shows(activity, "အဆင့် 1 / 5 · " + PromptBuilderSpec.SECTIONS[0]));
        field("App နာမည် *").setText("စာကြည့် App");
        field("App ရည်ရွယ်ချက် *").setText("စာအုပ်စာရင်း ပြရန်");
        // Two steps forward and one back lands on step 2.
        tap(activity, "ဆက်သွားရန်");
        tap(activity, "ဆက်သွားရန်");
        tap(activity, "နောက်သို့");
        assertTrue(shows(activity, "အဆင့် 2 / 5 · " + PromptBuilderSpec.SECTIONS[1]));
        field("App ဘာသာစကား").setText("English");
        // The suggestion button replaces the typed language with that field's default value.
        tap(activity, "မသိသေးပါ — အကြံပြုချက်သုံးရန်");
        assertEquals(PromptBuilderSpec.FIELDS[3].defaultValue, field("App ဘာသာစကား").getText().toString());
        tap(activity, "ဆက်သွားရန်");
        tap(activity, "ဆက်သွားရန်");
        // From step 4 the prompt is requested while a required field in section 2 is still empty.
        tap(activity, "Prompt ယူမယ်");
        assertEquals("ဘယ်သူတွေ သုံးမလဲ ကို ဖြည့်ပေးပါ။", alert());
        // The builder jumps back to the section that holds the missing field.
        assertTrue(shows(activity, "အဆင့် 2 / 5"));
        tap(activity, "ဖြည့်ထားသော အဖြေများ ရှင်းရန်");
        // Clearing asks for confirmation first; afterwards the builder is back at step 1 with an
        // empty answers object saved.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(activity, "အဆင့် 1 / 5"));
        assertEquals("", field("App နာမည် *").getText().toString());
        assertEquals(0, saved().current.getJSONObject("answers").length());
    }

    @Test public void galleryFiltersPreviewsASampleAndMakesAProjectFromAnItem() throws Exception {
        activity = signIn();
        activity.open("templates");
        // A search for "shop" must show exactly the items whose kind is shop, and no other item.
        field("နမူနာရှာရန်").setText("shop");
        assertItemsShown(item -> item.kind.equals("shop"));
        field("နမူနာရှာရန်").setText("");
        choose(views(activity, Spinner.class).get(0), 3);
        // After the search is cleared, category 3 from the spinner shows exactly that category's
        // items.
        assertItemsShown(item -> item.category.equals(TemplateCatalog.GALLERY_CATEGORIES[3]));
        // The test treats item 13 as the first card shown under category 3, so the first sample
        // button it taps belongs to this item.
        TemplateCatalog.GalleryItem first = TemplateCatalog.GALLERY_ITEMS[13];
        assertEquals(TemplateCatalog.GALLERY_CATEGORIES[3], first.category);
        tap(activity, "နမူနာကို စမ်းကြည့်ရန်");
        assertEquals("sample", activity.screen);
        String page = shadowOf(views(activity, WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
        // The sample page carries the item's title and has no unfilled {{ placeholder left.
        assertTrue(page.contains(first.title) && page.contains("Library") && !page.contains("{{"));
        activity.open("templates");
        tap(activity, "ဒီနမူနာဖြင့် Project စမယ်");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("ကျွန်ုပ်၏ အဘိဓာန်");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("editor", activity.screen);
        JSONObject project = saved().current;
        String code = project.getString("code");
        // The new project's code holds the typed name and an SVG data-URI logo, with every
        // placeholder filled.
        assertTrue(code.contains("ကျွန်ုပ်၏ အဘိဓာန်") && code.contains("src=\"data:image/svg+xml;base64,") && !code.contains("{{"));
        assertEquals(13, project.getInt("gallery_template"));
        // The project from sign-in plus the one just made.
        assertEquals(2, saved().list().size());
    }

    @Test public void aiPageShowsSharesAndCopiesThePromptAndOpensTheChat() throws Exception {
        activity = signIn();
        activity.open("ai");
        assertTrue(shows(activity, "Prompt မထုတ်ရသေးပါ"));
        activity.open("builder");
        field(EASY_NAME).setText("AI App");
        tap(activity, "Prompt ယူမယ်");
        String prompt = promptShown();
        // The neutral button of the prompt dialog leads to the AI page.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("ai", activity.screen);
        tap(activity, "Prompt ပြန်ကြည့်ရန်");
        assertEquals(prompt, promptShown());
        tap(activity, "Prompt မျှဝေရန်");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped intent carries the prompt as EXTRA_TEXT.
        assertEquals(prompt, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        tap(activity, "Prompt ကူးပြီး AI ဖွင့်ရန်");
        assertEquals(prompt, clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        // The prompt is copied to the clipboard before the chat page is opened.
        assertEquals(Uri.parse("https://chatgpt.com/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test public void editorSavesPastesImportsExportsAndKeepsVersions() throws Exception {
        activity = signIn();
        activity.open("editor");
        tap(activity, SHOW);
        // Previewing with no code only raises an alert.
        assertEquals("HTML code အရင်ထည့်ပါ။", alert());
        field(CODE).setText("<p>ပထမ</p>");
        // Autosave is debounced, so the typed code reaches storage only once the looper has run a
        // second ahead.
        settle();
        assertEquals("<p>ပထမ</p>", saved().current.getString("code"));
        clipboard().setPrimaryClip(ClipData.newPlainText("code", "```html\n<h1>ကူးထား</h1>\n```"));
        tap(activity, "Clipboard မှ ထည့်ရန်");
        // The paste drops the ```html fence and the newlines around the code.
        assertEquals("<h1>ကူးထား</h1>", field(CODE).getText().toString());
        tap(activity, "HTML ဖိုင် ရွေးရန်");
        String file = "<!doctype html><p>ဖိုင်မှ</p>";
        give(file.getBytes(StandardCharsets.UTF_8));
        assertEquals(file, field(CODE).getText().toString());
        tap(activity, "index.html သိမ်းရန်");
        // Export opens a create-document picker that suggests the name index.html.
        assertEquals("index.html", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(file, take());
        assertEquals("ဖိုင်သိမ်းပြီးပါပြီ။", alert());
        tap(activity, "ဒီ version ကို သိမ်းထားရန်");
        // Each tap on the version button adds one saved version.
        assertEquals(1, saved().history().size());
    }

    @Test public void previewLoadsTheCodeOfflineFirstAndTheOnlineBoxAllowsRemoteAssets() throws Exception {
        activity = signIn();
        activity.open("editor");
        String html = "<!doctype html><img src=\"https://example.com/a.png\">";
        field(CODE).setText(html);
        tap(activity, SHOW);
        assertEquals("preview", activity.screen);
        WebView web = views(activity, WebView.class).get(0);
        // The first load is the offline preview of the code.
        assertEquals(HtmlTools.preview(html, false), shadowOf(web).getLastLoadDataWithBaseURL().data);
        // With the online box off, a remote image request is answered by the client instead of
        // going to the network.
        assertFalse(allowed(web, "https://example.com/a.png"));
        views(activity, CheckBox.class).get(0).setChecked(true);
        assertEquals(HtmlTools.preview(html, true), shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(allowed(web, "https://example.com/a.png"));
        // With the box on, https assets pass but plain http is still held back.
        assertFalse(allowed(web, "http://example.com/a.png"));
        assertTrue(saved().current.getJSONObject("progress").getBoolean("preview"));
    }

    @Test public void projectsPageMakesCopiesSwapsLogosBacksUpRestoresOpensAndDeletes() throws Exception {
        activity = signIn();
        activity.open("templates");
        tap(activity, "ဒီနမူနာဖြင့် Project စမယ်");
        // Confirms the dialog without typing, so the project keeps its default name.
        press(AlertDialog.BUTTON_POSITIVE);
        String svg = "data:image/svg+xml;base64,";
        activity.open("projects");
        tap(activity, "Logo ပုံ ရွေးရန်");
        // A 40 by 20 PNG serves as the logo file.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        give(png.toByteArray());
        JSONObject project = saved().current;
        assertTrue(project.getString("logo").startsWith("data:image/png;base64,"));
        // The PNG data URI replaces the SVG logo inside the code.
        assertTrue(project.getString("code").contains(project.getString("logo")) && !project.getString("code").contains(svg));
        tap(activity, "Logo ဖယ်ရန်");
        assertEquals("", saved().current.getString("logo"));
        // Removing the logo brings the SVG default back into the code.
        assertTrue(saved().current.getString("code").contains(svg));
        tap(activity, "Project အသစ်စမည်");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("ဒုတိယ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("builder", activity.screen);
        activity.open("projects");
        tap(activity, "လက်ရှိ Project ကို copy လုပ်မည်");
        assertEquals("ဒုတိယ (မိတ္တူ)", saved().current.getString("title"));
        // The four projects are the sign-in project, the gallery project, the new one and its
        // copy.
        assertEquals(4, saved().list().size());
        tap(activity, "Project backup သိမ်းရန်");
        String backup = take();
        tap(activity, "Project backup ပြန်ထည့်ရန်");
        give(backup.getBytes(StandardCharsets.UTF_8));
        assertEquals(5, saved().list().size());
        assertEquals("ဒုတိယ (မိတ္တူ)", saved().current.getString("title"));
        // Restoring a backup adds it as a fifth project with a new id and makes it current.
        assertNotEquals(new JSONObject(backup).getString("id"), saved().current.getString("id"));
        activity.open("editor");
        field(CODE).setText("<p>v1</p>");
        tap(activity, "ဒီ version ကို သိမ်းထားရန်");
        field(CODE).setText("<p>v2</p>");
        activity.open("projects");
        tap(activity, "သိမ်းထားသော version ပြန်ယူရန်");
        // Picks the first saved version in the list, then confirms the restore.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("<p>v1</p>", field(CODE).getText().toString());
        activity.open("projects");
        String before = saved().current.getString("id");
        tap(activity, "ဒီ Project ဖွင့်ရန်");
        assertEquals("editor", activity.screen);
        // Opening from the projects page switches to a different project and shows the editor.
        assertNotEquals(before, saved().current.getString("id"));
        activity.open("projects");
        tap(activity, "Project ဖျက်ရန်");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, saved().list().size());
    }

    @Test public void repairNeedsCodeAProblemAndAnExpectedResultThenSavesItsPrompt() throws Exception {
        activity = signIn();
        activity.open("repair");
        tap(activity, "အမှားပြင် Prompt ယူမယ်");
        // Without code, the repair prompt is refused first.
        assertEquals("HTML code ကို အရင်ထည့်ပါ။", alert());
        activity.open("editor");
        field(CODE).setText("<button>နှိပ်ပါ</button>");
        activity.open("repair");
        field("ဘာပြဿနာဖြစ်နေသလဲ *").setText("ခလုတ် မအလုပ်လုပ်ပါ");
        tap(activity, "အမှားပြင် Prompt ယူမယ်");
        // A problem alone is not enough; the expected result is required too.
        assertEquals("ပြဿနာနှင့် လိုချင်သည့်ရလဒ် ဖြည့်ပါ။", alert());
        field("ဘယ်လို ဖြစ်ချင်သလဲ *").setText("နှိပ်လျှင် စာပေါ်ရန်");
        tap(activity, "အမှားပြင် Prompt ယူမယ်");
        // The third argument is empty because that field was left blank in the form.
        String prompt = HtmlTools.repair("ခလုတ် မအလုပ်လုပ်ပါ", "နှိပ်လျှင် စာပေါ်ရန်", "", "<button>နှိပ်ပါ</button>");
        assertEquals(prompt, promptShown());
        assertEquals(prompt, saved().current.getString("prompt"));
    }

    @Test public void checklistShowsTheFindingsAndKeepsManualTicksWithItemSevenMarkingTheApkStep() throws Exception {
        activity = signIn();
        activity.open("editor");
        // The script src and the plain-http link give HtmlTools.checks findings to show.
        String html = "<html><script src=\"app.js\"></script><a href=\"http://example.com\">x</a></html>";
        field(CODE).setText(html);
        activity.open("checklist");
        // Each finding must appear as its own text on the checklist page.
        for (String finding : HtmlTools.checks(html)) assertTrue(finding, texts(activity).contains(finding));
        views(activity, CheckBox.class).get(0).setChecked(true);
        views(activity, CheckBox.class).get(7).setChecked(true);
        activity.open("start");
        // Ticking checklist item 7 also ticks the fifth box on the start page.
        assertTrue(views(activity, CheckBox.class).get(4).isChecked());
        activity.open("checklist");
        List<CheckBox> boxes = views(activity, CheckBox.class);
        // The ticks survive leaving the page, and box 1, never ticked, stays clear.
        assertTrue(boxes.get(0).isChecked() && !boxes.get(1).isChecked() && boxes.get(7).isChecked());
    }

    @Test public void helpShowsEachSectionsBodyAndCopiesTheReportTemplate() {
        activity = signIn();
        activity.open("help");
        Set<String> bodies = new HashSet<>();
        for (TextView label : views(activity, TextView.class)) if (label.getText().toString().equals("ဖြေရှင်းနည်း ကြည့်ရန်")) {
            View card = label;
            while (!card.isClickable()) card = (View) card.getParent();
            card.performClick();
            idle();
            bodies.add(alert());
        }
        // The set removes repeats, so 9 means nine distinct bodies.
        assertEquals(9, bodies.size());
        assertTrue(bodies.stream().anyMatch(body -> body.startsWith("ဆရာပေးထားသော သင်တန်းသားအကောင့်နဲ့ ဝင်ပါ။")));
        tap(activity, "ပြဿနာဖော်ပြချက် ကူးရန်");
        // The copied report starts with the app name and version 1.3.0.
        assertTrue(clipboard().getPrimaryClip().getItemAt(0).getText().toString().startsWith("Future Code 1.3.0\n"));
    }

    @Test public void backKeyLeavesPreviewAndSampleAndStepsTheAdvancedBuilderBack() {
        activity = signIn();
        activity.open("editor");
        field(CODE).setText("<p>x</p>");
        tap(activity, SHOW);
        // Back from the preview returns to the editor.
        back();
        assertEquals("editor", activity.screen);
        activity.open("templates");
        tap(activity, "နမူနာကို စမ်းကြည့်ရန်");
        back();
        assertEquals("templates", activity.screen);
        activity.open("builder");
        tap(activity, "အသေးစိတ်မုဒ် ဖွင့်ရန်");
        tap(activity, "ဆက်သွားရန်");
        tap(activity, "ဆက်သွားရန်");
        // At step 3 of the advanced builder, back steps to step 2.
        back();
        assertTrue(shows(activity, "အဆင့် 2 / 5"));
        // One more back reaches step 1, and back from there leaves the builder for home.
        back();
        back();
        assertEquals("home", activity.screen);
    }

    @Test public void visualDocumentMakesAPageOfTwoScreensAndRefusesABadThemeOrAMissingTarget() throws Exception {
        // The button points at screen id "b", the second screen.
        JSONObject button = new JSONObject().put("type", "button").put("text", "နောက်တစ်မျက်နှာ").put("target", "b");
        JSONObject draft = new JSONObject().put("theme", "#208060").put("screens", new JSONArray()
                .put(new JSONObject().put("id", "a").put("title", "ပထမ").put("components", new JSONArray().put(button)))
                .put(new JSONObject().put("id", "b").put("title", "ဒုတိယ").put("components", new JSONArray()
                        .put(new JSONObject().put("type", "text").put("text", "<b>စာ</b>")))));
        String html = VisualDocument.html(draft, "App");
        // Screens are numbered by position, so id "b" becomes screen-1: the button carries
        // data-screen 1, that screen starts hidden, text is HTML-escaped and the theme becomes the
        // --primary variable.
        assertTrue(html.contains("<button data-screen=\"1\">နောက်တစ်မျက်နှာ</button>") && html.contains("id=\"screen-1\" hidden")
                && html.contains("&lt;b&gt;စာ") && html.contains("--primary:#208060"));
        // A colour name, a three-digit hex and a hex followed by extra CSS are all refused with
        // the theme message. draft.put returns the draft itself.
        for (String theme : new String[]{"red", "#fff", "#208060;}"}) refused(draft.put("theme", theme), "Theme ကို #1964ce ပုံစံဖြည့်ပါ။");
        draft.put("theme", "#208060");
        // With the theme valid again, a target with no matching screen id is refused.
        button.put("target", "c");
        refused(draft, "Button ရဲ့ သွားမည့် screen ကို ပြန်ရွေးပါ။");
    }

    @Test public void promptSpecFindsTheFirstMissingAnswerAndComposesTheAnswersUnderTheirLabels() {
        Map<String, String> answers = new HashMap<>();
        // Given an empty map, the first missing field is name.
        assertEquals("name", PromptBuilderSpec.firstMissing(answers).id);
        answers.put("name", "ငါ့ App");
        // An answer made only of spaces counts as missing.
        answers.put("purpose", "  ");
        assertEquals("purpose", PromptBuilderSpec.firstMissing(answers).id);
        for (int i = 0; i < TemplateCatalog.GALLERY_ITEMS.length; i++) {
            // The first FILES.length items take their defaults from answers(i) and the rest from
            // galleryAnswers(i); with a name added, nothing is missing for any item.
            Map<String, String> filled = new HashMap<>(i < TemplateCatalog.FILES.length ? TemplateCatalog.answers(i) : TemplateCatalog.galleryAnswers(i));
            filled.put("name", "ငါ့ App");
            assertNull("template " + i, PromptBuilderSpec.firstMissing(filled));
        }
        answers.putAll(TemplateCatalog.answers(0));
        // A blank contact leaves the contact label out of the composed prompt.
        answers.put("contact", " ");
        String prompt = PromptBuilderSpec.compose(answers);
        assertTrue(prompt.contains("App နာမည်:\nငါ့ App\n") && prompt.contains("index.html") && !prompt.contains("ဆက်သွယ်ရန် Link"));
        // Labels appear in field order: name, then purpose, then style.
        assertTrue(prompt.indexOf("App နာမည်:") < prompt.indexOf("App ရည်ရွယ်ချက်:") && prompt.indexOf("App ရည်ရွယ်ချက်:") < prompt.indexOf("လိုချင်သော ပုံစံ:"));
    }

    @Test public void catalogHoldsTheSixtyTwoTemplatesTheGalleryReads() throws Exception {
        TemplateCatalog.GalleryItem[] items = TemplateCatalog.GALLERY_ITEMS;
        assertEquals(62, items.length);
        assertEquals(TemplateCatalog.FILES.length, TemplateCatalog.TITLES.length);
        // The allowed categories are every entry after the first in GALLERY_CATEGORIES.
        Set<String> used = new HashSet<>(), categories = new HashSet<>(List.of(TemplateCatalog.GALLERY_CATEGORIES).subList(1, TemplateCatalog.GALLERY_CATEGORIES.length));
        for (int i = 0; i < items.length; i++) {
            TemplateCatalog.GalleryItem item = items[i];
            used.add(item.category);
            // Accents must be six lowercase hex digits after a hash.
            assertTrue(item.title, categories.contains(item.category) && item.accent.matches("#[0-9a-f]{6}"));
            // Items 0 to 4 use their own template files, and every later item uses the shared
            // gallery page.
            assertEquals(item.title, i < 5 ? TemplateCatalog.FILES[i] : "gallery", item.file);
            // Exactly the first five items sit in the original-samples category.
            assertEquals(item.title, i < 5, item.category.equals("မူရင်း နမူနာ"));
            // Samples are split on "~", and each must have exactly three "::" parts. The -1 limit
            // keeps trailing empty parts, so an empty last part still counts as a part.
            if (i >= 5) for (String sample : item.samples.split("~")) assertEquals(item.title, 3, sample.split("::", -1).length);
        }
        assertEquals(categories, used);
        for (String file : new String[]{"profile", "shop", "course", "menu", "calculator", "gallery"}) {
            String page;
            // Each page is read under a 16,000-byte limit, which fails with an IOException if the
            // page is larger.
            try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("templates/" + file + ".html")) { page = ProjectStore.readText(input, 16_000); }
            assertTrue(file, page.contains("charset=\"utf-8\"") && page.contains("viewport") && page.contains("{{APP_NAME}}") && page.contains("{{APP_LOGO}}"));
            // Only the gallery page carries the {{CONFIG_JSON}} placeholder.
            assertEquals(file, file.equals("gallery"), page.contains("{{CONFIG_JSON}}"));
        }
    }

    @Test public void projectStoreKeepsEachOwnersProjectsAndReplacesADeletedCurrentOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("projects-test", Context.MODE_PRIVATE);
        ProjectStore store = new ProjectStore(context, prefs, "a");
        // A store for a new owner starts with one project under the default title.
        assertEquals("ကျွန်ုပ်၏ App", store.current.getString("title"));
        String oldest = store.current.getString("id");
        // These pauses keep the creation times of the projects made in this test apart.
        Thread.sleep(5);
        // Titles are trimmed on creation.
        store.create("  ဒုတိယ  ");
        assertEquals("ဒုတိယ", store.current.getString("title"));
        store.setAnswer("style", "  ");
        // A blank answer reads back as the fallback passed to getAnswer.
        assertEquals("ခေတ်မီ", store.getAnswer("style", "ခေတ်မီ"));
        Thread.sleep(5);
        // A blank title falls back to the default title.
        store.create(" ");
        assertEquals("ကျွန်ုပ်၏ App", store.current.getString("title"));
        // A fresh store for owner "a" opens the same current project, so the current choice is
        // saved.
        assertEquals(store.current.getString("id"), new ProjectStore(context, prefs, "a").current.getString("id"));
        // Owner "b" sees only its own default project.
        assertEquals(1, new ProjectStore(context, prefs, "b").list().size());
        String second = store.list().get(1).getString("id");
        store.delete(store.current.getString("id"));
        // Deleting the current project makes the one at list index 1 current.
        assertEquals(second, store.current.getString("id"));
        // Deleting a project that is not current leaves the current one alone.
        store.delete(oldest);
        assertEquals(second, store.current.getString("id"));
        store.delete(second);
        // Deleting the last project leaves a new default one, so the list never ends up empty.
        assertEquals(1, store.list().size());
        assertEquals("ကျွန်ုပ်၏ App", store.current.getString("title"));
        for (String text : new String[]{"<!doctype html><p>x</p>", "{}", "[1]"}) {
            // An HTML page, an empty object and an array are each refused with the same message.
            IOException error = assertThrows(IOException.class, () -> store.importProject(text));
            assertEquals("Project backup ဖိုင် မဟုတ်ပါ။", error.getMessage());
        }
        String backup = store.exportProject();
        store.importProject(backup);
        assertEquals(2, store.list().size());
        // An import gets a fresh id, so the backup is kept next to the original instead of
        // replacing it.
        assertNotEquals(new JSONObject(backup).getString("id"), store.current.getString("id"));
    }

    @Test public void projectStoreRestoreKeepsTheCurrentVersionAndReadTextKeepsItsLimit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProjectStore store = new ProjectStore(context, context.getSharedPreferences("versions-test", Context.MODE_PRIVATE), "a");
        store.current.put("code", "v1");
        store.snapshot();
        store.current.put("code", "v2");
        store.save();
        // Restoring the v1 version first saves the current v2 as a new version, which becomes
        // history entry 0.
        store.restore(store.history().get(0));
        assertEquals("v1", store.current.getString("code"));
        assertEquals(2, store.history().size());
        assertEquals("v2", new JSONObject(Files.readString(store.history().get(0).toPath())).getString("code"));
        byte[] text = "မြန်မာ".getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters. This six-character word is longer than six
        // bytes, and it passes at exactly its byte length but fails one byte short.
        assertEquals("မြန်မာ", ProjectStore.readText(new ByteArrayInputStream(text), text.length));
        assertThrows(IOException.class, () -> ProjectStore.readText(new ByteArrayInputStream(text), text.length - 1));
    }

    /** The project as saved on disk, read by a store of its own. */
    private ProjectStore saved() throws Exception { return new ProjectStore(activity, activity.prefs, activity.name); }

    /** The field drawn right after the label with this exact text. */
    private EditText field(String label) {
        // Skips EditText views so a field whose content equals the label text is never taken for
        // the label.
        for (TextView view : views(activity, TextView.class)) if (!(view instanceof EditText) && view.getText().toString().equals(label)) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // Depends on the layout putting each field right after its label inside the same
            // parent.
            return (EditText) parent.getChildAt(parent.indexOfChild(view) + 1);
        }
        throw new AssertionError("No field " + label);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets the workspace's debounced autosave run. */
    private static void settle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    private void back() { activity.onBackPressed(); idle(); }

    private static void press(int button) { ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); idle(); }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is called directly so the choice is handled at once instead of waiting on a
        // layout pass.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle();
    }

    private static String promptShown() {
        // The prompt dialog's view is a ScrollView whose first child holds the prompt text.
        ScrollView scroll = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    private ClipboardManager clipboard() { return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); }

    private void assertItemsShown(Predicate<TemplateCatalog.GalleryItem> expected) {
        List<String> shown = texts(activity);
        for (TemplateCatalog.GalleryItem item : TemplateCatalog.GALLERY_ITEMS)
            assertEquals(item.title, expected.test(item), shown.contains(item.icon + "  " + item.title));
    }

    /** Answers the picker just opened with a content URI holding these bytes. */
    private void give(byte[] bytes) {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Using the request code in the URI gives each pick its own address.
        Uri uri = Uri.parse("content://picked/" + request.requestCode);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Answers the save picker just opened and returns what was written. */
    private String take() {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        Uri uri = Uri.parse("content://saved/" + request.requestCode);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Whatever the app writes to this URI is caught in out.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Whether the preview lets a subresource request through to the network. */
    private static boolean allowed(WebView web, String url) {
        // This is a minimal GET subresource request; only its URL changes between calls.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A null result lets the request reach the network; any response means the client answered
        // it itself.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request) == null;
    }

    private static void refused(JSONObject draft, String message) {
        // Both the exception type and its exact message must match.
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> VisualDocument.html(draft, "App")).getMessage());
    }
}
