/*
 * Drives the bounty board through its packets with three players. The first, given 10,000 extra
 * pieces, places bounties with BountyPlacePacket; players act with BountyActionPacket, and each
 * answer is read from the newest BountyViewPacket they received. Kills and damage are posted
 * straight to the Forge event bus, and Bounties.useClock moves the date forward for expiry, reset
 * after each test.
 */
package com.tortavik.bsp_core.bounty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.network.BountyActionPacket;
import com.tortavik.bsp_core.network.BountyPlacePacket;
import com.tortavik.bsp_core.network.BountyPlayersPacket;
import com.tortavik.bsp_core.network.BountySummaryPacket;
import com.tortavik.bsp_core.network.BountyViewPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The bounty board as players use it: place, accept, abandon, cancel, the kill, expiry, the summary. */
class BountyBoardTest extends HostTest {

    private static final long DAY = Bounties.DAY_MS;
    /**
     * The player_attack damage type key, built by hand for DamageSources that name a hunter.
     */
    private static final ResourceKey<DamageType> PLAYER_ATTACK = ResourceKey.m_135785_(
            ResourceKey.<DamageType>registryKey(new ResourceLocation("damage_type")), new ResourceLocation("player_attack"));

    @BeforeEach
    void boardAndMoney() {
        // The placer and the hunter open the board at 1, 0, 0 so each has a view to read; the
        // placer holds 550 + 10,000 = 10,550.
        start("alice", "bob", "carol");
        host.run("console", "/setblock 1 0 0 bsp_core:bounty_board");
        host.run("console", "/bsp bank give alice 10000");
        host.run("alice", "/use 1 0 0");
        host.run("carol", "/use 1 0 0");
    }

    @AfterEach
    void realClock() {
        Bounties.useClock(null);
    }

    /**
     * The sender is always alice; the target's UUID and name both go into the packet, with the
     * note wanted.
     */
    private List<String> place(String target, long amount, long durationMs) {
        UUID id = host.player(target).m_20148_();
        return host.send("alice", new BountyPlacePacket(false, id, target, -1, amount, 0, 0, durationMs, "wanted"));
    }

    /**
     * Sends the action for the given bounty id and returns the result field of the newest view the
     * player holds afterwards.
     */
    private String act(String who, BountyScreens.Action action, String id) {
        host.send(who, new BountyActionPacket(action.ordinal(), id, 0));
        return view(who).result();
    }

    /**
     * Scans from the end so the newest view wins; a player with no view at all fails the test.
     */
    private BountyViewPacket view(String who) {
        List<Object> packets = host.player(who).packets;
        for (int i = packets.size() - 1; i >= 0; i--) if (packets.get(i) instanceof BountyViewPacket v) return v;
        throw new AssertionError(who + " got no board view");
    }

    /**
     * Fails unless exactly one bounty is open and returns its id.
     */
    private String onlyBounty() {
        List<Bounty> open = Bounties.open(host.server);
        assertEquals(1, open.size(), open::toString);
        return open.get(0).id;
    }

    @Test
    void placeAcceptAbandonCancel() {
        assertTrue(view("alice").open());
        has(place("bob", 5000, DAY), "[bob] message.bsp_core.bounty.placed_on_you[5,000 pieces, 1 d 0 h]");
        // The placer pays the 5,000 plus a 250 fee, and the fee lands in the Market.POT account.
        assertEquals(10550 - 5000 - 250, pieces("alice"));
        assertEquals(250, Bank.pieces(host.server, Market.POT));
        String id = onlyBounty();
        assertEquals("ok", act("carol", BountyScreens.Action.ACCEPT, id));
        // An accepted bounty cannot be cancelled: the placer gets accepted back.
        assertEquals("accepted", act("alice", BountyScreens.Action.CANCEL, id));
        assertEquals("ok", act("carol", BountyScreens.Action.ABANDON, id));
        assertEquals("ok", act("alice", BountyScreens.Action.CANCEL, id));
        // After the hunter abandons, the cancel refunds the 5,000 but not the fee: 10,550 − 250.
        assertEquals(10550 - 250, pieces("alice"));
        assertTrue(host.player("bob").received.stream().anyMatch(c -> c.getString().equals("message.bsp_core.bounty.ended_on_you")));
    }

    @Test
    void refusalsComeBackInTheView() {
        place("alice", 5000, DAY);
        // Each refused place leaves its reason in the placer's view: self for a bounty on oneself,
        // price for 10 pieces, short for 50,000 beyond the 10,550 balance.
        assertEquals("self", view("alice").result());
        place("bob", 10, DAY);
        assertEquals("price", view("alice").result());
        place("bob", 50000, DAY);
        assertEquals("short", view("alice").result());
        // After m_6034_(40, 0, 0) the hunter's refresh answers far.
        host.player("carol").m_6034_(40, 0, 0);
        assertEquals("far", act("carol", BountyScreens.Action.REFRESH, ""));
        // None of the refused places opened a bounty.
        assertTrue(Bounties.open(host.server).isEmpty());
    }

