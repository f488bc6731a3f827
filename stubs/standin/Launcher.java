// The stand-in host's launcher: starts bsp_core on a world folder and runs command lines from standard input.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * {@code Launcher [--client] <worldDir> [player...]}: starts the server with the mod, logs the players in,
 * then reads lines {@code <player> <command>} or {@code console <command>} (leading '/' optional), or
 * {@code login <name>} / {@code logout <name>}, until {@code stop} or the end of input, printing what players
 * receive and what the console is told. {@code <player> send <Message>[.<factory>] <word>...} sends a registered
 * message to the server as that player, as the player's screen would (see {@link #message}).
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
                else if (what.startsWith("send ")) host.send(who, message(host, what.substring(5)));
                else host.run(who, what);
            } catch (IllegalArgumentException e) {
                System.out.println("? " + e.getMessage());
            }
        }
        host.stop();
    }

    /**
     * A registered message built from words: {@code <Message> <word>...} by a public constructor, or
     * {@code <Message>.<factory> <word>...} by a public static factory, with as many parameters as words. Each word
     * is read as its parameter's type: text ({@code ""} for none), a number, true or false, an enum constant, an
     * SNBT compound, a UUID or an online player's name, a position {@code x,y,z}.
     */
    static Object message(Host host, String spec) {
        List<String> words = words(spec);
        String head = words.remove(0);
        int dot = head.indexOf('.');
        Class<?> type = SimpleChannel.typeNamed(dot < 0 ? head : head.substring(0, dot));
        if (type == null) throw new IllegalArgumentException("no registered message " + head);
        List<Executable> ways = new ArrayList<>();
        if (dot < 0) ways.addAll(List.of(type.getConstructors()));
        else for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(head.substring(dot + 1))
                && m.getReturnType() == type) ways.add(m);
        }
        for (Executable way : ways) {
            if (way.getParameterCount() != words.size()) continue;
            Object[] args = new Object[words.size()];
            try {
                for (int i = 0; i < args.length; i++) args[i] = value(host, way.getParameterTypes()[i], words.get(i));
            } catch (IllegalArgumentException e) {
                continue; // a word that is not of this parameter's type
            }
            try {
                return way instanceof Constructor<?> c ? c.newInstance(args) : ((Method) way).invoke(null, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(head + ": " + (e.getCause() == null ? e : e.getCause()));
            }
        }
        throw new IllegalArgumentException("no " + head + " takes the words " + words);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Host host, Class<?> type, String word) {
        if (type == String.class) return word.equals("\"\"") ? "" : word;
        if (type == int.class || type == Integer.class) return Integer.parseInt(word);
        if (type == long.class || type == Long.class) return Long.parseLong(word);
        if (type == boolean.class || type == Boolean.class) {
            if (!word.equals("true") && !word.equals("false")) throw new IllegalArgumentException(word);
            return Boolean.parseBoolean(word);
        }
        if (type.isEnum()) return Enum.valueOf((Class) type, word);
        if (type == UUID.class) return word.length() == 36 ? UUID.fromString(word) : host.player(word).m_20148_();
        if (type == CompoundTag.class) {
            try {
                return TagParser.m_129359_(word);
            } catch (CommandSyntaxException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        if (type == BlockPos.class) {
            String[] xyz = word.split(",");
            if (xyz.length != 3) throw new IllegalArgumentException(word);
            return new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        }
        throw new IllegalArgumentException("a word cannot be a " + type.getSimpleName());
    }

    /** Words split at spaces outside quotes, braces and brackets. */
    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : text.strip().toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (!quoted && (c == '{' || c == '[')) depth++;
            else if (!quoted && (c == '}' || c == ']')) depth--;
            if (c == ' ' && depth == 0 && !quoted) {
                if (!word.isEmpty()) out.add(word.toString());
                word.setLength(0);
            } else {
                word.append(c);
            }
        }
        if (!word.isEmpty()) out.add(word.toString());
        return out;
    }
}
