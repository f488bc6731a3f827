package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.compass.CompassTunerBlock;
import com.tortavik.bsp_core.compass.CompassTunerBlockEntity;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The Compass Tuner painted in 3D: a brass gimbal turning over the deck (fast while
 * running, slow when idle), the compass with its spinning needle when one is loaded,
 * the plasma column when the core is lit, and on the face an ETA clock or stall
 * reason, a progress bar while tuning, and the tune label.
 */
public class CompassTunerRenderer implements BlockEntityRenderer<CompassTunerBlockEntity> {
    private static final float PX = 1 / 16f;
    private static final float GX = 8, GY = 10.2f, GZ = 8;
    private static final float OUTER = 5.2f, INNER = 4.3f;
    private static final int TEAL = 0x19D3B0, RED = 0xFF6B5C, GOLD = 0xFFD23A;

    private final Font font;

    public CompassTunerRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public void m_6922_(CompassTunerBlockEntity tuner, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Without FACING the orientation is unknown, so nothing is drawn.
        if (tuner.m_58904_() == null || !tuner.m_58900_().m_61138_(CompassTunerBlock.FACING)) return;
        Direction facing = tuner.m_58900_().m_61143_(CompassTunerBlock.FACING);
        // lit lights only the tune label; litTop lights the gimbal and the compass.
        int lit = LevelRenderer.m_109541_(tuner.m_58904_(), tuner.m_58899_().m_121945_(facing));
        int litTop = LevelRenderer.m_109541_(tuner.m_58904_(), tuner.m_58899_().m_7494_());
        float t = AnimTime.ticks(partialTick) / 20f;
        // A stalled job counts as not running: slow spin, idle needle, stall text and a gold bar.
        boolean running = tuner.isTuning() && !tuner.clientStalled();

        pose.m_85836_();
        pose.m_85837_(0.5, 0, 0.5);
        switch (facing) {
            case EAST -> pose.m_252781_(Axis.f_252436_.m_252977_(-90));
            case SOUTH -> pose.m_252781_(Axis.f_252436_.m_252977_(-180));
            case WEST -> pose.m_252781_(Axis.f_252436_.m_252977_(-270));
            default -> {}
        }
        pose.m_85837_(-0.5, 0, -0.5);
        MeshDraw m = new MeshDraw(buffers);

        gimbal(m, pose, t, running, litTop);
        if (tuner.clientCompass()) compass(m, pose, t, running, litTop);
        if (tuner.clientPlasma()) plasma(pose, buffers, t);
        frontPanel(tuner, pose, buffers, lit, running);

        pose.m_85849_();
    }

    /** Two brass rings and their pivots spinning over the deck: the contraption doing the work. */
    private void gimbal(MeshDraw m, PoseStack pose, float t, boolean running, int light) {
        float spin = running ? 1.6f : 0.35f;
        float cz = GZ * PX, cy = GY * PX;
        pose.m_85836_();
        pose.m_252880_(GX * PX, cy, cz);
        pose.m_252781_(Axis.f_252436_.m_252961_(t * spin));
        // outer ring with gold caps top and bottom
        m.polygon(pose, 24, OUTER * PX, 0.7f * PX, 0.7f * PX, 0, MeshDraw.Mat.BRASS, light);
        m.centred(pose, 0, 5.7f * PX, 0, 0.9f * PX, PX, 0.9f * PX, MeshDraw.Mat.GOLD, light);
        m.centred(pose, 0, -5.7f * PX, 0, 0.9f * PX, PX, 0.9f * PX, MeshDraw.Mat.GOLD, light);
        // side pivots
        m.centred(pose, 4.9f * PX, 0, 0, 1.2f * PX, 0.7f * PX, 0.7f * PX, MeshDraw.Mat.BRASS, light);
        m.centred(pose, -4.9f * PX, 0, 0, 1.2f * PX, 0.7f * PX, 0.7f * PX, MeshDraw.Mat.BRASS, light);
        // inner ring tumbling inside the outer one
        pose.m_252781_(Axis.f_252529_.m_252961_(t * spin * 1.6f + 0.8f));
        pose.m_252781_(Axis.f_252436_.m_252977_(90));
        // 0.0625f * 16 is exactly 1, so this radius is INNER pixels, inside OUTER.
        m.polygon(pose, 20, INNER * PX * 0.0625f * 16, 0.55f * PX, 0.55f * PX, 0, MeshDraw.Mat.COPPER, light);
        pose.m_85849_();
    }

    /** The compass in its brass cage, with its glowing face and needle. */
    private void compass(MeshDraw m, PoseStack pose, float t, boolean running, int light) {
        pose.m_85836_();
        pose.m_252880_(GX * PX, GY * PX, GZ * PX);
        // the whole compass bobbing gently while running
        float bob = running ? 0.15f * Mth.m_14031_(t * 3f) : 0;
        pose.m_252880_(0, bob * PX, 0);
        // cage ring
        pose.m_252781_(Axis.f_252436_.m_252961_(t * (running ? 0.9f : 0.2f)));
        m.centred(pose, 0, 0, 0, 3.4f * PX, 0.6f * PX, 3.4f * PX, MeshDraw.Mat.BRASS, light);
        // The nested pose level confines the 45 turn to the second cage square; the bowl and
        // needle follow only the cage spin.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(45));
        m.centred(pose, 0, 0, 0, 3.4f * PX, 0.6f * PX, 3.4f * PX, MeshDraw.Mat.BRASS, light);
        pose.m_85849_();
        // the bowl: a glowing disc at the compass plane
        m.glowCentred(pose, 0, 0.32f * PX, 0, 2.6f * PX, 0.05f * PX, 2.6f * PX, 0xEFE6CC, 0.55f);
        // the needle: spinning while running, swaying back and forth when idle
        float seek = running ? t * 6f : 0.6f * Mth.m_14031_(t * 1.3f);
        pose.m_252781_(Axis.f_252436_.m_252961_(seek));
        // Two needle halves at -0.6 and +0.6 px on z, the red one glowing brighter than the grey.
        m.glowCentred(pose, 0, 0.4f * PX, -0.6f * PX, 0.3f * PX, 0.1f * PX, 1.2f * PX, 0xD0261C, 0.8f);
        m.glowCentred(pose, 0, 0.4f * PX, 0.6f * PX, 0.3f * PX, 0.1f * PX, 1.2f * PX, 0x5A6070, 0.6f);
        pose.m_85849_();
    }

