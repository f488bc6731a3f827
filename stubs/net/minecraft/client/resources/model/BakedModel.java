// Stand-in for Minecraft's BakedModel (a model ready to draw), with the members Forge adds to it.
package net.minecraft.client.resources.model;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A model ready to draw: its faces as quads. */
public interface BakedModel {

    /** getQuads: the quads of one face ({@code side}), or the unculled ones (null). */
    List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random);

    /** Forge's getQuads with the model data and layer; the plain quads by default. */
    default List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                                     ModelData data, @Nullable RenderType type) {
        return m_213637_(state, side, random);
    }

    /** Forge's getModelData: the data a block in the world hands its model; unchanged by default. */
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        return data;
    }
}
