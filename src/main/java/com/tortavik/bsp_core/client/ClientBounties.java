/*
 * Keeps the last bounty summary from the server and turns it into board lines. accept stores a
 * copy, records the gap between server and local clocks, bumps a serial and marks the board stale.
 * lines groups the live entries by target, sums pieces and coins per target, ranks targets by an
 * estimated worth and builds one line each, with a cached head as icon. Logging out empties the
 * entries and bumps the serial again.
 */
package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.Bounties;
import com.tortavik.bsp_core.bounty.BountySummary;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's copy of the bounty summary sent by the server, shown as a
 * board with one line per target: pieces and coins summed, ranked by an
 * estimated worth.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class ClientBounties {
    public static final ResourceLocation BOARD = new ResourceLocation("bsp_core", "bounties");

    private static volatile List<BountySummary.Entry> entries = List.of();
    private static volatile long offset;
    private static volatile int serial;

    private ClientBounties() {}

    public static void accept(long serverNow, List<BountySummary.Entry> list) {
        // now() adds this offset to the local clock, so entry end times, which are server times,
        // can be compared with it directly.
        offset = serverNow - System.currentTimeMillis();
        entries = List.copyOf(list);
        // Views compare this counter with the value they last saw to tell whether they must
        // rebuild.
        serial++;
        BspBoards.invalidate(BOARD);
    }

    public static void register() {
        BspBoards.register(BOARD, Component.m_237115_("screen.bsp_core.bounty.title"), ClientBounties::lines);
    }

    // --- aggregation --------------------------------------------------------------------------------

    private static final class Target {
        final UUID id;
        final String name;
        long pieces;
        long worth;        // estimated pieces, ranking only
        /**
         * Starts at the largest long so the first Math.min takes that entry's end time.
         */
        long soonest = Long.MAX_VALUE;
        final long[] coins = new long[CoinTier.values().length];
        int count;
        int hunters;
        boolean bonus;

        Target(UUID id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Head stacks cached per target id, so the same stack is drawn every frame. */
    private static final Map<UUID, ItemStack> HEADS = new ConcurrentHashMap<>();

    /** The wanted player's head, built once per target. */
    static ItemStack head(UUID id, String name) {
        // Keyed by id alone, so the name from the first call stays on the stack even if a later
        // call passes another.
        return HEADS.computeIfAbsent(id, k -> {
            ItemStack s = new ItemStack(Items.f_42680_);
            s.m_41784_().m_128359_("SkullOwner", name);
            return s;
        });
    }

    /** The board lines: one per target with live bounties, the player's head as icon, and the soonest end and hunter count as note. */
    public static List<BspBoards.BoardLine> lines() {
        long now = now();
        Map<UUID, Target> by = new LinkedHashMap<>();
        long ppc = 1000L;   // pieces assumed per lowest-tier coin, for ranking only

        for (BountySummary.Entry e : entries) {
            // Expired entries are skipped, so a target whose entries have all ended gets no line.
            if (e.endsMs() <= now) continue;
            Target t = by.computeIfAbsent(e.target(), k -> new Target(e.target(), e.targetName()));
            t.count++;
            t.hunters += e.hunters();
            t.soonest = Math.min(t.soonest, e.endsMs());
            // True when any live entry for the target has a positive bonus that has not yet ended.
            t.bonus |= e.bonus() > 0 && now < e.bonusEndsMs();
            // Tier -1 means plain pieces; a tier outside the coin array adds no value but still
            // counts toward count, hunters and soonest.
            if (e.coinTier() == -1) {
                t.pieces += e.amount();
                t.worth += e.amount();
            } else if (e.coinTier() >= 0 && e.coinTier() < t.coins.length) {
                t.coins[e.coinTier()] += e.amount();
                // Each tier counts double the one below, e.g. 3 coins of tier 2 add 3 * 1000 * 4 =
                // 12000 to worth.
                t.worth += e.amount() * ppc * (1L << e.coinTier()); // estimate only
            }
        }
        List<Target> sorted = new ArrayList<>(by.values());
        // Negating worth sorts highest first; the sort is stable, so ties keep the order in which
        // targets were first seen.
        sorted.sort(Comparator.comparingLong(t -> -t.worth));

        List<BspBoards.BoardLine> out = new ArrayList<>();
        for (Target t : sorted) {
            StringBuilder value = new StringBuilder();
            if (t.pieces > 0) value.append(Bank.format(t.pieces));
            // Gives e.g. the formatted pieces, then " + 2 " and a tier name; the value is empty
            // when the target has neither pieces nor coins in a known tier.
            for (int i = t.coins.length - 1; i >= 0; i--)   // biggest denomination first
                if (t.coins[i] > 0) {
                    if (value.length() > 0) value.append(" + ");
                    value.append(t.coins[i]).append(' ').append(Bank.tierName(CoinTier.values()[i]));
                }
            // With more than one bounty the name is shown together with the number of bounties.
            Component text = t.count > 1
                    ? Component.m_237110_("screen.bsp_core.bounty.times", t.name, t.count)
                    : Component.m_237113_(t.name);
            Component note = Component.m_237110_(
                    t.bonus ? "screen.bsp_core.bounty.note_bonus" : "screen.bsp_core.bounty.note",
                    Bounties.span(t.soonest - now), t.hunters);
            out.add(new BspBoards.BoardLine(text, Component.m_237113_(value.toString()), head(t.id, t.name), 0, note));
        }
        return out;
    }

    public static List<BountySummary.Entry> entries() { return entries; }
    public static long now() { return System.currentTimeMillis() + offset; }
    /**
     * Zero or less reads as ended; otherwise the remaining span is shown.
     */
    public static Component left(long ms) {
        return ms <= 0
                ? Component.m_237115_("gui.bsp_core.bounty.ended")
                : Component.m_237110_("gui.bsp_core.bounty.left", Bounties.span(ms));
    }

    public static int serial() { return serial; }

    /** Drops the previous world's bounties; bumping {@code serial} tells views to rebuild. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Bumping the serial makes open views notice that the data is now empty.
        entries = List.of();
        serial++;
    }
}
