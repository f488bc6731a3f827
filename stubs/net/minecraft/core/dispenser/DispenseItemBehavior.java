// Stand-in for Minecraft's DispenseItemBehavior (what a dispenser does with an item): a marker, nothing dispenses here.
package net.minecraft.core.dispenser;

public interface DispenseItemBehavior {
}
