// Stand-in for Minecraft's SoundType (the sounds of a block; nothing is played here): only the members bsp_core calls.
package net.minecraft.world.level.block;

public final class SoundType {

    private SoundType() {}

    public static final SoundType f_56743_ = new SoundType();
    public static final SoundType f_56736_ = new SoundType();
    public static final SoundType f_56725_ = new SoundType();
    /** Glass, copper. */
    public static final SoundType f_56744_ = new SoundType();
    public static final SoundType f_154663_ = new SoundType();
    public static final SoundType f_56742_ = new SoundType();
    public static final SoundType f_154679_ = new SoundType();
}
