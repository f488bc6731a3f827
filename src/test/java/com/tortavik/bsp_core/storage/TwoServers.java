package com.tortavik.bsp_core.storage;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two servers of one network in this JVM, each the stand-in host in a class loader of its own (so
 * each has its own Forge, configs and mod state), on the MariaDB and Redis that {@code .ci/services}
 * starts (ports from BSP_DB_PORT and BSP_REDIS_PORT). Each test gets fresh tables and a fresh
 * Redis channel.
 */
abstract class TwoServers {

    static final String DB_PORT = System.getenv().getOrDefault("BSP_DB_PORT", "3307");
    static final String REDIS_PORT = System.getenv().getOrDefault("BSP_REDIS_PORT", "6380");

    @TempDir
    Path dir;
    /** Per test: the table prefix and the Redis channel, so tests never see each other's data. */
    final String run = "t" + UUID.randomUUID().toString().substring(0, 8);
    final List<Server> servers = new ArrayList<>();
    /** The storage mode the next server started has ("local": it keeps its records in its world). */
    String mode = "mysql";

    /** One server: the host of its own class loader. */
    final class Server {
        final String id;
        final Object host;
        private final Class<?> hostClass;

        Server(String id, String dbPort, String... players) throws Exception {
            this.id = id;
            Path world = dir.resolve(id);
            Files.createDirectories(world.resolve("config"));
            Files.writeString(world.resolve("config/bsp_core-server.toml"), """
                    [storage]
                    serverId = "%s"
                    mode = "%s"
                    [storage.redis]
                    enabled = true
                    channel = "%s"
                    [staff]
                    admins = ["alice"]
                    [discord]
                    enabled = true
                    """.formatted(id, mode, run));
            Files.writeString(world.resolve("config/bsp_core-network.toml"), """
                    [database]
                    host = "127.0.0.1"
                    port = %s
                    database = "bsp"
                    user = "bsp"
                    password = "bsp"
                    tablePrefix = "%s_"
                    [redis]
                    host = "127.0.0.1"
                    port = %s
                    """.formatted(dbPort, run, REDIS_PORT));
            hostClass = loader().loadClass("standin.Host");
            host = hostClass.getMethod("start", Path.class).invoke(null, world);
            for (String p : players) call("login", p);
            servers.add(this);
        }

        /** What a command printed, kept for {@link #await}. */
        private final List<String> backlog = new ArrayList<>();

        /** Runs a command line as a player or "console"; what it prints is read by {@link #await}. */
        @SuppressWarnings("unchecked")
        void run(String who, String command) {
            backlog.addAll((List<String>) call("run", who, command));
        }

        /** Sends a packet as the player's client would; what it prints is read by {@link #await}. */
        @SuppressWarnings("unchecked")
        void send(String who, Object message) {
            backlog.addAll((List<String>) call("send", who, message));
        }

        /** Sends a packet written as the launcher's packet line ({@code <Name> <value>...}) as the player's client. */
        void packet(String who, String line) throws ReflectiveOperationException {
            Method parse = type("standin.Launcher").getDeclaredMethod("packet", String.class);
            parse.setAccessible(true);
            send(who, parse.invoke(null, line));
        }

        /** Calls a public static method of the mod's classes in this server (found by name and argument count). */
        Object invoke(String className, String method, Object... args) throws ReflectiveOperationException {
            for (Method m : type("com.tortavik.bsp_core." + className).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
            }
            throw new NoSuchMethodException(className + "." + method);
        }

        /** This server's MinecraftServer. */
        Object mc() throws ReflectiveOperationException {
            return host.getClass().getField("server").get(host);
        }

        /** The id of a player logged in here. */
        UUID id(String player) throws ReflectiveOperationException {
            Object p = call("player", player);
            return (UUID) p.getClass().getMethod("m_20148_").invoke(p);
        }

        @SuppressWarnings("unchecked")
        List<String> take() {
            List<String> lines = new ArrayList<>(backlog);
            backlog.clear();
            lines.addAll((List<String>) call("take"));
            return lines;
        }

        void tick() {
            call("tick", 1);
        }

        Object call(String name, Object... args) {
            try {
                for (Method m : hostClass.getMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(host, args);
                }
                throw new NoSuchMethodException(name);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Loads a class of this server's loader. */
        Class<?> type(String name) throws ClassNotFoundException {
            return hostClass.getClassLoader().loadClass(name);
        }
    }

    /** A loader of its own over this test's class path, with nothing shared but the JDK. */
    private static ClassLoader loader() throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        return new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
    }

    Server start(String id, String... players) throws Exception {
        return new Server(id, DB_PORT, players);
    }

    /** Ticks every server until {@code server} has printed a line holding {@code text}; returns its lines. */
    List<String> await(Server server, String text) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (Server s : servers) s.tick();
            seen.addAll(server.take());
            if (seen.stream().anyMatch(l -> l.contains(text))) return seen;
            Thread.sleep(20);
        }
        fail("expected " + text + " on " + server.id + " in " + seen);
        return seen;
    }

    /** Runs a command again and again (ticking every server) until its output holds {@code text}; returns it. */
    List<String> repeat(Server server, String who, String command, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        List<String> seen = new ArrayList<>();
        while (System.currentTimeMillis() < end) {
            server.run(who, command);
            for (Server s : servers) s.tick();
            seen = server.take();
            if (seen.stream().anyMatch(l -> l.contains(text))) return seen;
            Thread.sleep(100);
        }
        fail("expected " + text + " from " + command + " on " + server.id + " in " + seen);
        return seen;
    }

    /** A check on the servers' state, asked while they tick. */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Ticks every server until the check holds. */
    void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) fail("expected " + what);
            for (Server s : servers) {
                s.tick();
                s.take();
            }
            Thread.sleep(20);
        }
    }

    /** Ticks every server for a while (database answers, Redis notices) and drops what they printed. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            for (Server s : servers) {
                s.tick();
                s.take();
            }
            Thread.sleep(20);
        }
    }

    /** Stops a server, which may be started again on the same world. */
    void stop(Server server) {
        server.call("stop");
        servers.remove(server);
    }

    @AfterEach
    void stopAll() {
        for (Server s : servers) s.call("stop");
    }
}
