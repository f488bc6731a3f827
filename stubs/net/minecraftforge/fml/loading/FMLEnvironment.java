// Stand-in for Forge's FMLEnvironment: the side the stand-in host runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The physical side; the host sets CLIENT only when a client is asked for. */
public final class FMLEnvironment {

    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
