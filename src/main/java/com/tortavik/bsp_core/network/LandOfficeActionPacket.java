/*
 * Handles a player's land office request on the server. The action runs only when the sender has a
 * LandOfficeMenu open, and LandOfficeMenu.refusal may veto it first. Every path ends by syncing
 * the menu with a message and a success flag. Quotes and purchases sit between CreditLand.begin
 * and CreditLand.end: quotes close the mark straight away as failed, while purchases and
 * enlargements close it in the callback given to RegionGuardClaims, using that result. The
 * open-ground actions need a stored selection.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.compat.regionguard.RegionGuardClaims;
import com.tortavik.bsp_core.credit.CreditLand;
import com.tortavik.bsp_core.credit.CreditPlace;
import com.tortavik.bsp_core.land.LandOfficeMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Player-to-server: a plot action — quote, buy, enlarge, abandon — or a view refresh. */
public record LandOfficeActionPacket(Action action, String id) {

    public enum Action { QUOTE_PLOT, BUY_PLOT, QUOTE_OPEN, BUY_OPEN, ENLARGE, ABANDON, REFRESH }

    public static void encode(LandOfficeActionPacket m, FriendlyByteBuf buf) {
        buf.m_130068_(m.action);
        buf.m_130072_(m.id, 64);
    }

    public static LandOfficeActionPacket decode(FriendlyByteBuf buf) {
        return new LandOfficeActionPacket(buf.m_130066_(Action.class), buf.m_130136_(64));
    }

    public static void handle(LandOfficeActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // When the sender is null or has a different menu open, nothing is queued, yet the packet
        // is still marked handled.
        if (p != null && p.f_36096_ instanceof LandOfficeMenu m)
            ctx.get().enqueueWork(() -> {
                // The selection is read once, when the task runs. The callbacks below clear it on
                // whatever menu is open at callback time, not through this local array.
                int[] sel = m.selection;

                // The menu may refuse the action outright; the refusal is shown instead.
                String refusal = LandOfficeMenu.refusal(p.m_284548_(), m, msg.action, msg.id);
                if (refusal != null) {
                    LandOfficeMenu.sync(p, refusal, false);
                    return;
                }
                switch (msg.action) {
                    case REFRESH -> LandOfficeMenu.sync(p, "", true);
                    case QUOTE_PLOT -> {
                        // The quote runs between begin and end with false for both, and end gets
                        // no claim id, so the mark closes as failed right after quoting.
                        CreditLand.Mark q = CreditLand.begin(p, LandOfficeMenu.creditPlace(p, m, msg.id), false);
                        RegionGuardClaims.Result r = RegionGuardClaims.quotePlot(p, msg.id);
                        CreditLand.end(p, q, false, null);
                        LandOfficeMenu.sync(p, r.message(), r.ok()); }
                    case QUOTE_OPEN -> {
                        // Without a selection the player only gets the no-selection message, and
                        // no credit mark is opened.
                        if (sel == null) { LandOfficeMenu.sync(p,
                                Component.m_237115_("message.bsp_core.land.no_selection").getString(), false); return; }
                        CreditLand.Mark q = CreditLand.begin(p, CreditPlace.ground(), false);
                        RegionGuardClaims.Result r = RegionGuardClaims.quoteOpen(p, msg.id, sel);
                        CreditLand.end(p, q, false, null);
                        LandOfficeMenu.sync(p, r.message(), r.ok()); }
                    case BUY_PLOT -> {
                        // busy is checked before begin, so no new mark opens while CreditLand
                        // reports a purchase in progress.
                        if (busy(p)) return;
                        // The mark stays open until RegionGuardClaims calls back, and end then
                        // receives that result's success flag and claim id.
                        CreditLand.Mark b = CreditLand.begin(p, LandOfficeMenu.creditPlace(p, m, msg.id), true);
                        RegionGuardClaims.purchasePlot(p, msg.id,
                            r -> { CreditLand.end(p, b, r.ok(), r.claimId());
                                LandOfficeMenu.sync(p, r.message(), r.ok()); }); }
                    case BUY_OPEN -> {
                        if (sel == null) { LandOfficeMenu.sync(p,
                                Component.m_237115_("message.bsp_core.land.no_selection").getString(), false); return; }
                        if (busy(p)) return;
                        CreditLand.Mark b = CreditLand.begin(p, CreditPlace.ground(), true);
                        RegionGuardClaims.purchaseOpen(p, msg.id, sel,
                            // The selection is consumed only by a successful claim; a refused
                            // purchase keeps the player's box.
                            r -> { CreditLand.end(p, b, r.ok(), r.claimId()); if (r.ok() && p.f_36096_ instanceof LandOfficeMenu lom) lom.selection = null;
                                LandOfficeMenu.sync(p, r.message(), r.ok()); }); }
                    case ENLARGE -> {
                        if (sel == null) { LandOfficeMenu.sync(p,
                                Component.m_237115_("message.bsp_core.land.no_selection").getString(), false); return; }
                        if (busy(p)) return;
                        CreditLand.Mark b = CreditLand.begin(p, CreditPlace.ground(), true);
                        RegionGuardClaims.enlarge(p, msg.id, sel,
                            r -> { CreditLand.end(p, b, r.ok(), r.claimId() == null ? msg.id : r.claimId());
                                if (r.ok() && p.f_36096_ instanceof LandOfficeMenu lom) lom.selection = null;
                                LandOfficeMenu.sync(p, r.message(), r.ok()); }); }
                    // Abandoning opens no credit mark and skips the busy check.
                    case ABANDON -> { RegionGuardClaims.Result r = RegionGuardClaims.abandon(p, msg.id);
                        LandOfficeMenu.sync(p, r.message(), r.ok()); }
                }
            });
        ctx.get().setPacketHandled(true);
    }

    /** One commit at a time: returns true and tells the player the office is busy while
     *  CreditLand reports a purchase in progress. */
    private static boolean busy(ServerPlayer p) {
        if (!CreditLand.busy(p)) return false;
        LandOfficeMenu.sync(p, Component.m_237115_("message.bsp_core.credit.office_busy").getString(), false);
        return true;
    }
}
