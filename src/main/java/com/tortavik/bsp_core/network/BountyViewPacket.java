/*
 * Builds one player's paged view of the bounty book for the client: the time, page number, open
 * flag, a result string, up to 220 rows, up to MAX_COLLECT item stacks and a Rules block of limits
 * and counts. encode writes each section in turn, and decode reads them back in the same order,
 * clamping every count to the cap encode used. handle hands the whole decoded packet to
 * BountyBoardScreen.take on the client and marks the packet handled.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.bounty.BountyScreens;
import com.tortavik.bsp_core.client.BountyBoardScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The bounty book paged for one player, plus any parked items and
 *  this deployment's rules. */
public record BountyViewPacket(long now, int page, boolean open, String result,
                               List<BountyScreens.Row> rows,
                               List<ItemStack> collect,
                               BountyScreens.Rules rules) {

    /** Cap on parked items synced with the page. */
    public static final int MAX_COLLECT = 54;
    /** Wire cap on a bounty's notes. */
    public static final int NOTES_MAX = 1000;

    public static void encode(BountyViewPacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.now);
        buf.m_130130_(msg.page);
        buf.writeBoolean(msg.open);
        buf.m_130072_(BSPNetwork.cut(msg.result, 32), 32);
        // The count is clamped to 220 before the loop so that it matches the number of rows the
        // loop below actually writes.
        buf.m_130130_(Math.min(msg.rows.size(), 220));
        int n = 0;
        for (BountyScreens.Row r : msg.rows) {
            // n counts the rows already written, and once 220 have gone out the rest are dropped;
            // for example, a list of 230 rows sends rows 0 to 219 under the count 220.
            if (n++ >= 220) {
                break;
            }
            buf.m_130072_(BSPNetwork.cut(r.id(), 16), 16);
            buf.m_130077_(r.target());
            buf.m_130072_(BSPNetwork.cut(r.targetName(), 16), 16);
            buf.m_130072_(BSPNetwork.cut(r.placerName(), 16), 16);
            // The tier goes out one higher, and decode subtracts one to restore it.
            buf.m_130130_(r.coinTier() + 1);
            buf.m_130103_(r.amount());
            buf.m_130103_(r.bonus());
            buf.writeLong(r.bonusEndsMs());
            buf.writeLong(r.placedMs());
            buf.writeLong(r.endsMs());
            buf.m_130130_(r.hunters());
            buf.m_130130_(r.flags());
            // Notes use NOTES_MAX both for the cut and as the write limit, and decode reads them
            // with the same NOTES_MAX.
            buf.m_130072_(BSPNetwork.cut(r.notes(), NOTES_MAX), NOTES_MAX);
            buf.m_130072_(BSPNetwork.cut(r.refusal(), 16), 16);
        }
        // Only the first c stacks are sent, taken from the front of the list; with 60 parked
        // stacks, 54 are sent and the last 6 are not.
        int c = Math.min(msg.collect.size(), MAX_COLLECT);
        buf.m_130130_(c);
        for (int i = 0; i < c; i++) {
            buf.m_130055_(msg.collect.get(i));
        }
        BountyScreens.Rules r = msg.rules;
        buf.m_130103_(r.pieces());
        // Each int array goes as a count of at most 16, the cap decode keeps, followed by that many
        // values, and decode reads them back the same way.
        int ct = Math.min(r.coins().length, 16);
        buf.m_130130_(ct);
        for (int i = 0; i < ct; i++) {
            buf.m_130130_(r.coins()[i]);
        }
        buf.m_130130_(r.feePercent());
        buf.m_130103_(r.minPieces());
        buf.m_130130_(r.maxDays());
        buf.m_130130_(r.notesMax());
        buf.m_130130_(r.maxOpen());
        buf.m_130130_(r.maxAccepted());
        buf.m_130130_(r.open());
        buf.m_130130_(r.accepted());
        buf.m_130103_(r.piecesPerCopper());
        // tierValues follows the same count-then-values layout as coins, with its own cap of 16.
        int tc = Math.min(r.tierValues().length, 16);
        buf.m_130130_(tc);
        for (int i = 0; i < tc; i++) {
            buf.m_130130_(r.tierValues()[i]);
        }
    }

    public static BountyViewPacket decode(FriendlyByteBuf buf) {
        long now = buf.readLong();
        int page = buf.m_130242_();
        boolean open = buf.readBoolean();
        String result = buf.m_130136_(32);
        // This is clamped to 220 like the encoder's count, so the list capacity and the loop are
        // both bounded by that cap.
        int n = Math.min(buf.m_130242_(), 220);
        List<BountyScreens.Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, so these reads follow the field order encode
            // writes, including subtracting one from the tier to undo the encoder's plus one.
            rows.add(new BountyScreens.Row(buf.m_130136_(16), buf.m_130259_(),
                    buf.m_130136_(16), buf.m_130136_(16), buf.m_130242_() - 1,
                    buf.m_130258_(), buf.m_130258_(), buf.readLong(),
                    buf.readLong(), buf.readLong(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130136_(NOTES_MAX), buf.m_130136_(16)));
        }
        // This is the same MAX_COLLECT clamp encode applies; each stack is then read with the call
        // paired with the encoder's m_130055_.
        int c = Math.min(buf.m_130242_(), MAX_COLLECT);
        List<ItemStack> collect = new ArrayList<>(c);
        for (int i = 0; i < c; i++) {
            collect.add(buf.m_130267_());
        }
        long pieces = buf.m_130258_();
        // Clamped to 16 so that a larger count cannot allocate a bigger array; because the encoder
        // also caps at 16, both sides arrive at the same length.
        int tiers = Math.min(buf.m_130242_(), 16);
        int[] coins = new int[tiers];
        for (int i = 0; i < tiers; i++) {
            coins[i] = buf.m_130242_();
        }
        int fee = buf.m_130242_();
        long minPieces = buf.m_130258_();
        int maxDays = buf.m_130242_();
        int notesMax = buf.m_130242_();
        int maxOpen = buf.m_130242_();
        int maxAccepted = buf.m_130242_();
        int openCount = buf.m_130242_();
        int accepted = buf.m_130242_();
        long ppc = buf.m_130258_();
        int tv = Math.min(buf.m_130242_(), 16);
        int[] tierValues = new int[tv];
        for (int i = 0; i < tv; i++) {
            tierValues[i] = buf.m_130242_();
        }
        // The Rules constructor takes the fields in the order they were read, which matches the
        // encoder's write order from pieces through tierValues.
        BountyScreens.Rules rules = new BountyScreens.Rules(pieces, coins, fee,
                minPieces, maxDays, notesMax, maxOpen, maxAccepted, openCount,
                accepted, ppc, tierValues);
        return new BountyViewPacket(now, page, open, result, rows, collect,
                rules);
    }

    public static void handle(BountyViewPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The screen update runs only on the client dist; elsewhere the packet is just marked
        // handled.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BountyBoardScreen.take(msg));
        ctx.get().setPacketHandled(true);
    }
}
