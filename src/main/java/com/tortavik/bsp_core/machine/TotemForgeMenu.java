/*
 * Builds the Totem Forge screen's container on both sides. The server constructor wraps the block
 * entity in a live data view, while the client constructor reads only the block position and gets
 * the eight values through normal menu syncing. The private constructor adds the three forge slots
 * only when a forge block entity is found at that position, then 27 inventory and 9 hotbar slots,
 * so player slot indices shift by three with it. Getters decode the synced ints, button clicks act
 * on the server only, and shift-click moves stacks between forge and player slots.
 */
package com.tortavik.bsp_core.machine;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.registry.ModMenus;
import com.tortavik.bsp_core.tracking.RemoteOperate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class TotemForgeMenu extends AbstractContainerMenu
{

    public static final int W = 256;
    public static final int H = 248;

    public static final int INV_X = 48;
    public static final int INV_Y = 166;
    public static final int SLOT_Y = 104;
    public static final int[] SLOT_X = {12, 56, 100};

    public static final int BTN_MAIN = 0;
    public static final int BTN_TAKE_PIECE = 1;
    public static final int BTN_DEMO = 2;

    /**
     * Eight synced ints: pour check, owned, coins, lava amount and capacity, two halves of minutes
     * left, and RF permille.
     */
    private static final int DATA = 8;

    @Nullable
    private final TotemForgeBlockEntity forge;
    private final ContainerData data;
    private final BlockPos pos;

    public TotemForgeMenu(int id, Inventory playerInventory, FriendlyByteBuf buf)
    {
        this(id, playerInventory, buf.m_130135_(), new SimpleContainerData(DATA));
    }

    public TotemForgeMenu(int id, Inventory playerInventory, TotemForgeBlockEntity forge)
    {
        this(id, playerInventory, forge.m_58899_(), viewerData(forge, playerInventory.f_35978_));
    }

    private TotemForgeMenu(int id, Inventory playerInventory, BlockPos pos, ContainerData data)
    {
        super((MenuType<?>) ModMenus.TOTEM_FORGE.get(), id);
        this.pos = pos;
        this.data = data;
        // Resolved from the player's own level on either side; if nothing is found, the menu has
        // no forge slots and button clicks do nothing.
        this.forge = playerInventory.f_35978_.m_9236_().m_7702_(pos) instanceof TotemForgeBlockEntity f
                ? f : null;

        if (this.forge != null)
            for (int i = 0; i < SLOT_X.length; i++)
                m_38897_(new SlotItemHandler(this.forge.getItems(), i, SLOT_X[i], SLOT_Y));

        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(playerInventory, col + row * 9 + 9,
                        INV_X + col * 18, INV_Y + row * 18));
        // The hotbar sits 58 pixels below the first inventory row: three 18-pixel rows plus a
        // 4-pixel gap.
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(playerInventory, col, INV_X + col * 18, INV_Y + 58));

        m_38884_(data);
    }

    private static ContainerData viewerData(TotemForgeBlockEntity forge, Player player)
    {
        return new ContainerData()
        {
            private long at = -1;
            private TotemForgeBlockEntity.PourPlan plan = new TotemForgeBlockEntity.PourPlan(
                    TotemForgeBlockEntity.PourCheck.NOT_FORMED, 0, 0);

            @Override
            public int m_6413_(int index)
            {
                // The pour plan is recomputed only for a server player and at most once per 10
                // game ticks, kept in plan between reads; until then it reports NOT_FORMED with
                // zero counts.
                if (index < 3 && player instanceof ServerPlayer sp)
                {
                    if (forge.m_58904_() != null && forge.m_58904_().m_46467_() / 10 != at)
                    {
                        at = forge.m_58904_().m_46467_() / 10;
                        plan = forge.plan(sp);
                    }
                }
                return switch (index)
                {
                    // Offset by one so 0 means nothing synced yet; check() maps it back.
                    case 0 -> plan.check().ordinal() + 1; // 0 = unknown
                    case 1 -> plan.owned();
                    case 2 -> plan.coins();
                    case 3 -> forge.fluidAmount();
                    case 4 -> forge.fluidCapacity();
                    // Minutes left are split into two 15-bit halves so each fits a non-negative
                    // short when synced: 40000 minutes sends high 1 and low 7232, and join gives
                    // 32768 + 7232 = 40000.
                    case 5 -> high(minutesLeft(forge));
                    case 6 -> low(minutesLeft(forge));
                    // Thousandths of the configured capacity, e.g. 2500 of 10000 gives 250;
                    // Math.max stops a zero capacity from dividing by zero, and -1 means no RF
                    // upgrade.
                    default -> forge.hasRfUpgrade()
                            ? (int) (1000L * forge.energyStored()
                                    / Math.max(1, com.tortavik.bsp_core.BSPConfig.RF_CAPACITY.get())) : -1;
                };
            }

            @Override
            public void m_8050_(int index, int value)
            {
            }

            @Override
            public int m_6499_()
            {
                return DATA;
            }
        };
    }

    @Nullable
    public TotemForgeBlockEntity forge()
    {
        return forge;
    }

    public TotemForgeBlockEntity.PourCheck check()
    {
        TotemForgeBlockEntity.PourCheck[] all = TotemForgeBlockEntity.PourCheck.values();
        int v = data.m_6413_(0);
        // 0 and any out-of-range value become UNKNOWN.
        return v > 0 && v <= all.length ? all[v - 1] : TotemForgeBlockEntity.PourCheck.UNKNOWN;
    }

    public int energyPermille()
    {
        return data.m_6413_(7);
    }

    public int minutesLeft()
    {
        return join(data.m_6413_(5), data.m_6413_(6));
    }

    private static int minutesLeft(TotemForgeBlockEntity forge)
    {
        // Rounds milliseconds up to whole minutes (1 ms and 60000 ms both give 1) and caps at
        // 0x3fffffff, the largest value two 15-bit halves can carry.
        return (int) Math.min(0x3fffffff, (forge.setMillisLeft() + 59_999) / 60_000L);
    }

    public static int high(int v)
    {
        return (v >> 15) & 0x7fff;
    }

    public static int low(int v)
    {
        return v & 0x7fff;
    }

    public static int join(int high, int low)
    {
        return ((high & 0x7fff) << 15) | (low & 0x7fff);
    }

    public int owned()
    {
        return data.m_6413_(1);
    }

    public int coins()
    {
        return data.m_6413_(2);
    }

    public int lava()
    {
        return data.m_6413_(3);
    }

    public int lavaCapacity()
    {
        return data.m_6413_(4);
    }

    @Override
    public boolean m_6366_(Player player, int id)
    {
        // Returning false tells the caller the click was not handled.
        if (forge == null || !(player instanceof ServerPlayer sp))
            return false;
        switch (id)
        {
            case BTN_MAIN -> {
                if (forge.isSet())
                    forge.takeOrSteal(sp);
                else
                    forge.requestPour(sp);
            }
            case BTN_TAKE_PIECE -> {
                ItemStack out = forge.takeMould();
                // A mould the inventory cannot take is dropped for the player instead of being
                // lost.
                if (!out.m_41619_() && !sp.m_150109_().m_36054_(out))
                    sp.m_36176_(out, false);
            }
            case BTN_DEMO -> {
                if (sp.m_20310_(2)) forge.toggleDemo();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index)
    {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        // Forge slots are indices 0 to 2 only when the forge exists; with none, own is 0, the
        // target range for player slots is empty, and shift-click moves nothing.
        int own = forge == null ? 0 : SLOT_X.length;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index < own)
        {
            // Forge items go to the player slots filling from the end, so the hotbar first.
            if (!m_38903_(stack, own, this.f_38839_.size(), true))
                return ItemStack.f_41583_;
        }
        else if (!m_38903_(stack, 0, own, false))
        {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    @Override
    public boolean m_6875_(Player player)
    {
        Boolean remote = RemoteOperate.stillValid(player, this);
        if (remote != null) return remote;
        // RemoteOperate decides first for remote access; otherwise the forge must exist and not be
        // removed, and the player must be within 8 blocks of the block centre, since 64 is a
        // squared distance.
        return forge != null && !forge.m_58901_()
                && player.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) <= 64;
    }
}
