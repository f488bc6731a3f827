// Stand-in for Minecraft's EnumProperty: only the members bsp_core calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {

    protected EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    /** create: every constant of {@code type}. */
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61587_(String name, Class<T> type) {
        return new EnumProperty<>(name, Arrays.asList(type.getEnumConstants()));
    }

    /** create: the given constants of {@code type}. */
    @SafeVarargs
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61594_(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, Arrays.asList(values));
    }
}
