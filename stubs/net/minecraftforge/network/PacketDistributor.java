// Stand-in for Forge's PacketDistributor: picks the players a channel message goes to.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Who a message goes to. */
public final class PacketDistributor<T> {

    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    /** Every player online. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(
        v -> List.copyOf(ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_()));

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> players.apply(input.get()));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> players.apply(null));
    }

    /** A chosen set of players, worked out when the message is sent. */
    public static final class PacketTarget {

        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /** Stand-in only: the players this target reaches. */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
