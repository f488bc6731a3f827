// Stand-in for Forge's ObfuscationReflectionHelper: finds a field by its name (the stand-in's names are the ones the code uses).
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

/** Reflection by member name. */
public final class ObfuscationReflectionHelper {

    private ObfuscationReflectionHelper() {}

    /** The named field of the class, made accessible; fails when there is none. */
    public static Field findField(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new UnableToFindFieldException(e);
        }
    }

    /** No such field. */
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception cause) {
            super(cause);
        }
    }
}
