/*
 * Carries an admin's edit of a score screen from client to server. encode writes the block
 * position, display settings, title and board id, a counted page list and four VIP texts, and
 * decode reads them back in the same order with the same length limits. handle applies the edit to
 * the ScoreScreenBlockEntity at that position once the server thread runs it and the sender passes
 * the checks.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client -> server: admin configuration edit from the screen's config panel. */
public record ScoreScreenConfigPacket(BlockPos origin, int mode, int layout, int font, int size,
                                      int speed, String title, String boardId, int look,
                                      int rotateSeconds, List<String> pages, ScoreScreenBlockEntity.VipTexts vip) {

    public static void encode(ScoreScreenConfigPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.origin);
        buf.m_130130_(msg.mode);
        buf.m_130130_(msg.layout);
        buf.m_130130_(msg.font);
        buf.m_130130_(msg.size);
        buf.m_130130_(msg.speed);
        // Title is limited to 28 characters, and board id and each page to 128; decode repeats
        // these limits when reading.
        buf.m_130072_(msg.title, 28);
        buf.m_130072_(msg.boardId, 128);
        buf.m_130130_(msg.look);
        buf.m_130130_(msg.rotateSeconds);
        buf.m_130130_(msg.pages.size());
        for (String p : msg.pages) buf.m_130072_(p, 128);
        // Each VIP text first goes through BSPNetwork.cut with the same maximum the write then
        // enforces: TEXT_MAX for top and bottom, LABEL_MAX for label, LINK_MAX for link.
        buf.m_130072_(BSPNetwork.cut(msg.vip.top(), ScoreScreenBlockEntity.TEXT_MAX), ScoreScreenBlockEntity.TEXT_MAX);
        buf.m_130072_(BSPNetwork.cut(msg.vip.bottom(), ScoreScreenBlockEntity.TEXT_MAX), ScoreScreenBlockEntity.TEXT_MAX);
        buf.m_130072_(BSPNetwork.cut(msg.vip.label(), ScoreScreenBlockEntity.LABEL_MAX), ScoreScreenBlockEntity.LABEL_MAX);
        buf.m_130072_(BSPNetwork.cut(msg.vip.link(), ScoreScreenBlockEntity.LINK_MAX), ScoreScreenBlockEntity.LINK_MAX);
    }

    public static ScoreScreenConfigPacket decode(FriendlyByteBuf buf) {
        BlockPos origin = buf.m_130135_();
        int mode = buf.m_130242_();
        int layout = buf.m_130242_();
        int font = buf.m_130242_();
        int size = buf.m_130242_();
        int speed = buf.m_130242_();
        String title = buf.m_130136_(28);
        String boardId = buf.m_130136_(128);
        int look = buf.m_130242_();
        int rotate = buf.m_130242_();
        // The page count from the buffer is capped at 16, so a sent count of 20 gives n = 16 and
        // the list holds at most 16 pages.
        int n = Math.min(16, buf.m_130242_());
        List<String> pages = new ArrayList<>(n);
        for (int i = 0; i < n; i++) pages.add(buf.m_130136_(128));
        // The VIP texts are read in the order encode wrote them, with the same limits.
        ScoreScreenBlockEntity.VipTexts vip = new ScoreScreenBlockEntity.VipTexts(
                buf.m_130136_(ScoreScreenBlockEntity.TEXT_MAX), buf.m_130136_(ScoreScreenBlockEntity.TEXT_MAX),
                buf.m_130136_(ScoreScreenBlockEntity.LABEL_MAX), buf.m_130136_(ScoreScreenBlockEntity.LINK_MAX));
        return new ScoreScreenConfigPacket(origin, mode, layout, font, size, speed, title,
                boardId, look, rotate, pages, vip);
    }

    public static void handle(ScoreScreenConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // World access must happen on the server thread.
        ctx.get().enqueueWork(() -> {
            // All checks run inside the queued task: a present sender who is an admin,
            // player.m_20238_ of the origin's m_252807_ at most 32 * 32 = 1024, and a
            // ScoreScreenBlockEntity at origin; if any fails, nothing is configured and the packet
            // is still marked handled.
            if (player != null && Admins.isAdmin(player)
                    && player.m_20238_(msg.origin.m_252807_()) <= 32 * 32
                    && player.m_9236_().m_7702_(msg.origin)
                            instanceof ScoreScreenBlockEntity screen) {
                screen.configure(msg.mode, msg.layout, msg.font, msg.size, msg.speed,
                        msg.title, msg.boardId, msg.look, msg.rotateSeconds, msg.pages, msg.vip);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
