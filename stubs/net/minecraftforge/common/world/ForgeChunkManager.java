// Stand-in for Forge's ForgeChunkManager: only the members bsp_core calls.
package net.minecraftforge.common.world;

import net.minecraft.server.level.ServerLevel;

public final class ForgeChunkManager {

    private ForgeChunkManager() {}

    /** Whether the level has chunks forced loaded. */
    public static boolean hasForcedChunks(ServerLevel level) {
        return level.m_7726_().hasForced();
    }
}
