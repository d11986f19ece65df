/*
 * A project's ZIP of assets for the APK build. read loads the ZIP's files by name, refusing names
 * that could land outside the assets folder and a ZIP without a top-level index.html; missing lists
 * the local files that its HTML pages refer to but the ZIP does not hold.
 */
package mm.futurecode.academy;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ProjectAssets {
    /** A src or href attribute, its value in double quotes, single quotes or bare. */
    private static final Pattern REFERENCE = Pattern.compile("(?i)(?<![\\w-])(?:src|href)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    /** Links that are not files of the ZIP: web (also protocol-relative), data, mailto, tel, javascript and page anchors. */
    private static final Pattern NOT_LOCAL = Pattern.compile("(?i)^(https?:|//|data:|mailto:|tel:|javascript:|#)");

    /** The ZIP's file entries by name; the stream is closed. */
    static Map<String, byte[]> read(InputStream zip) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                if (name.startsWith("/") || name.startsWith("\\") || name.matches("[A-Za-z]:.*") || name.matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?"))
                    throw new IOException("ZIP ထဲက ဖိုင်နာမည် မမှန်ပါ: " + name);
                entries.put(name, in.readAllBytes());
            }
        }
        if (!entries.containsKey("index.html")) throw new IOException("ZIP ရဲ့ အပေါ်ဆုံးအဆင့်မှာ index.html မရှိပါ။");
        return entries;
    }

    /**
     * The sorted local references of the HTML entries that no entry holds, each resolved against
     * its page's folder without query or fragment. One that starts with "/" or climbs above the
     * top is kept as written, since no entry can hold it.
     */
    static List<String> missing(Map<String, byte[]> entries) {
        TreeSet<String> missing = new TreeSet<>();
        for (Map.Entry<String, byte[]> page : entries.entrySet()) {
            String name = page.getKey();
            if (!name.toLowerCase(Locale.ROOT).matches(".*\\.html?")) continue;
            String folder = name.substring(0, name.lastIndexOf('/') + 1);
            Matcher found = REFERENCE.matcher(new String(page.getValue(), StandardCharsets.UTF_8));
            while (found.find()) {
                String value = (found.group(1) != null ? found.group(1) : found.group(2) != null ? found.group(2) : found.group(3)).trim();
                String path = Uri.decode(value.split("[?#]", 2)[0]);
                if (NOT_LOCAL.matcher(value).find() || path.isEmpty()) continue;
                String resolved = resolve(folder, path);
                if (!entries.containsKey(resolved)) missing.add(resolved);
            }
        }
        return new ArrayList<>(missing);
    }

    private static String resolve(String folder, String path) {
        if (path.startsWith("/")) return path;
        LinkedList<String> parts = new LinkedList<>();
        for (String part : (folder + path).split("/")) {
            if (part.equals("..")) { if (parts.isEmpty()) return path; parts.removeLast(); }
            else if (!part.isEmpty() && !part.equals(".")) parts.add(part);
        }
        return String.join("/", parts);
    }
}
