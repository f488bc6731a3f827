// Stand-in for Minecraft's Options (client settings): only the members bsp_core reads, at their defaults.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

/** Client settings. */
public class Options {

    /** hideGui. */
    public boolean f_92062_;
    /** keyInventory, keySwapOffhand, keyDrop. */
    public final KeyMapping f_92092_ = key("key.inventory");
    public final KeyMapping f_92093_ = key("key.swapOffhand");
    public final KeyMapping f_92094_ = key("key.drop");
    /** keyHotbarSlots. */
    public final KeyMapping[] f_92056_ = new KeyMapping[9];

    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    public Options() {
        for (int i = 0; i < f_92056_.length; i++) f_92056_[i] = key("key.hotbar." + (i + 1));
    }

    private static KeyMapping key(String name) {
        return new KeyMapping(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, -1, "key.categories");
    }

    /** particles. */
    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }
}
