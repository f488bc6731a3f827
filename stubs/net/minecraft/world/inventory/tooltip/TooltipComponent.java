// Stand-in for Minecraft's TooltipComponent (a picture shown in an item's tooltip): only the members bsp_core calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
