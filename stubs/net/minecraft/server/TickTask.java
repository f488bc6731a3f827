// Stand-in for Minecraft's TickTask (a task queued on the server for a given tick): only the members bsp_core calls.
package net.minecraft.server;

/** Runs at the server's next {@code runTasks()}, whatever tick it was queued on. */
public class TickTask implements Runnable {

    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() { runnable.run(); }
}
