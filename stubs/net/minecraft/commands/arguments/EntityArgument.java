// Stand-in for Minecraft's EntityArgument (a command argument naming a player): only the members bsp_core calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** Reads one word: an online player's name, or {@code @s} for the source itself. */
public final class EntityArgument implements ArgumentType<String> {

    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    private EntityArgument() {}

    /** player: one player. */
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            return "@" + reader.readUnquotedString();
        }
        return reader.readUnquotedString();
    }

    /** getPlayer: the online player the argument names. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String given = ctx.getArgument(name, String.class);
        if (given.equals("@s")) return ctx.getSource().m_81375_();
        ServerPlayer p = ctx.getSource().m_81377_().m_6846_().m_11255_(given);
        if (p == null) throw NO_PLAYER.create();
        return p;
    }
}
