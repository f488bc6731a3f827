// Stand-in for Forge's ForgeHooksClient (Forge's client hooks): only the members bsp_core calls.
package net.minecraftforge.client;

/** Client hooks. */
public final class ForgeHooksClient {

    private ForgeHooksClient() {}

    /** How deep GUI drawing reaches. */
    public static float getGuiFarPlane() {
        return 11000.0F;
    }
}
