package com.tortavik.bsp_core.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;

public final class BlockShells {
    /** Lowest non-zero alpha a shell is drawn at. */
    public static final float MIN_ALPHA = 0.11F;

    /** IrisApi.isShaderPackInUse, looked up once; null when Iris is absent or its API failed. */
    @Nullable
    private static Method irisInUse;
    /** The IrisApi instance the lookup is invoked on. */
    @Nullable
    private static Object irisApi;
    private static boolean irisLooked;

    private BlockShells() {}

    /** Level view that overlays the structure's own block states on the real level. */
    public record View(ClientLevel level, Map<BlockPos, BlockState> blocks) implements BlockAndTintGetter {
        @Override
        public BlockState m_8055_(BlockPos pos) {
            BlockState st = blocks.get(pos);
            // Entries in the map take priority; any position not in it reads from the live level.
            return st != null ? st : level.m_8055_(pos);
        }

        public FluidState m_6425_(BlockPos pos) {
            return m_8055_(pos).m_60819_();
        }

        @Override
        @Nullable
        public BlockEntity m_7702_(BlockPos pos) {
            // Block entities always come from the live level, never from the overlay map.
            return level.m_7702_(pos);
        }

        public int m_141928_() {
            return level.m_141928_();
        }

        public int m_141937_() {
            return level.m_141937_();
        }

        public float m_7717_(Direction dir, boolean shade) {
            return 1.0F;
        }

        public LevelLightEngine m_5518_() {
            return level.m_5518_();
        }

        public int m_6171_(BlockPos pos, ColorResolver resolver) {
            return level.m_6171_(pos, resolver);
        }
    }

