package com.tortavik.bsp_core.shield;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Coatable lead door. It opens on a right-click like any door, regardless of its block set; with a
 * {@link TotemCoatingItem} in hand the click passes instead, so the item can be used on the door.
 */
public class ShieldingDoorBlock extends DoorBlock {
    public ShieldingDoorBlock(BlockBehaviour.Properties properties, BlockSetType blockSet) {
        super(properties, blockSet);
        // New doors start uncoated; the door's other default properties stay as the superclass set
        // them.
        m_49959_(m_49966_().m_61124_(TotemCoating.COATED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Super runs first so the door keeps its own state properties alongside COATED.
        builder.m_61104_(TotemCoating.COATED);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // A coating item in hand skips the toggle, so the item's own use handles the click.
        if (player.m_21120_(hand).m_41720_() instanceof TotemCoatingItem) {
            return InteractionResult.PASS;
        }
        // door open toggle, without the block set's open-by-hand check
        state = state.m_61122_(f_52727_);
        level.m_7731_(pos, state, 10);
        boolean open = state.m_61143_(f_52727_);
        level.m_5594_(player, pos,
                open ? m_278711_().f_271141_() : m_278711_().f_271502_(),
                SoundSource.BLOCKS, 1.0F, level.m_213780_().m_188501_() * 0.1F + 0.9F);
        level.m_142346_(player, open ? GameEvent.f_157796_ : GameEvent.f_157793_, pos);
        // The result depends on whether the level is client side.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
