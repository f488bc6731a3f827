// Stand-in for Minecraft's GameTestSequence: steps a GameTest runs in order (plain: each runs at once).
package net.minecraft.gametest.framework;

/** Steps of a GameTest, run in order. */
public class GameTestSequence {
    /** thenWaitUntil: plain, the check runs once. */
    public GameTestSequence m_177552_(Runnable step) {
        step.run();
        return this;
    }

    /** thenExecute */
    public GameTestSequence m_177562_(Runnable step) {
        step.run();
        return this;
    }

    /** thenSucceed */
    public void m_177543_() {}
}
