// Stand-in for Minecraft's ClickEvent (what clicking a chat component does): only the members bsp_core calls.
package net.minecraft.network.chat;

import java.util.Locale;

public record ClickEvent(Action action, String value) {
    public enum Action {
        RUN_COMMAND,
        COPY_TO_CLIPBOARD;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
