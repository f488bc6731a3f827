/*
 * Sends a moderator's kit catalog action from client to server, built through the factory methods.
 * On arrival, non-moderators are ignored. Moderators may only REFRESH, and anything else needs
 * admin rank. The outcome string goes back through KitAdmin.send.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.kit.KitAdmin;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C->S: a moderator acts on the kit catalog. The kit goes over as a single
 *  tag rather than field by field. Permission is the server's to compute,
 *  every time (see {@link KitAdmin}). */
public record KitEditPacket(Action action, String kitId, @Nullable CompoundTag kit,
                            UUID target, boolean isNew) {

    public enum Action { REFRESH, SAVE, DELETE, TEST, GIVE }

    /**
     * Every factory except give fills target with this placeholder, because encode writes a target
     * unconditionally.
     */
    private static final UUID NOBODY = new UUID(0, 0);

    public static KitEditPacket refresh() {
        return new KitEditPacket(Action.REFRESH, "", null, NOBODY, false);
    }

    public static KitEditPacket save(CompoundTag kit, boolean isNew) {
        // The id field is copied from the tag's "Id" string, so the two always agree for a save.
        return new KitEditPacket(Action.SAVE, kit.m_128461_("Id"), kit, NOBODY, isNew);
    }

    public static KitEditPacket of(Action action, String kitId) {
        return new KitEditPacket(action, kitId, null, NOBODY, false);
    }

    public static KitEditPacket give(String kitId, UUID target) {
        return new KitEditPacket(Action.GIVE, kitId, null, target, false);
    }

    public static void encode(KitEditPacket m, FriendlyByteBuf buf) {
        buf.m_130068_(m.action);
        buf.m_130072_(m.kitId, 32);
        // A presence flag comes before the optional tag, and decode checks the same flag before
        // reading one.
        buf.writeBoolean(m.kit != null);
        if (m.kit != null) buf.m_130079_(m.kit);
        buf.m_130077_(m.target);
        buf.writeBoolean(m.isNew);
    }

    public static KitEditPacket decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        String id = buf.m_130136_(32);
        CompoundTag kit = buf.readBoolean() ? buf.m_130260_() : null;
        return new KitEditPacket(action, id, kit, buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(KitEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // The packet is marked handled up front, so each early return below still counts as
        // handled.
        ctx.get().setPacketHandled(true);
        // Senders who are not moderators get no reply at all.
        if (player == null || !Admins.isModerator(player)) return;
        // REFRESH is the only read; everything else needs an admin.
        if (msg.action != Action.REFRESH && !Admins.isAdmin(player)) {
            // A moderator lacking admin rank gets the read_only key, and nothing is applied.
            KitAdmin.send(player, false, "read_only");
            return;
        }
        // Whatever apply returns is sent in the same position as the read_only key above.
        KitAdmin.send(player, false, KitAdmin.apply(player, msg));
    }
}
