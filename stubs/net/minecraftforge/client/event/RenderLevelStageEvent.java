// Stand-in for Forge's RenderLevelStageEvent (a stage of drawing the level): never posted by the no-op client.
package net.minecraftforge.client.event;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

/** A point in drawing the level. */
public class RenderLevelStageEvent extends Event {

    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    private final float partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projectionMatrix, float partialTick, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.projectionMatrix = projectionMatrix;
        this.partialTick = partialTick;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    /** The stages. */
    public static final class Stage {

        /**
         * The only stage this stub defines; Forge's Stage also has others, such as AFTER_SKY and
         * AFTER_PARTICLES.
         */
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage();

        private Stage() {}
    }
}
