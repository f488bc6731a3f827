package com.tortavik.bsp_core.tank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.chamber.ChamberFeeder;
import com.tortavik.bsp_core.chunk.ChunkLedger;
import com.tortavik.bsp_core.chunk.ChunkLoading;
import com.tortavik.bsp_core.chamber.ChamberRoster;
import com.tortavik.bsp_core.chamber.ChamberSpawner;
import com.tortavik.bsp_core.network.ChamberActionPacket;
import com.tortavik.bsp_core.network.ChunkActionPacket;
import com.tortavik.bsp_core.plasma.Anchor;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.ProjectorBaseBlockEntity;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import standin.Host;

/** A tank forms and keeps its pools; its extractor feeds a network; a spawn grate makes it a mob chamber. */
class TankTest extends HostTest {

    private ServerLevel level() {
        return host.server.m_129783_();
    }

    private void nextRun() {
        host.tick((int) (20 - level().m_46467_() % 20));
    }

    /** A hollow box of tank casing with {@code side} blocks a side at the origin; the face centres are given. */
    private void shell(int side, String bottom, String top, String west, String rest) {
        int m = side - 1, c = side / 2;
        host.run("console", "/fill 0 0 0 " + m + " " + m + " " + m + " bsp_core:tank_casing");
        host.run("console", "/fill 1 1 1 " + (m - 1) + " " + (m - 1) + " " + (m - 1) + " minecraft:air");
        host.run("console", "/fill 1 0 1 " + (m - 1) + " 0 " + (m - 1) + " " + bottom);
        host.run("console", "/fill 1 " + m + " 1 " + (m - 1) + " " + m + " " + (m - 1) + " " + rest);
        host.run("console", "/fill 0 1 1 0 " + (m - 1) + " " + (m - 1) + " " + rest);
        host.run("console", "/fill " + m + " 1 1 " + m + " " + (m - 1) + " " + (m - 1) + " " + rest);
        host.run("console", "/fill 1 1 0 " + (m - 1) + " " + (m - 1) + " 0 " + rest);
        host.run("console", "/fill 1 1 " + m + " " + (m - 1) + " " + (m - 1) + " " + m + " " + rest);
        host.run("console", "/setblock " + c + " " + m + " " + c + " " + top);
        host.run("console", "/setblock 0 " + c + " " + c + " " + west);
    }

    private TankPartBlockEntity master() {
        return ((TankPartBlockEntity) level().m_7702_(BlockPos.f_121853_)).masterEntity();
    }

    @Test
    void aTankFormsKeepsItsPoolsAndFeedsANetworkThroughItsExtractor() {
        start("alice");
        shell(3, "bsp_core:tank_glass", "bsp_core:tank_port", "bsp_core:tank_port", "bsp_core:tank_glass");
        assertTrue(level().m_8055_(new BlockPos(2, 2, 2)).m_61143_(TankBlock.FORMED));
        assertEquals(3 * 3 * 3 * 64_000L, master().capacity());

        // A battery through an interface fills it through the west port.
        host.run("console", "/setblock -1 1 1 bsp_core:plasma_interface");
        nextRun();
        host.run("console", "/setblock -2 1 1 bsp_core:plasma_battery_1{Plasma:{Stored:8000}}");
        nextRun();
        assertEquals(8000, master().pools().plain());

        // One glass out, the tank comes apart and waits in the ledger; back in, it has its plasma again.
        host.run("console", "/setblock 1 1 0 minecraft:air");
        assertFalse(level().m_8055_(BlockPos.f_121853_).m_61143_(TankBlock.FORMED));
        assertEquals(null, master());
        host.run("console", "/setblock 1 1 0 bsp_core:tank_glass");
        assertEquals(8000, master().pools().plain());

        // It keeps them across a restart.
        host.stop();
        host = Host.start(world);
        host.take();
        assertEquals(8000, master().pools().plain());

        // An extractor on the top port sends the plain pool to a projector base beside it.
        host.run("console", "/setblock 1 3 1 bsp_core:tank_extractor");
        host.run("console", "/setblock 1 4 1 bsp_core:projector_base");
        nextRun();
        assertEquals(8000, ((ProjectorBaseBlockEntity) level().m_7702_(new BlockPos(1, 4, 1))).store().stored());
        assertEquals(0, master().pools().plain());
    }

