// Stand-in for Minecraft's MouseHandler (the mouse): a plain no-op mouse resting at the corner.
package net.minecraft.client;

/** The mouse (the fields carry the names the code reflects on). */
public class MouseHandler {

    /** xpos, ypos. */
    private double f_91507_;
    private double f_91508_;
    private boolean grabbed;

    /** xpos. */
    public double m_91589_() {
        return f_91507_;
    }

    /** ypos. */
    public double m_91594_() {
        return f_91508_;
    }

    /** isMouseGrabbed. */
    public boolean m_91600_() {
        return grabbed;
    }

    /** grabMouse. */
    public void m_91601_() {
        grabbed = true;
    }

    /** releaseMouse. */
    public void m_91602_() {
        grabbed = false;
    }
}
