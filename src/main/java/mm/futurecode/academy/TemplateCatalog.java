/* SKELETON: to be written. */
package mm.futurecode.academy;

import java.util.Map;

final class TemplateCatalog {
    static final class GalleryItem {
        final String title, description, category, kind, accent, icon, file, samples;
        GalleryItem(String title, String description, String category, String kind, String accent, String icon, String file, String samples) {
            this.title = title; this.description = description; this.category = category; this.kind = kind; this.accent = accent; this.icon = icon; this.file = file; this.samples = samples;
        }
    }
    static final String[] FILES = {};
    static final String[] TITLES = {};
    static final String[] GALLERY_CATEGORIES = {};
    static final GalleryItem[] GALLERY_ITEMS = {};
    static Map<String, String> answers(int index) { throw new UnsupportedOperationException(); }
    static Map<String, String> galleryAnswers(int index) { throw new UnsupportedOperationException(); }
}
