// Stand-in for Minecraft's DoubleHighBlockItem (the item of a two-block-tall block): only the members bsp_core calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class DoubleHighBlockItem extends BlockItem {

    public DoubleHighBlockItem(Block block, Properties properties) {
        super(block, properties);
    }
}
