package com.tortavik.bsp_core.credit;

import com.tortavik.bsp_core.compat.regionguard.RegionGuardClaims;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.CreditStripPacket;
import com.tortavik.bsp_core.shop.Shop;
import com.tortavik.bsp_core.shop.Shops;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the credit summaries shown to a player in a shop or at the office, using the same tickets
 * {@code CreditSpend.usable} would spend.
 */
public final class CreditStrip {

    private CreditStrip() {
    }

    /**
     * The credit a player can spend in {@code place}, under {@code key}, or null when there is none.
     * The kind, colour, mark and end shown are those of the ticket that would be spent first.
     */
    public static CreditStripPacket.Summary summary(ServerPlayer player,
                                                    CreditPlace place, String key) {
        List<CreditSpend.Usable> usable = CreditSpend.usable(player, place);
        // With no usable ticket, null is returned, so no entry is shown rather than one reading
        // zero.
        if (usable.isEmpty()) {
            return null;
        }

        long total = 0;
        for (CreditSpend.Usable u : usable) {
            total += u.ticket().left;
        }

        // Already sorted: the one running out soonest first.
        CreditSpend.Usable first = usable.get(0);
        // The end and duration come from the first ticket, the one that would be spent first.
        return new CreditStripPacket.Summary(key, total, first.kind().name, first.kind().colour,
                first.kind().mark, first.ticket().endsMs(first.kind()), first.kind().durationMs);
    }

    /** The strip for a shop screen. */
    public static CreditStripPacket forShop(ServerPlayer player, Shop shop) {
        List<CreditStripPacket.Summary> out = new ArrayList<>();
        CreditStripPacket.Summary s = summary(player,
                Shops.creditPlace(player.f_8924_, shop), "shop");
        if (s != null) {
            out.add(s);
        }
        // The wants flag is sent even when the list is empty.
        return new CreditStripPacket(CreditSpend.wants(player.m_20148_()), out);
    }

    /** The wire key for a named plot. Prefixed so it can never be taken for the ground or a shop. */
    public static String plotKey(String name) {
        // For example, "  North Farm " becomes "plot:north farm".
        return "plot:" + name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The strip for the office: the ground, then each of the given plots by name, up to 256 entries.
     */
    public static CreditStripPacket forOffice(ServerPlayer player, List<RegionGuardClaims.Plot> plots) {
        List<CreditStripPacket.Summary> out = new ArrayList<>();

        CreditStripPacket.Summary ground = summary(player,
                CreditPlace.ground(), "ground");
        if (ground != null) {
            out.add(ground);
        }

        // Distinct plot names in the order given; a plot without a name goes by its id.
        Set<String> names = new LinkedHashSet<>();
        for (RegionGuardClaims.Plot p : plots) {
            // Only plots whose kind is 0 are listed.
            if (p.kind() == 0) {
                // Plots sharing a name become one entry, since the name is both the place and the
                // key.
                names.add(p.name().isBlank() ? p.id() : p.name());
            }
        }
        for (String n : names) {
            // The ground entry counts toward the 256, and plots with no credit do not take a
            // place.
            if (out.size() >= 256) {
                break;
            }
            CreditStripPacket.Summary s = summary(player,
                    CreditPlace.plot(n), plotKey(n));
            if (s != null) {
                out.add(s);
            }
        }

        return new CreditStripPacket(CreditSpend.wants(player.m_20148_()), out);
    }

    /** Builds and sends one shop's strip. */
    public static void sendShop(ServerPlayer player, Shop shop) {
        BSPNetwork.sendTo(player, forShop(player, shop));
    }

    /** Builds and sends the office's strip. */
    public static void sendOffice(ServerPlayer player, List<RegionGuardClaims.Plot> plots) {
        BSPNetwork.sendTo(player, forOffice(player, plots));
    }

}
