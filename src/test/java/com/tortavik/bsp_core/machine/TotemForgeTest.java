/*
 * Exercises the Totem Forge multiblock. build() sets its structure around the controller at AT,
 * and layMoulds() places every mould piece and then the core by using the controller. Each test
 * then melts metal, pours, lets the totem set, and takes or steals it. The pour is claimed in
 * TotemForgeLedger under the pourer's id and freed when the totem is taken or the pourer is reset.
 * Tests skip the slow steps with fillTanks() and finishSetting(), and one swaps the config bill
 * and restores it in a finally block so later tests see the real value.
 */
package com.tortavik.bsp_core.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.material.TotemMouldItem;
import com.tortavik.bsp_core.network.StealStatusPacket;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.TotemInventories;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The Totem Forge forms, melts, takes its moulds, pours for a price, sets, and gives or loses its totem. */
class TotemForgeTest extends HostTest {

    /**
     * The controller's position; every "/use 0 64 0" in this class aims at it.
     */
    static final BlockPos AT = new BlockPos(0, 64, 0);

    /** Sets the controller and every part of its structure, then lets it form. */
    private TotemForgeBlockEntity build() {
        host.run("console", "/setblock 0 64 0 bsp_core:totem_forge");
        TotemForgeBlockEntity forge = (TotemForgeBlockEntity) host.server.m_129783_().m_7702_(AT);
        for (MultiblockControllerBlockEntity.Part part : forge.parts())
            if (!part.block().m_49966_().m_60795_())
                host.run("console", "/setblock " + part.pos().m_123341_() + " " + part.pos().m_123342_() + " "
                        + part.pos().m_123343_() + " " + BuiltInRegistries.f_256975_.m_7981_(part.block()));
        // Twenty ticks let the controller check its structure before the test asserts that it
        // formed.
        host.tick(20);
        assertTrue(forge.isFormed(), () -> "missing " + forge.missingParts());
        return forge;
    }

    /** Lays the moulds and the core, one piece a use of the controller. */
    private void layMoulds(String who) {
        // Each piece is laid once per entry in its places array, so every place gets a mould; the
        // core goes last, and its use is the one that reports the placement.
        for (TotemMouldItem.Piece p : TotemMouldItem.Piece.values())
            for (int i = 0; i < p.places.length; i++) {
                host.run("console", "/give " + who + " bsp_core:" + p.id());
                host.run(who, "/hold bsp_core:" + p.id());
                host.run(who, "/use 0 64 0");
            }
        host.run("console", "/give " + who + " bsp_core:totem_core");
        host.run(who, "/hold bsp_core:totem_core");
        mentions(host.run(who, "/use 0 64 0"), "message.bsp_core.totem_forge.placed");
    }

