package com.tortavik.bsp_core.shop;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.credit.CreditStrip;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.ShopDataPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkHooks;

/**
 * Opens shop menus for players and sends each open menu the shop's data.
 */
public final class ShopOpener {

    private ShopOpener() {}

    /**
     * Opens a shop on site, with no opening hours.
     */
    public static void open(ServerPlayer player, Shop shop, @Nullable BlockPos at)
    {
        // Defaults: on site, no opening hours, not a test opening.
        open(player, shop, at, false, null);
    }

    /**
     * Opens a shop, optionally remotely and with opening hours.
     */
    public static void open(ServerPlayer player, Shop shop, @Nullable BlockPos at,
            boolean remote, @Nullable OpenHours hours)
    {
        open(player, shop, at, remote, hours, false);
    }

    /**
     * Opens a shop. With {@code test} set, the closed-for-changes check and hiding
     * locks are skipped.
     */
    public static void open(ServerPlayer player, Shop shop, @Nullable BlockPos at,
            boolean remote, @Nullable OpenHours hours, boolean test)
    {
        // A shop closed for changes refuses everyone but a test opening.
        if (!test && Shops.off(player.f_8924_, shop))
        {
            player.m_5661_(closedMessage(), true);
            return;
        }

        // A shop-level lock in hide mode keeps the whole shop shut.
        Requirement.Lock lock = Shops.shopLock(player.f_8924_, shop, player);

        // Only a hiding lock stops the opening here; other shop locks still open the menu and
        // travel with each card.
        if (lock != null && lock.hide() && !test)
        {
            player.m_5661_(Component.m_237115_("message.bsp_core.shop.not_open_to_you")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        NetworkHooks.openScreen(player, new MenuProvider()
        {
            @Override
            public Component m_5446_()
            {
                return Component.m_237113_(shop.name);
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p)
            {
                // Built from the same values the buffer below writes, so both sides of the menu
                // start from identical state.
                return new ShopMenu(id, inv, shop.id, at, remote, hours, test);
            }
        }, buf -> {
            // The write order here is the wire format, and the reader must take the fields in the
            // same order. 32 matches the longest id allowed by ShopRules.ID.
            buf.m_130072_(shop.id, 32);
            // A presence flag goes before the optional position, so the reader knows whether a
            // position follows.
            buf.writeBoolean(at != null);

            if (at != null)
            {
                buf.m_130064_(at);
            }

            buf.writeBoolean(remote);
            // Null hours go out as an empty compound, so this field is always present.
            buf.m_130079_(hours == null ? new CompoundTag() : hours.save());
            buf.writeBoolean(test);
        });

        if (player.f_36096_ instanceof ShopMenu menu)
        {
            // The first sync always shows page 0 with no message.
            sync(player, menu, 0, "", null);

            // Refresh the shop's counts, then resync if the menu is still open.
            Shops.pull(player.f_8924_, shop, () -> {
                // Resync only when counts are shared and this same menu instance is still open. A
                // closed or replaced menu is skipped. The page the player has turned to is kept.
                if (Shops.sharedCounts() && player.f_36096_ == menu)
                {
                    sync(player, menu, menu.page, "", null);
                }
            });
        }
    }

    /** True when the shop this item links to is closed for changes. */
    static boolean opensOff(MinecraftServer server, @Nullable ShopItem it)
    {
        // An item with an empty section links nowhere, so it never counts as closed.
        Shop opens = it == null || it.section.isEmpty() ? null : Shops.ledger(server).shop(it.section);
        return opens != null && Shops.off(server, opens);
    }

    /** The message shown when a shop is closed for changes. */
    public static Component closedMessage()
    {
        return Component.m_237115_("message.bsp_core.shop.closed_for_changes").m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Closes, with a message, every shop and sell screen whose shop is closed for changes.
     */
    public static void closeOff(MinecraftServer server)
    {
        closeOff(server, server.m_6846_().m_11314_());
    }

    /** {@link #closeOff(MinecraftServer)} restricted to the given players. */
    public static void closeOff(MinecraftServer server, Collection<ServerPlayer> players)
    {
        for (ServerPlayer p : players)
        {
            // Test menus are never closed by this pass.
            if (p.f_36096_ instanceof ShopMenu menu && !menu.test)
            {
                Shop s = Shops.ledger(server).shop(menu.shopId);

                // A shop that is gone from the ledger closes the menu just like one that is closed
                // for changes.
                if (s == null || Shops.off(server, s))
                {
                    p.m_6915_();
                    p.m_5661_(closedMessage(), true);
                }
            }
            else if (p.f_36096_ instanceof SellHereMenu sell && sell.closedForChanges(server))
            {
                p.m_6915_();
                p.m_5661_(closedMessage(), true);
            }
        }
    }

    /**
     * Pushes fresh data to every player looking at one shop.
     */
    public static void resyncOpen(MinecraftServer server, String shopId)
    {
        for (ServerPlayer p : server.m_6846_().m_11314_())
        {
            if (p.f_36096_ instanceof ShopMenu menu && menu.shopId.equals(shopId))
            {
                // Each viewer keeps their page; sync clamps it if the page count has shrunk.
                sync(p, menu, menu.page, "", null);
            }
        }
    }

    /**
     * Rebuilds and sends one shop menu's data for its player: the visible cards, their
     * prices, limits and locks, and the player's pieces.
     */
    public static void sync(ServerPlayer player, ShopMenu menu, int page,
            String messageKey, @Nullable String[] messageArgs)
    {
        MinecraftServer server = player.f_8924_;
        Shop shop = Shops.ledger(server).shop(menu.shopId);

        if (shop == null)
        {
            // The shop no longer exists.
            player.m_6915_();
            return;
        }

        // Closed for changes is checked again on every sync; test windows stay open.
        if (!menu.test && Shops.off(server, shop))
        {
            player.m_6915_();
            player.m_5661_(closedMessage(), true);
            return;
        }

        long now = Shops.now();
        // Opening hours are read from the player's level.
        boolean open = menu.hours == null || menu.hours.isOpen(player.m_9236_());

        // Closed by its hours means no cards at all, though the packet still reports one page.
        List<Integer> shown = new ArrayList<>(open ? Shops.visible(server, shop, now) : List.of());

        Requirement.Lock shopLock = Shops.shopLock(server, shop, player);

        Map<Integer, Requirement.Lock> locks = new HashMap<>();

        for (int i : shown)
        {
            // Locks are worked out only for visible cards, with the shop-level lock passed in.
            Requirement.Lock l = Shops.cardLock(server, shopLock, shop, i, player);

            if (l != null)
            {
                locks.put(i, l);
            }
        }

        // Cards under a hiding lock or linking to a closed shop are dropped before paging,
        // except in a test window.
        shown.removeIf(i -> {
            Requirement.Lock l = locks.get(i);
            // Read as (hiding lock and not test) or (not test and links to a closed shop). A test
            // window keeps both kinds.
            return l != null && l.hide() && !menu.test || !menu.test && opensOff(server, shop.item(i));
        });

        List<ShopItem> shownItems = new ArrayList<>();

        for (int i : shown)
        {
            shownItems.add(shop.item(i));
        }

        // The column count may depend on which items are shown, so it is taken after filtering.
        int columns = shop.effectiveColumns(shownItems);
        int rows = shop.rows();
        int perPage = columns * rows;
        // Ceiling division that never gives fewer than one page: 3 columns × 2 rows = 6 per page,
        // 13 cards → (13 + 5) / 6 = 3 pages, 0 cards → 1.
        int pages = Math.max(1, (shown.size() + perPage - 1) / perPage);

        // A page past the end lands on the last page and a negative one on page 0. It is stored
        // back so later resyncs reuse it.
        page = Math.max(0, Math.min(page, pages - 1));
        menu.page = page;

        List<ShopMenu.Card> cards = new ArrayList<>();

        // Page 2 at 6 per page covers shown[12..17]; the last page may be shorter.
        for (int k = page * perPage; k < Math.min(shown.size(), (page + 1) * perPage); k++)
        {
            int i = shown.get(k);
            ShopItem it = shop.item(i);
            // A buy-only shop shows no sell price, even for sellable items.
            boolean sells = it.sellable() && !shop.buyOnly;

            cards.add(new ShopMenu.Card(i, it.stack.m_41777_(),
                    it.buyable() ? Shops.price(shop, it, true, now) : -1,
                    sells ? it.sell : -1,
                    it.currency,
                    it.buyable() ? Shops.limit(server, shop, i, player.m_20148_(), false, now) : ShopMenu.Limit.NONE,
                    sells ? Shops.limit(server, shop, i, player.m_20148_(), true, now) : ShopMenu.Limit.NONE,
                    it.instant, it.section, sectionName(server, it.section), it.matchItem, List.copyOf(it.note),
                    locks.get(i)));
        }

        // The breadcrumb path: each parent shop's name is put in front of this shop's.
        StringBuilder path = new StringBuilder(shop.name);

        for (Shop p : Shops.parents(server, shop))
        {
            // Each parent is inserted at the front, so the last parent listed ends up leftmost:
            // parents [A, B] give "B > A > shop".
            path.insert(0, p.name + " > ");
        }

        // Milliseconds to the next rotation change; zero for shops that do not rotate.
        long rotatesIn = shop.kind == Shop.Kind.ROTATING ? Math.max(0L, Shops.nextChange(server, shop, now) - now) : 0L;

        // When the shop is closed by its hours, tell the player when it opens.
        String opensAt = "";
        int until = 0;

        if (!open && menu.hours != null)
        {
            // GAME mode shows the opening tick (for example "tick 6000"). Other modes show minutes
            // of the day as HH:MM, so 545 → "09:05".
            int at = OpenHours.now(menu.hours.mode(), player.m_9236_());
            until = menu.hours.untilOpen(at);
            opensAt = menu.hours.mode() == OpenHours.Mode.GAME
                    ? String.format(Locale.ROOT, "tick %d", menu.hours.openMin())
                    : String.format(Locale.ROOT, "%02d:%02d", menu.hours.openMin() / 60, menu.hours.openMin() % 60);
        }

        boolean admin = Admins.isAdmin(player) || Admins.isModerator(player);

        // The path is cut to 128 characters. An inactive offer sends 0 percent, null message args
        // become an empty array, and search is offered only while open.
        BSPNetwork.sendTo(player, new ShopDataPacket(
                shop.name, Shops.fit(path.toString(), 128),
                shop.kind, shop.buyOnly, open, admin,
                shop.offerActive(now) ? shop.offerPercent : 0, shop.offerEndMs, rotatesIn,
                page, pages, columns, rows,
                Bank.pieces(server, player.m_20148_()), opensAt, until, cards, messageKey,
                messageArgs == null ? new String[0] : messageArgs, open && ShopSearch.searchable(server, shop)));

        CreditStrip.sendShop(player, shop);
    }

    /**
     * The display name of a linked shop, shortened, or empty when there is none.
     */
    public static String sectionName(MinecraftServer server, String section)
    {
        Shop s = section.isEmpty() ? null : Shops.ledger(server).shop(section);
        // Linked-shop names are cut to 64 characters.
        return s == null ? "" : Shops.fit(s.name, 64);
    }
}
