/*
 * Gametests drive the market through the static Market facade, the trade flow through Trades,
 * TradeHub and TradeSession, and the Trade Post block, menus, views and packets, then check
 * balances, Collect boxes, inventories and database state after each step. The market tests swap
 * in a fresh LocalMarket, or a NetworkMarket over FakeDb, which keeps the database in memory and
 * can be switched to fail, lose answers or go down. Cross-server trade tests wire two TradeHub
 * instances to FakeTradeDb and a Loop message queue, then advance a shared clock array and pump
 * messages by hand. Market and trade stores and clocks are process-wide, so each test installs its
 * own and restores the previous one in a finally block. Config tests save the old values, change
 * them, check how they move, and write the old values back.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.api.event.MarketEvent;
import com.tortavik.bsp_core.api.event.TradeEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankAccount;
import com.tortavik.bsp_core.bank.BankResult;
import com.tortavik.bsp_core.client.ClientMarket;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketDb;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketLot;
import com.tortavik.bsp_core.market.MarketResult;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.market.MarketSummary;
import com.tortavik.bsp_core.market.NetworkMarket;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.MarketSummaryPacket;
import com.tortavik.bsp_core.network.TradePostActionPacket;
import com.tortavik.bsp_core.network.TradePostDataPacket;
import com.tortavik.bsp_core.network.TradePostLotPacket;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.storage.NetworkConfig;
import com.tortavik.bsp_core.storage.SqlRetry;
import com.tortavik.bsp_core.trade.RateLimit;
import com.tortavik.bsp_core.trade.RemoteTrade;
import com.tortavik.bsp_core.trade.Trade;
import com.tortavik.bsp_core.trade.TradeDb;
import com.tortavik.bsp_core.trade.TradeHub;
import com.tortavik.bsp_core.trade.TradeLink;
import com.tortavik.bsp_core.trade.TradeMenu;
import com.tortavik.bsp_core.trade.TradePostBlock;
import com.tortavik.bsp_core.trade.TradePostBlockEntity;
import com.tortavik.bsp_core.trade.TradePostMenu;
import com.tortavik.bsp_core.trade.TradeSession;
import com.tortavik.bsp_core.trade.Trades;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Gametests for the market, the Trade Post and trades between players, on one server and
 * across servers.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class TradePostGameTests {

    private static final String EMPTY = "empty";
    /**
     * Milliseconds in one day, 24 * 60 * 60 * 1000; expected lot lengths are listingDays() times
     * this, so a lot listed for n days must end exactly n * 86400000 ms after it was listed.
     */
    private static final long DAY = 86400000L;

    /**
     * Every test reaches the server through the level that the helper hands back, so all the
     * Market, Bank and Trades calls below act on that one server's state.
     */
    private static MinecraftServer server(GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    /** Opens an account and sets its pieces. */
    private static UUID account(MinecraftServer server, UUID id, String name, long pieces) {
        // The account is opened before the balance is written, so set has an account to work on;
        // both result callbacks are empty because no test checks them here, and the balance checks
        // later only pass if the bank has applied both calls by the time this helper returns.
        Bank.ensure(server, id, name, result -> { });
        Bank.set(server, id, pieces, "gametest", result -> { });
        // The id goes back unchanged, so a test can open an account and keep the id in one
        // expression, as in account(server, UUID.randomUUID(), ...).
        return id;
    }

    private static MarketResult list(MinecraftServer server, UUID seller, String name, long price,
            ItemStack... stacks) {
        // A one-element array lets the lambda write the answer, because a lambda cannot assign a
        // local variable of the enclosing method.
        MarketResult[] got = new MarketResult[1];
        Market.list(server, seller, name, List.of(stacks), price, result -> got[0] = result);
        // The result is read straight after the call, so it is null when the store answers later;
        // tests that queue database work call Market.list themselves and drain the queue before
        // reading.
        return got[0];
    }

    private static MarketResult buy(MinecraftServer server, UUID buyer, String name, String lotId) {
        // Same capture as in list: the answer is only there if Market.buy calls back before it
        // returns, which holds for LocalMarket and for NetworkMarket with synchronous executors.
        MarketResult[] got = new MarketResult[1];
        Market.buy(server, buyer, name, lotId, result -> got[0] = result);
        return got[0];
    }

    // ------------------------------------------------------------------------------- listing --

    /**
     * Listing pays the tax into the pot; totems, Totem Cores, empty lots, too many stacks, a
     * price of 0 and lots over the limit are refused and handed back.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_listing_charges_the_tax_and_refuses_what_it_must(GameTestHelper h) {
        MinecraftServer server = server(h);
        UUID seller = account(server, UUID.randomUUID(), "Sella", 1000L);
        // The pot is shared by the whole server and may already hold taxes from earlier tests, so
        // the checks compare against this starting value plus the new tax, not against zero.
        long pot = Market.pot(server);
        MarketLedger store = new MarketLedger();
        // useStore returns the store it replaces; keeping it in old and putting it back in finally
        // leaves the next test with the store it expects, even if a check here fails.
        MarketStore old = Market.useStore(new LocalMarket(store));
        try {
            // A lot holding a totem is refused whole, and both stacks come back.
            MarketResult r = list(server, seller, "Sella", 100L,
                    new ItemStack(Items.f_42415_, 4), new ItemStack(ModItems.SHATTER_TOTEM.get()));
            // The refusal covers the whole lot: key "refused" and two returned items mean the
            // harmless stack came back along with the totem, not just the offending stack.
            h.m_246336_(!r.ok() && r.key().equals("refused") && r.items().size() == 2,
                    "a lot with a totem is refused and handed back: " + r);
            h.m_246336_(!list(server, seller, "Sella", 100L,
                    new ItemStack(ModItems.TOTEM_CORE.get())).ok(), "a Totem Core is refused");
            // A shulker box holding a Totem Core is refused too.
            ItemStack box = new ItemStack(Items.f_42265_);
            // A box's contents are built by hand: the Totem Core stack is written into a tag,
            // given Slot 0, placed in a list under Items, and the whole thing set as the box's
            // BlockEntityTag, so the refusal has to look inside nested item data.
            CompoundTag inside = new ItemStack(ModItems.TOTEM_CORE.get()).m_41739_(new CompoundTag());
            inside.m_128344_("Slot", (byte) 0);
            ListTag items = new ListTag();
            items.add(inside);
            CompoundTag blockEntity = new CompoundTag();
            blockEntity.m_128365_("Items", items);
            box.m_41784_().m_128365_("BlockEntityTag", blockEntity);
            h.m_246336_(list(server, seller, "Sella", 100L, box).key().equals("refused"),
                    "a shulker box holding a Totem Core is refused");
            // Market.refused is asked directly about a box with no contents, which shows that a
            // box is refused for what it holds rather than for being a box.
            h.m_246336_(!Market.refused(new ItemStack(Items.f_42265_)),
                    "an empty shulker box is fine");
            // No stacks at all gives the key "empty", checked before the price or tax matter.
            h.m_246336_(list(server, seller, "Sella", 100L).key().equals("empty"),
                    "an empty lot is refused");
            // Over the stack limit.
            ItemStack[] many = new ItemStack[Market.maxStacks() + 1];
            // One more stack than Market.maxStacks() allows, each of a single item, so only the
            // count of stacks can be the reason for the refusal.
            for (int i = 0; i < many.length; i++) {
                many[i] = new ItemStack(Items.f_42329_, 1);
            }
            h.m_246336_(list(server, seller, "Sella", 100L, many).key().equals("stacks"),
                    "more than " + Market.maxStacks() + " stacks is refused");
            // A price of 0 is refused with key "price" even though the lot itself would be valid.
            h.m_246336_(list(server, seller, "Sella", 0L, new ItemStack(Items.f_42329_)).key()
                    .equals("price"), "a price of 0 is refused");
            // After six refused attempts the seller still has 1000 pieces and the ledger has no
            // open lot, so refusals are checked before any tax is taken.
            h.m_246336_(Bank.pieces(server, seller) == 1000L && store.open().isEmpty(),
                    "nothing refused cost anything or was listed");

            // The real lot. The tax is paid up front, into the pot.
            long tax = Market.tax(1000L);
            // The real lot is priced at the same 1000 whose tax was computed above, so the balance
            // checks follow whatever rate Market.tax uses.
            r = list(server, seller, "Sella", 1000L, new ItemStack(Items.f_42415_, 64),
                    new ItemStack(Items.f_42417_, 16));
            h.m_246336_(r.ok() && r.lot() != null && r.lot().stacks() == 2 && store.open().size() == 1,
                    "the lot is listed: " + r);
            // Worked numbers: the seller starts with 1000 and pays tax(1000) up front, leaving
            // 1000 - tax, and the pot grows by that same tax over its starting value.
            h.m_246336_(Bank.pieces(server, seller) == 1000L - tax
                            && Market.pot(server) == pot + tax,
                    "the seller paid " + tax + " into the pot");
            // The lot's end minus its listing time must equal listingDays() days in milliseconds,
            // so listing days are whole days with no rounding.
            h.m_246336_(r.lot().endsMs - r.lot().listedMs == Market.listingDays() * DAY,
                    "the lot runs for " + Market.listingDays() + " days");
            // The tax never rounds down to nothing: per these checks a price of 1 or 10 costs 1,
            // 30 costs 2, and 1001 costs 51.
            h.m_246336_(Market.tax(1L) == 1L && Market.tax(10L) == 1L && Market.tax(30L) == 2L
                    && Market.tax(1001L) == 51L, "the tax rounds up");
            // Only so many lots per seller; the one over the limit is handed back.
            for (int i = 1; i < Market.maxLots(); i++) {
                // The loop starts at 1 because the 1000-piece lot already counts, so after it the
                // seller holds exactly maxLots() lots, each priced 2 so the tax is small.
                h.m_246336_(list(server, seller, "Sella", 2L,
                                new ItemStack(Items.f_42329_)).ok(), "lot " + (i + 1) + " is listed");
            }
            // The lot after the limit is refused with key "lots", and its single stack is handed
            // back.
            r = list(server, seller, "Sella", 2L, new ItemStack(Items.f_42329_));
            h.m_246336_(r.key().equals("lots") && r.items().size() == 1,
                    "the lot after the limit is refused and handed back");
            // No pieces for the tax, no lot.
            UUID poor = account(server, UUID.randomUUID(), "Penny", 0L);
            // Penny has 0 pieces and tax(1000) is at least 1, so the listing fails with "short"
            // and no lot is recorded for her.
            r = list(server, poor, "Penny", 1000L, new ItemStack(Items.f_42329_));
            h.m_246336_(!r.ok() && r.key().equals("short") && Market.lotsOf(server, poor) == 0,
                    "no pieces for the tax, no lot");
        } finally {
            // Restoring the old store in finally keeps this test's ledger out of every later test.
            Market.useStore(old);
        }
        h.m_177412_();
    }

    // -------------------------------------------------------------------------------- buying --

    /**
     * A purchase moves the price to the seller, the tax to the pot, and the items to the buyer's
     * Collect box, exactly once.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_buying_moves_pieces_tax_and_items_once(GameTestHelper h) {
        MinecraftServer server = server(h);
        UUID seller = account(server, UUID.randomUUID(), "Sella", 1000L);
        UUID buyer = account(server, UUID.randomUUID(), "Bram", 2000L);
        // Lena has 5000 pieces, enough to buy, so her failure later can only come from the lot
        // being gone or from the racing store below.
        UUID late = account(server, UUID.randomUUID(), "Lena", 5000L);
        // Penny's 100 pieces are less than the 1000 price plus its tax, for the "short" case.
        UUID poor = account(server, UUID.randomUUID(), "Penny", 100L);
        long pot = Market.pot(server);
        MarketLedger store = new MarketLedger();
        MarketStore old = Market.useStore(new LocalMarket(store));
        // Sold events are collected through a listener on the Forge event bus, which is
        // unregistered in finally so it does not keep collecting in later tests.
        List<MarketEvent.Sold> sold = new ArrayList<>();
        Consumer<MarketEvent.Sold> listener = sold::add;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, MarketEvent.Sold.class, listener);
        try {
            long tax = Market.tax(1000L);
            String id = list(server, seller, "Sella", 1000L,
                    new ItemStack(Items.f_42415_, 64), new ItemStack(Items.f_42417_, 16)).lot().id;
            // The seller trying to buy their own lot gets key "own" before any balance check.
            h.m_246336_(buy(server, seller, "Sella", id).key().equals("own"),
                    "a seller cannot buy their own lot");
            // Too few pieces: nothing moves, and the lot is still for sale.
            MarketResult r = buy(server, poor, "Penny", id);
            // A failed buy leaves Penny's 100 pieces untouched and the lot still findable, so
            // balance checks come before the lot is taken off the market.
            h.m_246336_(!r.ok() && r.key().equals("short") && Bank.pieces(server, poor) == 100L
                            && Market.find(server, id).isPresent(),
                    "too few pieces: nothing moves, the lot stays");

            // The purchase.
            r = buy(server, buyer, "Bram", id);
            h.m_246336_(r.ok() && r.items().size() == 2, "Bram bought the lot: " + r);
            // Worked numbers: Bram starts with 2000 and pays the price 1000 plus tax(1000),
            // leaving 1000 - tax.
            h.m_246336_(Bank.pieces(server, buyer) == 1000L - tax, "Bram paid 1000 + " + tax);
            // The seller paid the listing tax earlier and now receives the full 1000 price, so
            // 1000 - tax + 1000.
            h.m_246336_(Bank.pieces(server, seller) == 1000L - tax + 1000L,
                    "Sella paid the listing tax and was paid 1000");
            // The pot has gained two taxes since the start: one from listing and one from buying,
            // the buyer paying the same tax(1000) as the seller.
            h.m_246336_(Market.pot(server) == pot + 2 * tax, "the pot holds both taxes");
            h.m_246336_(Market.find(server, id).isEmpty(), "the lot is off the market");
            // The bought stacks wait in Bram's Collect box rather than going straight into an
            // inventory, in the order they were listed, so index 0 is the 64-stack.
            List<ItemStack> box = Market.collectBox(server, buyer);
            h.m_246336_(box.size() == 2 && box.get(0).m_150930_(Items.f_42415_)
                            && box.get(0).m_41613_() == 64,
                    "the stacks wait in Bram's Collect box");
            // A second buyer gets nothing and pays nothing.
            r = buy(server, late, "Lena", id);
            // A second buyer gets key "gone" and keeps all 5000 pieces, showing the lot leaves the
            // market at the first purchase.
            h.m_246336_(!r.ok() && r.key().equals("gone") && Bank.pieces(server, late) == 5000L,
                    "the lot can only be bought once");
            // Exactly one Sold event for this lot, naming Bram as buyer and carrying the tax he
            // paid.
            h.m_246336_(sold.stream().filter(e -> e.getLotId().equals(id)).count() == 1
                            && sold.stream().anyMatch(e -> e.getBuyer().equals(buyer)
                            && e.getTax() == tax),
                    "one Sold event, naming Bram");

            // The buyer's balance drops between the check and the store's purchase: the
            // payment fails and the lot stays for sale.
            String id2 = list(server, seller, "Sella", 500L, new ItemStack(Items.f_42616_, 8)).lot().id;
            // This anonymous store lowers Lena's balance to 10 inside buy, after Market has
            // already checked that she can afford 500 plus tax, so the payment done by the store
            // itself must fail.
            MarketStore racing = new LocalMarket(store) {
                @Override
                public void buy(MinecraftServer s, String lotId, UUID b, String bn, long fee,
                        Consumer<MarketStore.Answer> then) {
                    Bank.set(s, late, 10L, "gametest", a -> { });
                    // The real purchase runs only after the balance has dropped, which models
                    // another change landing between the check and the write.
                    super.buy(s, lotId, b, bn, fee, then);
                }
            };
            Market.useStore(racing);
            r = buy(server, late, "Lena", id2);
            // The plain store goes back in right away, so the checks below and any later call do
            // not run through the racing override.
            Market.useStore(new LocalMarket(store));
            // The expected outcome of the race: key "short", the lot still for sale, and nothing
            // in Lena's Collect box.
            h.m_246336_(!r.ok() && r.key().equals("short") && Market.find(server, id2).isPresent()
                            && Market.collectBox(server, late).isEmpty(),
                    "the failed payment put the lot back: " + r);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
            Market.useStore(old);
        }
        h.m_177412_();
    }

    // ---------------------------------------------------------------------- cancel and expiry --

    /**
     * A cancelled or expired lot goes to its seller's Collect box; the listing tax does not
     * come back.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_cancel_and_expiry_send_the_lot_to_collect(GameTestHelper h) {
        // This test needs a real player, because collect moves items into that player's inventory.
        MinecraftServer server = server(h);
        Player player = h.m_177368_();
        // The seller's account uses the helper player's UUID, so Market.collect for that player
        // empties the seller's Collect box.
        UUID seller = account(server, player.m_20148_(), "Sella", 1000L);
        UUID other = account(server, UUID.randomUUID(), "Otto", 1000L);
        MarketLedger store = new MarketLedger();
        MarketStore old = Market.useStore(new LocalMarket(store));
        // A fixed starting time; the clock lambda reads now[0], so the test moves time by writing
        // into the array.
        long t0 = 1_800_000_000_000L;
        long[] now = { t0 };
        // Market's clock is replaced so listing times and ends follow now[0]; it is reset in
        // finally.
        Market.useClock(() -> now[0]);
        try {
            String a = list(server, seller, "Sella", 100L, new ItemStack(Items.f_42415_, 4)).lot().id;
            String b = list(server, seller, "Sella", 100L, new ItemStack(Items.f_42417_, 4)).lot().id;
            // The balance is read after both listings, so any later change would have to come from
            // cancel or expiry.
            long afterTax = Bank.pieces(server, seller);

            // Only the seller can take a lot down.
            MarketResult[] r = new MarketResult[1];
            // Otto is not the seller, so cancelling lot A is refused with key "not_yours" and the
            // lot stays.
            Market.cancel(server, other, a, false, result -> r[0] = result);
            h.m_246336_(!r[0].ok() && r[0].key().equals("not_yours"), "only the seller cancels");

            // Cancel: the lot comes off the market and into the Collect box.
            Market.cancel(server, seller, a, false, result -> r[0] = result);
            // The seller's own cancel succeeds and the lot is no longer found.
            h.m_246336_(r[0].ok() && Market.find(server, a).isEmpty(), "Sella took lot A off");
            // The balance still equals the post-tax value: cancelling does not give the listing
            // tax back.
            h.m_246336_(Bank.pieces(server, seller) == afterTax, "the listing tax is not given back");
            // The cancelled lot's single stack now waits in the Collect box.
            h.m_246336_(Market.collectBox(server, seller).size() == 1, "lot A waits in the Collect box");

            // Expiry: one millisecond before the end nothing has happened, at the end it has.
            now[0] = t0 + Market.listingDays() * DAY - 1L;
            // One millisecond before lot B's end, expireDue returns 0 and the lot is still found,
            // so the end time is exclusive of earlier instants.
            h.m_246336_(Market.expireDue(server) == 0 && Market.find(server, b).isPresent(),
                    "nothing runs out early");
            // Exactly at the end, a purchase is already refused as "gone" even though expireDue
            // has not run, so a purchase checks the end time on its own.
            now[0] = t0 + Market.listingDays() * DAY;
            h.m_246336_(buy(server, other, "Otto", b).key().equals("gone"),
                    "a lot past its end cannot be bought, even before the sweep");
            // The sweep now closes one lot, B, since A was already cancelled.
            h.m_246336_(Market.expireDue(server) == 1, "lot B ran out");
            // Both lots' stacks wait in the seller's Collect box and the ledger holds no open lot.
            h.m_246336_(store.open().isEmpty() && Market.collectBox(server, seller).size() == 2,
                    "both lots wait in the Collect box");
            h.m_246336_(Bank.pieces(server, other) == 1000L, "Otto paid nothing");

            // Taking them out: only what fits, the rest stays, then the rest comes out.
            Inventory inv = player.m_150109_();
            // Every entry of f_35974_ after index 0 gets a full stack, and index 0 is left empty
            // below, so exactly one stack from the Collect box can fit.
            for (int i = 1; i < inv.f_35974_.size(); i++) {
                inv.f_35974_.set(i, new ItemStack(Items.f_41905_, 64));
            }
            inv.f_35974_.set(0, ItemStack.f_41583_);
            // The first collect moves as much as fits: key "collect_full" and a count of 1 stack.
            Market.collect(server, player, result -> r[0] = result);
            h.m_246336_(r[0].key().equals("collect_full") && r[0].count() == 1,
                    "one stack fitted: " + r[0]);
            h.m_246336_(Market.collectBox(server, seller).size() == 1, "the other stays in the box");
            // Emptying index 5 makes room for the second stack, and a second collect moves it,
            // leaving the box empty.
            inv.f_35974_.set(5, ItemStack.f_41583_);
            Market.collect(server, player, result -> r[0] = result);
            h.m_246336_(r[0].ok() && r[0].count() == 1 && Market.collectBox(server, seller).isEmpty(),
                    "the rest came out once there was room");
            // Both 4-item stacks end up in the inventory, so nothing was lost between the two
            // collects.
            h.m_246336_(inv.m_18947_(Items.f_42415_) == 4 && inv.m_18947_(Items.f_42417_) == 4,
                    "both stacks are in the inventory");
        } finally {
            // Both Market overrides go back: the clock first, then the old store.
            Market.useClock(null);
            Market.useStore(old);
        }
        h.m_177412_();
    }

    // ------------------------------------------------------------------------------ the store --

    /** The ledger comes back as it was saved: lots, item NBT and Collect boxes. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_ledger_keeps_lots_and_collect_boxes_through_a_save(GameTestHelper h) {
        // The ledger is tested alone, with no server and no Market calls, to check its save and
        // load.
        MarketLedger ledger = new MarketLedger();
        UUID seller = UUID.randomUUID();
        ItemStack sword = new ItemStack(Items.f_42388_);
        // A custom name is set on the sword so the round trip must keep item NBT, not only item
        // type and count.
        sword.m_41714_(Component.m_237113_("Edge"));
        // Lot fields in order: id, seller, seller name, stacks, price 750, listed at 1000 ms,
        // ending at 2000 ms, and origin "local".
        ledger.put(new MarketLot("abc12345", seller, "Sella",
                List.of(sword, new ItemStack(Items.f_42412_, 32)), 750L, 1_000L, 2_000L, "local"));
        ledger.addCollect(seller, List.of(new ItemStack(Items.f_42616_, 3)));

        // The ledger is written into a fresh CompoundTag and a new ledger is loaded from that tag,
        // which is the whole save cycle.
        MarketLedger back = MarketLedger.load(ledger.m_7176_(new CompoundTag()));
        h.m_246336_(back.open().size() == 1, "the lot came back");
        MarketLot lot = back.open().get(0);
        h.m_246336_(lot.id.equals("abc12345") && lot.seller.equals(seller) && lot.price == 750L
                        && lot.endsMs == 2_000L && lot.stacks() == 2,
                "its fields came back");
        // The sword's name "Edge" is read back from the loaded stack, so item NBT survived.
        h.m_246336_(lot.items().get(0).m_41786_().getString().equals("Edge"),
                "item names (NBT) came back");
        // The Collect box comes back with its one stack of 3.
        h.m_246336_(back.peekCollect(seller).size() == 1
                        && back.peekCollect(seller).get(0).m_41613_() == 3,
                "the Collect box came back");
        h.m_177412_();
    }

    // ---------------------------------------------------------------- the network --

    /**
     * A {@link MarketDb} held in memory. Switches make it unreachable, lose an answer after a
     * write, fail a commit or fail a delete.
     */
    private static final class FakeDb implements MarketDb {
        /**
         * Balances by player; the pot is stored under the key Market.POT like any other player.
         */
        final Map<UUID, Long> pieces = new HashMap<>();
        /**
         * A LinkedHashMap keeps lots in listing order, which openIds reverses to give the newest
         * lot first.
         */
        final Map<String, MarketLot> lots = new LinkedHashMap<>();
        /**
         * Collect boxes by player; deliveries, closed lots and unsure listings all append here.
         */
        final Map<UUID, List<ItemStack>> boxes = new HashMap<>();
        /**
         * Takes in progress, by attempt id: the stacks handed out by takeCollect that are not yet
         * confirmed by taken or returned by untake.
         */
        final Map<String, List<ItemStack>> taking = new HashMap<>();
        /**
         * The player each take belongs to, so untake and sweep know whose box to refill.
         */
        final Map<String, UUID> takingOf = new HashMap<>();
        /**
         * When each take was made, stamped from the clock field; sweep compares this against its
         * cutoff.
         */
        final Map<String, Long> takingMs = new HashMap<>();
        /**
         * Ids already written: flush attempt ids, and lot ids that reached the database through
         * list or flush; flush checks them so a replay writes nothing twice.
         */
        final Set<String> attempts = new HashSet<>();
        /** The database is down: every call throws before touching anything. */
        boolean down;
        /** The next write goes in, but its answer is lost. */
        boolean lose;
        /** The next call fails with a commit error before touching anything. */
        boolean failCommit;
        /** After a lost answer or a failed commit, the database goes down too. */
        boolean downAfterLose;
        /** The delete after a delivery fails: the items were handed out, the rows stay. */
        boolean failTaken;
        /**
         * A fixed time used only to stamp takes; section 8 of the lost-answers test sweeps
         * relative to it.
         */
        long clock = 1_800_000_000_000L;
        /** Lots handed out by {@link #lots(List)}. */
        int fetched;
        /** Calls to {@link #openIds()}. */
        int idReads;

        /**
         * Runs before a call touches any data: a down database throws Untouched so callers can
         * tell nothing happened, while a commit failure throws a plain SQLException once, so
         * callers cannot tell that nothing was written.
         */
        private void check() throws SQLException {
            if (down) {
                throw new Untouched("down (gametest)");
            }
            if (failCommit) {
                failCommit = false;
                // A failed commit can also take the database down when downAfterLose is set, which
                // is how the test reaches the unsure case where the outcome cannot be checked
                // afterwards.
                down = downAfterLose;
                downAfterLose = false;
                throw new SQLException("commit failed (gametest)");
            }
        }

        /** After touching: the answer may be lost, and the database may go down with it. */
        private void answer() throws SQLException {
            // Runs after a call has changed the data: with lose set the change stays but the
            // caller gets an exception, the "answer lost" case; the switch clears itself so only
            // one call is affected.
            if (lose) {
                lose = false;
                down = downAfterLose;
                downAfterLose = false;
                throw new SQLException("answer lost (gametest)");
            }
        }

        @Override
        public boolean committed(String attempt) throws Exception {
            // Tells whether an attempt id was recorded; it goes through check, so it fails like
            // any other call while the database is down.
            check();
            return attempts.contains(attempt);
        }

        /**
         * Writes a batch held on a server: held lots are inserted, unsure lots have their stacks
         * put in the seller's box, and held Collect items are copied in. The whole batch is
         * skipped when its attempt id was seen before, so a replay after a lost answer writes
         * nothing.
         */
        @Override
        public void flush(String attempt, List<MarketLot> held, List<MarketLot> unsure,
                Map<UUID, List<ItemStack>> heldBoxes) throws Exception {
            check();
            if (attempts.add(attempt)) {
                for (MarketLot l : held) {
                    // Each held lot is inserted only if its id is new, and putIfAbsent keeps an
                    // existing row, so a lot already listed is not duplicated.
                    if (attempts.add(l.id)) {
                        lots.putIfAbsent(l.id, l);
                    }
                }
                for (MarketLot l : unsure) {
                    // An unsure listing whose id already reached the database, through list adding
                    // it to attempts, is really listed, so its stacks are not boxed; one whose
                    // commit failed before any write has a new id, so its stacks go to the
                    // seller's box exactly once.
                    if (attempts.add(l.id)) {
                        boxes.computeIfAbsent(l.seller, k -> new ArrayList<>()).addAll(l.items());
                    }
                }
                // Each held box stack is copied, so later changes to the server's ledger stacks
                // cannot reach the database rows.
                heldBoxes.forEach((p, items) -> items.forEach(s -> boxes
                        .computeIfAbsent(p, k -> new ArrayList<>()).add(s.m_41777_())));
            }
            // The answer can be lost after the batch is written, which is what section 9 of the
            // lost-answers test relies on.
            answer();
        }

        @Override
        public void taken(String attempt) throws Exception {
            check();
            // With failTaken set, the delete fails after the items were already handed out, so the
            // take rows stay in taking; the switch is not cleared, so the test turns it off
            // itself.
            if (failTaken) {
                throw new SQLException("delete failed (gametest)");
            }
            taking.remove(attempt);
            takingOf.remove(attempt);
            takingMs.remove(attempt);
            answer();
        }

        @Override
        public void untake(String attempt) throws Exception {
            check();
            // Puts a take back: its stacks return to the front of the owner's box, ahead of
            // anything added since, and all three records of the take are dropped.
            List<ItemStack> back = taking.remove(attempt);
            UUID p = takingOf.remove(attempt);
            takingMs.remove(attempt);
            // With no recorded take, the null from remove means nothing is put back, so a repeat
            // untake is harmless.
            if (back != null) {
                boxes.computeIfAbsent(p, k -> new ArrayList<>()).addAll(0, back);
            }
            answer();
        }

        /** Takes older than ten minutes go back to the box. */
        @Override
        public void sweep(long now) throws Exception {
            check();
            // Iterates over a copy of the keys, because untake removes entries from taking during
            // the loop.
            for (String a : new ArrayList<>(taking.keySet())) {
                // A take is older than ten minutes when its stamp is before now - 600000. Example:
                // stamped at clock, a sweep at clock + 300000 has cutoff clock - 300000 and keeps
                // it; a sweep at clock + 660000 has cutoff clock + 60000 and returns it.
                if (takingMs.get(a) < now - 600_000L) {
                    untake(a);
                }
            }
        }

        int taking(UUID id) {
            // Counts the takes still open for one player; 0 means every take was confirmed or put
            // back.
            return (int) takingOf.values().stream().filter(id::equals).count();
        }

        long bal(UUID id) {
            // An account the database does not know reads as 0 here, though buy separately treats
            // a missing seller row as an error.
            return pieces.getOrDefault(id, 0L);
        }

        int box(UUID id) {
            return boxes.getOrDefault(id, List.of()).size();
        }

        @Override
        public Done list(MarketLot lot, long tax, int maxLots) throws Exception {
            check();
            // The lot limit is counted from the database's own rows, so lots listed through
            // another server count too, as the lot-limit test shows.
            long held = lots.values().stream().filter(l -> l.seller.equals(lot.seller)).count();
            if (held >= maxLots) {
                return Done.no("lots");
            }
            // The tax check comes after the limit check, so a seller at the limit gets "lots" even
            // with no pieces.
            if (bal(lot.seller) < tax) {
                return Done.no("short");
            }
            // The tax moves from seller to pot in the same call that stores the lot, so a listing
            // is never half done.
            pieces.put(lot.seller, bal(lot.seller) - tax);
            pieces.put(Market.POT, bal(Market.POT) + tax);
            lots.put(lot.id, lot);
            // The lot id is recorded in attempts, marking it as having reached the database, which
            // flush uses to tell a real listing from one that never arrived.
            attempts.add(lot.id);
            answer();
            // A successful listing reports the seller's and the pot's new balance, with -1 in the
            // one balance field a listing does not fill.
            return new Done("ok", lot, bal(lot.seller), -1, bal(Market.POT));
        }

        @Override
        public List<String> openIds() throws Exception {
            check();
            // idReads counts every read of the open ids, so the refresh test can tell how many
            // times three asked refreshes actually read.
            idReads++;
            List<String> out = new ArrayList<>(lots.keySet());
            // Reversing insertion order gives the newest lot first, which the refresh test checks
            // on B's copy.
            Collections.reverse(out); // newest first
            return out;
        }

        @Override
        public List<MarketLot> lots(List<String> ids) throws Exception {
            check();
            List<MarketLot> out = new ArrayList<>();
            for (String id : ids) {
                MarketLot l = lots.get(id);
                if (l != null) {
                    out.add(l);
                    // fetched counts only lots actually returned, so a refresh that already holds
                    // a lot and does not ask for it leaves the count unchanged.
                    fetched++;
                }
            }
            return out;
        }

        @Override
        public Done buy(String id, UUID buyer, long tax, long now) throws Exception {
            check();
            MarketLot lot = lots.get(id);
            // The order of checks sets the answer when several apply: missing or ended gives
            // "gone", then "own", then "short", then "seller".
            if (lot == null || lot.endedBy(now)) {
                return Done.no("gone");
            }
            if (lot.seller.equals(buyer)) {
                return Done.no("own");
            }
            // The buyer needs the price plus the tax. Example: a 500 lot bought with 3000 pieces
            // leaves 3000 - 500 - tax(500).
            if (bal(buyer) < lot.price + tax) {
                return Done.no("short");
            }
            // A seller with no balance row makes the purchase fail with "seller", so a lot whose
            // seller has no account on the network cannot be bought.
            if (!pieces.containsKey(lot.seller)) {
                return Done.no("seller");
            }
            pieces.put(buyer, bal(buyer) - lot.price - tax);
            pieces.put(lot.seller, bal(lot.seller) + lot.price);
            pieces.put(Market.POT, bal(Market.POT) + tax);
            lots.remove(id);
            // The bought stacks go to the buyer's box here rather than to an inventory, so the
            // buying server delivers them later through collect.
            boxes.computeIfAbsent(buyer, k -> new ArrayList<>()).addAll(lot.items());
            // The buy is complete before answer runs, so a lost answer leaves a finished purchase
            // the caller could not confirm, the "unsure_buy" case.
            answer();
            return new Done("ok", lot, bal(buyer), bal(lot.seller), bal(Market.POT));
        }

        @Override
        public Done close(String id) throws Exception {
            check();
            // remove makes close happen once: the second server to close the same lot gets "gone"
            // and nothing goes to the box again.
            MarketLot lot = lots.remove(id);
            if (lot == null) {
                return Done.no("gone");
            }
            // A closed lot's items go to its seller's Collect box.
            boxes.computeIfAbsent(lot.seller, k -> new ArrayList<>()).addAll(lot.items());
            // close never calls answer, so the lose switch cannot affect it.
            return new Done("ok", lot, -1, -1, -1);
        }

        @Override
        public void addCollect(UUID player, List<ItemStack> items) throws Exception {
            check();
            // Each stack is copied as it goes in, so the caller's stacks stay separate from the
            // stored ones.
            items.forEach(s -> boxes.computeIfAbsent(player, k -> new ArrayList<>()).add(s.m_41777_()));
        }

        @Override
        public List<ItemStack> takeCollect(UUID player, String attempt) throws Exception {
            check();
            // The whole box is taken off at once and recorded as a take under the attempt id,
            // stamped with clock; the take stays until taken confirms it or untake or sweep puts
            // it back.
            List<ItemStack> box = boxes.remove(player);
            // A player with no box still gets a take recorded, with an empty list.
            List<ItemStack> out = box == null ? new ArrayList<>() : box;
            taking.put(attempt, out);
            takingOf.put(attempt, player);
            takingMs.put(attempt, clock);
            // The take is recorded before the answer can be lost, so a lost answer leaves items in
            // taking that the caller must put back.
            answer();
            List<ItemStack> copy = new ArrayList<>();
            // The copies returned are separate from the recorded take, so handing them to a player
            // does not change what untake would restore.
            out.forEach(s -> copy.add(s.m_41777_()));
            return copy;
        }

        @Override
        public List<ItemStack> peekCollect(UUID player) throws Exception {
            check();
            List<ItemStack> out = new ArrayList<>();
            // peek returns copies and changes nothing, which is what the view and collectBox
            // checks rely on.
            boxes.getOrDefault(player, List.of()).forEach(s -> out.add(s.m_41777_()));
            return out;
        }
    }

    /** Runs queued work until the queue is empty, including work queued while running. */
    private static void drain(List<Runnable> queue) {
        // Each loop reads the queue again, so work queued by a task that is running still runs
        // before drain returns.
        while (!queue.isEmpty()) {
            // Taking from index 0 runs tasks first in, first out, the order they were queued.
            queue.remove(0).run();
        }
    }

    /**
     * Two servers on one database are one market: the tax comes off the same balances, the pot
     * is the same, and a lot bought on one server cannot be bought again on the other.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_network_two_servers_share_lots_and_sell_each_once(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player ari = h.m_177368_();
        UUID seller = account(server, UUID.randomUUID(), "Sella", 1000L);
        UUID a = account(server, ari.m_20148_(), "Ari", 2000L);
        UUID b = account(server, UUID.randomUUID(), "Bea", 2000L);
        // The same balances in the database.
        FakeDb db = new FakeDb();
        db.pieces.put(seller, 1000L);
        db.pieces.put(a, 2000L);
        db.pieces.put(b, 2000L);
        // The heard flag stands in for the change notice between servers: while true, each
        // announce refreshes both copies; while false, B's copy goes stale.
        boolean[] heard = { true };
        NetworkMarket[] two = new NetworkMarket[2];
        Runnable announce = () -> {
            if (heard[0]) {
                two[0].refresh(server);
                two[1].refresh(server);
            }
        };
        // Both markets use Runnable::run for their two executors, so database work and its answer
        // finish inside each Market call, and the supplier gives each a fresh ledger for work held
        // on its server.
        two[0] = new NetworkMarket(db, Runnable::run, Runnable::run, announce, s -> new MarketLedger());
        two[1] = new NetworkMarket(db, Runnable::run, Runnable::run, announce, s -> new MarketLedger());
        // A is the store Market uses until the test switches to B.
        MarketStore old = Market.useStore(two[0]);
        long t0 = 1_800_000_000_000L;
        long[] now = { t0 };
        Market.useClock(() -> now[0]);
        try {
            long tax = Market.tax(1000L);
            // Listed on A: the database takes the tax and holds the lot; A's copy follows.
            MarketResult r = list(server, seller, "Sella", 1000L,
                    new ItemStack(Items.f_42415_, 64), new ItemStack(Items.f_42417_, 16));
            h.m_246336_(r.ok(), "listed on A: " + r);
            String id = r.lot().id;
            // The tax left Sella in the database and the pot holds exactly that tax, and A's bank
            // copy follows the database.
            h.m_246336_(db.bal(seller) == 1000L - tax && db.bal(Market.POT) == tax
                            && Bank.pieces(server, seller) == 1000L - tax,
                    "the tax went from Sella to the pot in the database and in A's copy");
            // B refreshed through the announce and now shows the new lot.
            h.m_246336_(two[1].open(server).size() == 1, "B heard of the lot");

            // From here on B hears of no changes.
            heard[0] = false;
            r = buy(server, a, "Ari", id);
            h.m_246336_(r.ok(), "Ari bought it on A: " + r);
            // Worked numbers: Ari pays 1000 + tax from 2000, Sella gets 1000 on top of 1000 - tax,
            // and the pot now holds two taxes.
            h.m_246336_(db.bal(a) == 1000L - tax && db.bal(seller) == 1000L - tax + 1000L
                            && db.bal(Market.POT) == 2 * tax,
                    "the database moved the price and the tax once");
            h.m_246336_(Bank.pieces(server, a) == db.bal(a)
                            && Bank.pieces(server, seller) == db.bal(seller),
                    "A's bank copy follows the database");
            // B's stale copy still lists the sold lot, which sets up the double-sale attempt.
            h.m_246336_(two[1].open(server).size() == 1, "B still shows the lot");
            // Bought on B, whose copy still shows it: the database says no.
            Market.useStore(two[1]);
            // Bea tries to buy through B; the database no longer has the lot and answers "gone".
            r = buy(server, b, "Bea", id);
            h.m_246336_(!r.ok() && r.key().equals("gone") && db.bal(b) == 2000L,
                    "Bea gets nothing and pays nothing: " + r);
            // After that answer B drops the lot from its copy, even without a notice.
            h.m_246336_(two[1].open(server).isEmpty(), "B dropped the sold lot from its copy");
            // The buyer collects on the other server.
            h.m_246336_(db.box(a) == 2, "the stacks wait in Ari's Collect box on the network");
            MarketResult[] got = new MarketResult[1];
            // Ari collects while Market still uses B, so the items come from the box in the
            // database, not from any one server.
            Market.collect(server, ari, result -> got[0] = result);
            h.m_246336_(got[0].ok() && got[0].count() == 2
                            && ari.m_150109_().m_18947_(Items.f_42415_) == 64 && db.box(a) == 0,
                    "Ari collected on another server: " + got[0]);

            // Expiry on both servers closes the lot once.
            Market.useStore(two[0]);
            // Notices are on again while listing, so B knows the second lot, and off again before
            // it ends.
            heard[0] = true;
            String id2 = list(server, seller, "Sella", 100L,
                    new ItemStack(Items.f_42616_, 5)).lot().id;
            heard[0] = false;
            // The clock moves to exactly the listing's end, listingDays() days after t0.
            now[0] = t0 + Market.listingDays() * 24 * 60 * 60 * 1000L;
            // A closes the lot; when B then runs its own sweep, FakeDb.close answers "gone", so
            // the stack reaches Sella's box once.
            Market.expireDue(server);
            Market.useStore(two[1]);
            Market.expireDue(server);
            h.m_246336_(!db.lots.containsKey(id2) && db.box(seller) == 1
                            && two[1].open(server).isEmpty(),
                    "the ended lot went to Sella's box once");
        } finally {
            Market.useClock(null);
            Market.useStore(old);
        }
        h.m_177412_();
    }

    /**
     * An unreachable database changes nothing; a late answer finishes what it started; Collect
     * box writes wait on this server until a refresh can write them.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_network_failures_and_late_answers_move_nothing_twice(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player sella = h.m_177368_();
        UUID seller = account(server, sella.m_20148_(), "Sella", 1000L);
        UUID buyer = account(server, UUID.randomUUID(), "Bram", 3000L);
        FakeDb db = new FakeDb();
        db.pieces.put(seller, 1000L);
        db.pieces.put(buyer, 3000L);
        // Work queued through the first executor waits in this list until drain runs it, so the
        // test can look at the state before the database has answered.
        List<Runnable> queue = new ArrayList<>();
        MarketLedger held = new MarketLedger();
        // held is the ledger for work kept on this server; the test reads it directly to see what
        // waits to be written.
        NetworkMarket net = new NetworkMarket(db, queue::add, Runnable::run, () -> { }, server2 -> held);
        MarketStore old = Market.useStore(net);
        try {
            MarketResult[] r = new MarketResult[1];
            // Unreachable: nothing charged, nothing listed, the stack comes back.
            db.down = true;
            // With the database down, the listing fails with "unreachable" and its single stack is
            // handed back.
            Market.list(server, seller, "Sella", List.of(new ItemStack(Items.f_42415_, 3)), 500L,
                    result -> r[0] = result);
            drain(queue);
            h.m_246336_(!r[0].ok() && r[0].key().equals("unreachable") && r[0].items().size() == 1,
                    "unreachable, the stack comes back: " + r[0]);
            // Neither the database, the bank copy nor the open lots changed, so nothing was
            // charged and nothing listed.
            h.m_246336_(db.bal(seller) == 1000L && Bank.pieces(server, seller) == 1000L
                            && net.open(server).isEmpty(),
                    "nothing charged, nothing listed");

            // Listed once the database is back.
            db.down = false;
            // The same listing goes through once the database is back; its lot id is needed below.
            Market.list(server, seller, "Sella", List.of(new ItemStack(Items.f_42415_, 3)), 500L,
                    result -> r[0] = result);
            drain(queue);
            String id = r[0].lot().id;

            // A purchase whose database work is still queued: no answer and nothing moved yet.
            r[0] = null;
            // The purchase is queued; until drain runs it, no result comes back and nothing has
            // moved.
            Market.buy(server, buyer, "Bram", id, result -> r[0] = result);
            h.m_246336_(r[0] == null && db.lots.containsKey(id) && db.bal(buyer) == 3000L,
                    "no answer yet, nothing moved");
            drain(queue);
            // Worked numbers: Bram's 3000 minus the 500 price minus tax(500).
            h.m_246336_(r[0] != null && r[0].ok()
                            && db.bal(buyer) == 3000L - 500L - Market.tax(500L),
                    "the late answer finished the purchase: " + r[0]);
            // The bought stack waits in Bram's box in the database; he has no player here to
            // receive it.
            h.m_246336_(db.box(buyer) == 1, "Bram was not online here: the stack waits in his box on the network");

            // Unreachable on a purchase: the lot stays, and the buyer paid nothing.
            Market.list(server, seller, "Sella", List.of(new ItemStack(Items.f_42417_, 2)), 200L,
                    result -> r[0] = result);
            drain(queue);
            String id2 = r[0].lot().id;
            // Bram's balance before the failed purchase, to show it stays the same.
            long bramBefore = db.bal(buyer);
            db.down = true;
            // With the database down the purchase answers "unreachable"; the lot stays in the
            // database and in this server's copy.
            Market.buy(server, buyer, "Bram", id2, result -> r[0] = result);
            drain(queue);
            db.down = false;
            h.m_246336_(r[0].key().equals("unreachable") && db.lots.containsKey(id2)
                            && net.open(server).stream().anyMatch(l -> l.id.equals(id2))
                            && db.bal(buyer) == bramBefore,
                    "unreachable: the lot stays on sale, Bram keeps his pieces: " + r[0]);

            // Items for a Collect box that cannot be written wait here until a refresh.
            db.down = true;
            // A Collect write while the database is down is held in this server's ledger rather
            // than lost.
            net.addCollect(server, sella.m_20148_(),
                    List.of(new ItemStack(Items.f_42616_, 5)));
            drain(queue);
            // The held stack appears both in held and in what collectBox shows, so the player sees
            // it before it reaches the database.
            h.m_246336_(held.peekCollect(sella.m_20148_()).size() == 1
                            && Market.collectBox(server, sella.m_20148_()).stream()
                            .anyMatch(s -> s.m_150930_(Items.f_42616_)),
                    "the emeralds wait here, and the box shows them");
            db.down = false;
            // The refresh finds the database up and writes the held items, emptying held.
            net.refresh(server);
            drain(queue);
            h.m_246336_(held.peekCollect(sella.m_20148_()).isEmpty()
                            && db.box(sella.m_20148_()) == 1,
                    "the refresh wrote them to the network");

            // A collect while unreachable gives nothing.
            db.down = true;
            // A collect while down answers "unreachable", takes nothing from the box and puts
            // nothing in the inventory.
            Market.collect(server, sella, result -> r[0] = result);
            drain(queue);
            db.down = false;
            h.m_246336_(r[0].key().equals("unreachable") && db.box(sella.m_20148_()) == 1
                            && sella.m_150109_().m_18947_(Items.f_42616_) == 0,
                    "nothing taken while unreachable");
        } finally {
            Market.useStore(old);
        }
        h.m_177412_();
    }

    /**
     * Lost answers and failed commits never duplicate or lose items: listings, purchases,
     * collects and batched box writes are each settled once.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_network_lost_answers_never_dupe_or_lose_items(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player sella = h.m_177368_();
        Player bram = h.m_177368_();
        UUID seller = account(server, sella.m_20148_(), "Sella", 1000L);
        UUID buyer = account(server, bram.m_20148_(), "Bram", 5000L);
        FakeDb db = new FakeDb();
        db.pieces.put(seller, 1000L);
        db.pieces.put(buyer, 5000L);
        MarketLedger held = new MarketLedger();
        // Synchronous executors mean every Market call below has finished, answer included, before
        // the next line.
        NetworkMarket net = new NetworkMarket(db, Runnable::run, Runnable::run, () -> { }, s -> held);
        MarketStore old = Market.useStore(net);
        try {
            MarketResult[] r = new MarketResult[1];
            // 1. The write went in, the answer was lost, the database is still there: listed.
            db.lose = true;
            // The listing is written and its answer lost while the database stays up; the checks
            // show it ends as listed, with nothing handed back and one lot in the database and in
            // the copy.
            Market.list(server, seller, "Sella", List.of(new ItemStack(Items.f_42415_, 3)), 500L,
                    result -> r[0] = result);
            h.m_246336_(r[0].ok() && r[0].items().isEmpty()
                            && db.lots.size() == 1 && net.open(server).size() == 1,
                    "listed after all, nothing handed back: " + r[0]);
            String id = r[0].lot().id;

            // 2. The answer was lost and the database went down: unsure, nothing handed back.
            db.lose = true;
            // This time the database goes down with the lost answer, so the result cannot be
            // checked: key "unsure", nothing handed back, and the lot is in fact in the database.
            db.downAfterLose = true;
            Market.list(server, seller, "Sella", List.of(new ItemStack(Items.f_42616_, 4)), 300L,
                    result -> r[0] = result);
            h.m_246336_(!r[0].ok() && r[0].key().equals("unsure") && r[0].items().isEmpty()
                            && db.lots.size() == 2,
                    "unsure: kept, not handed back: " + r[0]);
            db.down = false;
            // The refresh writes the unsure lot; its id already reached the database through list,
            // so flush neither lists it again nor boxes its stack.
            net.refresh(server);
            h.m_246336_(db.lots.size() == 2 && db.box(seller) == 0
                            && Market.collectBox(server, seller).isEmpty(),
                    "the lot is listed once and nothing went to the box");

            // 3. A call that never reached the database hands its items back.
            db.down = true;
            // A down database throws Untouched, so the call never reached it: key "unreachable"
            // and the stack is handed back.
            Market.list(server, seller, "Sella", List.of(new ItemStack(Items.f_42417_, 2)), 200L,
                    result -> r[0] = result);
            h.m_246336_(r[0].key().equals("unreachable") && r[0].items().size() == 1,
                    "never reached: handed back: " + r[0]);

            // 4. A failed commit with the database going down is unsure too; the refresh puts
            //    the stacks in the seller's box once.
            db.down = false;
            // The commit fails before anything is written and the database goes down with it; the
            // plain exception makes this "unsure" too, with nothing handed back.
            db.failCommit = true;
            db.downAfterLose = true;
            Market.list(server, seller, "Sella", List.of(new ItemStack(Items.f_42417_, 2)), 200L,
                    result -> r[0] = result);
            h.m_246336_(r[0].key().equals("unsure") && r[0].items().isEmpty(),
                    "unsure again: " + r[0]);
            db.down = false;
            // Two refreshes: the first writes the batch and, since this lot id never reached the
            // database, puts its stack in the seller's box; the second finds the attempt id
            // already seen and writes nothing.
            net.refresh(server);
            net.refresh(server);
            h.m_246336_(db.lots.size() == 2 && db.box(seller) == 1
                            && db.boxes.get(seller).get(0).m_150930_(Items.f_42417_),
                    "the gold went to Sella's box once, unlisted");

            // 5. A purchase whose answer was lost: the items are in the buyer's box.
            db.lose = true;
            // The purchase goes through but its answer is lost: key "unsure_buy", and the database
            // shows the lot gone, the stack in Bram's box and his 5000 reduced by 500 plus tax.
            Market.buy(server, buyer, "Bram", id, result -> r[0] = result);
            h.m_246336_(!r[0].ok() && r[0].key().equals("unsure_buy") && db.box(buyer) == 1
                            && !db.lots.containsKey(id)
                            && db.bal(buyer) == 4500L - Market.tax(500L),
                    "the purchase went through and its items are in the box: " + r[0]);
            // The following collect hands the stack over once and confirms the take, so Bram's box
            // and his open takes are both empty.
            Market.collect(server, bram, result -> r[0] = result);
            h.m_246336_(r[0].ok() && bram.m_150109_().m_18947_(Items.f_42415_) == 3
                            && db.box(buyer) == 0 && db.taking(buyer) == 0,
                    "collected once: " + r[0]);

            // 6. A collect whose take answer was lost gives nothing and puts the items back.
            db.boxes.put(buyer, new ArrayList<>(List.of(new ItemStack(Items.f_42410_, 5))));
            // The take is recorded but its answer is lost, so nothing reaches Bram; the stack goes
            // back to the box and no take stays open.
            db.lose = true;
            Market.collect(server, bram, result -> r[0] = result);
            h.m_246336_(r[0].key().equals("unreachable") && bram.m_150109_().m_18947_(Items.f_42410_) == 0
                            && db.box(buyer) == 1 && db.taking(buyer) == 0,
                    "nothing given, the apples are back in the box: " + r[0]);

            // 7. Delivered, but the delete failed: the rows wait here, a second collect gives
            //    nothing more, and the refresh deletes them.
            db.failTaken = true;
            // The items are delivered but the delete fails; the take stays in taking and one
            // delete waits in the held ledger.
            Market.collect(server, bram, result -> r[0] = result);
            h.m_246336_(r[0].ok() && bram.m_150109_().m_18947_(Items.f_42410_) == 5
                            && db.box(buyer) == 0 && db.taking(buyer) == 1
                            && held.deletes().size() == 1,
                    "the apples were delivered; their rows wait to be deleted");
            // A second collect finds the box empty, so the inventory count stays at 5 and nothing
            // is delivered twice.
            Market.collect(server, bram, result -> r[0] = result);
            h.m_246336_(bram.m_150109_().m_18947_(Items.f_42410_) == 5,
                    "a second collect gives nothing more");
            db.failTaken = false;
            // With deletes working again, the refresh confirms the held delete, clearing both the
            // take and the waiting entry.
            net.refresh(server);
            h.m_246336_(db.taking(buyer) == 0 && held.deletes().isEmpty()
                            && db.box(buyer) == 0,
                    "the refresh deleted them");

            // 8. A take that was never finished goes back to the box after ten minutes.
            db.boxes.put(buyer, new ArrayList<>(List.of(new ItemStack(Items.f_42406_, 2))));
            try {
                // A take started directly on the database and never confirmed or put back, as if
                // its server had stopped partway.
                db.takeCollect(buyer, "t-stopped");
                // Five minutes later the take is still open; the sweep's cutoff is still before
                // the take's stamp.
                db.sweep(db.clock + 300_000);
                h.m_246336_(db.box(buyer) == 0 && db.taking(buyer) == 1,
                        "five minutes on, still being taken");
                // Eleven minutes later the cutoff has passed the stamp, so the sweep puts the
                // stack back in the box.
                db.sweep(db.clock + 660_000);
            } catch (Exception e) {
                // The direct database calls can throw, so an exception ends the test with its
                // message.
                h.m_177284_("the fake database failed: " + e);
            }
            h.m_246336_(db.box(buyer) == 1 && db.taking(buyer) == 0,
                    "ten minutes on, the bread is back in the box");

            // 9. A batch written whose answer was lost is not written again.
            db.down = true;
            // The Collect write is held on this server because the database is down, making a
            // batch for the next refresh.
            net.addCollect(server, sella.m_20148_(), List.of(new ItemStack(Items.f_42616_, 7)));
            db.down = false;
            int before = db.box(seller);
            // The next refresh writes the batch and loses the answer, so the server cannot tell
            // whether the batch arrived.
            db.lose = true;
            net.refresh(server);
            // The batch did arrive, one stack more in the box, and the box still shows the held
            // stack.
            h.m_246336_(db.box(seller) == before + 1
                            && Market.collectBox(server, seller).stream()
                            .anyMatch(s -> s.m_150930_(Items.f_42616_)),
                    "written, the answer lost, still shown");
            // Two more refreshes resend the same batch under the same attempt id; flush skips it,
            // so the box count does not grow.
            net.refresh(server);
            net.refresh(server);
            h.m_246336_(db.box(seller) == before + 1,
                    "the second try of the same batch wrote nothing: " + db.box(seller));
        } finally {
            Market.useStore(old);
        }
        h.m_177412_();
    }

    /**
     * The lot limit is counted in the database, a lot whose seller has no account there cannot
     * be bought, and only lock failures count as retryable.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_network_counts_the_lot_limit_in_the_database_and_needs_the_sellers_account(
            GameTestHelper h) {
        MinecraftServer server = server(h);
        UUID seller = account(server, UUID.randomUUID(), "Sella", 100000L);
        UUID buyer = account(server, UUID.randomUUID(), "Bram", 5000L);
        FakeDb db = new FakeDb();
        db.pieces.put(seller, 100000L);
        db.pieces.put(buyer, 5000L);
        NetworkMarket a = new NetworkMarket(db, Runnable::run, Runnable::run, () -> { },
                server2 -> new MarketLedger());
        NetworkMarket b = new NetworkMarket(db, Runnable::run, Runnable::run, () -> { },
                server2 -> new MarketLedger());
        MarketStore old = Market.useStore(a);
        try {
            // The full limit listed on A; B knows nothing of them, yet the database refuses.
            for (int i = 0; i < Market.maxLots(); i++) {
                // Each lot has a different stack count, listed on A until the seller is at
                // maxLots().
                h.m_246336_(list(server, seller, "Sella", 10L,
                                new ItemStack(Items.f_42329_, 1 + i)).ok(),
                        "lot " + (i + 1) + " listed on A");
            }
            // B's announce does nothing and B has not refreshed, so its copy knows none of the
            // lots; only the database's count can refuse the next one.
            Market.useStore(b);
            h.m_246336_(Market.lotsOf(server, seller) == 0, "B's copy knows of no lots");
            long before = db.bal(seller);
            MarketResult r = list(server, seller, "Sella", 10L, new ItemStack(Items.f_42616_, 1));
            // The database refuses with "lots": no tax taken, the stack handed back, and still
            // exactly maxLots() rows.
            h.m_246336_(!r.ok() && r.key().equals("lots") && r.items().size() == 1
                            && db.lots.size() == Market.maxLots() && db.bal(seller) == before,
                    "the database refused the lot over the limit, nothing charged, the stack handed back: " + r);

            // A lot whose seller has no account in the database.
            UUID ghost = UUID.randomUUID();
            // A lot from a seller with no row in the database's balances, ending a day after now,
            // with origin "s0".
            MarketLot orphan = new MarketLot("orphan01", ghost, "Ghost",
                    List.of(new ItemStack(Items.f_42415_)), 100L, Market.now(),
                    Market.now() + 24 * 60 * 60 * 1000L, "s0");
            // The lot is put straight into the database and B refreshes, so it shows as open.
            db.lots.put(orphan.id, orphan);
            b.refresh(server);
            r = buy(server, buyer, "Bram", orphan.id);
            // The purchase fails with "seller": Bram keeps 5000 pieces, the lot stays, and his box
            // is empty.
            h.m_246336_(!r.ok() && r.key().equals("seller") && db.bal(buyer) == 5000L
                            && db.lots.containsKey(orphan.id) && db.box(buyer) == 0,
                    "refused, nothing moved: " + r);
            // SqlRetry treats the two lock errors as retryable, per the check's message deadlocks
            // and lock waits, and a syntax error as not retryable; each is wrapped in Untouched as
            // a database call would throw it.
            h.m_246336_(SqlRetry.lockFailure(new MarketDb.Untouched(
                            new SQLException("deadlock", "40001", 1213)))
                            && SqlRetry.lockFailure(new MarketDb.Untouched(
                            new SQLException("lock wait", "HY000", 1205)))
                            && !SqlRetry.lockFailure(new MarketDb.Untouched(
                            new SQLException("syntax", "42000", 1064))),
                    "deadlocks and lock waits are retried, nothing else");
        } finally {
            Market.useStore(old);
        }
        h.m_177412_();
    }

    /**
     * A refresh reads the open ids and fetches only lots it does not have; overlapping refreshes
     * share reads; each server expires its own lots, and any server closes another's lot ten
     * minutes after its end.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_network_refresh_reads_only_new_lots_and_each_server_sweeps_its_own(
            GameTestHelper h) {
        MinecraftServer server = server(h);
        UUID seller = account(server, UUID.randomUUID(), "Sella", 100000L);
        UUID buyer = account(server, UUID.randomUUID(), "Bram", 100000L);
        FakeDb db = new FakeDb();
        db.pieces.put(seller, 100000L);
        db.pieces.put(buyer, 100000L);
        // notices counts A's change notices and boxes records the players whose box A reports as
        // changed; only A gets the extra box callback.
        int[] notices = { 0 };
        List<UUID> boxes = new ArrayList<>();
        NetworkMarket a = new NetworkMarket(db, Runnable::run, Runnable::run, () -> notices[0]++,
                server2 -> new MarketLedger(), boxes::add);
        NetworkMarket b = new NetworkMarket(db, Runnable::run, Runnable::run, () -> { },
                server2 -> new MarketLedger());
        long[] now = { 1_800_000_000_000L };
        MarketStore old = Market.useStore(a);
        Market.useClock(() -> now[0]);
        try {
            // Three lots; B's refresh fetches all three.
            for (int i = 0; i < 3; i++) {
                // Each listing is a second apart, so the lots have distinct listing times and a
                // clear newest-first order.
                now[0] += 1_000;
                list(server, seller, "Sella", 10 + i, new ItemStack(Items.f_42329_, 1 + i));
            }
            // B's first refresh has no lots, so it fetches all three.
            b.refresh(server);
            h.m_246336_(b.open(server).size() == 3 && db.fetched == 3,
                    "B read the three lots: " + db.fetched);

            // One more: B fetches only that one.
            now[0] += 1_000;
            // A fourth lot is listed on A; it is the newest.
            String fourth = list(server, seller, "Sella", 50L,
                    new ItemStack(Items.f_42616_, 1)).lot().id;
            b.refresh(server);
            // B's next refresh fetches only the new lot, bringing fetched from 3 to 4, and puts it
            // first.
            h.m_246336_(b.open(server).size() == 4 && db.fetched == 4
                            && b.open(server).get(0).id.equals(fourth),
                    "B fetched only the new lot, and has it first: " + db.fetched);

            // A sale on A: the id leaves B's copy without a fetch.
            h.m_246336_(buy(server, buyer, "Bram", fourth).ok(), "Bram buys it on A");
            // The sale removes the id from the database's open ids; B drops it from its copy
            // without fetching, so fetched stays 4.
            b.refresh(server);
            h.m_246336_(b.open(server).size() == 3 && db.fetched == 4,
                    "the sold lot left B's copy with nothing fetched");

            // Refreshes asked while one is queued are folded together.
            List<Runnable> queue = new ArrayList<>();
            // C queues its work, so three refreshes asked before drain can share reads.
            NetworkMarket c = new NetworkMarket(db, queue::add, Runnable::run, () -> { },
                    server2 -> new MarketLedger());
            int reads = db.idReads;
            c.refresh(server);
            c.refresh(server);
            c.refresh(server);
            drain(queue);
            // The three refreshes cost two id reads, not three, and C ends up with the three open
            // lots.
            h.m_246336_(db.idReads == reads + 2 && c.open(server).size() == 3,
                    "two reads for three asks: " + (db.idReads - reads));

            // Expiry: A closes its own lots; a lot listed elsewhere is left to its server.
            long ownEnd = 0L;
            // ownEnd is the latest end among A's own lots, so a time just after it has ended them
            // all.
            for (MarketLot l : a.open(server)) {
                ownEnd = Math.max(ownEnd, l.endsMs);
            }
            // A lot marked as listed elsewhere, ending one minute after A's lots; A must leave it
            // to its own server at first.
            MarketLot foreign = new MarketLot("foreign1", seller, "Sella",
                    List.of(new ItemStack(Items.f_42417_)), 30L, now[0], ownEnd + 60_000L,
                    "elsewhere");
            db.lots.put(foreign.id, foreign);
            a.refresh(server);
            // Just past every own lot's end but before the foreign lot's end.
            now[0] = ownEnd + 1;
            notices[0] = 0;
            boxes.clear();
            // A closes its three lots in one sweep, with one change notice for the sweep and one
            // box notice for each closed lot.
            Market.expireDue(server);
            h.m_246336_(db.lots.size() == 1 && db.lots.containsKey(foreign.id)
                            && notices[0] == 1 && boxes.size() == 3,
                    "three own lots closed, one notice, three box notices: " + db.lots.size() + " "
                            + notices[0] + " " + boxes.size());
            // One millisecond past the foreign lot's end, A still leaves it for its own server.
            now[0] = foreign.endsMs + 1;
            Market.expireDue(server);
            h.m_246336_(db.lots.containsKey(foreign.id),
                    "just past its end: left to its own server");
            // Ten minutes and one millisecond past its end, any server closes the foreign lot; the
            // seller's box then holds four stacks, three own and one foreign.
            now[0] = foreign.endsMs + 600_000L + 1;
            Market.expireDue(server);
            h.m_246336_(db.lots.isEmpty() && db.box(seller) == 4,
                    "ten minutes on, any server closes the other server's lot");
        } finally {
            Market.useClock(null);
            Market.useStore(old);
        }
        h.m_177412_();
    }

    // ---------------------------------------------------------------- trade, single server --

    /** Starts a trade between two players on this server. */
    private static TradeSession start(GameTestHelper h, Player a, Player b) {
        // Both players join with no post; per the Trades.join calls in the block tests, the second
        // argument is the post position, and null still puts a player at a Trade Post for these
        // checks.
        Trades.join(a, null);
        Trades.join(b, null);
        h.m_246336_(Trades.ask(a, b.m_20148_()).equals("ok"), "the ask goes out");
        // b accepts a's ask, which starts the session; it is looked up by a's id, and both players
        // share it.
        h.m_246336_(Trades.answer(b, a.m_20148_(), true).equals("ok"), "the trade starts");
        return Trades.session(a.m_20148_()).orElseThrow();
    }

    /** Takes each player away from the Trade Post. */
    private static void leaveAll(Player... players) {
        for (Player p : players) {
            // Leaving with reason "closed" ends any trade and takes the player off the trader
            // list, so shared Trades state does not carry into the next test.
            Trades.leave(p, "closed");
        }
    }

    /**
     * A trade request lasts 30 seconds and only one may be out at a time; the trader list
     * holds the players at a Trade Post, never the viewer themself.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_requests_last_30_seconds_one_at_a_time(GameTestHelper h) {
        // Called only for its side effects; this test uses the Trades facade, not the server.
        server(h);
        Player a = h.m_177368_();
        Player b = h.m_177368_();
        Player c = h.m_177368_();
        long[] now = { 1_800_000_000_000L };
        Trades.useClock(() -> now[0]);
        try {
            Trades.join(a, null);
            Trades.join(b, null);
            // c never joined, so c cannot ask: "not_here".
            h.m_246336_(Trades.ask(c, a.m_20148_()).equals("not_here"),
                    "only a player at a Trade Post can ask");
            // Asking oneself gives "self", checked before the other player's presence.
            h.m_246336_(Trades.ask(a, a.m_20148_()).equals("self"), "nobody trades with themself");
            // c has not joined, so c cannot be asked: "away".
            h.m_246336_(Trades.ask(a, c.m_20148_()).equals("away"),
                    "only a player at a Trade Post can be asked");
            // A second ask while the first is pending gives "waiting", so only one request is out
            // at a time.
            h.m_246336_(Trades.ask(a, b.m_20148_()).equals("ok")
                            && Trades.ask(a, b.m_20148_()).equals("waiting"),
                    "one request out at a time");
            h.m_246336_(Trades.requestsTo(b.m_20148_()).size() == 1, "B has the request");
            // Declining answers "declined" and clears a's outgoing request.
            h.m_246336_(Trades.answer(b, a.m_20148_(), false).equals("declined")
                            && Trades.requestFrom(a.m_20148_()).isEmpty(),
                    "declining ends it");
            // A may ask again; after 30 seconds the request is gone.
            h.m_246336_(Trades.ask(a, b.m_20148_()).equals("ok"), "A can ask again");
            // Exactly 30000 ms after the ask, a tick removes the request, and a late accept
            // answers "gone".
            now[0] += 30000L;
            Trades.tick();
            h.m_246336_(Trades.requestFrom(a.m_20148_()).isEmpty()
                            && Trades.answer(b, a.m_20148_(), true).equals("gone"),
                    "after 30 seconds the request is gone");

            // Accepting starts the trade; a busy player cannot be asked.
            h.m_246336_(Trades.ask(a, b.m_20148_()).equals("ok")
                            && Trades.answer(b, a.m_20148_(), true).equals("ok"),
                    "accepted: the trade starts");
            h.m_246336_(Trades.busy(a.m_20148_()) && Trades.busy(b.m_20148_()), "both are busy");
            // c joins so that c can ask; a is in a trade, so the answer is "busy".
            Trades.join(c, null);
            h.m_246336_(Trades.ask(c, a.m_20148_()).equals("busy"),
                    "a busy player cannot be asked");

            // From c's side the list holds a and b, both marked busy, and not c.
            List<TradeHub.Trader> traders = Trades.traders(c.m_20148_());
            h.m_246336_(traders.size() == 2 && traders.stream().allMatch(TradeHub.Trader::busy),
                    "C sees A and B, both busy");
            // The list for a never includes a.
            h.m_246336_(Trades.traders(a.m_20148_()).stream().noneMatch(t -> t.id().equals(a.m_20148_())),
                    "nobody sees themself in the list");

            // A leaving ends the trade and takes A off the list.
            Trades.leave(a, "closed");
            // a leaving ends the trade, so b is free, and a is no longer present.
            h.m_246336_(!Trades.busy(b.m_20148_()) && Trades.present(a.m_20148_()).isEmpty(),
                    "A left: the trade ended and A is off the list");
        } finally {
            Trades.useClock(null);
            // Every player leaves in finally, even ones already gone, so a failed check does not
            // leave players present or busy.
            leaveAll(a, b, c);
        }
        h.m_177412_();
    }

    /**
     * Any change to either offer turns both READY lights off and stops a countdown; during the
     * countdown nothing can change; chat lines are cleaned and capped.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_any_change_drops_both_ready_and_the_countdown_locks(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player a = h.m_177368_();
        Player b = h.m_177368_();
        account(server, a.m_20148_(), "Ann", 1000L);
        // Ben has 50 pieces, less than the 100 he offers below, for the "short" case.
        account(server, b.m_20148_(), "Ben", 50L);
        long[] now = { 1_800_000_000_000L };
        Trades.useClock(() -> now[0]);
        try {
            TradeSession s = start(h, a, b);
            TradeSession.Side sa = s.side(a.m_20148_());
            TradeSession.Side sb = s.side(b.m_20148_());
            // Each player gets a menu on the shared session, bound to that player's side.
            TradeMenu ma = new TradeMenu(0, a.m_150109_(), s, sa);
            TradeMenu mb = new TradeMenu(0, b.m_150109_(), s, sb);

            // Diamonds shift-clicked in leave Ann's inventory; Ben sees them and cannot take them.
            a.m_150109_().m_6836_(9, new ItemStack(Items.f_42415_, 64));
            // The stack at inventory index 9 is shift-clicked through menu index 24, and the
            // checks show it moved into A's offer.
            ma.m_7648_(a, 24);
            h.m_246336_(sa.items().size() == 1 && a.m_150109_().m_18947_(Items.f_42415_) == 0,
                    "the Diamonds moved into A's offer");
            // Ben's menu index 12 shows A's stack but Ben cannot take it, so the other side's
            // offer is read-only.
            h.m_246336_(mb.m_38853_(12).m_7993_().m_150930_(Items.f_42415_)
                            && !mb.m_38853_(12).m_8010_(b),
                    "B sees them and cannot take them");

            // Totems and Totem Cores stay out of the offer.
            a.m_150109_().m_6836_(10, new ItemStack(ModItems.SHATTER_TOTEM.get()));
            // The totem is shift-clicked the same way but refused, so A's offer still holds one
            // stack, and menu index 5 refuses a Totem Core placed directly.
            ma.m_7648_(a, 25);
            h.m_246336_(sa.items().size() == 1
                            && !ma.m_38853_(5).m_5857_(new ItemStack(ModItems.TOTEM_CORE.get())),
                    "a totem or a Totem Core is refused");

            // Offering more pieces than one has is refused at READY.
            s.setPieces(sb, 100L);
            // The offer is checked against the balance when Ben readies, not when he sets it: 100
            // offered against 50 held gives "short".
            h.m_246336_(s.ready(sb).equals("short"), "Ben has 50 pieces, offers 100: refused");
            h.m_246336_(s.ready(sa).equals("ok") && sa.ready(), "A is ready");
            // Changing the pieces to 40 turns A's READY off, so any change to either side resets
            // both lights.
            s.setPieces(sb, 40L);
            h.m_246336_(!sa.ready(), "B changing the pieces turned A's READY off");
            // With both ready the session enters COUNTDOWN.
            h.m_246336_(s.ready(sa).equals("ok") && s.ready(sb).equals("ok")
                            && s.state() == TradeSession.State.COUNTDOWN,
                    "both ready: the countdown runs");

            // During the countdown nothing changes.
            a.m_150109_().m_6836_(11, new ItemStack(Items.f_42417_, 8));
            // During the countdown a shift-click into the offer does nothing, A cannot take from
            // slot 0, and setPieces answers "locked".
            ma.m_7648_(a, 26);
            h.m_246336_(sa.items().size() == 1 && !ma.m_38853_(0).m_8010_(a)
                            && s.setPieces(sa, 5L).equals("locked"),
                    "nothing changes during the countdown");
            // Un-readying stops the countdown: the state goes back to OPEN and only Ben's light
            // goes off.
            h.m_246336_(s.unready(sb).equals("ok")
                            && s.state() == TradeSession.State.OPEN && !sb.ready(),
                    "un-ready stops the countdown");
            h.m_246336_(sa.ready(), "A is still ready");

            // Taking the Diamonds back out turns both lights off.
            ma.m_7648_(a, 0);
            // Taking the stack back out through menu index 0 empties A's offer, returns all 64,
            // and turns both lights off.
            h.m_246336_(!sa.ready() && !sb.ready() && sa.items().isEmpty()
                            && a.m_150109_().m_18947_(Items.f_42415_) == 64,
                    "taking the Diamonds back out turned both lights off");

            // A change to an offer during the countdown stops it.
            sa.offer.m_6836_(0, new ItemStack(Items.f_42415_, 64));
            // Both ready again, by writing straight to the offer container and readying.
            s.ready(sa);
            s.ready(sb);
            h.m_246336_(s.state() == TradeSession.State.COUNTDOWN, "counting down again");
            // Writing to Ben's offer container directly stops the countdown and turns both lights
            // off, so the session reacts to the container itself, not only to menu clicks.
            sb.offer.m_6836_(0, new ItemStack(Items.f_42329_, 1));
            h.m_246336_(!sa.ready() && !sb.ready() && s.state() == TradeSession.State.OPEN,
                    "the change stopped the countdown and turned both lights off");
            now[0] += 5000L;
            // Five seconds later a tick makes no trade, since the countdown stopped.
            Trades.tick();
            h.m_246336_(s.state() == TradeSession.State.OPEN, "no trade happens after a stopped countdown");

            // Chat lines lose colour codes and trailing spaces and are capped in length.
            s.say(sa, "\u00a7chello   ");
            // A colour code and trailing spaces are stripped from the first line, and a
            // 300-character line is cut to 120 characters.
            s.say(sb, "x".repeat(300));
            List<TradeSession.Line> chat = s.chat();
            h.m_246336_(chat.stream().anyMatch(l -> l.text().equals("hello"))
                            && chat.stream().anyMatch(l -> l.text().length() == 120),
                    "chat lines are cleaned and capped: " + chat);
        } finally {
            Trades.useClock(null);
            leaveAll(a, b);
        }
        h.m_177412_();
    }

    /** Five seconds after both are ready, the items and pieces cross over. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_completes_after_the_countdown_and_moves_items_and_pieces(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player a = h.m_177368_();
        Player b = h.m_177368_();
        account(server, a.m_20148_(), "Ann", 1000L);
        account(server, b.m_20148_(), "Ben", 1000L);
        long t0 = 1_800_000_000_000L;
        long[] now = { t0 };
        Trades.useClock(() -> now[0]);
        List<TradeEvent.Completed> done = new ArrayList<>();
        Consumer<TradeEvent.Completed> listener = done::add;
        // Completed events are collected through a bus listener, removed in finally.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TradeEvent.Completed.class, listener);
        try {
            TradeSession s = start(h, a, b);
            TradeSession.Side sa = s.side(a.m_20148_());
            TradeSession.Side sb = s.side(b.m_20148_());
            sa.offer.m_6836_(0, new ItemStack(Items.f_42415_, 64));
            sb.offer.m_6836_(0, new ItemStack(Items.f_42616_, 1));
            // Ben offers 250 pieces along with his item.
            s.setPieces(sb, 250L);

            s.ready(sa);
            s.ready(sb);
            // The countdown started at t0 when both readied; at t0 + 4999 a tick leaves it
            // running.
            now[0] = t0 + 5000L - 1;
            Trades.tick();
            h.m_246336_(s.state() == TradeSession.State.COUNTDOWN, "not before 5 seconds");

            // At exactly t0 + 5000 the tick completes the trade, so the countdown lasts 5000 ms
            // inclusive.
            now[0] = t0 + 5000L;
            Trades.tick();
            h.m_246336_(s.state() == TradeSession.State.DONE && !Trades.busy(a.m_20148_()), "the trade is made");
            // Each side's items reached the other player's inventory.
            h.m_246336_(a.m_150109_().m_18947_(Items.f_42616_) == 1
                            && b.m_150109_().m_18947_(Items.f_42415_) == 64,
                    "the items crossed over");
            h.m_246336_(sa.items().isEmpty() && sb.items().isEmpty(), "the offers are empty");
            // Worked numbers: Ann 1000 + 250 = 1250, Ben 1000 - 250 = 750.
            h.m_246336_(Bank.pieces(server, a.m_20148_()) == 1250L
                            && Bank.pieces(server, b.m_20148_()) == 750L,
                    "Ben paid Ann 250 pieces");
            // One Completed event with Ann as first, Ben's 250 pieces, and the one stack Ann gave.
            h.m_246336_(done.stream().anyMatch(e -> e.getFirst().equals(a.m_20148_())
                            && e.getSecondPieces() == 250L && e.getFirstGave().size() == 1),
                    "one Completed event");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
            Trades.useClock(null);
            leaveAll(a, b);
        }
        h.m_177412_();
    }

    /**
     * Room is worked out stack by stack, topping up part stacks; when the receiver is short of
     * room at the end of the countdown, nothing moves and the trade opens again.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_space_is_worked_out_and_nothing_moves_when_short(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player a = h.m_177368_();
        Player b = h.m_177368_();
        account(server, a.m_20148_(), "Ann", 1000L);
        account(server, b.m_20148_(), "Ben", 1000L);
        long t0 = 1_800_000_000_000L;
        long[] now = { t0 };
        Trades.useClock(() -> now[0]);
        try {
            // Ben's inventory is full except one stack of 32 Diamonds.
            Inventory binv = b.m_150109_();
            for (int i = 0; i < binv.f_35974_.size(); i++) {
                // Every entry of Ben's f_35974_ holds a full stack first.
                binv.f_35974_.set(i, new ItemStack(Items.f_41905_, 64));
            }
            // Index 3 is then set to a stack of 32 of the item to be offered, so the only room is
            // topping up that stack.
            binv.f_35974_.set(3, new ItemStack(Items.f_42415_, 32));
            // fits counts the stacks that fit: 32 more tops 32 up to 64, so 1 fits; 33 would need
            // more than the 32 left in that stack and there is no free slot, so 0 fit.
            h.m_246336_(TradeSession.fits(binv, List.of(new ItemStack(Items.f_42415_, 32))) == 1,
                    "32 Diamonds top up the part stack");
            h.m_246336_(TradeSession.fits(binv, List.of(new ItemStack(Items.f_42415_, 33))) == 0,
                    "33 do not");

            // One free slot; Ann offers three stacks.
            binv.f_35974_.set(3, ItemStack.f_41583_);
            // Index 3 was just emptied, so Ben has exactly one free slot when the trade starts.
            TradeSession s = start(h, a, b);
            TradeSession.Side sa = s.side(a.m_20148_());
            TradeSession.Side sb = s.side(b.m_20148_());
            sa.offer.m_6836_(0, new ItemStack(Items.f_42415_, 64));
            sa.offer.m_6836_(1, new ItemStack(Items.f_42417_, 64));
            // Three full stacks of different items, so only one can go in the one free slot.
            sa.offer.m_6836_(2, new ItemStack(Items.f_42416_, 64));
            // Ann also offers 100 pieces, to show the pieces stay put when the room check fails.
            s.setPieces(sa, 100L);
            s.ready(sa);
            s.ready(sb);

            now[0] = t0 + 5000L;
            // At the end of the countdown the room check fails: back to OPEN and both lights off.
            Trades.tick();
            h.m_246336_(s.state() == TradeSession.State.OPEN && !sa.ready() && !sb.ready(),
                    "Ben has room for 1 of 3: back to open, both lights off");
            // Nothing moved: all three stacks are still in Ann's offer and Ben has none of them.
            h.m_246336_(sa.items().size() == 3 && binv.m_18947_(Items.f_42415_) == 0,
                    "nothing moved");
            h.m_246336_(Bank.pieces(server, a.m_20148_()) == 1000L
                            && Bank.pieces(server, b.m_20148_()) == 1000L,
                    "no pieces moved");
            // A system line, with an empty name, reports the room found, 1 of 3.
            h.m_246336_(s.chat().stream().anyMatch(l -> l.name().isEmpty()
                            && l.text().contains("1") && l.text().contains("3")),
                    "the note names the room: " + s.chat());
        } finally {
            Trades.useClock(null);
            leaveAll(a, b);
        }
        h.m_177412_();
    }

    /**
     * A cancelled trade gives each offer back to its owner; what does not fit is dropped at the
     * player's feet. Walking away from the post and closing the screen cancels too.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_cancel_gives_the_items_back_and_drops_what_does_not_fit(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player a = h.m_177368_();
        Player b = h.m_177368_();
        account(server, a.m_20148_(), "Ann", 1000L);
        account(server, b.m_20148_(), "Ben", 1000L);
        try {
            TradeSession s = start(h, a, b);
            TradeSession.Side sa = s.side(a.m_20148_());
            TradeSession.Side sb = s.side(b.m_20148_());
            // A unique name, so the dropped apples can be told apart from any other item.
            String mark = "Trade gametest " + UUID.randomUUID();
            // This stack gets a random name, so the dropped entity found later can only be this
            // one.
            ItemStack marked = new ItemStack(Items.f_42410_, 3);
            marked.m_41714_(Component.m_237113_(mark));
            // Ann offers 7 of one item and the 3 named ones; Ben offers 2.
            sa.offer.m_6836_(0, new ItemStack(Items.f_42415_, 7));
            sa.offer.m_6836_(1, marked);
            sb.offer.m_6836_(0, new ItemStack(Items.f_42616_, 2));
            // Ann's inventory is full except one slot.
            Inventory inv = a.m_150109_();
            // Every entry of Ann's f_35974_ but index 0 is filled, so one offer stack can come
            // back and the other cannot.
            for (int i = 1; i < inv.f_35974_.size(); i++) {
                inv.f_35974_.set(i, new ItemStack(Items.f_41905_, 64));
            }
            inv.f_35974_.set(0, ItemStack.f_41583_);

            // Ann leaving with reason "left" cancels the trade and frees Ben.
            Trades.leave(a, "left");
            h.m_246336_(s.state() == TradeSession.State.CANCELLED && !Trades.busy(b.m_20148_()),
                    "A leaving cancelled the trade");
            // Ben's offer goes back to Ben.
            h.m_246336_(b.m_150109_().m_18947_(Items.f_42616_) == 2, "Ben's Emeralds are back");
            // The first offer stack, 7 items, takes the free slot at index 0.
            h.m_246336_(inv.f_35974_.get(0).m_150930_(Items.f_42415_) && inv.f_35974_.get(0).m_41613_() == 7,
                    "the Diamonds went into the free slot");
            // The named stack did not fit, so it must be an item entity in the level; the search
            // filters on the unique name.
            h.m_246336_(!h.m_177100_().m_143280_(EntityType.f_20461_,
                            e -> e.m_32055_().m_41786_().getString().equals(mark)).isEmpty(),
                    "the apples that did not fit dropped at Ann's feet");
            // The slot is freed again so the second part of the test starts with room.
            inv.f_35974_.set(0, ItemStack.f_41583_);

            // Ann's post is 20 blocks away: the screen is no longer valid, and closing it cancels.
            TradeSession s2 = start(h, a, b);
            // Ann rejoins with her post 20 blocks east of where she stands, so her menu must see
            // she is too far.
            Trades.join(a, GlobalPos.m_122643_(h.m_177100_().m_46472_(),
                    a.m_20183_().m_7918_(20, 0, 0)));
            TradeMenu ma = new TradeMenu(0, a.m_150109_(), s2, s2.side(a.m_20148_()));
            // The menu reports itself no longer valid; the message gives more than 8 blocks as the
            // limit.
            h.m_246336_(!ma.m_6875_(a), "more than 8 blocks from the post: the screen closes");
            // Closing the menu cancels the trade, as walking away and closing the screen would.
            ma.m_6877_(a);
            h.m_246336_(s2.state() == TradeSession.State.CANCELLED, "closing it cancelled the trade");
        } finally {
            leaveAll(a, b);
        }
        h.m_177412_();
    }

    // -------------------------------------------------------------------- the network trade --

    /**
     * Carries messages between hubs through a queue that {@link #pump()} delivers. {@code cut}
     * drops every message, {@code drop} every message of the named types.
     */
    private static final class Loop {
        /**
         * The hubs that can receive; a message is never delivered back to the hub that sent it.
         */
        final List<TradeHub> hubs = new ArrayList<>();
        /**
         * Deliveries wait here until pump runs them, so a test can look at state between sending
         * and receiving.
         */
        final List<Runnable> queue = new ArrayList<>();
        /**
         * With cut set, every message is dropped at send time, as if the line between servers were
         * broken.
         */
        boolean cut;
        /**
         * Message types to drop, matched against each message's "t" string, so a test can lose one
         * kind of message.
         */
        final Set<String> drop = new HashSet<>();

        TradeLink from(String server) {
            // The link for one sender: it gets a target id and a tag, where "*" sends to every
            // other hub and a server id to that hub only.
            return (to, m) -> {
                if (cut || drop.contains(m.m_128461_("t"))) {
                    return;
                }
                for (TradeHub hub : hubs) {
                    if (hub.serverId().equals(server)) {
                        continue;
                    }
                    if (to.equals("*") || to.equals(hub.serverId())) {
                        // The tag is copied at send time, so a change the sender makes later does
                        // not reach a delivery still waiting.
                        CompoundTag copy = m.m_6426_();
                        queue.add(() -> hub.onMessage(server, copy));
                    }
                }
            };
        }

        void pump() {
            // Bounded, so a message loop cannot run forever.
            for (int i = 0; i < 500 && !queue.isEmpty(); i++) {
                // At most 500 deliveries per pump, so hubs answering each other without end cannot
                // hang the test; anything left waits for the next pump.
                queue.remove(0).run();
            }
        }
    }

    /**
     * A {@link TradeDb} held in memory: settlements, escrow, outcomes and pending deliveries.
     * Switches make it unreachable, lose answers after a write, or fail an escrow commit.
     */
    private static final class FakeTradeDb implements TradeDb {
        /**
         * down: every call throws Untouched before touching anything.
         */
        boolean down;
        /**
         * loseEscrow: the next escrow is written but its call throws.
         */
        boolean loseEscrow;
        /**
         * loseSettle: the next successful settlement is written but its call throws.
         */
        boolean loseSettle;
        /**
         * failEscrow: the next escrow writes nothing and throws, so the caller cannot tell it from
         * a lost answer.
         */
        boolean failEscrow;
        /**
         * downAfter: the next lost or failed call also takes the database down.
         */
        boolean downAfter;
        /**
         * Escrow keys ever written, as "attempt/owner"; entries are never removed, so
         * recoverEscrow can report an escrow even after its items left.
         */
        final Set<String> escrowed = new HashSet<>();

        private void check() throws SQLException {
            if (down) {
                // Untouched tells the caller the call never reached the database, unlike the plain
                // exceptions from lost.
                throw new MarketDb.Untouched("down (gametest)");
            }
        }

        /**
         * Builds the exception for a lost answer or failed commit, and moves the database down
         * when downAfter is set, clearing it so only one failure does so.
         */
        private SQLException lost(String what) {
            down = downAfter;
            downAfter = false;
            return new SQLException(what + " (gametest)");
        }

        @Override
        public Recovered recoverEscrow(String attempt, UUID owner) throws Exception {
            // Recovery first fixes the outcome: an attempt with no outcome is recorded as aborted,
            // and one already done stays done.
            check();
            String outcome = decideAbort(attempt);
            // was tells whether this owner's escrow was ever written, so the caller can tell a
            // real escrow from one that never arrived.
            boolean was = escrowed.contains(attempt + "/" + owner);
            if (!outcome.equals("aborted")) {
                // A done attempt hands nothing back, because settlement already moved the escrow
                // to its new owner's pending list.
                return new Recovered(outcome, was, List.of());
            }
            // An aborted attempt returns the escrowed items, taking them out so a second recovery
            // returns nothing.
            return new Recovered("aborted", was, takeEscrow(attempt, owner));
        }

        final Map<UUID, Long> pieces = new HashMap<>();
        /**
         * The first outcome recorded for each attempt, "done" or "aborted"; it never changes once
         * written.
         */
        final Map<String, String> outcomes = new HashMap<>();
        /**
         * Escrowed stacks by "attempt/owner", in the order written, so sweep meets older rows
         * first.
         */
        final Map<String, List<ItemStack>> escrow = new LinkedHashMap<>();
        /**
         * When each escrow row was written, from the test clock; sweep uses it to skip young rows.
         */
        final Map<String, Long> escrowMs = new HashMap<>();
        /**
         * Items waiting for a player by id, delivered through takePending.
         */
        final Map<UUID, List<ItemStack>> pending = new HashMap<>();

        /** The test's clock, used to stamp escrow rows. */
        final long[] clock;

        FakeTradeDb(long[] clock) {
            // The clock array is shared with the test and hubs, so escrow stamps follow the test's
            // time.
            this.clock = clock;
        }

        long bal(UUID id) {
            return pieces.getOrDefault(id, 0L);
        }

        int pendingFor(UUID id) {
            return pending.getOrDefault(id, List.of()).size();
        }

        @Override
        public Settled settle(String attempt, UUID a, long aPieces, UUID b, long bPieces,
                List<ItemStack> hostItems, UUID hostItemsTo, UUID escrowOwner, UUID escrowTo)
                throws Exception {
            check();
            // The settlement is applied first, then the answer may be lost, so a lost answer here
            // always means the settlement happened.
            Settled s = settleNow(attempt, a, aPieces, b, bPieces, hostItems, hostItemsTo, escrowOwner,
                    escrowTo);
            // The settlement is written, but its answer may be lost.
            if (loseSettle && s.ok()) {
                loseSettle = false;
                throw lost("settle answer lost");
            }
            return s;
        }

        private Settled settleNow(String attempt, UUID a, long aPieces, UUID b, long bPieces,
                List<ItemStack> hostItems, UUID hostItemsTo, UUID escrowOwner, UUID escrowTo) {
            // Any outcome already recorded, done or aborted, makes a repeat call move nothing and
            // report "aborted" with -1 balances.
            if (outcomes.containsKey(attempt)) {
                return new Settled("aborted", -1, -1); // already decided: nothing moves
            }
            // Each side must cover its own offer: a short of a gives "short_a" and a short of b
            // gives "short_b", both before anything moves.
            if (bal(a) < aPieces) {
                return new Settled("short_a", -1, -1);
            }
            if (bal(b) < bPieces) {
                return new Settled("short_b", -1, -1);
            }
            // The outcome is recorded before the pieces move, so no later call can settle the same
            // attempt again.
            outcomes.put(attempt, "done");
            // Each side pays its own offer and gets the other's. Example: Ann 1000 offering 0 and
            // Ben 1000 offering 200 end at 1200 and 800.
            pieces.put(a, bal(a) - aPieces + bPieces);
            pieces.put(b, bal(b) - bPieces + aPieces);
            // The host server's items go to the other player's pending list as copies, so later
            // changes on the host do not reach them.
            if (hostItemsTo != null) {
                hostItems.forEach(x -> pending.computeIfAbsent(hostItemsTo, k -> new ArrayList<>()).add(x.m_41777_()));
            }
            // The remote side's escrow is moved whole into the receiver's pending list under the
            // same attempt.
            if (escrowOwner != null && escrowTo != null) {
                List<ItemStack> e = escrow.remove(attempt + "/" + escrowOwner);
                if (e != null) {
                    pending.computeIfAbsent(escrowTo, k -> new ArrayList<>()).addAll(e);
                }
            }
            // A successful settlement reports both new balances.
            return new Settled("ok", bal(a), bal(b));
        }

        @Override
        public void escrow(String attempt, UUID owner, List<ItemStack> items) throws Exception {
            check();
            // A failed commit writes nothing and clears itself, so only one escrow fails.
            if (failEscrow) {
                failEscrow = false;
                throw lost("escrow commit failed"); // nothing written
            }
            // Items are appended under "attempt/owner", stamped with the clock, and marked in
            // escrowed, all before the answer can be lost.
            escrow.computeIfAbsent(attempt + "/" + owner, k -> new ArrayList<>()).addAll(items);
            escrowMs.put(attempt + "/" + owner, clock[0]);
            escrowed.add(attempt + "/" + owner);
            if (loseEscrow) {
                loseEscrow = false;
                // The escrow is written in full before this exception, which is what makes a lost
                // escrow answer different from a failed one.
                throw lost("escrow answer lost"); // written all the same
            }
        }

        @Override
        public String decideAbort(String attempt) throws Exception {
            // Goes through check, so it fails while the database is down like any other call.
            check();
            // The first outcome recorded for an attempt stands.
            return outcomes.computeIfAbsent(attempt, k -> "aborted");
        }

        @Override
        public List<ItemStack> takeEscrow(String attempt, UUID owner) throws Exception {
            check();
            // Escrow leaves only for an aborted attempt; for a done or undecided attempt this
            // returns nothing and leaves the row.
            if (!"aborted".equals(outcomes.get(attempt))) {
                return List.of();
            }
            List<ItemStack> e = escrow.remove(attempt + "/" + owner);
            // An escrow already taken gives an empty list, so a second take cannot duplicate
            // items.
            return e == null ? List.of() : e;
        }

        @Override
        public List<ItemStack> takePending(UUID player) throws Exception {
            check();
            // Removes the whole pending list, so the same items are never handed out twice.
            List<ItemStack> p = pending.remove(player);
            return p == null ? List.of() : p;
        }

        @Override
        public int sweep(long beforeMs) throws Exception {
            check();
            int n = 0;
            for (String key : new ArrayList<>(escrow.keySet())) {
                // A row stamped at or after beforeMs is too young and stays.
                if (escrowMs.getOrDefault(key, 0L) >= beforeMs) {
                    continue; // too young
                }
                // The key is split at its first '/', giving the attempt before it and the owner's
                // UUID after it.
                String attempt = key.substring(0, key.indexOf('/'));
                // A done attempt keeps its escrow where the settlement put it.
                if (!decideAbort(attempt).equals("aborted")) {
                    continue;
                }
                UUID owner = UUID.fromString(key.substring(key.indexOf('/') + 1));
                List<ItemStack> e = escrow.remove(key);
                // The aborted escrow goes to its owner's pending list, and the count returned is
                // the number of stacks moved.
                pending.computeIfAbsent(owner, k -> new ArrayList<>()).addAll(e);
                n += e.size();
            }
            return n;
        }
    }

    private record Two(Loop loop, FakeTradeDb db, TradeHub h1, TradeHub h2, Player ann, Player ben, long[] now) {

        /**
         * One step for both servers: each hub ticks, then the messages their ticks sent are
         * delivered.
         */
        void tick() {
            h1.tick();
            h2.tick();
            loop.pump();
        }

        void at(long ms) {
            // Sets the shared clock and then steps, so both hubs see the same time in the same
            // step.
            now[0] = ms;
            tick();
        }
    }

    /** Two hubs on one database, Ann joined on s1 and Ben on s2. */
    private static Two two(GameTestHelper h) {
        MinecraftServer server = server(h);
        // One time for both hubs and the database; tests move it through Two.at.
        long[] now = { 1_800_000_000_000L };
        Loop loop = new Loop();
        FakeTradeDb db = new FakeTradeDb(now);
        TradeHub h1 = new TradeHub("s1");
        TradeHub h2 = new TradeHub("s2");
        loop.hubs.add(h1);
        loop.hubs.add(h2);
        // Each hub sends through a link that knows its own id, shares the one database, and runs
        // its work with Runnable::run, so database calls finish inside a tick.
        h1.connect("s1", loop.from("s1"), db, Runnable::run, Runnable::run);
        h2.connect("s2", loop.from("s2"), db, Runnable::run, Runnable::run);
        h1.useClock(() -> now[0]);
        h2.useClock(() -> now[0]);
        Player ann = h.m_177368_();
        Player ben = h.m_177368_();
        // Bank and database both start at 1000 pieces for each player, so local and network
        // balances can be compared.
        account(server, ann.m_20148_(), "Ann", 1000L);
        account(server, ben.m_20148_(), "Ben", 1000L);
        db.pieces.put(ann.m_20148_(), 1000L);
        db.pieces.put(ben.m_20148_(), 1000L);
        // Ann joins on s1 and Ben on s2, with no post.
        h1.join(ann, null);
        h2.join(ben, null);
        Two t = new Two(loop, db, h1, h2, ann, ben, now);
        // One step carries each hub's presence to the other, so each sees the other player as a
        // trader.
        t.tick(); // the presence reaches both hubs
        return t;
    }

    /** Ann asks Ben across servers and Ben accepts; returns the session on s1. */
    private static TradeSession startAcross(GameTestHelper h, Two t) {
        // Before asking, Ann must see Ben in her list, marked as on s2.
        h.m_246336_(t.h1().traders(t.ann().m_20148_()).stream()
                        .anyMatch(x -> x.id().equals(t.ben().m_20148_()) && x.server().equals("s2")),
                "Ann sees Ben on s2");
        h.m_246336_(t.h1().ask(t.ann(), t.ben().m_20148_()).equals("ok"), "Ann asks");
        // The pump delivers the ask to s2 before Ben answers it.
        t.loop().pump();
        h.m_246336_(t.h2().requestsTo(t.ben().m_20148_()).size() == 1, "the request reached s2");
        h.m_246336_(t.h2().answer(t.ben(), t.ann().m_20148_(), true).equals("ok"), "Ben accepts");
        // The second pump carries the acceptance back; s2 then holds Ben's side as a RemoteTrade,
        // while the session itself runs on s1.
        t.loop().pump();
        h.m_246336_(t.h2().trade(t.ben().m_20148_()).orElse(null) instanceof RemoteTrade,
                "s2 holds Ben's side");
        return t.h1().session(t.ann().m_20148_()).orElseThrow();
    }

    /** Fills both offers, readies both sides and checks the countdown runs on both hubs. */
    private static Trade fillAndReady(GameTestHelper h, Two t, TradeSession s) {
        // Ben's side on s2 is reached through its Trade, which stands for the session s1 runs.
        Trade rt = t.h2().trade(t.ben().m_20148_()).orElseThrow();
        s.side(t.ann().m_20148_()).offer.m_6836_(0, new ItemStack(Items.f_42415_, 64));
        // Ben's offer is filled on s2 through mine, and 200 pieces set through setPieces.
        rt.mine(t.ben().m_20148_()).m_6836_(0, new ItemStack(Items.f_42616_, 3));
        rt.setPieces(t.ben().m_20148_(), 200L);
        // The pump carries Ben's changes to s1, so s1's session sees one stack and 200 pieces.
        t.loop().pump();
        h.m_246336_(s.side(t.ben().m_20148_()).items().size() == 1
                        && s.side(t.ben().m_20148_()).pieces() == 200L,
                "s1 sees Ben's offer");
        h.m_246336_(s.ready(t.ann().m_20148_()).equals("ok")
                        && rt.ready(t.ben().m_20148_()).equals("ok"),
                "both ready");
        // Two steps let the ready states reach both hubs and the countdown start and lock Ben's
        // side on s2.
        t.tick();
        t.tick();
        h.m_246336_(s.state() == TradeSession.State.COUNTDOWN && rt.locked(),
                "the countdown runs and locks Ben's side too: " + s.state() + " ann "
                        + s.side(t.ann().m_20148_()).ready() + " ben "
                        + s.side(t.ben().m_20148_()).ready() + " locked " + rt.locked() + " chat " + s.chat());
        return rt;
    }

    /** A trade across servers hands the items and pieces over once, in one settlement. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_across_servers_hands_over_once(GameTestHelper h) {
        Two t = two(h);
        UUID ann = t.ann().m_20148_();
        UUID ben = t.ben().m_20148_();
        try {
            TradeSession s = startAcross(h, t);
            Trade rt = fillAndReady(h, t, s);

            // Five seconds after the countdown began, the step runs the settlement across both
            // servers.
            t.at(t.now()[0] + 5000);
            h.m_246336_(s.state() == TradeSession.State.DONE && rt.finished(),
                    "the trade is done on both servers");
            // Each player has the other's items, once.
            h.m_246336_(t.ann().m_150109_().m_18947_(Items.f_42616_) == 3
                            && t.ben().m_150109_().m_18947_(Items.f_42415_) == 64,
                    "the items crossed over, once");
            // Neither player kept their own offer, so the items were not copied.
            h.m_246336_(t.ann().m_150109_().m_18947_(Items.f_42415_) == 0
                            && t.ben().m_150109_().m_18947_(Items.f_42616_) == 0,
                    "and nobody kept their own");
            // Worked numbers: Ann 1000 + 200 = 1200 and Ben 1000 - 200 = 800 in the database, and
            // Ann's bank copy follows.
            h.m_246336_(t.db().bal(ann) == 1200L && t.db().bal(ben) == 800L
                            && Bank.pieces(server(h), ann) == 1200L,
                    "Ben paid Ann 200 in one transaction");
            // No escrow and no pending items left, and a done outcome recorded.
            h.m_246336_(t.db().escrow.isEmpty() && t.db().pending.isEmpty()
                            && t.db().outcomes.containsValue("done"),
                    "no escrow or pending left, one done row");
            h.m_246336_(!t.h1().busy(ann) && !t.h2().busy(ben), "both are free again");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        h.m_177412_();
    }

    /** Room is checked against Ben's inventory on s2; with no room nothing moves. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_across_servers_checks_room_on_the_other_server(GameTestHelper h) {
        Two t = two(h);
        try {
            TradeSession s = startAcross(h, t);
            Inventory inv = t.ben().m_150109_();
            // Ben's inventory is completely full before the trade fills, so no stack from Ann can
            // fit.
            for (int i = 0; i < inv.f_35974_.size(); i++) {
                inv.f_35974_.set(i, new ItemStack(Items.f_41905_, 64));
            }
            Trade rt = fillAndReady(h, t, s);

            t.at(t.now()[0] + 5000);

            h.m_246336_(s.state() == TradeSession.State.OPEN && !s.side(t.ann().m_20148_()).ready(),
                    "Ben has no room: back to open, the lights off");
            // The room check fails before any escrow, so no escrow row and no outcome exist.
            h.m_246336_(t.db().escrow.isEmpty() && t.db().outcomes.isEmpty(),
                    "nothing went into escrow");
            // Both offers are where they were: Ann's on s1, Ben's in his offer on s2.
            h.m_246336_(s.side(t.ann().m_20148_()).items().size() == 1
                            && rt.mine(t.ben().m_20148_()).m_8020_(0).m_150930_(Items.f_42616_),
                    "both offers are where they were");
            // The system line names Ben's room against what Ann offers: 0 of 1.
            h.m_246336_(s.chat().stream().anyMatch(l -> l.name().isEmpty()
                            && l.text().contains("0") && l.text().contains("1")),
                    "the note names Ben's room: " + s.chat());
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        h.m_177412_();
    }

    /**
     * When s2 goes quiet after escrowing, s1 aborts the attempt in the database and both sides
     * get their items back, once.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_across_servers_gives_everything_back_when_a_server_goes_quiet(GameTestHelper h) {
        Two t = two(h);
        UUID ann = t.ann().m_20148_();
        UUID ben = t.ben().m_20148_();
        try {
            TradeSession s = startAcross(h, t);
            Trade rt = fillAndReady(h, t, s);

            // The "escrowed" message never arrives, then the line is cut.
            t.loop().drop.add("escrowed");
            // end is when the countdown finishes, five seconds from now.
            long end = t.now()[0] + 5000;
            // Ben's escrow is written but its "escrowed" message is dropped, so s1 waits in
            // SETTLING.
            t.at(end);
            h.m_246336_(s.state() == TradeSession.State.SETTLING && t.db().escrow.size() == 1,
                    "Ben's Emeralds are in escrow, s1 waits");
            // From here no message gets through at all.
            t.loop().cut = true;

            // Ten seconds without news: s1 records the attempt as aborted in the database.
            t.at(end + 10000L);
            h.m_246336_(t.db().outcomes.containsValue("aborted"),
                    "s1 gave the attempt up in the database");
            // A further ten seconds and one millisecond later, s1 cancels and gives Ann back her
            // offer.
            t.at(end + 10000L + 10000L + 1L);
            h.m_246336_(s.state() == TradeSession.State.CANCELLED
                            && t.ann().m_150109_().m_18947_(Items.f_42415_) == 64,
                    "s1 heard nothing more: Ann has her Diamonds back");

            // s2 reads the outcome from the database itself.
            t.at(end + 20000L);
            // s2 reads the aborted outcome from the database itself and gives Ben his escrowed
            // items back.
            h.m_246336_(rt.finished() && t.ben().m_150109_().m_18947_(Items.f_42616_) == 3,
                    "s2 read the outcome itself: Ben has his Emeralds back");
            // Nothing left in escrow or pending, and both balances still 1000, so no pieces moved.
            h.m_246336_(t.db().escrow.isEmpty() && t.db().pending.isEmpty()
                            && t.db().bal(ann) == 1000L && t.db().bal(ben) == 1000L,
                    "nothing doubled, nothing lost, no pieces moved");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        h.m_177412_();
    }

    /**
     * The outcome message is lost: s2 reads "done" from the database itself and delivers once;
     * the sweep sends an old aborted escrow home.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_across_servers_finishes_when_the_done_message_is_lost(GameTestHelper h) {
        Two t = two(h);
        UUID ben = t.ben().m_20148_();
        try {
            TradeSession s = startAcross(h, t);
            Trade rt = fillAndReady(h, t, s);

            // The outcome message is dropped, so s2 does not hear the trade finished.
            t.loop().drop.add("outcome");
            long end = t.now()[0] + 5000;
            // s1 finishes and gives Ann Ben's items; Ann's offer went to Ben's pending list in the
            // database.
            t.at(end);
            h.m_246336_(s.state() == TradeSession.State.DONE
                            && t.ann().m_150109_().m_18947_(Items.f_42616_) == 3,
                    "s1 finished and gave Ann the Emeralds");
            // s2 has not heard: its side is still locked and unfinished, and one stack waits for
            // Ben.
            h.m_246336_(!rt.finished() && rt.locked() && t.db().pendingFor(ben) == 1,
                    "s2 never heard: Ben's Diamonds wait for him in the database");

            // Twenty seconds on, s2 reads "done" from the database, delivers to Ben, and the
            // pending list empties.
            t.at(end + 20000L);
            h.m_246336_(rt.finished() && t.ben().m_150109_().m_18947_(Items.f_42415_) == 64
                            && t.db().pending.isEmpty(),
                    "s2 read 'done' itself and delivered, once");

            // An escrow row of an attempt nobody finishes is aborted and sent home by the sweep.
            try {
                // An escrow row written directly for an attempt no hub runs, stamped with the
                // current clock.
                t.db().escrow("old-attempt", ben, List.of(new ItemStack(Items.f_42417_, 5)));
            } catch (Exception e) {
                h.m_177284_("the fake database failed: " + e);
            }
            // The clock moves 180001 ms past that stamp; per the check below, that is old enough
            // for the hubs' sweep.
            t.at(end + 20000L + 120000L + 60000L + 1L);
            // The sweep aborted the old attempt and sent its stack to Ben's pending list.
            h.m_246336_(t.db().escrow.isEmpty() && t.db().pendingFor(ben) == 1
                            && t.db().outcomes.get("old-attempt").equals("aborted"),
                    "the sweep sent the old escrow home");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        h.m_177412_();
    }

    /**
     * An escrow whose answer is lost, or whose commit failed, brings the items back once -
     * also when Ben has left the trade meanwhile.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_escrow_whose_answer_is_lost_comes_back_once(GameTestHelper h) {
        Two t = two(h);
        try {
            // Written but the answer lost: the attempt is aborted and the escrow taken back.
            TradeSession s = startAcross(h, t);
            Trade rt = fillAndReady(h, t, s);
            UUID ben = t.ben().m_20148_();
            // The escrow is written but its answer lost, while the database stays up.
            t.db().loseEscrow = true;
            t.at(t.now()[0] + 5000);
            h.m_246336_(t.db().escrow.isEmpty() && t.db().outcomes.containsValue("aborted")
                            && !t.db().outcomes.containsValue("done"),
                    "the attempt was aborted and its escrow taken out");
            // The attempt is aborted and the escrow taken back: Ben's offer holds 3 again, none
            // are in his inventory, and nothing waits pending.
            h.m_246336_(countIn(rt.mine(ben), Items.f_42616_) == 3
                            && t.ben().m_150109_().m_18947_(Items.f_42616_) == 0
                            && t.db().pending.isEmpty(),
                    "the Emeralds are back in Ben's offer, once");
            // The trade is open again with Ann's offer untouched.
            h.m_246336_(s.state() == TradeSession.State.OPEN
                            && countIn(s.side(t.ann().m_20148_()).offer, Items.f_42415_) == 64,
                    "the trade is open again and Ann still has her Diamonds in her offer");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        // The commit failed and the database went down: the items are held aside until it
        // can be asked.
        t = two(h);
        // A fresh pair of hubs, because the previous pair was stopped.
        try {
            TradeSession s = startAcross(h, t);
            Trade rt = fillAndReady(h, t, s);
            UUID ben = t.ben().m_20148_();
            // The escrow commit fails and the database goes down, so s2 cannot know whether the
            // escrow exists.
            t.db().failEscrow = true;
            t.db().downAfter = true;
            long at = t.now()[0] + 5000;
            t.at(at);
            // While the database cannot answer, Ben's items are in neither his offer, his
            // inventory nor escrow: they are held aside on s2.
            h.m_246336_(countIn(rt.mine(ben), Items.f_42616_) == 0
                            && t.ben().m_150109_().m_18947_(Items.f_42616_) == 0
                            && t.db().escrow.isEmpty(),
                    "while the database cannot say, the Emeralds are held aside");
            t.db().down = false;
            // With the database up again and five seconds later, s2 finds no escrow and returns
            // the held items: 3 in total between offer and inventory.
            t.at(at + 5001L);
            h.m_246336_(countIn(rt.mine(ben), Items.f_42616_) + t.ben().m_150109_().m_18947_(Items.f_42616_) == 3
                            && t.db().escrow.isEmpty() && t.db().pending.isEmpty(),
                    "never escrowed: the Emeralds came back from memory, once");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        // Written, the answer lost and the database down, and Ben leaves meanwhile.
        t = two(h);
        try {
            TradeSession s = startAcross(h, t);
            Trade rt = fillAndReady(h, t, s);
            UUID ben = t.ben().m_20148_();
            // The escrow is written and its answer lost, and the database goes down.
            t.db().loseEscrow = true;
            t.db().downAfter = true;
            long at = t.now()[0] + 5000;
            t.at(at);
            // Ben leaves after the failed escrow; his side is finished, yet the escrow row still
            // exists.
            rt.leave(ben, "closed", "");
            h.m_246336_(rt.finished() && t.ben().m_150109_().m_18947_(Items.f_42616_) == 0
                            && t.db().escrow.size() == 1,
                    "Ben left; the Emeralds are in escrow, not yet back");
            t.db().down = false;
            // Once the database is back, the ended trade is still settled: the escrow is aborted
            // and Ben gets his 3 back, once.
            t.at(at + 5001L);
            h.m_246336_(t.ben().m_150109_().m_18947_(Items.f_42616_) == 3
                            && t.db().escrow.isEmpty() && t.db().pending.isEmpty(),
                    "the ended trade still settled: the Emeralds came home, once");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        h.m_177412_();
    }

    /** A settlement written but whose answer was lost finishes the trade once. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_hand_over_whose_answer_is_lost_finishes_once(GameTestHelper h) {
        Two t = two(h);
        try {
            TradeSession s = startAcross(h, t);
            Trade rt = fillAndReady(h, t, s);
            UUID ann = t.ann().m_20148_();
            UUID ben = t.ben().m_20148_();
            // The settlement is written but its answer lost, with the database still up.
            t.db().loseSettle = true;

            t.at(t.now()[0] + 5000);
            // One more step lets the session check the outcome in the database and find "done".
            t.tick();
            h.m_246336_(s.state() == TradeSession.State.DONE,
                    "the database said done: the trade finished: " + s.state());
            // Ann got Ben's items, and her own offer did not come back to her.
            h.m_246336_(t.ann().m_150109_().m_18947_(Items.f_42616_) == 3
                            && t.ann().m_150109_().m_18947_(Items.f_42415_) == 0
                            && countIn(s.side(ann).offer, Items.f_42415_) == 0,
                    "Ann got the Emeralds, and her Diamonds did not come back to her");

            // Twenty seconds on, s2 has delivered to Ben and the balances moved once: 1200 and
            // 800.
            t.at(t.now()[0] + 20000L);
            h.m_246336_(t.ben().m_150109_().m_18947_(Items.f_42415_) == 64 && rt.finished()
                            && t.db().pending.isEmpty()
                            && t.db().bal(ann) == 1200L && t.db().bal(ben) == 800L,
                    "Ben got the Diamonds once and the pieces moved once");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        h.m_177412_();
    }

    /**
     * On one server: a payment written but whose answer was lost leaves the trade open; the
     * next try finishes it without paying twice.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_one_server_pay_whose_answer_is_lost_pays_once(GameTestHelper h) {
        MinecraftServer server = server(h);
        long[] now = { 1_800_000_000_000L };
        FakeTradeDb db = new FakeTradeDb(now);
        TradeHub hub = new TradeHub("s1");
        // A single hub with a null link: no other servers, but still the database for payment.
        hub.connect("s1", null, db, Runnable::run, Runnable::run);
        hub.useClock(() -> now[0]);
        Player ann = h.m_177368_();
        Player ben = h.m_177368_();
        account(server, ann.m_20148_(), "Ann", 1000L);
        account(server, ben.m_20148_(), "Ben", 1000L);
        db.pieces.put(ann.m_20148_(), 1000L);
        db.pieces.put(ben.m_20148_(), 1000L);
        try {
            hub.join(ann, null);
            hub.join(ben, null);
            h.m_246336_(hub.ask(ann, ben.m_20148_()).equals("ok")
                            && hub.answer(ben, ann.m_20148_(), true).equals("ok"),
                    "Ann asks, Ben accepts");
            TradeSession s = hub.session(ann.m_20148_()).orElseThrow();
            s.side(ann.m_20148_()).offer.m_6836_(0, new ItemStack(Items.f_42415_, 4));
            h.m_246336_(s.setPieces(ben.m_20148_(), 300L).equals("ok"), "Ben offers 300 pieces");

            // The payment is written, its answer lost and the database down.
            db.loseSettle = true;
            // The payment is written, its answer lost, and the database goes down, so the hub
            // cannot confirm it.
            db.downAfter = true;
            s.ready(ann.m_20148_());
            s.ready(ben.m_20148_());
            now[0] += 5000L;
            hub.tick();
            // Ben's 1000 is already 700 in the database, yet the session is open again and Ben has
            // no items.
            h.m_246336_(s.state() == TradeSession.State.OPEN && db.bal(ben.m_20148_()) == 700L
                            && ben.m_150109_().m_18947_(Items.f_42415_) == 0,
                    "paid in the database but not finished here; open again: " + s.state());

            // With the database back, both ready again and the countdown runs a second time.
            db.down = false;
            s.ready(ann.m_20148_());
            s.ready(ben.m_20148_());
            now[0] += 5000L;
            hub.tick();
            h.m_246336_(s.state() == TradeSession.State.DONE
                            && ben.m_150109_().m_18947_(Items.f_42415_) == 4,
                    "done: Ben has the Diamonds: " + s.state());
            // The 300 pieces moved once: Ben 700 and Ann 1300, with exactly one done outcome.
            h.m_246336_(db.bal(ben.m_20148_()) == 700L && db.bal(ann.m_20148_()) == 1300L
                            && db.outcomes.values().stream().filter(outcome -> "done".equals(outcome)).count() == 1,
                    "the 300 pieces moved once");
        } finally {
            hub.stopAll();
        }
        h.m_177412_();
    }

    private static int countIn(Container c, Item item) {
        int n = 0;
        // Sums over every slot, so items split over several stacks still add up, e.g. two stacks
        // of 32 count as 64.
        for (int i = 0; i < c.m_6643_(); i++) {
            if (c.m_8020_(i).m_150930_(item)) {
                n += c.m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    // ------------------------------------------------------------------------------- the screen --

    /**
     * Items in the Trade Post's lot slots go back at logout, to the Collect box when the player
     * is removed or dead, and back to the inventory when a listing is refused after the screen
     * closed.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_lot_places_are_safe_at_logout_death_and_late_answers(GameTestHelper h) {
        MinecraftServer server = server(h);
        // This part uses a fresh LocalMarket so Collect boxes start empty.
        MarketStore old = Market.useStore(new LocalMarket(new MarketLedger()));
        try {
            // At logout the lot slots are emptied into the inventory.
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            TradePostMenu m = new TradePostMenu(0, p.m_150109_(), null, TradePostBlock.Tab.SELL);
            // Setting f_36096_ to the menu makes it the player's open menu, which is what
            // emptyLotPlaces and removal look at.
            p.f_36096_ = m;
            m.lotSlots().m_6836_(0, new ItemStack(Items.f_42616_, 6));
            // At logout the lot slots go back to the inventory before it is saved.
            TradePostMenu.emptyLotPlaces(p);
            h.m_246336_(p.m_150109_().m_18947_(Items.f_42616_) == 6 && m.lotSlots().m_7983_(),
                    "at logout the Emeralds are back in the inventory that is about to be saved");

            // A removed player's lot slots go to the Collect box.
            ServerPlayer q = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            account(server, q.m_20148_(), "Quin", 0L);
            TradePostMenu mq = new TradePostMenu(0, q.m_150109_(), null, TradePostBlock.Tab.SELL);
            q.f_36096_ = mq;
            mq.lotSlots().m_6836_(0, new ItemStack(Items.f_42417_, 3));
            // Removing the player sends the lot slots to the Collect box instead, since the
            // inventory cannot take them.
            q.m_142687_(Entity.RemovalReason.DISCARDED);
            h.m_246336_(Market.collectBox(server, q.m_20148_()).stream()
                            .anyMatch(x -> x.m_150930_(Items.f_42417_) && x.m_41613_() == 3),
                    "a removed player's places went to the Collect box");

            // A dead player's items go to the Collect box, not into the dropped inventory.
            Player dead = h.m_177368_();
            // With no health left, the player counts as dead, so giveBack sends the items to the
            // Collect box, not the inventory.
            dead.m_21153_(0f);
            TradePostMenu.giveBack(dead, List.of(new ItemStack(Items.f_42416_, 2)));
            h.m_246336_(dead.m_150109_().m_18947_(Items.f_42416_) == 0
                            && Market.collectBox(server, dead.m_20148_()).stream()
                            .anyMatch(x -> x.m_150930_(Items.f_42416_)),
                    "a dead player's go to the box, not into an inventory already dropped");
        } finally {
            Market.useStore(old);
        }

        // A listing refused after the screen has closed hands its items back to the inventory.
        Player r = h.m_177368_();
        UUID rid = account(server, r.m_20148_(), "Rae", 1000L);
        FakeDb db = new FakeDb();
        db.pieces.put(rid, 1000L);
        // The database is down and work is queued, so the listing's answer arrives only after the
        // screen has closed.
        db.down = true;
        List<Runnable> queue = new ArrayList<>();
        MarketStore old2 = Market.useStore(new NetworkMarket(db, queue::add, Runnable::run, () -> { },
                s -> new MarketLedger()));
        try {
            TradePostMenu mr = new TradePostMenu(0, r.m_150109_(), null, TradePostBlock.Tab.SELL);
            r.f_36096_ = mr;
            mr.lotSlots().m_6836_(0, new ItemStack(Items.f_42415_, 5));
            MarketResult[] got = new MarketResult[1];
            // The listing is sent from the lot slots; its answer waits in the queue.
            mr.list(server, r, 100L, result -> got[0] = result);
            // f_36096_ is set back to f_36095_ before the answer, and the menu is closed.
            r.f_36096_ = r.f_36095_; // the screen closes before the answer
            mr.m_6877_(r);
            // The drained answer is "unreachable", and the stack goes back to the inventory
            // because the menu it came from is gone.
            drain(queue);
            h.m_246336_(got[0] != null && got[0].key().equals("unreachable")
                            && r.m_150109_().m_18947_(Items.f_42415_) == 5,
                    "the refused Diamonds came back to the inventory: " + got[0]);
        } finally {
            Market.useStore(old2);
        }
        h.m_177412_();
    }

    /**
     * Traded items go into the inventory of a living player who is here, otherwise into the
     * Collect box.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_items_go_to_the_player_as_they_are_now(GameTestHelper h) {
        MinecraftServer server = server(h);
        MarketStore old = Market.useStore(new LocalMarket(new MarketLedger()));
        try {
            Player live = h.m_177368_();
            // A living player who is here gets the items in the inventory.
            Trades.give(server, live, live.m_20148_(), List.of(new ItemStack(Items.f_42415_, 4)));
            h.m_246336_(live.m_150109_().m_18947_(Items.f_42415_) == 4, "a player here gets them in the inventory");

            Player dead = h.m_177368_();
            dead.m_21153_(0f);
            // A player with no health gets the items in the Collect box.
            Trades.give(server, dead, dead.m_20148_(), List.of(new ItemStack(Items.f_42415_, 4)));
            h.m_246336_(dead.m_150109_().m_18947_(Items.f_42415_) == 0
                            && Market.collectBox(server, dead.m_20148_()).size() == 1,
                    "a dead player's go to the Collect box");

            // A removed player object with no current player here.
            ServerPlayer gone = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // A removed player object with no current player for that id sends the items to the
            // Collect box.
            gone.m_142687_(Entity.RemovalReason.DISCARDED);
            Trades.give(server, gone, gone.m_20148_(), List.of(new ItemStack(Items.f_42616_, 2)));
            h.m_246336_(gone.m_150109_().m_18947_(Items.f_42616_) == 0
                            && Market.collectBox(server, gone.m_20148_()).size() == 1,
                    "an old player object with no current one here: the Collect box");
        } finally {
            Market.useStore(old);
        }
        h.m_177412_();
    }

    /**
     * Closing the screen while a cross-server trade is starting, and a broken post, leave no
     * player busy, no screen open and no items in the lot slots.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_closing_while_starting_and_a_broken_post_leave_nothing_behind(GameTestHelper h) {
        Two t = two(h);
        try {
            UUID ann = t.ann().m_20148_();
            UUID ben = t.ben().m_20148_();
            // The "start" message never arrives.
            t.loop().drop.add("start");
            h.m_246336_(t.h1().ask(t.ann(), ben).equals("ok"), "Ann asks");
            // The "start" message is dropped, so Ben's accept never reaches s1.
            t.loop().pump();
            h.m_246336_(t.h2().answer(t.ben(), ann, true).equals("ok"), "Ben accepts");
            t.loop().pump();
            // Ben is busy starting but not yet in a trade.
            h.m_246336_(t.h2().busy(ben) && !t.h2().inTrade(ben),
                    "Ben is busy starting, but not in a trade");
            // Ben leaving takes him off the list and frees him.
            t.h2().leave(t.ben(), "closed");
            h.m_246336_(!t.h2().busy(ben) && t.h2().present(ben).isEmpty(),
                    "closing took him off the list");
            // Ten seconds and one millisecond later s1 gives up on the start; a missing session
            // counts as finished.
            t.at(t.now()[0] + 10000L + 1);
            h.m_246336_(t.h1().session(ann).map(TradeSession::finished).orElse(true)
                            && !t.h1().busy(ann),
                    "Ann's side gave up on the start that never came, and she is free");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }

        // A broken post closes its screens and gives the lot slots back.
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // A post position at a fixed spot in the test area; the player joins there with a menu
        // bound to it.
        GlobalPos post = GlobalPos.m_122643_(
                h.m_177100_().m_46472_(), h.m_177449_(new BlockPos(1, 2, 1)));
        TradePostMenu m = new TradePostMenu(0, p.m_150109_(), post, TradePostBlock.Tab.SELL);
        p.f_36096_ = m;
        Trades.join(p, post);
        try {
            m.lotSlots().m_6836_(0, new ItemStack(Items.f_42616_, 2));
            // Breaking the post closes its screens, returns the lot slots and takes its players
            // off the list.
            Trades.hub().postBroken(post);
            h.m_246336_(p.f_36096_ != m
                            && p.m_150109_().m_18947_(Items.f_42616_) == 2
                            && Trades.hub().present(p.m_20148_()).isEmpty(),
                    "the screen closed, the Emeralds came back, the player is off the list");
        } finally {
            leaveAll(p);
        }
        h.m_177412_();
    }

    /**
     * Items put back into Ben's offer after a failed escrow are told to s1, and the next try
     * goes through.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_offer_put_back_is_told_to_the_running_server(GameTestHelper h) {
        Two t = two(h);
        try {
            TradeSession s = startAcross(h, t);
            Trade rt = t.h2().trade(t.ben().m_20148_()).orElseThrow();
            UUID ann = t.ann().m_20148_();
            UUID ben = t.ben().m_20148_();
            s.side(ann).offer.m_6836_(0, new ItemStack(Items.f_42616_, 1));
            // Two stacks of 32 of one item go into Ben's offer.
            rt.mine(ben).m_6836_(0, new ItemStack(Items.f_42329_, 32));
            rt.mine(ben).m_6836_(1, new ItemStack(Items.f_42329_, 32));
            t.loop().pump();
            // The escrow answer is lost: the attempt is aborted and the items put back.
            t.db().loseEscrow = true;
            // Both ready with the escrow answer set to be lost; two steps start the countdown.
            s.ready(ann);
            rt.ready(ben);
            t.tick();
            t.tick();
            // At the end of the countdown the escrow answer is lost, the attempt aborted and the
            // items put back.
            t.at(t.now()[0] + 5000L);

            // Ben's offer holds 64 in total again and the trade is open.
            h.m_246336_(countIn(rt.mine(ben), Items.f_42329_) == 64
                            && s.state() == TradeSession.State.OPEN,
                    "back in Ben's offer, the trade open again");
            // s1 now sees one stack of 64 where Ben placed two of 32, so the put-back offer was
            // told to the running server.
            h.m_246336_(s.side(ben).items().size() == 1
                            && s.side(ben).items().get(0).m_41613_() == 64,
                    "the running server knows what Ben's offer holds now: " + s.side(ben).items());
            t.tick();

            // Both can ready again.
            String ra = s.ready(ann);
            String rb = rt.ready(ben);
            h.m_246336_(ra.equals("ok") && rb.equals("ok"),
                    "both ready again: " + ra + " / " + rb);
            t.tick();
            t.tick();
            t.at(t.now()[0] + 5000L);
            // The countdown runs, then twenty seconds more, so the retry settles across both
            // servers.
            t.at(t.now()[0] + 20000L);
            // The retry went through once: Ann has the 64, Ben has the 1.
            h.m_246336_(s.state() == TradeSession.State.DONE
                            && t.ann().m_150109_().m_18947_(Items.f_42329_) == 64
                            && t.ben().m_150109_().m_18947_(Items.f_42616_) == 1,
                    "the next try went through, once: " + s.state() + " chat " + s.chat());
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        h.m_177412_();
    }

    // ------------------------------------------------------------------------------------ board --

    /** Board lines are cached and read again only after invalidation. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void board_lines_are_read_once_a_second_unless_the_data_changes(GameTestHelper h) {
        ResourceLocation id = new ResourceLocation("bsp_test", "counted");
        int[] asked = { 0 };
        // The supplier counts its calls and returns a line naming the count, so a cached line can
        // be told from a fresh one.
        BspBoards.register(id, Component.m_237113_("Counted"), () -> {
            asked[0]++;
            return List.of(BspBoards.BoardLine.of(Component.m_237113_("line " + asked[0]), null));
        });
        try {
            List<BspBoards.BoardLine> first = BspBoards.lines(id);
            // Fifty more reads after the first do not call the supplier again.
            for (int i = 0; i < 50; i++) {
                BspBoards.lines(id);
            }
            h.m_246336_(asked[0] == 1 && first.get(0).text().getString().equals("line 1"),
                    "fifty frames, one read: " + asked[0]);
            BspBoards.invalidate(id);
            h.m_246336_(BspBoards.lines(id).get(0).text().getString().equals("line 2") && asked[0] == 2,
                    "new data: read at once");
        } finally {
            BspBoards.unregister(id);
        }
        h.m_177412_();
    }

    // -------------------------------------------------------------------------------- the chat --

    /**
     * The rate limit allows a burst and then one action every half second; setting the same
     * pieces again sends nothing and keeps READY; long names are cut in the data packet.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_chat_and_pieces_are_limited_and_long_names_never_break_a_packet(GameTestHelper h) {
        // A limiter that, per the check below, allows four at once and then one every half second.
        RateLimit chat = new RateLimit(4.0, 2.0);
        int sent = 0;
        for (int i = 0; i < 10; i++) {
            // Ten tries at the same instant give four.
            sent += chat.allow(1000) ? 1 : 0;
        }
        // 200 ms later none is allowed; 500 ms after the burst one is.
        h.m_246336_(sent == 4 && !chat.allow(1200) && chat.allow(1500),
                "four at once, then one every half second");

        Two t = two(h);
        try {
            TradeSession s = startAcross(h, t);
            Trade rt = t.h2().trade(t.ben().m_20148_()).orElseThrow();
            UUID ann = t.ann().m_20148_();
            UUID ben = t.ben().m_20148_();
            s.side(ann).offer.m_6836_(0, new ItemStack(Items.f_42415_, 1));
            // Ben sets 200 pieces and the pump carries it to s1.
            rt.setPieces(ben, 200L);
            t.loop().pump();
            h.m_246336_(s.ready(ann).equals("ok"), "Ann is ready");
            // The same sum again sends nothing and leaves Ann ready.
            rt.setPieces(ben, 200L);
            // Setting the same 200 again queues no message.
            h.m_246336_(t.loop().queue.isEmpty(), "the same 200 again sends nothing");
            t.loop().pump();
            // Ann is still ready, so an unchanged sum does not reset READY.
            h.m_246336_(s.side(ann).ready() && s.side(ben).pieces() == 200L,
                    "Ann is still ready");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }

        // A trader with a long name and server id still encodes into a small packet.
        TradePostMenu.View v = new TradePostMenu.View(0L, 0L, 5, 9, 10, 7, 0, 0, List.of(), 0, 1, 0,
                List.of(), 0,
                List.of(new TradePostMenu.TraderView(UUID.randomUUID(), "N".repeat(40), "s".repeat(100), false)),
                List.of(), "", 0, "", List.of());
        // A trader with a 40-character name and a 100-character server id still encodes into a
        // packet under 400 bytes, so the names are cut when encoded.
        int size = BSPNetwork.sizeOf(new TradePostDataPacket(v), TradePostDataPacket::encode);
        h.m_246336_(size > 0 && size < 400, "encoded with the names cut: " + size + " bytes");
        h.m_177412_();
    }

    // ------------------------------------------------------------------------------------ block --

    private static BlockPos post(GameTestHelper h, BlockPos rel, Direction facing) {
        Block block = ModBlocks.TRADE_POST.get();
        // The controller block is placed with its facing, then placeParts adds the other three
        // parts.
        h.m_177252_(rel, block.m_49966_().m_61124_(TradePostBlock.FACING, facing));
        BlockPos c = h.m_177449_(rel);
        TradePostBlock.placeParts(h.m_177100_(), c, facing);
        // The controller's level position, which the tests pass to level and TradePostBlock calls.
        return c;
    }

    /**
     * The Trade Post stands as four parts facing the placer; only the controller has a block
     * entity; it gives off light; it needs room for all four parts.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_stands_as_four_parts_facing_the_placer(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Direction east = Direction.EAST;
        BlockPos c = post(h, new BlockPos(4, 1, 4), east);
        // The part list for that controller and facing; index 0 is the controller, as the block
        // entity check below assumes.
        List<BlockPos> parts = TradePostBlock.parts(c, east);
        // Facing east, index 2 is the wing, index 1 is above the controller, and index 3 is above
        // the wing.
        h.m_246336_(parts.get(2).equals(c.m_122019_())
                        && parts.get(1).equals(c.m_7494_()) && parts.get(3).equals(c.m_122019_().m_7494_()),
                "facing east, the wing is to the south");
        for (BlockPos p : parts) {
            BlockState st = level.m_8055_(p);
            h.m_246336_(st.m_60734_() instanceof TradePostBlock
                            && st.m_61143_(TradePostBlock.FACING) == east,
                    "part at " + p + " stands, facing east");
            // Every part leads back to the same controller.
            h.m_246336_(TradePostBlock.controller(st, p).equals(c), "every part finds the controller");
        }
        // Only index 0 has a block entity.
        h.m_246336_(level.m_7702_(c) instanceof TradePostBlockEntity
                        && parts.stream().skip(1).allMatch(p -> level.m_7702_(p) == null),
                "only the controller has a block entity");
        // The controller gives off light level 7.
        h.m_246336_(level.m_8055_(c).getLightEmission(level, c) == 7,
                "it gives off light like the Bank");
        BlockPos free = h.m_177449_(new BlockPos(10, 1, 10));
        // Open air gives room for all four parts.
        h.m_246336_(TradePostBlock.roomFor(level, free, Direction.NORTH), "room in open air");
        // A stone where the wing's upper part would go.
        h.m_177245_(new BlockPos(11, 2, 10), Blocks.f_50069_);
        // A stone one block east and one up from the position blocks the wing's upper part when
        // facing north.
        h.m_246336_(!TradePostBlock.roomFor(level, free, Direction.NORTH),
                "a stone where the wing's upper part goes: no room");
        h.m_177412_();
    }

    /**
     * A player cannot break the post; removing one part removes all four; removing the post
     * cancels trades at it and takes its traders off the list.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_falls_together_and_lets_its_traders_go(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Direction north = Direction.NORTH;
        BlockPos c = post(h, new BlockPos(4, 1, 4), north);
        Player p = h.m_177368_();
        BlockState st = level.m_8055_(c);
        // A player's attempt to break the post returns false and the block stays.
        h.m_246336_(!st.onDestroyedByPlayer(level, c, p, false, level.m_6425_(c))
                        && level.m_8055_(c).m_60734_() instanceof TradePostBlock,
                "a player cannot break the post");

        // Removing the wing's upper part takes all four parts.
        h.m_177245_(new BlockPos(5, 2, 4), Blocks.f_50016_);
        // Removing the part one east and one up, the wing's upper part when facing north, removes
        // all four parts.
        h.m_246336_(TradePostBlock.parts(c, north).stream()
                        .noneMatch(x -> level.m_8055_(x).m_60734_() instanceof TradePostBlock),
                "all four parts went together");

        // A second post for the trade part, far from the first.
        BlockPos c2 = post(h, new BlockPos(12, 1, 12), north);
        GlobalPos where = GlobalPos.m_122643_(level.m_46472_(), c2);
        Player a = h.m_177368_();
        Player b = h.m_177368_();
        try {
            Trades.join(a, where);
            Trades.join(b, where);
            h.m_246336_(Trades.ask(a, b.m_20148_()).equals("ok")
                            && Trades.answer(b, a.m_20148_(), true).equals("ok"),
                    "they trade at the post");
            TradeSession s = Trades.session(a.m_20148_()).orElseThrow();
            s.side(a.m_20148_()).offer.m_6836_(0, new ItemStack(Items.f_42415_, 9));
            // Removing the post cancels the trade there and returns Ann's offer.
            TradePostBlock.removePost(level, c2, north, null);
            h.m_246336_(s.state() == TradeSession.State.CANCELLED
                            && a.m_150109_().m_18947_(Items.f_42415_) == 9,
                    "the trade ended and Ann has her Diamonds back");
            // Nobody is still present at the broken post.
            h.m_246336_(Trades.present(a.m_20148_()).isEmpty()
                            && Trades.present(b.m_20148_()).isEmpty(),
                    "nobody is at the broken post any more");
            h.m_246336_(TradePostBlock.parts(c2, north).stream()
                            .noneMatch(x -> level.m_8055_(x).m_60734_() instanceof TradePostBlock),
                    "the post is gone");
        } finally {
            leaveAll(a, b);
        }
        h.m_177412_();
    }

    /**
     * Each tab key opens its page whichever way the post faces; the screen and the drawer bay
     * open MARKET.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_keys_open_their_page_whichever_way_it_faces(GameTestHelper h) {
        BlockPos c = new BlockPos(100, 64, 100);
        for (Direction facing : List.of(Direction.NORTH, Direction.EAST,
                Direction.SOUTH, Direction.WEST)) {
            // Keys are tested at height 10 and depth 2.5 in model pixels, at each key's horizontal
            // centre.
            double my = 10.0;
            double mz = 2.5;
            for (TradePostBlock.Tab tab : TradePostBlock.Tab.values()) {
                // The centre of the key's span in model pixels, e.g. a key from 2 to 6 is tested
                // at 4.
                double mx = (tab.x0 + tab.x1) / 2.0;
                // Each tab key, at any of the four facings, is found as its own tab.
                h.m_246336_(TradePostBlock.tabAt(facing, c,
                                world(c, facing, mx, my, mz)) == tab,
                        tab + " key, facing " + facing);
            }
            // The screen point at 16, 24, 11 opens MARKET at every facing.
            h.m_246336_(TradePostBlock.tabAt(facing, c,
                            world(c, facing, 16.0, 24.0, 11.0)) == TradePostBlock.Tab.MARKET,
                    "the screen opens MARKET, facing " + facing);
            // The drawer bay at 16, 5, 0 opens MARKET too.
            h.m_246336_(TradePostBlock.tabAt(facing, c,
                            world(c, facing, 16.0, 5.0, 0.0)) == TradePostBlock.Tab.MARKET,
                    "the drawer bay opens MARKET, facing " + facing);
        }
        h.m_177412_();
    }

    /** Turns a point in the model's pixel space into the world point for the given facing. */
    private static Vec3 world(BlockPos c, Direction facing, double mx, double my, double mz) {
        double wx;
        double wz;
        // Turns the model's pixel space, 0 to 16 on each axis, to the world for the facing; north
        // keeps it as it is.
        switch (facing) {
            case EAST -> {
                // East: world x is 16 minus model z and world z is model x; e.g. model x 16, z 11
                // becomes world 5, 16.
                wx = 16 - mz;
                wz = mx;
            }
            case SOUTH -> {
                // South: both axes flip, so model x 4, z 2.5 becomes 12, 13.5.
                wx = 16 - mx;
                wz = 16 - mz;
            }
            case WEST -> {
                // West: world x is model z and world z is 16 minus model x.
                wx = mz;
                wz = 16 - mx;
            }
            default -> {
                wx = mx;
                wz = mz;
            }
        }
        // Pixels are divided by 16 and added to the block's corner, so 16 pixels is one block.
        return new Vec3(c.m_123341_() + wx / 16.0, c.m_123342_() + my / 16.0, c.m_123343_() + wz / 16.0);
    }

    /**
     * The post's block entity shows how many players use it and who is trading, and carries
     * that in its update tag.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_shows_who_uses_it_and_who_trades(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos c = post(h, new BlockPos(4, 1, 4), Direction.NORTH);
        GlobalPos where = GlobalPos.m_122643_(level.m_46472_(), c);
        TradePostBlockEntity be = entity(h, c);
        Player a = h.m_177368_();
        Player b = h.m_177368_();
        long[] now = { 1_800_000_000_000L };
        Trades.useClock(() -> now[0]);
        try {
            // An empty post shows no users and no trade.
            h.m_246336_(be.users() == 0 && !be.trading(), "an empty post shows nobody");
            Trades.join(a, where);
            Trades.join(b, where);
            // showPosts copies the hub's state to the post, so the block entity counts the two
            // players.
            Trades.hub().showPosts();
            h.m_246336_(be.users() == 2 && !be.trading(), "two players at it: " + be.users());

            h.m_246336_(Trades.ask(a, b.m_20148_()).equals("ok")
                            && Trades.answer(b, a.m_20148_(), true).equals("ok"), "they trade");
            // After the trade starts, showPosts shows both names.
            Trades.hub().showPosts();
            String an = a.m_36316_().getName();
            String bn = b.m_36316_().getName();
            h.m_246336_(be.trading() && be.first().equals(an) && be.second().equals(bn),
                    "the post shows the trade: " + be.first() + " / " + be.second());

            // The update tag carries it to a fresh block entity.
            CompoundTag tag = be.m_5995_();
            // A fresh block entity loaded from the update tag carries the same state.
            TradePostBlockEntity copy = new TradePostBlockEntity(c, level.m_8055_(c));
            copy.m_142466_(tag);
            h.m_246336_(copy.trading() && copy.users() == 2,
                    "what the clients get carries it");

            leaveAll(a, b);
            // After both leave, showPosts clears the post.
            Trades.hub().showPosts();
            h.m_246336_(be.users() == 0 && !be.trading(), "everyone left: the post is clear again");
        } finally {
            Trades.useClock(null);
            leaveAll(a, b);
        }
        h.m_177412_();
    }

    private static TradePostBlockEntity entity(GameTestHelper h, BlockPos abs) {
        // Fails with the position when there is no controller there.
        if (h.m_177100_().m_7702_(abs) instanceof TradePostBlockEntity be) {
            return be;
        }
        throw new GameTestAssertException("no Trade Post controller at " + abs);
    }

    // ------------------------------------------------------------------------------------- menu --

    /**
     * The SELL page lists from its lot slots; a Totem Core stays out; a refused listing leaves
     * the items in the slots; closing the screen gives what is left back.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_menu_lists_from_its_slots_and_gives_back_on_close(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player p = h.m_177368_();
        account(server, p.m_20148_(), "Sella", 1000L);
        MarketLedger ledger = new MarketLedger();
        MarketStore old = Market.useStore(new LocalMarket(ledger));
        try {
            TradePostMenu m = new TradePostMenu(0, p.m_150109_(), null, TradePostBlock.Tab.SELL);
            p.f_36096_ = m;
            // Shift-clicked: the Diamonds go into the lot, the Totem Core does not.
            p.m_150109_().m_6836_(9, new ItemStack(Items.f_42415_, 32));
            p.m_150109_().m_6836_(10, new ItemStack(ModItems.TOTEM_CORE.get()));
            // The stack at inventory index 9 goes into the lot through a shift-click.
            m.m_7648_(p, 9);
            // The Totem Core at index 10 stays in the inventory.
            m.m_7648_(p, 10);
            h.m_246336_(m.lotSlots().m_8020_(0).m_150930_(Items.f_42415_)
                            && p.m_150109_().m_18947_(Items.f_42415_) == 0,
                    "the Diamonds went into the lot");
            // Menu index 3 refuses a Totem Core placed directly.
            h.m_246336_(p.m_150109_().m_18947_(ModItems.TOTEM_CORE.get()) == 1
                            && !m.m_38853_(3).m_5857_(new ItemStack(ModItems.TOTEM_CORE.get())),
                    "the Totem Core stays out");
            MarketResult[] r = new MarketResult[1];
            // A price of 0 is refused with "price", and the stack stays in the lot slots.
            m.list(server, p, 0L, result -> r[0] = result);
            h.m_246336_(!r[0].ok() && r[0].key().equals("price")
                            && m.lotSlots().m_8020_(0).m_150930_(Items.f_42415_),
                    "no price: refused, the Diamonds are back in the lot slots");
            // A price of 400 lists the lot, and the slots are empty.
            m.list(server, p, 400L, result -> r[0] = result);
            h.m_246336_(r[0].ok() && ledger.open().size() == 1 && m.lotSlots().m_7983_(),
                    "listed: the market holds them, the slots are empty");
            // Closing gives back what is still in the slots.
            p.m_150109_().m_6836_(11, new ItemStack(Items.f_42616_, 5));
            m.m_7648_(p, 11);
            // Closing the menu returns what is still in the slots.
            m.m_6877_(p);
            h.m_246336_(p.m_150109_().m_18947_(Items.f_42616_) == 5 && m.lotSlots().m_7983_(),
                    "closing gave the Emeralds back");
        } finally {
            Market.useStore(old);
        }
        h.m_177412_();
    }

    // ---------------------------------------------------------------------- view building --

    /** The view sorts and searches lots, and shows the traders and requests to the viewer. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_view_searches_sorts_and_shows_traders(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player viewer = h.m_177368_();
        Player other = h.m_177368_();
        UUID seller = account(server, UUID.randomUUID(), "Sella", 10000L);
        account(server, viewer.m_20148_(), "Vic", 777L);
        MarketStore old = Market.useStore(new LocalMarket(new MarketLedger()));
        try {
            list(server, seller, "Sella", 900L, new ItemStack(Items.f_42415_, 4));
            list(server, seller, "Sella", 100L, new ItemStack(Items.f_41837_, 64));
            list(server, seller, "Sella", 500L, new ItemStack(Items.f_42616_, 9));
            // Sort 0, no search: three lots, and Vic's balance of 777.
            TradePostMenu.View all = TradePostMenu.view(server, viewer.m_20148_(), "", 0, "", List.of());
            h.m_246336_(all.lots().size() == 3 && all.totalLots() == 3 && all.balance() == 777L,
                    "three lots, Vic's balance");
            // The last lot listed comes first.
            h.m_246336_(all.lots().get(0).items().get(0).m_150930_(Items.f_42616_),
                    "newest first");

            // Sort 1 puts the cheapest lot first and sort 2 the dearest.
            TradePostMenu.View cheap = TradePostMenu.view(server, viewer.m_20148_(), "", 1, "", List.of());
            TradePostMenu.View dear = TradePostMenu.view(server, viewer.m_20148_(), "", 2, "", List.of());
            h.m_246336_(cheap.lots().get(0).price() == 100L && dear.lots().get(0).price() == 900L,
                    "cheapest and dearest first");

            // The search looks at item names and the seller's name.
            TradePostMenu.View found = TradePostMenu.view(server, viewer.m_20148_(), "diam", 0, "", List.of());
            // A part of an item name finds the one lot.
            h.m_246336_(found.lots().size() == 1 && found.lots().get(0).price() == 900L,
                    "the search finds the Diamonds");
            // The seller's name, in lower case, matches all three lots.
            h.m_246336_(TradePostMenu.view(server, viewer.m_20148_(), "sella", 0, "", List.of())
                            .lots().size() == 3, "and searches the seller's name");

            Trades.join(viewer, null);
            Trades.join(other, null);
            // Vic sees only the other player in the trader list.
            TradePostMenu.View v = TradePostMenu.view(server, viewer.m_20148_(), "", 0, "", List.of());
            h.m_246336_(v.traders().size() == 1 && v.traders().get(0).id().equals(other.m_20148_()),
                    "Vic sees the other player at a Trade Post");
            h.m_246336_(Trades.ask(other, viewer.m_20148_()).equals("ok"),
                    "they ask Vic");
            v = TradePostMenu.view(server, viewer.m_20148_(), "", 0, "", List.of());
            // A request to Vic shows with its time left.
            h.m_246336_(v.toMe().size() == 1 && v.toMe().get(0).seconds() > 0,
                    "Vic's view has the request with its time left");
        } finally {
            Market.useStore(old);
            leaveAll(viewer, other);
        }
        h.m_177412_();
    }

    /** A shulker box named "Library" holding 27 long written books. */
    private static ItemStack heavyShulker() {
        ListTag pages = new ListTag();
        // One page of 250 characters, in JSON text form, repeated 20 times in each book.
        String page = Component.Serializer.m_130703_(Component.m_237113_("x".repeat(250)));
        for (int i = 0; i < 20; i++) {
            pages.add(StringTag.m_129297_(page));
        }
        ItemStack book = new ItemStack(Items.f_42615_);
        book.m_41784_().m_128359_("title", "Heavy");
        book.m_41784_().m_128359_("author", "Gametest");
        book.m_41784_().m_128365_("pages", pages);
        ListTag items = new ListTag();
        // 27 copies of the book, each in its own slot, so the box is full.
        for (int slot = 0; slot < 27; slot++) {
            CompoundTag it = book.m_41739_(new CompoundTag());
            it.m_128344_("Slot", (byte) slot);
            items.add(it);
        }
        ItemStack box = new ItemStack(Items.f_42265_);
        CompoundTag be = new CompoundTag();
        be.m_128365_("Items", items);
        box.m_41784_().m_128365_("BlockEntityTag", be);
        // The box is named so searches and pictures can be checked by name.
        box.m_41714_(Component.m_237113_("Library"));
        return box;
    }

    /**
     * With heavy lots the view is paged and carries pictures without contents, the summary
     * stays small, and the lot page sends its first stacks in full and the rest as pictures.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_view_and_board_stay_small_with_heavy_lots(GameTestHelper h) {
        MinecraftServer server = server(h);
        UUID viewer = account(server, UUID.randomUUID(), "Vic", 0L);
        long[] now = { 1_800_000_000_000L };
        MarketStore old = Market.useStore(new LocalMarket(new MarketLedger()));
        Market.useClock(() -> now[0]);
        try {
            // Twelve lots of nine heavy shulker boxes each.
            ItemStack heavy = heavyShulker();
            ItemStack[] nine = new ItemStack[9];
            // Nine copies of the same heavy box for each lot.
            Arrays.fill(nine, heavy);
            String heavyId = null;
            for (int i = 0; i < 12; i++) {
                // Each lot a second newer than the last, with its own seller to stay under the lot
                // limit.
                now[0] += 1_000;
                UUID s = account(server, UUID.randomUUID(), "Heavy" + i, 1000L);
                MarketResult r = list(server, s, "Heavy" + i, 100 + i, nine);
                h.m_246336_(r.ok(), "a lot of nine libraries is listed: " + r);
                heavyId = r.lot().id;
            }
            // Forty light lots, newer than the heavy ones.
            for (int i = 0; i < 40; i++) {
                now[0] += 1_000;
                // Forty light lots, newer than the heavy ones.
                UUID s = account(server, UUID.randomUUID(), "Light" + i / 10, 1000L);
                h.m_246336_(list(server, s, "Light" + i, 10, new ItemStack(Items.f_42329_, 1 + i))
                        .ok(), "a light lot");
            }

            // One heavy lot in full is larger than a packet carries.
            MarketLot one = Market.find(server, heavyId).orElseThrow();
            int full = 0;
            for (ItemStack x : one.items()) {
                // Each stack's full size as encoded, added up.
                full += BSPNetwork.sizeOf(x, (st, buf) -> buf.m_130055_(st));
            }
            // One heavy lot in full is over a million bytes.
            h.m_246336_(full > 1_000_000, "one such lot in full is over what a packet carries: "
                    + full + " bytes");

            // The view is paged and counts all matching lots.
            TradePostMenu.View v = TradePostMenu.view(server, viewer, "", 0, 0, "", List.of(), true);
            // The whole page encodes in under 60000 bytes.
            int size = BSPNetwork.sizeOf(new TradePostDataPacket(v), TradePostDataPacket::encode);
            // 52 lots, 12 heavy and 40 light, give 36 on the first page and 2 pages.
            h.m_246336_(v.lots().size() == 36 && v.pages() == 2
                            && v.matched() == 52 && size < 60_000,
                    "page 1 of 2, 36 lots, " + size + " bytes");
            // A page past the end shows the last page.
            TradePostMenu.View v2 = TradePostMenu.view(server, viewer, "", 0, 5, "", List.of(), true);
            // Page 5 is past the end and shows the last page, 1, with the remaining 52 - 36 = 16
            // lots.
            h.m_246336_(v2.page() == 1 && v2.lots().size() == 16,
                    "a page past the end shows the last: " + v2.page() + " " + v2.lots().size());

            // The search finds the boxes by name; the pictures keep the name but no contents.
            TradePostMenu.View lib = TradePostMenu.view(server, viewer, "library", 0, 0, "", List.of(), true);
            // The search by the box name finds the 12 heavy lots, and the pictures keep the name.
            h.m_246336_(lib.matched() == 12 && lib.lots().get(0).items().get(0).m_41786_().getString()
                            .equals("Library"), "the search still finds the libraries by name, the pictures keep it");
            // A picture carries no contents.
            h.m_246336_(!lib.lots().get(0).items().get(0).m_41784_().m_128441_("BlockEntityTag"),
                    "a picture carries no contents");

            int board = BSPNetwork.sizeOf(new MarketSummaryPacket(now[0], MarketSummary.build(server)),
                    MarketSummaryPacket::encode);
            // The summary packet stays under 20000 bytes.
            h.m_246336_(board < 20_000, "the summary is " + board + " bytes");

            // The lot page.
            TradePostLotPacket detail = TradePostLotPacket.of(heavyId, one);
            int ds = BSPNetwork.sizeOf(detail, TradePostLotPacket::encode);
            // The lot page holds all nine stacks in under a million bytes.
            h.m_246336_(detail.found() && detail.items().size() == 9 && ds < 1_000_000,
                    "the lot page's stacks fit: " + ds + " bytes");
            // The first stack goes in full and the last as a picture.
            h.m_246336_(detail.items().get(0).m_41784_().m_128441_("BlockEntityTag")
                            && !detail.items().get(8).m_41784_().m_128441_("BlockEntityTag"),
                    "the first stacks go in full, the last as a picture");
            // A lot that cannot be found is marked as not found.
            h.m_246336_(!TradePostLotPacket.of("gone", null).found(), "a gone lot says so");

            // Ended lots are left out of the view, even before the sweep.
            now[0] = Market.find(server, heavyId).orElseThrow().endsMs + 1;
            // One millisecond past the heavy lot's end, the search finds no heavy lot, even before
            // the sweep.
            h.m_246336_(TradePostMenu.view(server, viewer, "library", 0, 0, "", List.of(), true)
                            .matched() == 0, "ended lots are left out");
        } finally {
            Market.useClock(null);
            Market.useStore(old);
        }
        h.m_177412_();
    }

    /**
     * The view is sent only when it changed or carries a message; actions are rate limited,
     * and a limited action still takes effect.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_post_view_is_sent_on_change_only_and_actions_are_limited(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID id = account(server, p.m_20148_(), "Vic", 100L);
        UUID seller = account(server, UUID.randomUUID(), "Sella", 1000L);
        MarketStore old = Market.useStore(new LocalMarket(new MarketLedger()));
        // The market unlock is set on Vic's account for this test and cleared in finally.
        Bank.setRemoteMarket(server, id, true);
        try {
            TradePostMenu m = new TradePostMenu(0, p.m_150109_(), null, TradePostBlock.Tab.MARKET);
            p.f_36096_ = m;
            // The first view is sent; with nothing changed, the next is not.
            h.m_246336_(TradePostMenu.sync(p, "", List.of()), "the first view goes");
            h.m_246336_(!TradePostMenu.sync(p, "", List.of()), "nothing changed: not sent again");
            // Two listings change the view once.
            list(server, seller, "Sella", 50, new ItemStack(Items.f_42415_, 2));
            list(server, seller, "Sella", 60, new ItemStack(Items.f_42329_, 2));
            // Two listings change the view once: one send, then nothing.
            h.m_246336_(TradePostMenu.sync(p, "", List.of()) && !TradePostMenu.sync(p, "", List.of()),
                    "a listing changes it once");
            // A view with a message is always sent.
            h.m_246336_(TradePostMenu.sync(p, "message.bsp_core.market.gone", List.of()),
                    "a message always goes");
            // Eight actions at once, then four more half a second later.
            int allowed = 0;
            for (int i = 0; i < 20; i++) {
                // Twenty actions at one instant allow eight.
                allowed += m.allow(10_000) ? 1 : 0;
            }
            h.m_246336_(allowed == 8, "eight at once: " + allowed);
            int later = 0;
            for (int i = 0; i < 20; i++) {
                // 500 ms later, four more are allowed.
                later += m.allow(10_500) ? 1 : 0;
            }
            h.m_246336_(later == 4, "half a second later, four more: " + later);
            // A search sent while limited still takes effect at the next sync.
            for (int i = 0; i < 20; i++) {
                // The limiter is used up at the real time, so the next action is limited.
                m.allow(System.currentTimeMillis());
            }
            // The search is limited but still takes effect at the next sync.
            TradePostActionPacket.run(p, m,
                    new TradePostActionPacket(TradePostActionPacket.Action.VIEW, "diam", 0, false));
            h.m_246336_(TradePostMenu.sync(p, "", List.of()), "the limited search took effect at the next refresh");
            h.m_246336_(TradePostMenu.view(server, id, "diam", 0, 0, "", List.of(), false)
                            .lots().size() == 1, "and finds the one lot");
        } finally {
            // The player's screen is closed and the old store and unlock put back.
            p.m_6915_();
            Market.useStore(old);
            Bank.setRemoteMarket(server, id, false);
        }
        h.m_177412_();
    }

    /** The trade screen's state follows the trade: READY, pieces, countdown, chat and locks. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_screen_state_follows_the_trade(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player a = h.m_177368_();
        Player b = h.m_177368_();
        account(server, a.m_20148_(), "Ann", 1000L);
        // Ben has 600 pieces, shown as his balance below.
        account(server, b.m_20148_(), "Ben", 600L);
        long[] now = { 1_800_000_000_000L };
        Trades.useClock(() -> now[0]);
        try {
            TradeSession s = start(h, a, b);
            s.side(a.m_20148_()).offer.m_6836_(0, new ItemStack(Items.f_42415_, 3));
            h.m_246336_(s.setPieces(b.m_20148_(), 250L).equals("ok")
                            && s.ready(a.m_20148_()).equals("ok"), "Ben offers 250, Ann is ready");

            TradeMenu.State sa = s.state(a.m_20148_());
            TradeMenu.State sb = s.state(b.m_20148_());
            // Ann's view: her light on, Ben's off, Ben offering 250 and she 0, stage OPEN and
            // unlocked.
            h.m_246336_(sa.myReady() && !sa.theirReady() && sa.theirPieces() == 250L
                            && sa.myPieces() == 0L && sa.stage().equals("OPEN") && !sa.locked(),
                    "Ann's view: " + sa);
            // Ben's view mirrors Ann's, and shows his balance of 600.
            h.m_246336_(!sb.myReady() && sb.theirReady() && sb.myPieces() == 250L
                            && sb.balance() == 600L,
                    "Ben's view mirrors it: " + sb);

            s.ready(b.m_20148_());
            sa = s.state(a.m_20148_());
            // With both ready and the clock unchanged, the countdown shows the full 5000 ms and is
            // locked.
            h.m_246336_(sa.stage().equals("COUNTDOWN") && sa.countdownMs() == 5000L
                            && sa.locked(), "the countdown shows, 5 s, locked");

            s.say(b.m_20148_(), "deal");
            // Ben's chat line reaches Ann's view.
            h.m_246336_(s.state(a.m_20148_()).chat().stream().anyMatch(l -> l.text().equals("deal")),
                    "the chat line reaches Ann's view");

            // The menu's slots are locked too.
            TradeMenu ma = new TradeMenu(0, a.m_150109_(), s, a.m_20148_());
            // Ann's menu is locked too, so she cannot take from slot 0.
            h.m_246336_(ma.locked() && !ma.m_38853_(0).m_8010_(a),
                    "Ann's slots are locked in her menu");
        } finally {
            Trades.useClock(null);
            leaveAll(a, b);
        }
        h.m_177412_();
    }

    /** On the other server the trade screen shows the other offer and locks the same way. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void trade_screen_works_on_the_other_server_too(GameTestHelper h) {
        Two t = two(h);
        try {
            TradeSession s = startAcross(h, t);
            Trade rt = fillAndReady(h, t, s);

            // Ben's menu on s2 is built over his Trade and shows Ann's stack at index 12.
            TradeMenu mb = new TradeMenu(0, t.ben().m_150109_(), rt, t.ben().m_20148_());
            h.m_246336_(mb.m_38853_(12).m_7993_().m_150930_(Items.f_42415_),
                    "Ben's screen shows Ann's Diamonds");
            TradeMenu.State sb = rt.state(t.ben().m_20148_());
            // Ben's view names s1, shows COUNTDOWN, his 200 pieces, Ann ready and his menu locked.
            h.m_246336_(sb.theirServer().equals("s1") && sb.stage().equals("COUNTDOWN")
                            && sb.myPieces() == 200L && sb.theirReady() && mb.locked(),
                    "Ben's view, from s1: " + sb);
            h.m_246336_(!mb.m_38853_(0).m_8010_(t.ben()),
                    "Ben's slots are locked during the countdown");
        } finally {
            t.h1().stopAll();
            t.h2().stopAll();
        }
        h.m_177412_();
    }

    // ------------------------------------------------------------------- the Portable Banker --

    /**
     * The market unlock is bought once with coins of one tier, is saved with the account, is
     * separate from the Shopping Network, and is cleared by the season reset.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void portable_market_unlock_is_bought_once_with_coins_and_cleared_at_season_end(GameTestHelper h) {
        MinecraftServer server = server(h);
        Player p = h.m_177368_();
        UUID id = account(server, p.m_20148_(), "Mira", 0L);
        BankResult[] r = new BankResult[1];
        // No coins gives "coins_market" and no unlock.
        Bank.unlockMarket(server, p, result -> r[0] = result);
        h.m_246336_(!r[0].ok() && r[0].key().equals("coins_market") && !Bank.account(server, id).remoteMarket,
                "no coins, no market: " + r[0]);

        int cost = Bank.marketUnlockCoins();
        CoinTier tier = Bank.marketUnlockTier();
        // The default price is 12 coins of one tier.
        h.m_246336_(cost == 12 && tier == CoinTier.NETHERITE, "the default price is 12 Netherite coins");
        // Coins of another tier do not pay for it.
        p.m_150109_().m_36054_(new ItemStack(CoinTier.ILLYRIUM.coin(), 64));
        // 64 coins of another tier do not pay.
        Bank.unlockMarket(server, p, result -> r[0] = result);
        h.m_246336_(!r[0].ok() && r[0].key().equals("coins_market"),
                "other tiers do not pay for it, whatever their value");
        p.m_150109_().m_36054_(new ItemStack(tier.coin(), cost + 3));
        // The right tier, 12 plus 3, pays; 3 are left.
        Bank.unlockMarket(server, p, result -> r[0] = result);
        h.m_246336_(r[0].ok() && Bank.account(server, id).remoteMarket, "unlocked with the coins");
        h.m_246336_(p.m_150109_().m_18947_(tier.coin()) == 3,
                "the coins were taken once: " + p.m_150109_().m_18947_(tier.coin()) + " left");
        // The market unlock does not unlock the Shopping Network.
        h.m_246336_(!Bank.account(server, id).remoteShops,
                "the market unlock is its own: the Shopping Network stays locked");

        // A second unlock answers "market_already" and takes nothing.
        Bank.unlockMarket(server, p, result -> r[0] = result);
        h.m_246336_(!r[0].ok() && r[0].key().equals("market_already")
                        && p.m_150109_().m_18947_(tier.coin()) == 3,
                "cannot buy it twice, nothing more is taken");

        // The unlock survives save, load and copy.
        BankAccount saved = BankAccount.load(Bank.account(server, id).save());
        BankAccount copy = new BankAccount();
        copy.copyFrom(saved);
        h.m_246336_(saved.remoteMarket && copy.remoteMarket, "saved and copied with the account");

        Bank.setRemoteShops(server, id, true);
        // The season reset clears both unlocks, counting at least this account.
        int n = Bank.resetRemoteAll(server);
        h.m_246336_(n >= 1 && !Bank.account(server, id).remoteMarket
                        && !Bank.account(server, id).remoteShops,
                "the season reset clears both");

        // An account with only the market unlock is reset too.
        Bank.setRemoteMarket(server, id, true);
        Bank.setRemoteShops(server, id, false);
        // An account with only the market unlock is counted and cleared too.
        h.m_246336_(Bank.resetRemoteAll(server) >= 1
                        && !Bank.account(server, id).remoteMarket,
                "an account with only the market is counted and cleared too");
        h.m_177412_();
    }

    /**
     * The portable market opens only with the unlock, with no post; its player is kept out of
     * the trader list and cannot be asked to trade.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void portable_market_opens_only_with_the_unlock_and_keeps_out_of_the_trader_list(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        Player other = h.m_177368_();
        UUID id = account(server, p.m_20148_(), "Mira", 100L);
        try {
            // Without the unlock, nothing opens and f_36096_ stays f_36095_.
            h.m_246336_(!TradePostMenu.openPortable(p) && p.f_36096_ == p.f_36095_,
                    "locked: nothing opens");
            Bank.setRemoteMarket(server, id, true);
            // With it, the market opens as portable, with no post and on MARKET.
            h.m_246336_(TradePostMenu.openPortable(p)
                            && p.f_36096_ instanceof TradePostMenu m
                            && (m.portable() && m.post == null && m.openedOn == TradePostBlock.Tab.MARKET),
                    "unlocked: the market opens with no post");

            Trades.join(other, null);
            // The portable player is not in the other player's trader list.
            h.m_246336_(Trades.traders(other.m_20148_()).stream()
                            .noneMatch(t -> t.id().equals(id)),
                    "a Portable Banker does not put its player in the trader list");
            TradePostMenu.View atPost = TradePostMenu.view(server, id, "", 0, "", List.of(), true);
            TradePostMenu.View portable = TradePostMenu.view(server, id, "", 0, "", List.of(), false);
            // The view at a post has traders; the portable view has none, nor requests.
            h.m_246336_(!atPost.traders().isEmpty()
                            && portable.traders().isEmpty() && portable.toMe().isEmpty()
                            && portable.requestTo().isEmpty(),
                    "the portable view leaves the traders and requests out");
            // Asking a portable player fails and leaves no request.
            String asked = Trades.ask(other, id);
            h.m_246336_(!asked.equals("ok")
                            && Trades.requestFrom(other.m_20148_()).isEmpty(),
                    "nobody can ask a player who is only at a Portable Banker: " + asked);
        } finally {
            p.m_6915_();
            leaveAll(other);
            Bank.setRemoteMarket(server, id, false);
        }
        h.m_177412_();
    }

    /**
     * Without the unlock, market actions from the portable screen are refused and the screen
     * closes, giving the lot slots back; with it, BUY and LIST work; ASK is always refused.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void portable_market_keys_are_refused_without_the_unlock_and_work_with_it(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID id = account(server, p.m_20148_(), "Mira", 5000L);
        UUID seller = account(server, UUID.randomUUID(), "Sella", 1000L);
        MarketLedger ledger = new MarketLedger();
        MarketStore old = Market.useStore(new LocalMarket(ledger));
        try {
            MarketResult lot = list(server, seller, "Sella", 400L, new ItemStack(Items.f_42415_, 8));
            h.m_246336_(lot.ok(), "a lot to buy: " + lot);

            // Locked: BUY is refused.
            TradePostMenu m = new TradePostMenu(0, p.m_150109_(), null, TradePostBlock.Tab.MARKET);
            p.f_36096_ = m;
            m.lotSlots().m_6836_(0, new ItemStack(Items.f_42616_, 7));
            // BUY while locked leaves the lot open and the balance at 5000.
            TradePostActionPacket.run(p, m,
                    new TradePostActionPacket(TradePostActionPacket.Action.BUY, lot.lot().id, 0, false));
            h.m_246336_(ledger.get(lot.lot().id) != null
                            && Bank.pieces(server, id) == 5000L,
                    "locked: the lot is still open and no pieces moved");
            // The refusal closes the screen and returns the lot slots.
            h.m_246336_(p.f_36096_ != m && p.m_150109_().m_18947_(Items.f_42616_) == 7,
                    "the screen closed and the lot slots went back");

            // LIST, COLLECT and CANCEL are refused too.
            for (TradePostActionPacket.Action action : List.of(TradePostActionPacket.Action.LIST,
                    TradePostActionPacket.Action.COLLECT, TradePostActionPacket.Action.CANCEL)) {
                // Each refusal closes the screen, so every action needs a new menu.
                TradePostMenu again = new TradePostMenu(0, p.m_150109_(), null, TradePostBlock.Tab.MARKET);
                p.f_36096_ = again;
                TradePostActionPacket.run(p, again,
                        new TradePostActionPacket(action, lot.lot().id, 100, false));
                h.m_246336_(p.f_36096_ != again && ledger.get(lot.lot().id) != null
                                && Market.lotsOf(server, id) == 0,
                        action + " is refused while locked");
            }

            // Unlocked: BUY works.
            Bank.setRemoteMarket(server, id, true);
            // With the unlock, the portable market opens.
            h.m_246336_(TradePostMenu.openPortable(p)
                            && p.f_36096_ instanceof TradePostMenu, "the market opens");
            TradePostMenu open = (TradePostMenu) p.f_36096_;
            TradePostActionPacket.run(p, open,
                    new TradePostActionPacket(TradePostActionPacket.Action.BUY, lot.lot().id, 0, false));
            // Worked numbers: 400 plus tax(400) comes off 5000.
            long paid = 400L + Market.tax(400L);
            h.m_246336_(ledger.get(lot.lot().id) == null
                            && Bank.pieces(server, id) == 5000L - paid,
                    "unlocked: bought for " + paid + ", left " + Bank.pieces(server, id));

            // LIST works from the lot slots and the screen stays open.
            open.lotSlots().m_6836_(0, new ItemStack(Items.f_42616_, 7));
            p.m_150109_().m_6211_();
            TradePostActionPacket.run(p, open,
                    new TradePostActionPacket(TradePostActionPacket.Action.LIST, "", 300, false));
            // LIST from the lot slots lists one lot, empties them, and leaves the screen open.
            h.m_246336_(Market.lotsOf(server, id) == 1 && open.lotSlots().m_7983_()
                            && p.f_36096_ == open,
                    "unlocked: listed from the device, the screen stays");

            // ASK from the portable screen is refused.
            Player other = h.m_177368_();
            Trades.join(other, null);
            try {
                // ASK from the portable screen is refused, with no request and the screen still
                // open.
                TradePostActionPacket.run(p, open,
                        new TradePostActionPacket(TradePostActionPacket.Action.ASK, other.m_20148_().toString(),
                                0, false));
                h.m_246336_(Trades.requestFrom(id).isEmpty() && p.f_36096_ == open,
                        "ASK from a Portable Banker is refused");
            } finally {
                leaveAll(other);
            }
        } finally {
            Market.useStore(old);
            p.m_6915_();
            Bank.setRemoteMarket(server, id, false);
        }
        h.m_177412_();
    }

    /**
     * The market summary follows listings, sales, cancels and expiry, is sent only when it
     * changed, and is capped at 60 entries, newest first.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_summary_follows_listings_sales_cancels_and_expiry(GameTestHelper h) {
        MinecraftServer server = server(h);
        UUID seller = account(server, UUID.randomUUID(), "Sella", 100000L);
        UUID buyer = account(server, UUID.randomUUID(), "Bea", 100000L);
        long[] now = { 1_800_000_000_000L };
        MarketLedger ledger = new MarketLedger();
        MarketStore old = Market.useStore(new LocalMarket(ledger));
        Market.useClock(() -> now[0]);
        try {
            h.m_246336_(MarketSummary.build(server).isEmpty(), "an empty market, an empty summary");
            // The first tick sends; the next sends nothing, since nothing changed.
            MarketSummary.tick(server);
            h.m_246336_(!MarketSummary.tick(server), "nothing changed: nothing is sent again");

            MarketResult a = list(server, seller, "Sella", 100L, new ItemStack(Items.f_42415_, 4));
            now[0] += 60_000;
            // Three stacks in one lot, a minute after the first.
            MarketResult b = list(server, seller, "Sella", 200L,
                    new ItemStack(Items.f_41837_, 64), new ItemStack(Items.f_41839_, 64),
                    new ItemStack(Items.f_41838_, 64));
            now[0] += 60_000;
            MarketResult c = list(server, seller, "Sella", 300L, new ItemStack(Items.f_42616_, 9));
            h.m_246336_(MarketSummary.tick(server), "a listing changes the summary and it is sent");
            List<MarketSummary.Entry> sum = MarketSummary.build(server);
            // Newest first: 300, 200, 100.
            h.m_246336_(sum.size() == 3 && sum.get(0).price() == 300L
                            && sum.get(1).price() == 200L && sum.get(2).price() == 100L,
                    "newest first: " + sum);
            // An entry shows its first stack, its stack count and its seller.
            h.m_246336_(sum.get(1).first().m_150930_(Items.f_41837_)
                            && sum.get(1).first().m_41613_() == 64
                            && sum.get(1).stacks() == 3 && sum.get(1).seller().equals("Sella"),
                    "a lot's first stack, its stack count and seller");
            // The first lot was listed two minutes, 120000 ms, before now.
            h.m_246336_(sum.get(2).listedMs() == now[0] - 120_000, "the listing time");

            // A sale and a cancel both change it.
            h.m_246336_(buy(server, buyer, "Bea", c.lot().id).ok(), "Bea buys the Emeralds");
            // The sale takes the lot off and the summary is sent.
            h.m_246336_(MarketSummary.tick(server) && MarketSummary.build(server).size() == 2,
                    "a sale takes it off");
            MarketResult[] r = new MarketResult[1];
            Market.cancel(server, seller, b.lot().id, false, result -> r[0] = result);
            // The cancel changes it too, leaving only the 100 lot.
            h.m_246336_(r[0].ok() && MarketSummary.tick(server), "a cancel changes it");
            List<MarketSummary.Entry> left = MarketSummary.build(server);
            h.m_246336_(left.size() == 1 && left.get(0).price() == 100L,
                    "only the Diamonds are left");

            // A lot past its end leaves the summary before the sweep closes it.
            now[0] = a.lot().endsMs + 1;
            // Past its end, the lot leaves the summary before the sweep.
            h.m_246336_(MarketSummary.build(server).isEmpty() && MarketSummary.tick(server),
                    "a lot past its end leaves the summary even before the sweep");
            Market.expireDue(server);
            // The sweep then changes nothing.
            h.m_246336_(MarketSummary.build(server).isEmpty() && !MarketSummary.tick(server),
                    "and the sweep changes nothing more");

            // 65 lots: the summary holds the newest 60.
            for (int i = 0; i < 65; i++) {
                now[0] += 1_000;
                UUID s = account(server, UUID.randomUUID(), "S" + i, 1000L);
                // 65 lots priced 10 to 74, one second apart.
                h.m_246336_(list(server, s, "S" + i, 10 + i, new ItemStack(Items.f_42329_)).ok(),
                        "lot " + i);
            }
            List<MarketSummary.Entry> capped = MarketSummary.build(server);
            // The newest 60 remain, the newest priced 10 + 64 = 74.
            h.m_246336_(capped.size() == 60 && capped.get(0).price() == 74L,
                    "capped at 60, the newest first: " + capped.size());
        } finally {
            Market.useClock(null);
            Market.useStore(old);
            // The summary's state is forgotten, so later tests start fresh.
            MarketSummary.forget();
        }
        h.m_177412_();
    }

    /**
     * Board lines made the old ways have no note; withNote keeps the rest. The client market
     * turns each summary entry into a line with an icon, count and "+more", the price as its
     * value, and its age as the note.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void market_board_lines_and_the_board_line_note(GameTestHelper h) {
        BspBoards.BoardLine plain = BspBoards.BoardLine.of(Component.m_237113_("a"), null);
        BspBoards.BoardLine four = new BspBoards.BoardLine(
                Component.m_237113_("b"), null, ItemStack.f_41583_, 0xFF0000);
        // Lines made without a note have none.
        h.m_246336_(plain.note() == null && four.note() == null && four.colour() == 0xFF0000,
                "the old ways of making a line have no note");
        // withNote keeps text and colour.
        BspBoards.BoardLine noted = four.withNote(Component.m_237113_("3 h ago"));
        h.m_246336_(noted.note().getString().equals("3 h ago")
                        && noted.text().getString().equals("b") && noted.colour() == 0xFF0000,
                "withNote keeps the rest");

        // A three-stack lot three hours and a minute old, and a one-stack lot ten seconds old.
        long now = 1_800_000_000_000L;
        List<MarketSummary.Entry> entries = List.of(
                new MarketSummary.Entry(new ItemStack(Items.f_41837_, 64), 3, 1500,
                        now - 3 * 3_600_000L - 60_000L, "Sella"),
                new MarketSummary.Entry(new ItemStack(Items.f_42415_), 1, 90,
                        now - 10_000L, "Sella"));
        List<MarketSummary.Entry> keep = List.of();
        try {
            // Two entries: three stacks three hours and a minute old, and one stack ten seconds
            // old.
            ClientMarket.accept(now, entries);
            List<BspBoards.BoardLine> lines = ClientMarket.lines();
            h.m_246336_(lines.size() == 2
                            && lines.get(0).icon().m_150930_(Items.f_41837_),
                    "one line a lot, the first item as its icon");

            String text = lines.get(0).text().getString();
            // The first line has the count and "+2" for the other two stacks.
            h.m_246336_(text.contains("64") && text.contains("+2"),
                    "the count, the name and +2 more: " + text);

            // The price is formatted as the bank formats pieces.
            h.m_246336_(lines.get(0).value().getString().equals(Bank.format(1500)),
                    "the price as the value: " + lines.get(0).value().getString());

            // The two notes differ, since the ages differ.
            h.m_246336_(lines.get(0).note() != null && lines.get(1).note() != null
                            && !lines.get(0).note().getString().equals(lines.get(1).note().getString()),
                    "each line notes its age: "
                            + lines.get(0).note().getString() + " / " + lines.get(1).note().getString());
            // A one-stack lot has no "+".
            h.m_246336_(!lines.get(1).text().getString().contains("+"),
                    "a one-stack lot has no +more");
        } finally {
            // An empty list clears the client market's state.
            ClientMarket.accept(System.currentTimeMillis(), keep);
        }
        h.m_177412_();
    }

    // ------------------------------------------------------------------ the network settings --

    /**
     * Database and Redis settings move from the server config to the network file once; a value
     * already in the network file wins; the report never contains a password; the old fields
     * still exist and read the moved values.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "trade_post")
    public void network_settings_move_out_of_the_server_config_and_passwords_never_reach_the_log(
            GameTestHelper h) {
        // Every value touched is saved first and written back in finally.
        String oldDbPw = BSPConfig.OLD_STORAGE_PASSWORD.get();
        String oldRedisPw = BSPConfig.OLD_REDIS_PASSWORD.get();
        String oldHost = BSPConfig.OLD_STORAGE_HOST.get();
        int oldPort = BSPConfig.OLD_STORAGE_PORT.get();
        String dbPw = NetworkConfig.DB_PASSWORD.get();
        String redisPw = NetworkConfig.REDIS_PASSWORD.get();
        String host = NetworkConfig.DB_HOST.get();
        int port = NetworkConfig.DB_PORT.get();
        try {
            // Old fields hold the database settings; the new ones hold defaults, except Redis's
            // password.
            BSPConfig.OLD_STORAGE_PASSWORD.set("pw-db-test");
            BSPConfig.OLD_STORAGE_HOST.set("db.test");
            BSPConfig.OLD_STORAGE_PORT.set(3307);
            NetworkConfig.DB_PASSWORD.set("");
            NetworkConfig.DB_HOST.set("localhost");
            NetworkConfig.DB_PORT.set(3306);
            BSPConfig.OLD_REDIS_PASSWORD.set("pw-redis-old");
            NetworkConfig.REDIS_PASSWORD.set("pw-redis-new");

            // The move returns lines describing what moved.
            List<String> moved = NetworkConfig.moveFromServerConfig();
            // The database settings moved to the new fields.
            h.m_246336_(NetworkConfig.DB_PASSWORD.get().equals("pw-db-test")
                            && NetworkConfig.DB_HOST.get().equals("db.test")
                            && NetworkConfig.DB_PORT.get() == 3307,
                    "the database settings moved to the network file");
            // The old fields are cleared back to defaults.
            h.m_246336_(BSPConfig.OLD_STORAGE_PASSWORD.get().isEmpty()
                            && BSPConfig.OLD_REDIS_PASSWORD.get().isEmpty()
                            && BSPConfig.OLD_STORAGE_HOST.get().equals("localhost")
                            && BSPConfig.OLD_STORAGE_PORT.get() == 3306,
                    "the synced server config holds no password and no address any more");
            // A Redis password already in the new file stays.
            h.m_246336_(NetworkConfig.REDIS_PASSWORD.get().equals("pw-redis-new"),
                    "a value already in the network file wins");

            String said = String.join("; ", moved);
            h.m_246336_(said.contains("database password moved")
                            && said.contains("Redis password already set here")
                            && said.contains("db.test"),
                    "the log line says what moved: " + said);
            // The report never contains a password.
            h.m_246336_(!said.contains("pw-db-test") && !said.contains("pw-redis"),
                    "and never a password");

            // A second move finds nothing.
            h.m_246336_(NetworkConfig.moveFromServerConfig().isEmpty(), "a second start finds nothing to move");

            // Other mods look these fields up by name.
            for (String field : new String[] { "STORAGE_SERVER_ID", "STORAGE_HOST", "STORAGE_PORT",
                    "STORAGE_DATABASE", "STORAGE_USER", "STORAGE_PASSWORD", "STORAGE_SSL",
                    "STORAGE_TABLE_PREFIX", "REDIS_ENABLED", "REDIS_HOST", "REDIS_PORT",
                    "REDIS_PASSWORD", "REDIS_SSL", "REDIS_DB", "REDIS_CHANNEL" }) {
                try {
                    // Each field is looked up by name, as other mods do, and must still be a
                    // config value.
                    Object v = BSPConfig.class.getField(field).get(null);
                    h.m_246336_(v instanceof ForgeConfigSpec.ConfigValue<?>,
                            field + " is still a config value");
                } catch (ReflectiveOperationException e) {
                    h.m_177284_(field + " is missing: BSP-InventorySync or BSP-Server Utilities could not "
                            + "find BSP-Core's database or Redis");
                }
            }
            // The old fields now read the moved values.
            h.m_246336_(BSPConfig.STORAGE_PASSWORD.get().equals("pw-db-test")
                            && BSPConfig.STORAGE_HOST.get().equals("db.test")
                            && BSPConfig.REDIS_PASSWORD.get().equals("pw-redis-new"),
                    "and they read the moved values");
        } finally {
            BSPConfig.OLD_STORAGE_PASSWORD.set(oldDbPw);
            BSPConfig.OLD_REDIS_PASSWORD.set(oldRedisPw);
            BSPConfig.OLD_STORAGE_HOST.set(oldHost);
            BSPConfig.OLD_STORAGE_PORT.set(oldPort);
            NetworkConfig.DB_PASSWORD.set(dbPw);
            NetworkConfig.REDIS_PASSWORD.set(redisPw);
            NetworkConfig.DB_HOST.set(host);
            NetworkConfig.DB_PORT.set(port);
            // Both specs are saved after the values are put back.
            NetworkConfig.SPEC.save();
            BSPConfig.SPEC.save();
        }
        h.m_177412_();
    }
}
