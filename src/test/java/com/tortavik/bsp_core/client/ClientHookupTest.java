/*
 * Starts one client-side game for the whole class and runs each check inside it. Each test hands
 * the name of a static method of Inside, with its arguments, to game.call; that method starts a
 * Host on the test's temporary world, drives it by commands and packets, and inspects what the
 * client did. The checks cover menus opening their screens, renderers being registered for block
 * entities and the dropped totem entity, server update packets filling client copies of block
 * entities, and clicks on screens sending what their menus act on. Admins.adminSource is shared
 * static state, so every method that sets it clears it in finally.
 */
package com.tortavik.bsp_core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.compass.TotemCompassItem;
import com.tortavik.bsp_core.compass.TotemCompassMenu;
import com.tortavik.bsp_core.menu.ShatterTotemMenu;
import com.tortavik.bsp_core.api.BspBoards;
import com.tortavik.bsp_core.credit.StoreCreditItem;
import com.tortavik.bsp_core.network.AdminActionPacket;
import com.tortavik.bsp_core.network.DepositBoxActionPacket;
import com.tortavik.bsp_core.network.ShopActionPacket;
import com.tortavik.bsp_core.network.TeamActionPacket;
import com.tortavik.bsp_core.network.TradePostActionPacket;
import com.tortavik.bsp_core.plasma.MobPlasma;
import com.tortavik.bsp_core.plasma.PlasmaAccess;
import com.tortavik.bsp_core.plasma.ProjectorBaseBlockEntity;
import com.tortavik.bsp_core.projector.TotemProjectorBlockEntity;
import com.tortavik.bsp_core.registry.ModBlockEntities;
import com.tortavik.bsp_core.registry.ModEntities;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_core.score.ScoreScreenBlockEntity;
import com.tortavik.bsp_core.shop.OpenHours;
import com.tortavik.bsp_core.shop.ShopListMenu;
import com.tortavik.bsp_core.shop.VendorPostBlockEntity;
import com.tortavik.bsp_core.tank.TankPartBlockEntity;
import com.tortavik.bsp_core.tank.TankPortBlockEntity;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.ShatterTotemItemEntity;
import com.tortavik.bsp_core.totem.TotemUpgrades;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.MixinHost;

/** With the client side running, menus open their screens, renderers stand registered, packets reach their receivers. */
class ClientHookupTest {

    /** One client game for the class: the client side starts once a game. */
    private static MixinHost game;

    /**
     * A new empty folder for each test, passed into the game as the world each Host starts on.
     */
    @TempDir
    Path world;

    @BeforeAll
    static void client() {
        // Runs before any test; every test reaches Inside only through this one instance.
        game = MixinHost.start(true);
    }

    @Test
    void eachMenuOpenedOnTheServerOpensItsScreen() {
        // Inside's methods are found by their name string, so renaming one there means changing
        // the string here too.
        game.call(Inside.class, "menus", world);
    }

