/*
 * Game tests that build shielding round a point in an empty structure and check the coating rules
 * in a running level. Helpers build hollow cube shells and hit results, and they use the coating
 * item held in a test player's main hand. Layer tests place plain or coated panels and doors round
 * CENTRE, then compare TotemRadiation.countLayers against the expected thinnest count. One test
 * places a real totem and reads the counted layers back from TotemLedger, restoring the config
 * radius and clearing the ledger afterwards. The rest cover the coating item, the door
 * interaction, and how coating survives drops and placement.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.shield.TotemCoating;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemMint;
import com.tortavik.bsp_core.totem.TotemRadiation;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Proves the totem-coating rules against the live game: the layer count goes
 * only through coated shielding, the coating tins work on exactly the right
 * blocks, and a coated block drops and places coated.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class TotemCoatingGameTests {

    /**
     * Structure name given to every test as its template, in place of a prebuilt build.
     */
    private static final String EMPTY = "empty";
    /**
     * Batch shared by the coating tests; the ledger test uses its own batch instead.
     */
    private static final String BATCH = "totem_coating";

    /**
     * Builds a hit result on the block at a structure-relative position, facing NORTH, so item and
     * block use calls have a target without a real ray trace.
     */
    private static BlockHitResult hit(GameTestHelper h, BlockPos rel) {
        BlockPos abs = h.m_177449_(rel);
        return new BlockHitResult(Vec3.m_82512_(abs), Direction.NORTH, abs, false);
    }

    /**
     * Uses whatever the player holds in the main hand on the block at rel and returns the item's
     * result. Callers fill that hand with coating tins first, so each call spends at most one tin.
     */
    private static InteractionResult coat(GameTestHelper h, ServerPlayer player, BlockPos rel) {
        ItemStack tins = player.m_21120_(InteractionHand.MAIN_HAND);
        return tins.m_41661_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(h, rel)));
    }

    /**
     * Fixed middle of every layer test; at 12 blocks in, shells up to distance 4 keep to
     * non-negative relative coordinates.
     */
    private static final BlockPos CENTRE = new BlockPos(12, 4, 12);

    /** Sets every block at chessboard distance {@code d} from {@code centre}: a hollow cube shell. */
    private static void shell(GameTestHelper h, BlockPos centre, int d, BlockState state) {
        // Covers the full (2d+1)^3 cube but sets only points whose largest axis offset equals d.
        // For d=2 that is 125-27=98 blocks, and for d=3 it is 343-125=218, so shells of distance 2
        // and 3 nest without touching.
        for (int x = -d; x <= d; x++) {
            for (int y = -d; y <= d; y++) {
                for (int z = -d; z <= d; z++) {
                    if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) == d) {
                        h.m_177252_(centre.m_7918_(x, y, z), state);
                    }
                }
            }
        }
    }

    /**
     * Counts round CENTRE with 4 as the last argument. That is the same value the ledger test
     * writes into RADIATION_CHECK_RADIUS, so both count the same shells.
     */
    private static int layers(GameTestHelper h) {
        return TotemRadiation.countLayers(h.m_177100_(), h.m_177449_(CENTRE), 4);
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void coated_layers_count_the_thinnest_wall_round_a_totem(GameTestHelper h) {
        // Plain and coated differ only in the COATED property, so any change in count comes from
        // the coating alone.
        var plain = ModBlocks.RADIATION_SHIELDING_PANEL.get().m_49966_();
        var coated = plain.m_61124_(TotemCoating.COATED, true);

        // Checked first, on an empty area, so later counts start from a known zero.
        h.m_246336_(layers(h) == 0, "nothing round it: no layers");

        // plain shielding is no layer
        shell(h, CENTRE, 2, plain);
        h.m_246336_(layers(h) == 0, "plain shielding does not count");

        // one coated box all round: one layer
        shell(h, CENTRE, 2, coated);
        h.m_246336_(layers(h) == 1, "a coated box all round: 1 layer: " + layers(h));

        // a second box round it: two layers, counted at the thinnest line
        shell(h, CENTRE, 3, coated);
        h.m_246336_(layers(h) == 2, "a second box round it: 2 layers: " + layers(h));

        // one plain block in the inner roof caps that line, and the count with it
        h.m_177252_(CENTRE.m_7918_(0, 2, 0), plain);
        h.m_246336_(layers(h) == 1, "one plain block in the inner roof leaves that line with 1: " + layers(h));
        // Recoated straight away so the door checks below start again from two full layers.
        h.m_177252_(CENTRE.m_7918_(0, 2, 0), coated);

        // a shut coated door in the inner wall counts as wall; open, it counts as a gap
        var door = ModBlocks.RADIATION_SHIELDING_DOOR.get().m_49966_()
                .m_61124_(TotemCoating.COATED, true);
        // Both halves replace blocks of the inner east face at (2,0,0) and (2,1,0), so the door is
        // the only thing in that part of the inner wall.
        h.m_177252_(CENTRE.m_7918_(2, 0, 0),
                door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        h.m_177252_(CENTRE.m_7918_(2, 1, 0),
                door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        h.m_246336_(layers(h) == 2, "a shut coated door in the inner wall counts: " + layers(h));
        // The same door with its second boolean property set true is the open case. The count
        // falls back to 1, which shows an open door is treated as a gap in the inner shell.
        h.m_177252_(CENTRE.m_7918_(2, 0, 0),
                door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER)
                        .m_61124_(DoorBlock.f_52727_, true));
        h.m_177252_(CENTRE.m_7918_(2, 1, 0),
                door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER)
                        .m_61124_(DoorBlock.f_52727_, true));
        h.m_246336_(layers(h) == 1, "open, it does not: " + layers(h));

        // round a spot whose chunk is not loaded there is no count, and the
        // scan loads nothing for it
        BlockPos nowhere = h.m_177449_(CENTRE).m_7918_(3_000_000, 0, 3_000_000);
        h.m_246336_(TotemRadiation.countLayers(h.m_177100_(), nowhere, 4) == -1,
                "round a spot whose chunks are not loaded there is no count, and nothing is loaded for it");
        h.m_246336_(!h.m_177100_().m_46805_(nowhere), "the chunk was not loaded");

        // Reached only after every check above has passed.
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void only_whole_coated_walls_count_as_layers(GameTestHelper h) {
        var coated = ModBlocks.RADIATION_SHIELDING_PANEL.get().m_49966_()
                .m_61124_(TotemCoating.COATED, true);

        // a box with the middle of each face left open: no layer
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    int edge = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
                    // True when exactly two of x, y and z are zero, such as (2,0,0) or (0,-2,0).
                    // With edge==2 that singles out the centre of each of the six faces, so the
                    // loop sets 98-6=92 blocks.
                    boolean faceMiddle = (x == 0 ? 1 : 0) + (y == 0 ? 1 : 0) + (z == 0 ? 1 : 0) == 2;
                    if (edge == 2 && !faceMiddle) {
                        h.m_177252_(CENTRE.m_7918_(x, y, z), coated);
                    }
                }
            }
        }
        h.m_246336_(layers(h) == 0, "a box with an opening in each face is no layer: " + layers(h));

        // five of the six openings closed, then the last
        h.m_177252_(CENTRE.m_7918_(2, 0, 0), coated);
        h.m_177252_(CENTRE.m_7918_(-2, 0, 0), coated);
        h.m_177252_(CENTRE.m_7918_(0, 2, 0), coated);
        h.m_177252_(CENTRE.m_7918_(0, -2, 0), coated);
        h.m_177252_(CENTRE.m_7918_(0, 0, 2), coated);
        h.m_246336_(layers(h) == 0, "one opening left is still no layer: " + layers(h));
        // Filling the sixth opening completes the shell, and the count becomes 1.
        h.m_177252_(CENTRE.m_7918_(0, 0, -2), coated);
        h.m_246336_(layers(h) == 1, "closed, it is one layer: " + layers(h));

        // extra walls on one side only do not multiply the count
        for (int y = -3; y <= 3; y++) {
            for (int z = -3; z <= 3; z++) {
                h.m_177252_(CENTRE.m_7918_(3, y, z), coated);
                h.m_177252_(CENTRE.m_7918_(4, y, z), coated);
            }
        }
        h.m_246336_(layers(h) == 1, "extra walls on one side only: still 1 (the thinnest way out): " + layers(h));

        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = "radiation_scan")
    public void a_placed_totem_counts_its_coating_into_the_ledger(GameTestHelper h) {
        // the scan radius is set to 4 for this test and put back afterwards
        int radius = BSPConfig.RADIATION_CHECK_RADIUS.get();
        ServerPlayer owner = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        var shielded = ModBlocks.RADIATION_SHIELDING_PANEL.get().m_49966_()
                .m_61124_(TotemCoating.COATED, true);

        // Set before the shells and totem are placed, so the totem's own scan already uses radius
        // 4.
        BSPConfig.RADIATION_CHECK_RADIUS.set(4);
        ShatterTotemBlockEntity totem;
        try {
            shell(h, CENTRE, 2, shielded);
            shell(h, CENTRE, 3, shielded);
            h.m_177245_(CENTRE, ModBlocks.SHATTER_TOTEM.get());
            totem = (ShatterTotemBlockEntity) h.m_177347_(CENTRE);
            totem.loadFromStack(TotemMint.fresh(owner));
        } catch (RuntimeException e) {
            BSPConfig.RADIATION_CHECK_RADIUS.set(radius);
            throw e;
        }
        // Ledger key for the totem: this level's dimension plus the absolute CENTRE.
        var at = GlobalPos.m_122643_(h.m_177100_().m_46472_(), h.m_177449_(CENTRE));
        var ledger = TotemLedger.get(h.m_177100_().m_7654_());
        // cleanup, run on the failure path too
        Runnable done = () -> {
            BSPConfig.RADIATION_CHECK_RADIUS.set(radius);
            // The id is read before the owner is cleared and the block removed. A null id means no
            // ledger entry needs forgetting.
            UUID id = totem.totemId();
            totem.setOwner(null);
            h.m_177100_().m_7731_(h.m_177449_(CENTRE),
                    Blocks.f_50016_.m_49966_(), 3);
            if (id != null) {
                ledger.forget(id);
            }
        };
        // The checks sit in the callback passed with 5, not straight after placement, because the
        // ledger only holds the count once the totem has had its first ticks.
        h.m_177306_(5, () -> {
            try {
                // The distance-2 and distance-3 coated shells round the totem give the expected 2.
                h.m_246336_(ledger.coatedLayers(at) == 2,
                        "within its first ticks the totem counts 2 coated layers into the ledger: "
                                + ledger.coatedLayers(at));
                // the counted layers stay through a tier change
                totem.setTier(3);
                totem.setUpgradeLevel(TotemUpgrades.Buff.OUTPUT, 10);
                // Tier 3 plus Output level 10 is expected to give 13.
                h.m_246336_(TotemRadiation.level(ledger, at) == 13,
                        "the ledger has the totem's level: 3 tier steps and 10 Output levels: "
                                + TotemRadiation.level(ledger, at));
                // Compares against seenAt called directly with level 13 and 2 layers. This shows
                // the stored layer count is still used after the tier change.
                h.m_246336_(
                        TotemRadiation.seenAt(ledger, at) == TotemRadiation.seenAt(13, 2),
                        "and the compass's seen-at distance takes the 2 layers off, kept through the tier change");
            } finally {
                done.run();
            }
            // Runs after the finally block, so cleanup has already happened when the test passes.
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_coating_tin_coats_a_shielding_panel_once(GameTestHelper h) {
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // Three tins, so the stack count after each use shows whether a tin was spent: 3 to 2 for
        // the panel, still 2 on the refused second try, 1 for the window, and still 1 on stone.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TOTEM_RADIATION_COATING.get(), 3));

        BlockPos panel = new BlockPos(1, 1, 1);
        BlockPos window = new BlockPos(2, 1, 1);
        BlockPos stone = new BlockPos(3, 1, 1);
        h.m_177245_(panel, ModBlocks.RADIATION_SHIELDING_PANEL.get());
        h.m_177245_(window, ModBlocks.RADIATION_SHIELDING_WINDOW.get());
        // Ordinary stone, the block that must refuse the coating.
        h.m_177245_(stone, Blocks.f_50069_);

        h.m_246336_(!TotemCoating.coated(h.m_177232_(panel)),
                "a new panel is not coated");

        // first tin coats the panel and uses one
        coat(h, player, panel);
        h.m_246336_(TotemCoating.coated(h.m_177232_(panel)),
                "the tin coats the panel");
        h.m_246336_(player.m_21205_().m_41613_() == 2, "and one tin is used: " + player.m_21205_().m_41613_());

        // a second tin on the coated panel does nothing and takes nothing
        InteractionResult again = coat(h, player, panel);
        // FAIL together with an unchanged count of 2 shows a block that is already coated costs
        // nothing.
        h.m_246336_(again == InteractionResult.FAIL && player.m_21205_().m_41613_() == 2,
                "a coated panel takes no second tin");

        // the window takes it too; stone does not
        coat(h, player, window);
        h.m_246336_(TotemCoating.coated(h.m_177232_(window))
                && player.m_21205_().m_41613_() == 1, "a window takes the coating too");
        // The stone attempt returns FAIL, and the count stays at the 1 left after the window.
        h.m_246336_(coat(h, player, stone) == InteractionResult.FAIL
                && player.m_21205_().m_41613_() == 1, "stone does not take it");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_door_is_coated_whole_with_one_tin_and_does_not_open(GameTestHelper h) {
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // Two tins, so the single use for the whole door can be seen as 2 going to 1.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TOTEM_RADIATION_COATING.get(), 2));

        BlockPos lower = new BlockPos(1, 1, 1);
        BlockPos upper = lower.m_7494_();
        var door = ModBlocks.RADIATION_SHIELDING_DOOR.get().m_49966_();
        // Each half is set with its own half property, forming a shut two-block door without
        // placement logic.
        h.m_177252_(lower, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        h.m_177252_(upper, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));

        // with a coating tin in hand a right-click reaches for the tin,
        // and the door stays shut
        InteractionResult used = h.m_177232_(upper).m_60664_(h.m_177100_(), player,
                InteractionHand.MAIN_HAND, hit(h, upper));
        h.m_246336_(used == InteractionResult.PASS
                        && !h.m_177232_(upper).m_61143_(DoorBlock.f_52727_),
                "with a tin in hand the door hands the click to the tin and stays shut");

        // coating one half coats both, for one tin
        coat(h, player, upper);
        h.m_246336_(TotemCoating.coated(h.m_177232_(lower))
                        && TotemCoating.coated(h.m_177232_(upper)),
                "coating the upper half coats both halves");
        h.m_246336_(player.m_21205_().m_41613_() == 1, "for one tin: " + player.m_21205_().m_41613_());

        // re-coating the lower half is a miss; the door never opened
        h.m_246336_(coat(h, player, lower) == InteractionResult.FAIL, "the lower half is coated already");
        h.m_246336_(!h.m_177232_(lower).m_61143_(DoorBlock.f_52727_),
                "and the door never opened");
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_coated_block_drops_coated_and_is_placed_coated(GameTestHelper h) {
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos panel = new BlockPos(1, 1, 1);
        BlockPos lower = new BlockPos(3, 1, 1);

        // drops are read straight from the block states, with no tool
        h.m_177252_(panel, ModBlocks.RADIATION_SHIELDING_PANEL.get().m_49966_()
                .m_61124_(TotemCoating.COATED, true));
        var door = ModBlocks.RADIATION_SHIELDING_DOOR.get().m_49966_()
                .m_61124_(TotemCoating.COATED, true);
        h.m_177252_(lower, door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        // Only the lower half's drops are taken below, and one coated door item is expected from
        // it.
        h.m_177252_(lower.m_7494_(), door.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));

        List<ItemStack> panelDrops =
                Block.m_49869_(h.m_177232_(panel), h.m_177100_(),
                        h.m_177449_(panel), null);
        List<ItemStack> doorDrops =
                Block.m_49869_(h.m_177232_(lower), h.m_177100_(),
                        h.m_177449_(lower), null);

        h.m_246336_(panelDrops.size() == 1
                        && TotemCoating.coated(panelDrops.get(0)),
                "a coated panel drops a coated panel: " + panelDrops);
        h.m_246336_(doorDrops.size() == 1
                        && TotemCoating.coated(doorDrops.get(0)),
                "a coated door drops a coated door: " + doorDrops);

        // a plain one drops plain: no tag at all, stackable with crafted
        List<ItemStack> plain =
                Block.m_49869_(
                        ModBlocks.RADIATION_SHIELDING_PANEL.get().m_49966_(),
                        h.m_177100_(),
                        h.m_177449_(panel), null);
        h.m_246336_(plain.size() == 1 && plain.get(0).m_41783_() == null,
                "a plain panel drops a plain one with no tag, so it stacks with crafted ones: " + plain);

        // and a coated item placed into the world is coated itself
        BlockPos target = new BlockPos(5, 1, 1);
        // Stone under the target gives the placement a top face to click.
        h.m_177245_(target.m_7495_(), Blocks.f_50069_);
        // A copy is placed, so panelDrops keeps its original stack for the checks above.
        ItemStack coated = panelDrops.get(0).m_41777_();
        player.m_21008_(InteractionHand.MAIN_HAND, coated);
        BlockPos below = h.m_177449_(target.m_7495_());
        ((BlockItem) coated.m_41720_()).m_40576_(new BlockPlaceContext(player,
                InteractionHand.MAIN_HAND, coated, new BlockHitResult(
                Vec3.m_82512_(below).m_82520_(0, 0.5, 0),
                Direction.UP, below, false)));
        h.m_246336_(h.m_177232_(target).m_60713_(ModBlocks.RADIATION_SHIELDING_PANEL.get())
                        && TotemCoating.coated(h.m_177232_(target)),
                "placed again, it is coated: " + h.m_177232_(target));

        // the same for the double-tall door: one item, both halves, coated
        BlockPos doorAt = new BlockPos(7, 1, 1);
        // The same setup as the panel, two blocks to the side, so the door's upper half at (7,2,1)
        // has room.
        h.m_177245_(doorAt.m_7495_(), Blocks.f_50069_);
        ItemStack coatedDoor = doorDrops.get(0).m_41777_();
        player.m_21008_(InteractionHand.MAIN_HAND, coatedDoor);
        BlockPos under = h.m_177449_(doorAt.m_7495_());
        ((BlockItem) coatedDoor.m_41720_()).m_40576_(new BlockPlaceContext(player,
                InteractionHand.MAIN_HAND, coatedDoor, new BlockHitResult(
                Vec3.m_82512_(under).m_82520_(0, 0.5, 0),
                Direction.UP, under, false)));
        // Both halves must be coated, which shows one coated item carries the coating into the
        // upper half too.
        h.m_246336_(TotemCoating.coated(h.m_177232_(doorAt))
                        && TotemCoating.coated(h.m_177232_(doorAt.m_7494_())),
                "a coated door placed again is coated in both halves: "
                        + h.m_177232_(doorAt) + " / " + h.m_177232_(doorAt.m_7494_()));
        h.m_177412_();
    }
}
