// Stand-in for Minecraft's KeyboardHandler (keys and the clipboard): keeps the clipboard text.
package net.minecraft.client;

/** The keyboard. */
public class KeyboardHandler {

    private String clipboard = "";

    /** setClipboard. */
    public void m_90911_(String text) {
        clipboard = text;
    }
}
