// Stand-in for Forge's NetworkEvent and its Context: what a packet handler of the stand-in channel is given.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** Network events; only the handler context is stood in. */
public class NetworkEvent {

    /** What a packet handler learns about the packet: its direction, its sender, and the main thread. */
    public static class Context {

        private final NetworkDirection direction;
        private final @Nullable ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, @Nullable ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** Runs the work on the main thread (the host's queue, drained every tick). */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            standin.Host.execute(() -> {
                runnable.run();
                done.complete(null);
            });
            return done;
        }

        /** The player who sent a packet to the server; null on the client side. */
        public @Nullable ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        public NetworkDirection getDirection() {
            return direction;
        }
    }
}
