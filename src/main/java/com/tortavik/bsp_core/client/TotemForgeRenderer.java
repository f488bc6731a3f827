package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.client.MeshDraw.Mat;
import com.tortavik.bsp_core.coin.CoinFactoryBlockEntity;
import com.tortavik.bsp_core.machine.MachineBlock;
import com.tortavik.bsp_core.machine.TotemForgeBlockEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * The Totem Forge as a formed machine: a base block at y = 0–10, a pillared middle
 * section with pipes, and a capital carrying the trough, the gate wheel, the stack
 * and the gauge, with the totem mould in the middle.
 *
 * <p>Two sources drive it:
 * <ul>
 *   <li>the real formed block entity (mould mask, metal, pour and set fractions);</li>
 *   <li>demo mode, which runs a self-driving 30-second loop.</li>
 * </ul>
 *
 * <p>The geometry is rotated about the block centre to the block's facing at render time.</p>
 */
public class TotemForgeRenderer extends MultiblockGhostRenderer<TotemForgeBlockEntity> {

    // Foundry palette.
    private static final int TQ        = 0x19D3B0; // totemite
    private static final int HOT       = 0xFFB347; // molten metal
    private static final int GOLD_CAST = 0xA6863C; // a set casting
    private static final int ORB       = 0x2EC4B6; // the moulded orb
    private static final int LAVA      = 0xFF7A3A; // furnace glow
    private static final int RF        = 0xFFD23A; // energy
    private static final int BLUE      = 0x3A8BFF; // input ports
    private static final int RED       = 0xD8322A; // valve wheels and indicators
    private static final int LAMP      = 0x8FE04A;
    private static final int DARK      = 0x101418;
    private static final int OFF       = 0x2A2F3A;
    private static final int COPPER    = 0xC87A3C;
    private static final int CERAMIC   = 0xC9CED8;
    private static final int STEAM     = 0xE8EEF7;

    /** The totem pieces as {@code {x0, y0, z0, x1, y1, z1}} boxes relative to the mould origin; index 7 is the orb. */
    static final float[][][] PIECES = {
        {{2, 0, 2, 14, 2, 14}},
        {{3, 2, 3, 8, 6, 11}},
        {{8, 2, 3, 13, 6, 11}},
        {{4, 6, 5, 12, 16, 10}},
        {{1, 8, 2, 4, 12, 9}, {2, 7, -1, 5, 13, 3}},
        {{12, 8, 2, 15, 12, 9}, {11, 7, -1, 14, 13, 3}},
        {{4, 16, 4, 12, 24, 12}},
        {{5, 7, -2, 11, 13, 4}},                                  // the orb
    };

    /** Rivet positions {x, y} on the front panel of the base. */
    private static final float[][] RIVETS = {{2.6F, 1.6F}, {28.8F, 1.6F}, {2.6F, 7.6F}, {28.8F, 7.6F}};

    /** Status lamp colours, in lamp order. */
    private static final int[] LAMPS = {LAMP, RF, TQ};

    /** Z centres of the two hearths on the west side of the base. */
    private static final float[] HEARTHS_Z = {8F, 24F};

    /** The four corner pillars. */
    private static final float[][] PILLARS = {{0, 0}, {28, 0}, {0, 28}, {28, 28}};

    /** Heights of the bands around the side pipes. */
    private static final float[] PIPE_BANDS = {12F, 24F, 36F};

    public TotemForgeRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /** What the casting floor shows this frame, derived once instead of threaded through eight methods. */
    private record Show(int mould, float metal, float pour, float set) {
        boolean done() { return set >= 1F; }
        boolean pouring() { return pour > 0F && pour < 1F; }

