package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.material.TotemMouldItem;
import com.tortavik.bsp_core.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A port block of a multiblock machine, linked to a controller.
 * Right-clicking it forwards certain interactions to a linked TotemForge. The port also
 * forwards capabilities via {@link MachinePortBlockEntity#getCapability}.
 *
 * <p>While the structure is formed the port renders nothing.
 */
public class MachinePortBlock extends BaseEntityBlock {

    public MachinePortBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60999_()
                .m_60913_(4.0f, 8.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());
        // Ports start unformed, so a freshly placed port draws its block model until a structure
        // marks it formed.
        m_49959_(this.f_49792_.m_61090_().m_61124_(StructurePartBlock.FORMED, false));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(StructurePartBlock.FORMED);
    }

    public RenderShape m_7514_(BlockState state) {
        // Formed ports render nothing; unformed ones render their normal model.
        return state.m_61143_(StructurePartBlock.FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The click is forwarded only when the port has a link and the linked position holds a
        // TotemForge. Anything else passes, so normal item use and block placement still work
        // against the port.
        if (level.m_7702_(pos) instanceof MachinePortBlockEntity port && port.controller() != null
                && level.m_7702_(port.controller()) instanceof TotemForgeBlockEntity forge) {
        		ItemStack held = player.m_21120_(hand);
        		boolean isPiece = held.m_41720_() instanceof TotemMouldItem|| held.m_150930_(ModItems.TOTEM_CORE.get());
            // Forward only what the forge handles: an empty-hand use while set, or inserting a
        			// piece / sneak-withdrawing moulds with an empty hand while formed.
                if ((forge.isSet() && held.m_41619_()) || (forge.isFormed() && (isPiece || (player.m_6144_() && held.m_41619_() && forge.mouldCount() > 0)))) {
                // Only the server changes the forge. The client still reports success, so the use
                // is consumed on both sides and not passed on.
                if (!level.f_46443_) {
                    forge.use(player, hand);
                }
        	    return InteractionResult.m_19078_(level.f_46443_);
        	  }
        	}
        return InteractionResult.PASS;
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MachinePortBlockEntity(pos, state);
    }
}