    /** The core's plasma column, its top pulsing up and down. */
    private void plasma(PoseStack pose, MultiBufferSource buffers, float t) {
        pose.m_85836_();
        pose.m_85841_(PX, PX, PX);
        TextureAtlasSprite sprite = PlasmaRender.sprite();
        VertexConsumer vc = PlasmaRender.buffer(buffers);
        // The top swings between 13.2 and 14.0 px, so the column stays at least 1.5 px tall above
        // its 11.7 px base.
        float top = 13.2f + 0.8f * (0.5f + 0.5f * Mth.m_14031_(t * 2.5f));
        PlasmaRender.box(vc, pose, sprite, 13.2f, 11.7f, 13.2f, 15.8f, top, 15.8f, 235, 230);
        pose.m_85849_();
    }

    /** The front panel, in pixel units. */
    private void frontPanel(CompassTunerBlockEntity tuner, PoseStack pose,
                            MultiBufferSource buffers, int lit, boolean running) {
        pose.m_85836_();
        pose.m_85841_(PX, PX, PX);

        // time block — the job's live ETA, or why it is stalled
        String time; int colour;
        if (!tuner.isTuning()) {
            time = tuner.clientCompass() ? "--:--" : "";
            colour = TEAL;
        } else if (!running) {
            // Any stall other than missing materials is shown as the no-FE case, in red.
            boolean stock = tuner.clientStall() == CompassTunerBlockEntity.Stall.NO_MATERIALS;
            time = Component.m_237115_(stock
                ? "gui.bsp_core.compass_tuner.status.needs_materials"
                : "gui.bsp_core.compass_tuner.status.no_fe").getString();
            colour = stock ? GOLD : RED;
        } else {
            double rate = tuner.clientRate();
            // A rate of zero or less shows 0:00. Example: progress 0.25 at rate 0.001 gives 750 s,
            // shown as 12:30; 3723 s shows as 1:02:03.
            int secs = rate <= 0 ? 0 : (int) Math.ceil((1 - tuner.clientProgress()) / rate);
            int hh = secs / 3600, mm = (secs % 3600) / 60, ss = secs % 60;
            // Locale.ROOT keeps the digits the same whatever the game locale.
            time = hh > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hh, mm, ss)
                 : String.format(Locale.ROOT, "%d:%02d", mm, ss);
            colour = TEAL;
        }
        // 0xF000F0 is full-bright light, so the ETA reads in the dark.
        if (!time.isEmpty()) label(pose, buffers, Component.m_237113_(time), 6, 2.05f, 0.4f, 5, 1, colour, 0xF000F0);

        // progress bar, only while tuning
        if (tuner.isTuning()) {
            pose.m_85836_();
            MeshDraw m2 = new MeshDraw(buffers);
            // Back to block units, so the coordinates below are multiples of PX; 0.025f * 16 *
            // 0.0625f is just 0.025.
            pose.m_85841_(16, 16, 16);
            float p = (float) Mth.m_14008_(tuner.clientProgress(), 0.0, 1.0);
            // The right end runs from 3.4 px, a zero-width bar, at progress 0 to 8.6 px at 1. The
            // clamp keeps stray progress inside that.
            float w = (3.4f + 5.2f * p) * PX;
            m2.glow(pose, 3.4f * PX, 1.35f * PX, 0.025f * 16 * 0.0625f, w, 1.5f * PX, 0.44f * PX, running ? TEAL : GOLD, 0.9f);
            pose.m_85849_();
        }

        // the tune label
        label(pose, buffers, Component.m_237115_("gui.bsp_core.compass_tuner.tune"), 11.1f, 1.95f, 0.5f, 2.2f, 0.8f, TEAL, lit);
        pose.m_85849_();
    }

    private void label(PoseStack pose, MultiBufferSource buffers, Component c, float cx, float cy, float z,
                       float maxW, float maxH, int colour, int light) {
        float textW = font.m_92852_(c);
        // Fits the text inside maxW by maxH pixels for 8 px glyphs; Math.max(1, textW) avoids
        // dividing by zero on empty text. Example: 40 px text with maxW 5 and maxH 1 gives 0.125.
        float s = Math.min(maxW / Math.max(1, textW), maxH / 8f);
        pose.m_85836_();
        pose.m_252880_(cx, cy, z);
        // The half turn and the negative y scale make the text read upright from the front, since
        // the font draws with y pointing down.
        pose.m_252781_(Axis.f_252436_.m_252977_(180));
        pose.m_85841_(s, -s, s);
        // -textW / 2 and -4 centre the text on (cx, cy).
        font.m_272077_(c, -textW / 2f, -4, colour, false, pose.m_85850_().m_252922_(),
            buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.m_85849_();
    }

    @Override
    public boolean m_5932_(CompassTunerBlockEntity tuner) { return false; }
}
