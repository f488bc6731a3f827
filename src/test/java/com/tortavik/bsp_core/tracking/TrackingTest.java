/*
 * Runs the machine-tracking features end to end through commands and packets. Alice tags a
 * crucible at CRUCIBLE with the tagger, then acts on the tag through TrackerActionPacket and
 * watches its readings with TrackerWatchPacket. She also operates the machine from afar through a
 * placed remote transmitter. Tags are kept per owner in TrackerOwners and must survive a host
 * restart. The tests read results from three places: the replies each run or send returns, the
 * tags in alice's record, and the TrackerSnapshotPackets recorded on her player. Operating a
 * machine remotely needs the remote unlock, a transmitter whose range covers both her and the
 * machine, and energy stored in it.
 */
package com.tortavik.bsp_core.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.machine.TetriumCrucibleBlockEntity;
import com.tortavik.bsp_core.network.RemoteLinkPacket;
import com.tortavik.bsp_core.network.TrackerActionPacket;
import com.tortavik.bsp_core.network.TrackerSnapshotPacket;
import com.tortavik.bsp_core.network.TrackerWatchPacket;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.junit.jupiter.api.Test;

/** The tagger, the tracker's actions, live readings, the remote transmitter and the inventory link. */
class TrackingTest extends HostTest {

    /**
     * Where tagCrucible places the crucible; tag positions and transmitter coverage are checked
     * against it.
     */
    private static final BlockPos CRUCIBLE = new BlockPos(10, 0, 0);

    /**
     * Reads the player's record from the current server's TrackerOwners, so after a restart it
     * reads the reloaded data.
     */
    private TrackerRecord record(String who) {
        return TrackerOwners.get(host.server).record(host.server, host.player(who).m_20148_());
    }

    /** Places a crucible with the console and tags it with alice's tagger; the tag's id. */
    private String tagCrucible() {
        host.run("console", "/setblock 10 0 0 bsp_core:tetrium_crucible");
        host.run("console", "/give alice bsp_core:machine_tagger");
        host.run("alice", "/hold bsp_core:machine_tagger");
        // The first tag replies with 1 and 2; the slot test sees 3 and 3 for a third tag once a
        // slot is bought.
        mentions(host.run("alice", "/useon 10 0 0"), "[alice] message.bsp_core.tracking.tagged[block.bsp_core.tetrium_crucible, 1, 2]");
        // The id is taken from the first tag in alice's record, so callers must start with no
        // tags.
        return record("alice").tags.get(0).id();
    }

    /**
     * Builds an action packet with an empty extra tag.
     */
    private static TrackerActionPacket action(int action, String id, String text) {
        return new TrackerActionPacket(action, id, text, new CompoundTag());
    }

    /** The readings alice's client was sent, in order. */
    private List<TrackerSnapshotPacket> snapshots() {
        // Filters every packet recorded for alice, so earlier snapshots stay in the list and
        // indexes count from her first watch.
        return host.player("alice").packets.stream().filter(p -> p instanceof TrackerSnapshotPacket)
                .map(p -> (TrackerSnapshotPacket) p).toList();
    }

    @Test
    void theTaggerTagsAMachineWhichIsRenamedUntaggedAndKeptAcrossARestart() {
        start("alice", "bob");
        String id = tagCrucible();
        // The name is stored with its surrounding spaces trimmed.
        host.send("alice", action(TrackerActionPacket.RENAME, id, "  Smelter  "));
        assertEquals("Smelter", record("alice").tags.get(0).name());
        // Tags are their owner's: bob cannot rename alice's.
        List<String> refused = host.send("bob", action(TrackerActionPacket.RENAME, id, "Mine"));
        has(refused, "[bob] message.bsp_core.tracking.no_tag");
        // Along with the refusal, bob's client is sent a TrackerSyncPacket.
        mentions(refused, "[bob] <TrackerSyncPacket");

        // The host is stopped and started again, so the tag read next comes from saved data.
        host.stop();
        start("alice");
        TrackedTag kept = record("alice").tags.get(0);
        assertEquals(new BlockPos(10, 0, 0), kept.pos(), "the tag is there after a restart");
        assertEquals("Smelter", kept.name());
        host.send("alice", action(TrackerActionPacket.UNTAG, id, ""));
        assertTrue(record("alice").tags.isEmpty());
    }

