package com.tortavik.bsp_core.client;

import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.lottery.LotteryPageView;
import com.tortavik.bsp_core.lottery.LotterySummary;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The client's copy of the lottery summary, read by the lottery pages and shown as a board. */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class ClientLottery {
    public static final ResourceLocation BOARD = new ResourceLocation("bsp_core", "lottery");
    /** Day and short month, e.g. "14 Nov", in the system time zone. */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);

    /**
     * Never null: it starts as EMPTY and is reset to EMPTY.
     */
    private static volatile LotterySummary.Summary summary = LotterySummary.Summary.EMPTY;
    /** When the summary arrived, so the phase age keeps counting after the sync. */
    private static volatile long receivedAt;

    private ClientLottery() {}

    public static void register() {
        BspBoards.register(BOARD, Component.m_237115_("screen.bsp_core.lottery.title"), ClientLottery::lines);
    }

    public static void accept(LotterySummary.Summary s) {
        summary = s;
        // Local time of arrival, which phaseAge counts on from.
        receivedAt = System.currentTimeMillis();
        BspBoards.invalidate(BOARD);
    }

    /** A summary stored while logged in must not leak into the next connection. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        summary = LotterySummary.Summary.EMPTY;
        // The pages are reset together with the summary, so none keeps values from the previous
        // connection.
        LotteryPlayerPage.reset();
        LotteryAdminPage.reset();
        // Invalidated so the board rebuilds from the empty summary.
        BspBoards.invalidate(BOARD);
    }

    public static LotterySummary.Summary summary() {
        return summary;
    }

    /** How long the current phase has run: the synced age plus the local time since the sync. */
    public static long phaseAge() {
        // For example, phaseMs 60,000 synced 30 s ago gives 90,000.
        return summary.phaseMs() + (System.currentTimeMillis() - receivedAt);
    }

    public static String day(long ms) {
        // Uses the local time zone, so the same win can show a different day on another client.
        return DAY.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    /** The board lines: the pot, the number of entries, then each recent win with its date as note. */
    public static List<BspBoards.BoardLine> lines() {
        // Read once, so all lines come from one summary even if a sync lands meanwhile.
        LotterySummary.Summary s = summary;
        List<BspBoards.BoardLine> out = new ArrayList<>();
        out.add(BspBoards.BoardLine.of(Component.m_237115_("screen.bsp_core.lottery.pot"), Component.m_237113_(Bank.format(s.pot()))));
        out.add(BspBoards.BoardLine.of(Component.m_237115_("screen.bsp_core.lottery.in"), Component.m_237113_(String.valueOf(s.in()))));
        for (LotteryPageView.Win w : s.wins())
            out.add(BspBoards.BoardLine.of(Component.m_237113_(w.name()), Component.m_237113_(Bank.format(w.pieces())))
                    .withNote(Component.m_237113_(day(w.ms()))));
        return out;
    }
}
