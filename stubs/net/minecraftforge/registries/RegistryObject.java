// Stand-in for Forge's RegistryObject: a handle on an object a DeferredRegister registers later.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** The registered object under an id, present once its registry was filled. */
public final class RegistryObject<T> implements Supplier<T> {

    private final ResourceLocation id;
    private T value;

    /** The registry to look the id up in, for an object made by {@link #create}. */
    private ResourceKey<? extends Registry<T>> lookIn;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    /** A handle on an object another mod (or the game) registers under {@code name}. */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registry, String modid) {
        RegistryObject<U> object = new RegistryObject<>(name);
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<U>> key = (ResourceKey<? extends Registry<U>>) (Object) registry;
        object.lookIn = key;
        return object;
    }

    /** The object; throws when its registry was not filled yet. */
    @Override
    public T get() {
        if (value == null && lookIn != null) value = ForgeRegistries.byKey(lookIn).getValue(id);
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isPresent() {
        if (value == null && lookIn != null) value = ForgeRegistries.byKey(lookIn).getValue(id);
        return value != null;
    }

    void set(T value) {
        this.value = value;
    }
}
