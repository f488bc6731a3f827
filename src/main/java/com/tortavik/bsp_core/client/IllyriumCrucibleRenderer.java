package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.coin.CoinFactoryBlockEntity;
import com.tortavik.bsp_core.machine.IllyriumCrucibleBlockEntity;
import com.tortavik.bsp_core.machine.MachineBlock;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * The formed Illyrium Crucible: four corner pillars whose fuel glow tracks
 * the tank, side ports lit in their mode colour, a central chamber whose
 * melt rises with progress, and an agitator and rings that turn while it
 * works.
 */
public class IllyriumCrucibleRenderer
        extends MultiblockGhostRenderer<IllyriumCrucibleBlockEntity> {

    /** A port face in its mode colour, or the neutral. */
    private static int portColour(CoinFactoryBlockEntity.SideMode mode) {
        return switch (mode) {
            case INPUT -> 0x3A8BFF;
            case OUTPUT -> 0xFF8A3A;
            case BOTH -> TQ;
            default -> 0x565C6B;
        };
    }

    public IllyriumCrucibleRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    private static final int TQ = 0x19D3B0;
    private static final int DIRTY = 0x4F7A6A;
    private static final int LAVA = 0xFF7A1A;
    private static final int RF = 0xFFD23A;
    private static final int SCREEN = 0x0C1116;
    private static final int OFF = 0x2B3038;

    @Override
    public void m_6922_(IllyriumCrucibleBlockEntity c, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // The ghost is drawn first; a machine that is unformed or has no level gets nothing more.
        super.m_6922_(c, partialTick, pose, buffers, light, overlay);
        if (!c.isFormed() || c.m_58904_() == null) return;
        float t = AnimTime.ticks(partialTick) / 20f;
        boolean working = c.isWorking();
        float p = c.progressFraction();
        // Demo machines show a fixed three-quarter tank; zero capacity reads as empty instead of
        // dividing by zero, and an overfull tank clamps to 1.
        float fuel = c.isDemo() ? 0.75f :
                c.fluidCapacity() <= 0 ? 0f : Math.min(1f, (float) c.fluidAmount() / c.fluidCapacity());
        boolean rf = c.rfActive();
        int fuelColour = rf ? RF : LAVA;
        int melt = c.isAlloying() ? TQ : DIRTY;

        Direction facing = c.m_58900_().m_61138_(MachineBlock.FACING)
                ? c.m_58900_().m_61143_(MachineBlock.FACING) : Direction.NORTH;
        // Rotation is about the block centre, so the model turns in place; any facing but the
        // three listed uses north's 0°.
        float yRot = switch (facing) {
            case EAST -> -90; case SOUTH -> 180; case WEST -> 90; default -> 0;
        };
        pose.m_85836_();
        pose.m_85837_(0.5, 0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(yRot));
        pose.m_85837_(-0.5, 0, -0.5);
        // The whole 3×3 machine is drawn at block-model scale, shifted one
        // block towards -X.
        pose.m_252880_(-1f, 0, 0);
        pose.m_85841_(1/16f, 1/16f, 1/16f);

        MachineKit k = new MachineKit(pose, buffers, light);

        // ---- the base (span 48 model px = three blocks) ----
        // Base slab, trim plates and glowing corners.
        k.box(0, 0, 0, 48, 6, 48, MachineKit.Mat.HULL2);
        k.plates(0, 0.6f, 0, 48, 5.4f, 48, 1.4f, MachineKit.Mat.MID);
        k.corners(0, 0, 0, 48, 6, 48, TQ, 0.6f + 0.4f * Mth.m_14031_(t * 2f));

        // ---- the four corner pillars: rings, vents, and fuel glow ----
        float[][] py = {{3.5f, 3.5f}, {35.5f, 3.5f}, {3.5f, 35.5f}, {35.5f, 35.5f}};
        float sp = 0.7f + 0.3f * Mth.m_14031_(t * 3f);
        // Without the RF upgrade the upper sockets hold a steady dim 0.3.
        float rfGlow = c.hasRfUpgrade() ? sp : 0.3f;
        for (float[] q : py) {
            float x = q[0], z = q[1];
            k.box(x, 6, z, x + 9, 40, z + 9, MachineKit.Mat.HULL);
            k.box(x + 0.5f, 40, z + 0.5f, x + 8.5f, 42, z + 8.5f, MachineKit.Mat.PANEL);
            // Glowing cap.
            k.glow(x + 2.5f, 42, z + 2.5f, x + 6.5f, 43, z + 6.5f, TQ, 1f);
            // Three trim rings.
            for (float ly : new float[]{14, 22, 30}) {
                k.box(x - 0.3f, ly, z - 0.3f, x + 9.3f, ly + 1, z + 9.3f, MachineKit.Mat.TRIM);
            }
            // The vent faces on the two outer sides.
            float fz = z < 24 ? z - 0.5f : z + 9f;
            float fx = x < 24 ? x - 0.5f : x + 9f;
            k.box(x + 2.4f, 8, fz, x + 6.6f, 38, fz + 0.5f, MachineKit.Mat.HULL2);
            k.box(fx, 8, z + 2.4f, fx + 0.5f, 38, z + 6.6f, MachineKit.Mat.HULL2);
            // The fuel inside, rising as the tank fills.
            float top = 8.6f + 28.8f * fuel;
            // Adding x puts the pillars out of step, so they do not pulse together.
            float pulse = 0.75f + 0.25f * Mth.m_14031_(t * 3f + x);
            if (fuel > 0.01f) {
                // The glow sits 0.3 px further out than the vent, so the two faces never share a
                // plane.
                float gz = z < 24 ? fz - 0.3f : fz + 0.3f;
                float gx = x < 24 ? fx - 0.3f : fx + 0.3f;
                k.glow(x + 3f, 8.6f, gz, x + 6f, top, gz + 0.5f, fuelColour, pulse);
                k.glow(gx, 8.6f, z + 3f, gx + 0.5f, top, z + 6f, fuelColour, pulse);
            }
            // Two lit sockets per outer side: the lower in the lava colour,
            // the upper in the RF colour, dim without the RF upgrade.
            float cx = x + 4.5f, cz = z + 4.5f;
            // Socket boxes span from the pillar's outer face to the machine edge at 0 or 48, and
            // the glow sits 0.3 px past that edge.
            float z0 = z < 24 ? 0 : z + 9f, z1 = z < 24 ? z : 48f, zg = z < 24 ? -0.3f : 48f;
            float x0 = x < 24 ? 0 : x + 9f, x1 = x < 24 ? x : 48f, xg = x < 24 ? -0.3f : 48f;
            for (int layer = 0; layer < 2; layer++) {
                // Lower socket at 24 px, upper at 40 px.
                float cy = 24 + 16 * layer;
                int colour = layer == 0 ? LAVA : RF;
                float a = layer == 0 ? sp : rfGlow;
                k.box(cx - 3.5f, cy - 3.5f, z0, cx + 3.5f, cy + 3.5f, z1, MachineKit.Mat.TRIM);
                k.glow(cx - 2.3f, cy - 2.3f, zg, cx + 2.3f, cy + 2.3f, zg + 0.3f, colour, a);
                k.box(x0, cy - 3.5f, cz - 3.5f, x1, cy + 3.5f, cz + 3.5f, MachineKit.Mat.TRIM);
                k.glow(xg, cy - 2.3f, cz - 2.3f, xg + 0.3f, cy + 2.3f, cz + 2.3f, colour, a);
            }
        }

        // ---- the side ports on +X and -X, lit in their mode colour ----
        k.box(44.5f, 19, 18, 47.4f, 29, 30, MachineKit.Mat.HULL2);
        k.box(47.4f, 20.5f, 20.5f, 48, 27.5f, 27.5f, MachineKit.Mat.TRIM);
        k.glow(48, 21.7f, 21.7f, 48.3f, 26.3f, 26.3f,
                portColour(c.getSide(Direction.m_122376_(0))), sp);
        k.box(0, 20.5f, 20.5f, 0.6f, 27.5f, 27.5f, MachineKit.Mat.TRIM);
        k.glow(-0.3f, 21.7f, 21.7f, 0, 26.3f, 26.3f,
                portColour(c.getSide(Direction.m_122376_(1))), sp);
        // The fuel lanes crossing the floor towards the chamber.
        float cp = fuel > 0.01f ? 0.55f + 0.2f * Mth.m_14031_(t * 3f) : 0.15f;
        k.glow(10, 6, 22, 15, 9, 26, fuelColour, cp);
        k.glow(33, 6, 22, 38, 9, 26, fuelColour, cp);
        k.glow(22, 6, 10, 26, 9, 15, fuelColour, cp);
        k.glow(22, 6, 33, 26, 9, 38, fuelColour, cp);

        // ---- the central chamber: legs, base plate, walls and hoops ----
        for (float[] l : new float[][]{{15, 15}, {31, 15}, {15, 31}, {31, 31}}) {
            k.box(l[0], 6, l[1], l[0] + 2, 12, l[1] + 2, MachineKit.Mat.TRIM); // legs over the floor
        }
        k.box(14, 12, 14, 34, 14, 34, MachineKit.Mat.MID);     // base plate
        k.walls(14, 14, 14, 34, 28, 34, 2f, MachineKit.Mat.PANEL);
        for (float gy : new float[]{16, 21, 26}) {             // hoops
            k.walls(13.5f, gy, 13.5f, 34.5f, gy + 1.2f, 34.5f, 0.5f, MachineKit.Mat.HULL);
        }
        // A glowing band around the chamber.
        k.glowWalls(13.3f, 18.4f, 13.3f, 34.7f, 19.2f, 34.7f, 0.4f, TQ,
                0.6f + 0.4f * Mth.m_14031_(t * 2f));
        // The melt, rising with progress, coloured by whether it is alloying.
        float level = working ? 0.15f + 0.8f * p : 0.1f;
        k.glow(16.2f, 14.2f, 16.2f, 31.8f, 14.2f + 13.2f * level, 31.8f, melt,
                working ? 0.8f + 0.2f * Mth.m_14031_(t * 3f) : 0.45f);

        // ---- the top frame over the pillars, with a pulsing beacon ----
        k.box(3, 43, 6, 45, 46, 10, MachineKit.Mat.HULL2);
        k.box(3, 43, 38, 45, 46, 42, MachineKit.Mat.HULL2);
        k.box(6, 43, 10, 10, 46, 38, MachineKit.Mat.HULL2);
        k.box(38, 43, 10, 42, 46, 38, MachineKit.Mat.HULL2);
        k.box(21, 43, 10, 27, 46, 38, MachineKit.Mat.HULL2);
        k.box(20, 46, 20, 28, 49, 28, MachineKit.Mat.TRIM);
        float dome = 0.5f + 0.5f * Mth.m_14031_(t * 4f);
        k.glow(22.5f, 49, 22.5f, 25.5f, 51, 25.5f, TQ, 0.3f + 0.7f * dome);

        // The front control panel and its screen.
        k.box(17, 6, -2, 31, 18, 2.5f, MachineKit.Mat.HULL);
        k.box(18, 7, -2.5f, 30, 17, -2, MachineKit.Mat.PANEL);
        k.glow(19, 9.5f, -2.9f, 29, 15.5f, -2.5f, SCREEN, 1f);

        // ---- the progress bar on the screen ----
        if (working) {
            // The bar grows to 8.8 px wide at full progress.
            k.glow(19.6f, 11.2f, -3.1f, 19.6f + 8.8f * p, 13, -2.9f, TQ, 1f);
        }
        for (int i = 0; i < 5; i++) {    // five progress lights above it
            // Math.round rounds halves up, so p = 0.5 lights three lights and p = 0.1 lights one;
            // none are lit while idle.
            boolean slotLit = i < Math.round(p * 5) && working;
            k.glow(19.6f + i * 1.9f, 14, -3.1f, 20.8f + i * 1.9f, 15.1f, -2.9f,
                    slotLit ? TQ : OFF, 1f);
        }

        // ---- the module on the -X face ----
        k.box(0.6f, 20, 18, 4.6f, 28, 30, MachineKit.Mat.HULL2);
        k.box(0, 27, 17.4f, 5.2f, 28.5f, 30.6f, MachineKit.Mat.TRIM);
        k.glow(1.2f, 28.5f, 19, 4, 29, 29, TQ, 0.6f);
        // The module low on the +X side.
        k.box(47, 6, 18, 52, 9, 30, MachineKit.Mat.MID);
        k.box(51.4f, 9, 18, 52, 11, 30, MachineKit.Mat.TRIM);
        k.glow(47, 8.8f, 17.5f, 52, 9.1f, 18, TQ, 1f);

        // ---- the RF unit, when the upgrade is fitted ----
        if (c.hasRfUpgrade()) {
            k.box(32.5f, 6, -1.5f, 37, 15, 2.5f, MachineKit.Mat.HULL2);
            for (float seg : new float[]{0.25f, 0.5f, 0.75f}) {
                k.glow(32.3f, 6 + 9 * seg - 0.4f, -1.7f, 37.2f, 6 + 9 * seg + 0.4f, 2.7f, RF,
                        rf ? 0.5f + 0.5f * Mth.m_14031_(t * 6f + seg * 9f) : 0.3f);
            }
        }

        // ---- the agitator, spinning while working ----
        pose.m_85836_();
        pose.m_252880_(24, 0, 24);
        if (working) pose.m_252781_(Axis.f_252436_.m_252961_(t * 1.8f));
        k.box(-1, 17, -1, 1, 43, 1, MachineKit.Mat.TRIM);
        k.box(-6.5f, 17, -0.6f, 6.5f, 19.4f, 0.6f, MachineKit.Mat.MID);
        k.box(-0.6f, 17, -6.5f, 0.6f, 19.4f, 6.5f, MachineKit.Mat.MID);
        pose.m_85849_();

        // Two counter-rotating glowing rings over the chamber.
        float glow = working ? 1f : 0.4f;
        pose.m_85836_();
        // The upper ring bobs ±0.6 px even when idle.
        pose.m_252880_(24, 0.6f * Mth.m_14031_(t * 1.3f), 24);
        pose.m_252781_(Axis.f_252436_.m_252961_(working ? t * 0.9f : 0f));
        k.glowWalls(-11.5f, 31, -11.5f, 11.5f, 32.2f, 11.5f, 1.2f, TQ, glow);
        pose.m_85849_();
        pose.m_85836_();
        pose.m_252880_(24, 0, 24);
        // Idle, the rings rest 0.6 rad apart instead of lining up.
        pose.m_252781_(Axis.f_252436_.m_252961_(working ? -t * 1.4f : 0.6f));
        k.glowWalls(-10.5f, 34, -10.5f, 10.5f, 34.8f, 10.5f, 0.8f, TQ, glow * 0.9f);
        pose.m_85849_();

        // Pops the push made before the facing turn.
        pose.m_85849_();
    }
}
