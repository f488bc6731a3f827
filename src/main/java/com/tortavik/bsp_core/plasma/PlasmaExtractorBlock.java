package com.tortavik.bsp_core.plasma;

import com.tortavik.bsp_core.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The drum a plasma interface draws from: a placed Plasma Battery of one tier. It keeps the
 * battery item's plasma ({@link PlasmaBatteryBlockEntity}) and gives the battery back, with what
 * is left in it, when it is broken.
 */
public class PlasmaExtractorBlock extends BaseEntityBlock {

    /** 1 to 4; sets the battery's capacity ({@link PlasmaItems#capacity}). */
    public final int tier;

    public PlasmaExtractorBlock(int tier) {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283743_).m_60999_()
                .m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_));
        this.tier = tier;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PlasmaBatteryBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The placed battery takes on the item's plasma. */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.f_46443_ && level.m_7702_(pos) instanceof PlasmaBatteryBlockEntity be) be.loadFrom(stack);
    }

    /** Broken by a player not in creative: the battery drops with the plasma left in it. */
    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.f_46443_ && !player.m_7500_()
                && level.m_7702_(pos) instanceof PlasmaBatteryBlockEntity be
                && be.m_58903_() == ModBlockEntities.PLASMA_BATTERY.get()) {
            m_49840_(level, pos, be.toStack());
        }
        super.m_5707_(level, pos, state, player);
    }
}
