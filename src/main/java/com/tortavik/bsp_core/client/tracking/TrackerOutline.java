/*
 * Draws markers over tagged blocks while the local player holds a machine tagger in either hand.
 * On the stage after translucent blocks, it reads the tag list and the "outline" range from
 * ClientTracking.view(). It keeps only tags that have a position, are in the player's current
 * dimension and lie within range. Each kept block gets a green bracket box, drawn with depth
 * testing off. labels() then walks the same list with the same filters to place a name and
 * distance billboard over each block.
 */
package com.tortavik.bsp_core.client.tracking;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The tagger's in-world annotations: each nearby tag gets bracket corners around its block plus a
 * name / distance billboard over it. Only drawn while holding a tagger.
 */
@Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
public final class TrackerOutline {

    /** Length of each bracket arm, in blocks. */
    private static final float BAR_LENGTH = 0.28f;
    /** Thickness of each bracket arm, in blocks. */
    private static final float BAR_THICKNESS = 0.035f;

    private TrackerOutline() {}

    /**
     * True if either of the player's two held stacks is the tagger item; onRenderLevel checks this
     * before it reads any tracking data.
     */
    static boolean holding(Player player) {
        return player.m_21205_().m_150930_(ModItems.MACHINE_TAGGER.get())
                || player.m_21206_().m_150930_(ModItems.MACHINE_TAGGER.get());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !holding(mc.f_91074_)) {
            return;
        }

        CompoundTag tracking = ClientTracking.view();
        // 10 = compound tag type
        ListTag tags = tracking.m_128437_("tags", 10);
        int range = tracking.m_128451_("outline");
        String dimension = mc.f_91073_.m_46472_().m_135782_().toString();

