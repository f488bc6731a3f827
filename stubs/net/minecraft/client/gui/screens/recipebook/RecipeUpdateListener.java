// Stand-in for Minecraft's RecipeUpdateListener (a screen told of recipe book changes): a plain no-op.
package net.minecraft.client.gui.screens.recipebook;

/** A screen told of recipe book changes. */
public interface RecipeUpdateListener {
}
