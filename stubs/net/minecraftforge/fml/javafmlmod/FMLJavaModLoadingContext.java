// Stand-in for Forge's FMLJavaModLoadingContext (gives the mod its mod event bus).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private static IEventBus modEventBus;

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /** The mod bus the host set, or a new one if none was set yet. */
    public IEventBus getModEventBus() {
        synchronized (FMLJavaModLoadingContext.class) {
            if (modEventBus == null) modEventBus = BusBuilder.builder().build();
            return modEventBus;
        }
    }

    /** Stand-in: the host sets the mod bus before it constructs the mod. */
    public static synchronized void setModEventBus(IEventBus bus) {
        modEventBus = bus;
    }
}
