// Stand-in for Minecraft's BlockElementFace (a face of a model element): only what bsp_core calls.
package net.minecraft.client.renderer.block.model;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

public class BlockElementFace {

    @Nullable
    public final Direction f_111354_;
    public final int f_111355_;
    public final String f_111356_;
    public final BlockFaceUV f_111357_;

    public BlockElementFace(@Nullable Direction cullFace, int tintIndex, String texture, BlockFaceUV uv) {
        this.f_111354_ = cullFace;
        this.f_111355_ = tintIndex;
        this.f_111356_ = texture;
        this.f_111357_ = uv;
    }
}
