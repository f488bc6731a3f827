// Stand-in for Minecraft's DimensionSpecialEffects (a dimension's sky and light look): the overworld's.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {

    /** constantAmbientLight: the nether's flat light; not the overworld's. */
    public boolean m_108885_() { return false; }
}
