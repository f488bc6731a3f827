// Stand-in for Minecraft's Enchantment: only what bsp_core names (no enchanting happens here).
package net.minecraft.world.item.enchantment;

public abstract class Enchantment {

    /** Stand-in-only: the id an enchanted stack's tag names it by. */
    final String id;

    Enchantment(String id) {
        this.id = id;
    }

    /** Stand-in-only: the id an enchanted stack's tag names it by. */
    public String id() { return id; }
}
