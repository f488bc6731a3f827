// Stand-in for brigadier's LongArgumentType (a long within bounds).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long min;
    private final long max;

    private LongArgumentType(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public static LongArgumentType longArg() {
        return longArg(Long.MIN_VALUE);
    }

    public static LongArgumentType longArg(long min) {
        return longArg(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        if (value < min || value > max) {
            reader.setCursor(start);
            throw reader.error(value < min ? "Long must not be less than " + min + ", found " + value
                    : "Long must not be more than " + max + ", found " + value);
        }
        return value;
    }
}
