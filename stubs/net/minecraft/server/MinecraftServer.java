// Stand-in for Minecraft's MinecraftServer (levels, players, tasks and ticks of one world): only the members bsp_core calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * One world in a folder: the overworld (saved data in {@code data/}) and the nether
 * ({@code DIM-1/data/}), the player list and the profile cache. The server thread is the thread
 * that made it; tasks queued from any thread run in {@link #runTasks()}.
 */
public class MinecraftServer implements Executor {

    private final Path worldDir;
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameProfileCache profileCache;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    /** Stand-in-only: every message the console got, in order. */
    public final List<Component> received = Collections.synchronizedList(new ArrayList<>());

    /** Stand-in-only: a server on the world in {@code worldDir}. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not make the world folder " + worldDir, e);
        }
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, worldDir.resolve("data").toFile()));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, worldDir.resolve("DIM-1").resolve("data").toFile()));
        levels.values().forEach(ServerLevel::loadBlocksFromDisk);
        this.profileCache = new GameProfileCache(worldDir.resolve("usercache.txt"));
        this.playerList = new PlayerList(this);
    }

    /** Stand-in-only: the world folder. */
    public Path worldDir() { return worldDir; }

    /** getWorldPath: a place in the world folder. */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.id()); }

    /** overworld. */
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    /** getLevel: null for a dimension this world does not have. */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) { return levels.get(dimension); }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() { return Collections.unmodifiableCollection(levels.values()); }

    /** getPlayerList. */
    public PlayerList m_6846_() { return playerList; }

    /** getProfileCache. */
    public GameProfileCache m_129927_() { return profileCache; }

    /** getServerResources().managers().getAdvancements(): the data packs' advancements. */
    public ServerAdvancementManager m_129889_() { return advancements; }

    /** getCommands. */
    public Commands m_129892_() { return commands; }

    /** createCommandSourceStack: the console, at permission level 4. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, null, 4, "Server", this::m_213846_);
    }

    /** sendSystemMessage: to the console. */
    public void m_213846_(Component message) { received.add(message); }

    /** getTickCount. */
    public int m_129921_() { return tickCount; }

    private final net.minecraft.world.level.storage.loot.LootDataManager lootData = new net.minecraft.world.level.storage.loot.LootDataManager();

    /** getLootData. */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() { return lootData; }

    private final net.minecraft.world.item.crafting.RecipeManager recipes = new net.minecraft.world.item.crafting.RecipeManager();

    /** getRecipeManager. */
    public net.minecraft.world.item.crafting.RecipeManager m_129894_() { return recipes; }

    /** registryAccess: the world's registries. */
    public net.minecraft.core.RegistryAccess m_206579_() { return net.minecraft.core.RegistryAccess.BUILT_IN; }

    /** isSameThread: whether the caller is on the server thread. */
    public boolean m_18695_() { return Thread.currentThread() == serverThread; }

    /** tell: queues a task for the server thread. */
    public void m_6937_(TickTask task) { tasks.add(task); }

    /** Queues a task for the server thread, from any thread. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Stand-in-only: runs the queued tasks, including those they queue. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Stand-in-only: one tick; the tick count advances and the levels and the players tick. */
    public void tickLevels() {
        tickCount++;
        levels.values().forEach(Level::tick);
        playerList.m_11314_().forEach(ServerPlayer::tick);
    }

    /** Stand-in-only: writes every level's saved data and blocks, the online players and the profile cache. */
    public void saveAll() {
        levels.values().forEach(l -> {
            l.m_8895_().save();
            l.saveBlocksToDisk();
        });
        playerList.saveAll();
        profileCache.save();
    }
}
