// Stand-in for Minecraft's BlockState (a block with its property values): only the members bsp_core calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockState {

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> all;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, BlockState> all) {
        this.block = block;
        this.values = values;
        this.all = all;
    }

    /** Stand-in-only: the state's property values. */
    public Map<Property<?>, Comparable<?>> properties() { return java.util.Collections.unmodifiableMap(values); }

    /** getBlock. */
    public Block m_60734_() { return block; }

    /** getFluidState: what the block's own behaviour says. */
    public net.minecraft.world.level.material.FluidState m_60819_() { return block.m_5888_(this); }

    /** getRenderShape: what the block's own behaviour says. */
    public net.minecraft.world.level.block.RenderShape m_60799_() { return block.m_7514_(this); }

    /** is: whether this is a state of {@code block}. */
    public boolean m_60713_(Block block) { return this.block == block; }

    /** is: whether the block is in the tag. */
    public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) {
        return tag.contains(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(block));
    }

    /** hasProperty. */
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    /** getValue: an error when the block has no such property. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return castValue(v);
    }

    @SuppressWarnings("unchecked")
    private static <T> T castValue(Comparable<?> v) { return (T) v; }

    /** setValue: the state with {@code property} at {@code value}. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.values().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return all.get(next);
    }

    /** cycle: the state with {@code property} at its next value. */
    public <T extends Comparable<T>> BlockState m_61122_(net.minecraft.world.level.block.state.properties.Property<T> property) {
        java.util.List<T> all = new java.util.ArrayList<>(property.values());
        T now = m_61143_(property);
        return m_61124_(property, all.get((all.indexOf(now) + 1) % all.size()));
    }

    /** rotate. */
    public BlockState m_60717_(net.minecraft.world.level.block.Rotation rotation) { return block.m_6843_(this, rotation); }

    /** isRedstoneConductor: a full solid block (every block here but air and those with a smaller shape). */
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return !m_60795_(); }

    /** isAir. */
    public boolean m_60795_() { return block == Blocks.f_50016_; }

    /** isRandomlyTicking. */
    public boolean m_60823_() { return block.m_6724_(this); }

    /** randomTick. */
    public void m_222972_(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        block.m_213898_(this, level, pos, random);
    }


    /** canBeReplaced by a block being placed: only air here. */
    public boolean m_60629_(BlockPlaceContext ctx) { return m_247087_(); }

    /** canBeReplaced: only air here. */
    public boolean m_247087_() { return block == Blocks.f_50016_; }

    /** use: a player right-clicks this block; handed to the block's use. */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** getMenuProvider: the screen the block opens, handed to the block; null when none. */
    public net.minecraft.world.MenuProvider m_60750_(Level level, BlockPos pos) { return block.m_7246_(this, level, pos); }

    /** getProperties. */
    public java.util.Collection<Property<?>> m_61147_() { return properties().keySet(); }

    /** Forge's getLightEmission: the light the block gives off in this state. */
    public int getLightEmission(BlockGetter level, BlockPos pos) { return block.lightOf(this); }

    /** getShape: the block's outline in this state. */
    public net.minecraft.world.phys.shapes.VoxelShape m_60651_(BlockGetter level, BlockPos pos,
                                                              net.minecraft.world.phys.shapes.CollisionContext ctx) {
        return block.m_5940_(this, level, pos, ctx);
    }

    /** getMapColor. */
    public MapColor m_284242_(BlockGetter level, BlockPos pos) { return block.mapColor(); }

    /** getDestroyProgress: the share of the block a player mines per tick; handed to the block. */
    public float m_60625_(Player player, BlockGetter level, BlockPos pos) { return block.m_5880_(this, player, level, pos); }

    /** Forge's onDestroyedByPlayer, handed to the block. */
    public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest,
                                       net.minecraft.world.level.material.FluidState fluid) {
        return block.onDestroyedByPlayer(this, level, pos, player, willHarvest, fluid);
    }

    /** Forge's canEntityDestroy, handed to the block. */
    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
        return block.canEntityDestroy(this, level, pos, entity);
    }

    /** Forge's canHarvestBlock, handed to the block. */
    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
        return block.canHarvestBlock(this, level, pos, player);
    }

    /** getDestroySpeed: how long the block takes to mine (-1: never), from its settings. */
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.destroyTime(); }

    /** requiresCorrectToolForDrops, from the block's settings. */
    public boolean m_60834_() { return block.requiresCorrectToolForDrops(); }

    /** getAnalogOutputSignal: what a comparator reads; handed to the block. */
    public int m_60674_(Level level, BlockPos pos) { return block.m_6782_(this, level, pos); }

    /** getShape: the block's outline, asked for by no entity. */
    public net.minecraft.world.phys.shapes.VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return block.m_5940_(this, level, pos, net.minecraft.world.phys.shapes.CollisionContext.m_82749_());
    }

    /** skipRendering: the face towards {@code dir} is hidden by that neighbour; handed to the block. */
    public boolean m_60719_(BlockState neighbour, net.minecraft.core.Direction dir) { return block.m_6104_(this, neighbour, dir); }

    /** getLightBlock and propagatesSkylightDown, handed to the block. */
    public int m_60739_(BlockGetter level, BlockPos pos) { return block.m_7753_(this, level, pos); }

    public boolean m_60631_(BlockGetter level, BlockPos pos) { return block.m_7420_(this, level, pos); }

    /** isPathfindable, handed to the block. */
    public boolean m_60647_(BlockGetter level, BlockPos pos, net.minecraft.world.level.pathfinder.PathComputationType type) {
        return block.m_7357_(this, level, pos, type);
    }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
