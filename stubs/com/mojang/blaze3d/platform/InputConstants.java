// Stand-in for Minecraft's InputConstants (key codes): only the members bsp_core calls.
package com.mojang.blaze3d.platform;

/** Keys. */
public final class InputConstants {

    /** UNKNOWN: the unbound key. */
    public static final Key f_84822_ = new Key(-1);

    private InputConstants() {}

    /** grabOrReleaseMouse. */
    public static void m_84833_(long window, int mode, double x, double y) {
    }

    /** Kinds of input. */
    public enum Type {
        KEYSYM
    }

    /** One key. */
    public static final class Key {

        private final int value;

        Key(int value) {
            this.value = value;
        }

        /** getValue. */
        public int m_84873_() {
            return value;
        }
    }
}
