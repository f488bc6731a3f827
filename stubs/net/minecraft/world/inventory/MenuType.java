// Stand-in for Minecraft's MenuType (a registered kind of menu): only the members bsp_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {

    /** {@code factory} builds the client's copy of the menu (stub-host's IForgeMenuType keeps it). */
    public MenuType(MenuSupplier<T> factory) {}

    /** Builds the client's copy of a menu. */
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
