package com.tortavik.bsp_core.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemPlacer;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An accelerator ring in the Overworld hops plasma to a decelerator in the Nether that
 * its link card names; an Anchor totem keeps the far chunk going; /links tells it all.
 */
class LinkTest extends HostTest {

    private static final BlockPos INTAKE = new BlockPos(0, 1, 4);
    private static final BlockPos CORE = new BlockPos(0, 1, 0);

    private ServerPlayer alice;
    private ServerLevel overworld;
    private ServerLevel nether;

    private void nextRun() {
        host.tick((int) (20 - overworld.m_46467_() % 20));
    }

    /** RF in, as a pipe gives it, until the block's store is full. */
    private static void power(BlockEntity be) {
        var energy = be.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow();
        while (energy.receiveEnergy(Integer.MAX_VALUE, false) > 0) { }
    }

    @BeforeEach
    void ring() {
        start("alice", "bob");   // bob stays by the ring, so its chunk ticks
        alice = host.player("alice");
        overworld = host.server.m_129783_();
        nether = host.server.m_129880_(Level.f_46429_);
        host.run("console", "/setblock 0 1 4 bsp_core:accelerator_intake");
        for (int[] c : new int[][] {{-1, 1}, {1, 1}, {-1, 2}, {1, 2}, {-1, 3}, {0, 3}, {1, 3}}) {
            host.run("console", "/setblock " + c[0] + " " + c[1] + " 4 bsp_core:accelerator_frame");
        }
        nether.m_7731_(CORE, ModBlocks.DECELERATOR_CORE.get().m_49966_(), 3);
        nether.m_7731_(CORE.m_7918_(0, 0, 1), ModBlocks.DECELERATOR_PORT.get().m_49966_(), 3);
        power(overworld.m_7702_(INTAKE));
        power(nether.m_7702_(CORE));

        // A blank card written at the intake, then plugged into the core in the Nether.
        alice.m_150109_().f_35977_ = 8;
        alice.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LINK_CARD.get()));
        mentions(host.run("alice", "/use 0 1 4"), "[alice] message.bsp_core.link.card_written[");
        alice.setLevel(nether);
        mentions(host.run("alice", "/use 0 1 0"), "[alice] message.bsp_core.link.plug.linked[");
        nextRun();
    }

    private AcceleratorBlockEntity intake() {
        return (AcceleratorBlockEntity) overworld.m_7702_(INTAKE);
    }

    private DeceleratorBlockEntity core() {
        return (DeceleratorBlockEntity) nether.m_7702_(CORE);
    }

    /** A battery of 8,000 mB through an interface into the intake. */
    private void feed() {
        host.run("console", "/setblock 0 1 5 bsp_core:plasma_interface");
        nextRun();
        host.run("console", "/setblock 0 1 6 bsp_core:plasma_battery_1{Plasma:{Stored:8000}}");
        nextRun();
        nextRun();
    }

    @Test
    void theRingHopsPlasmaToItsLinkedCoreWhileThatChunkIsAwake() {
        assertTrue(intake().isFormed());
        assertEquals(List.of(core().here()), intake().links());
        feed();
        assertEquals(8000, core().store().stored(), "alice stands by the core: its chunk ticks");

        // Sneaking with an empty hand at the core takes the card back out and ends the link.
        alice.m_20260_(true);
        alice.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        has(host.run("alice", "/use 0 1 0"), "[alice] message.bsp_core.link.unlinked");
        assertTrue(intake().links().isEmpty());
        assertTrue(alice.m_21205_().m_41619_() && count("alice", ModItems.LINK_CARD.get()) == 1);
    }

    @Test
    void anAnchorTotemKeepsTheFarCoreGoingAndLinksSaysSo() {
        alice.setLevel(overworld);
        feed();
        assertEquals(0, core().store().stored(), "no one in the Nether: the core's chunk sleeps");
        mentions(host.run("console", "/links"), "core 0 1 0: asleep");

        // alice's totem stands in the Nether beside the core with Anchor I: its chunk is held.
        ItemStack totem = alice.m_150109_().m_8020_(0);
        assertTrue(TotemPlacer.place(nether, new BlockPos(2, 1, 0), totem));
        ((ShatterTotemBlockEntity) nether.m_7702_(new BlockPos(2, 1, 0))).setUpgradeLevel(TotemUpgrades.Buff.ANCHOR, 1);
        host.tick(100);
        has(host.run("console", "/links held"), "[console] minecraft:the_nether totem at 2 1 0: [0, 0]");
        mentions(host.run("console", "/links"), "held by the Anchor of the totem at 2 1 0");
        host.run("console", "/setblock 0 1 6 bsp_core:plasma_battery_1{Plasma:{Stored:8000}}");
        nextRun();
        nextRun();
        assertTrue(core().store().stored() > 0, "the held chunk ticks: the hop goes through");
    }
}
