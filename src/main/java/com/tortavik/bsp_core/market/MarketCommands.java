/*
 * Builds the admin "market" command tree, open only to sources with permission level 2, whose
 * branches forward to Market and BuyOrders and turn each result into chat feedback. The branches
 * that change state (cancel, sell, buy, collect, cancelorder) hand a callback to the market call,
 * and only that callback reports success or failure. Each such executes lambda returns 1 without
 * reading that result. The list and orders branches share one pattern in list() and orders():
 * fetch the open entries, optionally keep only those of the chosen game profiles, and print one
 * line each with the time left. Sell, buy and collect act on the executing player.
 */
package com.tortavik.bsp_core.market;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.tortavik.bsp_core.bank.Bank;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Admin commands for the market board: lots, buy orders, the lottery pot and
 * players' Collect boxes. */
public final class MarketCommands {
    private MarketCommands() {}

    /**
     * Cancel, cancelorder and expire pass true as the second argument of the feedback call, so
     * their messages are also logged to other operators. The read-only and player-side branches
     * pass false.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> admin() {
        return Commands.m_82127_("market")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> list(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> list(ctx.getSource(),
                                        GameProfileArgument.m_94590_(ctx, "player")))))
                .then(Commands.m_82127_("pot").executes(ctx -> {
                    long pot = Market.pot(ctx.getSource().m_81377_());
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "The lottery pot holds " + Bank.format(pot) + " pieces."), false);
                    return 1;
                }))
                .then(Commands.m_82127_("cancel").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            String id = StringArgumentType.getString(ctx, "id");
                            // The canceller UUID comes from the source's entity. A source without
                            // one, such as the server console, gets the fixed fallback so the call
                            // still receives a value.
                            UUID by = src.m_81373_() == null
                                    ? new UUID(0, 0) : src.m_81373_().m_20148_();
                            // r.lot() is read only on success. Any failure is reported as "no open
                            // lot" under that id, whatever r.key() says.
                            Market.cancel(src.m_81377_(), by, id, true, r -> {
                                if (r.ok()) {
                                    src.m_288197_(() -> Component.m_237113_("Lot " + id + " ("
                                            + r.lot().describe() + ") taken off; its items wait in "
                                            + r.lot().sellerName + "'s Collect box."), true);
                                } else {
                                    src.m_81352_(Component.m_237113_("No open lot " + id + "."));
                                }
                            });
                            // Returns 1 whether or not the cancel succeeded. The outcome shows
                            // only in the messages sent from the callback.
                            return 1;
                        })))
                .then(Commands.m_82127_("sell")
                        .then(Commands.m_82129_("price", LongArgumentType.longArg(
                                1, 1000000000000L))
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().m_81375_();
                                    // The copy is taken before the hand is emptied, so the stack
                                    // passed to Market.list survives the clear. If the hand was
                                    // empty, the copy is an empty stack and Market.list receives
                                    // it as is.
                                    ItemStack held = p.m_21205_().m_41777_();
                                    // The argument parser rejects prices outside 1 to
                                    // 1,000,000,000,000 before this runs, so price is never zero
                                    // or negative here.
                                    long price = LongArgumentType.getLong(ctx, "price");
                                    // The held stack leaves at once, kept on failure.
                                    p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                                    // The lot is listed as a one-element list holding the copied
                                    // stack. The tax in the success text is recomputed with
                                    // Market.tax(price) rather than read from the result.
                                    Market.list(ctx.getSource().m_81377_(), p.m_20148_(),
                                            p.m_36316_().getName(), List.of(held), price, r -> {
                                                // On failure, r.items() holds what the market hands
                                                // back. Market.intoInventory places what fits, and
                                                // each leftover it returns goes to the player's drop
                                                // call, so the stack cleared from the hand is not
                                                // lost.
                                                if (r.ok()) {
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                            "Listed lot " + r.lot().id + " ("
                                                                    + r.lot().describe() + ") for "
                                                                    + Bank.format(price)
                                                                    + " pieces; tax paid "
                                                                    + Bank.format(Market.tax(price)) + "."),
                                                            false);
                                                } else {
                                                    // Kept on failure: give it back.
                                                    Market.intoInventory(p, r.items())
                                                            .forEach(left -> p.m_36176_(left, false));
                                                    // The failure text is a translation key built from
                                                    // r.key(), with Market.maxStacks() as its only
                                                    // argument for the messages that mention the stack
                                                    // limit.
                                                    ctx.getSource().m_81352_(Component.m_237110_(
                                                            "message.bsp_core.market." + r.key(),
                                                            Market.maxStacks()));
                                                }
                                            });
                                    return 1;
                                })))
                .then(Commands.m_82127_("buy").then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_81375_();
                            String id = StringArgumentType.getString(ctx, "id");
                            // The success line shows the total as two parts: r.lot().price plus
                            // Market.tax of that price. A failure is shown through the key under
                            // message.bsp_core.market, with no arguments.
                            Market.buy(ctx.getSource().m_81377_(), p.m_20148_(),
                                    p.m_36316_().getName(), id, r -> {
                                        if (r.ok()) {
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "Bought lot " + id + " (" + r.lot().describe()
                                                            + ") for " + Bank.format(r.lot().price)
                                                            + " + " + Bank.format(Market.tax(r.lot().price))
                                                            + " tax."), false);
                                        } else {
                                            ctx.getSource().m_81352_(Component.m_237115_(
                                                    "message.bsp_core.market." + r.key()));
                                        }
                                    });
                            return 1;
                        })))
                .then(Commands.m_82127_("collect").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    // r.count() is the number of stacks moved into the inventory. r.items() are
                    // the stacks that stayed in the box, so a non-empty list adds a second clause
                    // saying how many still wait.
                    Market.collect(ctx.getSource().m_81377_(), p,
                            r -> ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    r.count() + " stack(s) collected"
                                            + (r.items().isEmpty() ? "."
                                            : "; " + r.items().size()
                                            + " still wait in the box (inventory full).")), false));
                    return 1;
                }))
                .then(Commands.m_82127_("orders")
                        .executes(ctx -> orders(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> orders(ctx.getSource(),
                                        GameProfileArgument.m_94590_(ctx, "player")))))
                .then(Commands.m_82127_("cancelorder")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    String id = StringArgumentType.getString(ctx, "id");
                                    UUID by = src.m_81373_() == null
                                            ? new UUID(0, 0) : src.m_81373_().m_20148_();
                                    // A failure with key "gone" gets a plain message naming the
                                    // id, while any other key is translated under
                                    // message.bsp_core.order; the lot cancel instead shows one
                                    // message for every failure. On success, the line reports how
                                    // many were already sent and the refund going back to the
                                    // buyer.
                                    BuyOrders.cancel(src.m_81377_(), by, id, true, a -> {
                                        if (a.ok()) {
                                            src.m_288197_(() -> Component.m_237113_("Order " + id
                                                    + " (" + a.order().describe() + ", "
                                                    + a.order().filled + " sent) taken off; "
                                                    + Bank.format(a.refund()) + " pieces back to "
                                                    + a.order().buyerName + "."), true);
                                        } else if (a.key().equals("gone")) {
                                            src.m_81352_(Component.m_237113_(
                                                    "No open order " + id + "."));
                                        } else {
                                            src.m_81352_(Component.m_237115_(
                                                    "message.bsp_core.order." + a.key()));
                                        }
                                    });
                                    return 1;
                                })))
                .then(Commands.m_82127_("expire").executes(ctx -> {
                    // Runs the same two expiry passes that MarketEvents runs on its timer, lots
                    // first and then buy orders. It returns n + o as the command result, so 2 lots
                    // and 1 order give 3.
                    int n = Market.expireDue(ctx.getSource().m_81377_());
                    int o = BuyOrders.expireDue(ctx.getSource().m_81377_());
                    ctx.getSource().m_288197_(() -> Component.m_237113_(n
                            + " lot(s) ran out and went to their sellers' Collect boxes; "
                            + o + " buy order(s) ran out and gave back what was held."), true);
                    return n + o;
                }))
                .then(Commands.m_82127_("box")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(ctx -> {
                                    // Each profile the argument resolves to gets its own message.
                                    // collectBox only reads, so the command changes nothing. Each
                                    // stack is listed on its own indented line as count followed
                                    // by display name.
                                    for (GameProfile p : GameProfileArgument.m_94590_(ctx, "player")) {
                                        List<ItemStack> box = Market.collectBox(
                                                ctx.getSource().m_81377_(), p.getId());
                                        StringBuilder sb = new StringBuilder(p.getName()
                                                + "'s Collect box: "
                                                + (box.isEmpty() ? "empty" : box.size() + " stack(s)"));
                                        box.forEach(s -> sb.append("\n  ").append(s.m_41613_())
                                                .append(" ").append(s.m_41786_().getString()));
                                        ctx.getSource().m_288197_(
                                                () -> Component.m_237113_(sb.toString()), false);
                                    }
                                    return 1;
                                })));
    }

    /**
     * Same shape as list(): fetch BuyOrders.open and filter by buyer id when profiles were given.
     * An empty selection leaves no orders. It then prints one line per order with price each,
     * amount sent, pieces held and time left, and returns the number of orders shown.
     */
    private static int orders(CommandSourceStack src, Collection<GameProfile> who) {
        List<BuyOrder> orders = BuyOrders.open(src.m_81377_());
        if (who != null) {
            List<UUID> ids = who.stream().map(GameProfile::getId).toList();
            orders = orders.stream().filter(o -> ids.contains(o.buyer)).toList();
        }
        long now = Market.now();
        StringBuilder sb = new StringBuilder(orders.size() + " open buy order(s).");
        for (BuyOrder o : orders) {
            // Time left is floored to whole hours and clamped at 0, so an overdue order shows 0 d
            // 0 h. For example, 90,000,000 ms left is 25 hours, printed as 1 d 1 h.
            long hours = Math.max(0, (o.endsMs - now) / 3_600_000);
            sb.append("\n").append(o.id).append("  ").append(o.buyerName).append("  ")
                    .append(o.describe()).append(" at ").append(Bank.format(o.each))
                    .append(" each  ").append(o.filled).append(" sent  ")
                    .append(Bank.format(o.held())).append(" held  ends in ")
                    .append(hours / 24).append(" d ").append(hours % 24).append(" h");
        }
        String text = sb.toString();
        src.m_288197_(() -> Component.m_237113_(text), false);
        return orders.size();
    }

    /**
     * Lot counterpart of orders(): Market.open filtered by seller id, with each line giving id,
     * seller, contents, price and time left. The count shown becomes the command result.
     */
    private static int list(CommandSourceStack src, Collection<GameProfile> who) {
        List<MarketLot> lots = Market.open(src.m_81377_());
        if (who != null) {
            List<UUID> ids = who.stream().map(GameProfile::getId).toList();
            lots = lots.stream().filter(l -> ids.contains(l.seller)).toList();
        }
        long now = Market.now();
        StringBuilder sb = new StringBuilder(lots.size() + " open lot(s).");
        for (MarketLot l : lots) {
            // Same flooring as in orders(). For example, 3,599,999 ms left is 0 hours and prints 0
            // d 0 h even though the lot has not ended yet.
            long hours = Math.max(0, (l.endsMs - now) / 3_600_000);
            sb.append("\n").append(l.id).append("  ").append(l.sellerName).append("  ")
                    .append(l.describe()).append("  ").append(Bank.format(l.price))
                    .append(" pieces  ends in ").append(hours / 24).append(" d ")
                    .append(hours % 24).append(" h");
        }
        String out = sb.toString();
        src.m_288197_(() -> Component.m_237113_(out), false);
        return lots.size();
    }
}
