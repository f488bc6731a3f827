// Stand-in for Forge's RegisterKeyMappingsEvent: where client key bindings are registered (kept, never pressed).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Collects key bindings. */
public class RegisterKeyMappingsEvent extends Event {

    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** Stand-in only: the bindings registered. */
    public List<KeyMapping> mappings() {
        return List.copyOf(mappings);
    }
}
