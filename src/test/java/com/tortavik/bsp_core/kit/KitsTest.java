/*
 * Runs kit scenarios against a host: alice is made admin and saves kits through edit packets built
 * from SNBT, and other players redeem them with action packets or receive them through /kit
 * commands. Results are read from the chat lines the host returns, from copper coin counts in
 * inventories and from Bank pieces. Several tests stop and start the host to check that kit
 * definitions, records and owed grants are kept. The admin list is cleared after each test, and
 * the moderator list is cleared in a finally block.
 */
package com.tortavik.bsp_core.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.bank.Bank;
import com.tortavik.bsp_core.coin.CoinTier;
import com.tortavik.bsp_core.network.KitActionPacket;
import com.tortavik.bsp_core.network.KitAdminPacket;
import com.tortavik.bsp_core.network.KitEditPacket;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Kits defined in the editor, redeemed from the browser, granted and given by /kit. */
class KitsTest extends HostTest {

    @AfterEach
    void noAdmins() {
        // The admin list is static config, so it is emptied after each test to keep alice's rights
        // out of the next one.
        BSPConfig.ADMINS.set(List.of());
    }

    /** Starts with alice as admin, who saves a kit of five copper coins with the given extra SNBT fields. */
    private void startWithKit(String id, String fields) throws Exception {
        start("alice", "bob");
        // alice is made admin before the save so that her edit packet is accepted.
        BSPConfig.ADMINS.set(List.of("alice"));
        save(id, fields);
    }

    private List<String> save(String id, String fields) throws Exception {
        // The SNBT is built by concatenation, so fields must begin with a comma; ",Once:1b" gives
        // {Id:"starter",Name:"starter",Items:[...],InBrowser:1b,Once:1b}. The true flag is used
        // for a new id, which is why repeating a save of an existing id answers id_taken.
        return host.send("alice", KitEditPacket.save(TagParser.m_129359_("{Id:\"" + id + "\",Name:\"" + id
                + "\",Items:[{id:\"bsp_core:copper_coin\",Count:5b}],InBrowser:1b" + fields + "}"), true));
    }

    private List<String> redeem(String player, String id) {
        return host.send(player, new KitActionPacket(KitActionPacket.Action.REDEEM, id));
    }

    private int coins(String player) {
        return host.player(player).m_150109_().m_18947_(CoinTier.COPPER.coin());
    }

    @Test
    void aKitIsDefinedRedeemedOnceAndKeptAcrossARestart() throws Exception {
        startWithKit("starter", ",Once:1b");
        // The list shows one item entry, since the five coins are a single stack, plus the browser
        // and once flags and no takes yet.
        has(host.run("console", "/kit list"), "[console] starter: starter, 1 items, browser, once, taken 0");
        has(redeem("bob", "starter"), "[bob] message.bsp_core.kit.given[starter]");
        assertEquals(5, coins("bob"));
        // A once-only kit refuses a second redeem, and the coin count stays at 5.
        has(redeem("bob", "starter"), "[bob] message.bsp_core.kit.redeemed[starter]");
        assertEquals(5, coins("bob"));

        host.stop();
        // A new Host on the same world replaces the stopped one, so the once record must come back
        // from saved data.
        host = Host.start(world);
        host.login("bob");
        has(redeem("bob", "starter"), "[bob] message.bsp_core.kit.redeemed[starter]");
        has(host.run("console", "/kit info starter"), "[console] Taken 1 times, last by bob");
    }

    @Test
    void kitCommandsResetTestAndDelete() throws Exception {
        startWithKit("starter", ",Once:1b");
        redeem("bob", "starter");
        // Forgetting bob's record lets him redeem again, which is how he ends with 10 coins.
        has(host.run("console", "/kit reset bob starter"), "[console] bob: 1 kit records forgotten for starter.");
        has(redeem("bob", "starter"), "[bob] message.bsp_core.kit.given[starter]");
        has(host.run("alice", "/kit test starter"), "[alice] message.bsp_core.kit.tested[starter]");
        // /kit test is not available to bob, so the command fails to parse for him.
        mentions(host.run("bob", "/kit test starter"), "[bob] Unknown command");
        has(host.run("console", "/kit delete starter"), "[console] Deleted starter.");
        has(host.run("console", "/kit list"), "[console] No kits yet. Make one in /bsp admin, KITS.");
        // The delete takes back nothing already given: bob keeps 10 from two redeems and alice
        // keeps 5 from her test.
        assertEquals(10, coins("bob"));
        assertEquals(5, coins("alice"));
    }

