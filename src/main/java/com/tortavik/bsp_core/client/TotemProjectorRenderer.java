/*
 * Draws the projector's animated lighting every frame from its active and signal state. The casing
 * seams and top cap glow turquoise while active, pulse amber on standby (a signal without being
 * active) and stay a dark colour otherwise. While active, four markers orbit the casing. Fortify
 * and healing aura cubes are also drawn when auras are enabled in the client config and the camera
 * is within the configured distance. Casing and markers share one scaled pose push, and each aura
 * pushes its own transform from the unscaled block origin.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.BSPClientConfig;
import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Totem Projector: glowing casing seams coloured by state, four orbiting markers while
 * active, and fortify/healing aura cubes for the buffs that are actually running.
 */
public class TotemProjectorRenderer implements BlockEntityRenderer<TotemProjectorBlockEntity> {

    private static final int TQ = 0x19D3B0;
    private static final int OFF = 0x2B3038;
    private static final int STANDBY = 0xFFB23A;

    public TotemProjectorRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void m_6922_(TotemProjectorBlockEntity projector, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        // The animation clock comes from the level's game time, so nothing is drawn without a
        // level.
        if (projector.m_58904_() == null) return;
        // Converts ticks to seconds; for example, game time 40 with partial tick 0.5 gives 2.025.
        float t = (projector.m_58904_().m_46467_() + partialTick) / 20f;
        boolean on = projector.isActive();
        // Standby: has a signal but is not active.
        boolean standby = !on && projector.hasSignal();

        // --- casing glow ---
        pose.m_85836_();
        // Scaling by 1/16 lets every coordinate below be given in sixteenths of a block, so 16
        // units span one block.
        pose.m_85841_(0.0625f, 0.0625f, 0.0625f);
        MachineKit kit = new MachineKit(pose, buffers, light);
        // Vertical frame seams.
        float[][] seams = {{5.8f, 7f, 0.3f, 2f}, {9.9f, 7f, 0.3f, 2f}, {7f, 5.8f, 2f, 0.3f}, {7f, 9.9f, 2f, 0.3f}};
        for (int i = 0; i < seams.length; i++) {
            float[] s = seams[i];
            kit.glow(s[0], 5f, s[1], s[0] + s[2], 19f, s[1] + s[3],
                    on ? TQ : (standby ? STANDBY : OFF),
                    on ? 0.6f + 0.4f * Mth.m_14031_(t * 3f + i) : (standby ? 0.5f + 0.3f * Mth.m_14031_(t * 2f) : 1f));
        }
        kit.glow(6.6f, 20f, 6.6f, 9.4f, 21.6f, 9.4f, on ? TQ : (standby ? STANDBY : OFF), 1f);

        // --- orbiting markers (only while on) ---
        if (on) {
            for (int i = 0; i < 4; i++) {
                // 1.5707964 is a quarter turn, so the four markers stay evenly spaced around the
                // orbit.
                float ang = t * 0.8f + i * 1.5707964f;
                pose.m_85836_();
                // Markers circle at radius 6 around the block centre (8, 8) and bob between
                // heights 12 and 16.
                pose.m_252880_(8f + Mth.m_14089_(ang) * 6f, 14f + Mth.m_14031_(t * 1.5f + i) * 2f, 8f + Mth.m_14031_(ang) * 6f);
                pose.m_252781_(Axis.f_252436_.m_252961_(-ang));
                kit.glow(-0.6f, -1.2f, -0.6f, 0.6f, 1.2f, 0.6f, TQ, 1f);
                pose.m_85849_();
            }
        }
        // Closes the scaled push before the early return, so the aura transforms start from the
        // block origin.
        pose.m_85849_();
        if (!on) return;

        int distance = BSPConfig.AURA_SPHERE_VIEW_DISTANCE.get();
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Comparing squared distances avoids a square root; a distance of 32 is checked against
        // 1024.
        if (!BSPClientConfig.showAuras() || eye.m_82557_(Vec3.m_82512_(projector.m_58899_())) > (double) distance * distance)
            return;
        // --- running totem fuel buffs as auras around the block ---
        for (TotemUpgrades.Buff buff : new TotemUpgrades.Buff[]{TotemUpgrades.Buff.FORTIFY, TotemUpgrades.Buff.HEALING}) {
            int radius = buff.radius(projector.level(buff));
            // A buff with radius zero or less is not running, so no cube is drawn for it.
            if (radius <= 0) continue;
            pose.m_85836_();
            pose.m_85837_(0.5, 0.5, 0.5);
            // Offsetting the phase by the buff's ordinal keeps the two auras from pulsing in step.
            ShatterTotemRenderer.auraCube(buffers, pose, radius + 0.5f, UpgradeOrbColors.auraColor(buff),
                    0.45f + 0.2f * Mth.m_14031_(t * 1.6f + buff.ordinal()), t + buff.ordinal());
            pose.m_85849_();
        }
    }

    @Override
    public boolean m_5932_(TotemProjectorBlockEntity be) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 96;
    }
}
