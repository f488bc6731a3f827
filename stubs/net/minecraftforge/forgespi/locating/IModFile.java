// Stand-in for Forge's IModFile: a loaded mod's file, its classes and what the loader's scan found in them.
package net.minecraftforge.forgespi.locating;

import cpw.mods.jarhandling.SecureJar;
import net.minecraftforge.forgespi.language.ModFileScanData;

/** A mod's file. */
public interface IModFile {

    SecureJar getSecureJar();

    /** The annotations the loader found in the file's classes. */
    ModFileScanData getScanResult();
}
