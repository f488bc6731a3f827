package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.storage.NetworkStorage;
import com.tortavik.bsp_core.totem.ShatterTotemItemEntity;
import com.tortavik.bsp_core.totem.TotemDimensions;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemPlacer;
import com.tortavik.bsp_core.totem.TransferLedger;
import com.tortavik.bsp_core.zone.ZoneHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds a player's totems while they transfer between servers — in network storage when it is
 * enabled, otherwise in memory — and hands them back when the window closes.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class BspTransfer {
    /**
     * When the window opened, the totems held in memory, and whether they went to network storage
     * instead (then nothing is held here).
     */
    private record Pending(long since, List<ItemStack> held, boolean stored) {}
    /**
     * At most one open window per player; concurrent because windows are read and closed from
     * several entry points.
     */
    private static final Map<UUID, Pending> ACTIVE = new ConcurrentHashMap<>();

    /** Tag marking a stored stack with the trip it left on. */
    public static final String TAG_TRIP = "bsp_core:Trip";

    /**
     * Counts server ticks at END phase and drives the once-a-second and once-a-minute checks.
     */
    private static int tick;

    private BspTransfer() {}

    public static int transferSeconds() {
        return BSPConfig.getOr(BSPConfig.TRANSFER_SECONDS, 10);
    }

    /** Open a transfer window for {@code player}, taking their totems off them. */
    public static int beginTransfer(Player player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return 0;
        // Handing back an earlier window first keeps a second call from overwriting, and so
        // losing, its totems.
        endTransfer(player); // close any window still open

        // Wall-clock ms. It is used both for window expiry and inside the trip tag, so the two
        // must stay the same value.
        long since = System.currentTimeMillis();
        // Totems in the inventory, plus any the zone handler holds.
        List<ItemStack> totems = TotemInventories.removeAll(player);
        totems.addAll(ZoneHandler.takeHeld(player));
        // Also gives each totem an identity, which handBack relies on later.
        markInTransit(server, player, totems);
        // With network storage on, mark each totem with its trip, store it, and record where the
        // player left from.
        boolean stored = false;
        if (!totems.isEmpty() && NetworkStorage.enabled()) {
            List<String> encoded = new ArrayList<>();
            // The fallback "server" must match the one in placeBackTimedOut, or timed-out totems
            // never match their trip.
            String trip = trip(BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server"), since);
            for (ItemStack t : totems) {
                // The trip tag goes on a copy; the stacks in totems stay unmarked.
                ItemStack marked = t.m_41777_();
                marked.m_41784_().m_128359_(TAG_TRIP, trip);
                encoded.add(marked.m_41739_(new CompoundTag()).toString());
            }
            NetworkStorage.addPending(player.m_20148_(), encoded);
            stored = true;
            // Where the totems are placed back if the transfer times out.
            if (player instanceof ServerPlayer sp) {
                TotemPlacer.Target target = TotemPlacer.safeTargetFor(sp);
                TransferLedger.get(server).put(player.m_20148_(), since,
                        GlobalPos.m_122643_(target.level().m_46472_(), target.pos()));
            }
        }
        // When stored, nothing is held in memory.
        ACTIVE.put(player.m_20148_(),
                new Pending(since, stored ? List.of() : totems, stored));

        if (!totems.isEmpty()) {
            player.m_5661_(Component.m_237110_(
                            "message.bsp_core.transfer.stored", totems.size())
                    .m_130940_(ChatFormatting.GOLD), false);
            BSPCore.LOGGER.info("{} is transferring with {} totem(s) ({})",
                    player.m_36316_().getName(), totems.size(),
                    stored ? "stored in the database" : "held here");
        }
        // Counts totems taken whether or not they went to storage.
        return totems.size();
    }

    /** Close the window without handing anything back; returns the totems held here. */
    public static List<ItemStack> forgetPlayer(UUID player) {
        Pending p = ACTIVE.remove(player);
        // For a stored window this is empty even though storage still holds the totems.
        return p == null ? List.of() : p.held;
    }

    /** Drop one totem, by id, from those held for {@code player}; returns how many were removed. */
    public static int forgetTotem(UUID player, UUID totemId) {
        Pending p = ACTIVE.get(player);
        if (p == null || p.held.isEmpty()) return 0;
        List<ItemStack> keep = new ArrayList<>();
        p.held.forEach(st -> {
            if (!totemId.equals(TotemIdentity.id(st))) keep.add(st);
        });
        int n = p.held.size() - keep.size();
        // The record is replaced rather than edited, keeping since and stored as they were.
        if (n > 0) ACTIVE.put(player, new Pending(p.since, keep, p.stored));
        return n;
    }

    /** The trip tag value: the server id and the moment the transfer began. */
    public static String trip(String server, long sinceMs) {
        // Server "srv" and start 5000 give "srv@5000".
        return server + "@" + sinceMs;
    }

    public static boolean ofTrip(ItemStack stack, String trip) {
        // A stack without a tag never matches.
        return stack.m_41782_() && trip.equals(stack.m_41783_().m_128461_(TAG_TRIP));
    }

    public static ItemStack unmarked(ItemStack stack) {
        ItemStack out = stack.m_41777_();
        // Works on a copy so the stored stack is left unchanged; the tag is cleared when m_128456_
        // holds after the removal.
        if (out.m_41782_()) {
            out.m_41783_().m_128473_(TAG_TRIP);
            if (out.m_41783_().m_128456_()) out.m_41751_(null);
        }
        return out;
    }

    public static boolean isTransferring(UUID player) {
        return ACTIVE.containsKey(player);
    }

    /** How many of the held stacks are actually totems. */
    public static int heldTotems(UUID player) {
        Pending p = ACTIVE.get(player);
        return p == null ? 0 : (int) p.held.stream()
                .filter(com.tortavik.bsp_core.totem.TotemInventories::isTotem).count();
    }

    /** Hand the totems back now, with the "returned" message. */
    public static boolean endTransfer(Player player) {
        return end(player, "message.bsp_core.transfer.returned");
    }

    /** Close the window and give the totems back. Returns whether one was open. */
    private static boolean end(Player player, String messageKey) {
        // Removed first, so a second call returns false even while the stored hand-back is still
        // pending.
        Pending p = ACTIVE.remove(player.m_20148_());
        if (p == null) return false;
        MinecraftServer server = player.m_20194_();
        if (p.stored && server != null) {
            // Take the stored totems back out; if the player has left meanwhile, store them again.
            UUID id = player.m_20148_();
            // Runs when storage answers. The player may have left by then, in which case the
            // decoded stacks go back to storage still carrying their trip tag.
            NetworkStorage.takePending(List.of(id), owed -> {
                Player again = server.m_6846_().m_11259_(id);
                List<ItemStack> items = decode(owed.getOrDefault(id, List.of()));
                if (again != null) {
                    handBack(again, items, messageKey);
                } else if (!items.isEmpty()) {
                    List<String> encoded = new ArrayList<>();
                    items.forEach(t -> encoded.add(t.m_41739_(new CompoundTag()).toString()));
                    NetworkStorage.addPending(id, encoded);
                }
            });
        } else {
            handBack(player, p.held, messageKey);
        }
        return true;
    }

    /** Encoded stacks back into stacks, skipping whatever no longer reads. */
    private static List<ItemStack> decode(List<String> encoded) {
        List<ItemStack> out = new ArrayList<>();
        for (String snbt : encoded) {
            try {
                // Empty stacks and unreadable entries are skipped; an unreadable one is only
                // logged, with its raw text.
                ItemStack stack = ItemStack.m_41712_(TagParser.m_129359_(snbt));
                if (!stack.m_41619_()) out.add(stack);
            } catch (Exception e) {
                BSPCore.LOGGER.error("BSP-Core: could not read a stored item: {}", snbt);
            }
        }
        return out;
    }

    /** Record these totems as in transit in the ledger. */
    private static void markInTransit(MinecraftServer server, Player player, List<ItemStack> totems) {
        TotemLedger ledger = TotemLedger.get(server);
        // Ledger times come from m_129783_ game time, not the wall-clock ms used for windows.
        long now = server.m_129783_().m_46467_();
        for (ItemStack totem : totems) {
            TotemIdentity.ensure(totem);
            ledger.inTransit(TotemIdentity.id(totem), TotemIdentity.instance(totem),
                    player.m_20148_(), totem.m_41783_(), now);
        }
    }

    /**
     * Put the items back into the player's inventory, sending the message if one is given. Totems
     * from an old season, or that the ledger won't take back as arrived, are spent first.
     */
    public static void handBack(Player player, List<ItemStack> items, @Nullable String messageKey) {
        // An empty list sends no message and leaves the departure record in place.
        if (items.isEmpty()) return;
        if (player.m_20194_() != null) {
            // Dropping the departure record stops the timeout from placing these totems back
            // later.
            TransferLedger.get(player.m_20194_()).remove(player.m_20148_());
        }
        for (ItemStack stored : items) {
            ItemStack stack = unmarked(stored);
            if (TotemInventories.isTotem(stack)) {
                if (player.m_20194_() != null && TotemIdentity.oldSeason(
                        stack, player.m_20194_())) {
                    TotemIdentity.spend(stack);
                } else if (player.m_20194_() != null) {
                    // A totem the ledger won't record as arrived is spent.
                    TotemIdentity.ensure(stack);
                    if (!TotemLedger.get(player.m_20194_()).arrived(
                            TotemIdentity.id(stack),
                            TotemIdentity.instance(stack), player.m_20148_(),
                            stack.m_41783_(), player.m_20194_().m_129783_().m_46467_()
                    )) TotemIdentity.spend(stack);
                }
                // Spent totems are still given back, just spent.
                TotemInventories.giveBack(player, stack.m_41777_());
                continue;
            }
            // Non-totems the inventory won't take are dropped at the player.
            if (!player.m_150109_().m_36054_(stack.m_41777_())) player.m_36176_(stack.m_41777_(), false);
        }
        if (messageKey != null) {
            player.m_5661_(Component.m_237115_(messageKey)
                    .m_130940_(ChatFormatting.GOLD), false);
        }
    }

    /**
     * Close the window for a player who logged out, returning the totems held here, or null if no
     * window was open.
     */
    @Nullable
    public static List<ItemStack> takeOnLogout(UUID player) {
        Pending p = ACTIVE.remove(player);
        // Null means no window was open; an empty list means one was open but nothing was held
        // here.
        return p == null ? null : p.held;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // At 20 ticks per second this runs once a second. 1200 is a multiple of 20, so the
        // once-a-minute branch is reached.
        if (++tick % 20 != 0) return; // once a second
        if (!ACTIVE.isEmpty()) expire(event.getServer(), System.currentTimeMillis());
        // Once a minute, place back totems whose transfer timed out.
        if (tick % 1200 == 0) placeBackTimedOut(event.getServer(), System.currentTimeMillis());
    }

    public static long timeoutMs() {
        // The default 48 hours is 172,800,000 ms; the long literal keeps the multiply out of int
        // range.
        return BSPConfig.getOr(BSPConfig.TRANSFER_TIMEOUT_HOURS, 48) * 3_600_000L;
    }

    /**
     * Place back, where their owner left from, the stored totems of transfers that timed out.
     * Anything else that was stored goes back into storage.
     */
    public static void placeBackTimedOut(MinecraftServer server, long now) {
        TransferLedger ledger = TransferLedger.get(server);
        List<UUID> due = ledger.due(now, timeoutMs());
        if (due.isEmpty()) return;
        // With storage off nothing was stored, so the records are only cleared.
        if (!com.tortavik.bsp_core.storage.NetworkStorage.enabled()) {
            // Nothing stored to place back; just clear the records.
            due.forEach(ledger::remove);
            return;
        }
        com.tortavik.bsp_core.storage.NetworkStorage.takePending(due, owed -> {
            for (UUID id : due) {
                TransferLedger.Departure departure = ledger.departure(id);
                // The record is removed before placing, so a failure below does not retry this
                // departure.
                ledger.remove(id);
                List<ItemStack> items = decode(owed.getOrDefault(id, List.of()));
                List<String> keep = new ArrayList<>();
                int placed = 0;
                // Rebuilt from the current server id and the departure time. It must equal the tag
                // written in beginTransfer. With no departure nothing matches, so everything is
                // stored again.
                String trip = departure == null ? "" : trip(
                        BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "server"), departure.sinceMs());
                for (ItemStack stack : items) {
                    if (departure != null && com.tortavik.bsp_core.totem.TotemInventories.isTotem(stack)
                            && ofTrip(stack, trip)
                            && placeAt(server, departure.where(), unmarked(stack))) {
                        placed++;
                    } else {
                        keep.add(stack.m_41739_(new CompoundTag()).toString());
                    }
                }
                if (!keep.isEmpty()) com.tortavik.bsp_core.storage.NetworkStorage.addPending(id, keep);
                // placed is positive only when departure was non-null.
                if (placed > 0) BSPCore.LOGGER.info(
                        "{} never arrived after a transfer: {} totem(s) placed back at {}",
                        id, placed, departure.where());
            }
        });
    }

    /**
     * Put a returned totem down at {@code where}, or drop it there if it can't be placed. Returns
     * false when the level is missing or never takes totems.
     */
    private static boolean placeAt(MinecraftServer server, GlobalPos where, ItemStack totem) {
        ServerLevel level = server.m_129880_(where.m_122640_());
        // False keeps the totem in storage.
        if (level == null || TotemDimensions.never(level)) return false;
        // A totem that is not adopted still returns true, so it is counted as placed and not
        // stored again.
        if (!TotemPlacer.adopt(server, totem)) return true; // not adopted, but done with
        if (!TotemPlacer.place(level, where.m_122646_(), totem)) {
            // Couldn't place it: drop it there instead.
            level.m_7967_(new ShatterTotemItemEntity(level,
                    where.m_122646_().m_123341_() + 0.5, where.m_122646_().m_123342_() + 0.5,
                    where.m_122646_().m_123343_() + 0.5, totem));
        }
        return true;
    }

    public static void expire(MinecraftServer server, long now) {
        // The default 10 seconds gives a 10,000 ms window.
        long window = transferSeconds() * 1000L;
        // Iterates a copy because end and remove change ACTIVE during the loop.
        for (Map.Entry<UUID, Pending> e : new ArrayList<>(ACTIVE.entrySet())) {
            if (now - e.getValue().since < window) continue;
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            // For a player who is offline, the window is simply removed, and anything held here is
            // not handed back.
            if (player != null) end(player, "message.bsp_core.transfer.timeout");
            else ACTIVE.remove(e.getKey());
        }
    }
}
