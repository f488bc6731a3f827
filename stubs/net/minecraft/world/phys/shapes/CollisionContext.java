// Stand-in for Minecraft's CollisionContext (who asks for a shape): nothing more is asked of it here.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {

    /** empty: a shape asked for by no entity. */
    static CollisionContext m_82749_() { return new CollisionContext() {}; }
}
