// Stand-in for Minecraft's PickaxeItem: only what bsp_core asks of it (that an item is a pickaxe).
package net.minecraft.world.item;

public class PickaxeItem extends Item {

    public PickaxeItem(Properties properties) {
        super(properties);
    }
}
