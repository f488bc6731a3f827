// Stand-in for Minecraft's AdvancementProgress (a player's criteria of one advancement): only the members bsp_core calls.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {

    private final Set<String> done = new LinkedHashSet<>();

    /** hasProgress: some criterion is done. */
    public boolean m_8206_() { return !done.isEmpty(); }

    /** getCompletedCriteria. */
    public Iterable<String> m_8220_() { return done; }

    /** Stand-in-only: revokes a criterion; whether it was done. */
    public boolean revoke(String criterion) { return done.remove(criterion); }
}
