// Stand-in for Minecraft's Blocks (the vanilla blocks the code names): only the members bsp_core calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Each block is registered in the block registry under "minecraft:...". */
public final class Blocks {

    private Blocks() {}

    /** Air: what an empty position holds. */
    public static final Block f_50016_ = register("air");
    /** Lava. */
    public static final Block f_49991_ = register("lava");
    /** Obsidian. */
    public static final Block f_50080_ = register("obsidian");
    /** Cobblestone. */
    public static final Block f_50652_ = register("cobblestone");
    /** Stone. */
    public static final Block f_50069_ = register("stone");
    /** Redstone lamp. */
    public static final Block f_50261_ = register("redstone_lamp", new RedstoneLampBlock());
    /** Glass and the redstone block (no redstone is simulated). */
    public static final Block f_50058_ = register("glass");
    public static final Block f_50330_ = register("redstone_block");
    /** The iron block: hardness 5, blast resistance 6, dropped only to the right tool. */
    public static final Block f_50075_ = register("iron_block", new Block(BlockBehaviour.Properties.m_284310_().m_60999_().m_60913_(5.0F, 6.0F)));
    /** Chest, furnace, hopper and comparator, each with its block entity. */
    public static final Block f_50087_ = register("chest", new ContainerBlock(BlockBehaviour.Properties.m_284310_(), ChestBlockEntity::new));
    public static final Block f_50094_ = register("furnace",
            new ContainerBlock(BlockBehaviour.Properties.m_284310_(), AbstractFurnaceBlockEntity::new));
    public static final Block f_50332_ = register("hopper", new HopperBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50328_ = register("comparator", new ComparatorBlock(BlockBehaviour.Properties.m_284310_()));
    /** Wheat (a crop) and farmland. */
    public static final Block f_50092_ = register("wheat", new CropBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50093_ = register("farmland");
    /** A block a Growth test sets beside its crop; no caller tells which. */
    public static final Block f_50141_ = register("f_50141_");

    private static Block register(String path) {
        return register(path, new Block(BlockBehaviour.Properties.m_284310_()));
    }

    private static Block register(String path, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", path), block);
    }
}
