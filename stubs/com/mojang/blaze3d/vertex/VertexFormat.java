// Stand-in for Minecraft's VertexFormat (a vertex layout): a plain no-op.
package com.mojang.blaze3d.vertex;

/** A vertex layout. */
public class VertexFormat {

    /** How vertices join into primitives. */
    public enum Mode {
        QUADS,
        DEBUG_LINES
    }
}
