package com.tortavik.bsp_core.vault;

import com.tortavik.bsp_core.registry.ModMenus;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vault screen: the opened vault's coin slots, then the player's inventory. A locked vault
 * (someone who may not open it) shows its slots but lets nothing in or out. Button
 * {@link #BTN_COLLECT} pays the owner what the hoard has earned: XP, Tetrium and Illyrium in
 * whole amounts, and the waiting prize rolls.
 */
public class CoinVaultMenu extends AbstractContainerMenu {

    public static final int BTN_COLLECT = 0;
    /** What the earnings are paid in: Tetrium and Illyrium, the materials' items. */
    public static final ResourceLocation TETRIUM = new ResourceLocation("bsp_core", "tetrium_nugget");
    public static final ResourceLocation ILLYRIUM = new ResourceLocation("bsp_core", "illyrium_ingot");
    /**
     * The interest tab's figures, of the vault's owner: the bar's fill in hundredths, the
     * {@link VaultLedger#prizeState}, the {@link VaultLedger#minutesToNextRoll}, the daily XP, Tetrium
     * and Illyrium in tenths, then what is owed of them and of prize rolls in tenths.
     */
    public static final int D_FILL = 0, D_PRIZE_STATE = 1, D_MINUTES = 2, D_RATES = 3, D_OWED = 6, DATA = 10;

    @Nullable
    private final CoinVaultBlockEntity vault;
    private final BlockPos pos;
    private final boolean locked;
    private final int groupSize;
    private final int index;
    private final ContainerData data;

    /** The server's menu. */
    public CoinVaultMenu(int id, Inventory inv, CoinVaultBlockEntity vault, List<CoinVaultBlockEntity> group, boolean locked) {
        this(id, inv, vault.m_58899_(), vault, vault.getItems(), locked, group.size(), group.indexOf(vault));
    }

    /** The client's menu, from what the opener wrote. */
    public CoinVaultMenu(int id, Inventory inv, BlockPos pos, boolean locked, int groupSize, int index) {
        this(id, inv, pos, null, new ItemStackHandler(CoinVaultBlockEntity.SLOTS), locked, groupSize, index);
    }

    private CoinVaultMenu(int id, Inventory inv, BlockPos pos, @Nullable CoinVaultBlockEntity vault, IItemHandler items,
                          boolean locked, int groupSize, int index) {
        super(ModMenus.COIN_VAULT.get(), id);
        this.vault = vault;
        this.pos = pos;
        this.locked = locked;
        this.groupSize = groupSize;
        this.index = index;
        for (int i = 0; i < items.getSlots(); i++) {
            m_38897_(new SlotItemHandler(items, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return !locked && super.m_5857_(stack);
                }

                @Override
                public boolean m_8010_(Player player) {
                    return !locked && super.m_8010_(player);
                }
            });
        }
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inv, col, 8 + col * 18, 142));
        this.data = vault == null ? new SimpleContainerData(DATA) : figures(vault);
        m_38884_(data);
    }

    /** The server's figures, read live off the owner's account in the ledger; none while the vault has no owner. */
    private static ContainerData figures(CoinVaultBlockEntity vault) {
        return new ContainerData() {
            @Override
            public int m_6413_(int i) {
                UUID owner = vault.getOwner();
                if (owner == null || vault.m_58904_() == null || vault.m_58904_().m_7654_() == null) return 0;
                VaultLedger ledger = VaultLedger.get(vault.m_58904_().m_7654_());
                return switch (i) {
                    case D_FILL -> scaled(ledger.fill(owner), 100);
                    case D_PRIZE_STATE -> ledger.prizeState(owner);
                    case D_MINUTES -> ledger.minutesToNextRoll(owner);
                    default -> scaled(i < D_OWED ? ledger.rates(owner)[i - D_RATES] : ledger.owed(owner)[i - D_OWED], 10);
                };
            }

            @Override
            public void m_8050_(int i, int value) { }

            @Override
            public int m_6499_() {
                return DATA;
            }
        };
    }

    /** The interest tab's figures as synced: on the client, what the server last sent. */
    public ContainerData data() {
        return data;
    }

    public BlockPos pos() {
        return pos;
    }

    public boolean locked() {
        return locked;
    }

    public int groupSize() {
        return groupSize;
    }

    public int index() {
        return index;
    }

    /** A rate or amount as the interest tab is sent it: times {@code factor}, rounded, held to 0..32767. */
    public static int scaled(double value, int factor) {
        return (int) Math.max(0, Math.min(Short.MAX_VALUE, Math.round(value * factor)));
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (id != BTN_COLLECT || locked || vault == null || !(player instanceof ServerPlayer sp) || !vault.isOwner(sp)) {
            return false;
        }
        UUID owner = sp.m_20148_();
        VaultLedger ledger = VaultLedger.get(sp.f_8924_);
        ledger.accrueAt(owner, System.currentTimeMillis());
        int[] paid = ledger.redeem(owner);
        if (paid[VaultLedger.XP] > 0) sp.m_6756_(paid[VaultLedger.XP]);
        // What can't be paid here (its item is not installed) stays owed.
        if (!give(sp, TETRIUM, paid[VaultLedger.TETRIUM])) ledger.account(owner).owed[VaultLedger.TETRIUM] += paid[VaultLedger.TETRIUM];
        if (!give(sp, ILLYRIUM, paid[VaultLedger.ILLYRIUM])) ledger.account(owner).owed[VaultLedger.ILLYRIUM] += paid[VaultLedger.ILLYRIUM];
        int rolls = (int) Math.floor(ledger.owed(owner)[VaultLedger.ROLLS]);
        if (rolls > 0) {
            ledger.takePrizeRolls(owner, rolls);
            VaultPrizes.get(sp.f_8924_).pay(sp, rolls, sp.m_217043_());
        }
        return true;
    }

    /** Gives {@code n} of the item with this id; false when the item is not installed here. */
    private static boolean give(ServerPlayer player, ResourceLocation id, int n) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) return false;
        for (; n > 0; n -= 64) {
            ItemStack st = new ItemStack(item, Math.min(64, n));
            if (!player.m_150109_().m_36054_(st)) player.m_36176_(st, false);
        }
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (locked || !slot.m_6657_()) return ItemStack.f_41583_;
        int own = CoinVaultBlockEntity.SLOTS;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        if (index < own ? !m_38903_(stack, own, f_38839_.size(), true) : !m_38903_(stack, 0, own, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        return vault == null || !vault.m_58901_();
    }
}
