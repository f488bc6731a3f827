/*
 * Runs jobs that two servers must share through one database and one Redis: market lots and buy
 * orders, lottery draws, store credit tickets, shop stock counts and Discord link codes, plus a
 * payment refused when the database cannot be reached. Most tests start servers through
 * TwoServers, call settle() between steps and wait on output with await, repeat or until, because
 * effects on the other server arrive later. Server classes are fetched by name with type() or
 * invoke() and driven by reflection. Helpers at the end read a held ticket's serial, hold a shop
 * lot and send raw Redis commands.
 */
package com.tortavik.bsp_core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The cross-server jobs, each on two servers sharing one database and one Redis. */
class NetworkJobsTest extends TwoServers {

    /** The first line holding {@code text}. */
    private static String line(List<String> lines, String text) {
        // orElseThrow fails the test with NoSuchElementException when no line holds the text.
        return lines.stream().filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    @Test
    void aMarketLotListedOnOneIsBoughtOnTheOther() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        a.run("console", "/op alice");
        b.run("console", "/op bob");
        a.run("console", "/give alice bsp_core:portable_banker 1");
        // The starting totem is in the first slot; the banker, in the second, goes in the hand.
        Object inventory = a.call("player", "alice").getClass().getMethod("m_150109_").invoke(a.call("player", "alice"));
        inventory.getClass().getField("f_35977_").setInt(inventory, 1);
        a.run("alice", "/bsp market sell 100");
        String listed = line(await(a, "Listed lot"), "Listed lot");
        // The id is the word after "Listed lot ", whose 11 characters are skipped; a line "Listed
        // lot L7 at 100" would give "L7".
        String id = listed.substring(listed.indexOf("Listed lot ") + 11).split(" ")[0];
        // The listing tax went to the pot, which the other server shows.
        repeat(b, "console", "/bsp lottery", "Lottery pot: 5 pieces.");

        settle();
        b.run("bob", "/bsp market list");
        // Waits until b's market list names the lot, so the buy below can find it.
        await(b, id);
        b.run("bob", "/bsp market buy " + id);
        await(b, "Bought lot " + id);
        // The seller, online on the other server, is told of the sale.
        await(a, "[alice] message.bsp_core.market.sold");
        // A second buy of the same lot must come back as gone, so a lot sells once across both
        // servers.
        b.run("bob", "/bsp market buy " + id);
        await(b, "message.bsp_core.market.gone");
    }

    @Test
    void aServerStartedLaterHasEveryOpenLotAndOrderAtOnce() throws Exception {
        Server a = start("a", "alice");
        settle();
        a.run("console", "/op alice");
        a.run("console", "/give alice bsp_core:vendor_post 1");
        a.run("alice", "/hold bsp_core:vendor_post");
        // Lists alice's held post as a lot at 200; the trade post below adds a buy order for one
        // vendor post at 100 through its ORDER action.
        a.run("alice", "/bsp market sell 200");
        a.run("console", "/setblock 0 0 1 bsp_core:trade_post");
        a.run("alice", "/use 0 0 1");
        Class<?> action = a.type("com.tortavik.bsp_core.network.TradePostActionPacket$Action");
        a.send("alice", a.type("com.tortavik.bsp_core.network.TradePostActionPacket").getConstructor(action,
                String.class, long.class, boolean.class).newInstance(action.getField("ORDER").get(null),
                "bsp_core:vendor_post 1", 100L, false));
        // Both must be open on a before b starts, so b's reads check what existed when it joined.
        until("the lot and the order on the first server", () -> ((List<?>) a.invoke("market.Market", "open",
                a.mc())).size() == 1 && ((List<?>) a.invoke("market.BuyOrders", "open", a.mc())).size() == 1);
        // Started with no player; only the console reads the lists.
        Server b = start("b");
        // Read as it joins, long before the minute's refresh.
        repeat(b, "console", "/bsp market list", "1 open lot(s).");
        repeat(b, "console", "/bsp market orders", "1 open buy order(s).");
    }

