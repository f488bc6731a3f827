/*
 * Tests the admin panel's server side by sending packets as a player would and reading back the
 * packets the host recorded for that player. An admin gets the ranked panel and can place and use
 * the control block. Each of the six tab packets from tabs() does its work for an admin. A plain
 * player is answered with nothing and changes nothing, and a moderator can view but not edit.
 * Staff lists and the radiation level are static config, so noStaff resets them after each test.
 */
package com.tortavik.bsp_core.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.credit.CreditKind;
import com.tortavik.bsp_core.credit.StoreCredit;
import com.tortavik.bsp_core.kit.Kits;
import com.tortavik.bsp_core.network.AdminActionPacket;
import com.tortavik.bsp_core.network.AdminBankAskPacket;
import com.tortavik.bsp_core.network.AdminBankDataPacket;
import com.tortavik.bsp_core.network.AdminDataPacket;
import com.tortavik.bsp_core.network.BountyAdminActionPacket;
import com.tortavik.bsp_core.network.BountyAdminPacket;
import com.tortavik.bsp_core.network.CreditAdminActionPacket;
import com.tortavik.bsp_core.network.CreditAdminPacket;
import com.tortavik.bsp_core.network.KitAdminPacket;
import com.tortavik.bsp_core.network.KitEditPacket;
import com.tortavik.bsp_core.network.RadiationAdminPacket;
import com.tortavik.bsp_core.network.RadiationEditPacket;
import com.tortavik.bsp_core.network.VaultPrizeAdminPacket;
import com.tortavik.bsp_core.network.VaultPrizeEditPacket;
import com.tortavik.bsp_core.score.ScoreAdjust;
import com.tortavik.bsp_core.vault.VaultPrizes;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The admin panel's server side, tab by tab, and each tab refused to a player who is not staff. */
class AdminPanelTest extends HostTest {

    @AfterEach
    void noStaff() {
        BSPConfig.ADMINS.set(List.of());
        BSPConfig.MODERATORS.set(List.of());
        // 120 is the level the non-staff test expects untouched, and the admin test changes it to
        // 200.
        BSPConfig.RADIATION_FULL_LEVEL.set(120);
    }

    /** The last packet of that type the player was sent. */
    private <T> T last(String player, Class<T> type) {
        List<Object> packets = host.player(player).packets;
        // The scan runs from the newest packet backwards, so the most recent packet of the type
        // wins. It returns null when none was sent.
        for (int i = packets.size() - 1; i >= 0; i--) if (type.isInstance(packets.get(i))) return type.cast(packets.get(i));
        return null;
    }

    private UUID id(String player) {
        return host.player(player).m_20148_();
    }

    /** The six tabs' packets, as a player's panel sends them. */
    private List<Object> tabs() throws Exception {
        // One packet per tab, in order: bank page for bob, bounty of 1000 on bob, a credit kind
        // named "land", a "starter" kit of 5 copper coins, radiation settings with 200 as the full
        // level, and one vault prize of weight 7. The later assertions look for exactly these
        // values.
        CreditKind kind = new CreditKind("land");
        kind.name = "Land credit";
        kind.value = 200;
        kind.anyPlot = true;
        return List.of(
                AdminBankAskPacket.open(id("bob")),
                new BountyAdminActionPacket(BountyAdminActionPacket.ADD, "", 0, "bob", -1, 1000, 0, 0, 86_400_000L, "staff"),
                new CreditAdminActionPacket(CreditAdminActionPacket.Action.SAVE, "land", kind.save()),
                KitEditPacket.save(TagParser.m_129359_("{Id:\"starter\",Name:\"Starter\",Items:[{id:\"bsp_core:copper_coin\",Count:5b}]}"), true),
                new RadiationEditPacket(true, false, 0, "", 0, true, 200, 2500, 20, 20, 4, 32, 30),
                new VaultPrizeEditPacket(VaultPrizeEditPacket.Action.SAVE, List.of(new ItemStack(Items.f_42415_, 2)), List.of(7)));
    }

