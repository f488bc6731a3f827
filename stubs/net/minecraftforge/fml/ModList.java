// Stand-in for Forge's ModList: in the stand-in host only bsp_core (and the game) is loaded.
package net.minecraftforge.fml;

import java.util.Set;

/** The loaded mods. Optional mods the code probes are absent here, so their absent branch runs. */
public final class ModList {

    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = Set.of("bsp_core", "forge", "minecraft");

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return LOADED.contains(modId);
    }
}
