// Stand-in for Minecraft's DispenserBlock: only the behaviour registry bsp_core calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class DispenserBlock {

    private static final Map<Item, DispenseItemBehavior> BEHAVIOURS = new HashMap<>();

    private DispenserBlock() {}

    /** registerBehavior. */
    public static void m_52672_(ItemLike item, DispenseItemBehavior behaviour) {
        BEHAVIOURS.put(item.m_5456_(), behaviour);
    }

    /** Stand-in-only: the behaviour registered for an item, or null. */
    public static DispenseItemBehavior behaviour(Item item) { return BEHAVIOURS.get(item); }
}
