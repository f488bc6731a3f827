// Stand-in for Forge's ModList: in the stand-in host bsp_core, the game, Forge and Region Guard's stand-in are loaded.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;

/** The loaded mods. Optional mods the code probes are absent here, so their absent branch runs. */
public final class ModList {

    private static final ModList INSTANCE = new ModList();
    /** Mod id to display name (as in mods.toml). */
    private static final Map<String, String> LOADED = Map.of("bsp_core", "BSP-Core", "forge", "Forge",
        "minecraft", "Minecraft", "bsp_region_guard", "Region Guard");

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return LOADED.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        String name = LOADED.get(modId);
        return name == null ? Optional.empty() : Optional.of(new ModContainer(modId, name));
    }
}
