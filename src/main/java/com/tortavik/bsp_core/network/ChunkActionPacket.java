/*
 * Routes a chunk-GUI request from a client to the server according to the kind of block entity at
 * the named position. A tank part refreshes the tank view. Otherwise, within range, a plasma
 * interface resends its view, and a shatter totem or totem projector toggles a chunk, receives, or
 * resends the chunk view depending on the action. Other block entities and out-of-range requests
 * are ignored, and the packet is marked handled either way.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.chunk.ChunkLoading;
import com.tortavik.bsp_core.plasma.PlasmaInterfaceBlock;
import com.tortavik.bsp_core.plasma.PlasmaInterfaceBlockEntity;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankStructure;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/** Chunk-GUI in → server: names the GUI's block and an action (view /
 *  toggle a chunk / receive). */
public record ChunkActionPacket(BlockPos pos, int action, int chunkX, int chunkZ) {

    /**
     * These are the action codes; any code other than TOGGLE and RECEIVE falls through to sending
     * the chunk view, so VIEW is also the default.
     */
    public static final int VIEW = 0, TOGGLE = 1, RECEIVE = 2;

    public static void encode(ChunkActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.action);
        buf.m_130130_(msg.chunkX);
        buf.m_130130_(msg.chunkZ);
    }

    public static ChunkActionPacket decode(FriendlyByteBuf buf) {
        return new ChunkActionPacket(buf.m_130135_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(ChunkActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // The tank branch is tried first and has no distance test, unlike the branch below.
        if (player != null && player.m_9236_().m_46749_(msg.pos)
                && player.m_9236_().m_7702_(msg.pos) instanceof TankPartBlockEntity) {
            // Tank GUI: refresh through its part block.
            TankStructure.refresh(player, msg.pos);
        } else if (player != null
                && player.m_20275_(msg.pos.m_123341_() + 0.5, msg.pos.m_123342_() + 0.5,
                msg.pos.m_123343_() + 0.5) <= 64.0 && player.m_9236_().m_46749_(msg.pos)) {
            BlockEntity be = player.m_9236_().m_7702_(msg.pos);
            if (be instanceof PlasmaInterfaceBlockEntity) {
                PlasmaInterfaceBlock.sendView(player, msg.pos);
            } else if (be instanceof ShatterTotemBlockEntity
                    || be instanceof TotemProjectorBlockEntity) {
                if (msg.action == TOGGLE) {
                    ChunkLoading.toggle(player, msg.pos, msg.chunkX, msg.chunkZ);
                } else if (msg.action == RECEIVE) {
                    // Only chunkX is passed for RECEIVE; chunkZ is not used for this action.
                    ChunkLoading.receive(player, msg.pos, msg.chunkX);
                } else {
                    ChunkLoading.sendView(player, msg.pos, false);
                }
            }
        }
        ctx.get().setPacketHandled(true);
    }
}
