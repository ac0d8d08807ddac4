// Stand-in for net.minecraft.commands.SharedSuggestionProvider (outside code that cannot be had here): completion helpers shared by command sources.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /**
     * This stub declares only these two abstract methods; the game's interface declares many more,
     * among them team, level and registry lookups.
     */
    Collection<String> m_5982_();

    boolean m_6761_(int level);

    /** Whether the text starts with the input, or has a part after an underscore that does. */
    static boolean m_82949_(String input, String text) {
        int from = 0;
        while (!text.startsWith(input, from)) {
            from = text.indexOf('_', from);
            if (from < 0) return false;
            from++;
        }
        return true;
    }

    /** Suggests each candidate that matches what has been typed so far (case ignored). */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (m_82949_(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        return m_82970_(candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        return m_82970_(Arrays.asList(candidates), builder);
    }
}
