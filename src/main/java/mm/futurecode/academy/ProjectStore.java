/*
 * Keeps the projects of one account as JSON files under the app's files folder, in a folder named
 * by the SHA-256 of the owner, so accounts never share projects and nothing is lost on sign-out.
 * `current` is the live project that the workspace pages read and write; save() stamps and writes
 * it (write, then rename), and its id is kept in the given prefs per owner so the same project
 * opens next time. Versions of a project are copies in versions/ID, named by the time they were
 * taken.
 */
package mm.futurecode.academy;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ProjectStore {
    /** The title of a project made without one; WorkspaceUI.title() falls back to the same. */
    private static final String DEFAULT_TITLE = "ကျွန်ုပ်၏ App";
    private final SharedPreferences prefs;
    private final File folder;
    /** Prefs key of the owner's current project id. */
    private final String currentKey;
    JSONObject current;

    ProjectStore(Context context, SharedPreferences prefs, String owner) throws Exception {
        this.prefs = prefs;
        String hash = OfflineBuildUI.hash(owner);
        folder = new File(context.getFilesDir(), "projects/" + hash);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Storage မရပါ။");
        currentKey = "project_" + hash;
        File saved = file(prefs.getString(currentKey, ""));
        if (saved.isFile()) current = read(saved);
        else { List<JSONObject> all = list(); if (all.isEmpty()) create(""); else select(all.get(0).getString("id")); }
    }

    private File file(String id) { return new File(folder, id + ".json"); }

    private File versions(String id) { return new File(folder, "versions/" + id); }

    private static JSONObject read(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) { return new JSONObject(readText(input, 4 * 1024 * 1024)); }
    }

    /** Writes to a temporary file first, so a failed write never leaves half a project behind. */
    private static void write(File target, JSONObject value) throws Exception {
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) { out.write(value.toString().getBytes(StandardCharsets.UTF_8)); }
        if (!temporary.renameTo(target)) throw new IOException("Project သိမ်း၍မရပါ။");
    }

    /** The child object of current under key, created and put when absent. */
    JSONObject object(String key) throws Exception {
        JSONObject value = current.optJSONObject(key);
        if (value == null) { value = new JSONObject(); current.put(key, value); }
        return value;
    }

    /** A missing or blank answer gives the fallback. */
    String getAnswer(String id, String fallback) {
        JSONObject answers = current.optJSONObject("answers");
        String value = answers == null ? "" : answers.optString(id, "");
        return value.trim().isEmpty() ? fallback : value;
    }

    void setAnswer(String id, String value) throws Exception { object("answers").put(id, value); }

    void save() throws Exception {
        current.put("updated", System.currentTimeMillis());
        write(file(current.getString("id")), current);
        prefs.edit().putString(currentKey, current.getString("id")).apply();
    }

    private void open(JSONObject project) throws Exception {
        current = project.put("id", UUID.randomUUID().toString());
        save();
    }

    void create(String title) throws Exception {
        String value = title == null ? "" : title.trim();
        open(new JSONObject().put("title", value.isEmpty() ? DEFAULT_TITLE : value));
    }

    void duplicate() throws Exception {
        JSONObject copy = new JSONObject(current.toString());
        open(copy.put("title", current.optString("title", DEFAULT_TITLE) + " (မိတ္တူ)"));
    }

    /** The account's projects, newest first. */
    List<JSONObject> list() throws Exception {
        List<JSONObject> projects = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) for (File file : files) projects.add(read(file));
        projects.sort(Comparator.comparingLong((JSONObject project) -> project.optLong("updated")).reversed());
        return projects;
    }

    void select(String id) throws Exception {
        current = read(file(id));
        prefs.edit().putString(currentKey, id).apply();
    }

    /** Deleting the current project opens the newest one left, or a new one. */
    void delete(String id) throws Exception {
        File kept = versions(id);
        File[] old = kept.listFiles();
        if (old != null) for (File version : old) version.delete();
        kept.delete();
        if (!file(id).delete()) throw new IOException("Project ဖျက်၍မရပါ။");
        if (!id.equals(current.optString("id"))) return;
        List<JSONObject> left = list();
        if (left.isEmpty()) create(""); else select(left.get(0).getString("id"));
    }

    /** Keeps a copy of current, named by the time it was taken. */
    void snapshot() throws Exception {
        File kept = versions(current.optString("id"));
        if (!kept.isDirectory() && !kept.mkdirs()) throw new IOException("Storage မရပါ။");
        long stamp = System.currentTimeMillis();
        while (new File(kept, stamp + ".json").exists()) stamp++;
        write(new File(kept, stamp + ".json"), current);
    }

    /** The current project's versions, newest first. */
    List<File> history() {
        File[] files = versions(current.optString("id")).listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return new ArrayList<>();
        List<File> all = new ArrayList<>(Arrays.asList(files));
        all.sort(Comparator.comparingLong((File file) -> Long.parseLong(file.getName().replace(".json", ""))).reversed());
        return all;
    }

    /** Keeps the current version first, so a restore can itself be undone. */
    void restore(File version) throws Exception {
        snapshot();
        current = read(version);
        save();
    }

    String exportProject() { return current.toString(); }

    /** A backup becomes a new project under a new id, so an import never overwrites another. */
    void importProject(String text) throws Exception {
        JSONObject project;
        try { project = new JSONObject(text); } catch (JSONException invalid) { project = null; }
        if (project == null || !project.has("id")) throw new IOException("Project backup ဖိုင် မဟုတ်ပါ။");
        open(project);
    }

    /** The stream as UTF-8 text; an IOException when it is longer than limit bytes. */
    static String readText(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
            if (bytes.size() > limit) throw new IOException("ဖိုင်ပမာဏ များနေပါသည်။");
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
