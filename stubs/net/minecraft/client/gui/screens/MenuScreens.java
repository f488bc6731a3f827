// Stand-in for Minecraft's MenuScreens (the screen of each menu type): screens registered by menu type, made when a menu opens.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Menu screens. */
public final class MenuScreens {

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    /** register: the screen a menu type opens. */
    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(
        MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.put(type, constructor) != null) throw new IllegalStateException("Duplicate registration for " + type);
    }

    /** The screen maker of a menu type, when one is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(
        MenuType<T> type, Minecraft minecraft, int id, Component title) {
        return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    /**
     * Stand-in only, for the client's half of opening a menu: the screen of the menu's type made over the
     * menu the client built and set as the client's screen. False when the type has no screen.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean open(MenuType<T> type, AbstractContainerMenu menu,
                                                                 Inventory inventory, Component title) {
        ScreenConstructor<T, ?> screen = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (screen == null) return false;
        Minecraft.m_91087_().m_91152_(screen.m_96214_((T) menu, inventory, title));
        return true;
    }

    /** Makes the screen of a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        /** create. */
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