    @Test
    void aTagBeyondTheSlotsIsRefusedUntilASlotIsBought() {
        start("alice");
        tagCrucible();
        host.run("console", "/setblock 11 0 0 bsp_core:tetrium_crucible");
        host.run("console", "/setblock 12 0 0 bsp_core:tetrium_crucible");
        host.run("alice", "/useon 11 0 0");
        // With tags at 10 and 11 the slots are full, so 12 is refused; the reply names 8, the same
        // number of copper coins the slot later takes.
        has(host.run("alice", "/useon 12 0 0"), "[alice] message.bsp_core.tracking.slots_full[8]");
        mentions(host.run("alice", "/useon 11 0 0"), "message.bsp_core.tracking.already_tagged");
        // A block that is no machine passes the click on.
        mentions(host.run("alice", "/useon 13 0 0"), "Used the held item on 13 0 0: PASS");

        // Buying a slot without copper coins is refused.
        has(host.send("alice", action(TrackerActionPacket.BUY_SLOT, "", "")), "[alice] message.bsp_core.tracking.no_copper");
        host.run("console", "/give alice bsp_core:copper_coin 8");
        host.send("alice", action(TrackerActionPacket.BUY_SLOT, "", ""));
        assertEquals(0, count("alice", CoinTier.COPPER.coin()), "the slot took the 8 copper coins");
        // With the slot bought, 12 is tagged and the reply counts 3.
        mentions(host.run("alice", "/useon 12 0 0"), "message.bsp_core.tracking.tagged[block.bsp_core.tetrium_crucible, 3, 3]");
    }

    @Test
    void aWatchSendsTheMachinesReadingsWhileTheyChangeUntilItStops() {
        start("alice");
        String id = tagCrucible();
        TetriumCrucibleBlockEntity crucible = (TetriumCrucibleBlockEntity) host.server.m_129783_().m_7702_(CRUCIBLE);
        // An unknown id is watched along with hers, yet only her tag gets a reading.
        host.send("alice", new TrackerWatchPacket(List.of(id, "deadbeef")));
        List<TrackerSnapshotPacket> first = snapshots();
        assertEquals(1, first.size(), "one reading, of her own tag only, and none again while nothing changes");
        assertEquals(id, first.get(0).id());
        CompoundTag reading = first.get(0).reading();
        // A fresh crucible reads state 0, kind bsp_machine, and no items.
        assertEquals(0, reading.m_128445_("st"));
        assertEquals("bsp_machine", reading.m_128461_("kind"));
        assertTrue(reading.m_128437_("items", 10).isEmpty());

        // Inserting ore changes the reading, so one tick later a second snapshot arrives listing
        // the raw tetrium.
        crucible.getItems().insertItem(TetriumCrucibleBlockEntity.ORE, new ItemStack(ModItems.RAW_TETRIUM.get(), 3), false);
        host.tick(1);
        CompoundTag changed = snapshots().get(1).reading();
        assertEquals("bsp_core:raw_tetrium", changed.m_128437_("items", 10).m_128728_(0).m_128461_("id"));

        // An empty watch list stops the watch; the change five ticks on sends nothing, which
        // leaves two snapshots.
        host.send("alice", new TrackerWatchPacket(List.of()));
        crucible.getItems().insertItem(TetriumCrucibleBlockEntity.ORE, new ItemStack(ModItems.RAW_TETRIUM.get(), 3), false);
        host.tick(5);
        assertEquals(2, snapshots().size(), "a stopped watch sends nothing more");
    }

