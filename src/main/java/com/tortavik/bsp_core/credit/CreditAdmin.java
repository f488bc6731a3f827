/*
 * Serves the admin screen for store credit kinds and tickets: each action packet is checked
 * against the caller's permission, then loads, saves or deletes a kind, lists a kind's tickets, or
 * voids one ticket. Most replies are a full CreditAdminPacket built fresh from the credit ledger,
 * the shop ledger and the plot names, plus a status message. Replies to a REQUEST, and to a void,
 * arrive only when a callback runs, so the player is answered after the plot read or the network's
 * verdict comes back.
 */
package com.tortavik.bsp_core.credit;

import com.tortavik.bsp_core.BSPCore;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.CreditAdminActionPacket;
import com.tortavik.bsp_core.network.CreditAdminPacket;
import com.tortavik.bsp_core.network.CreditTicketsPacket;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.Shops;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** The server side for the tickets admin screen. */
public final class CreditAdmin {
    private CreditAdmin() {}

    /** Whether the screen may be used at all: op level two or the Admins
     * roster. */
    public static boolean allowed(ServerPlayer player) {
        return player.m_20310_(2) || Admins.isAdmin(player);
    }

    public static void act(ServerPlayer player, CreditAdminActionPacket msg) {
        // The permission is worked out here; the other overload lets a caller that has already
        // decided pass the result in.
        act(player, msg, allowed(player));
    }

    /** Runs an action with the caller's permission already decided. */
    public static void act(ServerPlayer player, CreditAdminActionPacket msg, boolean allowed) {
        // A refused caller gets no reply at all, not even an error message.
        if (!allowed) return;
        switch (msg.action()) {
            // The packet is sent from inside the callback, so nothing goes out until the plot read
            // has finished.
            case REQUEST -> request(player, answer -> BSPNetwork.sendTo(player, answer));
            case SAVE -> {
                CreditKind kind = CreditKind.load(msg.kind());
                // The places cap is checked before anything is saved; for example, 40 shops and 30
                // plots make 70, which is over 64, so the kind is refused. Otherwise saveKind
                // returns null on success or the problem text.
                String problem = kind.shops.size() + kind.plots.size() > CreditKind.PLACES_MAX
                        ? "A kind may list at most " + CreditKind.PLACES_MAX + " shops and plot names."
                        : StoreCredit.saveKind(player.f_8924_, kind);
                if (problem == null) BSPCore.LOGGER.info(
                        "Store credit kind {} saved by {}", kind.id, player.m_36316_().getName());
                // Save and delete replies set the answer flag, while plain sends leave it false.
                send(player, problem == null ? "Saved " + kind.name.trim() + "." : problem, problem == null, true);
            }
            case DELETE -> {
                // On failure the message tells a disconnected database apart from an id that does
                // not exist.
                boolean ok = StoreCredit.deleteKind(player.f_8924_, msg.id());
                if (ok) BSPCore.LOGGER.info("Store credit kind {} deleted by {}", msg.id(), player.m_36316_().getName());
                send(player, ok ? "Deleted. Its tickets show \"Withdrawn\" and spend nothing."
                        : StoreCredit.storageDown()
                        ? "The network database is not connected, so store credit cannot change now. Try again shortly."
                        : "No such kind.", ok, true);
            }
            case TICKETS -> {
                // An invalid id is ignored silently and the player gets no reply.
                if (CreditKind.validId(msg.id())) BSPNetwork.sendTo(player, tickets(player, msg.id()));
            }
            case VOID -> {
                // The ticket is looked up first so that its kind is known when the list is
                // refreshed in the callback.
                CreditTicket ticket = StoreCredit.ticket(player.f_8924_, msg.id());
                // The answer waits for the network's verdict on the void.
                boolean started = ticket != null && StoreCredit.voidTicket(player.f_8924_, msg.id(), ok -> {
                    if (ok) BSPCore.LOGGER.info(
                            "Store credit ticket {} voided by {}", msg.id(), player.m_36316_().getName());
                    // The callback sends the kind's refreshed ticket list first and the status
                    // message after it.
                    BSPNetwork.sendTo(player, tickets(player, ticket.kind));
                    send(player, ok ? "Voided " + msg.id() + "."
                            : "The network did not take the void; it is still live. Try again shortly.", ok);
                });
                // Reached when the void never started, either because the ticket is unknown or
                // because the call returned false, and the player is answered at once.
                if (!started) send(player, StoreCredit.storageDown()
                        ? "The network database is not connected, so store credit cannot change now. Try again shortly."
                        : "No such ticket.", false);
            }
            // Any other action is ignored.
            default -> {}
        }
    }

