package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.PrizeBox;
import com.tortavik.bsp_core.coin.CoinStamp;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.event.FirstJoinHandler;
import com.tortavik.bsp_core.network.AdminDataPacket;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.score.ScoreAdjust;
import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.vault.VaultLedger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Hands items to players: now when they can take them, otherwise at their next login settle.
 * Owed items wait in {@link SeasonData#pendingItems}.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class AdminService {

    private AdminService() {}

    /**
     * Gives {@code items} to the player now if they are online here and can receive, else keeps
     * them until their login; the {@code msgKey} line is told now or kept for the login too.
     */
    public static void deliver(MinecraftServer server, UUID player, List<ItemStack> items, String msgKey) {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null && !online.m_9232_() && LoginSettle.canReceive(online) && !owedUntilWiped(online)) {
            giveItems(online, items, msgKey);
            return;
        }
        keep(server, player, items);
        NetworkStorage.tellOrKeepSafely(server, player, () -> line(msgKey));
    }

    /** Puts the items into the inventory, drops what does not fit at the player's feet, and tells them. */
    public static void giveItems(ServerPlayer player, List<ItemStack> items, String msgKey) {
        hand(player, items);
        player.m_5661_(line(msgKey), false);
    }

    /**
     * The login settlement, run once the player can be handed things: a player or season reset due
     * wipes what they carry first, then what is owed, then the first-join handouts.
     */
    public static void settle(ServerPlayer player) {
        PlayerReset.onSettle(player);
        SeasonReset.onSettle(player);
        handOverOwed(player);
        FirstJoinHandler.check(player);
    }

    /** Whether what is given to the player waits as owed: a wipe of theirs is due at their settle. */
    public static boolean owedUntilWiped(ServerPlayer player) {
        return PlayerReset.due(player) || SeasonReset.due(player);
    }

    /** Gives the player everything kept for them. */
    public static void handOverOwed(ServerPlayer player) {
        SeasonData season = SeasonData.get(player.f_8924_);
        List<ItemStack> owed = season.pendingItems.remove(player.m_20148_());
        if (owed == null) return;
        season.m_77762_();
        hand(player, owed);
    }

    /** Starts the settlement at login, or holds it for the inventory restore or the respawn. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (LoginSettle.waitsForRestore()) {
            LoginSettle.hold(player);
        } else if (player.m_21224_()) {
            LoginSettle.afterRespawn(player);
        } else {
            settle(player);
        }
    }

    /**
     * The end of a season reset: the top three of the board win their places' prize rows (into
     * their prize compartments) and LuckPerms groups, the first is kept as the last winner, and the
     * next season starts at {@code startMs}. Returns the season that ended.
     */
    public static int seasonResetEnd(MinecraftServer server, String by, long startMs) {
        SeasonData season = SeasonData.get(server);
        int ended = season.number;
        List<ScoreService.Entry> standings = standings(server);
        season.lastWinner = standings.isEmpty() ? "" : standings.get(0).name();
        season.lastWinnerPoints = standings.isEmpty() ? 0 : standings.get(0).points();
        for (int place = 0; place < Math.min(SeasonRewardsMenu.PLACES, standings.size()); place++) {
            UUID winner = standings.get(place).id();
            List<ItemStack> prizes = new ArrayList<>();
            for (int i = place * SeasonRewardsMenu.PER_PLACE; i < (place + 1) * SeasonRewardsMenu.PER_PLACE; i++) {
                prizes.add(season.rewards.getStackInSlot(i));
                season.rewards.setStackInSlot(i, ItemStack.f_41583_);
            }
            PrizeBox.add(server, winner, prizes, ended, place + 1);
            String group = season.prizeGroups[place];
            if (!group.isEmpty() && ModList.get().isLoaded("luckperms")) {
                server.m_129892_().m_230957_(server.m_129893_().m_81324_(),
                        "lp user " + winner + " parent add " + group);
            }
        }
        season.number = ended + 1;
        season.resetEpoch++;
        season.coinEpoch++;
        season.startMs = startMs;
        season.resetMs = startMs;
        season.m_77762_();
        BSPCore.LOGGER.info("Season {} ended by {}; won by {}; season {} starts", ended, by,
                season.lastWinner.isEmpty() ? "nobody" : season.lastWinner, season.number);
        return ended;
    }

    /**
     * Opens the admin panel for a staffer with its players page: the season, and a row for each
     * player on the board or online here with their points, totems here, carried coins and Coin
     * Vaults. Nothing in the build keeps a totem holder's hours, decoy ranges or an online-only
     * chunk rule, so those go as none.
     */
    public static void openPanel(ServerPlayer staff) {
        MinecraftServer server = staff.f_8924_;
        SeasonData season = SeasonData.get(server);
        Map<UUID, ScoreService.Entry> players = new LinkedHashMap<>();
        for (ScoreService.Entry e : standings(server)) players.put(e.id(), e);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            players.putIfAbsent(p.m_20148_(), new ScoreService.Entry(p.m_20148_(), p.m_36316_().getName(), 0, 0, -1));
        }
        List<ScoreService.Spot> spots = ScoreService.spots(server);
        VaultLedger vaults = VaultLedger.get(server);
        List<AdminDataPacket.Row> rows = new ArrayList<>();
        for (ScoreService.Entry e : players.values()) {
            List<AdminDataPacket.Totem> totems = new ArrayList<>();
            for (ScoreService.Spot s : spots) {
                if (s.owner().equals(e.id())) {
                    totems.add(new AdminDataPacket.Totem(s.tier(), s.carried(), s.server(), s.dimension(), s.pos()));
                }
            }
            // Coins are counted only on a player online here; an empty list stands for unknown.
            ServerPlayer online = server.m_6846_().m_11259_(e.id());
            int[] coins = new int[online == null ? 0 : CoinTier.values().length];
            for (int i = 0; i < coins.length; i++) {
                coins[i] = CoinStamp.count(online, CoinTier.values()[i].coin(), CoinStamp.Purse.ANY);
            }
            VaultLedger.Account vault = vaults.account(e.id());
            rows.add(new AdminDataPacket.Row(e.id(), e.name(), online != null, e.points(),
                    ScoreService.totemPoints(server, e.id()), ScoreAdjust.of(server, e.id()), e.totems(), totems,
                    coins, vault.value(), vault.vaultCount()));
        }
        // The season's first day is day 1; before the first reset no start is known.
        long day = season.startMs == 0 ? 0 : (System.currentTimeMillis() - season.startMs) / 86_400_000L + 1;
        BSPNetwork.sendChecked(staff, new AdminDataPacket(true, Admins.isAdmin(staff), Bank.serverId(),
                NetworkStorage.enabled(), season.number, (int) day, season.lastWinner, season.lastWinnerPoints, 0, -1,
                new int[0], false, rows), AdminDataPacket::encode, "The admin page");
    }

    /** The board the season is won on: the network's with network storage, else this server's live one. */
    private static List<ScoreService.Entry> standings(MinecraftServer server) {
        return NetworkStorage.enabled() ? ScoreService.board() : ScoreService.local(server);
    }

    private static void keep(MinecraftServer server, UUID player, List<ItemStack> items) {
        SeasonData season = SeasonData.get(server);
        List<ItemStack> owed = season.pendingItems.computeIfAbsent(player, k -> new ArrayList<>());
        items.forEach(st -> owed.add(st.m_41777_()));
        season.m_77762_();
    }

    private static void hand(ServerPlayer player, List<ItemStack> items) {
        for (ItemStack stack : items) {
            // A totem handed over is seen held by the player.
            if (TotemInventories.isTotem(stack)) TotemIdentity.seen(player.f_8924_, stack, player.m_20148_(), TotemLedger.HELD);
            if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
        player.f_36095_.m_38946_();
    }

    private static Component line(String msgKey) {
        return Component.m_237115_(msgKey).m_130940_(ChatFormatting.GOLD);
    }
}
