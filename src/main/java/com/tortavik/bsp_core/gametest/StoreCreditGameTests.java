/*
 * Game tests for store credit. Admins define credit kinds, and a scan of a player's inventory
 * mints serial-numbered tickets from them. The ticket's value is spent ahead of the bank in shops,
 * on teleports and on Land Office plots. Most tests save their own kinds with
 * StoreCredit.saveKind, give tickets to mock players through a scan, drive payments, refunds,
 * clocks and the network store, and check the results. Then a finally block deletes those kinds
 * and resets any hook the test swapped: StoreCredit.useClock, CreditSync.useStore and useDown,
 * StoreCredit.listenNotices, CreditLand.usePlayers, RegionGuardClaims.useForSale. Those hooks are
 * static, so one left set would leak into later tests. Tests whose bank totals assume one server
 * end at once when NetworkStorage.enabled() is true.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspStoreCredit;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.BankTransaction;
import com.tortavik.bsp_core.compat.regionguard.RegionGuardClaims;
import com.tortavik.bsp_core.credit.CreditAdmin;
import com.tortavik.bsp_core.credit.CreditKind;
import com.tortavik.bsp_core.credit.CreditLand;
import com.tortavik.bsp_core.credit.CreditPlace;
import com.tortavik.bsp_core.credit.CreditPlots;
import com.tortavik.bsp_core.credit.CreditSpend;
import com.tortavik.bsp_core.credit.CreditStore;
import com.tortavik.bsp_core.credit.CreditStrip;
import com.tortavik.bsp_core.credit.CreditSync;
import com.tortavik.bsp_core.credit.CreditTicket;
import com.tortavik.bsp_core.credit.StoreCredit;
import com.tortavik.bsp_core.credit.StoreCreditItem;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.CreditAdminActionPacket;
import com.tortavik.bsp_core.network.CreditAdminPacket;
import com.tortavik.bsp_core.network.CreditNoticePacket;
import com.tortavik.bsp_core.network.CreditStripPacket;
import com.tortavik.bsp_core.network.CreditTicketsPacket;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.ShopItem;
import com.tortavik.bsp_core.shop.ShopReport;
import com.tortavik.bsp_core.shop.Shops;
import com.tortavik.bsp_core.storage.NetworkStorage;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTestHolder registers these tests under the bsp_core namespace. PrefixGameTestTemplate(false)
 * makes Forge use each test's template name as written, without adding the class name in front.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class StoreCreditGameTests {

    /**
     * Both constants go into every test's annotation below, so changing either one moves every
     * test in the class at once.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "store_credit";

    /**
     * Saves an unnamed-place kind worth the given pieces, bound or free, that pays only in the
     * shop id test_shop. It returns the ledger's stored copy, not the object built here, because
     * the ledger keeps its own copy (the rules test checks this). A refused kind throws with the
     * problem text, so a test fails during setup rather than later on a null kind.
     */
    private static CreditKind kind(MinecraftServer server, String id, long pieces, boolean bound) {
        CreditKind k = new CreditKind(id);
        k.name = "Test " + id;
        k.value = pieces;
        k.bind = bound;
        k.shops.add("test_shop");
        String problem = StoreCredit.saveKind(server, k);
        if (problem != null) throw new IllegalStateException(problem);
        return StoreCredit.kind(server, id);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_kinds_keep_to_their_rules(GameTestHelper h) {
        // Every kind saved below lives in this server's ledger and outlives the test. That is why
        // the finally blocks delete them by id.
        MinecraftServer server = h.m_177100_().m_7654_();
        try {
            // This kind only lives in memory until saveKind; problem() checks it without storing
            // anything.
            CreditKind k = new CreditKind("test_rules");
            k.name = "Donor 10,000";
            k.value = 10_000;

            h.m_246336_(k.problem() == null, "a named kind with a value may be saved");
            // "Bad Id" has a capital letter and a space, and the empty id has no characters at
            // all, so both are refused.
            h.m_246336_(new CreditKind("Bad Id").problem() != null
                            && new CreditKind("").problem() != null,
                    "ids are a-z, 0-9, _ and -");

            // Each invalid case starts from copy() of the good kind, so only the field under test
            // differs. k itself is never spoiled and can be saved later.
            CreditKind bad = k.copy();
            bad.name = " ";
            h.m_246336_(bad.problem() != null, "a kind needs a name");
            bad = k.copy(); bad.value = 0;
            h.m_246336_(bad.problem() != null, "a kind is worth at least a piece");
            // This reuses the copy that was just set to 0: 0 is one under the floor of one piece,
            // and 1,000,000,001 is one over the ceiling of a billion.
            bad.value = 1_000_000_001;
            h.m_246336_(bad.problem() != null, "and at most a billion");
            bad = k.copy(); bad.colour = "chartreuse";
            h.m_246336_(bad.problem() != null, "only the 16 dye colours");
            bad = k.copy(); bad.mark = "X";
            h.m_246336_(bad.problem() != null, "the mark is C, D or none");
            // mark() reads input loosely: "c" becomes "C", the word "none" becomes the empty mark,
            // and an unknown letter gives null.
            h.m_246336_("C".equals(CreditKind.mark("c")) && "".equals(CreditKind.mark("none"))
                            && CreditKind.mark("x") == null,
                    "marks are read loosely");

            // Zero is allowed, because spendKind below uses 0 for a kind with no time limit, so
            // only negative durations are refused.
            bad = k.copy(); bad.durationMs = -1;
            h.m_246336_(bad.problem() != null, "no negative time limit");

            // After tidy(), " sanctuary " counts as a repeat of "Sanctuary" because plot names are
            // compared trimmed and without case, and the first spelling is kept. The blank entry
            // goes. Shop ids repeat exactly and collapse to one.
            k.plots.addAll(List.of("Sanctuary", " sanctuary ", "Harbour Row", ""));
            k.shops.addAll(List.of("spawn_market", "spawn_market"));
            k.tidy();
            h.m_246336_(k.plots.equals(List.of("Sanctuary", "Harbour Row"))
                            && k.shops.equals(List.of("spawn_market")),
                    "repeats and blanks are dropped (plot names without case): "
                            + k.plots + " " + k.shops);

            // Round trip through saving and loading.
            k.durationMs = 30L * 24 * 60 * 60 * 1000;
            k.mark = "D";
            k.colour = "light_blue";
            k.teleports = true;
            k.anyPlot = true;
            // Comparing the saved forms, not the objects, checks every saved field at once,
            // including the mark, colour, teleports and anyPlot set just above.
            CreditKind back = CreditKind.load(k.save());
            h.m_246336_(back.save().equals(k.save()), "a kind survives saving and loading");

            // At this point bad holds the negative time limit. saveKind returns its problem text
            // and stores nothing, so the id is still absent.
            h.m_246336_(StoreCredit.saveKind(server, bad) != null
                            && StoreCredit.kind(server, "test_rules") == null,
                    "a bad kind is refused and not saved");
            h.m_246336_(StoreCredit.saveKind(server, k) == null
                            && StoreCredit.kind(server, "test_rules") != null,
                    "a good kind is saved");
            // A reference check: later edits to k must not change the saved kind without another
            // saveKind.
            h.m_246336_(StoreCredit.kind(server, "test_rules") != k,
                    "the ledger keeps its own copy, not the editor's object");
            // deleteKind returns true only because the kind existed; the finally block calls it
            // again and ignores the false it then gets.
            h.m_246336_(StoreCredit.deleteKind(server, "test_rules")
                            && StoreCredit.kind(server, "test_rules") == null,
                    "a kind can be deleted");

            h.m_177412_();
        } finally {
            StoreCredit.deleteKind(server, "test_rules");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_ticket_is_minted_once_and_copies_share_it(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        try {
            // An unbound kind worth 2,500. The returned copy is not kept because records are
            // looked up by serial.
            kind(server, "test_mint", 2_500, false);
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);

            // A fresh /give ticket has no serial.
            ItemStack ticket = StoreCredit.fresh("test_mint");
            h.m_246336_(StoreCredit.serialOf(ticket).isEmpty(), "/give makes a ticket with no serial");
            p.m_150109_().m_6836_(0, ticket);
            // Minting happens during scan(): it finds a ticket with no serial whose kind exists,
            // creates a record holding the kind's value, and writes the serial onto the stack in
            // the inventory.
            StoreCredit.scan(p);

            // The slot is read again so the check sees whatever stack the scan left there.
            ItemStack held = p.m_150109_().m_8020_(0);
            String serial = StoreCredit.serialOf(held);
            // The pattern requires two groups of four characters from 2-9 and A-Z, joined by a
            // dash.
            h.m_246336_(serial.matches("[2-9A-Z]{4}-[2-9A-Z]{4}"), "minted with a serial: " + serial);
            CreditTicket t = StoreCredit.ticket(server, serial);
            h.m_246336_(t != null && t.left == 2_500 && t.firstUseMs == 0 && t.owner == null
                            && "test_mint".equals(t.kind),
                    "the record holds the kind's value, unused and unbound");
            // The stack carries a Shown compound that scans refresh from the record. Its Left
            // entry is the credit the tooltip displays.
            h.m_246336_(held.m_41783_().m_128469_("Shown").m_128454_("Left") == 2_500,
                    "the tooltip's copy shows the credit");

            // Scanning again mints nothing again.
            StoreCredit.scan(p);
            h.m_246336_(serial.equals(StoreCredit.serialOf(p.m_150109_().m_8020_(0))),
                    "a second look mints nothing new");

            // A duplicate carries the serial, so it spends from the same credit.
            p.m_150109_().m_6836_(1, held.m_41777_());
            StoreCredit.scan(p);
            h.m_246336_(serial.equals(StoreCredit.serialOf(p.m_150109_().m_8020_(1)))
                            && StoreCredit.ticket(server, held) == t,
                    "a copy keeps the serial, so both spend from one record");

            // Editing the record and then scanning shows that Shown is rewritten from the record
            // on each scan, so the copy in slot 1 now reads 1,000.
            t.left = 1_000;
            StoreCredit.scan(p);
            h.m_246336_(p.m_150109_().m_8020_(1).m_41783_().m_128469_("Shown").m_128454_("Left") == 1_000,
                    "copies show what is left on the one record");

            // A second ticket of the same kind gets its own serial.
            ServerPlayer q = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // A fresh stack for a second player gets its own serial when minted, even though it is
            // the same kind.
            q.m_150109_().m_6836_(0, StoreCredit.fresh("test_mint"));
            StoreCredit.scan(q);
            h.m_246336_(!serial.equals(StoreCredit.serialOf(q.m_150109_().m_8020_(0))),
                    "a second ticket of the kind gets its own serial");

            h.m_177412_();
        } finally {
            StoreCredit.deleteKind(server, "test_mint");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_ticket_binds_when_given_if_the_kind_says_so(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        try {
            // The two kinds differ only in bind, so any difference in ownership below comes from
            // binding alone.
            kind(server, "test_bound", 500, true);
            kind(server, "test_free", 500, false);
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            ServerPlayer q = MockPlayers.serverPlayer(h, GameType.SURVIVAL);

            // A binding kind binds to the player the moment it is scanned.
            ItemStack bound = StoreCredit.fresh("test_bound");
            ItemStack free = StoreCredit.fresh("test_free");
            p.m_150109_().m_6836_(0, bound);
            p.m_150109_().m_6836_(1, free);
            // One scan mints both tickets. The binding kind records the scanning player's UUID and
            // profile name at mint time.
            StoreCredit.scan(p);

            CreditTicket b = StoreCredit.ticket(server, p.m_150109_().m_8020_(0));
            CreditTicket f = StoreCredit.ticket(server, p.m_150109_().m_8020_(1));
            h.m_246336_(b != null && p.m_20148_().equals(b.owner)
                            && p.m_36316_().getName().equals(b.ownerName),
                    "a binding kind binds to the player it reaches");
            // usableBy accepts only the owner's UUID once a ticket is bound.
            h.m_246336_(b.usableBy(p.m_20148_()) && !b.usableBy(q.m_20148_()),
                    "only that player may spend it");
            // The free ticket keeps owner null, and usableBy accepts any player while it is
            // unbound.
            h.m_246336_(f != null && f.owner == null && f.usableBy(q.m_20148_()),
                    "a free kind stays unbound until its first purchase");
            // Owner in Shown holds the owner's name for the tooltip.
            h.m_246336_(p.m_36316_().getName().equals(
                            p.m_150109_().m_8020_(0).m_41783_().m_128469_("Shown").m_128461_("Owner")),
                    "the tooltip says who it belongs to");

            // Handing a bound ticket to another player does not change whose it is.
            q.m_150109_().m_6836_(0, p.m_150109_().m_8020_(0).m_41777_());
            StoreCredit.scan(q);
            h.m_246336_(p.m_20148_().equals(StoreCredit.ticket(server, q.m_150109_().m_8020_(0)).owner),
                    "a bound ticket handed on still belongs to its owner");

            h.m_177412_();
        } finally {
            StoreCredit.deleteKind(server, "test_bound");
            StoreCredit.deleteKind(server, "test_free");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_blank_unknown_and_withdrawn_tickets(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        try {
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);

            // No kind chosen, and a kind that is gone: both stay blank and untouched.
            p.m_150109_().m_6836_(0, new ItemStack(ModItems.STORE_CREDIT.get()));
            p.m_150109_().m_6836_(1, StoreCredit.fresh("test_no_such_kind"));
            StoreCredit.scan(p);
            h.m_246336_(StoreCredit.serialOf(p.m_150109_().m_8020_(0)).isEmpty()
                            && StoreCredit.serialOf(p.m_150109_().m_8020_(1)).isEmpty(),
                    "a blank ticket and a ticket of an unknown kind are left unminted");

            // Deleting a kind leaves its tickets in place.
            kind(server, "test_withdrawn", 300, false);
            p.m_150109_().m_6836_(2, StoreCredit.fresh("test_withdrawn"));
            StoreCredit.scan(p);
            CreditTicket t = StoreCredit.ticket(server, p.m_150109_().m_8020_(2));
            h.m_246336_(t != null, "minted while the kind exists");

            // Deleting the kind does not remove its tickets. The next scan keeps the stack and
            // sets Withdrawn in Shown.
            StoreCredit.deleteKind(server, "test_withdrawn");
            StoreCredit.scan(p);
            ItemStack after = p.m_150109_().m_8020_(2);
            h.m_246336_(!after.m_41619_() && after.m_41783_().m_128469_("Shown").m_128471_("Withdrawn"),
                    "a deleted kind's ticket stays and shows Withdrawn");

            h.m_177412_();
        } finally {
            StoreCredit.deleteKind(server, "test_withdrawn");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_tickets_in_kits_and_shop_cards_are_minted_fresh(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        try {
            // A binding kind, so the check at 306 can show that each taker becomes the owner.
            kind(server, "test_bundle", 1_000, true);

            // Whatever the admin holds as /give left them is the model, and it is a real ticket.
            ServerPlayer admin = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            admin.m_150109_().m_6836_(0, StoreCredit.fresh("test_bundle"));
            StoreCredit.scan(admin);
            // A copy of the admin's minted stack is the model for both the kit and the shop card.
            // The admin's own slot keeps its serial.
            ItemStack minted = admin.m_150109_().m_8020_(0).m_41777_();
            h.m_246336_(StoreCredit.minted(minted), "the admin's own ticket is minted");

            // In a kit it is a template: kind yes, serial no.
            Kit kit = new Kit("test_credit_kit", "Credit kit", 0);
            kit.items.add(minted.m_41777_());
            kit.items.add(new ItemStack(Items.f_42406_, 4));
            // blankTotems() returns true when it changed something. It strips the serial from the
            // ticket but keeps the kind id, so the kit stores a template rather than a live
            // ticket.
            h.m_246336_(kit.blankTotems(), "a minted ticket in a kit is blanked");
            h.m_246336_(StoreCredit.serialOf(kit.items.get(0)).isEmpty()
                            && "test_bundle".equals(StoreCredit.kindOf(kit.items.get(0)))
                            && !StoreCredit.minted(kit.items.get(0)),
                    "the kit keeps the kind and drops the serial");
            // The second entry, four of another item, must keep its item and its count.
            h.m_246336_(kit.items.get(1).m_150930_(Items.f_42406_) && kit.items.get(1).m_41613_() == 4,
                    "other items are left alone");

            // So every taker mints a ticket of their own.
            ServerPlayer a = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            ServerPlayer b = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // Both players receive entry 0 of copies(), the blank ticket. Each scan then mints a
            // separate record of 1,000, bound to whoever scanned it.
            a.m_150109_().m_6836_(0, kit.copies().get(0));
            b.m_150109_().m_6836_(0, kit.copies().get(0));
            StoreCredit.scan(a);
            StoreCredit.scan(b);
            CreditTicket ta = StoreCredit.ticket(server, a.m_150109_().m_8020_(0));
            CreditTicket tb = StoreCredit.ticket(server, b.m_150109_().m_8020_(0));
            h.m_246336_(ta != null && tb != null && ta != tb && ta.left == 1_000
                            && tb.left == 1_000,
                    "each taker gets their own ticket with the full value");
            h.m_246336_(a.m_20148_().equals(ta.owner) && b.m_20148_().equals(tb.owner),
                    "each bound to its taker");

            // A shop card keeps its ticket blank: the template belongs to no one.
            ShopItem card = new ShopItem();
            card.stack = minted.m_41777_();
            card.buy = 50;
            ShopItem saved = ShopItem.load(card.save());
            h.m_246336_(!StoreCredit.minted(saved.stack) && "test_bundle".equals(StoreCredit.kindOf(saved.stack)),
                    "a shop card keeps its ticket blank");

            // blank() on an item that is not a ticket returns a stack of that same item.
            h.m_246336_(StoreCredit.blank(new ItemStack(Items.f_42415_)).m_150930_(Items.f_42415_),
                    "blank leaves other items alone");

            h.m_177412_();
        } finally {
            StoreCredit.deleteKind(server, "test_bundle");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_given_to_a_player_who_is_away_waits_for_them(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // A random UUID that matches no online player, so give() cannot put tickets into an
        // inventory.
        UUID away = UUID.randomUUID();
        try {
            kind(server, "test_give", 750, true);
            // give returns -1 for an unknown kind; otherwise it returns how many tickets it gave.
            h.m_246336_(StoreCredit.give(server, away, "test_no_such_kind", 1) == -1,
                    "an unknown kind gives nothing");

            // The pendingItems checks run only when network storage is off. With it on, only the
            // unknown-kind check above runs.
            if (!NetworkStorage.enabled()) {
                // Without network storage, tickets for an absent player wait among their pending
                // items, unminted.
                h.m_246336_(StoreCredit.give(server, away, "test_give", 3) == 3, "three given");
                List<ItemStack> waiting = SeasonData.get(server).pendingItems.get(away);
                h.m_246336_(waiting != null && waiting.size() == 3, "they wait for the next login: " + waiting);
                for (ItemStack s : waiting) {
                    h.m_246336_("test_give".equals(StoreCredit.kindOf(s))
                                    && StoreCredit.serialOf(s).isEmpty(),
                            "unminted until they reach the player");
                }
                // The 999 requested is capped at 64. This queues 64 more stacks, which the finally
                // block removes with the rest.
                h.m_246336_(StoreCredit.give(server, away, "test_give", 999) == 64,
                        "at most 64 at once");
            }

            h.m_177412_();
        } finally {
            // Clears everything queued for the absent UUID so no test tickets stay in the season
            // data.
            SeasonData.get(server).pendingItems.remove(away);
            SeasonData.get(server).m_77762_();
            StoreCredit.deleteKind(server, "test_give");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void voided_credit_ticket_disappears_when_seen(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        try {
            kind(server, "test_void", 400, false);
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);

            p.m_150109_().m_6836_(0, StoreCredit.fresh("test_void"));
            StoreCredit.scan(p);
            ItemStack ticket = p.m_150109_().m_8020_(0);
            String serial = StoreCredit.serialOf(ticket);

            // Void the record, and let the scan take both copies away.
            p.m_36327_().m_6836_(5, ticket.m_41777_());
            p.m_150109_().m_6836_(3, new ItemStack(Items.f_42410_)); // other items untouched
            // voidTicket only marks the record and returns true. The stacks stay where they are
            // until the next scan.
            h.m_246336_(StoreCredit.voidTicket(server, serial), "voided");
            // "NONE-SUCH" has the shape of a serial but no record, so the void returns false.
            h.m_246336_(!StoreCredit.voidTicket(server, "NONE-SUCH"), "an unknown serial is not voided");

            // scan returns how many stacks it removed: the inventory copy and the ender-chest copy
            // make 2.
            int taken = StoreCredit.scan(p);
            h.m_246336_(taken == 2, "both copies are taken away");
            h.m_246336_(p.m_150109_().m_8020_(0).m_41619_()
                            && p.m_36327_().m_8020_(5).m_41619_(),
                    "from the inventory and the ender chest");
            h.m_246336_(p.m_150109_().m_8020_(3).m_150930_(Items.f_42410_),
                    "nothing else is touched");
            // The record is kept with voided set, so the serial still resolves after its items are
            // gone.
            h.m_246336_(StoreCredit.ticket(server, serial).voided, "the record stays, marked voided");

            h.m_177412_();
        } finally {
            StoreCredit.deleteKind(server, "test_void");
        }
    }

    // ---- spending --------------------------------------------------------------------------------

    /** Create a kind whose every use is where {@code places} says. */
    private static CreditKind spendKind(MinecraftServer server, String id, long pieces,
                                        long durationMs, Consumer<CreditKind> places) {
        // Unlike kind(), no shop is added here. The consumer alone decides which shops, plots or
        // teleports the kind covers, and a durationMs of 0 gives a ticket with no time limit.
        CreditKind k = new CreditKind(id);
        k.name = "Test " + id;
        k.value = pieces;
        k.durationMs = durationMs;
        places.accept(k);
        String problem = StoreCredit.saveKind(server, k);
        if (problem != null) throw new IllegalStateException(problem);
        return StoreCredit.kind(server, id);
    }

    /** Mint a ticket of the kind into {@code p}'s inventory; return its record. */
    private static CreditTicket hand(ServerPlayer p, String kindId, int slot) {
        // Minting goes through a full scan of the player, so any other unminted ticket in the
        // inventory is minted at the same time. The returned record is the one later payments
        // change, so tests read left and owner from it directly.
        p.m_150109_().m_6836_(slot, StoreCredit.fresh(kindId));
        StoreCredit.scan(p);
        return StoreCredit.ticket(p.f_8924_, p.m_150109_().m_8020_(slot));
    }

    private static void fund(MinecraftServer server, ServerPlayer p, long pieces) {
        // Adds pieces as an ADMIN bank transaction and ignores the callback. The checks that
        // follow assume the balance is there by the next line.
        Bank.give(server, p.m_20148_(), pieces, BankTransaction.Type.ADMIN, "test", "", r -> {});
    }

    private static CreditSpend.Result pay(ServerPlayer p, long price, CreditPlace place) {
        // A one-element array lets the callback lambda hand the result back to this method.
        CreditSpend.Result[] out = new CreditSpend.Result[1];
        CreditSpend.pay(p, price, place, "Test Shop", "a test purchase", r -> out[0] = r);
        // CreditSpend.pay answers through a callback. This helper requires the callback to have
        // run before pay returns and throws otherwise, so it only suits payments that settle at
        // once.
        if (out[0] == null) throw new IllegalStateException("a single-server payment answers at once");
        return out[0];
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_pays_first_and_the_bank_pays_the_rest(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The bank totals below assume the local bank, so with network storage the test ends here.
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        try {
            spendKind(server, "test_pay", 2_000, 0, k -> k.shops.add("test_shop"));
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            fund(server, p, 10_000);
            CreditTicket t = hand(p, "test_pay", 0);

            // available() adds up only the credit the tickets can pay at this place; the bank is
            // not included.
            h.m_246336_(CreditSpend.available(p, CreditPlace.shop("test_shop")) == 2_000,
                    "the ticket can pay 2,000 here");
            // A price of 2,500 against a 2,000 ticket: the ticket pays 2,000 and the bank pays
            // 500, so 10,000 - 500 = 9,500 remains.
            CreditSpend.Result r = pay(p, 2_500, CreditPlace.shop("test_shop"));
            h.m_246336_(r.ok() && r.receipt().credit() == 2_000 && r.receipt().bank() == 500,
                    "2,000 from the ticket and 500 from the bank: " + r);
            h.m_246336_(Bank.pieces(server, p.m_20148_()) == 9_500,
                    "the bank paid only its part: " + Bank.pieces(server, p.m_20148_()));
            // A ticket brought to 0 is removed from the inventory, and ticketSpent records that on
            // the receipt.
            h.m_246336_(t.left == 0 && r.receipt().ticketSpent()
                            && p.m_150109_().m_8020_(0).m_41619_(),
                    "the used-up ticket is gone from the inventory");
            h.m_246336_(r.receipt().parts().size() == 1
                            && r.receipt().parts().get(0).serial().equals(t.serial),
                    "the receipt names the ticket");

            // No credit left: the bank pays all of it.
            CreditSpend.Result bankOnly = pay(p, 300, CreditPlace.shop("test_shop"));
            h.m_246336_(bankOnly.ok() && bankOnly.receipt().credit() == 0
                            && bankOnly.receipt().bank() == 300
                            && Bank.pieces(server, p.m_20148_()) == 9_200,
                    "with no credit left the bank pays it all");

            // A ticket that covers the price leaves the bank out.
            CreditTicket whole = hand(p, "test_pay", 1);
            CreditSpend.Result inFull = pay(p, 1_500, CreditPlace.shop("test_shop"));
            h.m_246336_(inFull.ok() && inFull.receipt().bank() == 0
                            && whole.left == 500
                            && Bank.pieces(server, p.m_20148_()) == 9_200,
                    "a ticket that covers the price leaves the bank alone");
            // Shown is updated by the payment itself, with no scan in between.
            h.m_246336_(p.m_150109_().m_8020_(1).m_41783_().m_128469_("Shown").m_128454_("Left") == 500,
                    "the ticket shows what is left");

            h.m_177412_();
        } finally {
            StoreCredit.deleteKind(server, "test_pay");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_is_all_or_nothing(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        try {
            // 7 days is 604,800,000 ms. The limit is here to show that a failed purchase does not
            // start the clock.
            spendKind(server, "test_short", 2_000, 7L * 24 * 60 * 60 * 1000,
                    k -> k.shops.add("test_shop"));
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            fund(server, p, 100);
            CreditTicket t = hand(p, "test_short", 0);

            // Of the 2,500 price, the ticket covers 2,000 and the bank owes 500 but holds only
            // 100. The whole payment fails with failKey "short".
            CreditSpend.Result r = pay(p, 2_500, CreditPlace.shop("test_shop"));
            h.m_246336_(!r.ok() && "short".equals(r.failKey()),
                    "the bank cannot pay its 500, so nothing is bought: " + r);
            // A firstUseMs of 0 means the clock never started, and owner null means the failed
            // attempt did not bind the ticket.
            h.m_246336_(t.left == 2_000 && t.firstUseMs == 0 && t.owner == null,
                    "no credit was taken, and the clock has not started");
            h.m_246336_(Bank.pieces(server, p.m_20148_()) == 100, "and the bank is untouched");

            h.m_177412_();
        } finally {
            StoreCredit.deleteKind(server, "test_short");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_pays_only_where_its_kind_says(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        try {
            // Four kinds worth 100 each, every one covering a single kind of place, so each
            // coveredBy check below isolates one rule.
            CreditKind shop = spendKind(server, "test_where_shop", 100, 0, k -> k.shops.add("test_shop"));
            CreditKind plots = spendKind(server, "test_where_plots", 100, 0, k -> k.plots.add("Sanctuary"));
            CreditKind any = spendKind(server, "test_where_any", 100, 0, k -> k.anyPlot = true);
            CreditKind tp = spendKind(server, "test_where_tp", 100, 0, k -> k.teleports = true);

            // shop(id, parent) describes a sub-shop. A kind that names the parent also covers the
            // sub-shop.
            h.m_246336_(CreditPlace.shop("test_shop").coveredBy(shop)
                            && CreditPlace.shop("test_sub", "test_shop").coveredBy(shop),
                    "the shop and its sub-shops");
            // Shop ids match exactly: test_shop_2 starts with test_shop and is still not covered.
            h.m_246336_(!CreditPlace.shop("other_shop").coveredBy(shop)
                            && !CreditPlace.shop("test_shop_2").coveredBy(shop),
                    "not other shops");
            h.m_246336_(CreditPlace.plot("Sanctuary").coveredBy(plots)
                            && CreditPlace.plot("sanctuary").coveredBy(plots)
                            && !CreditPlace.plot("Sanctuary 4").coveredBy(plots),
                    "plot names match whole, without case");
            // ground() is open ground outside any plot. Only anyPlot covers it, and anyPlot covers
            // every named plot as well.
            h.m_246336_(!CreditPlace.ground().coveredBy(plots)
                            && CreditPlace.ground().coveredBy(any)
                            && CreditPlace.plot("Anything").coveredBy(any),
                    "open ground and enlarging need \"any plot\"");
            // The teleports flag covers teleports only; anyPlot does not reach them.
            h.m_246336_(CreditPlace.teleport().coveredBy(tp)
                            && !CreditPlace.teleport().coveredBy(any)
                            && !CreditPlace.shop("test_shop").coveredBy(tp),
                    "teleport credit pays teleports only");

            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            hand(p, "test_where_shop", 0);
            hand(p, "test_where_tp", 1);
            // Only tickets whose kind covers the place count. That gives 100 at the shop and 100
            // for teleports, and 0 at Sanctuary because no plot ticket is in this inventory.
            h.m_246336_(CreditSpend.available(p, CreditPlace.shop("test_shop")) == 100
                            && CreditSpend.available(p, CreditPlace.teleport()) == 100
                            && CreditSpend.available(p, CreditPlace.plot("Sanctuary")) == 0,
                    "each ticket counts only where it spends");

            // Two copies of one ticket are one credit.
            p.m_150109_().m_6836_(2, p.m_150109_().m_8020_(0).m_41777_());
            h.m_246336_(CreditSpend.available(p, CreditPlace.shop("test_shop")) == 100,
                    "two copies of one ticket count once");

            h.m_177412_();
        } finally {
            for (String id : List.of("test_where_shop", "test_where_plots", "test_where_any",
                    "test_where_tp")) {
                StoreCredit.deleteKind(server, id);
            }
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_pays_in_order_and_binds_on_the_first_purchase(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // A fixed instant makes firstUseMs and end times exact numbers in the checks.
        long t0 = 1_800_000_000_000L;
        try {
            // useClock swaps the time source StoreCredit reads. The finally block sets it back to
            // null so later tests see real time.
            StoreCredit.useClock(() -> t0);
            spendKind(server, "test_order_long", 1_000, 0, k -> k.shops.add("test_shop"));
            spendKind(server, "test_order_week", 1_000, 7L * 24 * 60 * 60 * 1000, k -> k.shops.add("test_shop"));
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The three kinds differ only in their
            // limits: none, a week, and a day.
            spendKind(server, "test_order_day", 1_000, 24L * 60 * 60 * 1000, k -> k.shops.add("test_shop"));

            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            ServerPlayer q = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            CreditTicket longer = hand(p, "test_order_long", 0);
            CreditTicket week = hand(p, "test_order_week", 1);
            CreditTicket day = hand(p, "test_order_day", 2);

            // Before any purchase only the kind decides: shortest time limit, then no limit at all.
            List<CreditSpend.Usable> order = CreditSpend.usable(p, CreditPlace.shop("test_shop"));
            h.m_246336_(order.size() == 3
                            && order.get(0).ticket() == day
                            && order.get(1).ticket() == week
                            && order.get(2).ticket() == longer,
                    "the ticket that would run out soonest pays first, and one with no time limit last");

            // The first purchase spends the front ticket and starts its clock.
            CreditSpend.Result r = pay(p, 300, CreditPlace.shop("test_shop"));
            h.m_246336_(r.ok() && day.left == 700 && week.left == 1_000 && longer.left == 1_000,
                    "the day ticket paid");
            // endsMs adds the kind's duration to firstUseMs: t0 + 86,400,000.
            h.m_246336_(day.firstUseMs == t0
                            && day.endsMs(StoreCredit.kind(server, "test_order_day")) == t0 + 24L * 60 * 60 * 1000,
                    "its clock started at the purchase");
            // Only the ticket that paid becomes bound. week, never used, still has no owner.
            h.m_246336_(p.m_20148_().equals(day.owner) && week.owner == null,
                    "the first purchase binds the ticket to the player");

            // A handed-on ticket buys nothing for anyone but the player it names.
            q.m_150109_().m_6836_(0, p.m_150109_().m_8020_(2).m_41777_());
            h.m_246336_(CreditSpend.available(q, CreditPlace.shop("test_shop")) == 0,
                    "a bound ticket spends nothing for anyone else");

            // A price larger than the front ticket draws on the next too.
            CreditSpend.Result spill = pay(p, 1_200, CreditPlace.shop("test_shop"));
            h.m_246336_(spill.ok() && spill.receipt().parts().size() == 2
                            && day.left == 0 && week.left == 500 && spill.receipt().bank() == 0,
                    "a price larger than one ticket takes the rest from the next: "
                            + spill.receipt().parts());

            // Among tickets with the same limit, the one with least left pays first.
            CreditTicket small = hand(p, "test_order_long", 3);
            small.left = 50;
            order = CreditSpend.usable(p, CreditPlace.shop("test_shop"));
            h.m_246336_(order.get(order.size() - 2).ticket() == small
                            && order.get(order.size() - 1).ticket() == longer,
                    "among tickets that end together, least left pays first");

            h.m_177412_();
        } finally {
            StoreCredit.useClock(null);
            for (String id : List.of("test_order_long", "test_order_week", "test_order_day")) {
                StoreCredit.deleteKind(server, id);
            }
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_warns_and_then_runs_out(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // The clock lambda reads this one-element array, so the test can move time forward between
        // scans.
        long[] now = {1_800_000_000_000L};
        long hour = 60L * 60 * 1000;
        try {
            StoreCredit.useClock(() -> now[0]);
            // A 30-hour limit. hour is 3,600,000 ms.
            spendKind(server, "test_expiry", 1_000, 30 * hour, k -> k.shops.add("test_shop"));
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            CreditTicket t = hand(p, "test_expiry", 0);
            // A duplicate in ender-chest slot 0, so expiry has to remove two stacks.
            p.m_36327_().m_6836_(0, p.m_150109_().m_8020_(0).m_41777_());

            // 40 hours pass with no purchase. The clock starts only at first use, so an unused
            // ticket does not run out.
            now[0] += 40 * hour;                    // never started: survives
            StoreCredit.scan(p);
            h.m_246336_(!p.m_150109_().m_8020_(0).m_41619_(),
                    "an unused ticket never runs out");

            // Pays 100, leaving 900, and starts the 30-hour clock at this instant.
            h.m_246336_(pay(p, 100, CreditPlace.shop("test_shop")).ok(), "the first purchase");
            long start = now[0];

            // 5 hours in, 25 hours remain. That is still above the one-day mark, so warned stays
            // 0.
            now[0] = start + 5 * hour;              // 25 hours left: nothing to warn yet
            StoreCredit.scan(p);
            h.m_246336_(t.warned == 0, "no warning with 25 hours left");

            // 7 hours in, 23 hours remain, below one day. warned gets bit 1, and the second scan
            // does not add it again.
            now[0] = start + 7 * hour;              // less than a day
            StoreCredit.scan(p);
            h.m_246336_(t.warned == 1, "a warning with less than a day left");
            StoreCredit.scan(p);
            h.m_246336_(t.warned == 1, "once");

            // 29.5 hours in, 30 minutes remain, below one hour. Bit 2 joins bit 1, so warned is 3.
            now[0] = start + 29 * hour + 30 * 60_000; // under an hour
            StoreCredit.scan(p);
            h.m_246336_(t.warned == 3, "and with less than an hour left");
            h.m_246336_(CreditSpend.available(p, CreditPlace.shop("test_shop")) == 900,
                    "still spendable");

            // At exactly start + 30 hours, available returns 0 before any scan runs. Expiry is
            // judged from the clock, not from the scan.
            now[0] = start + 30 * hour;             // at the end it pays nothing, at once
            h.m_246336_(CreditSpend.available(p, CreditPlace.shop("test_shop")) == 0,
                    "at the end it pays nothing, even before the next look");
            // The scan removes 2 stacks: the inventory one and the ender-chest copy.
            int taken = StoreCredit.scan(p);
            h.m_246336_(taken == 2 && p.m_150109_().m_8020_(0).m_41619_()
                            && p.m_36327_().m_8020_(0).m_41619_(),
                    "and the next look takes it from the inventory and the ender chest");
            // Running out does not zero the record, so the unspent 900 is still on it.
            h.m_246336_(t.left == 900, "the record keeps what was unspent");

            // Copies reached by other means (a chest) disappear when seen too.
            ServerPlayer later = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // itemOf builds a stack for an existing record, like one a player might take from a
            // chest. Because the record has run out, the first scan of whoever holds it removes it
            // and returns 1.
            later.m_150109_().m_6836_(4, StoreCredit.itemOf(t, StoreCredit.kind(server, "test_expiry")));
            h.m_246336_(StoreCredit.scan(later) == 1 && later.m_150109_().m_8020_(4).m_41619_(),
                    "a copy found later (a chest) disappears when it lands in an inventory");

            h.m_177412_();
        } finally {
            StoreCredit.useClock(null);
            StoreCredit.deleteKind(server, "test_expiry");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_refund_puts_it_back(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        try {
            // A teleport-only kind worth 2,000, with the bank at 1,000.
            spendKind(server, "test_refund", 2_000, 0, k -> k.teleports = true);
            fund(server, p, 1_000);
            CreditTicket t = hand(p, "test_refund", 0);

            // A price of 2,300: the ticket pays all 2,000 and the bank pays 300, leaving 1,000 -
            // 300 = 700. The used-up stack leaves slot 0.
            CreditSpend.Result r = pay(p, 2_300, CreditPlace.teleport());
            h.m_246336_(r.ok() && t.left == 0 && Bank.pieces(server, p.m_20148_()) == 700
                            && p.m_150109_().m_8020_(0).m_41619_(),
                    "paid, ticket used up");

            // refund returns each part to where it came from: 2,000 onto the ticket's record and
            // 300 into the bank.
            CreditSpend.refund(server, r.receipt(), "the move failed");
            h.m_246336_(t.left == 2_000 && Bank.pieces(server, p.m_20148_()) == 1_000,
                    "the credit is back on the ticket and the bank's part in the bank");
            // The used-up ticket's item is queued in pendingItems under the player's UUID,
            // carrying the same serial, instead of going back into the inventory.
            List<ItemStack> back = SeasonData.get(server).pendingItems.get(p.m_20148_());
            h.m_246336_(back != null && back.size() == 1
                            && t.serial.equals(StoreCredit.serialOf(back.get(0))),
                    "the used-up ticket's item comes back with its serial");

            // A price of nothing buys nothing and pays nothing.
            CreditSpend.Result again = pay(p, 0, CreditPlace.teleport());
            h.m_246336_(again.ok() && again.receipt().total() == 0,
                    "nothing to pay is paid");

            // A refund to a ticket voided since is lost.
            StoreCredit.voidTicket(server, t.serial);
            CreditSpend.refund(server, new CreditSpend.Receipt(p.m_20148_(),
                    500, 0, List.of(new CreditSpend.Part(t.serial, 500)), "", 0, false),
                    "test");
            h.m_246336_(t.left == 2_000,
                    "a refund to a voided ticket is lost");

            h.m_177412_();
        } finally {
            // Clears the returned ticket item queued by the refund above.
            SeasonData.get(server).pendingItems.remove(p.m_20148_());
            StoreCredit.deleteKind(server, "test_refund");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_changes_reach_the_network(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        long[] now = {1_800_000_000_000L};
        // db is handed to CreditSync.useStore, so kinds and tickets are written into it. Its
        // public maps let the test read what was written, and it reads the same movable clock.
        MemoryCreditStore db = new MemoryCreditStore(() -> now[0]);
        try {
            StoreCredit.useClock(() -> now[0]);
            CreditSync.useStore(db);

            spendKind(server, "test_net", 1_000, 24L * 60 * 60 * 1000,
                    k -> k.shops.add("test_shop"));
            // Saving a kind writes it to the store immediately.
            h.m_246336_(db.kinds.containsKey("test_net")
                            && db.kinds.get("test_net").value == 1_000,
                    "a saved kind is written to the network");

            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            CreditTicket t = hand(p, "test_net", 0);
            // Minting writes the new ticket's record to the store, holding the full 1,000.
            h.m_246336_(db.tickets.containsKey(t.serial)
                            && db.tickets.get(t.serial).left == 1_000,
                    "a minted ticket is written to the network");

            h.m_246336_(pay(p, 300, CreditPlace.shop("test_shop")).ok(), "paid on the network");
            // row is read again from db after the spend. It holds left 700 (1,000 - 300), the
            // clock start at now and p as owner.
            CreditTicket row = db.tickets.get(t.serial);
            h.m_246336_(row.left == 700 && row.firstUseMs == now[0]
                            && p.m_20148_().equals(row.owner),
                    "the network's record took the spend, the clock and the binding");
            // The local record takes the same values as the network's record.
            h.m_246336_(t.left == 700 && t.firstUseMs == now[0],
                    "and this server's copy follows it");

            // A warning noted here is recorded on the network, so another server will not repeat it.
            now[0] += 23L * 60 * 60 * 1000 + 1; // under a day left
            StoreCredit.scan(p);
            h.m_246336_((db.tickets.get(t.serial).warned & 1) != 0,
                    "the day warning is noted on the network, so another server does not send it again");

            // Both the void and the deletion reach db as well.
            h.m_246336_(StoreCredit.voidTicket(server, t.serial)
                            && db.tickets.get(t.serial).voided,
                    "a void is written to the network");
            h.m_246336_(StoreCredit.deleteKind(server, "test_net")
                            && !db.kinds.containsKey("test_net"),
                    "and so is a deleted kind");

            h.m_177412_();
        } finally {
            // Removes db as the store so later tests work without network storage.
            CreditSync.useStore(null);
            StoreCredit.useClock(null);
            StoreCredit.deleteKind(server, "test_net");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_spend_is_checked_against_the_network(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        long[] now = {1_800_000_000_000L};
        MemoryCreditStore db = new MemoryCreditStore(() -> now[0]);
        try {
            CreditSync.useStore(db);
            spendKind(server, "test_net_race", 1_000, 0, k -> k.shops.add("test_shop"));
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            CreditTicket t = hand(p, "test_net_race", 0);

            // Another server spent credit this one still thinks it has: the network settles first.
            h.m_246336_(db.spend(List.of(new CreditStore.Claim(t.serial, 800, 0)),
                    p.m_20148_(), "elsewhere") > 0, "spent elsewhere");
            h.m_246336_(t.left == 1_000
                            && CreditSpend.available(p, CreditPlace.shop("test_shop")) == 1_000,
                    "this server still thinks 1,000");

            // 500 fits the local 1,000 but not the network's 200. The network refuses with failKey
            // "changed", nothing is spent, and the local left is corrected to 200.
            CreditSpend.Result r = pay(p, 500, CreditPlace.shop("test_shop"));
            h.m_246336_(!r.ok() && "changed".equals(r.failKey()),
                    "the network refuses: only 200 is left: " + r);
            h.m_246336_(t.left == 200 && db.tickets.get(t.serial).left == 200,
                    "nothing more was taken, and this server's copy is corrected");

            // And with what really is left, the spend goes through.
            h.m_246336_(pay(p, 150, CreditPlace.shop("test_shop")).ok()
                            && db.tickets.get(t.serial).left == 50,
                    "a spend within what is left goes through");
            CreditSpend.Result whole = pay(p, 50, CreditPlace.shop("test_shop"));
            h.m_246336_(whole.ok() && db.tickets.get(t.serial).left == 0
                            && p.m_150109_().m_8020_(0).m_41619_(),
                    "used up on the network, gone here");

            // A refund goes back on the network's record, and the item comes back with it.
            CreditSpend.refund(server, whole.receipt(), "test");
            h.m_246336_(db.tickets.get(t.serial).left == 50 && t.left == 50,
                    "a refund goes back on the network's record");
            List<ItemStack> back = SeasonData.get(server).pendingItems.remove(p.m_20148_());
            h.m_246336_(back != null && back.size() == 1
                            && t.serial.equals(StoreCredit.serialOf(back.get(0))),
                    "and the used-up item comes back");

            h.m_177412_();
        } finally {
            CreditSync.useStore(null);
            StoreCredit.deleteKind(server, "test_net_race");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_ticket_from_another_server_is_read_on_sight(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        long[] now = {1_800_000_000_000L};
        MemoryCreditStore db = new MemoryCreditStore(() -> now[0]);
        try {
            CreditSync.useStore(db);
            spendKind(server, "test_net_far", 900, 0, k -> k.teleports = true);

            // A ticket minted on another server, carried here.
            String serial = ("F" + UUID.randomUUID().toString().replace("-", "").substring(0, 7))
                    .toUpperCase(Locale.ROOT);
            serial = serial.substring(0, 4) + "-" + serial.substring(4);
            // The record exists only in db, with 640 left, as if another server had minted it.
            CreditTicket far = new CreditTicket(serial, "test_net_far");
            far.left = 640;
            db.insertTicket(far);

            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            ItemStack carried = StoreCredit.fresh("test_net_far");
            // A fresh stack with that serial written on it. The scan finds a serial with no local
            // record and reads the record from the network instead of minting a new one.
            carried.m_41784_().m_128359_("Serial", serial);

            p.m_150109_().m_6836_(0, carried);
            StoreCredit.scan(p);
            CreditTicket here = StoreCredit.ticket(server, serial);
            h.m_246336_(here != null && here.left == 640,
                    "the network's record is read when the ticket turns up");
            h.m_246336_(CreditSpend.available(p, CreditPlace.teleport()) == 640,
                    "and it pays here");
            // A second scan refreshes Shown from the record just read, so the tooltip shows 640.
            StoreCredit.scan(p);
            h.m_246336_(p.m_150109_().m_8020_(0).m_41783_().m_128469_("Shown").m_128454_("Left") == 640,
                    "its tooltip shows the network's credit");

            // A kind another server created is picked up too.
            CreditKind other = new CreditKind("test_net_other");
            other.name = "Other"; other.value = 5; other.shops.add("x");
            db.writeKind(other);
            // The network's record is changed to 100, with updatedMs moved one second forward, so
            // catchUp below has a newer row to pick up.
            now[0] += 1_000;
            db.tickets.get(serial).left = 100;
            db.tickets.get(serial).updatedMs = now[0];
            // catchUp brings in both the new kind and the record's new value; here.left follows to
            // 100.
            CreditSync.catchUp(server);
            h.m_246336_(StoreCredit.kind(server, "test_net_other") != null && here.left == 100,
                    "the catch-up brings both");
            // Catching up does not drop test_net_far, which the network also holds.
            h.m_246336_(StoreCredit.kind(server, "test_net_far") != null,
                    "kinds the network has stay");

            h.m_177412_();
        } finally {
            CreditSync.useStore(null);
            StoreCredit.deleteKind(server, "test_net_far");
            StoreCredit.deleteKind(server, "test_net_other");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_waits_while_the_network_is_away(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // A constant clock is enough here, because nothing in this test depends on time passing.
        MemoryCreditStore db = new MemoryCreditStore(() -> 1_800_000_000_000L);
        try {
            CreditSync.useStore(db);
            spendKind(server, "test_net_down", 400, 0, k -> k.shops.add("test_shop"));
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            CreditTicket t = hand(p, "test_net_down", 0);

            // From here the network counts as unreachable while db stays installed.
            CreditSync.useDown(true);

            // Kinds cannot change.
            CreditKind edit = StoreCredit.kind(server, "test_net_down").copy();
            edit.value = 999;
            h.m_246336_("The network database is not connected, so store credit cannot change now. Try again shortly."
                            .equals(StoreCredit.saveKind(server, edit))
                            && StoreCredit.kind(server, "test_net_down").value == 400,
                    "kinds cannot change");
            // A new ticket waits unminted.
            p.m_150109_().m_6836_(1, StoreCredit.fresh("test_net_down"));
            StoreCredit.scan(p);
            h.m_246336_(StoreCredit.serialOf(p.m_150109_().m_8020_(1)).isEmpty(),
                    "a new ticket stays unminted");
            // And spending waits too.
            CreditSpend.Result r = pay(p, 100, CreditPlace.shop("test_shop"));
            h.m_246336_(!r.ok() && "unreachable".equals(r.failKey()) && t.left == 400,
                    "credit cannot be spent: " + r);
            h.m_246336_(!StoreCredit.voidTicket(server, t.serial) && !t.voided, "nor voided");

            // Back again: everything resumes on the next look.
            CreditSync.useDown(false);
            // No extra call is needed after useDown(false): the next ordinary scan mints the
            // ticket left waiting in slot 1.
            StoreCredit.scan(p);
            h.m_246336_(!StoreCredit.serialOf(p.m_150109_().m_8020_(1)).isEmpty(),
                    "back again, the ticket is minted at the next look");

            h.m_177412_();
        } finally {
            CreditSync.useStore(null);
            StoreCredit.deleteKind(server, "test_net_down");
        }
    }

    // ---- shops -----------------------------------------------------------------------------------

    private static Shops.Outcome buy(MinecraftServer server, ServerPlayer p, Shop shop,
                                     int index, boolean test) {
        // Buys one of the card at index and returns whatever the callback delivered before
        // Shops.buy returned. The test flag is passed through; with it set, the outcome key is
        // test_bought, as the shop test checks.
        Shops.Outcome[] o = new Shops.Outcome[1];
        Shops.buy(server, p, shop, index, 1, test, x -> o[0] = x);
        return o[0];
    }

    /**
     * Adds a card selling the stack at price, saves the shop, and returns the index that add()
     * assigned, which buy() needs.
     */
    private static int card(MinecraftServer server, Shop shop, ItemStack stack, long price) {
        ShopItem item = new ShopItem();
        item.stack = stack;
        item.buy = price;
        int index = shop.add(item);
        Shops.save(server, shop);
        return index;
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_pays_in_the_shops_its_kind_names(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        // A hex nanoTime tag makes the shop ids differ from run to run, because the shops are
        // saved on the server.
        String tag = Long.toHexString(System.nanoTime());
        Shop market = ShopTestKit.on(server, "credit_market_" + tag, "Credit Market", Shop.Kind.SHOP);
        Shop blocks = ShopTestKit.on(server, "credit_blocks_" + tag, "Credit Blocks", Shop.Kind.SUB);
        Shop other = ShopTestKit.on(server, "credit_other_" + tag, "Other Shop", Shop.Kind.SHOP);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        try {
            // Making blocks a child of market is what lets a kind that names only market pay in
            // blocks.
            blocks.parent = market.id;
            Shops.save(server, blocks);
            spendKind(server, "test_shop_credit", 500, 0, k -> k.shops.add(market.id));

            // 64 of one item for 600 in the sub-shop, and 16 of another item for 100 in a shop the
            // kind does not name.
            int bricks = card(server, blocks, new ItemStack(Items.f_42018_, 64), 600);
            int elsewhere = card(server, other, new ItemStack(Items.f_41837_, 16), 100);
            fund(server, p, 1_000);
            CreditTicket t = hand(p, "test_shop_credit", 0);

            // The kind names the parent; the sub-shop the card sits in is pinned to it.
            long pot = Market.pot(server);
            Shops.Outcome o = buy(server, p, blocks, bricks, false);
            h.m_246336_(o.ok() && p.m_150109_().m_18947_(Items.f_42018_) == 64,
                    "bought in the sub-shop of the shop the kind names: " + o);
            // The 600 price is 500 from the ticket plus 100 from the bank: 1,000 - 100 = 900.
            h.m_246336_(t.left == 0 && Bank.pieces(server, p.m_20148_()) == 900,
                    "500 from the ticket, 100 from the bank: " + t.left + " "
                            + Bank.pieces(server, p.m_20148_()));
            h.m_246336_(Market.pot(server) - pot == Shops.lotteryShare(600),
                    "the lottery share is on the whole price");
            // Counts the ledger rows for this shop whose detail begins with the count 64. Exactly
            // one means the split payment logged the bricks once.
            long rows = BankLedger.get(server).log(p.m_20148_()).stream()
                    .filter(tx -> tx.shopId().equals(blocks.id)
                            && ShopReport.leadingCount(tx.detail()) == 64).count();
            h.m_246336_(rows == 1, "the shop report counts the 64 bricks once: " + rows);

            // A shop the kind does not name: the bank pays it all.
            CreditTicket t2 = hand(p, "test_shop_credit", 1);
            Shops.Outcome o2 = buy(server, p, other, elsewhere, false);
            h.m_246336_(o2.ok() && t2.left == 500
                            && Bank.pieces(server, p.m_20148_()) == 800,
                    "a shop the kind does not name: the bank pays");

            // PAY WITH CREDIT off: every piece comes from the bank.
            CreditSpend.setWants(p.m_20148_(), false);
            Shops.Outcome o3 = buy(server, p, blocks, bricks, false);
            h.m_246336_(o3.ok() && t2.left == 500
                            && Bank.pieces(server, p.m_20148_()) == 200,
                    "with PAY WITH CREDIT off the bank pays it all");
            CreditSpend.setWants(p.m_20148_(), true);

            // A test buy counts the credit too: ticket plus bank covers it.
            Shops.Outcome test = buy(server, p, blocks, bricks, true);
            h.m_246336_(test.ok() && "test_bought".equals(test.key()),
                    "a test buy counts the credit: 500 credit + 200 bank covers 600: " + test);

            h.m_177412_();
        } finally {
            CreditSpend.setWants(p.m_20148_(), true);
            for (Shop shop : List.of(market, blocks, other)) Shops.delete(server, shop.id);
            StoreCredit.deleteKind(server, "test_shop_credit");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_ticket_bought_from_a_shop_is_minted_fresh(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        Shop donors = ShopTestKit.on(server, "credit_donor_" + Long.toHexString(System.nanoTime()),
                "Donor Shop", Shop.Kind.SHOP);
        try {
            spendKind(server, "test_shop_ticket", 3_000, 0, k -> k.teleports = true);
            ServerPlayer admin = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // The admin mints a ticket to serve as the card's model; sample is kept to compare
            // against the buyers' records.
            CreditTicket sample = hand(admin, "test_shop_ticket", 0);

            // The card is built from a copy of the minted stack, serial and all.
            int index = card(server, donors, admin.m_150109_().m_8020_(0).m_41777_(), 250);

            // Two players buy one card: each gets a ticket of their own, never the card's serial.
            ServerPlayer a = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            ServerPlayer b = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            fund(server, a, 1_000);
            fund(server, b, 1_000);
            h.m_246336_(buy(server, a, donors, index, false).ok()
                            && buy(server, b, donors, index, false).ok(),
                    "both bought one");

            // Looks through slots 0 to 35 of each buyer for the ticket the purchase delivered.
            ItemStack ta = ItemStack.f_41583_, tb = ItemStack.f_41583_;
            for (int i = 0; i < 36; i++) {
                if (StoreCredit.isTicket(a.m_150109_().m_8020_(i))) ta = a.m_150109_().m_8020_(i);
                if (StoreCredit.isTicket(b.m_150109_().m_8020_(i))) tb = b.m_150109_().m_8020_(i);
            }
            // Bought tickets arrive without a serial. The scans below mint each buyer a separate
            // record.
            h.m_246336_(StoreCredit.serialOf(ta).isEmpty() && StoreCredit.serialOf(tb).isEmpty(),
                    "handed out blank, never the card's serial");
            StoreCredit.scan(a);
            StoreCredit.scan(b);
            // Each buyer's record must differ from the other's and from the admin's sample, and
            // hold the full 3,000.
            CreditTicket ca = StoreCredit.ticket(server, ta);
            CreditTicket cb = StoreCredit.ticket(server, tb);
            h.m_246336_(ca != null && cb != null && ca != cb && ca != sample
                            && ca.left == 3_000 && cb.left == 3_000,
                    "each buyer has a full ticket of their own");

            h.m_177412_();
        } finally {
            Shops.delete(server, donors.id);
            StoreCredit.deleteKind(server, "test_shop_ticket");
        }
    }

    // ---- the land office -------------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_pays_at_the_land_office(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer admin = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // A per-run claim id, so claim records from earlier runs cannot match this one.
        String claim = "test_claim_" + Long.toHexString(System.nanoTime());
        // The test level's dimension id as a string. Abandoning is matched on this dimension
        // together with the claim id.
        String dim = h.m_177100_().m_46472_().m_135782_().toString();
        try {
            // Players are looked up among the two test players.
            CreditLand.usePlayers(id -> id.equals(p.m_20148_()) ? p : id.equals(admin.m_20148_()) ? admin : null);

            spendKind(server, "test_land", 6_000, 0, k -> k.plots.add("Sanctuary"));
            fund(server, p, 1_000);
            CreditTicket t = hand(p, "test_land", 0);
            // With no Land Office action open, BspBank.balance reports only the bank's 1,000.
            h.m_246336_(BspBank.balance(server, p.m_20148_()) == 1_000,
                    "outside the Land Office the balance is the bank's");

            // A plot the kind does not name: no credit.
            CreditLand.Mark quote = CreditLand.begin(p, CreditPlace.plot("Harbour Row"), false);
            h.m_246336_(BspBank.balance(server, p.m_20148_()) == 1_000,
                    "a plot the kind does not name: no credit");
            CreditLand.end(p, quote, false, null);

            // A named plot lifts Region Guard's affordability check.
            CreditLand.Mark buy = CreditLand.begin(p, CreditPlace.plot("sanctuary"), true);
            h.m_246336_(buy != null && BspBank.balance(server, p.m_20148_()) == 7_000,
                    "Region Guard's affordability check sees bank plus credit");

            // One purchase at a time; no mark can be taken over by another purchase or a quote.
            h.m_246336_(CreditLand.busy(p)
                            && CreditLand.begin(p, CreditPlace.plot("sanctuary"), true) == null
                            && CreditLand.begin(p, CreditPlace.ground(), false) == null,
                    "a purchase in flight is never taken over by another purchase or a quote");
            // Another mod's charge in the meantime gets the bank alone.
            boolean[] other = {false};
            // A charge from another source during the open mark is paid by the bank alone: 1,000 -
            // 100 = 900, with the ticket untouched. fund then restores the 100.
            BspBank.charge(server, p.m_20148_(), 100, "BSP Teleport", "warp",
                    ok -> other[0] = ok);
            h.m_246336_(other[0] && t.left == 6_000 && Bank.pieces(server, p.m_20148_()) == 900,
                    "another mod's charge meanwhile is the bank's alone");
            fund(server, p, 100);

            // Region Guard's charge takes the credit first, and the bank the rest.
            boolean[] paid = {false};
            // The 6,500 charge labelled "Region Guard" takes all 6,000 of credit and 500 from the
            // bank, leaving the bank at 500.
            BspBank.charge(server, p.m_20148_(), 6_500, "Region Guard", "plot Sanctuary 4",
                    ok -> paid[0] = ok);
            h.m_246336_(paid[0] && t.left == 0 && Bank.pieces(server, p.m_20148_()) == 500,
                    "6,000 from the ticket, 500 from the bank");

            // Refunds go to the bank and to the ticket: credit is never converted into pieces.
            boolean[] back = {false};
            // The 6,500 refund splits the same way: 6,000 back onto the ticket and 500 into the
            // bank, which reaches 1,000. None of the credit becomes pieces.
            BspBank.credit(server, p.m_20148_(), 6_500, "Region Guard", "refund, plot Sanctuary 4",
                    ok -> back[0] = ok);
            h.m_246336_(back[0] && t.left == 6_000
                            && Bank.pieces(server, p.m_20148_()) == 1_000,
                    "the credit went back on the ticket, not into the bank");
            // The used-up ticket's item came back through pendingItems. The test takes it from
            // there and puts it in slot 0 so the second purchase has credit.
            List<ItemStack> returned = SeasonData.get(server).pendingItems.remove(p.m_20148_());
            h.m_246336_(returned != null && returned.size() == 1
                            && t.serial.equals(StoreCredit.serialOf(returned.get(0))),
                    "its item comes back");
            p.m_150109_().m_6836_(0, returned.get(0)); // the player takes their ticket back

            // Ending with another mark leaves the purchase's mark alone.
            CreditLand.end(p, quote, true, claim);
            h.m_246336_(CreditLand.busy(p), "only the purchase's own mark ends it");
            CreditLand.end(p, buy, false, null);

            // Buy again, this time recording the claim.
            CreditLand.Mark again = CreditLand.begin(p, CreditPlace.plot("Sanctuary"), true);
            BspBank.charge(server, p.m_20148_(), 6_500, "Region Guard", "plot Sanctuary 4",
                    ok -> paid[0] = ok);
            CreditLand.end(p, again, true, claim);
            h.m_246336_(paid[0] && Bank.pieces(server, p.m_20148_()) == 500
                            && !CreditLand.busy(p), "bought again");

            // Abandoning the claim takes the credit's share of the refund back from the payer.
            fund(server, admin, 50);
            // The 3,250 refund for the claim is paid to p as SOLD: 500 + 3,250 = 3,750.
            Bank.give(server, p.m_20148_(), 3_250, BankTransaction.Type.SOLD, "Region Guard",
                    "refund", r -> {});
            // The claim is a dimension-scoped id; the same claim id anywhere else is a different
            // claim, and never matches this one.
            CreditLand.abandoned(server, admin.m_20148_(), "minecraft:the_nether", claim, 3_250L);
            h.m_246336_(Bank.pieces(server, p.m_20148_()) == 3_750,
                    "the same claim id in another dimension is another claim");
            // Dimension and claim now match. Credit paid 6,000 of the 6,500, so its share of a
            // 3,250 refund is 3,250 × 6,000 / 6,500 = 3,000, taken from the payer p: 3,750 - 3,000
            // = 750.
            CreditLand.abandoned(server, admin.m_20148_(), dim, claim, 3_250L);
            h.m_246336_(Bank.pieces(server, p.m_20148_()) == 750
                            && Bank.pieces(server, admin.m_20148_()) == 50,
                    "the credit's share came from the payer: "
                            + Bank.pieces(server, p.m_20148_()));
            // A repeat takes nothing more.
            CreditLand.abandoned(server, admin.m_20148_(), dim, claim, 3_250L);
            h.m_246336_(Bank.pieces(server, p.m_20148_()) == 750, "once only");

            // An enlarged claim: only the credit's share of what was refunded is taken back.
            String grown = claim + "_grown";
            // A second ticket, set to 1,000, pays for the enlargement, recorded as the claim
            // grown. After a 5,000 refund, the check expects 500 taken back, not the whole 5,000.
            CreditTicket small = hand(p, "test_land", 1);
            small.left = 1_000;
            CreditLand.Mark enlarge = CreditLand.begin(p, CreditPlace.plot("Sanctuary"), true);
            BspBank.charge(server, p.m_20148_(), 1_000, "Region Guard", "enlarge", ok -> paid[0] = ok);
            CreditLand.end(p, enlarge, true, grown);
            Bank.give(server, p.m_20148_(), 5_000, BankTransaction.Type.SOLD, "Region Guard",
                    "refund", r -> {});
            long before = Bank.pieces(server, p.m_20148_());
            CreditLand.abandoned(server, p.m_20148_(), dim, grown, 5_000L);
            h.m_246336_(paid[0] && before - Bank.pieces(server, p.m_20148_()) == 500,
                    "the credit's share of the refund, not the whole refund: "
                            + (before - Bank.pieces(server, p.m_20148_())));

            h.m_177412_();
        } finally {
            // Resets the player lookup and the Land Office marks, then clears pending items and
            // the kind.
            CreditLand.usePlayers(null);
            CreditLand.clear();
            SeasonData.get(server).pendingItems.remove(p.m_20148_());
            StoreCredit.deleteKind(server, "test_land");
        }
    }

    // ---- the public api --------------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_api_pays_teleports(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        if (NetworkStorage.enabled()) { h.m_177412_(); return; }
        // A short local name for the teleport use, passed to every API call below.
        BspStoreCredit.Use TP = BspStoreCredit.Use.TELEPORT;
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        try {
            fund(server, p, 100);
            // credit() counts only ticket credit for the use; spendable() adds the bank, giving 0
            // and 100.
            h.m_246336_(BspStoreCredit.credit(p, TP) == 0
                            && BspStoreCredit.spendable(p, TP) == 100,
                    "no ticket: the bank alone");

            // testTicket gives p a 400 teleport ticket and returns its stack: 400 credit plus 100
            // in the bank makes 500 spendable.
            ItemStack ticket = BspStoreCredit.testTicket(p, 400, TP);
            h.m_246336_(BspStoreCredit.credit(p, TP) == 400
                            && BspStoreCredit.spendable(p, TP) == 500,
                    "bank plus credit");
            // A teleport ticket is no help at shops.
            h.m_246336_(CreditSpend.available(p, CreditPlace.shop("test_shop")) == 0,
                    "a teleport ticket pays teleports only");

            BspStoreCredit.Receipt[] r = new BspStoreCredit.Receipt[1];
            // 450 = 400 credit + 50 bank. The ticket is used up with 0 left, and the bank falls to
            // 100 - 50 = 50.
            BspStoreCredit.charge(p, 450, TP, "BSP Teleport", "Warp Mines", x -> r[0] = x);
            h.m_246336_(r[0] != null && r[0].credit() == 400 && r[0].bank() == 50
                            && r[0].ticketSpent() && r[0].creditLeft() == 0,
                    "credit first, the bank the rest: " + r[0]);
            h.m_246336_(Bank.pieces(server, p.m_20148_()) == 50, "the bank paid 50");

            // A failed move gives it all back: the bank's part, and the ticket's.
            BspStoreCredit.refund(server, r[0], "Warp Mines (not moved)");
            h.m_246336_(Bank.pieces(server, p.m_20148_()) == 100, "the bank's part back");
            BspStoreCredit.refund(server, r[0], "Warp Mines (not moved) again");
            h.m_246336_(Bank.pieces(server, p.m_20148_()) == 100,
                    "a receipt is refunded once only");
            // The record is found by the serial read from the stack testTicket returned; the
            // refund put its 400 back.
            CreditTicket t = StoreCredit.ticket(server, StoreCredit.serialOf(ticket));
            h.m_246336_(t != null && t.left == 400, "the credit back on its ticket");
            // Clears the ticket item the refund queued, so p holds no credit for the charges
            // below.
            SeasonData.get(server).pendingItems.remove(p.m_20148_()); // the testTicket item

            // The pay-or-nothing contract: a price nobody covers takes nothing and answers null.
            BspStoreCredit.Receipt[] none = {r[0]};
            // With no ticket left in hand and 100 in the bank, 10,000 cannot be covered. The
            // charge takes nothing and answers null.
            BspStoreCredit.charge(p, 10_000, TP, "BSP Teleport", "Warp Far", x -> none[0] = x);
            h.m_246336_(none[0] == null && Bank.pieces(server, p.m_20148_()) == 100,
                    "short: null and nothing taken");
            // A price of 0 answers with a receipt showing 0 credit and 0 bank, not null.
            BspStoreCredit.charge(p, 0, TP, "BSP Teleport", "free", x -> none[0] = x);
            h.m_246336_(none[0] != null && none[0].credit() == 0 && none[0].bank() == 0,
                    "nothing to pay: an empty receipt");
            // A refund with a null receipt is called here; the test passes only if it does not
            // throw.
            BspStoreCredit.refund(server, null, "nothing");

            h.m_177412_();
        } finally {
            SeasonData.get(server).pendingItems.remove(p.m_20148_());
        }
    }

    // ---- client packets --------------------------------------------------------------------------

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_ticket_shows_its_kind(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        long now = 1_800_000_000_000L;
        try {
            StoreCredit.useClock(() -> now);
            // A 30-day limit, with every kind of place set so all four show in Places.
            // "no_such_shop" is listed by its id as it stands.
            CreditKind k = spendKind(server, "test_look", 10_000, 30L * 24 * 60 * 60 * 1000,
                    x -> {
                        x.colour = "lime";
                        x.mark = "D";
                        x.shops.add("no_such_shop");
                        x.anyPlot = true;
                        x.plots.add("Sanctuary");
                        x.teleports = true;
                    });
            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            CreditTicket t = hand(p, "test_look", 0);

            CompoundTag shown = p.m_150109_().m_8020_(0).m_41783_().m_128469_("Shown");
            h.m_246336_("lime".equals(shown.m_128461_("Colour"))
                            && "D".equals(shown.m_128461_("Mark")),
                    "the look is written for the client");
            // mark() on the item gives 1f for the D mark, the value that picks the D overlay.
            h.m_246336_(StoreCreditItem.mark(p.m_150109_().m_8020_(0)) == 1f,
                    "D picks the D overlay");

            // Places in plain language.
            List<String> places = new ArrayList<>();
            // Reads Places as a list of string tags (NBT type 8) into plain strings for
            // comparison.
            shown.m_128437_("Places", 8).forEach(x -> places.add(x.m_7916_()));
            h.m_246336_(places.equals(List.of("no_such_shop", "any Land Office plot",
                            "Sanctuary plots", "teleports")),
                    "places as players read them: " + places);
            // Before first use, Shown carries Duration and no Ends.
            h.m_246336_(shown.m_128454_("Duration") == k.durationMs && !shown.m_128441_("Ends"),
                    "an unused ticket shows its time limit, no end");

            // Unminted tickets are purple; the kind's colour colours a minted one.
            int tint = StoreCreditItem.tint(p.m_150109_().m_8020_(0));
            h.m_246336_((tint & 0xFFFFFF) != 0
                            && tint != StoreCreditItem.tint(StoreCredit.fresh("test_look")),
                    "the tint follows the colour (an unminted ticket is purple)");

            // Once used, the end shows instead, and the copy follows a re-skinned kind.
            t.firstUseMs = now;
            k = StoreCredit.kind(server, "test_look").copy();
            k.mark = "C";
            StoreCredit.saveKind(server, k);
            StoreCredit.scan(p);
            shown = p.m_150109_().m_8020_(0).m_41783_().m_128469_("Shown");
            h.m_246336_(shown.m_128454_("Ends") == now + k.durationMs
                            && "C".equals(shown.m_128461_("Mark")),
                    "a started ticket shows its end, and follows the kind's look");

            // Time wording.
            String span = StoreCreditItem.span(29L * 24 * 60 * 60 * 1000 + 4L * 60 * 60 * 1000 + 300000);
            h.m_246336_("29 days 4 hours".equals(span), span);
            h.m_246336_("1 hour 1 minute".equals(StoreCreditItem.span(60L * 60 * 1000 + 60000))
                            && "less than a minute".equals(StoreCreditItem.span(30000))
                            && "30 days".equals(StoreCreditItem.span(30L * 24 * 60 * 60 * 1000)),
                    "time wording");

            h.m_177412_();
        } finally {
            StoreCredit.useClock(null);
            StoreCredit.deleteKind(server, "test_look");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_strip_tells_the_screens(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        Shop shop = ShopTestKit.on(server, "credit_strip_" + Long.toHexString(System.nanoTime()),
                "Strip Shop", Shop.Kind.SHOP);
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        try {
            // Two kinds: 700 in this shop with a 7-day limit and an orange C look, and 300 on
            // Sanctuary plots only.
            spendKind(server, "test_strip_week", 700, 7L * 24 * 60 * 60 * 1000, k -> {
                k.shops.add(shop.id);
                k.colour = "orange";
                k.mark = "C";
            });
            spendKind(server, "test_strip_land", 300, 0, k -> {
                k.plots.add("Sanctuary");
                k.anyPlot = false;
            });
            // With no tickets, forShop lists no places. wants() carries the PAY WITH CREDIT
            // switch, which is on by default.
            CreditStripPacket none = CreditStrip.forShop(p, shop);
            h.m_246336_(none.places().isEmpty() && none.wants(),
                    "no ticket: nothing to show");

            hand(p, "test_strip_week", 0);
            hand(p, "test_strip_week", 1);
            hand(p, "test_strip_land", 2);

            // Two tickets of one kind are one summary carrying both.
            CreditStripPacket packet = CreditStrip.forShop(p, shop);
            h.m_246336_(packet.places().size() == 1, "one summary for the shop");
            CreditStripPacket.Summary sum = packet.places().get(0);
            h.m_246336_("shop".equals(sum.key()) && sum.total() == 1_400
                            && "orange".equals(sum.colour()) && "C".equals(sum.mark())
                            && sum.durationMs() == 7L * 24 * 60 * 60 * 1000
                            && sum.endsMs() == 0,
                    "both tickets' credit, the first ticket's look and time: " + sum);

            // The player's switch travels too.
            CreditSpend.setWants(p.m_20148_(), false);
            h.m_246336_(!CreditStrip.forShop(p, shop).wants(), "the switch travels");
            CreditSpend.setWants(p.m_20148_(), true);

            // The office is told only about plots a ticket pays for.
            List<RegionGuardClaims.Plot> plots = List.of(
                    new RegionGuardClaims.Plot("p4", "Sanctuary", 0, 0, 15, 15, 6_000, 0, 0, 0, (byte) 0, ""),
                    new RegionGuardClaims.Plot("p9", "Harbour Row", 20, 0, 35, 15, 2_000, 0, 0, 0, (byte) 0, ""));
            CreditStripPacket office = CreditStrip.forOffice(p, plots);
            // The expected key comes from an upper-case spelling with a trailing space, so plot
            // keys ignore case and surrounding spaces. The total is the land ticket's 300.
            h.m_246336_(office.places().size() == 1
                            && office.places().get(0).key().equals(CreditStrip.plotKey("SANCTUARY "))
                            && office.places().get(0).total() == 300,
                    "the office is told about Sanctuary only (no open-ground ticket, none for Harbour Row): "
                            + office.places());

            // And the packet survives the wire.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            CreditStripPacket.encode(packet, buf);
            CreditStripPacket back = CreditStripPacket.decode(buf);
            h.m_246336_(back.equals(packet), "the packet survives the trip");

            h.m_177412_();
        } finally {
            CreditSpend.setWants(p.m_20148_(), true);
            Shops.delete(server, shop.id);
            StoreCredit.deleteKind(server, "test_strip_week");
            StoreCredit.deleteKind(server, "test_strip_land");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_stamp_on_the_clock_and_the_end(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        long[] now = {1_800_000_000_000L};
        List<CreditNoticePacket> sent = new ArrayList<>();
        try {
            StoreCredit.useClock(() -> now[0]);
            // listenNotices receives each notice with its player. Here the notices are collected
            // in sent, and the finally block removes the listener.
            StoreCredit.listenNotices((pl, n) -> sent.add(n));

            // A 10-hour limit, 36,000,000 ms, with a red D look that the stamp must carry.
            spendKind(server, "test_stamp", 1_000, 10L * 60 * 60 * 1000, k -> {
                k.shops.add("test_shop");
                k.colour = "red";
                k.mark = "D";
            });
            // A kind with no time limit never starts a clock, so there is no moment to stamp.
            spendKind(server, "test_stamp_free", 1_000, 0, k -> k.shops.add("test_shop_free"));

            ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
            // The no-limit ticket sits in slot 1 and pays 10 in its own shop. No clock starts, so
            // sent stays empty.
            hand(p, "test_stamp_free", 1);
            h.m_246336_(pay(p, 10, CreditPlace.shop("test_shop_free")).ok() && sent.isEmpty(),
                    "a ticket with no time limit starts no clock, so no stamp");

            // 200 of 1,000 starts the clock. The single notice carries the 800 left, the look, and
            // the end at now + 36,000,000.
            hand(p, "test_stamp", 0);
            h.m_246336_(pay(p, 200, CreditPlace.shop("test_shop")).ok(), "first purchase");
            h.m_246336_(sent.size() == 1 && !sent.get(0).end() && sent.get(0).pieces() == 800
                            && "red".equals(sent.get(0).colour()) && "D".equals(sent.get(0).mark())
                            && sent.get(0).endsMs() == now[0] + 10L * 60 * 60 * 1000,
                    "the clock stamp: " + sent);

            // Later purchases never stamp again.
            h.m_246336_(pay(p, 100, CreditPlace.shop("test_shop")).ok() && sent.size() == 1,
                    "only the first purchase stamps");

            // The end stamp, when the look finds the ticket run out.
            now[0] += 10L * 60 * 60 * 1000;
            StoreCredit.scan(p);
            h.m_246336_(sent.size() == 2 && sent.get(1).end() && sent.get(1).pieces() == 700,
                    "the end stamp, with what went unspent: " + sent);

            // And the packet survives the trip.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            CreditNoticePacket.encode(sent.get(1), buf);
            h.m_246336_(CreditNoticePacket.decode(buf).equals(sent.get(1)),
                    "the packet survives the trip");

            h.m_177412_();
        } finally {
            StoreCredit.listenNotices(null);
            StoreCredit.useClock(null);
            StoreCredit.deleteKind(server, "test_stamp");
            StoreCredit.deleteKind(server, "test_stamp_free");
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_admin_tab_answers_admins_only(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer admin = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        Shop shop = ShopTestKit.on(server, "credit_tab_" + Long.toHexString(System.nanoTime()),
                "Tab Shop", Shop.Kind.SHOP);
        // A per-run kind id, so kinds saved by earlier runs cannot collide with this one.
        String id = "test_tab_" + Long.toHexString(System.nanoTime());
        try {
            // Nothing happens for a player who is not an admin.
            CreditKind k = new CreditKind(id);
            k.name = "Tab Kind";
            k.value = 250;
            k.plots.add("Nowhere Plot");
            // The two-argument act from an ordinary player. allowed() is false for that player,
            // and the SAVE leaves no kind behind.
            CreditAdmin.act(player,
                    new CreditAdminActionPacket(CreditAdminActionPacket.Action.SAVE, id, k.save()));
            h.m_246336_(StoreCredit.kind(server, id) == null, "a player who is not an admin changes nothing");
            h.m_246336_(!CreditAdmin.allowed(player), "a test player is not an admin");

            // An admin's SAVE goes through the same rules.
            CreditAdmin.act(admin,
                    new CreditAdminActionPacket(CreditAdminActionPacket.Action.SAVE, id, k.save()), true);
            h.m_246336_(StoreCredit.kind(server, id) != null
                            && StoreCredit.kind(server, id).value == 250,
                    "an admin's save goes through the same rules");
            CreditKind bad = k.copy();
            bad.value = -5;
            CreditAdmin.act(admin,
                    new CreditAdminActionPacket(CreditAdminActionPacket.Action.SAVE, id, bad.save()), true);
            h.m_246336_(StoreCredit.kind(server, id).value == 250, "a bad value is refused");

            // The tab's lists: the kind with its two tickets, the shop, the saved plot name nothing sells.
            hand(player, id, 0);
            hand(player, id, 1);
            CreditAdminPacket data = CreditAdmin.data(admin, "hello", true);
            // kinds() and given() are read in step: given().get(n) is the ticket count for
            // kinds().get(n), found here by the Id tag.
            int at = -1;
            for (int n = 0; n < data.kinds().size(); n++) {
                if (id.equals(data.kinds().get(n).m_128461_("Id"))) at = n;
            }
            h.m_246336_(at >= 0 && data.given().get(at) == 2, "the tab lists the kind with its 2 tickets");
            h.m_246336_(data.shops().stream().anyMatch(x -> x.id().equals(shop.id)
                    && x.name().equals("Tab Shop")), "and the shops");
            h.m_246336_(data.plots().stream().anyMatch(x -> x.name().equals("Nowhere Plot")
                    && x.count() == 0), "and a saved plot name this server does not sell, with no count");

            // The ticket list holds every minted ticket of the kind.
            CreditTicketsPacket list = CreditAdmin.tickets(admin, id);
            h.m_246336_(list.total() == 2 && list.rows().size() == 2
                            && list.rows().stream().allMatch(r -> r.left() == 250 && !r.voided()),
                    "the ticket list: " + list.rows());
            String serial = list.rows().get(0).serial();
            CreditAdmin.act(admin,
                    new CreditAdminActionPacket(CreditAdminActionPacket.Action.VOID, serial,
                            new CompoundTag()), true);
            h.m_246336_(StoreCredit.ticket(server, serial).voided, "VOID voids it");

            // The packets survive the trip.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            CreditAdminPacket.encode(data, buf);
            CreditAdminPacket back = CreditAdminPacket.decode(buf);
            // The packet caps each list; within the caps it is whole.
            int shopsSent = Math.min(500, data.shops().size());
            h.m_246336_(back.kinds().size() == Math.min(200, data.kinds().size())
                            && back.shops().equals(data.shops().subList(0, shopsSent))
                            && back.plots().equals(data.plots().subList(0,
                                    Math.min(500, data.plots().size())))
                            && back.message().equals("hello"),
                    "the tab's packet survives the trip (up to its caps)");
            buf = new FriendlyByteBuf(Unpooled.buffer());
            CreditTicketsPacket.encode(list, buf);
            h.m_246336_(CreditTicketsPacket.decode(buf).equals(list), "and the ticket list's");

            h.m_177412_();
        } finally {
            Shops.delete(server, shop.id);
            StoreCredit.deleteKind(server, id);
        }
    }

    /**
     * Builds a store row as (server, dimension, plot id, plot name), the shape combine() and the
     * store use.
     */
    private static CreditStore.LandPlot landPlot(String server, String dim, String id, String name) {
        return new CreditStore.LandPlot(server, dim, id, name);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_plot_names_cover_the_network(GameTestHelper h) {
        // A kind that names a plot nothing sells, and one sold here under a different case.
        CreditKind saved = new CreditKind("test_plot_names");
        saved.plots.add("Nowhere Plot");
        saved.plots.add("harbour");

        // This server: one name in two dimensions and one unnamed plot, which goes by its id.
        List<CreditStore.LandPlot> here = List.of(
                landPlot("hub", "minecraft:overworld", "harbour_1", "Harbour"),
                landPlot("hub", "minecraft:the_nether", "harbour_1", "Harbour"),
                landPlot("hub", "minecraft:overworld", "plot_7", ""));
        // Other servers: the same names again (counts add up and nothing repeats), a name sold only
        // there, the same name in another case (which is the same name), and rows of this server
        // in the network's copy (skipped, or they would count twice).
        List<CreditStore.LandPlot> others = List.of(
                landPlot("survival-2", "minecraft:overworld", "h1", "HARBOUR"),
                landPlot("survival-2", "minecraft:overworld", "s1", "Sanctuary"),
                landPlot("survival-2", "minecraft:overworld", "s1", "Sanctuary"),
                landPlot("hub", "minecraft:overworld", "stale", "Old Hub Plot"),
                landPlot("Alpha", "minecraft:overworld", "s9", "sanctuary"));

        // The arguments are this server's rows, other servers' rows, this server's id, the saved
        // kinds, and network on. Rows of "hub" inside others are skipped, duplicate rows count
        // once, names merge without case, and the first spelling seen names the entry.
        List<CreditAdminPacket.PlotName> names = CreditPlots.combine(here, others, "hub",
                List.of(saved), true);
        h.m_246336_(names.stream().map(CreditAdminPacket.PlotName::name).toList()
                        .equals(List.of("Harbour", "plot_7", "Sanctuary", "Nowhere Plot")),
                "names sold anywhere first, by name, without case; a plot with no name goes by its id; saved names nothing sells last: "
                        + names);
        // Harbour is 2 here (overworld and nether) plus 1 on survival-2, making 3, with the
        // servers in name order.
        CreditAdminPacket.PlotName harbour = names.get(0);
        h.m_246336_(harbour.count() == 3 && harbour.servers().equals(List.of("hub", "survival-2")),
                "a name counts its plots in every dimension and server: " + harbour);
        // Sanctuary: s1 appears twice for survival-2 and counts once, plus s9 on Alpha, making 2.
        h.m_246336_(names.get(2).count() == 2
                        && names.get(2).servers().equals(List.of("Alpha", "survival-2")),
                "another server's plots are listed with their servers: " + names.get(2));
        h.m_246336_(names.get(3).count() == 0 && names.get(3).servers().isEmpty(),
                "a saved name nothing sells has no count and no server");
        h.m_246336_(names.stream().noneMatch(n -> n.name().equals("Old Hub Plot")),
                "this server's own rows in the network's copy are left out");

        // A plot with a name past 64 characters is paid for by the name as listed.
        String longName = "L".repeat(64) + " and more";
        CreditKind cut = new CreditKind("test_plot_long");
        cut.plots.add(longName.substring(0, 64));
        h.m_246336_(CreditPlace.plot(longName).coveredBy(cut)
                        && !CreditPlace.plot("L".repeat(63)).coveredBy(cut),
                "a plot with a name past 64 characters is paid for by the name as listed");

        // Across the wire server names are capped at 16, the remainder said as a count.
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 20; i++) many.add("srv-" + i);
        // The last argument sets answer(), which must survive decoding.
        CreditAdminPacket wide = new CreditAdminPacket(List.of(), List.of(), List.of(),
                List.of(new CreditAdminPacket.PlotName("Harbour", 20, many)), "", true, true);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        CreditAdminPacket.encode(wide, buf);
        CreditAdminPacket back = CreditAdminPacket.decode(buf);
        List<String> sent = back.plots().get(0).servers();
        h.m_246336_(sent.size() == 16 && sent.get(sent.size() - 1).equals("+" + (20 - sent.size() + 1))
                        && sent.get(0).equals("srv-0") && back.answer(),
                "more servers than fit end in how many more, and the SAVE-answer mark survives: " + sent);

        // Without network storage this is the whole answer: this server's plots, no server names.
        List<CreditAdminPacket.PlotName> local = CreditPlots.combine(here, List.of(),
                "local", List.of(saved), false);
        h.m_246336_(local.size() == 3 && local.stream().allMatch(n -> n.servers().isEmpty())
                        && local.get(0).count() == 2,
                "without network storage: this server's plots, no server names: " + local);

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void credit_plots_reach_the_network(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        long[] now = {1_800_000_000_000L};
        MemoryCreditStore db = new MemoryCreditStore(() -> now[0]);
        // A mutable list, so the test can take a sale away. The hook returns a fresh copy on each
        // call.
        List<RegionGuardClaims.ForSale> forSale = new ArrayList<>(List.of(
                new RegionGuardClaims.ForSale("minecraft:overworld", "harbour_1", "Harbour"),
                new RegionGuardClaims.ForSale("minecraft:the_end", "end_1", "End Plot")));
        ServerPlayer admin = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        try {
            StoreCredit.useClock(() -> now[0]);
            CreditSync.useStore(db);
            // Clears CreditPlots' remembered state so the first publish below starts from nothing.
            CreditPlots.reset();
            RegionGuardClaims.useForSale(srv -> List.copyOf(forSale));

            // A publish writes every sale on this server, from every dimension, with the server's id.
            String here = Bank.serverId();
            // Called with true, publish writes now. Both sales, from overworld and the end, are
            // stored under this server's id.
            CreditPlots.publish(server, true);
            h.m_246336_(db.plots.getOrDefault(here, List.of()).size() == 2
                            && db.plots.get(here).stream().anyMatch(p -> p.dimension()
                                    .equals("minecraft:the_end") && p.name().equals("End Plot")),
                    "this server publishes its plots for sale in every dimension: " + db.plots);
            // written is the write time recorded for this server, used to tell whether later calls
            // write again.
            long written = db.plotsWritten.get(here);

            // An unchanged list is not written again at once.
            now[0] += 60_000;
            // One minute later, publish with false and an unchanged list keeps the same write
            // time.
            CreditPlots.publish(server, false);
            h.m_246336_(db.plotsWritten.get(here) == written, "an unchanged list is not written again");

            // A sale is forgotten everywhere at once.
            forSale.remove(1);
            // End Plot is removed from the sales, and changed() writes the shorter list at once.
            CreditPlots.changed(server);
            h.m_246336_(db.plots.get(here).size() == 1 && db.plotsWritten.get(here) > written,
                    "a plot sold here is gone from the network's copy at once");
            written = db.plotsWritten.get(here);

            // An unchanged list is still written again after an hour, so a running server's rows
            // never age out.
            now[0] += 60L * 60 * 1000;
            CreditPlots.publish(server, false);
            h.m_246336_(db.plotsWritten.get(here) > written,
                    "an unchanged list is written again after an hour, so a running server's rows never age out");

            // A plot sold on another server is offered in the tab.
            db.replacePlots("test-far", List.of(
                    landPlot("test-far", "minecraft:overworld", "s1", "Far Sanctuary"),
                    landPlot("test-far", "minecraft:overworld", "h9", "harbour")));
            CreditAdminPacket[] got = new CreditAdminPacket[1];
            // request answers through a callback once the store has been read. ok() is true, there
            // is no message, and answer() is false.
            CreditAdmin.request(admin, p -> got[0] = p);
            h.m_246336_(got[0] != null && got[0].ok() && got[0].message().isEmpty() && !got[0].answer(),
                    "the tab answers once the network is read, not as the answer to a SAVE");
            h.m_246336_(CreditAdmin.data(admin, "Saved x.", true, true).answer(),
                    "a SAVE or DELETE reply is marked as the form's answer");
            CreditAdminPacket.PlotName far = got[0].plots().stream()
                    .filter(p -> p.name().equals("Far Sanctuary")).findFirst().orElse(null);
            h.m_246336_(far != null && far.count() == 1 && far.servers().equals(List.of("test-far")),
                    "a plot sold only on another server is offered, with its server: " + got[0].plots());
            // One name sold here and elsewhere counts both.
            CreditAdminPacket.PlotName harbour = got[0].plots().stream()
                    .filter(p -> p.name().equalsIgnoreCase("harbour")).findFirst().orElse(null);
            h.m_246336_(harbour != null && harbour.count() == 2 && harbour.servers().size() == 2
                            && harbour.servers().contains(here),
                    "a name sold here and there counts both: " + harbour);

            // The server names survive the packet's trip.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            CreditAdminPacket.encode(got[0], buf);
            CreditAdminPacket back = CreditAdminPacket.decode(buf);
            h.m_246336_(back.plots().stream().anyMatch(p -> p.equals(far)),
                    "the servers survive the packet's trip");

            // A failing network read is said, and shown with the last good list.
            CreditSync.useDown(true);
            CreditPlots.publish(server, true);
            got[0] = null;
            CreditAdmin.request(admin, p -> got[0] = p);
            h.m_246336_(got[0] != null && !got[0].ok()
                            && got[0].message().equals("Other servers' plots could not be read; try again shortly."),
                    "an unread network says so: " + (got[0] == null ? null : got[0].message()));
            h.m_246336_(got[0].plots().stream()
                            .anyMatch(p -> p.name().equals("Far Sanctuary")
                                    && p.servers().equals(List.of("test-far"))),
                    "and keeps the plots it read last, with their servers");
            CreditSync.useDown(false);
            // 601,200,000 ms is 6 days 23 hours. That is one hour short of a week since test-far's
            // rows were written, so they are still listed.
            now[0] += 601_200_000L; // a stopped server's plots are still listed a little before a week
            got[0] = null;
            CreditAdmin.request(admin, p -> got[0] = p);
            h.m_246336_(got[0].plots().stream().anyMatch(p -> p.name().equals("Far Sanctuary")),
                    "a stopped server's plots stay listed from its last publish");

            // A list no server has written for a week is not offered.
            now[0] += 2L * 60 * 60 * 1000;
            CreditPlots.publish(server, true);
            got[0] = null;
            CreditAdmin.request(admin, p -> got[0] = p);
            h.m_246336_(got[0].plots().stream().noneMatch(p -> p.name().equals("Far Sanctuary"))
                            && !db.plots.containsKey("test-far"),
                    "rows not refreshed for a week drop out: " + got[0].plots());

            // Without network storage the tab answers at once with this server's own plots.
            CreditSync.useStore(null);
            got[0] = null;
            CreditAdmin.request(admin, p -> got[0] = p);
            h.m_246336_(got[0] != null && got[0].ok() && got[0].plots().stream()
                            .anyMatch(p -> p.name().equals("Harbour") && p.count() == 1
                                    && p.servers().isEmpty()),
                    "without network storage the tab answers at once with this server's plots: " + got[0].plots());

            h.m_177412_();
        } finally {
            // Resets the store, the plot state, the sales hook and the clock, so later tests see
            // none of them.
            CreditSync.useStore(null);
            CreditPlots.reset();
            RegionGuardClaims.useForSale(null);
            StoreCredit.useClock(null);
        }
    }
}
