// Stand-in for Minecraft's BlockItem (the item that places a block): only the members bsp_core calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {

    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    /** Named as its block is: "block.namespace.path". */
    @Override
    public String descriptionId() { return block.descriptionId(); }

    /** getBlock. */
    public Block m_40614_() { return block; }
}
