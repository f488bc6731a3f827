// Stand-in for Minecraft's PlayerAdvancements (a player's progress on the advancements): only the members bsp_core calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {

    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    /** getOrStartProgress. */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }

    /** revoke: takes one criterion back; whether it was done. */
    public boolean m_135998_(Advancement advancement, String criterion) {
        return m_135996_(advancement).revoke(criterion);
    }
}
