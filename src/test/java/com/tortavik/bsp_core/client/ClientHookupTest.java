package com.tortavik.bsp_core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.MixinHost;
import com.tortavik.bsp_core.admin.Admins;
import com.tortavik.bsp_core.network.DepositBoxActionPacket;
import com.tortavik.bsp_core.network.ShopActionPacket;
import com.tortavik.bsp_core.network.TeamActionPacket;
import com.tortavik.bsp_core.network.TradePostActionPacket;
import com.tortavik.bsp_core.shop.ShopListMenu;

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

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** J45: with the client side running, menus open their screens, renderers stand registered, packets reach their receivers. */
class ClientHookupTest {

    /** One client game for the class: the client side starts once a game. */
    private static MixinHost game;

    @TempDir
    Path world;

    @BeforeAll
    static void client() {
        game = MixinHost.start(true);
    }

    @Test
    void eachMenuOpenedOnTheServerOpensItsScreen() {
        game.call(Inside.class, "menus", world);
    }

    @Test
    void aRendererIsRegisteredForEachBlockEntityTypeThatHasOne() throws Exception {
        game.call(Inside.class, "renderers", world, Path.of(ClientSetup.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    @Test
    void packetsToTheClientReachTheirScreensAndHuds() {
        game.call(Inside.class, "receivers", world);
    }

    /** Runs inside the client game. */
    public static final class Inside {

        private Inside() {}

        public static void menus(Path world) {
            Host host = Host.start(world, true, line -> { });
            Admins.adminSource = p -> p.m_36316_().getName().equals("alice");
            try {
                host.login("alice");
                host.login("bob");
                ServerPlayer alice = host.player("alice");
                List<String> lines = new ArrayList<>(host.take());
                String[] blocks = {"bank_atm", "safety_deposit_box", "trade_post", "land_office", "lead_lined_chest",
                    "compass_tuner", "totem_forge", "vendor_post"};
                for (int i = 0; i < blocks.length; i++) {
                    host.run("console", "/setblock " + 2 * i + " 64 0 bsp_core:" + blocks[i]);
                    lines.addAll(host.run("alice", "/use " + 2 * i + " 64 0"));
                }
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
                alice.m_20260_(true);
                lines.addAll(host.run("alice", "/use 20 64 0"));
                alice.m_20260_(false);
                ShopListMenu.open(alice);
                lines.addAll(host.take());
                host.run("console", "/give alice bsp_core:remote_transmitter");
                host.run("alice", "/hold bsp_core:remote_transmitter");
                host.run("alice", "/place 22 64 0");
                lines.addAll(host.run("alice", "/use 22 64 0"));
                host.run("console", "/setblock 0 0 1 bsp_core:trade_post");
                host.run("alice", "/use 0 0 1");
                host.run("bob", "/use 0 0 1");
                host.send("alice", new TradePostActionPacket(TradePostActionPacket.Action.ASK, host.player("bob").m_20148_().toString(), 0, false));
                lines.addAll(host.send("bob", new TradePostActionPacket(TradePostActionPacket.Action.ANSWER,
                    alice.m_20148_().toString(), 0, true)));

                // Each menu opened, and the screen the client opened right after it.
                Map<String, String> screens = new TreeMap<>();
                for (int i = 0; i + 1 < lines.size(); i++) {
                    String opened = lines.get(i).replaceFirst("^\\[\\w+] opened bsp_core:(\\w+).*$", "$1");
                    if (opened.equals(lines.get(i))) continue;
                    for (int j = i + 1; j < lines.size() && !lines.get(j).contains(" opened "); j++) {
                        if (lines.get(j).startsWith("[client] screen ")) {
                            screens.put(opened, lines.get(j).substring(lines.get(j).lastIndexOf('.') + 1));
                            break;
                        }
                    }
                }
                assertEquals(new TreeMap<>(Map.ofEntries(Map.entry("bank", "BankScreen"),
                    Map.entry("deposit_box", "DepositBoxScreen"), Map.entry("trade_post", "TradePostScreen"),
                    Map.entry("land_office", "LandOfficeScreen"), Map.entry("lead_lined_chest", "LeadLinedChestScreen"),
                    Map.entry("compass_tuner", "CompassTunerScreen"), Map.entry("totem_forge", "TotemForgeScreen"),
                    Map.entry("vendor", "VendorScreen"), Map.entry("shop", "ShopScreen"),
                    Map.entry("sell_here", "SellHereScreen"), Map.entry("shop_config", "ShopConfigScreen"),
                    Map.entry("stall_display", "StallDisplayScreen"), Map.entry("shop_list", "ShopListScreen"),
                    Map.entry("trade", "TradeScreen"), Map.entry("remote_transmitter", "TransmitterScreen"))), screens, () -> String.join("\n", lines));
            } finally {
                Admins.adminSource = null;
                host.stop();
            }
        }

        /** Every renderer class of the build that is not only the base of others draws a registered block entity type. */
        public static void renderers(Path world, Path root) throws Exception {
            Host.start(world, true, line -> { }).stop();
            Set<Class<?>> registered = new HashSet<>();
            BlockEntityRenderers.m_173598_(new BlockEntityRendererProvider.Context()).values().forEach(r -> registered.add(r.getClass()));
            Set<Class<?>> renderers = new HashSet<>();
            try (Stream<Path> files = Files.walk(root.resolve("com/tortavik/bsp_core/client"))) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(f).toString().replace('/', '.');
                    if (!name.endsWith(".class")) continue;
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6), false, Inside.class.getClassLoader());
                    if (BlockEntityRenderer.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) renderers.add(c);
                }
            }
            renderers.removeIf(c -> renderers.stream().anyMatch(o -> o != c && c.isAssignableFrom(o)));
            assertTrue(renderers.size() > 10);
            assertEquals(renderers, registered);
        }

        public static void receivers(Path world) {
            Host host = Host.start(world, true, line -> { });
            try {
                host.login("alice");
                host.login("bob");
                List<String> kits = host.run("bob", "/kits");
                assertTrue(kits.contains("[client] screen " + KitScreen.class.getName()), kits::toString);
                List<String> team = host.send("alice", TeamActionPacket.of(TeamActionPacket.Action.VIEW));
                assertTrue(team.contains("[client] screen " + TeamScreen.class.getName()), team::toString);
                host.send("alice", TeamActionPacket.text(TeamActionPacket.Action.CREATE, "Reds", 0));
                host.send("alice", TeamActionPacket.target(TeamActionPacket.Action.INVITE, host.player("bob").m_20148_()));
                assertTrue(PromptHud.hasPrompt(), "bob's invite card");
                host.run("console", "/setblock 2 64 0 bsp_core:safety_deposit_box");
                host.run("bob", "/use 2 64 0");
                host.send("bob", new DepositBoxActionPacket(false, 2, -1));
                assertEquals(6, ClientBank.boxSlots, "bob's rented box");
            } finally {
                host.stop();
            }
        }
    }
}
