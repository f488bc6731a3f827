// Stand-in for Minecraft's VertexSorting (the order translucent vertices are drawn in): a plain no-op.
package com.mojang.blaze3d.vertex;

/** A vertex order. */
public interface VertexSorting {

    /** ORTHOGRAPHIC_Z. */
    VertexSorting f_276633_ = new VertexSorting() { };
}
