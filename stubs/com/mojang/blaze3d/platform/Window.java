// Stand-in for Minecraft's Window (the game window): a plain fixed-size window that never opens.
package com.mojang.blaze3d.platform;

/** A fixed 854x480 window at GUI scale 2 (the fields carry the names the code reflects on). */
public class Window {

    /** width, height: the window in screen pixels. */
    private int f_85359_ = 854;
    private int f_85360_ = 480;
    /** framebufferWidth, framebufferHeight. */
    private int f_85361_ = 854;
    private int f_85362_ = 480;
    /** guiScaledWidth, guiScaledHeight. */
    private int f_85363_ = 427;
    private int f_85364_ = 240;
    /** guiScale. */
    private double f_85365_ = 2;

    /** getWindow: the native handle (none). */
    public long m_85439_() {
        return 0L;
    }

    /** getWidth (frame buffer). */
    public int m_85441_() {
        return f_85361_;
    }

    /** getScreenWidth. */
    public int m_85443_() {
        return f_85359_;
    }

    /** getScreenHeight. */
    public int m_85444_() {
        return f_85360_;
    }

    /** getGuiScaledWidth. */
    public int m_85445_() {
        return f_85363_;
    }

    /** getGuiScaledHeight. */
    public int m_85446_() {
        return f_85364_;
    }

    /** getGuiScale. */
    public double m_85449_() {
        return f_85365_;
    }
}
