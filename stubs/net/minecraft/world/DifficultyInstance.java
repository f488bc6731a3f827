// Stand-in for Minecraft's DifficultyInstance (the difficulty at a place and time): only the members bsp_core calls.
package net.minecraft.world;

public class DifficultyInstance {

    private final Difficulty difficulty;

    public DifficultyInstance(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** getDifficulty. */
    public Difficulty m_19048_() { return difficulty; }
}
