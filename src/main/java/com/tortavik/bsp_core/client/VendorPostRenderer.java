/*
 * Draws a vendor post's block entity: a small panel on the back wall, turned to match the block's
 * FACING property, and, once the post is assigned, an entity standing on top of the block. The
 * panel blinks red while the post is unassigned and shows dark when it is assigned but not OPEN.
 * Drawing stops after the panel if the post is unassigned or no entity could be built. The figure
 * is built from the post's mob id and NBT string and reused until either changes. Before each draw
 * its body is set to face out of the block, its head toward a nearby local player, and its tick
 * count to the animation clock.
 */
package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.shop.VendorPostBlock;
import com.tortavik.bsp_core.shop.VendorPostBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * A vendor figure standing on an assigned vendor post, with a small panel on the
 * back wall. The figure is a real {@link Entity} whose tick count follows the
 * frame clock; its head turns toward the local player when they are within six
 * blocks.
 */
public class VendorPostRenderer implements BlockEntityRenderer<VendorPostBlockEntity> {

    private static final int RED = 0xFFE24B3B;
    private static final int DARK = 0xFF1A1D24;

    /**
     * One cached entity and the "mob|nbt" key it was built from; only one is held at a time, so
     * drawing a post with a different key rebuilds it.
     */
    private Entity figure;
    private String figureKey = "";

    public VendorPostRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Degrees about the vertical axis for each horizontal facing; NORTH, and any other value,
     * gives 0.
     */
    private static float yRot(Direction facing) {
        return switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
    }

    /**
     * Returns the cached entity, rebuilding it when nothing is cached or the key differs from the
     * last build.
     */
    private Entity figure(VendorPostBlockEntity be) {
        String key = be.mob + "|" + be.mobNbt;
        if (figure == null || !figureKey.equals(key)) {
            // The figure is cleared before the key is updated, so an unknown id, an unparsable id
            // or a missing level leaves it null, and the null check above makes the next call try
            // again.
            figure = null;
            figureKey = key;
            ResourceLocation id = ResourceLocation.m_135820_(be.mob);
            EntityType<?> type = id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (type != null && be.m_58904_() != null) {
                Entity e = type.m_20615_(be.m_58904_());
                if (e != null && !be.mobNbt.isEmpty()) {
                    try {
                        // The entity's own saved tag is taken first and the parsed NBT merged over
                        // it, so fields the string leaves out keep their current values; any
                        // failure here is swallowed and the entity is still used.
                        CompoundTag tag = e.m_20240_(new CompoundTag());
                        tag.m_128391_(TagParser.m_129359_(be.mobNbt));
                        e.m_20258_(tag);
                    } catch (Exception ignored) {}
                }
                figure = e;
            }
        }
        return figure;
    }

    /**
     * Emits one flat rectangle at depth z in the block's local space, in the given packed ARGB
     * colour.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1,
            float y1, float z, int argb) {
        // For example RED, 0xFFE24B3B, unpacks to alpha 255, red 226, green 75, blue 59.
        int a = argb >>> 24, r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
        float[][] q = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        // The corners go out once in order and once reversed, so the quad has both windings and
        // either face can be drawn.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                float[] p = q[pass == 0 ? i : 3 - i];
                vc.m_252986_(m, p[0], p[1], z).m_6122_(r, g, b, a)
                        .m_85969_(15728880).m_5752_();
            }
        }
    }

    @Override
    public void m_6922_(VendorPostBlockEntity be, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // Nothing is drawn without a level or when the state lacks a FACING property, because the
        // rotation below needs it.
        if (be.m_58904_() == null || !be.m_58900_().m_61138_(VendorPostBlock.FACING)) return;
        Direction facing = be.m_58900_().m_61143_(VendorPostBlock.FACING);
        boolean open = be.m_58900_().m_61143_(VendorPostBlock.OPEN);
        // Shared frame clock in ticks; it drives both the blink and the figure's tick count.
        float t = AnimTime.ticks(partial);

        // Back wall panel: blinks red while unassigned, dark while closed. Rotated
        // to match the block's facing.
        pose.m_85836_();
        // Translating to the block centre, rotating and translating back turns the panel about the
        // block's vertical axis instead of its corner.
        pose.m_85837_(0.5, 0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(-yRot(facing)));
        pose.m_85837_(-0.5, 0, -0.5);
        if (!be.assigned()) {
            // Integer division of t by 10 alternates every ten ticks: t = 7 gives 0 (drawn), t =
            // 13 gives 1 (hidden).
            if ((int) (t / 10f) % 2 == 0)
                quad(buffers.m_6299_(RenderType.m_269058_()), pose.m_85850_().m_252922_(),
                        0.375f, 0.375f, 0.625f, 0.5f, -0.028125f, RED);
        } else if (!open) {
            quad(buffers.m_6299_(RenderType.m_269058_()), pose.m_85850_().m_252922_(),
                    0.375f, 0.375f, 0.625f, 0.5f, -0.028125f, DARK);
        }
        pose.m_85849_();
        if (!be.assigned()) return;

        // The figure, standing on the post.
        Entity e = figure(be);
        if (e == null) return;

        // A NORTH-facing post gives a body angle of 0 + 180 = 180.
        float body = yRot(facing) + 180f; // the block faces the opposite way
        Player near = Minecraft.m_91087_().f_91074_;
        float head = body;
        if (near != null) {
            double dx = near.m_20185_() - (be.m_58899_().m_123341_() + 0.5);
            double dz = near.m_20189_() - (be.m_58899_().m_123343_() + 0.5);
            // 36 is 6 squared, so this compares squared horizontal distance without a square root.
            if (dx * dx + dz * dz < 36) { // within 6 blocks: turn to greet
                // The atan2 angle in degrees minus 90 becomes a yaw; it is then kept within 70
                // degrees of the body. With body 180 and the player due east (dx 3, dz 0), head =
                // -90, the wrapped difference is 90, clamped to 70, so head = 250.
                head = (float) (Mth.m_14136_(dz, dx) * (180 / Math.PI)) - 90f;
                float diff = Mth.m_14177_(head - body);
                head = body + Mth.m_14036_(diff, -70f, 70f);
            }
        }
        // Each rotation is set together with its previous-tick copy, so interpolation by partial
        // ticks cannot blend in a stale angle.
        e.m_146922_(body);
        e.f_19859_ = body;
        if (e instanceof LivingEntity le) {
            le.f_20883_ = body;
            le.f_20884_ = body;
            le.f_20885_ = head;
            le.f_20886_ = head;
            // The tick count follows the frame clock, so idle animations advance even though the
            // figure is never ticked in a level.
            le.f_19797_ = (int) t;
        }
        pose.m_85836_();
        pose.m_85837_(0.5, 1.0, 0.5); // on top of the block
        // The entity is drawn at the translated origin with yaw 0, since its facing comes from the
        // rotations set on it above.
        Minecraft.m_91087_().m_91290_().m_114384_(e, 0, 0, 0, 0f, partial, pose, buffers, light);
        pose.m_85849_();
    }
}
