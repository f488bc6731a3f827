// Stand-in for Minecraft's HitResult (what a look ray or a click hit): only the members bsp_core calls.
package net.minecraft.world.phys;

public abstract class HitResult {

    /** Type: what was hit. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    /** getLocation: the exact point hit. */
    public Vec3 m_82450_() { return location; }

    /** getType. */
    public abstract Type m_6662_();
}
