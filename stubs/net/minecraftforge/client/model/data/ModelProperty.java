// Stand-in for Forge's ModelProperty (a key into model data).
package net.minecraftforge.client.model.data;

/** A model data key (compared by identity). */
public class ModelProperty<T> {
}
