// The stand-in host's launcher: starts bsp_core on a world folder and runs command lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * {@code Launcher [--client] <worldDir> [player...]}: starts the server with the mod, logs the players in,
 * then reads lines {@code <player> <command>} or {@code console <command>} (leading '/' optional), or
 * {@code login <name>} / {@code logout <name>}, until {@code stop} or the end of input, printing what players
 * receive and what the console is told.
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
                else host.run(who, what);
            } catch (IllegalArgumentException e) {
                System.out.println("? " + e.getMessage());
            }
        }
        host.stop();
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
