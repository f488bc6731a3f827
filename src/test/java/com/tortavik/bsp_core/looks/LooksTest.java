/*
 * Exercises look actions on a shatter totem that alice places as an operator. The test sends the
 * packets the look dialog would, then reads the block entity, the LOOKS state and her LookOwners
 * record. Before each test the cooldowns are reset and the gap is set to 0; afterwards the gap
 * goes back to 250 ms and the cooldowns are reset again. Some checks stop and start the host on
 * the same world to show that looks, saved looks and the hat choice are kept.
 */
package com.tortavik.bsp_core.looks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.network.LookActionPacket;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** An owner dresses their totem through the dialog's packets; strangers, reach and the cooldown refuse; looks and records outlive a restart. */
class LooksTest extends HostTest {

    static final BlockPos AT = new BlockPos(2, 0, 0);
    UUID alice;

    @BeforeEach
    void anOperatorsTotem() {
        start("alice", "bob");
        LookActions.resetCooldowns();
        LookActions.gapMs = 0;
        alice = host.player("alice").m_20148_();
        host.run("console", "/op alice");
        host.run("console", "/give alice bsp_core:shatter_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        host.run("alice", "/place 2 0 0");
    }

    @AfterEach
    void gapBack() {
        LookActions.gapMs = 250;
        LookActions.resetCooldowns();
    }

    /**
     * A null look is sent as a null tag, for actions such as TAKE_OFF and DELETE that carry no
     * look.
     */
    private List<String> act(String who, LookActions.Action action, int slot, String hat, @Nullable TotemLook look) {
        return host.send(who, new LookActionPacket(AT, action, slot, hat, look == null ? null : look.save()));
    }

    private ShatterTotemBlockEntity totem() {
        return (ShatterTotemBlockEntity) host.server.m_129783_().m_7702_(AT);
    }

    private boolean dressedState() {
        return host.server.m_129783_().m_8055_(AT).m_61143_(ShatterTotemBlock.LOOKS);
    }

    @Test
    void theOwnerDressesTheirTotemAndItStaysDressedAcrossARestart() {
        TotemLook purple = TotemLook.solid(alice, 0x7A4FD6).withHat("top_hat");
        mentions(act("alice", LookActions.Action.PUT, 0, "", purple), "[alice] <LookDataPacket");
        // Looks are compared through toString.
        assertEquals(purple.toString(), totem().getLook().toString());
        assertTrue(dressedState());
        assertEquals("top_hat", totem().shownHat());

        has(act("bob", LookActions.Action.TAKE_OFF, 0, "", null), "[bob] message.bsp_core.looks.not_owner");
        // A second PUT right after the first is refused with 10 in the message even though gapMs
        // is 0, so this refusal does not come from the gap.
        has(act("alice", LookActions.Action.PUT, 0, "", TotemLook.solid(alice, 1)), "[alice] message.bsp_core.looks.too_soon[10]");
        LookActions.resetCooldowns();
        // After the reset, a look whose owner is bob's UUID is refused, even though alice owns the
        // totem.
        has(act("alice", LookActions.Action.PUT, 0, "", TotemLook.solid(host.player("bob").m_20148_(), 1)),
                "[alice] message.bsp_core.looks.not_yours");
        // At 40 0 0, alice is 38 blocks from the totem, out of reach, and her TAKE_OFF leaves the
        // look on.
        host.player("alice").m_6034_(40, 0, 0);
        has(act("alice", LookActions.Action.TAKE_OFF, 0, "", null), "[alice] message.bsp_core.looks.too_far");
        assertEquals(purple.toString(), totem().getLook().toString());

        host.stop();
        host = Host.start(world);
        host.login("alice");
        assertEquals(purple.toString(), totem().getLook().toString());
        assertTrue(dressedState());
        act("alice", LookActions.Action.TAKE_OFF, 0, "", null);
        assertNull(totem().getLook());
        assertFalse(dressedState());
    }

    @Test
    void aStolenTotemGoesToItsThiefPlain() {
        // Both steal timers drop to one second so that 21 ticks complete bob's steal; the finally
        // block restores 30 and 120 for the other tests.
        BSPConfig.MIN_STEAL_SECONDS.set(1);
        BSPConfig.STEAL_SECONDS.set(1);
        try {
            act("alice", LookActions.Action.PUT, 0, "", TotemLook.solid(alice, 0x7A4FD6));
            host.run("bob", "/use 2 0 0");
            host.tick(21);
            assertTrue(totem().isOwner(host.player("bob").m_20148_()));
            // The totem passes to bob with no look and with LOOKS off.
            assertNull(totem().getLook());
            assertFalse(dressedState());
        } finally {
            BSPConfig.MIN_STEAL_SECONDS.set(30);
            BSPConfig.STEAL_SECONDS.set(120);
        }
    }

    @Test
    void savedLooksAndTheHatChoiceAreTheOwnersAndOutliveARestart() {
        LookOwners owners = LookOwners.get(host.server);
        // Slot -1 saves a new look; the cooldown reset between the two saves lets the second one
        // through.
        act("alice", LookActions.Action.SAVE, -1, "", TotemLook.solid(alice, 0x2FA860));
        LookActions.resetCooldowns();
        act("alice", LookActions.Action.SAVE, -1, "", TotemLook.solid(alice, 0xB0203A));
        assertEquals(2, owners.record(alice).saved.size());
        // Deleting slot 0 removes the green look, so the red one moves up to index 0.
        act("alice", LookActions.Action.DELETE, 0, "", null);
        assertEquals(0xB0203A, owners.record(alice).saved.get(0).mainColour());
        // crown is refused as a hat alice doesn't own, while halo is accepted and stored as her
        // choice.
        has(act("alice", LookActions.Action.CHOOSE_HAT, 0, "crown", null), "[alice] message.bsp_core.looks.hat_not_owned");
        act("alice", LookActions.Action.CHOOSE_HAT, 0, "halo", null);
        assertEquals("halo", owners.record(alice).hatChoice);
        LookActions.resetCooldowns();
        // Slot 3 is beyond her single remaining saved look, so PUT_SAVED answers no_saved.
        has(act("alice", LookActions.Action.PUT_SAVED, 3, "", null), "[alice] message.bsp_core.looks.no_saved");

        host.stop();
        host = Host.start(world);
        host.login("alice");
        // The record is fetched again from the new server, so these checks read saved data rather
        // than the earlier object.
        owners = LookOwners.get(host.server);
        assertEquals("halo", owners.record(alice).hatChoice);
        // After the restart, slot 0 still puts the red look on the totem.
        act("alice", LookActions.Action.PUT_SAVED, 0, "", null);
        assertEquals(0xB0203A, totem().getLook().mainColour());
    }
}
