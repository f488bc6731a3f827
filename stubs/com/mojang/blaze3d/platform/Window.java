// Stand-in for Minecraft's Window (the game window): a plain fixed-size window that never opens.
package com.mojang.blaze3d.platform;

/** A fixed 854x480 window at GUI scale 2. */
public class Window {

    /** getGuiScaledWidth. */
    public int m_85445_() {
        return 427;
    }

    /** getGuiScaledHeight. */
    public int m_85446_() {
        return 240;
    }
}
