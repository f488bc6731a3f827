/*
 * Keeps, per projector position, the player ids from the latest wireframe packet along with the
 * game time it arrived, and draws those players as line boxes seen through walls. receive stores
 * or replaces an entry. shown drops entries older than KEEP_TICKS and returns the union of the ids
 * still held. Each frame after translucent blocks, the render handler calls shown and builds a
 * six-box figure for every loaded player in range other than the local one. The map is pruned only
 * when shown runs.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.network.WireframePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** The client half of the wireframe (see {@link WireframePacket}). */
public final class WireframeClient {

    /** Ticks a spotting stays showable. */
    private static final int KEEP_TICKS = 45;
    /** Draw distance, in blocks. */
    private static final int RANGE = 160;
    /* Line colour of every figure */
    private static final int R = 255;
    private static final int G = 134;
    private static final int B = 160;
    private static final int A = 230;

    /**
     * One received id list and the level game time it arrived at, used to age it out.
     */
    private record Seen(int[] ids, long at) {}

    /**
     * Keyed by projector position, so a new packet from one projector replaces its old list while
     * lists from different projectors add up.
     */
    private static final Map<BlockPos, Seen> SEEN = new HashMap<>();

    private WireframeClient() {}

    public static void receive(WireframePacket msg) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded the arrival time is stored as 0.
        SEEN.put(msg.projector(), new Seen(
                msg.ids(), level == null ? 0 : level.m_46467_()));
    }

    /** The ids to draw, expired ones dropped. */
    public static Set<Integer> shown() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        long now = level == null ? 0 : level.m_46467_();
        // Removing through the values view deletes map entries. An entry received at tick 100 is
        // kept through 145 and dropped at 146; an entry whose time lies ahead of now is dropped
        // too, as when the game time goes backwards.
        SEEN.values().removeIf(s -> now - s.at() > KEEP_TICKS || now < s.at());
        // Ids seen by several projectors collapse into one.
        Set<Integer> out = new HashSet<>();
        for (Seen s : SEEN.values()) {
            for (int id : s.ids()) out.add(id);
        }
        return out;
    }

    /** Draws the shown players as wireframes, through walls. */
    @Mod.EventBusSubscriber(modid = "bsp_core", value = Dist.CLIENT)
    public static final class Draw {

        private Draw() {}

        @SubscribeEvent
        public static void onRenderLevel(RenderLevelStageEvent event) {
            // With nothing stored this returns before shown, so no pruning happens on such frames.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                    || SEEN.isEmpty()) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null || mc.f_91074_ == null) return;
            Set<Integer> ids = shown();
            if (ids.isEmpty()) return;

            List<Player> players = new ArrayList<>();
            for (int id : ids) {
                if (!(mc.f_91073_.m_6815_(id) instanceof Player p)) continue;
                // The range check compares squared distance with 160 squared, 25600, so no square
                // root is taken.
                if (p == mc.f_91074_ || p.m_213877_()
                        || p.m_20280_(mc.f_91074_) > RANGE * RANGE) {
                    continue;
                }
                players.add(p);
            }
            if (players.isEmpty()) return; // nothing to draw: leave render state untouched

            float pt = event.getPartialTick();
            Vec3 cam = event.getCamera().m_90583_();
            PoseStack pose = event.getPoseStack();

            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // With depth testing and depth writes off, the lines show through walls and hide
            // nothing drawn later; both are restored after the batch.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);

            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            // In this mode every two vertices make one line, which part relies on by emitting each
            // box edge as a vertex pair.
            b.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
            for (Player p : players) {
                figure(b, pose, p, pt, cam);
            }
            // Ending the tesselator draws every figure in one batch.
            Tesselator.m_85913_().m_85914_();

            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
        }

        /** The player model as six wire boxes. */
        private static void figure(BufferBuilder b, PoseStack pose, Player p, float pt, Vec3 cam) {
            Vec3 at = p.m_20318_(pt);
            float body = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
            // Head yaw is taken relative to the body because the whole pose is already turned by
            // the body yaw below.
            float head = Mth.m_14189_(pt, p.f_20886_, p.f_20885_) - body;
            float pitch = Mth.m_14179_(pt, p.f_19860_, p.m_146909_());
            float walk = p.f_267362_.m_267590_(pt);
            float speed = Math.min(1.0F, p.f_267362_.m_267711_(pt));
            float s = 1.4F;
            // With speed 1 and a cosine of 1 the swing peaks at 1.4 × 0.5 = 0.7 radians, about 40
            // degrees once multiplied by 57.295776 below.
            float swing = s * Mth.m_14089_(walk * 0.6662F) * speed * 0.5F;

            pose.m_85836_();
            pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-body));
            /* Height follows the player's bounding box */
            float h = p.m_20206_() / 32.0F;
            // The figure spans 32 units from the feet at 0 to the head top at 24 + 8, so dividing
            // the box height by 32 matches the player's height; 1.8 blocks gives 0.05625 per unit.
            pose.m_85841_(0.05859375F, h, 0.05859375F);

            part(b, pose, 0, 24, 0, -head, pitch, -4, 0, -4, 4, 8, 4);     // head
            part(b, pose, 0, 12, 0, 0, 0, -4, 0, -2, 4, 12, 2);            // body
            // Arms hang from y 22 and span y 12 to 24, each swinging opposite the leg on its own
            // side.
            part(b, pose, 6, 22, 0, 0, 57.295776F * -swing, -2, -10, -2, 2, 2, 2);
            part(b, pose, -6, 22, 0, 0, 57.295776F * swing, -2, -10, -2, 2, 2, 2);
            // Legs pivot at the hip, y 12, and reach down to the feet at y 0.
            part(b, pose, 2, 12, 0, 0, 57.295776F * swing, -2, -12, -2, 2, 0, 2);
            part(b, pose, -2, 12, 0, 0, 57.295776F * -swing, -2, -12, -2, 2, 0, 2);
            pose.m_85849_();
        }

        /** One wire box in model pixels, pivoted at {@code (jx,jy,jz)} and turned by yaw and
         *  pitch in degrees. */
        private static void part(BufferBuilder b, PoseStack pose, float jx, float jy, float jz,
                float yaw, float pitchDeg, float x0, float y0, float z0, float x1, float y1,
                float z1) {
            // Each part works on its own pushed pose so its turn does not carry into the next
            // part.
            pose.m_85836_();
            pose.m_252880_(jx, jy, jz);
            // Yaw about the vertical axis is applied before pitch about the x axis, both around
            // the pivot.
            if (yaw != 0) pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
            if (pitchDeg != 0) pose.m_252781_(Axis.f_252529_.m_252977_(pitchDeg));
            Matrix4f m = pose.m_85850_().m_252922_();
            // Corners 0 to 3 are the bottom face at y0 and 4 to 7 the top at y1, in the same
            // order, so corner k stands above corner k minus 4.
            float[][] c = {
                    {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1},
                    {x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}};
            // Four bottom edges, four top edges and four uprights make 12 lines, 24 vertices per
            // box.
            int[][] e = {
                    {0, 1}, {1, 2}, {2, 3}, {3, 0},
                    {4, 5}, {5, 6}, {6, 7}, {7, 4},
                    {0, 4}, {1, 5}, {2, 6}, {3, 7}};
            for (int[] edge : e) {
                for (int k : edge) {
                    b.m_252986_(m, c[k][0], c[k][1], c[k][2]).m_6122_(R, G, B, A).m_5752_();
                }
            }
            pose.m_85849_();
        }
    }
}
