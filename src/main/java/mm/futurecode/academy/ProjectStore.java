/* SKELETON: to be written. */
package mm.futurecode.academy;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import org.json.JSONObject;

final class ProjectStore {
    JSONObject current;
    ProjectStore(Context context, SharedPreferences prefs, String owner) throws Exception { throw new UnsupportedOperationException(); }
    JSONObject object(String key) throws Exception { throw new UnsupportedOperationException(); }
    String getAnswer(String id, String fallback) { throw new UnsupportedOperationException(); }
    void setAnswer(String id, String value) throws Exception { throw new UnsupportedOperationException(); }
    void save() throws Exception { throw new UnsupportedOperationException(); }
    void create(String title) throws Exception { throw new UnsupportedOperationException(); }
    void duplicate() throws Exception { throw new UnsupportedOperationException(); }
    List<JSONObject> list() throws Exception { throw new UnsupportedOperationException(); }
    void select(String id) throws Exception { throw new UnsupportedOperationException(); }
    void delete(String id) throws Exception { throw new UnsupportedOperationException(); }
    void snapshot() throws Exception { throw new UnsupportedOperationException(); }
    List<File> history() throws Exception { throw new UnsupportedOperationException(); }
    void restore(File file) throws Exception { throw new UnsupportedOperationException(); }
    String exportProject() throws Exception { throw new UnsupportedOperationException(); }
    void importProject(String text) throws Exception { throw new UnsupportedOperationException(); }
    static String readText(InputStream input, int limit) throws Exception { throw new UnsupportedOperationException(); }
}
