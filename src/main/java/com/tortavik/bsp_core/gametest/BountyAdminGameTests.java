/*
 * Checks the bounty Admin tab against a local ledger: a player's admin packets leave a bounty
 * untouched, while staff can blank notes, extend, remove with a refund and place server bounties
 * on a named player. It also round-trips the tab's two packets through a byte buffer. The first
 * test swaps in local bounty and market stores, a fixed clock and staff and protection checks as
 * static state, then restores each of them in a finally block, so other tests never see them.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.admin.AdminBounty;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.bounty.BountyLedger;
import com.tortavik.bsp_core.bounty.BountyStore;
import com.tortavik.bsp_core.bounty.LocalBounties;
import com.tortavik.bsp_core.market.LocalMarket;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketStore;
import com.tortavik.bsp_core.network.BountyAdminActionPacket;
import com.tortavik.bsp_core.network.BountyAdminPacket;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The Admin tab over a live store: only staff reach a packet's
 * consequences, and a removal refunds the reward instead of destroying it.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class BountyAdminGameTests {

    /**
     * Structure template name given to both tests here.
     */
    private static final String EMPTY = "empty";
    /**
     * One day in milliseconds, used both as a bounty duration and as an extension length.
     */
    private static final long D = 86_400_000L;

    /** A player's hand on the tab changes nothing; the staff's hand does. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void only_staff_change_bounties_from_the_admin_tab(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        BountyLedger ledger = new BountyLedger();
        // useStore hands back the store it replaced, which is kept so the finally block can put it
        // back.
        BountyStore oldB = Bounties.useStore(new LocalBounties(ledger));
        MarketStore oldM = Market.useStore(new LocalMarket(new MarketLedger()));
        long now = 1_800_000_000_000L;
        // With the clock fixed, end times are exact: a bounty placed now for D ends at now + D,
        // which the extension check below relies on.
        Bounties.useClock(() -> now);
        // Both checks answer false for every id, so no player in this test counts as staff or
        // protected.
        Bounties.staffCheck = (id, name) -> false;
        Bounties.protectedCheck = id -> false;
        ServerPlayer admin = MockPlayers.serverPlayer(h, GameType.CREATIVE);
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        try {
            // The player funds and places an ordinary bounty...
            Bank.ensure(server, player.m_20148_(), player.m_36316_().getName(), g -> {});
            Bank.set(server, player.m_20148_(), 100_000L, "gametest", r1 -> {});
            // A one-slot array lets the callback hand its result out of the lambda; reading r[0]
            // on the next line relies on the local store calling back before place returns.
            Bounties.Result[] r = new Bounties.Result[1];
            Bounties.place(server, player, new Bounties.Ask(UUID.randomUUID(), "Wanted",
                    -1, 10_000L, 0, 0, D, "Notes"), x -> r[0] = x);
            String id = r[0].bounty().id;
            // ...while the admin packets change nothing for them.
            AdminBounty.handle(player, BountyAdminActionPacket.of(1, id, 0));
            AdminBounty.handle(player, BountyAdminActionPacket.of(4, id, 0));
            h.m_246336_(ledger.get(id) != null && ledger.get(id).notes.equals("Notes"),
                "a player's admin packets change nothing");
            // With staff the door opens.
            Admins.adminSource = p -> p == admin;
            h.m_246336_(Admins.canBounty(admin) && !Admins.canBounty(player),
                "the admin may, the player may not");
            AdminBounty.handle(admin, BountyAdminActionPacket.of(4, id, 0));
            h.m_246336_(ledger.get(id).notes.isEmpty(), "the admin blanks the notes");
            AdminBounty.handle(admin, BountyAdminActionPacket.of(3, id, D));
            // Placed at now for D and extended by D, the bounty must end at now + 2 * D.
            h.m_246336_(ledger.get(id).endsMs == now + 2 * D, "and extends it a day");
            // The balance is read just before removal so the check can require exactly the 10,000
            // reward to come back.
            long bank = Bank.pieces(server, player.m_20148_());
            AdminBounty.handle(admin, BountyAdminActionPacket.of(1, id, 0));
            h.m_246336_(ledger.get(id) == null
                && Bank.pieces(server, player.m_20148_()) == bank + 10_000L,
                "and removes it with a refund");
            // A staff placement names a player and is placed by the server.
            String name = "Ba" + Long.toString(System.nanoTime() % 100_000_000L, 36);
            UUID target = UUID.randomUUID();
            Bank.ensure(server, target, name, g -> {});
            // Action 5 carries no bounty id; the placement is looked up by the player name alone.
            AdminBounty.handle(admin, new BountyAdminActionPacket(5, "", 0L, name, -1,
                25_000L, 0, 0, 3 * D, "Event"));
            h.m_246336_(ledger.open().size() == 1
                && ledger.open().get(0).placer.equals(Bounties.SERVER)
                && ledger.open().get(0).target.equals(target)
                && ledger.open().get(0).notes.equals("Event"),
                "the staff bounty is the server's, on the named player: " + ledger.open());
            // Prefixing "Nobody" yields a name with no bank entry, so the open count must stay at
            // one.
            AdminBounty.handle(admin, new BountyAdminActionPacket(5, "", 0L,
                "Nobody" + name, -1, 25_000L, 0, 0, 3 * D, ""));
            h.m_246336_(ledger.open().size() == 1, "an unknown name adds nothing");
        } finally {
            // The admin source is cleared along with the rest of the static state, even when a
            // check above fails.
            Admins.adminSource = null;
            Bounties.useStore(oldB);
            Market.useStore(oldM);
            Bounties.useClock(null);
            Bounties.staffCheck = null;
            Bounties.protectedCheck = null;
        }
        // The test succeeds only after the shared state has been restored.
        h.m_177412_();
    }

    /** The tab's two packets survive their trip over the wire. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "bounty")
    public void the_admin_tab_packets_travel_whole(GameTestHelper h) {
        long now = 1_800_000_000_000L;
        // Non-ASCII notes and a hunter list exercise the string and list encoding of the open
        // bounty.
        Bounty b = new Bounty("bx1", UUID.randomUUID(), "T", UUID.randomUUID(), "P",
            2, 3, 1, now + 3_600_000L, 1000, now, now + D, "Ünïcode notes", "survival-1",
            List.of(new Bounty.Hunter(UUID.randomUUID(), "H", now)));
        BountyStore.Closed c = new BountyStore.Closed(b, BountyStore.Ending.CLAIMED,
            now + 5, UUID.randomUUID(), "H", "H", true);
        BountyAdminPacket p = new BountyAdminPacket(now, true, "ok", List.of(b),
            List.of(c), 30);
        // Encoding and decoding share one buffer, so decode reads from where encode started
        // writing.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        BountyAdminPacket.encode(p, buf);
        BountyAdminPacket back = BountyAdminPacket.decode(buf);
        h.m_246336_(back.open().size() == 1 && back.open().get(0).notes.equals(b.notes)
            && back.open().get(0).hunters().size() == 1
            && back.open().get(0).coinTier == 2, "the open bounty survives with its notes and hunters");
        h.m_246336_(back.closed().size() == 1
            && back.closed().get(0).ending() == BountyStore.Ending.CLAIMED
            && back.closed().get(0).bonusPaid()
            && back.canEdit() && back.maxDays() == 30, "the history row and the flags survive");
        BountyAdminActionPacket a = new BountyAdminActionPacket(5, "", 0, "Wren",
            1, 4L, 1, 3_600_000L, 2 * D, "x");
        buf = new FriendlyByteBuf(Unpooled.buffer());
        BountyAdminActionPacket.encode(a, buf);
        // The comparison uses equals, so every field that equals covers must survive the trip.
        h.m_246336_(BountyAdminActionPacket.decode(buf).equals(a), "the action survives");
        h.m_177412_();
    }
}
