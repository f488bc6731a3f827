/*
 * Game tests that build a 4×4×4 tank shell at a fixed spot in the template and check the spawn
 * rule by posting Forge SpawnPlacementCheck events for a zombie. Each test first calls buildTank.
 * Most tests then call master, which asserts that the tank formed and that it has a master. They
 * then compare the event result from placement against DENY. The cases are inside a formed tank,
 * on its roof, a spawn egg, a box with one block removed, and a Spawn Grate on a face or on an
 * edge.
 */
package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.chamber.ChamberSpawns;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.tank.TankBlock;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The inside of a formed tank gets no natural mob spawns.
 *
 * One tank at a fixed spot in the template; every test rebuilds its shape.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class TankSpawnGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "tank_spawn";
    /**
     * The lowest corner of the shell, relative to the template; every shell block sits at an
     * offset of 0 to SIDE-1 from here on each axis.
     */
    private static final BlockPos TANK = new BlockPos(9, 1, 9);
    /**
     * A side of 4 leaves a 2×2×2 interior at offsets 1 and 2, which buildTank never places.
     */
    private static final int SIDE = 4;

    /** The 4³ shell: casing on the edges, glass on the faces, and a Spawn Grate at {@code grate} (if any). */
    private static void buildTank(GameTestHelper h, BlockPos o, @Nullable BlockPos grate) {
        for (int x = 0; x < SIDE; x++)
            for (int y = 0; y < SIDE; y++)
                for (int z = 0; z < SIDE; z++) {
                    // Counts how many axes sit on the boundary: 0 is interior and is skipped, 1 is
                    // a face and gets glass, and 2 or 3 is an edge or corner and gets casing. For
                    // example, (1,0,1) gives 1, (1,0,0) gives 2 and (0,0,0) gives 3.
                    int edges = (x == 0 || x == SIDE - 1 ? 1 : 0) + (y == 0 || y == SIDE - 1 ? 1 : 0)
                            + (z == 0 || z == SIDE - 1 ? 1 : 0);
                    BlockPos p = o.m_7918_(x, y, z);
                    if (edges > 0) {
                        // The grate test comes first, so a grate replaces whatever would have gone
                        // there. When grate is null, p.equals(null) is false and no grate is
                        // placed.
                        Block b = p.equals(grate) ? ModBlocks.SPAWN_GRATE.get()
                                : edges >= 2 ? ModBlocks.TANK_CASING.get() : ModBlocks.TANK_GLASS.get();
                        h.m_177245_(p, b);
                    }
                }
    }

    private static boolean formed(GameTestHelper h) {
        // Only the FORMED state of the block at the TANK corner is read; that corner is casing
        // because all three of its axes are on the boundary.
        return h.m_177100_().m_8055_(h.m_177449_(TANK)).m_61143_(TankBlock.FORMED);
    }

    private static TankPartBlockEntity master(GameTestHelper h) {
        h.m_246336_(formed(h), "the tank formed");
        // If the block entity at TANK is not a TankPartBlockEntity, m stays null and the next
        // assertion fails with its message.
        TankPartBlockEntity m = h.m_177347_(TANK) instanceof TankPartBlockEntity t ? t.masterEntity() : null;
        h.m_246336_(m != null && m.isMaster(), "the tank has a master");
        return m;
    }

    /** What the spawn rules decide for a natural zombie spawn here. */
    private static net.minecraftforge.eventbus.api.Event.Result placement(GameTestHelper h, BlockPos rel) {
        ServerLevel sl = h.m_177100_();
        // A natural-spawn check at the absolute position. Posting it lets any registered listener
        // set the result, and DENY is read as refused.
        MobSpawnEvent.SpawnPlacementCheck event = new MobSpawnEvent.SpawnPlacementCheck(EntityType.f_20501_,
                sl, MobSpawnType.NATURAL, h.m_177449_(rel), sl.m_213780_(), true);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void no_mob_spawns_naturally_inside_a_formed_tank(GameTestHelper h) {
        buildTank(h, TANK, null);
        // (1,0,1) is glass on the bottom face, and the checks start from it.
        BlockPos floor = TANK.m_7918_(1, 0, 1); // the bottom face, inside
        BlockPos inside = floor.m_7494_();
        // The y offset SIDE is one past the top face at y=3, so this cell lies outside the shell.
        BlockPos roof = TANK.m_7918_(1, SIDE, 1);

        h.m_177361_(() -> {
            master(h);
            ServerLevel sl = h.m_177100_();
            BlockPos at = h.m_177449_(inside);

            // without the rule this place is a normal spawn spot
            h.m_246336_(NaturalSpawner.m_47051_(SpawnPlacements.Type.ON_GROUND, sl, at, EntityType.f_20501_),
                    "the inside is a place a zombie could stand");
            // The ChamberSpawns query is asserted directly as well as through the event, so both
            // the query and the event outcome are covered.
            h.m_246336_(ChamberSpawns.insideFormedTank(sl, at), "it is inside a formed tank");
            h.m_246336_(placement(h, inside) == net.minecraftforge.eventbus.api.Event.Result.DENY,
                    "so a natural spawn there is refused");
            h.m_246336_(placement(h, inside.m_7494_()) == net.minecraftforge.eventbus.api.Event.Result.DENY,
                    "higher up inside too");

            // the roof belongs to the outside, that is not the tank's business
            h.m_277053_(ChamberSpawns.insideFormedTank(sl, h.m_177449_(roof))
                    || placement(h, roof) == net.minecraftforge.eventbus.api.Event.Result.DENY,
                    "on the roof is outside: left to the game");

            // only natural spawns: a spawn egg in a tank is a player's choice
            MobSpawnEvent.SpawnPlacementCheck spawner = new MobSpawnEvent.SpawnPlacementCheck(EntityType.f_20501_,
                    sl, MobSpawnType.SPAWN_EGG, at, sl.m_213780_(), true);
            // Same zombie and position as the natural check, but with SPAWN_EGG as the type; any
            // result other than DENY passes.
            MinecraftForge.EVENT_BUS.post(spawner);
            h.m_246336_(spawner.getResult() != net.minecraftforge.eventbus.api.Event.Result.DENY,
                    "a spawn egg is not a natural spawn");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_block_put_inside_still_counts_as_inside(GameTestHelper h) {
        buildTank(h, TANK, null);
        // (1,1,1) is the lowest interior cell, so the block placed there sits inside the shell.
        BlockPos stand = TANK.m_7918_(1, 1, 1);
        h.m_177361_(() -> {
            master(h);
            // a block placed inside: the space above it still counts as inside
            h.m_177245_(stand, Blocks.f_50069_);
            h.m_246336_(placement(h, stand.m_7494_()) == net.minecraftforge.eventbus.api.Event.Result.DENY,
                    "standing on a stone inside is still inside");
            // The cell at stand is overwritten once the assertion has passed.
            h.m_177245_(stand, Blocks.f_50016_);
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void an_unformed_box_is_left_to_the_game(GameTestHelper h) {
        buildTank(h, TANK, null);
        // (1,1,0) has one boundary axis, so it is face glass; removing it leaves the shell
        // incomplete.
        BlockPos glass = TANK.m_7918_(1, 1, 0); // the front face, one block gone
        BlockPos inside = TANK.m_7918_(1, 1, 1);
        h.m_177361_(() -> {
            // Asserting the master before the removal proves the tank was formed, so the later
            // not-formed check shows that the removal unformed it.
            master(h);
            h.m_177245_(glass, Blocks.f_50016_);
            h.m_277053_(formed(h), "one block out: no tank");
            h.m_246336_(placement(h, inside) != net.minecraftforge.eventbus.api.Event.Result.DENY,
                   "a box that is not a tank does not stop spawns");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_spawn_grate_makes_the_tank_a_chamber(GameTestHelper h) {
        // (1,2,0) has exactly one boundary axis, so the grate takes the place of face glass.
        BlockPos grate = TANK.m_7918_(1, 2, 0); // on a face, not an edge
        buildTank(h, TANK, grate);
        h.m_177361_(() -> {
            TankPartBlockEntity m = master(h);
            h.m_246336_(m.chamber(), "a tank with a Spawn Grate is a Mob Chamber");
            // Checks the boolean "Chamber" in the entity's saved tag, not just the in-memory
            // state.
            h.m_246336_(m.m_187482_().m_128471_("Chamber"), "and saves as one");
            h.m_246336_(placement(h, TANK.m_7918_(1, 1, 1)) == net.minecraftforge.eventbus.api.Event.Result.DENY,
                    "a chamber gets no natural spawns either");

            // grate back to glass: a plain tank, no grates anywhere
            h.m_177245_(grate, ModBlocks.TANK_GLASS.get());
            // The master is fetched and checked again after the grate becomes glass, and chamber
            // must then be false.
            TankPartBlockEntity again = master(h);
            h.m_277053_(again.chamber(), "glass in its place: a plain tank again");
        });
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_spawn_grate_goes_on_a_face_not_an_edge(GameTestHelper h) {
        // (1,0,0) has two boundary axes, so the grate stands where casing would go.
        BlockPos edge = TANK.m_7918_(1, 0, 0); // the bottom-front edge
        buildTank(h, TANK, edge);
        h.m_177306_(5, () -> {
            h.m_277053_(formed(h), "a Spawn Grate on an edge leaves the box unformed");
            // Casing here restores the exact grate-free shell, which must form as a plain tank.
            h.m_177245_(edge, ModBlocks.TANK_CASING.get());
            h.m_246336_(formed(h) && !master(h).chamber(), "casing on the edge: a plain tank");
            h.m_177412_();
        });
    }
}