    @Test
    void theForgeMeltsPoursForAPriceSetsAndGivesItsPourerATotem() {
        start("alice", "bob");
        ServerPlayer alice = host.player("alice");
        alice.m_6034_(0.5, 65, 2.5);
        TotemForgeBlockEntity forge = build();
        assertEquals("need.bsp_core.structure", forge.missing(0, false).isEmpty() ? "" : "need.bsp_core.structure");

        mentions(host.run("alice", "/use 0 64 0"), "[alice] opened bsp_core:totem_forge");
        assertInstanceOf(TotemForgeMenu.class, alice.f_36096_);
        host.run("console", "/give alice bsp_core:tetrium_ingot 1");
        host.run("console", "/give alice lava_bucket");
        host.run("alice", "/hold bsp_core:tetrium_ingot");
        // The clicked index is the selected hotbar slot, offset by the 3 + 27 menu slots that come
        // before the hotbar.
        host.run("alice", "/shiftclick " + (3 + 27 + alice.m_150109_().f_35977_));
        host.run("alice", "/hold lava_bucket");
        host.run("alice", "/shiftclick " + (3 + 27 + alice.m_150109_().f_35977_));
        // Twenty ticks, then one work time and one tick more, leave the ingot melted.
        host.tick(20 + forge.workTime() + 1);
        TotemForgeBlockEntity.Metal tetrium = TotemForgeBlockEntity.metalFor(new net.minecraft.world.item.ItemStack(ModItems.TETRIUM_INGOT.get()));
        assertEquals(TotemForgeBlockEntity.MB_PER_INGOT, forge.stored(tetrium), "one ingot melted");
        // Melting the ingot drew 40 mB from the bucket's 1000.
        assertEquals(1000 - 40, forge.fluidAmount(), "for its lava");

        alice.m_6915_();
        layMoulds("alice");
        assertEquals(TotemForgeBlockEntity.PLACES, forge.mouldCount());
        // Once every place is filled, the only thing the pour still lacks is metal; fillTanks then
        // supplies it.
        assertEquals(TotemForgeBlockEntity.PourCheck.METAL, forge.plan(alice).check());
        forge.fillTanks();

        // alice carries her starting totem, so the pour costs two illyrium coins.
        host.run("console", "/give alice bsp_core:illyrium_coin 2");
        // Reopens the forge menu so its main button can start the pour.
        host.run("alice", "/use 0 64 0");
        ((TotemForgeMenu) alice.f_36096_).m_6366_(alice, TotemForgeMenu.BTN_MAIN);
        // The paid message is matched on a prefix that carries the 2 coins, since further
        // arguments follow it.
        mentions(host.take(), "message.bsp_core.totem_forge.pour.paid[2");
        assertEquals(0, alice.m_150109_().m_18947_(ModItems.COINS.get(com.tortavik.bsp_core.coin.CoinTier.ILLYRIUM).get()));
        // The claim records the forge's dimension and position under alice's id.
        assertEquals(GlobalPos.m_122643_(host.server.m_129783_().m_46472_(), AT),
                TotemForgeLedger.get(host.server).pourOf(alice.m_20148_()).orElseThrow(), "the pour is claimed");

        // Completes the setting at once instead of waiting it out.
        forge.finishSetting();
        assertTrue(forge.isSet());
        int totems = countTotems(alice);
        alice.m_6915_();
        host.run("alice", "/hold bsp_core:totem_compass");
        alice.m_150109_().f_35977_ = 8;
        mentions(host.run("alice", "/use 0 64 0"), "message.bsp_core.totem_forge.took_totem");
        // Taking the set totem adds exactly one totem to her inventory and frees the claim.
        assertEquals(totems + 1, countTotems(alice));
        assertTrue(TotemForgeLedger.get(host.server).pourOf(alice.m_20148_()).isEmpty(), "the claim is released");
    }

