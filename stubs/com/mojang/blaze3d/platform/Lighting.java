// Stand-in for Minecraft's Lighting (the lighting set-ups for drawing items and entities): a plain no-op.
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

/** Sets no lighting. */
public final class Lighting {

    private Lighting() {}

    /** setupFor3DItems. */
    public static void m_84931_() {
    }

    /** setupLevel. */
    public static void m_252995_(Matrix4f matrix) {
    }

    /** setupNetherLevel. */
    public static void m_252756_(Matrix4f matrix) {
    }
}
