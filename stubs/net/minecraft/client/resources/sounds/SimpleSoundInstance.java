// Stand-in for Minecraft's SimpleSoundInstance (a sound to play on the client): a plain no-op.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A sound; nothing plays. */
public class SimpleSoundInstance implements SoundInstance {

    private SimpleSoundInstance() {}

    /** forUI. */
    public static SimpleSoundInstance m_263171_(net.minecraft.core.Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance();
    }

    /** forUI. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance();
    }
}
