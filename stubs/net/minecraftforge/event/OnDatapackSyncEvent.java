// Stand-in for Forge's OnDatapackSyncEvent: data is being sent to one player or all (the stand-in host posts it for each joining player).
package net.minecraftforge.event;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

/** Data packs are synced to a joining player, or to everyone after a reload (player null). */
public class OnDatapackSyncEvent extends Event {

    private final PlayerList playerList;
    private final @Nullable ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public @Nullable ServerPlayer getPlayer() {
        return player;
    }
}
