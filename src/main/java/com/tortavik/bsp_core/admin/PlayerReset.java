package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.api.BspMarket;
import com.tortavik.bsp_core.api.BspTransfer;
import com.tortavik.bsp_core.api.event.PlayerResetEvent;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankEvents;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.bank.DailyReward;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.compass.CompassCooldowns;
import com.tortavik.bsp_core.credit.CreditLedger;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.event.FirstJoinHandler;
import com.tortavik.bsp_core.kit.KitGrants;
import com.tortavik.bsp_core.kit.Kits;
import com.tortavik.bsp_core.looks.LookOwners;
import com.tortavik.bsp_core.lottery.LotteryLedger;
import com.tortavik.bsp_core.machine.TotemForgeBlockEntity;
import com.tortavik.bsp_core.machine.TotemForgeLedger;
import com.tortavik.bsp_core.market.BuyOrder;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.market.MarketLedger;
import com.tortavik.bsp_core.market.MarketLot;
import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.shop.ShopLedger;
import com.tortavik.bsp_core.storage.LaterMessages;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.team.Team;
import com.tortavik.bsp_core.team.Teams;
import com.tortavik.bsp_core.totem.LedgerCheck;
import com.tortavik.bsp_core.totem.NewPlayerProtection;
import com.tortavik.bsp_core.totem.StealBacks;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemWipe;
import com.tortavik.bsp_core.tracking.TrackerOwners;
import com.tortavik.bsp_core.vault.VaultLedger;
import com.tortavik.bsp_core.zone.ZoneHandler;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Makes a player a new player on every server. The typed run takes them out of their team, ends
 * their market lots, buy orders and bounties, deletes their database rows and records the reset;
 * every server then applies the recorded reset through {@link #apply}, and other mods hear of it
 * through {@link PlayerResetEvent}.
 *
 * Nothing is changed while the network's database is down. A first run only previews; a second
 * run inside the confirm window applies.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class PlayerReset {
    /**
     * Stamp in the player's persisted data holding the resetMs of the last reset they were wiped
     * for. A stamp lower than a row's resetMs means that reset is still due for them.
     */
    public static final String TAG_RESET_AT = "bsp_core:ResetAt";
    /**
     * 600000 ms is ten minutes. It is both the margin below the ledger's since() in apply and the
     * age past which a network row counts as late.
     */
    public static final long LATE_MS = 600000L;
    /**
     * 30000 ms: the second run must come within 30 seconds of the preview.
     */
    public static final long CONFIRM_MS = 30000L;
    public static final String BACKUP_DIR = "bsp_core_player_resets";
    private static final String SYNC_API = "com.tortavik.bsp_inventorysync.api.InventorySyncApi";
    private static final String SYNC_RESTORED = "com.tortavik.bsp_inventorysync.api.event.InventoryRestoredEvent";

    private PlayerReset() {}

    /** Pending confirmations: who asked about which player, valid until untilMs. */
    private static final Map<String, Asked> ASKED = new HashMap<>();
    private record Asked(UUID id, String name, long untilMs) {}

    public record Report(boolean ok, String failure, int lots, int orders, int bounties,
                         String team, Applied here) {
        static Report fail(String why) {
            return new Report(false, why, 0, 0, 0, "", Applied.NONE);
        }
    }

    /** What the wipe did on THIS server, for the confirmation line. */
    public record Applied(int totems, boolean carriedCleared, int filesMoved, boolean rankUp,
                          int awardsRemoved) {
        static final Applied NONE = new Applied(0, false, 0, false, 0);
    }

    public static void ask(String who, UUID id, String name) {
        ASKED.put(who, new Asked(id, name, System.currentTimeMillis() + CONFIRM_MS));
    }

    /** Consumes a pending confirmation: true only for the same player, inside the window. */
    public static boolean confirmed(String who, UUID id) {
        // Removed before checking, so a confirmation for another player or after the window also
        // uses up the pending one, and a preview is needed again.
        Asked a = ASKED.remove(who);
        // The window is inclusive: exactly untilMs still confirms.
        return a != null && a.id.equals(id) && System.currentTimeMillis() <= a.untilMs;
    }

    /** The plain-language answer to a first run: what will happen and what is kept. */
    public static List<String> preview(MinecraftServer server, UUID id, String name) {
        List<String> out = new ArrayList<>();
        out.add("Resetting " + name + " makes them a new player on every server:");
        // Counts only the totems this server's ledger has placed for them. Other servers' placed
        // totems are not in this number.
        int placed = TotemLedger.get(server).placedFor(id).size();
        out.add("- Shatter Totems: carried and placed (" + placed + " placed on this server) removed;"
                + " a fresh first-join totem at their next login.");
        Team team = Teams.teamOf(server, id);
        if (team != null) {
            out.add("- Team " + team.name + ": "
                    + (!team.isLeader(id) ? "they leave it."
                        : team.size() == 1 ? "disbanded (they are alone in it)."
                        : "the lead passes to the longest-standing member, then they leave."));
        }
        int lots = Market.lotsBy(server, id).size();
        int orders = BuyOrders.ordersBy(server, id).size();
        int placedB = Bounties.placedBy(server, id).size();
        int onB = Bounties.on(server, id).size();
        out.add("- Market: " + lots + " lot(s) and " + orders + " buy order(s) cancelled with no refund;"
                + " Collect box emptied.");
        out.add("- Bounties: " + placedB + " they placed removed with no refund; " + onB
                + " on them refunded to the placers; their hunts dropped.");
        out.add("- Bank: the whole account (pieces, coins, stamps, log, deposit box, Shopping"
                + " Network and market unlocks, daily reward); starting pieces again.");
        out.add("- Inventory, ender chest, Curios, XP, effects, advancements and statistics wiped;"
                + " kits, looks, compass wait, protection, lottery entry, shop limits, vault interest"
                + " forgotten.");
        boolean rankUp = ModList.get().isLoaded("bsp_rankup");
        out.add("- Other BSP mods: " + (rankUp
                ? "RankUp progress" + (ModList.get().isLoaded("luckperms")
                    ? " and its LuckPerms award groups" : "") + "; " : "")
                + "Teleport, InventorySync, Region Guard, Server Utilities and the proxy forget them"
                + " through the reset event.");
        out.add("- Kept: store credit, the Discord link, placed blocks and the coins in their Coin Vaults,"
                + " staff ranks and bought ranks, moderation records.");
        if (rankUp && !ModList.get().isLoaded("luckperms")) {
            out.add("- LuckPerms is not on this server: RankUp's award groups stay. Run the reset on"
                    + " a server with LuckPerms to remove them.");
        }
        return out;
    }

    /**
     * The confirmed run: takes them out of their team, refreshes the market, ends what is theirs,
     * deletes their database rows, records the reset and applies it here. Refused while the
     * database is down.
     */
    public static void reset(MinecraftServer server, UUID id, String name, String by,
                             @Nullable ServerPlayer online, Consumer<Report> then) {
        if (NetworkStorage.down()) {
            then.accept(Report.fail("the network's database is not connected on this server; nothing was changed"));
            return;
        }
        // The team step runs first so a failure here returns before any market, bounty or database
        // change.
        String team = leaveTeam(server, id);
        // leaveTeam marks a refusal with a leading "!". Any other string, "" included, is the team
        // line for the report.
        if (team.startsWith("!")) {
            then.accept(Report.fail(team.substring(1)));
            return;
        }
        // Refresh the market first so the cancellations below act on the current lots.
        BspMarket.refresh(server, () -> endAndForget(server, id, name, by, online, team, then));
    }

    private static void endAndForget(MinecraftServer server, UUID id, String name, String by,
                                     @Nullable ServerPlayer online, String team, Consumer<Report> then) {
        // Counts of successful cancellations: [0] lots, [1] buy orders, [2] bounties of both
        // kinds. An array so the callbacks can add to it.
        int[] counts = new int[3];
        // Each step runs as staff and starts the next one when it is done.
        List<Consumer<Runnable>> steps = new ArrayList<>();
        // The lists are read once here, after the refresh. Lots or orders created after this point
        // are not in the chain.
        for (MarketLot lot : Market.lotsBy(server, id)) {
            steps.add(next -> Market.cancelByStaff(server, lot.id, by + " (player reset)", r -> {
                // A failed cancellation is not counted but still runs the next step, so one
                // failure never stalls the chain.
                counts[0] += r.ok() ? 1 : 0;
                next.run();
            }));
        }
        for (BuyOrder order : BuyOrders.ordersBy(server, id)) {
            steps.add(next -> BuyOrders.cancelByStaff(server, order.id, by + " (player reset)", r -> {
                counts[1] += r.ok() ? 1 : 0;
                next.run();
            }));
        }
        for (Bounty b : Bounties.on(server, id)) {
            // true here and false for the bounties they placed, matching the preview: bounties on
            // them are refunded, their own are not.
            steps.add(next -> Bounties.removeByStaff(server, b.id, true, by + " (player reset)", r -> {
                counts[2] += r.ok() ? 1 : 0;
                next.run();
            }));
        }
        for (Bounty b : Bounties.placedBy(server, id)) {
            if (b.target.equals(id)) continue; // same row as Bounties.on; cancelled once
            steps.add(next -> Bounties.removeByStaff(server, b.id, false, by + " (player reset)", r -> {
                counts[2] += r.ok() ? 1 : 0;
                next.run();
            }));
        }
        for (Bounty b : Bounties.huntedBy(server, id)) {
            // The outcome of abandoning a hunt is not checked or counted.
            steps.add(next -> Bounties.abandon(server, id, b.id, r -> next.run()));
        }
        // Their Collect box is emptied last, after the steps above.
        steps.add(next -> Market.store(server).takeCollect(server, id, items -> next.run()));
        // The rows are deleted only after every step has called next. On failure nothing is
        // recorded, so no server applies the reset, and the report asks for another run.
        run(steps.iterator(), () -> NetworkStorage.playerForget(id, ok -> {
            if (!ok) {
                then.accept(new Report(false,
                        "the database rows could not be deleted (see the log); the team, market and"
                        + " bounty steps are done, run the reset again",
                        counts[0], counts[1], counts[2], team, Applied.NONE));
                return;
            }
            // resetMs comes from this server's clock. Every server compares stamps and its ledger
            // against this value.
            PlayerResetRow row = new PlayerResetRow(id, name, System.currentTimeMillis(), by);
            NetworkStorage.playerResetWrite(row, written -> {
                // Applied here even when the row could not be written, so the origin is wiped
                // either way.
                Applied here = apply(server, row, true, online);
                then.accept(new Report(true,
                        written ? "" : "the reset could not be recorded in the database: the other"
                        + " servers hear of it only when it is run again",
                        counts[0], counts[1], counts[2], team, here));
            });
        }));
    }

    /**
     * Runs the steps one after another through their callbacks. Each step must call next exactly
     * once: a step that never calls it leaves done and the report unrun.
     */
    private static void run(Iterator<Consumer<Runnable>> steps, Runnable done) {
        if (!steps.hasNext()) { done.run(); return; }
        steps.next().accept(() -> run(steps, done));
    }

    /**
     * Takes them out of their team, passing the lead to the longest-standing member first when
     * they lead one with others in it.
     *
     * @return "" if they were in no team, a line naming the team they left or disbanded, or an
     *         error message prefixed with "!" when they stay in it.
     */
    private static String leaveTeam(MinecraftServer server, UUID id) {
        Team team = Teams.teamOf(server, id);
        if (team == null) return "";
        String name = team.name;
        if (team.isLeader(id) && team.size() > 1) {
            // Longest-standing means the smallest joinedMs among the others. size() > 1 guarantees
            // at least one candidate.
            UUID next = team.members().entrySet().stream()
                .filter(e -> !e.getKey().equals(id))
                .min(Comparator.comparingLong(e -> e.getValue().joinedMs))
                .map(Map.Entry::getKey).orElse(null);
            Teams.Outcome lead = next == null ? null : Teams.adminLead(server, team, next);
            if (lead == null || !lead.ok()) {
                return "!the lead of team " + name + " could not be passed on"
                    + (lead != null && lead.message() != null
                        ? " (" + lead.message().getString() + ")" : "")
                    + "; pass it on with /bsp team lead, then reset again. Nothing was changed";
            }
        }
        // Worked out before the kick, from the team as it was, for the "disbanded" wording.
        boolean alone = team.isLeader(id) && team.size() == 1;
        Teams.Outcome out = Teams.adminKick(server, id);
        if (!out.ok()) {
            return "!they could not be taken out of team " + name
                + (out.message() != null ? " (" + out.message().getString() + ")" : "")
                + "; nothing was changed";
        }
        return alone ? "team " + name + " disbanded" : "left team " + name;
    }

    /** A reset row that reached this server from the network. */
    public static void fromNetwork(MinecraftServer server, PlayerResetRow row) {
        apply(server, row, false, null);
    }

    /**
     * Applies one reset on this server; {@code origin} is true on the server where it was typed.
     * The reset is noted and saved in the record first, then everything of theirs here is wiped.
     */
    public static Applied apply(MinecraftServer server, PlayerResetRow row, boolean origin,
                                @Nullable ServerPlayer online) {
        PlayerResetLedger ledger = PlayerResetLedger.get(server);
        // A reset older than this server's record of resets (less the late margin) is noted, not applied.
        if (!origin && row.resetMs() < ledger.since() - LATE_MS) {
            // Logged only when skip returns true, so a repeated old row does not log again.
            if (ledger.skip(row)) {
                BSPCore.LOGGER.info("Player reset of {} ({}) by {} is older than this server's record"
                        + " of resets: noted, not applied", row.name(), row.id(), row.by());
            }
            return Applied.NONE;
        }
        // note returning false means this row is already handled here, so a row arriving again
        // wipes nothing twice.
        if (!ledger.note(row)) return Applied.NONE;
        // Saved before the wipe so the record holds the reset even if the server stops partway
        // through.
        saveNow(server, ledger);

        UUID id = row.id();
        ServerPlayer here = online != null ? online : server.m_6846_().m_11259_(id);
        // Offline here, but their player file already carries this reset's stamp: they have
        // played since and keep what they have now.
        boolean playedSince = here == null && stampOnDisk(server, id) >= row.resetMs();
        // Online with a stamp older than this reset: they still carry what the reset removes.
        // Online with an equal or newer stamp, they are left as they are and only totems they do
        // not hold are forgotten.
        boolean carries = here != null
                && PlayerPersistent.get(here).m_128454_(TAG_RESET_AT) < row.resetMs();
        ServerPlayer mine = carries ? here : null;
        TotemLedger totems = TotemLedger.get(server);
        // The row reached this server more than LATE_MS after it was typed.
        boolean late = !origin && System.currentTimeMillis() - row.resetMs() > LATE_MS;

        if (origin) LookOwners.get(server).clearPlayer(server, id);
        // Order matters: played-since forgets nothing, an online player already stamped keeps the
        // totems in their inventory and ender chest, and only the origin without network storage
        // uses the full forget.
        TotemWipe.Result wipe = playedSince ? new TotemWipe.Result(0, 0, 0, 0, false, false, false)
                : here != null && !carries ? TotemWipe.forgetHereKeeping(server, id, carriedTotems(here))
                : origin && !NetworkStorage.enabled() ? TotemWipe.forget(server, id, mine)
                : TotemWipe.forgetHere(server, id, mine);
        // gone adds the wipe's carried and placed totems, plus those handed back below from
        // transfers and zones.
        int gone = wipe.carried() + wipe.placed();
        for (ItemStack st : BspTransfer.forgetPlayer(id)) {
            forgetTotem(totems, st);
            gone++;
        }
        if (mine != null) {
            for (ItemStack st : ZoneHandler.takeHeld(mine)) {
                forgetTotem(totems, st);
                gone++;
            }
        }
        NewPlayerProtection.get(server).forget(id);
        // A late row does not touch the network's protection entry, only this server's copy above.
        if (!late) NetworkStorage.protectionForget(id);
        StealBacks.forget(server, id);
        CompassCooldowns.get(server).clear(id);
        TrackerOwners.get(server).resetPlayer(server, id, row.resetMs(), origin);
        // Skipped when their player file shows they played since, so a pour made after the reset
        // stays.
        if (!playedSince) voidForgePour(server, id);
        // The origin clears the whole forge record of them; other servers only their own part.
        if (origin) TotemForgeLedger.get(server).clear(id); else TotemForgeLedger.get(server).forgetHere(id);
        Kits.forgetHere(server, id);
        BankLedger.get(server).forget(id);
        MarketLedger.get(server).takeCollect(id);
        LaterMessages.get(server).take(id);
        DailyReward.Days.get(server).forget(id);
        VaultLedger.get(server).forgetEarnings(id);
        LotteryLedger.get(server).forget(id);
        ShopLedger.get(server).forgetPlayer(id);
        CreditLedger.get(server).forgetPayer(id);
        // A late row leaves BSP-RankUp's copy here as it is.
        boolean rankUp = !late && rankUpReset(server, id);
        if (late && ModList.get().isLoaded("bsp_rankup")) {
            BSPCore.LOGGER.warn("Player reset of {} reached this server {} min late: BSP-RankUp's copy of"
                    + " them here is left as it is",
                    row.name(), (System.currentTimeMillis() - row.resetMs()) / 60_000);
        }
        // Only the origin removes the LuckPerms award groups.
        int awards = origin ? removeAwardGroups(server, id) : 0;

        boolean cleared = false;
        int moved = 0;
        // Four cases: offline and not played since, files moved aside; carrying and able to
        // receive, wiped now; carrying but not ready, wiped at the settle; otherwise their bank is
        // refreshed when network storage is on.
        if (here == null && !playedSince) {
            moved = moveFiles(server, id, row.resetMs());
        } else if (mine != null && LoginSettle.canReceive(mine)) {
            clearCarried(mine, row);
            cleared = true;
        } else if (mine != null) {
            // Not settled yet (or dead): what they carry is wiped at the settle, and the
            // handouts wait until then.
            HANDOUTS.add(id);
            // A dead player is not wiped here. If no settle is already pending, one is started
            // after respawn.
            if (mine.m_21224_() && !LoginSettle.isWaiting(id)) LoginSettle.afterRespawn(mine);
        } else if (NetworkStorage.enabled()) {
            Bank.refresh(server, id);
        }

        post(new PlayerResetEvent.Forgotten(server, id, row.name(), row.resetMs(), origin, row.by()));
        // cleared is only true in the branch where here is set, so here is not null.
        if (cleared && !here.m_9232_()) {
            BankEvents.arrive(here);
            FirstJoinHandler.check(here); // the handouts of a new player
            KitGrants.connected(here);
        }
        ScoreService.markDirty(); // a reset player must leave the score board too
        BSPCore.LOGGER.info("Player reset of {} ({}) by {}{}: {} totem(s) gone here, {},"
                + " {} file(s) moved aside, RankUp {}, {} award group(s) removed",
                row.name(), id, row.by(), origin ? " (typed here)" : "", gone,
                cleared ? "what they carry wiped"
                        : here != null ? "carried items wiped once they are settled" : "offline here",
                moved, rankUp ? "reset" : "not here", awards);
        return new Applied(gone, cleared, moved, rankUp, awards);
    }

    private static void forgetTotem(TotemLedger ledger, ItemStack st) {
        // A stack without a totem id has no ledger entry to forget.
        UUID id = TotemIdentity.id(st);
        if (id != null) ledger.forget(id);
    }

    /** Wipes what they carry here and forgets their live totems. */
    public static void clearCarried(ServerPlayer player, PlayerResetRow row) {
        clearCarried(player, row, false);
    }

    /**
     * Wipes what they carry here: inventory, ender chest, Curios, XP, effects, health and food,
     * respawn point, advancements, statistics and their own keys. With {@code keepLiveTotems}
     * their live totems are given back instead of forgotten.
     */
    public static void clearCarried(ServerPlayer player, PlayerResetRow row, boolean keepLiveTotems) {
        MinecraftServer server = player.f_8924_;
        TotemLedger ledger = TotemLedger.get(server);
        // Totems are taken out before the inventories are emptied so their ids can be forgotten
        // or, with keepLiveTotems, given back.
        List<ItemStack> live = TotemInventories.removeAll(player);
        if (!keepLiveTotems) live.forEach(st -> forgetTotem(ledger, st));
        player.m_6915_();
        player.m_150109_().m_6211_();
        player.m_36327_().m_6211_();
        clearCurios(player);
        player.m_9174_(0);
        player.m_8985_(0);
        player.f_36079_ = 0;
        player.f_36080_ = 0.0F;
        player.m_21219_();
        player.m_20095_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0F);
        // no respawn point of their own any more
        player.m_9158_(Level.f_46428_, null, 0.0F, false, false);
        revokeAdvancements(player);
        resetStats(player);
        resetOwnKeys(player, row.resetMs());
        // Given back after the wipe and the stamp, so they are not emptied again.
        if (keepLiveTotems) live.forEach(st -> TotemInventories.giveBack(player, st));
        // send the emptied slots to the client
        player.f_36095_.m_38946_();
        // Saved after the stamp is written, so the synced copy carries TAG_RESET_AT and a later
        // restore does not count as due again.
        saveSynced(player);
        post(new PlayerResetEvent.Cleared(server, player, row.name(), row.resetMs()));
        BSPCore.LOGGER.info("Player reset of {}: what they carry wiped on this server",
                player.m_36316_().getName());
    }

    /** A reset this player has not yet been wiped for, on this server. */
    public static boolean due(ServerPlayer player) {
        PlayerResetRow row = PlayerResetLedger.get(player.f_8924_).latest(player.m_20148_());
        // No recorded reset means nothing is due.
        return row != null
                && PlayerPersistent.get(player).m_128454_(TAG_RESET_AT) < row.resetMs();
    }

    /**
     * At the settle: wipes a living player whose reset is due and runs the handouts held back for
     * them. True when the wipe ran.
     */
    public static boolean onSettle(ServerPlayer player) {
        // A dead player is left for a later settle; the wipe only runs on a living player.
        if (due(player) && !player.m_21224_()) {
            clearCarried(player, PlayerResetLedger.get(player.f_8924_).latest(player.m_20148_()));
            // The handouts run only for a player whose reset held them back in apply.
            if (HANDOUTS.remove(player.m_20148_())) {
                BankEvents.arrive(player);
                KitGrants.connected(player);
            }
            return true;
        }
        return false;
    }

    /** The totem ids in their inventory and ender chest. */
    private static Set<UUID> carriedTotems(ServerPlayer player) {
        Set<UUID> out = new HashSet<>();
        for (Container inv : List.of(player.m_150109_(), player.m_36327_())) {
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack st = inv.m_8020_(i);
                UUID tid = TotemInventories.isTotem(st) ? TotemIdentity.id(st) : null;
                if (tid != null) out.add(tid);
            }
        }
        return out;
    }

    /**
     * Removes every {@code bsp_core:*} key and RecallReadyAt from their persisted data and the
     * siege keys from the root data, then stamps the current season, its season reset, coin epoch
     * and this reset.
     */
    static void resetOwnKeys(Player player, long resetMs) {
        CompoundTag persisted = PlayerPersistent.get(player);
        // Iterates a copy of the key set because keys are removed inside the loop.
        for (String key : new ArrayList<>(persisted.m_128431_())) {
            if (key.startsWith("bsp_core:") || key.equals("RecallReadyAt")) {
                persisted.m_128473_(key);
            }
        }
        CompoundTag root = player.getPersistentData();
        // Both the plain and the bsp_core: siege keys live in the root data, outside the persisted
        // tag cleaned above.
        for (String key : new String[]{"SiegeUntil", "SiegeReadyAt", "bsp_core:SiegeUntil", "bsp_core:SiegeReadyAt"}) {
            root.m_128473_(key);
        }
        SeasonData season = SeasonData.get(player.m_20194_());
        PlayerPersistent.setSeasonSeen(player, season.number);
        PlayerPersistent.setCoinEpoch(player, season.coinEpoch);
        // a new player owes no wipe for the season resets before them
        persisted.m_128405_(SeasonReset.TAG_RESET, season.resetEpoch);
        // the stamp that tells later checks this reset is done for them
        persisted.m_128356_(TAG_RESET_AT, resetMs);
        PlayerPersistent.edited(player, TAG_RESET_AT);
    }

    /** Revokes every criterion of every advancement they have made progress on. */
    private static void revokeAdvancements(ServerPlayer player) {
        PlayerAdvancements mine = player.m_8960_();
        for (Advancement adv : player.f_8924_.m_129889_().m_136028_()) {
            AdvancementProgress progress = mine.m_135996_(adv);
            if (progress.m_8206_()) {
                // The criteria are copied first because revoking them changes the progress being
                // iterated.
                List<String> done = new ArrayList<>();
                progress.m_8220_().forEach(done::add);
                done.forEach(c -> mine.m_135998_(adv, c));
            }
        }
    }

    /**
     * Resets every statistic they have. The map is found by its declared type through
     * reflection; if it cannot be reached, the statistics are kept and a warning is logged.
     */
    static void resetStats(ServerPlayer player) {
        ServerStatsCounter counter = player.m_8951_();
        try {
            // Uses the first Object2IntMap field it finds and returns after it. With no such
            // field, the warning below is logged.
            for (Field f : StatsCounter.class.getDeclaredFields()) {
                if (Object2IntMap.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    Object2IntMap<Stat<?>> map = (Object2IntMap<Stat<?>>) f.get(counter);
                    // Copied because resetting each stat goes back through the counter that owns
                    // this map.
                    for (Stat<?> stat : new ArrayList<>(map.keySet())) {
                        player.m_7166_(stat);
                    }
                    return;
                }
            }
            BSPCore.LOGGER.warn("Player reset: the statistics of {} could not be reached; they are kept",
                    player.m_36316_().getName());
        } catch (ReflectiveOperationException | RuntimeException e) {
            BSPCore.LOGGER.warn("Player reset: the statistics of {} could not be reset: {}",
                    player.m_36316_().getName(), e.toString());
        }
    }

    /**
     * Empties every Curios slot, cosmetic ones included, through the Curios API reached by
     * reflection. Nothing is dropped.
     */
    @SuppressWarnings("unchecked")
    static void clearCurios(ServerPlayer player) {
        if (!ModList.get().isLoaded("curios")) return;
        try {
            Object lazy = Class.forName("top.theillusivec4.curios.api.CuriosApi")
                .getMethod("getCuriosInventory", LivingEntity.class).invoke(null, player);
            // No Curios inventory for this player: nothing to empty.
            Object handler = ((LazyOptional<Object>) lazy).orElse(null);
            if (handler == null) return;
            Map<?, ?> curios = (Map<?, ?>) handler.getClass().getMethod("getCurios").invoke(handler);
            for (Object stacks : curios.values()) {
                for (String getter : new String[]{"getStacks", "getCosmeticStacks"}) {
                    IItemHandlerModifiable items = (IItemHandlerModifiable)
                        stacks.getClass().getMethod(getter).invoke(stacks);
                    for (int i = 0; i < items.getSlots(); i++) {
                        items.setStackInSlot(i, ItemStack.f_41583_);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPCore.LOGGER.warn("Player reset: the Curios slots of {} could not be emptied: {}",
                    player.m_36316_().getName(), e.toString());
        }
    }

    /** Asks BSP-InventorySync, when loaded, to save the wiped player now. */
    static void saveSynced(ServerPlayer player) {
        if (!ModList.get().isLoaded("bsp_inventorysync")) return;
        try {
            Class.forName(SYNC_API)
                .getMethod("saveNow", ServerPlayer.class).invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPCore.LOGGER.warn("Player reset: BSP-InventorySync could not be asked to save {}: {}",
                    player.m_36316_().getName(), e.toString());
        }
    }

    /**
     * Moves their vanilla player, stats and advancement files aside into the backup folder,
     * never deleting them. Returns how many files were moved.
     */
    static int moveFiles(MinecraftServer server, UUID id, long resetMs) {
        // One folder per player and reset, named id-resetMs, so two resets of the same player
        // never share a folder.
        Path to = server.m_129843_(LevelResource.f_78182_)
            .resolve(BACKUP_DIR).resolve(id + "-" + resetMs);
        int n = 0;
        Path[] files = {
            server.m_129843_(LevelResource.f_78176_).resolve(id + ".dat"),
            server.m_129843_(LevelResource.f_78176_).resolve(id + ".dat_old"),
            server.m_129843_(LevelResource.f_78175_).resolve(id + ".json"),
            server.m_129843_(LevelResource.f_78174_).resolve(id + ".json"),
        };
        String[] names = {"playerdata.dat", "playerdata.dat_old", "stats.json", "advancements.json"};
        for (int i = 0; i < files.length; i++) {
            // Missing files are skipped. A file that fails to move is logged and not counted, and
            // the others are still tried.
            if (Files.isRegularFile(files[i])) {
                try {
                    Files.createDirectories(to);
                    Files.move(files[i], to.resolve(names[i]), StandardCopyOption.REPLACE_EXISTING);
                    n++;
                } catch (IOException e) {
                    BSPCore.LOGGER.error("Player reset: could not move {} aside: {}", files[i], e.toString());
                }
            }
        }
        return n;
    }

    /** Asks BSP-RankUp to reset them: absent is not an error, present and failing is. */
    private static boolean rankUpReset(MinecraftServer server, UUID id) {
        if (!ModList.get().isLoaded("bsp_rankup")) return false;
        try {
            Class.forName("com.tortavik.bsp_rankup.admin.AdminEdits")
                .getMethod("playerReset", MinecraftServer.class, UUID.class).invoke(null, server, id);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPCore.LOGGER.error("Player reset: BSP-RankUp's reset of {} failed: {}", id, e.toString());
            return false;
        }
    }

    /**
     * Reads RankUp's award groups off its API and removes them from the player with LuckPerms'
     * own command. Needs both mods.
     */
    private static int removeAwardGroups(MinecraftServer server, UUID id) {
        // Both mods are needed: RankUp for the group names, LuckPerms for the command.
        if (!ModList.get().isLoaded("bsp_rankup") || !ModList.get().isLoaded("luckperms")) return 0;
        List<String> groups = new ArrayList<>();
        try {
            for (Object award : (List<?>) Class.forName("com.tortavik.bsp_rankup.api.RankUpApi")
                    .getMethod("awards", MinecraftServer.class).invoke(null, server)) {
                groups.add((String) award.getClass().getMethod("group").invoke(award));
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            BSPCore.LOGGER.error("Player reset: BSP-RankUp's awards could not be read: {}", e.toString());
            return 0;
        }
        CommandSourceStack source = server.m_129893_().m_81324_();
        for (String group : groups) {
            // the group name goes into a command line: only plain names are used
            if (group.matches("[A-Za-z0-9_.-]+")) {
                server.m_129892_().m_230957_(source, "lp user " + id + " parent remove " + group);
            }
        }
        // Counts every group read, including names the pattern above left out.
        return groups.size();
    }

    /**
     * Set once the listener is added, so a later server start in the same process does not add it
     * again.
     */
    private static boolean hooked;

    /**
     * Listens, once, to BSP-InventorySync's restore event when that mod is loaded. The event class
     * is looked up by name so nothing of it loads on a server without the mod.
     */
    public static void hookRestore() {
        if (hooked || !ModList.get().isLoaded("bsp_inventorysync")) return;
        try {
            @SuppressWarnings("unchecked")
            Class<Event> type = (Class<Event>) Class.forName(SYNC_RESTORED);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, type, restored -> {
                // Cases in order: a pending settle runs both resets' settle handling, then a due
                // season reset, then a due player reset alone.
                if (restored instanceof PlayerEvent pe && pe.getEntity() instanceof ServerPlayer player) {
                    if (LoginSettle.isWaiting(player.m_20148_())) {
                        onSettle(player);
                        SeasonReset.onSettle(player);
                    } else if (SeasonReset.due(player) && !player.m_21224_()) {
                        SeasonReset.onSettle(player);
                    } else if (due(player) && !player.m_21224_()) {
                        // the restore brought back what a reset wiped: wipe it again, keeping live totems
                        clearCarried(player, PlayerResetLedger.get(player.f_8924_).latest(player.m_20148_()), true);
                    }
                }
            });
            hooked = true;
        } catch (ClassNotFoundException | LinkageError e) {
            BSPCore.LOGGER.warn("BSP-InventorySync is loaded but its restore event was not found;"
                    + " a reset player is wiped at the settle");
        }
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        hookRestore();
    }

    /** Marks the record of resets dirty so the next save writes it. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Marking it dirty makes the next world save write the record even if nothing changed
        // since loading.
        PlayerResetLedger.get(event.getServer()).m_77762_();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A logout drops the held handouts. The wipe itself still follows from the stamp check in
        // due at the next settle.
        HANDOUTS.remove(event.getEntity().m_20148_());
    }

    /** A failing listener is logged and does not stop the reset. */
    private static void post(Event event) {
        try {
            MinecraftForge.EVENT_BUS.post(event);
        } catch (RuntimeException | LinkageError e) {
            BSPCore.LOGGER.error("Player reset: a listener of {} failed: {}",
                    event.getClass().getSimpleName(), e.toString());
        }
    }

    /**
     * Writes the record at once to data/bsp_core_player_resets.dat. On failure the regular save
     * still writes it, since the ledger stays in memory.
     */
    private static void saveNow(MinecraftServer server, PlayerResetLedger ledger) {
        try {
            Path data = server.m_129843_(LevelResource.f_78182_).resolve("data");
            Files.createDirectories(data);
            ledger.m_77757_(data.resolve("bsp_core_player_resets.dat").toFile());
        } catch (IOException | RuntimeException e) {
            BSPCore.LOGGER.warn("Player reset: the record of resets could not be saved at once"
                    + " (the next save writes it): {}", e.toString());
        }
    }

    /** This disk's stamp for them, read from the player file itself: 0 when there is no file. */
    static long stampOnDisk(MinecraftServer server, UUID id) {
        Path file = server.m_129843_(LevelResource.f_78176_).resolve(id + ".dat");
        if (!Files.isRegularFile(file)) return 0L;
        try {
            // An unreadable file reads as 0, which counts as not played since, so the offline wipe
            // goes ahead.
            return PlayerPersistent.longInPlayerFile(NbtIo.m_128937_(file.toFile()), TAG_RESET_AT);
        } catch (IOException | RuntimeException e) {
            return 0L;
        }
    }

    /** Voids their Totem Forge pour, if the forge is in a level of this server. */
    static void voidForgePour(MinecraftServer server, UUID id) {
        TotemForgeLedger.get(server).pourOf(id).ifPresent(at -> {
            ServerLevel level = server.m_129880_(at.m_122640_());
            if (level == null) return; // the dimension is not on this server
            LedgerCheck.loadIfSaved(level, at.m_122646_());
            BlockEntity be = level.m_7702_(at.m_122646_());
            if (be instanceof TotemForgeBlockEntity forge && forge.voidPourOf(id)) {
                BSPCore.LOGGER.info("Player reset: their Totem Forge pour at {} is void", at);
            }
        });
    }

    /** Players whose bank and kit handouts wait until their carried items are wiped at the settle. */
    private static final Set<UUID> HANDOUTS = new HashSet<>();

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Pending confirmations and held handouts do not carry over to the next server start.
        ASKED.clear();
        HANDOUTS.clear();
    }

    public static Component line(String text) {
        return Component.m_237113_(text);
    }
}
