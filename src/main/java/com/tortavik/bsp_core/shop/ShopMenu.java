package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The storefront. Holds the client's display copy of the shop.
 */
public class ShopMenu extends AbstractContainerMenu {

    /** One card as shown to the buyer. */
    public record Card(int index, ItemStack stack, long buy, long sell, int currency, Limit stock,
            Limit selling, boolean instant, String section, String sectionName,
            boolean anyData, List<String> note, @Nullable Requirement.Lock lock) {}

    /** One stock limit as the buyer sees it: how many remain, the limit, the
        shared count, the refill rule's text and the time until it refills. */
    public record Limit(int left, int of, int everyone, String rule, long refillIn) {
        /**
         * left -1 marks unlimited; the other fields carry no meaning then.
         */
        public static final Limit NONE = new Limit(-1, -1, -1, "", -1);
        public boolean limited() { return left >= 0; }

        // Counts go out shifted by one so -1 fits a var-int; an unlimited
        // entry sends nothing past its count.
        public void write(FriendlyByteBuf b) {
            // Example: unlimited (-1) sends 0; 5 left sends 6.
            b.m_130130_(left + 1);
            if (left >= 0) {
                b.m_130130_(of + 1);
                b.m_130130_(everyone + 1);
                // Rule text over 32 characters fails the write.
                b.m_130072_(rule, 32);
                b.writeLong(refillIn);
            }
        }
        public static Limit read(FriendlyByteBuf b) {
            // Java evaluates arguments left to right, so of, everyone, rule and refillIn come off
            // in the order write put them.
            int l = b.m_130242_() - 1;
            return l < 0 ? NONE : new Limit(l, b.m_130242_() - 1, b.m_130242_() - 1, b.m_130136_(32), b.readLong());
        }
    }

    public String name = "";
    public String path = "";
    public Shop.Kind kind = Shop.Kind.SHOP;
    public boolean buyOnly;
    public boolean open = true;
    public boolean admin;
    public boolean searchable;
    public int offerPercent;
    public int page, pages = 1;
    public int untilOpen;
    public final List<Card> cards = new ArrayList<>();
    public int columns = 7, rows = 3;

    public long offerEnd;
    public long rotatesIn;

    /** The viewer's balance. */
    public long balance;
    public String opensAt = "";

    // The latest reply message: translation key and arguments.
    public String messageKey = "";
    public String[] messageArgs = new String[0];
    /** Changes with every new reply message. */
    public int messageSerial;

    public ShopMenu(int id, Inventory inv, String shopId, @Nullable BlockPos at,
            boolean remote, @Nullable OpenHours hours, boolean test) {
        super(ModMenus.SHOP.get(), id);
        this.shopId = shopId;
        this.at = at;
        this.remote = remote;
        this.hours = hours;
        this.test = test;
    }
    public final String shopId;
    /** The block that opened it; null = no distance check. */
    @Nullable public final BlockPos at;
    /** Opened remotely. */
    public final boolean remote;
    @Nullable public final OpenHours hours;
    public final boolean test;

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    @Override
    public boolean m_6875_(Player player) {
        // Squared distance: 64 keeps the player within 8 blocks of the block's centre.
        return at == null || player.m_20275_(
                at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5) < 64;
    }
}
