// Stand-in for Minecraft's MenuScreens (the screen of each menu type): no screens are registered in the no-op client.
package net.minecraft.client.gui.screens;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Menu screens. */
public final class MenuScreens {

    private MenuScreens() {}

    /** The screen maker of a menu type: none. */
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(
        MenuType<T> type, Minecraft minecraft, int id, Component title) {
        return Optional.empty();
    }

    /** Makes the screen of a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        /** create. */
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
