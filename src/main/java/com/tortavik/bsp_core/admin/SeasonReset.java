package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.BspMarket;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.DailyReward;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.compass.CompassCooldowns;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.event.FirstJoinHandler;
import com.tortavik.bsp_core.kit.KitLedger;
import com.tortavik.bsp_core.lottery.LotteryLedger;
import com.tortavik.bsp_core.machine.TotemForgeLedger;
import com.tortavik.bsp_core.market.BuyOrder;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketLot;
import com.tortavik.bsp_core.score.ScoreAdjust;
import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.shop.ShopLedger;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.totem.LedgerCheck;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.totem.StealBacks;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * The staff-run end of a season.
 *
 * <p>What ends: the open market lots, buy orders and bounties (no refunds), bank accounts back to
 * the starting pieces, daily streaks, lottery entries, shop limits, compass waits, steal-back
 * records, kit uses and cooldowns, Collect boxes and Totem Forge pours. Every player is sent off,
 * and what a player carries is wiped at their next login.
 *
 * <p>What is kept: advancements and statistics, prize compartments, store credit, Safety Deposit
 * Boxes, teams and alliances, placed blocks.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class SeasonReset {
    private SeasonReset() {}

    /** The tag in a player's persistent data: the reset epoch they were last stamped at. */
    public static final String TAG_RESET = "bsp_core:SeasonReset";
    /** How long a confirmation code stays valid. */
    public static final long CONFIRM_MS = 60_000L;
    /** The directory under the world folder that the local backups go to. */
    public static final String BACKUP_DIR = "bsp_core_season_resets";

    private static final Random RANDOM = new Random();
    private record Asked(String code, long untilMs) {}
    private static final Map<String, Asked> ASKED = new HashMap<>();
    /**
     * This is cleared only through done in run or when the server stops.
     */
    private static boolean running;
    /** How each player is sent off at the reset. */
    public static Consumer<ServerPlayer> kicker = p -> p.f_8906_.m_9942_(kickMessage(p.f_8924_));

    /** What the season reset did, for the finish message. */
    public record Report(boolean ok, String failure, int endedSeason,
            int lots, int orders, int bounties, int backups, Applied here) {
        /**
         * A failed report carries zero counts and no applied work.
         */
        static Report fail(String why) { return new Report(false, why, 0, 0, 0, 0, 0, Applied.NONE); }
    }
    /** What this server cleared. */
    public record Applied(int accounts, int kitRows, int forgePours, int kicked) {
        static final Applied NONE = new Applied(0, 0, 0, 0);
    }

    // ------------------------------------------------------------------- the console asks

    /** Mints the code the console repeats back for {@code who}; a newer ask replaces an older one. */
    public static String ask(String who) {
        // The code is always four digits, from 1000 to 9999.
        String code = Integer.toString(1000 + RANDOM.nextInt(9000));
        ASKED.put(who, new Asked(code, System.currentTimeMillis() + CONFIRM_MS));
        return code;
    }

    /** Checks a code against the pending ask of {@code who}; the ask is used up whether it matches or not. */
    public static boolean confirmed(String who, String code) {
        // The ask is removed before the code is compared, so each code gets one try. An expired
        // ask is cleared the same way.
        Asked asked = ASKED.remove(who);
        return asked != null && asked.code.equals(code.trim())
                && System.currentTimeMillis() <= asked.untilMs;
    }

    /** Whether a season reset is already in progress. */
    public static boolean running() { return running; }

    // ------------------------------------------------------------------- the preview (no touch)

    /** Builds the preview of what the reset ends, keeps and backs up. */
    public static void preview(MinecraftServer server, Consumer<List<String>> then) {
        NetworkStorage.seasonCounts(counts -> then.accept(previewLines(server, counts)));
    }

    /**
     * Builds the preview lines from the network's counts, or from this server's own data when
     * {@code counts} is null.
     */
    static List<String> previewLines(MinecraftServer server, int[] counts) {
        SeasonData season = SeasonData.get(server);
        boolean networked = NetworkStorage.enabled();
        // The counts array is read by index: 0 is lots, 1 is orders, 2 is bounties, 3 is accounts
        // and 6 is Safety Deposit Boxes.
        int lots = counts != null ? counts[0] : Market.open(server).size();
        int orders = counts != null ? counts[1] : BuyOrders.open(server).size();
        int bounties = counts != null ? counts[2] : Bounties.open(server).size();
        int accounts = counts != null ? counts[3] : BankLedger.get(server).all().size();

        List<String> out = new ArrayList<>();
        out.add("SEASON RESET: season " + season.number + " ends and season "
                + (season.number + 1) + " starts over on "
                + (networked ? "every server of the network" : "this server")
                + " and in every BSP mod.");
        // In networked mode, a null counts means the database gave no answer.
        if (networked && counts == null) {
            out.add("(The network's database did not answer; the counts below are this "
                    + "server's copies.)");
        }

        // prizes off the top three, from THIS server's prize boxes
        List<ScoreService.Entry> standings = networked ? ScoreService.board()
                : ScoreService.local(server);
        // Each place owns ten reward slots. Place 0 uses slots 0 to 9, and place 2 uses slots 20
        // to 29.
        for (int place = 0; place < 3; place++) {
            int stacks = 0;
            for (int i = 0; i < 10; i++) {
                stacks += season.rewards.getStackInSlot(place * 10 + i).m_41619_() ? 0 : 1;
            }
            // When fewer than three players are on the board, the empty places read "nobody".
            String who = place < standings.size()
                    ? standings.get(place).name() + " (" + standings.get(place).points() + " points)"
                    : "nobody";
            String group = season.prizeGroups[place].isBlank() ? ""
                    : ", LuckPerms group " + season.prizeGroups[place];
            out.add("- Place " + (place + 1) + ": " + who + ": " + stacks
                    + " prize stack(s) into their prize compartment" + group + ".");
        }

        out.add("- Shatter Totems: every totem removed on every server ("
                + TotemLedger.get(server).allPlaced().values().stream()
                        .mapToInt(Set::size).sum()
                + " placed here); each player gets one fresh Tier I totem at their next login.");
        out.add("- Bank: " + accounts + " account(s) back to "
                + BSPConfig.getOr(BSPConfig.BANK_STARTING_PIECES, 500)
                + " pieces; banked coins, stamps, logs, daily streaks and Portable Banker unlocks "
                + "cleared. Every Shatter Coin wiped (carried, ender chests, Coin Vaults, "
                + "factory trays).");
        out.add("- Market: " + lots + " lot(s) and " + orders + " buy order(s) cancelled with no "
                + "refund; Collect boxes emptied; open trades cancelled.");
        out.add("- Bounties: " + bounties + " open bount" + (bounties == 1 ? "y" : "ies")
                + " removed with no refund.");
        out.add("- Kits: every player's uses and cooldowns cleared (owed kits stay owed). Shop "
                + "limits, compass waits, lottery entries, steal-back records and Totem Forge "
                + "pours cleared.");
        out.add("- Players: everyone is sent off the network. At their next login: inventory, "
                + "armour, offhand, ender chest, Curios, XP and effects wiped; guide book and "
                + "first-join kits again. Advancements and statistics kept.");

        // the other BSP mods that are loaded here
        List<String> mods = new ArrayList<>();
        for (String[] mod : new String[][] {
                {"bsp_rankup", "RankUp (ladders to the bottom)"},
                {"bsp_region_guard", "Region Guard (plots back on sale)"},
                {"bsp_teleport", "Teleport (homes and positions)"},
                {"bsp_inventorysync", "InventorySync (graves and gives)"},
                {"bsp_server_utilities", "Server Utilities"}}) {
            if (ModList.get().isLoaded(mod[0])) mods.add(mod[1]);
        }
        out.add("- Other BSP mods hear the season reset: "
                + (mods.isEmpty() ? "none loaded here" : String.join(", ", mods))
                + "; the proxy forgets everyone's last server.");
        out.add("- Kept: Safety Deposit Boxes"
                + (counts != null ? " (" + counts[6] + ")" : "")
                + " and prize compartments, store credit, the Discord link, teams and alliances, "
                + "VIP and every LuckPerms group off RankUp's ladders, placed blocks.");
        out.add(networked
                ? "- Backups: every shared table it changes is copied to backup_s"
                        + season.number + "_* in the database first."
                : "- Backups: this world's BSP-Core data files are copied to " + BACKUP_DIR
                        + "/ first.");
        out.add("Back up the worlds before you confirm.");
        return out;
    }

    // ------------------------------------------------------------------- the run

    /** Runs the season reset end to end; {@code then} gets the finish report. */
    public static void run(MinecraftServer server, String by, Consumer<Report> then) {
        if (running) {
            then.accept(Report.fail("a season reset is already running"));
            return;
        }
        if (NetworkStorage.down()) {
            // nothing is touched while the database is unreachable
            then.accept(Report.fail("the network's database is not connected on this server; "
                    + "nothing was changed"));
            return;
        }
        if (NetworkStorage.redisDown()) {
            // the other servers hear of the reset over Redis
            then.accept(Report.fail("Redis is not connected on this server, so the other servers "
                    + "would hear of it late; nothing was changed"));
            return;
        }
        // This is set only after every refusal above, so a refused run never leaves running true.
        running = true;
        SeasonData data = SeasonData.get(server);
        int season = data.number;
        int resetEpoch = data.resetEpoch;
        boolean[] answered = {false};
        Consumer<Report> done = report -> {
            // This holder is an array so the lambda can change it. It makes sure then hears
            // exactly one report, even when a guarded step fails after done has already answered.
            if (answered[0]) return; // a late backstop cannot answer a second time
            answered[0] = true;
            running = false;
            then.accept(report);
        };

        // the season as the database says it; a season another server ended without this one
        // hearing refuses here, before anything at all
        guarded(done, () -> checkSeason(season, resetEpoch, failure -> guarded(done, () -> {
            if (failure != null) {
                done.accept(Report.fail(failure + "; nothing was changed"));
                return;
            }
            // A negative count stops the reset here, before anything has been changed.
            backup(server, season, backups -> guarded(done, () -> {
                if (backups < 0) {
                    done.accept(Report.fail("the backups could not be made (see the log); "
                            + "nothing was changed"));
                    return;
                }
                // the market is refreshed before the open lots, orders and bounties are ended
                BspMarket.refresh(server, () -> guarded(done,
                        () -> endOpen(server, by, season, resetEpoch, backups, done)));
            }));
        })));
    }

    /**
     * Runs a step under a backstop: a failure is answered as a failed report instead of vanishing
     * into the callback chain.
     */
    private static void guarded(Consumer<Report> done, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | StackOverflowError e) {
            BSPCore.LOGGER.error("Season reset: a step failed", e);
            done.accept(Report.fail("a step failed (" + e + "); see the log, check what was done, "
                    + "then run it again if the season did not end"));
        }
    }

    private static void checkSeason(int season, int resetEpoch, Consumer<String> then) {
        if (!NetworkStorage.enabled()) { then.accept(null); return; }
        NetworkStorage.seasonState(db -> {
            if (db == null) {
                then.accept("the network's season could not be read");
                return;
            }
            // either a different season number or a higher reset count shows a reset done elsewhere
            if (db[0] >= 0 && db[0] != season || db[1] > resetEpoch) {
                then.accept("the network is at season " + db[0] + " (reset number "
                        + Math.max(0, db[1]) + "), this server at season " + season
                        + ": the season was ended elsewhere and this server has not read it yet; "
                        + "wait a few seconds");
                return;
            }
            then.accept(null);
        });
    }

    private static void endOpen(MinecraftServer server, String by, int season, int resetEpoch,
            int backups, Consumer<Report> then) {
        int[] counts = new int[3]; // lots, orders, bounties — for the report
        String who = by + " (season reset)";

        // The list is built from the open lots, orders and bounties at this moment. Each step
        // calls next only from its own callback, so the cancellations run one at a time.
        List<Consumer<Runnable>> steps = new ArrayList<>();
        for (MarketLot lot : Market.open(server)) {
            steps.add(next -> Market.cancelByStaff(server, lot.id, who, r -> {
                // Only cancellations that answer ok are counted. A failed one is skipped and the
                // chain moves on.
                counts[0] += r.ok() ? 1 : 0;
                next.run();
            }));
        }
        for (BuyOrder order : BuyOrders.open(server)) {
            steps.add(next -> BuyOrders.cancelByStaff(server, order.id, who, r -> {
                counts[1] += r.ok() ? 1 : 0;
                next.run();
            }));
        }
        for (Bounty b : Bounties.open(server)) {
            steps.add(next -> Bounties.removeByStaff(server, b.id, false, who, r -> {
                counts[2] += r.ok() ? 1 : 0;
                next.run();
            }));
        }
        long startMs = System.currentTimeMillis();
        // the shared season state written along with the clearing
        SeasonData data = SeasonData.get(server);
        // The new state comes from the values captured when run began. Example: season 4 and reset
        // epoch 2 are written as season 5 and reset epoch 3. season_start and reset_ms are the
        // same instant.
        Map<String, String> newState = Map.of(
                "season", Integer.toString(season + 1),
                "reset_epoch", Integer.toString(resetEpoch + 1),
                "coin_epoch", Integer.toString(data.coinEpoch + 1),
                "season_start", Long.toString(startMs),
                "reset_ms", Long.toString(startMs));
        run(steps.iterator(), then, () -> NetworkStorage.seasonClear(
                startingPieces(), keptAccounts(), season, resetEpoch, newState,
                failure -> guarded(then, () -> {
            if (failure != null) {
                // An empty failure means no reason was given, so a generic one is used. By this
                // point the lots, orders and bounties are already ended.
                then.accept(new Report(false, failure.isEmpty()
                        ? "the shared records could not be cleared (see the log); the lots, orders "
                        + "and bounties are ended, the season is not: run it again" : failure,
                        0, counts[0], counts[1], counts[2], backups, Applied.NONE));
                return;
            }
            int ended = AdminService.seasonResetEnd(server, by, startMs);
            ScoreAdjust.clearAll(server); // the scores set by hand end with the season, on the network too
            Applied here = applyHere(server, ended, by, true); // this origin sends its players off itself
            // SeasonData is read again after seasonResetEnd rather than using the season and
            // resetEpoch captured at the start of run.
            NetworkStorage.seasonResetPublish(SeasonData.get(server).resetEpoch,
                    SeasonData.get(server).number);
            then.accept(new Report(true, "", ended, counts[0], counts[1], counts[2], backups, here));
        })));
    }

    /**
     * Runs the steps one after another, each starting when the one before answers, whether it
     * answers at once or later; {@code done} runs after the last. A step that throws is reported
     * through {@code fail} and ends the chain.
     */
    public static void run(Iterator<Consumer<Runnable>> steps, Consumer<Report> fail,
            Runnable done) {
        while (steps.hasNext()) {
            Consumer<Runnable> step = steps.next();
            // These two flags show whether the step answered while still inside step.accept or
            // later. An answer given at once lets this loop go on without nesting a call. An
            // answer given later resumes the chain by calling run again from inside the callback.
            boolean[] returned = {false};
            boolean[] answered = {false};
            guarded(fail, () -> step.accept(() -> {
                if (returned[0]) run(steps, fail, done);
                else answered[0] = true;
            }));
            returned[0] = true;
            // The step has not answered yet, so this call returns. Its later answer carries the
            // chain on. A step that throws never answers, so the chain ends here after guarded has
            // reported the failure.
            if (!answered[0]) return;
        }
        guarded(fail, done);
    }

    /** The backup: in networked mode the shared tables, otherwise this world's data files. */
    private static void backup(MinecraftServer server, int season, Consumer<Integer> then) {
        if (NetworkStorage.enabled()) {
            NetworkStorage.seasonBackup(season, then);
        } else {
            then.accept(copyDataFiles(server, season));
        }
    }

    /** Copies this world's BSP-Core data files to the season's directory; returns how many (-1: not done). */
    static int copyDataFiles(MinecraftServer server, int season) {
        try {
            server.m_129783_().m_8895_().m_78151_(); // what is in memory ends up in the files first
            Path data = server.m_129843_(LevelResource.f_78182_).resolve("data");
            Path to = server.m_129843_(LevelResource.f_78182_).resolve(BACKUP_DIR)
                    .resolve("s" + season + "-" + System.currentTimeMillis());
            Files.createDirectories(to);
            int n = 0;
            if (Files.isDirectory(data)) {
                try (Stream<Path> files = Files.list(data)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        String name = f.getFileName().toString();
                        // Only this mod's data files are copied; other data files stay out of the
                        // backup.
                        if (name.startsWith("bsp_core") && name.endsWith(".dat")
                                && Files.isRegularFile(f)) {
                            Files.copy(f, to.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                            n++;
                        }
                    }
                }
            }
            BSPCore.LOGGER.info("Season reset: {} BSP-Core data file(s) copied to {}", n, to);
            return n;
        } catch (IOException | RuntimeException e) {
            BSPCore.LOGGER.error("Season reset: the data files could not be copied: {}",
                    e.toString());
            // A return of -1 means failure and makes run refuse. A missing data directory gives 0,
            // which still counts as a backup.
            return -1;
        }
    }

    // ------------------------------------------------------------------- tables, catch-up, login

    /** The pieces every bank account moves to. */
    static long startingPieces() {
        return BSPConfig.getOr(BSPConfig.BANK_STARTING_PIECES, 500);
    }

    /** The accounts the reset neither moves nor deletes: the market's pot and the bounties' server account. */
    static Set<UUID> keptAccounts() {
        return Set.of(Market.POT, Bounties.SERVER);
    }

    /**
     * Clears this server's own records for a season reset, tells the other mods the season
     * ended and sends every player here off.
     */
    public static Applied applyHere(MinecraftServer server, int endedSeason, String by,
            boolean origin) {
        int accounts = BankLedger.get(server).seasonReset(startingPieces(), keptAccounts());
        DailyReward.Days.get(server).clearAll();
        LotteryLedger.get(server).forgetAll();
        ShopLedger.get(server).forgetAllPlayers();
        CompassCooldowns.get(server).clearAll();
        StealBacks.clearAll(server);
        int kitRows = KitLedger.get(server).seasonReset();

        MarketLedger market = MarketLedger.get(server);
        // This loops over a copy, so takeCollect may change the collector set during the loop.
        for (UUID collector : new ArrayList<>(market.collectors())) market.takeCollect(collector);
        market.m_77762_();

        // The placed totems of the ended season go, as the preview says; the new season's stay.
        TotemLedger totems = TotemLedger.get(server);
        int placed = 0;
        for (GlobalPos at : totems.allPlaced().values().stream().flatMap(Set::stream).toList()) {
            ServerLevel level = server.m_129880_(at.m_122640_());
            if (level == null) continue;
            LedgerCheck.loadIfSaved(level, at.m_122646_());
            ItemStack totem = ShatterTotemBlock.toItemStack(level, at.m_122646_());
            if (totem.m_41619_() || !TotemIdentity.oldSeason(totem, server)) continue;
            level.m_7471_(at.m_122646_(), false);
            if (TotemIdentity.id(totem) != null) totems.forget(TotemIdentity.id(totem));
            placed++;
        }

        TotemForgeLedger forge = TotemForgeLedger.get(server);
        int pours = 0;
        for (UUID player : forge.players()) {
            PlayerReset.voidForgePour(server, player);
            forge.clear(player);
            pours++;
        }

        // Online players' banks are refreshed only in networked mode.
        if (NetworkStorage.enabled()) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) Bank.refresh(server, p.m_20148_());
        }
        ScoreService.markDirty();
        // tells the other mods the season ended, with the reset time (or the season start)
        SeasonData data = SeasonData.get(server);
        // The reset time is passed when one is set; otherwise the season start is passed.
        post(new SeasonEvent.Ended(server, endedSeason, true, by, true, origin,
                data.resetMs > 0 ? data.resetMs : data.startMs));

        int kicked = 0;
        // This loops over a copy because sending players off can change the player list. A player
        // who cannot be sent off is logged and left out of the count.
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            try {
                kicker.accept(p);
                kicked++;
            } catch (RuntimeException e) {
                BSPCore.LOGGER.warn("Season reset: {} could not be sent off: {}",
                        p.m_36316_().getName(), e.toString());
            }
        }
        BSPCore.LOGGER.info("Season reset (season {} ended by {}{}): {} bank account(s), "
                + "{} kit record(s), {} Totem Forge pour(s), {} placed totem(s) cleared here; {} player(s) sent off",
                endedSeason, by, origin ? ", typed here" : "", accounts, kitRows, pours, placed, kicked);
        return new Applied(accounts, kitRows, pours, kicked);
    }

    /** The message players are sent off with. */
    static Component kickMessage(MinecraftServer server) {
        return Component.m_237110_("message.bsp_core.season_reset.kick",
                        SeasonData.get(server).number)
                .m_130940_(ChatFormatting.GOLD);
    }

    /** Whether the player's stamp is older than this server's reset epoch. */
    public static boolean due(ServerPlayer player) {
        return PlayerPersistent.get(player).m_128451_(TAG_RESET)
                < SeasonData.get(player.f_8924_).resetEpoch;
    }

    /**
     * A player arrives after a season reset they have not been stamped for.
     *
     * @return true when what they carried was wiped
     */
    public static boolean onSettle(ServerPlayer player) {
        // A player who is not due, or for whom m_21224_ is true, is left unstamped, so the check
        // runs again at a later settle.
        if (!due(player) || player.m_21224_()) return false;
        // Any one of these three marks counts as having played.
        boolean played = PlayerPersistent.isTotemGranted(player)
                || TotemLedger.get(player.f_8924_).hasBeenGranted(player.m_20148_())
                || PlayerPersistent.get(player).m_128441_("bsp_core:SeasonSeen");
        if (!played) {
            // a player who never played is only stamped, nothing is wiped
            stamp(player);
            // The number minus one is the season that just ended.
            post(new SeasonEvent.Wiped(player.f_8924_, player,
                    SeasonData.get(player.f_8924_).number - 1, true));
            return false;
        }
        wipe(player);
        return true;
    }

    /** Wipes what this player carries; totems of the current season are given back. */
    public static void wipe(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        int season = SeasonData.get(server).number;
        TotemLedger ledger = TotemLedger.get(server);
        // totems of this season or later are kept, older ones are forgotten in the ledger
        List<ItemStack> keep = new ArrayList<>();
        // The totems are taken out before the clearing below, and line 533 gives the kept ones
        // back after it, so they survive the wipe.
        for (ItemStack st : TotemInventories.removeAll(player)) {
            // Totems of the current season or later are kept. Example: in season 5, a season 5
            // totem is given back and a season 4 totem is forgotten in the ledger. A totem without
            // an id is dropped without touching the ledger.
            if (TotemIdentity.season(st) >= season) {
                keep.add(st);
            } else {
                UUID id = TotemIdentity.id(st);
                if (id != null) ledger.forget(id);
            }
        }
        player.m_6915_();
        player.m_150109_().m_6211_();
        player.m_36327_().m_6211_();
        PlayerReset.clearCurios(player);
        player.m_9174_(0);
        player.m_8985_(0);
        player.f_36079_ = 0;
        player.f_36080_ = 0.0F;
        player.m_21219_();
        player.m_20095_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F);
        player.m_9158_(Level.f_46428_, null, 0.0F, false, false);
        keep.forEach(stack -> TotemInventories.giveBack(player, stack));
        // The starting totem is granted again: the settle's first-join check hands a fresh Tier I one.
        ledger.clearGranted(player.m_20148_());
        PlayerPersistent.setTotemGranted(player, false);

        FirstJoinHandler.giveGuideBook(player);
        // The stamp comes after the wipe. If the wipe throws first, the player is still due and is
        // wiped again at the next settle.
        stamp(player);
        player.f_36095_.m_38946_();
        PlayerReset.saveSynced(player);
        player.m_5661_(Component.m_237110_("message.bsp_core.season_reset.wiped", season)
                .m_130940_(ChatFormatting.GOLD), false);
        // the season that ended
        post(new SeasonEvent.Wiped(server, player, season - 1));
        BSPCore.LOGGER.info("Season reset: what {} carries wiped on this server",
                player.m_36316_().getName());
    }

    /**
     * This writes the current reset epoch, so due stays false until the next reset raises it.
     */
    private static void stamp(ServerPlayer player) {
        PlayerPersistent.get(player).m_128405_(TAG_RESET,
                SeasonData.get(player.f_8924_).resetEpoch);
        PlayerPersistent.edited(player, TAG_RESET);
    }

    /** Tells the other server mods a season moment happened — best effort: one broken listener cannot undo the reset. */
    static void post(Event event) {
        // LinkageError is caught as well, so a listener that fails to link cannot stop the reset.
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } catch (RuntimeException | LinkageError e) {
            BSPCore.LOGGER.error("Season: a listener of {} failed: {}",
                    event.getClass().getSimpleName(), e.toString());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // This stops a chain that never answered from blocking the next run, and drops all codes
        // that were still pending.
        ASKED.clear();
        running = false;
    }
}
