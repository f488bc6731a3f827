package com.tortavik.bsp_core.plasma;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tortavik.bsp_core.HostTest;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class PlasmaNetworkTest extends HostTest {

    @Test
    void aBatteryFeedsAReceiverThroughAnInterface() {
        start("alice");
        host.run("console", "/setblock 0 64 0 bsp_core:plasma_battery_1{Plasma:{Stored:8000}}");
        host.run("console", "/setblock 1 64 0 bsp_core:plasma_interface");
        host.run("console", "/setblock 2 64 0 bsp_core:projector_base");
        host.tick(40);
        var base = (ProjectorBaseBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(2, 64, 0));
        assertEquals(8000, base.store().stored());
    }
}