        /** A self-contained 30s loop for demo mode. */
        static Show demo(float t) {
            // p is the loop position as a percentage, so t = 15s gives p = 50: all eight pieces
            // placed, pour = 10/30 ≈ 0.33, set = 0 and metal = 1 - pour ≈ 0.67.
            float p     = (t % 30F) / 30F * 100F;
            int pieces  = Math.min(8, (int) (p / 5F));
            float pour  = Mth.m_14036_((p - 40F) / 30F, 0F, 1F);
            float set   = Mth.m_14036_((p - 70F) / 25F, 0F, 1F);
            // One more mask bit every 5%, so the mask is 0xFF from p = 40. Metal climbs from 0.3
            // to 1 over p 0–40 and then drains as the pour runs to p = 70. set is held below 1
            // until p = 95, so done() turns true only in the last 5% of the loop.
            return new Show((1 << pieces) - 1,
                    p < 40F ? 0.3F + 0.7F * p / 40F : 1F - pour,
                    pour,
                    p >= 95F ? 1F : Math.min(set, 0.999F));
        }
    }

    @Override
    public void m_6922_(TotemForgeBlockEntity c, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        super.m_6922_(c, partialTick, pose, buffers, light, overlay);

        // The ghost from the superclass is still drawn for an unformed machine; only the formed
        // detail is skipped.
        if (!c.isFormed() || c.m_58904_() == null) return;

        // Converts ticks to seconds, at 20 ticks per second.
        float t = AnimTime.ticks(partialTick) / 20F;
        Show s = c.isDemo() ? Show.demo(t)
                : new Show(c.mouldMask(), c.metalFraction(), c.pourFraction(), c.setFraction());

        boolean hot = c.isDemo() || c.fluidAmount() > 0;
        boolean rf  = c.rfActive();

        var above = LevelRenderer.m_109541_(c.m_58904_(), c.m_58899_().m_7494_());
        // A state without FACING is drawn as if it faced north, which is the unrotated (yaw 0)
        // layout.
        Direction facing = c.m_58900_().m_61138_(MachineBlock.FACING)
                ? c.m_58900_().m_61143_(MachineBlock.FACING) : Direction.NORTH;
        float yaw = switch (facing) {
            case SOUTH -> 180F; case EAST -> -90F; case WEST -> 90F; default -> 0F;
        };

        // Everything drawn from here on relies on this rotation and scale, so it must be popped at
        // the end of the method.
        pose.m_85836_();
        // Rotate to the facing about the block centre, then drop back to the corner origin.
        pose.m_85837_(0.5D, 0D, 0.5D);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_85837_(-0.5D, 0D, -0.5D);
        // Shift one block along -X and work in sixteenths of a block.
        pose.m_252880_(-1F, 0F, 0F);
        // From here on, one unit is 1/16 block, so the 32-unit base spans two blocks.
        pose.m_85841_(1F / 16F, 1F / 16F, 1F / 16F);

        MachineKit k = new MachineKit(pose, buffers, above);
        // Swings between 0.5 and 1.0, about once every two seconds.
        float pulse = 0.75F + 0.25F * Mth.m_14031_(t * 3F);

        bottom(k, buffers, c, s, t, hot, rf, pulse);
        hollow(k, s, pulse);
        top(k, pose, s, t, hot);
        mould(k, buffers, s);

        if (s.pouring()) {
            // The stream's lower end, 10 + pour·24, matches the top of the metal in the mould,
            // which sits 10 units up. At pour 0.5 it runs from 22 up to the spout at 34.3.
            float len = s.pour * 24F;
            // The falling stream, from the spout down to the rising metal.
            k.glow(15.4F, 10F + len, 15.4F, 16.6F, 34.3F, 16.6F, HOT, 1F);
        }
        // Steam rising from the mould while the casting sets.
        if (s.set > 0F && !s.done()) {
            for (int i = 0; i < 7; i++) {
                // Seven puffs are staggered by 1/7 of a cycle. Each rises 8 units and grows as it
                // fades, and all of them thin out as the casting sets.
                float ph = (t * 0.35F + i / 7F) % 1F;
                float px = 16F + Mth.m_14031_(i * 2.3F) * 5F;
                float pz = 16F + Mth.m_14089_(i * 1.7F) * 5F;
                float y = 30F + ph * 8F;
                float sz = 1F + ph * 1.5F;
                k.translucent(buffers, px - sz, y - sz, pz - sz, px + sz, y + sz, pz + sz,
                        STEAM, 0.45F * (1F - ph) * (1F - s.set * 0.6F));
            }
        }
        if (hot) {
            // Steam from the stack on the capital.
            for (int i = 0; i < 5; i++) {
                float ph = (t * 0.25F + i / 5F) % 1F;
                // The sway is scaled by the phase, so the puffs leave the stack mouth centred and
                // drift only as they rise.
                float px = 7F + Mth.m_14031_(i * 1.9F + t) * ph * 2F;
                float py = 55F + ph * 10F;
                float sz = 0.8F + ph * 1.6F;
                k.translucent(buffers, px - sz, py - sz, 25F - sz, px + sz, py + sz, 25F + sz,
                        STEAM, 0.35F * (1F - ph));
            }
        }

        pose.m_85849_();
    }

