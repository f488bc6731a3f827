/*
 * Renders a bounty board block entity as a wall of contract posters with a sign, key labels and a
 * lantern glow. The main render call turns model space to the block's facing and scales it to
 * model pixels. It then uses world time to pick a page of up to four entries from ClientBounties
 * and draws each into a fixed screen rectangle through poster. Posters are built from coloured
 * quads via MeshDraw and text via centre, and player faces come from profile, which keeps a static
 * cache shared by all renderer instances. Every drawing step is bracketed by a matching pose push
 * and pop so that transforms never leak between parts.
 */
package com.tortavik.bsp_core.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.bounty.BountyBoardBlock;
import com.tortavik.bsp_core.bounty.BountyBoardBlockEntity;
import com.tortavik.bsp_core.bounty.BountySummary;
import com.tortavik.bsp_core.coin.CoinTier;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.SkullBlockRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.SkullBlockEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The wanted wall: four posters per page, turning to the next page every
 * PAGE_TICKS, plus the large sign, the key labels and a flickering lantern glow.
 */
public class BountyBoardRenderer implements BlockEntityRenderer<BountyBoardBlockEntity> {
    /** ARGB text colours. */
    private static final int PAPER = -1254997;
    /**
     * Like PAPER, each of these is negative only because its alpha byte is 0xFF, so the text draws
     * fully opaque.
     */
    private static final int AMBER = -871100;
    private static final int MUTE = -5730972;
    private static final int RED = -3128018;
    private static final int DIM = -10597840;
    private static final int INK = -14019064;
    private static final int PAINT = -860760;
    /** RGB fill colours. */
    private static final int SCREEN_RGB = 1708040;
    /**
     * These fills carry no alpha byte; rect always passes alpha 255 alongside them.
     */
    private static final int CARD_RGB = 2365452;
    private static final int TRACK_RGB = 3810836;
    private static final int AMBER_RGB = 15906116;
    private static final int RED_RGB = 13649198;
    private static final int LANTERN_RGB = 16752704;
    /** Contract screen, top row then bottom, each as {x0,x1,y0,y1} in model px. */
    private static final float[][] SCREENS = {
        {17.2F, 26.8F, 14.4F, 21.4F},
        {5.2F, 14.8F, 14.4F, 21.4F},
        {17.2F, 26.8F, 5.0F, 12.0F},
        {5.2F, 14.8F, 5.0F, 12.0F}
    };
    /**
     * Depth in model px of the poster plane; poster translates here before flipping its axes.
     */
    private static final float SCREEN_Z = 6.3F;
    /** Poster units per model px. */
    private static final float UNITS = 12.0F;
    /**
     * Page index is (ticks / PAGE_TICKS) % pages, so every 120 ticks the board advances one page
     * and wraps to the first.
     */
    private static final int PAGE_TICKS = 120;
    /** Reward text colour by coin tier ordinal. */
    private static final int[] TIER_COLOURS = {-2982586, -670398, -10492957, -6518126, -4158209};
    /**
     * Static, so one cache serves every board; it is a concurrent map because the fill callback in
     * profile writes to it outside the render call.
     */
    private static final Map<UUID, GameProfile> PROFILES = new ConcurrentHashMap<>();

    /**
     * Used both to measure text widths, for fitting and centring, and to draw the text.
     */
    private final Font font;

