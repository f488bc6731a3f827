package com.tortavik.bsp_core.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_core.MixinHost;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** J46: the mixin config names every mixin class, and each handler, applied as Forge applies it, does its job. */
class MixinsTest {

    @TempDir
    Path world;

    @Test
    void theConfigListsEveryMixinClassByPackageAndEachApplies() throws Exception {
        JsonObject config;
        try (Reader r = new InputStreamReader(MixinsTest.class.getResourceAsStream("/bsp_core.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(r).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        Set<String> common = names(config, "mixins"), client = names(config, "client");
        Path root = Path.of(HarvestChunkMixin.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .resolve(pkg.replace('.', '/'));
        Set<String> built;
        try (Stream<Path> files = Files.walk(root)) {
            built = files.map(f -> root.relativize(f).toString().replace('/', '.'))
                .filter(n -> n.endsWith(".class") && !n.contains("$"))
                .map(n -> n.substring(0, n.length() - 6)).collect(Collectors.toCollection(TreeSet::new));
        }
        assertEquals(built.stream().filter(n -> !n.startsWith("client.")).collect(Collectors.toSet()), common);
        assertEquals(built.stream().filter(n -> n.startsWith("client.")).collect(Collectors.toSet()), client);
        for (String n : built) Class.forName(pkg + "." + n);
        // A required config: Mixin refuses the game when a listed class is no mixin or misses its target.
        MixinHost game = MixinHost.start(true);
        assertTrue((boolean) game.call(Inside.class, "handles", "net.minecraft.world.level.chunk.LevelChunk", "bsp_core$harvestWatch"));
    }

    @Test
    void theHarvestWatchRecordsAnOreBrokenInAHarvestTotemsReach() {
        MixinHost game = MixinHost.start(false);
        assertEquals("bsp_core:illyrium_ore", game.call(Inside.class, "harvest", world));
    }

    private static Set<String> names(JsonObject config, String list) {
        Set<String> out = new TreeSet<>();
        config.getAsJsonArray(list).forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /** Runs inside the game. */
    public static final class Inside {

        private Inside() {}

        /** Whether the class, as the game loads it, carries the handler. */
        public static boolean handles(String target, String handler) throws ClassNotFoundException {
            Method[] methods = Class.forName(target).getDeclaredMethods();
            return Arrays.stream(methods).anyMatch(m -> m.getName().endsWith(handler));
        }

        /**
         * alice places a totem with Harvest beside an ore and mines the ore; once Harvest's wait is over, what
         * stands in the ore's place.
         */
        public static String harvest(Path world) {
            Host host = Host.start(world);
            try {
                host.login("alice");
                host.run("alice", "/hold bsp_core:shatter_totem");
                host.run("alice", "/place 2 0 0");
                ServerLevel level = host.server.m_129783_();
                ((ShatterTotemBlockEntity) level.m_7702_(new BlockPos(2, 0, 0))).setUpgradeLevel(TotemUpgrades.Buff.HARVEST, 3);
                host.run("console", "/setblock 3 0 0 bsp_core:illyrium_ore");
                host.run("alice", "/break 3 0 0");
                if (!level.m_8055_(new BlockPos(3, 0, 0)).m_60795_()) return "the ore was not mined";
                host.tick(400);
                return BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(new BlockPos(3, 0, 0)).m_60734_()).toString();
            } finally {
                host.stop();
            }
        }
    }
}
