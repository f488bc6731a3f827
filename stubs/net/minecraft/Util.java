// Stand-in for Minecraft's Util (small shared helpers): only the members bsp_core calls.
package net.minecraft;

import java.util.UUID;

public final class Util {

    private Util() {}

    /** NIL_UUID: the all-zero UUID. */
    public static final UUID f_137441_ = new UUID(0L, 0L);

    /** backgroundExecutor: where work off the main thread runs. */
    public static java.util.concurrent.ExecutorService m_183991_() { return java.util.concurrent.ForkJoinPool.commonPool(); }

    /** getMillis: a millisecond clock for measuring time spans. */
    public static long m_137550_() { return System.nanoTime() / 1_000_000L; }

    /** getPlatform: the operating system, which opens nothing here. */
    public static OS m_137581_() { return new OS(); }

    /** The operating system's services. */
    public static class OS {
        /** openUri: no browser is started by the stand-in. */
        public void m_137646_(String uri) {}
    }
}
