package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.chunk.ChunkLedger;
import com.tortavik.bsp_core.chunk.ChunkLoading;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemMint;
import com.tortavik.bsp_core.totem.TotemOwner;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Which totem is main, and what it unlocks: the first totem placed stays
 * main until it is lost, and only the main totem buys Anchor past one and
 * Survey.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class MainTotemGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "main_totem";

    /** Places a totem of {@code owner} with the given Owned since time, and
     *  records it in {@code made} for the cleanup. */
    private static ShatterTotemBlockEntity place(GameTestHelper h, BlockPos pos, ServerPlayer owner,
                                                 long ownedSince, List<ShatterTotemBlockEntity> made) {
        // OwnedSince is written into the item's tag, so the placed totem reads its time from the
        // stack.
        var item = TotemMint.fresh(owner);
        item.m_41784_().m_128356_("OwnedSince", ownedSince);
        return place(h, pos, item, made);
    }

    /** Places a totem from its item: the test's own stand-in for a totem
     *  being picked up and put back down. */
    private static ShatterTotemBlockEntity place(GameTestHelper h, BlockPos pos, ItemStack item,
                                                 List<ShatterTotemBlockEntity> made) {
        // The block is set first so that its block entity exists to be filled from the item.
        h.m_177245_(pos, ModBlocks.SHATTER_TOTEM.get());
        var be = (ShatterTotemBlockEntity) h.m_177347_(pos);
        be.loadFromStack(item);
        // Recorded before any check runs, so the finally blocks clear it even when a check fails.
        made.add(be);
        return be;
    }

    private static boolean main(GameTestHelper h, ShatterTotemBlockEntity be) {
        return ChunkLoading.isMain(h.m_177100_(), be.m_58899_());
    }

    /** Hands the standing totem to {@code thief}: the totem stays, only its
     *  owner changes. */
    private static void steal(ShatterTotemBlockEntity be, ServerPlayer thief) {
        // Only the owner is replaced; the position and the totem id stay, so the chunk ledger
        // still holds the same totem.
        be.setOwner(new TotemOwner(thief.m_20148_(), thief.m_36316_().getName()));
    }

    private static void cleanUp(GameTestHelper h, List<ShatterTotemBlockEntity> made) {
        var ledger = TotemLedger.get(h.m_177100_().m_7654_());
        for (var be : made) {
            var id = be.totemId();
            // Clears every totem out of the world and out of the ledger so
            // later runs start clean.
            if (!be.m_58901_()) {
                be.setOwner(null);
                h.m_177100_().m_7731_(be.m_58899_(), Blocks.f_50016_.m_49966_(), 3);
            }
            // An entry is forgotten only when the totem has an id.
            if (id != null) ledger.forget(id);
        }
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_totem_no_longer_standing_never_stays_the_main_one(GameTestHelper h) {
        var server = h.m_177100_().m_7654_();
        var owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        var chunks = ChunkLedger.get(server);
        var made = new ArrayList<ShatterTotemBlockEntity>();
        // A totem claimed at a spot far outside the test structure: nothing
        // of it stands in this world.
        var ghost = GlobalPos.m_122643_(h.m_177100_().m_46472_(),
                h.m_177449_(new BlockPos(1, 1, 1)).m_7918_(40000, 0, 40000));
        // The entry is written straight into the chunk ledger and named as the owner's main, with
        // Anchor 3, so main starts out pointing at a totem that does not stand.
        var gone = new ChunkLedger.Totem();
        gone.owner = owner.m_20148_();
        gone.since = 1;
        gone.anchor = 3;
        gone.id = UUID.randomUUID();
        chunks.totems.put(ghost, gone);
        chunks.mains.put(owner.m_20148_(), gone.id);
        // The finally block removes the forged entry and the owner's main even if prune or a check
        // fails.
        try {
            var real = place(h, new BlockPos(1, 1, 1), owner, System.currentTimeMillis(), made);
            real.setTier(4);
            real.setUpgradeLevel(TotemUpgrades.Buff.ANCHOR, 1);
            h.m_246336_(main(h, real), "the totem that stands is the main one, not the forgotten entry");
            // Pruning drops the forgotten entry.
            ChunkLoading.prune(server);
            h.m_246336_(!chunks.totems.containsKey(ghost), "the forgotten totem's entry is dropped from the chunk ledger");
            // Raised to Anchor 3, it stays main.
            real.setUpgradeLevel(TotemUpgrades.Buff.ANCHOR, 3);
            h.m_246336_(main(h, real), "it stays main at Anchor 3 (buying is checked in only_the_main_totem_can_buy_anchor_past_one_and_survey)");
            h.m_246336_(real.totemId().equals(chunks.mains.get(owner.m_20148_())),
                    "it is remembered as the main totem");
        } finally {
            chunks.totems.remove(ghost);
            chunks.mains.remove(owner.m_20148_());
            cleanUp(h, made);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_first_totem_placed_stays_main_whatever_the_owned_since_clock_says(GameTestHelper h) {
        var owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        var made = new ArrayList<ShatterTotemBlockEntity>();
        // One shared time, so the two tied totems and the first have exactly equal Owned since
        // values.
        long now = System.currentTimeMillis();
        try {
            // The first totem placed, then others with an older or the same
            // Owned since time.
            var first = place(h, new BlockPos(1, 1, 1), owner, now, made);
            first.setTier(1);
            // Owned since 0 is older than any real time, yet this totem must not become main:
            // placement order decides, not the clock.
            var older = place(h, new BlockPos(3, 1, 1), owner, 0, made);
            older.setTier(4); // the oldest Owned since
            var tiedA = place(h, new BlockPos(1, 1, 3), owner, now, made);
            var tiedB = place(h, new BlockPos(3, 1, 3), owner, now, made);
            h.m_246336_(main(h, first), "the first totem placed is the main one");
            h.m_246336_(!main(h, older) && !main(h, tiedA) && !main(h, tiedB),
                    "the others are not, whatever their times");

            // Raising its Anchor and Survey.
            first.setUpgradeLevel(TotemUpgrades.Buff.ANCHOR, 3);
            first.setUpgradeLevel(TotemUpgrades.Buff.SURVEY, 2);
            h.m_246336_(main(h, first), "it stays main as its Anchor and Survey rise");

            // Picked up as an item and placed again elsewhere.
            var carried = ShatterTotemBlock.toItemStack(h.m_177100_(), first.m_58899_());
            first.setOwner(null);
            h.m_177100_().m_7731_(first.m_58899_(), Blocks.f_50016_.m_49966_(), 3);
            h.m_246336_(main(h, older), "while it is carried, another totem stands in as main");
            // Placed again, it takes main back from the stand-in.
            older.setUpgradeLevel(TotemUpgrades.Buff.ANCHOR, 3);
            var moved = place(h, new BlockPos(5, 1, 5), carried, made);
            h.m_246336_(main(h, moved) && !main(h, older),
                    "placed again, it is the main one again, though the other now has as much Anchor and a higher tier");
        } finally {
            cleanUp(h, made);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void only_the_main_totem_can_buy_anchor_past_one_and_survey(GameTestHelper h) {
        var owner = MockPlayers.serverPlayer(h, GameType.CREATIVE);
        var made = new ArrayList<ShatterTotemBlockEntity>();
        long now = System.currentTimeMillis();
        try {
            // The first totem placed is main; the second is not.
            var main = place(h, new BlockPos(1, 1, 1), owner, now - 1000, made);
            var second = place(h, new BlockPos(3, 1, 1), owner, now, made);
            // Both get the same tier and levels, so main status is the only difference between
            // them when buying.
            for (var be : List.of(main, second)) {
                be.setTier(4);
                be.setUpgradeLevel(TotemUpgrades.Buff.OUTPUT, 2);
                be.setUpgradeLevel(TotemUpgrades.Buff.ANCHOR, 1);
            }
            // Anchor past one is for the main totem only.
            second.tryBuy(owner, TotemUpgrades.Buff.ANCHOR.ordinal());
            h.m_246336_(second.getUpgradeLevel(TotemUpgrades.Buff.ANCHOR) == 1,
                    "the second totem is refused Anchor 2: " + second.getUpgradeLevel(TotemUpgrades.Buff.ANCHOR));
            main.tryBuy(owner, TotemUpgrades.Buff.ANCHOR.ordinal());
            h.m_246336_(main.getUpgradeLevel(TotemUpgrades.Buff.ANCHOR) == 2,
                    "the main totem buys Anchor 2: " + main.getUpgradeLevel(TotemUpgrades.Buff.ANCHOR)
                            + ", main " + main(h, main) + ", why not "
                            + TotemUpgrades.whyNot(TotemUpgrades.Buff.ANCHOR, main::getUpgradeLevel, main.getTier(), owner)
                            + ", price " + TotemUpgrades.price(TotemUpgrades.Buff.ANCHOR, 1));
            main.tryBuy(owner, TotemUpgrades.Buff.SURVEY.ordinal());
            h.m_246336_(main.getUpgradeLevel(TotemUpgrades.Buff.SURVEY) == 1,
                    "and Survey: " + main.getUpgradeLevel(TotemUpgrades.Buff.SURVEY));
            // Even with Anchor 2, the second totem is refused Survey.
            second.setUpgradeLevel(TotemUpgrades.Buff.ANCHOR, 2);
            second.tryBuy(owner, TotemUpgrades.Buff.SURVEY.ordinal());
            h.m_246336_(second.getUpgradeLevel(TotemUpgrades.Buff.SURVEY) == 0,
                    "the second totem is refused Survey even with Anchor 2");
        } finally {
            cleanUp(h, made);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_stolen_main_totem_hands_main_to_the_owners_next_totem(GameTestHelper h) {
        var owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        var thief = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        var made = new ArrayList<ShatterTotemBlockEntity>();
        long now = System.currentTimeMillis();
        try {
            // Each player's first totem is their main one.
            var starter = place(h, new BlockPos(1, 1, 1), owner, now - 3000, made);
            starter.setTier(4);
            starter.setUpgradeLevel(TotemUpgrades.Buff.ANCHOR, 3);
            var second = place(h, new BlockPos(3, 1, 1), owner, now - 2000, made);
            second.setTier(2);
            var third = place(h, new BlockPos(5, 1, 1), owner, now - 1000, made);
            var thiefs = place(h, new BlockPos(1, 1, 5), thief, now, made);
            h.m_246336_(main(h, starter) && !main(h, second) && main(h, thiefs),
                    "each player's first totem is their main one");

            // Stolen: the totem keeps standing under a new owner, and main
            // passes to what the owner has left.
            steal(starter, thief);
            // The second totem is tier 2 and the third keeps its default tier, so the second is
            // the highest left.
            h.m_246336_(main(h, second),
                    "with the main totem stolen, the owner's highest-tier totem left becomes main");
            h.m_246336_(!main(h, third), "and only that one");
            // Anchor 3 on the new main must not move main elsewhere.
            second.setUpgradeLevel(TotemUpgrades.Buff.ANCHOR, 3);
            h.m_246336_(main(h, second), "it stays main at Anchor 3");
            // The thief's own first totem stays their main one.
            h.m_246336_(main(h, thiefs) && !main(h, starter),
                    "the thief keeps their own main totem; the stolen one loads its own chunk only");
            // Back in the owner's hands, it does not take main back.
            steal(starter, owner);
            h.m_246336_(main(h, second) && !main(h, starter),
                    "stolen back, it does not take main from the totem the owner has built up since");
        } finally {
            cleanUp(h, made);
        }
        h.m_177412_();
    }
}