    @Test
    void aPortGivesItsPlasmaOutAndAProjectorOnItHoldsItsChunkUnderTheAnchorTotemThePlasmaNames() {
        start("alice", "bob");
        shell(3, "bsp_core:tank_glass", "bsp_core:tank_port", "bsp_core:tank_glass", "bsp_core:tank_glass");
        host.run("console", "/setblock 1 3 1 bsp_core:projector_base");
        host.run("console", "/setblock 1 4 1 bsp_core:totem_projector");
        TankPortBlockEntity port = (TankPortBlockEntity) level().m_7702_(new BlockPos(1, 2, 1));
        UUID alice = host.player("alice").m_20148_();
        UUID bob = host.player("bob").m_20148_();
        GlobalPos totem = GlobalPos.m_122643_(level().m_46472_(), new BlockPos(40, 0, 40));
        int[] anchor = new int[TotemUpgrades.Buff.values().length];
        anchor[TotemUpgrades.Buff.ANCHOR.ordinal()] = 2;

        // alice feeds Anchor plasma naming her totem; bob's feed goes in but takes nothing over.
        port.feed(BlockPos.f_121853_, anchor, 0, 50, 50_000, access(alice), new Anchor(totem, alice, Set.of(alice)), null);
        port.feed(BlockPos.f_121853_, anchor, 0, 50, 1000, access(bob), new Anchor(totem, bob, Set.of(bob)), null);
        assertEquals(Set.of(alice), master().fedBy().editors);
        assertEquals(totem, master().anchorTotem());

        // The port sends its plasma up to the base, which feeds the projector; with Anchor chosen, the
        // projector holds its chunk under alice's totem.
        nextRun();
        var base = (ProjectorBaseBlockEntity) level().m_7702_(new BlockPos(1, 3, 1));
        assertTrue(base.tank() > 0 && base.access().editors.contains(alice));
        var projector = (TotemProjectorBlockEntity) level().m_7702_(new BlockPos(1, 4, 1));
        projector.toggle(Arrays.asList(TotemProjectorBlockEntity.SENDABLE).indexOf(TotemUpgrades.Buff.ANCHOR));
        host.tick(100);
        GlobalPos at = GlobalPos.m_122643_(level().m_46472_(), new BlockPos(1, 4, 1));
        assertEquals(totem, ChunkLedger.get(host.server).projectors.get(at).totem);
        assertTrue(ChunkLoading.held().containsKey(at));
        // Asked for its view, the projector tells of the chunk it holds.
        mentions(host.send("alice", new ChunkActionPacket(new BlockPos(1, 4, 1), ChunkActionPacket.VIEW, 0, 0)),
                "[alice] message.bsp_core.anchor.held[1, [0, 0]]");

        // Taken away, it holds nothing.
        host.run("console", "/setblock 1 4 1 minecraft:air");
        assertFalse(ChunkLoading.held().containsKey(at));
    }

    private static PlasmaAccess access(UUID player) {
        PlasmaAccess access = new PlasmaAccess();
        access.owners.add(player);
        access.editors.add(player);
        return access;
    }

    @Test
    void aMobChamberSpawnsBurnsItsMobsIntoLootAndFeedsOnIt() {
        start("alice");
        shell(5, "bsp_core:tank_glass", "bsp_core:tank_glass", "bsp_core:spawn_grate", "bsp_core:tank_glass");
        TankPartBlockEntity m = master();
        assertTrue(m.chamber(), "a spawn grate on a face makes it a chamber");
        m.add(m.capacity() / 2);
        m.setChamberMode(ChamberSpawner.Mode.PASSIVE);

        assertEquals(ChamberSpawner.SPAWNED, ChamberSpawner.spawnOnce(level(), m, level().m_213780_()));
        assertEquals(1, level().m_6443_(Mob.class, ChamberSpawner.inside(m), ChamberSpawner::isChamberMob).size());

        // A slime put in is claimed and burnt: its slime balls go to the loot, and they tag plain plasma Snare I.
        Mob slime = (Mob) EntityType.SLIME.m_20615_(level());
        slime.m_6034_(2.5, 1, 2.5);
        level().m_7967_(slime);
        host.tick(20 * 7);
        assertFalse(slime.m_6084_(), "burnt in five seconds");
        assertTrue(ChamberFeeder.stocked(m, slimeBall()) >= 1);
        assertEquals(10, m.pools().mbAt(TotemUpgrades.Buff.SNARE, 1));

        // The owner feeds slime balls back at level I from the chamber's screen.
        has(host.run("alice", "/use 0 2 2"), "[alice] <TankViewPacket>");
        nextRun();
        long before = m.pools().mbAt(TotemUpgrades.Buff.SNARE, 1);
        host.send("alice", new ChamberActionPacket(BlockPos.f_121853_, ChamberActionPacket.FEED, 1, "minecraft:slime_ball"));
        assertEquals(slimeBall(), m.feedItem());
        nextRun();
        assertEquals(before + 24_000, m.pools().mbAt(TotemUpgrades.Buff.SNARE, 1), "a slime ball of worth 1 at level I");

        // A player who joins is sent the roster of what a chamber may spawn, drawn from the spawn lists.
        host.login("bob");
        mentions(host.take(), "[bob] <ChamberRosterPacket");
        assertTrue(ChamberRoster.get(host.server).stream().anyMatch(e -> e.entity().equals("minecraft:zombie") && e.hostile()));
    }

    private static Item slimeBall() {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("slime_ball"));
    }
}
