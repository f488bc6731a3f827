package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.shield.LeadLinedChestBlock;
import com.tortavik.bsp_core.shield.LeadLinedChestBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Renders the lead-lined chest's animated lid, a swaying gauge needle on
 * the front of single and left-half chests, and a full-bright band on the
 * lid: green while closed and idle, amber while open or in use.
 */
public class LeadLinedChestRenderer implements BlockEntityRenderer<LeadLinedChestBlockEntity> {

    /** Lid models for single, left and right chests. */
    public static final ResourceLocation LID = new ResourceLocation("bsp_core", "block/lead_lined_chest_lid");
    /**
     * One lid model per chest type, chosen on line 267.
     */
    public static final ResourceLocation LID_LEFT = new ResourceLocation("bsp_core", "block/lead_lined_chest_lid_left");
    public static final ResourceLocation LID_RIGHT = new ResourceLocation("bsp_core", "block/lead_lined_chest_lid_right");

    /* legend: band green, band amber, needle */
    private static final int GREEN = 0xFF58F29A;
    private static final int AMBER = 0xFFF2B544;
    private static final int NEEDLE = 0xFFC0392B;

    // plain white sprite, tinted per vertex
    private static final ResourceLocation WHITE = new ResourceLocation("bsp_core", "block/lead_chest_white");

    /* gauge needle pivot on the front face, in 1/16 block units */
    private static final float GAUGE_SINGLE_X = 4f;
    private static final float GAUGE_LEFT_X = 4.333333f;
    private static final float GAUGE_Y = 7.6f;

    public LeadLinedChestRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    /** Facing → Y rotation. */
    private static float yRot(Direction facing) {
        return switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
    }

    /** Emits a tinted quad with both windings and flipped normals, so it
     *  shows from either side. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, float[][] quad,
                             TextureAtlasSprite sprite, int argb, int light,
                             float nx, float ny, float nz) {
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Every vertex samples one point of the white sprite, so the colour comes from the tint
        // alone.
        float u = sprite.m_118367_(8), v = sprite.m_118393_(8);
        for (int pass = 0; pass < 2; pass++) {
            // The reversed pass also flips the normal, so each side is lit as if facing out.
            float k = pass == 0 ? 1f : -1f;
            for (int i = 0; i < 4; i++) {
                float[] p = quad[pass == 0 ? i : 3 - i];
                vc.m_252986_(pose.m_252922_(), p[0], p[1], p[2]).m_6122_(r, g, b, a)
                        .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                        .m_252939_(pose.m_252943_(), nx * k, ny * k, nz * k).m_5752_();
            }
        }
    }

    /**
     * A horizontal quad at height y with an upward normal. All inputs are in 1/16 block.
     */
    private static void flat(VertexConsumer vc, PoseStack.Pose pose, TextureAtlasSprite sprite,
                             float x0, float z0, float x1, float z1, float y, int argb, int light) {
        quad(vc, pose, new float[][]{
                {x0 / 16f, y / 16f, z0 / 16f}, {x0 / 16f, y / 16f, z1 / 16f},
                {x1 / 16f, y / 16f, z1 / 16f}, {x1 / 16f, y / 16f, z0 / 16f}},
                sprite, argb, light, 0f, 1f, 0f);
    }

    /** Packs the brighter block and the brighter sky light of two packed
     *  light values. */
    private static int brighter(int a, int b) {
        // Block and sky light are maxed separately, so the result may match neither input. For
        // example, (block 12, sky 3) and (block 4, sky 15) give (12, 15).
        return LightTexture.m_109885_(
                Math.max(LightTexture.m_109883_(a), LightTexture.m_109883_(b)),
                Math.max(LightTexture.m_109894_(a), LightTexture.m_109894_(b)));
    }

