// Stand-in for Forge's RegistryObject: a handle on an object a DeferredRegister registers later.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** The registered object under an id, present once its registry was filled. */
public final class RegistryObject<T> implements Supplier<T> {

    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    /** The object; throws when its registry was not filled yet. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isPresent() {
        return value != null;
    }

    void set(T value) {
        this.value = value;
    }
}
