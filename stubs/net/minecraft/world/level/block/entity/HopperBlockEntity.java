// Stand-in for Minecraft's HopperBlockEntity: only named by bsp_core's GameTests (its five slots); the stand-in's hopper block has none.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BlockEntity implements Container {

    private final NonNullList<ItemStack> items = NonNullList.m_122780_(5, ItemStack.f_41583_);

    public HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public int m_6643_() { return items.size(); }

    @Override
    public ItemStack m_8020_(int slot) { return items.get(slot); }

    @Override
    public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }

    @Override
    public void m_6211_() { items.replaceAll(s -> ItemStack.f_41583_); }
}
