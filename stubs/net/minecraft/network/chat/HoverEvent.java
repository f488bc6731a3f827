// Stand-in for Minecraft's HoverEvent (what hovering a chat component shows): only the members bsp_core calls.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStack;

import java.util.Objects;

public final class HoverEvent {
    final Action<?> action;
    final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action.id, value);
    }

    /** An item shown on hover. */
    public record ItemStackInfo(ItemStack stack) {
    }

    public static final class Action<T> {
        /** Shows a text (a Component). */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        /** Shows an item. */
        public static final Action<ItemStackInfo> f_130832_ = new Action<>("show_item");

        final String id;

        private Action(String id) {
            this.id = id;
        }
    }
}
