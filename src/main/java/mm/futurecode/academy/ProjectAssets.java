/* SKELETON: to be written. */
package mm.futurecode.academy;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

final class ProjectAssets {
    static Map<String, byte[]> read(InputStream zip) throws Exception { throw new UnsupportedOperationException(); }
    static List<String> missing(Map<String, byte[]> entries) { throw new UnsupportedOperationException(); }
}
