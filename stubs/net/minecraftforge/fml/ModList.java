// Stand-in for Forge's ModList: in the stand-in host bsp_core, the game, Forge and Region Guard's stand-in are loaded.
package net.minecraftforge.fml;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import cpw.mods.jarhandling.SecureJar;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.forgespi.locating.IModFile;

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

    /**
     * The file of a loaded mod; for bsp_core, the class folder (or jar) it was loaded from, its scan read
     * when first asked for. Null for the others, which have no file here.
     */
    public IModFileInfo getModFileById(String modId) {
        if (!modId.equals("bsp_core")) return null;
        return () -> new IModFile() {
            private ModFileScanData scan;

            @Override
            public SecureJar getSecureJar() {
                return ModList::root;
            }

            @Override
            public synchronized ModFileScanData getScanResult() {
                if (scan == null) scan = ModFileScanData.scan(root().resolve("com/tortavik/bsp_core"));
                return scan;
            }
        };
    }

    private static Path root() {
        try {
            return Path.of(ModList.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        String name = LOADED.get(modId);
        return name == null ? Optional.empty() : Optional.of(new ModContainer(modId, name));
    }
}
