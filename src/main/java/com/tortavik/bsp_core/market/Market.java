package com.tortavik.bsp_core.market;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.event.MarketEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The player market: listing, buying, cancelling and expiring lots, the collection box for items
 * that did not fit into an inventory, and the lottery pot.
 *
 * <p>Lots are kept behind {@link MarketStore}: the network market when {@link NetworkStorage}
 * provides one, otherwise the {@link LocalMarket} fallback.
 */
public final class Market {
    private Market() {
    }

    /** Bank account of the lottery pot. */
    public static final UUID POT = UUID.nameUUIDFromBytes("bsp_core:lottery_pot".getBytes(StandardCharsets.UTF_8));
    public static final String POT_NAME = "Lottery pot";

    /** Highest price a lot may ask. */
    public static final long MAX_PRICE = 1_000_000_000_000L;

    /**
     * 24 h × 60 min × 60 s × 1000 ms.
     */
    private static final long DAY_MS = 86_400_000L;

    // ---- Refused items -----------------------------------------------------

    /**
     * Whether a stack may not be listed: shatter totems, totem cores and anything in the configured
     * refused list (item ids or {@code #tags}). Stored items, as in shulker boxes, are checked too.
     */
    public static boolean refused(ItemStack stack) {
        // The stack itself is depth 0.
        return refused(stack, 0);
    }

