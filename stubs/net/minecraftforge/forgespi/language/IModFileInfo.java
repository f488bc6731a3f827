// Stand-in for Forge's IModFileInfo: the description of a loaded mod's file.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

/** A loaded mod's file description. */
@FunctionalInterface
public interface IModFileInfo {

    IModFile getFile();
}