    public BountyBoardRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    /**
     * Degrees about Y for each facing; NORTH and any other value fall to 0. The render call
     * applies the negated angle.
     */
    private static float yRot(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case EAST -> 90.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    @Override
    public void m_6922_(BountyBoardBlockEntity board, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Without a level or a FACING property there is no orientation to draw in, so nothing is
        // rendered.
        if (board.m_58904_() == null || !board.m_58900_().m_61138_(BountyBoardBlock.FACING)) return;
        Direction facing = board.m_58900_().m_61143_(BountyBoardBlock.FACING);
        // Light is sampled from the block in front of the board and used only by the sign and key
        // labels; poster text and faces are drawn at full brightness.
        int lit = LevelRenderer.m_109541_(board.m_58904_(), board.m_58899_().m_121945_(facing));

        // The tick count is wrapped to 20 bits before the partial tick is added.
        long ticks = board.m_58904_().m_46467_();
        // A float has a 24-bit mantissa, so keeping the tick count under 2^20 leaves fractional
        // bits for partial. Animations jump once each time the mask wraps.
        float t = (float) (ticks & 0xFFFFFL) + partial;

        MeshDraw mesh = new MeshDraw(buffers);
        pose.m_85836_();
        // Translating to the block centre, rotating, then translating back turns the board in
        // place. The 1/16 scale lets every coordinate below be given in model px.
        pose.m_85837_(0.5, 0.0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot(facing)));
        pose.m_85837_(-0.5, 0.0, -0.5);
        pose.m_85841_(1 / 16F, 1 / 16F, 1 / 16F);

        List<BountySummary.Entry> all = ClientBounties.entries();
        // Ceiling division: 9 entries give (9+3)/4 = 3 pages. With no entries max keeps one page,
        // so the modulo below never divides by zero.
        int pages = Math.max(1, (all.size() + 3) / 4);
        // Uses the unwrapped tick count: at ticks 250 with 3 pages, 250/120 = 2 and 2 % 3 = 2, so
        // the third page shows.
        int page = (int) ((ticks / PAGE_TICKS) % pages);
        long now = ClientBounties.now();
        for (int i = 0; i < 4; i++) {
            // Slots past the end of the list get null and draw the empty placeholder.
            int at = page * 4 + i;
            poster(mesh, pose, buffers, SCREENS[i], at < all.size() ? all.get(at) : null, now, t, i);
        }

        sign(pose, buffers, lit);
        keys(pose, buffers, lit);

        // Flickering lantern glow above the panel.
        float flicker = 0.78F + 0.12F * Mth.m_14031_(t * 0.9F) + 0.07F * Mth.m_14031_(t * 2.3F + 1.7F);
        mesh.glow(pose, 0.35F, 19.25F, 1.35F, 2.65F, 22.95F, 3.65F, LANTERN_RGB, flicker);

        pose.m_85849_();
    }

    /** Fill the contract screen with one poster, or an empty placeholder. */
    private void poster(MeshDraw mesh, PoseStack pose, MultiBufferSource buffers, float[] screen, BountySummary.Entry entry, long now, float t, int slot) {
        // Size in poster units: the top-right screen gives (26.8 - 17.2) * 12 = 115.2 wide and
        // (21.4 - 14.4) * 12 = 84 high.
        float w = (screen[1] - screen[0]) * UNITS;
        float h = (screen[3] - screen[2]) * UNITS;

        pose.m_85836_();
        // The origin sits at the (x1, y1) corner. The 180-degree turn makes poster x run toward
        // x0, and the negative y scale makes y run downward like GUI text.
        pose.m_252880_(screen[1], screen[3], SCREEN_Z);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        pose.m_85841_(1 / UNITS, -1 / UNITS, 1 / UNITS);

        // Screen background.
        rect(mesh, pose, 0.0F, 0.0F, w, h, SCREEN_RGB, -5.4F);

        if (entry == null) {
            // A scan line moves 0.6 units per tick and wraps at the screen height; the slot offset
            // staggers the slots. At t=100 in slot 1 it is at (60+21) % 84 = 81.
            float y = (t * 0.6F + slot * 21) % h;
            rect(mesh, pose, 2.0F, y, w - 2.0F, y + 1.0F, 2759696, -4.2F);
            centre(pose, buffers, Component.m_237115_("gui.bsp_core.bounty.none"), w / 2.0F, h / 2.0F - 3.0F, 0.7F, DIM, w - 8.0F);
            pose.m_85849_();
            return;
        }

        rect(mesh, pose, 1.0F, 1.0F, w - 1.0F, h - 1.0F, CARD_RGB, -4.2F);

        centre(pose, buffers, Component.m_237115_("gui.bsp_core.bounty.wanted"), w / 2.0F, 3.0F, 1.15F, AMBER, w - 30.0F);

        // The bonus badge shows only while the bonus is positive and its end time has not passed.
        if (entry.bonus() > 0 && now < entry.bonusEndsMs()) {
            rect(mesh, pose, w - 25.0F, 2.0F, w - 2.0F, 10.0F, RED_RGB, -3.0F);
            centre(pose, buffers, Component.m_237115_("gui.bsp_core.bounty.bonus"), w - 13.5F, 3.2F, 0.6F, -8000, 21.0F);
        }

        float fs = 26.0F;
        // A 26-unit face square centred horizontally: with w=115.2, fx = 57.6 - 13 = 44.6.
        float fx = w / 2.0F - fs / 2.0F, fy = 14.0F;
        rect(mesh, pose, fx - 1.0F, fy - 1.0F, fx + fs + 1.0F, fy + fs + 1.0F, 3875858, -3.0F);
        face(pose, buffers, entry.target(), entry.targetName(), fx, fy, fs);

        centre(pose, buffers, Component.m_237113_(entry.targetName()), w / 2.0F, 42.0F, 0.75F, PAPER, w - 6.0F);
        // Tier -1 means a bank amount and uses amber. Other tiers are clamped, so an out-of-range
        // ordinal takes the nearest end colour.
        int rewardColour = entry.coinTier() == -1 ? AMBER
            : TIER_COLOURS[Mth.m_14045_(entry.coinTier(), 0, TIER_COLOURS.length - 1)];
        centre(pose, buffers, Component.m_237113_(reward(entry)), w / 2.0F, 51.0F, 1.0F, rewardColour, w - 6.0F);

        long left = entry.endsMs() - now;
        // Clamping total to at least 1 ms avoids dividing by zero when the end equals the
        // placement time. Placed at 0 with 10 days total and 3 days left, f = 0.3.
        long total = Math.max(1L, entry.endsMs() - entry.placedMs());
        float f = Mth.m_14036_((float) left / total, 0.0F, 1.0F);
        rect(mesh, pose, 6.0F, 62.0F, w - 6.0F, 64.0F, TRACK_RGB, -3.0F);
        // The fill turns red once less than 86,400,000 ms (one day) remains. A negative time left
        // clamps f to 0, leaving only the track.
        rect(mesh, pose, 6.0F, 62.0F, 6.0F + (w - 12.0F) * f, 64.0F, left < 86_400_000L ? RED_RGB : AMBER_RGB, -1.8F);
        centre(pose, buffers, ClientBounties.left(left), w / 2.0F, 66.0F, 0.6F, MUTE, w - 6.0F);
        centre(pose, buffers, Component.m_237110_("gui.bsp_core.bounty.by", entry.placerName()), w / 2.0F, 74.0F, 0.55F, DIM, w - 6.0F);

        pose.m_85849_();
    }

