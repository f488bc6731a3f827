// Stand-in for Minecraft's TicketType (a kind of chunk ticket and how long it lasts): only the members bsp_core calls.
package net.minecraft.server.level;

import java.util.Comparator;

public final class TicketType<T> {

    private final String name;
    private final long timeout;

    private TicketType(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    /** create: a ticket type whose tickets last {@code lifespan} ticks (0: until removed). */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> order, int lifespan) {
        return new TicketType<>(name, lifespan);
    }

    /** Stand-in-only: how long a ticket lasts, in ticks. */
    public long timeout() { return timeout; }

    @Override
    public String toString() { return name; }
}
