package com.tortavik.bsp_core.demo;

import com.tortavik.bsp_core.client.DemoTotemScreen;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The Demo Totem: a totem figure that shows looks off. It belongs to nobody; anyone may open its Looks tab,
 * and only demo admins place it, mine it and change what it wears ({@link com.tortavik.bsp_core.looks.LookActions}).
 * Its item keeps what it wore, and no mob breaks it.
 */
public class DemoTotemBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = ShatterTotemBlock.FACING;
    /** Whether it wears a look: the baked model is then the bare one. */
    public static final BooleanProperty LOOKS = ShatterTotemBlock.LOOKS;

    public DemoTotemBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_).m_60913_(3.0F, 3_600_000.0F)
                .m_60918_(SoundType.f_56743_).m_60955_());
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(LOOKS, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, LOOKS);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DemoTotemBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return level.f_46443_ ? null : m_152132_(type, ModBlockEntities.DEMO_TOTEM.get(), (l, pos, s, be) -> be.serverTick());
    }

    /** Only a demo admin places one (the server decides). */
    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        if (!ctx.m_43725_().f_46443_ && !(ctx.m_43723_() instanceof ServerPlayer sp && DemoTotems.isAdmin(sp))) return null;
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    /** Takes on what the item placed kept. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (level.m_7702_(pos) instanceof DemoTotemBlockEntity demo) demo.readFrom(stack);
    }

    /** The demo at {@code pos} as an item (what mining it or a middle-click gives). */
    public static ItemStack toItemStack(BlockGetter level, BlockPos pos) {
        ItemStack stack = new ItemStack(ModItems.DEMO_TOTEM.get());
        if (level.m_7702_(pos) instanceof DemoTotemBlockEntity demo) demo.writeTo(stack);
        return stack;
    }

    /** A demo admin mines it, and, out of creative, gets its item. */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest,
                                       FluidState fluid) {
        if (!(player instanceof ServerPlayer sp && DemoTotems.isAdmin(sp))) return false;
        ItemStack item = toItemStack(level, pos);
        if (!super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid)) return false;
        if (!player.m_7500_()) m_49840_(level, pos, item);
        return true;
    }

    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return !(player instanceof ServerPlayer sp) || DemoTotems.isAdmin(sp) ? super.m_5880_(state, player, level, pos) : 0F;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return false;
    }

    /** Opens its Looks editor on the client; the editor asks the server for what it shows. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                     BlockHitResult hit) {
        if (level.f_46443_) {
            // The screen is a client class; DistExecutor keeps it from loading on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DemoTotemScreen.open(pos));
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
