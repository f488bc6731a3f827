package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.looks.LookLayout;
import com.tortavik.bsp_core.registry.ModParticles;
import com.tortavik.bsp_core.totem.TotemOrbLayout;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * A pulsing warm-gold shell drawn around a totem body, inflated past its silhouette, plus the throttled
 * spark particles that mark a leader.
 */
public final class LeaderGlow {
    /**
     * Static helpers only; never instantiated.
     */
    private LeaderGlow() {
    }

    public static final double REACH = 32.0;
    /** Upper bound on sparks counted inside the recency window, across all totems. */
    private static final int MAX_SPARKS = 40;
    /** Minimum ticks between two sparks from the same totem. */
    private static final int SPARK_TICKS = 5;
    /** Recency window, in ticks, over which emitted sparks are counted. */
    private static final int SPARK_LIFE = 85;
    private static final ResourceLocation ATLAS_TEX =
            new ResourceLocation("bsp_core", "block/shatter_totem_owned");
    /** Inflation past the silhouette, in model pixels. */
    private static final float OUT = 0.55F;
    /**
     * Weak keys let a totem that nothing else references drop out of the throttle map instead of
     * being kept alive by it.
     */
    private static final Map<Object, Long> LAST = new WeakHashMap<>();
    /**
     * Emit times are appended in call order, so the oldest is always at the front; trimming only
     * ever inspects the head.
     */
    private static final Deque<Long> RECENT = new ArrayDeque<>();

    /** Draws the glowing shell around the look body at {@code facing}. */
    public static void shell(PoseStack pose, MultiBufferSource buffers, Direction facing, float time) {
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_).apply(ATLAS_TEX);
        // Every vertex samples this one texel, so the shell's look comes from the vertex colour
        // and alpha rather than from texture detail.
        float u = sprite.m_118367_(14.5);
        float v = sprite.m_118393_(0.5);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_234338_(InventoryMenu.f_39692_));
        // Slow sine pulse of the shell's alpha.
        int alpha = Math.round(255f * (0.15f + 0.09f * Mth.m_14031_(time / 20f * 2.2f)));
        pose.m_85836_();
        // Rotate about the block centre, then scale by 1/16 so layout coordinates and OUT are in
        // model pixels.
        pose.m_85837_(0.5, 0.0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-TotemOrbLayout.modelTurn(facing)));
        pose.m_85837_(-0.5, 0.0, -0.5);
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);
        for (LookLayout.Part p : LookLayout.PARTS) {
            boolean head = p.name().equals("head");
            if (head) { // tilt the head about its pivot, like the body
                pose.m_85836_();
                pose.m_252880_(LookLayout.HEAD_PIVOT[0],
                        LookLayout.HEAD_PIVOT[1],
                        LookLayout.HEAD_PIVOT[2]);
                pose.m_252781_(Axis.f_252529_.m_252977_(-22.5F));
                pose.m_252880_(-LookLayout.HEAD_PIVOT[0],
                        -LookLayout.HEAD_PIVOT[1],
                        -LookLayout.HEAD_PIVOT[2]);
            }
            // Each part grows by OUT on every side: a part spanning 0..8 becomes -0.55..8.55,
            // about one pixel wider overall.
            box(vc, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(),
                    p.from()[0] - OUT, p.from()[1] - OUT, p.from()[2] - OUT,
                    p.to()[0] + OUT, p.to()[1] + OUT, p.to()[2] + OUT, u, v, alpha);
            // Close the head's own scope so its tilt does not carry over to the parts that follow.
            if (head) {
                pose.m_85849_();
            }
        }
        // Balances the scope opened at the start; an unmatched one would leave the caller's pose
        // rotated and scaled.
        pose.m_85849_();
    }

    /**
     * Emits six quads, each face's corners counter-clockwise as seen from its normal's side, so
     * faces point outward.
     */
    private static void box(VertexConsumer vc, Matrix4f m, Matrix3f nm,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float u, float v, int a) {
        float[][] faces = { // 4 corners [x,y,z] + outward normal
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1},
                {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1},
                {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0},
                {x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0},
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0}};
        // Warm gold at full brightness.
        int g = 200;
        int b = 58;
        for (float[] f : faces) {
            for (int i = 0; i < 4; i++) {
                // Packed light 0xF000F0 is maximum block and sky light, so the shell glows the
                // same in darkness.
                vc.m_252986_(m, f[i * 3], f[i * 3 + 1], f[i * 3 + 2])
                        .m_6122_(255, g, b, a).m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                        .m_252939_(nm, f[12], f[13], f[14]).m_5752_();
            }
        }
    }

    /** Maybe emits one spark near {@code pos}, throttled per totem and capped across all totems. */
    public static void sparks(Object totem, Level level, BlockPos pos, long gameTime) {
        Minecraft mc = Minecraft.m_91087_();
        // No sparks when disabled in config, while paused, or at minimal particle setting.
        if (!BSPClientConfig.leaderSparks() || mc.m_91104_()
                || mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
            return;
        }
        Long last = LAST.get(totem);
        // Per-totem throttle; the gameTime >= last test stops a clock that jumped backwards from
        // blocking sparks, since a negative difference is always below SPARK_TICKS.
        if (last != null && gameTime - last < SPARK_TICKS && gameTime >= last) {
            return;
        }
        // Recorded before the global cap check, so even a capped attempt starts this totem's wait
        // again.
        LAST.put(totem, gameTime);
        // Trim the recency window, then bound the total.
        while (!RECENT.isEmpty()
                && (gameTime - RECENT.peekFirst() > SPARK_LIFE || RECENT.peekFirst() > gameTime)) {
            RECENT.pollFirst();
        }
        // At most MAX_SPARKS (40) sparks are counted within any 85-tick window.
        if (RECENT.size() >= MAX_SPARKS) {
            return;
        }
        RECENT.addLast(gameTime);
        RandomSource r = level.f_46441_;
        // Spawn low over the block; the spark drifts upward on its own.
        double x = pos.m_123341_() + 0.2 + r.m_188500_() * 0.6;
        double y = pos.m_123342_() + 0.15 + r.m_188500_() * 0.15;
        double z = pos.m_123343_() + 0.2 + r.m_188500_() * 0.6;
        level.m_7106_(ModParticles.LEADER_SPARK.get(), x, y, z,
                (r.m_188500_() - 0.5) * 0.004, 0.025 + r.m_188500_() * 0.015,
                (r.m_188500_() - 0.5) * 0.004);
    }
}
