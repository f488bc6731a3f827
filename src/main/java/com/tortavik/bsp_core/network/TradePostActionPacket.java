package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.market.BuyOrders;
import com.tortavik.bsp_core.market.Market;
import com.tortavik.bsp_core.trade.TradePostMenu;
import com.tortavik.bsp_core.trade.Trades;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client → server: one trade-post action, run against the trade-post menu the player has open.
 * A portable menu refuses the trade-request actions (ask, withdraw, answer).
 *
 * <p>Fields are reused per action: {@code text} carries a lot id, order id, order text or trader id,
 * {@code amount} a price, count or view setting, {@code flag} a view filter or an answer.
 * {@link Action#VIEW} sets the menu's filters; the other actions report their result through a resync.
 */
public record TradePostActionPacket(Action action, String text, long amount, boolean flag) {

    public enum Action {
        /** Set the menu's view; {@code text}, {@code amount} (split into amount mod 3 and amount / 3) and {@code flag}. */
        VIEW,
        /** Buy the listed lot with id {@code text}. */
        BUY,
        /** Cancel own lot {@code text}. */
        CANCEL,
        /** List a lot from the menu for {@code amount}. */
        LIST,
        /** Collect what is waiting for the player. */
        COLLECT,
        /** Ask trader {@code text} (a UUID) to trade. */
        ASK,
        /** Withdraw the own standing request, if open. */
        WITHDRAW,
        /** Answer the trade request from {@code text} (a UUID); {@code flag} accepts. */
        ANSWER,
        /** Request the full stacks of lot {@code text}; answered with a {@link TradePostLotPacket}. */
        DETAIL,
        /**
         * Post a buy order for one item: {@code text} is "namespace:path count" (e.g. "minecraft:oak_log 256"),
         * {@code amount} the price per item.
         */
        ORDER,
        /** Deliver {@code amount} items to buy order {@code text}. */
        FILL,
        /** Cancel own buy order {@code text}; the refund is reported. */
        UNORDER
    }

    /**
     * Wire order is action, text, amount, flag. The text is cut to 160 chars because decode
     * accepts no more than that.
     */
    public static void encode(TradePostActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130072_(BSPNetwork.cut(msg.text, 160), 160);
        buf.writeLong(msg.amount);
        buf.writeBoolean(msg.flag);
    }

    public static TradePostActionPacket decode(FriendlyByteBuf buf) {
        return new TradePostActionPacket(buf.m_130066_(Action.class), buf.m_130136_(160), buf.readLong(), buf.readBoolean());
    }

    public static void handle(TradePostActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        var player = ctx.get().getSender();
        if (player != null && player.f_36096_ instanceof TradePostMenu menu)
            ctx.get().enqueueWork(() -> run(player, menu, msg));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Text that is not a UUID becomes new UUID(0, 0) instead of throwing. ASK and ANSWER still run
     * with it and report through the resync.
     */
    private static java.util.UUID uuid(String s) {
        try { return java.util.UUID.fromString(s); } catch (IllegalArgumentException e) { return new java.util.UUID(0, 0); }
    }

    public static void run(ServerPlayer player, TradePostMenu menu, TradePostActionPacket msg) {
        // The server and the player's name are read once and used by the result callbacks below.
        var server = player.f_8924_;
        var name = player.m_36316_().getName();

        // A menu the player may no longer use is closed before any action runs.
        if (menu.locked(server, player.m_20148_())) { closeLocked(player); return; }

        // Rate-limited: a view change is still applied, without a resync; everything else is dropped.
        if (!menu.allow(System.currentTimeMillis())) {
            // Same split as VIEW below. The view changes, but no resync is sent while
            // rate-limited.
            if (msg.action == Action.VIEW) menu.setView(msg.text, Math.floorMod(msg.amount, 3), (int) Math.max(0, msg.amount / 3), msg.flag);
            return;
        }

        // A portable menu cannot ask, withdraw or answer trade requests.
        if (menu.portable() && (msg.action == Action.ASK || msg.action == Action.WITHDRAW || msg.action == Action.ANSWER)) {
            TradePostMenu.sync(player, "message.bsp_core.trade.needs_post", List.of());
            return;
        }
        switch (msg.action) {
            case VIEW -> {
                // The amount holds two settings: floorMod(amount, 3) and amount / 3. For example,
                // 7 gives 1 and 2, and -1 gives 2 and 0. floorMod keeps the first in 0..2 and max
                // keeps the second at 0 or more.
                menu.setView(msg.text, Math.floorMod(msg.amount, 3), (int) Math.max(0, msg.amount / 3), msg.flag);
                TradePostMenu.sync(player, "", List.of()); }
            case DETAIL -> // An unknown lot id is answered with found = false.
                BSPNetwork.sendChecked(player,
                        TradePostLotPacket.of(msg.text, Market.find(server, msg.text).orElse(null)),
                        TradePostLotPacket::encode, "a lot's stacks");
            // On success the arguments are the lot description and its price with Market.tax of
            // the price added.
            case BUY -> Market.buy(server, player.m_20148_(), name, msg.text, r -> TradePostMenu.sync(player,
                    "message.bsp_core.market." + (r.ok() ? "bought" : r.key()),
                    r.ok() ? List.of(r.lot().describe(), Bank.format(r.lot().price + Market.tax(r.lot().price))) : List.of()));
            case CANCEL -> Market.cancel(server, player.m_20148_(), msg.text, false, r -> TradePostMenu.sync(player,
                    "message.bsp_core.market." + (r.ok() ? "cancelled" : r.key()),
                    r.ok() ? List.of(r.lot().describe()) : List.of()));
            // On failure the only argument is Market.maxStacks(), whatever the key.
            case LIST -> menu.list(server, player, msg.amount, r -> TradePostMenu.sync(player, "message.bsp_core.market." + (r.ok() ? "listed" : r.key()),
                    r.ok() ? List.of(r.lot().describe(), Bank.format(Market.tax(r.lot().price))) : List.of(String.valueOf(Market.maxStacks()))));
            // Success is judged by the key "ok" here, not r.ok(). The count is passed in both
            // cases.
            case COLLECT -> Market.collect(server, player, r -> TradePostMenu.sync(player,
                    "message.bsp_core.market." + (r.key().equals("ok") ? "collected" : r.key()), List.of(String.valueOf(r.count()))));
            case ASK -> {
                var id = uuid(msg.text);
                var key = Trades.ask(player, id);
                // The label is the name from the player's trader list, or "?" when the id is not
                // in it.
                var label = Trades.traders(player.m_20148_()).stream().filter(t -> t.id().equals(id))
                        .map(t -> t.name()).findFirst().orElse("?");
                TradePostMenu.sync(player, "message.bsp_core.trade." + (key.equals("ok") ? "asking" : key), List.of(label)); }
            case WITHDRAW -> { Trades.withdraw(player.m_20148_()); TradePostMenu.sync(player, "message.bsp_core.trade.withdrawn", List.of()); }
            case ANSWER -> {
                var from = uuid(msg.text);
                var key = Trades.answer(player, from, msg.flag);
                // Accepting or declining needs no message.
                TradePostMenu.sync(player, key.equals("ok") || key.equals("declined") ? ""
                        : "message.bsp_core.trade." + key, List.of("?")); }
            case ORDER -> order(player, msg);
            // The long amount is clamped to 0..Integer.MAX_VALUE before narrowing. So 5000000000
            // becomes 2147483647 and a negative amount becomes 0, instead of wrapping.
            case FILL -> BuyOrders.fill(server, player, msg.text, (int) Math.max(0, Math.min(Integer.MAX_VALUE, msg.amount)), a ->
                    TradePostMenu.sync(player, "message.bsp_core.order." + (a.ok() ? "sent" : a.key()),
                            a.ok() ? List.of(a.sent() + " " + a.order().item().m_41786_().getString(),
                                    a.order().buyerName, Bank.format(a.paid()), Bank.format(a.tax())) : List.of()));
            case UNORDER -> BuyOrders.cancel(server, player.m_20148_(), msg.text, false, a ->
                    TradePostMenu.sync(player, "message.bsp_core.order." + (a.ok() ? "cancelled" : a.key()),
                            a.ok() ? List.of(a.order().describe(), Bank.format(a.refund())) : List.of()));
        }
    }

    /** Parses "namespace:path count" and places a buy order at {@code amount} per item; anything else is refused. */
    private static void order(ServerPlayer player, TradePostActionPacket msg) {
        // The text is split on single spaces. "minecraft:oak_log 256" gives two parts. A doubled
        // space gives an empty middle part, so the length is 3 and the order is refused.
        var parts = msg.text.trim().split(" ");
        var key = parts.length == 2 ? ResourceLocation.m_135820_(parts[0]) : null;
        var item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
        int count;
        // A count that does not parse becomes 0. It is not range-checked here and is passed to
        // BuyOrders.place as is.
        try { count = parts.length == 2 ? Integer.parseInt(parts[1]) : 0; } catch (NumberFormatException e) { count = 0; }
        // An id the registry does not resolve is refused, and so is Items.f_41852_. Only these are
        // checked here, not the count.
        if (item == null || item == Items.f_41852_) {
            TradePostMenu.sync(player, "message.bsp_core.order.refused", List.of());
            return;
        }
        int n = count;
        // On failure the arguments are BuyOrders.maxOrders() and the count limit for the plain
        // form of the item, whatever the key.
        BuyOrders.place(player.f_8924_, player.m_20148_(), player.m_36316_().getName(),
                item, n, msg.amount, a -> TradePostMenu.sync(player,
                        "message.bsp_core.order." + (a.ok() ? "placed" : a.key()),
                        a.ok() ? List.of(a.order().describe(), Bank.format(a.order().each), Bank.format(a.order().held()))
                               : List.of(String.valueOf(BuyOrders.maxOrders()),
                                         String.valueOf(BuyOrders.maxCount(BuyOrders.plain(item))))));
    }

    /** Closes the player's menu and tells them the portable trade post is locked. */
    public static void closeLocked(ServerPlayer player) {
        // The menu is closed first, then the locked message is sent.
        player.m_6915_();
        player.m_5661_(Component.m_237115_(
                "message.bsp_core.market.portable_locked"), false);
    }
}
