/*
 * Returns the compose screen's search results from server to client: the search text, plus up to
 * MAX players, each with an id, name, online flag and refusal string. handle passes the packet to
 * BountyPlacePage.takePlayers on the client dist.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.bounty.BountyScreens;
import com.tortavik.bsp_core.client.BountyPlacePage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the compose screen's player search results. */
public record BountyPlayersPacket(String search, List<BountyScreens.Pick> players) {
    public static final int MAX = 200;

    public static void encode(BountyPlayersPacket m, FriendlyByteBuf buf) {
        buf.m_130072_(BSPNetwork.cut(m.search, 16), 16);
        // 350 matches send the first 200, and decode caps its count to MAX as well.
        int n = Math.min(m.players.size(), MAX);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            var pick = m.players.get(i);
            // Four values per pick, read back in the same order by the Pick constructor arguments
            // in decode.
            buf.m_130077_(pick.id());
            buf.m_130072_(BSPNetwork.cut(pick.name(), 16), 16);
            buf.writeBoolean(pick.online());
            buf.m_130072_(BSPNetwork.cut(pick.refusal(), 16), 16);
        }
    }

    public static BountyPlayersPacket decode(FriendlyByteBuf buf) {
        String search = buf.m_130136_(16);
        int n = Math.min(buf.m_130242_(), MAX);
        List<BountyScreens.Pick> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new BountyScreens.Pick(buf.m_130259_(), buf.m_130136_(16),
                    buf.readBoolean(), buf.m_130136_(16)));
        return new BountyPlayersPacket(search, out);
    }

    public static void handle(BountyPlayersPacket m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BountyPlacePage.takePlayers(m));
        ctx.get().setPacketHandled(true);
    }
}
