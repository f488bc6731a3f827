// Stand-in for Minecraft's MenuType (a registered kind of menu with its client factory): only the members bsp_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {

    private final MenuSupplier<T> factory;

    public MenuType(MenuSupplier<T> factory) {
        this.factory = factory;
    }

    /** Stand-in-only: the client-side factory. */
    public T create(int containerId, Inventory inventory) { return factory.create(containerId, inventory); }

    /** Builds the client's copy of a menu. */
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
