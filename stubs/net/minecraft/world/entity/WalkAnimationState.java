// Stand-in for Minecraft's WalkAnimationState (how far along a walk cycle a model is): nothing walks here.
package net.minecraft.world.entity;

public class WalkAnimationState {

    /** position. */
    public float m_267590_(float partialTick) { return 0F; }

    /** speed. */
    public float m_267711_(float partialTick) { return 0F; }
}
