package com.tortavik.bsp_core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** A test on a server of the stand-in host with the mod loaded, on a fresh world folder. */
public abstract class HostTest {

    @TempDir
    protected Path world;
    protected Host host;

    /** Starts the server on the world folder and logs the players in; their login lines are dropped. */
    protected void start(String... players) {
        host = Host.start(world);
        for (String p : players) host.login(p);
        host.take();
    }

    @AfterEach
    void stopHost() {
        if (host != null) host.stop();
    }

    protected static void has(List<String> printed, String line) {
        assertTrue(printed.contains(line), () -> "expected " + line + " in " + printed);
    }

    protected static void mentions(List<String> printed, String text) {
        assertTrue(printed.stream().anyMatch(l -> l.contains(text)), () -> "expected " + text + " in " + printed);
    }
}
