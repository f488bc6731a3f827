/*
 * Buys totem upgrades through the totem's two screens and checks their effects. Using the held
 * totem item opens its upgrade screen; using the placed block opens the totem's own screen. A
 * purchase takes coins and what m_6749_ granted. When the coins fall short or the tier is too low,
 * it is refused with a reason message. After buying, the tests post fall and spawn events to see
 * the buffs work. On both screens button 0 raises the tier, and 1 plus a buff's ordinal buys that
 * buff. The tripwire setting is stepped by a network packet, and Survey is bought on the first
 * placed totem only.
 */
package com.tortavik.bsp_core.totem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.menu.ShatterTotemMenu;
import com.tortavik.bsp_core.menu.TotemUpgradeMenu;
import com.tortavik.bsp_core.network.TripwireRangePacket;
import com.tortavik.bsp_core.totem.TotemUpgrades.Buff;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Upgrades bought in the totem's screens raise its tier and powers (Survey on the owner's main totem only);
 * the buff handler and the auras read them.
 */
class TotemUpgradeTest extends HostTest {

    ServerPlayer alice;

    @BeforeEach
    void alice() {
        start("alice");
        alice = host.player("alice");
    }

    /**
     * Gives alice count coins of a tier through the console, building the item id from the tier's
     * key.
     */
    private void coins(CoinTier tier, int count) {
        host.run("console", "/give alice bsp_core:" + tier.key + "_coin " + count);
    }

    /** A hostile mob about to spawn at {@code pos}. */
    static final class Monster extends LivingEntity implements Enemy {
        Monster(Level level, BlockPos pos) {
            super(level, UUID.randomUUID());
            m_6034_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }

        @Override public net.minecraft.network.chat.Component m_7755_() { return net.minecraft.network.chat.Component.m_237113_("monster"); }
        @Override public ItemStack m_21120_(InteractionHand hand) { return ItemStack.f_41583_; }
        @Override public void m_21008_(InteractionHand hand, ItemStack stack) {}
    }

    /**
     * Posts a natural finalize-spawn event for a new Monster at pos and reports whether it was
     * left uncancelled; the sanctuary aura shows up as a cancel.
     */
    private boolean spawnsAt(BlockPos pos) {
        var spawn = new MobSpawnEvent.FinalizeSpawn(new Monster(host.server.m_129783_(), pos), host.server.m_129783_(),
                MobSpawnType.NATURAL);
        MinecraftForge.EVENT_BUS.post(spawn);
        return !spawn.isSpawnCancelled();
    }

    @Test
    void featherfallBoughtOnTheHeldTotemCutsFallDamage() {
        // Using the held totem item opens its upgrade screen without placing anything.
        has(host.run("alice", "/useitem"), "[alice] opened bsp_core:totem_upgrades container.bsp_core.totem_upgrades[alice]");
        TotemUpgradeMenu menu = assertInstanceOf(TotemUpgradeMenu.class, alice.f_36096_);
        alice.m_6749_(5);
        coins(CoinTier.COPPER, 7);
        // 1 plus Featherfall's ordinal selects that buff. With 7 copper against the price of 8
        // named in the reply, the buy is refused and the level stays 0.
        menu.m_6366_(alice, 1 + Buff.FEATHERFALL.ordinal());
        mentions(host.take(), "[alice] gui.bsp_core.tree.why.coins[8,");
        assertEquals(0, TotemUpgrades.getLevel(menu.getTotem(), Buff.FEATHERFALL));

        // One more coin makes 8, so the buy succeeds, takes all 8 coins and spends what m_6749_
        // granted.
        coins(CoinTier.COPPER, 1);
        menu.m_6366_(alice, 1 + Buff.FEATHERFALL.ordinal());
        assertEquals(1, TotemUpgrades.getLevel(menu.getTotem(), Buff.FEATHERFALL));
        assertEquals(0, alice.m_150109_().m_18947_(CoinTier.COPPER.coin()));
        assertEquals(0, alice.f_36078_);

        // With Featherfall at level 1, the event's multiplier of 1 becomes 0.6.
        LivingFallEvent fall = new LivingFallEvent(alice, 2F, 1F);
        MinecraftForge.EVENT_BUS.post(fall);
        assertEquals(0.6F, fall.getDamageMultiplier(), 1e-6);
    }

