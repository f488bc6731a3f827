// Stand-in for Minecraft's PlayerList (the players online and the operators): only the members bsp_core calls.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player files are {@code playerdata/<uuid>.dat} (compressed NBT) in the world folder; operators
 * are kept in {@code ops.txt}, one "uuid name" a line.
 */
public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = new LinkedHashSet<>();
    private final Path opsFile;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.opsFile = server.worldDir().resolve("ops.txt");
        try {
            if (Files.isRegularFile(opsFile)) {
                for (String line : Files.readAllLines(opsFile, StandardCharsets.UTF_8)) {
                    if (!line.isBlank()) ops.add(UUID.fromString(line.trim().split(" ", 2)[0]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stand-in-only: a player joins in the overworld, with their saved file read back if there is one. */
    public ServerPlayer login(GameProfile profile) {
        ServerPlayer already = m_11259_(profile.getId());
        if (already != null) logout(already);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), profile);
        File file = playerFile(profile.getId());
        if (file.isFile()) {
            try {
                player.load(NbtIo.m_128937_(file));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
        }
        server.m_129927_().add(profile);
        players.add(player);
        return player;
    }

    /** Stand-in-only: a player leaves; their open menu closes and their file is written. */
    public void logout(ServerPlayer player) {
        player.m_6915_();
        save(player);
        players.remove(player);
        player.disconnect();
    }

    /** Stand-in-only: writes every online player's file. */
    public void saveAll() {
        players.forEach(this::save);
    }

    private void save(ServerPlayer player) {
        File file = playerFile(player.m_20148_());
        try {
            Files.createDirectories(file.toPath().getParent());
            NbtIo.m_128944_(player.save(), file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    private File playerFile(UUID id) {
        return server.worldDir().resolve("playerdata").resolve(id + ".dat").toFile();
    }

    /** Stand-in-only: makes {@code profile} an operator (kept in ops.txt). */
    public void op(GameProfile profile) {
        if (!ops.add(profile.getId())) return;
        try {
            Files.writeString(opsFile, profile.getId() + " " + profile.getName() + "\n", StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** isOp. */
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getId()); }

    /** getServer. */
    public MinecraftServer m_7873_() { return server; }

    /** getPlayers: the players online, in the order they joined. */
    public List<ServerPlayer> m_11314_() { return players; }

    /** getPlayerCount. */
    public int m_11309_() { return players.size(); }

    /** getPlayer by UUID, or null. */
    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getPlayerByName, ignoring case, or null. */
    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    /** broadcastSystemMessage: to every player (in the action bar when {@code overlay}) and the console. */
    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer p : players) p.m_5661_(message, overlay);
    }
}
