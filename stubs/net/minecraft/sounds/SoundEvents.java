// Stand-in for Minecraft's SoundEvents (the vanilla sounds the code plays): only the members bsp_core calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** The ids are not known from the callers, so each sound is named after its field. */
public final class SoundEvents {

    private SoundEvents() {}

    public static final Holder<SoundEvent> f_12170_ = Holder.direct(sound("f_12170_"));
    public static final Holder<SoundEvent> f_12211_ = Holder.direct(sound("f_12211_"));
    public static final SoundEvent f_12011_ = sound("f_12011_");
    public static final SoundEvent f_12275_ = sound("f_12275_");
    public static final SoundEvent f_12012_ = sound("f_12012_");
    public static final SoundEvent f_11880_ = sound("f_11880_");
    public static final SoundEvent f_12018_ = sound("f_12018_");
    public static final SoundEvent f_11668_ = sound("f_11668_");
    public static final SoundEvent f_12507_ = sound("f_12507_");
    public static final SoundEvent f_12390_ = sound("f_12390_");

    private static SoundEvent sound(String name) {
        return new SoundEvent(new ResourceLocation("minecraft", name));
    }
}
