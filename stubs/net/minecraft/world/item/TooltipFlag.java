// Stand-in for Minecraft's TooltipFlag (whether advanced tooltips are on): only the members bsp_core calls.
package net.minecraft.world.item;

public interface TooltipFlag {

    /** NORMAL: the plain tooltip. */
    TooltipFlag f_256752_ = new TooltipFlag() {};
}
