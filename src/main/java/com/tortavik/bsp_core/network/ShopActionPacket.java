/*
 * Applies a button press from an open shop screen on the server. handle accepts the packet only
 * while the sender's open menu is a ShopMenu, and it queues run on the main thread. run looks up
 * the menu's shop and switches on the action: it trades through Shops, moves between nested shops
 * through ShopOpener, or opens other screens. Replies reuse the menu's page, position, remote
 * flag, hours and test flag, so that context follows the player into nested shops. The two nested
 * openers build the sell-here and config screens and write the extra data sent with them.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.shop.MarketStallBlockEntity;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.SellHereMenu;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopConfigMenu;
import com.tortavik.bsp_core.shop.ShopItem;
import com.tortavik.bsp_core.shop.ShopMenu;
import com.tortavik.bsp_core.shop.ShopOpener;
import com.tortavik.bsp_core.shop.Shops;
import com.tortavik.bsp_core.shop.StallDisplayBlockEntity;
import com.tortavik.bsp_core.shop.StallDisplayMenu;
import com.tortavik.bsp_core.shop.VendorMenu;
import com.tortavik.bsp_core.shop.VendorPostBlockEntity;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

/** Client -> server: a button pressed in an open shop screen (trades, navigation, paging). */
public record ShopActionPacket(Action action, int index, int lots, int page) {
    /**
     * Only some actions read the other fields. BUY and SELL use index and lots, SECTION uses
     * index, and page is echoed back in each sync reply.
     */
    public enum Action { BUY, SELL, SELL_ALL, SECTION, BACK, PAGE, SELL_HERE, ADMIN, REFRESH, VENDOR }