        List<BlockPos> marked = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            CompoundTag tag = tags.m_128728_(i);
            if (!tag.m_128441_("pos") || !dimension.equals(tag.m_128461_("dim"))) {
                continue;
            }
            BlockPos pos = NbtUtils.m_129239_(tag.m_128469_("pos"));
            // Compares squared distances, so no square root is needed; the double cast keeps range
            // * range from overflowing int. Example: a range of 32 admits blocks up to 1024
            // squared blocks away. labels() uses the square root of the same value against range,
            // so the two passes pick the same blocks.
            if (pos.m_123331_(mc.f_91074_.m_20183_()) <= (double) range * range) {
                marked.add(pos);
            }
        }
        if (marked.isEmpty()) {
            return;
        }

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Shifting by the negative camera position lets the vertices below use plain world
        // coordinates.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();

        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (BlockPos p : marked) {
            // Grows each box by 0.02 on every side, so the corners sit just outside the block
            // faces: 0.02 + 1 + 0.02 = 1.04.
            brackets(b, m, p.m_123341_() - 0.02f, p.m_123342_() - 0.02f, p.m_123343_() - 0.02f, 1.04f);
        }
        // Ends the quad batch and draws every queued bracket in one call; it must come before the
        // depth state is restored.
        Tesselator.m_85913_().m_85914_();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        pose.m_85849_();

        labels(event, mc, tags, dimension, range, cam);
    }

    /** Three short bars at each of the box's eight corners, drawn as solid quads. */
    private static void brackets(BufferBuilder b, Matrix4f m, float x, float y, float z, float s) {
        for (int ix = 0; ix <= 1; ix++) {
            for (int iy = 0; iy <= 1; iy++) {
                for (int iz = 0; iz <= 1; iz++) {
                    // An index of 0 places the corner on the box's low side and 1 on its high
                    // side. The matching d value points back into the box, so each arm runs along
                    // an edge. Example: ix = 1 gives cx = x + s and dx = -1, so the x arm spans
                    // from x + s - 0.28 to x + s.
                    float cx = x + ix * s;
                    float cy = y + iy * s;
                    float cz = z + iz * s;
                    float dx = ix == 0 ? 1f : -1f;
                    float dy = iy == 0 ? 1f : -1f;
                    float dz = iz == 0 ? 1f : -1f;
                    bar(b, m, cx, cy, cz, cx + dx * BAR_LENGTH, cy + dy * BAR_THICKNESS, cz + dz * BAR_THICKNESS);
                    bar(b, m, cx, cy, cz, cx + dx * BAR_THICKNESS, cy + dy * BAR_LENGTH, cz + dz * BAR_THICKNESS);
                    bar(b, m, cx, cy, cz, cx + dx * BAR_THICKNESS, cy + dy * BAR_THICKNESS, cz + dz * BAR_LENGTH);
                }
            }
        }
    }

    private static void bar(BufferBuilder b, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Sorting each axis into low and high means the six faces below come out the same
        // whichever way the arm points.
        float ax = Math.min(x0, x1), bx = Math.max(x0, x1);
        float ay = Math.min(y0, y1), by = Math.max(y0, y1);
        float az = Math.min(z0, z1), bz = Math.max(z0, z1);
        float[][] faces = {
                {ax, ay, bz, bx, ay, bz, bx, by, bz, ax, by, bz},
                {bx, ay, az, ax, ay, az, ax, by, az, bx, by, az},
                {bx, ay, bz, bx, ay, az, bx, by, az, bx, by, bz},
                {ax, ay, az, ax, ay, bz, ax, by, bz, ax, by, az},
                {ax, by, bz, bx, by, bz, bx, by, az, ax, by, az},
                {ax, ay, az, bx, ay, az, bx, ay, bz, ax, ay, bz},
        };
        for (float[] f : faces) {
            for (int i = 0; i < 4; i++) {
                // Each face row holds four x, y, z corners. Every vertex gets the same mostly
                // opaque green, close to the colour of the label name text.
                b.m_252986_(m, f[i * 3], f[i * 3 + 1], f[i * 3 + 2]).m_6122_(0x3D, 0xFF, 0x6E, 0xEB).m_5752_();
            }
        }
    }

    /**
     * Walks the full tag list rather than the marked list, so it repeats the position, dimension
     * and range filters from onRenderLevel.
     */
    private static void labels(RenderLevelStageEvent event, Minecraft mc, ListTag tags, String dimension, int range, Vec3 cam) {
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Font font = mc.f_91062_;
        for (int i = 0; i < tags.size(); i++) {
            CompoundTag tag = tags.m_128728_(i);
            if (!tag.m_128441_("pos") || !dimension.equals(tag.m_128461_("dim"))) {
                continue;
            }
            BlockPos pos = NbtUtils.m_129239_(tag.m_128469_("pos"));
            double dist = Math.sqrt(pos.m_123331_(mc.f_91074_.m_20183_()));
            if (dist > range) {
                continue;
            }

            pose.m_85836_();
            pose.m_85837_(pos.m_123341_() + 0.5 - cam.f_82479_, pos.m_123342_() + 1.45 - cam.f_82480_,
                    pos.m_123343_() + 0.5 - cam.f_82481_);
            // Turning by the camera's rotation keeps the text facing the viewer.
            pose.m_252781_(event.getCamera().m_253121_());
            // The scale stays at 0.025 up to 12 blocks, then grows with distance so the text keeps
            // about the same size on screen. Example: at 24 blocks, 0.025 * 2 = 0.05.
            float s = 0.025f * (float) Math.max(1.0, dist / 12.0);
            // The negative x and y scale flips the font's downward y axis, so the text is upright
            // and not mirrored.
            pose.m_85841_(-s, -s, s);
            Matrix4f lm = pose.m_85850_().m_252922_();

            String name = Hud.tagName(tag);
            String sub = Math.round(dist) + " m";
            // 15728880 = full-bright packed light
            font.m_271703_(name, -font.m_92895_(name) / 2f, -10, 0xFF3DFF6E, false, lm, buffers,
                    Font.DisplayMode.SEE_THROUGH, 0xC0050A08, 15728880);
            font.m_271703_(sub, -font.m_92895_(sub) / 2f, 0, 0xFFB8FFCC, false, lm, buffers,
                    Font.DisplayMode.SEE_THROUGH, 0xC0050A08, 15728880);
            pose.m_85849_();
        }
        // Flushes all queued label text at once; the matrices are already baked into the vertices,
        // so the pose pops above do not affect it.
        buffers.m_109911_();
    }
}