    @Test
    void aRendererIsRegisteredForEachBlockEntityTypeThatHasOne() throws Exception {
        // Passes the folder or jar the compiled client classes were loaded from, so the check can
        // walk the build's own class files.
        game.call(Inside.class, "renderers", world, Path.of(ClientSetup.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    @Test
    void aTotemDroppedAtALogoutIsOfItsOwnTypeWhichHasItsRenderer() {
        game.call(Inside.class, "droppedTotem", world);
    }

    @Test
    void aFormedTanksClientCopyHoldsWhatItsRendererDraws() {
        game.call(Inside.class, "tank", world);
    }

    @Test
    void aFedProjectorsClientCopyHoldsWhatItsRendererDraws() {
        game.call(Inside.class, "projector", world);
    }

    @Test
    void packetsToTheClientReachTheirScreensAndHuds() {
        game.call(Inside.class, "receivers", world);
    }

    @Test
    void clicksOnTheTotemAndCompassScreensPressTheirMenusButtons() {
        game.call(Inside.class, "totemClicks", world);
    }

    @Test
    void aStoreCreditTicketTakesItsKindsColoursAndMark() {
        game.call(Inside.class, "storeCredit", world);
    }

    @Test
    void aChambersFeedIsPickedOnItsScreenFromItsLoot() {
        game.call(Inside.class, "chamberFeed", world);
    }

    @Test
    void aScoreWallShowsTheTotemBoardAndItsEditorSendsEverySetting() {
        game.call(Inside.class, "scoreWall", world);
    }

    @Test
    void anIntakeScreenClosedBeforeItsWakeIsAnsweredStaysClosed() {
        game.call(Inside.class, "intakeClosed", world);
    }

    @Test
    void aVendorsGameHoursCycledToClockHoursKeepTheirTime() {
        game.call(Inside.class, "vendorHours", world);
    }

    /** Runs inside the client game. */
    public static final class Inside {

        /**
         * Only the static methods are used, each called by name from the tests above.
         */
        private Inside() {}

        public static void menus(Path world) {
            // The printer passed in drops every line; output is read from what run, send and take
            // return.
            Host host = Host.start(world, true, line -> { });
            // Makes alice the only admin, for the admin-only screens below; cleared in finally.
            Admins.adminSource = p -> p.m_36316_().getName().equals("alice");
            try {
                host.login("alice");
                host.login("bob");
                ServerPlayer alice = host.player("alice");
                // Starts from the login output so no opened line printed so far is lost.
                List<String> lines = new ArrayList<>(host.take());
                String[] blocks = {"bank_atm", "safety_deposit_box", "trade_post", "land_office", "lead_lined_chest",
                    "compass_tuner", "totem_forge", "vendor_post"};
                // The eight blocks go two apart along x at height 64, and each is used right after
                // it is placed.
                for (int i = 0; i < blocks.length; i++) {
                    host.run("console", "/setblock " + 2 * i + " 64 0 bsp_core:" + blocks[i]);
                    lines.addAll(host.run("alice", "/use " + 2 * i + " 64 0"));
                }
                // A shop named farm, with the held vendor post added and enabled, is opened; its
                // SELL_HERE and ADMIN actions each follow a fresh open of the shop and bring up
                // the sell and config screens.
                host.run("console", "/shop create farm Farm Shop");
                host.run("console", "/give alice bsp_core:vendor_post");
                host.run("alice", "/hold bsp_core:vendor_post");
                host.run("alice", "/shop add farm 100 50");
                host.run("console", "/shop set farm enabled on");
                lines.addAll(host.run("alice", "/shop open farm"));
                lines.addAll(host.send("alice", new ShopActionPacket(ShopActionPacket.Action.SELL_HERE, 0, 0, 0)));
                lines.addAll(host.run("alice", "/shop open farm"));
                lines.addAll(host.send("alice", new ShopActionPacket(ShopActionPacket.Action.ADMIN, 0, 0, 0)));
                host.run("console", "/setblock 20 64 0 bsp_core:stall_display");
                // The stall display is used with m_20260_ set to true, and the flag is cleared
                // again before the shop list opens.
                alice.m_20260_(true);
                lines.addAll(host.run("alice", "/use 20 64 0"));
                alice.m_20260_(false);
                // The shop list is opened directly, not by command, so its output is gathered with
                // take.
                ShopListMenu.open(alice);
                lines.addAll(host.take());
                host.run("console", "/give alice bsp_core:remote_transmitter");
                host.run("alice", "/hold bsp_core:remote_transmitter");
                // The transmitter is placed from the hand and then used where it stands.
                host.run("alice", "/place 22 64 0");
                lines.addAll(host.run("alice", "/use 22 64 0"));
                // The totem placed, a totem and the totem compass held.
                host.run("alice", "/hold bsp_core:shatter_totem");
                host.run("alice", "/place 24 64 0");
                lines.addAll(host.run("alice", "/use 24 64 0"));
                host.run("console", "/give alice bsp_core:shatter_totem");
                host.run("alice", "/hold bsp_core:shatter_totem");
                // Using a held totem and then a held compass, each given fresh, adds their screens
                // to the list.
                lines.addAll(host.run("alice", "/useitem"));
                host.run("console", "/give alice bsp_core:totem_compass");
                host.run("alice", "/hold bsp_core:totem_compass");
                lines.addAll(host.run("alice", "/useitem"));
                // The coin factory formed of its parts, the coin vault, a Tetrium Crucible, the season's prize rows from the panel.
                host.run("console", "/give alice bsp_core:shatter_coin_factory");
                host.run("alice", "/hold bsp_core:shatter_coin_factory");
                host.run("alice", "/place 30 64 0");
                // Five parts go around the core at 30, 64, 0, then the vault and the crucible;
                // using the three gives the coin factory, vault and machine screens.
                for (String part : List.of("30 64 -1 bsp_core:factory_frame", "30 64 -2 bsp_core:factory_blank_hatch",
                        "30 65 0 bsp_core:factory_frame", "30 65 -1 bsp_core:factory_press", "30 65 -2 bsp_core:factory_power_port",
                        "32 64 0 bsp_core:coin_vault", "34 64 0 bsp_core:tetrium_crucible")) {
                    host.run("console", "/setblock " + part);
                }
                for (String at : List.of("30 64 0", "32 64 0", "34 64 0")) lines.addAll(host.run("alice", "/use " + at));
                // The admin packet asks for the season prize rows, which opens their menu.
                lines.addAll(host.send("alice", new AdminActionPacket(AdminActionPacket.SEASON_REWARDS)));
                // Both players open the trade post; the ask from alice and bob's yes open the
                // trade menu.
                host.run("console", "/setblock 0 0 1 bsp_core:trade_post");
                host.run("alice", "/use 0 0 1");
                host.run("bob", "/use 0 0 1");
                host.send("alice", new TradePostActionPacket(TradePostActionPacket.Action.ASK, host.player("bob").m_20148_().toString(), 0, false));
                lines.addAll(host.send("bob", new TradePostActionPacket(TradePostActionPacket.Action.ANSWER,
                    alice.m_20148_().toString(), 0, true)));

                // Each menu opened, and the screen the client opened right after it.
                Map<String, String> screens = new TreeMap<>();
                // Pairs each opened line with the first client screen line after it, stopping at
                // the next opened line so a menu without a screen records nothing; the last line
                // can start no pair.
                for (int i = 0; i + 1 < lines.size(); i++) {
                    // Keeps only the menu name after bsp_core:, so a line like [alice] opened
                    // bsp_core:bank gives bank; any other line comes back unchanged and is
                    // skipped.
                    String opened = lines.get(i).replaceFirst("^\\[\\w+] opened bsp_core:(\\w+).*$", "$1");
                    if (opened.equals(lines.get(i))) continue;
                    for (int j = i + 1; j < lines.size() && !lines.get(j).contains(" opened "); j++) {
                        if (lines.get(j).startsWith("[client] screen ")) {
                            // Keeps the simple class name after the last dot; a menu name opened
                            // twice keeps its later screen.
                            screens.put(opened, lines.get(j).substring(lines.get(j).lastIndexOf('.') + 1));
                            break;
                        }
                    }
                }
                // Twenty-two menu names, each with the screen it must open; TreeMaps compare
                // regardless of insertion order, and a failure prints every gathered line.
                assertEquals(new TreeMap<>(Map.ofEntries(Map.entry("bank", "BankScreen"),
                    Map.entry("deposit_box", "DepositBoxScreen"), Map.entry("trade_post", "TradePostScreen"),
                    Map.entry("land_office", "LandOfficeScreen"), Map.entry("lead_lined_chest", "LeadLinedChestScreen"),
                    Map.entry("compass_tuner", "CompassTunerScreen"), Map.entry("totem_forge", "TotemForgeScreen"),
                    Map.entry("vendor", "VendorScreen"), Map.entry("shop", "ShopScreen"),
                    Map.entry("sell_here", "SellHereScreen"), Map.entry("shop_config", "ShopConfigScreen"),
                    Map.entry("stall_display", "StallDisplayScreen"), Map.entry("shop_list", "ShopListScreen"),
                    Map.entry("trade", "TradeScreen"), Map.entry("remote_transmitter", "TransmitterScreen"),
                    Map.entry("shatter_coin_factory", "CoinFactoryScreen"), Map.entry("coin_vault", "CoinVaultScreen"),
                    Map.entry("machine", "MachineScreen"), Map.entry("season_rewards", "SeasonRewardsScreen"),
                    Map.entry("shatter_totem", "ShatterTotemScreen"), Map.entry("totem_upgrades", "TotemUpgradeScreen"),
                    Map.entry("totem_compass", "TotemCompassScreen"))),
                    screens, () -> String.join("\n", lines));
            } finally {
                // Clears the admin predicate even when an assertion fails, before the host stops.
                Admins.adminSource = null;
                host.stop();
            }
        }

        /** Every renderer class of the build that is not only the base of others draws a registered block entity type. */
        public static void renderers(Path world, Path root) throws Exception {
            // A host is started and stopped only for what starting it sets up, before the renderer
            // map is read.
            Host.start(world, true, line -> { }).stop();
            Set<Class<?>> registered = new HashSet<>();
            // Collects the class of each renderer the map built for a block entity type.
            BlockEntityRenderers.m_173598_(new BlockEntityRendererProvider.Context()).values().forEach(r -> registered.add(r.getClass()));
            Set<Class<?>> renderers = new HashSet<>();
            // Walks the compiled client package of the build on disk, closing the stream
            // afterwards.
            try (Stream<Path> files = Files.walk(root.resolve("com/tortavik/bsp_core/client"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    // Turns a relative path such as com/tortavik/bsp_core/client/X.class into a
                    // class name by swapping slashes for dots and dropping the six-character
                    // .class suffix below.
                    String name = root.relativize(f).toString().replace('/', '.');
                    if (!name.endsWith(".class")) continue;
                    // Loaded without initializing, so looking at a class runs none of its static
                    // setup.
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, Inside.class.getClassLoader());
                    if (BlockEntityRenderer.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) renderers.add(c);
                }
            }
            // Drops any class that another found class extends, keeping only leaves: if concrete
            // renderers B and A both turn up and B extends A, A goes.
            renderers.removeIf(c -> renderers.stream().anyMatch(o -> o != c && c.isAssignableFrom(o)));
            // An almost empty walk would otherwise pass against an almost empty registry, so at
            // least eleven renderers must be found.
            assertTrue(renderers.size() > 10);
            assertEquals(renderers, registered);
            // One type is also checked directly: the stall display's renderer.
            assertInstanceOf(StallDisplayRenderer.class, BlockEntityRenderers.m_173598_(new BlockEntityRendererProvider.Context())
                .get(ModBlockEntities.STALL_DISPLAY.get()));
        }

        /** Where no spot near the player takes it, the totem carried at a logout lies there as an entity of its own type. */
        public static void droppedTotem(Path world) {
            Host host = Host.start(world, true, line -> { });
            try {
                host.login("alice");
                // Stone fills x and z from -2 to 2 and y from -1 to 2, 5 × 4 × 5 blocks, leaving
                // no spot near the player for the totem.
                host.run("console", "/fill -2 -1 -2 2 2 2 stone");
                host.logout("alice");
                // Searches from -64 to 64 across and from -64 to 320 in height for dropped totem
                // entities.
                List<ShatterTotemItemEntity> dropped = host.server.m_129783_().m_45976_(ShatterTotemItemEntity.class,
                    new AABB(-64, -64, -64, 64, 320, 64));
                assertEquals(1, dropped.size());
                // The drop is of the mod's own entity type, and the entity renderer map gives that
                // type a ShatterTotemItemRenderer.
                assertEquals(ModEntities.SHATTER_TOTEM_ITEM.get(), dropped.get(0).m_6095_());
                assertInstanceOf(ShatterTotemItemRenderer.class,
                    EntityRenderers.m_174049_(new EntityRendererProvider.Context()).get(dropped.get(0).m_6095_()));
            } finally {
                host.stop();
            }
        }

        /** The client's copy of a block entity, as the server's update packet makes it. */
        private static <T extends BlockEntity> T synced(T server, T copy) {
            // Casts the server entity's update packet to a ClientboundBlockEntityDataPacket and
            // applies it to the copy with a null connection; the copy is returned so it can be
            // read at once or synced again later.
            copy.onDataPacket(null, (ClientboundBlockEntityDataPacket) server.m_58483_());
            return copy;
        }

        /** A tank of three a side formed by its top port and fed through it; then it comes apart. */
        public static void tank(Path world) {
            Host host = Host.start(world, true, line -> { });
            try {
                ServerLevel level = host.server.m_129783_();
                // A 3 × 3 × 3 casing with a hollow centre, glass at the centre of the bottom and
                // the four sides, and the port at the top centre.
                host.run("console", "/fill 0 0 0 2 2 2 bsp_core:tank_casing");
                host.run("console", "/setblock 1 1 1 minecraft:air");
                for (String at : List.of("1 0 1", "0 1 1", "2 1 1", "1 1 0", "1 1 2")) {
                    host.run("console", "/setblock " + at + " bsp_core:tank_glass");
                }
                host.run("console", "/setblock 1 2 1 bsp_core:tank_port");
                // The master is the casing at the origin corner.
                var master = (TankPartBlockEntity) level.m_7702_(BlockPos.f_121853_);
                var port = (TankPortBlockEntity) level.m_7702_(new BlockPos(1, 2, 1));
                // Of the feed's numbers, 400 comes back as the port's in() and 8000 as the
                // master's stored(); the buff array is all zeros.
                port.feed(BlockPos.f_121853_, new int[TotemUpgrades.Buff.values().length], 0, 400, 8000, new PlasmaAccess(), null);
                var copy = synced(master, new TankPartBlockEntity(master.m_58899_(), master.m_58900_()));
                // The copy must match the server: master, 3 wide, high and deep, 8000 stored,
                // origin at the port and the same formedAt.
                assertEquals(List.of(true, 3, 3, 3, 8000L, new BlockPos(1, 2, 1), master.formedAt()),
                    List.of(copy.isMaster(), copy.w(), copy.h(), copy.d(), copy.stored(), copy.origin(), copy.formedAt()));
                var portCopy = synced(port, new TankPortBlockEntity(port.m_58899_(), port.m_58900_()));
                // The port's copy points back at the master at the origin, in BOTH mode with 400
                // in.
                assertEquals(List.of(BlockPos.f_121853_, TankPortBlockEntity.Mode.BOTH, 400),
                    List.of(portCopy.master(), portCopy.mode(), portCopy.in()));
                // Apart, the master's tag is empty and comes as none: the copy lets its tank go.
                host.run("console", "/setblock 1 0 1 minecraft:air");
                // The same copy, synced again after the bottom glass is removed, is no longer a
                // master.
                assertFalse(synced(master, copy).isMaster());
            } finally {
                host.stop();
            }
        }

        /** A projector its base feeds Haste plasma: its copy, in the client's time, works. */
        public static void projector(Path world) {
            Host host = Host.start(world, true, line -> { });
            try {
                ServerLevel level = host.server.m_129783_();
                host.run("console", "/setblock 0 0 0 bsp_core:projector_base");
                host.run("console", "/setblock 0 1 0 bsp_core:totem_projector");
                // An empty mob plasma table whose Haste row has index 1 set to 24,000.
                long[][] mob = MobPlasma.empty();
                mob[TotemUpgrades.Buff.HASTE.ordinal()][1] = 24_000;
                ((ProjectorBaseBlockEntity) level.m_7702_(BlockPos.f_121853_)).feed(new BlockPos(-1, 0, 0),
                    new int[TotemUpgrades.Buff.values().length], 0, 1200, 24_000, new PlasmaAccess(), null, mob);
                host.tick(40);
                // After 40 ticks the projector above the base is read for its state.
                var projector = (TotemProjectorBlockEntity) level.m_7702_(new BlockPos(0, 1, 0));
                var copy = synced(projector, new TotemProjectorBlockEntity(projector.m_58899_(), projector.m_58900_()));
                // m_142339_(level) hands the copy the level before its state is read.
                copy.m_142339_(level);
                // The copy reports active, signalled and Haste at level 1.
                assertEquals(List.of(true, true, 1), List.of(copy.isActive(), copy.hasSignal(), copy.level(TotemUpgrades.Buff.HASTE)));
            } finally {
                host.stop();
            }
        }

        public static void receivers(Path world) {
            Host host = Host.start(world, true, line -> { });
            try {
                host.login("alice");
                host.login("bob");
                List<String> kits = host.run("bob", "/kits");
                // The server command's reply opens the kit screen on the client.
                assertTrue(kits.contains("[client] screen " + KitScreen.class.getName()), kits::toString);
                List<String> team = host.send("alice", TeamActionPacket.of(TeamActionPacket.Action.VIEW));
                assertTrue(team.contains("[client] screen " + TeamScreen.class.getName()), team::toString);
                // A team named Reds is created and bob invited; the invite shows as a prompt on
                // the client HUD.
                host.send("alice", TeamActionPacket.text(TeamActionPacket.Action.CREATE, "Reds", 0));
                host.send("alice", TeamActionPacket.target(TeamActionPacket.Action.INVITE, host.player("bob").m_20148_()));
                assertTrue(PromptHud.hasPrompt(), "bob's invite card");
                host.run("console", "/setblock 2 64 0 bsp_core:safety_deposit_box");
                host.run("bob", "/use 2 64 0");
                // Renting two days makes the client's ClientBank report 6 box slots.
                host.send("bob", new DepositBoxActionPacket(false, 2, -1));
                assertEquals(6, ClientBank.boxSlots, "bob's rented box");
            } finally {
                host.stop();
            }
        }

        /**
         * On the totem's screen the core raises the tier and a node buys its power (the game's button click), the
         * Tripwire key steps the range; on the compass's, a coin key loads that coin and the start key starts it.
         */
        public static void totemClicks(Path world) {
            Host host = Host.start(world, true, line -> { });
            try {
                ServerPlayer alice = host.login("alice");
                host.run("alice", "/hold bsp_core:shatter_totem");
                host.run("alice", "/place 2 0 0");
                host.run("alice", "/use 2 0 0");
                // The totem behind the open menu, read back after each click.
                ShatterTotemBlockEntity totem = ((ShatterTotemMenu) alice.f_36096_).getTotem();
                ShatterTotemScreen tree = assertInstanceOf(ShatterTotemScreen.class, Minecraft.m_91087_().f_91080_);
                // m_6749_(15) and 25 copper coins are set up before the clicks; the check below
                // expects f_36078_ at 0 afterwards.
                alice.m_6749_(15);
                host.run("console", "/give alice bsp_core:copper_coin 25");
                // Tree positions are offsets from the tree's corner on screen, the GUI corner plus
                // TREE_X and TREE_Y.
                int x = tree.getGuiLeft() + TotemTreeScreen.TREE_X, y = tree.getGuiTop() + TotemTreeScreen.TREE_Y;
                // A click on the centre raises the tier; one at the DAMAGE node's layout position
                // buys damage level 1.
                tree.m_6375_(x + TreeLayout.CX, y + TreeLayout.CY, 0);
                int[] damage = TreeLayout.at(TotemUpgrades.Buff.DAMAGE);
                tree.m_6375_(x + damage[0], y + damage[1], 0);
                assertEquals(List.of(1, 1, 0), List.of(totem.getTier(), totem.getUpgradeLevel(TotemUpgrades.Buff.DAMAGE), alice.f_36078_));
                // With Tripwire set straight to level 2, one click a pixel inside its key steps
                // the setting, and a tick lets the server apply it.
                totem.setUpgradeLevel(TotemUpgrades.Buff.TRIPWIRE, 2);
                tree.m_6375_(tree.getGuiLeft() + ShatterTotemScreen.TRIP_X + 1, tree.getGuiTop() + ShatterTotemScreen.TRIP_Y + 1, 0);
                host.tick(1);
                assertEquals(0, totem.tripwireSetting(), "stepped from following the top to off");

                host.run("console", "/give alice bsp_core:totem_compass");
                host.run("alice", "/hold bsp_core:totem_compass");
                host.run("alice", "/useitem");
                TotemCompassScreen compass = assertInstanceOf(TotemCompassScreen.class, Minecraft.m_91087_().f_91080_);
                TotemCompassMenu menu = (TotemCompassMenu) alice.f_36096_;
                // The coin key and the start key share one row; both are hit one pixel inside.
                y = compass.getGuiTop() + TotemCompassScreen.COIN_Y + 1;
                compass.m_6375_(compass.getGuiLeft() + TotemCompassScreen.COIN_X + 1, y, 0);
                // One copper coin loads SECONDS_PER_COPPER into the menu; start then empties the
                // store and leaves tracking time running.
                assertEquals(TotemCompassItem.SECONDS_PER_COPPER, menu.stored());
                compass.m_6375_(compass.getGuiLeft() + TotemCompassScreen.START_X + 1, y, 0);
                assertEquals(List.of(0, true), List.of(menu.stored(), menu.trackingLeft() > 0));
            } finally {
                host.stop();
            }
        }

        /** The ticket's card and print take its kind's colour, its model the kind's mark. */
        public static void storeCredit(Path world) {
            Host.start(world, true, line -> { }).stop();
            ItemStack ticket = new ItemStack(ModItems.STORE_CREDIT.get());
            CompoundTag shown = new CompoundTag();
            // The Shown tag gives the ticket the colour red and the mark D.
            shown.m_128359_("Colour", "red");
            shown.m_128359_("Mark", "D");
            ticket.m_41784_().m_128365_("Shown", shown);
            // Layer 0 of the item colour handler must equal tint and layer 1 printTint.
            assertEquals(List.of(StoreCreditItem.tint(ticket), StoreCreditItem.printTint(ticket)), List.of(
                Minecraft.m_91087_().getItemColors().m_92676_(ticket, 0), Minecraft.m_91087_().getItemColors().m_92676_(ticket, 1)));
            // The mark property reads 1 for a ticket marked D.
            assertEquals(1f, ItemProperties.m_117829_(ModItems.STORE_CREDIT.get(), new ResourceLocation("bsp_core", "mark"))
                .m_142187_(ticket, null, null, 0));
        }

        /** A chamber holding slime balls: its screen's slime ball line makes them the feed, clicked again level II. */
        public static void chamberFeed(Path world) {
            Host host = Host.start(world, true, line -> { });
            try {
                host.login("alice");
                host.run("console", "/fill 0 0 0 2 2 2 bsp_core:tank_casing");
                host.run("console", "/setblock 1 1 1 minecraft:air");
                // The same 3 × 3 × 3 tank, but with glass on top and a spawn grate on the side at
                // 0 1 1 instead of a port.
                for (String at : List.of("1 0 1", "1 2 1", "2 1 1", "1 1 0", "1 1 2")) {
                    host.run("console", "/setblock " + at + " bsp_core:tank_glass");
                }
                host.run("console", "/setblock 0 1 1 bsp_core:spawn_grate");
                var m = ((TankPartBlockEntity) host.server.m_129783_().m_7702_(BlockPos.f_121853_)).masterEntity();
                Item slimeBall = ForgeRegistries.ITEMS.getValue(new ResourceLocation("slime_ball"));
                // Four slime balls in slot 0 of the master's loot give the screen a slime ball
                // line.
                m.loot().setStackInSlot(0, new ItemStack(slimeBall, 4));
                List<String> opened = host.run("alice", "/use 0 1 1");
                assertTrue(opened.contains("[client] screen " + TankScreen.class.getName()), opened::toString);
                // Size, stored, pools, mode and feed come first; the slime ball is the sixth line.
                Minecraft.m_91087_().f_91080_.m_6375_(10, 20 + 5 * 11 + 2, 0);
                host.tick(1);
                assertEquals(List.of(slimeBall, 1), List.of(m.feedItem(), m.feedLevel()));
                // A second click on the same line raises the feed level to 2.
                Minecraft.m_91087_().f_91080_.m_6375_(10, 20 + 5 * 11 + 2, 0);
                host.tick(1);
                assertEquals(2, m.feedLevel());
            } finally {
                host.stop();
            }
        }

        /** A vendor post open from 8000 to 20000 ticks, its hours key pressed twice: real time from 08:00 to 20:00. */
        public static void vendorHours(Path world) {
            Host host = Host.start(world, true, line -> { });
            Admins.adminSource = p -> p.m_36316_().getName().equals("alice");
            try {
                host.login("alice");
                host.run("console", "/setblock 2 0 0 bsp_core:vendor_post");
                var post = (VendorPostBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(2, 0, 0));
                post.hours = new OpenHours(OpenHours.Mode.GAME, 8000, 20000);
                host.run("alice", "/use 2 0 0");
                VendorScreen screen = assertInstanceOf(VendorScreen.class, Minecraft.m_91087_().f_91080_);
                // The bottom keys sit 226 px right of the GUI corner; each is clicked one pixel
                // inside.
                int x = screen.getGuiLeft() + 226 + 1, y = screen.getGuiTop();
                // The bottom keys from the foot up: done, unassign, hours.
                screen.m_6375_(x, y + 118 + 1, 0);
                // Hours at y + 119 is pressed twice, then done at y + 167 sends the result and one
                // tick applies it.
                screen.m_6375_(x, y + 118 + 1, 0);
                screen.m_6375_(x, y + 166 + 1, 0);
                host.tick(1);
                // 8000 and 20000 ticks become 480 and 1200 minutes, 8 × 60 and 20 × 60, that is
                // 08:00 to 20:00.
                assertEquals(new OpenHours(OpenHours.Mode.REAL, 480, 1200), post.hours);
            } finally {
                Admins.adminSource = null;
                host.stop();
            }
        }

        /** A new wall shows the totem board; its editor sends a changed mode and layout, which the wall keeps. */
        public static void scoreWall(Path world) {
            Host host = Host.start(world, true, line -> { });
            Admins.adminSource = p -> p.m_36316_().getName().equals("alice");
            try {
                host.login("alice");
                host.tick(20);
                host.run("console", "/setblock 0 0 1 bsp_core:score_screen");
                var wall = (ScoreScreenBlockEntity) host.server.m_129783_().m_7702_(new BlockPos(0, 0, 1));
                // A new wall's renderer shows ClientScores.BOARD, whose top line is alice.
                assertEquals(ClientScores.BOARD.toString(), ScoreScreenRenderer.shown(wall, 0).board());
                assertEquals("1. alice", BspBoards.lines(ClientScores.BOARD).get(0).text().getString());
                // The editor works on a synced client copy of the wall.
                var edit = new ScoreScreenEditScreen(wall.m_58899_(), synced(wall, new ScoreScreenBlockEntity(wall.m_58899_(), wall.m_58900_())));
                // With the editor shown, its children 6 and 7, edit boxes, get 4 and 1; after
                // m_7379_ and one tick the server wall holds mode 4 and layout 1 while its title
                // TOTEMS and size 100 stay.
                Minecraft.m_91087_().m_91152_(edit);
                ((EditBox) edit.m_6702_().get(6)).m_94144_("4");
                ((EditBox) edit.m_6702_().get(7)).m_94144_("1");
                edit.m_7379_();
                host.tick(1);
                assertEquals(List.of(4, 1, "TOTEMS", 100), List.of(wall.mode(), wall.layout(), wall.title(), wall.size()));
            } finally {
                Admins.adminSource = null;
                host.stop();
            }
        }

        /** The intake's wake key pressed, then the screen closed: the answer arriving after does not open it again. */
        public static void intakeClosed(Path world) {
            Host host = Host.start(world, true, line -> { });
            try {
                host.login("alice").m_150109_().f_35977_ = 8;   // an empty hand
                host.run("console", "/setblock 0 0 4 bsp_core:accelerator_intake");
                List<String> opened = host.run("alice", "/use 0 0 4");
                AcceleratorScreen screen = assertInstanceOf(AcceleratorScreen.class, Minecraft.m_91087_().f_91080_, opened::toString);
                // The wake key sits 76 px into the centred 360 x 206 panel, 20 px above its foot.
                int left = (Minecraft.m_91087_().m_91268_().m_85445_() - 360) / 2, top = (Minecraft.m_91087_().m_91268_().m_85446_() - 206) / 2;
                // The window size minus the panel size, halved, gives the panel's corner; the key
                // is hit at left + 77 and top + 187, since 206 − 19 is one pixel inside its line.
                screen.m_6375_(left + 77, top + 206 - 19, 0);
                // Key code 256 closes the screen before the tick that brings the wake answer.
                screen.m_7933_(256, 0, 0);
                host.tick(1);
                // The answer arrived and still no screen is open.
                assertNull(Minecraft.m_91087_().f_91080_);
            } finally {
                host.stop();
            }
        }
    }
}
