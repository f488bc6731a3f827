/*
 * Checks the demo totem block, whose looks, placing and mining are kept to demo admins. Admin
 * status is stubbed through Admins.adminSource with a name test for alice, and the look gap is set
 * per test. Both, along with the cooldown records, are restored after each test. Looks are sent as
 * look action packets at a fixed position and read back from the block entity, the LOOKS block
 * state property and the dropped item.
 */
package com.tortavik.bsp_core.looks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.demo.DemoTotemBlock;
import com.tortavik.bsp_core.demo.DemoTotemBlockEntity;
import com.tortavik.bsp_core.network.LookActionPacket;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * A demo totem wears what demo admins put on it, without the cooldown, and refuses everyone else; only
 * demo admins are given, place and mine demos, and a mined demo's item keeps its look.
 */
class DemoTotemTest extends HostTest {

    static final BlockPos AT = new BlockPos(0, 0, 3);

    @AfterEach
    void settingsBack() {
        // These settings are static, so they go back to what the other tests expect: no admin
        // source and a 250 ms gap.
        Admins.adminSource = null;
        LookActions.gapMs = 250;
        LookActions.resetCooldowns();
    }

    private List<String> put(String who, int rgb) {
        // Builds a solid look in the given colour, owned by the sender and wearing a halo, and
        // sends it as a PUT for slot 0.
        TotemLook look = TotemLook.solid(host.player(who).m_20148_(), rgb).withHat("halo");
        return host.send(who, new LookActionPacket(AT, LookActions.Action.PUT, 0, "", look.save()));
    }

    private DemoTotemBlockEntity demo() {
        return (DemoTotemBlockEntity) host.server.m_129783_().m_7702_(AT);
    }

    @Test
    void onlyDemoAdminsDressIt() {
        start("alice", "bob");
        Admins.adminSource = p -> p.m_36316_().getName().equals("alice");
        // With a zero gap, alice's two PUTs can run back to back; the check below fails if
        // too_soon appears.
        LookActions.gapMs = 0;
        host.run("console", "/setblock 0 0 3 bsp_core:demo_totem");

        has(put("bob", 0x123456), "[bob] message.bsp_core.looks.demo_admins");
        assertNull(demo().getLook());
        put("alice", 0x2FA860);
        List<String> again = put("alice", 0x7A4FD6);
        assertFalse(again.stream().anyMatch(l -> l.contains("too_soon")), again::toString);
        // The second colour replaces the first, and the skin owner is the player who put the look
        // on.
        assertEquals(0x7A4FD6, demo().getLook().mainColour());
        assertEquals("halo", demo().shownHat());
        assertEquals("alice", demo().skinOwner().name());
        assertTrue(host.server.m_129783_().m_8055_(AT).m_61143_(DemoTotemBlock.LOOKS));

        has(host.send("bob", new LookActionPacket(AT, LookActions.Action.CHOOSE_HAT, LookActions.DEMO_SLOT, "beanie", null)),
                "[bob] message.bsp_core.looks.demo_admins");
        // Choosing a hat for DEMO_SLOT clears the whole look and turns LOOKS off, yet the hat
        // stays shown and is still there after the restart.
        host.send("alice", new LookActionPacket(AT, LookActions.Action.CHOOSE_HAT, LookActions.DEMO_SLOT, "beanie", null));
        assertNull(demo().getLook());
        assertFalse(host.server.m_129783_().m_8055_(AT).m_61143_(DemoTotemBlock.LOOKS));

        host.stop();
        host = Host.start(world);
        assertEquals("beanie", demo().shownHat());
    }

    @Test
    void onlyDemoAdminsAreGivenDemosPlaceAndMineThemAndAMinedDemoKeepsItsLook() {
        start("alice", "bob");
        Admins.adminSource = p -> p.m_36316_().getName().equals("alice");
        has(host.run("bob", "/bsp demo 2"), "[bob] command.bsp_core.demo.not_admin");
        host.run("alice", "/bsp demo 2");
        assertEquals(2, count("alice", ModItems.DEMO_TOTEM.get()));

        host.run("console", "/give bob bsp_core:demo_totem");
        host.run("bob", "/hold bsp_core:demo_totem");
        host.run("bob", "/place 0 0 3");
        // bob is not a demo admin, so his place leaves the spot empty.
        assertTrue(host.server.m_129783_().m_8055_(AT).m_60795_());
        host.run("alice", "/hold bsp_core:demo_totem");
        host.run("alice", "/place 0 0 3");
        put("alice", 0x2FA860);
        TotemLook worn = demo().getLook();

        // bob's break is refused; alice's break drops exactly one item within one block of the
        // spot, and that stack carries the worn look.
        has(host.run("bob", "/break 0 0 3"), "[bob] The block at 0 0 3 stays");
        host.run("alice", "/break 0 0 3");
        List<ItemEntity> drops = host.server.m_129783_().m_45976_(ItemEntity.class, new AABB(AT).m_82400_(1));
        assertEquals(1, drops.size());
        assertEquals(worn, DemoTotemBlockEntity.lookOn(drops.get(0).m_32055_()));
    }
}
