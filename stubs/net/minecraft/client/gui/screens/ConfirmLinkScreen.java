// Stand-in for Minecraft's ConfirmLinkScreen (asks before opening a web link): a plain no-op, never shown.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.chat.Component;

/** Asks whether to open a link. */
public class ConfirmLinkScreen extends Screen {

    public ConfirmLinkScreen(BooleanConsumer callback, String link, boolean trusted) {
        super(Component.m_237113_(link));
    }
}