    @Override
    public void m_6922_(LeadLinedChestBlockEntity chest, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = chest.m_58900_();
        if (chest.m_58904_() == null || !state.m_61138_(LeadLinedChestBlock.TYPE)) return;

        Direction facing = state.m_61143_(LeadLinedChestBlock.FACING);
        ChestType type = state.m_61143_(LeadLinedChestBlock.TYPE);

        // light from above and in front of the chest
        BlockPos p = chest.m_58899_();
        int lit = brighter(LevelRenderer.m_109541_(chest.m_58904_(), p.m_7494_()),
                LevelRenderer.m_109541_(chest.m_58904_(), p.m_121945_(facing)));

        VertexConsumer vc = buffers.m_6299_(Sheets.m_110790_());
        // WHITE is looked up on the same atlas the lid uses, so the lid and the tinted quads share
        // one buffer.
        TextureAtlasSprite white = Minecraft.m_91087_()
                .m_91304_().m_119428_(InventoryMenu.f_39692_).m_118316_(WHITE);
        // halves of a double chest skip the band along their shared side
        boolean westOut = type != ChestType.RIGHT;
        boolean eastOut = type != ChestType.LEFT;

        pose.m_85836_();
        pose.m_85837_(0.5, 0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot(facing)));
        pose.m_85837_(-0.5, 0, -0.5);

        // Only SINGLE and LEFT get a gauge, so a double chest shows one needle.
        if (type != ChestType.RIGHT) {
            float gx = type == ChestType.SINGLE ? GAUGE_SINGLE_X : GAUGE_LEFT_X;
            // Ticks become seconds. The packed position adds a phase of -6..6 seconds, since %
            // keeps the sign of a negative value, so neighbouring gauges don't swing together.
            float t = AnimTime.ticks(partialTick) / 20f + p.m_121878_() % 7; // offset by position
            // a slow swing with a small fast flutter on it
            float angle = -0.6f + 0.15f * (float) Math.sin(t * 0.7) + 0.02f * (float) Math.sin(t * 5.3);
            pose.m_85836_();
            // The needle pivot is pushed 0.05/16 block toward negative z from the face plane.
            pose.m_85837_(gx / 16f, GAUGE_Y / 16f, -0.003125);
            pose.m_252781_(Axis.f_252403_.m_252961_(angle));
            quad(vc, pose.m_85850_(), new float[][]{
                    {-0.12f / 16f, 0, 0}, {-0.12f / 16f, 1.15f / 16f, 0},
                    {0.12f / 16f, 1.15f / 16f, 0}, {0.12f / 16f, 0, 0}},
                    white, NEEDLE, lit, 0f, 0f, -1f);
            pose.m_85849_();
        }

        // Cubic ease-out: open becomes 1 - (1 - o)^3. For example, o = 0.5 gives 0.875, so the lid
        // moves fast at first and slows near the top.
        float open = chest.openness(partialTick);
        open = 1f - open;
        open = 1f - open * open * open;
        // lid hinge at y = 10/16, z = 15/16
        pose.m_252880_(0f, 0.625f, 15f / 16f);
        pose.m_252781_(Axis.f_252529_.m_252961_(open * (float) Math.PI / 2f));
        pose.m_252880_(0f, -0.625f, -15f / 16f);

        BakedModel lid = Minecraft.m_91087_().m_91304_().getModel(
                type == ChestType.SINGLE ? LID : type == ChestType.LEFT ? LID_LEFT : LID_RIGHT);
        Minecraft.m_91087_().m_91289_().m_110937_().renderModel(
                pose.m_85850_(), vc, state, lid, 1f, 1f, 1f, lit, packedOverlay, ModelData.EMPTY, null);

        // band on the lid: green while closed and idle, amber while open or in use
        int colour = chest.openCount() > 0 || open > 0.01f ? AMBER : GREEN;
        // The band is drawn after the lid rotation, so it rides on the lid.
        float y = 14.25f;
        // On the shared side the strips run to the block edge (0 or 16) to meet the other half.
        // Otherwise they stop at 4.4..11.6, where the side strips begin.
        float lx0 = westOut ? 4.4f : 0f;
        float lx1 = eastOut ? 11.6f : 16f;
        PoseStack.Pose at = pose.m_85850_();
        // 0x00F000F0 draws the band at full brightness whatever the light sampled at line 229.
        flat(vc, at, white, lx0, 2.7f, lx1, 3.0f, y, colour, 0x00F000F0);
        flat(vc, at, white, lx0, 13.0f, lx1, 13.3f, y, colour, 0x00F000F0);
        if (westOut) flat(vc, at, white, 2.7f, 4.4f, 3.0f, 11.6f, y, colour, 0x00F000F0);
        if (eastOut) flat(vc, at, white, 13.0f, 4.4f, 13.3f, 11.6f, y, colour, 0x00F000F0);

        pose.m_85849_();
    }
}
