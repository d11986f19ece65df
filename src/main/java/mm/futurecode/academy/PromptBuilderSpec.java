/* SKELETON: to be written. */
package mm.futurecode.academy;

import java.util.Map;

final class PromptBuilderSpec {
    static final class Field {
        final String id, label, hint, defaultValue; final int section; final boolean required, multiline;
        Field(String id, String label, String hint, int section, boolean required, boolean multiline, String defaultValue) {
            this.id = id; this.label = label; this.hint = hint; this.section = section; this.required = required; this.multiline = multiline; this.defaultValue = defaultValue;
        }
    }
    static final String[] SECTIONS = {"1", "2", "3", "4", "5"};
    static final Field[] FIELDS = {};
    static Field firstMissing(Map<String, String> answers) { return null; }
    static String compose(Map<String, String> answers) { return ""; }
}
