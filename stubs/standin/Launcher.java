// The stand-in host's launcher: starts bsp_core on a world folder and runs command lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/**
 * {@code Launcher [--client] <worldDir> [player...]}: starts the server with the mod, logs the players in,
 * then reads lines {@code <player> /<command>}, {@code <player> <chat line>} or {@code console <command>}
 * (leading '/' optional), or
 * {@code login <name>} / {@code logout <name>}, until {@code stop} or the end of input, printing what players
 * receive and what the console is told. {@code <player> packet <Name> <value>...} sends one of the mod's
 * packets ({@code com.tortavik.bsp_core.network.<Name>}, a record) to the server as that player's client
 * would, its components given in order: numbers, true/false, enum constants by name, a UUID (or the name of
 * a player the server knows), a block position as x,y,z, a compound tag as SNBT without spaces, text (the last
 * text takes the rest of the line).
 */
public final class Launcher {

    private Launcher() {}

    /** Starts the game with the mod's mixins applied (the client's too with --client), as Forge's launcher does. */
    public static void main(String[] args) {
        MixinHost.start(List.of(args).contains("--client")).call(Launcher.class, "run", (Object) args);
    }

    /** The server, and the lines from standard input, in the game {@link #main} started. */
    public static void run(String[] args) throws IOException {
        List<String> rest = new ArrayList<>(List.of(args));
        boolean client = rest.remove("--client");
        if (rest.isEmpty()) {
            System.err.println("usage: Launcher [--client] <worldDir> [player...]");
            System.exit(2);
        }
        Host host = Host.start(Path.of(rest.get(0)), client, System.out::println);
        for (String name : rest.subList(1, rest.size())) host.login(name);
        host.take();

        // Input is read on its own thread; the server ticks 20 times a second while no line waits, as a
        // dedicated server does, so what other servers send arrives between lines.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
                // the end of input, as below
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        for (String line; (line = next(host, lines)) != END; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("stop") || line.equals("console stop") || line.equals("console /stop")) break;
            int space = line.indexOf(' ');
            if (space < 0) {
                System.out.println("? " + line + "  (lines are: <player|console> <command>, login|logout <name>, or stop)");
                continue;
            }
            System.out.println("> " + line);
            String who = line.substring(0, space);
            String what = line.substring(space + 1).strip();
            try {
                if (who.equals("login")) host.login(what);
                else if (who.equals("logout")) host.logout(what);
                else if (what.startsWith("packet ")) host.send(who, packet(what.substring(7).strip()));
                else if (!who.equals("console") && !what.startsWith("/")) host.chat(who, what);
                else host.run(who, what);
            } catch (IllegalArgumentException | ReflectiveOperationException | CommandSyntaxException e) {
                System.out.println("? " + e.getMessage());
            }
        }
        host.stop();
    }

    /** A packet record from its simple name and its components' values, as the launcher line gives them. */
    static Object packet(String line) throws ReflectiveOperationException, CommandSyntaxException {
        String[] words = line.split("\\s+");
        Class<?> type = Class.forName("com.tortavik.bsp_core.network." + words[0]);
        RecordComponent[] parts = type.getRecordComponents();
        if (parts == null) throw new IllegalArgumentException(words[0] + " is not a record");
        Object[] values = new Object[parts.length];
        Class<?>[] types = new Class<?>[parts.length];
        for (int i = 0, w = 1; i < parts.length; i++, w++) {
            Class<?> t = types[i] = parts[i].getType();
            if (w >= words.length) throw new IllegalArgumentException(words[0] + " wants " + parts.length + " values");
            String word = t == String.class && i == parts.length - 1
                ? String.join(" ", Arrays.copyOfRange(words, w, words.length)) : words[w];
            values[i] = t == String.class ? word
                : t == int.class || t == Integer.class ? Integer.parseInt(word)
                : t == long.class || t == Long.class ? Long.parseLong(word)
                : t == boolean.class || t == Boolean.class ? Boolean.parseBoolean(word)
                : t == double.class || t == Double.class ? Double.parseDouble(word)
                : t.isEnum() ? enumValue(t, word)
                : t == UUID.class ? uuid(word)
                : t == CompoundTag.class ? TagParser.m_129359_(word)
                : t == BlockPos.class ? blockPos(word)
                : null;
            if (values[i] == null) throw new IllegalArgumentException(parts[i].getName() + " (" + t.getSimpleName() + ") cannot be typed");
        }
        return type.getDeclaredConstructor(types).newInstance(values);
    }

    /** A block position written x,y,z. */
    private static BlockPos blockPos(String word) {
        String[] xyz = word.split(",");
        if (xyz.length != 3) throw new IllegalArgumentException("a position is x,y,z: " + word);
        return new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    /** A UUID as written, or the id of a player the server knows by that name. */
    private static UUID uuid(String word) {
        if (word.contains("-")) return UUID.fromString(word);
        return Host.current().server.m_129927_().m_10996_(word).map(GameProfile::getId)
            .orElseThrow(() -> new IllegalArgumentException("no player known as " + word));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    /** Marks the end of input in the queue. */
    private static final String END = new String("end of input");

    /** The next input line; the server ticks while none waits. */
    private static String next(Host host, BlockingQueue<String> lines) {
        while (true) {
            try {
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line != null) return line;
            } catch (InterruptedException e) {
                return END;
            }
            host.tick(1);
        }
    }
}
