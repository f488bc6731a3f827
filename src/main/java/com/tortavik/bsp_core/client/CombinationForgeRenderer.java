package com.tortavik.bsp_core.client;

import com.mojang.math.Axis;
import com.tortavik.bsp_core.machine.CombinationForgeBlockEntity;
import com.tortavik.bsp_core.registry.ModItems;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The Combination Forge: glowing corner rails along the base, a 3x3 grid of
 * input cubes that shrink as the job runs, a growing core, two columns of
 * chasing lights, and a bobbing press head with a spinning ring on top.
 */
public class CombinationForgeRenderer extends SingleMachineRenderer<CombinationForgeBlockEntity> {

    public CombinationForgeRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    protected void draw(CombinationForgeBlockEntity p, float t) {
        boolean active = p.isWorking();
        boolean charged = p.rfActive();
        // Progress is forced to 0 while idle, so the core hides, the cubes show at full size and
        // the LEDs read zero.
        float prog = active ? p.progressFraction() : 0f;
        ItemStack in = p.getItems().getStackInSlot(0);
        // Illyrium colours need both the nugget in slot 0 and the upgrade; either alone keeps the
        // normal palette.
        boolean illyrium = in.m_150930_(ModItems.ILLYRIUM_NUGGET.get()) && p.hasIllyriumUpgrade();
        int glow = illyrium ? 1692592 : 11898111;
        int light = illyrium ? 9240550 : 11836646;
        int base = illyrium ? 1692592 : 7032739;

        // glowing corner rails along the base
        k.corners(0, 1.5f, 0, 16, 6, 16, glow, 0.55f + 0.45f * Mth.m_14031_(t * 2f));

        // input cubes, shrinking as the job progresses
        if ((p.isDemo() || !in.m_41619_()) && prog < 0.9f) {
            // Half-size shrinks from 0.65 at the start to a floor of 0.0325, reached near prog
            // 0.86. At prog 0.5 it is 0.45 × 0.65 = 0.2925. Height scales with it: 1.1 at the
            // start.
            float r = Math.max(0.05f, 1f - prog * 1.1f) * 0.65f;
            int sparks = 9;                           // 3x3 grid
            for (int i = 0; i < sparks; i++) {
                // Column is i % 3 and row is i / 3, 1.7 apart, so centres sit at x 6.25/7.95/9.65
                // and z 4.85/6.55/8.25.
                float px = 6.25f + (i % 3) * 1.7f;
                float pz = 4.85f + (i / 3) * 1.7f;
                k.glow(px - r, 8.5f, pz - r, px + r, 8.5f + 1.1f * r / 0.65f, pz + r,
                        light, 0.75f);
            }
        }

        // core that grows with progress and cools from hot orange toward the base colour
        if (prog > 0.1f) {
            float swell = 0.55f * (1f - prog);
            float rx = 2.2f * prog, rz = 1.5f * prog;
            k.glow(8 - rx, 8.5f, 6.5f - rz, 8 + rx, 8.5f + 1.4f * Math.max(0.1f, prog), 6.5f + rz,
                    Mth.m_14159_(Mth.m_14179_(swell, (base >> 16 & 255) / 255f, 1f),
                            Mth.m_14179_(swell, (base >> 8 & 255) / 255f, 0.69f),
                            Mth.m_14179_(swell, (base & 255) / 255f, 0.38f)),
                    1f);
        }

        // chasing lights up both columns
        for (int i = 0; i < 7; i++) {
            // floorMod keeps the index non-negative. Exactly one of the 7 lights per column is
            // lit, stepping 8 times per unit of t; idle lights all sit at 0.3.
            float f = (active && Math.floorMod((int) (t * 8f) + i, 7) == 0) ? 1f : 0.3f;
            k.glow(3.6f, 8.5f + i * 2.2f, 11.4f, 3.95f, 9.7f + i * 2.2f, 12.6f, glow, f);
            k.glow(12.05f, 8.5f + i * 2.2f, 11.4f, 12.4f, 9.7f + i * 2.2f, 12.6f, glow, f);
        }
        k.glow(7f, 26f, 11.4f, 9f, 27.6f, 12.6f, glow, 1f);

        // Lit count is 0 to 5; prog 0.5 rounds 2.5 up to 3.
        leds(5, 2f, 6.2f, -0.3f, 1.5f, 1f, Math.round(prog * 5), glow);
        k.glow(3.1f, 2.7f, -0.95f, 6.1f, 4.5f, -0.6f, p.hasIllyriumUpgrade() ? 1692592 : 2830392, 1f);
        k.glow(9.9f, 2.7f, -0.95f, 12.9f, 4.5f, -0.6f, p.hasRfUpgrade() ? 16765498 : 2830392, 1f);
        if (p.hasRfUpgrade()) capacitor(12.8f, 7f, 2f, 15f, 12f, 5f, charged, t);

        // bobbing press head
        float spd = 3f + prog * 6f;
        // At rest the head sits 1.6 up. While working it dips by up to 2.6 times the root of the
        // value's magnitude.
        float drop = active ? 1.6f - (float) Math.sqrt(Math.abs(Mth.m_14031_(t * spd))) * 2.6f : 1.6f;
        // Everything down to the matching pop moves with the head, including the ring, so the ring
        // rides the press.
        pose.m_85836_();
        pose.m_252880_(0f, drop, 0f);
        k.box(4.4f, 13f, 3.0f, 11.6f, 16f, 10f, MachineKit.Mat.PANEL);
        k.box(5.0f, 12.5f, 3.6f, 11.0f, 13f, 9.4f, MachineKit.Mat.HULL);
        k.box(3.6f, 14f, 10.0f, 12.4f, 15.4f, 12.4f, MachineKit.Mat.MID);
        k.box(6.6f, 16f, 5.0f, 9.4f, 17f, 8.0f, MachineKit.Mat.TRIM);
        k.glowWalls(4.6f, 12.6f, 3.2f, 11.4f, 12.9f, 9.8f, 0.5f, glow,
                active ? 0.6f + 0.4f * Mth.m_14031_(t * spd * 2f) : 0.4f);

        // spinning ring over the cap
        pose.m_85837_(8.0, 0.0, 6.5);
        pose.m_252781_(Axis.f_252436_.m_252961_(active ? t * 1.5f : 0f));
        k.glowWalls(-4.6f, 19f, -4.6f, 4.6f, 19.7f, 4.6f, 0.7f, glow, active ? 1f : 0.45f);
        pose.m_85849_();
    }
}
