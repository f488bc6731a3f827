/*
 * Tracks coating in two forms: placed blocks carry a boolean state property, item stacks a string
 * entry under BlockStateTag. Coating a block sets the flag and, for doors, mirrors it onto the
 * other half.
 */
package com.tortavik.bsp_core.shield;

import com.tortavik.bsp_core.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Totem coating: the {@link #COATED} block-state flag on the radiation shielding panel, window and
 * door, also carried by item stacks in their {@code BlockStateTag}.
 */
public final class TotemCoating {
    public static final BooleanProperty COATED = BooleanProperty.m_61465_("coated");

    private TotemCoating() {}

    /**
     * Only the three registered shielding blocks count, even if another block had a property named
     * coated.
     */
    public static boolean coatable(BlockState state) {
        return state.m_60713_(ModBlocks.RADIATION_SHIELDING_PANEL.get())
                || state.m_60713_(ModBlocks.RADIATION_SHIELDING_WINDOW.get())
                || state.m_60713_(ModBlocks.RADIATION_SHIELDING_DOOR.get());
    }

    public static boolean coated(BlockState state) {
        // The property check comes first, so states without COATED return false instead of failing
        // on lookup.
        return state.m_61138_(COATED) && state.m_61143_(COATED);
    }

    public static boolean coat(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // A second call on an already coated block changes nothing and returns false.
        if (!coatable(state) || coated(state)) return false;
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(pos, state.m_61124_(COATED, true), 3);
        // doors coat their other half as well
        if (state.m_60734_() instanceof DoorBlock) {
            // A lower half's partner is one block up, an upper half's one block down.
            BlockPos other = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                    ? pos.m_7494_() : pos.m_7495_();
            BlockState o = level.m_8055_(other);
            // Only touches the other cell if it still holds the same door block, so a lone half is
            // coated by itself.
            if (o.m_60713_(state.m_60734_()) && o.m_61138_(COATED)) {
                level.m_7731_(other, o.m_61124_(COATED, true), 3);
            }
        }
        return true;
    }

    // ---- item stacks store the flag in their BlockStateTag ----

    public static boolean coated(ItemStack stack) {
        CompoundTag data = stack.m_41783_() == null ? null : stack.m_41783_().m_128469_("BlockStateTag");
        // Block-state tags store values as strings, so the flag matches only the text true.
        return data != null && "true".equals(data.m_128461_(COATED.m_61708_()));
    }

    public static ItemStack coat(ItemStack stack) {
        // Creates the tag and its BlockStateTag entry when absent; the given stack is changed and
        // returned, not a copy.
        CompoundTag data = stack.m_41698_("BlockStateTag");
        data.m_128359_(COATED.m_61708_(), "true");
        return stack;
    }
}
