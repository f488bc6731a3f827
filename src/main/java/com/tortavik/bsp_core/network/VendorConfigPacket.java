/*
 * Lets an admin configure a vendor block. The client encodes the shop id, hours, mob fields and
 * skin index. The server checks the sender, the open menu and admin status, then queues the change
 * for the block at the menu's position and closes the menu.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.shop.Assignable;
import com.tortavik.bsp_core.shop.MarketStallBlockEntity;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.StallSkin;
import com.tortavik.bsp_core.shop.VendorMenu;
import com.tortavik.bsp_core.shop.VendorPostBlockEntity;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/** Client → server (admins only): shop id, opening hours, mob and stall skin, applied to the
    vendor block behind the player's open vendor menu (the kind of block is taken from the world). */
public record VendorConfigPacket(String shopId, OpenHours hours, String mob, String mobNbt, int skin) {

    /**
     * Decode reads with the same length limits of 32, 64 and 255, and the hours travel as the tag
     * that OpenHours saves.
     */
    public static void encode(VendorConfigPacket m, FriendlyByteBuf buf) {
        buf.m_130072_(m.shopId, 32);
        buf.m_130079_(m.hours.save());
        buf.m_130072_(m.mob, 64);
        buf.m_130072_(m.mobNbt, 255);
        buf.writeInt(m.skin);
    }

    public static VendorConfigPacket decode(FriendlyByteBuf buf) {
        // If no tag was read, an empty one is used, so OpenHours.load always receives a tag.
        return new VendorConfigPacket(buf.m_130136_(32),
                OpenHours.load(Objects.requireNonNullElse(buf.m_130260_(), new CompoundTag())),
                buf.m_130136_(64), buf.m_130136_(255), buf.readInt());
    }

    public static void handle(VendorConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        // These checks run before queueing; the block entity is looked up later, inside the queued
        // work.
        if (p != null && p.f_36096_ instanceof VendorMenu vm && Admins.isAdmin(p)) {
            ctx.get().enqueueWork(() -> {
                BlockEntity be = p.m_9236_().m_7702_(vm.pos);
                // Stalls are tested first, so a stall takes this branch even if it is also
                // Assignable. Its mob fields are replaced by empty strings.
                if (be instanceof MarketStallBlockEntity st) {
                    st.assign(msg.shopId, msg.hours, "", "");
                    // Out-of-range skin indices are ignored.
                    if (msg.skin >= 0 && msg.skin < StallSkin.values().length)
                        st.setSkin(StallSkin.values()[msg.skin]);
                }
                else if (p.m_9236_().m_7702_(vm.pos) instanceof VendorPostBlockEntity vp) vp.set(msg.shopId, msg.hours, msg.mob, msg.mobNbt);
                else if (p.m_9236_().m_7702_(vm.pos) instanceof Assignable as) as.assign(msg.shopId, msg.hours, msg.mob, msg.mobNbt);
                // Runs after every branch, including when the block at that position matches none
                // of them.
                p.m_6915_(); // close the menu
            });
        }
        ctx.get().setPacketHandled(true);
    }
}
