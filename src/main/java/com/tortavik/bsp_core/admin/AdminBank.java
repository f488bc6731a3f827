package com.tortavik.bsp_core.admin;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.api.BspMarket;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.network.AdminBankAskPacket;
import com.tortavik.bsp_core.network.AdminBankDataPacket;
import com.tortavik.bsp_core.network.BSPNetwork;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The BANK & MARKET tab of the admin page: open any known player's money
 *  page (coins, pieces, bank log, lots and orders), online or offline, and
 *  run refunds and lot/order cancels for them.
 *
 *  Permission model: viewing the page needs isModerator; every action
 *  additionally needs Admins.canBank. The acting staffer's name is passed
 *  along with each action. */
public final class AdminBank {
    /* Caps on what one view ships. */
    public static final int MAX_ROWS = 500, MAX_LOTS = 50, MAX_ORDERS = 50;

    private AdminBank() {}

    /* ===== Server side: act (mutations + view), then reply ===== */

    public static void act(ServerPlayer staff, AdminBankAskPacket ask) {
        // Non-moderators get no reply at all, not even a "no_permission" key.
        if (!Admins.isModerator(staff)) return;
        MinecraftServer server = staff.f_8924_;
        // OPEN is only a view, so it skips the canBank check that every other action must pass in
        // perform.
        if (ask.action() == AdminBankAskPacket.Action.OPEN) { send(staff, ask.player(), ""); return; }
        perform(server, staff.m_36316_().getName(), Admins.canBank(staff), ask,
                key -> send(staff, ask.player(), key));
    }

    /** Permission guard + action, split from the player send so it can run
     *  without a staff player; the result key goes to {@code then}. */
    public static void perform(MinecraftServer server, String by, boolean allowed,
                               AdminBankAskPacket ask, java.util.function.Consumer<String> then) {
        // A refused action still answers, so the staffer's page is redrawn with the
        // "no_permission" key.
        if (!allowed) { then.accept("no_permission"); return; }
        UUID player = ask.player();
        switch (ask.action()) {
            case REFUND -> BspBank.refund(server, player, ask.rowId(), ask.pieces(), ask.coins(),
                    ask.other(), by, then);
            case CANCEL_LOT -> {
                /* The lot must still belong to THIS player, otherwise the
                 *  staffer's page is stale. */
                if (BspMarket.lotsOf(server, player).stream().noneMatch(l -> l.id().equals(ask.entry()))) {
                    then.accept("gone"); return;
                }
                BspMarket.cancelLot(server, ask.entry(), by, c -> then.accept(c.key()));
            }
            case CANCEL_ORDER -> {
                // This is the same ownership check as for lots. An order id that is not among this
                // player's orders answers "gone" and cancels nothing.
                if (BspMarket.ordersOf(server, player).stream().noneMatch(o -> o.id().equals(ask.entry()))) {
                    then.accept("gone"); return;
                }
                BspMarket.cancelOrder(server, ask.entry(), by, c -> then.accept(c.key()));
            }
            // Any other action changes nothing and answers with an empty key.
            default -> then.accept("");
        }
    }

    /** Pure view of one player's money page; needs no player instance. */
    public static void view(MinecraftServer server, UUID player, boolean canEdit, String result,
                            java.util.function.Consumer<AdminBankDataPacket> then) {
        /* Online status is read up front so it is shown even when the
         *  account can't be reached. */
        boolean online = server.m_6846_().m_11259_(player) != null;
        // The account and the log are fetched in turn. If either comes back null, the reply is a
        // packet marked not reached, with zero pieces and empty coins and lists.
        BspBank.account(server, player, acc -> {
            if (acc == null) {
                // An action's own result key takes precedence over "unreachable", so the staffer
                // still sees the outcome of what they did.
                then.accept(new AdminBankDataPacket(player, Bank.nameOf(server, player), online,
                        canEdit, false, 0L, new int[0], java.util.List.of(),
                        java.util.List.of(), java.util.List.of(), result.isEmpty() ? "unreachable" : result));
                return;
            }
            BspBank.log(server, player, rows -> {
                if (rows == null) {
                    then.accept(new AdminBankDataPacket(player, acc.name(), online, canEdit, false,
                            0L, new int[0], java.util.List.of(), java.util.List.of(),
                            java.util.List.of(), result.isEmpty() ? "unreachable" : result));
                    return;
                }
                int[] coins = acc.coins().stream().mapToInt(Integer::intValue).toArray();
                /* Trim the log to the first MAX_ROWS rows. */
                java.util.List<BspBank.Row> kept =
                        rows.size() > MAX_ROWS ? rows.subList(0, MAX_ROWS) : rows;
                /* Lots go out as plain copies: item, count and custom name only. */
                java.util.List<BspMarket.Lot> lots = BspMarket.lotsOf(server, player).stream()
                        .map(AdminBank::shown)
                        .toList();
                // Orders ship as returned and are only capped; lots are copied through shown
                // first. Each cap keeps the first entries, so 80 lots ship lots 0 to 49.
                java.util.List<BspMarket.Order> orders = BspMarket.ordersOf(server, player);
                then.accept(new AdminBankDataPacket(player, acc.name(), online, canEdit, true,
                        acc.pieces(), coins, java.util.List.copyOf(kept),
                        lots.size() > MAX_LOTS ? lots.subList(0, MAX_LOTS) : lots,
                        orders.size() > MAX_ORDERS ? orders.subList(0, MAX_ORDERS) : orders, result));
            });
        });
    }

    /** A copy of a lot for the admin view whose stacks keep only the item,
     *  the count and a custom name if there is one. */
    static BspMarket.Lot shown(BspMarket.Lot l) {
        java.util.List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack stack : l.items()) {
            // The copy takes only the item and the count from the source stack; all other stack
            // data is left behind.
            net.minecraft.world.item.ItemStack c = new net.minecraft.world.item.ItemStack(
                    stack.m_41720_(), stack.m_41613_());
            // A custom name is carried over only when the source stack has one.
            if (stack.m_41788_()) c.m_41714_(stack.m_41786_());
            items.add(c);
        }
        return new BspMarket.Lot(l.id(), l.seller(), l.sellerName(), l.price(), l.listedMs(),
                l.endsMs(), l.serverId(), items);
    }

    private static void send(ServerPlayer staff, UUID player, String result) {
        view(staff.f_8924_, player, Admins.canBank(staff), result, p -> {
            // When the full page does not fit, a cut page goes out instead. It keeps player, name,
            // flags, pieces and coins, but the result key becomes "too_big", so an action's own
            // result is not shown.
            if (!BSPNetwork.sendChecked(staff, p, AdminBankDataPacket::encode,
                    "the Bank & Market page")) {
                /* Too big to send: retry with at most 200 rows and no lots or orders. */
                BSPNetwork.sendChecked(staff, new AdminBankDataPacket(p.player(), p.name(), p.online(),
                        p.canEdit(), p.reached(), p.pieces(), p.coins(),
                        p.rows().subList(0, Math.min(p.rows().size(), 200)), java.util.List.of(),
                        java.util.List.of(), "too_big"),
                        AdminBankDataPacket::encode, "the Bank & Market page (cut)");
            }
        });
    }
}
