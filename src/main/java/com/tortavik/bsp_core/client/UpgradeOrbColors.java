package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.totem.TotemUpgrades;

/** The colours the totem powers glow in: one a spoke of the upgrade tree, and their own for the two aura powers. */
public final class UpgradeOrbColors {

    /** By the spoke (path 0 to 5) a power sits on. */
    private static final int[] PATH = {0xE8B83A, 0x6FD3FF, 0xD8322A, 0x9A7CFF, 0x8FE04A, 0x19D3B0};

    private UpgradeOrbColors() {}

    /** The colour of a power's aura round the block that runs it. */
    public static int auraColor(TotemUpgrades.Buff buff) {
        return switch (buff) {
            case FORTIFY -> 0x6FA8FF;
            case HEALING -> 0x5BE37D;
            default -> PATH[buff.path];
        };
    }
}