    @Test
    void aSanctuaryBoughtOnThePlacedTotemKeepsMonstersFromSpawningNearIt() {
        host.run("console", "/give alice bsp_core:shatter_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        host.run("alice", "/place 2 0 0");
        host.run("alice", "/use 2 0 0");
        ShatterTotemMenu menu = assertInstanceOf(ShatterTotemMenu.class, alice.f_36096_);
        alice.m_6749_(45);
        coins(CoinTier.COPPER, 16);
        coins(CoinTier.GOLD, 16);
        coins(CoinTier.DIAMOND, 8);

        // The screen's buttons, pressed as the client's button click: the power first, refused below its tier.
        mentions(host.run("alice", "/button " + (1 + Buff.SANCTUARY.ordinal())), "[alice] gui.bsp_core.tree.why.tier[III]");
        // Two presses of button 0 raise the totem twice, to tier 2, after which Sanctuary is no
        // longer refused.
        host.run("alice", "/button 0");
        host.run("alice", "/button 0");
        host.run("alice", "/button " + (1 + Buff.SANCTUARY.ordinal()));
        assertEquals(2, menu.getTotem().getTier());
        assertEquals(1, menu.getTotem().getUpgradeLevel(Buff.SANCTUARY));
        // Across the tier raises and the Sanctuary buy, all that m_6749_ granted is spent.
        assertEquals(0, alice.f_36078_);

        // A spawn at x 10, 8 blocks from the totem at x 2, is cancelled; at x 11, 9 blocks away,
        // it goes ahead, so level 1 reaches 8 blocks.
        assertFalse(spawnsAt(new BlockPos(10, 0, 0)), "inside the aura");
        assertTrue(spawnsAt(new BlockPos(11, 0, 0)), "one block past its reach");
    }

    @Test
    void theTripwireRangeStepsForItsOwnerThroughTheChannel() {
        host.login("bob");
        host.run("alice", "/place 2 0 0");
        ShatterTotemBlockEntity totem = (ShatterTotemBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(2, 0, 0));
        // Tripwire level 2 is set directly, without a purchase.
        totem.setUpgradeLevel(Buff.TRIPWIRE, 2);
        // Bob does not own the totem, so his packet leaves the setting at -1.
        host.send("bob", new TripwireRangePacket(new BlockPos(2, 0, 0)));
        assertEquals(-1, totem.tripwireSetting(), "a stranger's NEXT changes nothing");
        // The owner's packet steps the setting from -1 to 0.
        host.send("alice", new TripwireRangePacket(new BlockPos(2, 0, 0)));
        assertEquals(0, totem.tripwireSetting());
        assertEquals(0, totem.tripwireLevel());
    }

    @Test
    void onlyTheFirstTotemPlacedIsMainAndBuysSurvey() {
        host.run("console", "/give alice bsp_core:shatter_totem");
        host.run("alice", "/hold bsp_core:shatter_totem");
        host.run("alice", "/place 2 0 0");
        host.run("alice", "/hold bsp_core:shatter_totem");
        host.run("alice", "/place 4 0 0");
        // Alice is given no coins in this test, so the buys below rely on this game mode.
        alice.m_143403_(GameType.CREATIVE);
        for (int x : new int[] {2, 4}) {
            host.run("alice", "/use " + x + " 0 0");
            ShatterTotemMenu menu = assertInstanceOf(ShatterTotemMenu.class, alice.f_36096_);
            // Four presses of button 0 raise the tier before Survey is tried, and their replies
            // are discarded.
            for (int t = 0; t < 4; t++) menu.m_6366_(alice, 0);
            host.take();
            menu.m_6366_(alice, 1 + Buff.SURVEY.ordinal());
            // Survey lands on the totem at 2 0 0, the first one placed; at 4 0 0 it is refused
            // with the main-totem reason.
            assertEquals(x == 2 ? 1 : 0, menu.getTotem().getUpgradeLevel(Buff.SURVEY));
            if (x == 4) mentions(host.take(), "[alice] gui.bsp_core.tree.why.main");
        }
    }
}