    /**
     * Counts inventory slots that hold a totem, not the items in them.
     */
    private static int countTotems(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) if (TotemInventories.isTotem(p.m_150109_().m_8020_(i))) n++;
        return n;
    }

    /** alice's pour, set in the forge, with bob standing beside it. */
    private TotemForgeBlockEntity setForAliceBesideBob() {
        // alice stands at z 2.5 and bob one block further at z 3.5, both south of the controller;
        // alice pays two coins and the totem sets, so each steal test starts from a set forge with
        // bob close by.
        start("alice", "bob");
        ServerPlayer alice = host.player("alice"), bob = host.player("bob");
        alice.m_6034_(0.5, 65, 2.5);
        bob.m_6034_(0.5, 65, 3.5);
        TotemForgeBlockEntity forge = build();
        layMoulds("alice");
        forge.fillTanks();
        host.run("console", "/give alice bsp_core:illyrium_coin 2");
        host.run("alice", "/use 0 64 0");
        ((TotemForgeMenu) alice.f_36096_).m_6366_(alice, TotemForgeMenu.BTN_MAIN);
        forge.finishSetting();
        return forge;
    }

    @Test
    void anotherPlayerStealsTheSetTotem() {
        TotemForgeBlockEntity forge = setForAliceBesideBob();
        ServerPlayer bob = host.player("bob");

        // bob selects hotbar slot 8 before using the forge, as the taker does in the first test.
        bob.m_150109_().f_35977_ = 8;
        int bobs = countTotems(bob);
        var started = host.run("bob", "/use 0 64 0");
        mentions(started, "[bob] message.bsp_core.totem_forge.steal.started");
        mentions(started, "[alice] message.bsp_core.totem_forge.steal.warning");
        assertTrue(forge.stealing());
        assertTrue(bob.packets.stream().anyMatch(StealStatusPacket.class::isInstance));
        // Waiting one tick past the steal's remaining ticks lets it complete.
        host.tick(forge.getSteal().orElseThrow().ticksLeft() + 1);
        assertTrue(!forge.stealing() && !forge.isSet(), "the steal took the totem");
        assertEquals(bobs + 1, countTotems(bob), "bob has the forged totem");
        // alice, the pourer, is told afterwards that she lost the totem.
        mentions(host.take(), "[alice] message.bsp_core.totem_forge.steal.lost");
    }

    @Test
    void aPlayerResetOfThePourerEndsTheSteal() {
        TotemForgeBlockEntity forge = setForAliceBesideBob();
        ServerPlayer bob = host.player("bob");
        bob.m_150109_().f_35977_ = 8;
        host.run("bob", "/use 0 64 0");
        assertTrue(forge.stealing());

        // The first reset only asks for confirmation; the second, with confirm, resets alice and
        // tells bob his steal failed.
        host.run("console", "/bsp player reset alice");
        mentions(host.run("console", "/bsp player reset alice confirm"), "[bob] message.bsp_core.totem_forge.steal.failed");
        assertTrue(!forge.stealing() && !forge.isSet(), "the pour is void and the steal over");
    }

    @Test
    void aTotemForgedInALaterSeasonPlaces() {
        start("alice");
        ServerPlayer alice = host.player("alice");
        alice.m_6034_(0.5, 65, 2.5);
        SeasonData.get(host.server).number = 2; // as after a season reset
        // Emptying alice's inventory removes her starting totem, so this pour needs no coins and
        // none are given.
        alice.m_150109_().m_6211_();
        TotemForgeBlockEntity forge = build();
        layMoulds("alice");
        forge.fillTanks();
        host.run("alice", "/use 0 64 0");
        ((TotemForgeMenu) alice.f_36096_).m_6366_(alice, TotemForgeMenu.BTN_MAIN);
        forge.finishSetting();
        alice.m_6915_();
        mentions(host.run("alice", "/use 0 64 0"), "message.bsp_core.totem_forge.took_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        // The exact reply CONSUME shows that a totem forged after the reset still places.
        has(host.run("alice", "/place 2 64 4"), "[alice] Placed at 2 64 4: CONSUME");
    }

    @Test
    void aShiftClickPutsInNoMoreIngotsThanTheBillStillNeeds() {
        start("alice");
        // The configured bill is saved and narrowed to two tetrium ingots; the finally block puts
        // it back even if an assertion fails.
        List<? extends String> bill = BSPConfig.TFORGE_BILL.get();
        BSPConfig.TFORGE_BILL.set(List.of("bsp_core:tetrium_ingot=2"));
        try {
            ServerPlayer alice = host.player("alice");
            TotemForgeBlockEntity forge = build();
            host.run("alice", "/use 0 64 0");
            host.run("console", "/give alice bsp_core:tetrium_ingot 3");
            host.run("alice", "/hold bsp_core:tetrium_ingot");
            // alice holds three ingots, but the shift-click moves only the two the bill still
            // needs.
            host.run("alice", "/shiftclick " + (3 + 27 + alice.m_150109_().f_35977_));
            assertEquals(2, forge.getItems().getStackInSlot(0).m_41613_(), "the bill's 2, not 3");
        } finally {
            BSPConfig.TFORGE_BILL.set(bill);
        }
    }

    @Test
    void adminsClearClaimsAndFillOrFinishTheForgeTheyLookAt() {
        start("alice");
        ServerPlayer alice = host.player("alice");
        host.run("console", "/op alice");
        mentions(host.run("alice", "/bsp totemforge fill"), "Look at a Totem Forge");
        TotemForgeBlockEntity forge = build();
        // Standing at z 3.5 with 1.62 taken off the height puts her eyes at y 64.5, level with the
        // controller's centre, and she faces north toward it.
        alice.m_6034_(0.5, 64 - 1.62 + 0.5, 3.5);
        alice.setFacing(net.minecraft.core.Direction.NORTH);
        mentions(host.run("alice", "/bsp totemforge fill"), "Filled the Totem Forge's tanks");
        // fill tops up the metal, so the tanks count as complete without any ingots melted.
        assertTrue(forge.metalComplete());
        // With nothing poured yet, finish has nothing to act on.
        mentions(host.run("alice", "/bsp totemforge finish"), "That forge has nothing pouring or setting");
        layMoulds("alice");
        host.run("console", "/give alice bsp_core:illyrium_coin 2");
        host.run("alice", "/use 0 64 0");
        ((TotemForgeMenu) alice.f_36096_).m_6366_(alice, TotemForgeMenu.BTN_MAIN);
        alice.m_6915_();
        // finish now sets alice's pour at once.
        mentions(host.run("alice", "/bsp totemforge finish"), "The totem in that Totem Forge has set");
        assertTrue(forge.isSet());
        // clear frees the claim and names the forge's position and dimension; the second clear
        // finds no claim left.
        mentions(host.run("console", "/bsp totemforge clear alice"), "Freed alice's Totem Forge pour claim (0 64 0 in minecraft:overworld)");
        mentions(host.run("console", "/bsp totemforge clear alice"), "(none here)");
    }
}
