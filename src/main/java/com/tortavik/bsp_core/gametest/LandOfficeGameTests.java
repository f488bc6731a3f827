package com.tortavik.bsp_core.gametest;

import com.tortavik.bsp_core.compat.regionguard.RegionGuardClaims;
import com.tortavik.bsp_core.land.LandOfficeMenu;
import com.tortavik.bsp_core.network.LandOfficeActionPacket;
import com.tortavik.bsp_core.network.LandOfficeDataPacket;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The land office: which plots an office lists, how the office travels in its data packet, and which
 * actions it refuses for plots it does not list.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class LandOfficeGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "land_office";

    /**
     * An office block lists what Region Guard lists for it; a wand outline's office has no block and
     * lists every plot in the world. Without Region Guard nothing is listed at an office.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void land_office_lists_by_office(GameTestHelper h) {
        BlockPos office = h.m_177449_(new BlockPos(1, 1, 1));
        h.m_246336_(RegionGuardClaims.byOffice(null, () -> "office", () -> "world").equals("world"),
                "a wand outline's office lists every plot in the world");
        h.m_246336_(RegionGuardClaims.byOffice(office, () -> "office", () -> "world").equals("office"),
                "an office block lists what Region Guard lists for it");
        // A Region Guard without the per-office call falls back to every plot.
        h.m_246336_(RegionGuardClaims.byOffice(office, () -> { throw new NoSuchMethodError("plotsForSale(ServerLevel, BlockPos)"); }, () -> "world").equals("world"),
                "a Region Guard older than API 8 lists every plot");
        h.m_246336_(RegionGuardClaims.checkListed(() -> true) && !RegionGuardClaims.checkListed(() -> false),
                "Region Guard's yes and no stand");
        // The JVM throws NoSuchMethodError when a linked method is missing at run time, so
        // throwing it here imitates an older Region Guard.
        h.m_246336_(RegionGuardClaims.checkListed(() -> { throw new NoSuchMethodError("listedAt"); }),
                "an older Region Guard lists every plot, so it is listed");
        // Any other failure counts as not listed.
        h.m_246336_(!RegionGuardClaims.checkListed(() -> { throw new IllegalStateException("broken"); }),
                "a failing answer sells nothing");
        // This is only checked without Region Guard, because with it installed the result would
        // depend on the claims in the world.
        if (!RegionGuardClaims.present()) {
            h.m_246336_(RegionGuardClaims.listings(h.m_177100_(), UUID.randomUUID(), office, office).isEmpty(),
                    "no Region Guard, nothing listed at an office either");
        }

        // The packet carries the office and its admin flag along with the plots.
        List<RegionGuardClaims.Plot> plots = List.of(
                new RegionGuardClaims.Plot("plot1", "Plot One", 0, 0, 15, 15, 300, 0, 0, 0, (byte) 0, ""));
        // Encode and decode share one buffer, so the round trip reads back exactly what was just
        // written.
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        LandOfficeDataPacket.encode(new LandOfficeDataPacket(plots, 500, true, true, null, "", true, null,
                office, true), buf);
        LandOfficeDataPacket back = LandOfficeDataPacket.decode(buf);
        h.m_246336_(office.equals(back.office()) && back.admin() && back.plots().size() == 1
                && back.plots().get(0).id().equals("plot1"), "office and admin travel");

        // Without an office block, neither the office nor the admin flag is sent.
        buf = new FriendlyByteBuf(Unpooled.buffer());
        // This constructor takes no office and no admin flag. The outline {0, 0, 9, 9} is sent
        // instead, so decode must give a null office and a false admin.
        LandOfficeDataPacket.encode(new LandOfficeDataPacket(plots, 500, true, true, new int[] {0, 0, 9, 9}, "", true), buf);
        back = LandOfficeDataPacket.decode(buf);
        h.m_246336_(back.office() == null && !back.admin() && back.selection() != null,
                "a wand outline's office has no office and no ADMIN key");
        h.m_177412_();
    }

    /**
     * An office block quotes and sells only what is listed for it; a wand outline's office sells
     * anywhere. Actions on the player's own claims are never refused.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void land_office_refuses_a_plot_it_does_not_list(GameTestHelper h) {
        ServerPlayer player = MockPlayers.serverPlayer(h, GameType.SURVIVAL);
        BlockPos at = h.m_177449_(new BlockPos(1, 1, 1));
        BlockPos other = h.m_177449_(new BlockPos(3, 1, 3));
        LandOfficeMenu here = new LandOfficeMenu(0, player.m_150109_(), at);
        LandOfficeMenu there = new LandOfficeMenu(0, player.m_150109_(), other);
        // A null office position is how the menu stands for a wand outline's office.
        LandOfficeMenu wand = new LandOfficeMenu(0, player.m_150109_(), null);
        ServerLevel level = h.m_177100_();
        try {
            // Only the office at `at` lists these two ids.
            RegionGuardClaims.useListed((office, id) -> office.equals(at)
                    && (id.equals("listed_plot") || id.equals("listed_area")));
            for (LandOfficeActionPacket.Action a : new LandOfficeActionPacket.Action[] {
                    LandOfficeActionPacket.Action.QUOTE_PLOT, LandOfficeActionPacket.Action.BUY_PLOT,
                    LandOfficeActionPacket.Action.QUOTE_OPEN, LandOfficeActionPacket.Action.BUY_OPEN}) {
                // "elsewhere" is neither of the two ids the stub lists.
                String no = LandOfficeMenu.refusal(level, here, a, "elsewhere");
                h.m_246336_(no != null && no.contains("does not sell"),
                        a + ": a plot this office does not list is refused, in words: " + no);
                // Open-area actions are checked against the area id and plot actions against the
                // plot id. The stub lists one of each, so both kinds pass.
                h.m_246336_(LandOfficeMenu.refusal(level, here, a, a == LandOfficeActionPacket.Action.QUOTE_OPEN
                        || a == LandOfficeActionPacket.Action.BUY_OPEN ? "listed_area" : "listed_plot") == null,
                        a + ": a listed one goes ahead");
                // The stub says yes only for `at`, so the same id asked at `other` has to be
                // refused.
                h.m_246336_(LandOfficeMenu.refusal(level, there, a, "listed_plot") != null,
                        a + ": another office's list does not count");
                // Without an office block nothing is refused.
                h.m_246336_(LandOfficeMenu.refusal(level, wand, a, "elsewhere") == null,
                        a + ": a wand outline's office sells anywhere");
            }
            // Actions on the player's own claims are not checked against the listing.
            for (LandOfficeActionPacket.Action a : new LandOfficeActionPacket.Action[] {
                    LandOfficeActionPacket.Action.ENLARGE, LandOfficeActionPacket.Action.ABANDON,
                    LandOfficeActionPacket.Action.REFRESH}) {
                h.m_246336_(LandOfficeMenu.refusal(level, here, a, "elsewhere") == null,
                        a + ": the player's own claims are never refused here");
            }
            h.m_246336_(here.at() != null && here.at().equals(at) && wand.at() == null,
                    "the menu keeps its office block");
        } finally {
            // Clearing the listing hook in finally stops this test's stub from answering for later
            // tests in the same batch, even when an assertion above throws.
            RegionGuardClaims.useListed(null);
        }
        // As above, this only holds without Region Guard; with it installed the answer comes from
        // its own listings.
        if (!RegionGuardClaims.present()) {
            // Without Region Guard every id counts as listed.
            h.m_246336_(RegionGuardClaims.listedAt(level, at, "anything"),
                    "without Region Guard nothing is for sale, so nothing is refused here");
        }
        h.m_177412_();
    }

}
