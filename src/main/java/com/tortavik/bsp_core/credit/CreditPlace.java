package com.tortavik.bsp_core.credit;

import java.util.List;
import java.util.Locale;

/**
 * Where a purchase stands: what a kind's place filters are matched against.
 */
public record CreditPlace(Type type, List<String> shops, String plot) {

    public enum Type { SHOP, PLOT, GROUND, TELEPORT }

    /** A shop, together with every shop above it. */
    public static CreditPlace shop(List<String> shopAndParents) {
        // The whole chain is kept, so a kind naming any ancestor shop covers this shop too.
        return new CreditPlace(Type.SHOP, List.copyOf(shopAndParents), "");
    }

    public static CreditPlace shop(String... shopAndParents) {
        return shop(List.of(shopAndParents));
    }

    /** A plot by name, trimmed and cut to 64 characters; empty when no name is given. */
    public static CreditPlace plot(String name) {
        String n = name == null ? "" : name.trim();
        // Example: a 70-character name keeps only its first 64 characters.
        return new CreditPlace(Type.PLOT, List.of(),
                n.length() > CreditKind.PLACE_NAME_MAX ? n.substring(0, CreditKind.PLACE_NAME_MAX) : n);
    }

    /** Ground outside any named plot — covered by kinds that admit any plot. */
    public static CreditPlace ground() {
        return new CreditPlace(Type.GROUND, List.of(), "");
    }

    /** A teleport — covered by kinds that admit teleports. */
    public static CreditPlace teleport() {
        return new CreditPlace(Type.TELEPORT, List.of(), "");
    }

    /** Whether {@code kind}'s place filters admit this place. */
    public boolean coveredBy(CreditKind kind) {
        return switch (type) {
            case SHOP -> shops.stream().anyMatch(kind.shops::contains);
            // Plot names match ignoring case. An unnamed plot is covered only by kinds that admit
            // any plot.
            case PLOT -> kind.anyPlot
                    || (!plot.isEmpty() && kind.plots.stream()
                            .anyMatch(p -> p.toLowerCase(Locale.ROOT).equals(plot.toLowerCase(Locale.ROOT))));
            case GROUND -> kind.anyPlot;
            case TELEPORT -> kind.teleports;
        };
    }
}
