// Stand-in for Minecraft's RenderSystem (the render state): a plain no-op.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Changes no render state. */
public final class RenderSystem {

    private static final PoseStack MODEL_VIEW = new PoseStack();

    private RenderSystem() {}

    /** The client's render thread: the host's own thread once a client starts; none on a dedicated server. */
    private static Thread renderThread;

    /** initRenderThread: the calling thread is the render thread. */
    public static void initRenderThread() {
        // Unlike Minecraft, which throws when the render thread is already set, this stub lets any
        // later call take it over.
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    /**
     * Always null in this stub, whatever setShader was given; Minecraft returns the shader last
     * set.
     */
    public static ShaderInstance getShader() {
        return null;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
    }

    public static void setShaderTexture(int unit, int texture) {
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void applyModelViewMatrix() {
    }

    public static Matrix4f getProjectionMatrix() {
        return new Matrix4f();
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
    }

    public static VertexSorting getVertexSorting() {
        return VertexSorting.f_276633_;
    }

    public static void backupProjectionMatrix() {
    }

    public static void restoreProjectionMatrix() {
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return new Matrix3f();
    }

    public static void setInverseViewRotationMatrix(Matrix3f matrix) {
    }
}
