package com.tortavik.bsp_core.api.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/**
 * A recall of an owner's totems.
 *
 * <p>A listener that carries the recall out marks it with {@link CrossServer#setHandled()}.
 */
public abstract class RecallEvent extends Event {
    private final Player owner;

    protected RecallEvent(Player owner) {
        this.owner = owner;
    }

    public Player getOwner() { return owner; }

    /** The owner triggered a recall, and the server it must land on. */
    public static class CrossServer extends RecallEvent {
        private final String targetServer;
        /**
         * handled starts false and is only set by setHandled(), so whoever fired the event can
         * tell whether any listener carried the recall out.
         */
        private boolean handled;

        public CrossServer(Player owner, String targetServer) {
            super(owner);
            this.targetServer = targetServer;
        }

        public String getTargetServer() { return targetServer; }

        /** Called by the listener that carried it out. */
        public void setHandled() { this.handled = true; }

        public boolean isHandled() { return handled; }
    }
}
