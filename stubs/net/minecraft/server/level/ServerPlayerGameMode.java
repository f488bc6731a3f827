// Stand-in for Minecraft's ServerPlayerGameMode: only the player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A player's game mode on the server. */
public class ServerPlayerGameMode {
    GameType mode = GameType.SURVIVAL;

    /** getGameModeForPlayer */
    public GameType m_9290_() { return mode; }
}
