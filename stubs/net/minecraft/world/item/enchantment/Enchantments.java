// Stand-in for Minecraft's Enchantments (the vanilla enchantments the code names): only the members bsp_core calls.
package net.minecraft.world.item.enchantment;

public final class Enchantments {

    private Enchantments() {}

    /** Sharpness. */
    public static final Enchantment f_44977_ = new Enchantment("minecraft:sharpness") {};
    /** Mending. */
    public static final Enchantment f_44962_ = new Enchantment("minecraft:mending") {};
}
