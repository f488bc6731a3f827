package com.tortavik.bsp_core.totem;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.AdminService;
import com.tortavik.bsp_core.admin.SeasonData;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Servers where the Shatter Totem may not be placed at all
 * ({@code restrictions.noTotemServers}).
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class NoTotemServers {

    private NoTotemServers() {
    }

    /** Does this server allow no totem placement at all? */
    public static boolean here() {
        return BSPConfig.isNoTotemServer();
    }

    /** A place a player stood on a server that allows totem placement. */
    public static record Spot(String serverId, String dimension, BlockPos pos) {
    }

    /** Players already told the rule since their last login or respawn. */
    private static final java.util.Set<UUID> TOLD = new java.util.HashSet<>();

    /**
     * Where each player stood on the last server WITH totem placement —
     * learned from storage on login. Empty where storage is off or the
     * player is new.
     */
    private static final java.util.Map<UUID, Spot> PREVIOUS = new java.util.HashMap<>();

    /** Players whose previous position storage has already answered for. */
    private static final java.util.Set<UUID> LOOKED_UP = new java.util.HashSet<>();

    /** Where each player last stood on a server WITH totems, sampled live. */
    private static final java.util.Map<UUID, Spot> SEEN = new java.util.HashMap<>();

    /** The spot last sent to storage, so a standing player is not written again. */
    private static final java.util.Map<UUID, Spot> SAVED = new java.util.HashMap<>();

    /** Ticks between position saves for a player standing on a WITH-totem server. */
    static final int SPOT_SAVE_TICKS = 600;

    /**
     * Do we know this player's last allowed-server position? False when
     * storage is off, storage is down, or this player is new.
     */
    public static boolean previousPositionKnown(ServerPlayer player) {
        return PREVIOUS.containsKey(player.m_20148_());
    }

    /** The spot learned on login, or null. */
    @Nullable
    public static Spot previous(UUID player) {
        return PREVIOUS.get(player);
    }

    /** Storage's answer for one player: where their totems go back to. */
    public static void lookedUp(UUID player, @Nullable Spot spot) {
        if (spot != null) {
            PREVIOUS.put(player, spot);
        } else {
            PREVIOUS.remove(player);
        }
        LOOKED_UP.add(player);
    }

    /**
     * Where this player stands right now — offered only by a server
     * that allows placement. Null on a server without totems and in any
     * dimension the server does not allow a totem in.
     */
    @Nullable
    public static Spot spotHere(ServerPlayer player) {
        // Null both on a server with no totem placement and in a dimension that is not allowed, so
        // callers never record a spot where a totem could not stand.
        if (here() || !BSPConfig.isDimensionAllowed(
                player.m_9236_().m_46472_().m_135782_())) {
            return null;
        }
        return new Spot(
                BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, ""),
                player.m_9236_().m_46472_().m_135782_().toString(),
                TotemPlacer.grounded(player.m_284548_(), player.m_20183_()));
    }

    /**
     * Put returned totems back at the spot, adopted by this server.
     * When the player is online, all items are delivered to them
     * instead. Items that cannot be read are logged and dropped.
     *
     * @param encoded the returned items as SNBT
     * @return the items that were NOT placed, encoded; empty when
     *         delivered to the player
     */
    public static List<String> placeReturned(MinecraftServer server, UUID player, Spot spot,
            List<String> encoded) {
        List<ItemStack> items = new ArrayList<>();
        for (String snbt : encoded) {
            try {
                // An unreadable entry is logged and not added to the returned list, so it is gone
                // for good. Empty stacks are skipped without a log.
                ItemStack stack = ItemStack.m_41712_(TagParser.m_129359_(snbt));
                if (!stack.m_41619_()) {
                    items.add(stack);
                }
            } catch (Exception e) {
                BSPCore.LOGGER.error(
                        "BSP-Core: could not read an item owed to {}: {}", player, snbt);
            }
        }

        List<String> left = new ArrayList<>();
        ServerPlayer online = server.m_6846_().m_11259_(player);
        // An online player gets every item, totems or not, and the empty list tells the caller
        // nothing is left owed.
        if (online != null) {
            // They are back: they hold their totems, like everyone else.
            AdminService.deliver(
                    server, player, items, "message.bsp_core.transfer.arrived");
            return left;
        }

        // A dimension id that does not parse, or names no loaded level, leaves level null. Every
        // item then goes back in the returned list.
        ResourceLocation dim = ResourceLocation.m_135820_(spot.dimension());
        ServerLevel level = dim == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        int placed = 0;
        for (ItemStack stack : items) {
            // Adoption runs before placement, so a totem placed here is already claimed by this
            // server.
            if (TotemInventories.isTotem(stack) && level != null) {
                // Found by THIS server: claim it here (see TotemPlacer.adopt).
                TotemPlacer.adopt(server, stack);
            }
            if (!TotemInventories.isTotem(stack) || level == null
                    || !TotemPlacer.place(level, spot.pos(), stack)) {
                // Unplaced items are encoded as SNBT, the same form this method reads, so the
                // caller can offer them again.
                left.add(stack.m_41739_(new net.minecraft.nbt.CompoundTag()).toString());
                continue;
            }
            placed++;
        }
        if (placed > 0) {
            BSPCore.LOGGER.info(
                    "{} logged out on a server without totem placement: {} totem(s)"
                            + " placed back at {} in {}", player, placed, spot.pos(),
                    spot.dimension());
            NetworkStorage.tell(server, player, Component.m_237110_(
                    "message.bsp_core.no_totem.placed_back",
                    spot.pos().m_123341_() + " " + spot.pos().m_123342_() + " "
                            + spot.pos().m_123343_(),
                    spot.serverId()).m_130940_(ChatFormatting.GOLD));
        }
        return left;
    }

    /**
     * Keep totems a player held when they cannot stay in the inventory.
     * They are ledgered as in transit and kept as pending items for the
     * player — in network storage when it is on, otherwise in this
     * server's season data. When the player's previous spot is known,
     * that server is asked to place them back.
     */
    public static void keepForNextLogin(ServerPlayer player, List<ItemStack> totems) {
        MinecraftServer server = player.f_8924_;
        TotemLedger ledger = TotemLedger.get(server);
        long now = server.m_129783_().m_46467_();
        for (ItemStack totem : totems) {
            // Identity must exist before the ledger reads its id and instance.
            TotemIdentity.ensure(totem);
            ledger.inTransit(TotemIdentity.id(totem), TotemIdentity.instance(totem),
                    player.m_20148_(), totem.m_41783_(), now);
        }
        if (NetworkStorage.enabled()) {
            List<String> encoded = new ArrayList<>();
            totems.forEach(t -> encoded.add(t.m_41739_(new CompoundTag()).toString()));
            NetworkStorage.addPending(player.m_20148_(), encoded);
        } else {
            SeasonData season = SeasonData.get(server);
            List<ItemStack> owed = season.pendingItems.computeIfAbsent(
                    player.m_20148_(), k -> new ArrayList<>());
            totems.forEach(t -> owed.add(t.m_41777_()));
            season.m_77762_();
        }
        Spot back = PREVIOUS.get(player.m_20148_());
        // A return is only asked for with storage on. Without it the totems wait in season data
        // for the next login.
        if (back != null && NetworkStorage.enabled()) {
            // Ask the server they came from to place the totems back.
            NetworkStorage.requestTotemReturn(player.m_20148_(), back);
            BSPCore.LOGGER.info(
                    "{} logged out holding {} totem(s) on a server without totem"
                            + " placement; {} is asked to place them back at {}",
                    player.m_36316_().getName(), totems.size(), back.serverId(),
                    back.pos());
        } else {
            BSPCore.LOGGER.info(
                    "{} logged out holding {} totem(s) on a server without totem"
                            + " placement; kept for their next login",
                    player.m_36316_().getName(), totems.size());
        }
    }

    /** The reason, worded for whether the player's previous position is known. */
    public static Component rule(ServerPlayer player) {
        return Component.m_237115_(previousPositionKnown(player)
                        ? "message.bsp_core.no_totem.held"
                        : "message.bsp_core.no_totem.held_kept")
                .m_130940_(ChatFormatting.GOLD);
    }

    /**
     * Tell a player holding a totem on this server the rule, at most
     * once until the mark is forgotten. The mark is taken only when the
     * message goes out, so a totem found a moment later still gets its
     * reason.
     */
    public static boolean tellOnce(ServerPlayer player) {
        // The cheap set lookup comes before the inventory scan. The mark is checked first so a
        // told player is not rescanned.
        if (!here() || TOLD.contains(player.m_20148_()) || !holdsTotem(player)) {
            return false;
        }
        // The wording of rule() depends on whether the previous spot is known, so telling before
        // storage answers could give the wrong reason. No mark is taken, so the next check, 20
        // ticks later, tries again.
        if (NetworkStorage.enabled() && !LOOKED_UP.contains(player.m_20148_())) {
            // Wait until storage has answered the position lookup.
            return false;
        }
        TOLD.add(player.m_20148_());
        player.m_5661_(rule(player), false);
        return true;
    }

    /** Forget the mark, so the next totem in hand gets its reason. */
    public static void forgetTold(UUID player) {
        TOLD.remove(player);
    }

    /** True when the player holds any totem in the inventory or on the cursor. */
    private static boolean holdsTotem(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (TotemInventories.isTotem(inv.m_8020_(i))) {
                return true;
            }
        }
        // A totem held on the cursor counts too, so it cannot be hidden from the check by picking
        // it up.
        return TotemInventories.isTotem(player.f_36096_.m_142621_());
    }

    /** Warns the command source when this server allows no totem placement. */
    public static void warnAdmin(CommandSourceStack source) {
        if (here()) {
            source.m_243053_(Component.m_237115_("message.bsp_core.no_totem.admin")
                    .m_130940_(ChatFormatting.YELLOW));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        UUID id = event.getEntity().m_20148_();
        // Login drops anything left from an earlier session. A stale spot would otherwise send
        // totems to an old position.
        forgetTold(id);
        PREVIOUS.remove(id);
        LOOKED_UP.remove(id);
        if (here() && NetworkStorage.enabled()) {
            // The answer may arrive later. Until lookedUp runs, tellOnce holds the message back.
            NetworkStorage.readTotemSpot(id, spot -> lookedUp(id, spot));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // After a respawn the message is welcome again.
        forgetTold(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Save where the player last stood on a server with totem placement.
        UUID id = event.getEntity().m_20148_();
        forgetTold(id);
        PREVIOUS.remove(id);
        LOOKED_UP.remove(id);
        // The live spot is preferred. A player logging out in a disallowed dimension falls back to
        // the last sampled spot. On a server with no totem placement both are null, so nothing is
        // saved.
        Spot last = event.getEntity() instanceof ServerPlayer sp ? spotHere(sp) : null;
        if (last == null) {
            last = SEEN.get(id);
        }
        // All per-player entries are cleared on logout, so the maps hold only online players.
        SEEN.remove(id);
        SAVED.remove(id);
        // Logout always writes, even if the spot equals the last save.
        if (last != null && NetworkStorage.enabled()) {
            NetworkStorage.saveTotemSpot(id, last);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work runs once every 20 ticks, after the tick, and only for living players.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0 || !player.m_6084_()) {
            return;
        }
        // A server with no totem placement only reminds players. It never samples spots.
        if (here()) {
            tellOnce(player);
            return;
        }
        // On a server WITH totems, remember where the player stands.
        Spot spot = spotHere(player);
        if (spot != null) {
            SEEN.put(player.m_20148_(), spot);
        }
        // Every SPOT_SAVE_TICKS, save the spot to storage if it changed.
        if (player.f_19797_ % SPOT_SAVE_TICKS != 0) {
            return;
        }
        Spot seen = SEEN.get(player.m_20148_());
        // Records compare by value, so a player standing still causes no write.
        if (seen == null || seen.equals(SAVED.get(player.m_20148_()))
                || !NetworkStorage.enabled()) {
            return;
        }
        // SAVED holds what was sent, not what storage confirmed.
        SAVED.put(player.m_20148_(), seen);
        NetworkStorage.saveTotemSpot(player.m_20148_(), seen);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!here()) {
            return;
        }
        // A one-element array, because the lambda cannot change a local counter.
        int[] n = {0};
        TotemLedger.get(event.getServer()).allPlaced().forEach(
                (owner, positions) -> positions.forEach(where -> {
                    n[0]++;
                    BSPCore.LOGGER.warn(
                            "This server allows no totem placement"
                                    + " (restrictions.noTotemServers), but a Shatter"
                                    + " Totem owned by {} stands at {} in {}", owner,
                            where.m_122646_(), where.m_122640_().m_135782_());
                }));
        BSPCore.LOGGER.info(
                "No Shatter Totem placement anywhere on this server"
                        + " (restrictions.noTotemServers); {} totem(s) already"
                        + " standing", n[0]);
    }
}
