// Stand-in for Minecraft's ServerAdvancementManager (the advancements of the loaded data packs): only the members bsp_core calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.List;

import net.minecraft.advancements.Advancement;

/** No data pack is loaded here, so the server has no advancements. */
public class ServerAdvancementManager {

    /** getAllAdvancements. */
    public Collection<Advancement> m_136028_() { return List.of(); }
}
