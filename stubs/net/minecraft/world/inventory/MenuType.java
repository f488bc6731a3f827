// Stand-in for Minecraft's MenuType (a registered kind of menu): only the members bsp_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {

    private final MenuSupplier<T> factory;

    /** {@code factory} builds the client's copy of the menu (stub-host's IForgeMenuType keeps it). */
    public MenuType(MenuSupplier<T> factory) {
        this.factory = factory;
    }

    /** Forge's IForgeMenuType.create: the client's copy of the menu, from the extra data its opener wrote. */
    public T create(int containerId, Inventory inventory, net.minecraft.network.FriendlyByteBuf extra) {
        return factory instanceof net.minecraftforge.network.IContainerFactory<T> f
                ? f.create(containerId, inventory, extra) : factory.create(containerId, inventory);
    }

    /** Builds the client's copy of a menu. */
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
