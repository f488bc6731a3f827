// Stand-in for Minecraft's SoundSource (the volume slider a sound belongs to): only the members bsp_core calls.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    PLAYERS
}
