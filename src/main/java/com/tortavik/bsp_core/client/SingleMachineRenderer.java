package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tortavik.bsp_core.machine.MachineBlock;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The base of a one-block machine's renderer: turns the pose to the block's facing about its centre,
 * scales it to model pixels (16 a block, origin at the south-west bottom corner), binds a {@link MachineKit}
 * lit from the block above, and has the machine drawn with the animation clock in seconds. Also the small
 * pieces several machines share: LED ladders, item piles and the RF capacitor.
 */
public abstract class SingleMachineRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {

    /** Full and idle brightness of an LED. */
    private static final float LIT = 1f, UNLIT = 0.15f;
    /** The RF colour, and the capacitor's when it holds nothing. */
    private static final int RF = 0xFFD23A, COLD = 0x2A2F3A;

    /** The kit of the frame being drawn. */
    protected MachineKit k;
    /** The pose of the frame being drawn, in model pixels. */
    protected PoseStack pose;

    /** Draws the machine; {@code t} is the animation clock in seconds. */
    protected abstract void draw(T machine, float t);

    @Override
    public void m_6922_(T machine, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Level level = machine.m_58904_();
        if (level == null) return;
        Direction facing = machine.m_58900_().m_61138_(MachineBlock.FACING)
                ? machine.m_58900_().m_61143_(MachineBlock.FACING) : Direction.NORTH;
        float yaw = switch (facing) {
            case SOUTH -> 180F; case EAST -> -90F; case WEST -> 90F; default -> 0F;
        };
        pose.m_85836_();
        pose.m_85837_(0.5D, 0D, 0.5D);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_85837_(-0.5D, 0D, -0.5D);
        pose.m_85841_(1F / 16F, 1F / 16F, 1F / 16F);
        this.pose = pose;
        this.k = new MachineKit(pose, buffers, LevelRenderer.m_109541_(level, machine.m_58899_().m_7494_()));
        draw(machine, AnimTime.ticks(partialTick) / 20F);
        pose.m_85849_();
    }

    /**
     * A row of {@code n} square LEDs of side {@code size}, the first at {@code x, y, z} and each next
     * {@code dx} further along x; the first {@code lit} are lit.
     */
    protected void leds(int n, float x, float y, float z, float dx, float size, int lit, int rgb) {
        for (int i = 0; i < n; i++) {
            float x0 = x + i * dx;
            k.glow(x0, y, z, x0 + size, y + size, z + size, rgb, i < lit ? LIT : UNLIT);
        }
    }

    /** A pile of items standing on {@code x, y, z}: one cube a 16 of them, up to four, two wide. */
    protected void pile(int count, float x, float y, float z, int rgb) {
        int cubes = Math.min(4, (count + 15) / 16);
        for (int i = 0; i < cubes; i++) {
            float x0 = x + (i % 2) * 1.2f, y0 = y + (i / 2) * 1.1f, z0 = z + (i / 2) * 0.4f;
            k.glow(x0, y0, z0, x0 + 1.1f, y0 + 1.1f, z0 + 1.1f, rgb, 0.6f);
        }
    }

    /** The RF capacitor cell: a hull with a band that pulses while it runs the machine. */
    protected void capacitor(float x0, float y0, float z0, float x1, float y1, float z1, boolean hot, float t) {
        k.box(x0, y0, z0, x1, y1, z1, MachineKit.Mat.HULL2);
        float mid = (y0 + y1) / 2;
        k.glowWalls(x0 - 0.1f, mid - 0.5f, z0 - 0.1f, x1 + 0.1f, mid + 0.5f, z1 + 0.1f, 0.2f,
                hot ? RF : COLD, hot ? 0.7f + 0.3f * (float) Math.sin(t * 6f) : 0.4f);
        k.glow(x0 + 0.4f, y1, z0 + 0.4f, x1 - 0.4f, y1 + 0.3f, z1 - 0.4f, hot ? RF : COLD, hot ? 1f : 0.4f);
    }
}
