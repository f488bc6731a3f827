/*
 * Builds plasma lines along the x axis on a hosted server and checks how much charge reaches a
 * projector base or leaves a battery after network runs. line places an interface at x=1 and the
 * given blocks from x=2, waits for a run, and only then sets a battery holding 8,000 mB at x=0, so
 * the first transfer comes with the test's next nextRun. base and battery read stored amounts back
 * from the block entities at fixed positions. Other tests cover valve settings sent as packets,
 * repeater direction, a battery's charge across placing and breaking, and injector boost rates.
 */
package com.tortavik.bsp_core.plasma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.network.ValveSetPacket;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Plasma runs from a battery through an interface, valves, repeaters and cables to receivers. */
class PlasmaNetworkTest extends HostTest {

    private ServerLevel level() {
        return host.server.m_129783_();
    }

    /**
     * Reads the stored charge of the projector base at x on the line y=0, z=0. It fails with a
     * cast error if some other block entity stands there.
     */
    private long base(int x) {
        return ((ProjectorBaseBlockEntity) level().m_7702_(new BlockPos(x, 0, 0))).store().stored();
    }

    private int battery() {
        return ((PlasmaBatteryBlockEntity) level().m_7702_(new BlockPos(0, 0, 0))).stored();
    }

    /** Ticks up to and through the next tick the networks run on (once a second). */
    private void nextRun() {
        // Ticks until the counter from m_46467_ reaches the next multiple of 20. At 35 it ticks 5
        // to reach 40, and at 40 it ticks a full 20 rather than 0, so each call covers exactly one
        // run.
        host.tick((int) (20 - level().m_46467_() % 20));
    }

    /** An interface at 1, the given blocks from x = 2 on, then a battery of 8,000 mB at 0, placed just after a run. */
    private void line(String... blocks) {
        start("alice");
        host.run("console", "/setblock 1 0 0 bsp_core:plasma_interface");
        for (int i = 0; i < blocks.length; i++) host.run("console", "/setblock " + (2 + i) + " 0 0 " + blocks[i]);
        // Waiting for a run before the battery is set keeps the battery out of every run until the
        // test calls nextRun itself.
        nextRun();
        // The block's NBT gives the new battery 8,000 mB of stored plasma.
        host.run("console", "/setblock 0 0 0 bsp_core:plasma_battery_1{Plasma:{Stored:8000}}");
    }

    @Test
    void aBatteryFeedsAReceiverThroughAnInterface() {
        line("bsp_core:projector_base");
        nextRun();
        // A twentieth of the charge a tick, for a second: all 8,000 mB in one run.
        assertEquals(8000, base(2));
        assertEquals(0, battery());
        assertTrue(((PlasmaInterfaceBlockEntity) level().m_7702_(new BlockPos(1, 0, 0))).lit());
    }

    @Test
    void aValveLimitsTheFlowAndShutsWithoutRedstone() {
        line("bsp_core:plasma_valve[axis=x]", "bsp_core:illyrium_totem_cable", "bsp_core:projector_base");
        // SET with 100 and false means a limit of 100 mB a tick without following redstone. Over
        // the twenty ticks between runs that is 100 × 20 = 2,000 mB.
        host.send("alice", new ValveSetPacket(new BlockPos(2, 0, 0), ValveSetPacket.SET, 100, false));
        nextRun();
        assertEquals(2000, base(4), "100 mB/t for a second");
        // The limit is the same but redstone is now followed. The valve block is unpowered, so the
        // base stays at 2,000.
        host.send("alice", new ValveSetPacket(new BlockPos(2, 0, 0), ValveSetPacket.SET, 100, true));
        nextRun();
        assertEquals(2000, base(4), "following redstone, unpowered: shut");
        // Replacing the valve with a powered one opens it, and the next run adds another 2,000 for
        // 4,000 in total.
        host.run("console", "/setblock 2 0 0 bsp_core:plasma_valve[axis=x,powered=true]");
        nextRun();
        assertEquals(4000, base(4), "powered: open again");
    }

