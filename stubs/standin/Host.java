// The stand-in host's launcher set-up: plays Forge and the dedicated server for bsp_core (used by Launcher and tests).
package standin;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tortavik.bsp_region_guard.RegionGuardCommands;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * One server with bsp_core loaded, as Forge's dedicated server would run it: the first start in a JVM finds
 * the {@code @Mod} class and constructs it with a mod bus, registers the {@code @Mod.EventBusSubscriber}
 * classes and fills the registries; every start loads the configs from {@code worldDir/config} (common setup
 * runs once), then the server starts on the world folder. Players log in by name; {@link #run} runs one
 * command line as a player or the console, {@link #chat} one chat line, and each returns what was printed.
 */
public final class Host {

    /** The mod's id; subscribers of other mods are left alone. */
    private static final String MOD_ID = "bsp_core";
    /** Ticks run after each command line so queued work and replies arrive. */
    private static final int TICKS_AFTER_COMMAND = 3;

    private static Host current;
    /** Work for the main thread (packet handlers' enqueueWork, main-thread messages). */
    private static final ArrayDeque<Runnable> WORK = new ArrayDeque<>();
    /** The mod bus; the mod is loaded once a JVM, as Forge loads it once a game. */
    private static IEventBus modBus;

    public final MinecraftServer server;
    private final Consumer<String> echo;
    private final List<String> printed = new ArrayList<>();
    /** How many of each player's messages and packets were printed already. */
    private final Map<UUID, int[]> shown = new HashMap<>();
    /** How many of the console's messages were printed already. */
    private int consoleShown;
    /** How many of the client's screens were printed already. */
    private int screensShown;
    private ServerPlayer sender;
    /** The player the client belongs to now: the one whose packet or screen it handled last. */
    private ServerPlayer clientOf;

    private Host(Path worldDir, boolean client, Consumer<String> echo) {
        this.echo = echo;
        current = this;
        Path configDir = worldDir.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new IllegalStateException("cannot create " + configDir, e);
        }
        FMLPaths.CONFIGDIR.set(configDir);
        boolean first = modBus == null;
        if (first) loadMod(client).forEach(name -> print("[host] constructed " + name));
        else if (client != (FMLEnvironment.dist == Dist.CLIENT)) {
            throw new IllegalStateException("the mod was loaded as " + FMLEnvironment.dist + " in this JVM");
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, configDir);
        if (client) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, configDir);
        if (first) {
            setup(new FMLCommonSetupEvent());
            if (client) startClient();
        }
        screensShown = client ? Minecraft.m_91087_().shown.size() : 0;

        // The dedicated server's part: the world, server configs, commands, start events.
        server = new MinecraftServer(worldDir);
        ServerLifecycleHooks.setCurrentServer(server);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, configDir);
        post(new ServerStartingEvent(server));
        CommandDispatcher<CommandSourceStack> dispatcher = dispatcher();
        HostCommands.register(dispatcher);
        RegionGuardCommands.register(dispatcher);
        post(new RegisterCommandsEvent(dispatcher));
        post(new ServerStartedEvent(server));
        flush();
    }

    /**
     * Forge's part, once a JVM: the mod bus, the {@code @Mod} class constructed, the subscribers of this side
     * registered on their bus, the registries filled. Returns the names of the classes constructed.
     */
    private static List<String> loadMod(boolean client) {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        modBus = BusBuilder.builder().build();
        FMLJavaModLoadingContext.setModEventBus(modBus);
        List<Class<?>> classes = modClasses();
        List<String> constructed = new ArrayList<>();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(MOD_ID)) continue;
            construct(c);
            constructed.add(c.getName());
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(MOD_ID))
                || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        ForgeRegistries.fireRegisterEvents(modBus);
        return constructed;
    }

    /**
     * Forge's client start, once a JVM: the client registrations on the mod bus (key mappings, HUD overlays,
     * particle providers, item decorations), the client setup, then what a resource load does: the block
     * entity and entity renderers registered and made, the extra models asked for and the baked ones handed round.
     */
    private void startClient() {
        RenderSystem.initRenderThread();
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
        modBus.post(keys);
        modBus.post(overlays);
        modBus.post(new RegisterParticleProvidersEvent(Minecraft.m_91087_().f_91061_));
        modBus.post(new RegisterItemDecorationsEvent());
        modBus.post(new RegisterColorHandlersEvent.Item(Minecraft.m_91087_().getItemColors()));
        setup(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new ModelEvent.RegisterAdditional());
        modBus.post(new ModelEvent.ModifyBakingResult());
        BlockEntityRenderers.m_173598_(new BlockEntityRendererProvider.Context()).forEach((type, renderer) ->
            print("[host] renderer of " + BuiltInRegistries.BLOCK_ENTITY_TYPE.m_7981_(type) + ": " + renderer.getClass().getSimpleName()));
        EntityRenderers.m_174049_(new EntityRendererProvider.Context()).forEach((type, renderer) ->
            print("[host] renderer of " + BuiltInRegistries.ENTITY_TYPE.m_7981_(type) + ": " + renderer.getClass().getSimpleName()));
        print("[host] client: " + keys.mappings().size() + " key mappings, HUD overlays " + overlays.overlays().keySet());
    }

    /** Starts a dedicated server on the world folder (created when missing). */
    public static Host start(Path worldDir) {
        return start(worldDir, false, line -> { });
    }

    /**
     * Starts a server on the world folder. {@code client}: also run the client side (client subscribers,
     * client configs, client packet handlers); {@code echo} gets every printed line as it comes.
     */
    public static Host start(Path worldDir, boolean client, Consumer<String> echo) {
        if (current != null) throw new IllegalStateException("a host is already running");
        return new Host(worldDir, client, echo);
    }

    /** The running host, or null. */
    public static Host current() {
        return current;
    }

    /** Queues work for the main thread; it runs on the next tick (at once when no host runs). */
    public static void execute(Runnable work) {
        if (current == null) work.run();
        else WORK.add(work);
    }

    /** The player the client side is: the one a message sent to the server comes from. */
    public static ServerPlayer clientPlayer() {
        if (current == null) throw new IllegalStateException("no host is running");
        if (current.sender != null) return current.sender;
        List<ServerPlayer> online = current.server.m_6846_().m_11314_();
        if (online.contains(current.clientOf)) return current.clientOf;
        if (online.size() != 1) throw new IllegalStateException("say who sends: Host.send(name, packet)");
        return online.get(0);
    }

    /** The client handles a packet or opens a screen of this player's: it is that player's client now. */
    public static void clientIs(ServerPlayer player) {
        if (current != null) current.clientOf = player;
    }

    /**
     * The server's side of a menu's button-click packet: the player's open menu of that id gets the press while
     * it is still valid, and sends its changes when the press did something. Returns whether it did.
     */
    public static boolean pressButton(ServerPlayer player, int containerId, int buttonId) {
        AbstractContainerMenu menu = player.f_36096_;
        boolean done = menu.f_38840_ == containerId && menu.m_6875_(player) && menu.m_6366_(player, buttonId);
        if (done) menu.m_38946_();
        return done;
    }

    /** The server's command dispatcher. */
    public CommandDispatcher<CommandSourceStack> dispatcher() {
        return server.m_129892_().m_82094_();
    }

    /** Logs a player in by name (offline-mode UUID), as the server would on join. */
    public ServerPlayer login(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = server.m_6846_().login(new GameProfile(id, name));
        shown.put(id, new int[2]);
        post(new net.minecraftforge.event.OnDatapackSyncEvent(server.m_6846_(), player));
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        flush();
        return player;
    }

    /** Logs a player out, as the server would on leave. */
    public void logout(String name) {
        ServerPlayer player = player(name);
        post(new PlayerEvent.PlayerLoggedOutEvent(player));
        flush();
        server.m_6846_().logout(player);
        shown.remove(player.m_20148_());
        if (player == sender) sender = null;
    }

    /** An online player by name. */
    public ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) throw new IllegalArgumentException("no player online named " + name);
        return player;
    }

    /**
     * Runs one command as {@code who} (a player's name, or "console" at permission level 4), then ticks a few
     * times. A leading '/' is optional. Returns the lines printed meanwhile: what players received
     * ({@code [alice] text}), console feedback ({@code [console] text}), packets ({@code [alice] <Packet>})
     * and screens opened ({@code [alice] opened bsp_core:bank}).
     */
    public List<String> run(String who, String command) {
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        ServerPlayer player = who.equals("console") ? null : server.m_6846_().m_11255_(who);
        if (player == null && !who.equals("console")) {
            print("? no player online named " + who);
            return take();
        }
        CommandSourceStack source = player == null ? console() : player.m_20203_();
        try {
            dispatcher().execute(cmd, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            print("[" + who + "] command failed: " + e);
        }
        tick(TICKS_AFTER_COMMAND);
        return take();
    }

    /**
     * A chat line from the named player, as the game takes a line that is no command: posted as
     * {@code ServerChatEvent}, then, unless a listener cancelled it, shown to every player; then ticks.
     */
    public List<String> chat(String name, String text) {
        ServerPlayer player = player(name);
        ServerChatEvent event = new ServerChatEvent(player, text, Component.m_237113_(text));
        post(event);
        if (!event.isCanceled()) {
            Component line = ChatType.m_240980_(ChatType.f_130598_, player).m_240977_(event.getMessage());
            for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_213846_(line);
        }
        tick(TICKS_AFTER_COMMAND);
        return take();
    }

    /** Sends a channel message to the server as the named player (the message's channel is looked up), then ticks. */
    public List<String> send(String name, Object message) {
        SimpleChannel channel = SimpleChannel.channelFor(message.getClass());
        if (channel == null) throw new IllegalArgumentException("unregistered message " + message.getClass().getName());
        ServerPlayer before = sender;
        sender = player(name);
        try {
            channel.sendToServer(message);
        } finally {
            sender = before;
        }
        tick(TICKS_AFTER_COMMAND);
        return take();
    }

    /** Runs server ticks: tick events around the queued work, the server's tasks and the levels, player ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (FMLEnvironment.dist == Dist.CLIENT) post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            while (!WORK.isEmpty()) WORK.poll().run();
            server.runTasks();
            server.tickLevels();
            for (ServerPlayer p : List.copyOf(server.m_6846_().m_11314_())) {
                // As the game's player tick: an open menu that may no longer stay open is closed.
                if (p.f_36096_ != p.f_36095_ && !p.f_36096_.m_6875_(p)) p.m_6915_();
                post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            }
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            if (FMLEnvironment.dist == Dist.CLIENT) post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            flush();
        }
    }

    /** The lines printed since the last call. */
    public List<String> take() {
        flush();
        List<String> lines = List.copyOf(printed);
        printed.clear();
        return lines;
    }

    /** Stops the server: stopping event, players out (saved), the world saved, stopped event. */
    public void stop() {
        post(new ServerStoppingEvent(server));
        for (ServerPlayer p : List.copyOf(server.m_6846_().m_11314_())) logout(p.m_36316_().getName());
        server.saveAll();
        post(new ServerStoppedEvent(server));
        flush();
        ServerLifecycleHooks.setCurrentServer(null);
        WORK.clear();
        current = null;
    }

    /** The console's command source (permission level 4); its feedback is printed as {@code [console] text}. */
    CommandSourceStack console() {
        return server.m_129893_();
    }

    /** Prints one line (kept for {@link #take} and passed to the echo). */
    void print(String line) {
        printed.add(line);
        echo.accept(line);
    }

    /** Prints the messages and packets the players and the console got since the last look. */
    private void flush() {
        if (server == null) return;
        for (; consoleShown < server.received.size(); consoleShown++) {
            print("[console] " + server.received.get(consoleShown).getString());
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            int[] seen = shown.computeIfAbsent(p.m_20148_(), k -> new int[2]);
            String who = "[" + p.m_36316_().getName() + "] ";
            for (; seen[0] < p.received.size(); seen[0]++) print(who + p.received.get(seen[0]).getString());
            for (; seen[1] < p.packets.size(); seen[1]++) {
                Object packet = p.packets.get(seen[1]);
                print(who + (packet instanceof NetworkHooks.Opened o ? "opened " + o.menu() + titled(o) : "<" + brief(packet) + ">"));
            }
        }
        List<Screen> screens = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.m_91087_().shown : List.of();
        for (; screensShown < screens.size(); screensShown++) print("[client] screen " + screens.get(screensShown).getClass().getName());
    }

    /** The screen's title after the menu, when it names something (a translatable with arguments). */
    private static String titled(NetworkHooks.Opened o) {
        String title = o.title().getString();
        return title.endsWith("]") ? " " + title : "";
    }

    /** A packet in short form: its class name, and its fields when they are short. */
    private static String brief(Object packet) {
        String text = packet.toString();
        String name = packet.getClass().getSimpleName();
        return text.startsWith(name) && text.length() <= 160 ? text : name;
    }

    private void post(Event event) {
        MinecraftForge.EVENT_BUS.post(event);
    }

    private static void setup(ParallelDispatchEvent event) {
        modBus.post(event);
        event.runWork();
    }

    private static void construct(Class<?> modClass) {
        try {
            modClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + modClass.getName(), e);
        }
    }

    /** Every class under com/tortavik on the class path, loaded without initialising it. */
    private static List<Class<?>> modClasses() {
        ClassLoader loader = Host.class.getClassLoader();
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources("com/tortavik");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    ((JarURLConnection) root.openConnection()).getJarFile().stream().map(JarEntry::getName)
                        .filter(n -> n.startsWith("com/tortavik/") && n.endsWith(".class")).forEach(names::add);
                } else {
                    Path dir = Path.of(root.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(dir.resolve("com/tortavik"))) {
                        files.filter(f -> f.toString().endsWith(".class"))
                            .forEach(f -> names.add(dir.relativize(f).toString().replace('\\', '/')));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot scan the class path", e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            try {
                classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // a class that cannot load carries no annotation we could read
            }
        }
        return classes;
    }
}
