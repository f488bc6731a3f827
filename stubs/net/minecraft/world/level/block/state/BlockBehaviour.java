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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {

    /** A test on a state at a position. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** A test on a state at a position for an entity type. */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean m_61030_(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    private final MapColor mapColor;
    private final float destroyTime;
    /** explosionResistance. */
    protected final float f_60444_;
    private final boolean requiresCorrectToolForDrops;
    private final ToIntFunction<BlockState> light;

    protected BlockBehaviour(Properties properties) {
        this.mapColor = properties.mapColor;
        this.destroyTime = properties.destroyTime;
        this.f_60444_ = properties.explosionResistance;
        this.requiresCorrectToolForDrops = properties.requiresCorrectToolForDrops;
        this.light = properties.light;
    }

    /** Stand-in-only: the colour the block shows on maps. */
    public MapColor mapColor() { return mapColor; }

    /** Stand-in-only: how long the block takes to mine (-1: it cannot be mined), from its settings. */
    public float destroyTime() { return destroyTime; }

    /** Stand-in-only: whether only the right tool makes it drop, from its settings. */
    public boolean requiresCorrectToolForDrops() { return requiresCorrectToolForDrops; }

    /** Stand-in-only: the light the state gives off, from its settings. */
    public int lightOf(BlockState state) { return light.applyAsInt(state); }

    /** use: a player right-clicks the block; nothing happens by default. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** onPlace: the block was set at {@code pos}, where {@code old} was; its block entity is there. */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {}

    /** neighborChanged: a neighbour changed (redstone is not simulated, so nothing calls it here). */
    public void m_6861_(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.Block block,
                        BlockPos from, boolean moving) {}

    /** randomTick: nothing grows by default. */
    public void m_213898_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos,
                          net.minecraft.util.RandomSource random) {}

    /** isRandomlyTicking. */
    public boolean m_6724_(BlockState state) { return false; }

    /** getMenuProvider: none by default. */
    @javax.annotation.Nullable
    public net.minecraft.world.MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) { return null; }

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

    /** getVisualShape. */
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.m_83040_(); }

    /** getFluidState: none by default. */
    public FluidState m_5888_(BlockState state) { return FluidState.EMPTY; }

    /** rotate. */
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }

    /** mirror. */
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }

    /** hasAnalogOutputSignal: comparators read it. */
    public boolean m_7278_(BlockState state) { return false; }

    /** getAnalogOutputSignal. */
    public int m_6782_(BlockState state, Level level, BlockPos pos) { return 0; }

    /** isPathfindable. */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) { return true; }

    /** skipRendering: the face towards {@code dir} is hidden by that neighbour (client only). */
    public boolean m_6104_(BlockState state, BlockState neighbour, Direction dir) { return false; }

    /** getShadeBrightness (client only). */
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return 0.2F; }

    /** propagatesSkylightDown (light is not simulated). */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return false; }

    /** getLightBlock: how much light the block takes away; none where it lets skylight down, else all. */
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) { return m_7420_(state, level, pos) ? 0 : 15; }

    /** Forge's canEntityDestroy: whether a mob or explosion may break it. */
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, net.minecraft.world.entity.Entity entity) { return true; }

    /** getRenderShape (how the client draws it; not used here). */
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    /** isSignalSource: whether it gives redstone power. */
    public boolean m_7899_(BlockState state) { return false; }

    /** getSignal: redstone power given towards {@code side}. */
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }

    /** getDirectSignal: strong redstone power given towards {@code side}. */
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; }

    /**
     * Block settings. Only the map colour, the light, hardness, blast resistance and the tool rule
     * are kept; sound, occlusion, loot and piston behaviour change nothing in the stand-in.
     */
    public static class Properties {

        private MapColor mapColor = MapColor.f_283808_;
        private float destroyTime;
        private float explosionResistance;
        private boolean requiresCorrectToolForDrops;
        private ToIntFunction<BlockState> light = state -> 0;

        /** of: new settings. */
        public static Properties m_284310_() { return new Properties(); }

        /** mapColor. */
        public Properties m_284180_(MapColor colour) {
            this.mapColor = colour;
            return this;
        }

        /** strength: destroy time and explosion resistance. */
        public Properties m_60913_(float destroyTime, float resistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = resistance;
            return this;
        }

        /** noLootTable. */
        public Properties m_222994_() { return this; }

        /** requiresCorrectToolForDrops. */
        public Properties m_60999_() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        /** sound. */
        public Properties m_60918_(SoundType sound) { return this; }

        /** noOcclusion. */
        public Properties m_60955_() { return this; }

        /** pushReaction: how pistons treat the block. */
        public Properties m_278166_(PushReaction reaction) { return this; }

        /** strength: the same destroy time and resistance. */
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); }

        /** isValidSpawn. */
        public Properties m_60922_(StateArgumentPredicate<?> predicate) { return this; }

        /** isRedstoneConductor. */
        public Properties m_60924_(StatePredicate predicate) { return this; }

        /** isSuffocating. */
        public Properties m_60960_(StatePredicate predicate) { return this; }

        /** isViewBlocking. */
        public Properties m_60971_(StatePredicate predicate) { return this; }

        /** copy: the settings of another block that the stand-in keeps. */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties p = new Properties().m_284180_(block.mapColor()).m_60913_(block.destroyTime, block.f_60444_);
            p.requiresCorrectToolForDrops = block.requiresCorrectToolForDrops;
            return p;
        }

        /** lightLevel. */
        public Properties m_60953_(ToIntFunction<BlockState> light) {
            this.light = light;
            return this;
        }
    }
}
