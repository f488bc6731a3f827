// Stand-in for Forge's ConfigTracker (the registered configs, loaded per type from a config folder).
package net.minecraftforge.fml.config;

import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    private ConfigTracker() {
    }

    /** Tracks a config; one of the same type and file name registered again replaces the first. */
    public void trackConfig(ModConfig config) {
        configs.removeIf(c -> c.getType() == config.getType() && c.getFileName().equals(config.getFileName()));
        configs.add(config);
    }

    /**
     * Reads or creates each config file of that type under configDir, corrects it, binds its spec and saves it,
     * then posts ModConfigEvent.Loading on the mod bus.
     */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ModConfig config : configs) {
            if (config.getType() != type) continue;
            config.getSpec().loadFrom(configDir.resolve(config.getFileName()));
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        }
    }
}