    @Test
    void aPlacedTransmitterRelaysTheReadingsAndOpensTheMachineItCoversWithItsLockSent() {
        start("alice", "bob");
        String id = tagCrucible();
        ServerPlayer alice = host.player("alice");
        host.run("console", "/give alice bsp_core:diamond_coin 4");
        // The unlock is bought with the diamond coins given above, yet operating is still refused
        // while no transmitter stands.
        host.send("alice", action(TrackerActionPacket.UNLOCK_REMOTE, "", ""));
        has(host.send("alice", action(TrackerActionPacket.OPERATE, id, "")), "[alice] message.bsp_core.tracking.op_no_transmitter");

        host.run("console", "/give alice bsp_core:remote_transmitter");
        host.run("alice", "/hold bsp_core:remote_transmitter");
        host.run("alice", "/place 5 0 0");
        BlockPos at = new BlockPos(5, 0, 0);
        RemoteTransmitterBlockEntity tx = (RemoteTransmitterBlockEntity) host.server.m_129783_().m_7702_(at);
        assertEquals(alice.m_20148_(), tx.getOwner(), "the placer owns it");
        assertTrue(tx.covers(CRUCIBLE) && tx.covers(alice.m_20183_()), "its range covers alice and the crucible");
        // In range but unpowered, so the operation is refused for lack of power.
        has(host.send("alice", action(TrackerActionPacket.OPERATE, id, "")), "[alice] message.bsp_core.tracking.op_no_power");

        // 10 000 energy goes in through the Forge energy capability, and within 20 ticks the
        // watched reading reports op as true.
        tx.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(IllegalStateException::new).receiveEnergy(10_000, false);
        host.send("alice", new TrackerWatchPacket(List.of(id)));
        host.tick(20);
        assertTrue(snapshots().get(snapshots().size() - 1).reading().m_128471_("op"), "the reading says it can be operated");

        TetriumCrucibleBlockEntity crucible = (TetriumCrucibleBlockEntity) host.server.m_129783_().m_7702_(CRUCIBLE);
        crucible.getItems().insertItem(TetriumCrucibleBlockEntity.ORE, new ItemStack(ModItems.RAW_TETRIUM.get(), 3), false);
        List<String> opened = host.send("alice", action(TrackerActionPacket.OPERATE, id, ""));
        has(opened, "[alice] opened bsp_core:machine");
        int menu = alice.f_36096_.f_38840_;
        // The link packet carries the open menu's id and true, which locks her inventory while the
        // machine's screen is open.
        has(opened, "[alice] <" + new RemoteLinkPacket(menu, true) + ">");
        assertTrue(InventoryLink.locked(alice.f_36096_));
        int slot = alice.f_36096_.f_38839_.size() - 1;
        // A click on the menu's last slot is refused while the screen is locked.
        assertFalse(InventoryLink.allowClick(alice.f_36096_, slot, 0, ClickType.PICKUP), "her inventory stays out of reach");
        // Ore moved into her inventory by hand is put back on the next tick: the crucible holds 3
        // again and she holds none.
        alice.m_150109_().m_36054_(crucible.getItems().extractItem(TetriumCrucibleBlockEntity.ORE, 3, false));
        host.tick(1);
        assertEquals(3, crucible.getItems().getStackInSlot(TetriumCrucibleBlockEntity.ORE).m_41613_(), "ore taken out goes back");
        assertEquals(0, count("alice", ModItems.RAW_TETRIUM.get()));
        int fe = tx.energyStored();
        host.tick(10);
        // Ten ticks with the screen open cost ten times fePerTick.
        assertEquals(fe - 10 * tx.fePerTick(), tx.energyStored(), "the open screen pays the upkeep each tick");
        assertTrue(tx.inUse());
        // 100 blocks off is outside the range, so the next tick closes the machine's screen and
        // her open menu is f_36095_ again.
        alice.m_6034_(100, 0, 0);
        host.tick(1);
        assertEquals(alice.f_36095_, alice.f_36096_, "out of range the screen closes");

        // The Inventory Link: bought by the placer only, then the machine's screen carries her inventory.
        has(host.run("bob", "/use 5 0 0"), "[bob] opened bsp_core:remote_transmitter");
        // Bob may open the transmitter, but his click on BUY_LINK returns false because he did not
        // place it.
        assertFalse(host.player("bob").f_36096_.m_6366_(host.player("bob"), TransmitterMenu.BUY_LINK));
        host.run("console", "/give alice bsp_core:illyrium_coin 1");
        // Alice is moved back in range before she opens the transmitter.
        alice.m_6034_(0, 0, 0);
        has(host.run("alice", "/use 5 0 0"), "[alice] opened bsp_core:remote_transmitter");
        // The link is paid with the single illyrium coin given above.
        assertTrue(alice.f_36096_.m_6366_(alice, TransmitterMenu.BUY_LINK));
        assertTrue(tx.inventoryLink());
        opened = host.send("alice", action(TrackerActionPacket.OPERATE, id, ""));
        // With the link bought, the packet carries false and the screen is not locked.
        has(opened, "[alice] <" + new RemoteLinkPacket(alice.f_36096_.f_38840_, false) + ">");
        assertFalse(InventoryLink.locked(alice.f_36096_));
    }

    @Test
    void aTransmitterServesItsOwnersTeamAndEachPlayerPlacesFourAtMost() {
        start("alice", "bob");
        host.run("console", "/give alice bsp_core:remote_transmitter 5");
        host.run("alice", "/hold bsp_core:remote_transmitter");
        // Four placements at x 0 to 3 reach the limit of 4, so the fifth at x 4 is refused.
        for (int x = 0; x < 4; x++) host.run("alice", "/place " + x + " 0 5");
        has(host.run("alice", "/place 4 0 5"), "[alice] message.bsp_core.transmitter.limit[4]");
        // Breaking one of them frees a place, so the same fifth position now succeeds.
        host.run("alice", "/break 0 0 5");
        mentions(host.run("alice", "/place 4 0 5"), "Placed at 4 0 5: ");

        ServerPlayer alice = host.player("alice");
        ServerPlayer bob = host.player("bob");
        // For bob, transmitterFor finds nothing at a spot alice's transmitters cover, because he
        // is not on her team.
        assertNull(RemoteOperate.transmitterFor(bob, bob.m_284548_(), new BlockPos(1, 0, 5)), "bob is not on her team");
        assertEquals(alice.m_20148_(), RemoteOperate.transmitterFor(alice, alice.m_284548_(), new BlockPos(1, 0, 5)).getOwner());
    }
}
