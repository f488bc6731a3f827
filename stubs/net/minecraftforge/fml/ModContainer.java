// Stand-in for Forge's ModContainer: a loaded mod, as the stand-in ModList reports it.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/** A loaded mod. */
public class ModContainer {

    private final IModInfo info;

    ModContainer(String modId, String displayName) {
        this.info = () -> displayName;
    }

    public IModInfo getModInfo() {
        return info;
    }
}
