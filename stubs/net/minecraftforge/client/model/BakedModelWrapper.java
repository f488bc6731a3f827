// Stand-in for Forge's BakedModelWrapper (a baked model passing calls to another): a plain no-op.
package net.minecraftforge.client.model;

import net.minecraft.client.resources.model.BakedModel;

/** A baked model passing calls to another. */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
}
