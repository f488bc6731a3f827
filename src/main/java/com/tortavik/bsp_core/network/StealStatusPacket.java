package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.totem.StealState;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a steal of the totem set in a Totem Forge, for the thief (role 0) and the pourer (role 1).
 * Outcome 0 carries the running state; 1 (ended) and 2 (stolen) carry none.
 */
public record StealStatusPacket(BlockPos forge, String ownerName, @Nullable StealState state, byte role, byte outcome) {

    public static final byte THIEF = 0, OWNER = 1;
    public static final byte RUNNING = 0, ENDED = 1, STOLEN = 2;

    /** The last status this client was sent, for its screens; null before any. */
    @Nullable
    private static volatile StealStatusPacket last;

    @Nullable
    public static StealStatusPacket last() {
        return last;
    }

    public static void encode(StealStatusPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.forge);
        buf.m_130070_(msg.ownerName);
        buf.writeByte(msg.role);
        buf.writeByte(msg.outcome);
        buf.writeBoolean(msg.state != null);
        if (msg.state != null) {
            StealState s = msg.state;
            buf.m_130077_(s.thief());
            buf.m_130070_(s.thiefName());
            buf.m_130130_(s.totalTicks());
            buf.m_130130_(s.ticksLeft());
            buf.m_130130_(s.graceLeft());
            buf.writeBoolean(s.outside());
        }
    }

    public static StealStatusPacket decode(FriendlyByteBuf buf) {
        BlockPos forge = buf.m_130135_();
        String owner = buf.m_130136_(64);
        byte role = buf.readByte();
        byte outcome = buf.readByte();
        StealState state = buf.readBoolean() ? new StealState(buf.m_130259_(), buf.m_130136_(64), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.readBoolean()) : null;
        return new StealStatusPacket(forge, owner, state, role, outcome);
    }

    public static void handle(StealStatusPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> last = msg.outcome == RUNNING ? msg : null);
        ctx.get().setPacketHandled(true);
    }
}
