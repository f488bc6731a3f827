// Stand-in for Minecraft's ResourceManager (the client's resource packs): the no-op client loads no pack.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {

    /** getResource: the file under that id; none here. */
    default Optional<Resource> m_213713_(ResourceLocation id) {
        return Optional.empty();
    }
}
