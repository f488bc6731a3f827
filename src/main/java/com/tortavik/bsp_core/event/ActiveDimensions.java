package com.tortavik.bsp_core.event;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.totem.TotemDimensions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * At each start the dimensions this server has are written into the server config
 * ({@code restrictions.activeDimensions}), for an admin to copy names from; the allowed dimensions that
 * name none of them, and the Compact Machines rooms listed (never allowed), are warned about.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class ActiveDimensions {

    private ActiveDimensions() {}

    /** The ids of this server's dimensions, in order. */
    public static List<String> names(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) out.add(level.m_46472_().m_135782_().toString());
        out.sort(null);
        return out;
    }

    /** The names of {@code listed} that are not among {@code active}, in the order given. */
    public static List<String> missing(List<? extends String> listed, List<String> active) {
        List<String> out = new ArrayList<>();
        for (String name : listed) {
            ResourceLocation id = ResourceLocation.m_135820_(name.trim());
            if (id == null || !active.contains(id.toString())) out.add(name);
        }
        return out;
    }

    /** Writes the server's dimensions into the config, unless it already lists them; returns them. */
    public static List<String> write(MinecraftServer server) {
        List<String> active = names(server);
        if (!active.equals(BSPConfig.ACTIVE_DIMENSIONS.get())) {
            BSPConfig.ACTIVE_DIMENSIONS.set(active);
            BSPConfig.SPEC.save();
        }
        return active;
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        List<String> active = write(event.getServer());
        List<? extends String> allowed = BSPConfig.ALLOWED_DIMENSIONS.get();
        for (String name : missing(allowed, active)) {
            BSPCore.LOGGER.warn("restrictions.allowedDimensions lists \"{}\", which this server does not have (dimensions here: {})",
                    name, active);
        }
        for (String name : TotemDimensions.ignored(allowed)) BSPCore.LOGGER.warn(TotemDimensions.ignoredWarning(name));
    }
}
