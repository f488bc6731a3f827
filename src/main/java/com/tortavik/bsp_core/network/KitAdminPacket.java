/*
 * Carries the kit catalog from server to client, together with the server and rank lists, a ladder
 * flag, the online players and a note. Decode reads fields in exactly the order encode writes
 * them, so both must change together. On the client side the message is handed to
 * AdminScreen.receiveKits.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.client.AdminScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S->C: the kit catalog as the admin screen shows it. {@code canEdit} is
 *  false for the read-only view. */
public record KitAdminPacket(
        boolean open, boolean canEdit,
        List<CompoundTag> kits,
        List<String> servers, List<String> ranks, boolean ladder,
        List<Online> online,
        String note) {

    /**
     * Each online entry pairs a player id with a name capped at 32.
     */
    public record Online(UUID id, String name) {}

    public static void encode(KitAdminPacket m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.open);
        buf.writeBoolean(m.canEdit);
        // The count is written first because decode uses it to know how many tags follow.
        buf.m_130130_(m.kits.size());
        for (CompoundTag t : m.kits) buf.m_130079_(t);
        // The 64 limit must match the one used when the server and rank lists are read back.
        buf.m_236828_(m.servers, (b, s) -> b.m_130072_(s, 64));
        buf.m_236828_(m.ranks, (b, s) -> b.m_130072_(s, 64));
        buf.writeBoolean(m.ladder);
        buf.m_130130_(m.online.size());
        for (Online o : m.online) {
            buf.m_130077_(o.id);
            buf.m_130072_(o.name, 32);
        }
        // The note is written last, so decode reads it last, capped at 256.
        buf.m_130072_(m.note, 256);
    }

    public static KitAdminPacket decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        boolean canEdit = buf.readBoolean();
        int n = buf.m_130242_();
        List<CompoundTag> kits = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            CompoundTag t = buf.m_130260_();
            // Null tags are skipped, so the decoded list can be shorter than the count sent.
            if (t != null) kits.add(t);
        }
        List<String> servers = buf.m_236845_(b -> b.m_130136_(64));
        List<String> ranks = buf.m_236845_(b -> b.m_130136_(64));
        boolean ladder = buf.readBoolean();
        int on = buf.m_130242_();
        List<Online> online = new ArrayList<>(on);
        for (int i = 0; i < on; i++) online.add(new Online(buf.m_130259_(), buf.m_130136_(32)));
        return new KitAdminPacket(open, canEdit, kits, servers, ranks, ladder, online,
                buf.m_130136_(256));
    }

    public static void handle(KitAdminPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AdminScreen.receiveKits(msg));
        ctx.get().setPacketHandled(true);
    }
}
