// Stand-in for Minecraft's ChatScreen (the chat input screen): a plain no-op, never shown.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat screen. */
public class ChatScreen extends Screen {

    public ChatScreen(String initial) {
        super(Component.m_237113_(initial));
    }
}
