// Stand-in for Forge's FluidUtil: a player's bucket poured into (or filled from) a block's fluid handler.
package net.minecraftforge.fluids;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.capability.IFluidHandler;

public final class FluidUtil {

    private FluidUtil() {}

    /**
     * A full bucket in the hand empties into the handler when all 1000 mB fit (the empty bucket comes back);
     * an empty bucket fills from it when it gives 1000 mB of a fluid that has a bucket. Creative players keep
     * their bucket as it was.
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos,
                                                   @Nullable Direction side) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return false;
        IFluidHandler handler = be.getCapability(ForgeCapabilities.FLUID_HANDLER, side).orElse(null);
        if (handler == null) return false;
        ItemStack held = player.m_21120_(hand);
        ItemStack result;
        if (held.m_41720_() instanceof BucketItem bucket) {
            FluidStack full = new FluidStack(bucket.getFluid(), 1000);
            if (handler.fill(full, IFluidHandler.FluidAction.SIMULATE) != 1000) return false;
            handler.fill(full, IFluidHandler.FluidAction.EXECUTE);
            result = new ItemStack(Items.f_42446_);
        } else if (held.m_150930_(Items.f_42446_)) {
            FluidStack out = handler.drain(1000, IFluidHandler.FluidAction.SIMULATE);
            Item filled = out.getFluid().m_6859_();
            if (out.getAmount() != 1000 || filled == Items.f_41852_) return false;
            handler.drain(1000, IFluidHandler.FluidAction.EXECUTE);
            result = new ItemStack(filled);
        } else return false;
        if (player.m_7500_()) return true;
        if (held.m_41613_() == 1) player.m_21008_(hand, result);
        else {
            held.m_41774_(1);
            if (!player.m_150109_().m_36054_(result)) player.m_36176_(result, false);
        }
        return true;
    }
}