    /** The base: front panel, status lamps, furnace, side port, drive and hearths. */
    private static void bottom(MachineKit k, MultiBufferSource buffers, TotemForgeBlockEntity c,
                               Show s, float t, boolean hot, boolean rf, float pulse) {
        // Base block, its trim and the front panel.
        k.box(0F, 0F, 0F, 32F, 10F, 32F, Mat.HULL2);
        k.box(0F, 9.3F, 0F, 32F, 10F, 32F, Mat.TRIM);
        k.box(2F, 1F, -0.4F, 30F, 8.8F, 0F, Mat.HULL);
        for (float[] r : RIVETS) {
            k.box(r[0], r[1], -0.6F, r[0] + 0.6F, r[1] + 0.6F, -0.4F, Mat.MID);
        }
        k.glow(18.5F, 4.4F, -0.7F, 28.5F, 8.2F, -0.4F, s.done() ? LAMP : TQ, 0.75F + 0.25F * Mth.m_14031_(t * 3F));

        // Status lamps: mould complete, metal ready, pouring.
        for (int i = 0; i < 3; i++) {
            boolean on = switch (i) {
                // Lit only when at least eight mask bits are set, which includes the orb at bit 7.
                case 0 -> Integer.bitCount(s.mould) >= 8;
                // Also stays lit once pouring starts, since metal falls while it pours.
                case 1 -> s.metal >= 0.99F || s.pour > 0F;
                default -> s.pour > 0F;
            };
            k.glow(19.6F + i * 3.4F, 1.8F, -0.75F, 21.6F + i * 3.4F, 3.3F, -0.4F,
                    on ? LAMPS[i] : OFF, 1F);
        }

        // The furnace grille, flickering while hot.
        for (int i = 0; i < 3; i++) {
            k.glow(3.4F, 5.2F + i * 1.2F, -0.6F, 13.4F, 5.8F + i * 1.2F, -0.4F, LAVA,
                    hot ? 0.7F + 0.3F * Mth.m_14031_(t * 5F + i) : 0.25F);
        }
        k.glow(4.4F, 1.8F, -0.9F, 7.2F, 4.2F, -0.4F, RED, 0.8F);
        k.translucent(buffers, 3.9F, 1.4F, -1.7F, 7.7F, 4.6F, -0.4F, 0xBFE6FF, 0.28F);
        k.box(10F, 2F, -0.6F, 11.6F, 3.2F, -0.4F, Mat.TRIM);
        k.glow(10.4F, 3.2F, -1.5F, 11.2F, 4.6F, -0.8F, RED, 0.7F);

        // The side port, ringed in the colour of its side mode.
        k.box(32F, 1.5F, 17F, 32.4F, 8.8F, 24.5F, Mat.TRIM);
        k.glow(32.4F, 3F, 18.2F, 32.7F, 7.4F, 23.3F, DARK, 1F);
        int ring = portColour(c.getSide(Direction.m_122376_(0)));
        k.glow(32.6F, 7.4F, 18.2F, 32.85F, 7.9F, 23.3F, ring, pulse);
        k.glow(32.6F, 2.5F, 18.2F, 32.85F, 3.0F, 23.3F, ring, pulse);
        k.glow(32.6F, 3.0F, 17.7F, 32.85F, 7.4F, 18.2F, ring, pulse);
        k.glow(32.6F, 3.0F, 23.3F, 32.85F, 7.4F, 23.8F, ring, pulse);

        // The drive side: housing, coil, gearbox and its wheel.
        k.box(32F, 3.2F, 26.4F, 33.6F, 7.6F, 30.8F, Mat.TRIM);
        k.glow(33.6F, 3.4F, 26.6F, 34F, 7.4F, 30.6F, TQ, pulse);
        k.box(34F, 4.6F, 27.8F, 36F, 6.2F, 29.4F, Mat.MID); // gearbox housing
        // The drive wheel turns only while pouring, one unit of angle per second.
        wheel(k, 36.6F, 5.4F, 28.6F, s.pouring() ? t : 0F, true);

        // The hearths: heat and energy lamps with copper bands.
        for (float zc : HEARTHS_Z) {
            k.box(-0.4F, 1.5F, zc - 4.5F, 0F, 8.8F, zc + 4.5F, Mat.TRIM);
            k.glow(-0.8F, 6F, zc - 1.6F, -0.4F, 7.8F, zc + 1.6F, LAVA, hot ? pulse : 0.3F);
            k.glow(-0.8F, 2.4F, zc - 1.6F, -0.4F, 4.8F, zc + 1.6F, RF,
                    rf ? pulse : (c.hasRfUpgrade() ? 0.55F : 0.25F));
            k.glow(-1.1F, 2F, zc - 2.3F, -0.8F, 2.4F, zc + 2.3F, COPPER, 0.6F);
            k.glow(-1.1F, 4.8F, zc - 2.3F, -0.8F, 5.2F, zc + 2.3F, COPPER, 0.6F);
        }
    }