    /**
     * {@code depth} limits how far nested contents are searched.
     */
    private static boolean refused(ItemStack stack, int depth) {
        if (stack.m_41619_()) {
            return false;
        }
        if (stack.m_150930_(ModItems.SHATTER_TOTEM.get()) || stack.m_150930_(ModItems.TOTEM_CORE.get())
                || inRefusedList(stack)) {
            return true;
        }
        CompoundTag tag = stack.m_41783_();
        // Contents are searched four levels down. A stack at depth 4 is still checked itself, but
        // its own contents are not opened.
        if (tag == null || depth >= 4) {
            return false;
        }
        List<ListTag> inner = new ArrayList<>();
        // 10 is the NBT compound tag type
        if (tag.m_128425_("BlockEntityTag", 10)) {
            // Block items keep their contents under BlockEntityTag, and other items may carry a
            // top-level Items list. Both are searched, and a missing list reads as empty.
            inner.add(tag.m_128469_("BlockEntityTag").m_128437_("Items", 10));
        }
        inner.add(tag.m_128437_("Items", 10));
        for (ListTag list : inner) {
            for (int i = 0; i < list.size(); i++) {
                if (refused(ItemStack.m_41712_(list.m_128728_(i)), depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inRefusedList(ItemStack stack) {
        // With no configured list, only the two totem items are refused.
        List<? extends String> list = BSPConfig.getOr(BSPConfig.MARKET_REFUSED, List.<String>of());
        if (list.isEmpty()) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        for (String entry : list) {
            // Entries are trimmed but compared case-sensitively against the full registry id.
            String e = entry.trim();
            if (e.startsWith("#")) {
                // An entry starting with # names an item tag. One that does not parse is skipped
                // rather than failing the check.
                ResourceLocation tag = ResourceLocation.m_135820_(e.substring(1));
                if (tag != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, tag))) {
                    return true;
                }
            } else if (key != null && key.toString().equals(e)) {
                return true;
            }
        }
        return false;
    }

    // ---- Reading the stock -------------------------------------------------

    /**
     * The open lots of the current store.
     */
    public static List<MarketLot> open(MinecraftServer server) {
        return store(server).open(server);
    }

    public static Optional<MarketLot> find(MinecraftServer server, String id) {
        return store(server).open(server).stream().filter(l -> l.id.equals(id)).findFirst();
    }

    public static int lotsOf(MinecraftServer server, UUID seller) {
        // Counted against maxLots() when listing, so a seller at the cap must wait for a lot to
        // sell, expire or be cancelled.
        return (int) store(server).open(server).stream().filter(l -> l.seller.equals(seller)).count();
    }

    public static List<MarketLot> lotsBy(MinecraftServer server, UUID seller) {
        return store(server).open(server).stream().filter(l -> l.seller.equals(seller)).toList();
    }

    // ---- Staff ---------------------------------------------------------------

    /**
     * Stand-in canceller for staff actions.
     */
    public static final UUID STAFF = new UUID(0, 0);

    /**
     * How long past its end a lot listed on another server is left alone before this server
     * expires it.
     */
    public static final long SWEEP_GRACE_MS = 600_000L;

    /**
     * Cancels a lot on behalf of staff and logs who did it.
     */
    public static void cancelByStaff(MinecraftServer server, String id, String staffName,
            Consumer<MarketResult> then) {
        // STAFF goes in as the canceller with admin set, so the seller check is skipped.
        cancel(server, STAFF, id, true, r -> {
            if (r.ok()) {
                BSPCore.LOGGER.info("BSP-Core market: lot {} cancelled by staff {}", id, staffName);
            }
            then.accept(r);
        });
    }

    // ---- Collection box: takeout when the inventory is full ----------------

    /**
     * The player's collection box, without taking anything out of it.
     */
    public static List<ItemStack> collectBox(MinecraftServer server, UUID player) {
        return store(server).peekCollect(server, player);
    }

    // ---- The pot -----------------------------------------------------------

    /**
     * What sits in the pot.
     */
    public static long pot(MinecraftServer server) {
        return Bank.pieces(server, POT);
    }

    /**
     * Pays pieces into the pot account. A failed payment is only logged.
     */
    public static void toPot(MinecraftServer server, long pieces, String from, String detail) {
        // Zero or negative amounts are dropped without touching the bank.
        if (pieces <= 0) {
            return;
        }
        // The pot account gets its display name on every payment, before the money moves.
        Bank.account(server, POT).name = POT_NAME;
        Bank.give(server, POT, pieces, BankTransaction.Type.TAX, from, detail, r -> {
            if (!r.ok()) {
                BSPCore.LOGGER.warn("BSP-Core: {} pieces ({}) could not reach the lottery pot ({})",
                        pieces, detail, r.key());
            }
        });
    }

    // ---- Listing ----------------------------------------------------------

    public static void list(MinecraftServer server, UUID seller, String sellerName,
            List<ItemStack> stacks, long price, Consumer<MarketResult> then) {
        // Empty stacks are dropped and the rest copied, so later changes to the caller's stacks do
        // not alter the lot.
        List<ItemStack> given = new ArrayList<>();
        stacks.forEach(s -> {
            if (!s.m_41619_()) {
                given.add(s.m_41777_());
            }
        });
        // Checks run in this order, and the first that fails names the result. Every one of them
        // hands the copied stacks back.
        String fail = NetworkStorage.down() ? "unreachable"
                : given.isEmpty() ? "empty"
                : given.size() > maxStacks() ? "stacks"
                : given.stream().anyMatch(Market::refused) ? "refused"
                : price < 1 || price > MAX_PRICE ? "price"
                : lotsOf(server, seller) >= maxLots() ? "lots" : null;
        if (fail != null) {
            then.accept(MarketResult.fail(fail, given));
            return;
        }
        long now = now();
        // The end is the listing time plus whole days, so 7 days adds 604,800,000 ms. The listing
        // server is recorded for the expiry grace.
        MarketLot lot = new MarketLot(newId(server), seller, sellerName, given,
                price, now, now + listingDays() * DAY_MS, Bank.serverId());
        long tax = tax(price);
        store(server).list(server, lot, tax, key -> {
            // After "unsure" the result carries no items because the lot may already be listed,
            // and handing the stacks back as well could duplicate them. Any other refusal returns
            // the copies.
            if (key.equals("unsure")) {
                then.accept(MarketResult.fail(key, List.of()));
                return;
            }
            if (!key.equals("ok")) {
                then.accept(MarketResult.fail(key, given));
                return;
            }
            BSPCore.LOGGER.info("BSP-Core market: {} listed lot {} ({}) for {} pieces, tax {}",
                    sellerName, lot.id, lot.describe(), price, tax);
            MinecraftForge.EVENT_BUS.post(new MarketEvent.Listed(server, lot.id, seller, sellerName,
                    price, lot.items(), tax));
            then.accept(MarketResult.ok(lot, List.of()));
        });
    }

    // ---- Buying -----------------------------------------------------------

    /**
     * Buys a lot. The buyer needs the price plus tax; the items go into the buyer's inventory,
     * and what does not fit goes to the collection box.
     */
    public static void buy(MinecraftServer server, UUID buyer, String buyerName, String id,
            Consumer<MarketResult> then) {
        MarketLot seen = find(server, id).orElse(null);
        // A lot past its end but not yet swept cannot be bought.
        if (seen == null || seen.endedBy(now())) {
            then.accept(MarketResult.fail("gone"));
            return;
        }
        if (seen.seller.equals(buyer)) {
            then.accept(MarketResult.fail("own"));
            return;
        }
        if (NetworkStorage.down()) {
            then.accept(MarketResult.fail("unreachable"));
            return;
        }
        long tax = tax(seen.price);
        // With 5% tax, a 100-piece lot costs the buyer 105 pieces.
        long total = seen.price + tax;
        // This is only a pre-check against the balance; the store's answer decides whether the
        // sale goes through.
        if (Bank.pieces(server, buyer) < total) {
            then.accept(MarketResult.fail("short"));
            return;
        }
        store(server).buy(server, id, buyer, buyerName, tax, answer -> {
            if (!answer.ok()) {
                then.accept(MarketResult.fail(answer.key()));
                return;
            }
            MarketLot lot = answer.lot();
            NetworkStorage.tellSafely(server, lot.seller, () -> Component.m_237110_(
                    "message.bsp_core.market.sold", lot.describe(), buyerName, Bank.format(lot.price)));
            List<ItemStack> items = lot.items();
            if (answer.boxed()) {
                // The store put the items into the collection box: an online buyer collects them right away.
                ServerPlayer online = server.m_6846_().m_11259_(buyer);
                if (online != null) {
                    collect(server, online, r -> {
                        if (!r.ok() || !r.items().isEmpty()) {
                            online.m_5661_(Component.m_237110_(
                                    "message.bsp_core.market.to_collect", Math.max(1, r.items().size())), false);
                        }
                    });
                }
            } else {
                deliver(server, buyer, items);
            }
            BSPCore.LOGGER.info("BSP-Core market: {} bought lot {} ({}) from {} for {} pieces + {} tax",
                    buyerName, lot.id, lot.describe(), lot.sellerName, lot.price, tax);
            MinecraftForge.EVENT_BUS.post(new MarketEvent.Sold(server, lot.id, lot.seller, lot.sellerName,
                    lot.price, items, buyer, buyerName, tax));
            then.accept(MarketResult.ok(lot, items));
        });
    }

    // ---- Canceling, expiring ----------------------------------------------

    /**
     * Takes a lot down. Only its seller may, unless {@code admin} is set.
     */
    public static void cancel(MinecraftServer server, UUID by, String id, boolean admin,
            Consumer<MarketResult> then) {
        MarketLot seen = find(server, id).orElse(null);
        if (seen == null) {
            then.accept(MarketResult.fail("gone"));
            return;
        }
        if (!admin && !seen.seller.equals(by)) {
            then.accept(MarketResult.fail("not_yours"));
            return;
        }
        if (NetworkStorage.down()) {
            then.accept(MarketResult.fail("unreachable"));
            return;
        }
        store(server).close(server, id, answer -> {
            if (!answer.ok()) {
                then.accept(MarketResult.fail(answer.key()));
                return;
            }
            MarketLot lot = answer.lot();
            // Compared with the canceller rather than the admin flag, so an admin cancelling their
            // own lot is not told.
            if (!lot.seller.equals(by)) {
                // The seller is told when someone else took the lot down.
                NetworkStorage.tellOrKeepSafely(server, lot.seller,
                        () -> Component.m_237110_("message.bsp_core.market.removed", lot.describe()));
            }
            BSPCore.LOGGER.info("BSP-Core market: lot {} ({}) of {} cancelled{}", lot.id, lot.describe(),
                    lot.sellerName, admin && !lot.seller.equals(by) ? " by an admin" : "");
            then.accept(MarketResult.ok(lot, List.of()));
        });
    }

    /**
     * Closes the lots that have run out and returns how many were closed.
     */
    public static int expireDue(MinecraftServer server) {
        long now = now();
        MarketStore store = store(server);
        String here = Bank.serverId();
        // Lots listed on another server are only taken SWEEP_GRACE_MS after their end.
        List<String> due = new ArrayList<>();
        for (MarketLot lot : store.open(server)) {
            // A lot from another server ending at T is taken here only from T + 600,000 ms (ten
            // minutes). Lots listed here go as soon as they end.
            if (lot.endedBy(now) && (lot.server.equals(here) || now >= lot.endsMs + SWEEP_GRACE_MS)) {
                due.add(lot.id);
            }
        }
        if (due.isEmpty()) {
            return 0;
        }
        // A one-element array lets the callback count. Only answers that closeAll delivers before
        // it returns are counted.
        final int[] n = {0};
        store.closeAll(server, due, answer -> {
            if (answer.ok()) {
                MarketLot l = answer.lot();
                NetworkStorage.tellSafely(server, l.seller,
                        () -> Component.m_237110_("message.bsp_core.market.expired", l.describe()));
                BSPCore.LOGGER.info("BSP-Core market: lot {} ({}) of {} ran out", l.id, l.describe(), l.sellerName);
                n[0]++;
            }
        });
        return n[0];
    }

    // ---- The collection box ------------------------------------------------

    /**
     * Moves the collection box into the player's inventory. What does not fit stays in the box.
     */
    public static void collect(MinecraftServer server, Player player,
            Consumer<MarketResult> then) {
        if (NetworkStorage.down()) {
            then.accept(MarketResult.fail("unreachable"));
            return;
        }
        MarketStore store = store(server);
        store.takeCollect(server, player.m_20148_(), got -> {
            // An empty answer means the box could not be taken, and it is reported as unreachable.
            if (got.isEmpty()) {
                then.accept(MarketResult.fail("unreachable"));
                return;
            }
            List<ItemStack> items = got.get();
            // The player left in the meantime: the items go back into the box.
            if (player instanceof ServerPlayer sp && sp.m_9232_()) {
                // The whole taken list goes back, so nothing leaves the box while the player is
                // gone.
                store.addCollect(server, player.m_20148_(), items);
                then.accept(MarketResult.fail("unreachable"));
                return;
            }
            List<ItemStack> left = intoInventory(player, items);
            if (!left.isEmpty()) {
                store.addCollect(server, player.m_20148_(), left);
            }
            // Counts whole stacks, so a stack that fitted only in part counts as left, not given.
            // Three stacks with one partly placed give 2.
            int given = items.size() - left.size();
            then.accept(new MarketResult(true, left.isEmpty() ? "ok" : "collect_full",
                    null, left, given));
        });
    }

    /**
     * Straight into the inventory of an online player; what does not fit, or everything when the
     * player is offline, goes to the collection box.
     */
    private static void deliver(MinecraftServer server, UUID player, List<ItemStack> items) {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        // An offline player's items all go to the box without touching any inventory.
        List<ItemStack> left = online == null ? items : intoInventory(online, items);
        if (!left.isEmpty()) {
            store(server).addCollect(server, player, left);
            if (online != null) {
                online.m_5661_(
                        Component.m_237110_("message.bsp_core.market.to_collect", left.size()), false);
            }
        }
    }

    /**
     * Adds copies of the items to the inventory and returns what did not fit.
     */
    public static List<ItemStack> intoInventory(Player player, List<ItemStack> items) {
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack s : items) {
            // Insertion shrinks the stack it is given, so a copy is used. The caller's stacks stay
            // whole, and what remains of the copy is the part that did not fit.
            ItemStack copy = s.m_41777_();
            player.m_150109_().m_36054_(copy);
            if (!copy.m_41619_()) {
                left.add(copy);
            }
        }
        return left;
    }

    // ---- Storage -----------------------------------------------------------

    /**
     * The store in use: the override if one is set, else the network market, else the local
     * fallback.
     */
    public static MarketStore store(MinecraftServer server) {
        // An override set by useStore wins over both the network market and the local fallback.
        if (storeOverride != null) {
            return storeOverride;
        }
        NetworkMarket net = NetworkStorage.market();
        return net != null ? net : LOCAL;
    }

    @Nullable private static MarketStore storeOverride;
    private static final LocalMarket LOCAL = new LocalMarket(null);

    /**
     * Sets the store override ({@code null} clears it) and returns the previous one.
     */
    @Nullable
    public static MarketStore useStore(@Nullable MarketStore store) {
        MarketStore old = storeOverride;
        storeOverride = store;
        return old;
    }

    /**
     * The market's clock in ms; {@link System#currentTimeMillis()} unless replaced.
     */
    public static long now() {
        return clock.getAsLong();
    }

    private static LongSupplier clock = System::currentTimeMillis;

    /**
     * Sets the clock: {@code null} brings the system clock back.
     */
    public static void useClock(@Nullable LongSupplier c) {
        clock = c == null ? System::currentTimeMillis : c;
    }

    /**
     * A random eight-character base-36 id that no open lot uses.
     */
    private static String newId(MinecraftServer server) {
        // Ids are checked against one snapshot of the open lots, taken before the loop.
        List<MarketLot> open = store(server).open(server);
        while (true) {
            String id = Long.toString(
                    ThreadLocalRandom.current().nextLong(78_364_164_096L, 2_821_109_907_456L), 36);
            if (open.stream().noneMatch(l -> l.id.equals(id))) {
                return id;
            }
        }
    }

    // ---- Config -----------------------------------------------------------

    public static int maxStacks() {
        return BSPConfig.getOr(BSPConfig.MARKET_MAX_STACKS, 9);
    }

    public static int maxLots() {
        return BSPConfig.getOr(BSPConfig.MARKET_MAX_LOTS, 10);
    }

    public static int listingDays() {
        return BSPConfig.getOr(BSPConfig.MARKET_DAYS, 7);
    }

    public static int taxPercent() {
        return BSPConfig.getOr(BSPConfig.MARKET_TAX_PERCENT, 5);
    }

    /**
     * Tax on a price, rounded up; at least one piece while there is a tax and a price.
     */
    public static long tax(long price) {
        int pct = taxPercent();
        // A zero or negative percent or price means no tax.
        if (pct <= 0 || price <= 0) {
            return 0;
        }
        // Rounds up by adding 99 before dividing. 30 pieces at 5% gives (150 + 99) / 100 = 2, and
        // 1 piece at 5% still pays 1. At MAX_PRICE and 100% the product is 10^14, well inside a
        // long.
        return Math.max(1, (price * pct + 99) / 100);
    }
}
