// Stand-in for Forge's DeferredRegister: collects a mod's objects and registers them when their registry is filled.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** A mod's entries for one registry, made and registered on that registry's {@link RegisterEvent}. */
public class DeferredRegister<T> {

    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistries.byKey(key), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    /** Listens on the mod bus for the registry's {@link RegisterEvent}. */
    public void register(IEventBus bus) {
        bus.register(new Listener());
    }

    public Collection<RegistryObject<T>> getEntries() {
        return List.copyOf(entries.keySet());
    }

    /** Registers the entries, in order, when its registry's turn comes. */
    public final class Listener {

        @SubscribeEvent
        public void onRegister(RegisterEvent event) {
            if (event.getRegistryKey() != registry.getRegistryKey()) return;
            for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : new ArrayList<>(entries.entrySet())) {
                T value = e.getValue().get();
                registry.register(e.getKey().getId(), value);
                e.getKey().set(value);
            }
        }
    }
}
