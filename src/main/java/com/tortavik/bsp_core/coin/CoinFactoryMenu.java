package com.tortavik.bsp_core.coin;

import com.tortavik.bsp_core.data.FactoryLedger;
import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * The factory screen over a group of slices: each slice's lane and tray, then the player's
 * inventory. It also tells how many slices the opened slice's owner has, against their cap and
 * team size (the owner's, whoever looks).
 */
public class CoinFactoryMenu extends AbstractContainerMenu {

    public static final int SLICE_X = 8;
    public static final int SLICE_Y = 18;
    public static final int INV_X = 8;
    public static final int INV_Y = 84;
    /**
     * The figures the screen shows: the owner's slices, cap and team size, then for each slice its
     * {@link CoinFactoryBlockEntity#stateCode} and its progress in thousandths.
     */
    public static final int D_OWNED = 0, D_CAP = 1, D_TEAM = 2, D_SLICES = 3;

    @Nullable
    private final CoinFactoryBlockEntity factory;
    private final List<CoinFactoryBlockEntity> slices;
    private final BlockPos pos;
    private final int own;
    private final ContainerData data;

    /** The server's menu over the slices of the group {@code factory} opened. */
    public CoinFactoryMenu(int id, Inventory inv, CoinFactoryBlockEntity factory, List<CoinFactoryBlockEntity> slices) {
        this(id, inv, factory.m_58899_(), factory, slices, handlers(slices));
    }

    /** The client's menu: the slots are filled by the server's slot updates. */
    public CoinFactoryMenu(int id, Inventory inv, BlockPos pos, int count) {
        this(id, inv, pos, null, List.of(), blank(count));
    }

    private CoinFactoryMenu(int id, Inventory inv, BlockPos pos, @Nullable CoinFactoryBlockEntity factory,
                            List<CoinFactoryBlockEntity> slices, List<IItemHandler> handlers) {
        super(ModMenus.COIN_FACTORY.get(), id);
        this.pos = pos;
        this.factory = factory;
        this.slices = List.copyOf(slices);
        this.own = handlers.size() * 2;
        for (int i = 0; i < handlers.size(); i++) {
            m_38897_(new SlotItemHandler(handlers.get(i), CoinFactoryBlockEntity.LANE, SLICE_X + i * 40, SLICE_Y));
            m_38897_(new SlotItemHandler(handlers.get(i), CoinFactoryBlockEntity.TRAY, SLICE_X + i * 40 + 18, SLICE_Y));
        }
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inv, col, INV_X + col * 18, INV_Y + 58));
        this.data = factory == null ? new SimpleContainerData(D_SLICES + handlers.size() * 2) : figures();
        m_38884_(data);
    }

    /** The server's figures, read live off the owner's ledger and the slices. */
    private ContainerData figures() {
        return new ContainerData() {
            @Override
            public int m_6413_(int i) {
                if (i == D_OWNED) return ownedCount();
                if (i == D_CAP) return ownerCap();
                if (i == D_TEAM) return ownerTeamSize();
                CoinFactoryBlockEntity slice = slices.get((i - D_SLICES) / 2);
                return (i - D_SLICES) % 2 == 0 ? slice.stateCode() : Math.round(slice.progressFraction() * 1000);
            }

            @Override
            public void m_8050_(int i, int value) { }

            @Override
            public int m_6499_() {
                return D_SLICES + slices.size() * 2;
            }
        };
    }

    /** The figures as synced: on the client, what the server last sent. */
    public ContainerData data() {
        return data;
    }

    private static List<IItemHandler> handlers(List<CoinFactoryBlockEntity> slices) {
        List<IItemHandler> out = new ArrayList<>();
        for (CoinFactoryBlockEntity slice : slices) out.add(slice.getItems());
        return out;
    }

    private static List<IItemHandler> blank(int count) {
        List<IItemHandler> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(new ItemStackHandler(2));
        return out;
    }

    public BlockPos pos() {
        return pos;
    }

    public List<CoinFactoryBlockEntity> slices() {
        return slices;
    }

    @Nullable
    private MinecraftServer server() {
        return factory == null || factory.m_58904_() == null ? null : factory.m_58904_().m_7654_();
    }

    /** How many slices the owner has, here and on the other servers; 0 on the client. */
    public int ownedCount() {
        MinecraftServer server = server();
        return server == null || factory.getOwner() == null ? 0 : FactoryLedger.get(server).count(factory.getOwner());
    }

    /** The owner's cap; 0 on the client. */
    public int ownerCap() {
        MinecraftServer server = server();
        return server == null || factory.getOwner() == null ? 0 : FactoryCap.cap(server, factory.getOwner());
    }

    /** The owner's team size; 0 on the client. */
    public int ownerTeamSize() {
        MinecraftServer server = server();
        return server == null || factory.getOwner() == null ? 0 : FactoryCap.teamSize(server, factory.getOwner());
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index < own) {
            if (!m_38903_(stack, own, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else {
            // Into the lanes only: the trays are filled by the presses.
            boolean moved = false;
            for (int lane = 0; lane < own && !stack.m_41619_(); lane += 2) moved |= m_38903_(stack, lane, lane + 1, false);
            if (!moved) return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        return factory == null || !factory.m_58901_();
    }
}