    public static boolean shaderPackInUse() {
        if (!irisLooked) {
            // This is set before the lookup, so a lookup that throws is not retried on later
            // calls. Once irisInUse is null, this returns false for the rest of the run.
            irisLooked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                irisInUse = api.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                irisInUse = null; // Iris absent or its API unavailable: never in use, stay on vanilla
            }
        }
        if (irisInUse == null) return false;
        try {
            // Only a Boolean TRUE counts as in use. A null or non-Boolean result reads as false.
            return Boolean.TRUE.equals(irisInUse.invoke(irisApi));
        } catch (ReflectiveOperationException | RuntimeException e) {
            irisInUse = null; // failing API: latch off rather than re-throw every frame
            return false;
        }
    }

    /** Forces every vertex passed through it to full opacity. */
    public record Opaque(VertexConsumer in) implements VertexConsumer {
        @Override public VertexConsumer m_5483_(double x, double y, double z) { in.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { in.m_6122_(r, g, b, 255); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { in.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { in.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { in.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { in.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { in.m_5752_(); }

        /** Whole-vertex call; alpha is replaced with 1. */
        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                int overlay, int light, float nx, float ny, float nz) {
            in.m_5954_(x, y, z, r, g, b, 1.0F, u, v, overlay, light, nx, ny, nz);
        }

        @Override public void m_7404_(int r, int g, int b, int a) { in.m_7404_(r, g, b, 255); }
        @Override public void m_141991_() { in.m_141991_(); }
    }

    /** Scratch buffer reused by every build. */
    @Nullable
    private static BufferBuilder builder;

    /** Inverse view rotation saved by begin() and restored by end(). */
    @Nullable
    private static org.joml.Matrix3f savedViewRot;

    /** Bakes the structure's block states into a vertex buffer relative to origin; null when nothing renders. */
    @Nullable
    public static VertexBuffer build(ClientLevel level, Map<BlockPos, BlockState> blocks, BlockPos origin) {
        View view = new View(level, blocks);
        RandomSource random = RandomSource.m_216327_();
        PoseStack pose = new PoseStack();

        // The builder is one shared static reused by every call, so build must not run nested or
        // from two threads at once.
        if (builder == null) builder = new BufferBuilder(65536);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        // Every baked vertex passes through Opaque at full alpha. Shell transparency comes only
        // from the shader color set in drawOne.
        Opaque out = new Opaque(builder);
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();

        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockState st = e.getValue();
            if (st.m_60799_() != net.minecraft.world.level.block.RenderShape.MODEL) continue;

            BlockPos p = e.getKey();
            // Each block is pushed and popped so offsets never accumulate. For example, a block at
            // (10,64,5) with origin (8,60,5) is placed at (2,4,0).
            pose.m_85836_();
            pose.m_252880_(p.m_123341_() - origin.m_123341_(), p.m_123342_() - origin.m_123342_(),
                     p.m_123343_() - origin.m_123343_());
            // A state can have several render layers, and all of them go into the same buffer.
            for (RenderType type : ItemBlockRenderTypes.getRenderLayers(st)) {
                dispatcher.renderBatched(st, p, view, pose, out, true, random, ModelData.EMPTY, type);
            }
            pose.m_85849_();
        }

        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        // An empty result is released here and null is returned, so callers must handle a null
        // buffer.
        if (rendered.m_231198_().f_85734_() == 0) { rendered.m_231200_(); return null; }

        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(rendered);
        VertexBuffer.m_85931_();
        // Remember whether a shader pack was active when this buffer was baked.
        BUILT_FOR_SHADERS.put(vb, shaderPackInUse());
        return vb;
    }

    /** Convenience for one shell in its own begin/end. */
    public static void draw(VertexBuffer vb, BlockPos origin, RenderLevelStageEvent event, float alpha) {
        begin();
        drawOne(vb, modelAt(origin, event), event.getProjectionMatrix(), alpha);
        end(event);
    }

    /** Model matrix for a shell at {@code origin}, in this event's camera space. */
    public static Matrix4f modelAt(BlockPos origin, RenderLevelStageEvent event) {
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // The shell is translated by origin minus camera position. For example, origin
        // (100,64,-20) with camera (98.5,70,-20) gives (1.5,-6,0).
        pose.m_85837_(origin.m_123341_() - cam.f_82479_, origin.m_123342_() - cam.f_82480_,
                 origin.m_123343_() - cam.f_82481_);
        // Copy before the pose is popped.
        Matrix4f model = new Matrix4f(pose.m_85850_().m_252922_());
        // Popping leaves the event's pose stack as it was for later renderers.
        pose.m_85849_();
        return model;
    }

    /**
     * Opens a batch: sets up the cutout block sheet, turns off depth writes, lights with an
     * identity matrix and clears the inverse view rotation until {@link #end}.
     */
    public static void begin() {
        Sheets.m_110792_().m_110185_();
        RenderSystem.depthMask(false);

        setLevelLights(new org.joml.Matrix4f());

        // The current matrix is copied because the next line replaces it, and end() puts this copy
        // back.
        savedViewRot = new org.joml.Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        RenderSystem.setInverseViewRotationMatrix(new org.joml.Matrix3f());
    }

    /** Raises a positive alpha to at least {@link #MIN_ALPHA}; zero or less becomes zero. */
    public static float floored(float alpha) {
        // Examples: 0.05 becomes 0.11, 0.5 stays 0.5, and -1 becomes 0.
        return alpha <= 0.0F ? 0.0F : Math.max(MIN_ALPHA, alpha);
    }

    /** Returns true when this buffer was built under the other shader-pack mode. */
    public static boolean stale(VertexBuffer vb) {
        Boolean forShaders = BUILT_FOR_SHADERS.get(vb);
        // Buffers never recorded here, such as ones not made by build, are never stale.
        return forShaders != null && forShaders != shaderPackInUse();
    }

    /** Whether a shader pack was in use when each buffer was built. Entries die with their buffer. */
    private static final Map<VertexBuffer, Boolean> BUILT_FOR_SHADERS = new WeakHashMap<>();

    /** Draws one buffer with the given matrices and alpha; call between {@link #begin} and {@link #end}. */
    public static void drawOne(VertexBuffer vb, Matrix4f model, Matrix4f projection, float alpha) {
        // Alpha is only clamped to 0..1 here; the MIN_ALPHA floor applies only when callers pass
        // it through floored.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Math.max(0.0F, Math.min(1.0F, alpha)));
        vb.m_85921_();
        vb.m_253207_(model, projection, RenderSystem.getShader());
        VertexBuffer.m_85931_();
    }

    /**
     * This must pair with begin(). It sets depth writes on and the shader color to white whatever
     * they were before the batch.
     */
    public static void end(RenderLevelStageEvent event) {
        // Restore lighting from the event's pose, then the state begin() changed.
        setLevelLights(new org.joml.Matrix4f(event.getPoseStack().m_85850_().m_252922_()));
        // If begin() was never called, the view rotation is left untouched. Clearing the field
        // makes a second end() skip this step.
        if (savedViewRot != null) {
            RenderSystem.setInverseViewRotationMatrix(savedViewRot);
            savedViewRot = null;
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        Sheets.m_110792_().m_110188_();
    }

    /** Nether-style or regular level lighting, per the current level's effects. */
    private static void setLevelLights(org.joml.Matrix4f m) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded, regular lighting is used.
        if (level != null && level.m_104583_().m_108885_()) {
            Lighting.m_252995_(m);
        } else {
            Lighting.m_252756_(m);
        }
    }
}
