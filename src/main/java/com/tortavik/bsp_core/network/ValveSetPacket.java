package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.plasma.PlasmaValveBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: view or change a plasma valve's limit and redstone setting.
 * VIEW only asks for the current state; SET applies the values first. Either way
 * the server answers with the valve's view.
 */
public record ValveSetPacket(BlockPos pos, int action, int limit, boolean redstone) {
    public static final int VIEW = 0, SET = 1;

    public static void encode(ValveSetPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeByte(msg.action);
        buf.m_130130_(msg.limit);
        buf.writeBoolean(msg.redstone);
    }

    public static ValveSetPacket decode(FriendlyByteBuf buf) {
        return new ValveSetPacket(buf.m_130135_(), buf.readByte(),
                buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(ValveSetPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Dropped silently, with no reply, unless the level check on the position passes and
            // the player is within 64 blocks of the block's centre. The distance is compared
            // squared.
            if (player == null || !player.m_9236_().m_46749_(msg.pos)
                    || player.m_20275_(msg.pos.m_123341_() + 0.5, msg.pos.m_123342_() + 0.5,
                            msg.pos.m_123343_() + 0.5) > 64.0 * 64.0) {
                return;
            }
            // Only players the valve allows may view or change it.
            if (!(player.m_9236_().m_7702_(msg.pos) instanceof PlasmaValveBlockEntity valve)
                    || !valve.mayUse(player)) return;
            // Any action other than SET only views.
            if (msg.action == SET) {
                valve.set(msg.limit, msg.redstone);
            }
            // Sent after SET too, so the client sees the values as the valve stored them.
            BSPNetwork.sendTo(player, valve.view());
        });
        ctx.get().setPacketHandled(true);
    }
}
