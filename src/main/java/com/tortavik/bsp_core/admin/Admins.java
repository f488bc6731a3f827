package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.compat.LuckPermsBridge;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The staff tiers: admins and moderators are the players named in the {@code ADMINS} and
 * {@code MODERATORS} config lists (an admin counts as a moderator too). Operator level alone makes
 * nobody staff. The bank and bounty admin tabs also need a LuckPerms permission from a moderator;
 * an admin always has them.
 */
public final class Admins {

    /** LuckPerms node a moderator needs for the bank tab's changes. */
    public static final String BANK_NODE = "bsp_core.admin.bank";
    /** LuckPerms node a moderator needs for the bounty tab's changes. */
    public static final String BOUNTY_NODE = "bsp_core.admin.bounty";

    /** Who is an admin; null for the {@code ADMINS} list. A test seam. */
    @Nullable public static Predicate<Player> adminSource;
    /** Whether a moderator holds {@link #BANK_NODE}; null for LuckPerms. A test seam. */
    @Nullable public static Predicate<ServerPlayer> bankPermissionSource;
    /** Whether a moderator holds {@link #BOUNTY_NODE}; null for LuckPerms. A test seam. */
    @Nullable public static Predicate<ServerPlayer> bountyPermissionSource;

    private Admins() {}

    /** Works on both sides: the server config, with its lists, is sent to every player. */
    public static boolean isAdmin(Player player) {
        Predicate<Player> source = adminSource;
        return source != null ? source.test(player)
                : listed(BSPConfig.getOr(BSPConfig.ADMINS, List.of()), player.m_36316_().getName());
    }

    public static boolean isModerator(Player player) {
        return isAdmin(player)
                || listed(BSPConfig.getOr(BSPConfig.MODERATORS, List.of()), player.m_36316_().getName());
    }

    /** May refund and cancel in the bank admin tab. */
    public static boolean canBank(ServerPlayer player) {
        return isAdmin(player) || (isModerator(player) && permitted(player, bankPermissionSource, BANK_NODE));
    }

    /** May change bounties in the bounty admin tab. */
    public static boolean canBounty(ServerPlayer player) {
        return isAdmin(player) || (isModerator(player) && permitted(player, bountyPermissionSource, BOUNTY_NODE));
    }

    /** Whether a player, online here or not, is staff: online by the checks above, else by name. */
    public static boolean isStaff(MinecraftServer server, UUID id, String name) {
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) return isModerator(online);
        return listed(BSPConfig.getOr(BSPConfig.ADMINS, List.of()), name)
                || listed(BSPConfig.getOr(BSPConfig.MODERATORS, List.of()), name);
    }

    /** Player names are matched ignoring case, as the game does. */
    private static boolean listed(List<? extends String> names, String name) {
        for (String n : names) {
            if (n.trim().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private static boolean permitted(ServerPlayer player, @Nullable Predicate<ServerPlayer> source, String node) {
        if (source != null) return source.test(player);
        Boolean lp = LuckPermsBridge.hasPermission(player.m_20148_(), node);
        // LuckPerms answers null when it has no answer. Only then does op level 2 decide.
        return lp != null ? lp : player.m_20310_(2);
    }
}
