// Stand-in for Minecraft's SoundInstance (a sound the client plays): a plain no-op.
package net.minecraft.client.resources.sounds;

/** A sound to play. */
public interface SoundInstance {
}
