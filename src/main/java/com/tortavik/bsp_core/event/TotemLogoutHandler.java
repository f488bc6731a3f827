package com.tortavik.bsp_core.event;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.admin.SeasonReset;
import com.tortavik.bsp_core.api.BspTransfer;
import com.tortavik.bsp_core.data.PlayerPersistent;
import com.tortavik.bsp_core.data.TotemLedger;
import com.tortavik.bsp_core.totem.NoTotemServers;
import com.tortavik.bsp_core.totem.ShatterTotemBlock;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.ShatterTotemItemEntity;
import com.tortavik.bsp_core.totem.TotemIdentity;
import com.tortavik.bsp_core.totem.TotemInventories;
import com.tortavik.bsp_core.totem.TotemPlacer;
import com.tortavik.bsp_core.zone.ZoneHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shatter Totems carried at logout are not taken along: they are placed at a safe spot near the player (see
 * {@link TotemPlacer#safeTargetFor} / {@link TotemPlacer#placeAt}), or dropped as a {@link ShatterTotemItemEntity}
 * when no spot can hold them; where no totem may stand they are kept for the next login ({@link
 * NoTotemServers#keepForNextLogin}). Placements are recorded and handed back on the next login when the totem is still there.
 * Totems travelling to another server are taken from {@link BspTransfer} and placed the same way.
 */
@Mod.EventBusSubscriber(modid = "bsp_core")
public final class TotemLogoutHandler {
    private TotemLogoutHandler() {}

    /**
     * Places the totems the player carries as they log out.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // HIGHEST priority runs this ahead of lower-priority logout listeners, so the totems are
        // off the player before those see the inventory. A player sent off by a season reset keeps
        // the ended season's totems carried, for the wipe at their next login: none is placed.
        if (event.getEntity() instanceof ServerPlayer player && !SeasonReset.due(player)) placeOnLogout(player);
    }

    /**
     * Takes every totem off the player and places it near them, recording each placement.
     */
    public static void placeOnLogout(ServerPlayer player) {
        List<ItemStack> totems = TotemInventories.removeAll(player);
        // Totems the zone handler holds for the player are placed with the rest.
        totems.addAll(ZoneHandler.takeHeld(player));

        // A non-null list marks a server transfer; its totems are placed here with the rest. Only
        // when nothing at all is left is the player logged as travelling, and nothing is placed.
        List<ItemStack> transferring = BspTransfer.takeOnLogout(player.m_20148_());
        if (transferring != null) {
            totems.addAll(transferring);
            // The player is moving to another server.
            if (totems.isEmpty()) {
                BSPCore.LOGGER.info("{} left for another server; their totem travels with them",
                        player.m_36316_().getName());
                return;
            }
        }
        if (totems.isEmpty()) return;

        // One safe target for all totems.
        TotemPlacer.Target target = TotemPlacer.safeTargetFor(player);
        // No totem may stand here (a server without totem placement, or neither their dimension nor the
        // Overworld allowed): they are kept for the player's next login instead.
        if (NoTotemServers.here() || !BSPConfig.isDimensionAllowed(target.level().m_46472_().m_135782_())) {
            NoTotemServers.keepForNextLogin(player, totems);
            return;
        }
        for (ItemStack totem : totems) {
            // Identity is fixed before placing so the recorded id and instance match what
            // returnPlaced compares at login.
            TotemIdentity.ensure(totem);
            BlockPos placedAt = TotemPlacer.placeAt(target.level(), target.pos(), totem);
            // Dropped totems are not recorded, so they are never handed back at login.
            if (placedAt == null) {
                // Could not place the block: drop the totem as an item entity instead, seen dropped by them.
                TotemIdentity.seen(player.f_8924_, totem, player.m_20148_(), TotemLedger.DROPPED);
                ShatterTotemItemEntity entity = new ShatterTotemItemEntity(target.level(),
                        target.pos().m_123341_() + 0.5D, target.pos().m_123342_() + 0.5D, target.pos().m_123343_() + 0.5D, totem);
                target.level().m_7967_(entity);
                continue;
            }
            // The millisecond timestamp is later checked against LOGOUT_RETURN_MINUTES.
            PlayerPersistent.addLogoutPlaced(player, new PlayerPersistent.LogoutPlaced(
                    target.level().m_46472_(), placedAt, TotemIdentity.id(totem),
                    TotemIdentity.instance(totem), System.currentTimeMillis()));
        }
        // The count includes totems that were dropped instead of placed.
        BSPCore.LOGGER.info("{} logged out carrying {} totem(s); placed at {} in {}",
                player.m_36316_().getName(), totems.size(), target.pos(),
                target.level().m_46472_().m_135782_());
    }

    /**
     * Whether an admin leaving takes real totems along (a server transfer): an admin who carries a Shatter
     * Totem. Demo totems are no totems.
     */
    public static boolean travelsWithAdmin(ServerPlayer player) {
        if (!Admins.isAdmin(player)) return false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (TotemInventories.isTotem(player.m_150109_().m_8020_(i))) return true;
        }
        return false;
    }

    /** Outcome for one totem placed at logout. */
    public enum Returned {
        /**
         * The totem still stood there and was given back.
         */
        BACK,
        /**
         * The totem still stands there but is being stolen.
         */
        BEING_STOLEN,
        /**
         * The dimension is missing, or another player holds the totem.
         */
        GONE,
        /**
         * The return window has passed; the player is told where it stands.
         */
        TOO_LATE,
        /**
         * The totem is gone and nobody is known to hold it; nothing is said.
         */
        QUIET
    }

    /**
     * Whether the ledger last saw this exact totem with another player.
     */
    private static boolean takenByOther(ServerPlayer player,
                                        PlayerPersistent.LogoutPlaced placed) {
        // No sighting, a different instance or no holder all count as not taken.
        com.tortavik.bsp_core.data.TotemLedger.Sighting sighting = com.tortavik.bsp_core.data.TotemLedger.get(player.f_8924_)
                .sighting(placed.id());
        return sighting != null
                && sighting.instance().equals(placed.instance())
                && sighting.holder() != null
                && !sighting.holder().equals(player.m_20148_());
    }

    /**
     * Players who logged in dead; their totems are returned once they respawn.
     */
    private static final java.util.Set<UUID> AFTER_RESPAWN = new java.util.HashSet<>();

    /**
     * Returns the placed totems on login, or waits for the respawn when the player is dead.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.m_21224_()) {
                AFTER_RESPAWN.add(player.m_20148_());
            } else {
                returnPlaced(player);
            }
        }
    }

    /**
     * Returns the placed totems after the respawn that followed a login while dead.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn after leaving the End does not count; the player stays waiting. remove()
        // returning true makes each pending return run once.
        if (!event.isEndConquered()
                && event.getEntity() instanceof ServerPlayer player
                && AFTER_RESPAWN.remove(player.m_20148_())) {
            returnPlaced(player);
        }
    }

    /**
     * Forgets a pending return when the player logs out again.
     */
    @SubscribeEvent
    public static void onLogoutForget(PlayerEvent.PlayerLoggedOutEvent event) {
        AFTER_RESPAWN.remove(event.getEntity().m_20148_());
    }

    /**
     * Gives back the totems placed at the player's logout when they still stand there and belong to them, and tells the
     * player about the rest.
     *
     * @return one outcome per recorded placement, in the order they were recorded
     */
    public static List<Returned> returnPlaced(ServerPlayer player) {
        List<Returned> out = new ArrayList<>();
        // With a positive value, totems are only given back within this many minutes of the logout.
        int minutes = BSPConfig.getOr(BSPConfig.LOGOUT_RETURN_MINUTES, 0);
        // Every record adds exactly one outcome, so the result follows the recorded order.
        for (PlayerPersistent.LogoutPlaced placed : PlayerPersistent.takeLogoutPlaced(player)) {
            net.minecraft.server.level.ServerLevel level = placed.level(player.f_8924_);
            // Describes the place, not the totem.
            net.minecraft.network.chat.Component where = net.minecraft.network.chat.Component.m_237110_(
                    "message.bsp_core.link.where",
                    com.tortavik.bsp_core.link.Links.worldName(placed.dimension()),
                    placed.pos().m_123341_(), placed.pos().m_123342_(), placed.pos().m_123343_());
            // A missing dimension gives GONE without any message to the player.
            if (level == null) {
                // The dimension no longer exists.
                out.add(Returned.GONE);
                continue;
            }
            // Zero or less disables the limit. With 30 minutes the window is 1,800,000 ms, and a
            // 31-minute-old placement is TOO_LATE. The long literal keeps minutes * 60000 from
            // overflowing int.
            if (minutes > 0 && System.currentTimeMillis() - placed.whenMs() > minutes * 60_000L) {
                player.m_5661_(
                        net.minecraft.network.chat.Component.m_237110_("message.bsp_core.shatter_totem.stands_at", where)
                                .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
                out.add(Returned.TOO_LATE);
                continue;
            }
            // Load the chunk so the block entity can be read.
            level.m_46865_(placed.pos());
            // A block that is not a totem of this owner yields an empty stack, so the identity
            // check below fails.
            boolean standsOwn = level.m_7702_(placed.pos()) instanceof ShatterTotemBlockEntity te
                    && te.isOwner(player.m_20148_());
            net.minecraft.world.item.ItemStack stack = standsOwn
                    ? ShatterTotemBlock.toItemStack(level, placed.pos())
                    : net.minecraft.world.item.ItemStack.f_41583_;
            // Both id and instance must match, so another totem of the same owner on that spot is
            // not taken.
            if (standsOwn
                    && placed.id().equals(TotemIdentity.id(stack))
                    && placed.instance().equals(TotemIdentity.instance(stack))) {
                // Read again because the pattern variable from the check above is out of scope
                // here.
                ShatterTotemBlockEntity te = (ShatterTotemBlockEntity) level.m_7702_(placed.pos());
                if (te.getSteal().isPresent()) {
                    // A steal is in progress; the totem stays where it is.
                    player.m_5661_(
                            net.minecraft.network.chat.Component.m_237110_("message.bsp_core.shatter_totem.being_stolen", where)
                                    .m_130940_(net.minecraft.ChatFormatting.RED), false);
                    out.add(Returned.BEING_STOLEN);
                    continue;
                }
                level.m_7471_(placed.pos(), false);
                TotemInventories.giveBack(player, stack);
                player.m_5661_(
                        net.minecraft.network.chat.Component.m_237110_("message.bsp_core.shatter_totem.back", where)
                                .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
                BSPCore.LOGGER.info("{}'s Shatter Totem stood at {} since their logout and came back to them",
                        player.m_36316_().getName(), placed.pos());
                out.add(Returned.BACK);
                continue;
            }
            // Only a sighting of this instance with another holder is reported; an unknown holder
            // falls through to QUIET.
            if (takenByOther(player, placed)) {
                player.m_5661_(
                        net.minecraft.network.chat.Component.m_237110_("message.bsp_core.shatter_totem.gone", where)
                                .m_130940_(net.minecraft.ChatFormatting.RED), false);
                out.add(Returned.GONE);
                continue;
            }
            // Gone, but nobody is known to have taken it: only logged.
            BSPCore.LOGGER.debug("{}'s logout placement at {} is gone but nobody took it; nothing said",
                    player.m_36316_().getName(), placed.pos());
            out.add(Returned.QUIET);
        }
        return out;
    }
}
