/*
 * Builds the panel, window and door from one shared metal property set. The window and door each
 * add their own settings on top of it.
 */
package com.tortavik.bsp_core.shield;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Factories for the shielding block family: coatable lead panel, window, and door. */
public final class ShieldingBlocks {
    /** Block set type of the lead door; its sounds are used when the door opens and closes. */
    public static final BlockSetType LEAD = new BlockSetType("bsp_core_lead", false,
            SoundType.f_56743_,
            SoundEvents.f_12055_, SoundEvents.f_12056_,
            SoundEvents.f_12011_, SoundEvents.f_12012_,
            SoundEvents.f_12066_, SoundEvents.f_12067_,
            SoundEvents.f_12443_, SoundEvents.f_12444_);

    /**
     * Break time, passed together with BLAST to the strength setter in metal(), so changing it
     * affects all three blocks.
     */
    public static final float HARDNESS = 5.0F;
    /**
     * Explosion resistance for all three blocks.
     */
    public static final float BLAST = 6.0F;

    private ShieldingBlocks() {}

    /**
     * Starts from a new builder on each call, so the extra settings chained in window() and door()
     * never leak into the panel; drops require the correct tool.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60999_()
                .m_60913_(HARDNESS, BLAST)
                .m_60918_(SoundType.f_56743_);
    }

    public static Block panel() {
        // full cube, full occlusion
        return new ShieldingPanelBlock(metal());
    }

    /**
     * Non-occluding, and every predicate set here returns false for any state and position, so the
     * thin sheet is not treated as a solid opaque cube by those checks.
     */
    public static Block window() {
        return new ShieldingWindowBlock(metal().m_60955_()
                .m_60922_((s, l, p, e) -> false)
                .m_60924_((s, l, p) -> false)
                .m_60960_((s, l, p) -> false)
                .m_60971_((s, l, p) -> false));
    }

    /**
     * Pistons break the door instead of moving it, and the LEAD set supplies its open and close
     * sounds.
     */
    public static Block door() {
        return new ShieldingDoorBlock(metal().m_60955_().m_278166_(PushReaction.DESTROY), LEAD);
    }
}
