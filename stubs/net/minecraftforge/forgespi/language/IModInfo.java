// Stand-in for Forge's IModInfo: a loaded mod's description (from mods.toml).
package net.minecraftforge.forgespi.language;

/** A mod's description. */
@FunctionalInterface
public interface IModInfo {

    String getDisplayName();
}
