/*
 * Checks that only admins can place an Anti-Totem and that, while it stands, its zone refuses
 * totem placement and cancels totem tosses. The admin list is set per test, and the block is
 * placed through the same command path players use. The second test places the block with a
 * console /setblock, which skips the admin check on placement entirely.
 */
package com.tortavik.bsp_core.totem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.api.BspZones;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.zone.AntiTotemBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** An Anti-Totem, placed by admins only, keeps totems from being placed or dropped in its zone while it stands. */
class AntiTotemZoneTest extends HostTest {

    /**
     * ADMINS is shared config, so it is cleared after each test to keep alice from staying an
     * admin in later tests.
     */
    @AfterEach
    void noAdmins() {
        BSPConfig.ADMINS.set(List.of());
    }

    @Test
    void onlyAdminsPlaceItAndItsZoneRefusesTotemsUntilItGoes() {
        start("alice", "bob");
        BSPConfig.ADMINS.set(List.of("alice"));
        host.run("console", "/give bob bsp_core:anti_totem");
        host.run("bob", "/hold bsp_core:anti_totem");
        // bob is not an admin, so he gets the denial message and the placement result is FAIL.
        List<String> refused = host.run("bob", "/place 0 0 5");
        has(refused, "[bob] message.bsp_core.admin.denied");
        mentions(refused, "Placed at 0 0 5: FAIL");

        host.run("console", "/give alice bsp_core:anti_totem");
        host.run("alice", "/hold bsp_core:anti_totem");
        host.run("alice", "/place 0 0 5");
        assertInstanceOf(AntiTotemBlockEntity.class, host.server.m_129783_().m_7702_(new BlockPos(0, 0, 5)));

        host.run("alice", "/hold bsp_core:shatter_totem");
        List<String> place = host.run("alice", "/place 2 0 0");
        has(place, "[alice] message.bsp_core.zone.totem_place");
        mentions(place, "FAIL");
        // (2, 0, 0) lies within the zone of the block at (0, 0, 5), so placement is blocked there.
        assertTrue(BspZones.isBlocked(host.server.m_129783_(), new BlockPos(2, 0, 0), BspZones.TOTEM_PLACE));

        ServerPlayer alice = host.player("alice");
        // The held stack is copied for the toss entity and the selected slot is emptied, as a real
        // toss would do. Finding one shatter totem afterwards therefore shows that cancelling the
        // toss handed it back.
        ItemStack held = alice.m_21205_().m_41777_();
        ItemTossEvent toss = new ItemTossEvent(new ItemEntity(alice.m_9236_(), 0, 0, 0, held), alice);
        alice.m_150109_().m_6836_(alice.m_150109_().f_35977_, ItemStack.f_41583_);
        MinecraftForge.EVENT_BUS.post(toss);
        assertTrue(toss.isCanceled());
        assertEquals(1, alice.m_150109_().m_18947_(ModItems.SHATTER_TOTEM.get()), "the totem stays with her");

        host.run("console", "/setblock 0 0 5 air");
        // With the block gone, the zone no longer applies; CONSUME below shows the placement now
        // succeeds and uses up the item.
        assertFalse(BspZones.isBlocked(host.server.m_129783_(), new BlockPos(2, 0, 0), BspZones.TOTEM_PLACE));
        host.run("alice", "/hold bsp_core:shatter_totem");
        mentions(host.run("alice", "/place 2 0 0"), "Placed at 2 0 0: CONSUME");
    }

    @Test
    void aTotemTossedInItsZoneWithAFullInventoryStaysWithThePlayer() {
        start("alice");
        // Placed by console /setblock, so the admin check on placement plays no part here.
        host.run("console", "/setblock 0 0 5 bsp_core:anti_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        ServerPlayer alice = host.player("alice");
        tossWithAFullInventoryAndKeep(alice);
    }
}
