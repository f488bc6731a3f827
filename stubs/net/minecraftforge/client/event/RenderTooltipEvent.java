// Stand-in for Forge's RenderTooltipEvent (a tooltip being drawn): never posted by the no-op client.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** A tooltip being drawn. */
public abstract class RenderTooltipEvent extends Event {

    private final int x;
    private final int y;

    protected RenderTooltipEvent(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Before the tooltip is drawn; cancel to draw none. */
    @Cancelable
    public static class Pre extends RenderTooltipEvent {
        public Pre(int x, int y) {
            super(x, y);
        }
    }
}
