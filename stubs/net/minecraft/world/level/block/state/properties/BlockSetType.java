// Stand-in for Minecraft's BlockSetType (a door's material and its sounds): only the members bsp_core calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;

/** f_271502_ is the door's closing sound, f_271141_ its opening sound. */
public record BlockSetType(String name, boolean canOpenByHand, SoundType soundType, SoundEvent f_271502_,
                           SoundEvent f_271141_, SoundEvent trapdoorClose, SoundEvent trapdoorOpen,
                           SoundEvent pressurePlateOff, SoundEvent pressurePlateOn, SoundEvent buttonOff,
                           SoundEvent buttonOn) {
}
