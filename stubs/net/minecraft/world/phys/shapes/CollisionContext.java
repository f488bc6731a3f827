// Stand-in for Minecraft's CollisionContext (who is colliding with a shape): only the members bsp_core calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {

    /** empty: no entity. */
    static CollisionContext m_82749_() { return new CollisionContext() {}; }
}
