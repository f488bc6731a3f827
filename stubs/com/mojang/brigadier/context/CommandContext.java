// Stand-in for brigadier's CommandContext (the source and parsed arguments a command runs with).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.lang.invoke.MethodType;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    /**
     * Holds each argument's parsed value directly, where brigadier keeps ParsedArgument entries
     * that also record the input range matched.
     */
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The parsed value of a named argument; fails when there is none of that type. */
    public <V> V getArgument(String name, Class<V> type) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object value = arguments.get(name);
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + type);
        }
        @SuppressWarnings("unchecked")
        V v = (V) value;
        return v;
    }
}
