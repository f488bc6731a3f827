// Stand-in for Forge's FMLPaths: the config folder, set by the stand-in host to the world's config/.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Game folders. */
public enum FMLPaths {
    CONFIGDIR;

    private Path path = Path.of("config");

    public Path get() {
        return path;
    }

    /** Stand-in only: where this folder is (the host points CONFIGDIR at worldDir/config). */
    public void set(Path path) {
        this.path = path;
    }
}
