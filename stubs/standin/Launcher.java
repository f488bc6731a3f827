// The stand-in host's launcher: starts bsp_core on a world folder and runs command lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code Launcher [--client] <worldDir> [player...]}: starts the server with the mod, logs the players in,
 * then reads lines {@code <player> <command>} or {@code console <command>} (leading '/' optional) until
 * {@code stop} or the end of input, printing what players receive and what the console is told.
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
                System.out.println("? " + line + "  (lines are: <player|console> <command>, or stop)");
                continue;
            }
            System.out.println("> " + line);
            host.run(line.substring(0, space), line.substring(space + 1).strip());
        }
        host.stop();
    }
}
