package com.tortavik.bsp_core.coin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.data.FactoryLedger;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Coin Factory placed by a player, formed from its parts and ports, pressing a coin; its cap. */
class CoinFactoryTest extends HostTest {

    ServerPlayer alice;
    ServerLevel level;

    @BeforeEach
    void players() {
        start("alice");
        alice = host.player("alice");
        level = host.server.m_129783_();
    }

    /** alice places a factory at 0 64 0; facing north, she gets it facing south, its parts to the north. */
    private CoinFactoryBlockEntity place() {
        host.run("console", "/give alice bsp_core:shatter_coin_factory");
        host.run("alice", "/hold bsp_core:shatter_coin_factory");
        host.run("alice", "/place 0 64 0");
        return assertInstanceOf(CoinFactoryBlockEntity.class, level.m_7702_(new BlockPos(0, 64, 0)));
    }

    /** The slice's other parts, north of the factory: frames, the blank hatch, the press and the power port. */
    private void setParts() {
        host.run("console", "/setblock 0 64 -1 bsp_core:factory_frame");
        host.run("console", "/setblock 0 64 -2 bsp_core:factory_blank_hatch");
        host.run("console", "/setblock 0 65 0 bsp_core:factory_frame");
        host.run("console", "/setblock 0 65 -1 bsp_core:factory_press");
        host.run("console", "/setblock 0 65 -2 bsp_core:factory_power_port");
    }

    @Test
    void formsMintsAndStampsACoin() {
        CoinFactoryBlockEntity factory = place();
        assertEquals(alice.m_20148_(), factory.getOwner());
        has(host.run("alice", "/use 0 64 0"), "[alice] message.bsp_core.factory.incomplete[5]");

        setParts();
        has(host.run("alice", "/use 0 64 0"), "[alice] opened bsp_core:shatter_coin_factory");
        assertTrue(factory.isFormed());
        assertInstanceOf(CoinFactoryMenu.class, alice.f_36096_);

        // Power comes in through the power port, a blank through the hatch, as pipes and cables would.
        IEnergyStorage power = level.m_7702_(new BlockPos(0, 65, -2))
                .getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElseThrow();
        while (power.receiveEnergy(Integer.MAX_VALUE, false) > 0) { }
        IItemHandler hatch = level.m_7702_(new BlockPos(0, 64, -2))
                .getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).orElseThrow();
        assertTrue(hatch.insertItem(CoinFactoryBlockEntity.LANE, new ItemStack(CoinTier.COPPER.coin()), true).m_41613_() == 1,
                "a clean coin needs no re-press");
        assertTrue(hatch.insertItem(CoinFactoryBlockEntity.LANE, new ItemStack(ModItems.BLANKS.get(CoinTier.COPPER).get()), false).m_41619_());

        host.tick(1);
        assertEquals(CoinTier.COPPER, factory.getJobTier());
        assertEquals(CoinFactoryBlockEntity.POOL_CAPACITY - CoinTier.COPPER.energyPerCoin(), factory.poolStored());
        // The screen's figures, as the menu sends them: alice's one slice of her cap of 10 alone, pressing.
        CoinFactoryMenu menu = (CoinFactoryMenu) alice.f_36096_;
        assertEquals(List.of(1, 10, 1, CoinFactoryBlockEntity.PRESSING, 0),
            List.of(menu.data().m_6413_(0), menu.data().m_6413_(1), menu.data().m_6413_(2), menu.data().m_6413_(3), menu.data().m_6413_(4)));
        // The slice catches up on the time it was left: one press later the coin lies in the tray.
        factory.advance(System.currentTimeMillis() + CoinTier.COPPER.pressMillis() + 1000);
        ItemStack coin = hatch.extractItem(CoinFactoryBlockEntity.TRAY, 64, false);
        assertTrue(coin.m_150930_(CoinTier.COPPER.coin()) && coin.m_41613_() == 1, coin::toString);
        assertEquals(CoinStamp.NONE, CoinStamp.of(coin), "pressed outside a team");
        assertNull(factory.getJobTier());
    }

    @Test
    void aPortKeptByAPipeOffersNothingOnceItsSliceIsBroken() {
        place();
        setParts();
        host.run("alice", "/use 0 64 0");
        // A pipe and a cable keep what the ports handed them.
        var hatch = level.m_7702_(new BlockPos(0, 64, -2)).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH);
        var power = level.m_7702_(new BlockPos(0, 65, -2)).getCapability(ForgeCapabilities.ENERGY, Direction.UP);
        assertTrue(hatch.isPresent() && power.isPresent());

        host.run("console", "/setblock 0 64 -2 minecraft:air");
        assertFalse(hatch.isPresent(), "the hatch is gone");
        has(host.run("alice", "/use 0 64 0"), "[alice] message.bsp_core.factory.incomplete[1]");
        assertFalse(power.isPresent(), "the slice is unformed: its power port takes nothing");
    }

    @Test
    void theCapRefusesAnotherFactoryAndPausesOneOverIt() {
        CoinFactoryBlockEntity factory = place();
        FactoryLedger ledger = FactoryLedger.get(host.server);
        for (int i = 1; i < 10; i++) ledger.add(alice.m_20148_(), GlobalPos.m_122643_(Level.f_46428_, new BlockPos(100 + i, 64, 0)), i);
        assertEquals(10, ledger.count(alice.m_20148_()));

        host.run("console", "/give alice bsp_core:shatter_coin_factory");
        host.run("alice", "/hold bsp_core:shatter_coin_factory");
        has(host.run("alice", "/place 5 64 5"), "[alice] message.bsp_core.factory.limit[10]");
        assertTrue(level.m_8055_(new BlockPos(5, 64, 5)).m_60795_(), "the eleventh is not placed");

        // Over the cap (a ledger row placed before it), the newest slice starts nothing.
        assertFalse(factory.isOverCap());
        ledger.add(alice.m_20148_(), GlobalPos.m_122643_(Level.f_46428_, new BlockPos(200, 64, 0)), 0);
        assertTrue(factory.isOverCap());
    }
}
