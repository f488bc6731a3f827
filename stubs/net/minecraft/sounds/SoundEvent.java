// Stand-in for Minecraft's SoundEvent (a sound the game can play; nothing is played here): only the members bsp_core calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {

    private final ResourceLocation location;

    SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** getLocation. */
    public ResourceLocation m_11660_() { return location; }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
