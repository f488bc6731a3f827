// Stand-in for Forge's ModLoadingContext (registers bsp_core's configs).
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /** The one mod this host loads. */
    private static final String MOD_ID = "bsp_core";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Registers a config under the default file name "bsp_core-type.toml". */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        registerConfig(type, spec, null);
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, MOD_ID, fileName));
    }
}
