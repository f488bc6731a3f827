package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.machine.StructurePartBlock;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

/**
 * A port of a formed Coin Factory slice. The blank hatch lets pipes put blanks (and coins to
 * re-press) into the lane and take coins from the tray; the power port fills the slice's energy pool. Unlinked, or with the slice unformed, a
 * port offers nothing.
 */
public class FactoryPortBlockEntity extends BlockEntity {

    @Nullable
    private BlockPos controller;

    @Nullable
    private CoinFactoryBlockEntity capSlice;
    private LazyOptional<IItemHandler> hatch = LazyOptional.empty();
    private LazyOptional<?> power = LazyOptional.empty();

    public FactoryPortBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FACTORY_PORT.get(), pos, state);
    }

    /** Links the port to the slice that found it in its structure. */
    public void link(BlockPos controller) {
        if (!controller.equals(this.controller)) {
            this.controller = controller;
            m_6596_();
        }
    }

    @Nullable
    public BlockPos controller() {
        return controller;
    }

    /** The formed slice this port belongs to, or null. */
    @Nullable
    private CoinFactoryBlockEntity slice() {
        if (controller == null || f_58857_ == null) return null;
        return f_58857_.m_7702_(controller) instanceof CoinFactoryBlockEntity f && f.isFormed()
                && f.parts().stream().anyMatch(p -> p.pos().equals(f_58858_)) ? f : null;
    }

    @Override
    @Nonnull
    public <T> LazyOptional<T> getCapability(@Nonnull Capability<T> cap, @Nullable Direction side) {
        CoinFactoryBlockEntity slice = slice();
        if (slice != capSlice) {
            releaseCaps();
            capSlice = slice;
        }
        if (slice == null) return super.getCapability(cap, side);
        if (cap == ForgeCapabilities.ITEM_HANDLER && m_58900_().m_60713_(ModBlocks.FACTORY_BLANK_HATCH.get())) {
            if (!hatch.isPresent()) hatch = LazyOptional.of(() -> new Hatch(slice));
            return hatch.cast();
        }
        if (cap == ForgeCapabilities.ENERGY && m_58900_().m_60713_(ModBlocks.FACTORY_POWER_PORT.get())) {
            if (!power.isPresent()) power = LazyOptional.of(slice::pool);
            return power.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        releaseCaps();
    }

    /** A slice that unforms or loses its controller shows its parts again: what was handed out goes. */
    @Override
    public void m_155250_(BlockState state) {
        super.m_155250_(state);
        if (!state.m_61143_(StructurePartBlock.FORMED)) releaseCaps();
    }

    private void releaseCaps() {
        hatch.invalidate();
        power.invalidate();
        hatch = LazyOptional.empty();
        power = LazyOptional.empty();
    }

    /** The slice's lane and tray as the hatch offers them: blanks go into the lane, coins come out of the tray. */
    private record Hatch(CoinFactoryBlockEntity slice) implements IItemHandler {
        @Override
        public int getSlots() {
            return 2;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return slice.getItems().getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return slice.getItems().insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot == CoinFactoryBlockEntity.TRAY
                    ? slice.getItems().extractItem(slot, amount, simulate) : ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return slice.getItems().getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slice.getItems().isItemValid(slot, stack);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (controller != null) tag.m_128365_("Controller", NbtUtils.m_129224_(controller));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        controller = tag.m_128441_("Controller") ? NbtUtils.m_129239_(tag.m_128469_("Controller")) : null;
    }
}