    public static CreditAdminPacket data(ServerPlayer player, String message, boolean ok) {
        return data(player, message, ok, false);
    }

    public static CreditAdminPacket data(ServerPlayer player, String message, boolean ok, boolean answer) {
        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        Map<String, Integer> given = new LinkedHashMap<>();
        // Every ticket in the ledger counts toward its kind's total, voided ones included.
        for (CreditTicket t : ledger.tickets()) given.merge(t.kind, 1, Integer::sum);
        List<CompoundTag> kinds = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        // kinds and counts are parallel lists, so index i of each describes the same kind; a kind
        // with no tickets gets 0.
        for (CreditKind kind : ledger.kinds()) {
            kinds.add(kind.save());
            counts.add(given.getOrDefault(kind.id, 0));
        }
        List<CreditAdminPacket.Shop> shops = new ArrayList<>();
        for (Shop s : Shops.ledger(player.f_8924_).all().values()) {
            shops.add(new CreditAdminPacket.Shop(s.id, s.name, s.parent));
        }
        // Shops are ordered by name without regard to case, using the root locale so that ordering
        // does not change with the server's language.
        shops.sort(Comparator.comparing(s -> s.name().toLowerCase(Locale.ROOT)));
        return new CreditAdminPacket(kinds, counts, shops,
                CreditPlots.names(player.f_8924_, ledger.kinds()), message, ok, answer);
    }

    public static void request(ServerPlayer player, Consumer<CreditAdminPacket> answer) {
        // The packet is built inside the callback, so it reflects the state after the read. A
        // failed read still sends the data, but with ok false and a retry message.
        CreditPlots.read(ok -> {
            if (player.m_9232_()) return;
            answer.accept(data(player, ok ? ""
                    : "Other servers' plots could not be read; try again shortly.", ok));
        });
    }

    public static void send(ServerPlayer player, String message, boolean ok) {
        send(player, message, ok, false);
    }

    public static void send(ServerPlayer player, String message, boolean ok, boolean answer) {
        BSPNetwork.sendTo(player, data(player, message, ok, answer));
    }

    /**
     * Tickets are sorted newest first by creation time and cut to 200 rows, while the total keeps
     * the full count; with 350 tickets the packet carries 350 and the 200 newest rows.
     */
    public static CreditTicketsPacket tickets(ServerPlayer player, String kindId) {
        CreditLedger ledger = CreditLedger.get(player.f_8924_);
        CreditKind kind = ledger.kind(kindId);
        List<CreditTicket> all = new ArrayList<>();
        for (CreditTicket t : ledger.tickets()) if (t.kind.equals(kindId)) all.add(t);
        all.sort(Comparator.comparingLong((CreditTicket t) -> t.createdMs).reversed());
        List<CreditTicketsPacket.Row> rows = new ArrayList<>();
        for (CreditTicket t : all.subList(0, Math.min(200, all.size()))) {
            rows.add(new CreditTicketsPacket.Row(t.serial, t.ownerName, t.left,
                    t.firstUseMs, t.endsMs(kind), t.voided));
        }
        return new CreditTicketsPacket(kindId, all.size(), rows);
    }
}
