// Stand-in for Minecraft's LevelRenderer (draws the level): a plain no-op with full light everywhere.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Draws nothing. */
public class LevelRenderer {

    /** getLightColor: full block and sky light. */
    public static int m_109541_(Level level, BlockPos pos) {
        return LightTexture.m_109885_(15, 15);
    }

    /** renderLineBox. */
    public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box, float r, float g, float b, float a) {
    }
}
