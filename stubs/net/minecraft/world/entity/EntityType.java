// Stand-in for Minecraft's EntityType (a kind of entity and its size): only the members bsp_core calls.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {

    private final float height;

    public EntityType(float height) {
        this.height = height;
    }

    /** getHeight. */
    public float m_20679_() { return height; }
}
