package com.tortavik.bsp_core.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.network.BSPNetwork;
import com.tortavik.bsp_core.network.ScoreScreenConfigPacket;
import com.tortavik.bsp_core.network.VipListPacket;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.score.ScoreScreenBlock;
import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;
import com.tortavik.bsp_core.score.VipList;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.joml.Vector3f;

/**
 * The VIP board (VIP list, thank-you text, support button).
 *
 * The VIP list is checked against a map instead of LuckPerms:
 * {@link VipList#source} is the one seam.
 */
@GameTestHolder("bsp_core")
@PrefixGameTestTemplate(false)
public class VipBoardGameTests {
    private static final String EMPTY = "empty";
    private static final String BATCH = "scores";

    private static void check(boolean ok, String what) {
        if (!ok) throw new GameTestAssertException(what);
    }

    /**
     * VIP groups include every group that inherits from them.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void vip_groups_include_the_groups_that_inherit_them(GameTestHelper h) {
        // A small ladder: vip <- mvp <- legend, staff <- default.
        Map<String, Set<String>> parents = Map.of(
                "vip", Set.of("default"),
                "mvp", Set.of("vip", "default"),
                "legend", Set.of("mvp"),
                "staff", Set.of("default"),
                "default", Set.of());

        // vip takes in mvp, which inherits it directly, and legend, which inherits it through mvp.
        // staff and default do not inherit vip, so they stay out.
        check(VipList.withHeirs(Set.of("vip"), parents).equals(Set.of("vip", "mvp", "legend")),
                "vip, mvp and legend: " + VipList.withHeirs(Set.of("vip"), parents));
        // A group missing from the map has no heirs and stays alone.
        check(VipList.withHeirs(Set.of("missing"), parents).equals(Set.of("missing")),
                "an unknown group stays alone");
        check(VipList.withHeirs(Set.of(), parents).isEmpty(), "no groups, no VIPs");
        // The default config names group "vip".
        check(VipList.groups().contains("vip"), "the default group is vip: " + VipList.groups());
        h.m_177412_();
    }

    /**
     * The VIP list asks LuckPerms with the configured groups, sorts by name,
     * tells observers on change only, and keeps the last list through a
     * failing answer. The source is scripted and refreshed twice at once.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void the_vip_list_follows_luckperms(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        // Keep the real list, and put it back when the test is done.
        List<VipList.Vip> before = VipList.vips();
        var oldSource = VipList.source;
        var answers = new ArrayDeque<CompletableFuture<Map<UUID, String>>>();
        var asked = new ArrayList<Set<String>>();
        int[] told = { 0 };
        Consumer<MinecraftServer> listener = s -> told[0]++;
        UUID zed = UUID.randomUUID(), alex = UUID.randomUUID(), mira = UUID.randomUUID();
        UUID nameless = UUID.randomUUID();
        CompletableFuture<Map<UUID, String>> slow = new CompletableFuture<>(),
                slower = new CompletableFuture<>();
        try {
            // Scripted source: records each ask and hands out the queued answers in order.
            VipList.source = groups -> {
                asked.add(groups);
                // Asks beyond the queued answers get an empty map rather than null.
                return answers.isEmpty() ? CompletableFuture.completedFuture(Map.of())
                        : answers.poll();
            };
            VipList.CHANGED.add(listener);

            answers.add(CompletableFuture.completedFuture(
                    Map.of(zed, "zed", alex, "Alex", mira, "mira", nameless, "")));
            // The answer is already complete, so the callback must have run before refresh
            // returns. The check on the next line relies on that.
            boolean[] ok = { false };
            VipList.refresh(server, r -> ok[0] = r);
            check(ok[0], "the answer came");
            check(asked.get(0).equals(VipList.groups()),
                    "LuckPerms is asked about the configured groups: " + asked);
            check(names().equals(List.of("Alex", "mira", "zed")),
                    "sorted, nameless left out: " + names());
            check(told[0] == 1, "screens told once: " + told[0]);
            // The command's result is the number of VIPs in the list.
            check(commandCount(server) == 3, "/bsp vips counts 3");

            // The same list again: nothing changed, nothing fires.
            answers.add(CompletableFuture.completedFuture(
                    Map.of(zed, "zed", alex, "Alex", mira, "mira")));
            VipList.refresh(server);
            check(told[0] == 1, "an unchanged list tells nobody: " + told[0]);

            // Storage failing: the last list is kept, the failure is reported.
            answers.add(CompletableFuture.failedFuture(
                    new IllegalStateException("storage down (test)")));
            // This starts true, so the check proves the callback ran and reported false. A
            // callback that never runs would leave it true and fail.
            boolean[] failed = { true };
            VipList.refresh(server, r -> failed[0] = r);
            check(!failed[0], "the failure is reported");
            check(names().equals(List.of("Alex", "mira", "zed")),
                    "the last list is kept: " + names());

            // Two refreshes at once: one ask goes out, the second caller waits for a
            // new ask after the first answer, and the newest answer wins.
            answers.add(slow);
            answers.add(slower);
            // Counting from here keeps the in-flight checks apart from the asks made earlier in
            // the test.
            int asks = asked.size();
            boolean[] first = { false }, second = { false };
            VipList.refresh(server, r -> first[0] = r);
            VipList.refresh(server, r -> second[0] = r);
            check(asked.size() == asks + 1, "only one ask in flight");
            var slowAnswer = new HashMap<UUID, String>();
            slowAnswer.put(mira, "mira");
            // Completing the future runs the waiting work in this thread. The second ask has
            // therefore gone out before the next line checks the count.
            slow.complete(slowAnswer);
            check(asked.size() == asks + 2, "asked again after the answer");
            check(first[0] && !second[0],
                    "the first caller heard the first answer, the second waits for the next");
            check(names().equals(List.of("mira")), "the first answer applied: " + names());
            slower.complete(Map.of(alex, "Alex"));
            check(second[0], "the second caller heard the second answer");
            check(names().equals(List.of("Alex")), "the newest answer wins: " + names());
            // Three changes: the first list, the mira-only list and the Alex-only list. The
            // unchanged answer and the failed answer fired nothing.
            check(told[0] == 3, "told for each change: " + told[0]);
            h.m_177412_();
        } finally {
            // A check that fails mid-test leaves these answers pending, and VipList keeps only one
            // ask in flight. Completing them here lets later refreshes go out. Completing a future
            // that already has a value does nothing.
            slow.complete(Map.of());
            slower.complete(Map.of());
            VipList.source = oldSource;
            VipList.CHANGED.remove(listener);
            // Put the real list back.
            var back = new HashMap<UUID, String>();
            before.forEach(v -> back.put(v.id(), v.name()));
            VipList.source = g -> CompletableFuture.completedFuture(back);
            VipList.refresh(server);
            VipList.source = oldSource;
        }
    }

    /** The VIP list reaches a client whole, and the largest list that is sent
     *  stays small on the wire.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void the_vip_list_reaches_clients_whole(GameTestHelper h) {
        List<VipList.Vip> three = List.of(
                new VipList.Vip(UUID.randomUUID(), "Alex"),
                new VipList.Vip(UUID.randomUUID(), "mira"),
                new VipList.Vip(UUID.randomUUID(), "Zed_9"));
        check(roundTrip(VipListPacket.of(three)).vips().equals(three), "three VIPs arrive as sent");
        check(roundTrip(VipListPacket.of(List.of())).vips().isEmpty(), "an empty list arrives empty");

        // 1200 generated VIPs, more than the packet takes. The packet cuts at 1000,
        // and those arrive whole.
        List<VipList.Vip> many = new ArrayList<>();
        for (int i = 0; i < 1200; i++) {
            many.add(new VipList.Vip(UUID.randomUUID(), "VipPlayer_" + i));
        }
        var big = VipListPacket.of(many);
        // 1200 sent, 1000 kept.
        check(big.vips().size() == 1000, "at most MAX are sent: " + big.vips().size());
        int size = BSPNetwork.sizeOf(big, VipListPacket::encode);
        // The names run from "VipPlayer_0" to "VipPlayer_999", 11 to 13 characters. The bound
        // allows about 100 bytes per entry across 1000 entries.
        check(size < 100_000,
                "the largest list is small: " + size + " bytes");
        check(roundTrip(big).vips().equals(big.vips()), "the largest list arrives whole");
        h.m_177412_();
    }

    /** The VIP board does not join the default rotation; other boards, also
     *  other mods' boards, do.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void the_vips_board_joins_only_rotations_that_tick_it(GameTestHelper h) {
        // The VIP board is shown only where a rotation names it.
        check(!ScoreScreenBlockEntity.inDefaultRotation("bsp_core:vips"),
                "not in the default rotation");
        check(ScoreScreenBlockEntity.inDefaultRotation("bsp_core:lottery"),
                "other boards are");
        check(ScoreScreenBlockEntity.inDefaultRotation("bsp_teleport:homes"),
                "other mods' boards are");
        h.m_177412_();
    }

    /**
     * The support link must be a plain http or https address with a clean host,
     * and short enough.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void only_web_addresses_may_be_the_support_link(GameTestHelper h) {
        // An empty link is taken.
        String[] good = { "", "https://shop.server.example/products/vip",
                "http://server.example", "HTTPS://X.COM/a?b=c#d" };
        String[] bad = {
                "javascript:alert(1)", "file:///etc/passwd", "https://",
                "shop.server.example", // no scheme at all
                "https://a b.com", // space in the host
                "https://user:pw@example.com", // user info
                "ftp://example.com",
                "https://good.com/\u202emoc.live", // RLO makes the URL read differently
                "https://b\u00fccher.de", // non-ASCII host instead of punycode
                "mailto:someone@example.com", "https://example.com/" + "x".repeat(200) };
        for (String g : good) check(ScoreScreenBlockEntity.validLink(g), "taken: " + g);
        for (String b : bad) check(!ScoreScreenBlockEntity.validLink(b), "refused: " + b);
        check(!ScoreScreenBlockEntity.validLink(null), "null refused");

        // Control characters and the section sign go; an ampersand code stays.
        check(ScoreScreenBlockEntity.cleanText("  &6Thank\u00a7c you\n\t ", 80).equals("&6Thankc you"),
                "control characters and section signs go: "
                        + ScoreScreenBlockEntity.cleanText("  &6Thank\u00a7c you\n\t ", 80));
        // 100 characters in, at most 80 out.
        check(ScoreScreenBlockEntity.cleanText("x".repeat(100), 80).length() == 80, "cut to 80");
        check(ScoreScreenBlockEntity.cleanText(null, 10).isEmpty(), "null is empty");
        h.m_177412_();
    }

    /** The VIP texts belong to their screen, like the board id:
     *  configured together, back from NBT, in the update tag, and
     *  untouched by a settings update that does not set them. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_score_screen_keeps_its_vip_texts(GameTestHelper h) {
        BlockPos pos = new BlockPos(1, 1, 1);
        h.m_177245_(pos, ModBlocks.SCORE_SCREEN.get());
        // Without the block entity the remaining checks have nothing to test, so the test fails
        // here.
        if (!(h.m_177347_(pos) instanceof ScoreScreenBlockEntity be)) {
            h.m_177284_("no Score Screen block entity");
            return;
        }
        check(be.vip().equals(ScoreScreenBlockEntity.VipTexts.NONE), "a new screen has no texts");

        String link = "https://shop.server.example/products/vip";
        var texts = new ScoreScreenBlockEntity.VipTexts("&6Thank you to everyone who keeps BSP running!",
                "VIPs get Totem Looks.", "Become a VIP", link);
        // configure returns whether the link was taken. The other settings apply either way.
        check(be.configure(3, 0, 0, 100, 40, "OUR VIPS", "bsp_core:vips", 0, 10,
                        List.of(), texts),
                "the link is taken");
        check(be.vip().equals(texts), "kept as written: " + be.vip());
        check(be.boardId().equals("bsp_core:vips"), "the other settings still apply");

        // A bad address is refused, but the messages still change and the old link stays.
        var worse = new ScoreScreenBlockEntity.VipTexts("New top", "", "x".repeat(40), "javascript:alert(1)");
        check(!be.configure(3, 0, 0, 100, 40, "OUR VIPS", "bsp_core:vips", 0, 10,
                        List.of(), worse),
                "the link is refused");
        check(be.vip().top().equals("New top") && be.vip().bottom().isEmpty(),
                "the messages change: " + be.vip());
        check(be.vip().label().length() == 24, "the label is cut to 24");
        check(be.vip().link().equals(link), "the old link stays: " + be.vip().link());

        // A settings update that does not set them must not wipe them.
        be.configure(0, 0, 0, 100, 40, "TOTEMS");
        check(be.vip().top().equals("New top") && be.vip().link().equals(link),
                "texts survive a settings change without them");

        // Back from disk ...
        var tag = be.m_187482_();
        var copy = new ScoreScreenBlockEntity(be.m_58899_(), be.m_58900_());
        copy.m_142466_(tag);
        check(copy.vip().equals(be.vip()), "saved and loaded: " + copy.vip());
        // ... and from the update tag.
        var sent = new ScoreScreenBlockEntity(be.m_58899_(), be.m_58900_());
        sent.m_142466_(be.m_5995_());
        check(sent.vip().equals(be.vip()), "in the update tag");

        // A bad address in a saved world is dropped on load.
        var hacked = be.m_187482_();
        // The link is overwritten directly in the saved tag, so it skips the check in configure.
        hacked.m_128359_("VipLink", "file:///etc/passwd");
        // Loading into the same copy again shows that the load replaces a link that was taken
        // earlier.
        copy.m_142466_(hacked);
        check(copy.vip().link().isEmpty(), "a bad saved link is dropped on load");

        // The packet carries the texts.
        var packet = new ScoreScreenConfigPacket(pos, 3, 0, 0, 100, 40, "OUR VIPS",
                "bsp_core:vips", 0, 10, List.of("scoreboard"), texts);
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ScoreScreenConfigPacket.encode(packet, buf);
            var back = ScoreScreenConfigPacket.decode(buf);
            check(back.vip().equals(texts) && back.pages().equals(List.of("scoreboard")),
                    "the packet carries the texts: " + back.vip());
        } finally {
            // The buffer is released even when decode throws.
            buf.release();
        }
        h.m_177412_();
    }

    /** A click on a screen's face reaches one point of that face's canvas,
     *  in board pixels. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public static void a_click_on_a_screen_finds_its_canvas_point(GameTestHelper h) {
        BlockPos origin = new BlockPos(10, 64, -5);
        // A one-block screen: where the canvas's top-left corner lies for north and south.
        float[] nw = ScoreScreenBlock.canvasPoint(
                new Vec3(11.0, 65.0, -4.1875), origin, Direction.NORTH, 1);
        check(Math.abs(nw[0]) < 0.01 && Math.abs(nw[1]) < 0.01,
                "north: top-left at the east top corner: " + nw[0] + ", " + nw[1]);
        // Facing south, the face lies 3/16 into the block, at z -4.8125. Its top-left corner is
        // the west edge at x 10.
        float[] s0 = ScoreScreenBlock.canvasPoint(
                new Vec3(10.0, 65.0, -4.8125), origin, Direction.SOUTH, 1);
        check(Math.abs(s0[0]) < 0.01 && Math.abs(s0[1]) < 0.01,
                "south: top-left at the west top corner: " + s0[0] + ", " + s0[1]);

        // Round trip: a pixel on the face, turned into its world position
        // for each facing, clicked again, comes back as that pixel.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (float[] c : new float[][] { { 10, 20 }, { 200, 3 }, { 63.5f, 120 } }) {
                // The canvas has 64 pixels to a block. Pixel (10, 20) lies 10/64 to the right of
                // the left edge at -0.5 from the block centre, and 20/64 below the top at 1.5. The
                // vector is built for a screen facing north.
                var v = new Vector3f(-0.5f + c[0] / 64f, 1.5f - c[1] / 64f, -0.3085f);
                // Turning about the vertical axis by the facing's angle carries the north-built
                // point to each facing's face.
                v.rotate(Axis.f_252436_.m_252977_(-facing.m_122435_()));
                var world = new Vec3(origin.m_123341_() + 0.5 + v.x,
                        origin.m_123342_() + 0.5 + v.y, origin.m_123343_() + 0.5 + v.z);
                // Size 2 matches the 1.5 top used above.
                float[] back = ScoreScreenBlock.canvasPoint(world, origin, facing, 2);
                check(Math.abs(back[0] - c[0]) < 0.01 && Math.abs(back[1] - c[1]) < 0.01,
                        facing + " " + c[0] + "," + c[1] + " came back as " + back[0] + "," + back[1]);
            }
        }
        h.m_177412_();
    }

    private static VipListPacket roundTrip(VipListPacket p) {
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            VipListPacket.encode(p, buf);
            return VipListPacket.decode(buf);
        } finally {
            // The buffer is released even when decode throws.
            buf.release();
        }
    }

    private static List<String> names() {
        return VipList.vips().stream().map(VipList.Vip::name).toList();
    }

    private static int commandCount(MinecraftServer server) {
        try {
            // execute returns the command's own result, here the VIP count.
            return server.m_129892_().m_82094_().execute("bsp vips",
                    server.m_129893_().m_81324_());
        } catch (CommandSyntaxException e) {
            throw new GameTestAssertException("/bsp vips failed: " + e.getMessage());
        }
    }
}
