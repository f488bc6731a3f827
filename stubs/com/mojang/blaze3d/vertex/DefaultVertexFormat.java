// Stand-in for Minecraft's DefaultVertexFormat (the standard vertex layouts): a plain no-op.
package com.mojang.blaze3d.vertex;

/** The standard vertex layouts. */
public final class DefaultVertexFormat {

    /** BLOCK. */
    public static final VertexFormat f_85812_ = new VertexFormat();
    /** POSITION_COLOR. */
    public static final VertexFormat f_85815_ = new VertexFormat();
    /** POSITION_TEX. */
    public static final VertexFormat f_85817_ = new VertexFormat();

    private DefaultVertexFormat() {}
}