    /** The middle section: floor grating, corner pillars and side pipes. */
    private static void hollow(MachineKit k, Show s, float pulse) {
        // The floor plate and its grating slats.
        k.box(5F, 10F, 5F, 27F, 10.4F, 27F, Mat.MID);
        for (int i = 0; i < 5; i++) {
            k.box(5F, 10.4F, 7F + i * 4.4F, 27F, 10.6F, 7.8F + i * 4.4F, Mat.HULL);
        }
        // The four corner pillars with their collars.
        for (float[] p : PILLARS) {
            float x = p[0], z = p[1];
            k.box(x, 10F, z, x + 4F, 38F, z + 4F, Mat.TRIM);
            k.box(x - .2F, 10F, z - .2F, x + 4.2F, 11F, z + 4.2F, Mat.HULL);
            k.box(x - .2F, 37F, z - .2F, x + 4.2F, 38F, z + 4.2F, Mat.HULL);
            if (z == 0F) { // front pair — level windows
                k.glow(x + 1F, 11.5F, -0.25F, x + 3F, 36.5F, 0F, DARK, 1F);
                if (s.metal > 0.01F) {
                    // At metal 1 this reaches 36.2, just inside the window's top at 36.5.
                    k.glow(x + 1.3F, 11.8F, -0.4F, x + 2.7F, 11.8F + 24.4F * s.metal, -0.25F, HOT, pulse);
                }
            }
        }
        // Side pipes, west and east; the west one shows the metal level.
        k.box(-2.6F, 8F, 27F, -0.6F, 38F, 29F, Mat.MID);
        if (s.metal > 0.01F) {
            k.glow(-2.75F, 8F, 27.4F, -2.6F, 8F + 30F * s.metal, 28.6F, HOT, 0.6F);
        }
        k.box(32.6F, 8F, 27F, 34.6F, 38F, 29F, Mat.MID);
        // Bands around the pipes.
        for (float y : PIPE_BANDS) {
            k.box(32.3F, y - 0.3F, 26.7F, 34.9F, y + 0.3F, 29.3F, Mat.TRIM);
            k.box(-2.9F, y - 0.3F, 26.7F, -0.3F, y + 0.3F, 29.3F, Mat.TRIM);
        }
    }

