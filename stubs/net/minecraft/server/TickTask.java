// Stand-in for Minecraft's TickTask (a task queued on the server for a given tick): only the members bsp_core calls.
package net.minecraft.server;

public class TickTask implements Runnable {

    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    /** getTick: the server tick it was queued on. */
    public int tick() { return tick; }

    @Override
    public void run() { runnable.run(); }
}
