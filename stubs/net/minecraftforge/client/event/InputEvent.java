// Stand-in for Forge's InputEvent (client input events): never posted by the no-op client.
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Client input. */
public abstract class InputEvent extends Event {

    /** The use or attack key was pressed. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {

        private final boolean useItem;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(boolean useItem, InteractionHand hand) {
            this.useItem = useItem;
            this.hand = hand;
        }

        public boolean isUseItem() {
            return useItem;
        }

        public InteractionHand getHand() {
            return hand;
        }

        public void setSwingHand(boolean value) {
            swingHand = value;
        }
    }
}
