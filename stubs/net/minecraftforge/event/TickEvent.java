// Stand-in for Forge's TickEvent and its nested tick events: posted by the stand-in host around each tick.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** A tick, posted once before (START) and once after (END) the work of the tick. */
public abstract class TickEvent extends Event {

    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START,
        END
    }

    /** One server tick. */
    public static class ServerTickEvent extends TickEvent {

        private final MinecraftServer server;

        public ServerTickEvent(Phase phase, MinecraftServer server) {
            super(phase);
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }
    }

    /** One tick of one player. */
    public static class PlayerTickEvent extends TickEvent {

        public final Player player;

        public PlayerTickEvent(Phase phase, Player player) {
            super(phase);
            this.player = player;
        }
    }

    /** One client tick (never posted: the no-op client does not tick). */
    public static class ClientTickEvent extends TickEvent {

        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }

    /** One client frame (never posted: the no-op client draws no frames). */
    public static class RenderTickEvent extends TickEvent {

        public RenderTickEvent(Phase phase) {
            super(phase);
        }
    }
}
