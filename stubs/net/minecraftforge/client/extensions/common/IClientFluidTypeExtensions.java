// Stand-in for Forge's IClientFluidTypeExtensions (client properties of a fluid type): a plain no-op.
package net.minecraftforge.client.extensions.common;

/** Client properties of a fluid type. */
public interface IClientFluidTypeExtensions {
}
