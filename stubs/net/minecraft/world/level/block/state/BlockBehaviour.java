// Stand-in for Minecraft's BlockBehaviour (the overridable behaviour of blocks, and block settings): only the members bsp_core calls.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {

    private final MapColor mapColor;

    protected BlockBehaviour(Properties properties) {
        this.mapColor = properties.mapColor;
    }

    /** Stand-in-only: the colour the block shows on maps. */
    public MapColor mapColor() { return mapColor; }

    /** use: a player right-clicks the block; nothing happens by default. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** onRemove: the block at {@code pos} was replaced by {@code newState}; the block entity is still there. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {}

    /** playerWillDestroy: a player is about to break the block. */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}

    /** getDestroyProgress: the part of the block a player breaks each tick (plain blocks: a twentieth). */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) { return 0.05F; }

    /** Forge's canHarvestBlock: whether the player's breaking drops the block; always, as tools are not simulated. */
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) { return true; }

    /** updateShape: the state after the neighbour towards {@code dir} changed; unchanged by default. */
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    /** getShape: the block's outline; a full block by default. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return new VoxelShape(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    }

    /** getRenderShape (how the client draws it; not used here). */
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    /** isSignalSource: whether it gives redstone power. */
    public boolean m_7899_(BlockState state) { return false; }

    /** getSignal: redstone power given towards {@code side}. */
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }

    /** getDirectSignal: strong redstone power given towards {@code side}. */
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }

    /**
     * Block settings. Only the map colour is kept; hardness, sound, light, occlusion, loot and
     * piston behaviour change nothing in the stand-in.
     */
    public static class Properties {

        private MapColor mapColor = MapColor.f_283808_;

        /** of: new settings. */
        public static Properties m_284310_() { return new Properties(); }

        /** mapColor. */
        public Properties m_284180_(MapColor colour) {
            this.mapColor = colour;
            return this;
        }

        /** strength: destroy time and explosion resistance. */
        public Properties m_60913_(float destroyTime, float resistance) { return this; }

        /** noLootTable. */
        public Properties m_222994_() { return this; }

        /** requiresCorrectToolForDrops: mining speed and drops are not simulated here. */
        public Properties m_60999_() { return this; }

        /** sound. */
        public Properties m_60918_(SoundType sound) { return this; }

        /** noOcclusion. */
        public Properties m_60955_() { return this; }

        /** pushReaction: how pistons treat the block. */
        public Properties m_278166_(PushReaction reaction) { return this; }

        /** lightLevel. */
        public Properties m_60953_(ToIntFunction<BlockState> light) { return this; }
    }
}
