// Stand-in for the mod launcher's SecureJar: a mod's classes and resources, as one file tree.
package cpw.mods.jarhandling;

import java.nio.file.Path;

/** A mod's jar. */
public interface SecureJar {

    /** The root of the jar's file tree. */
    Path getRootPath();
}