    @Test
    void aLotteryDrawIsClaimedOnceAcrossBothServers() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        a.run("console", "/bsp lottery add 100 test");
        settle();
        // Both servers ask for a draw; the asserts need exactly one start and one refusal between
        // them, so only one draw runs across the network.
        a.run("console", "/bsp lottery draw");
        b.run("console", "/bsp lottery draw");
        // Lines from both servers are pooled because either one may win.
        List<String> said = new ArrayList<>();
        said.addAll(await(a, "[console]"));
        said.addAll(await(b, "[console]"));
        assertEquals(1, said.stream().filter(l -> l.contains("The lottery is being drawn.")).count(), said::toString);
        assertEquals(1, said.stream().filter(l -> l.contains("A draw is already running.")).count(), said::toString);
    }

    @Test
    void aStoreCreditTicketSpentOnOneIsSpentOnBoth() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        Object alice = a.call("player", "alice");
        Class<?> api = a.type("com.tortavik.bsp_core.api.BspStoreCredit");
        Class<?> use = a.type("com.tortavik.bsp_core.api.BspStoreCredit$Use");
        Object teleport = use.getField("TELEPORT").get(null);
        // Gives alice a test ticket usable for TELEPORT, which the charge below spends from.
        api.getMethod("testTicket", a.type("net.minecraft.server.level.ServerPlayer"), long.class, use)
                .invoke(null, alice, 300L, teleport);
        settle();
        // A one-element array lets the lambda record the receipt, since a captured local cannot be
        // reassigned.
        Object[] receipt = new Object[1];
        Consumer<Object> paid = r -> receipt[0] = r;
        // Charges alice 100 for TELEPORT; the receipt reaches paid only if the charge goes
        // through.
        api.getMethod("charge", a.type("net.minecraft.server.level.ServerPlayer"), long.class, use, String.class,
                String.class, Consumer.class).invoke(null, alice, 100L, teleport, "Test", "a ride", paid);
        settle();
        assertNotNull(receipt[0], "the charge was refused");
        String serial = serial(a, alice);

        a.run("console", "/bsp credit ticket " + serial);
        String spent = line(await(a, "pieces left"), "pieces left");
        // After the 100 charge the ticket reads 999,999,900 left and stays bound to alice.
        assertTrue(spent.contains("999,999,900 pieces left") && spent.contains("bound to alice"), spent);
        // The other server catches up on the changed ticket and sees it spent the same.
        assertEquals(spent, line(repeat(b, "console", "/bsp credit ticket " + serial, "pieces left"), "pieces left"));
    }

    @Test
    void aShopCountIsShared() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "bob");
        settle();
        // A shop made on the first server, one card whose stock is a single lot network-wide, is read by the second.
        assertEquals(1, hold(a, "alice"));
        until("the shop on the second server", () -> shop(b) != null);
        // b reads the same shop, but the single lot is spent, so its hold gets 0.
        assertEquals(0, hold(b, "bob"));
        // The one lot is gone on the first server too.
        assertEquals(0, hold(a, "alice"));
    }

    @Test
    void aShopCountMadeBeforeJoiningIsSeenOnTheOther() throws Exception {
        // The next server starts in local mode, so its count is made with no shared counting.
        mode = "local";
        Server alone = start("a", "alice", "bob");
        alone.run("console", "/op alice");
        alone.run("console", "/shop create farm Farm Shop");
        alone.run("console", "/give alice bsp_core:vendor_post 1");
        alone.run("alice", "/hold bsp_core:vendor_post");
        alone.run("alice", "/shop add farm 100 50");
        // With this stock bob may buy one post, and the buy below uses it up before any shared
        // counting exists.
        alone.run("console", "/shop item farm 0 stock -1 1 0");
        alone.run("console", "/shop set farm enabled on");
        alone.run("bob", "/shop buy farm 0 1");
        await(alone, "[bob] message.bsp_core.shop.bought");
        stop(alone);
        // The first server to join shared counting brings its counts; the shop goes up with its next save.
        mode = "mysql";
        Server a = start("a");
        // countsMoved turns true once a has brought the counts it found into shared storage.
        until("the counts moved", () -> {
            Object ledger = a.invoke("shop.Shops", "ledger", a.mc());
            return ledger.getClass().getField("countsMoved").getBoolean(ledger);
        });
        // This edit saves farm and leaves it enabled.
        a.run("console", "/shop set farm enabled on");
        settle();
        Server b = start("b", "bob");
        until("the shop on the second server", () -> {
            Object ledger = b.invoke("shop.Shops", "ledger", b.mc());
            return ledger.getClass().getMethod("shop", String.class).invoke(ledger, "farm") != null;
        });
        // bob's one allowed purchase happened in the local run; a sold_out refusal here proves the
        // count crossed over.
        b.run("bob", "/shop buy farm 0 1");
        // Takes the first shop message b prints, whichever it is, and requires it to be sold_out.
        assertTrue(line(await(b, "message.bsp_core.shop."), "message.bsp_core.shop.").contains("sold_out"));
    }

    /** The shop "bread" of that server, or null. */
    private static Object shop(Server server) throws Exception {
        // Null until that server has read bread, which the until loop in aShopCountIsShared waits
        // on.
        Object ledger = server.invoke("shop.Shops", "ledger", server.mc());
        return ledger.getClass().getMethod("shop", String.class).invoke(ledger, "bread");
    }

    /** Holds one lot of the card "bread" #0 (created on that server when missing) for the player; the lots got. */
    private int hold(Server server, String player) throws Exception {
        Object mc = server.mc();
        Class<?> mcType = server.type("net.minecraft.server.MinecraftServer");
        Class<?> shops = server.type("com.tortavik.bsp_core.shop.Shops");
        Class<?> shopType = server.type("com.tortavik.bsp_core.shop.Shop");
        Object shop = shop(server);
        // In aShopCountIsShared only a, the first caller, finds bread missing; it builds a card
        // with buy price 10 and a global stock of one, then saves the shop so b can read it.
        if (shop == null) {
            Class<?> kind = server.type("com.tortavik.bsp_core.shop.Shop$Kind");
            shop = shops.getMethod("create", mcType, String.class, String.class, kind)
                    .invoke(null, mc, "bread", "Bread", kind.getField("SHOP").get(null));
            Object item = server.type("com.tortavik.bsp_core.shop.ShopItem").getConstructor().newInstance();
            item.getClass().getField("buy").setLong(item, 10);
            item.getClass().getField("stockGlobal").setInt(item, 1);
            shopType.getMethod("add", item.getClass()).invoke(shop, item);
            shops.getMethod("save", mcType, shopType).invoke(null, mc, shop);
        }
        UUID id = server.id(player);
        // -2 marks no answer yet; the IntConsumer stores the lots held once the hold completes.
        int[] got = {-2};
        java.util.function.IntConsumer then = n -> got[0] = n;
        // Asks to hold one lot of card 0 for the player at the current time; the result arrives
        // later through then.
        shops.getMethod("hold", mcType, shopType, int.class, UUID.class, boolean.class, int.class, long.class,
                java.util.function.IntConsumer.class).invoke(null, mc, shop, 0, id, false, 1, System.currentTimeMillis(), then);
        // Ticks the server up to 200 times, 10 ms apart, so the answer can arrive; with none, the
        // method returns -2.
        for (int i = 0; i < 200 && got[0] == -2; i++) {
            server.tick();
            Thread.sleep(10);
        }
        return got[0];
    }

    @Test
    void aDiscordLinkCodeMadeOnOneIsConfirmedThroughRedis() throws Exception {
        Server a = start("a", "alice");
        Server b = start("b", "alice2");
        settle();
        Class<?> packet = a.type("com.tortavik.bsp_core.network.DiscordActionPacket");
        Class<?> action = a.type("com.tortavik.bsp_core.discord.DiscordLinks$Action");
        a.send("alice", packet.getConstructor(action).newInstance(action.getField("LINK").get(null)));
        String said = line(await(a, "DiscordStatusPacket"), "DiscordStatusPacket");
        // The code is the run of capital letters and digits after "code=" in the status packet's
        // text.
        String code = said.replaceAll(".*code=([A-Z0-9]+).*", "$1");

        // The bot redeems the code it finds in Redis and writes the link.
        String value = redis("GET", "bsp_core:discord:code:" + code);
        // The stored value is JSON, and the player's UUID is read from its "player" field by
        // regex.
        UUID player = UUID.fromString(value.replaceAll(".*\"player\":\"([^\"]+)\".*", "$1"));
        // Writing the linked key is all the bot does here; the STATUS request below must then
        // report LINKED.
        redis("SET", "bsp_core:discord:linked:" + player, "1");

        a.send("alice", packet.getConstructor(action).newInstance(action.getField("STATUS").get(null)));
        await(a, "state=LINKED");
        // Removes the key so the link does not outlive this test in the shared Redis.
        redis("DEL", "bsp_core:discord:linked:" + player);
    }

    @Test
    void withTheDatabaseStoppedMoneyMovesAreRefused() throws Exception {
        // Built directly rather than with start(); the pay must come back as unreachable.
        Server a = new Server("a", "1", "alice", "bob");
        a.run("alice", "/bank pay bob 10");
        await(a, "[alice] message.bsp_core.bank.unreachable");
    }

    /** The serial of the store credit ticket the player holds. */
    private static String serial(Server server, Object player) throws Exception {
        // Walks every inventory slot by reflection and returns the serial of the first stack
        // StoreCredit counts as a ticket.
        Object inventory = player.getClass().getMethod("m_150109_").invoke(player);
        Class<?> credit = server.type("com.tortavik.bsp_core.credit.StoreCredit");
        Class<?> stackType = server.type("net.minecraft.world.item.ItemStack");
        int size = (int) inventory.getClass().getMethod("m_6643_").invoke(inventory);
        for (int i = 0; i < size; i++) {
            Object stack = inventory.getClass().getMethod("m_8020_", int.class).invoke(inventory, i);
            if ((boolean) credit.getMethod("isTicket", stackType).invoke(null, stack)) {
                return (String) credit.getMethod("serialOf", stackType).invoke(null, stack);
            }
        }
        // Reached only when no slot holds a ticket.
        throw new AssertionError("no ticket held");
    }

    /** One command to the test Redis, as the Discord bot would send it. */
    private static String redis(String... args) throws Exception {
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(REDIS_PORT))) {
            // Encodes the command as a Redis protocol array: "*" and the argument count, then each
            // argument as "$", its length and its text, every part ending in CRLF.
            StringBuilder sb = new StringBuilder("*").append(args.length).append("\r\n");
            for (String a : args) {
                // The length counts UTF-8 bytes, not characters, so a non-ASCII argument still
                // frames right; GET goes out as "$3", CRLF, "GET", CRLF.
                sb.append('$').append(a.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append(a).append("\r\n");
            }
            s.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
            InputStream in = new BufferedInputStream(s.getInputStream());
            // Reads one reply through RedisLink.decode and returns it as text.
            return String.valueOf(RedisLink.decode(in));
        }
    }
}
