// Stand-in for Minecraft's SharedSuggestionProvider (what a command source can suggest): only the members bsp_core calls.
package net.minecraft.commands;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {

    /** getOnlinePlayerNames. */
    Collection<String> m_5982_();

    /** suggest: each of {@code options} that starts with what was typed so far (ignoring case). */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> options, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String o : options) if (o.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(o);
        return builder.buildFuture();
    }
}
