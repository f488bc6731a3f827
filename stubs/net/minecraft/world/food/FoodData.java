// Stand-in for Minecraft's FoodData (a player's hunger): only the members bsp_core calls.
package net.minecraft.world.food;

public class FoodData {

    private int foodLevel = 20;
    private float saturation = 5.0F;

    /** setFoodLevel. */
    public void m_38705_(int level) { foodLevel = level; }

    /** setSaturation. */
    public void m_38717_(float level) { saturation = level; }
}