    @Test
    void thePickerSaysWhoCannotBeTargeted() {
        host.send("alice", BountyPlacePacket.search(""));
        List<Object> packets = host.player("alice").packets;
        // The last picker answer: a summary pushed on the same tick may follow it.
        BountyPlayersPacket found = (BountyPlayersPacket) packets.stream().filter(BountyPlayersPacket.class::isInstance)
                .reduce((a, b) -> b).orElseThrow();
        // The placer is flagged self; the other two have an empty refusal.
        assertEquals(List.of("alice:self", "bob:", "carol:"),
                found.players().stream().map(p -> p.name() + ":" + p.refusal()).toList());
    }

    @Test
    void theKillPaysTheHunter() {
        place("bob", 5000, DAY);
        String id = onlyBounty();
        act("carol", BountyScreens.Action.ACCEPT, id);
        ServerPlayer carol = host.player("carol");
        // A death by a player attack from the hunter pays her the 5,000 on top of her 550.
        die("bob", new DamageSource(PLAYER_ATTACK, carol, carol));
        assertEquals(550 + 5000, pieces("carol"));
        assertTrue(Bounties.open(host.server).isEmpty());
        // The hunter's message names placer, target and the amount with its unit.
        has(host.take(), "[carol] message.bsp_core.bounty.claimed_hunter[alice, bob, 5,000 pieces]");
    }

    @Test
    void aFallSoonAfterAHunterHitStillCounts() {
        place("bob", 5000, DAY);
        act("carol", BountyScreens.Action.ACCEPT, onlyBounty());
        ServerPlayer bob = host.player("bob"), carol = host.player("carol");
        // A damage event from the hunter starts the window; ASSIST_TICKS + 1 ticks later it has
        // closed, so the fall below pays nobody.
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(bob, new DamageSource(PLAYER_ATTACK, carol, carol)));
        host.tick(BountyKills.ASSIST_TICKS + 1);
        die("bob", new DamageSource(DamageTypes.f_268671_, null, null));
        assertEquals(1, Bounties.open(host.server).size(), "a fall long after the hit credits no one");

        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(bob, new DamageSource(PLAYER_ATTACK, carol, carol)));
        // The second hit is followed by a fall 10 ticks before the window ends, which credits the
        // hunter.
        host.tick(BountyKills.ASSIST_TICKS - 10);
        die("bob", new DamageSource(DamageTypes.f_268671_, null, null));
        assertTrue(Bounties.open(host.server).isEmpty());
        assertEquals(550 + 5000, pieces("carol"));
    }

    @Test
    void expiryRefundsThePlacer() {
        place("bob", 5000, Bounties.HOUR_MS);
        long later = System.currentTimeMillis() + 2 * Bounties.HOUR_MS;
        // A clock two hours ahead puts the one-hour bounty past its end; after 600 ticks it is
        // gone.
        Bounties.useClock(() -> later);
        host.tick(600);
        assertTrue(Bounties.open(host.server).isEmpty());
        // Expiry refunds the 5,000 but keeps the 250 fee.
        assertEquals(10550 - 250, pieces("alice"));
        assertTrue(host.player("alice").received.stream().anyMatch(c -> c.getString().startsWith("message.bsp_core.bounty.expired[bob")));
    }

    @Test
    void theSummaryReachesEveryone() {
        place("bob", 5000, DAY);
        // After 20 ticks the target, who never opened the board, has received summaries; the last
        // one lists the single bounty with its target and amount.
        host.tick(20);
        List<Object> packets = host.player("bob").packets;
        BountySummaryPacket last = null;
        for (Object p : packets) if (p instanceof BountySummaryPacket s) last = s;
        assertEquals(1, last.entries().size());
        assertEquals("bob", last.entries().get(0).targetName());
        assertEquals(5000, last.entries().get(0).amount());
    }

    @Test
    void theBountyOutlivesARestart() {
        place("bob", 5000, DAY);
        String id = onlyBounty();
        // The bounty read back after the stop and a new start keeps the same id and target name.
        host.stop();
        start("alice");
        assertEquals(id, onlyBounty());
        assertEquals("bob", Bounties.open(host.server).get(0).targetName);
    }

    /**
     * Posts the death straight to the event bus, then runs one tick before the caller checks
     * payouts and open bounties.
     */
    private void die(String who, DamageSource source) {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(host.player(who), source));
        host.tick(1);
    }
}
