// Stand-in for Forge's MinecraftForge (holds the game event bus).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The bus for game events (server, players, blocks ...). */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private MinecraftForge() {
    }
}
