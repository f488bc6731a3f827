// Stand-in for Minecraft's HitResult (what a look or a shot hit): only the members bsp_core calls.
package net.minecraft.world.phys;

public class HitResult {

    /** What was hit. */
    public enum Type { MISS, BLOCK, ENTITY }

    private final Vec3 location;
    private final Type type;

    public HitResult(Vec3 location, Type type) {
        this.location = location;
        this.type = type;
    }

    /** getLocation: the exact point hit. */
    public Vec3 m_82450_() { return location; }

    /** getType. */
    public Type m_6662_() { return type; }
}
