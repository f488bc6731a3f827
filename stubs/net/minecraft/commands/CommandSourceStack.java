// Stand-in for Minecraft's CommandSourceStack (who runs a command, and where its replies go): only the members bsp_core calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack implements SharedSuggestionProvider {

    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    @Nullable
    private final Entity entity;
    private final int permission;
    private final String textName;
    private final Consumer<Component> output;

    /** Stand-in-only: a source with its permission level, its name, and where its replies go. */
    public CommandSourceStack(MinecraftServer server, @Nullable Entity entity, int permission, String textName,
                              Consumer<Component> output) {
        this.server = server;
        this.entity = entity;
        this.permission = permission;
        this.textName = textName;
        this.output = output;
    }

    /** getServer. */
    public MinecraftServer m_81377_() { return server; }

    /** getEntity: null for the console. */
    @Nullable
    public Entity m_81373_() { return entity; }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }

    /** getTextName: the player's name, or "Server". */
    public String m_81368_() { return textName; }

    /** hasPermission: whether the source's level is at least {@code level}. */
    public boolean m_6761_(int level) { return permission >= level; }

    /** sendSuccess: the reply goes to the source (other operators are not told here). */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get()); }

    /** sendFailure. */
    public void m_81352_(Component message) { output.accept(message); }

    @Override
    public Collection<String> m_5982_() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) names.add(p.m_36316_().getName());
        return names;
    }

    /** withSuppressedOutput: the same source, whose replies go nowhere. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(server, entity, permission, textName, message -> { });
    }

    /** sendSystemMessage. */
    public void m_243053_(Component message) { output.accept(message); }
}