    public static void encode(ShopActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.index);
        buf.m_130130_(msg.lots);
        buf.m_130130_(msg.page);
    }

    public static ShopActionPacket decode(FriendlyByteBuf buf) {
        return new ShopActionPacket(buf.m_130066_(Action.class), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_());
    }

    public static void handle(ShopActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // If the player has switched to another menu by the time the packet arrives, nothing is
        // queued, but the packet is still marked handled.
        if (player != null && player.f_36096_ instanceof ShopMenu menu) {
            ctx.get().enqueueWork(() -> run(player, menu, msg));
        }
        ctx.get().setPacketHandled(true);
    }

    public static void run(ServerPlayer player, ShopMenu menu, ShopActionPacket msg) {
        MinecraftServer server = player.f_8924_;
        Shop shop = Shops.ledger(server).shop(menu.shopId);
        // A shop id that is no longer in the ledger ends here, after calling m_6915_ on the
        // player.
        if (shop == null) {
            player.m_6915_();
            return;
        }
        // Closed shops can't trade — answer with a "closed" receipt instead.
        boolean open = menu.hours == null || menu.hours.isOpen(player.m_9236_());
        // open is true whenever the menu has no hours. SELL_HERE reads it as well as the trading
        // actions do.
        switch (msg.action) {
            case BUY, SELL, SELL_ALL -> {
                if (!open) {
                    ShopOpener.sync(player, menu, msg.page, "closed", null);
                    return;
                }
                // The receipt arguments are lots, the formatted amount and the balance. An outcome
                // with pieces 500, amount 120 and key test_bought shows 380, while pieces -1 makes
                // the balance come from the bank instead.
                Consumer<Shops.Outcome> then = o -> ShopOpener.sync(player, menu,
                        msg.page, o.key(), new String[]{String.valueOf(o.lots()),
                                Bank.format(o.amount()),
                                // Balance from the outcome, or read from the bank when it has none;
                                // a "test_bought" outcome takes its amount off the shown balance.
                                Bank.format((o.pieces() >= 0 ? o.pieces() : Bank.pieces(server, player.m_20148_()))
                                        - (o.key().equals("test_bought") ? o.amount() : 0))});
                if (msg.action == Action.BUY) {
                    Shops.buy(server, player, shop, msg.index, msg.lots, menu.test, then);
                } else if (msg.action == Action.SELL) {
                    Shops.sell(server, player, shop, msg.index, msg.lots, menu.test, then);
                } else {
                    // SELL_ALL ignores index and lots.
                    Shops.sellAll(server, player, shop, menu.test, then);
                }
            }
            case SECTION -> {
                // Nothing happens when the item is missing, has no section, or names a shop that
                // is not in the ledger.
                ShopItem item = shop.item(msg.index);
                Shop sub = item == null || item.section.isEmpty() ? null
                        : Shops.ledger(server).shop(item.section);
                if (sub != null) {
                    // Outside test mode, entering a nested shop must get the lock first.
                    if (menu.test || Shops.lock(shop, msg.index, player) == null) {
                        // Test mode skips the lock entirely. Outside it, a null result from
                        // Shops.lock is what lets the nested shop open, and any other result
                        // answers with locked.
                        ShopOpener.open(player, sub, menu.at, menu.remote, menu.hours, menu.test);
                    } else {
                        ShopOpener.sync(player, menu, msg.page, "locked", null);
                    }
                }
            }
            case BACK -> {
                Shop parent = shop.parent.isEmpty() ? null
                        : Shops.ledger(server).shop(shop.parent);
                // A top-level shop, or one whose parent id is not in the ledger, calls m_6915_
                // instead.
                if (parent != null) ShopOpener.open(player, parent, menu.at, menu.remote, menu.hours, menu.test);
                else player.m_6915_();
            }
            // PAGE and REFRESH both resync at the requested page with an empty key and no
            // arguments.
            case PAGE -> ShopOpener.sync(player, menu, msg.page, "", null);
            case SELL_HERE -> {
                // Otherwise the press is ignored with no reply.
                if (open && !shop.buyOnly && !menu.test) {
                    SellHereOpener.open(player, shop, menu.at, menu.remote, menu.hours);
                }
            }
            case ADMIN -> {
                // Admins and moderators can open the config editor; only admins get it editable.
                if (Admins.isAdmin(player) || Admins.isModerator(player)) {
                    // ShopConfigOpener decides editability itself from the admin check.
                    ShopConfigOpener.open(player, shop.id);
                }
            }
            case REFRESH -> ShopOpener.sync(player, menu, msg.page, "", null);
            case VENDOR -> {
                // Staff only, re-checked server-side; stall displays open for admins only.
                if (menu.at != null && (Admins.isAdmin(player) || Admins.isModerator(player))) {
                    // The block entity at the menu's position picks the screen. A null position,
                    // or any other block type, does nothing.
                    BlockEntity be = player.m_9236_().m_7702_(menu.at);
                    if (be instanceof VendorPostBlockEntity post) VendorMenu.open(player, post);
                    else if (be instanceof MarketStallBlockEntity stall) VendorMenu.open(player, stall);
                    else if (be instanceof StallDisplayBlockEntity display
                            && Admins.isAdmin(player)) StallDisplayMenu.open(player, display);
                }
            }
        }
    }

    /** Opens the sell-here screen for a shop, passing its id, position, remote flag and hours. */
    public static final class SellHereOpener {
        private SellHereOpener() {}

        public static void open(ServerPlayer player, Shop shop, BlockPos at,
                         boolean remote, OpenHours hours) {
            // The menu is built from the same shop id, position, remote flag and hours that are
            // written to the buffer below.
            NetworkHooks.openScreen(player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new SellHereMenu(id, inv, shop.id, at, remote, hours),
                            Component.m_237113_(shop.name)),
                    buf -> {
                        // A null position is written as a false flag with nothing after it, and
                        // null hours become an empty tag.
                        buf.m_130072_(shop.id, 32);
                        buf.writeBoolean(at != null);
                        if (at != null) buf.m_130064_(at);
                        buf.writeBoolean(remote);
                        buf.m_130079_(hours == null ? new CompoundTag() : hours.save());
                    });
        }
    }

    /** Opens the shop config editor; only admins get it editable, and the flag is sent to the client. */
    public static final class ShopConfigOpener {
        private ShopConfigOpener() {}

        public static void open(ServerPlayer player, String shopId) {
            // Computed once, so the server menu and the flag written for the client agree.
            boolean editable = Admins.isAdmin(player);
            NetworkHooks.openScreen(player,
                    new SimpleMenuProvider(
                            (id, inv, p) -> new ShopConfigMenu(id, inv, editable),
                            Component.m_237115_("gui.bsp_core.config.title")),
                    buf -> buf.writeBoolean(editable));
            // Checked after openScreen so the sync targets the config menu just opened. If that
            // menu is not the player's open one, no sync is sent.
            if (player.f_36096_ instanceof ShopConfigMenu menu) {
                ShopConfigActionPacket.sync(player, menu, shopId, "", null);
            }
        }
    }
}
