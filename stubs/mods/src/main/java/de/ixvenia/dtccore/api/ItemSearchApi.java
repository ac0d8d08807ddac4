// Stand-in for de.ixvenia.dtccore.api.ItemSearchApi (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.api;

import java.util.Locale;

/**
 * Item search: a query matches when every one of its whitespace-separated words occurs, case
 * insensitively, in at least one of the given texts. A blank query matches everything.
 */
public final class ItemSearchApi {
    private ItemSearchApi() {}

    public static boolean matches(String query, String[] texts) {
        if (query == null || query.isBlank()) return true;
        if (texts == null) return false;
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            boolean found = false;
            for (String text : texts) {
                if (text != null && text.toLowerCase(Locale.ROOT).contains(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