    @Test
    void aRepeaterPassesPlasmaOneWay() {
        line("bsp_core:plasma_repeater[facing=west]", "bsp_core:projector_base");
        nextRun();
        // Facing west, the repeater points back at the interface at x=1.
        assertEquals(0, base(3), "facing back at the interface: nothing passes");
        host.player("alice").m_150109_().f_35977_ = 8;
        List<String> turned = host.run("alice", "/use 2 0 0");
        // The use turns the repeater, and the reply is matched by its translation key.
        has(turned, "[alice] message.bsp_core.repeater.turned");
        nextRun();
        // Once turned, the repeater passes the full 8,000 mB in one run.
        assertEquals(8000, base(3));
    }

    @Test
    void nothingMovesWithoutAReceiverOrFromAnEmptyBattery() {
        // Air at x=2 leaves a gap, so the base at x=3 does not touch the interface.
        line("minecraft:air", "bsp_core:projector_base");
        nextRun();
        assertEquals(8000, battery(), "no run reaches the receiver");
        assertEquals(0, base(3));
        // The battery is replaced by an empty one and the gap is filled with a base, so a receiver
        // now touches the interface but the source holds 0 mB.
        host.run("console", "/setblock 0 0 0 bsp_core:plasma_battery_1{Plasma:{Stored:0}}");
        host.run("console", "/setblock 2 0 0 bsp_core:projector_base");
        nextRun();
        assertEquals(0, base(2), "an empty battery gives nothing");
    }

    @Test
    void aBatteryKeepsItsChargeFromItemToBlockAndBack() {
        start("alice");
        // The first of PLASMA_BATTERIES is charged to 5,000 mB before it goes into the inventory.
        ItemStack charged = new ItemStack(ModItems.PLASMA_BATTERIES.get(0).get());
        PlasmaItems.setStored(charged, 5000);
        host.player("alice").m_150109_().m_36054_(charged);
        host.run("alice", "/hold bsp_core:plasma_battery_1");
        host.run("alice", "/place 0 0 0");
        assertEquals(5000, battery(), "placed with the item's charge");
        ((PlasmaBatteryBlockEntity) level().m_7702_(new BlockPos(0, 0, 0))).take(1000);
        // With 1,000 mB taken out, breaking the battery must drop an item that carries the
        // remaining 4,000 mB.
        host.run("alice", "/break 0 0 0");
        // Takes the first item entity found around 0 0 0, so the drop has to exist for this line
        // to succeed.
        ItemStack dropped = level().m_45976_(ItemEntity.class, new AABB(new BlockPos(0, 0, 0)).m_82400_(1)).get(0).m_32055_();
        assertEquals(4000, PlasmaItems.stored(dropped));
        assertEquals(100_000, PlasmaItems.capacity(dropped));

        ItemStack cell = new ItemStack(ModItems.POWER_CELLS.get(0).get());
        PlasmaItems.setStored(cell, 5000);
        // Half full according to the message means this cell holds 10,000 mB when full, and the
        // bar width read back is 7.
        assertEquals(7, cell.m_41720_().m_142158_(cell), "a cell half full shows half a bar");
    }

    @Test
    void anInjectorSpeedsUpTheMachineItFaces() {
        line("bsp_core:plasma_injector[facing=east]");
        nextRun();
        // The rate is measured at 3 0 0, the block the east-facing injector at x=2 faces. 8,000 mB
        // spread over 20 ticks is 400 mB a tick.
        int rate = PlasmaBoost.rate(level(), List.of(new BlockPos(3, 0, 0)));
        assertEquals(400, rate, "8,000 mB burnt over a second");
        // The factor is a double, so it is compared with a small tolerance.
        assertEquals(2.6, PlasmaBoost.factor(rate), 1e-9);
        // The interface at x=1 is behind the injector, so its rate is 0.
        assertEquals(0, PlasmaBoost.rate(level(), List.of(new BlockPos(1, 0, 0))), "not the block behind it");
    }
}
