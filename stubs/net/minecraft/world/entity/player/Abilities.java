// Stand-in for Minecraft's Abilities (what a player's game mode lets them do): only the members bsp_core calls.
package net.minecraft.world.entity.player;

public class Abilities {

    /** instabuild: creative; blocks and items are not used up. */
    public boolean f_35937_;
}
