// Stand-in for Minecraft's EntityDimensions (an entity's width and height): only the members bsp_core calls.
package net.minecraft.world.entity;

public class EntityDimensions {

    /** width, height. */
    public final float f_20377_;
    public final float f_20378_;

    public EntityDimensions(float width, float height) {
        this.f_20377_ = width;
        this.f_20378_ = height;
    }
}