    /** The capital: troughs, spout, gate wheel, stack and gauge. */
    private static void top(MachineKit k, PoseStack pose, Show s, float t, boolean hot) {
        // The capital block and its trims.
        k.box(0F, 38F, 0F, 32F, 48F, 32F, Mat.HULL2);
        k.box(0F, 38F, 0F, 32F, 38.7F, 32F, Mat.TRIM);
        k.box(0F, 47.3F, 0F, 32F, 48F, 32F, Mat.TRIM);
        // Trough windows on the front and east faces.
        k.glow(18F, 40F, -0.3F, 30F, 46F, 0F, DARK, 1F);
        k.glow(32F, 40F, 4F, 32.3F, 46F, 28F, DARK, 1F);
        if (s.metal > 0.01F) {
            // Standing metal behind the windows.
            float lvl = 40.4F + 5.2F * s.metal;
            float glow = 0.85F + 0.15F * Mth.m_14031_(t * 2F);
            k.glow(18.5F, 40.4F, -0.45F, 29.5F, lvl, -0.3F, HOT, glow);
            k.glow(32.3F, 40.4F, 4.5F, 32.45F, lvl, 27.5F, HOT, glow);
        }
        // Studs along the front.
        for (int i = 0; i < 6; i++) {
            k.box(2F + i * 5.2F, 46.4F, -0.5F, 2.6F + i * 5.2F, 47F, -0.3F, Mat.MID);
        }

        // The spout under the capital, lit while pouring.
        k.box(13.8F, 35F, 13.8F, 18.2F, 38F, 18.2F, Mat.PANEL);
        k.glow(14.9F, 34.3F, 14.9F, 17.1F, 35F, 17.1F, s.pouring() ? HOT : OFF, 1F);

        // The gate wheel — spinning while there is metal on the move.
        k.box(3F, 42.4F, -1F, 4F, 43.6F, 0F, Mat.MID);
        pose.m_85836_();
        pose.m_252880_(3.5F, 43F, -1.3F);
        pose.m_252781_(Axis.f_252403_.m_252961_(s.pouring() ? t * 2F : 0F));
        wheel(k, 0F, 0F, 0F, 0F, false);
        pose.m_85849_();

        // Roof slats.
        for (int i = 0; i < 3; i++) {
            k.box(2 + i * 4, 48F, 18F, 4.5F + i * 4, 48.6F, 23F, Mat.HULL);
        }
        // The stack, glowing at the mouth while hot.
        k.box(5.2F, 48F, 23.2F, 8.8F, 54F, 26.8F, Mat.HULL);
        k.box(4.6F, 54F, 22.6F, 9.4F, 54.6F, 27.4F, Mat.TRIM);
        if (hot) k.glow(5.8F, 53.9F, 23.8F, 8.2F, 54.05F, 26.2F, LAVA, 0.6F);

        // The gauge on the east pipe; its needle follows the metal level.
        k.box(34.6F, 28.6F, 26.6F, 35F, 31.4F, 29.4F, Mat.PANEL);
        // The needle's rotation is pushed and popped here so it does not carry over to the mould
        // drawn afterwards.
        pose.m_85836_();
        pose.m_252880_(35.1F, 30F, 28F);
        // The angle goes from -1.1 at empty to 1.1 at full, with a ±0.05 tremor while hot.
        pose.m_252781_(Axis.f_252529_.m_252961_(-1.1F + 2.2F * s.metal + (hot ? Mth.m_14031_(t * 9F) * 0.05F : 0F)));
        k.glow(-0.05F, -0.15F, -0.1F, 0.05F, 1.2F, 0.1F, RED, 1F);
        pose.m_85849_();
    }

