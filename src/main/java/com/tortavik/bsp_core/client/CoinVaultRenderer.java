package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.vault.CoinVaultBlockEntity;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * The meshed vault cell. A kit of boxes: a hull shell over the whole multiblock box, trim
 * along its edges, a roof plate over a gold glow, and the door face broken into window
 * panels, each with a small plate and a blinking teal light, over a gold glow panel.
 */
public class CoinVaultRenderer implements BlockEntityRenderer<CoinVaultBlockEntity> {
    /** Coin gold, for the roof and door-face glow. */
    private static final int GOLD = 0xB8922A;

    /** Teal for the panel lights. */
    private static final int KEY = 0x19D3B0;

    public CoinVaultRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(CoinVaultBlockEntity vault, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // A level is needed both to draw and for the light lookup below, so nothing is drawn
        // without one.
        if (vault.m_58904_() == null || !vault.drawsBox()) return;

        Direction door = vault.door();
        boolean alongX = door.m_122434_() == Direction.Axis.Z; // width runs along the door face
        // w is always the extent along the door face and d the depth away from it: X then Z for a
        // north or south door, Z then X otherwise.
        int w = alongX ? vault.boxX() : vault.boxZ();
        int d = alongX ? vault.boxZ() : vault.boxX();
        int h = vault.boxY();
        // Sizes in pixels, 16 per block: a box 3 wide, 2 high and 4 deep gives W 48, H 32, D 64.
        float W = w * 16f, H = h * 16f, D = d * 16f;

        BlockPos p = vault.m_58899_();
        // Light is sampled from the block just in front of the door, at mid height.
        double cx = p.m_123341_() + vault.boxX() / 2.0, cz = p.m_123343_() + vault.boxZ() / 2.0;
        // For a box 3 wide with the door on +X, x lands at p.x + 1.5 + 2.0 = p.x + 3.5, inside the
        // first block past that face.
        BlockPos front = BlockPos.m_274561_(
            cx + door.m_122429_() * (vault.boxX() / 2.0 + 0.5),
            p.m_123342_() + h / 2.0,
            cz + door.m_122431_() * (vault.boxZ() / 2.0 + 0.5));
        int lit = LevelRenderer.m_109541_(vault.m_58904_(), front);

        // Turns the local door side, z = 0, toward the door; north gets no turn.
        float yRot = switch (door) {
            case SOUTH -> 180; case EAST -> -90; case WEST -> 90; default -> 0;
        };
        pose.m_85836_();
        pose.m_85837_(vault.boxX() / 2.0, 0, vault.boxZ() / 2.0);
        pose.m_252781_(Axis.f_252436_.m_252977_(yRot));
        // This offset uses w and d, the extents after the turn, so the turned box lands back on
        // the multiblock's footprint.
        pose.m_85837_(-w / 2.0, 0, -d / 2.0);
        pose.m_85841_(1 / 16f, 1 / 16f, 1 / 16f);

        MachineKit k = new MachineKit(pose, buffers, lit);
        float t = AnimTime.ticks(partialTick) / 20f;

        // The cell's box, stripped to a shell: only the outer layer of cells is drawn, and
        // the door-side layer starts slightly in so the panels sit in front of it.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) for (int z = 0; z < d; z++) {
            // Interior cells are skipped. With w, h or d at 1 or 2, every cell is on the boundary.
            if (x == 0 || x == w - 1 || y == 0 || y == h - 1 || z == 0 || z == d - 1) {
                k.box(x * 16, y * 16, z == 0 ? 0.6f : z * 16, x * 16 + 16, y * 16 + 16, z * 16 + 16, MachineKit.Mat.HULL2);
            }
        }
        // Trim along the box's edges, pushed slightly out past the hull.
        float e = 0.12f;
        for (float x : new float[]{-e, W - 1f + e}) {
            for (float y : new float[]{-e, H - 1f + e})
                k.box(x, y, 0.4f, x + 1, y + 1, D + e, MachineKit.Mat.TRIM);
            k.box(x, 0, 0.4f, x + 1, H, 1.4f, MachineKit.Mat.TRIM);
            k.box(x, 0, D - 1f + e, x + 1, H, D + e, MachineKit.Mat.TRIM);
        }
        for (float y : new float[]{-e, H - 1f + e}) {
            k.box(0, y, 0.4f, W, y + 1, 1.4f, MachineKit.Mat.TRIM);
            k.box(0, y, D - 1f + e, W, y + 1, D + e, MachineKit.Mat.TRIM);
        }
        // Roof plate over a gold glow.
        k.glow(2, H, 2, W - 2, H + 0.3f, D - 2, GOLD, 0.9f);
        k.box(3, H, 3, W - 3, H + 0.4f, D - 3, MachineKit.Mat.HULL);

        // The door face: one flat gold glow panel floated just proud of it.
        k.glow(1.5f, 1.5f, -0.2f, W - 1.5f, H - 1.5f, 0.6f, GOLD, 0.9f);

        // Window panels over the door face, two per block each way, in a checker of
        // materials, each with a small plate and a blinking light.
        float cw = (W - 6f) / (w * 2), ch = (H - 6f) / (h * 2);
        // Example: 3 by 2 blocks give six columns of cw = (48 - 6) / 6 = 7 px and four rows of ch
        // = (32 - 6) / 4 = 6.5 px, inside a 3 px margin.
        for (int i = 0; i < w * 2; i++) for (int j = 0; j < h * 2; j++) {
            float x = 3f + i * cw, y = 3f + j * ch;
            k.box(x + 0.4f, y + 0.4f, -1f, x + cw - 0.4f, y + ch - 0.4f, 0.6f, ((i + j) % 2 == 0) ? MachineKit.Mat.MID : MachineKit.Mat.HULL);
            k.box(x + cw / 2 - 1.2f, y + ch - 2.2f, -1.5f, x + cw / 2 + 1.2f, y + ch - 1.4f, -1f, MachineKit.Mat.PANEL);
            // The phase (i * 7 + j) * 1.7 keeps neighbours out of step. A sine above -0.6 holds
            // the light on for about 70% of each cycle of roughly 3.1 s.
            boolean on = Mth.m_14031_(t * 2f + (i * 7 + j) * 1.7f) > -0.6f;
            k.glow(x + cw / 2 - 0.5f, y + 1.4f, -1.3f, x + cw / 2 + 0.5f, y + 2.4f, -1f, KEY, on ? 1f : 0.25f);
        }
        pose.m_85849_();
    }

    @Override public int m_142163_() { return 64; }
}
