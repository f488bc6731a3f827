// Stand-in for Minecraft's Weight (a weight in a weighted list): only the members bsp_core calls.
package net.minecraft.util.random;

public record Weight(int value) {

    /** of. */
    public static Weight m_146282_(int value) { return new Weight(value); }

    /** asInt. */
    public int m_146281_() { return value; }
}
