// Stand-in for Minecraft's SoundEvents (the vanilla sounds the code plays): only the members bsp_core calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** The ids are not known from the callers, so each sound is named after its field. */
public final class SoundEvents {

    private SoundEvents() {}

    // The sounds of the machines, the shielding door and the lead-lined chest.
    public static final SoundEvent f_11747_ = sound("f_11747_");
    public static final SoundEvent f_11749_ = sound("f_11749_");
    public static final SoundEvent f_11780_ = sound("f_11780_");
    public static final SoundEvent f_11783_ = sound("f_11783_");
    public static final SoundEvent f_12055_ = sound("f_12055_");
    public static final SoundEvent f_12056_ = sound("f_12056_");
    public static final SoundEvent f_12066_ = sound("f_12066_");
    public static final SoundEvent f_12067_ = sound("f_12067_");
    public static final SoundEvent f_12443_ = sound("f_12443_");
    public static final SoundEvent f_12444_ = sound("f_12444_");
    public static final SoundEvent f_12447_ = sound("f_12447_");
    public static final SoundEvent f_12513_ = sound("f_12513_");
    public static final SoundEvent f_271369_ = sound("f_271369_");

    public static final Holder<SoundEvent> f_12170_ = Holder.direct(sound("f_12170_"));
    public static final Holder<SoundEvent> f_12211_ = Holder.direct(sound("f_12211_"));
    /** UI_BUTTON_CLICK. */
    public static final Holder<SoundEvent> f_12490_ = Holder.direct(sound("f_12490_"));
    public static final SoundEvent f_12011_ = sound("f_12011_");
    public static final SoundEvent f_12275_ = sound("f_12275_");
    public static final SoundEvent f_12012_ = sound("f_12012_");
    public static final SoundEvent f_11880_ = sound("f_11880_");
    public static final SoundEvent f_12018_ = sound("f_12018_");
    public static final SoundEvent f_11668_ = sound("f_11668_");
    // The accelerator's hum and crackle.
    public static final SoundEvent f_11737_ = sound("f_11737_");
    public static final SoundEvent f_12286_ = sound("f_12286_");
    public static final SoundEvent f_12507_ = sound("f_12507_");
    public static final SoundEvent f_12390_ = sound("f_12390_");

    private static SoundEvent sound(String name) {
        return new SoundEvent(new ResourceLocation("minecraft", name));
    }
}
