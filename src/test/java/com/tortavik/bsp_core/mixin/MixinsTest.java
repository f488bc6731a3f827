/*
 * Checks the mod's mixin setup in two ways. The first test reads bsp_core.mixins.json from the
 * test classpath and walks the compiled directory of its package. It requires the top-level class
 * names outside client. to equal the mixins list and those under client. to equal the client list,
 * then loads each one and asks a started game whether three target classes carry the expected
 * handlers. The other tests start a game through MixinHost and run a static method of the nested
 * Inside class in it. Each scenario method starts its own Host on the JUnit temporary directory,
 * drives it, returns a string describing the outcome and stops the host in a finally block.
 */
package com.tortavik.bsp_core.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavik.bsp_core.client.tracking.RealScreens;
import com.tortavik.bsp_core.machine.TetriumCrucibleBlockEntity;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.tracking.InventoryLink;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.MixinHost;

/** The mixin config names every mixin class, and each handler, applied as Forge applies it, does what its target expects. */
class MixinsTest {

    /**
     * JUnit makes a fresh directory for each test, and the Inside scenarios pass it to Host.start.
     */
    @TempDir
    Path world;

    @Test
    void theConfigListsEveryMixinClassByPackageAndEachApplies() throws Exception {
        JsonObject config;
        try (Reader r = new InputStreamReader(MixinsTest.class.getResourceAsStream("/bsp_core.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(r).getAsJsonObject();
        }
        // Config entries are relative to this prefix, so it is added back to each name before the
        // class is loaded below.
        String pkg = config.get("package").getAsString();
        Set<String> common = names(config, "mixins"), client = names(config, "client");
        // Starts from the location the compiled HarvestChunkMixin was loaded from and descends
        // into the package path, so a package a.b.mixin becomes a/b/mixin below it. Files.walk
        // needs that location to be a directory.
        Path root = Path.of(HarvestChunkMixin.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .resolve(pkg.replace('.', '/'));
        Set<String> built;
        try (Stream<Path> files = Files.walk(root)) {
            // Each class file becomes a dotted name relative to the package: client/FooMixin.class
            // gives client.FooMixin.class, and cutting the six characters of .class leaves
            // client.FooMixin. Names containing $ belong to nested or anonymous classes and are
            // left out, because only top-level classes are compared with the config.
            built = files.map(f -> root.relativize(f).toString().replace('/', '.'))
                .filter(n -> n.endsWith(".class") && !n.contains("$"))
                .map(n -> n.substring(0, n.length() - 6)).collect(Collectors.toCollection(TreeSet::new));
        }
        // Sets compare regardless of order. A compiled class missing from the config, or a listed
        // name with no class, fails here, and the client. prefix alone decides which list a class
        // belongs in.
        assertEquals(built.stream().filter(n -> !n.startsWith("client.")).collect(Collectors.toSet()), common);
        assertEquals(built.stream().filter(n -> n.startsWith("client.")).collect(Collectors.toSet()), client);
        // Every name found on disk must also load by its full name.
        for (String n : built) Class.forName(pkg + "." + n);
        // A required config: Mixin refuses the game when a listed class is no mixin or misses its target.
        MixinHost game = MixinHost.start(true);
        // The handler name is matched as a suffix in handles, so a declared method whose name has
        // anything in front of it still counts.
        assertTrue((boolean) game.call(Inside.class, "handles", "net.minecraft.world.level.chunk.LevelChunk", "bsp_core$harvestWatch"));
        assertTrue((boolean) game.call(Inside.class, "handles", "net.minecraft.world.inventory.AbstractContainerMenu", "bsp_core$lockedRemoved"));
        // This handler uses the bspCore$ prefix rather than bsp_core$, and it must match exactly
        // that way as the tail of a method name.
        assertTrue((boolean) game.call(Inside.class, "handles", "net.minecraft.world.level.Level", "bspCore$standIn"));
    }

    @Test
    void theHarvestWatchRecordsAnOreBrokenInAHarvestTotemsReach() {
        // The scenario returns the id of the block found at the mined spot after the wait, so an
        // ore that came back shows as its own id.
        MixinHost game = MixinHost.start(false);
        assertEquals("bsp_core:illyrium_ore", game.call(Inside.class, "harvest", world));
    }

    @Test
    void aLockedMenuClosingPutsTheCursorBackIntoTheMachine() {
        MixinHost game = MixinHost.start(false);
        // The expected text means all three ore went back into the crucible and none ended up in
        // alice's inventory.
        assertEquals("3 ore in the crucible, 0 with alice", game.call(Inside.class, "lockedClose", world));
    }

    @Test
    void theStandInBlockEntityAnswersOnlyForTheSentinelOnTheClientsRenderThread() throws Exception {
        MixinHost game = MixinHost.start(true);
        // A single call covers four lookups: the client level at the sentinel, the client level
        // elsewhere, the server level at the sentinel, and the client level asked from a second
        // thread. Only the first may return the block entity.
        assertEquals("stand-in at the sentinel; elsewhere null, on a server level null, off the render thread null",
            game.call(Inside.class, "standIn", world));
    }

    /**
     * Copies one JSON string array from the config into a sorted set, and fails if the named list
     * is absent from the config.
     */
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
            // getDeclaredMethods includes private methods but not inherited ones, so the handler
            // must be declared on the target class itself.
            Method[] methods = Class.forName(target).getDeclaredMethods();
            return Arrays.stream(methods).anyMatch(m -> m.getName().endsWith(handler));
        }

        /**
         * alice has the crucible's screen open, locked to it; she takes its ore onto the cursor and closes the
         * screen: where the ore ends up.
         */
        public static String lockedClose(Path world) {
            // The try/finally stops the host even when a cast or a lookup below throws.
            Host host = Host.start(world);
            try {
                ServerPlayer alice = host.login("alice");
                // The crucible has to exist before alice uses it, because the menu read from her
                // next is the one this use opens.
                host.run("console", "/setblock 3 0 0 bsp_core:tetrium_crucible");
                host.run("alice", "/use 3 0 0");
                TetriumCrucibleBlockEntity crucible = (TetriumCrucibleBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(3, 0, 0));
                // Because simulate is false, the three raw tetrium are really inserted into the
                // ORE slot.
                crucible.getItems().insertItem(TetriumCrucibleBlockEntity.ORE, new ItemStack(ModItems.RAW_TETRIUM.get(), 3), false);
                AbstractContainerMenu menu = alice.f_36096_;
                // The lock is set before the ore is taken out, so the close below happens on a
                // locked menu.
                InventoryLink.lock(menu, crucible, alice);
                // The extraction is also real, which leaves the ORE slot empty, and the three ore
                // are handed to the menu as the cursor stack.
                menu.m_142503_(crucible.getItems().extractItem(TetriumCrucibleBlockEntity.ORE, 3, false));
                alice.m_6915_();
                // Counts raw tetrium across every inventory slot by adding up stack sizes, so any
                // ore that landed with the player shows as a non-zero count.
                int carried = 0;
                for (int i = 0; i < alice.m_150109_().m_6643_(); i++) {
                    if (alice.m_150109_().m_8020_(i).m_150930_(ModItems.RAW_TETRIUM.get())) carried += alice.m_150109_().m_8020_(i).m_41613_();
                }
                // With the expected outcome, this reads 3 from the ORE slot and 0 from the count
                // above.
                return crucible.getItems().getStackInSlot(TetriumCrucibleBlockEntity.ORE).m_41613_() + " ore in the crucible, "
                    + carried + " with alice";
            } finally {
                host.stop();
            }
        }

        /** While a real screen is built over a stand-in, what a client level answers at the sentinel and elsewhere. */
        public static String standIn(Path world) throws Exception {
            // The line consumer passed here drops every line it is given.
            Host host = Host.start(world, true, line -> { });
            // The field is private and static, since it is set on null. Reflection sets it, and
            // the finally block puts null back so later code does not see a leftover value.
            Field building = RealScreens.class.getDeclaredField("building");
            building.setAccessible(true);
            try {
                // A crucible block entity is created at RealScreens.SENTINEL from its block entity
                // type and the crucible block, without being placed in any level.
                BlockEntity standIn = ModBlockEntities.TETRIUM_CRUCIBLE.get()
                    .m_155264_(RealScreens.SENTINEL, ModBlocks.TETRIUM_CRUCIBLE.get().m_49966_());
                // This anonymous Level, with m_7654_ returning null, is the level whose answers
                // are checked as the client one.
                Level client = new Level(Level.f_46428_, true) {
                    @Override
                    public MinecraftServer m_7654_() { return null; }
                };
                // building is assigned only once both objects exist, and it is cleared again in
                // finally.
                building.set(null, standIn);
                BlockEntity[] offThread = new BlockEntity[1];
                // The lambda can only write through an effectively final holder, so the second
                // thread's answer goes into a one-element array. join makes that answer visible
                // before it is read.
                Thread other = new Thread(() -> offThread[0] = client.m_7702_(RealScreens.SENTINEL));
                other.start();
                other.join();
                // The first lookup is compared by identity, so only the exact object stored in
                // building counts. The other three answers are printed as they come back, so any
                // non-null one appears in the message through its toString.
                return (client.m_7702_(RealScreens.SENTINEL) == standIn ? "stand-in at the sentinel" : "not at the sentinel")
                    + "; elsewhere " + client.m_7702_(new BlockPos(0, 0, 0))
                    + ", on a server level " + host.server.m_129783_().m_7702_(RealScreens.SENTINEL)
                    + ", off the render thread " + offThread[0];
            } finally {
                building.set(null, null);
                host.stop();
            }
        }

        /**
         * alice places a totem with Harvest beside an ore and mines the ore; once Harvest's wait is over, what
         * stands in the ore's place.
         */
        public static String harvest(Path world) {
            Host host = Host.start(world);
            try {
                host.login("alice");
                // alice places a shatter totem at 2 0 0, next to the spot where the ore will be
                // set.
                host.run("alice", "/hold bsp_core:shatter_totem");
                host.run("alice", "/place 2 0 0");
                ServerLevel level = host.server.m_129783_();
                ((ShatterTotemBlockEntity) level.m_7702_(new BlockPos(2, 0, 0))).setUpgradeLevel(TotemUpgrades.Buff.HARVEST, 3);
                // The ore is set only after the totem already has Harvest at level 3.
                host.run("console", "/setblock 3 0 0 bsp_core:illyrium_ore");
                host.run("alice", "/break 3 0 0");
                // Returns a message of its own when the spot does not read as mined after the
                // break, so that failure cannot be mistaken for the ore growing back.
                if (!level.m_8055_(new BlockPos(3, 0, 0)).m_60795_()) return "the ore was not mined";
                // 400 ticks is twenty seconds at twenty ticks a second, and it is taken as long
                // enough for Harvest's wait to end.
                host.tick(400);
                // Returns the block's id as namespace:path, for example bsp_core:illyrium_ore.
                return BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(new BlockPos(3, 0, 0)).m_60734_()).toString();
            } finally {
                host.stop();
            }
        }
    }
}
