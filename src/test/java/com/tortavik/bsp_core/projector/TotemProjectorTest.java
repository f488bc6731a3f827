/*
 * Before each test, sets up a projector base at the origin with a totem projector above it and
 * places two players near it. The base is fed mob plasma for four buffs, with only alice in the
 * access list. Forty ticks then let the projector act. The tests then check each player's effects,
 * Forge's ender pearl teleport event, the BspWarpWard API, and the wireframe packets and sight
 * map.
 */
package com.tortavik.bsp_core.projector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.BspWarpWard;
import com.tortavik.bsp_core.chamber.Wireframe;
import com.tortavik.bsp_core.plasma.MobPlasma;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.ProjectorBaseBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A projector fed mob plasma casts its powers: for its feeder's team, against outsiders. */
class TotemProjectorTest extends HostTest {

    /**
     * Both players are looked up again in projector before each test.
     */
    private ServerPlayer alice;
    private ServerPlayer bob;

    /** A base and a projector on it at the origin, fed a minute of Haste, Wither, Warp Ward and Wireframe plasma by alice. */
    @BeforeEach
    void projector() {
        start("alice", "bob");
        host.run("console", "/setblock 0 0 0 bsp_core:projector_base");
        host.run("console", "/setblock 0 1 0 bsp_core:totem_projector");
        alice = host.player("alice");
        bob = host.player("bob");
        alice.m_6034_(2, 1, 2);
        bob.m_6034_(4, 1, 0);
        // Starts from MobPlasma.empty(), one row per buff indexed by ordinal, and puts 6000 in
        // column 1 of four of those rows.
        long[][] mob = MobPlasma.empty();
        for (TotemUpgrades.Buff b : List.of(TotemUpgrades.Buff.HASTE, TotemUpgrades.Buff.WITHER,
                TotemUpgrades.Buff.WARP_WARD, TotemUpgrades.Buff.WIREFRAME)) mob[b.ordinal()][1] = 6000;
        // Only alice's UUID is an editor, which makes her the team and bob the outsider.
        PlasmaAccess team = new PlasmaAccess();
        team.editors.add(alice.m_20148_());
        var base = (ProjectorBaseBlockEntity) host.server.m_129783_().m_7702_(BlockPos.f_121853_);
        // The feed comes from -1 0 0 with an all-zero upgrade array. The 1200 is the Javadoc's
        // minute, at twenty ticks a second.
        base.feed(new BlockPos(-1, 0, 0), new int[TotemUpgrades.Buff.values().length], 0, 1200, 24_000, team, null, mob);
        // The returned lines are discarded here.
        host.take();
        // Two seconds of ticks pass before any test looks at the result.
        host.tick(40);
    }

    @Test
    void itsPowersHelpTheTeamAndHurtOutsiders() {
        assertNotNull(alice.m_21124_(MobEffects.f_19598_), "Haste for the team");
        assertNull(alice.m_21124_(MobEffects.f_19615_));
        assertNotNull(bob.m_21124_(MobEffects.f_19615_), "Wither for an outsider");
        assertNull(bob.m_21124_(MobEffects.f_19598_));
    }

    @Test
    void theWarpWardKeepsAnOutsiderFromPearlingAway() {
        // bob, the outsider, throws a pearl toward 100 1 100. post returns true when a listener
        // cancelled the event.
        var pearl = new EntityTeleportEvent.EnderPearl(bob, 100, 1, 100, bob);
        assertTrue(MinecraftForge.EVENT_BUS.post(pearl), "cancelled");
        has(host.take(), "[bob] message.bsp_core.warp_ward.out");
        // The same pearl thrown by alice is not cancelled.
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent.EnderPearl(alice, 100, 1, 100, alice)));
        // The API agrees with the event: blocks is true for bob, and why gives null for alice.
        assertTrue(BspWarpWard.blocks(bob, host.server.m_129783_(), new BlockPos(100, 1, 100)));
        assertNull(BspWarpWard.why(alice, host.server.m_129783_(), new BlockPos(100, 1, 100)));
    }

    @Test
    void theWireframeShowsOutsidersToTheTeam() {
        // One more second of ticks runs before the lines are taken.
        host.tick(20);
        List<String> lines = host.take();
        mentions(lines, "[alice] <WireframePacket[projector=[0, 1, 0]");
        // No WireframePacket line may go to bob, and the lines are printed if one does.
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("[bob] <WireframePacket")), lines::toString);
        var projector = (TotemProjectorBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(0, 1, 0));
        // seen maps each viewer to the players that viewer sees. alice sees bob, and bob, who is
        // not on the team, has no entry.
        var seen = Wireframe.sight(host.server.m_129783_(), projector, List.of(alice, bob), host.server.m_129783_().m_46467_());
        assertTrue(seen.get(alice).contains(bob) && !seen.containsKey(bob), seen::toString);
    }
}
