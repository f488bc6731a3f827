/*
 * Builds and carries the kit browser view from server to player. of gathers the player's rank and
 * its position on the ladder, their balance from BspBank and their free slots from KitFit. It also
 * builds one Card per visible kit, with owed kits placed first. Each card bundles the kit's
 * details, its status from Kits.status, the slots its stacks need and the result of each listed
 * condition. encode writes the header and then each card in a fixed field order that decode
 * mirrors exactly. handle passes the result to KitScreen on the client thread.
 */
package com.tortavik.bsp_core.network;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_core.client.KitScreen;
import com.tortavik.bsp_core.kit.Kit;
import com.tortavik.bsp_core.kit.KitCondition;
import com.tortavik.bsp_core.kit.KitFit;
import com.tortavik.bsp_core.kit.Kits;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server-to-player: the kit browser — the player's rank and the rank ladder,
 *  their piece balance, and a card per kit with its state and conditions. */
public record KitViewPacket(boolean open,
                            boolean enabled,
                            String rank,
                            int rankIndex,
                            List<String> ladder,
                            long pieces,
                            int freeSlots,
                            List<Card> cards) {

    /**
     * Holds one condition result: its key, whether it passed, and the number returned by the
     * condition test.
     */
    public record Cond(String key, boolean ok, long number) {}

    public record Card(String id,
                       String name,
                       String description,
                       ItemStack icon,
                       List<ItemStack> items,
                       String state,
                       long number,
                       String text,
                       boolean once,
                       long cooldownSeconds,
                       long price,
                       String ranks,
                       String servers,
                       int slotsNeeded,
                       List<Cond> conds) {}

    /**
     * Tests each of the kit's condition keys against the player, in order. A key that
     * KitCondition.of cannot resolve still yields a failed entry with key unknown and number 0, so
     * the list has one entry per listed key.
     */
    static List<Cond> conds(ServerPlayer p, Kit kit) {
        List<Cond> out = new ArrayList<>();
        for (String k : kit.conditions) {
            KitCondition c = KitCondition.of(k);
            if (c == null) { out.add(new Cond("unknown", false, 0L)); continue; }
            KitCondition.Result r = c.test(p);
            out.add(new Cond(c.key, r.ok(), r.number()));
        }
        return out;
    }

    public static KitViewPacket of(ServerPlayer p, boolean open) {
        List<Card> cards = new ArrayList<>();
        boolean enabled = Kits.enabled();
        Kits.RankNames names = Kits.rankNames();

        // The player's rank and where it sits on the ladder (-1 = not on it).
        Set<String> mine = Kits.ranksOf(p.m_20148_());
        // When several ladder names match, the loop keeps the last, highest index. With ladder [a,
        // b, c] and ranks {a, c}, the index is 2.
        int rankIndex = -1;
        for (int i = 0; i < names.names().size(); i++)
            if (mine.contains(names.names().get(i))) rankIndex = i;
        // When the player is off the ladder, the rank is whichever of their ranks the set iterator
        // returns first, or an empty string when they have no ranks.
        String rank = rankIndex >= 0 ? names.names().get(rankIndex)
                : (mine.isEmpty() ? "" : mine.iterator().next());

        // When kits are disabled the card list stays empty, but rank, balance and free slots are
        // still sent.
        if (enabled) {
            List<Card> owed = new ArrayList<>();
            List<Card> rest = new ArrayList<>();
            for (Kit kit : Kits.all(p.f_8924_)) {
                Kits.Status s = Kits.status(p, kit);
                // Hidden kits never get a card, and redeemed kits get one only when showRedeemed
                // is true.
                if (s.state() == Kits.State.HIDDEN) continue;
                if (s.state() == Kits.State.REDEEMED && !Kits.showRedeemed()) continue;
                Card c = new Card(kit.id, kit.name, kit.description, kit.iconOrFirst().m_41777_(),
                        kit.copies(), s.state().name(), s.number(), s.text(),
                        kit.once, kit.cooldownSeconds, kit.price,
                        String.join(", ", kit.ranks), String.join(", ", kit.servers),
                        slotsNeeded(kit), conds(p, kit));
                (s.state() == Kits.State.OWED ? owed : rest).add(c);
            }
            // Owed cards come first and the rest follow, each group keeping the order of Kits.all.
            cards.addAll(owed);
            cards.addAll(rest);
        }
        // The ladder names are sent only when names.ladder() is true; otherwise an empty list goes
        // out, even though rankIndex was still computed from those names.
        return new KitViewPacket(open, enabled, rank, rankIndex,
                names.ladder() ? names.names() : List.of(),
                BspBank.balance(p.f_8924_, p.m_20148_()), KitFit.freeSlots(p.m_150109_()), cards);
    }

    /**
     * Adds up, for each stack, m_41613_ divided by m_41741_ rounded up via (a + b - 1) / b. With a
     * = 70 and b = 64 this gives 2, and with a = 64 it gives 1.
     */
    static int slotsNeeded(Kit kit) {
        int n = 0;
        for (ItemStack s : kit.items)
            n += (s.m_41613_() + s.m_41741_() - 1) / s.m_41741_();
        return n;
    }

    public static void encode(KitViewPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.open);
        buf.writeBoolean(msg.enabled);
        buf.m_130072_(msg.rank, 64);
        // rankIndex is shifted up by one, so -1 (off the ladder) is written as 0; decode subtracts
        // the one again.
        buf.m_130130_(msg.rankIndex + 1);
        // The ladder here, like each card's conditions below, is written as a length-prefixed
        // collection and read back by the matching list read in decode.
        buf.m_236828_(msg.ladder, (b, s) -> b.m_130072_(s, 64));
        buf.writeLong(msg.pieces);
        buf.m_130130_(msg.freeSlots);
        buf.m_130130_(msg.cards.size());
        for (Card c : msg.cards) {
            buf.m_130072_(c.id, 32);
            buf.m_130072_(c.name, 64);
            buf.m_130072_(c.description, 128);
            buf.m_130055_(c.icon);
            buf.m_130130_(c.items.size());
            for (ItemStack s : c.items) buf.m_130055_(s);
            buf.m_130072_(c.state, 16);
            buf.writeLong(c.number);
            buf.m_130072_(c.text, 256);
            buf.writeBoolean(c.once);
            buf.writeLong(c.cooldownSeconds);
            buf.writeLong(c.price);
            buf.m_130072_(c.ranks, 256);
            buf.m_130072_(c.servers, 256);
            buf.m_130130_(c.slotsNeeded);
            buf.m_236828_(c.conds, (b, d) -> { b.m_130072_(d.key, 32); b.writeBoolean(d.ok); b.m_130103_(d.number); });
        }
    }

    public static KitViewPacket decode(FriendlyByteBuf buf) {
        boolean open = buf.readBoolean();
        boolean enabled = buf.readBoolean();
        String rank = buf.m_130136_(64);
        // Undoes the +1 that encode added.
        int rankIndex = buf.m_130242_() - 1;
        List<String> ladder = buf.m_236845_(b -> b.m_130136_(64));
        long pieces = buf.readLong();
        int free = buf.m_130242_();
        int n = buf.m_130242_();
        List<Card> cards = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String id = buf.m_130136_(32);
            String name = buf.m_130136_(64);
            String description = buf.m_130136_(128);
            ItemStack icon = buf.m_130267_();
            int in = buf.m_130242_();
            List<ItemStack> items = new ArrayList<>(in);
            for (int k = 0; k < in; k++) items.add(buf.m_130267_());
            // The Card arguments after items are read in encode's order. Reordering either side
            // shifts every later field, including the condition list at the end.
            cards.add(new Card(id, name, description, icon, items,
                    buf.m_130136_(16), buf.readLong(), buf.m_130136_(256),
                    buf.readBoolean(), buf.readLong(), buf.readLong(),
                    buf.m_130136_(256), buf.m_130136_(256), buf.m_130242_(),
                    buf.m_236845_(b -> new Cond(b.m_130136_(32), b.readBoolean(), b.m_130258_()))));
        }
        return new KitViewPacket(open, enabled, rank, rankIndex, ladder, pieces, free, cards);
    }

    public static void handle(KitViewPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> KitScreen.receive(msg)));
        ctx.get().setPacketHandled(true);
    }
}