    /** Reward text: a bank-formatted amount, or a coin count with its tier name. */
    static String reward(BountySummary.Entry e) {
        // A coin ordinal with no matching tier still shows the count, followed by "?".
        if (e.coinTier() == -1) return Bank.format(e.amount());
        CoinTier tier = CoinTier.byOrdinal(e.coinTier());
        return e.amount() + " " + (tier == null ? "?" : Bank.tierName(tier));
    }

    private static void rect(MeshDraw mesh, PoseStack pose, float x0, float y0, float x1, float y1, int rgb, float z) {
        // Corners are given in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0), always at full alpha.
        mesh.glowQuad(pose, new float[]{x0, y0, z}, new float[]{x0, y1, z}, new float[]{x1, y1, z}, new float[]{x1, y0, z}, rgb, 255);
    }

    /** The target's skin face with its hat layer. */
    private static void face(PoseStack pose, MultiBufferSource buffers, UUID id, String name, float x, float y, float size) {
        RenderType type = SkullBlockRenderer.m_112523_(SkullBlock.Types.PLAYER, profile(id, name));
        VertexConsumer vc = buffers.m_6299_(type);
        // A 64-wide player skin holds the 8x8 face at (8,8) and the hat overlay at (40,8). The hat
        // is drawn slightly further out in z so that it overlays the face.
        skinQuad(pose, vc, x, y, size, 8 / 64F, 8 / 64F, -1.8F);   // face
        skinQuad(pose, vc, x, y, size, 40 / 64F, 8 / 64F, -1.2F);  // hat layer
    }

