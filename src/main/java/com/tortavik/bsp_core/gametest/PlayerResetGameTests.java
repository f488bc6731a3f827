package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.admin.LoginSettle;
import com.tortavik.bsp_core.admin.PlayerReset;
import com.tortavik.bsp_core.admin.PlayerResetLedger;
import com.tortavik.bsp_core.admin.PlayerResetRow;
import com.tortavik.bsp_core.api.event.PlayerResetEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.DailyReward;
import com.tortavik.bsp_core.compass.CompassCooldowns;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.lottery.LotteryLedger;
import com.tortavik.bsp_core.lottery.LotteryPlayer;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;
import com.tortavik.bsp_core.totem.NewPlayerProtection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Proof for the one shared wipe of a player's own state ({@link PlayerReset}). They pin that
 * everything a player owns is one switch: the items they carry and wear, the ender chest, XP,
 * effects, statistics, the protection levels of this server (via the mods hearing
 * {@link PlayerResetEvent.Forgotten}), the compass wait, the lottery entry, the daily reward
 * day — and the bank balance, back to the starting pieces. The one thing asserted to survive is
 * another mod's data on the same persistent tag.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class PlayerResetGameTests {

    private static final String BATCH = "player_data";

    private static MinecraftServer server(GameTestHelper h) {
        return h.m_177100_().m_7654_();
    }

    /** Every {@link PlayerResetEvent} fired while {@code body} runs. */
    private static List<PlayerResetEvent> heard(Runnable body) {
        List<PlayerResetEvent> out = new ArrayList<>();
        // The method reference is held in one variable so the very instance that was registered is
        // the one unregistered; a second out::add would be a different object.
        Consumer<PlayerResetEvent> l = out::add;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerResetEvent.class, l);
        try {
            body.run();
        } finally {
            // Unregistering in finally keeps a failing body from leaving the listener on the
            // shared bus, where it would go on collecting events from later tests.
            MinecraftForge.EVENT_BUS.unregister(l);
        }
        return out;
    }

    /**
     * A veteran: everything on them, in the stores, for the proof to find gone.
     */
    private static ServerPlayer veteran(GameTestHelper h) {
        ServerPlayer p = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        MinecraftServer server = server(h);
        UUID id = p.m_20148_();
        // What they carry and wear.
        p.m_150109_().m_36054_(new ItemStack(Items.f_42415_, 12));
        p.m_150109_().f_35975_.set(3, new ItemStack(Items.f_42468_));
        p.m_36327_().m_6836_(0, new ItemStack(Items.f_42616_, 5));
        p.m_9174_(30);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 6000));
        p.m_36222_(Stats.f_12926_, 40);
        // Per-player persistence: BSP-Core's keys (the Recall wait) go; another mod's stay.
        var persisted = PlayerPersistent.get(p);
        persisted.m_128344_("bsp_core:TotemGranted", (byte) 1);
        persisted.m_128356_("bsp_core:RecallReadyAt", System.currentTimeMillis() + 3600000L);
        persisted.m_128359_("othermod:kept", "yes");
        // BSP-Core's own records on this server.
        NewPlayerProtection.get(server).raise(id, 5, 6000L);
        CompassCooldowns.get(server).start(id, System.currentTimeMillis() + 3600000L);
        LotteryLedger.get(server).seen(new LotteryPlayer(id, p.m_36316_().getName(),
                System.currentTimeMillis(), Set.of(), false, ""));
        // The daily reward day — a reset ends the life, so today's gift is paid again, as at a
        // first login.
        DailyReward.Days.get(server).paid(id, 20_000L);
        // A bank balance for the reset to undo.
        Bank.set(server, id, 123_456L, "test", r -> {});
        return p;
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 40)
    public void player_reset_makes_an_online_player_new_and_keeps_other_mods_data(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer p = veteran(h);
        UUID id = p.m_20148_();
        String name = p.m_36316_().getName();

        // A one-slot array lets the callback hand back its report, and the checks below rely on it
        // having been filled before reset returns.
        PlayerReset.Report[] report = new PlayerReset.Report[1];
        List<PlayerResetEvent> events = heard(() ->
                PlayerReset.reset(server, id, name, "test admin", p, r -> report[0] = r));
        h.m_246336_(report[0] != null && report[0].ok(),
                "the reset is done at once on one server: "
                        + (report[0] == null ? "no answer" : report[0].failure()));
        // If the check above fails it ends the test, so report[0] is never null here.
        h.m_246336_(report[0].here().carriedCleared(), "the online, settled player is wiped at once");

        // The carried database — all of it.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            h.m_246336_(!s.m_150930_(Items.f_42415_) && !s.m_150930_(Items.f_42468_),
                    "the old items are gone (slot " + i + ": " + s + ")");
        }
        h.m_246336_(p.m_36327_().m_7983_(), "the ender chest is empty");

        // The other per-player databases.
        h.m_246336_(p.f_36078_ == 0 && p.m_21220_().isEmpty(), "no XP and no effects");
        h.m_246336_(p.m_8951_().m_13015_(
                Stats.f_12988_.m_12902_(Stats.f_12926_)) == 0, "the statistics are back to 0");
        var persisted = PlayerPersistent.get(p);
        h.m_246336_("yes".equals(persisted.m_128461_("othermod:kept")),
                "another mod's key is kept");
        h.m_246336_(!persisted.m_128441_("bsp_core:RecallReadyAt"),
                "BSP-Core's old keys are gone (the Recall wait)");
        // The ResetAt stamp is what keeps due() false, so a later settle cannot wipe them a second
        // time.
        h.m_246336_(persisted.m_128454_("bsp_core:ResetAt") > 0L && !PlayerReset.due(p),
                "the reset is stamped as done on the player");

        // This server's records — and the mods forgetting their own.
        h.m_246336_(NewPlayerProtection.get(server).rung(id) == -1
                        && NewPlayerProtection.get(server).minutes(id) == 0L,
                "the protection memory is forgotten");
        h.m_246336_(CompassCooldowns.get(server).until(id) == 0L, "the compass wait is gone");
        h.m_246336_(LotteryLedger.get(server).since(0L).stream()
                        .noneMatch(e -> e.id().equals(id)), "the lottery entry is gone");
        // Today's day is paid again after the reset, so the check is only that the old 20 000 is
        // gone, not a specific new value.
        h.m_246336_(DailyReward.Days.get(server).last(id) != 20_000L,
                "the old daily reward day is gone (today's is paid as at a first login)");

        // The bank starts over: the starting pieces, plus today's reward.
        long starting = BSPConfig.getOr(BSPConfig.BANK_STARTING_PIECES, 500);
        long pieces = Bank.pieces(server, id);
        // The balance is at least, not exactly, the starting pieces because today's reward may be
        // added; 500 is used when the config has no value.
        h.m_246336_(pieces != 123_456L && pieces >= starting,
                "the bank starts over with the starting pieces (and today's reward): " + pieces);

        // The other mods heard it, as the origin.
        h.m_246336_(events.stream().anyMatch(e -> e instanceof PlayerResetEvent.Forgotten f
                        && f.isOrigin() && f.getPlayer().equals(id) && "test admin".equals(f.getBy())),
                "the sister mods hear Forgotten, as the origin");
        h.m_246336_(events.stream().anyMatch(e -> e instanceof PlayerResetEvent.Cleared c
                        && c.getEntity() == p),
                "and Cleared for the wiped player");

        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 40)
    public void player_reset_of_an_offline_player_wipes_them_at_their_next_settle_once(GameTestHelper h) throws Exception {
        MinecraftServer server = server(h);
        ServerPlayer p = veteran(h);
        UUID id = p.m_20148_();

        // An offline player: their statistics file here must be moved aside, and the wipe queued
        // for their own settle.
        Path stats = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78175_)
                .resolve(id + ".json");
        Files.createDirectories(stats.getParent());
        // A minimal stats file, just so there is a file to move aside.
        Files.writeString(stats, "{\"stats\":{},\"DataVersion\":3465}");

        PlayerResetRow row = new PlayerResetRow(id, p.m_36316_().getName(),
                System.currentTimeMillis(), "test admin");
        PlayerReset.Applied applied = PlayerReset.apply(server, row, false, null);
        // Only the stats file was written, so exactly one move is expected.
        h.m_246336_(applied.filesMoved() == 1 && !Files.exists(stats),
                "their statistics file here is moved aside");
        // The folder name is id and resetMs, so each reset of the same player gets its own place
        // for the moved files.
        Path aside = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)
                .resolve("bsp_core_player_resets")
                .resolve(id + "-" + row.resetMs()).resolve("stats.json");
        h.m_246336_(Files.isRegularFile(aside), "into bsp_core_player_resets, not deleted");

        // Once: a second attempt for the same row does nothing.
        PlayerReset.Applied again = PlayerReset.apply(server, row, false, null);
        // Applying the same row again must move no file, drop no totem and clear nothing, so a row
        // heard twice is harmless.
        h.m_246336_(again.filesMoved() == 0 && again.totems() == 0
                        && !again.carriedCleared() && !again.rankUp(),
                "the same reset again does nothing");

        // A later login wipes their databases too — here their items and XP stand in for them.
        h.m_246336_(PlayerReset.due(p), "the wipe is due at their next settle");
        List<PlayerResetEvent> events = heard(() ->
                h.m_246336_(PlayerReset.onSettle(p), "the settle wipes them"));
        h.m_246336_(p.m_36327_().m_7983_() && p.f_36078_ == 0,
                "what they carry is gone");
        h.m_246336_(events.stream().anyMatch(e -> e instanceof PlayerResetEvent.Cleared),
                "the sister mods hear Cleared");
        // Once, per life: a later settle starts nothing.
        p.m_150109_().m_36054_(new ItemStack(Items.f_42406_, 3));
        // The three items were added after the wipe, so a count of 3 proves the second settle
        // cleared nothing.
        h.m_246336_(!PlayerReset.onSettle(p) && p.m_150109_().m_18947_(Items.f_42406_) == 3,
                "a later settle wipes nothing");

        // The moved file and its per-reset folder are removed so reruns do not leave them behind.
        Files.deleteIfExists(aside);
        Files.deleteIfExists(aside.getParent());
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void player_reset_older_than_this_servers_record_never_touches_the_player(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer p = veteran(h);
        long now = System.currentTimeMillis();
        // A reset from a day ago, older than this server's record.
        PlayerResetRow old = new PlayerResetRow(p.m_20148_(), p.m_36316_().getName(), now - 86_400_000L, "test admin");
        PlayerResetLedger ledger = PlayerResetLedger.get(server);
        long since = ledger.since();
        // The ledger is server state shared by the batch, so the old value is kept and put back in
        // finally.
        ledger.since(now - 60_000L);
        try {
            List<PlayerResetEvent> events = heard(() -> PlayerReset.fromNetwork(server, old));
            // Neither Forgotten nor Cleared may fire for a reset older than the record.
            h.m_246336_(events.isEmpty(), "a reset made before this server joined is not applied");
            h.m_246336_(!PlayerReset.due(p) && !PlayerReset.onSettle(p),
                    "and never wipes them at a login");
            h.m_246336_(p.m_150109_().m_18947_(Items.f_42415_) == 12
                            && NewPlayerProtection.get(server).minutes(p.m_20148_()) == 6000L,
                    "their items and records stay");
            // A reset only 30 s older than the record is still applied.
            PlayerResetRow fresh = new PlayerResetRow(p.m_20148_(), p.m_36316_().getName(),
                    now - 90_000L, "test admin");
            h.m_246336_(!heard(() -> PlayerReset.fromNetwork(server, fresh)).isEmpty()
                            && PlayerReset.due(p),
                    "a reset 30 s older than the record is applied");
        } finally {
            ledger.since(since);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void player_reset_reaching_a_server_late_spares_a_player_already_wiped_elsewhere(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer p = veteran(h);
        long resetMs = System.currentTimeMillis() - 10_800_000L; // three hours ago
        // They were already wiped for this reset: what they carry now is theirs.
        PlayerPersistent.get(p).m_128356_("bsp_core:ResetAt", resetMs);
        PlayerResetLedger ledger = PlayerResetLedger.get(server);
        long since = ledger.since();
        // The record starts 600 001 ms, ten minutes and 1 ms, before the reset, so the row falls
        // inside this server's record and is applied rather than skipped.
        ledger.since(resetMs - 600000L - 1L); // the record reaches further back
        try {
            List<PlayerResetEvent> events = heard(() -> {
                PlayerReset.Applied applied = PlayerReset.apply(server,
                        new PlayerResetRow(p.m_20148_(), p.m_36316_().getName(), resetMs, "test admin"),
                        false, p);
                h.m_246336_(!applied.carriedCleared() && applied.filesMoved() == 0,
                        "nothing they carry is wiped");
            });
            h.m_246336_(ledger.latest(p.m_20148_()) != null
                            && events.stream().anyMatch(e -> e instanceof PlayerResetEvent.Forgotten),
                    "the late reset is applied here");
            // And a later login does not wipe them: the new life already began.
            h.m_246336_(p.m_150109_().m_18947_(Items.f_42415_) == 12
                            && !p.m_36327_().m_7983_() && p.f_36078_ == 30,
                    "their new things stay");
            h.m_246336_(!PlayerReset.due(p) && !PlayerReset.onSettle(p),
                    "and no login wipes them");
        } finally {
            ledger.since(since);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void player_reset_heard_again_leaves_the_files_of_a_player_who_played_here_since(GameTestHelper h) throws Exception {
        MinecraftServer server = server(h);
        // A player file already stamped with this same reset: they played here since.
        UUID id = UUID.randomUUID();
        long resetMs = System.currentTimeMillis();
        CompoundTag stored = new CompoundTag();
        stored.m_128356_("bsp_core:ResetAt", resetMs);     // already stamped with this reset: kept
        CompoundTag forge = new CompoundTag();
        // The stamp is nested as ForgeData, then PlayerPersisted, which is where apply is expected
        // to read it from an offline player's file.
        forge.m_128365_("PlayerPersisted", stored);
        CompoundTag root = new CompoundTag();
        root.m_128365_("ForgeData", forge);
        Path dat = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78176_)
                .resolve(id + ".dat");
        Files.createDirectories(dat.getParent());
        NbtIo.m_128944_(root, dat.toFile());
        try {
            // A null player means offline, so only the files on disk are in play here.
            PlayerReset.Applied applied = PlayerReset.apply(server,
                    new PlayerResetRow(id, "bsp_test_again", resetMs, "test admin"), false, null);
            h.m_246336_(applied.filesMoved() == 0 && Files.isRegularFile(dat),
                    "their newer file stays where it is");
        } finally {
            Files.deleteIfExists(dat);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void player_reset_of_a_dead_player_wipes_them_at_the_respawn(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer p = veteran(h);
        p.m_21153_(0.0F); // they are dead
        PlayerReset.Applied applied = PlayerReset.apply(server,
                new PlayerResetRow(p.m_20148_(), p.m_36316_().getName(),
                        System.currentTimeMillis(), "test admin"), false, p);
        // The dead entity is replaced at respawn, so nothing is wiped on it and the wipe stays
        // due.
        h.m_246336_(!applied.carriedCleared() && applied.filesMoved() == 0,
                "a dead player is not wiped on the dead entity");

        // The respawned entity carries them and their dbs, not the old pile — the respawn's own
        // settle wipes them.
        ServerPlayer back = MockPlayers.respawned(h, p);
        // The item goes on the new entity, so an empty ender chest afterwards proves the wipe ran
        // on it and not on the dead one.
        back.m_36327_().m_6836_(0, new ItemStack(Items.f_42616_, 5)); // what they respawn with
        h.m_246336_(PlayerReset.due(back), "the wipe is due on the respawned entity");
        // false means the respawn is not a return from the End, so this is an ordinary death
        // respawn.
        LoginSettle.onRespawn(new PlayerEvent.PlayerRespawnEvent(back, false));
        h.m_246336_(!PlayerReset.due(back) && back.m_36327_().m_7983_(),
                "the respawn's settle wipes them");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 40)
    public void player_reset_passes_a_team_lead_on_before_the_leader_leaves(GameTestHelper h) {
        MinecraftServer server = server(h);
        ServerPlayer leader = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        ServerPlayer member = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        // The nanoTime suffix, 0 to 99 999, keeps the team name from colliding with a team left by
        // an earlier run.
        h.m_246336_(Teams.create(leader, "Reset" + System.nanoTime() % 100_000,
                ChatFormatting.AQUA).ok(), "a team");
        h.m_246336_(Teams.invite(leader, member).ok() && Teams.accept(member).ok(),
                "with a member");

        PlayerReset.Report[] report = new PlayerReset.Report[1];
        PlayerReset.reset(server, leader.m_20148_(), leader.m_36316_().getName(), "test admin",
                leader, r -> report[0] = r);
        h.m_246336_(report[0] != null && report[0].ok() && report[0].team().startsWith("left team"),
                "the leader leaves: "
                        + (report[0] == null ? "no answer" : report[0].team() + report[0].failure()));
        // The lead passed, the team stands — and the reset player is in none.
        Team team = Teams.teamOf(server, member.m_20148_());
        h.m_246336_(team != null && team.isLeader(member.m_20148_())
                        && Teams.teamOf(server, leader.m_20148_()) == null,
                "the member leads the team now, and the reset player is in none");
        // The team is disbanded so no team outlives the test.
        Teams.disband(member);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 20)
    public void player_reset_confirm_wants_a_fresh_ask_for_that_player(GameTestHelper h) {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // An ask for ONE player confirms only that one.
        PlayerReset.ask("test admin", a, "Alpha");
        h.m_246336_(!PlayerReset.confirmed("test admin", b),
                "a confirm for another player does not count");
        // The failed confirm for the other player used up the ask for this one as well.
        h.m_246336_(!PlayerReset.confirmed("test admin", a), "and it used the ask up");
        // And one admin's ask is not another's.
        PlayerReset.ask("test admin", a, "Alpha");
        // Another admin's confirm fails without using the ask up, since the asker's confirm on the
        // next line still succeeds.
        h.m_246336_(!PlayerReset.confirmed("someone else", a), "another admin cannot confirm it");
        h.m_246336_(PlayerReset.confirmed("test admin", a), "the asker confirms it");
        h.m_246336_(!PlayerReset.confirmed("test admin", a), "once");
        h.m_177412_();
    }
}
