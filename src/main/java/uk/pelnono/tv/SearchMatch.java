package uk.pelnono.tv;

import java.text.Normalizer;
import java.util.Locale;

/** Pure accent-insensitive search matching. */
final class SearchMatch {
    private SearchMatch() { }

    /** Lower-case and decompose text, keeping only its letters and digits. */
    static String fold(String text) {
        if (text == null || text.isEmpty()) return "";
        // NFD splits accented letters into a base letter and a combining mark. The mark is not a
        // letter and is dropped, so "Café!" folds to "cafe".
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
            .toLowerCase(Locale.ROOT);
        StringBuilder folded = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            // Spaces go too, so "the end" matches text containing "theend".
            if (Character.isLetterOrDigit(c)) folded.append(c);
        }
        return folded.toString();
    }

    /** True for a blank query or when the folded text contains it. */
    static boolean matches(String text, String query) {
        if (query == null || query.isEmpty()) return true;
        if (text == null) return false;
        String needle = fold(query);
        // A query of only symbols folds to nothing, so it is matched literally, ignoring case.
        if (needle.isEmpty()) {
            return text.toLowerCase(Locale.ROOT).contains(
                query.toLowerCase(Locale.ROOT));
        }
        return fold(text).contains(needle);
    }
}
