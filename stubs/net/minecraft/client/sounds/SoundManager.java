// Stand-in for Minecraft's SoundManager (plays client sounds): a plain no-op.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing. */
public class SoundManager {

    /** play. */
    public void m_120367_(SoundInstance sound) {
    }
}
