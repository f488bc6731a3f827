/*
 * Resets one player in two steps: a first run names the player and prints a preview, and a second
 * run with "confirm" carries out the reset. Both runs first turn the typed text into a uuid and
 * name through find, which accepts a uuid or asks Bank.resolve, and all later work happens inside
 * the callback that find is given. PlayerReset keeps the pending request keyed by who asked and
 * for whom, so a confirmation only counts when it comes from the same requester for the same
 * player. The reset outcome also arrives by callback and is summed up in one reply line.
 */
package com.tortavik.bsp_core.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.tortavik.bsp_core.admin.PlayerReset;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bank.BankLedger;
import com.tortavik.bsp_core.storage.NetworkStorage;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * {@code /bsp player …} — things done to a <i>person</i>, one name at a time, rather than to the
 * world around them. So far there is one: putting somebody back to zero.
 */
public final class PlayerCommands {

    private PlayerCommands() { }

    /**
     * Open only to sources that pass the level-2 check. The name is a single word, so a uuid typed
     * in full fits the argument as well.
     */
    static LiteralArgumentBuilder<CommandSourceStack> tree() {
        return Commands.m_82127_("player")
                .requires(src -> src.m_6761_(2))

                .then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                        ctx.getSource().m_5982_(), b))
                                .executes(ctx -> reset(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name"), false))
                                .then(Commands.m_82127_("confirm")
                                        .executes(ctx -> reset(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name"), true)))));
    }

    // ===== reset =====

    private static int reset(CommandSourceStack src, String name, boolean confirm) {
        // Returns 1 as soon as the lookup starts, because the result may only arrive later through
        // Bank.resolve. Outcomes are therefore reported as messages, not through the return value.
        MinecraftServer server = src.m_81377_();
        find(server, name, hit -> {
            if (hit == null) {
                src.m_81352_(Component.m_237113_("No player called " + name
                        + " is known on this server or the network."));
                return;
            }
            UUID id = hit.getKey();
            String found = hit.getValue();
            Entity entity = src.m_81373_();
            // The requester key is the player's uuid, or "console:" plus the source name for any
            // other source. The confirm run must produce the same key for PlayerReset.confirmed to
            // accept it.
            String who = entity instanceof ServerPlayer p
                    ? p.m_20148_().toString() : "console:" + src.m_81368_();
            String by = src.m_81368_();

            // Without confirm, the request is recorded and the preview printed, but nothing is
            // changed yet.
            if (!confirm) {
                PlayerReset.ask(who, id, found);
                for (String line : PlayerReset.preview(server, id, found))
                    src.m_288197_(() -> Component.m_237113_(line), false);
                src.m_288197_(() -> Component.m_237113_("Run /bsp player reset " + found
                        + " confirm within 30 s to do it. It cannot be undone.")
                        .m_130940_(ChatFormatting.GOLD), false);
                return;
            }
            // A confirm with no matching earlier request from this requester for this player is
            // refused.
            if (!PlayerReset.confirmed(who, id)) {
                src.m_81352_(Component.m_237113_("Run /bsp player reset " + found
                        + " first and read what it takes; then confirm within 30 s."));
                return;
            }

            PlayerReset.reset(server, id, found, by, null, r -> {
                if (!r.ok()) {
                    src.m_81352_(Component.m_237113_(
                            "Player reset of " + found + " not done: " + r.failure() + "."));
                    return;
                }
                PlayerReset.Applied h = r.here();
                // The summary leaves out the team when it is empty, and names one of three
                // outcomes for carried items: wiped now, files moved aside, or wiped at next
                // login. Rank, award and network parts are added only when they apply. A non-empty
                // failure text on a successful reset becomes a trailing warning.
                String line = found + " is a new player: "
                        + (r.team().isEmpty() ? "" : r.team() + ", ")
                        + r.lots() + " lot(s), " + r.orders() + " order(s) and "
                        + r.bounties() + " bounty(ies) ended, " + h.totems() + " totem(s) gone here, "
                        + (h.carriedCleared() ? "what they carry wiped"
                                : h.filesMoved() > 0
                                        ? h.filesMoved() + " file(s) of theirs moved to bsp_core_player_resets"
                                        : "what they carry is wiped at their next login")
                        + (h.rankUp() ? ", RankUp reset" : "")
                        + (h.awardsRemoved() > 0 ? ", " + h.awardsRemoved() + " award group(s) asked of LuckPerms" : "")
                        + (NetworkStorage.enabled() ? "; every server told" : "") + "."
                        + (r.failure().isEmpty() ? "" : " Warning: " + r.failure() + ".");
                src.m_288197_(() -> Component.m_237113_(line), true);
            });
        });
        return 1;
    }

    /** The name a uuid has on this server, if it has been seen here. */
    private static String nameOf(MinecraftServer server, UUID id) {
        // Tries, in order, the online player, a non-empty name in the bank ledger, and the
        // server's profile cache when one exists. If all of these fail, the uuid text itself is
        // used as the name.
        ServerPlayer online = server.m_6846_().m_11259_(id);
        if (online != null) return online.m_36316_().getName();
        BankLedger ledger = BankLedger.get(server);
        if (ledger.has(id) && !ledger.account(id).name.isEmpty()) return ledger.account(id).name;
        if (server.m_129927_() != null) {
            Optional<GameProfile> p = server.m_129927_().m_11002_(id);
            if (p.isPresent()) return p.get().getName();
        }
        return id.toString();
    }

    /** A name or a uuid may have been given; know who is meant, then do one thing. */
    private static void find(MinecraftServer server, String text,
            Consumer<Map.Entry<UUID, String>> then) {
        try {
            // Text that parses as a uuid is used directly, paired with whatever name nameOf finds,
            // even for a player never seen here. Any other text falls through to a name lookup in
            // Bank.resolve, whose callback may receive null.
            UUID id = UUID.fromString(text);
            then.accept(Map.entry(id, nameOf(server, id)));
            return;
        } catch (IllegalArgumentException ignored) { }

        Bank.resolve(server, text, then);
    }
}
