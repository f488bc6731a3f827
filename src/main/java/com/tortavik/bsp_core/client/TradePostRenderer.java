package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.trade.TradePostBlock;
import com.tortavik.bsp_core.trade.TradePostBlockEntity;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Quaternionf;

/**
 * Renders the trade post: a screen showing the trade state, labelled keys, a sliding
 * tray, a pair of scales and two antennas whose glow brightens while the post is in use.
 */
public class TradePostRenderer implements BlockEntityRenderer<TradePostBlockEntity> {

    private static final int PHOS = 0xFF58F29A, DIM = 0xFF3FB97A, AMBER = 0xFFF2B544;
    private static final int AMBER_RGB = 0xF2B544, GEM_RGB = 0x3EE6DC;

    private final Font font;

    public TradePostRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    /**
     * Y rotation in degrees for a horizontal facing.
     */
    private static float yRot(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180f;
            case WEST -> 270f;
            case EAST -> 90f;
            default -> 0f;
        };
    }

    @Override
    public void m_6922_(TradePostBlockEntity be, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        // FACING is read just below, so a missing level or a state without FACING skips the whole
        // draw.
        if (be.m_58904_() == null || !be.m_58900_().m_61138_(TradePostBlock.FACING)) return;
        Direction facing = be.m_58900_().m_61143_(TradePostBlock.FACING);
        // Light is sampled from the block in front of the post, not taken from the value passed
        // in.
        light = LevelRenderer.m_109541_(be.m_58904_(), be.m_58899_().m_121945_(facing));
        // Masking keeps the tick count below 2^20 (at most 1,048,575), so the float still has room
        // for the sub-tick fraction from partial. Past that, animations lose smoothness. The wrap
        // causes one jump every 1,048,576 ticks.
        float time = (be.m_58904_().m_46467_() & 0xFFFFF) + partial;
        boolean trading = be.trading();
        MeshDraw d = new MeshDraw(buffers);

        // Turn about the block centre, then scale so all later coordinates are in sixteenths of a
        // block. Values past 16 reach into neighbouring blocks.
        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        // Negated so that EAST (90) turns the model by -90 degrees about Y.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot(facing)));
        pose.m_85837_(-0.5, 0.0, -0.5);
        pose.m_85841_(1 / 16f, 1 / 16f, 1 / 16f);

        // ---- screen, keys and the two side posts
        screen(be, pose, buffers, time);
        keys(pose, buffers);
        boolean used = be.users() > 0;
        for (float ex : new float[]{0.6f, 31.4f}) {
            cylinder(d, pose, ex, 1f, 0.6f, 1f, 9f, MeshDraw.Mat.TRIM, light);
        }

        // ---- stack of three gold coins
        for (int i = 0; i < 3; i++)
            cylinder(d, pose, 27.4f - i * 1.2f, 11.3f, 7.8f, 0.55f, 0.3f, MeshDraw.Mat.GOLD, light);

        // ---- tray: slides in and out while a trade is running
        float open = trading ? (Mth.m_14031_(time * 0.06f) + 1f) / 2f * 2.2f : 0f;
        pose.m_85836_();
        pose.m_252880_(0, 0, -open);
        d.box(pose, 10f, 3.6f, 0.8f, 22f, 4.2f, 9f, MeshDraw.Mat.MID, light);
        d.box(pose, 10f, 4.2f, 0.8f, 22f, 5.4f, 1.4f, MeshDraw.Mat.MID, light);
        d.box(pose, 15f, 4.5f, 0.4f, 17f, 5.0f, 0.8f, MeshDraw.Mat.TRIM, light);
        pose.m_85849_();

        // ---- scales: rock back and forth while trading, otherwise rest at a slight tilt
        float tilt = trading ? Mth.m_14031_(time * 0.055f) * 0.13f : 0.05f;
        scales(d, pose, tilt, light);

        // ---- crown: two antennas with a warm halo that brightens with use
        for (int i = 0; i < 2; i++) {
            float ax = i == 0 ? 28.5f : 3.5f;
            cylinder(d, pose, ax, 31.6f, 13f, 1.5f, 0.8f, MeshDraw.Mat.TRIM, light);
            pose.m_85836_();
            pose.m_252880_(ax, 33.2f, 13f);
            // The halo stays visible when idle, at 0.55 alpha, and reaches full alpha once anyone
            // uses the post.
            d.glowCentred(pose, 0, 0, 0, 1.8f, 1.6f, 1.8f, AMBER_RGB, used ? 1.0f : 0.55f);
            // Radians. The two antennas spin in opposite directions at 0.11 rad per tick; idle
            // heads hold a fixed 0.6 rad.
            pose.m_252781_(Axis.f_252436_.m_252961_(used ? ((i == 0 ? 1 : -1) * time * 0.11f) : 0.6f));
            d.centred(pose, 0, 0, 0, 2.3f, 1.75f, 0.5f, MeshDraw.Mat.HULL, light);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    // ---- screen text: the current trade, or the user count / server id with a blinking cursor ----
    private void screen(TradePostBlockEntity be, PoseStack pose, MultiBufferSource buffers, float time) {
        pose.m_85836_();
        pose.m_252880_(28f, 29f, 11.8f);
        pose.m_252781_(Axis.f_252436_.m_252977_(180));
        float unit = 0.25f;
        // Negative Y flips the text so font glyphs, drawn y-down, read upright.
        pose.m_85841_(unit, -unit, unit);
        // Flips every 10 ticks, so the cursor is on for half a second and off for half a second at
        // 20 ticks per second.
        boolean blink = ((int) (time / 10f) % 2) == 0;
        if (be.trading()) {
            centre(pose, buffers, "TRADE",
                    48f, 6f, 2.4f, PHOS, 92f);
            centre(pose, buffers, be.first() + " \u21c4 " + be.second(), 48f, 30f, 1f, DIM, 90f);
        } else {
            centre(pose, buffers, "TRADE", 48f, 8f, 3.0f, PHOS, 92f);
            String sub = be.users() > 0 ? be.users() + " AT THIS POST"
                    : BSPConfig.getOr(BSPConfig.STORAGE_SERVER_ID, "local").toUpperCase(Locale.ROOT);
            // The cursor is only added on the idle id line, never on the user count.
            centre(pose, buffers, blink && be.users() == 0 ? sub + " _" : sub,
                    48f, 33f, 0.85f, DIM, 90f);
        }
        pose.m_85849_();
    }

    // keys: one translated label per tab, on a keyboard tilted up a touch
    private void keys(PoseStack pose, MultiBufferSource buffers) {
        pose.m_85836_();
        pose.m_252880_(16f, 9.2f, 0f);
        pose.m_252781_(Axis.f_252529_.m_252977_(-22.5f));
        pose.m_252880_(-16f, -9.2f, 0f);
        for (TradePostBlock.Tab tab : TradePostBlock.Tab.values()) {
            // Keys are inset by 0.6 so labels leave a gap between neighbouring keys.
            float cx = (float) (tab.x0 + tab.x1) / 2f, keyW = (float) (tab.x1 - tab.x0) - 0.6f;
            pose.m_85836_();
            pose.m_252880_(cx, 9.72f, 2.5f);
            pose.m_252781_(Axis.f_252436_.m_252977_(180));
            pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
            Component word = Component.m_237115_(
                    "gui.bsp_core.trade_post.tab." + tab.name().toLowerCase(Locale.ROOT));
            // shrink the label to fit the key, capped at a maximum size
            float s = Math.min(keyW / font.m_92852_(word), 0.2375f);
            pose.m_85841_(s, -s, s);
            // 0xF000F0 is full-bright light, so labels read the same in dark surroundings.
            font.m_272077_(word, -font.m_92852_(word) / 2f, -4f, AMBER,
                    false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    private void centre(PoseStack pose, MultiBufferSource buffers, String text, float cx, float y,
                        float scale, int colour, float maxWidth) {
        Component c = Component.m_237113_(text);
        float w = font.m_92852_(c);
        // long labels shrink to fit the given width
        if (w * scale > maxWidth) scale = maxWidth / w;
        pose.m_85836_();
        // The offset uses the final scale so the text stays centred on cx after shrinking.
        pose.m_252880_(cx - w * scale / 2f, y, 0);
        pose.m_85841_(scale, scale, 1f);
        font.m_272077_(c, 0, 0, colour, false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        pose.m_85849_();
    }

    // ---- cylinder along the local Y axis centred at (cx, y0 + h/2, cz) ----
    private static void cylinder(MeshDraw d, PoseStack pose, float cx, float y0, float cz,
                                 float radius, float h, MeshDraw.Mat mat, int light) {
        pose.m_85836_();
        pose.m_252880_(cx, y0 + h / 2f, cz);
        pose.m_252781_(Axis.f_252529_.m_252977_(90));
        // Pi/8 is half of one 45-degree side, so the octagon is turned by half a face.
        d.polygon(pose, 8, radius / 2f, radius, h, (float) (Math.PI / 8), mat, light);
        pose.m_85849_();
    }

    // ---- a thin box from p to q ----
    private static void rod(MeshDraw d, PoseStack pose, float[] p, float[] q, float w,
                            MeshDraw.Mat mat, int light) {
        float dx = q[0] - p[0], dy = q[1] - p[1], dz = q[2] - p[2];
        float len = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // Near-zero length would make the direction below divide by almost nothing; such rods are
        // skipped.
        if (len < 1.0e-4f) return;
        pose.m_85836_();
        pose.m_252880_((p[0] + q[0]) / 2f, (p[1] + q[1]) / 2f, (p[2] + q[2]) / 2f);
        // Turns the box's +Y axis onto the p-to-q direction, so its length runs along the rod.
        pose.m_252781_(new Quaternionf()
                .rotationTo(0f, 1f, 0f, dx / len, dy / len, dz / len));
        d.centred(pose, 0, 0, 0, w, len, w, mat, light);
        pose.m_85849_();
    }

    // ---- balance scales: base, stand, tilting beam and two hanging pans ----
    private static void scales(MeshDraw d, PoseStack pose, float tilt, int lit) {
        pose.m_85836_();
        pose.m_252880_(16f, 10.6f, 7.6f);
        pose.m_85841_(0.7f, 0.7f, 0.7f);
        // base
        cylinder(d, pose, 0, 0f, 0, 2.6f, 0.8f, MeshDraw.Mat.HULL2, lit);
        cylinder(d, pose, 0, 0.8f, 0, 1.8f, 0.5f, MeshDraw.Mat.TRIM, lit);
        // stand: two legs meeting at the pivot
        rod(d, pose, new float[]{-1.8f, 1.2f, 0}, new float[]{0, 9f, 0}, 0.4f, MeshDraw.Mat.TRIM, lit);
        rod(d, pose, new float[]{1.8f, 1.2f, 0}, new float[]{0, 9f, 0}, 0.4f, MeshDraw.Mat.TRIM, lit);
        // crossbar between the legs and the knob above the pivot
        d.box(pose, -1.2f, 4.4f, -0.15f, 1.2f, 4.8f, 0.15f, MeshDraw.Mat.TRIM, lit);
        d.centred(pose, 0, 9.5f, 0, 0.9f, 0.9f, 0.9f, MeshDraw.Mat.TRIM, lit);
        pose.m_85836_();
        pose.m_252880_(0, 9f, 0);
        // The beam turns about Z by tilt radians around the pivot at y 9.
        pose.m_252781_(Axis.f_252403_.m_252961_(tilt));
        d.box(pose, -6.2f, -0.22f, -0.22f, 6.2f, 0.22f, 0.22f, MeshDraw.Mat.TRIM, lit);
        d.centred(pose, -6.2f, 0, 0, 0.6f, 0.6f, 0.6f, MeshDraw.Mat.TRIM, lit);
        d.centred(pose, 6.2f, 0, 0, 0.6f, 0.6f, 0.6f, MeshDraw.Mat.HULL, lit);
        // pointer at the pivot
        d.box(pose, -0.12f, 0, -0.12f, 0.12f, 1.8f, 0.12f, MeshDraw.Mat.HULL, lit);
        pose.m_85849_();
        // pans hanging from both beam ends
        for (int side = -1; side <= 1; side += 2) {
            // Beam ends are computed by hand instead of inheriting the beam's rotation, so the
            // pans hang level. For example, tilt 0.13 puts the right end at about (6.15, 9.80).
            float ax = side * 6.2f * Mth.m_14089_(tilt), ay = 9f + side * 6.2f * Mth.m_14031_(tilt);
            pose.m_85836_();
            pose.m_252880_(ax, ay, 0);
            // three strings down to the pan
            for (int i = 0; i < 3; i++) {
                // Three strings 120 degrees apart, with the set turned 0.4 rad, meeting the pan at
                // radius 2.
                double ang = i * 2 * Math.PI / 3 + 0.4;
                rod(d, pose, new float[]{0, -0.3f, 0},
                        new float[]{(float) Math.cos(ang) * 2f, -4.4f, (float) Math.sin(ang) * 2f},
                        0.12f, MeshDraw.Mat.TRIM, lit);
            }
            cylinder(d, pose, 0, -4.6f, 0, 2.2f, 0.3f, MeshDraw.Mat.TRIM, lit);
            // one pan holds a glowing gem, the other two gold coins
            if (side < 0) {
                pose.m_85836_();
                pose.m_252880_(0, -3.7f, 0);
                pose.m_252781_(Axis.f_252436_.m_252977_(45));
                pose.m_252781_(Axis.f_252529_.m_252977_(35));
                d.glowCentred(pose, 0, 0, 0, 1.1f, 1.1f, 1.1f, GEM_RGB, 0.9f);
                pose.m_85849_();
            } else {
                cylinder(d, pose, -0.5f, -4.3f, 0.2f, 0.8f, 0.35f, MeshDraw.Mat.GOLD, lit);
                cylinder(d, pose, 0.4f, -3.95f, -0.2f, 0.8f, 0.35f, MeshDraw.Mat.GOLD, lit);
            }
            pose.m_85849_();
        }
        pose.m_85849_();
    }
}
