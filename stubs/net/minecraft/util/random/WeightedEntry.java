// Stand-in for Minecraft's WeightedEntry (an entry with a weight): only the members bsp_core calls.
package net.minecraft.util.random;

public interface WeightedEntry {

    /** getWeight. */
    Weight m_142631_();
}
