package com.tortavik.bsp_core.gametest;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.event.ActiveDimensions;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.score.ScoreAdjust;
import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.totem.LedgerCheck;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemOwner;
import com.tortavik.bsp_core.totem.TotemWipe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Game tests for the network score board, the ledger sweep, the score set by hand and the
// dimension list written into the config.
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class ScoreGameTests {

    /**
     * Every test here uses the same empty structure and runs in one batch. They share the server's
     * ledger and score state, which is why each test undoes what it records in a finally block.
     */
    private static final String EMPTY = "empty";
    private static final String BATCH = "scores";

    private static MinecraftServer server(GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    private static ScoreService.Entry entry(UUID id, String name, int totems, int points, int bestTier) {
        return new ScoreService.Entry(id, name, totems, points, bestTier);
    }

    // ── the board ──────────────────────────────────────────────────────────────

    // Rows from a server not heard from within the timeout are left out of the board.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_board_leaves_out_the_rows_of_a_server_that_went_silent(GameTestHelper h) {
        UUID p = UUID.randomUUID();
        UUID q = UUID.randomUUID();
        UUID r = UUID.randomUUID();
        // The timeout is in seconds. Silent-server rows are 3600 old, twice the timeout, and this
        // server's own last row is 2400 old, which is also past it.
        long timeout = 1800L;

        List<ScoreService.ServerRow> rows = List.of(
                // Pat has one totem here and three on a server that went quiet.
                new ScoreService.ServerRow("BSP-Here", entry(p, "Pat", 1, 1, 0), 5),
                new ScoreService.ServerRow("BSP-Gone", entry(p, "Pat", 3, 3, 0), 3600),

                // Quinn's row on the silent server must leave nothing behind.
                new ScoreService.ServerRow("BSP-Gone", entry(q, "Quinn", 2, 14, 3), 3600),

                // Robin has a row here without a name and a named one on a server still heard from.
                new ScoreService.ServerRow("BSP-Here", entry(r, "", 1, 4, 2), 5),
                new ScoreService.ServerRow("BSP-Alive", entry(r, "Robin", 2, 9, 4), 60),

                // A row of this server itself counts, however old.
                new ScoreService.ServerRow("BSP-Here", entry(q, "Quinn", 1, 2, 1), timeout + 600));

        // Expected totals. Pat is 1 point and 1 totem, because the BSP-Gone row is dropped. Quinn
        // is 2 points, 1 totem and tier 1, from the BSP-Here row alone. Robin is 4 + 9 = 13
        // points, 1 + 2 = 3 totems, best tier max(2, 4) = 4, and takes the only non-empty name.
        List<ScoreService.Entry> board = ScoreService.combine(rows, "BSP-Here", timeout);

        ScoreService.Entry pat = board.stream().filter(e -> e.id().equals(p)).findFirst().orElse(null);
        h.m_246336_(pat != null && pat.points() == 1 && pat.totems() == 1,
                "the silent server's three totems no longer count: " + pat);

        ScoreService.Entry quinn = board.stream().filter(e -> e.id().equals(q)).findFirst().orElse(null);
        h.m_246336_(quinn != null && quinn.points() == 2 && quinn.totems() == 1 && quinn.bestTier() == 1,
                "a row on the silent server adds nothing, not even its best tier: " + quinn);

        ScoreService.Entry robin = board.stream().filter(e -> e.id().equals(r)).findFirst().orElse(null);
        h.m_246336_(robin != null && robin.points() == 13 && robin.totems() == 3
                        && robin.bestTier() == 4 && robin.name().equals("Robin"),
                "servers heard from add up, best tier the highest, the name from a row that has one: " + robin);

        // Sorted by points, highest first: Robin 13, Quinn 2, Pat 1, so Robin must lead.
        h.m_246336_(board.get(0).id().equals(r), "best first");

        // A player heard of only on a silent server has no line at all.
        List<ScoreService.Entry> onlyGone = ScoreService.combine(
                List.of(new ScoreService.ServerRow("BSP-Gone", entry(p, "Pat", 3, 3, 0), 3600)), "BSP-Here", timeout);
        // Dropping rows before grouping means no empty entry is left behind for Pat.
        h.m_246336_(onlyGone.isEmpty(),
                "a player whose only rows are on a silent server is not on the board");

        // And the line between them: counts at the timeout, not a second after.
        h.m_246336_(ScoreService.counts("BSP-Alive", "BSP-Here", timeout, timeout)
                        && !ScoreService.counts("BSP-Alive", "BSP-Here", timeout + 1, timeout),
                "a row counts up to the timeout and not a second after");

        // The timeout has a floor of two minutes.
        h.m_246336_(ScoreService.serverTimeoutSeconds() >= 120,
                "the timeout is at least two minutes: " + ScoreService.serverTimeoutSeconds());

        h.m_177412_();
    }

    // ── the sweep ──────────────────────────────────────────────────────────────

    // The minute check only sees loaded chunks; a totem listed in a chunk nobody loads is left to
    // the sweep, which loads the chunk and forgets the entry if no totem is there.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH, m_177042_ = 400)
    public void the_ledger_sweep_forgets_a_totem_gone_with_a_chunk_nobody_loads(GameTestHelper h) {
        MinecraftServer server = server(h);
        TotemLedger ledger = TotemLedger.get(server);
        UUID owner = UUID.randomUUID();

        // 64 chunks away: not loaded.
        BlockPos far = h.m_177449_(new BlockPos(1, 2, 1)).m_7918_(1024, 0, 1024);
        // The offset is 1024 blocks on x and z, which is 64 chunks of 16. That is far enough that
        // no player or test structure keeps the chunk loaded.
        GlobalPos ghost = GlobalPos.m_122643_(h.m_177100_().m_46472_(), far);
        // If this chunk happened to be loaded, the minute check could drop the entry. The later
        // sweep assertion would then prove nothing.
        h.m_277053_(h.m_177100_().m_46805_(far),
                "the ghost's chunk starts unloaded");

        try {
            // The ledger entry points at a spot where no totem block was ever placed.
            ledger.recordPlaced(owner, ghost, 2);
            h.m_246336_(ScoreService.spots(server).stream().anyMatch(s -> s.owner().equals(owner)),
                    "before the sweep the ghost counts");

            // The minute check only looks at loaded chunks. It can never reach this one.
            LedgerCheck.Result loaded = LedgerCheck.check(server, false);
            h.m_246336_(ledger.placedFor(owner).contains(ghost),
                    "the minute check of loaded chunks cannot see it: " + loaded);

            // The sweep loads the chunk, finds no totem, and the entry goes.
            boolean gone = false;
            // The second argument caps how many entries one sweep call checks. The ledger can hold
            // entries from other tests, so this one may need several calls to be reached. The loop
            // gives up after 50 rounds of 8, and the assertion below then fails.
            for (int round = 0; round < 50 && !gone; round++) {
                LedgerCheck.sweep(server, 8);
                gone = !ledger.placedFor(owner).contains(ghost);
            }
            h.m_246336_(gone, "the sweep loaded its chunk, found no totem there and forgot the entry");
            h.m_246336_(ScoreService.spots(server).stream().noneMatch(s -> s.owner().equals(owner)),
                    "and it counts for nobody");

            // A sweep of 0 turns it off.
            h.m_246336_(LedgerCheck.sweep(server, 0).checked() == 0, "a sweep of 0 (turned off) loads nothing");
        } finally {
            // Removes the entry even if an assertion above failed, so a stale ghost does not count
            // for later tests in the batch.
            ledger.recordRemoved(ghost);
        }

        h.m_177412_();
    }

    // A totem listed in a world this server does not have stays in the ledger but counts for
    // nobody here.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_totem_listed_in_a_world_this_server_lacks_counts_for_nobody(GameTestHelper h) {
        MinecraftServer server = server(h);
        TotemLedger ledger = TotemLedger.get(server);
        UUID owner = UUID.randomUUID();
        // A dimension key that this server does not load.
        ResourceKey<Level> world = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("bsp_core", "gametest_gone_world"));
        GlobalPos lost = GlobalPos.m_122643_(world, new BlockPos(10, 64, 10));

        try {
            // The entry is recorded with a tier of 4. Its points must still count nowhere, because
            // the world is absent.
            ledger.recordPlaced(owner, lost, 4);
            h.m_246336_(ledger.placedFor(owner).contains(lost),
                    "the ledger keeps the entry, in case the world comes back");
            h.m_246336_(ScoreService.spots(server).stream().noneMatch(s -> s.owner().equals(owner)),
                    "but the board and the admin panel do not count it");
            h.m_246336_(ScoreService.local(server).stream().noneMatch(e -> e.id().equals(owner)),
                    "no line on the board");
            h.m_246336_(ScoreService.explain(server, owner).stream()
                            .anyMatch(l -> l.contains("worlds this server does not have")),
                    "score why says why: " + ScoreService.explain(server, owner));

            // The sweep cannot load a world that is not there, so it leaves the entry alone.
            LedgerCheck.sweep(server, 8);
            h.m_246336_(ledger.placedFor(owner).contains(lost),
                    "the sweep leaves it alone (it cannot load a world that is not there)");
        } finally {
            ledger.recordRemoved(lost);
        }
        h.m_177412_();
    }

    // ── the score a player sets by hand, and a player's score wiped ────────────

    // A totem wipe also clears the score set by hand, so the fresh totem's points are the whole score.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_totem_wipe_clears_the_score_set_by_hand(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        UUID away = UUID.randomUUID();
        BlockPos placedAt = new BlockPos(3, 1, 3);

        try {
            // Gives the player a hand-set score of 3 before the wipe.
            ScoreAdjust.add(server, a.m_20148_(), 3, "test", r -> {});
            h.m_246336_(ScoreAdjust.of(server, a.m_20148_()) == 3, "a score set by hand before the wipe");

            // The wipe clears it, so the fresh totem's points are the whole score.
            TotemWipe.Result r = TotemWipe.wipe(a);
            // The wipe must both report clearing and leave the hand-set score at 0.
            h.m_246336_(r.scoreCleared() && ScoreAdjust.of(server, a.m_20148_()) == 0,
                    "the wipe clears it, so the fresh totem's points are the whole score: " + r);

            // The board shows the totem's points alone.
            h.m_177245_(placedAt, ModBlocks.SHATTER_TOTEM.get());
            ((ShatterTotemBlockEntity) h.m_177347_(placedAt))
                    .setOwner(new TotemOwner(a.m_20148_(), a.m_36316_().getName()));
            // The board is only rebuilt on refresh. Without this call the assertion would read the
            // old board.
            ScoreService.refresh(server);
            // Expected points equal tierPoints(0) exactly. A leftover hand-set score of 3 would
            // push the total past that.
            h.m_246336_(ScoreService.local(server).stream().anyMatch(e -> e.id().equals(a.m_20148_())
                            && e.points() == ScoreService.tierPoints(0)),
                    "the board shows the totem's points alone, nothing set by hand on top: "
                            + ScoreService.local(server));

            // With nothing set, the wipe reports that it did not clear anything.
            TotemWipe.Result again = TotemWipe.wipe(a);
            // A second wipe finds no hand-set score, so scoreCleared must be false.
            h.m_277053_(again.scoreCleared(), "with nothing set, the wipe reports nothing cleared");

            // And /bsp totem forget clears it too, for a player who is not online.
            ScoreAdjust.add(server, away, 5, "test", x -> {});
            h.m_246336_(TotemWipe.forget(server, away).scoreCleared()
                            && ScoreAdjust.of(server, away) == 0,
                    "/bsp totem forget clears it too, for an offline player");
        } finally {
            ScoreAdjust.clear(server, a.m_20148_(), "test", r -> {});
            ScoreAdjust.clear(server, away, "test", r -> {});
            TotemLedger afterTest = TotemLedger.get(server);
            // The wipe hands the player fresh totems. Each one is taken back, and its id is
            // forgotten in the ledger so it does not outlive the test. A stack without an id is
            // skipped.
            for (ItemStack fresh : TotemInventories.removeAll(a)) {
                UUID id = TotemIdentity.id(fresh);
                if (id != null) afterTest.forget(id);
            }
            // Also drops the player's granted record, so a later wipe in the batch starts from
            // nothing granted.
            afterTest.clearGranted(a.m_20148_());
            // The owner is cleared before the block is replaced with air.
            if (h.m_177347_(placedAt) instanceof ShatterTotemBlockEntity totem) totem.setOwner(null);
            h.m_177245_(placedAt, Blocks.f_50016_);
            // Rebuilds the board so later tests do not see this player's row.
            ScoreService.refresh(server);
        }
        h.m_177412_();
    }

    // The first start writes the list of this server's dimensions into the config file, under
    // [restrictions].
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_config_lists_every_dimension_this_server_has(GameTestHelper h) throws IOException {
        MinecraftServer server = server(h);
        // The names are the server's dimension ids, such as "minecraft:overworld".
        List<String> active = ActiveDimensions.names(server);
        h.m_246336_(active.contains("minecraft:overworld") && active.contains("minecraft:the_nether")
                        && active.contains("minecraft:the_end"),
                "the three vanilla worlds: " + active);

        // What the game believes now is what is in the file, not only what is in memory.
        h.m_246336_(BSPConfig.ACTIVE_DIMENSIONS.get().equals(active),
                "the start wrote them into the config: " + BSPConfig.ACTIVE_DIMENSIONS.get());
        // The server config sits in the world's serverconfig folder under bsp_core-server.toml.
        // Reading it back checks what is on disk, not the in-memory value.
        Path file = server.m_129843_(new LevelResource("serverconfig"))
                .resolve("bsp_core-server.toml");
        try (CommentedFileConfig read = CommentedFileConfig.of(file)) {
            read.load();
            // "restrictions.activeDimensions" is the activeDimensions key inside the
            // [restrictions] table.
            List<String> inFile = read.get("restrictions.activeDimensions");
            h.m_246336_(active.equals(inFile),
                    "and into the file an admin edits, under [restrictions]: " + inFile + " in " + file);
        }

        // Names that are not loaded are picked out, and an unchanged list is not written again.
        long written = Files.getLastModifiedTime(file).toMillis();
        // missing returns the given names that are not active, in the order given. The misspelt
        // "minecraft:the_nethr" and the unloaded twilight forest name are both kept. The overworld
        // is dropped.
        h.m_246336_(ActiveDimensions.missing(List.of("minecraft:overworld", "minecraft:the_nethr",
                        "twilightforest:twilight_forest"), active).equals(
                        List.of("minecraft:the_nethr", "twilightforest:twilight_forest")),
                "a misspelt or missing name is picked out for the warning");
        // write returns the list it settled on. An unchanged modification time shows that the file
        // was not rewritten when the list was already the same.
        h.m_246336_(ActiveDimensions.write(server).equals(active)
                        && Files.getLastModifiedTime(file).toMillis() == written,
                "an unchanged list is not written again");
        h.m_177412_();
    }

    // Score why lists the board's line, what the totems here give and where they stand, and the
    // score set by hand.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void score_why_shows_the_totems_here_and_the_score_set_by_hand(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer a = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos pos = new BlockPos(2, 1, 2);
        // The points one tier-0 totem gives. The expected texts below are built from it.
        int one = ScoreService.tierPoints(0);

        try {
            h.m_177245_(pos, ModBlocks.SHATTER_TOTEM.get());
            ((ShatterTotemBlockEntity) h.m_177347_(pos)).setOwner(
                    new TotemOwner(a.m_20148_(), a.m_36316_().getName()));
            // The total is set to one + 3, so the hand-set part rides 3 above the single totem's
            // points. That is the +3 that score why must report.
            ScoreAdjust.set(server, a.m_20148_(), one + 3, "test", r -> {});
            ScoreService.refresh(server);

            List<String> why = ScoreService.explain(server, a.m_20148_());
            // The first line must be the board's total, one + 3, with a count of 1 totem.
            h.m_246336_(why.get(0).contains((one + 3) + " points on the board")
                            && why.get(0).contains("1 totem"),
                    "the board's line first: " + why);
            h.m_246336_(why.stream().anyMatch(l -> l.contains("1 placed, 0 carried, " + one + " points")),
                    "what the totems here give: " + why);
            h.m_246336_(why.stream().anyMatch(l -> l.contains("Tier I at")),
                    "and where they stand: " + why);
            h.m_246336_(why.stream().anyMatch(l -> l.contains("Set by hand: +3")),
                    "the score set by hand riding on top: " + why);

            // Clearing the hand-set score then refreshing must bring the board back to the totem's
            // points alone.
            ScoreAdjust.clear(server, a.m_20148_(), "test", r -> {});
            ScoreService.refresh(server);
            h.m_246336_(ScoreService.explain(server, a.m_20148_()).stream()
                            .anyMatch(l -> l.equals("No score set by hand.")),
                    "cleared, it says so");
            // board() is read after refresh, so it must no longer include the +3.
            h.m_246336_(ScoreService.board().stream().anyMatch(
                            e -> e.id().equals(a.m_20148_()) && e.points() == one),
                    "and the board is the totems' points again");
        } finally {
            ScoreAdjust.clear(server, a.m_20148_(), "test", r -> {});
            if (h.m_177347_(pos) instanceof ShatterTotemBlockEntity totem) totem.setOwner(null);
            h.m_177245_(pos, Blocks.f_50016_);
            ScoreService.refresh(server);
        }
        h.m_177412_();
    }
}
