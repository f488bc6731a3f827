package com.tortavik.bsp_core.shield;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Thin lead sheet, six pixels thick and centred in the block; the sheet runs along {@link #AXIS}.
 * Faces against a continuing sheet of the same block and axis are not rendered.
 */
public class ShieldingWindowBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;

    // centred slabs, 5..11 across the thin axis
    private static final VoxelShape RUNS_X = Block.m_49796_(0, 0, 5, 16, 16, 11);
    /**
     * RUNS_X is thin along Z; RUNS_Z is thin along X.
     */
    private static final VoxelShape RUNS_Z = Block.m_49796_(5, 0, 0, 11, 16, 16);

    public ShieldingWindowBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is X-running and uncoated.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(AXIS, Direction.Axis.X)
                .m_61124_(TotemCoating.COATED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AXIS, TotemCoating.COATED);
    }

    /**
     * Placing while facing along Z gives a sheet running along X, across the line of sight. Every
     * other facing gives Z.
     */
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // face toward the viewer, slide along the wall
        return m_49966_().m_61124_(AXIS, ctx.m_8125_().m_122434_() == Direction.Axis.Z
                ? Direction.Axis.X : Direction.Axis.Z);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Any axis value other than X gets the Z-running shape.
        return state.m_61143_(AXIS) == Direction.Axis.X ? RUNS_X : RUNS_Z;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // a quarter turn swaps the run axis; a half turn keeps it
        if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
            // For example, X under CLOCKWISE_90 becomes Z, while CLOCKWISE_180 leaves X.
            return state.m_61124_(AXIS, state.m_61143_(AXIS) == Direction.Axis.X
                    ? Direction.Axis.Z : Direction.Axis.X);
        }
        return state;
    }

    /**
     * True if {@code near} continues the same sheet in direction {@code dir}: same block, same axis,
     * and {@code dir} does not cross the sheet's thickness.
     */
    public static boolean sameSheet(BlockState state, BlockState near, Direction dir) {
        // For example, with AXIS X the thin axis is Z, so a neighbour north or south fails, while
        // east, west, up and down can pass.
        return near.m_60734_() == state.m_60734_()
                && near.m_61143_(AXIS) == state.m_61143_(AXIS)
                && dir.m_122434_() != thinAxis(state);
    }

    public static Direction.Axis thinAxis(BlockState state) {
        // Only X or Z is ever returned; Y never is.
        return state.m_61143_(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState near, Direction dir) {
        // skip the face against a continuing sheet — it is interior then
        return sameSheet(state, near, dir) || super.m_6104_(state, near, dir);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // The answer is false for every path computation type.
        return false;
    }

    // no visual shape
    @Override
    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The empty shape is used here for every state.
        return Shapes.m_83040_();
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        // 1.0 means the neighbouring faces get no darkening from this block.
        return 1.0F;  // no ambient darkening
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        // The answer is true for every state and position.
        return true;
    }
}
