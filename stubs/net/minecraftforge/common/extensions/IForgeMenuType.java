// Stand-in for Forge's IForgeMenuType: makes menu types whose client factory reads extra data.
package net.minecraftforge.common.extensions;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.network.IContainerFactory;

/** Menu types with an extra-data client factory. */
public interface IForgeMenuType {

    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        MenuType<T> type = new MenuType<>(factory);
        Factories.BY_TYPE.put(type, factory);
        return type;
    }

    /** Stand-in only: the extra-data factory of a menu type made by {@link #create}, or null. */
    static IContainerFactory<?> factory(MenuType<?> type) {
        return Factories.BY_TYPE.get(type);
    }

    /** Holds the factories by menu type. */
    final class Factories {
        private static final Map<MenuType<?>, IContainerFactory<?>> BY_TYPE = new WeakHashMap<>();

        private Factories() {}
    }
}
