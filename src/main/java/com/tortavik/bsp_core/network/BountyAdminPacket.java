/*
 * Sends the admin panel, from server to client, the server time, whether editing is allowed, a
 * result string, a day limit, and two bounty lists: open bounties, and closed ones with how they
 * ended. Each Bounty travels as the CompoundTag from save and is rebuilt with Bounty.load. Both
 * directions cap the lists at MAX_OPEN and MAX_CLOSED, and handle passes the packet to
 * AdminScreen.receiveBounties on the client dist.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.bounty.Bounty;
import com.tortavik.bsp_core.bounty.BountyStore;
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

/** Server → client: the open board + recent results, for the admin panel. */
public record BountyAdminPacket(long now, boolean canEdit, String result,
                                 List<Bounty> open, List<BountyStore.Closed> closed,
                                 int maxDays) {
    public static final int MAX_OPEN = 200;
    public static final int MAX_CLOSED = 60;

    public static void encode(BountyAdminPacket m, FriendlyByteBuf buf) {
        buf.writeLong(m.now);
        buf.writeBoolean(m.canEdit);
        buf.m_130072_(BSPNetwork.cut(m.result, 32), 32);
        buf.m_130130_(m.maxDays);
        // Only the first MAX_OPEN entries go out, so 250 open bounties send 200.
        int no = Math.min(m.open.size(), MAX_OPEN);
        buf.m_130130_(no);
        for (int i = 0; i < no; i++) buf.m_130079_(m.open.get(i).save());
        int nc = Math.min(m.closed.size(), MAX_CLOSED);
        buf.m_130130_(nc);
        // Each closed entry is written as: bounty tag, ending name, closedMs, a hunter-present
        // flag with the UUID after it only when true, hunterName, by and bonusPaid.
        for (int i = 0; i < nc; i++) {
            BountyStore.Closed c = m.closed.get(i);
            buf.m_130079_(c.bounty().save());
            // The ending goes by enum name, which decode maps back with valueOf.
            buf.m_130072_(c.ending().name(), 24);
            buf.writeLong(c.closedMs());
            buf.writeBoolean(c.hunter() != null);
            if (c.hunter() != null) buf.m_130077_(c.hunter());
            buf.m_130072_(BSPNetwork.cut(c.hunterName(), 16), 16);
            buf.m_130072_(BSPNetwork.cut(c.by(), 64), 64);
            buf.writeBoolean(c.bonusPaid());
        }
    }

    public static BountyAdminPacket decode(FriendlyByteBuf buf) {
        long now = buf.readLong();
        boolean canEdit = buf.readBoolean();
        String result = buf.m_130136_(32);
        int maxDays = buf.m_130242_();
        // The count is capped again on read, so at most MAX_OPEN entries are read even if a larger
        // count arrives.
        int no = Math.min(buf.m_130242_(), MAX_OPEN);
        List<Bounty> open = new ArrayList<>(no);
        for (int i = 0; i < no; i++) {
            CompoundTag tag = buf.m_130260_();
            // A null tag is skipped, so the list can come out shorter than the count.
            if (tag != null) open.add(Bounty.load(tag));
        }
        int nc = Math.min(buf.m_130242_(), MAX_CLOSED);
        List<BountyStore.Closed> closed = new ArrayList<>(nc);
        for (int i = 0; i < nc; i++) {
            // Every field of the entry is read before the null check, so a skipped entry still
            // consumes its bytes and the entries after it stay aligned.
            CompoundTag tag = buf.m_130260_();
            String ending = buf.m_130136_(24);
            long at = buf.readLong();
            UUID hunter = buf.readBoolean() ? buf.m_130259_() : null;
            String hunterName = buf.m_130136_(16);
            String by = buf.m_130136_(64);
            boolean bonus = buf.readBoolean();
            BountyStore.Ending e;
            // An ending name unknown on this side becomes REMOVED instead of failing the whole
            // packet.
            try { e = BountyStore.Ending.valueOf(ending); }
            catch (IllegalArgumentException ex) { e = BountyStore.Ending.REMOVED; }
            if (tag != null)
                closed.add(new BountyStore.Closed(Bounty.load(tag), e, at, hunter,
                        hunterName, by, bonus));
        }
        return new BountyAdminPacket(now, canEdit, result, open, closed, maxDays);
    }

    public static void handle(BountyAdminPacket m, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AdminScreen.receiveBounties(m));
        ctx.get().setPacketHandled(true);
    }
}
