// Stand-in for Minecraft's Enemy (the mark of a hostile mob): only the members bsp_core calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
