// Stand-in for Forge's SimpleChannel: registered messages go through their encoder, decoder and handler in-process.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A message channel. Client and server are this one process: a sent message is encoded into a
 * {@link FriendlyByteBuf}, decoded again, and the decoded copy is handled. To a player it is recorded in
 * {@code ServerPlayer.packets} (and handled client-side only when the host runs as a client); to the
 * server it is handled with the sending player the host names ({@link standin.Host#clientPlayer()}): the
 * one whose message the client handled last.
 */
public class SimpleChannel {

    /** Every channel made, so the host can find the one a message class belongs to. */
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer, boolean mainThread) {}

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
        CHANNELS.add(this);
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        add(new Message<>(index, type, encoder, decoder, consumer, false));
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> consumer,
                                    Optional<NetworkDirection> direction) {
        registerMessage(index, type, encoder, decoder, consumer);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return messageBuilder(type, id);
    }

    private void add(Message<?> message) {
        for (Message<?> m : messages.values()) {
            if (m.id() == message.id()) throw new IllegalStateException(name + ": message id " + message.id() + " used twice");
        }
        messages.put(message.type(), message);
    }

    /** Sends to the players of the target. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) toClient(player, message);
    }

    /** Sends to the server, as the player the host says this client is. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = standin.Host.clientPlayer();
        Message<M> m = find(message);
        M copy = roundTrip(m, message);
        NetworkEvent.Context ctx = new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender);
        Runnable handle = () -> m.consumer().accept(copy, () -> ctx);
        if (m.mainThread()) standin.Host.execute(handle);
        else handle.run();
    }

    private <M> void toClient(ServerPlayer player, M message) {
        Message<M> m = find(message);
        M copy = roundTrip(m, message);
        player.packets.add(copy);
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        NetworkEvent.Context ctx = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null);
        Runnable handle = () -> {
            standin.Host.clientIs(player);
            m.consumer().accept(copy, () -> ctx);
        };
        if (m.mainThread()) standin.Host.execute(handle);
        else handle.run();
    }

    @SuppressWarnings("unchecked")
    private <M> Message<M> find(M message) {
        Message<M> m = (Message<M>) messages.get(message.getClass());
        if (m == null) throw new IllegalArgumentException(name + ": unregistered message " + message.getClass().getName());
        return m;
    }

    private static <M> M roundTrip(Message<M> m, M message) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        m.encoder().accept(message, buf);
        return m.decoder().apply(buf);
    }

    /** Stand-in only: the channel a message class was registered on, or null. */
    public static SimpleChannel channelFor(Class<?> type) {
        for (SimpleChannel c : CHANNELS) {
            if (c.messages.containsKey(type)) return c;
        }
        return null;
    }

    /** Builds one message registration. */
    public static final class MessageBuilder<M> {

        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        private boolean mainThread;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id) {
            this.channel = channel;
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the main thread; the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                handler.accept(msg, ctx);
                ctx.get().setPacketHandled(true);
            };
            this.mainThread = true;
            return this;
        }

        /** The handler runs where the packet arrives and hands work to the main thread itself. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            this.mainThread = false;
            return this;
        }

        public void add() {
            channel.add(new Message<>(id, type, encoder, decoder, consumer, mainThread));
        }
    }
}
