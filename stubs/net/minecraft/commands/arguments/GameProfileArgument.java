// Stand-in for Minecraft's GameProfileArgument (a command argument naming a player, online or known): only the members bsp_core calls.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Reads one word: a player's name, found among the players online and then the profiles seen before. */
public final class GameProfileArgument implements ArgumentType<String> {

    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown player"));

    private GameProfileArgument() {}

    /** gameProfile. */
    public static GameProfileArgument m_94584_() { return new GameProfileArgument(); }

    @Override
    public String parse(StringReader reader) {
        return reader.readUnquotedString();
    }

    /** getGameProfiles: the one profile the name gives. */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String given = ctx.getArgument(name, String.class);
        MinecraftServer server = ctx.getSource().m_81377_();
        ServerPlayer online = server.m_6846_().m_11255_(given);
        if (online != null) return List.of(online.m_36316_());
        return List.of(server.m_129927_().m_10996_(given).orElseThrow(UNKNOWN::create));
    }
}
