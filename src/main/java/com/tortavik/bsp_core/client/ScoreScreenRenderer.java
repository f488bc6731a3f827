package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.score.ScoreScreenBlock;
import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * The score screen wall: its bottom-left panel draws the whole wall as one canvas of 64 units a panel
 * (y from the top, as {@link ScoreScreenBlock#canvasPoint} measures a hit), showing the board its
 * settings pick at the moment: one board, or in mode 4 its pages in turn, {@code rotateSeconds} each.
 * A board that names none is the totem board ({@link ClientScores}). The wall's look picks its colours, its font
 * the game font its text is set in, its layout how many columns the lines fill (layout + 1), and its speed how
 * fast lines that do not fit take turns (a line moves on every 100 / speed seconds; 0 holds them).
 * The VIP board is laid out by {@link VipBoardLayout}, so its link key is where a click finds it.
 */
public class ScoreScreenRenderer implements BlockEntityRenderer<ScoreScreenBlockEntity> {

    /** Canvas units a panel. */
    private static final int PANEL = 64;
    /** The clock wraps once a game day of ticks, a whole number of every rotation. */
    private static final long WRAP = 1_728_000L;
    private static final int BACK = 0xF00C1016, KEY = 0xFF19D3B0, TEXT = 0xFFFFFFFF, DIM = 0xFFA0A8B4;
    /** Each look's back, text and dim colours: night, navy and gold, paper, and the most wanted poster. */
    private static final int[][] LOOKS = {{BACK, TEXT, DIM}, {0xF0101830, 0xFFFFD75E, 0xFFB0B8D0},
        {0xF0F2F2F2, 0xFF101010, 0xFF505860}, {0xF0D9C08C, 0xFF3B2410, 0xFF6B4A2A}};
    private static final ResourceLocation[] FONTS = {new ResourceLocation("default"), new ResourceLocation("uniform"),
        new ResourceLocation("alt")};
    private final Font font;
    /** The font of the wall being drawn. */
    private ResourceLocation face = FONTS[0];

    /** What a wall shows now: the board's id, its place in the rotation and how many boards take turns. */
    public record Shown(String board, int index, int count) {}

    public ScoreScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    /** The walls' clock, in seconds. */
    public static float clock(Level level, float partialTick) {
        return (level.m_46467_() % WRAP + partialTick) / 20f;
    }

    /** The board a wall shows at {@code t}. */
    public static Shown shown(ScoreScreenBlockEntity screen, float t) {
        List<String> pages = screen.pages().isEmpty()
                ? BspBoards.boards().stream().map(b -> b.id().toString()).filter(ScoreScreenBlockEntity::inDefaultRotation).toList()
                : screen.pages();
        if (screen.mode() != 4 || pages.isEmpty()) {
            return new Shown(screen.boardId().isEmpty() ? ClientScores.BOARD.toString() : screen.boardId(), 0, 1);
        }
        int index = (int) (t / Math.max(1, screen.rotateSeconds())) % pages.size();
        return new Shown(pages.get(index), index, pages.size());
    }

    /** Whether the wall shows the VIP board at {@code t}. */
    public static boolean showsVips(ScoreScreenBlockEntity screen, float t) {
        return ScoreScreenBlockEntity.VIPS.equals(shown(screen, t).board());
    }

    /** The text scale of a wall {@code w} by {@code h} panels: its size setting (percent) of the shorter side. */
    public static float unit(ScoreScreenBlockEntity screen, int w, int h) {
        return Math.min(w, h) * screen.size() / 100f;
    }

    /** The VIP board's layout on a canvas {@code w} by {@code h} units. */
    public static VipBoardLayout vipLayout(Font font, ScoreScreenBlockEntity screen, Component title,
                                           float w, float h, float unit, boolean dots) {
        return VipBoardLayout.of(font, Style.f_131099_.m_131150_(face(screen)), screen.vip(), title, w, h, unit, dots);
    }

    /** The game font a wall's text is set in. */
    public static ResourceLocation face(ScoreScreenBlockEntity screen) {
        return FONTS[Math.floorMod(screen.font(), FONTS.length)];
    }

    @Override
    public void m_6922_(ScoreScreenBlockEntity screen, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int light, int overlay) {
        Level level = screen.m_58904_();
        if (level == null) return;
        BlockPos pos = screen.m_58899_();
        Direction facing = screen.m_58900_().m_61143_(ScoreScreenBlock.FACING);
        if (!ScoreScreenBlock.origin(level, pos, facing).equals(pos)) return;
        int[] wh = ScoreScreenBlock.size(level, pos, facing);
        float w = wh[0] * PANEL, h = wh[1] * PANEL, u = unit(screen, wh[0], wh[1]);
        float t = clock(level, partialTick);
        Shown shown = shown(screen, t);
        ResourceLocation id = ResourceLocation.m_135820_(shown.board());
        Optional<BspBoards.Board> board = id == null ? Optional.empty() : BspBoards.board(id);
        int[] look = LOOKS[screen.look()];
        face = face(screen);

        pose.m_85836_();
        // The inverse of canvasPoint: the face turned to the wall's facing, the canvas's top-left
        // corner at the wall's top-left, y downwards.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        pose.m_85837_(-0.5, wh[1] - 0.5, 0.502);
        pose.m_85841_(1f / PANEL, -1f / PANEL, 1f / PANEL);
        Matrix4f m = pose.m_85850_().m_252922_();
        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        quad(vc, m, 0, 0, w, h, look[0]);
        Component title = !screen.title().isEmpty() ? Component.m_237113_(screen.title())
                : board.map(BspBoards.Board::title).orElse(Component.m_237119_());
        List<BspBoards.BoardLine> lines = board.isPresent() ? BspBoards.lines(id) : List.of();
        if (ScoreScreenBlockEntity.VIPS.equals(shown.board())) {
            vips(pose, buffers, vc, vipLayout(font, screen, title, w, h, u, screen.mode() == 4 && shown.count() > 1), lines, w, look[1]);
        } else {
            text(pose, buffers, title, 4 * u, 4 * u, 1.3f * u, look[1]);
            int cols = Math.max(1, screen.layout() + 1);
            int rows = u > 0 ? Math.max(0, (int) ((h - 20 * u) / (10 * u))) : 0;
            int from = lines.size() > rows * cols && screen.speed() > 0 ? (int) (t * screen.speed() / 100) : 0;
            for (int i = 0; i < Math.min(rows * cols, lines.size()); i++) {
                BspBoards.BoardLine line = lines.get((from + i) % lines.size());
                float x = 4 * u + i / rows * w / cols, y = 20 * u + i % rows * 10 * u;
                text(pose, buffers, line.text(), x, y, u, line.colour() == 0 ? look[1] : 0xFF000000 | line.colour());
                if (line.value() != null) {
                    text(pose, buffers, line.value(), x + w / cols - 8 * u - font.m_92852_(line.value()) * u, y, u, look[2]);
                }
            }
        }
        pose.m_85849_();
    }

    /** The VIP board: its banner, the VIPs in the tile band, the link key. */
    private void vips(PoseStack pose, MultiBufferSource buffers, VertexConsumer vc, VipBoardLayout layout,
                      List<BspBoards.BoardLine> lines, float w, int colour) {
        float y = 2 + 4 * layout.topPx() / 13f;
        for (FormattedCharSequence line : layout.topLines()) {
            line(pose, buffers, line, 8, y, layout.topPx() / 8f, colour);
            y += layout.topPx() * VipBoardLayout.LEADING;
        }
        int perRow = Math.max(1, (int) (w / (layout.tile() * 3)));
        for (int i = 0; i < lines.size() && i / perRow < layout.rows(); i++) {
            float x = 4 + (i % perRow) * layout.tile() * 3, top = layout.tilesTop() + (i / perRow) * layout.rowH();
            text(pose, buffers, lines.get(i).text(), x, top + layout.tile() / 2, layout.tile() / 24f, colour);
        }
        y = layout.footTop() + 4;
        for (FormattedCharSequence line : layout.bottomLines()) {
            line(pose, buffers, line, 6, y, layout.bottomPx() / 8f, colour);
            y += layout.bottomPx() * VipBoardLayout.LEADING;
        }
        float[] key = layout.key();
        if (key != null) {
            quad(buffers.m_6299_(RenderType.m_269058_()), pose.m_85850_().m_252922_(), key[0], key[1], key[2], key[3], KEY);
            text(pose, buffers, layout.keyText(), key[0] + 5, key[1] + (key[3] - key[1] - layout.keyPx()) / 2,
                    layout.keyPx() / 8f, TEXT);
        }
    }

    private void text(PoseStack pose, MultiBufferSource buffers, Component text, float x, float y, float scale, int colour) {
        pose.m_85836_();
        pose.m_252880_(x, y, -0.01f);
        pose.m_85841_(scale, scale, 1f);
        font.m_272077_(text.m_6881_().m_130938_(s -> s.m_131150_(face)), 0, 0, colour, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        pose.m_85849_();
    }

    private void line(PoseStack pose, MultiBufferSource buffers, FormattedCharSequence line, float x, float y, float scale, int colour) {
        pose.m_85836_();
        pose.m_252880_(x, y, -0.01f);
        pose.m_85841_(scale, scale, 1f);
        font.m_272191_(line, 0, 0, colour, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        pose.m_85849_();
    }

    /** A full-bright coloured rectangle of the canvas. */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, int argb) {
        int a = argb >>> 24, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        float[][] q = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        for (float[] p : q) vc.m_252986_(m, p[0], p[1], 0).m_6122_(r, g, b, a).m_85969_(0xF000F0).m_5752_();
    }

    @Override
    public boolean m_5932_(ScoreScreenBlockEntity screen) {
        return true;
    }
}