    /** A flat skin face; wound both ways so the back side renders too. */
    private static void skinQuad(PoseStack pose, VertexConsumer vc, float x, float y, float size, float u0, float v0, float z) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        float u1 = u0 + 8 / 64F, v1 = v0 + 8 / 64F;
        float[][] p = {{x, y}, {x, y + size}, {x + size, y + size}, {x + size, y}};
        float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
        for (int k = 0; k < 4; k++) {
            // The vertices use white colour, no overlay and packed light 0x00F000F0, which is full
            // block and sky light.
            vc.m_252986_(matrix, p[k][0], p[k][1], z).m_6122_(255, 255, 255, 255)
                .m_7421_(uv[k][0], uv[k][1]).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0x00F000F0).m_252939_(normal, 0.0F, 0.0F, -1.0F).m_5752_();
        }
        // The same corners in reverse order with the opposite normal form a back-facing copy.
        for (int k = 3; k >= 0; k--) {
            vc.m_252986_(matrix, p[k][0], p[k][1], z).m_6122_(255, 255, 255, 255)
                .m_7421_(uv[k][0], uv[k][1]).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0x00F000F0).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
        }
    }

    /** An online player's profile; otherwise a cached one, filled in asynchronously. */
    static GameProfile profile(UUID id, String name) {
        Minecraft mc = Minecraft.m_91087_();
        // Lookup order is the online player's info, then the cache, then a new bare profile.
        if (mc.m_91403_() != null) {
            PlayerInfo info = mc.m_91403_().m_104949_(id);
            if (info != null) return info.m_105312_();
        }
        GameProfile known = PROFILES.get(id);
        if (known != null) return known;
        GameProfile bare = new GameProfile(id, name);
        // The bare profile is cached before the fill request, so later frames reuse it instead of
        // requesting again. Only a non-null result replaces it.
        PROFILES.put(id, bare);
        SkullBlockEntity.m_155738_(bare, filled -> {
            if (filled != null) PROFILES.put(id, filled);
        });
        return bare;
    }

    /** The large "WANTED" sign across the top of the board. */
    private void sign(PoseStack pose, MultiBufferSource buffers, int lit) {
        pose.m_85836_();
        pose.m_252880_(23.0f, 26.8f, 6.1f);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        pose.m_85841_(1 / 12.0f, -1 / 12.0f, 1 / 12.0f);
        Component c = Component.m_237115_("gui.bsp_core.bounty.wanted");
        // The scale fits the text to 144 units, capped at 4.8: a text width of 60 gives 2.4.
        float k = Math.min(144f / font.m_92852_(c), 4.8f);
        pose.m_85836_();
        // The text is centred on x=84 and raised by 4 units per unit of scale as k changes.
        pose.m_252880_(84f - font.m_92852_(c) * k / 2f, 21.599998F - 4f * k, 0);
        pose.m_85841_(k, k, 1f);
        font.m_272077_(c, 0, 0, INK, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, lit);
        pose.m_85849_();
        pose.m_85849_();
    }

    /** Labels painted on the board's keys. */
    private void keys(PoseStack pose, MultiBufferSource buffers, int lit) {
        for (BountyBoardBlock.Key key : BountyBoardBlock.Key.values()) {
            // The label is centred on the key, with 0.8 px trimmed from the key width as margin.
            float cx = (float) (key.x0 + key.x1) / 2f, w = (float) (key.x1 - key.x0) - 0.8f;
            pose.m_85836_();
            pose.m_252880_(cx, 1.8f, 1.9f);
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            Component c = Component.m_237115_("gui.bsp_core.bounty.key." + key.name().toLowerCase(Locale.ROOT));
            // The scale fits the label to the trimmed width, capped at 3/16.
            float k = Math.min(w / font.m_92852_(c), 3f / 16f);
            pose.m_85841_(k, -k, k);
            font.m_272077_(c, -font.m_92852_(c) / 2f, -4f, PAINT, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, lit);
            pose.m_85849_();
        }
    }

    /**
     * The scale shrinks only when the text would exceed maxW: a width of 100 at k=1 with maxW 80
     * gives k=0.8. Light is always full bright, unlike the sign.
     */
    private void centre(PoseStack pose, MultiBufferSource buffers, Component c, float cx, float y, float k, int colour, float maxW) {
        float w = font.m_92852_(c);
        if (w * k > maxW) k = maxW / w;
        pose.m_85836_();
        pose.m_252880_(cx - w * k / 2f, y, 0);
        pose.m_85841_(k, k, 1f);
        font.m_272077_(c, 0, 0, colour, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, 15728880);
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(BountyBoardBlockEntity board) {
        return true;
    }

    /**
     * A fixed 48 for every board.
     */
    public int m_142163_() {
        return 48;
    }
}
