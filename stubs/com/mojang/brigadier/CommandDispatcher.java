// Stand-in for brigadier's CommandDispatcher (the command tree: register, parse, execute).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs a parsed command; an incomplete, unknown or mistyped command throws with a readable message. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw error(reader, parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) throw error(reader, "Unknown or incomplete command");
        // Only the command of the last matched node runs, once, and its return value is the
        // result, unlike brigadier, which also follows redirects and forks and reports results to
        // a result consumer.
        return context.getCommand().run(context);
    }

    private static CommandSyntaxException error(ImmutableStringReader at, String text) {
        StringReader r = new StringReader(at.getString());
        r.setCursor(at.getCursor());
        return r.error(text);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        S source = soFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withNode(child);
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        ParseResults<S> best = null;
        for (ParseResults<S> p : potentials) {
            if (best == null || better(p, best)) best = p;
        }
        if (best != null) return best;
        StringReader at = new StringReader(original);
        at.setCursor(cursor);
        return new ParseResults<>(soFar, at, errors);
    }

    /** A parse that read all the input beats one that did not; then one without errors. */
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        if (a.getReader().canRead() != b.getReader().canRead()) return !a.getReader().canRead();
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }
}