    @Test
    void bspAdminSendsAnAdminThePanelWithEachPlayersRow() {
        start("alice", "bob");
        BSPConfig.ADMINS.set(List.of("alice"));
        // Both carry their starting totem; alice places a second one and carries 7 Copper coins.
        host.run("console", "/give alice bsp_core:shatter_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        host.run("alice", "/place 2 0 0");
        host.run("console", "/give alice bsp_core:copper_coin 7");
        // Bob gets 3 points by hand and no placed totem, so his 4 points outrank alice's 2.
        ScoreAdjust.add(host.server, id("bob"), 3, "test", r -> { });

        host.run("alice", "/bsp admin");
        AdminDataPacket panel = last("alice", AdminDataPacket.class);
        assertTrue(panel.open() && panel.canEdit());
        assertEquals(1, panel.season());
        // Best first: bob's 1 totem point and 3 by hand before alice's 2.
        AdminDataPacket.Row bob = panel.rows().get(0), alice = panel.rows().get(1);
        assertEquals(List.of("bob", "alice"), List.of(bob.name(), alice.name()));
        // Alice has 2 points: one totem point for each of her two totems (the one carried and the
        // one placed at 2 0 0), with no adjustment. coins()[0] is her 7 copper coins.
        assertEquals(List.of(2, 2, 0, 2, 7), List.of(alice.points(), alice.totemPoints(), alice.adjust(),
                alice.totemCount(), alice.coins()[0]));
        assertTrue(alice.totems().stream().anyMatch(t -> !t.carried() && t.pos().equals(new BlockPos(2, 0, 0))));
        // Bob: 1 totem point from his starting totem plus 3 by hand makes 4.
        assertEquals(List.of(4, 1, 3), List.of(bob.points(), bob.totemPoints(), bob.adjust()));
        assertTrue(bob.online());
    }

    @Test
    void theAdminControlBlockIsPlacedByAnAdminAndOpensThePanelToStaff() {
        start("alice", "bob");
        BSPConfig.ADMINS.set(List.of("alice"));
        host.run("console", "/give bob bsp_core:admin_control_block");
        host.run("bob", "/hold bsp_core:admin_control_block");
        // Bob is not in ADMINS, so his placement is refused with the denied message.
        has(host.run("bob", "/place 0 0 4"), "[bob] message.bsp_core.admin.denied");
        host.run("console", "/give alice bsp_core:admin_control_block");
        host.run("alice", "/hold bsp_core:admin_control_block");
        mentions(host.run("alice", "/place 0 0 4"), "Placed at 0 0 4: CONSUME");

        // Using the placed block is also refused to bob, and he is sent no panel packet at all.
        has(host.run("bob", "/use 0 0 4"), "[bob] message.bsp_core.admin.denied");
        assertNull(last("bob", AdminDataPacket.class));
        host.run("alice", "/use 0 0 4");
        assertTrue(last("alice", AdminDataPacket.class).open());
    }

    @Test
    void eachTabAnswersAnAdminAndDoesItsWork() throws Exception {
        start("alice", "bob");
        BSPConfig.ADMINS.set(List.of("alice"));
        // All six tabs are sent as alice, who is an admin. The checks below read each tab's reply
        // packet and the server state it changed.
        for (Object packet : tabs()) host.send("alice", packet);

        AdminBankDataPacket bank = last("alice", AdminBankDataPacket.class);
        assertTrue(bank.reached() && bank.canEdit());
        // The bank page reports bob's live balance, so it is compared with pieces rather than a
        // fixed number.
        assertEquals(pieces("bob"), bank.pieces());
        BountyAdminPacket bounties = last("alice", BountyAdminPacket.class);
        assertEquals("ok", bounties.result());
        assertEquals(1, Bounties.on(host.server, id("bob")).size());
        assertTrue(last("alice", CreditAdminPacket.class).ok());
        assertEquals("Land credit", StoreCredit.kind(host.server, "land").name);
        assertEquals("saved", last("alice", KitAdminPacket.class).note());
        assertEquals("Starter", Kits.kit(host.server, "starter").name);
        assertTrue(last("alice", RadiationAdminPacket.class).ok());
        assertEquals(200, BSPConfig.RADIATION_FULL_LEVEL.get());
        assertEquals("Saved 1 prize.", last("alice", VaultPrizeAdminPacket.class).message());
        assertEquals(7, VaultPrizes.get(host.server).totalWeight());
    }

    @Test
    void aPlayerWhoIsNotStaffIsAnsweredNothingAndAModeratorOnlyViews() throws Exception {
        start("alice", "bob");
        int before = VaultPrizes.get(host.server).totalWeight();
        // Alice is not staff, so every tab packet must be ignored.
        for (Object packet : tabs()) host.send("alice", packet);
        // For a non-staff player /bsp admin fails as an incorrect argument instead of opening
        // anything.
        mentions(host.run("alice", "/bsp admin"), "Incorrect argument");
        // No packet may be sent whose class name contains "Admin", and no BountyAdminPacket
        // either, so a refused player learns nothing about the panel.
        assertTrue(host.player("alice").packets.stream().noneMatch(p -> p.getClass().getSimpleName().contains("Admin")
                || p instanceof BountyAdminPacket), () -> "sent " + host.player("alice").packets);
        // None of the six packets left a trace: no bounty, credit kind or kit, the radiation level
        // is still 120 and the prize weight is unchanged.
        assertTrue(Bounties.on(host.server, id("bob")).isEmpty());
        assertNull(StoreCredit.kind(host.server, "land"));
        assertNull(Kits.kit(host.server, "starter"));
        assertEquals(120, BSPConfig.RADIATION_FULL_LEVEL.get());
        assertEquals(before, VaultPrizes.get(host.server).totalWeight());

        // A moderator sees a player's bank but may not refund without the bank right.
        BSPConfig.MODERATORS.set(List.of("alice"));
        // A refund of 100 to bob, asked for by a moderator.
        host.send("alice", new AdminBankAskPacket(AdminBankAskPacket.Action.REFUND, id("bob"), 1, 100, 0, false, ""));
        AdminBankDataPacket page = last("alice", AdminBankDataPacket.class);
        assertEquals("no_permission", page.result());
        // The refund gets no_permission, but the page still comes back reached and marked
        // read-only.
        assertTrue(page.reached() && !page.canEdit());
    }

    @Test
    void thePanelOpensTheSeasonsPrizeRowsToStaffEditableForAnAdminOnly() {
        start("alice", "bob", "carol");
        BSPConfig.ADMINS.set(List.of("alice"));
        BSPConfig.MODERATORS.set(List.of("bob"));
        // All three ask for the season rewards menu: admin alice, moderator bob and plain player
        // carol.
        for (String p : List.of("alice", "bob", "carol")) host.send(p, new AdminActionPacket(AdminActionPacket.SEASON_REWARDS));
        assertTrue(assertInstanceOf(SeasonRewardsMenu.class, host.player("alice").f_36096_).editable());
        assertFalse(assertInstanceOf(SeasonRewardsMenu.class, host.player("bob").f_36096_).editable());
        // Carol's open menu is still the same as her own inventory menu, so nothing opened for
        // her.
        assertEquals(host.player("carol").f_36095_, host.player("carol").f_36096_, "nothing opens for a player");

        // The prize alice puts in the first place's row is kept.
        host.player("alice").f_36096_.f_38839_.get(0).m_5852_(new ItemStack(Items.f_42415_, 2));
        host.stop();
        // Restarting on the same @TempDir world folder shows that the prize was saved to disk, not
        // just held in memory.
        host = Host.start(world);
        assertEquals(2, SeasonData.get(host.server).rewards.getStackInSlot(0).m_41613_());
    }
}
