// Stand-in for Minecraft's GameTestSequence: steps a GameTest runs in order (plain: each runs at once).
package net.minecraft.gametest.framework;

/** Steps of a GameTest, run in order. */
public class GameTestSequence {
    /** thenExecute */
    public GameTestSequence m_177552_(Runnable step) {
        step.run();
        return this;
    }
}
