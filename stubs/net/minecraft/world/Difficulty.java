// Stand-in for Minecraft's Difficulty: only the members bsp_core calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
