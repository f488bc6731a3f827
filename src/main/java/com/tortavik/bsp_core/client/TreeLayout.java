package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Layout of the totem upgrade tree.
 *
 * <p>The tree grows in polar coords: {@code RING[tier]} is the distance from the
 * core, and {@code SPOKE[path]} the angle. Positions are canvas-relative
 * (CX/CY is the core).
 */
public final class TreeLayout {
    private TreeLayout() {}

    /** Core + node size on the layout canvas. */
    static final int CX = 85;
    static final int CY = 85;
    static final int NODE = 14;

    /** Distance from the core per tier (pixels). */
    static final int[] RING = {20, 35, 50, 65, 78};
    /** Spoke angle in degrees (screen coords, 0 = east, so downward angles grow positive) per path id. */
    private static final float[] SPOKE = {-128, -52, 12, 78, 180, 129};

    /**
     * Filled once at class load, only for TOTEM_BUFFS; at returns null for any other buff.
     */
    private static final Map<TotemUpgrades.Buff, int[]> POS = new EnumMap<>(TotemUpgrades.Buff.class);

    static {
        for (TotemUpgrades.Buff b : TotemUpgrades.TOTEM_BUFFS) {
            // path must be 0 to 5 to index SPOKE.
            float a = SPOKE[b.path];
            // per-node angle offsets in degrees
            a += switch (b) {
                case BOUNCY, CLOAKING, THIEF_STEP, SENTINEL -> 22;
                case EXTRA_HOMES, SWIFT_TRAVEL -> 26;
                case NIGHT_SIGHT, DEADLOCK -> -14;
                case HERALD -> -30;
                case TRIPWIRE -> 33;
                default -> 0f;
            };
            // Tiers past the last ring all sit at radius 78; a negative tier would throw.
            int r = RING[Math.min(b.tier, RING.length - 1)];
            double rad = Math.toRadians(a);
            // Path 1 at tier 0: angle -52 and radius 20 give (85 + 12, 85 - 16) = (97, 69).
            // Negative angles point up.
            int x = CX + (int) Math.round(Math.cos(rad) * r);
            int y = CY + (int) Math.round(Math.sin(rad) * r);
            POS.put(b, new int[] {x, y});
        }
    }

    public static int[] at(TotemUpgrades.Buff b) {
        return POS.get(b);
    }

    /** 2-char initial of a node, used on the canvas. */
    public static String abbr(TotemUpgrades.Buff b) {
        return switch (b) {
            case RECALL -> "RC";
            case RECALL_BLOCK -> "RB";
            case SWIFT_TRAVEL -> "ST";
            case HERALD -> "HR";
            // A key shorter than two characters would throw here.
            default -> b.key.substring(0, 2).toUpperCase(Locale.ROOT);
        };
    }

    /** The node hit by an (x, y) canvas-relative click, nearest center wins, else null. */
    @Nullable
    public static TotemUpgrades.Buff nodeAt(double x, double y) {
        TotemUpgrades.Buff best = null;
        double bestD = Double.MAX_VALUE;
        for (TotemUpgrades.Buff n : TotemUpgrades.TOTEM_BUFFS) {
            int[] at = POS.get(n);
            // The hit box is the NODE square around the center, 7 pixels each way, with the right
            // and bottom edges excluded.
            if (x < at[0] - NODE / 2 || x >= at[0] + NODE / 2 || y < at[1] - NODE / 2 || y >= at[1] + NODE / 2) {
                continue;
            }
            // Squared distance is enough to compare. On a tie, the earlier buff in TOTEM_BUFFS
            // keeps the hit.
            double d = (x - at[0]) * (x - at[0]) + (y - at[1]) * (y - at[1]);
            if (d < bestD) {
                bestD = d;
                best = n;
            }
        }
        return best;
    }
}
