// The stand-in host's launcher: starts bsp_core on a world folder and runs command lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraftforge.network.simple.SimpleChannel;

/**
 * {@code Launcher [--client] <worldDir> [player...]}: starts the server with the mod, logs the players in,
 * then reads lines {@code <player> <command>} or {@code console <command>} (leading '/' optional), or
 * {@code login <name>} / {@code logout <name>}, or {@code send <player> <Packet> <value...>} (the player's client
 * sends that packet), until {@code stop} or the end of input, printing what players receive and what the
 * console is told.
 */
public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) throws IOException {
        List<String> rest = new ArrayList<>(List.of(args));
        boolean client = rest.remove("--client");
        if (rest.isEmpty()) {
            System.err.println("usage: Launcher [--client] <worldDir> [player...]");
            System.exit(2);
        }
        Host host = Host.start(Path.of(rest.get(0)), client, System.out::println);
        for (String name : rest.subList(1, rest.size())) host.login(name);
        host.take();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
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
                else if (who.equals("send")) send(host, what);
                else host.run(who, what);
            } catch (IllegalArgumentException e) {
                System.out.println("? " + e.getMessage());
            }
        }
        host.stop();
    }

    /**
     * {@code <player> <Packet> <value...>}: builds the registered record packet of that name from the values, in
     * the order of its components (a UUID may be given as a known player's name; a text last takes the rest of
     * the line), and sends it to the server as the player's client.
     */
    private static void send(Host host, String line) {
        String[] words = line.split("\\s+", 3);
        Class<?> type = words.length < 2 ? null : SimpleChannel.messageNamed(words[1]);
        if (type == null || !type.isRecord()) throw new IllegalArgumentException("send <player> <Packet> <value...>");
        RecordComponent[] parts = type.getRecordComponents();
        Class<?>[] types = new Class<?>[parts.length];
        Object[] values = new Object[parts.length];
        String rest = words.length > 2 ? words[2] : "";
        for (int i = 0; i < parts.length; i++) {
            types[i] = parts[i].getType();
            String[] next = rest.split("\\s+", 2);
            boolean lastText = i == parts.length - 1 && types[i] == String.class;
            values[i] = value(host, types[i], lastText ? rest : next[0]);
            rest = next.length > 1 ? next[1] : "";
        }
        try {
            host.send(words[0], type.getDeclaredConstructor(types).newInstance(values));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot build " + words[1] + ": " + e);
        }
    }

    private static Object value(Host host, Class<?> type, String text) {
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == String.class) return text;
        if (type.isEnum()) return enumValue(type.asSubclass(Enum.class), text);
        if (type == UUID.class) {
            if (text.contains("-")) return UUID.fromString(text);
            return host.server.m_129927_().m_10996_(text).map(GameProfile::getId)
                .orElseThrow(() -> new IllegalArgumentException("no player known as " + text));
        }
        throw new IllegalArgumentException("a packet value of type " + type.getSimpleName() + " can't be typed here");
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
        return Enum.valueOf(type, name);
    }
}