    @Test
    void redeemsAreRefusedByCooldownPriceRankAndCondition() throws Exception {
        startWithKit("daily", ",Cooldown:3600L,Price:100L");
        save("rich", ",Price:999999L");
        save("ranked", ",Ranks:[\"vip\"]");
        save("fresh", ",Conditions:[\"no_totem\"]");
        ServerPlayer bob = host.player("bob");
        long before = Bank.pieces(host.server, bob.m_20148_());

        has(redeem("bob", "daily"), "[bob] message.bsp_core.kit.given[daily]");
        assertEquals(before - 100, Bank.pieces(host.server, bob.m_20148_()));
        // The 3600-second cooldown is shown as 1 h.
        mentions(redeem("bob", "daily"), "[bob] message.bsp_core.kit.cooldown[daily, 1 h]");
        mentions(redeem("bob", "rich"), "[bob] message.bsp_core.kit.price[rich, ");
        // Without LuckPerms nobody holds a rank.
        has(redeem("bob", "ranked"), "[bob] message.bsp_core.kit.rank[ranked, vip]");
        // bob carries the starting totem of his first join.
        has(redeem("bob", "fresh"), "[bob] message.bsp_core.kit.condition.no_totem[fresh, 1]");
        // Only the daily kit paid out, so bob holds its 5 coins and has 100 pieces fewer.
        assertEquals(5, coins("bob"));
        assertEquals(before - 100, Bank.pieces(host.server, bob.m_20148_()));
    }

    /** The note of the last editor page the player was sent. */
    private String note(String player) {
        List<Object> packets = host.player(player).packets;
        // Walks back from the newest packet and ends only on a match, so at least one editor page
        // must have been sent to the player.
        for (int i = packets.size() - 1; ; i--) if (packets.get(i) instanceof KitAdminPacket page) return page.note();
    }

    @Test
    void theEditorRefusesNonAdminsTakenIdsAndStaleSaves() throws Exception {
        startWithKit("starter", "");
        BSPConfig.MODERATORS.set(List.of("bob"));
        try {
            // A moderator's delete is answered read_only, and the kit remains.
            host.send("bob", KitEditPacket.of(KitEditPacket.Action.DELETE, "starter"));
            assertEquals("read_only", note("bob"));
            assertNotNull(Kits.kit(host.server, "starter"));
        } finally {
            BSPConfig.MODERATORS.set(List.of());
        }
        // Saving the same id again with the new-kit flag collides with the stored kit.
        save("starter", "");
        assertEquals("id_taken", note("alice"));
        CompoundTag loaded = Kits.kit(host.server, "starter").save();
        // A save from a copy of the loaded tag succeeds; sending the same loaded tag again
        // afterwards is reported stale, since it predates that save.
        host.send("alice", KitEditPacket.save(loaded.m_6426_(), false));
        assertEquals("saved", note("alice"));
        host.send("alice", KitEditPacket.save(loaded, false));
        assertEquals("stale", note("alice"));
    }

    @Test
    void givenAndFirstJoinGrantsAreDelivered() throws Exception {
        // The later InBrowser:0b key replaces the default InBrowser:1b in the parsed tag, so this
        // kit stays out of the browser.
        startWithKit("welcome", ",Grant:\"NETWORK\",InBrowser:0b");
        has(host.run("console", "/kit give bob welcome"), "[bob] message.bsp_core.kit.given[welcome]");
        assertEquals(5, coins("bob"));

        // carol's first join grants it, delivered a moment after the login.
        ServerPlayer carol = host.login("carol");
        // Right after login the grant is only owed; once the configured delay has ticked by, the
        // coins arrive and the owed list empties.
        assertEquals(List.of("welcome"), Kits.owed(host.server, carol.m_20148_()));
        host.tick(BSPConfig.KIT_GRANT_DELAY_TICKS.get());
        assertEquals(5, coins("carol"));
        assertEquals(List.of(), Kits.owed(host.server, carol.m_20148_()));
        host.logout("carol");
        host.login("carol");
        host.tick(BSPConfig.KIT_GRANT_DELAY_TICKS.get());
        // A second login grants nothing more, so carol still holds 5.
        assertEquals(5, coins("carol"));

        // A grant to someone offline waits for their login.
        host.logout("carol");
        host.run("console", "/kit give carol welcome");
        carol = host.login("carol");
        host.tick(BSPConfig.KIT_GRANT_DELAY_TICKS.get());
        // The give made while carol was offline is delivered after her next login, bringing her to
        // 10.
        assertEquals(10, coins("carol"));
    }
}
