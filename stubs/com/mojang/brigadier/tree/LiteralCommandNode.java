// Stand-in for brigadier's LiteralCommandNode (a fixed word).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int end = reader.getCursor() + literal.length();
        if (reader.getString().startsWith(literal, reader.getCursor())
                && (end == reader.getString().length() || reader.getString().charAt(end) == ' ')) {
            // Unlike brigadier, this records no node in the context, and a miss throws a generic
            // error rather than literalIncorrect.
            reader.setCursor(end);
            return;
        }
        throw reader.error("Expected literal " + literal);
    }
}