    /** The mould pieces and the metal that rises in them. */
    private static void mould(MachineKit k, MultiBufferSource buffers, Show s) {
        // h is the metal height in mould units. 24 is the top of the tallest piece, so a pour of
        // 0.5 fills the mould up to 12. Once the casting is done, every piece shows full.
        float h = s.done() ? 24F : s.pour * 24F;
        // The colour reaches full gold at set ≈ 0.87 (1/1.15); the min keeps the blend factor
        // within 0–1.
        int metal = s.set > 0F ? mix(HOT, GOLD_CAST, Math.min(1F, s.set * 1.15F)) : HOT;
        // The shells stay opaque up to set 0.8 and fade to nothing at 1.0; set 0.9 gives 0.5.
        float fade = s.set > 0.8F ? 1F - (s.set - 0.8F) * 5F : 1F;

        for (int i = 0; i < PIECES.length; i++) {
            // Once the casting is done, every piece is drawn whatever the mask holds, and the
            // ceramic shells are left out.
            boolean old = s.done();
            if ((s.mould & (1 << i)) == 0 && !old) continue;
            for (float[] b : PIECES[i]) {
                // The mould origin is placed 8 units in on X and Z, so the 0–16 pieces sit on the
                // centre of the 32-unit footprint, standing on the floor at y = 10.
                float x0 = b[0] + 8F, y0 = b[1] + 10F, z0 = b[2] + 8F;
                float x1 = b[3] + 8F, y1 = b[4] + 10F, z1 = b[5] + 8F;
                if (i == 7) { // the orb
                    k.glow(x0, y0, z0, x1, y1, z1, ORB, 1F);
                } else {
                    // The metal rising inside the piece.
                    float top = Math.min(b[4], h);
                    if (top > b[1]) {
                        k.glow(x0, y0, z0, x1, top + 10F, z1, metal, s.set < 0.55F ? 1F : 0.8F);
                    }
                    // The ceramic mould shell, fading out as the casting sets.
                    if (!old && fade > 0F) {
                        k.translucent(buffers, x0 - .6F, y0 - .6F, z0 - .6F, x1 + .6F, y1 + .6F, z1 + .6F,
                                CERAMIC, 0.55F * fade);
                    }
                }
            }
        }
    }

    /** A valve wheel: two spokes and two rim bars; the X-facing one turns with the angle. */
    private static void wheel(MachineKit k, float x, float y, float z, float angle, boolean onX) {
        float r = 1.6F;
        float w = 0.28F;
        if (onX) {
            // A plane through the X axis, spanning Y and Z.
            float a = angle % 1.5707964F;
            float c = Mth.m_14089_(a) * r;
            float sn = Mth.m_14031_(a) * r;
            k.glow(x - w, y - c, z - sn, x + w, y + c, z + sn, RED, 0.7F);
            k.glow(x - w, y - sn, z - c, x + w, y + sn, z + c, RED, 0.7F);
            k.glow(x - w, y - r, z - r, x + w, y - r + w, z + r, RED, 0.7F);
            k.glow(x - w, y + r - w, z - r, x + w, y + r, z + r, RED, 0.7F);
        } else {
            k.glow(x - r, y - w, z - w, x + r, y + w, z + w, RED, 0.7F);
            k.glow(x - w, y - r, z - w, x + w, y + r, z + w, RED, 0.7F);
            k.glow(x - r, y - r, z - w, x - r + w, y + r, z + w, RED, 0.7F);
            k.glow(x + r - w, y - r, z - w, x + r, y + r, z + w, RED, 0.7F);
        }
    }

    /** Linearly blend two packed RGB colours. */
    private static int mix(int a, int b, float f) {
        // The blend is done per channel and rounded. For HOT to GOLD_CAST at f = 0.5, red is 255 +
        // (166 − 255)·0.5 = 210.5, which rounds to 211. The result carries no alpha byte.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
        return (r << 16) | (g << 8) | bl;
    }

    /** A face's port colour — input blue, output orange, both TQ, otherwise grey. */
    private static int portColour(CoinFactoryBlockEntity.SideMode mode) {
        // A null mode throws here, as switching on a null enum does.
        return switch (mode) {
            case INPUT  -> BLUE;
            case OUTPUT -> 0xFF8A3A;
            case BOTH   -> TQ;
            default     -> 0x565C6B;
        };
    }
}
